/*
 * Drives one player vehicle tick by tick. updateBehavior first runs a step chosen by aiMode, such
 * as spawning a partner, reading the steering and speed keys, or stepping through a crash and
 * respawn. It then applies acceleration, clamps speed, moves the car according to the tile
 * reported ahead, handles the weapon keys, and restarts the car through setAiState once timer
 * reaches 0. receiveEvent applies impacts and kind swaps sent by other vehicles, onStateChanged
 * resets fields for the state being entered, and equipWeapon loads ammo. Acceleration set in the
 * mode step is applied and cleared later in the same tick.
 */
package telvaro;

// SpyCar – player vehicle
public final class SpyCar extends Vehicle
{
	/**
	 * Result of checkCollisionAhead for this tick, forced to -1 in modes 7 and 8; the restart test
	 * at the end of the tick also reads it.
	 */
	private int tileAhead;
	private int minVelY;
	public boolean highSpeed;
	/**
	 * While true, mode 4 eases velY back to savedVelY one step per tick until approachVelY reports
	 * it reached. Holding either speed key clears it.
	 */
	boolean pendingMove;
	/**
	 * Cleared once the car moves with non-zero velY and set again on restart. While false, leaving
	 * the screen zeroes timer and tile 10 sends the car to mode 7.
	 */
	public boolean canSteer;
	/**
	 * True when the last tick on tile 8 or 11 was tile 8; it picks the knock direction when state
	 * 7 starts with velX at 0.
	 */
	private boolean wasAirborne;
	public boolean inputLocked;
	/**
	 * Which of the two type pairs the car is in, flipped by event 5. While true, sliding does not
	 * slow the car, tiles 4 and 9 do not crash it, and it never swerves.
	 */
	public boolean altKind;
	/**
	 * Set when a tile 4 or 9 hit is first handled, so that the crash runs only once; cleared in
	 * mode 5 and on restart.
	 */
	private boolean crashed;
	public int weaponMode;
	private int lastWeaponMode;
	public int ammo;
	/**
	 * Ticks left of the current shot in modes 3 and 5; one projectile spawns on each tick while it
	 * is above 0.
	 */
	private int fireCooldown;
	private int smokeTimer;
	boolean slowed;
	public boolean carried;
	public boolean underCover;
	public int score;
	private int hitDamage;
	/**
	 * Counts ticks on open ground in mode 8. Events 3 and 12 zero it, and after more than 10 ticks
	 * the normal kind ends its run.
	 */
	private static int knockedTicks;
	private boolean exploding;

	private int crashCount;
	/**
	 * Ticks mode 5 waits before mode 6: 12 normally, 50 after type 1 crashes on tile 4, and reset
	 * to 12 in mode 6.
	 */
	private int respawnDelay;
	/**
	 * jumpStep counts the ticks of an impact bounce; velY is overridden for steps 0 to 17, which
	 * is 18 ticks, before jumping clears.
	 */
	private int jumpStep;
	boolean jumping;
	private int jumpTargetY;
	private int jumpSpeed;

	/**
	 * minVelY is the most negative velY reached under upward acceleration.
	 */
	public SpyCar() {
		this.minVelY = -3328;
		this.lastWeaponMode = -1;
		this.exploding = false;
		this.crashCount = 0;
		this.respawnDelay = 12;
		this.jumpStep = 0;
		this.jumping = false;
	}

	@Override
	public final void initSpawn() {
		super.initSpawn();
		super.weight = 140;
		super.onScreen = true;
		super.visible = false;
		this.weaponMode = 0;
		this.ammo = 0;
		super.timer = 3;
		// hitDamage is how much timer drops per fast impact in receiveEvent.
		this.hitDamage = (GameWorld.autoPlay ? 3 : 1);
		super.maxSpeedX = 1280;
		super.maxSpeedY = 0;
		this.canSteer = true;
		super.isStatic = true;
	}

