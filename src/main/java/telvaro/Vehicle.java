/*
 * Simulates every actor of a tile-scrolling playfield in one class, GameWorld.player included,
 * with behaviour selected by type, action, state and aiMode. An actor is filled either from level
 * bytes by loadFromData or by spawn, which takes the next object of the fixed GameWorld.actors
 * pool. Both finish in initSpawn, which positions the actor by type and applies its animation so
 * the sequence's velocity flags take effect. Each frame updateBehavior moves it in fixed point
 * with 8 fraction bits, samples the tile map through getTileType, checkCollisionAhead and
 * tileIndex, and mostly ends in applyDamping. drawFrame paints and steps the animation that many
 * branches wait on through animFinished, while overlapsWith, separateFrom, bounceOff and
 * receiveEvent carry contact between actors; the static stun values, the track bounds and the
 * scratch actor are shared by all instances.
 */
package telvaro;

import unnamed.Badge;

public class Vehicle
{
	public boolean active = true;
	/**
	 * initSpawn resets this to 0 and then sets it per type and action. performAction scores by it,
	 * applyDamping and receiveEvent treat 14 and 34 specially, and checkShotHit ignores shots
	 * whose state is 33.
	 */
	public int state;
	public boolean collided;
	public int graceTicks;
	/**
	 * Positions, velocities and accelerations carry 8 fraction bits: posX >> 8 is the pixel, 256
	 * units move one pixel per frame, and a 16-pixel tile spans 4096 units.
	 */
	public int posX;
	public int posY;
	public int velX;
	public int velY;
	public int accelX;
	public int accelY;
	/**
	 * Velocities captured by event 4 with flags 0. bounceOff reads both actors' copies as the
	 * speeds before contact, and applyDamping puts them back when a turn ends.
	 */
	public int savedVelX;
	public int savedVelY;
	/**
	 * A static actor keeps canBeDestroyed on event 4 and ignores event 10; when neither side of
	 * event 4 is static, the flag is cleared.
	 */
	public boolean isStatic;
	/**
	 * Index into GameWorld.sprites and the first key of initSpawn and updateBehavior, where each
	 * handled positive value shares its branch with one negative value.
	 */
	public int type;
	private SpriteAnimation sprite;
	/**
	 * Current animation sequence, which most types also use as the step of their behaviour; change
	 * it through setAnimation so boxes and sequence velocities follow.
	 */
	public int action;
	/**
	 * Box offsets in pixels from the actor's position, as left, top, right and bottom, reloaded
	 * from the current frame by updateHitbox and mirrored when flipX is set.
	 */
	public int[] bounds;
	/**
	 * Second box, read from the four offsets after bounds in the frame data; used for the player
	 * contact test, the shot origin and isVisibleOnScreen.
	 */
	private int[] worldBox;
	public boolean animFinished;
	private int animFrame;
	private byte animTimer;
	private int frameId;
	private byte[] extraData;
	/**
	 * Cleared to end the actor; the code that owns linkedActor clears the partner along with it.
	 */
	public boolean alive;
	public boolean flipX;
	/**
	 * Read from the player in initSpawn: while positive, a new type 10 actor is shifted by the
	 * player's right or left offset, chosen by the player's flipX.
	 */
	public int swerving;
	/**
	 * Remaining count that checkShotHit and updateFollow reduce by an overlapping type 10 or -151
	 * actor's timer; event 10 zeroes it. Most behaviours react once it is zero or below, and
	 * initSpawn sets 10 or 60 for several types.
	 */
	public int timer;
	/**
	 * Mass used by separateFrom and bounceOff. initSpawn resets it to 100, and the type 7 and 6
	 * branches, and type 5 action -118, raise it to 10000 so lighter actors are pushed aside.
	 */
	public int weight = 100;
	/**
	 * Counts updateBehavior calls for periodic work such as drops every 40 and shots every 30;
	 * only clearState resets it, so a reused pool object keeps its old count.
	 */
	public int age;
	/**
	 * Countdown of updateAim mode 5; set to 80 on entering that mode.
	 */
	private int waitCounter;
	public boolean onScreen;
	public boolean visible = true;
	/**
	 * Lets type 9 send event 5 to the player on the first overlap only; initSpawn rearms it.
	 */
	private boolean firstUpdate = true;
	/**
	 * Low byte of spawn's flags; initSpawn turns a nonzero value into flipX for types 13, 10 and
	 * 0.
	 */
	private int facingFlip;
	public int spawnIndex;
	/**
	 * Sort key of type times 256 plus spawnIndex.
	 */
	public int drawOrder;
	public int maxSpeedX = 128;
	public int maxSpeedY = 128;
	/**
	 * Offset to the player in fixed point: player minus actor in most branches, but actor minus
	 * player in the facing code of updateFollow.
	 */
	private int dxToPlayer;
	private int dyToPlayer;
	/**
	 * Tile type last sampled by this actor; updateFollow mode 6 reads the value left from the
	 * previous frame.
	 */
	private int terrain;
	/**
	 * Sub-state of the current behaviour. Events 7 and 8 set 90, which the type 3 branches answer
	 * by zeroing velY and accelY, and playerStunned forces 7 or 8 there.
	 */
	public int aiMode;
	/**
	 * Passed on as the armed choice: with it, type 3 and updateFollow spawn type 12 shots instead
	 * of type -167 ones. Types 14 and 3 set it on every update before joining the branch they
	 * share.
	 */
	private boolean isAggressive;
	/**
	 * Companion spawned or carried by this actor; it is moved with the owner and ended with it.
	 */
	private Vehicle linkedActor;
	private int[] hitbox;
	private boolean pathClear;
	/**
	 * Drops made by type 5; the check allows six.
	 */
	private int dropCount;
	/**
	 * While set, applyDamping slows both velocity components by turnRate each frame until one
	 * crosses or reaches zero, then restores savedVelX and savedVelY.
	 */
	private boolean isTurning;
	/**
	 * Set by bounceOff and consumed by applyDamping, which counts consecutive frames with it set
	 * before forcing a sideways swerve.
	 */
	private boolean speedChanged;
	/**
	 * Per-frame slowdown during turns; type 3 actions 0 and 12 derive it from their weight.
	 */
	private int turnRate = 142;
	/**
	 * Shared by all actors: while set, applyDamping lifts actors 16 pixels per frame and
	 * particular aiMode values are forced in the type 3 and updateFollow branches.
	 */
	public static boolean playerStunned;
	/**
	 * Shared value set to longStun or shortStun by updateAim, updateCourse and updateEscape.
	 */
	public static int stunTimer;
	private static int longStun = 50;
	private static int shortStun = 20;
	/**
	 * Shared temporary actor for the type 9 test; its bounds field is the player's own array.
	 */
	private static Vehicle scratch = new Vehicle();
	private int prevVelX;
	private int prevVelY;
	/**
	 * Consecutive bounce frames counted by applyDamping, and the sideways speed chosen on the
	 * sixth.
	 */
	private int swerveCount;
	private int swerveTarget;
	/**
	 * Frames left of a bump or a knock; both use this one counter.
	 */
	private int countdown;
	/**
	 * Window opened by event 7 in which hitting a wall scores or grants a bonus; it closes when
	 * bounceTimer goes negative or when that score is given.
	 */
	public boolean canBeDestroyed;
	/**
	 * Set to 20 by event 7 and lowered only through isSafe.
	 */
	public int bounceTimer;
	private int cooldown;
	/**
	 * Sector from 1 to 8 around the player, chosen by updateFollow.
	 */
	private int direction;
	/**
	 * Records that the player was already sent event 3 from this side; each side fires once until
	 * initSpawn clears both.
	 */
	private boolean leftContact;
	private boolean rightContact;
	/**
	 * Frames until the next sidestep of type 3 mode 1; it is reloaded with 5, so a sidestep comes
	 * every sixth frame.
	 */
	private int turnCounter = 5;
	/**
	 * With 3, the type 3 chase breaks off once chaseCount reaches 4.
	 */
	private int chaseLimit = 3;
	private int chaseCount;
	private boolean onRight = true;
	/**
	 * Vertical speed handed to a type 12 shot, used by its actions 2 and 3 instead of velY.
	 */
	private int launchSpeed;
	private boolean pendingSpawn;
	/**
	 * 5 * 256 * 16 = 20480 units, five tiles of 16 pixels, or 80 pixels.
	 */
	private int chaseDistance = 5 * 256 * 16;
	private int zoneX;
	/**
	 * Scratch results of findTrackBounds, shared by all instances. Read them right after the call,
	 * because any later call by any actor overwrites them.
	 */
	private static int leftBound;
	private static int rightBound;
	private static int targetTile;
	private static int currentTile;
	private static int segmentEnd;
	private static int segmentStart;
	/**
	 * Set by event 8; updateAim mode 1 zeroes the velocity once and then clears it.
	 */
	private boolean resetVelocity;
	private int targetX;
	/**
	 * Set when the probe ahead in updateAim mode 4 finds tile type 0; mode 8 then heads for
	 * leftBound and turns velY positive.
	 */
	private boolean onTarget;
	private int targetXCenter;
	/**
	 * Animation chosen from direction; both start at -1, so the first comparison sees a change.
	 */
	private int facingAction = -1;
	private int shotCount;
	private int lastFacingAction = -1;
	private int swerveTimer;
	/**
	 * Playback flags from setAnimation bits 1 and 2: play backwards, and stop on the last frame
	 * instead of wrapping.
	 */
	private boolean loopBackward;
	private boolean loopOnce;
	/**
	 * Signed penetration in pixels from the last overlapsWith or player test; separateFrom uses
	 * it, so it must be read before another test overwrites it.
	 */
	private int overlapX;
	private int overlapY;
	/**
	 * Set on both actors by overlapsWith: true when the contact is resolved along x.
	 */
	public boolean collideHorizontal;
	/**
	 * Bump from event 7 and knock from event 8, each worked off by applyDamping over about 30
	 * frames.
	 */
	private boolean bumped = false;
	private boolean knocked = false;
	/**
	 * massFactor passed to computeBounce, as a percentage.
	 */
	private static int defaultMass = 100;

	/**
	 * Counts down the delay that goes with canBeDestroyed; true while more than ticks frames of
	 * it remain.
	 */
	public final boolean isSafe(int ticks)
	{
		// Post-decrement: with bounceTimer 20 and ticks 0, the call returns true and leaves 19.
		// The 21st call returns false and leaves -1, which lets applyDamping close the window.
		return bounceTimer-- > ticks;
	}

	/**
	 * Adds the reward of the current state and returns true when that state has one. States 22 to
	 * 24 set GameWorld.isCoolingDown and count a pending bonus instead, 14 returns true without
	 * points, and 16 or any unlisted state, including 0, returns false.
	 */
	public final boolean performAction()
	{
		switch (state)
		{
		case 11:
			GameWorld.addScore(700);
			return true;
		case 12:
		case 15:
		case 18:
			GameWorld.addScore(150);
			return true;
		case 13:
		case 19:
			GameWorld.addScore(500);
			return true;
		case 14:
			return true;
		case 17:
		case 20:
		case 21:
			GameWorld.addScore(700);
			return true;
		case 22:
		case 23:
		case 24:
			GameWorld.isCoolingDown = true;
			++GameWorld.pendingBonus;
			return true;
		case 25:
			GameWorld.addScore(300);
			return true;
		case 26:
			GameWorld.addScore(500);
			return true;
		}
		return false;
	}

	/**
	 * Reads a record at offset: two skipped bytes, then type, action, a flag byte and the extra
	 * byte count, then x and y as 16-bit pixel values, eight more skipped bytes, and the extra
	 * bytes. Flag bit 0 sets flipX and bit 3 sets alive.
	 */
	public final void loadFromData(byte[] data, int offset)
	{
		offset += 2;
		type = data[offset++];
		sprite = GameWorld.sprites[type];
		action = data[offset++];
		byte flags = data[offset++];
		flipX = (flags & 1) != 0;
		alive = (flags & 8) != 0;
		// A signed byte, so counts of 128 or more read as negative and nothing is copied.
		byte extraBytes = data[offset++];
		// Shifting by 8 turns pixels into fixed point: x 40 becomes 10240.
		posX = GameWorld.readShort(data, offset) << 8;
		offset += 2;
		posY = GameWorld.readShort(data, offset) << 8;
		offset += 2;
		offset += 8;
		// The arrays are made once per object and reused when a pooled object is loaded again.
		if (bounds == null)
			bounds = new int[4];
		if (hitbox == null)
			hitbox = new int[4];
		if (worldBox == null)
			worldBox = new int[4];
		if (extraBytes > 0)
		{
			// With no extra bytes, the array from an earlier use stays in place.
			extraData = null;
			extraData = new byte[extraBytes];
			System.arraycopy(data, offset, extraData, 0, extraBytes);
		}
		// The draw order is type times 256 plus spawnIndex, the same formula spawn uses.
		drawOrder = (type << 8) + spawnIndex;
		// Cleared before initSpawn because several types add to velY there, such as +3072 for type
		// 13.
		velX = 0;
		velY = 0;
		initSpawn();
	}

	/**
	 * Switches type and sprite and restarts at action 0, frame 0, without touching boxes or
	 * velocities, which only setAnimation reloads.
	 */
	public final void setKind(int kind, int reserved)
	{
		type = kind;
		sprite = GameWorld.sprites[type];
		animFrame = 0;
		animTimer = 0;
		action = 0;
	}

	/**
	 * Takes the next object of the 50-slot GameWorld.actors pool and returns null once the pool is
	 * full, so callers test the result. The child starts at this actor's position and takes the
	 * low byte of flags as facingFlip. It copies velocity only with bit 256; otherwise it keeps
	 * the velocity left from its last use unless initSpawn or setAnimation sets one.
	 */
	public final Vehicle spawn(int kind, int action, int flags)
	{
		Vehicle newActor = null;
		if (GameWorld.actorCount < 50)
			newActor = GameWorld.actors[GameWorld.actorCount++];
		if (newActor != null)
		{
			newActor.type = kind;
			newActor.action = action;
			newActor.sprite = GameWorld.sprites[kind];
			newActor.posX = posX;
			newActor.posY = posY;
			if ((flags & 256) != 0)
			{
				newActor.velX = velX;
				newActor.velY = velY;
			}
			newActor.onScreen = true;
			newActor.facingFlip = flags & 255;
			newActor.flipX = false;
			newActor.alive = true;
			newActor.aiMode = 0;
			newActor.pathClear = true;
			newActor.drawOrder = (newActor.type << 8) + newActor.spawnIndex;
			// The boxes must exist before initSpawn, because setAnimation writes them through
			// updateHitbox.
			if (newActor.bounds == null)
				newActor.bounds = new int[4];
			if (newActor.hitbox == null)
				newActor.hitbox = new int[4];
			if (newActor.worldBox == null)
				newActor.worldBox = new int[4];
			newActor.initSpawn();
		}
		return newActor;
	}

	/**
	 * Zeroes motion, timer and age and drops the link; alive, visible, action and position are
	 * left as they are.
	 */
	public final void clearState()
	{
		velX = 0;
		velY = 0;
		accelX = 0;
		accelY = 0;
		timer = 0;
		age = 0;
		linkedActor = null;
	}

