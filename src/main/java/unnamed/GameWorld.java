/*
 * Holds the game's shared static state and drives it frame by frame. updateActors spawns level
 * objects and random waves, then updates, partitions and depth-sorts the actor pool before
 * resolveCollisions runs. renderFrame, drawScoreBar and drawBottomBar paint the result. Loading is
 * spread over frames by updateState and loadStageStep, and their steps must stay in frame order:
 * loadMapData fills levelData before loadLevel parses it, and loadMap sets mapImageIndex before
 * loadImages picks mapImage. The tile map streams into a 416-pixel wrapping offscreen buffer
 * through updateCamera and updateTileCache, while score, achievements and unlocks persist through
 * Resources records.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game world holds all the mutable game data: actors, level data, HUD state,
// stage state machine, scoring, achievements and unlocks.
public final class GameWorld {
    /**
     * When true, the next spawnWave call that passes its timing checks uses roll 6 and clears this
     * flag.
     */
    public static boolean forceBonus;
    public static SpriteSet[] sprites;
    public static Image[] images;
    /**
     * Raw level object records for the current map; each record starts with a big-endian short
     * equal to its size minus one, byte +2 holds the object kind, byte +4 flag bits and shorts +10
     * to +16 the bounds.
     */
    public static byte[] levelData;
    public static int objectCount;
    /**
     * Four shorts per object, copied from record offsets +10, +12, +14 and +16; isObjectVisible
     * tests indices 0, 2 and 3 against the camera.
     */
    public static short[][] objectBounds;
    /**
     * Byte offset of each object record inside levelData; a short holds it only while levelData
     * stays below 32768 bytes.
     */
    public static short[] objectOffsets;
    public static Player player;
    public static boolean altMode;
    public static boolean bonusPalette;
    public static boolean stageChanged;
    /**
     * Lets the alternative layout produce one roll-7 wave; spawnWave clears it, and resetGame and
     * updateStateMachine (when stageChanged is set) set it again.
     */
    public static boolean altRapidAllowed = true;
    public static int hintTimer;
    public static int[] mapExtras;
    /**
     * Pool of 50 actors once loadLevel runs; active actors occupy the first activeActorCount
     * slots, sorted by depth.
     */
    public static Actor[] actors;
    /**
     * Scratch arrays updateActors uses to split the pool into active and inactive groups before
     * copying them back; each must hold all 50 actors.
     */
    public static Actor[] activeBuffer = new Actor[50];
    public static Actor[] inactiveBuffer = new Actor[50];
    public static int activeActorCount;
    public static int actorCount;
    public static int nextStage;
    public static int scrollDx;
    public static int scrollDy;
    public static boolean altSpawnMode;
    public static int hintMessage;
    public static int targetX;
    public static int targetY;
    /**
     * Subtypes chosen by spawnWave for spawnRoll values 0 to 5.
     */
    public static final int[] spawnTypes = {0, 5, 12, 17, 20, 23, 30, 16};
    public static int spawnInterval;
    /**
     * Result of the last spawnWave roll after bucketing and overrides; values 0 to 10 select what
     * spawnWave creates.
     */
    public static int spawnRoll;
    public static boolean canSpawnBonus;
    public static int difficulty;
    /**
     * Counts of non-rapid and roll-7 waves; spawnWave forces roll 7 when normalSpawns /
     * rapidSpawns exceeds 8.
     */
    public static int normalSpawns;
    public static int rapidSpawns = 1;
    /**
     * Subtypes for spawnAltWave rolls 0 and 1.
     */
    public static final int[] altSpawnTypes = {0, 1};
    public static boolean canSpawnSpecial = true;
    public static boolean canSpawnIntro = true;
    public static int shieldTimer;
    public static int rapidTimer;
    private static SpriteSet hudSprites;
    /**
     * Bottom-bar indicator state: a change of player.powerLevel starts a highlight run of 20
     * drawBottomBar calls counted in hudAnimTick, hudReady is false during the run, and
     * prevHudState keeps the level last seen.
     */
    private static int hudFrame = 3;
    private static int prevHudState = 2;
    private static boolean hudReady = true;
    public static boolean hudDirty;
    private static int hudAnimTick;
    private static int hudFrameTimer;
    /**
     * Kept between calls so drawScoreBar rebuilds the score text only when score differs from
     * lastScore.
     */
    private static TextLine scoreText = new TextLine("0");
    private static TextLine timerText = new TextLine("999");
    public static TextLine comboText;
    public static TextLine livesText;
    /**
     * Wall-clock stamps for the HUD timer: timeLeft drops one unit for each drawScoreBar call that
     * finds more than 83 ms since lastTickMs.
     */
    public static long lastFrameMs = System.currentTimeMillis();
    public static long lastTickMs = System.currentTimeMillis();
    public static long timeLeft = 999L;
    public static boolean timerRunning;
    public static boolean stageReady;
    public static boolean restartPending;
    public static int loadStage;
    /**
     * Map entry loaded by loadStageStep; resetStageState sets it to 0 in altMode or 23 otherwise,
     * and stage n uses entry n - 1, as in advanceStage.
     */
    public static int stageBase = -1;
    public static byte[] overlayImageData;
    public static byte[] overlayPalette;
    public static int paletteIndex;
    public static String[] imageNames;
    public static int entryCount;
    public static byte[] entryOffsets;
    /**
     * Camera top-left in map pixels; actor positions are 8-bit fixed point and are shifted right
     * by 8 before they are compared with it.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Largest camera coordinates that keep the 352 by 362 view inside the map, set by loadMap.
     */
    public static int maxCameraX;
    public static int maxCameraY;
    /**
     * Screen row at which updateCamera keeps the player, clamped there to 203..316.
     */
    public static int cameraAnchorY;
    /**
     * Makes updateTileCache repaint the whole view and lets updateCamera scroll downward until
     * that repaint clears it.
     */
    public static boolean redrawAll;
    public static int mapImageIndex;
    public static Image mapImage;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Number of 32-pixel tiles across mapImage, used to turn a tile index into a source position.
     */
    private static int tilesPerRow;
    /**
     * Map tiles in row-major order, mapWidth per row: the low byte is the tile image index, 0x4000
     * and 0x8000 request horizontal and vertical flips, 0x2000 marks a typed tile and bits 8 to 12
     * hold its type.
     */
    public static short[] tiles;
    /**
     * Inclusive tile range already painted into the offscreen buffer, so updateTileCache paints
     * only newly exposed strips.
     */
    private static int cachedLeft;
    private static int cachedTop;
    private static int cachedRight;
    private static int cachedBottom;
    /**
     * Wrapping tile buffer of 416 by 416 pixels, 13 tiles each way, enough for the up to 12
     * columns and 13 rows that a 352 by 362 view can touch.
     */
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    public static int score;
    public static int lastScore;
    /**
     * Frame at which message mode was last off; updateMessageMode ends message mode once more than
     * 48 frames have passed since it.
     */
    public static int messageStart;
    public static int messageNow;
    public static boolean messageMode;
    /**
     * Player y in pixels at the last climb award; smaller y is higher, so climbing takes
     * currentHeight below this mark.
     */
    public static int climbMark;
    public static int currentHeight;
    public static boolean resetClimb;
    /**
     * Number of extra lives already granted for score; the next needs (milestones + 1) *
     * milestoneStep points.
     */
    public static int milestones;
    public static int milestoneStep;
    /**
     * Persisted flags with one int per achievement, 1 meaning earned, stored in record 3.
     */
    public static int[] achievements;
    public static int roundCount;
    public static int scoreEvents;
    public static int bonusCount;
    /**
     * setKeyBit(k) sets bit k - 1; achievement 1 needs exactly bits 0 to 5.
     */
    public static int keyBits;
    /**
     * Achievements earned this session, and the subset already announced by hint 91.
     */
    public static int achievementBits;
    public static int shownAchievementBits;
    /**
     * Persisted flags, 1 meaning unlocked, stored in record 4; slot i opens at unlockScores[i]
     * points.
     */
    public static byte[] unlocks;
    public static boolean unlockPending;
    public static boolean hasUnlock;
    public static int lastUnlock;
    public static boolean unlockNotice;
    public static int unlockBits;
    public static int[] unlockScores;
    public static int[] unlockSlots;
    public static int previousStage;
    public static int stage;
    public static int currentPalette;
    public static int nextPalette;
    /**
     * Passes through the branching stages, counted by updateStateMachine and read by isEndgame.
     */
    public static int stagesVisited;

    static {
        System.currentTimeMillis();
        // Makes the first trackHeight call take a fresh climb mark.
        resetClimb = true;
        milestoneStep = 10000;
        achievements = new int[5];
        unlocks = new byte[3];
        unlockScores = new int[]{10000, 15000, 25000};
        unlockSlots = new int[]{0, 1, 2};
        previousStage = 1;
        stage = 1;
    }
    // Spawn visible level objects, update all actors and sort the active ones by depth.
    public static final void updateActors() {
        // Player types 8 and 9 switch wave spawning over to spawnAltWave.
        if (player.type != 8 && player.type != 9) {
            altSpawnMode = false;
        } else {
            altSpawnMode = true;
        }

        if (!altSpawnMode) {
            spawnWave(MainCanvas.frame);
        } else {
            spawnAltWave(MainCanvas.frame);
        }

        // Re-armed after every wave spawn, so the roll-6 limit in spawnWave applies per call.
        canSpawnIntro = true;
        for (int i = 0; i < objectCount; i++) {
            // An object becomes an actor only when bit 4 is clear, bit 8 is set, it overlaps the
            // view and a pool slot is free; setting bit 4 afterwards makes later frames skip it.
            if ((levelData[objectOffsets[i] + 4] & 4) == 0 && isObjectVisible(cameraX, cameraY, i)
                    && (levelData[objectOffsets[i] + 4] & 8) != 0 && actorCount < 50) {
                actors[actorCount++].init(levelData, objectOffsets[i]);
                levelData[objectOffsets[i] + 4] |= 4;
            }
        }
        // Objects spawned above land at or beyond activeActorCount, so this loop does not update
        // them until the next frame.
        for (int i = 0; i < activeActorCount; i++) {
            actors[i].update();
        }
        // Active and inactive actors are partitioned through activeBuffer and inactiveBuffer so
        // the active ones sit together at the front of actors.
        int activeCount = 0;
        int inactiveCount = 0;
        for (int i = 0; i < actorCount; i++) {
            // A pending trigger on an active actor fires only when it is armed, canTrigger allows
            // it and it is not in state 0; a true result from fire disarms and deactivates it, and
            // the trigger is cleared either way so it is not retried.
            if (actors[i].active) {
                if (actors[i].triggered && !actors[i].hasState(0)
                        && actors[i].armed && actors[i].canTrigger()) {

                    if (actors[i].fire()) {
                        actors[i].armed = false;
                        actors[i].active = false;
                    }
                    actors[i].triggered = false;
                }
                activeBuffer[activeCount++] = actors[i];
            } else {
                // Inactive actors still fire an armed, pending trigger, ignoring fire's result,
                // and receive idle on each pass.
                if (actors[i].triggered && actors[i].canTrigger() && actors[i].armed) {
                    actors[i].armed = false;
                    actors[i].fire();
                    actors[i].triggered = false;
                }
                actors[i].idle();
                inactiveBuffer[inactiveCount++] = actors[i];
            }
        }
        // Active actors go first and inactive ones after, each group keeping its order.
        System.arraycopy(activeBuffer, 0, actors, 0, activeCount);
        System.arraycopy(inactiveBuffer, 0, actors, activeCount, inactiveCount);
        activeActorCount = activeCount;
        actorCount = activeCount;

        if (activeActorCount + 10 > 50) {
            new StringBuffer().append("Current Active Actor Number is ").append(activeActorCount)
                    .toString();
        }

        // Ascending depth means renderFrame draws higher-depth actors last, on top, and
        // resolveCollisions visits pairs in that order.
        sortActors(0, activeActorCount - 1, actors);
        resolveCollisions();
    }
    // Render active actors and transient HUD hints.
    public static final void renderFrame() {
        // Actors draw in the depth order left by updateActors; an actor must be both on screen and
        // visible.
        for (int i = 0; i < activeActorCount; i++) {
            if (actors[i].isOnScreen() && actors[i].visible) {
                actors[i].draw(cameraX, cameraY);
            }
        }

        if (player.beamState > 0) {
            drawTargetLine();
        }

        drawHint();
    }
    // Show a transient HUD hint identified by message index.
    public static final void showHint(int messageIndex) {
        hintMessage = messageIndex;
        // Lasts 32 calls of drawHint, which counts down once per call.
        hintTimer = 32;
    }
    // Draw the transient HUD hint while its timer runs.
    public static final void drawHint() {
        if (hintTimer > 0) {
            hintTimer--;
            // x 176 is half of the 352-pixel screen width.
            MainCanvas.fonts[0]
                    .drawText(MainCanvas.graphics, 176, 138, Resources.getText(hintMessage), 3);
        }
    }
    // Draw the targeting line from the target point to the top of the screen.
    public static final void drawTargetLine() {
        if (player.beamState == 29 || player.beamState == 27) {
            return;
        }

        // Target coordinates are 8-bit fixed point: the shift gives map pixels and subtracting the
        // camera gives screen pixels; the four one-pixel lines run from there up to y 0.
        int lineX = (targetX >> 8) - cameraX;
        int lineY = (targetY >> 8) - cameraY;
        int top = 0;

        MainCanvas.graphics.setColor(16316413);
        MainCanvas.graphics.drawLine(lineX - 1, lineY, lineX - 1, top);
        MainCanvas.graphics.drawLine(lineX, lineY, lineX, top);
        // The outer pair takes the second colour only when either low bit of beamState is set, for
        // example state 5 but not state 4; otherwise all four lines share the first colour.
        if ((player.beamState & 3) != 0) MainCanvas.graphics.setColor(565240);
        MainCanvas.graphics.drawLine(lineX - 2, lineY, lineX - 2, top);
        MainCanvas.graphics.drawLine(lineX + 1, lineY, lineX + 1, top);
    }
    // Resolve collisions between active actors.
    public static final void resolveCollisions() {
        // Each unordered pair of solid active actors is tested once, second always after first, so
        // n active actors cost up to n(n-1)/2 overlap tests.
        for (int first = 0; first < activeActorCount - 1; first++) {
            if (actors[first].isSolid()) {
                for (int second = first + 1; second < activeActorCount; second++) {
                    if (actors[second].isSolid() && actors[first].overlaps(actors[second])) {
                        // For an overlapping pair: event 4 with argument 0 to both, onContact both
                        // ways, one pushApart called on the lower-index actor, then event 4 with
                        // argument 1 to both; later pairs see positions after earlier pushes.
                        actors[first].sendEvent(actors[second], 4, 0);
                        actors[second].sendEvent(actors[first], 4, 0);
                        actors[first].onContact(actors[second]);
                        actors[second].onContact(actors[first]);
                        actors[first].pushApart(actors[second]);
                        actors[first].sendEvent(actors[second], 4, 1);
                        actors[second].sendEvent(actors[first], 4, 1);
                    }
                }
            }
        }
    }
    // Increase the difficulty up to the supported maximum.
    public static final void increaseDifficulty() {
        // Each step shortens the spawn interval by 10 frames; at the cap of 40 the standard
        // interval is 80 - 40 = 40 and the alternative one 50 - 40 = 10.
        difficulty += 10;
        if (difficulty > 40) difficulty = 40;
    }
    // Periodically spawn a random wave for the standard layout.
    public static final void spawnWave(int tick) {
        // The interval is recomputed on every call, so a difficulty change takes effect at once.
        if (altMode) {
            spawnInterval = 50 - difficulty;
        } else {
            spawnInterval = 80 - difficulty;
        }

        if (Actor.frozen || player.activity == 0) return;
        // Waves fire when tick + 1 is a multiple of the interval; with difficulty 0 in the
        // standard layout that is ticks 79, 159, 239 and so on.
        if ((tick + 1) % spawnInterval != 0) return;
        if (altMode) {
            // Both layouts draw from 0..139, which the chain below maps to buckets.
            spawnRoll = randomBelow(140);
        } else {
            spawnRoll = randomBelow(140);
        }

        // Bucket widths out of 140: roll 0 takes 15 values; 1 takes 5 (0 while shieldTimer runs);
        // 2 takes 10; 3, 4 and 5 take 15 each; 6 takes 10 (0 unless canSpawnBonus); 7 takes 15 (2
        // while rapidTimer runs); 8 takes 10; 9 takes 20; 10 takes 10. The counters record the
        // bucket before later overrides.
        if (spawnRoll < 15) {
            spawnRoll = 0;
            normalSpawns++;
        } else if (spawnRoll < 20) {
            if ((shieldTimer <= 0) && (player.activity != 0)) {
                spawnRoll = 1;
            } else {
                spawnRoll = 0;
            }
            normalSpawns++;
        } else if (spawnRoll < 30) {
            spawnRoll = 2;
            normalSpawns++;
        } else if (spawnRoll < 45) {
            spawnRoll = 3;
            normalSpawns++;
        } else if (spawnRoll < 60) {
            spawnRoll = 4;
            normalSpawns++;
        } else if (spawnRoll < 75) {
            spawnRoll = 5;
            normalSpawns++;
        } else if (spawnRoll < 85) {
            spawnRoll = canSpawnBonus ? 6 : 0;
            normalSpawns++;
        } else if (spawnRoll < 100) {
            if ((rapidTimer <= 0) && (player.activity != 0)) {
                spawnRoll = 7;
                rapidSpawns++;
            } else {
                spawnRoll = 2;
                normalSpawns++;
            }
        } else if (spawnRoll < 110) {
            spawnRoll = 8;
            normalSpawns++;
        } else if (spawnRoll < 130) {
            spawnRoll = 9;
            normalSpawns++;
        } else if (spawnRoll < 140) {
            spawnRoll = 10;
            normalSpawns++;
        }

        // The alternative layout has no rolls 8 to 10; they are redrawn from 0..6.
        if ((altMode) && ((spawnRoll == 9) || (spawnRoll == 10) || (spawnRoll == 8)))
            spawnRoll = randomBelow(7);

        // Forces a rapid wave when other waves outnumber rapid ones by more than 8 to 1:
        // normalSpawns 18 and rapidSpawns 2 give 9 and force roll 7, while 17 and 2 give 8 by
        // integer division and do not.
        int ratio = 0;
        if ((spawnRoll != 7) && (rapidSpawns != 0)) {
            ratio = normalSpawns / rapidSpawns;
            if ((ratio > 8) && (player.activity != 0)) {
                spawnRoll = 7;
                rapidSpawns++;
            }
        }

        // In mode 1 every roll becomes 7 once any unlock has been earned.
        if (MainCanvas.mode == 1 && spawnRoll != 7 && hasUnlock && player.activity != 0) {
            spawnRoll = 7;
        }

        // The alternative layout allows one roll-7 wave until altRapidAllowed is set again; later
        // roll 7s become 0..4.
        if (spawnRoll == 7 && altMode) {
            if (altRapidAllowed) {
                altRapidAllowed = false;
            } else {
                spawnRoll = randomBelow(5);
            }
        }

        if (altMode && spawnRoll == 6) {
            spawnRoll = randomBelow(5);
        }

        // forceBonus overrides every earlier choice, including the alternative-layout
        // substitutions.
        if (forceBonus) {
            spawnRoll = 6;
            forceBonus = false;
        }

        // A roll-7 wave is dropped while any of the first actorCount actors is type 14 or 15 with
        // subtype 3, 5, 6, 7 or 9.
        if (spawnRoll == 7) {
            boolean clear = true;
            for (int i = 0; i < actorCount; i++) {
                if (((actors[i].type == 15) || (actors[i].type == 14))
                        && (actors[i].subtype == 3 || actors[i].subtype == 5 || actors[i].subtype == 6
                        || actors[i].subtype == 7 || actors[i].subtype == 9))
                    clear = false;
            }

            if (!clear) return;
        }

        // Rolls 0 to 5 spawn kind 7, or kind 6 in the alternative layout, with the subtype from
        // spawnTypes.
        if (spawnRoll < 6) {
            if (altMode) {
                player.spawn(6, spawnTypes[spawnRoll], 0);
                return;
            }
            player.spawn(7, spawnTypes[spawnRoll], 0);
            return;
        }

        if (spawnRoll == 6) {
            Actor spawned = null;
            // Roll 6 spawns only while canSpawnIntro is true and clears it; updateActors sets it
            // again after each spawn pass.
            if (canSpawnIntro) {
                canSpawnIntro = false;
                if (altMode) {
                    spawned = player.spawn(30, 0, 0);
                } else {
                    spawned = player.spawn(31, 0, 0);
                }
                spawned.behavior = 21;
                spawned.delay = 20;
            }
        } else if (spawnRoll == 7) {
            Actor spawned = null;
            if (altMode) {
                spawned = player.spawn(15, 3, 0);
            } else {
                spawned = player.spawn(14, 3, 0);
            }
            spawned.behavior = 14;
        } else if (spawnRoll == 8) {
            // Rolls 8 to 10 spawn only in the standard layout.
            if (altMode) return;
            player.spawn(7, 27, 0);
        } else if (spawnRoll == 9) {
            if (altMode) return;
            player.spawn(7, 34, 0);
        } else if (spawnRoll == 10) {
            if (altMode) return;
            player.spawn(7, 54, 0);
        }
    }
    // Periodically spawn a random wave for the alternative layout.
    public static final void spawnAltWave(int tick) {
        if (altMode) {
            spawnInterval = 50 - difficulty;
        } else {
            spawnInterval = 80 - difficulty;
        }

        if (Actor.frozen || player.activity == 0) return;
        // Unlike spawnWave, fires when tick itself is a multiple of the interval.
        if ((tick % spawnInterval) != 0) return;
        int roll;
        // altMode rolls 0..99, so only buckets 0 and 1 occur; the standard layout rolls 0..199
        // into four 50-wide buckets.
        if (altMode) {
            roll = randomBelow(100);
        } else {
            roll = randomBelow(200);
        }

        if (roll < 50) {
            roll = 0;
        } else if (roll < 100) {
            roll = 1;
        } else if (roll < 150) {
            roll = 2;
        } else if (roll < 200) {
            roll = 3;
        }

        switch (roll) {
            case 0:
            case 1:
                if (altMode) {
                    player.spawn(10, altSpawnTypes[roll], 0);
                    return;
                }
                player.spawn(11, altSpawnTypes[roll], 0);
                return;
            case 2:
                if (altMode) return;
                // Bucket 2 spawns its actor only while canSpawnSpecial is true, then clears it;
                // resetCounters sets it again.
                if (canSpawnSpecial) {
                    canSpawnSpecial = false;
                    Actor spawned = player.spawn(11, 29, 0);
                    spawned.behavior = 11;
                    return;
                }
                break;
            case 3:
                if (altMode) return;
                player.spawn(11, 5, 0);
                break;
            default:
                break;
        }
    }
    // Render the top score and timer bar.
    public static final void drawScoreBar() {
        // Shifts drawing down 22 pixels and widens the clip back over that band, so y -19 lands 3
        // pixels below the top of the screen.
        MainCanvas.graphics.translate(0, 22);
        MainCanvas.graphics.setClip(0, -22, 352, 438);
        // Sprite set 36 serves mode 1 and 37 the other modes; hudDirty forces the choice to be
        // made again.
        if (hudSprites == null || hudDirty) {
            hudSprites = sprites[MainCanvas.mode == 1 ? 36 : 37];
            hudDirty = false;
        }

        hudSprites.drawFrame(0, 88, 0, 36, false, false, true);
        hudSprites.drawFrame(0, 264, 0, 36, false, false, true);
        if (!messageMode) {
            // A new score text is built only when the score changed.
            if (lastScore != score) {
                scoreText = new TextLine(new StringBuffer().append(score)
                        .append("").toString());
                lastScore = score;
            }
            MainCanvas.fonts[0]
                    .drawText(MainCanvas.graphics, 5, -19, scoreText, 20);
        } else {
            // During message mode text 103 replaces the score.
            MainCanvas.fonts[0]
                    .drawText(MainCanvas.graphics, 5, -19, Resources.getText(103), 20);
        }

        MainCanvas.fonts[0]
                .drawText(MainCanvas.graphics, 347, -19, Resources.getText(84),
                        24);

        // At most one unit drops per call, even after a long pause, because lastTickMs jumps to
        // now; 999 units therefore last at least about 84 s, and none pass while player.state is
        // 1. Once timeLeft is 0, the next tick stops the timer.
        if (timerRunning) {
            lastFrameMs = System.currentTimeMillis();
            if (lastFrameMs - lastTickMs > 83L) {
                lastTickMs = lastFrameMs;
                if (timeLeft > 0L) {
                    if (player.state != 1) --timeLeft;
                } else {
                    timerRunning = false;
                }
            }
        }
        // The timer text is rebuilt on every call, unlike the score text.
        timerText = new TextLine(new StringBuffer().append(timeLeft)
                .append("").toString());
        MainCanvas.fonts[0]
                .drawText(MainCanvas.graphics, 176, -19, timerText, 17);
    }
    // Render the bottom bar with item, power and lives indicators.
    public static final void drawBottomBar() {
        // Chooses between the steady value powerLevel and the highlight value powerLevel + 3: a
        // change while hudReady starts a highlight run, which continues while hudReady is false,
        // and a further change during the run shows the steady value until the run ends.
        if ((prevHudState == player.powerLevel) && hudReady) {
            hudFrame = player.powerLevel;
        } else if ((prevHudState != player.powerLevel) && hudReady) {
            hudFrame = player.powerLevel + 3;
            prevHudState = player.powerLevel;
            hudReady = false;
        } else if ((prevHudState == player.powerLevel) && (!hudReady)) {
            hudFrame = player.powerLevel + 3;
        } else {
            hudFrame = player.powerLevel;
        }

        // Maps values 1..6 to sprite frames; powerLevel 1, for example, shows frame 3 steadily and
        // frame 8 while highlighted, and any value outside 1..6 uses frame 1.
        switch (hudFrame) {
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

        // Clips to the 32-pixel bar below the 362-pixel play area.
        MainCanvas.graphics.setClip(0, 362, 352, 32);
        int textHeight = MainCanvas.fonts[0]
                .getHeight();

        if (hudSprites == null) {
            hudSprites = sprites[MainCanvas.mode == 1 ? 36 : 37];
        }

        hudSprites.drawFrame(0, 88, 362, 20, false, false, true);
        hudSprites.drawFrame(0, 264, 362, 20, false, false, true);

        // Item type 1 shows its icon plus an X count; types 2 and 3 always get an icon, and types
        // 4, 5 and 7 only in mode 1.
        if ((player.itemCount > 0) && (player.itemType == 1)) {
            hudSprites.drawFrame(4, 8, 378, 6, false, false, true);
            comboText = new TextLine(new StringBuffer()
                    .append("X").append(player.itemCount).toString());

            MainCanvas.fonts[0]
                    .drawText(MainCanvas.graphics, 8 + hudSprites.frameWidth(4) + 2, 362 + (32 - textHeight) / 2, comboText, 20);
        } else {
            if (player.itemType == 2) {
                hudSprites.drawFrame(13, 8, 378, 6, false, false, true);

            } else if (player.itemType == 3) {
                hudSprites.drawFrame(14, 8, 378, 6, false, false, true);

            } else if (MainCanvas.mode == 1) {
                if (player.itemType == 4) {
                    hudSprites.drawFrame(11, 8, 378, 6, false, false, true);
                } else if (player.itemType == 5) {
                    hudSprites.drawFrame(12, 8, 378, 6, false, false, true);
                } else if (player.itemType == 7) {
                    hudSprites.drawFrame(15, 8, 378, 6, false, false, true);
                }
            }
        }

        // hudAnimTick counts the calls of a highlight run; reaching 20 sets hudReady again.
        if (!hudReady) {
            hudAnimTick++;
            hudFrameTimer = MainCanvas.frame;
        }

        if (hudAnimTick == 20) {
            hudReady = true;
            hudAnimTick = 0;
        }

        // Keeps hudFrameTimer inside the frame count of the chosen sprite frame by wrapping the
        // global frame counter.
        if (hudFrameTimer > hudSprites.frameCounts[hudFrame] - 1) {
            hudFrameTimer = MainCanvas.frame % hudSprites.frameCounts[hudFrame];
        }

        // The power indicator shows in mode 1, or when time has run out and extra lives remain,
        // unless hudHidden is set.
        if ((MainCanvas.mode == 1 || timeLeft <= 0L && player.extraLives > 0) && !MainCanvas.hudHidden) {
            hudSprites.drawFrame(hudFrame, 234, 378, 6, false, false, true);
        }

        if (player.boosted) {
            hudSprites.drawFrame(10, 156, 378, 6, false, false, true);
        } else {
            hudSprites.drawFrame(9, 156, 378, 6, false, false, true);
        }

        if (!MainCanvas.hudHidden) hudSprites.drawFrame(5, 348, 378, 10, false, false, true);

        if (timeLeft <= 0L && player.extraLives > 0) {
            MainCanvas.fonts[0]
                    .drawText(MainCanvas.graphics, 234 + hudSprites.frameWidth(hudFrame) + 2, 362
                    + (32 - textHeight) / 2, livesText, 20);
        }

        // Restores the full-screen clip for later drawing.
        MainCanvas.graphics.setClip(0, 0, 352, 416);
    }

    public static final void startTimer() {
        timerRunning = true;
        // Resetting both stamps makes the first decrement wait the full 83 ms from the start.
        lastFrameMs = System.currentTimeMillis();
        lastTickMs = System.currentTimeMillis();
    }

    public static final void stopTimer() {
        timerRunning = false;
        // Stopping also marks the stage ready.
        stageReady = true;
        lastFrameMs = System.currentTimeMillis();
        lastTickMs = System.currentTimeMillis();
    }

    public static final void resetTimer() {
        timerRunning = false;
        // Back to the initial 999 units, stopped.
        timeLeft = 999L;
        lastFrameMs = System.currentTimeMillis();
        lastTickMs = System.currentTimeMillis();
    }
    // Sort actors by render depth using a quicksort variant.
    public static final void sortActors(int low, int high, Actor[] list) {
        // Quicksort by ascending depth with the last element as pivot; on input that is already
        // sorted, the recursion depth reaches the element count, at most 50. An empty range (high
        // -1) returns at once.
        if (high <= low) return;
        int left = low - 1;
        int right = high;
        int pivot = list[high].depth;

        // The left scan needs no bound, since it stops at the pivot slot at the latest; the right
        // scan stops at low. Quicksort is not stable, so equal depths may swap between frames.
        while (true) {
            while (list[++left].depth < pivot) ;

            do {
                right--;
            } while (pivot < list[right].depth && right != low);

            // Scans have crossed: left is the pivot's final slot, with depths <= pivot before it
            // and >= pivot after it.
            if (left >= right) break;

            Actor swap = list[left];
            list[left] = list[right];
            list[right] = swap;
        }
        {
            Actor swap = list[left];
            list[left] = list[high];
            list[high] = swap;
        }

        sortActors(low, left - 1, list);
        sortActors(left + 1, high, list);
    }
    // Return whether an object is visible relative to the current camera.
    private static boolean isObjectVisible(int viewX, int viewY, int object) {
        // True when the object's x range, bounds 0 to 2, overlaps the 352-pixel view; the only
        // vertical test is that the view's top is at or above bound 3.
        return (viewY <= objectBounds[object][3]) && viewX <= objectBounds[object][2] && viewX + 352 >= objectBounds[object][0];
    }
    // Parse the level object table, create the player and the actor pool.
    public static final void loadLevel() {
        // The table starts with a big-endian object count at byte 0, and records follow from byte
        // 2.
        objectCount = readShortAt(levelData, 0);
        objectBounds = new short[objectCount][];
        objectOffsets = new short[objectCount];
        actors = new Actor[50];
        int offset = 2;
        for (int i = 0; i < objectCount; i++) {
            objectOffsets[i] = (short) offset;
            // Kinds 2, 3 and 9 describe the player: the first one builds the Player if none
            // exists, and each is flagged with bit 4 so updateActors skips it.
            if (levelData[offset + 2] == 3 || levelData[offset + 2] == 9 || levelData[offset + 2] == 2) {
                if (player == null) {
                    player = new Player();
                    player.init(levelData, offset);
                    resetClimb = true;
                }
                levelData[offset + 4] |= 4;
            }

            objectBounds[i] = new short[4];
            objectBounds[i][0] = (short) readShortAt(levelData, offset + 10);
            objectBounds[i][1] = (short) readShortAt(levelData, offset + 12);
            objectBounds[i][2] = (short) readShortAt(levelData, offset + 14);
            objectBounds[i][3] = (short) readShortAt(levelData, offset + 16);
            // The leading short is the record size minus one; a value of 19 moves offset 20 bytes
            // ahead.
            offset += 1 + (readShortAt(levelData, offset));
        }
        // The player takes the next slot, index 0 after resetGame cleared actorCount, and the
        // remaining slots up to 50 get fresh actors numbered by slot.
        actors[actorCount++] = player;
        for (int i = actorCount; i < 50; i++) {
            actors[i] = new Actor();
            actors[i].index = i;
        }
    }
    // Run one step of the startup loading sequence, selected by the frame counter.
    public static final void updateState() {
        try {
            // Each call runs the step for the current MainCanvas.frame, so steps go in order 1, 3,
            // 5, 7, 11, and other frames only collect garbage; exceptions are swallowed, so a
            // failing step is skipped and the sequence goes on.
            switch (MainCanvas.frame) {
                case 1:
                    if (MainCanvas.loadingScreen != null) MainCanvas.loadingScreen.advance();
                    break;
                case 3:
                    loadSprites();
                    break;
                case 5:
                    // Needs imageNames already filled by loadStrings.
                    loadImages(-1);
                    break;
                case 7:
                    loadUnlocks();
                    // Resets session values (counters, unlock bits, score and milestones) but
                    // keeps the persisted unlocks just loaded.
                    unlockPending = false;
                    resetCounters();
                    unlockBits = 0;
                    score = 0;
                    scoreText = new TextLine(new StringBuffer().append(score)
                            .append("").toString());
                    resetMilestones();
                    timerRunning = false;
                    stageReady = true;
                    restartPending = false;
                    break;
                case 11:
                    MainCanvas.initScreen(1);
                    break;
                default:
                    collectGarbage();
                    break;
            }
        } catch (Exception e) {
        }
    }
    // Run one step of the stage loading sequence, selected by the frame counter.
    public static final void loadStageStep() {
        try {
            // Steps run on frames 1, 3, 5, 7, 11 and 13, in that order; exceptions are swallowed,
            // so a failing step is skipped.
            switch (MainCanvas.frame) {
                case 1:
                    ensureOffscreen();
                    MainCanvas.loadingScreen.advance();
                    roundCount++;
                    // resetGame calls resetStageState, which sets stageBase before it is copied
                    // into loadStage.
                    if (actors != null) resetGame(true);
                    loadStage = stageBase;
                    // levelData must be filled here, two frames before loadLevel parses it.
                    loadMapData(loadStage);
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
                    // loadMap sets mapImageIndex, which loadImages needs on frame 5 to pick
                    // mapImage.
                    loadLevel();
                    loadMap(loadStage);
                    break;
                case 5:
                    loadImages(loadStage);
                    break;
                case 7:
                    loadOverlay();
                    break;
                case 11:
                    MainCanvas.applyMode(MainCanvas.mode);
                    break;
                case 13:
                    // The stage number is one above its map entry, as in advanceStage's nextStage
                    // - 1.
                    MainCanvas.setStage(loadStage + 1);
                    stageBase = -1;
                    MainCanvas.applyMode(MainCanvas.mode);
                    score = 0;
                    scoreText = new TextLine(new StringBuffer().append(score).append("").toString());
                    resetMilestones();
                    resetTimer();
                    messageMode = false;
                    MainCanvas.setState(4);
                    stageReady = true;
                    restartPending = false;
                    break;
                default:
                    collectGarbage();
                    break;
            }
        } catch (Exception e) {
        }
    }
    // Trigger garbage collection and yielding to reduce memory pressure.
    public static final void collectGarbage() {
        long freeMemory = Runtime.getRuntime().freeMemory();
        // After System.gc, yields up to 10 times, stopping as soon as free memory reads lower than
        // before the gc call.
        System.gc();
        for (int i = 0; i < 10; i++) {
            Thread.yield();
            if (Runtime.getRuntime().freeMemory() < freeMemory) return;
        }
    }
    // Reset loaded game state and optionally clear the player actor.
    public static final void resetGame(boolean clearPlayer) {
        // Drops the actor pool and every image so the next load starts fresh; images must already
        // have been allocated by loadImages.
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) actors[i] = null;
            actors = null;
        }

        mapImage = null;
        for (int i = 0; i < images.length; i++) images[i] = null;

        // With clearPlayer false the Player survives, and loadLevel reuses it instead of building
        // a new one.
        if (clearPlayer) player = null;

        mapExtras = null;
        tiles = null;
        actorCount = 0;
        activeActorCount = 0;
        levelData = null;
        hintTimer = 0;
        canSpawnBonus = false;
        previousStage = 1;
        // Derives stageBase and stage again from altMode.
        resetStageState();
        currentPalette = 0;
        nextPalette = 0;
        stagesVisited = 0;
        bonusPalette = false;
        altRapidAllowed = true;
        System.gc();
    }

    public static final void loadSprites() {
        try {
            // Layout of resource /a: 8 header bytes skipped, an unsigned short count, then for
            // each sprite set 2 skipped bytes followed by the data SpriteSet.load reads; a failure
            // part-way leaves later slots null.
            DataInputStream stream = new DataInputStream("/a".getClass()
                    .getResourceAsStream("/a"));

            stream.skipBytes(8);
            sprites = new SpriteSet[stream.readUnsignedShort()];
            for (int i = 0; i < sprites.length; i++) {
                stream.skipBytes(2);
                sprites[i] = new SpriteSet();
                sprites[i].load(stream);
            }

            stream.close();
        } catch (Exception e) {
        }
    }
    // Load or release images by name prefix; a negative stage loads the shared set.
    public static final void loadImages(int stageIndex) {
        try {
            if (images == null) images = new Image[41];

            for (int i = 0; i < images.length; i++) {
                String name = imageNames[i];
                int load = 0;

                // Whether slot i should be loaded: the shared set (negative stage) skips names
                // starting with o or n, the alternative layout skips n names and gs.png, and the
                // standard layout skips o names and gs.png.
                if (stageIndex < 0) {
                    load = (((name.startsWith("o")) || name.startsWith("n")) ? 0 : 1);
                } else if (altMode) {
                    load = (((name.startsWith("n")) || name.equals("gs.png")) ? 0 : 1);
                } else {
                    load = (((name.startsWith("o")) || name.equals("gs.png")) ? 0 : 1);
                }

                // Acts only when the wanted state differs from the current one, loading a missing
                // image or releasing an unwanted one; each change is followed by collectGarbage.
                if (!(load == (images[i] == null ? 1 : 0))) continue;
                if (load != 0) {
                    images[i] = Image.createImage(new StringBuffer().append('/').append(name).toString());
                    collectGarbage();
                } else {
                    images[i] = null;
                    collectGarbage();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // For a stage load, mapImage comes from the slot loadMap chose; a 256-pixel-wide image
        // gives 8 tiles per row.
        if (stageIndex >= 0) {
            mapImage = images[mapImageIndex];
            tilesPerRow = mapImage.getWidth() / 32;
        }
    }

    public static final void loadOverlay() {
        // Only the alternative layout keeps overlay bytes, which applyPalette uses to rebuild the
        // map image.
        if (altMode) {
            overlayImageData = Resources.readBytes("/oa.png");
            overlayPalette = Resources.readBytes("/oa.pal");
        } else {
            overlayImageData = null;
            overlayPalette = null;
        }
    }
    // Rebuild the map image with the next palette and force a full redraw.
    public static final void applyPalette() {
        currentPalette = nextPalette;
        paletteIndex = nextPalette;
        // Needs the overlay data loaded by loadOverlay; redrawAll then repaints every cached tile
        // from the new image.
        images[mapImageIndex] = Resources.createImage(overlayImageData, overlayPalette, paletteIndex);
        mapImage = images[mapImageIndex];
        redrawAll = true;
    }

    public static final void loadMap(int mapIndex) {
        try {
            // Layout of /p<index>: 1 skipped byte, unsigned shorts for image index, width and
            // height in tiles, 4 skipped bytes, then width * height tile shorts in row order.
            DataInputStream stream = new DataInputStream("".getClass()
                    .getResourceAsStream(new StringBuffer().append("/p").append(mapIndex).toString()));

            stream.skipBytes(1);
            mapImageIndex = stream.readUnsignedShort();
            mapWidth = stream.readUnsignedShort();
            mapHeight = stream.readUnsignedShort();
            stream.skipBytes(4);
            tiles = new short[mapWidth * mapHeight];
            for (int i = 0; i < tiles.length; i++) {
                tiles[i] = stream.readShort();
            }
            stream.close();
            // A map 20 tiles wide and 60 high gives maxCameraX 640 - 352 = 288 and maxCameraY 1920
            // - 362 = 1558; the camera starts at the bottom.
            maxCameraX = mapWidth * 32 - 352;
            maxCameraY = mapHeight * 32 - 362;
            cameraX = 0;
            cameraY = maxCameraY;
            redrawAll = true;
        } catch (Exception e) {
        }
    }
    // Switch to the next stage, keeping persistent actors and shifting them into the new map.
    public static final void advanceStage() {
        MainCanvas.setStage(nextStage);
        // Stage n uses map and level entry n - 1.
        int mapIndex = nextStage - 1;
        previousStage = stage;
        stage = nextStage;
        mapExtras = null;
        tiles = null;
        levelData = null;

        loadMap(mapIndex);
        loadMapData(mapIndex);

        // In altMode mapImage and tilesPerRow stay as they are here; applyPalette is what replaces
        // the map image in that mode.
        if (!altMode) {
            mapImage = images[mapImageIndex];
            tilesPerRow = mapImage.getWidth() / 32;
        }

        objectCount = readShortAt(levelData, 0);
        objectBounds = new short[objectCount][];
        objectOffsets = new short[objectCount];
        int offset = 2;
        for (int i = 0; i < objectCount; i++) {
            objectOffsets[i] = (short) offset;
            // Only kinds 2 and 3 are flagged as spawned, and no Player is built; the existing one
            // carries over in the pool.
            if (levelData[offset + 2] == 2 || levelData[offset + 2] == 3) {
                levelData[offset + 4] |= 4;
            }

            objectBounds[i] = new short[4];
            objectBounds[i][0] = (short) readShortAt(levelData, offset + 10);
            objectBounds[i][1] = (short) readShortAt(levelData, offset + 12);
            objectBounds[i][2] = (short) readShortAt(levelData, offset + 14);
            objectBounds[i][3] = (short) readShortAt(levelData, offset + 16);
            offset += 1 + (readShortAt(levelData, offset));
        }

        // Non-persistent actors are deactivated; persistent ones move by scrollDx tiles across and
        // mapHeight - scrollDy tiles down, in 8-bit fixed point. scrollDx 15, for example, adds
        // 480 pixels (122880 units), and mapHeight 60 with scrollDy 40 adds 640 pixels.
        for (int i = 0; i < actorCount; i++) {
            if (!actors[i].persistent) {
                actors[i].active = false;
            } else {
                actors[i].x += scrollDx * 32 << 8;
                actors[i].y += (mapHeight - scrollDy) * 32 << 8;
            }
        }

        scrollDy = 0;
        scrollDx = 0;
        // resetClimb makes trackHeight take a new climb mark from the moved player.
        updateCamera(true);
        resetClimb = true;
    }

    private static void ensureOffscreen() {
        // Created once and kept across stage loads.
        if (offscreenImage == null) {
            offscreenImage = Image.createImage(416, 416);
            offscreenGraphics = offscreenImage.getGraphics();
        }
    }

    public static final void loadMapData(int entry) {
        try {
            DataInputStream stream = openEntry("/c", entry);
            int size;
            // entrySize reads entryOffsets, which openEntry fills and closeStream clears, so it
            // has to run between them.
            levelData = new byte[size = entrySize(entry)];

            stream.readFully(levelData, 0, size);
            closeStream(stream);
        } catch (Exception e) {
        }
    }

    public static final void loadStrings(int unusedIndex) {
        try {
            String path = "/s";
            DataInputStream stream = new DataInputStream(path.getClass()
                    .getResourceAsStream(path));

            // Resource /s holds an unsigned-byte count followed by that many UTF strings; the
            // argument is not read, and loadImages indexes these names over its 41 slots.
            imageNames = new String[stream.readUnsignedByte()];

            for (int i = 0; i < imageNames.length; i++) {
                imageNames[i] = stream.readUTF();
            }

            stream.close();
        } catch (Exception e) {
        }
    }
    // Open a packed resource and skip to the start of the given entry.
    public static final DataInputStream openEntry(String path, int entry) throws Exception {
        DataInputStream stream = new DataInputStream(path.getClass()
                .getResourceAsStream(path));

        // Packed layout: 2 skipped bytes, an unsigned short entry count, then one big-endian int
        // per entry giving its end offset within the data; entry i starts where entry i - 1 ends,
        // and entry 0 starts at 0.
        stream.skipBytes(2);
        entryCount = stream.readUnsignedShort();
        entryOffsets = new byte[entryCount * 4];
        stream.readFully(entryOffsets, 0, entryCount * 4);
        int start = 0;
        if (entry > 0) start = readIntAt(entryOffsets, (entry - 1) * 4);
        // Skips to the entry by reading start bytes into a throwaway array; with end offsets 100
        // and 250, entry 1 starts at 100 and entrySize gives 150.
        stream.readFully(new byte[start]);
        return stream;
    }

    public static final int entrySize(int entry) {
        int start = 0;
        if (entry > 0) start = readIntAt(entryOffsets, (entry - 1) * 4);
        return readIntAt(entryOffsets, entry * 4) - start;
    }

    public static final void closeStream(DataInputStream stream) throws Exception {
        stream.close();
        // Clearing the table means entrySize no longer works for this resource.
        entryOffsets = null;
    }

    public static final int readIntAt(byte[] data, int offset) {
        // Big-endian; bytes 00 00 01 2C give 300.
        return ((data[offset] & 0xFF) << 24) + ((data[offset + 1] & 0xFF) << 16) + ((data[(offset + 2)] & 0xFF) << 8) + (data[(offset + 3)] & 0xFF);
    }

    public static final int readShortAt(byte[] data, int offset) {
        // Unsigned big-endian result in 0..65535; callers that cast it to short get negative
        // values above 32767.
        return ((data[offset] & 0xFF) << 8) + (data[(offset + 1)] & 0xFF);
    }
    // Follow the player; the camera only scrolls down during a full redraw.
    public static final void updateCamera(boolean force) {
        if (cameraAnchorY < 203) cameraAnchorY = 203;
        else if (cameraAnchorY > 316) cameraAnchorY = 316;
        // The target puts the player at view x 176, half of 352, and at row cameraAnchorY.
        int dx = (player.x >> 8) - (cameraX + 176);
        int dy = (player.y >> 8) - (cameraY + cameraAnchorY);
        // A positive dy would scroll down and is dropped unless redrawAll is set; player y 1000
        // with cameraY 700 and anchor 203 gives dy 97, which is ignored.
        if ((!redrawAll) && (dy > 0)) dy = 0;

        cameraX += dx;
        cameraY += dy;

        // Clamps to 0..maxCameraX and 0..maxCameraY.
        if (cameraX < 0) cameraX = 0;
        else if (cameraX > maxCameraX) cameraX = maxCameraX;
        if (cameraY < 0) {
            cameraY = 0;
            return;
        }
        if (cameraY > maxCameraY) cameraY = maxCameraY;
    }
    // Redraw newly exposed tiles into the wrapping offscreen buffer and blit the view.
    public static final void updateTileCache() {
        // Inclusive tile range under the view; cameraY 31 gives rows 0 to 12, 13 rows in all.
        int left = cameraX >> 5;
        int top = cameraY >> 5;
        int right = cameraX + 352 >> 5;
        int bottom = cameraY + 362 >> 5;

        if (redrawAll) {
            drawTiles(left, top, right, bottom);

            cachedLeft = left;
            cachedRight = right;
            cachedTop = top;
            cachedBottom = bottom;
            redrawAll = false;
        } else {
            // Per axis only one side is painted, the strip newly exposed on the right or left and
            // then on the bottom or top, each spanning the new range of the other axis.
            if ((left != cachedLeft) || (right != cachedRight)) {
                if (right > cachedRight) drawTiles(cachedRight + 1, top, right, bottom);
                else if (left < cachedLeft)
                    drawTiles(left, top, cachedLeft - 1, bottom);

                cachedLeft = left;
                cachedRight = right;
            }

            if ((top != cachedTop) || (bottom != cachedBottom)) {
                if (bottom > cachedBottom) drawTiles(left, cachedBottom + 1, right, bottom);
                else if (top < cachedTop)
                    drawTiles(left, top, right, cachedTop - 1);

                cachedTop = top;
                cachedBottom = bottom;
            }
        }

        // Buffer positions wrap every 416 pixels, so the view can split into up to four pieces;
        // cameraX 200 gives startX 200 and endX 136, drawn as a 216-wide piece from x 200 and a
        // 136-wide piece from x 0 placed at screen x 216.
        int startX = cameraX % 416;
        int startY = cameraY % 416;
        int endX = (cameraX + 352) % 416;
        int endY = (cameraY + 362) % 416;

        boolean noWrapX = startX < endX;
        boolean noWrapY = startY < endY;
        if ((noWrapX) && (noWrapY)) {
            blitOffscreen(startX, startY, 352, 362, 0, 0);
            return;
        }

        if (noWrapY) {
            int firstWidth = 416 - startX;

            blitOffscreen(startX, startY, firstWidth, 362, 0, 0);
            blitOffscreen(0, startY, endX, 362, firstWidth, 0);
        } else if (noWrapX) {
            int firstHeight = 416 - startY;

            blitOffscreen(startX, startY, 352, firstHeight, 0, 0);
            blitOffscreen(startX, 0, 352, endY, 0, firstHeight);
        } else {
            int firstWidth = 416 - startX;
            int firstHeight = 416 - startY;

            blitOffscreen(startX, startY, firstWidth, firstHeight, 0, 0);
            blitOffscreen(0, startY, endX, firstHeight, firstWidth, 0);
            blitOffscreen(startX, 0, firstWidth, endY, 0, firstHeight);
            blitOffscreen(0, 0, endX, endY, firstWidth, firstHeight);
        }
    }

    public static final void drawTiles(int left, int top, int right, int bottom) {
        for (int row = top; row <= bottom; row++) {
            for (int column = left; column <= right; column++) {
                // Map coordinates wrap by mapWidth and mapHeight, and buffer slots by 13 tiles,
                // matching the modulo 416 positions in updateTileCache.
                short tile = tiles[(row % mapHeight * mapWidth + column % mapWidth)];

                int destX = column % 13 << 5;
                int destY = row % 13 << 5;

                int tileIndex = tile & 0xFF;
                int transform = flipFlags((tile & 0x4000) != 0, (tile & 0x8000) != 0);

                // Tile 0xC005 with 8 tiles per row gives index 5 at source (160, 0) with both
                // flips, so transform 3.
                int sourceX = tileIndex % tilesPerRow << 5;
                int sourceY = tileIndex / tilesPerRow << 5;
                offscreenGraphics.setClip(destX, destY, 32, 32);
                // Unflipped tiles draw the whole map image shifted under a 32-pixel clip so only
                // the wanted tile lands; flipped tiles use drawRegion.
                if (transform == 0) {
                    offscreenGraphics.drawImage(mapImage, destX - sourceX, destY - sourceY, 20);
                } else {
                    offscreenGraphics
                            .drawRegion(mapImage, sourceX, sourceY, 32, 32, transform,
                                    destX, destY, 20);
                }
            }
        }
    }

    public static final void blitOffscreen(int sourceX, int sourceY, int width, int height, int destX, int destY) {
        if (MainCanvas.graphics != null) {
            MainCanvas.graphics.setClip(destX, destY, width, height);
            MainCanvas.graphics.drawImage(offscreenImage, destX - sourceX, destY - sourceY, 20);
        }
    }

    public static final int flipFlags(boolean flipX, boolean flipY) {
        // Returns MIDP Sprite transform codes: 0 none, 2 TRANS_MIRROR for a horizontal flip, 1
        // TRANS_MIRROR_ROT180 for a vertical flip and 3 TRANS_ROT180 for both.
        if ((!flipX) && (!flipY)) return 0;
        if ((flipX) && (!flipY)) return 2;
        if ((!flipX) && (flipY)) return 1;
        return 3;
    }

    public static final int getTileType(int index) {
        int type = -1;
        // The type is bits 8 to 12 of a tile flagged with 0x2000, so 0x2300 gives 3; unflagged
        // tiles and out-of-range indices give -1.
        if ((index >= 0) && (index < tiles.length)
                && ((tiles[index] & 0x2000) != 0)) {
            type = (tiles[index] & 0x1F00) >> 8;
        }
        return type;
    }

    public static final int nextRandom() {
        MainCanvas.lastRandom = MainCanvas.random.nextInt();
        // Draws again until the value is non-negative and leaves it in MainCanvas.lastRandom too.
        while (MainCanvas.lastRandom < 0) {
            MainCanvas.lastRandom = MainCanvas.random.nextInt();
        }
        return MainCanvas.lastRandom;
    }

    public static final int randomBelow(int bound) {
        int result = 0;
        if (bound != 0) {
            int value;
            if ((value = nextRandom()) < 0) value = -value;
            // Gives 0..bound - 1 for a positive bound and 0 for bound 0; 12345 with bound 140
            // gives 25.
            result = value % bound;
        }
        return result;
    }

    public static final int randomPick(int first, int second) {
        if (randomBelow(2) == 0) return first;
        return second;
    }

    public static final void addScore(int delta) {
        // During message mode deltas are ignored and not counted; each counted call, negative ones
        // included, adds to scoreEvents for achievement 3. The score is floored at 0 in either
        // case.
        if (!messageMode) {
            score += delta;
            scoreEvents++;
        }
        if (score < 0) score = 0;
    }

    public static final void updateMessageMode() {
        messageNow = MainCanvas.frame;
        // Message mode, once set, stays on while no more than 48 frames have passed since
        // messageStart and then turns off; while it is off messageStart follows the current frame,
        // so the window runs from the last frame before it was turned on.
        if ((messageNow - messageStart <= 48) && (messageMode)) messageMode = true;
        else if ((messageNow - messageStart > 0) && (messageMode))
            messageMode = false;

        if (!messageMode) messageStart = messageNow;
    }
    // Award points for every 46 pixels the player climbs.
    public static final void trackHeight() {
        currentHeight = player.y >> 8;
        // A fresh mark sits 25 pixels below the player, so the first award needs a climb of 21
        // pixels and later ones 46; y 1000 gives mark 1025 and 10 points once y reaches 979.
        if (resetClimb) {
            climbMark = (player.y >> 8) + 25;
            resetClimb = false;
        }

        // These points go straight into score, bypassing addScore and scoreEvents.
        if ((climbMark - currentHeight >= 46) && (!messageMode) && (!player.climbBlocked)) {
            score += 10;
            climbMark = currentHeight;
        }
    }

    public static final void checkMilestones() {
        // Grants at most one life per call, so a large jump catches up over several calls; score
        // 25000 with milestones 0 gives a life now and another on the next call, since 25000 >=
        // 20000.
        if (score >= (milestones + 1) * milestoneStep) {
            player.extraLives++;
            milestones++;
        }
        // livesText keeps its previous value while no extra lives remain.
        if (player.extraLives > 0) {
            livesText = new TextLine(new StringBuffer().append("X").append(player.extraLives)
                    .toString());
        }
    }

    public static final void resetMilestones() {
        milestones = 0;
        livesText = new TextLine("X0");
    }

    public static final void checkAchievements() {
        // An entry already 1, for example one loaded from storage, does not set its bit again, so
        // no hint appears for it.
        if ((score >= 50000) && (achievements[0] != 1)) {
            achievements[0] = 1;
            achievementBits |= 0x1;
        }
        // keyBits ^ 0x3F is zero only when exactly bits 0 to 5 are set, meaning setKeyBit ran for
        // keys 1 to 6 and for no other key.
        if (((keyBits ^ 0x3F) == 0) &&
                (achievements[1] != 1)) {
            achievements[1] = 1;
            achievementBits |= 0x2;
        }
        if ((roundCount > 12) && (achievements[2] != 1)) {
            achievements[2] = 1;
            achievementBits |= 0x4;
        }
        if ((scoreEvents >= 100) && (achievements[3] != 1)) {
            achievements[3] = 1;
            achievementBits |= 0x8;
        }
        if ((bonusCount >= 10) && (achievements[4] != 1)) {
            achievements[4] = 1;
            achievementBits |= 0x10;
        }
        // Hint 91 appears once per change in the earned set; in altMode the change is recorded
        // without a hint.
        if (achievementBits != shownAchievementBits) {
            if (!altMode) showHint(91);
            shownAchievementBits = achievementBits;
        }
    }

    public static final void saveAchievements() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            byte[] data = null;

            int length = achievements.length;
            // Record 3 holds a count byte followed by one big-endian int per achievement.
            output.writeByte(length);
            if (achievements != null) {
                for (int i = 0; i < length; i++) {
                    output.writeInt(achievements[i]);
                }
            }

            data = bytes.toByteArray();
            bytes.close();

            if (data != null) {
                Resources.writeRecord(3, data);
                Resources.commitRecord(3);
            }
        } catch (Exception e) {
        }
    }

    public static final void loadAchievements() {
        try {
            byte[] data = null;
            // A missing record is replaced by five zeros, which are saved; otherwise the array
            // length comes from the record's count byte, and exceptions are swallowed.
            if ((data = Resources.readRecord(3, true)) == null) {
                resetAchievements();
                return;
            }

            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(bytes);

            int length = input.readUnsignedByte();
            achievements = new int[length];
            for (int i = 0; i < length; i++) {
                achievements[i] = input.readInt();
            }

            bytes.close();
        } catch (Exception e) {
        }
    }

    public static final void resetAchievements() {
        achievements = new int[5];
        for (int i = 0; i < 5; i++) achievements[i] = 0;

        saveAchievements();
    }

    public static final void setKeyBit(int key) {
        if (key - 1 >= 0) {
            // Key k sets bit k - 1, so key 6 sets 0x20; keys below 1 are ignored.
            keyBits = (1 << key - 1 | keyBits);
        }
    }

    public static final void resetCounters() {
        // Only per-session counters are reset; the persisted achievements and unlocks arrays stay
        // as they are.
        roundCount = 0;
        scoreEvents = 0;
        bonusCount = 0;
        keyBits = 0;
        achievementBits = 0;
        shownAchievementBits = 0;
        canSpawnSpecial = true;
        canSpawnIntro = true;
        difficulty = 0;
    }

    public static final void checkUnlocks() {
        for (int i = 0; i < unlockSlots.length; i++) {
            // Several thresholds can pass in one call, and lastUnlock ends as the highest new
            // slot.
            if ((score >= unlockScores[i]) &&
                    (unlocks[i] != 1)) {
                unlocks[i] = 1;
                unlockBits |= 1 << i;
                unlockPending = true;
                unlockNotice = true;
                hasUnlock = true;
                lastUnlock = i;
            }
        }

        // In altMode unlockNotice stays true, so hint 74 appears on the first later call made
        // outside altMode.
        if ((!altMode) && (unlockNotice)) {
            showHint(74);
            unlockNotice = false;
        }
    }

    public static final boolean isUnlocked(int index) {
        // Indexes 3, 4 and 5 map to slots 0, 1 and 2; any other value falls outside unlocks.
        if (unlocks[(index - 3)] == 1) {
            return true;
        }
        return false;
    }

    public static final void saveUnlocks() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            byte[] data = null;

            int length = unlocks.length;
            // Record 4 holds a count byte followed by one byte per slot.
            output.writeByte(length);
            if (unlocks != null) {
                for (int i = 0; i < length; i++) {
                    output.writeByte(unlocks[i]);
                }
            }

            data = bytes.toByteArray();
            bytes.close();

            if (data != null) {
                Resources.writeRecord(4, data);
                Resources.commitRecord(4);
            }
        } catch (Exception e) {
        }
    }

    public static final void loadUnlocks() {
        try {
            byte[] data = null;

            // A missing record is replaced by three zeros through resetUnlocks; otherwise the
            // length comes from the count byte.
            if ((data = Resources.readRecord(4, true)) == null) {
                resetUnlocks();
                return;
            }

            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(bytes);

            int length = input.readUnsignedByte();
            unlocks = new byte[length];
            for (int i = 0; i < length; i++) {
                unlocks[i] = input.readByte();
            }

            bytes.close();
        } catch (Exception e) {
        }
    }

    public static final void resetUnlocks() {
        unlocks = new byte[3];
        for (int i = 0; i < 3; i++) unlocks[i] = 0;

        // Clears the session unlock state as well before writing the zeroed record.
        unlockBits = 0;
        hasUnlock = false;
        lastUnlock = 0;

        saveUnlocks();
    }

    public static final boolean isPlayerLeft() {
        // Tests the camera, not the player: updateCamera keeps the player at view x 176 unless
        // clamped, so cameraX <= 176 corresponds to player x up to about 352 pixels.
        if (cameraX <= 176) return true;
        return false;
    }

    public static final boolean isEndgame() {
        // True for stagesVisited 5, 8, 10, 12 and so on; 6 and 7 give false.
        if ((stagesVisited == 5) || ((stagesVisited > 6) && (stagesVisited % 2 == 0))) {
            return true;
        }
        return false;
    }
    // Choose the next stage and palette from the current and previous stage.
    public static final void updateStateMachine() {
        // Stage 1 with player x 100 gives next stage 2; advanceStage then sets previousStage 1, so
        // stage 2 next picks stage 4 with palette 5.
        switch (stage) {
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
                // Player x in pixels against 176 decides between stage 2 and stage 3.
                if (player.x >> 8 < 176) nextStage = 2;
                else nextStage = 3;
                stagesVisited += 1;
                if (isEndgame()) {
                    showHint(66);
                }
                break;
            case 2:
                // previousStage here is the branching stage the player came from.
                switch (previousStage) {
                    case 1:
                    case 17:
                    case 23:
                        nextStage = 4;
                        nextPalette = 5;
                        break;
                    case 4:
                        nextStage = 9;
                        nextPalette = 2;
                        break;
                    case 8:
                        nextStage = 11;
                        nextPalette = 2;
                        break;
                    case 9:
                        nextStage = randomPick(12, 15);
                        nextPalette = 0;
                        break;
                    case 10:
                        nextStage = 15;
                        nextPalette = 0;
                        break;
                    case 11:
                        if (currentPalette == 2) {
                            nextStage = 11;
                            nextPalette = 3;
                        } else {
                            nextStage = 4;
                            nextPalette = 5;
                        }
                        break;
                    case 14:
                    case 20:
                        nextStage = 11;
                        nextPalette = 3;
                        break;
                    default:
                        break;
                }

                // Endgame counts override the palette with 4, which sets bonusPalette below.
                if (isEndgame()) {
                    nextPalette = 4;
                }
                stageChanged = true;
                break;
            case 3:
                switch (previousStage) {
                    case 1:
                    case 8:
                        nextStage = 11;
                        nextPalette = 2;
                        break;
                    case 4:
                    case 9:
                        nextStage = 10;
                        nextPalette = 1;
                        break;
                    case 10:
                        nextStage = 12;
                        nextPalette = 0;
                        break;
                    case 11:
                        if (currentPalette == 3) {
                            nextStage = randomPick(18, 21);
                            nextPalette = 0;
                        } else {
                            nextStage = 10;
                            nextPalette = 1;
                        }
                        break;
                    case 14:
                    case 20:
                        nextStage = 11;
                        nextPalette = randomPick(2, 3);
                        break;
                    case 17:
                        nextStage = 4;
                        nextPalette = 1;
                        break;
                    case 23:
                        nextStage = 4;
                        nextPalette = 5;
                        break;
                    default:
                        break;
                }
                if (isEndgame()) {
                    nextPalette = 4;
                }
                stageChanged = true;
                break;
            case 5:
                nextStage = 7;
                break;
            case 6:
                nextStage = 5;
                break;
            case 7:
                if (isPlayerLeft()) {
                    nextStage = 6;
                } else {
                    nextStage = 8;
                    scrollDx = -15;
                }
                break;
            case 12:
            case 18:
                // Stages 12 and 18 show hint 65 and fall through into the stepping code of 15 and
                // 21.
                showHint(65);
            case 15:
            case 21:
                scrollDx = 15;
                nextStage = stage + 1;
                break;
            case 13:
            case 16:
            case 19:
            case 22:
                // A left-side exit returns to stage 5; otherwise the run steps on with scrollDx
                // -15.
                if (isPlayerLeft()) {
                    nextStage = 5;
                } else {
                    scrollDx = -15;
                    nextStage = stage + 1;
                }
                break;
            default:
                break;
        }

        // Stages from 18 up fold back by 6; for example randomPick(18, 21) gives 18 or 21, which
        // become stage 12 or 15.
        if (nextStage >= 18) {
            nextStage -= 6;
        }
        // bonusPalette follows nextPalette on every call, and advanceStage consumes scrollDy 40
        // together with any scrollDx set above.
        bonusPalette = nextPalette == 4;
        scrollDy = 40;
        if (stageChanged) altRapidAllowed = true;
    }
    // Move to the next stage in the alternative sequence, wrapping with higher difficulty.
    public static final void advanceLevelState() {
        nextStage = stage + 1;

        // Steps through 24..30 in a cycle; leaving 30 returns to 24, raises difficulty by 10 and
        // counts a round.
        if (nextStage >= 31) {
            nextStage = 24;
            increaseDifficulty();
            roundCount++;
        }
        scrollDx = 0;
        scrollDy = 20;
    }

    public static final void resetStageState() {
        // altMode starts at stage 1 with base 0; the other layout starts at stage 24 with base 23,
        // the start of advanceLevelState's 24..30 cycle.
        stageBase = altMode ? 0 : 23;
        stage = stageBase + 1;
    }
}