	/**
	 * Each return in the mode switch ends the tick early, skipping movement, weapons and the age
	 * count.
	 */
	@Override
	public final void updateBehavior() {
		// stunTimer counts down; playerStunned stays true until it reaches 0.
		if(stunTimer > 0) {
			Vehicle.playerStunned = true;
			--stunTimer;
		} else {
			Vehicle.playerStunned = false;
		}
		switch( super.aiMode ) {
			case 9:
			// Modes 0 and 9 are the restart states: they spawn a partner if none is present, then
			// go to mode 3 with timer 3. A car that was exploding goes to mode 5 instead.
			case 0: {
				if( !Engine.paused ) {
					if( this.exploding ) {
						this.setAiState( 5 );
						super.timer = 3;
						return;
					}
					// spawn a partner vehicle only if none is active yet
					boolean noPartner = true;
					// A partner counts as present when it has one of the four partner types, its
					// action is at most 2, and it is not in mode 5.
					for( int i = 0; i < GameWorld.actorCount; ++i ) {
						if( ( GameWorld.actors[ i ].type == 7
								|| GameWorld.actors[ i ].type == -127
								|| GameWorld.actors[ i ].type == 6
								|| GameWorld.actors[ i ].type == -124 )
								&& GameWorld.actors[ i ].action <= 2
								&& GameWorld.actors[ i ].aiMode != 5 ) {
							noPartner = false;
						}
					}
					if( noPartner ) {
						Vehicle partner = null;
						// Each own type has its own partner type: -82 to -124, -5 to -127, 1 to 7,
						// 4 to 6. Any other type spawns none.
						switch( super.type ) {
							case -82: {
								partner = this.spawn( -124, -128, 0 );
								break;
							}
							case -5: {
								partner = this.spawn( -127, -128, 0 );
								break;
							}
							case 1: {
								partner = this.spawn( 7, 0, 0 );
								break;
							}
							case 4: {
								partner = this.spawn( 6, 0, 0 );
								break;
							}
						}
						if( partner != null ) {
							partner.state = 34;
						}
					}
				}
				this.setAiState( 3 );
				super.timer = 3;
				return;
			}
			case 3: {
				// Mode 3 returns before any movement, so only the stun countdown runs while the
				// car is in it.
				return;
			}
			case 7:
			{
				// Once age reaches 2, timer 0 sets off the restart check at the end of this tick.
				if( super.age >= 2 ) {
					super.timer = 0;
				}
				break;
			}
			case 4:
			{
				if( super.action == 3 && super.animFinished ) {
					this.setAnimation( 0, 16 );
				}
				int n_NextMaxSpeedX;
				// While GameWorld.sliding is set, the normal kind's top sideways speed drops from
				// 1280 to 256.
				if( GameWorld.sliding && !this.altKind ) {
					n_NextMaxSpeedX = 256;
				} else {
					n_NextMaxSpeedX = 1280;
				}
				super.maxSpeedX = n_NextMaxSpeedX;
				this.clampVelocity( super.maxSpeedX, super.maxSpeedY );
				// Steering works only while the car has vertical speed; the two key masks steer in
				// opposite directions.
				if( super.velY != 0 ) {
					if( Engine.isHeld( 4112 ) ) {
						this.steer( false );
					} else if( Engine.isHeld( 8256 ) ) {
						this.steer( true );
					}
				}
				if( super.action == 2 && super.animFinished ) {
					this.setAnimation( 0, 0 );
				}
				if( !this.highSpeed && super.velY < -2304 ) {
					this.setAnimation( 2, 0 );
				}
				// The test runs before highSpeed is reassigned, so animation 2 starts only on the
				// tick velY first drops below -2304.
				this.highSpeed = ( super.velY < -2304 );
				// The first key mask pulls velY toward minVelY and the second toward 0, and the
				// first wins when both are held. Either one cancels pendingMove.
				if( Engine.isHeld( 16388 ) ) {
					this.approachVelY( this.minVelY );
					this.pendingMove = false;
					break;
				}
				if( Engine.isHeld( 33024 ) ) {
					this.approachVelY( 0 );
					this.pendingMove = false;
					break;
				}
				if( this.pendingMove )
					this.pendingMove = this.approachVelY( super.savedVelY );
				break;
			}
			case 5:
			{
				if( !Engine.paused ) {
					// Each unpaused tick in mode 5 moves the car 2048 units up with velY held at
					// 0, until age passes respawnDelay.
					super.posY -= 2048;
					super.velY = 0;
					this.crashed = false;
					if( super.age > this.respawnDelay ) {
						this.setAiState( 6 );
					}
				}
				break;
			}
			case 6:
			{
				if( !Engine.paused ) {
					// After an explosion, the partner for the current type is spawned and steering
					// stays off. Otherwise type -5 gets -127 and every other type gets 7.
					if( this.exploding ) {
						this.exploding = false;
						switch( super.type ) {
							case -82: {
								this.spawn( -124, -128, 0 );
								break;
							}
							case -5: {
								this.spawn( -127, -128, 0 );
								break;
							}
							case 1: {
								this.spawn( 7, 0, 0 );
								break;
							}
							case 4: {
								this.spawn( 6, 0, 0 );
								break;
							}
						}
						this.canSteer = false;
					} else if( super.type == -5 ) {
						this.spawn( -127, -128, 0 );
					} else {
						this.spawn( 7, 0, 0 );
					}
				}
				// This runs even while paused, so mode 6 always lasts a single tick.
				this.setAiState( 3 );
				this.respawnDelay = 12;
				super.timer = 3;
				break;
			}
		}
		// Acceleration set by steer or approachVelY earlier in this tick is applied here and
		// zeroed below, so it lasts exactly one tick.
		super.velX += super.accelX;
		super.velY += super.accelY;
		if( this.jumping && super.aiMode != 1 ) {
			// For example, with jumpTargetY -1875 and jumpSpeed 70, velY is -1875 at step 0 and
			// -3065 at step 17.
			super.velY = this.jumpTargetY - this.jumpStep * this.jumpSpeed;
			if( this.jumpStep++ > 16 ) {
				this.jumping = false;
			}
		}
		// velX is capped at ±1024. Animation 1 plays while the car is at the cap, and animation 0
		// returns once it is back under it.
		if( super.velX >= 1024 ) {
			super.velX = 1024;
			this.setAnimation( 1, 0 );
		} else if( super.velX <= -1024 ) {
			super.velX = -1024;
			this.setAnimation( 1, 0 );
		} else if( super.action == 1 ) {
			this.setAnimation( 0, 0 );
		}
		// velY is clamped to minVelY only while accelY is negative. Positive velY is zeroed
		// outside mode 2, so the car never backs down.
		if( super.velY < this.minVelY && super.accelY < 0 ) {
			super.velY = this.minVelY;
		} else if( super.aiMode != 2 && super.velY > 0 ) {
			super.velY = 0;
		}
		super.accelY = ( super.accelX = 0 );
		// The camera lead is 116 at rest and 83 at minVelY, since -33 * -3328 / -3328 = -33.
		GameWorld.cameraLeadY = -33 * super.velY / -3328 + 116;
		this.tileAhead = this.checkCollisionAhead();
		if( super.aiMode == 7 ) {
			this.tileAhead = -1;
		}
		if( super.aiMode == 8 ) {
			this.tileAhead = -1;
			// knockedTicks is static, so it is shared by every SpyCar.
			++SpyCar.knockedTicks;
		}
		// The tile code decides how this tick's velocity moves the car; tiles 1, 2 and any
		// unlisted code leave the position unchanged.
		switch( this.tileAhead ) {
			case -1: {
				super.posX += super.velX;
				super.posY += super.velY;
				if( super.velY != 0 ) {
					this.canSteer = false;
				}
				if( super.aiMode == 8 && SpyCar.knockedTicks > 10 && ( super.type == 1 || super.type == -5 ) && super.aiMode != 3 ) {
					super.timer = 0;
				}
				break;
			}
			case 1: {
				// Tile 1 swaps the kind through event 5 and marks exploding, so the next restart
				// tick goes to mode 5 and mode 6 later respawns the partner.
				super.timer = 0;
				super.age = 0;
				this.receiveEvent( this, 5, 0 );
				this.exploding = true;
				this.inputLocked = false;
				break;
			}
			case 0: {
				if( super.velY != 0 ) {
					this.canSteer = false;
				}
				super.posX += super.velX;
				super.posY += super.velY;
				break;
			}
			case 2: {
				super.timer = 0;
				break;
			}
			case 16: {
				// Tiles 16 and 15 replace sideways motion with a fixed push of 512 to the left or
				// right.
				super.posX += -512;
				super.posY += super.velY;
				break;
			}
			case 15: {
				super.posX += 512;
				super.posY += super.velY;
				break;
			}
			case 12: {
				// Tiles 12 and 13 let the car move only right or only left respectively.
				super.posX += Math.max(0, super.velX);
				super.posY += super.velY;
				break;
			}
			case 13: {
				super.posX += Math.min(0, super.velX);
				super.posY += super.velY;
				break;
			}
			case 14: {
				if( super.velY != 0 ) {
					// Tile 14 pushes the car 3072 to the left on each tick that it is moving
					// vertically.
					super.posX -= 3072;
				}
				super.posY += super.velY;
				break;
			}
			case 4: {
				super.posY += super.velY;
				super.velX = 0;
				// A crash tile stops sideways motion, and the normal kind hides once. For type 1
				// the run also ends with the longer 50-tick respawn.
				if( !this.altKind && !this.crashed ) {
					this.crashed = true;
					super.visible = false;
					if( super.type == 1 ) {
						super.timer = 0;
						this.exploding = true;
						this.respawnDelay = 50;
						super.age = 0;
						break;
					}
					break;
				}
				break;
			}
			case 9: {
				super.posY += super.velY;
				super.velX = 0;
				// Unlike tile 4, type 1 stops dead here without exploding, so its restart skips
				// mode 5.
				if( !this.altKind && !this.crashed ) {
					this.crashed = true;
					super.visible = false;
					if( super.type == 1 ) {
						super.timer = 0;
						super.velY = (super.velX = 0);
						super.age = 0;
						break;
					}
					break;
				}
				break;
			}
			case 10: {
				if( this.canSteer ) {
					super.posX += ( ( super.velX < 0 ) ? super.velX : 0 );
					super.posY += super.velY;
					// The shake alternates +512 on even ages and -512 on odd ones, so it nets zero
					// over two ticks.
					super.posX += ( ( ( super.age & 0x1 ) == 0x0 ) ? 512 : -512 );
					break;
				}
				this.setAiState( 7 );
				break;
			}
			case 8:
			case 11: {
				// Type 4 moving faster than -2048 crosses tiles 8 and 11 without shaking and
				// starts animation 3 only once.
				if( super.type == 4 && super.velY < -2048 ) {
					super.posX += ( ( super.velX > 0 && this.canSteer ) ? 0 : super.velX );
					super.posY += super.velY;
					if( super.action != 3 ) {
						this.setAnimation( 3, 16 );
						break;
					}
					break;
				} else {
					this.wasAirborne = ( this.tileAhead == 8 );
					super.posX += ( ( super.velX > 0 && this.canSteer ) ? 0 : super.velX );
					super.posY += super.velY;
					super.posX += ( ( ( super.age & 0x1 ) == 0x0 ) ? 512 : -512 );
					break;
				}
			}
		}
		if( super.visible ) {
			if( Engine.isPressed( 0x10020 ) ) {
				this.inputLocked = !this.inputLocked;
			}
			if( this.inputLocked && GameWorld.autoPlay ) {
				this.spawn( 10, 0, super.age & 0x1 | 0x100 );
			}
			// setFlag runs only when the mode changes, including the first visible tick, because
			// lastWeaponMode starts at -1.
			if( this.weaponMode != this.lastWeaponMode ) {
				GameWorld.setFlag( this.weaponMode );
				this.lastWeaponMode = this.weaponMode;
			}
			switch( this.weaponMode ) {
				case 3:
				case 5: {
					// Firing starts a 30-tick cooldown. The spawns below run on each of those
					// ticks. Pressing fire with no smoke left drops back to mode 0.
					if( Engine.isPressed( 131072 ) && this.fireCooldown <= 0 ) {
						if( this.weaponMode == 3 && this.ammo <= 0 ) {
							this.weaponMode = 0;
							break;
						}
						this.fireCooldown = 30;
						--this.ammo;
						break;
					}
					break;
				}
				case 2: {
					// One unit of oil is laid on each tick that fire is held, so 50 units last 50
					// ticks.
					if( Engine.isHeld( 131072 ) ) {
						// Holding fire with no oil left drops back to mode 0.
						if( this.ammo <= 0 ) {
							this.weaponMode = 0;
							break;
						}
						this.spawn( GameWorld.autoPlay ? 0 : -2, 0, 0x1 & super.age );
						--this.ammo;
						break;
					}
					break;
				}
				case 1: {
					// Each press uses one charge, and a press with none left drops the car to mode
					// 0.
					if( Engine.isPressed( 131072 ) ) {
						if( this.ammo > 0 ) {
							if( GameWorld.autoPlay ) {
								this.spawn( 10, 2, 0 );
							}
							--this.ammo;
							break;
						}
						this.weaponMode = 0;
						break;
					}
					break;
				}
			}
		}
		if( !this.checkOnScreen() && !this.canSteer ) {
			super.timer = 0;
		}
		// Mode 3 spawns one projectile type on each cooldown tick and every other mode another, so
		// a single shot yields 30 spawns.
		if( this.fireCooldown > 0 ) {
			--this.fireCooldown;
			if( this.weaponMode == 3 ) {
				this.spawn( GameWorld.autoPlay ? 13 : -176, 0, 0x100 | ( super.age & 0x1 ) );
			} else {
				this.spawn( -183, -184, 0x100 | ( super.age & 0x1 ) );
			}
		}
		++super.age;
		// Only the normal kind swerves, and only while animation action 1 is playing. flipX is
		// cleared whenever the car is not swerving.
		super.swerving = ( this.altKind ? 0
				: ( ( super.action == 1 ) ? 1 : 0 ) );
		if( super.swerving == 0 ) {
			super.flipX = false;
		}
		if( this.smokeTimer > 0 ) {
			--this.smokeTimer;
			GameWorld.smokeX = super.posX;
			if( super.swerving != 0 ) {
				// Bounds are shifted left 8 bits to the scale of posX, and the flip picks which
				// edge the smoke comes from.
				GameWorld.smokeX += super.bounds[ super.flipX ? 2 : 0 ] << 8;
			}
		}
		if( super.timer <= 0 ) {
			this.jumping = false;
			// When tileAhead is 1, event 5 has just swapped the kind, so the type pairs are
			// swapped. The restart state is then chosen by the kind held before the swap. aiMode 3
			// never restarts here.
			final boolean restartNormal = ( this.tileAhead != 1 ) ? ( ( super.type == 1 || super.type == -5 ) && super.aiMode != 3 ) : ( ( super.type == 4 || super.type == -82 ) && super.aiMode != 3 );
			final boolean restartAlternate = ( this.tileAhead != 1 ) ? ( ( super.type == 4 || super.type == -82 ) && super.aiMode != 3 ) : ( ( super.type == 1 || super.type == -5 ) && super.aiMode != 3 );
			if( restartNormal ) {
				this.setAiState( 0 );
			} else if( restartAlternate ) {
				this.setAiState( 9 );
			}
		}
		if( Engine.isPressed( 2048 ) && !Engine.holdLock ) {
			// 15 << 13 is 122880, the lowest posY allowed when the whole map is drawn.
			final int n_MaxY = 15 << 13;
			if( super.posY > n_MaxY ) {
				super.posY = n_MaxY;
			}
			GameWorld.drawWholeMap = true;
		}
		// Clearing holdLock here lets the press check above act again from the next tick on.
		if( Engine.releaseRequest ) {
			Engine.holdLock = false;
			Engine.releaseRequest = false;
			Engine.releaseDone = true;
		}
		// Here -velY >> 8 is (-velY) >> 8, so at velY -2560 the level advances once cameraY is 10
		// or less.
		if( GameWorld.cameraY <= -super.velY >> 8 && GameWorld.autoPlay ) {
			GameWorld.updateState();
			GameWorld.advanceLevel();
		}
	}

