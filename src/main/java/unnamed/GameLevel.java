/*
 * Holds the static level state and the per-frame logic of a tile-scrolling game. It loads packed
 * resources (sprites, images, strings, level maps and object tables), spawns and updates actors,
 * resolves collisions, moves the camera, redraws the map through a wrapping back buffer and draws
 * the HUD. Loading is split into steps chosen by Game.tick in enterState and updateState, and the
 * order matters: level data, then objects and map, then images. Each frame, updateActors turns
 * objects near the camera into pooled actors, updates them, compacts the pool and checks
 * collisions, and drawMap and drawActors then render. Every method shares the static fields below,
 * and other classes read and write them directly.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel {
 /**
  * When set, the next spawnEnemies roll is forced to 6 and the flag is cleared. In normal mode
  * this is the only way a 6 reaches the spawn step, because an ordinary roll of 6 is re-rolled to
  * 0..4 first.
  */
 public static boolean needsReload;
 public static Sprite[] sprites;
 public static Image[] images;
 /**
  * Raw object table of the current level. It starts with a 16-bit count at offset 0, followed by
  * records that each begin with a 16-bit length, so a record occupies length + 1 bytes. Byte 2 of
  * a record is compared as a type, byte 4 carries flags, and offsets 10 to 16 hold four 16-bit
  * bounds.
  */
 public static byte[] mapData;
 public static int objectCount;
 /**
  * Four bounds per object, read from record offsets 10, 12, 14 and 16. isObjectVisible uses
  * entries 0 and 2 as the horizontal extent and entry 3 against the top of the view; entry 1 is
  * stored but never read here.
  */
 public static short[][] objectBounds;
 /**
  * Start index of each object's record inside mapData, parallel to objectBounds.
  */
 public static short[] objectOffsets;
 public static Player player;
 public static boolean isNormalMode;
 public static boolean isPaused;
 public static boolean actionPending;
 /**
  * Lets the first roll of 7 through in normal mode; later 7s are re-rolled to 0..4 until
  * clearLevel, or advanceState with actionPending set, sets this again.
  */
 public static boolean firstSpawn = true;
 public static int hintTimer;
 public static int[] tileIndexes;
 /**
  * Fixed pool of 50 actors. After updateActors the first activeCount entries are the live ones,
  * sorted by depth, and the entries past them are spare objects that load() reuses.
  */
 public static Actor[] actors;
 /**
  * Scratch arrays for the active/inactive partition in updateActors. They are sized like the pool,
  * so actorCount must never exceed 50.
  */
 public static Actor[] activeTemp = new Actor[50];
 public static Actor[] inactiveTemp = new Actor[50];
 public static int activeCount;
 public static int actorCount;
 public static int nextLevel;
 public static int fallOffset;
 public static int fallCounter;
 public static boolean isPlayerAir;
 public static int hintIndex;
 public static int hintPhase;
 /**
  * Indexed by a final spawn roll of 0..5 and passed as the second argument of player.spawn(6,
  * ...).
  */
 public static final int[] stepOffsets = new int[]{0, 5, 12, 17, 20, 23, 30, 16};
 public static int spawnInterval;
 public static int spawnRoll;
 public static boolean hasSpecialItem;
 public static int difficulty;
 public static int spawnCount;
 /**
  * Starts at 1, so the spawnCount / comboCount ratio in spawnEnemies is defined from the first
  * spawn.
  */
 public static int comboCount = 1;
 /**
  * Indexed by the air roll 0 or 1 and passed as the second argument of player.spawn(10, ...).
  */
 public static final int[] paletteOffsets = new int[]{0, 1};
 /**
  * Reset to true at each updateActors call and cleared when a roll of 6 spawns, so at most one
  * such spawn happens per call.
  */
 public static boolean canSpawnBonus = true;
 public static int timerA;
 public static int timerB;
 private static Sprite hudSprite;
 /**
  * Together with prevHudState and hudReady, drives the icon animation in drawLevelIcons: a change
  * in player.hudState shows hudState + 3 for 20 calls and then drops back to hudState.
  */
 private static int hudFrame = 3;
 private static int prevHudState = 2;
 private static boolean hudReady = true;
 public static boolean hudDirty;
 private static int hudTicks;
 private static int hudIndex;
 private static Text scoreText = new Text("0");
 private static Text timerText = new Text("999");
 public static Text ammoText;
 public static Text livesText;
 /**
  * nowMillis and lastTickMillis pace drawTimer, which lowers countdown by one only after more than
  * 83 ms have passed since the last step.
  */
 public static long nowMillis = System.currentTimeMillis();
 public static long lastTickMillis = System.currentTimeMillis();
 public static long countdown = 999L;
 public static boolean countdownActive;
 public static boolean resumeFlag;
 public static boolean restartFlag;
 public static int currentLevel;
 /**
  * Stays -1 until resetState sets it to 0 in normal mode or 23 otherwise. updateState sets it back
  * to -1 once a level has loaded.
  */
 public static int startLevel = -1;
 public static byte[] bgImageBytes;
 public static byte[] bgPaletteBytes;
 public static int paletteIndex;
 public static String[] strings;
 public static int entryCount;
 public static byte[] entryTable;
 public static int cameraX;
 public static int cameraY;
 public static int maxCameraX;
 public static int maxCameraY;
 /**
  * Vertical pixel offset of the player inside the view. updateCamera clamps it to 95..133.
  */
 public static int cameraOffsetY;
 public static boolean mapDirty;
 public static int tileSheetIndex;
 public static Image tileSheet;
 public static int mapCols;
 public static int mapRows;
 /**
  * Number of 16-pixel tiles per row of the tile sheet, used to find a tile's source rectangle.
  */
 private static int tilesPerRow;
 /**
  * One short per map cell, stored row by row. The low 8 bits are the tile index, bit 14 mirrors
  * horizontally, bit 15 flips vertically, and bit 13 marks bits 8-12 as a value that tileFlagValue
  * reads.
  */
 public static short[] tiles;
 /**
  * Tile range (inclusive) already painted into backBuffer, which lets drawMap paint only newly
  * exposed columns and rows.
  */
 private static int dirtyLeft;
 private static int dirtyTop;
 private static int dirtyRight;
 private static int dirtyBottom;
 /**
  * 240x176 offscreen image, exactly 15x11 tiles. Map cells are painted at col % 15 and row % 11,
  * so it works as a wrapping ring buffer.
  */
 public static Image backBuffer;
 public static Graphics backGraphics;
 public static int score;
 /**
  * Last score turned into scoreText, so drawTimer only builds a new Text when the score changes.
  */
 public static int lastScore;
 /**
  * Last tick seen while not slowed. updateMode compares Game.tick against it to decide when
  * slowing ends.
  */
 public static int lastUnslowedTick;
 public static int currentTick;
 public static boolean isSlowed;
 /**
  * Pixel y at which the player last earned climb points. updateScroll awards 10 points when the
  * player is 46 or more pixels above it.
  */
 public static int nextMarker;
 public static int playerY;
 public static boolean markerPending;
 /**
  * Number of extra lives already granted. The next one comes at (levelScoreSteps + 1) *
  * scorePerLevel points.
  */
 public static int levelScoreSteps;
 public static int scorePerLevel;
 public static int bonusCount;
 public static int hitCount;
 public static int unusedCounter;
 public static int bitFlags;
 public static boolean isBlocked;
 public static int bonusMask;
 public static int previousLevel;
 public static int levelNumber;
 public static int lastStageCode;
 public static int stageCode;
 public static int stepCount;

 /**
  * Per-frame actor step. It picks the ground or air spawner from the player type, turns qualifying
  * map objects into pooled actors, updates the live ones, fires pending triggers, compacts the
  * pool with live actors first, sorts them by depth and runs collisions. Actors loaded during this
  * call sit past activeCount, so they are not updated until the next call, although they do take
  * part in the compaction.
  */
 public static final void updateActors() {
     if (player.type != 8 && player.type != 9) {
         isPlayerAir = false;
     } else {
         isPlayerAir = true;
     }

     if (!isPlayerAir) {
         spawnEnemies(Game.tick);
     } else {
         spawnAirEnemies(Game.tick);
     }

     canSpawnBonus = true;

     int k;
     for(k = 0; k < objectCount; ++k) {
         // An object is loaded only if the value 4 in its flag byte is clear (not yet loaded), it
         // is near the camera, the value 8 is set, and a pool slot is free. Setting 4 afterwards
         // keeps it from loading twice, even after its actor dies.
         if ((mapData[objectOffsets[k] + 4] & 4) == 0 && isObjectVisible(cameraX, cameraY, k) && (mapData[objectOffsets[k] + 4] & 8) != 0 && actorCount < 50) {
             // Reuses the spare Actor at index actorCount, so the pool must already have been
             // filled by loadLevelObjects.
             actors[actorCount++].load(mapData, objectOffsets[k]);
             mapData[objectOffsets[k] + 4] |= 4;
         }
     }

     for(k = 0; k < activeCount; ++k) {
         actors[k].update();
     }

     k = 0;
     int j = 0;

     // Split the actors into active and inactive ones, active ones first
     for(int i = 0; i < actorCount; ++i) {
         if (actors[i].active) {
             // An active actor whose onTrigger returns true is disabled and marked inactive, but
             // it is still copied into the active half for this frame and only moves out on the
             // next call.
             if (actors[i].triggered && !actors[i].isInState(0) && actors[i].enabled && actors[i].canTrigger()) {
                 if (actors[i].onTrigger()) {
                     actors[i].enabled = false;
                     actors[i].active = false;
                 }

                 actors[i].triggered = false;
             }

             activeTemp[k++] = actors[i];
         } else {
             // An inactive actor fires its pending trigger one last time, ignoring the return
             // value, before deactivate and before it is moved behind the active ones.
             if (actors[i].triggered && actors[i].canTrigger() && actors[i].enabled) {
                 actors[i].enabled = false;
                 actors[i].onTrigger();
                 actors[i].triggered = false;
             }

             actors[i].deactivate();
             inactiveTemp[j++] = actors[i];
         }
     }

     // The two copies together rewrite slots 0..k+j-1, which is exactly the old actorCount. Each
     // actor therefore keeps exactly one slot, and setting actorCount to k leaves the inactive
     // ones as spares for reuse.
     System.arraycopy(activeTemp, 0, actors, 0, k);
     System.arraycopy(inactiveTemp, 0, actors, k, j);
     activeCount = actorCount = k;
     if (activeCount + 10 > 50) {
         new StringBuffer().append("Current Active Actor Number is ").append(activeCount).toString();
     }

     // With no active actors this is sort(0, -1), which returns at once.
     sort(0, activeCount - 1, actors);
     checkCollisions();
 }

 /**
  * Draws live actors in pool order, which after sort is ascending depth, so deeper values paint
  * over shallower ones. The hint is drawn last so it sits on top.
  */
 public static final void drawActors() {
     for(int i = 0; i < activeCount; ++i) {
         if (actors[i].isOnScreen() && actors[i].visible) {
             actors[i].draw(cameraX, cameraY);
         }
     }

     drawHint();
 }

 public static final void showHint(int i) {
     hintIndex = i;
     // The hint stays up for 32 drawHint calls, because each call lowers the timer by one.
     hintTimer = 32;
 }

 public static final void drawHint() {
     if (hintTimer > 0) {
         --hintTimer;
         // x 104 is half of the 208-pixel view width; the text is wrapped to 208 pixels.
         Game.fonts[0].drawWrapped(Game.graphics, 104, 69, Util.getText(hintIndex), 3, 208);
     }
 }

 /**
  * Tests each unordered pair of collidable active actors exactly once. On overlap, both sides get
  * event 4 with argument 0, then both onCollide calls run, then only the lower-index actor's
  * resolveCollision, then event 4 with argument 1.
  */
 public static final void checkCollisions() {
     for(int i = 0; i < activeCount - 1; ++i) {
         if (actors[i].isCollidable()) {
             for(int j = i + 1; j < activeCount; ++j) {
                 if (actors[j].isCollidable() && actors[i].intersects(actors[j])) {
                     actors[i].sendEvent(actors[j], 4, 0);
                     actors[j].sendEvent(actors[i], 4, 0);
                     actors[i].onCollide(actors[j]);
                     actors[j].onCollide(actors[i]);
                     actors[i].resolveCollision(actors[j]);
                     actors[i].sendEvent(actors[j], 4, 1);
                     actors[j].sendEvent(actors[i], 4, 1);
                 }
             }
         }
     }
 }

 /**
  * Ground spawner, called with Game.tick. It fires when (i + 1) is a multiple of spawnInterval, so
  * spawnInterval must not be zero: difficulty must differ from 50 in normal mode and from 80
  * otherwise. Outside normal mode spawnRoll is never re-rolled, and every spawn call is guarded by
  * isNormalMode, so only the counters change.
  */
 public static final void spawnEnemies(int i) {
     if (isNormalMode) {
         spawnInterval = 50 - difficulty;
     } else {
         spawnInterval = 80 - difficulty;
     }

     if (Actor.spawnBlocked || player.health == 0) {
         return;
     }

     // The roll is mapped into categories. Example for a normal-mode draw of 0..139: 37 falls in
     // 30..44 and becomes 3; 90 becomes 7 if timerB has run out (raising comboCount instead of
     // spawnCount), or 2 otherwise; 120 becomes 9.
     if ((i + 1) % spawnInterval == 0) {
         if (isNormalMode) {
             spawnRoll = randomBelow(140);
         }

         if (spawnRoll < 15) {
             spawnRoll = 0;
             ++spawnCount;
         } else if (spawnRoll < 20) {
             if (timerA <= 0 && player.health != 0) {
                 spawnRoll = 1;
             } else {
                 spawnRoll = 0;
             }

             ++spawnCount;
         } else if (spawnRoll < 30) {
             spawnRoll = 2;
             ++spawnCount;
         } else if (spawnRoll < 45) {
             spawnRoll = 3;
             ++spawnCount;
         } else if (spawnRoll < 60) {
             spawnRoll = 4;
             ++spawnCount;
         } else if (spawnRoll < 75) {
             spawnRoll = 5;
             ++spawnCount;
         } else if (spawnRoll < 85) {
             if (hasSpecialItem) {
                 spawnRoll = 6;
             } else {
                 spawnRoll = 0;
             }

             ++spawnCount;
         } else if (spawnRoll < 100) {
             if (timerB <= 0 && player.health != 0) {
                 spawnRoll = 7;
                 ++comboCount;
             } else {
                 spawnRoll = 2;
                 ++spawnCount;
             }
         } else if (spawnRoll < 110) {
             spawnRoll = 8;
             ++spawnCount;
         } else if (spawnRoll < 130) {
             spawnRoll = 9;
             ++spawnCount;
         } else if (spawnRoll < 140) {
             spawnRoll = 10;
             ++spawnCount;
         }

         // In normal mode categories 8, 9 and 10 never spawn directly and are replaced by a fresh
         // 0..6.
         if (isNormalMode && (spawnRoll == 9 || spawnRoll == 10 || spawnRoll == 8)) {
             spawnRoll = randomBelow(7);
         }

         byte b = 0;
         // Forces a 7 when spawns outnumber combos by more than 8 to 1 in integer division.
         // Example: spawnCount 18 and comboCount 2 give 9 > 8, so a 7 is forced.
         if (spawnRoll != 7 && comboCount != 0 && spawnCount / comboCount > 8 && player.health != 0) {
             spawnRoll = 7;
             ++comboCount;
         }

         if (spawnRoll == 7 && isNormalMode) {
             if (firstSpawn) {
                 firstSpawn = false;
             } else {
                 spawnRoll = randomBelow(5);
             }
         }

         // An ordinary 6 is re-rolled in normal mode, so only needsReload below can produce a 6 at
         // the spawn step.
         if (isNormalMode && spawnRoll == 6) {
             spawnRoll = randomBelow(5);
         }

         if (needsReload) {
             spawnRoll = 6;
             needsReload = false;
         }

         // A 7 is dropped entirely while any actor of type 14 or 15 with subtype 3, 5, 6, 7 or 9
         // is in the pool.
         if (spawnRoll == 7) {
             b = 1;

             for(int j = 0; j < actorCount; ++j) {
                 if ((actors[j].type == 15 || actors[j].type == 14) && (actors[j].subtype == 3 || actors[j].subtype == 5 || actors[j].subtype == 6 || actors[j].subtype == 7 || actors[j].subtype == 9)) {
                     b = 0;
                 }
             }

             if (b == 0) {
                 return;
             }
         }

         // Rolls 0..5 spawn type 6 with the matching stepOffsets entry; rolls 8..10 can only reach
         // here outside normal mode, where nothing spawns.
         if (spawnRoll < 6) {
             if (isNormalMode) {
                 player.spawn(6, stepOffsets[spawnRoll], 0);
             }
         } else {
             Actor spawned;
             if (spawnRoll == 6) {
                 spawned = null;
                 if (canSpawnBonus) {
                     canSpawnBonus = false;
                     if (isNormalMode) {
                         spawned = player.spawn(30, 0, 0);
                         spawned.behavior = 21;
                         spawned.behaviorParam = 20;
                     }
                 }
             } else if (spawnRoll == 7) {
                 spawned = null;
                 if (isNormalMode) {
                     spawned = player.spawn(15, 3, 0);
                     spawned.behavior = 14;
                 }
             }
         }
     }
 }

 /**
  * Air spawner, used while the player type is 8 or 9. It fires when i itself is a multiple of
  * spawnInterval. Outside normal mode the interval is not recomputed and keeps the last value set.
  */
 public static final void spawnAirEnemies(int i) {
     if (isNormalMode) {
         spawnInterval = 50 - difficulty;
     }

     if (Actor.spawnBlocked || player.health == 0) {
         return;
     }

     if (i % spawnInterval == 0) {
         int j = 0;
         if (isNormalMode) {
             j = randomBelow(100);
         }

         // randomBelow(100) gives 0..99, so the result is 0 below 50 and 1 otherwise, and each
         // picks its own paletteOffsets entry.
         if (j < 50) {
             j = 0;
         } else if (j < 100) {
             j = 1;
         } else if (j < 150) {
             j = 2;
         } else if (j < 200) {
             j = 3;
         }

         switch(j) {
             case 0:
             case 1:
                 if (isNormalMode) {
                     player.spawn(10, paletteOffsets[j], 0);
                 }
             default:
         }
     }
 }

 /**
  * Draws the top HUD bar and steps the countdown. The graphics origin is moved 34 pixels down and
  * the clip opened upward, so y = -34 is the bar's top; the translation stays applied on return.
  */
 public static final void drawTimer() {
     Game.graphics.translate(0, 34);
     Game.graphics.setClip(0, -34, 208, 242);
     if (hudSprite == null || hudDirty) {
         hudSprite = sprites[Game.variant == -1 ? 35 : 36];
         hudDirty = false;
     }

     hudSprite.drawFrame(0, 104, 0, 36, false, false, true);
     // While slowed, fixed text 103 replaces the score.
     if (!isSlowed) {
         if (lastScore != score) {
             scoreText = new Text(score + "");
             lastScore = score;
         }

         Game.fonts[0].drawText(Game.graphics, 5, -34, scoreText, 20);
     } else {
         Game.fonts[0].drawText(Game.graphics, 0, -34, Util.getText(103), 20);
     }

     Game.fonts[0].drawText(Game.graphics, 203, -34, Util.getText(84), 24);
     if (countdownActive) {
         nowMillis = System.currentTimeMillis();
         // The countdown falls by at most one per call and only after more than 83 ms. It holds
         // while player.status is 1, and reaching zero switches the countdown off.
         if (nowMillis - lastTickMillis > 83L) {
             lastTickMillis = nowMillis;
             if (countdown > 0L) {
                 if (player.status != 1) {
                     --countdown;
                 }
             } else {
                 countdownActive = false;
             }
         }
     }

     timerText = new Text(countdown + "");
     Game.fonts[0].drawText(Game.graphics, 107, -34, timerText, 17);
 }

 /**
  * Draws the bottom HUD strip at y 152..173: weapon icon and ammo, the animated state icon, a
  * boost indicator and a softkey frame. It restores the 208x208 clip at the end.
  */
 public static final void drawLevelIcons() {
     // A change of hudState while ready shows hudState + 3 and blocks further changes until 20
     // calls have passed. Example: hudState going from 2 to 1 gives 4, which maps to frame 8 for
     // 20 calls and then to 1, which maps to frame 3.
     if (prevHudState == player.hudState && hudReady) {
         hudFrame = player.hudState;
     } else if (prevHudState != player.hudState && hudReady) {
         hudFrame = player.hudState + 3;
         prevHudState = player.hudState;
         hudReady = false;
     } else if (prevHudState == player.hudState && !hudReady) {
         hudFrame = player.hudState + 3;
     } else {
         hudFrame = player.hudState;
     }

     switch(hudFrame) {
         case 1:
             hudFrame = 3;
             break;
         case 2:
             hudFrame = 2;
             break;
         case 3:
             hudFrame = 1;
             break;
         case 4:
             hudFrame = 8;
             break;
         case 5:
             hudFrame = 7;
             break;
         case 6:
             hudFrame = 6;
             break;
         default:
             hudFrame = 1;
     }

     Game.graphics.setClip(0, 152, 208, 22);
     int j = Game.fonts[0].getHeight();
     if (hudSprite == null) {
         hudSprite = sprites[Game.variant == -1 ? 35 : 36];
     }

     hudSprite.drawFrame(0, 104, 152, 20, false, false, true);
     if (player.ammo > 0 && player.weapon == 1) {
         hudSprite.drawFrame(4, 3, 163, 6, false, false, true);
         ammoText = new Text("X" + player.ammo);
         // The ammo text sits 2 pixels right of the icon and is centred vertically in the 22-pixel
         // strip. Example: a font height of 12 gives y = 152 + 5 = 157.
         Game.fonts[0].drawText(Game.graphics, 3 + hudSprite.getFrameWidth(4) + 2, 152 + (22 - j) / 2, ammoText, 20);
     } else if (player.weapon == 2) {
         hudSprite.drawFrame(13, 3, 163, 6, false, false, true);
     } else if (player.weapon == 3) {
         hudSprite.drawFrame(14, 3, 163, 6, false, false, true);
     } else if (Game.variant == -1) {
         if (player.weapon == 4) {
             hudSprite.drawFrame(11, 3, 163, 6, false, false, true);
         } else if (player.weapon == 5) {
             hudSprite.drawFrame(12, 3, 163, 6, false, false, true);
         } else if (player.weapon == 7) {
             hudSprite.drawFrame(15, 3, 163, 6, false, false, true);
         }
     }

     if (!hudReady) {
         ++hudTicks;
         hudIndex = Game.tick;
     }

     if (hudTicks == 20) {
         hudReady = true;
         hudTicks = 0;
     }

     // Keeps hudIndex inside the frame count of the chosen frame by wrapping Game.tick.
     if (hudIndex > hudSprite.frameCounts[hudFrame] - 1) {
         hudIndex = Game.tick % hudSprite.frameCounts[hudFrame];
     }

     // The state icon is drawn in the variant -1 layout, or once the countdown has expired with
     // lives left, and only while softkeys are shown.
     if ((Game.variant == -1 || countdown <= 0L && player.lives > 0) && !Game.hideSoftkeys) {
         hudSprite.drawFrame(hudFrame, 143, 163, 6, false, false, true);
     }

     hudSprite.drawFrame(player.boosted ? 10 : 9, 89, 163, 6, false, false, true);
     if (!Game.hideSoftkeys) {
         hudSprite.drawFrame(5, 206, 163, 10, false, false, true);
     }

     if (countdown <= 0L && player.lives > 0) {
         Game.fonts[0].drawText(Game.graphics, 143 + hudSprite.getFrameWidth(hudFrame) + 2, 152 + (22 - j) / 2, livesText, 20);
     }

     Game.graphics.setClip(0, 0, 208, 208);
 }

 /**
  * Resetting both timestamps makes the first decrement wait a full 83 ms interval after starting.
  */
 public static final void startCountdown() {
     countdownActive = true;
     nowMillis = System.currentTimeMillis();
     lastTickMillis = System.currentTimeMillis();
 }

 public static final void pauseCountdown() {
     countdownActive = false;
     // Stops the countdown and, like startCountdown, restarts the pacing timestamps.
     resumeFlag = true;
     nowMillis = System.currentTimeMillis();
     lastTickMillis = System.currentTimeMillis();
 }

 public static final void resetCountdown() {
     countdownActive = false;
     // Restarts from 999 and stops the countdown until startCountdown is called.
     countdown = 999L;
     nowMillis = System.currentTimeMillis();
     lastTickMillis = System.currentTimeMillis();
 }

 // Quicksort of the actors by depth
 public static final void sort(int low, int high, Actor[] list) {
     // Uses the last element as pivot and scans inward from both ends. The left scan always stops
     // by high, because the pivot is not below itself, and the right scan stops at low. Ties may
     // land on either side, so actors with equal depth have no fixed order. Recursion depth is at
     // most the number of actors, 50.
     if (high <= low) {
         return;
     } else {
         int left = low - 1;
         int right = high;
         int pivot = list[high].depth;

         while(true) {
             ++left;
             if (list[left].depth < pivot) {
                 continue;
             }

             do {
                 --right;
             } while(pivot < list[right].depth && right != low);

             if (left >= right) {
                 Actor tmp = list[left];
                 list[left] = list[high];
                 list[high] = tmp;
                 sort(low, left - 1, list);
                 sort(left + 1, high, list);
                 return;
             }

             Actor swapped = list[left];
             list[left] = list[right];
             list[right] = swapped;
         }
     }
 }

 private static boolean isObjectVisible(int viewX, int viewY, int index) {
     // Only the horizontal extent and the top are tested. Example: with viewX 100 the window
     // covers x 100..308, so an object with bounds[0] 300 and bounds[2] 350 passes if viewY is not
     // below bounds[3].
     return viewY <= objectBounds[index][3] && viewX <= objectBounds[index][2] && viewX + 208 >= objectBounds[index][0];
 }

 /**
  * Parses mapData (loadLevelData must run first) and builds a fresh 50-slot pool. The player goes
  * at index actorCount, 0 after clearLevel, and every other slot is filled with a spare Actor.
  */
 public static final void loadLevelObjects() {
     objectCount = readInt16(mapData, 0);
     objectBounds = new short[objectCount][];
     objectOffsets = new short[objectCount];
     actors = new Actor[50];
     int offset = 2;

     for(int index = 0; index < objectCount; ++index) {
         objectOffsets[index] = (short)offset;
         // Objects of type 2, 3 or 9 are marked as loaded so they never become pool actors. The
         // first of them creates the player only when no player is kept from before.
         if (mapData[offset + 2] == 3 || mapData[offset + 2] == 9 || mapData[offset + 2] == 2) {
             if (player == null) {
                 player = new Player();
                 player.load(mapData, offset);
                 markerPending = true;
             }

             mapData[offset + 4] |= 4;
         }

         objectBounds[index] = new short[4];
         objectBounds[index][0] = (short)readInt16(mapData, offset + 10);
         objectBounds[index][1] = (short)readInt16(mapData, offset + 12);
         objectBounds[index][2] = (short)readInt16(mapData, offset + 14);
         objectBounds[index][3] = (short)readInt16(mapData, offset + 16);
         // Moves to the next record. Example: a length field of 19 makes the next record start 20
         // bytes later.
         offset += 1 + readInt16(mapData, offset);
     }

     actors[actorCount++] = player;

     for(int i = actorCount; i < 50; ++i) {
         actors[i] = new Actor();
         actors[i].index = i;
     }

 }

 /**
  * Runs one step picked by Game.tick: sprites, a screen refresh, global images (level -1), a score
  * reset or Game.prepare(1). Any other tick runs a garbage pass. Exceptions are swallowed, so a
  * failed step leaves its fields partly set.
  */
 public static final void enterState() {
     try {
         switch(Game.tick) {
             case 3:
                 loadSprites();
                 break;
             case 1:
                 if (Game.screen != null) {
                     Game.screen.refresh();
                 }
                 break;
             case 5:
                 loadImages(-1);
                 break;
             case 7:
                 score = 0;
                 scoreText = new Text(score + "");
                 resetLevelCounter();
                 countdownActive = false;
                 resumeFlag = true;
                 restartFlag = false;
                 break;
             case 11:
                 Game.prepare(1);
                 break;
             default:
                 collectGarbage();
         }
     } catch (Exception e) {
     }
 }

 /**
  * Level loading, one step per Game.tick value. The order is needed: mapData from step 1 is parsed
  * in step 3, and step 3 sets tileSheetIndex, which loadImages in step 5 needs. Step 13 resets
  * score and countdown and calls Game.changeScreen(4).
  */
 public static final void updateState() {
     try {
         switch(Game.tick) {
             case 1:
                 ensureBackBuffer();
                 Game.screen.refresh();
                 ++bonusCount;
                 if (actors != null) {
                     // clearLevel(true) drops the player, so loadLevelObjects creates a new one,
                     // and it calls resetState, which sets startLevel by mode before it is copied
                     // below.
                     clearLevel(true);
                 }

                 currentLevel = startLevel;
                 loadLevelData(currentLevel);
                 break;
             case 2:
             case 4:
             case 6:
             case 8:
             case 9:
             case 10:
             case 12:
                 break;
             case 3:
                 loadLevelObjects();
                 loadLevelMap(currentLevel);
                 break;
             case 5:
                 loadImages(currentLevel);
                 break;
             case 7:
                 loadBackgroundBytes();
                 break;
             case 11:
                 Game.applyVariant(Game.variant);
                 break;
             case 13:
                 Game.setStage(currentLevel + 1);
                 startLevel = -1;
                 Game.applyVariant(Game.variant);
                 score = 0;
                 scoreText = new Text(score + "");
                 resetLevelCounter();
                 resetCountdown();
                 isSlowed = false;
                 Game.changeScreen(4);
                 resumeFlag = true;
                 restartFlag = false;
                 break;
             default:
                 collectGarbage();
         }
     } catch (Exception e) {
     }
 }

 /**
  * Requests a collection, then yields up to 10 times and stops early once free memory drops below
  * the reading taken before the request.
  */
 public static final void collectGarbage() {
     long freeMemory = Runtime.getRuntime().freeMemory();
     System.gc();

     for(int i = 0; i < 10; ++i) {
         Thread.yield();
         if (Runtime.getRuntime().freeMemory() < freeMemory) {
             break;
         }
     }

 }

 /**
  * Drops every level reference and resets the progression, spawning and hint state. images must
  * already exist. Passing false keeps the player so it survives into the next loadLevelObjects.
  */
 public static final void clearLevel(boolean clearPlayer) {
     if (actors != null) {
         for(int i = 0; i < actors.length; ++i) {
             actors[i] = null;
         }

         actors = null;
     }

     tileSheet = null;

     for(int i = 0; i < images.length; ++i) {
         images[i] = null;
     }

     if (clearPlayer) {
         player = null;
     }

     tileIndexes = null;
     tiles = null;
     actorCount = 0;
     activeCount = 0;
     mapData = null;
     hintTimer = 0;
     hasSpecialItem = false;
     previousLevel = 1;
     resetState();
     lastStageCode = 0;
     stageCode = 0;
     stepCount = 0;
     isPaused = false;
     firstSpawn = true;
     System.gc();
 }

 public static final void resetState() {
     // levelNumber is 1-based, one above the 0-based level index.
     startLevel = isNormalMode ? 0 : 23;
     levelNumber = startLevel + 1;
 }

 /**
  * Reads resource "/a": an 8-byte header, an unsigned 16-bit sprite count, then each sprite's data
  * after 2 skipped bytes. An error leaves the later entries null.
  */
 public static final void loadSprites() {
     try {
         DataInputStream stream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
         stream.skipBytes(8);
         sprites = new Sprite[stream.readUnsignedShort()];

         for(int i = 0; i < sprites.length; ++i) {
             stream.skipBytes(2);
             sprites[i] = new Sprite();
             sprites[i].load(stream);
         }

         stream.close();
     } catch (Exception e) {
     }
 }

 /**
  * Loads or frees each of the 40 image slots, with strings[i] as the file name, so loadStrings
  * must have run and supplied at least 40 strings. With level < 0 names starting with "o" or "n"
  * are left out; in normal mode "n" names and gs.png are left out; otherwise "o" names and gs.png.
  * A slot changes only when its loaded state differs from what is needed, and if.png is never
  * touched.
  */
 public static final void loadImages(int level) {

     try {
         if (images == null) {
             images = new Image[40];
         }

         for(int i = 0; i < images.length; ++i) {
             String name = strings[i];
             boolean needed;
             if (level < 0) {
                 needed = !name.startsWith("o") && !name.startsWith("n");
             } else if (isNormalMode) {
                 needed = !name.startsWith("n") && !name.equals("gs.png");
             } else {
                 needed = !name.startsWith("o") && !name.equals("gs.png");
             }

             if (needed == (images[i] == null) && !name.equals("if.png")) {
                 if (needed) {
                     images[i] = Image.createImage("/" + name);
                     collectGarbage();
                 } else {
                     images[i] = null;
                     collectGarbage();
                 }
             }
         }
     } catch (Exception e) {
         e.printStackTrace();
     }

     if (level >= 0) {
         tileSheet = images[tileSheetIndex];
         // Example: a 128-pixel-wide sheet gives 8 tiles per row.
         tilesPerRow = tileSheet.getWidth() / 16;
     }

 }

 /**
  * The raw image and palette bytes are kept only in normal mode, where rebuildTileSheet builds the
  * tile sheet from them.
  */
 public static final void loadBackgroundBytes() {
     if (isNormalMode) {
         bgImageBytes = Util.readResource("/oa.png");
         bgPaletteBytes = Util.readResource("/oa.pal");
     } else {
         bgImageBytes = null;
         bgPaletteBytes = null;
     }

 }

 public static final void rebuildTileSheet() {
     lastStageCode = stageCode;
     paletteIndex = stageCode;
     // Builds the sheet with palette stageCode, and the stage is recorded in lastStageCode, which
     // advanceState later compares against. Setting mapDirty makes drawMap repaint the whole view
     // with the new sheet.
     images[tileSheetIndex] = Util.createImage(bgImageBytes, bgPaletteBytes, paletteIndex);
     tileSheet = images[tileSheetIndex];
     mapDirty = true;
 }

 /**
  * Reads resource "/p" + level: 1 skipped byte, the tile sheet index, column and row counts, 4
  * skipped bytes, then cols * rows shorts. The camera starts at the bottom-left of the map.
  */
 public static final void loadLevelMap(int level) {
     try {
         DataInputStream stream = null;
         stream = new DataInputStream("".getClass().getResourceAsStream("/p" + level));
         stream.skipBytes(1);
         tileSheetIndex = stream.readUnsignedShort();
         mapCols = stream.readUnsignedShort();
         mapRows = stream.readUnsignedShort();
         stream.skipBytes(4);
         tiles = new short[mapCols * mapRows];

         for(int i = 0; i < tiles.length; ++i) {
             tiles[i] = stream.readShort();
         }

         stream.close();
         // Example: 20 columns give 320 - 208 = 112 as the farthest camera x.
         maxCameraX = mapCols * 16 - 208;
         maxCameraY = mapRows * 16 - 152;
         cameraX = 0;
         cameraY = maxCameraY;
         mapDirty = true;
     } catch (Exception e) {
     }
 }

 /**
  * nextLevel is 1-based, so resource entry nextLevel - 1 is loaded. The map must load before the
  * object table is parsed, because loadLevelMap sets tileSheetIndex and mapRows used below.
  */
 public static final void changeLevel() {
     // Outside normal mode the sheet comes straight from images; in normal mode it is left to
     // rebuildTileSheet. Objects of type 2 or 3 are marked loaded, but type 9 is not here, and the
     // pool is kept. Non-persistent actors are switched off, and persistent ones are shifted into
     // the new map's coordinates.
     Game.setStage(nextLevel);
     int level = nextLevel - 1;
     previousLevel = levelNumber;
     levelNumber = nextLevel;
     tileIndexes = null;
     tiles = null;
     mapData = null;
     loadLevelMap(level);
     loadLevelData(level);
     if (!isNormalMode) {
         tileSheet = images[tileSheetIndex];
         tilesPerRow = tileSheet.getWidth() / 16;
     }

     objectCount = readInt16(mapData, 0);
     objectBounds = new short[objectCount][];
     objectOffsets = new short[objectCount];
     int offset = 2;

     for(int index = 0; index < objectCount; ++index) {
         objectOffsets[index] = (short)offset;
         if (mapData[offset + 2] == 2 || mapData[offset + 2] == 3) {
             mapData[offset + 4] |= 4;
         }

         objectBounds[index] = new short[4];
         objectBounds[index][0] = (short)readInt16(mapData, offset + 10);
         objectBounds[index][1] = (short)readInt16(mapData, offset + 12);
         objectBounds[index][2] = (short)readInt16(mapData, offset + 14);
         objectBounds[index][3] = (short)readInt16(mapData, offset + 16);
         offset += 1 + readInt16(mapData, offset);
     }

     for(int i = 0; i < actorCount; ++i) {
         if (!actors[i].persistent) {
             actors[i].active = false;
         } else {
             // Positions are 8.8 fixed point, so (fallOffset * 16) << 8 moves by fallOffset tiles.
             // Example: fallOffset -15 moves 240 pixels left; with 50 map rows and fallCounter 40
             // the y shift is 160 pixels down.
             actors[i].posX += fallOffset * 16 << 8;
             actors[i].posY += (mapRows - fallCounter) * 16 << 8;
         }
     }

     fallCounter = 0;
     fallOffset = 0;
     // mapDirty, set by loadLevelMap, lets this call move the camera down as well as up, so the
     // view snaps onto the player.
     updateCamera(true);
     markerPending = true;
 }

 private static void ensureBackBuffer() {
     if (backBuffer == null) {
         // 240x176 is 15x11 tiles, which covers the at most 14 columns and 11 rows that a 208x152
         // view touches.
         backBuffer = Image.createImage(240, 176);
         backGraphics = backBuffer.getGraphics();
     }

 }

 /**
  * entryLength reads entryTable, so it must run before closeEntry clears the table. Any error
  * leaves mapData empty or null.
  */
 public static final void loadLevelData(int level) {
     try {
         DataInputStream stream = null;
         stream = openEntry("/c", level);
         mapData = new byte[entryLength(level)];
         stream.readFully(mapData, 0, mapData.length);
         closeEntry(stream);
     } catch (Exception e) {
     }
 }

 public static final void loadStrings(int unused) {
     try {
         DataInputStream stream = new DataInputStream("/s".getClass().getResourceAsStream("/s"));
         // An unsigned byte count allows at most 255 strings, each read as modified UTF-8.
         strings = new String[stream.readUnsignedByte()];

         for(int i = 0; i < strings.length; ++i) {
             strings[i] = stream.readUTF();
         }

         stream.close();
     } catch (Exception e) {
     }
 }

 // Opens a packed resource and skips to the start of the given entry
 public static final DataInputStream openEntry(String path, int entry) throws Exception {
     // Resource layout: 2 skipped bytes, an unsigned 16-bit entry count, then 4-byte end offsets
     // measured from the end of the table. Entry n starts where entry n - 1 ends, and entry 0
     // starts at 0. Example: ends 100 and 250 put entry 1 at byte 100 with 150 bytes. Skipping is
     // done by reading into a throwaway array.
     DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
     stream.skipBytes(2);
     entryCount = stream.readUnsignedShort();
     entryTable = new byte[4 * entryCount];
     stream.readFully(entryTable, 0, 4 * entryCount);
     int start = 0;
     if (entry > 0) {
         start = readInt32(entryTable, 4 * (entry - 1));
     }

     stream.readFully(new byte[start]);
     return stream;
 }

 public static final int entryLength(int entry) {
     int start = 0;
     if (entry > 0) {
         start = readInt32(entryTable, 4 * (entry - 1));
     }

     // Needs the entryTable left by openEntry.
     return readInt32(entryTable, 4 * entry) - start;
 }

 public static final void closeEntry(DataInputStream stream) throws Exception {
     stream.close();
     entryTable = null;
 }

 public static final int readInt32(byte[] data, int offset) {
     // Big-endian 32-bit read.
     return ((data[offset] & 255) << 24) + ((data[offset + 1] & 255) << 16) + ((data[offset + 2] & 255) << 8) + ((data[offset + 3] & 255) << 0);
 }

 public static final int readInt16(byte[] data, int offset) {
     // Big-endian unsigned 16-bit read, giving 0..65535.
     return ((data[offset] & 255) << 8) + ((data[offset + 1] & 255) << 0);
 }

 /**
  * Centres the player horizontally at x 104 and places them cameraOffsetY pixels below the top.
  * Downward moves are dropped unless mapDirty, so during play the view only scrolls up. Example:
  * player x 300 with cameraX 150 gives dx = 300 - 254 = 46, then the result is clamped to
  * 0..maxCameraX.
  */
 public static final void updateCamera(boolean force) {
     if (cameraOffsetY < 95) {
         cameraOffsetY = 95;
     } else if (cameraOffsetY > 133) {
         cameraOffsetY = 133;
     }

     int dx = (player.posX >> 8) - (cameraX + 104);
     int dy = (player.posY >> 8) - (cameraY + cameraOffsetY);
     if (!mapDirty && dy > 0) {
         dy = 0;
     }

     cameraX += dx;
     cameraY += dy;
     if (cameraX < 0) {
         cameraX = 0;
     } else if (cameraX > maxCameraX) {
         cameraX = maxCameraX;
     }

     if (cameraY < 0) {
         cameraY = 0;
     } else if (cameraY > maxCameraY) {
         cameraY = maxCameraY;
     }

 }

 public static final void drawMap() {
     // Inclusive tile range of the view. Example: cameraX 20 gives columns 1 to 14.
     int left = cameraX >> 4;
     int top = cameraY >> 4;
     int right = cameraX + 208 >> 4;
     int bottom = cameraY + 152 >> 4;
     if (mapDirty) {
         drawTiles(left, top, right, bottom);
         dirtyLeft = left;
         dirtyRight = right;
         dirtyTop = top;
         dirtyBottom = bottom;
         mapDirty = false;
     } else {
         // Only the newly exposed columns or rows are painted, which overwrite back-buffer cells
         // that have left the view.
         if (left != dirtyLeft || right != dirtyRight) {
             if (right > dirtyRight) {
                 drawTiles(dirtyRight + 1, top, right, bottom);
             } else if (left < dirtyLeft) {
                 drawTiles(left, top, dirtyLeft - 1, bottom);
             }

             dirtyLeft = left;
             dirtyRight = right;
         }

         if (top != dirtyTop || bottom != dirtyBottom) {
             if (bottom > dirtyBottom) {
                 drawTiles(left, dirtyBottom + 1, right, bottom);
             } else if (top < dirtyTop) {
                 drawTiles(left, top, right, dirtyTop - 1);
             }

             dirtyTop = top;
             dirtyBottom = bottom;
         }
     }

     // The back buffer wraps around, so the view may need up to four blits
     int startX = cameraX % 240;
     int startY = cameraY % 176;
     int endX = (cameraX + 208) % 240;
     int endY = (cameraY + 152) % 176;
     // Example: cameraX 100 gives startX 100 and endX 308 % 240 = 68, so the view wraps; blits of
     // width 140 and 68 fill the 208-pixel width.
     boolean noWrapX = startX < endX;
     boolean noWrapY = startY < endY;
     if (noWrapX && noWrapY) {
         drawBackBuffer(startX, startY, 208, 152, 0, 0);
     } else if (noWrapY) {
         int firstWidth = 240 - startX;
         drawBackBuffer(startX, startY, firstWidth, 152, 0, 0);
         drawBackBuffer(0, startY, endX, 152, firstWidth, 0);
     } else if (noWrapX) {
         int firstHeight = 176 - startY;
         drawBackBuffer(startX, startY, 208, firstHeight, 0, 0);
         drawBackBuffer(startX, 0, 208, endY, 0, firstHeight);
     } else {
         int firstWidth = 240 - startX;
         int firstHeight = 176 - startY;
         drawBackBuffer(startX, startY, firstWidth, firstHeight, 0, 0);
         drawBackBuffer(0, startY, endX, firstHeight, firstWidth, 0);
         drawBackBuffer(startX, 0, firstWidth, endY, 0, firstHeight);
         drawBackBuffer(0, 0, endX, endY, firstWidth, firstHeight);
     }

 }

 /**
  * Paints map cells into backBuffer at their wrapped slots. Map indices wrap with mapRows and
  * mapCols, so cells past the map edge repeat from the other side.
  */
 public static final void drawTiles(int left, int top, int right, int bottom) {
     for(int row = top; row <= bottom; ++row) {
         for(int col = left; col <= right; ++col) {
             short tile = tiles[row % mapRows * mapCols + col % mapCols];
             int destX = (col % 15) * 16;
             int destY = (row % 11) * 16;
             int tileIndex = tile & 255;
             int transform = flipBits((tile & 16384) != 0, (tile & 0x8000) != 0);
             int srcX = tileIndex % tilesPerRow * 16;
             int srcY = tileIndex / tilesPerRow * 16;
             backGraphics.setClip(destX, destY, 16, 16);
             if (transform == 0) {
                 // Unflipped tiles draw the whole sheet shifted under a 16x16 clip; flipped ones
                 // use drawRegion. Anchor 20 is the MIDP TOP | LEFT.
                 backGraphics.drawImage(tileSheet, destX - srcX, destY - srcY, 20);
             } else {
                 backGraphics.drawRegion(tileSheet, srcX, srcY, 16, 16, transform, destX, destY, 20);
             }
         }
     }

 }

 public static final void drawBackBuffer(int srcX, int srcY, int width, int height, int destX, int destY) {
     if (Game.graphics != null) {
         Game.graphics.setClip(destX, destY, width, height);
         // The clip limits the blit to the destination rectangle, and the offset places buffer
         // point (srcX, srcY) at (destX, destY).
         Game.graphics.drawImage(backBuffer, destX - srcX, destY - srcY, 20);
     }

 }

 // Maps the tile's flip flags to a sprite transform
 public static final int flipBits(boolean flipX, boolean flipY) {
     // The values follow the MIDP Sprite transforms: 2 mirrors, 1 is the vertical flip, and 3
     // rotates by 180, which flips both ways.
     if (!flipX && !flipY) {
         return 0;
     } else if (flipX && !flipY) {
         return 2;
     } else if (!flipX && flipY) {
         return 1;
     } else {
         return 3;
     }
 }

 /**
  * Returns -1 for an index outside tiles or a tile with bit 13 clear, otherwise bits 8-12 as
  * 0..31. Example: 0x2500 gives 5.
  */
 public static final int tileFlagValue(int index) {
     int value = -1;
     if (index >= 0 && index < tiles.length && (tiles[index] & 8192) != 0) {
         value = (tiles[index] & 7936) >> 8;
     }

     return value;
 }

 public static final int nextRandom() {
     Game.randomValue = Game.random.nextInt();

     // Draws again until the value is non-negative, so the result is in 0..Integer.MAX_VALUE.
     while(Game.randomValue < 0) {
         Game.randomValue = Game.random.nextInt();
     }

     return Game.randomValue;
 }

 /**
  * Returns 0..bound-1 for a positive bound, and 0 when bound is 0.
  */
 public static final int randomBelow(int bound) {
     int result = 0;
     if (bound != 0) {
         int value;
         if ((value = nextRandom()) < 0) {
             value = -value;
         }

         result = value % bound;
     }

     return result;
 }

 public static final int pickOne(int first, int second) {
     // Returns either argument with equal chance.
     return randomBelow(2) == 0 ? first : second;
 }

 /**
  * Points are ignored while slowed, and hitCount counts only the calls that add points. The score
  * never ends below 0.
  */
 public static final void addScore(int amount) {
     if (!isSlowed) {
         score += amount;
         ++hitCount;
     }

     if (score < 0) {
         score = 0;
     }

 }

 public static final void updateMode() {
     // Must run once per tick so lastUnslowedTick follows Game.tick while not slowed.
     currentTick = Game.tick;
     // Slowing ends once the tick is more than 48 past the last tick seen unslowed, since
     // lastUnslowedTick stops advancing while slowed.
     if (currentTick - lastUnslowedTick <= 48 && isSlowed) {
         isSlowed = true;
     } else if (currentTick - lastUnslowedTick > 0 && isSlowed) {
         isSlowed = false;
     }

     if (!isSlowed) {
         lastUnslowedTick = currentTick;
     }
 }

 public static final void updateScroll() {
     // playerY is the vertical pixel position. After a reset the marker sits 25 pixels below,
     // so the first 10 points come after 21 pixels of upward movement and then every 46 pixels.
     playerY = player.posY >> 8;
     // player.posY is 8.8 fixed point, so shifting by 8 gives pixels.
     if (markerPending) {
         nextMarker = (player.posY >> 8) + 25;
         markerPending = false;
     }

     if (nextMarker - playerY >= 46 && !isSlowed && !player.hurt) {
         // The marker moves to the current y, so each further award needs another 46 pixels of
         // climbing.
         score += 10;
         nextMarker = playerY;
     }

 }

 public static final void checkLevelUp() {
     // Grants at most one life per call, at 10000, 20000 and so on with the default scorePerLevel.
     // A bigger jump in score is caught up over later calls.
     if (score >= (levelScoreSteps + 1) * scorePerLevel) {
         ++player.lives;
         ++levelScoreSteps;
     }

     if (player.lives > 0) {
         livesText = new Text("X" + player.lives);
     }

 }

 public static final void resetLevelCounter() {
     levelScoreSteps = 0;
     livesText = new Text("X0");
 }

 public static final void setBitFlag(int bit) {
     // Bits are numbered from 1: bit 1 sets the value 1 and bit 3 sets 4. Zero or negative bits
     // are ignored.
     if (bit - 1 >= 0) {
         bitFlags = 1 << bit - 1 | bitFlags;
     }

 }

 public static final boolean isLeftHalf() {
     return cameraX <= 104;
 }

 public static final boolean checkBonus() {
     // True on step 5 and on even steps above 6 (8, 10, ...).
     if (stepCount != 5) {
         return stepCount > 6 && stepCount % 2 == 0;
     } else {
         return true;
     }
 }

 /**
  * levelNumber is the current 1-based level. Levels 2 and 3 pick the next level from the one
  * visited before. A previousLevel not listed leaves nextLevel unchanged.
  */
 public static final void advanceState() {
     // Picks nextLevel, stageCode and fallOffset from the current level and where the player or
     // camera stands. fallCounter is always set to 40, which changeLevel uses to shift persistent
     // actors down by (mapRows - 40) tiles.
     switch(levelNumber) {
         case 1:
         case 4:
         case 8:
         case 9:
         case 10:
         case 11:
         case 14:
         case 17:
         case 20:
         case 23:
             // The player x in pixels picks the branch: left of 104 leads to level 2, otherwise to
             // level 3.
             if (player.posX >> 8 < 104) {
                 nextLevel = 2;
             } else {
                 nextLevel = 3;
             }

             ++stepCount;
             if (checkBonus()) {
                 showHint(66);
             }
             break;
         case 2:
             switch(previousLevel) {
                 case 1:
                 case 17:
                 case 23:
                     nextLevel = 4;
                     stageCode = 5;
                     break;
                 case 4:
                     nextLevel = 9;
                     stageCode = 2;
                     break;
                 case 8:
                     nextLevel = 11;
                     stageCode = 2;
                     break;
                 case 9:
                     nextLevel = pickOne(12, 15);
                     stageCode = 0;
                     break;
                 case 10:
                     nextLevel = 15;
                     stageCode = 0;
                     break;
                 case 11:
                     if (lastStageCode == 2) {
                         nextLevel = 11;
                         stageCode = 3;
                     } else {
                         nextLevel = 4;
                         stageCode = 5;
                     }
                     break;
                 case 14:
                 case 20:
                     nextLevel = 11;
                     stageCode = 3;
             }

             // Bonus steps replace the chosen stage with 4, which also sets isPaused below.
             if (checkBonus()) {
                 stageCode = 4;
             }

             actionPending = true;
             break;
         case 3:
             switch(previousLevel) {
                 case 1:
                 case 8:
                     nextLevel = 11;
                     stageCode = 2;
                     break;
                 case 4:
                 case 9:
                     nextLevel = 10;
                     stageCode = 1;
                     break;
                 case 10:
                     nextLevel = 12;
                     stageCode = 0;
                     break;
                 case 11:
                     if (lastStageCode == 3) {
                         nextLevel = pickOne(18, 21);
                         stageCode = 0;
                     } else {
                         nextLevel = 10;
                         stageCode = 1;
                     }
                     break;
                 case 14:
                 case 20:
                     nextLevel = 11;
                     stageCode = pickOne(2, 3);
                     break;
                 case 17:
                     nextLevel = 4;
                     stageCode = 1;
                     break;
                 case 23:
                     nextLevel = 4;
                     stageCode = 5;
             }

             if (checkBonus()) {
                 stageCode = 4;
             }

             actionPending = true;
             break;
         case 5:
             nextLevel = 7;
             break;
         case 6:
             nextLevel = 5;
             break;
         case 7:
             if (isLeftHalf()) {
                 nextLevel = 6;
             } else {
                 nextLevel = 8;
                 fallOffset = -15;
             }
             break;
         case 12:
         case 18:
             // Levels 12 and 18 show hint 65 and then fall through, so all four levels go on to
             // levelNumber + 1 with a fall offset of 15.
             showHint(65);
         case 15:
         case 21:
             fallOffset = 15;
             nextLevel = levelNumber + 1;
             break;
         case 13:
         case 16:
         case 19:
         case 22:
             if (isLeftHalf()) {
                 nextLevel = 5;
             } else {
                 fallOffset = -15;
                 nextLevel = levelNumber + 1;
             }
     }

     isPaused = stageCode == 4;
     fallCounter = 40;
     if (actionPending) {
         firstSpawn = true;
     }

 }

 static {
     System.currentTimeMillis();
     // Makes the first updateScroll set a climb marker before points can be awarded.
     markerPending = true;
     // Extra lives come every 10000 points; see checkLevelUp.
     scorePerLevel = 10000;
         int[] scoreSteps = new int[]{10000, 15000, 25000};
         int[] stepIndexes = new int[]{0, 1, 2};
     // Both start at 1, so a new game begins on level 1 with level 1 as the previous level.
     previousLevel = 1;
     levelNumber = 1;
 }
}