	/**
	 * Resets shared flags, then positions and primes the actor by type. It forces the current
	 * action's animation so its sequence velocities apply, and last adjusts velY for types 12, 5
	 * and 3, whose values the animation may have replaced.
	 */
	public void initSpawn()
	{
		weight = 100;
		collided = false;
		active = true;
		isTurning = false;
		speedChanged = false;
		canBeDestroyed = false;
		state = 0;
		visible = true;
		bumped = false;
		knocked = false;
		firstUpdate = true;
		// Means spawned ahead of the player; it also selects the 80 percent speed cap instead of
		// 130.
		boolean aggressive = false;
		int initialVelocity = 0;
		// False when spawnNearPlayer found no free tile; such an actor is hidden and ended.
		boolean conditionMet = true;
		switch (type)
		{
		// Placed in the bottom spawn row with timer 10 and state 21.
		case -190:
		case 14:
			{
				spawnNearPlayer(false, false);
				timer = 10;
				state = 21;
			}
			break;

		// Starts 12 pixels per frame faster downward than its inherited speed, shifted by the
		// player's bottom offset.
		case -176:
		case 13:
			{
				flipX = (facingFlip != 0);
				velY += 3072;
				posY += GameWorld.player.bounds[3] << 8;
			}
			break;

		// Keeps the inherited velY so it can be added back after setAnimation, and moves one step
		// at once.
		case -167:
		case 12:
			{
				initialVelocity = velY;
				posY += velY;
			}
			break;

		case -161:
		case 11:
			{
				// Actions 0 and 1 move vertically at 568 units for the lifetime held in cooldown;
				// -166 and -165 get a horizontal speed instead.
				switch (action)
				{
				case -166:
					velX = -568;
					break;
				case -165:
					velX = 568;
					break;
				case 0:
					cooldown = 30;
					velY = -568;
					break;
				case 1:
					cooldown = 30;
					velY = 568;
					break;
				default:
					break;
				}
			}
			break;

		// Fired 12 pixels per frame faster upward than its inherited speed and shifted by the
		// player's top offset. Action 2 instead takes the player's velY minus 2560 and state 33,
		// which checkShotHit skips.
		case -151:
		case 10:
			{
				timer = 10;
				velY -= 3072;
				flipX = (facingFlip != 0);
				if (GameWorld.player.swerving > 0)
					posX += (GameWorld.player.flipX ? GameWorld.player.bounds[2] : GameWorld.player.bounds[0]) << 8;
				posY += GameWorld.player.bounds[1] << 8;
				switch (action)
				{
				case 2:
					state = 33;
					velY = -2560 + GameWorld.player.velY;
					break;
				default:
					break;
				}
			}
			break;

		// Actions up to 2 are placed in the bottom row and stop here. Later actions start in the
		// top row and, under autoPlay, get one of three type 8 companions picked by randomInt(3),
		// which inherits velocity.
		case -127:
		case 7:
			{
				weight = 10000;
				timer = 60;
				if (action <= 2)
				{
					spawnNearPlayer(false, true);
					break;
				}
				boolean placed = spawnNearPlayer(true, false);
				int payload = 0;
				if (GameWorld.autoPlay)
					payload = GameWorld.randomInt(3);
				switch (payload)
				{
				case 0:
					if (GameWorld.autoPlay)
						linkedActor = spawn(8, 1, 256);
					break;
				case 1:
					if (GameWorld.autoPlay)
						linkedActor = spawn(8, 0, 256);
					// Only reached with payload 1, which needs autoPlay, since payload stays 0
					// otherwise.
					GameWorld.unlocked = true;
					break;
				case 2:
					if (GameWorld.autoPlay)
						linkedActor = spawn(8, 2, 256);
					break;
				default:
					break;
				}
				// Tile type 0, 1, 4, 14 or 10 under the actor, or no free spawn tile, ends it
				// together with its companion.
				int terrainType = getTileType();
				if (placed && terrainType != 0 && terrainType != 1 && terrainType != 4 && terrainType != 14 && terrainType != 10)
					break;
				visible = false;
				alive = false;
				if (linkedActor != null)
				{
					linkedActor.alive = false;
					linkedActor.visible = false;
				}
			}
			break;

		case -124:
		case 6:
			{
				weight = 10000;
				timer = 10;
				spawnNearPlayer(false, true);
			}
			break;

		// Actions 2, 3 and 4 skip placement. Otherwise action -118 spawns ahead, and the rest
		// spawn ahead when the player's velY is below -1024 or on a randomInt(100) draw under 30.
		case -88:
		case 5:
			{
				if (action != 2 && action != 3 && action != 4)
				{
					if (action == -118)
					{
						conditionMet = spawnNearPlayer(true, false);
					}
					else
					{
						if (GameWorld.player.velY < -1024)
							aggressive = true;
						else
						{
							int r = GameWorld.randomInt(100);
							if (r < 30)
								aggressive = true;
						}
						conditionMet = spawnNearPlayer(aggressive, false);
					}
					timer = 10;
					dropCount = 0;
					switch (action)
					{
					case -118:
						weight = 10000;
						state = 11;
						break;
					case -94:
						state = 20;
						break;
					case 0:
						velY = -1136;
						state = 12;
						break;
					case 1:
						velY = -1136;
						state = 13;
						break;
					default:
						break;
					}
				}

				// Same rejection rule as type 7, applied to every action of type 5.
				int rtype = getTileType();
				if (conditionMet && rtype != 0 && rtype != 1 && rtype != 4 && rtype != 14 && rtype != 10)
					break;
				visible = false;
				alive = false;
			}
			break;

		// The listed actions follow the type 5 placement rule but with a -2560 threshold. -94 and
		// -54 spawn ahead only when the player's velY is below -1024, and their result is ignored.
		case -19:
		case 3:
			{
				if (action == 0 || action == 5 || action == 12 || action == 17 || action == 20 || action == 23 || action == -47 || action == -74)
				{
					if (GameWorld.player.velY < -2560)
						aggressive = true;
					else
					{
						int r = GameWorld.randomInt(100);
						if (r < 30)
							aggressive = true;
					}
					conditionMet = spawnNearPlayer(aggressive, false);
				}

				if (action == -94 || action == -54)
				{
					spawnNearPlayer(GameWorld.player.velY < -1024, false);
				}

				timer = 10;
				leftContact = false;
				rightContact = false;
				chaseCount = 0;
				switch (action)
				{
				case 0:
					velY = -1536;
					velX = 0;
					// Computed before weight changes, so it uses the 100 set at the top: 5680 / 100
					// = 56.
					turnRate = 5680 / weight;
					weight = 40;
					state = 18;
					break;
				case 5:
					state = 19;
					break;
				case 12:
					velX = 0;
					velY = -1536;
					weight = 60;
					// Here weight is already 60: 5680 / 60 = 94.
					turnRate = 5680 / weight;
					state = 15;
					break;
				case 17:
					velY = -1536;
					velX = 0;
					state = 23;
					break;
				case 20:
					velY = -1536;
					velX = 0;
					state = 22;
					break;
				case 23:
					velY = -1536;
					velX = 0;
					state = 24;
					break;
				default:
					break;
				}

				int rtype = getTileType();
				if (!conditionMet || rtype == 0 || rtype == 1 || rtype == 4 || rtype == 14 || rtype == 10)
				{
					visible = false;
					alive = false;
				}
				// Outside bonus mode, velY is made at least a share of the player's upward speed.
				// With the player at -2560, 80 percent is -2048 and min(-1536, -2048) gives -2048;
				// 130 percent would give -3328.
				if (!GameWorld.inBonusMode)
				{
					if (aggressive)
					{
						velY = Math.min(velY, GameWorld.player.velY * 80 / 100);
						break;
					}
					velY = Math.min(velY, GameWorld.player.velY * 130 / 100);
				}
			}
			break;

		case -2:
		case 0:
			{
				flipX = facingFlip != 0;
				posY += GameWorld.player.bounds[3] << 8;
			}
			break;
		default:
			break;
		}

		// Re-apply the current action so that the animation's velocity flags take effect
		setAnimation(action, 16);

		// Second pass after setAnimation, which may have replaced velY from the sequence data.
		switch (type)
		{
		case -167:
		case 12:
			switch (action)
			{
			case 0:
			case 1:
				velY += initialVelocity;
				// A further 568 is added unless the player's velY is -2556 or lower.
				if (GameWorld.player.velY > -2556)
					velY += 568;
				break;
			default:
				break;
			}
			return;

		case -88:
		case 5:
			switch (action)
			{
			case -94:
			case 0:
			case 1:
				if (aggressive)
				{
					velY = Math.min(velY, GameWorld.player.velY * 80 / 100);
					return;
				}
				velY = Math.min(velY, GameWorld.player.velY * 130 / 100);
				return;
			default:
				return;
			}

		// Repeats the cap for type 3 so that a velY loaded by setAnimation is limited too.
		case -19:
		case 3:
			if (!GameWorld.inBonusMode)
			{
				if (aggressive)
				{
					velY = Math.min(velY, GameWorld.player.velY * 80 / 100);
					return;
				}
				velY = Math.min(velY, GameWorld.player.velY * 130 / 100);
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs one frame for the actor by type and action, then increments age; type 7 actions outside
	 * the listed ones return early after incrementing age themselves. onScreen is refreshed first
	 * so branches can end actors that left the view.
	 */
	public void updateBehavior()
	{
		onScreen = checkOnScreen();
		switch (type)
		{
		case 14:
			isAggressive = true;
			// fall through
		case -190:
			if (action == 8)
			{
				posY += velY;
				if (animFinished)
				{
					alive = false;
				}
			}
			else
			{
				updateFollow(isAggressive);
			}
			break;

		case -176:
		case 13:
			{
				// From action 0 it steps one action per update and reaches 5 on the fifth. The
				// sixth update, leaving the screen or the player's timer reaching 0 ends it, and
				// each stepping update sends event 8 to every overlapping enemy.
				if (onScreen && action != 5 && GameWorld.player.timer != 0)
				{
					if (action < 5)
					{
						setAnimation(action + 1, 0);
					}
					for (int i = 0; i < GameWorld.activeCount; ++i)
					{
						Vehicle vehicle;
						if ((vehicle = GameWorld.actors[i]).isEnemy() && overlapsWith(vehicle))
						{
							vehicle.receiveEvent(this, 8, 0);
						}
					}
				}
				else
				{
					alive = false;
				}
				posX += velX;
				posY += velY;
			}
			break;

		case -167:
		case 12:
			{
				// Actions 0 and 1 switch to 4 with a restart when age equals 9, or without one
				// once age passes 13, and are collected by the player on contact.
				switch (action)
				{
				case 0:
				case 1:
					if (age == 9)
					{
						setAnimation(4, 16);
					}
					tryPickUpTarget();
					if (age > 13)
					{
						setAnimation(4, 0);
					}
					posX += velX;
					posY += velY;
					break;

				case 2:
				case 3:
					posX += velX;
					posY += launchSpeed;
					tryPickUpTarget();
					break;

				// When the animation ends, the row at the actor's y is probed across its width.
				// Tile type 2, 9 or 4 ends the actor; otherwise it turns into action 5.
				case 4:
					// The usual drawOrder formula, with type -1.
					drawOrder = -256 + spawnIndex;
					if (animFinished)
					{
						int leftX = (posX >> 8) + bounds[0];
						int leftY = posY >> 8;
						int rightX = (posX >> 8) + bounds[2];
						int rightY = leftY;
						boolean hitObstacle = false;
						if (leftY >= 0 && leftX >= 0 && rightX <= (GameWorld.mapWidth << 4))
						{
							int start = tileIndex(leftX, leftY);
							int end = tileIndex(rightX, rightY);
							if (start >= 0)
							{
								for (int s = start; s <= end; ++s)
								{
									int tileId;
									if ((tileId = GameWorld.getTileType(s)) == 2 || tileId == 9 || tileId == 4)
									{
										hitObstacle = true;
										break;
									}
								}
							}
						}
						if (hitObstacle)
						{
							alive = false;
							break;
						}
						setAnimation(5, 16);
					}
					break;

				// Action 5 sends event 11 to the player on each overlapping frame.
				case 5:
					drawOrder = -256 + spawnIndex;
					if (overlapsWith(GameWorld.player))
						GameWorld.player.receiveEvent(this, 11, 0);
					if (!onScreen)
						alive = false;
					break;

				default:
					break;
				}

				if (!onScreen)
					alive = false;
			}
			break;

		case -161:
		case 11:
			{
				// With cooldown 30, 31 checks pass, and the 32nd update ends actions 0 and 1.
				switch (action)
				{
				case 0:
				case 1:
					posY += velY;
					tryPickUpTarget();
					if (cooldown-- < 0)
					{
						alive = false;
					}
					break;

				case 2:
					tryPickUpTarget();
					break;

				default:
					break;
				}
				if (!onScreen)
					alive = false;
			}
			break;

		case -151:
		case 10:
			{
				// The staged actions advance aiMode from 0 to 1 to 2 as each animation ends,
				// switching to actions 3 and 4 only under autoPlay. The actor ends after the last
				// stage or when action 4 finishes.
				if (action >= 2 && action <= 4)
				{
					switch (aiMode)
					{
					case 0:
						if (action == 2 && animFinished)
						{
							if (GameWorld.autoPlay)
								setAnimation(3, 16);
							aiMode = 1;
						}
						break;
					case 1:
						if (animFinished)
						{
							if (GameWorld.autoPlay)
								setAnimation(4, 16);
							aiMode = 2;
						}
						break;
					case 2:
						if (animFinished)
						{
							alive = false;
						}
						break;
					default:
						break;
					}
					if (action == 4 && animFinished)
					{
						alive = false;
					}
				}
				else
				{
					updateFlash();
				}
				if (!onScreen)
				{
					alive = false;
				}
				posX += velX;
				posY += velY;
			}
			break;

		case -147:
		case 9:
			{
				// The scratch actor takes the player's position and box, moved down by half the
				// box height: a top of -12 and a bottom of 4 give (12 + 4) << 7 = 2048, which is 8
				// pixels.
				Vehicle v = scratch;
				Vehicle player = GameWorld.player;
				v.posX = player.posX;
				v.posY = player.posY;
				v.bounds = player.bounds;
				v.posY += Math.abs(v.bounds[1]) + Math.abs(v.bounds[3]) << 7;
				if (firstUpdate && overlapsWith(scratch))
				{
					GameWorld.player.receiveEvent(this, 5, 0);
					firstUpdate = false;
				}
				// While they overlap, the player's last horizontal step is undone and its x speed
				// zeroed.
				if (overlapsWith(scratch))
				{
					GameWorld.player.posX -= GameWorld.player.velX;
					GameWorld.player.velX = 0;
				}
				// Ended only once it is off screen and below the player.
				if (!onScreen && posY > GameWorld.player.posY)
				{
					alive = false;
				}
			}
			break;

		case -127:
		case 7:
			{
				// Actions up to 2 follow updateCourse, which is skipped while the engine is
				// paused, and end off screen after age 30.
				if (action <= 2)
				{
					if (!Engine.paused)
					{
						updateCourse();
					}
					if (!onScreen && age > 30)
					{
						alive = false;
					}
					break;
				}
				// Actions 3 to 9 go on to updateAim. A finished action 4 switches to 6, and the
				// fall-through test does not fire in the same frame because setAnimation clears
				// animFinished.
				switch (action)
				{
				case 3:
				case 5:
				case 6:
				case 7:
				case 9:
					break;
				case 4:
					if (animFinished)
						setAnimation(6, 16);
					// fall through
				case 8:
					if (animFinished)
						setAnimation(3, 16);
					break;
				default:
					++age;
					return;
				}
				updateAim();
				// Keeps the companion on this actor, and ends it once updateAim has ended the
				// owner.
				if (linkedActor != null)
				{
					linkedActor.posX = posX;
					linkedActor.posY = posY;
				}
				if (!alive && linkedActor != null)
				{
					linkedActor.alive = false;
					linkedActor = null;
				}
			}
			break;

		case -124:
		case 6:
			if (!Engine.paused)
			{
				updateEscape();
			}
			if (!onScreen)
			{
				alive = false;
			}
			break;

		case -88:
		case 5:
			{
				// Marked collided, so event 7 no longer bumps them, and ended when the animation
				// finishes.
				switch (action)
				{
				case -123:
				case -122:
				case 2:
				case 3:
				case 4:
					collided = true;
					if (animFinished)
					{
						alive = false;
					}
					break;

				// Action 0 moves, drops a type 11 action 2 on every 40th update under autoPlay,
				// reacts to the tile row, checks shots and damps.
				case 0:
					{
						posX += velX;
						posY += velY;
						terrain = getTileType();
						if (age % 40 == 0)
						{
							// dropCount lets six checks pass; from the seventh 40th update on, the
							// break skips the rest of this branch for that frame, including
							// terrain, shots and damping.
							if (dropCount++ > 5)
								break;
							if (GameWorld.autoPlay)
							{
								spawn(11, 2, 0);
							}
						}
						// Tile 8 shifts the actor 8 pixels right and tile 11 shifts it 8 pixels
						// left. Tile 10 undoes the move, stops the actor and scores 150 if the
						// destroy window is open.
						switch (terrain)
						{
						case 8:
							posX += 2048;
							break;
						case 10:
							posX -= velX;
							posY -= velY;
							velX = 0;
							velY = 0;
							if (canBeDestroyed)
							{
								GameWorld.addScore(150);
								canBeDestroyed = false;
								isTurning = false;
							}
							setAnimation(2, 16);
							break;
						case 11:
							posX -= 2048;
							break;
						default:
							break;
						}
						checkShotHit();
						// timer reaches zero through checkShotHit or event 10. The actor
						// then stops, scores and switches animation.
						if (timer <= 0)
						{
							stopWithScore(150, 2, 16, 0, 0);
						}
						applyDamping();
					}
					break;

				case 1:
					updateRivalCar();
					break;

				default:
					break;
				}
				if (!onScreen && age > 30)
				{
					alive = false;
				}
			}
			break;

		case 3:
			isAggressive = true;
			// fall through
		case -19:
			{
				switch (action)
				{
				// These actions sink along velY and then share the end test of action 15.
				case -52:
				case -48:
				case 13:
				case 14:
				case 16:
					collided = true;
					posY += velY;
					// fall through
				case 15:
					collided = true;
					if (animFinished || !onScreen)
					{
						alive = false;
					}
					break;

				case -50:
				case 26:
					collided = true;
					if (animFinished)
					{
						alive = false;
					}
					break;

				// Actions 0 to 4 pick aiMode from the distance to the player: within 1280 units (5
				// pixels) mode 2, within 3072 units mode 1. Later checks override in order: a
				// stopped or hidden player gives 3, a blocked row gives 0, and playerStunned gives
				// 7.
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
					{
						if (action == 1 && animFinished)
						{
							setAnimation(2, 16);
						}
						posX += velX;
						posY += velY;
						dyToPlayer = GameWorld.player.posY - posY;
						dxToPlayer = GameWorld.player.posX - posX;
						if (Math.abs(dyToPlayer) < 1280)
						{
							aiMode = 2;
						}
						else if (Math.abs(dyToPlayer) < 3072)
						{
							if (action != 1)
							{
								setAnimation(1, 16);
							}
							aiMode = 1;
						}
						if (GameWorld.player.velY == 0 || !GameWorld.player.visible)
						{
							aiMode = 3;
						}
						if (!hasClearPath())
						{
							aiMode = 0;
						}
						if (playerStunned)
						{
							aiMode = 7;
						}
						switch (aiMode)
						{
						case 0:
							accelX = 0;
							velX = 0;
							accelY = 0;
							break;

						// Below the player, mode 1 accelerates upward. More than 7680 units (30
						// pixels) off sideways, it stops and takes the player's velY minus
						// randomInt(5) whole pixels; otherwise it sidesteps away from the player's
						// side every sixth frame.
						case 1:
							if (posY > GameWorld.player.posY)
							{
								accelY = -142;
								if (Math.abs(posX - GameWorld.player.posX) > 7680)
								{
									velX = 0;
									accelX = 0;
									turnCounter = 0;
									velY = GameWorld.player.velY + (-GameWorld.randomInt(5) << 8);
								}
								else if (turnCounter == 0 && posX > GameWorld.player.posX)
								{
									accelX = 0;
									velX = 568;
									turnCounter = 5;
								}
								else if (turnCounter == 0)
								{
									velX = -568;
									accelX = 0;
									turnCounter = 5;
								}
								else
								{
									--turnCounter;
								}
							}
							if (posY < GameWorld.player.posY)
							{
								accelY = 142;
							}
							break;

						case 2:
							if (posX > GameWorld.player.posX)
							{
								accelX = -568;
							}
							else
							{
								accelX = 568;
							}
							if (posY < GameWorld.player.posY)
							{
								accelY = 142;
								break;
							}
							if (posY > GameWorld.player.posY)
							{
								accelY = -142;
								break;
							}
							accelY = 0;
							break;

						case 3:
							accelX = 0;
							accelY = 0;
							break;

						case 7:
							posY -= 2048;
							if (!playerStunned)
							{
								aiMode = 0;
							}
							break;

						case 90:
							velY = 0;
							accelY = 0;
							break;

						default:
							break;
						}
						// clamp takes its upper bound first: velY ends within -3072 to -768, so
						// this step leaves the actor rising 3 to 12 pixels per frame, and velX
						// stays within ±1456.
						velY += accelY;
						velX += accelX;
						velX = clampMagnitude(velX, 1456);
						velY = clamp(velY, -768, -3072);

						// Overlap test of this actor's world box against the player's bounds
						Vehicle player = GameWorld.player;
						// Same rule as overlapsWith, but with worldBox and no motion stretch; it
						// also rewrites overlapX and overlapY.
						boolean touching = false;
						if (player != this)
						{
							int dx = (posX >> 8) + worldBox[0] - (player.posX >> 8) - player.bounds[0];
							int dy = (posY >> 8) + worldBox[1] - (player.posY >> 8) - player.bounds[1];
							int requiredX = worldBox[2] - worldBox[0];
							int requiredY = worldBox[3] - worldBox[1];
							if (dx > 0)
							{
								requiredX = player.bounds[2] - player.bounds[0];
							}
							if (dy > 0)
							{
								requiredY = player.bounds[3] - player.bounds[1];
							}
							overlapX = requiredX - Math.abs(dx);
							overlapY = requiredY - Math.abs(dy);
							if (overlapX >= 0 && overlapY >= 0)
							{
								if (dx < 0)
								{
									overlapX = -overlapX;
								}
								if (dy < 0)
								{
									overlapY = -overlapY;
								}
								touching = true;
							}
							else
							{
								overlapX = 0;
								overlapY = 0;
							}
						}
						// Contact counts only within 6144 units (24 pixels) vertically. The player
						// gets event 3 with 2 when this actor is to its right and with 1 when it
						// is to its left.
						if (touching && GameWorld.player.visible && Math.abs(posY - GameWorld.player.posY) < 6144)
						{
							if (posX > GameWorld.player.posX)
							{
								if (!leftContact)
								{
									GameWorld.player.receiveEvent(this, 3, 2);
								}
								leftContact = true;
							}
							else
							{
								if (!rightContact)
								{
									GameWorld.player.receiveEvent(this, 3, 1);
								}
								rightContact = true;
							}
						}
						// The animation follows the contact sides: right only gives 4, left only
						// gives 3, and both give 0.
						if (rightContact && !leftContact && action != 4)
						{
							setAnimation(4, 16);
						}
						if (!rightContact && leftContact && action != 3)
						{
							setAnimation(3, 16);
						}
						if (rightContact && leftContact && action != 0)
						{
							setAnimation(0, 16);
						}
						// Tile 0 cancels the vertical step. Tiles 2, 10, 15 and 16 give action 13,
						// and tiles 4 and 9 give action 26, scoring 150 if the destroy window is
						// open. Tiles 8 and 11 shift the actor 8 pixels, and tile 14 ends it.
						terrain = getTileType();
						switch (terrain)
						{
						case 0:
							posY -= velY;
							break;
						case 2:
						case 10:
						case 15:
						case 16:
							if (canBeDestroyed)
							{
								GameWorld.addScore(150);
								isTurning = false;
								canBeDestroyed = false;
							}
							setAnimation(13, 16);
							break;
						case 4:
						case 9:
							if (canBeDestroyed)
							{
								GameWorld.addScore(150);
								isTurning = false;
								canBeDestroyed = false;
							}
							setAnimation(26, 16);
							break;
						case 8:
							posX += 2048;
							break;
						case 11:
							posX -= 2048;
							break;
						case 14:
							alive = false;
							break;
						default:
							break;
						}
						checkShotHit();
						// Switching to action 13 leaves this branch, so the score is added on one
						// update only.
						if (timer <= 0)
						{
							GameWorld.addScore(150);
							setAnimation(13, 16);
						}
						applyDamping();
					}
					break;

				// Actions 5 to 11 climb at -2048 in mode 1 until within 2560 units of the player,
				// then pick action 7 when right of it and 6 otherwise. In mode 2 they pace the
				// player and fire on every 30th update.
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
					{
						boolean armed = isAggressive;
						if (action == 7 && animFinished)
						{
							setAnimation(9, 16);
						}
						if (action == 6 && animFinished)
						{
							setAnimation(8, 16);
						}
						dyToPlayer = GameWorld.player.posY - posY;
						if (playerStunned)
						{
							aiMode = 7;
						}
						switch (aiMode)
						{
						case 0:
							aiMode = 1;
							break;
						case 1:
							velY = -2048;
							if (Math.abs(posY - GameWorld.player.posY) < 2560)
							{
								aiMode = 2;
								if (posX > GameWorld.player.posX)
								{
									setAnimation(7, 16);
									break;
								}
								setAnimation(6, 16);
							}
							break;
						case 2:
							{
								dyToPlayer = GameWorld.player.posY - posY;
								dxToPlayer = GameWorld.player.posX - posX;
								// A stopped player gives -1024. A gap of more than 5120 units (20
								// pixels) moves velY one pixel per frame toward the player;
								// otherwise velY copies the player's ±142 at random.
								if (GameWorld.player.velY == 0)
								{
									velY = -1024;
								}
								else if (Math.abs(dyToPlayer) > 5120)
								{
									if (dyToPlayer > 0)
									{
										velY += 256;
									}
									else
									{
										velY -= 256;
									}
								}
								else
								{
									int jitter = GameWorld.randomInt(2) > 0 ? -142 : 142;
									velY = GameWorld.player.velY + jitter;
								}
								if (posX > GameWorld.player.posX && action == 8)
								{
									setAnimation(9, 16);
								}
								if (posX <= GameWorld.player.posX && action == 9)
								{
									setAnimation(8, 16);
								}
								// On every 30th update, action 9 starts 10 and action 8 starts 11,
								// arming pendingSpawn; chaseCount counts these periods whichever
								// action is showing.
								if (age % 30 == 0)
								{
									if (action == 9)
									{
										pendingSpawn = true;
										setAnimation(10, 16);
										onRight = true;
									}
									if (action == 8)
									{
										setAnimation(11, 16);
										pendingSpawn = true;
										onRight = false;
									}
									++chaseCount;
								}
								// After the shot animation ends, the actor returns to action 9 or
								// 8 and spawns a type 12 shot when armed, or a type -167 one
								// otherwise.
								if (pendingSpawn && animFinished)
								{
									Vehicle spawnedActor;
									if (onRight)
									{
										setAnimation(9, 16);
										if (!armed)
										{
											spawnedActor = spawn(-167, -171, 256);
										}
										else
										{
											spawnedActor = spawn(12, 3, 256);
										}
									}
									else
									{
										setAnimation(8, 16);
										if (!armed)
										{
											spawnedActor = spawn(-167, -170, 256);
										}
										else
										{
											spawnedActor = spawn(12, 2, 256);
										}
									}
									// velY, limited to -4608..0, becomes the shot's launchSpeed;
									// the shot starts at this actor's worldBox top-left plus one
									// frame of movement.
									velY = clamp(velY, 0, -4608);
									if (spawnedActor != null)
									{
										spawnedActor.launchSpeed = velY;
										int x = (posX >> 8) + worldBox[0];
										spawnedActor.posX = (x << 8) + velX;
										int y = (posY >> 8) + worldBox[1];
										spawnedActor.posY = (y << 8) + velY;
									}
									pendingSpawn = false;
								}
								// Chasing continues while chaseCount stays within chaseLimit and
								// the player's timer is positive. Otherwise mode 3 speeds the
								// actor away at -3840.
								if (chaseCount <= chaseLimit && GameWorld.player.timer > 0)
								{
									break;
								}
								aiMode = 3;
								break;
							}
						case 3:
							setAnimation(5, 16);
							velY = -3840;
							break;
						case 7:
							posY -= 2048;
							if (!playerStunned)
							{
								aiMode = 0;
							}
							break;
						case 90:
							velY = 0;
							accelY = 0;
							break;
						default:
							break;
						}
						// Same tile reactions as actions 0 to 4, but scoring 500 and using action
						// 14.
						terrain = getTileType();
						switch (terrain)
						{
						case 0:
							posY -= velY;
							break;
						case 2:
						case 10:
						case 15:
						case 16:
							if (canBeDestroyed)
							{
								GameWorld.addScore(500);
								isTurning = false;
								canBeDestroyed = false;
							}
							setAnimation(14, 16);
							break;
						case 4:
						case 9:
							if (canBeDestroyed)
							{
								GameWorld.addScore(500);
								isTurning = false;
								canBeDestroyed = false;
							}
							setAnimation(26, 16);
							break;
						case 8:
							posX += 2048;
							break;
						case 11:
							posX -= 2048;
							break;
						case 14:
							alive = false;
							break;
						default:
							break;
						}
						checkShotHit();
						if (timer <= 0)
						{
							GameWorld.addScore(500);
							setAnimation(14, 16);
						}
						applyDamping();
						// This branch moves after damping, unlike actions 0 to 4, which move
						// before it.
						posX += velX;
						posY += velY;
						break;
					}

				// Action 12 uses smaller accelerations of 71 and 142 per frame, and playerStunned
				// forces mode 8.
				case 12:
					{
						if (playerStunned)
						{
							aiMode = 8;
						}
						switch (aiMode)
						{
						case 0:
							if (posY > GameWorld.player.posY)
							{
								accelY = -71;
							}
							if (posY < GameWorld.player.posY)
							{
								accelY = 71;
							}
							if (velX == 0)
							{
								accelX = 0;
								break;
							}
							accelX = velX > 0 ? -71 : 71;
							break;
						// Mode 1 nudges velY toward the player's by 71 per frame.
						case 1:
							accelY = velY > GameWorld.player.velY ? -71 : 71;
							break;
						case 2:
							velY = GameWorld.player.velY;
							if (posX > GameWorld.player.posX)
							{
								accelX = -284;
							}
							else
							{
								accelX = 284;
							}
							if (posY < GameWorld.player.posY)
							{
								accelY = 142;
								break;
							}
							if (posY > GameWorld.player.posY)
							{
								accelY = -142;
								break;
							}
							accelY = 0;
							break;
						case 3:
							{
								if (posY > GameWorld.player.posY)
								{
									accelY = -71;
								}
								else
								{
									accelY = 71;
								}
								// Probe the row to both sides and steer towards the side with more free road
								int leftX = (posX >> 8) + bounds[0];
								int leftY = posY >> 8;
								int rightX = (posX >> 8) + bounds[2];
								int rightY = posY >> 8;
								int spaceLeft = 0;
								int spaceRight = 0;
								boolean foundEdge = false;
								boolean steerLeft;
								// Each pass probes one tile on the left, then one on the right, 16
								// pixels further out each time, and stops at the first non-empty
								// tile on either side. A left probe off the map steers left only
								// when x is over 64 pixels, and a left probe stepping below 0
								// steers right. A right probe off the map steers left when x is
								// past cameraX + 64, and passing pixel 128 on the right steers
								// left.
								while (true)
								{
									if (!foundEdge)
									{
										int tile;
										if ((tile = tileIndex(leftX, leftY)) == -1)
										{
											steerLeft = posX >> 8 > 64;
											break;
										}
										if (GameWorld.getTileType(tile) == -1)
										{
											++spaceLeft;
										}
										else
										{
											foundEdge = true;
										}
										leftX -= 16;
										if (leftX >= 0)
										{
											int tile2;
											if ((tile2 = tileIndex(rightX, rightY)) == -1)
											{
												steerLeft = posX >> 8 > GameWorld.cameraX + 64;
												break;
											}
											if (GameWorld.getTileType(tile2) == -1)
											{
												++spaceRight;
											}
											else
											{
												foundEdge = true;
											}
											rightX += 16;
											if (rightX > 128)
											{
												steerLeft = true;
												break;
											}
											continue;
										}
									}
									else if (spaceLeft > spaceRight)
									{
										steerLeft = true;
										break;
									}
									steerLeft = false;
									break;
								}
								if (steerLeft)
								{
									accelX = -71;
									break;
								}
								accelX = 71;
								break;
							}

						// Mode 4 stops sideways acceleration and closes vertically at 142; mode 6
						// stops sideways motion and climbs.
						case 4:
							accelX = 0;
							if (posY > GameWorld.player.posY)
							{
								accelY = -142;
								break;
							}
							accelY = 142;
							break;

						case 5:
							accelX = 0;
							accelY = 0;
							break;

						case 6:
							velX = 0;
							accelX = 0;
							accelY = -71;
							break;

						case 8:
							posY -= 2048;
							if (!playerStunned)
							{
								aiMode = 0;
							}
							break;

						case 90:
							velY = 0;
							accelY = 0;
							break;

						default:
							break;
						}
						velY += accelY;
						velX += accelX;
						velX = clampMagnitude(velX, 1792);
						velY = clamp(velY, -768, -3072);
						// A hidden player or a blocked row stops sideways motion and drops to mode
						// 6.
						pathClear = hasClearPath();
						if (!GameWorld.player.visible || !pathClear)
						{
							velX = 0;
							aiMode = 6;
						}
						// Sampled before the move, so the tile reaction below uses the position at
						// the start of the frame.
						terrain = getTileType();
						posX += velX;
						posY += velY;
						dyToPlayer = GameWorld.player.posY - posY;
						dxToPlayer = GameWorld.player.posX - posX;
						// Mode changes run on every fourth Engine.tick. 15360 units is 60 pixels,
						// and the near test compares the pixel gap with twice the player's bottom
						// offset.
						if (Engine.tick % 4 == 0)
						{
							dyToPlayer = GameWorld.player.posY - posY;
							dxToPlayer = GameWorld.player.posX - posX;
							switch (aiMode)
							{
							case 0:
								if (Math.abs(posY - GameWorld.player.posY) < 15360)
								{
									aiMode = 1;
								}
								if (Math.abs(posY - GameWorld.player.posY) >> 8 < GameWorld.player.bounds[3] << 1)
								{
									aiMode = 2;
								}
								else if (Math.abs(dyToPlayer) < 15360)
								{
									aiMode = 3;
								}
								if (GameWorld.player.velY == 0)
								{
									aiMode = 6;
								}
								break;
							case 1:
								if (Math.abs(posY - GameWorld.player.posY) >> 8 < GameWorld.player.bounds[3] << 1)
								{
									aiMode = 2;
									break;
								}
								if (Math.abs(dyToPlayer) < 15360)
								{
									aiMode = 3;
								}
								break;
							case 2:
								if (Math.abs(dyToPlayer) > 15360)
								{
									aiMode = 6;
								}
								break;
							case 3:
								if (Math.abs(posY - GameWorld.player.posY) >> 8 < GameWorld.player.bounds[3] << 1)
								{
									aiMode = 2;
								}
								if (Math.abs(dxToPlayer) > 4096 && Math.abs(posY - GameWorld.player.posY) >> 8 > GameWorld.player.bounds[3] << 1)
								{
									aiMode = 4;
								}
								break;
							case 4:
								if (Math.abs(posY - GameWorld.player.posY) >> 8 < GameWorld.player.bounds[3] << 1)
								{
									aiMode = 2;
								}
								break;
							case 5:
								if (Math.abs(posY - GameWorld.player.posY) >> 8 < GameWorld.player.bounds[3] << 1)
								{
									aiMode = 2;
									break;
								}
								aiMode = 0;
								break;
							case 6:
								if (Math.abs(posY - GameWorld.player.posY) >> 8 < GameWorld.player.bounds[3] << 1)
								{
									aiMode = 2;
								}
								break;
							default:
								break;
							}
						}
						switch (terrain)
						{
						case 0:
							posY -= velY;
							break;
						case 2:
						case 10:
						case 15:
						case 16:
							if (canBeDestroyed)
							{
								GameWorld.addScore(150);
								isTurning = false;
								canBeDestroyed = false;
							}
							setAnimation(15, 16);
							break;
						case 4:
						case 9:
							if (canBeDestroyed)
							{
								GameWorld.addScore(150);
								isTurning = false;
								canBeDestroyed = false;
							}
							setAnimation(26, 16);
							break;
						case 14:
							alive = false;
							break;
						default:
							break;
						}
						// This branch makes no checkShotHit call, so timer reaches zero here only
						// through receiveEvent or other callers.
						if (timer <= 0)
						{
							GameWorld.addScore(150);
							setAnimation(15, 16);
						}
						applyDamping();
						break;
					}

				// On every 20th update the pair alternates, setting velY to -1536 on 17 and -2304
				// on 18. The animation toggles only without autoPlay, so under autoPlay the
				// current action's speed repeats.
				case 17:
				case 18:
					{
						if (age % 20 == 0)
						{
							if (action == 17)
							{
								if (!GameWorld.autoPlay)
								{
									setAnimation(18, 16);
								}
								velY = -1536;
							}
							else if (action == 18)
							{
								if (!GameWorld.autoPlay)
								{
									setAnimation(17, 16);
								}
								velY = -2304;
							}
						}
						posY += velY;
						posX += velX;
						// checkCollisionAhead probes one step beyond the position just reached.
						terrain = checkCollisionAhead();
						switch (terrain)
						{
						case 0:
							posY -= velY;
							break;
						case 2:
						case 10:
						case 15:
						case 16:
							// A wall gives action 19 and, within the destroy window, a pending
							// bonus with isCoolingDown set.
							setAnimation(19, 16);
							if (canBeDestroyed)
							{
								GameWorld.isCoolingDown = true;
								GameWorld.pendingBonus++;
								isTurning = false;
								canBeDestroyed = false;
							}
							break;
						case 4:
						case 9:
							setAnimation(26, 16);
							break;
						case 8:
							posX += 2048;
							break;
						case 11:
							posX -= 2048;
							break;
						case 14:
							alive = false;
							break;
						default:
							break;
						}
						checkShotHit();
						if (timer <= 0)
						{
							setAnimation(19, 16);
							GameWorld.isCoolingDown = true;
							GameWorld.pendingBonus++;
						}
						applyDamping();
						break;
					}

				case 19:
				case 22:
				case 25:
					collided = true;
					posX += velX;
					posY += velY;
					if (animFinished)
					{
						alive = false;
					}
					break;

				case 20:
				case 21:
					if (age % 20 == 0)
					{
						if (action == 20)
						{
							if (!GameWorld.autoPlay)
							{
								setAnimation(21, 16);
							}
							velY = -1536;
						}
						else if (action == 21)
						{
							if (!GameWorld.autoPlay)
							{
								setAnimation(20, 16);
							}
							velY = -2304;
						}
					}
					posY += velY;
					posX += velX;
					terrain = checkCollisionAhead();
					switch (terrain)
					{
					case 0:
						posY -= velY;
						break;
					case 2:
					case 10:
					case 15:
					case 16:
						setAnimation(22, 16);
						// Here the bonus depends on isTurning rather than canBeDestroyed, and
						// neither flag is cleared.
						if (isTurning)
						{
							GameWorld.isCoolingDown = true;
							GameWorld.pendingBonus++;
						}
						break;
					case 4:
					case 9:
						setAnimation(26, 16);
						break;
					case 8:
						posX += 2048;
						break;
					case 11:
						posX -= 2048;
						break;
					case 14:
						alive = false;
						break;
					default:
						break;
					}
					checkShotHit();
					if (timer <= 0)
					{
						setAnimation(22, 16);
						GameWorld.isCoolingDown = true;
						GameWorld.pendingBonus++;
					}
					applyDamping();
					break;

				// Like actions 17 and 18, but each switch also stops sideways motion.
				case 23:
				case 24:
					if (age % 20 == 0)
					{
						if (action == 23)
						{
							if (!GameWorld.autoPlay)
							{
								setAnimation(24, 16);
							}
							velY = -1536;
							velX = 0;
						}
						else if (action == 24)
						{
							if (!GameWorld.autoPlay)
							{
								setAnimation(23, 16);
							}
							velY = -2304;
							velX = 0;
						}
					}
					posY += velY;
					posX += velX;
					terrain = checkCollisionAhead();
					switch (terrain)
					{
					case 0:
						posY -= velY;
						break;
					case 2:
					case 10:
					case 15:
					case 16:
						setAnimation(25, 16);
						if (canBeDestroyed)
						{
							GameWorld.isCoolingDown = true;
							GameWorld.pendingBonus++;
							isTurning = false;
							canBeDestroyed = false;
						}
						break;
					case 4:
					case 9:
						setAnimation(26, 16);
						break;
					case 8:
						posX += 2048;
						break;
					case 11:
						posX -= 2048;
						break;
					case 14:
						alive = false;
						break;
					default:
						break;
					}
					checkShotHit();
					if (timer <= 0)
					{
						setAnimation(25, 16);
						GameWorld.isCoolingDown = true;
						GameWorld.pendingBonus++;
					}
					applyDamping();
					break;

				default:
					break;
				}
				if (!onScreen && age > 30)
				{
					alive = false;
				}
			}
			break;

		// Action 0 becomes 1 when its animation ends, and 1 and 4 coast to a stop. Action 3
		// chooses 5 over an empty or off-map tile and 4 otherwise, and 5 or 2 end when finished.
		case -12:
		case 2:
			{
				if (action == 0)
				{
					if (animFinished)
					{
						setAnimation(1, 16);
					}
				}
				else if (action == 1)
				{
					// clampVelocity runs before the addition, so it brakes: with maxSpeedX 128 and
					// velX 300, velX goes 172, 44, then 0.
					clampVelocity(maxSpeedX, maxSpeedY);
					velX += accelX;
					velY += accelY;
					posX += velX;
					posY += velY;
				}
				else if (action == 3)
				{
					if (animFinished)
					{
						int tile = tileIndex(posX >> 8, posY >> 8);
						int tileId;
						if (tile == -1)
						{
							tileId = -1;
						}
						else
						{
							tileId = GameWorld.getTileType(tile);
						}
						if (tileId == -1)
						{
							setAnimation(5, 16);
						}
						else
						{
							setAnimation(4, 16);
						}
					}
				}
				else if (action == 4)
				{
					clampVelocity(maxSpeedX, maxSpeedY);
					velX += accelX;
					velY += accelY;
					posX += velX;
					posY += velY;
				}
				else if ((action == 5 || action == 2) && animFinished)
				{
					alive = false;
				}

				if (!onScreen)
				{
					alive = false;
				}
			}
			break;

		case -2:
		case 0:
			{
				// Stays while on screen and age is at most 10, stepping from action 0 to 1 and
				// sending event 7 to each overlapping enemy on every such update. Event 7 starts a
				// bump only once per target, because it checks bumped.
				if (onScreen && age <= 10)
				{
					if (action == 0)
					{
						setAnimation(1, 0);
					}
					for (int i = 0; i < GameWorld.activeCount; ++i)
					{
						Vehicle vehicle;
						if ((vehicle = GameWorld.actors[i]).isEnemy() && overlapsWith(vehicle))
						{
							vehicle.receiveEvent(this, 7, 0);
						}
					}
					break;
				}
				alive = false;
				break;
			}
		default:
			break;
		}
		age++;
	}

	/**
	 * Post-move adjustments shared by most behaviours, in this order: stun lift, turn slowdown,
	 * destroy-window expiry, repeated-bounce swerve, bump and knock freezes, and a final vertical
	 * speed limit.
	 */
	private void applyDamping()
	{
		if (playerStunned && state != 14 && state != 34)
		{
			posY -= 4096;
		}
		// With turnRate 142, velX 300 goes 158, then 16, then -126. That crosses zero, so both
		// saved velocities come back and the turn ends.
		if (isTurning)
		{
			prevVelX = velX;
			prevVelY = velY;
			velX += velX > 0 ? -turnRate : turnRate;
			velY += velY > 0 ? -turnRate : turnRate;
			if (prevVelX * velX < 0 || velY * prevVelY < 0 || velX == 0 || velY == 0)
			{
				velX = savedVelX;
				velY = savedVelY;
				isTurning = false;
			}
		}
		if (bounceTimer < 0)
		{
			canBeDestroyed = false;
		}
		// Six bounce frames in a row pick a random sideways speed of ±1536, and from the seventh
		// on that speed replaces velX; one frame without a bounce resets the count.
		if (speedChanged)
		{
			++swerveCount;
			if (swerveCount == 6)
			{
				swerveTarget = GameWorld.randomInt(2) == 1 ? -1536 : 1536;
			}
			else if (swerveCount > 6)
			{
				velX = swerveTarget;
			}
			speedChanged = false;
		}
		else
		{
			swerveCount = 0;
		}
		// On the first bump frame countdown is 30. velY -2048 gives velX -2048 or 2048, while velY
		// -512 gives -1136 or 512. After that each frame cancels its vertical step, and bumped
		// clears after 30 frames.
		if (bumped)
		{
			if (countdown-- == 30)
			{
				int t = Math.min(velY, -1136);
				velX = GameWorld.randomInt(2) == 1 ? t : -velY;
				accelX = 0;
				velY = 0;
			}
			if (velY != 0)
			{
				posY -= velY;
				velY = 0;
			}
			velY = 0;
			if (countdown == 0)
			{
				bumped = false;
			}
		}
		// Undoes the whole frame's move; a countdown of 30 keeps the actor frozen for 31 frames.
		if (knocked)
		{
			if (velX != 0)
			{
				posX -= velX;
			}
			if (velY != 0)
			{
				posY -= velY;
			}
			velX = 0;
			velY = 0;
			if (countdown-- == 0)
			{
				knocked = false;
			}
		}
		// Except in state 14, velY ends between -4608 and 0, so no downward speed survives and
		// upward speed is capped at 18 pixels per frame.
		if (state != 14)
		{
			velY = clamp(velY, 0, -4608);
		}
	}

	/**
	 * Action 1 of type 5. Like action 0, but it drops type 11 action 1 only while at or above the
	 * player, stops at tile types 10 and 15 with action 3, and scores 500.
	 */
	private void updateRivalCar()
	{
		posX += velX;
		posY += velY;
		terrain = getTileType();
		// After six drops, the return skips terrain, shots and damping on each later 40th update.
		if (age % 40 == 0)
		{
			if (dropCount++ > 5)
			{
				return;
			}
			if (GameWorld.autoPlay && posY <= GameWorld.player.posY)
			{
				spawn(11, 1, 0);
			}
		}
		switch (terrain)
		{
		case 8:
			posX += 2048;
			break;
		case 10:
		case 15:
			posX -= velX;
			posY -= velY;
			velX = 0;
			velY = 0;
			if (canBeDestroyed)
			{
				GameWorld.addScore(500);
				isTurning = false;
				canBeDestroyed = false;
			}
			setAnimation(3, 16);
			break;
		case 11:
			posX -= 2048;
			break;
		default:
			break;
		}
		checkShotHit();
		if (timer <= 0)
		{
			stopWithScore(500, 3, 16, 0, 0);
		}
		applyDamping();
	}

	/**
	 * Stops the actor, adds score unless it is -1, restarts animAction with the force flag, and
	 * clears the turn state.
	 */
	private void stopWithScore(int score, int animAction, int animFlags, int velXVal, int velYVal)
	{
		velX = 0;
		velY = 0;
		if (score != -1)
		{
			GameWorld.addScore(score);
		}
		setAnimation(animAction, 16);
		isTurning = false;
	}

	/**
	 * Ends the actor once age reaches 4, and steps actions 0, -157 and -159 to the next action
	 * when their animation ends.
	 */
	private void updateFlash()
	{
		if (age >= 4)
		{
			alive = false;
		}
		if ((action == 0 || action == -157 || action == -159) && animFinished)
		{
			setAnimation(action + 1, 0);
		}
	}

	/**
	 * Limits the size but keeps the sign: 2000 with limit 1456 gives 1456, -2000 gives -1456, and
	 * 0 stays 0.
	 */
	private static int clampMagnitude(int value, int limitAbs)
	{
		if (value < 0)
		{
			value = Math.max(value, -limitAbs);
		}
		else if (value > 0)
		{
			value = Math.min(value, limitAbs);
		}
		return value;
	}

	/**
	 * The upper bound comes first: clamp(-500, -768, -3072) gives -768. If max is below min, min
	 * wins.
	 */
	private static int clamp(int value, int max, int min)
	{
		if (value > max)
		{
			value = max;
		}
		if (value < min)
		{
			value = min;
		}
		return value;
	}

	/**
	 * State machine on aiMode for types 7 and -127 after action 2. It moves to the player, moves
	 * the player with it in modes 6 and 7 and hands it an item, then checks tiles, shots and
	 * damping. The player's aiMode 0 forces it away in mode 8.
	 */
	private void updateAim()
	{
		dxToPlayer = GameWorld.player.posX - posX;
		dyToPlayer = GameWorld.player.posY - posY;
		currentTile = tileIndex(posX >> 8, posY >> 8);
		switch (aiMode)
		{
		case 0:
			onTarget = false;
			// Mode 0 waits until the path is clear and the player is more than chaseDistance (80
			// pixels) above; a blocked path sends it to mode 8.
			if (hasClearPath() && dyToPlayer < -chaseDistance)
			{
				aiMode = 1;
			}
			if (!hasClearPath())
			{
				aiMode = 8;
			}
			break;
		case 1:
			{
				// Takes the track around the player's tile and the farther of its two bounds, then
				// aims at the tile halfway between. segmentStart is that column in this actor's
				// row: mapWidth 8, currentTile 42 and middle 19 give 42 + (3 - 2) = 43.
				findTrackBounds(targetTile = tileIndex(GameWorld.player.posX >> 8, GameWorld.player.posY >> 8));
				int side = Math.abs(rightBound - targetTile) > Math.abs(leftBound - targetTile) ? rightBound : leftBound;
				int middle = (side + targetTile) / 2;
				segmentStart = currentTile + (middle % GameWorld.mapWidth - currentTile % GameWorld.mapWidth);
				segmentEnd = middle - GameWorld.mapWidth * 3;
				// Any non-empty tile in its row between the actor and segmentStart sends it to
				// mode 3; the scan only runs when the goal lies to the right.
				for (int i = currentTile; i < segmentStart; ++i)
				{
					if (GameWorld.getTileType(i) != -1)
					{
						aiMode = 3;
						break;
					}
				}
				int goalX = ((segmentStart % GameWorld.mapWidth << 4) + 8) << 8;
				int playerVelY = GameWorld.player.velY;
				// Accelerates upward by 768 per frame, but Math.max keeps it from outpacing the
				// player: velY -3000 against the player's -2560 becomes -2560.
				accelY = -768;
				velY += accelY;
				velY = Math.max(velY, playerVelY);
				velX = 2048;
				velX = goalX > posX ? velX : -velX;
				if (resetVelocity)
				{
					velX = 0;
					velY = 0;
					resetVelocity = false;
				}
				posX += velX;
				posY += velY;
				// Box contact in pixels, using half the summed widths and heights with the
				// vertical allowance widened by this frame's speed, sends it to mode 3; arriving
				// within one step of goalX moves on to mode 2.
				if (Math.abs(posX - GameWorld.player.posX >> 8) < (GameWorld.player.bounds[2] - GameWorld.player.bounds[0] + (bounds[2] - bounds[0])) / 2
						&& Math.abs(posY - GameWorld.player.posY >> 8) < (GameWorld.player.bounds[3] - GameWorld.player.bounds[1] + (bounds[3] - bounds[1])) / 2 + Math.abs(velY >> 8))
				{
					aiMode = 3;
					break;
				}
				if (Math.abs(goalX - posX) < Math.abs(velX))
				{
					aiMode = 2;
				}
				break;
			}
		case 2:
			{
				// Mode 2 aims one tile inside the farther bound and scans upward a row at a time
				// from the actor's tile while the index stays above segmentEnd, three rows above
				// that tile; a non-empty tile sends it to mode 3.
				findTrackBounds(targetTile = tileIndex(GameWorld.player.posX >> 8, GameWorld.player.posY >> 8));
				int side = Math.abs(rightBound - targetTile) > Math.abs(leftBound - targetTile) ? rightBound - 1 : leftBound + 1;
				segmentStart = currentTile + (side % GameWorld.mapWidth - currentTile % GameWorld.mapWidth);
				segmentEnd = side - GameWorld.mapWidth * 3;
				for (int i = currentTile; i > segmentEnd; i -= GameWorld.mapWidth)
				{
					if (GameWorld.getTileType(i) != -1)
					{
						aiMode = 3;
						break;
					}
				}
				zoneX = (segmentEnd / GameWorld.mapWidth << 4) + 8;
				zoneX <<= 8;
				velX = 0;
				int minVelY;
				// Within 12800 units (50 pixels) vertically, velY is floored at the player's velY
				// minus 5120 or minus 1024, depending on side; farther away the floor is five
				// times the player's velY.
				if (Math.abs(GameWorld.player.posY - posY) < 12800)
				{
					if (GameWorld.player.posY > posY)
					{
						minVelY = GameWorld.player.velY - 5120;
						accelY = -2560;
					}
					else
					{
						minVelY = GameWorld.player.velY - 1024;
						accelY = -512;
					}
				}
				else
				{
					minVelY = GameWorld.player.velY * 5;
					accelY = -2048;
				}
				velY += accelY;
				velY = Math.max(velY, minVelY);
				posX += velX;
				posY += velY;
				// A player more than 50 pixels below switches it to action 4 and mode 5 with
				// waitCounter 80.
				if (dyToPlayer > 12800)
				{
					setAnimation(4, 16);
					aiMode = 5;
					waitCounter = 80;
				}
				// Contact here also needs the player's y minus its top offset to exceed the same
				// value for this actor, and the vertical allowance uses half the speed.
				if (GameWorld.player.posY - (GameWorld.player.bounds[1] << 8) - (posY - (bounds[1] << 8)) > 0
						&& Math.abs(posX - GameWorld.player.posX >> 8) < (GameWorld.player.bounds[2] - GameWorld.player.bounds[0] + (bounds[2] - bounds[0])) / 2
						&& Math.abs(posY - GameWorld.player.posY >> 8) < (GameWorld.player.bounds[3] - GameWorld.player.bounds[1] + (bounds[3] - bounds[1])) / 2 + Math.abs(velY >> 8) / 2)
				{
					aiMode = 3;
				}
				break;
			}
		// Mode 3 drifts down 2 pixels per frame. With the player over 160 pixels above
		// (-chaseDistance << 1), it snaps to the track's centre column, and over 320 pixels above
		// it switches to mode 10.
		case 3:
			velY = 512;
			if (dyToPlayer < -chaseDistance << 1)
			{
				findTrackBounds(currentTile = tileIndex(posX >> 8, posY >> 8));
				int middle = (rightBound + leftBound) / 2;
				segmentStart = currentTile + (middle % GameWorld.mapWidth - currentTile % GameWorld.mapWidth);
				posX = ((segmentStart % GameWorld.mapWidth << 4) + 8) << 8;
				if (dyToPlayer < -chaseDistance << 2)
				{
					aiMode = 10;
				}
			}
			posY += velY;
			break;
		case 4:
			{
				// Mode 4 holds the shared stun timer at shortStun and moves 4 pixels right and 1
				// pixel up per frame. Tile 0 ahead sets onTarget; another non-empty tile ahead
				// gives mode 7 when the tile under the bottom edge is non-empty and not type 0,
				// and mode 6 otherwise.
				stunTimer = shortStun;
				velY = -256;
				velX = 1024;
				terrain = checkCollisionAhead();
				if (terrain == 0)
				{
					onTarget = true;
				}
				if (terrain != -1 && terrain != 0)
				{
					int tileId;
					if ((tileId = GameWorld.getTileType(targetTile = tileIndex(posX >> 8, (posY >> 8) + bounds[3]))) != -1 && tileId != 0)
					{
						aiMode = 7;
						setAnimation(7, 16);
					}
					else
					{
						aiMode = 6;
					}
				}
				posX += velX;
				posY += velY;
				break;
			}
		case 5:
			// Mode 5 closes on the player's x at 4 pixels per frame, covering a final gap under 4
			// pixels exactly.
			velX = 1024;
			velX = posX - GameWorld.player.posX > 0 ? -velX : velX;
			if (Math.abs(posX - GameWorld.player.posX) < 1024)
			{
				velX = -(posX - GameWorld.player.posX);
			}
			// waitCounter starts falling only after the first forced climb below takes it under
			// 80; reaching 0 switches to mode 8.
			if (waitCounter < 80)
			{
				--waitCounter;
				if (GameWorld.player.velY > -2304)
				{
					velY = GameWorld.player.velY;
				}
			}
			else
			{
				velY = GameWorld.player.velY * 3 / 4;
			}
			if (velY > -2304 && GameWorld.player.posY - posY >> 8 < bounds[3] - bounds[1])
			{
				velY = -2304;
				--waitCounter;
			}
			// Within 2 pixels sideways, and vertically within the sum of both bottom offsets, the
			// player gets aiMode 1, cleared movement flags and zero speed, and this actor enters
			// mode 4.
			if (Math.abs(posX - GameWorld.player.posX >> 8) <= 2 && Math.abs(posY - GameWorld.player.posY >> 8) < Math.abs(bounds[3]) + Math.abs(GameWorld.player.bounds[3]))
			{
				setAnimation(8, 16);
				GameWorld.player.setAiState(1);
				GameWorld.player.pendingMove = false;
				GameWorld.player.inputLocked = false;
				GameWorld.player.velX = 0;
				GameWorld.player.velY = 0;
				aiMode = 4;
			}
			else if (waitCounter == 0)
			{
				setAiState(8);
			}
			posX += velX;
			posY += velY;
			break;
		case 6:
			{
				// Mode 6 moves 2 pixels right and 1 pixel down per frame, carrying the player's x
				// with it, until the tile under its bottom edge is non-empty and not type 0.
				velX = 512;
				velY = 256;
				posX += velX;
				posY += velY;
				GameWorld.player.posX = posX;
				int tileId;
				if ((tileId = GameWorld.getTileType(targetTile = tileIndex(posX >> 8, (posY >> 8) + bounds[3]))) != -1 && tileId != 0)
				{
					aiMode = 7;
					setAnimation(7, 16);
				}
				break;
			}
		// When action 7 ends, the player is set at this actor's bottom edge and given weapon 4, 7,
		// 5, 1, 2 or 3 for companion action -146, -145, -144, 0, 1 or 2. setAiState only acts on a
		// change, so the repeated setAiState(4) calls add nothing.
		case 7:
			stunTimer = shortStun;
			velY = 0;
			velX = 0;
			if (animFinished)
			{
				GameWorld.player.posX = posX;
				GameWorld.player.posY = posY + (bounds[3] << 8);
				if (GameWorld.player.type == 1)
				{
					GameWorld.player.setAiState(4);
				}
				if (GameWorld.player.type == -5)
				{
					GameWorld.player.setAiState(4);
				}
				// The carried item decides which weapon the player receives
				if (linkedActor != null)
				{
					switch (linkedActor.action)
					{
					case -146:
						setAnimation(9, 16);
						linkedActor.alive = false;
						linkedActor = null;
						GameWorld.player.equipWeapon(4);
						break;
					case -145:
						setAnimation(9, 16);
						linkedActor.alive = false;
						linkedActor = null;
						GameWorld.player.equipWeapon(7);
						break;
					case -144:
						setAnimation(9, 16);
						linkedActor.alive = false;
						linkedActor = null;
						GameWorld.player.equipWeapon(5);
						break;
					case 0:
						setAnimation(9, 16);
						linkedActor.alive = false;
						linkedActor = null;
						GameWorld.player.equipWeapon(1);
						GameWorld.multiplierText = new Badge("X1");
						break;
					case 1:
						setAnimation(9, 16);
						linkedActor.alive = false;
						linkedActor = null;
						GameWorld.player.equipWeapon(2);
						break;
					case 2:
						setAnimation(9, 16);
						linkedActor.alive = false;
						linkedActor = null;
						GameWorld.player.equipWeapon(3);
						break;
					default:
						break;
					}
				}
				GameWorld.player.setAiState(4);
				GameWorld.player.carried = false;
				int tile = tileIndex(GameWorld.player.posX >> 8, GameWorld.player.posY >> 8);
				int tileId = GameWorld.getTileType(tile);
				// The player is marked slowed when its new tile is non-empty and not type 0.
				GameWorld.player.slowed = tileId != -1 && tileId != 0;
				velX = 0;
				velY = -2560;
				GameWorld.player.posX = posX;
				aiMode = 8;
			}
			break;
		case 8:
			{
				// Mode 8 heads for the track centre, or leftBound when onTarget, at 4 pixels per
				// frame while its rise speeds up by 2 pixels each frame; a player over 50 pixels
				// above makes it sink 1 pixel per frame instead.
				findTrackBounds(currentTile = tileIndex(posX >> 8, posY >> 8));
				int column = (leftBound + rightBound) / 2;
				if (onTarget)
				{
					column = leftBound;
				}
				int goalX = ((column % GameWorld.mapWidth << 4) + 8) << 8;
				velX = 1024;
				velX = posX > goalX ? -velX : velX;
				accelY = -512;
				velY += accelY;
				if (dyToPlayer < -12800)
				{
					velY = 256;
				}
				if (onTarget)
				{
					velY = Math.abs(velY);
				}
				posY += velY;
				if (Math.abs(posX - goalX) < velX)
				{
					posX = goalX;
				}
				else
				{
					posX += velX;
				}
				if (!onScreen)
				{
					alive = false;
				}
				break;
			}
		// Entered when the tile under the actor's centre is type 0; it sets speeds but does not
		// move.
		case 9:
			velY = -512;
			velX = 1024;
			terrain = checkCollisionAhead();
			break;
		// Mode 10 recentres in the track each frame and moves at twice the player's velY,
		// returning to mode 1 once the player is over 160 pixels above.
		case 10:
			{
				findTrackBounds(currentTile = tileIndex(posX >> 8, posY >> 8));
				int middle = (rightBound + leftBound) / 2;
				segmentStart = currentTile + (middle % GameWorld.mapWidth - currentTile % GameWorld.mapWidth);
				posX = ((segmentStart % GameWorld.mapWidth << 4) + 8) << 8;
				velY = GameWorld.player.velY << 1;
				posY += velY;
				if (dyToPlayer < -chaseDistance << 1)
				{
					aiMode = 1;
				}
				break;
			}
		default:
			break;
		}
		if (GameWorld.player.aiMode == 0)
		{
			setAnimation(9, 16);
			aiMode = 8;
		}
		// The tile under the centre decides. Type 0 gives mode 9. Types 2, 4 and 9 end the actor,
		// as does 10 outside modes 4 and 7, each leaving a type 3 action 16 actor for type 7 and a
		// type -19 action -36 one otherwise. Types 8 and 11 shift it sideways in modes 8 and 9.
		currentTile = tileIndex(posX >> 8, posY >> 8);
		terrain = GameWorld.getTileType(currentTile);
		switch (terrain)
		{
		case 0:
			aiMode = 9;
			break;
		case 2:
			if (type == 7)
			{
				spawn(3, 16, 256);
			}
			else
			{
				spawn(-19, -36, 256);
			}
			alive = false;
			break;
		case 4:
		case 9:
			if (type == 7)
			{
				spawn(3, 16, 256);
			}
			else
			{
				spawn(-19, -36, 256);
			}
			alive = false;
			break;
		case 8:
			if (aiMode == 8 || aiMode == 9)
			{
				posX += 2048;
			}
			break;
		case 10:
			if (aiMode != 7 && aiMode != 4)
			{
				if (type == 7)
				{
					spawn(3, 16, 256);
				}
				else
				{
					spawn(-19, -36, 256);
				}
				alive = false;
			}
			break;
		case 11:
			if (aiMode == 8 || aiMode == 9)
			{
				posX -= 2048;
			}
			break;
		default:
			break;
		}
		// In modes 4 and 7 shots are not checked, and a spent timer does not end the actor.
		if (aiMode != 4 && aiMode != 7)
		{
			checkShotHit();
		}
		if (timer <= 0 && aiMode != 4 && aiMode != 7)
		{
			if (type == 7)
			{
				spawn(3, 16, 256);
			}
			else
			{
				spawn(-19, -36, 256);
			}
			alive = false;
		}
		applyDamping();
	}

	/**
	 * Walks from idx along its row through empty and type 0 tiles, plus 11 to the right and 8 to
	 * the left, and stores the first stopping tile, or the row's edge tile, in the static bounds.
	 * With mapWidth 8, idx 19 and blocking tiles 17 and 21, leftBound is 17 and rightBound 21.
	 */
	private static void findTrackBounds(int idx)
	{
		leftBound = idx - 1;
		rightBound = idx + 1;
		int leftType = GameWorld.getTileType(leftBound);
		int rightType = GameWorld.getTileType(rightBound);
		while (rightBound % GameWorld.mapWidth != GameWorld.mapWidth - 1 && (rightType == -1 || rightType == 11 || rightType == 0))
		{
			rightType = GameWorld.getTileType(++rightBound);
		}
		while (leftBound % GameWorld.mapWidth != 0 && (leftType == -1 || leftType == 8 || leftType == 0))
		{
			leftType = GameWorld.getTileType(--leftBound);
		}
	}

	/**
	 * Course of type 7 actions up to 2. Mode 0 picks a target column once, mode 1 rises with the
	 * player's x tied to it, mode 2 slides to the column, and mode 3 moves down until a non-empty,
	 * non-zero tile lies under its bottom edge. Mode 4 places the player at that edge, and mode 5
	 * returns to the track centre; a spent timer ends the actor as in updateAim.
	 */
	private void updateCourse()
	{
		switch (aiMode)
		{
		case 0:
			{
				terrain = checkCollisionAhead();
				// Pulls a position on the far map edge back by one pixel so tileIndex returns a
				// tile.
				if (posX >> 8 >= GameWorld.mapWidth << 4)
					posX -= 256;
				if (posY >> 8 >= GameWorld.mapHeight << 4)
					posY -= 256;
				int tile = tileIndex(posX >> 8, posY >> 8);
				// Bottom-right tile of the 128 by 116 pixel area from the camera.
				int screenLimitTile = tileIndex(GameWorld.cameraX + 128 - 1, GameWorld.cameraY + 116 - 1);
				int leftCandidate = tile;
				int rightCandidate = tile;
				int leftType = GameWorld.getTileType(leftCandidate);
				int rightType = GameWorld.getTileType(rightCandidate);
				while ((leftType == -1 || leftType == 0) && leftCandidate % GameWorld.mapWidth != 0)
				{
					--leftCandidate;
					leftType = GameWorld.getTileType(leftCandidate);
				}
				while ((rightType == -1 || rightType == 0) && rightCandidate % GameWorld.mapWidth != GameWorld.mapWidth - 1)
				{
					++rightCandidate;
					rightType = GameWorld.getTileType(rightCandidate);
				}
				// A side counts as ok when its scan did not move, because the actor's own tile is
				// non-empty or already on the row's edge.
				boolean leftOk = leftCandidate == tile;
				boolean rightOk = rightCandidate == tile;
				int targetPos;
				// With something ahead, runEnd walks on from the chosen candidate through empty
				// and type 0 tiles, then backs off one, and the larger of runStart and runEnd
				// becomes the target; with nothing ahead, the right candidate is used.
				if (terrain != -1 && terrain != 0)
				{
					int runStart = 0;
					int runEnd = 0;
					if (leftOk)
					{
						runStart = rightCandidate;
						runEnd = rightCandidate + 1;
					}
					if (rightOk)
					{
						runStart = leftCandidate;
						runEnd = leftCandidate + 1;
					}
					if (!rightOk && !leftOk)
					{
						if (Math.abs(tile - leftCandidate) > Math.abs(rightCandidate - tile))
						{
							runStart = rightCandidate;
							runEnd = rightCandidate;
						}
						else
						{
							runStart = leftCandidate;
							runEnd = leftCandidate;
						}
					}
					while (GameWorld.getTileType(runEnd) == -1 || GameWorld.getTileType(runEnd) == 0)
					{
						if (runStart < runEnd)
							++runEnd;
						else
							--runEnd;
					}
					if (runStart < runEnd)
						--runEnd;
					else
						++runEnd;
					targetPos = runEnd > runStart ? runEnd : runStart;
				}
				else
				{
					targetPos = rightCandidate;
				}
				if (targetPos % GameWorld.mapWidth > screenLimitTile % GameWorld.mapWidth)
				{
					targetPos = screenLimitTile;
				}
				// targetX is the column's left edge, without the +8 centring used elsewhere.
				targetX = targetPos % GameWorld.mapWidth << 4;
				targetX <<= 8;
				aiMode = 1;
			}
			break;
		// Mode 1 clears the player's speedChanged, rises 5 pixels per frame while moving 1 pixel
		// right, and moves on once it is 66 pixels or less below the camera top.
		case 1:
			((Vehicle) GameWorld.player).speedChanged = false;
			velX = 256;
			velY = -1280;
			posX += velX;
			posY += velY;
			GameWorld.player.posX = posX;
			if ((posY >> 8) - GameWorld.cameraY <= 66)
			{
				aiMode = 2;
			}
			break;

		case 2:
			velX = 1280;
			velX = posX < targetX ? velX : -velX;
			velY = 256;
			posX += velX;
			posY += velY;
			GameWorld.player.posX = posX;
			terrain = checkCollisionAhead();
			// Arriving within one step of targetX snaps to it. A non-empty, non-zero tile under
			// the bottom edge gives action 1 and mode 4; otherwise mode 3.
			if (Math.abs(posX - targetX) < Math.abs(velX))
			{
				posX = targetX;
				int tileId;
				if ((tileId = GameWorld.getTileType(targetTile = tileIndex(posX >> 8, (posY >> 8) + bounds[3]))) != -1 && tileId != 0)
				{
					aiMode = 4;
					setAnimation(1, 16);
					break;
				}
				aiMode = 3;
			}
			break;

		case 3:
			{
				velX = 512;
				velY = 256;
				posX += velX;
				posY += velY;
				GameWorld.player.posX = posX;
				int tileId;
				if ((tileId = GameWorld.getTileType(targetTile = tileIndex(posX >> 8, (posY >> 8) + bounds[3]))) != -1 && tileId != 0)
				{
					stunTimer = longStun;
					aiMode = 4;
					setAnimation(1, 16);
				}
			}
			break;

		// When the landing animation ends, the player is placed at this actor's bottom edge with
		// aiMode 4, and the actor heads for the track centre.
		case 4:
			if (animFinished)
			{
				GameWorld.player.posX = posX;
				GameWorld.player.posY = posY + (bounds[3] << 8);
				setAnimation(2, 16);
				GameWorld.player.setAiState(4);
				int tile = tileIndex(GameWorld.player.posX >> 8, GameWorld.player.posY >> 8);
				int tileId = GameWorld.getTileType(tile);
				GameWorld.player.slowed = tileId != -1 && tileId != 0;
				aiMode = 5;
				velX = -568;
				velY = -1152;
				findTrackBounds(currentTile = tileIndex(posX >> 8, posY >> 8));
				targetXCenter = (leftBound + rightBound) / 2;
			}
			break;

		case 5:
			{
				int goalX = ((targetXCenter % GameWorld.mapWidth << 4) + 8) << 8;
				velX = 1024;
				velX = posX > goalX ? -velX : velX;
				accelY = -512;
				velY += accelY;
				if (Math.abs(posX - goalX) < velX)
				{
					posX = goalX;
				}
				else
				{
					posX += velX;
				}
				posY += velY;
			}
			break;
		default:
			break;
		}
		terrain = getTileType();
		checkShotHit();
		if (timer <= 0)
		{
			if (type == 7)
			{
				spawn(3, 16, 256);
			}
			else
			{
				spawn(-19, -36, 256);
			}
			alive = false;
		}
	}

	/**
	 * Escape course of type 6. Modes 0 to 2 follow updateCourse closely, but it stops sinking once
	 * its bottom edge is more than 133 pixels below the camera, and it releases the player on
	 * reaching the target column. A spent timer ends it and, under autoPlay, spawns a type 5
	 * action 4 actor.
	 */
	private void updateEscape()
	{
		switch (aiMode)
		{
		case 0:
			{
				terrain = checkCollisionAhead();
				if (posX >> 8 >= GameWorld.mapWidth << 4)
					posX -= 256;
				if (posY >> 8 >= GameWorld.mapHeight << 4)
					posY -= 256;
				int tile;
				int leftCandidate = tile = tileIndex(posX >> 8, posY >> 8);
				int rightCandidate = tile;
				int leftType = GameWorld.getTileType(leftCandidate);
				int rightType = GameWorld.getTileType(rightCandidate);
				while ((leftType == -1 || leftType == 0) && leftCandidate % GameWorld.mapWidth != 0)
				{
					--leftCandidate;
					leftType = GameWorld.getTileType(leftCandidate);
				}
				while ((rightType == -1 || rightType == 0) && rightCandidate % GameWorld.mapWidth != GameWorld.mapWidth - 1)
				{
					++rightCandidate;
					rightType = GameWorld.getTileType(rightCandidate);
				}
				boolean leftOk = leftCandidate == tile;
				boolean rightOk = rightCandidate == tile;
				int targetPos;
				if (terrain != -1 && terrain != 0)
				{
					int runStart = 0;
					int runEnd = 0;
					if (leftOk)
					{
						runStart = rightCandidate;
						runEnd = rightCandidate + 1;
					}
					if (rightOk)
					{
						runStart = leftCandidate;
						runEnd = leftCandidate + 1;
					}
					if (!rightOk && !leftOk)
					{
						if (Math.abs(tile - leftCandidate) > Math.abs(rightCandidate - tile))
						{
							runStart = rightCandidate;
							runEnd = rightCandidate;
						}
						else
						{
							runStart = leftCandidate;
							runEnd = leftCandidate;
						}
					}
					while (GameWorld.getTileType(runEnd) == -1 || GameWorld.getTileType(runEnd) == 0)
					{
						if (runStart < runEnd)
							++runEnd;
						else
							--runEnd;
					}
					if (runStart < runEnd)
						--runEnd;
					else
						++runEnd;
					targetPos = runEnd > runStart ? runEnd : runStart;
				}
				else
				{
					targetPos = rightCandidate;
				}
				targetX = targetPos % GameWorld.mapWidth << 4;
				targetX <<= 8;
				aiMode = 1;
			}
			break;
		// Mode 1 also clears animFinished each frame and sets the long stun when it reaches the
		// band near the top.
		case 1:
			((Vehicle) GameWorld.player).speedChanged = false;
			if (animFinished)
			{
				animFinished = false;
			}
			velX = 256;
			velY = -1280;
			posX += velX;
			posY += velY;
			GameWorld.player.posX = posX;
			if ((posY >> 8) - GameWorld.cameraY <= 66)
			{
				stunTimer = longStun;
				aiMode = 2;
			}
			break;

		case 2:
			velX = 1280;
			velX = posX < targetX ? velX : -velX;
			velY = 256;
			if ((posY >> 8) + bounds[3] > 133 + GameWorld.cameraY)
			{
				velY = 0;
			}
			posX += velX;
			posY += velY;
			GameWorld.player.posX = posX;
			terrain = checkCollisionAhead();
			// On arrival the player is dropped at the bottom edge with aiMode 4 and marked slowed
			// by its tile, and the actor starts climbing at -1152.
			if (Math.abs(posX - targetX) < Math.abs(velX))
			{
				posX = targetX;
				GameWorld.player.posX = posX;
				GameWorld.player.posY = posY + (bounds[3] << 8);
				GameWorld.player.setAiState(4);
				int tile = tileIndex(GameWorld.player.posX >> 8, GameWorld.player.posY >> 8);
				int tileId = GameWorld.getTileType(tile);
				GameWorld.player.slowed = tileId != -1 && tileId != 0;
				setAnimation(1, 16);
				aiMode = 5;
				velX = 0;
				velY = -1152;
			}
			break;

		case 5:
			{
				findTrackBounds(currentTile = tileIndex(posX >> 8, posY >> 8));
				int column = (leftBound + rightBound) / 2;
				int goalX = ((column % GameWorld.mapWidth << 4) + 8) << 8;
				velX = 1024;
				velX = posX > goalX ? -velX : velX;
				accelY = -512;
				velY += accelY;
				posY += velY;
				if (Math.abs(posX - goalX) < velX)
				{
					posX = goalX;
					break;
				}
				posX += velX;
			}
			break;
		default:
			break;
		}
		terrain = getTileType();
		switch (terrain)
		{
		case 10:
			if (aiMode == 3)
			{
				if (GameWorld.autoPlay)
					spawn(5, 4, 0);
				alive = false;
				isTurning = false;
			}
			break;
		default:
			break;
		}
		checkShotHit();
		if (timer <= 0)
		{
			alive = false;
			if (GameWorld.autoPlay)
				spawn(5, 4, 0);
			isTurning = false;
		}
		applyDamping();
	}

	/**
	 * Checks the row at this actor's y from the smaller x of the two, but not left of the camera,
	 * up to the player's x; empty tiles and types 8 and 11 pass. leftTile and rightTile hold pixel
	 * x values, and when the player is to the left no tile is scanned, so the result is true.
	 */
	private boolean hasClearPath()
	{
		int leftTile = (GameWorld.player.posX < posX ? GameWorld.player.posX : posX) >> 8;
		if (leftTile < GameWorld.cameraX)
		{
			leftTile = GameWorld.cameraX;
		}
		int rightTile = GameWorld.player.posX >> 8;
		int row = posY >> 8;
		int startIndex = tileIndex(leftTile, row);
		int endIndex = tileIndex(rightTile, row);
		for (int index = startIndex; index < endIndex; ++index)
		{
			int tile;
			if ((tile = GameWorld.getTileType(index)) != -1 && tile != 8 && tile != 11)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Chooses one of the eight tiles, 128 pixels in all, that start at the camera's left column,
	 * in the top row when spawnAhead and 117 pixels down otherwise, and moves the actor there. It
	 * returns false when none is free.
	 */
	private boolean spawnNearPlayer(boolean spawnAhead, boolean spawnBehind)
	{
		int numValid = 0;
		int selectedX = 0;
		if (GameWorld.tileIndices == null)
		{
			GameWorld.tileIndices = new int[8];
		}
		int baseTile;
		if (spawnAhead)
		{
			baseTile = tileIndex(GameWorld.cameraX, GameWorld.cameraY);
		}
		else
		{
			baseTile = tileIndex(GameWorld.cameraX, GameWorld.cameraY + 133 - 16);
		}
		for (int i = 0; i < GameWorld.tileIndices.length; ++i)
		{
			GameWorld.tileIndices[i] = baseTile + i;
			int checkTile = GameWorld.getTileType(GameWorld.tileIndices[i]);
			// spawnBehind treats type 0 as free too. The array is then reused as flags, 1 for
			// blocked and 0 for free.
			boolean blocked = spawnBehind ? checkTile != -1 && checkTile != 0 : checkTile != -1;
			if (blocked)
			{
				GameWorld.tileIndices[i] = 1;
			}
			else
			{
				GameWorld.tileIndices[i] = 0;
				++numValid;
			}
		}
		int randomSelect;
		// Ordinal among the free tiles. Types 7 and -127 up to action 2 take the second-to-last
		// free one (five free give 3), later actions take the first, and others a randomInt draw
		// with 0 raised to 1.
		if ((type == 7 && action <= 2) || (type == -127 && action <= 2))
		{
			randomSelect = numValid > 2 ? numValid - 2 : numValid - 1;
			if (randomSelect < 0)
			{
				randomSelect = 0;
			}
		}
		else if ((type == 7 && action > 2) || (type == -127 && action > 2))
		{
			randomSelect = 0;
		}
		else
		{
			randomSelect = GameWorld.randomInt(numValid);
			if (randomSelect == 0)
			{
				randomSelect = 1;
			}
		}
		// Walks the free tiles to the chosen one; if none matches, selectedX ends as the count of
		// free tiles.
		for (int i = 0; i < GameWorld.tileIndices.length; ++i)
		{
			if (GameWorld.tileIndices[i] == 0)
			{
				if (selectedX == randomSelect)
				{
					selectedX = i;
					break;
				}
				++selectedX;
			}
		}
		// x is the left edge of the tile's column, and y is the camera top or 133 pixels below it:
		// cameraY 400 gives (400 + 133) << 8.
		posX = (baseTile + selectedX) % GameWorld.mapWidth << 4 << 8;
		if ((type == 7 && action <= 2) || (type == -127 && action <= 2))
		{
			posY = GameWorld.cameraY + 133 << 8;
		}
		else if ((type == 7 && action > 2) || (type == -127 && action > 2))
		{
			posY = GameWorld.cameraY << 8;
		}
		else if (spawnAhead)
		{
			posY = GameWorld.cameraY << 8;
		}
		else
		{
			posY = GameWorld.cameraY + 133 << 8;
		}
		return numValid != 0;
	}

	/**
	 * Behaviour of types 14 and -190 outside action 8: mode 1 climbs past the player, mode 2 keeps
	 * station above it and fires, mode 3 leaves, and mode 6 backs off. Each frame it also faces
	 * the player by sector and takes shot damage, and on a spent timer it scores 700 and starts
	 * action 8.
	 */
	private void updateFollow(boolean aggressive)
	{
		// graceTicks drops every frame. Once it is negative, leaving the screen removes the actor.
		if (graceTicks-- < 0 && !onScreen)
		{
			alive = false;
		}
		// Cleared on every call and set again only when this actor is destroyed.
		GameWorld.introPending = false;
		dyToPlayer = GameWorld.player.posY - posY >> 8;
		if (playerStunned || GameWorld.player.aiMode == 0)
		{
			aiMode = 3;
		}
		int screenY = (posY >> 8) - GameWorld.cameraY;
		switch (aiMode)
		{
		case 0:
			aiMode = 1;
			break;
		// Mode 1 climbs 852 units faster than the player until it is 60 pixels above it.
		case 1:
			velY = GameWorld.player.velY - 852;
			posY += velY;
			if (posY - GameWorld.player.posY < -15360)
			{
				aiMode = 2;
			}
			break;
		case 2:
			{
				// Mode 2 keeps the actor 8 to 28 pixels above the player. Below the player or
				// within 8 pixels it climbs 71 faster, beyond 28 it drops back by 213, and in
				// between it moves at least 284 upward; lower than 54 pixels on screen, it climbs
				// 142 faster.
				if (posY > GameWorld.player.posY)
				{
					velY = GameWorld.player.velY - 71;
				}
				else if (GameWorld.player.posY - posY > 7168)
				{
					velY = GameWorld.player.velY + 213;
				}
				else if (GameWorld.player.posY - posY < 2048)
				{
					velY = GameWorld.player.velY - 71;
				}
				else
				{
					velY = Math.min(GameWorld.player.velY, -284);
				}
				if (screenY > 54)
				{
					velY = GameWorld.player.velY - 142;
				}
				int diffY = Math.abs(posY - GameWorld.player.posY);
				int diffX = Math.abs(posX - GameWorld.player.posX);
				int fireInterval = 30;
				boolean canShoot;
				// Shots come every 30 frames within 50 pixels sideways and 70 vertically, every 50
				// frames within 80 and 160, and not at all farther away.
				if (diffY < 17920 && diffX < 12800)
				{
					canShoot = true;
				}
				else if (diffY < 40960 && diffX < 20480)
				{
					fireInterval = 50;
					canShoot = true;
				}
				else
				{
					canShoot = false;
				}
				posY += velY;
				// When the swerve is idle and the actor is right of the player, it moves left at a
				// random speed for 4 frames; when left of the player, the rightward swerve
				// restarts every frame.
				if (Math.abs(swerveTimer) == 0 && posX > GameWorld.player.posX)
				{
					swerveTimer = 4;
					velX = -GameWorld.randomInt(5) << 8;
				}
				if (posX < GameWorld.player.posX)
				{
					swerveTimer = 4;
					velX = GameWorld.randomInt(5) << 8;
				}
				if (swerveTimer != 0)
				{
					--swerveTimer;
					posX += velX;
				}
				if (canShoot && age % fireInterval == 0)
				{
					++shotCount;
					Vehicle shot;
					if (!aggressive)
					{
						shot = spawn(-167, -169, 256);
					}
					else
					{
						shot = spawn(12, 1, 256);
					}
					if (shot != null)
					{
						shot.velX = posX > GameWorld.player.posX ? -71 : 71;
					}
				}
				if (shotCount > 5)
				{
					shotCount = 0;
					aiMode = 3;
				}
				break;
			}
		case 3:
			velY = Math.min(-3840, GameWorld.player.velY - 284);
			posY += velY;
			break;
		// Mode 6 backs off 8 pixels up and left per frame, using the previous frame's terrain, and
		// returns to mode 0 once that terrain is neither 0 nor 3 and the player is not under
		// cover.
		case 6:
			if (terrain != 0 && terrain != 3 && !GameWorld.player.underCover)
			{
				aiMode = 0;
			}
			posY -= 2048;
			posX -= 2048;
			break;
		default:
			break;
		}
		lastFacingAction = facingAction;
		// From here the offsets are actor minus player, and a dx of 0 becomes 1 to avoid dividing
		// by zero.
		dxToPlayer = posX - GameWorld.player.posX;
		dyToPlayer = posY - GameWorld.player.posY;
		dxToPlayer = dxToPlayer == 0 ? 1 : dxToPlayer;
		// slope is -dy * 256 / dx, and 147 and 443 split each quadrant into three sectors. dx
		// 25600 and dy -25600 give 256, which is sector 2 and action 7.
		int slope = (-dyToPlayer << 8) / dxToPlayer;
		if (dxToPlayer >= 0 && dyToPlayer <= 0)
		{
			if (slope <= 147)
			{
				direction = 1;
			}
			if (slope > 147 && slope <= 443)
			{
				direction = 2;
			}
			if (slope > 443)
			{
				direction = 3;
			}
		}
		if (dxToPlayer < 0 && dyToPlayer <= 0)
		{
			if (slope < -443)
			{
				direction = 3;
			}
			if (slope > -443 && slope <= -147)
			{
				direction = 4;
			}
			if (slope >= -147)
			{
				direction = 5;
			}
		}
		if (dxToPlayer < 0 && dyToPlayer > 0)
		{
			if (slope <= 147)
			{
				direction = 5;
			}
			if (slope > 147 && slope <= 443)
			{
				direction = 6;
			}
			if (slope > 443)
			{
				direction = 7;
			}
		}
		if (dxToPlayer > 0 && dyToPlayer > 0)
		{
			if (slope < -443)
			{
				direction = 7;
			}
			if (slope > -443 && slope <= -147)
			{
				direction = 8;
			}
			if (slope >= -147)
			{
				direction = 1;
			}
		}
		// Map the direction sector to its animation
		switch (direction)
		{
		case 1:
			facingAction = 2;
			break;
		case 2:
			facingAction = 7;
			break;
		case 3:
			facingAction = 1;
			break;
		case 4:
			facingAction = 5;
			break;
		case 5:
			facingAction = 3;
			break;
		case 6:
			facingAction = 4;
			break;
		case 7:
			facingAction = 0;
			break;
		case 8:
			facingAction = 6;
			break;
		default:
			break;
		}
		terrain = getTileType();
		// Tile 0, 3 or 14 under the actor, or a player under cover, switches to mode 6.
		if (terrain == 0 || terrain == 3 || terrain == 14 || GameWorld.player.underCover)
		{
			aiMode = 6;
		}
		// The animation restarts only when the facing changes, so a steady facing keeps playing.
		if (lastFacingAction != facingAction)
		{
			setAnimation(facingAction, 16);
		}
		// Like checkShotHit, but only for shots in actions 2 to 4, and without the state 33
		// exclusion.
		for (int i = 0; i < GameWorld.activeCount; ++i)
		{
			Vehicle other;
			if ((other = GameWorld.actors[i]) != null && (other.type == -151 || other.type == 10) && overlapsWith(other) && other.action >= 2 && other.action <= 4)
			{
				timer -= other.timer;
				other.alive = false;
				break;
			}
		}
		// Action 8 takes over on the next update, so the score is added once.
		if (timer <= 0)
		{
			GameWorld.introPending = true;
			GameWorld.addScore(700);
			setAnimation(8, 16);
		}
	}

	/**
	 * Bit 16 restarts even the current action, bit 1 plays backwards and bit 2 holds the last
	 * frame. Sequence flag bits 1, 2, 4 and 8 load velX, velY, accelX and accelY from four values
	 * per action scaled by 142/256, so 10 gives 5 and -10 gives -6; velX is mirrored for flipX.
	 */
	public final void setAnimation(int newAction, int flags)
	{
		animFrame = 0;
		animTimer = 0;
		boolean forceReset = (flags & 16) != 0;
		// The frame counters were already reset, so asking for the same action without bit 16
		// still restarts its frame.
		if (newAction == action && !forceReset)
		{
			return;
		}
		loopBackward = (flags & 1) != 0;
		loopOnce = (flags & 2) != 0;
		animFinished = false;
		action = newAction;
		if (loopBackward)
		{
			animFrame = sprite.sequenceLengths[action] - 1;
		}
		frameId = sprite.getSequenceFrame(action, animFrame);
		updateHitbox();
		byte sequenceFlags = sprite.sequenceFlags[action];
		if ((sequenceFlags & 1) != 0)
		{
			velX = (sprite.extraData[action << 2] * 142) >> 8;
			if (flipX)
			{
				velX = -velX;
			}
		}
		if ((sequenceFlags & 2) != 0)
		{
			velY = (sprite.extraData[(action << 2) + 1] * 142) >> 8;
		}
		if ((sequenceFlags & 4) != 0)
		{
			accelX = (sprite.extraData[(action << 2) + 2] * 142) >> 8;
		}
		if ((sequenceFlags & 8) != 0)
		{
			accelY = (sprite.extraData[(action << 2) + 3] * 142) >> 8;
		}
	}

	/**
	 * Paints at screen position, resets the clip to the 128 by 133 view, refreshes the boxes, then
	 * advances the frame.
	 */
	final void drawFrame(int screenOriginX, int screenOriginY)
	{
		frameId = sprite.getSequenceFrame(action, animFrame);
		sprite.paintFrame((posX >> 8) - screenOriginX, (posY >> 8) - screenOriginY, flipX, frameId, true);
		Engine.currentGraphics.setClip(0, 0, 128, 133);
		updateHitbox();
		// A finished hold-last-frame sequence stays put and keeps animFinished; otherwise the flag
		// lasts only until the next draw, so update code sees it for one frame.
		if (animFinished && loopOnce)
		{
			return;
		}
		animFinished = false;
		// Each frame entry is a pair of frame and duration, so a duration of 3 shows that frame on
		// three draws.
		if (++animTimer < sprite.sequences[action][(animFrame << 1) + 1])
		{
			return;
		}
		animTimer = 0;
		if (!animFinished)
		{
			if (loopBackward)
			{
				if (--animFrame < 0)
				{
					animFinished = true;
					animFrame = loopOnce ? 0 : sprite.sequenceLengths[action] - 1;
				}
			}
			else if (++animFrame > sprite.sequenceLengths[action] - 1)
			{
				animFinished = true;
				animFrame = !loopOnce ? 0 : sprite.sequenceLengths[action] - 1;
			}
		}
	}

	/**
	 * Each frame has eight offsets: bounds, then worldBox, each as left, top, right, bottom.
	 * Flipping swaps and negates the x pair, so left -6 and right 10 become -10 and 6. A negative
	 * frameId or missing offsets keeps the old boxes.
	 */
	private void updateHitbox()
	{
		if (frameId >= 0 && sprite.frameOffsets != null)
		{
			int j = frameId << 3;
			bounds[1] = sprite.frameOffsets[j + 1];
			bounds[3] = sprite.frameOffsets[j + 3];
			if (flipX)
			{
				bounds[0] = (byte) -sprite.frameOffsets[j + 2];
				bounds[2] = (byte) -sprite.frameOffsets[j];
			}
			else
			{
				bounds[0] = sprite.frameOffsets[j];
				bounds[2] = sprite.frameOffsets[j + 2];
			}
			hitbox[0] = bounds[0];
			hitbox[1] = bounds[1] - 32;
			hitbox[2] = bounds[2];
			hitbox[3] = bounds[3];
			if (worldBox == null)
				return;
			worldBox[1] = sprite.frameOffsets[j + 1 + 4];
			worldBox[3] = sprite.frameOffsets[j + 3 + 4];
			if (flipX)
			{
				worldBox[0] = (byte) -sprite.frameOffsets[j + 2 + 4];
				worldBox[2] = (byte) -sprite.frameOffsets[j + 4];
				return;
			}
			worldBox[0] = sprite.frameOffsets[j + 4];
			worldBox[2] = sprite.frameOffsets[j + 2 + 4];
		}
	}

	/**
	 * Tests this box, stretched on one side by the relative x speed, against the other box at
	 * their pixel positions. On contact, overlapX and overlapY hold signed penetration, negative
	 * when this actor is left of or above the other, and both actors get collideHorizontal;
	 * otherwise both values are 0. bounds is restored before returning.
	 */
	public final boolean overlapsWith(Vehicle other)
	{
		if (other == this)
		{
			return false;
		}
		int diffX = velX - other.velX;
		int oldLeft = bounds[0];
		int oldRight = bounds[2];
		// Stretch the box along the relative movement so fast actors do not pass through
		if (diffX > 0)
		{
			bounds[0] -= diffX >> 8;
		}
		else
		{
			bounds[2] -= diffX >> 8;
		}
		// Gaps run between left and top edges, using the width of the box that lies first: lefts
		// 92 and 102 with width 16 give distX -10, so overlapX is 16 - 10 = 6, signed -6.
		int distX = (posX >> 8) + bounds[0] - (other.posX >> 8) - other.bounds[0];
		int prevDistX = distX - (velX >> 8) + (other.velX >> 8) + oldLeft - bounds[0];
		int distY = (posY >> 8) + bounds[1] - (other.posY >> 8) - other.bounds[1];
		boolean hasOverlap = false;
		int thisW = bounds[2] - bounds[0];
		int thisH = bounds[3] - bounds[1];
		if (distX > 0)
		{
			thisW = other.bounds[2] - other.bounds[0];
		}
		if (distY > 0)
		{
			thisH = other.bounds[3] - other.bounds[1];
		}
		overlapX = thisW - Math.abs(distX);
		overlapY = thisH - Math.abs(distY);
		if (overlapX >= 0 && overlapY >= 0)
		{
			// When distX and the previous frame's gap fall on opposite sides of zero, the boxes
			// passed through each other, so penetration is measured from the far side.
			boolean diffSign = (distX > 0) == (prevDistX < 0);
			if (diffSign)
			{
				overlapX = bounds[2] - bounds[0] + other.bounds[2] - other.bounds[0] - overlapX;
				if (distX > 0 || (distX == 0 && velX - other.velX > 0))
				{
					overlapX = -overlapX;
				}
			}
			else if (distX < 0)
			{
				overlapX = -overlapX;
			}
			if (distY < 0)
			{
				overlapY = -overlapY;
			}
			hasOverlap = true;
			// Compare the previous frame's gaps to decide whether the hit was horizontal
			int prevDx = (posX - velX >> 8) + bounds[0] - (other.posX - other.velX >> 8) - other.bounds[0];
			int prevDy = (posY - velY >> 8) + bounds[1] - (other.posY - other.velY >> 8) - other.bounds[1];
			int prevW = bounds[2] - bounds[0];
			int prevH = bounds[3] - bounds[1];
			if (prevDx > 0)
			{
				prevW = other.bounds[2] - other.bounds[0];
			}
			if (prevDy > 0)
			{
				prevH = other.bounds[3] - other.bounds[1];
			}
			int prevOverlapX = prevW - Math.abs(prevDx);
			int prevOverlapY = prevH - Math.abs(prevDy);
			int relSpeedX = Math.abs(velX - other.velX);
			int relSpeedY = Math.abs(velY - other.velY);
			// Contact is horizontal when the y gap already overlapped last frame or had no
			// relative speed. Otherwise it is horizontal only if the x gap was also open with
			// speed and the y gap needed longer to close, each time being gap * 256 / relative
			// speed.
			boolean horizontal = prevOverlapY < 0 && relSpeedY != 0
					? (prevOverlapX < 0 && relSpeedX != 0 ? (-prevOverlapY << 8) / relSpeedY > (-prevOverlapX << 8) / relSpeedX : false)
					: true;
			other.collideHorizontal = horizontal;
			collideHorizontal = horizontal;
		}
		else
		{
			overlapX = 0;
			overlapY = 0;
		}
		bounds[0] = oldLeft;
		bounds[2] = oldRight;
		return hasOverlap;
	}

	/**
	 * Probes the row just past the leading edge (the top when moving up, the bottom when moving
	 * down) across the box width and returns the first non-empty tile type. When that finds
	 * nothing and the actor moves sideways, the column past its side edge is probed the same way.
	 * -1 means nothing ahead. 20, 15 and 16 mean the probe left the map above, to the left or to
	 * the right. A stationary actor always gets -1.
	 */
	protected final int checkCollisionAhead()
	{
		int result = -1;
		if (velX == 0 && velY == 0)
		{
			return -1;
		}
		if (velY != 0)
		{
			int startX = (posX >> 8) + bounds[0];
			// posY + velY is summed before the shift, so the probe row is the leading edge after
			// one more step.
			int startY = (posY + velY >> 8) + bounds[velY < 0 ? 1 : 3];
			int endX = (posX >> 8) + bounds[2];
			int endY = startY;
			if (startY < 0)
			{
				return 20;
			}
			if (startX < 0)
			{
				return 15;
			}
			if (endX >= (GameWorld.mapWidth << 4))
			{
				return 16;
			}
			int startIndex = tileIndex(startX, startY);
			int endIndex = tileIndex(endX, endY);
			for (int i = startIndex; i <= endIndex && (result = GameWorld.getTileType(i)) == -1; ++i)
			{
			}
		}
		if (result == -1 && velX != 0)
		{
			int startX = (posX + velX >> 8) + bounds[velX < 0 ? 0 : 2];
			int startY = (posY >> 8) + bounds[1];
			int endX = startX;
			int endY = (posY >> 8) + bounds[3];
			if (startX < 0)
			{
				return 15;
			}
			if (startX >= (GameWorld.mapWidth << 4))
			{
				return 16;
			}
			int startIndex = tileIndex(startX, startY);
			int endIndex = tileIndex(endX, endY);
			// Walks down the column one row, or mapWidth indices, at a time.
			for (int i = startIndex; i <= endIndex && (result = GameWorld.getTileType(i)) == -1; i += GameWorld.mapWidth)
			{
			}
		}
		return result;
	}

	/**
	 * Samples the row at the actor's own y, not its box top or bottom, across its width, and
	 * returns the first non-empty type. 20, 15 and 16 mark leaving the map above, left or right,
	 * and -1 means nothing was found or the start was unusable.
	 */
	private int getTileType()
	{
		int result = -1;
		int startX = (posX >> 8) + bounds[0];
		int startY = posY >> 8;
		int endX = (posX >> 8) + bounds[2];
		int endY = startY;
		if (startY < 0)
		{
			return 20;
		}
		if (startX < 0)
		{
			return 15;
		}
		if (endX > (GameWorld.mapWidth << 4))
		{
			return 16;
		}
		int startIndex = tileIndex(startX, startY);
		int endIndex = tileIndex(endX, endY);
		if (startIndex >= 0)
		{
			for (int i = startIndex; i <= endIndex && (result = GameWorld.getTileType(i)) == -1; ++i)
			{
			}
		}
		return result;
	}

	/**
	 * Row-major tile number, or -1 outside the map: mapWidth 20, x 35 and y 50 give 2 + 3 * 20 =
	 * 62.
	 */
	private static int tileIndex(int x, int y)
	{
		if (x >= 0 && x < (GameWorld.mapWidth << 4) && y >= 0 && y < (GameWorld.mapHeight << 4))
		{
			return x / 16 + y / 16 * GameWorld.mapWidth;
		}
		return -1;
	}

	/**
	 * Uses the top of worldBox on screen: above the camera gives false, and more than 133 pixels
	 * down gives false unless bumped.
	 */
	public final boolean isVisibleOnScreen()
	{
		int screenTop;
		if ((screenTop = (posY >> 8) + worldBox[1] - GameWorld.cameraY) < 0)
		{
			return false;
		}
		if (screenTop > 133)
		{
			if (bumped)
			{
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * True when the actor's x lies 0 to 128 pixels right of the camera and its y plus heightExtra
	 * is at most 133 below the camera top; there is no upper limit.
	 */
	public final boolean isInView(int heightExtra)
	{
		int screenX = (posX >> 8) - GameWorld.cameraX;
		int screenY = (posY >> 8) - GameWorld.cameraY;
		if (screenX >= 0 && screenX <= 128)
		{
			if (screenY + heightExtra > 133)
			{
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Horizontally, the box's left edge may lie up to its own width left of the camera, or up to
	 * 128 pixels right of it. Vertically the reference is cameraY - 40, capped at the map height,
	 * and the top may sit up to the box height above it or 425 pixels below; cameraY 200 gives 160
	 * and 585.
	 */
	public final boolean checkOnScreen()
	{
		int rangeX = (posX >> 8) + bounds[0] < GameWorld.cameraX ? bounds[2] - bounds[0] : 128;
		int limit = GameWorld.cameraY - 40 < (GameWorld.mapHeight << 4) ? GameWorld.cameraY - 40 : GameWorld.mapHeight << 4;
		int rangeY = (posY >> 8) + bounds[1] < limit ? bounds[3] - bounds[1] : 425;
		onScreen = Math.abs(GameWorld.cameraX - ((posX >> 8) + bounds[0])) <= rangeX && Math.abs(limit - ((posY >> 8) + bounds[1])) <= rangeY;
		return onScreen;
	}

	/**
	 * Event 4 snapshots velocity or moves the companion, 7 starts a bump, 8 starts a knock and 10
	 * zeroes timer; state 34 ignores 7 and 8, and event 6 does nothing.
	 */
	public void receiveEvent(Vehicle source, int eventId, int flags)
	{
		switch (eventId)
		{
		// Flags 0 snapshot velocity for bounceOff; a nonzero flag moves a live companion of type 7
		// or -127 past action 2 to this actor.
		case 4:
			if (flags == 0)
			{
				savedVelX = velX;
				savedVelY = velY;
			}
			else if (((type == 7 && action > 2) || (type == -127 && action > 2)) && linkedActor != null && linkedActor.alive)
			{
				linkedActor.posX = posX;
				linkedActor.posY = posY;
			}
			if (!source.isStatic && !isStatic)
			{
				canBeDestroyed = false;
				return;
			}
			break;

		case 6:
			return;

		case 7:
			if (state == 34)
			{
				return;
			}
			// A bump needs an actor that is not collided, not already bumped, alive and in view.
			// It opens the destroy window with bounceTimer 20 and, outside state 14, sets aiMode
			// 90.
			if (!collided && !bumped && alive && isInView(bounds[1]))
			{
				bumped = true;
				countdown = 30;
				isTurning = true;
				canBeDestroyed = true;
				bounceTimer = 20;
				if (state != 14)
				{
					aiMode = 90;
					return;
				}
			}
			break;

		case 8:
			if (state == 34)
			{
				return;
			}
			// A knock freezes the actor through applyDamping and makes updateAim mode 1 zero its
			// speed once.
			resetVelocity = true;
			knocked = true;
			countdown = 30;
			if (state != 14)
			{
				aiMode = 90;
				return;
			}
			break;

		case 10:
			if (!isStatic)
			{
				timer = 0;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * On contact with a visible player, it sends event 1 and ends this actor.
	 */
	private boolean tryPickUpTarget()
	{
		if (overlapsWith(GameWorld.player) && GameWorld.player.visible)
		{
			GameWorld.player.receiveEvent(this, 1, 0);
			alive = false;
			return true;
		}
		return false;
	}

	/**
	 * Takes at most one hit per call: the first overlapping type 10 or -151 actor not in state 33
	 * is ended, and its timer is subtracted.
	 */
	private boolean checkShotHit()
	{
		for (int i = 0; i < GameWorld.activeCount; ++i)
		{
			Vehicle other;
			if ((other = GameWorld.actors[i]) != null && other.state != 33 && (other.type == -151 || other.type == 10) && overlapsWith(other))
			{
				timer -= other.timer;
				other.alive = false;
				return true;
			}
		}
		return false;
	}

	/**
	 * Bounces an axis only when the saved speeds bring the pair together: savedVelX 300 at x 100
	 * against -300 at x 200 qualifies. Equal weights turn 300 into -300, scaled to -450, and start
	 * a turn that applyDamping winds down.
	 */
	public final void bounceOff(Vehicle other)
	{
		if ((savedVelX < other.savedVelX) ^ (posX < other.posX))
		{
			velX = computeBounce(weight, savedVelX, other.weight, other.savedVelX, defaultMass);
			velX = velX * 3 / 2;
			isTurning = true;
			speedChanged = true;
		}
		if ((savedVelY < other.savedVelY) ^ (posY < other.posY))
		{
			velY = computeBounce(weight, savedVelY, other.weight, other.savedVelY, defaultMass);
			velY = velY * 3 / 2;
			isTurning = true;
			speedChanged = true;
		}
	}

	public final void separateFrom(Vehicle other)
	{
		// Each actor is pushed in proportion to the other's weight, in 1/256 parts, so a pixel
		// overlap times a part gives a fixed-point shift. Weights 100 and 100 give 128 and -128,
		// splitting a 4-pixel overlap into 2 pixels each way. A weight-100 actor against a
		// weight-10000 one gets 253 while the heavy one gets -2, so it barely moves.
		int part1 = (other.weight << 8) / (weight + other.weight);
		int part2 = -(weight << 8) / (weight + other.weight);
		// Reads overlapX, overlapY and collideHorizontal of this actor, so it must follow an
		// overlapsWith call on the same pair with no other test in between.
		if (collideHorizontal)
		{
			posX += overlapX * part1;
			other.posX += overlapX * part2;
			return;
		}
		posY += overlapY * part1;
		other.posY += overlapY * part2;
	}

	private static int computeBounce(int weight1, int velocity1, int weight2, int velocity2, int massFactor)
	{
		// Integer collision response between two weights, with massFactor as a percentage.
		// With both weights 100, massFactor 100, velocity1 512 and velocity2 -512, the result is
		// -512, so equal weights swap velocities. It divides by weight1 + weight2, which must not be
		// zero.
		return ((weight1 * 100 - massFactor * weight2) * velocity1 + (massFactor + 100) * weight2 * velocity2) / (weight1 + weight2) / 100;
	}

	/**
	 * Only visible actors of types 1 to 7 count, so negative types never do.
	 */
	public final boolean isEnemy()
	{
		return visible && type >= 1 && type <= 7;
	}

	/**
	 * onStateChanged runs only on an actual change, so repeated calls with the same state have no
	 * effect.
	 */
	public final void setAiState(int newState)
	{
		if (aiMode != newState)
		{
			aiMode = newState;
			onStateChanged(aiMode);
		}
	}

	/**
	 * Hook for subclasses; it does nothing here.
	 */
	public void onStateChanged(int newState)
	{
	}

	/**
	 * Sets accelerations that brake toward zero by at most the limit per frame; a negative limit
	 * leaves that axis alone.
	 */
	public final void clampVelocity(int maxHorizontal, int maxVertical)
	{
		if (maxHorizontal >= 0)
		{
			if (velX > maxHorizontal)
			{
				accelX = -maxHorizontal;
			}
			else if (velX < -maxHorizontal)
			{
				accelX = maxHorizontal;
			}
			else
			{
				accelX = -velX;
			}
		}
		if (maxVertical >= 0)
		{
			if (velY > maxVertical)
			{
				accelY = -maxVertical;
				return;
			}
			if (velY < -maxVertical)
			{
				accelY = maxVertical;
				return;
			}
			accelY = -velY;
		}
	}
}