	/**
	 * Modes 1 and 3 load 3 charges and mode 2 loads 50. Mode 4 only clears smokeTimer, and any
	 * other mode keeps the current ammo.
	 */
	public final void equipWeapon(final int n_Mode_)
	{
		this.weaponMode = n_Mode_;
		switch( n_Mode_ ) {
			case 1: {
				GameWorld.pendingSpawn = true;
				this.ammo = 3;
				break;
			}
			case 2: {
				this.ammo = 50;
				break;
			}
			case 4: {
				this.smokeTimer = 0;
				break;
			}
			case 3: {
				this.ammo = 3;
				break;
			}
		}
	}

	private void steer(final boolean flip)
	{
		// Sideways push is a sixth of the upward speed; for example, velY -1536 gives accelX 256
		// to the right with flip, or -256 without.
		final int accel = -super.velY / 6;
		super.accelX = (flip ? accel : (-accel));
		super.flipX = flip;
	}

	@Override
	public final void receiveEvent(Vehicle sender, int event, int arg)
	{
		switch( event ) {
			case 3: {
				// Event 3 knocks the car ±1536 sideways and up; event 12 knocks it only ±256
				// sideways but -4096 up. Both put it in mode 8.
				if( arg == 1 ) {
					super.velX = 1536;
					super.velY = -1536;
				} else {
					super.velX = -1536;
					super.velY = -1536;
				}
				SpyCar.knockedTicks = 0;
				this.canSteer = false;
				this.setAiState( 8 );
				return;
			}
			case 12: {
				if( arg == 1 ) {
					super.velX = 256;
					super.velY = -4096;
				} else {
					super.velX = -256;
					super.velY = -4096;
				}
				SpyCar.knockedTicks = 0;
				this.canSteer = false;
				this.setAiState( 8 );
				return;
			}
			case 4: {
				// arg 0 marks the start of a contact, saving velocity; arg 1 ends it and restores
				// the saved velY.
				if( arg == 0 ) {
					this.savedVelX = super.velX;
					super.savedVelY = super.velY;
					// With a sideways collision, the other vehicle is marked destroyable with a
					// 20-tick bounce, unless it has already collided.
					if( super.collideHorizontal ) {
						if( !sender.collided ) {
							sender.canBeDestroyed = true;
							sender.bounceTimer = 20;
						}
					} else if( !super.collideHorizontal && sender.state != 14 ) {
						this.jumping = true;
						this.jumpStep = 0;
						// The bounce targets three quarters of the average speed. For example,
						// sender -2000 and own -3000 give -2500 * 3 / 4 = -1875 and a jumpSpeed of
						// 1125 / 16 = 70.
						this.jumpTargetY = ( ( sender.velY + super.velY ) / 2 * 3 / 4 );
						this.jumpSpeed = Math.abs( super.velY - this.jumpTargetY ) / 16;
						// A fast impact ends the run at once in autoPlay; otherwise it costs
						// hitDamage from timer.
						if( super.velY < -2304 ) {
							if( GameWorld.autoPlay ) {
								super.timer = 0;
							} else {
								++this.crashCount;
								super.timer -= this.hitDamage;
							}
						}
					}
				}
				if( arg == 1 ) {
					super.velY = super.savedVelY;
					return;
				}
				break;
			}
			case 5: {
				// Swaps between the two type pairs and toggles altKind. Ignored while
				// exploding.
				if( !this.exploding ) {
					if( this.altKind ) {
						this.setKind( GameWorld.autoPlay ? 1 : -5, 0 );
					} else {
						this.setKind( GameWorld.autoPlay ? 4 : -82, 0 );
					}
					this.altKind = !this.altKind;
				}
				break;
			}
			case 1: {
				super.timer = 0;
				break;
			}
		}
	}

	/**
	 * Returns true while another step is still needed, and false once this step reaches or passes
	 * the target. The overshoot is clamped in updateBehavior. Slowing down takes double steps
	 * while highSpeed.
	 */
	private boolean approachVelY(final int n_Target_)
	{
		if( super.velY == n_Target_ ) {
			return false;
		}
		if( super.velY > n_Target_ ) {
			// For example, from velY -2400 with highSpeed toward -3328, steps of -512 reach -2912,
			// then -3424, where it returns false and the later clamp sets -3328.
			super.accelY = -256;
			if( this.highSpeed ) {
				this.accelY <<= 1;
			}
			if( super.velY + super.accelY <= n_Target_ ) {
				return false;
			}
		} else {
			super.accelY = 256;
			if( super.velY + super.accelY >= n_Target_ ) {
				return false;
			}
		}
		return true;
	}

	@Override
	public final void onStateChanged(final int n_State_)
	{
		// States 0 and 9 clear every weapon, speed and crash field and spawn a vehicle; state 9
		// passes 3 as the second argument instead of 0.
		switch( n_State_ ) {
			case 0:
			case 9: {
				Engine.vibrate( 200 );
				super.visible = false;
				this.inputLocked = false;
				this.canSteer = true;
				this.crashed = false;
				this.fireCooldown = 0;
				this.smokeTimer = 0;
				if( n_State_ == 0 ) {
					this.spawn( GameWorld.autoPlay ? 2 : -12, 0, 0 );
				} else {
					this.spawn( GameWorld.autoPlay ? 2 : -12, 3, 0 );
				}
				super.velY = 0;
				super.velX = 0;
				this.slowed = false;
				this.weaponMode = 0;
				this.ammo = 0;
				// The score drops at most to -1: a score of 0 becomes -1, and then the test fails.
				if( GameWorld.timeRemaining <= 0L && this.score >= 0 ) {
					--this.score;
				}
				if( Engine.resetPending ) {
					Engine.resetPending = false;
					Engine.resetValue = 0;
					return;
				}
				break;
			}
			case 7: {
				// velX above 0, or velX at 0 without wasAirborne, knocks the car right at 1536;
				// otherwise it is knocked left.
				if( super.velX >= 0 && ( super.velX != 0 || !this.wasAirborne ) ) {
					super.velX = 1536;
				} else {
					super.velX = -1536;
				}
				super.age = 0;
				break;
			}
			case 8: {
				this.setAnimation( 3, 16 );
				break;
			}
			case 4: {
				// The countdown starts only when needsReload is set, and clearing the flag keeps
				// it to one start.
				if( GameWorld.needsReload ) {
					GameWorld.startCountdown();
					GameWorld.needsReload = false;
					GameWorld.isPaused = true;
				}
				super.visible = true;
				this.setAnimation( 0, 0 );
				break;
			}
			case 1: {
				super.visible = false;
				break;
			}
		}
	}

}
