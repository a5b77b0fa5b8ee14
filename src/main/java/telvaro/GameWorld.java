/*
 * Holds the whole play scene as static state shared with Engine: a pool of 50 Vehicle actors, a
 * tile map seen through a camera that scrolls upward, HUD counters, and the choice of the next map
 * piece. Loading runs in steps keyed by Engine.tick, and loadResourceNames must fill the file list
 * before loadAssets or processState load images. In processState, step 1 reads a level's record
 * chunk, step 3 parses the records into the player and the pool and calls loadMap, and step 5
 * loads the images, using the tileset index that loadMap set. Each frame updateWorld spawns
 * scripted actors, activates level records that come into view, then updates, partitions, sorts
 * and collides the actors, while updateCamera, drawTiles, renderActors, drawHud and drawWeaponBar
 * draw the result. updateState picks the next piece from the current and previous ones, and
 * advanceLevel loads it and moves the surviving actors onto it.
 */
package telvaro;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Badge;
import unnamed.Platform;
import unnamed.ResourceLoader;

/**
 * All members are static, so a single scene exists at a time and every caller shares the same
 * pool, map and counters.
 */
public final class GameWorld {

    // Flags & Behavior Control
    public static boolean autoPlay;
    /**
     * Set by updateState whenever the chosen sub-state is 4, which happens on a late stage.
     */
    public static boolean sliding;
    /**
     * Set by updateState on the branch cases 2 and 3; while it stays true, each updateState call
     * sets firstRound back to true.
     */
    public static boolean needsRefresh;
    /**
     * In autoPlay it lets the first type-7 spawn after a reset through, and later type-7 rolls are
     * replaced by a random action from 0 to 4.
     */
    private static boolean firstRound = true;

    // Internal variables
    public static SpriteAnimation[] sprites;
    /**
     * Eighteen slots, index-matched to loadFileNames; loadImages fills or empties each slot
     * according to the current mode.
     */
    public static Image[] images;
    public static SpyCar player;
    /**
     * Pool of 50 actors. After updateWorld, indices below activeCount hold the live ones sorted by
     * drawOrder, and the slots after them hold parked Vehicles that record activation reuses.
     */
    public static Vehicle[] actors;
    /**
     * Scratch arrays for the per-frame partition; they are sized to the 50-slot pool, so they can
     * hold every actor at once.
     */
    private static Vehicle[] activeBuffer = new Vehicle[50];
    private static Vehicle[] inactiveBuffer = new Vehicle[50];
    public static int[] tileIndices;
    /**
     * Frames left to show the current message; showMessage sets it to 32 and renderActors counts
     * it down.
     */
    public static int messageTimer;
    private static int messageId;
    public static int activeCount;
    public static int actorCount;
    /**
     * Counts processState step-1 passes, that is, level loads started.
     */
    private static int loadCount;

    // Scripting & Level Design Control
    public static int score;
    private static int currentLevel;
    private static int recordCount;
    /**
     * While true, addScore ignores points, updateBonusMarker gives no distance bonus and the HUD
     * shows text 70 in place of the score.
     */
    public static boolean isCoolingDown;
    public static int lastFrameMark;
    public static int currentFrameMark;
    /**
     * Pixel Y of the player at the last distance bonus; each further 23 pixels of upward travel
     * earns 10 points.
     */
    private static int nextBonusY;
    private static int playerY;
    private static boolean needsScoreBaseline;
    private static int bonusesEarned;
    /**
     * Score step between extra player.score awards: one at 10000, the next at 20000, and so on.
     */
    private static int bonusStep;
    private static int scoreEvents;
    private static int spawnInterval;
    /**
     * Holds the raw roll of 0 to 139 and then the mapped spawn action from 0 to 10; outside
     * autoPlay it keeps its previous value between passes.
     */
    private static int pendingAction;
    public static boolean unlocked;
    /**
     * spawnCount and eventCount feed the forcing rule in updateWorld: once spawnCount / eventCount
     * exceeds 7, a type-7 event is forced. eventCount starts at 1.
     */
    public static int spawnCount;
    public static int eventCount;
    public static boolean pendingSpawn;
    public static int pendingBonus;
    /**
     * Spawn arguments for bonus-mode actions 0 and 1.
     */
    private static int[] cueTable;
    /**
     * Reset to true at the end of every spawning pass in updateWorld.
     */
    public static boolean introPending;
    /**
     * Bit set built by setFlag, where flag n sets bit n - 1.
     */
    private static int flags;

    // HUD
    private static SpriteAnimation hudSprite;
    /**
     * Animation sequence index for the weapon icon, derived from player.timer in drawWeaponBar.
     */
    private static int selectedSlot;
    /**
     * The player.timer value seen last; a change starts a 20-draw unsettled period.
     */
    private static int lastSlot;
    private static boolean slotSettled;
    private static boolean hudReady;
    /**
     * Counts unsettled weapon-bar draws; at 20 the slot is settled again.
     */
    private static int settleTimer;
    private static int iconFrame;
    private static Badge scoreText = new Badge("0");
    private static Badge countdownText = new Badge("999");
    public static Badge multiplierText;
    private static Badge bombText;
    private static long lastTickTime;
    private static long lastCountdownTick;
    /**
     * Countdown shown on the HUD. It starts at 999 and drawHud lowers it by one at most once per
     * 84 ms while countdownRunning is set.
     */
    public static long timeRemaining;
    private static boolean countdownRunning;
    public static boolean needsReload;
    public static boolean isPaused;

    // Program Flow
    public static int nextLevel = -1;

    // File IO
    private static byte[] tempImageData;
    private static byte[] tempPaletteData;
    private static int currentPalette;
    private static String[] loadFileNames;
    private static int chunkCount;
    private static byte[] chunkEnds;
    private static byte[] levelData;
    private static short[][] recordBounds;
    private static short[] recordOffsets;

    // Draw Map
    public static int cameraX;
    /**
     * Together with cameraX, the top-left pixel of the 128x133 view into the map.
     */
    public static int cameraY;
    /**
     * Largest camera position that keeps the view inside the map, computed by loadMap as map size
     * in pixels minus the view size.
     */
    private static int maxCameraX;
    private static int maxCameraY;
    /**
     * Wanted distance in pixels from the top of the view to the player; updateCamera clamps it to
     * 83..116.
     */
    static int cameraLeadY;
    /**
     * When true, drawTiles redraws the whole visible tile area into the ring buffer, and
     * updateCamera may also move the camera down.
     */
    public static boolean drawWholeMap;
    private static int mapImageIndex;
    private static Image tileImage;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Number of 16-pixel tiles per row of the tileset image, used to locate a tile index in the
     * sheet.
     */
    private static int tilesPerRow;
    /**
     * Row-major map of width*height entries: the low 8 bits are the tileset index, bits 8-12 a
     * type, bit 13 marks a typed tile, and bits 14 and 15 flip the tile horizontally and
     * vertically.
     */
    private static short[] mapTiles;
    /**
     * Tile span drawn into the ring buffer last time; drawTiles compares against these four to
     * find the newly exposed edge.
     */
    private static int lastTopRow;
    private static int lastBottomRow;
    private static int lastLeftColumn;
    private static int lastRightColumn;
    /**
     * A 160x160 image holding 10x10 tiles as a ring buffer: map tile (c, r) lives at cell (c % 10,
     * r % 10).
     */
    private static Image buffer;
    private static Graphics bufferGraphics;

    // Level Design Control
    private static int[] spawnOffsets = { 0, 5, 12, 17, 20, 23, 14, 8 };
    public static int smokeX;
    /**
     * previousState, currentState and nextState number the map pieces from 1; advanceLevel loads
     * file piece nextState - 1.
     */
    private static int previousState;
    private static int currentState;
    private static int nextState;
    private static int lastSubState;
    private static int nextSubState;
    /**
     * Number of passes through the first case group of updateState; isLateStage reads it.
     */
    private static int stateSteps;
    /**
     * Height in rows of the piece being left. advanceLevel moves actors down by (new mapHeight -
     * previousRows) tiles so they keep their place relative to the joined pieces.
     */
    private static int previousRows;
    /**
     * Horizontal shift in tiles applied to surviving actors by advanceLevel, set to -9 or +9 by
     * updateState.
     */
    private static int stateDelta;
    /**
     * True while the player type is 4 or -82; updateWorld then uses the bonus spawn table.
     */
    public static boolean inBonusMode;

    static {
        // Initial values: the countdown starts full at 999, and the bonus step and starting states
        // are set before any level is loaded.
        eventCount = 1;
        cueTable = new int[] { 0, 1 };
        introPending = true;
        lastSlot = 2;
        slotSettled = true;
        selectedSlot = 3;
        lastTickTime = System.currentTimeMillis();
        lastCountdownTick = System.currentTimeMillis();
        timeRemaining = 999L;
        needsScoreBaseline = true;
        bonusStep = 10000;
        previousState = 1;
        currentState = 1;
    }

    /**
     * Runs one frame of scene logic in this order: scripted spawns, activation of level records in
     * view, behaviour updates, partition of live and dead actors, a draw-order sort and then
     * collisions. The labelled block lets a blocked type-7 spawn leave the spawning code and go on
     * to the rest of the frame.
     */
    public static void updateWorld() {

        spawning: {
            if (player.type == 0x4 || player.type == -82) {
                inBonusMode = true;
            } else {
                inBonusMode = false;
            }

            //Spawn Modes...
            if (!inBonusMode) {
                // The interval is 70 ticks in autoPlay and 80 otherwise.
                if (autoPlay) {
                    spawnInterval = 70;
                } else {
                    spawnInterval = 80;
                }

                // Fires once per interval, for example at ticks 79, 159 and 239 with interval 80,
                // and only while the player moves vertically and is not stunned.
                if (!Vehicle.playerStunned && player.velY != 0 && ((Engine.tick + 1) % spawnInterval == 0)) {

                    if (autoPlay) {
                        pendingAction = randomInt(140);
                    }

                    // Maps the roll to an action: 0-9 gives 0, 10-14 gives 1, 15-24 gives 2, 25-39
                    // gives 3, 40-54 gives 4, and so on. For example, roll 47 gives action 4. A
                    // roll of 135 to 139 matches no bucket, so pendingAction stays at that value,
                    // no counter changes, and nothing spawns.
                    if (pendingAction < 10) {
                        pendingAction = 0;
                        spawnCount++;
                    } else if (pendingAction < 15) {
                        if (player.velY == 0) {
                            pendingAction = 0;
                        } else {
                            pendingAction = 1;
                        }

                        spawnCount++;
                    } else if (pendingAction < 25) {
                        pendingAction = 2;
                        spawnCount++;
                    } else if (pendingAction < 40) {
                        pendingAction = 3;
                        spawnCount++;
                    } else if (pendingAction < 55) {
                        pendingAction = 4;
                        spawnCount++;
                    } else if (pendingAction < 70) {
                        pendingAction = 5;
                        spawnCount++;
                    } else if (pendingAction < 80) {
                        // Action 6 is only available once unlocked is set; otherwise the roll
                        // counts as action 0.
                        if (unlocked) {
                            pendingAction = 6;
                        } else {
                            pendingAction = 0;
                        }

                        spawnCount++;
                    } else if (pendingAction < 95) {
                        if (player.velY == 0) {
                            pendingAction = 2;
                            spawnCount++;
                        } else {
                            pendingAction = 7;
                            eventCount++;
                        }
                    } else if (pendingAction < 105) {
                        pendingAction = 8;
                        spawnCount++;
                    } else if (pendingAction < 125) {
                        pendingAction = 9;
                        spawnCount++;
                    } else if (pendingAction < 135) {
                        pendingAction = 10;
                        spawnCount++;
                    }

                    // In autoPlay, actions 8, 9 and 10 are rerolled into 0..6.
                    if (autoPlay && ((pendingAction == 9) || (pendingAction == 10) || (pendingAction == 8))) {
                        pendingAction = GameWorld.randomInt(7);
                    }

                    // Forcing rule, with integer division: spawnCount 16 and eventCount 2 give 8 >
                    // 7, so action 7 is forced and eventCount becomes 3.
                    if ((pendingAction != 7) && (eventCount != 0) && ((spawnCount / eventCount) > 7)) {
                        if (player.velY != 0) {
                            pendingAction = 7;
                            eventCount++;
                        }
                    }

                    // In autoPlay only the first type-7 event after firstRound is reset gets
                    // through; later ones become a random action from 0 to 4.
                    if (pendingAction == 7 && autoPlay) {
                        if (firstRound) {
                            firstRound = false;
                        } else {
                            pendingAction = GameWorld.randomInt(5);
                        }
                    }

                    // In autoPlay a rolled action 6 becomes 0..4. Only pendingSpawn, checked last,
                    // can still force 6.
                    if (autoPlay && (pendingAction == 6)) {
                        pendingAction = GameWorld.randomInt(5);
                    }

                    // Checked after all rerolls, so a pending spawn wins over any rolled action
                    // and is used up once.
                    if (pendingSpawn) {
                        pendingAction = 6;
                        pendingSpawn = false;
                    }

                    // A type-7 spawn waits while any actor of type 7 or -127 is in action 3, 5, 6,
                    // 7 or 9. Breaking out skips only the spawn itself, so the rest of the frame
                    // still runs.
                    if (pendingAction == 7) {
                        boolean canSpawn = true;

                        for (int j = 0; j < actorCount; j++) {
                            if ((actors[j].type == 0x7) || (actors[j].type == -127)) {
                                if ((actors[j].action == 0x3) || (actors[j].action == 0x5) || (actors[j].action == 0x6)
                                        || (actors[j].action == 0x7) || (actors[j].action == 0x9)) {
                                    canSpawn = false;
                                }
                            }

                        }

                        if (!canSpawn) {
                            break spawning;
                        }
                    }

                    // Actions 0-5 spawn type 3 with an offset from spawnOffsets, for example
                    // action 2 passes 12.
                    if (pendingAction < 6) {
                        if (autoPlay) {
                            player.spawn(0x03, spawnOffsets[pendingAction], 0);
                        }
                    } else if (pendingAction == 6) {
                        Vehicle actor = null;

                        // The intro actor starts in state 0x15 with 20 grace ticks.
                        if (introPending) {
                            introPending = false;

                            if (autoPlay) {
                                actor = player.spawn(14, 0, 0);
                            }

                            if (actor != null) {
                                actor.state = 0x15;
                                actor.graceTicks = 20;
                            }
                        }
                    } else if (pendingAction == 0x7) {
                        Vehicle actor = null;

                        if (autoPlay) {
                            actor = player.spawn(0x07, 0x03, 0);
                        }

                        if (actor != null) {
                            actor.state = 0x0E;
                        }
                    }
                }

            // Bonus mode spawns
            } else {
                // The interval is set as in normal mode. The test here is tick % interval, not
                // (tick + 1).
                if (autoPlay) {
                    spawnInterval = 70;
                } else {
                    spawnInterval = 80;
                }
                // Unlike normal mode, this test fires when tick % interval is 0, for example at
                // ticks 0, 80 and 160.
                if (!Vehicle.playerStunned && player.velY != 0 && ((Engine.tick % spawnInterval) == 0)) {

                    int action = 0;
                    // A roll of 0-49 picks cue 0 and 50-99 picks cue 1; outside autoPlay the
                    // action stays 0.
                    if (autoPlay) {
                        action = randomInt(100);
                    }

                    if (action < 50) {
                        action = 0;
                    } else if (action < 100) {
                        action = 1;
                    } else if (action < 150) {
                        action = 2;
                    } else if (action < 200) {
                        action = 3;
                    }
                    switch (action) {
                        case 0:
                        case 1: {
                            if (autoPlay) {
                                player.spawn(0x05, cueTable[action], 0);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }

        // Runs after the spawning block whether it finished or was left by the break.
        introPending = true;

        int j;
        // A record is activated once when it has flag 0x8, overlaps the view horizontally (cameraX
        // <= right edge and cameraX + 128 >= left edge), lies at or below cameraY by its fourth
        // bound, and a pool slot is free. For example, with cameraX 200 a record whose left edge
        // is 300 is taken (328 >= 300), while one at 340 is not. Flag 0x4 then marks it spawned.
        for (j = 0; j < recordCount; ++j) {
            // skip objects that were already spawned
            if ((levelData[recordOffsets[j] + 4] & 0x4) != 0) {
                continue;
            }

            if ((!(cameraY > recordBounds[j][3]) && (cameraX <= recordBounds[j][2])) && (cameraX + 128 >= recordBounds[j][0]) && ((levelData[recordOffsets[j] + 4] & 0x8) != 0) && (actorCount < 50)) {
                // Reuses the parked Vehicle at actorCount; after the last frame actorCount equals
                // activeCount, so this overwrites a dead slot.
                actors[actorCount++].loadFromData(levelData, recordOffsets[j]);
                levelData[recordOffsets[j] + 4] |= 0x4;
            }
        }

        // Update active actors
        for (j = 0; j < activeCount; ++j) {
            // Only actors that were live last frame are updated; a record activated just above is
            // first updated next frame.
            actors[j].updateBehavior();
        }

        // Sort Active & InActive Actors
        j = 0;

        int k = 0;

        // Stable partition of all actorCount actors: live ones keep their order in activeBuffer
        // and dead ones go to inactiveBuffer.
        for (int index = 0; index < actorCount; ++index) {
            // checks to see if actor is active
            if (actors[index].alive) {

                // A live actor flagged canBeDestroyed, not safe, active and on screen runs
                // performAction once; true kills it, but it still counts as live for the rest of
                // this frame. The flag is cleared either way, so the action cannot repeat.
                if (actors[index].canBeDestroyed && (!actors[index].isSafe(0)) && actors[index].active && (actors[index].isVisibleOnScreen())) {
                    if (actors[index].performAction()) {
                        actors[index].active = false;
                        actors[index].alive = false;
                    }
                    actors[index].canBeDestroyed = false;
                }
                activeBuffer[j++] = actors[index];
                continue;
            }

            // A dead actor that is still active and visible runs performAction once more for its
            // own end and is then deactivated.
            if (actors[index].canBeDestroyed && actors[index].isVisibleOnScreen() && actors[index].active) {
                actors[index].active = false;
                actors[index].performAction();
                actors[index].canBeDestroyed = false;
            }

            // State is cleared before parking, so a later loadFromData starts from a blank actor.
            actors[index].clearState();
            inactiveBuffer[k++] = actors[index];
        }

        // Live actors go first and dead ones after them, which keeps the pool packed.
        System.arraycopy(activeBuffer, 0, actors, 0, j);
        System.arraycopy(inactiveBuffer, 0, actors, j, k);
        activeCount = j;// exclude inactive actors from being updated, drawn, or checked for collisions
        // Dropping the dead from actorCount makes their slots the next ones that record activation
        // fills. The sort then works on indices 0 to activeCount - 1 and returns at once when
        // there are no live actors.
        actorCount = activeCount;

        // sort active actors by draw priority
        GameWorld.sortActors(0, activeCount - 1, actors);

        // Collision Detection
        GameWorld.resolveCollisions();
    }

    // draws all visible active actors and the current message
    public static void renderActors() {
        // Draws in array order, which is drawOrder after updateWorld's sort, so higher drawOrder
        // appears on top.
        int i;

        for (i = 0; i < activeCount; ++i) {
            if (actors[i].checkOnScreen() && actors[i].visible) {
                actors[i].drawFrame(cameraX, cameraY);
            }
        }

        // The message is drawn at (64, 53) for 32 frames after showMessage.
        if (messageTimer > 0) {
            --messageTimer;

            Engine.renderers[0].drawText(Engine.currentGraphics, 64, 53, ResourceLoader.getBuffer(messageId), 0x3);
        }
    }

    /**
     * A new message replaces the current one and restarts the 32-frame timer.
     */
    public static void showMessage(int id) {
        messageId = id;
        messageTimer = 32;
    }

    /**
     * Tests each unordered pair of enemies once, for example pairs (0,1), (0,2) and (1,2) for
     * three. On overlap, both sides get event 4 with argument 0, then both bounce, then only the
     * first separates, and last both get event 4 with argument 1.
     */
    private static void resolveCollisions() {
        for (int i = 0; i < activeCount - 1; i++) {
            if (actors[i].isEnemy()) {
                for (int j = i + 1; j < activeCount; j++) {
                    if (actors[j].isEnemy() && actors[i].overlapsWith(actors[j])) {
                        actors[i].receiveEvent(actors[j], 4, 0);
                        actors[j].receiveEvent(actors[i], 4, 0);
                        actors[i].bounceOff(actors[j]);
                        actors[j].bounceOff(actors[i]);
                        actors[i].separateFrom(actors[j]);
                        actors[i].receiveEvent(actors[j], 4, 1);
                        actors[j].receiveEvent(actors[i], 4, 1);
                    }
                }
            }
        }
    }

    /**
     * Draws the top bar in the band the translation of 12 pixels opens above the play area: the
     * score or text 70 at the left, text 63 at the right, and the countdown after the score.
     */
    public static void drawHud() {
        Engine.currentGraphics.translate(0, 12);
        Engine.currentGraphics.setClip(0, -12, 128, 172);

        if (hudSprite == null) {
            hudSprite = GameWorld.sprites[15];
            hudReady = false;
        }

        // draws hud pane
        hudSprite.advance(0, 64, 0, 36, false, false, true);


        if (!isCoolingDown) {
            // A zero score keeps the previous badge, which the resets set to "0".
            if (score != 0) {
                scoreText = new Badge(score + "");
            }
            Engine.renderers[0].drawText(Engine.currentGraphics, 11, -12, scoreText, 20);
        } else {
            Engine.renderers[0].drawText(Engine.currentGraphics, 11, -12, ResourceLoader.getBuffer(70), 20);
        }

        Engine.renderers[0].drawText(Engine.currentGraphics, 127, -12, ResourceLoader.getBuffer(63), 24);

        // Decrements at most once per 84 ms of wall time, so 999 steps take at least about 84
        // seconds. The countdown pauses while player.aiMode is 1 and stops on its own at zero.
        if (countdownRunning) {
            lastTickTime = System.currentTimeMillis();

            if ((lastTickTime - lastCountdownTick) > 83L) {
                lastCountdownTick = lastTickTime;

                if (timeRemaining > 0L) {
                    if (player.aiMode != 0x1) {
                        timeRemaining -= 1L;
                    }
                } else {
                    countdownRunning = false;
                }
            }
        }

        countdownText = new Badge(timeRemaining + "");
        // The countdown sits 3 pixels past the wider of the score and text 70. For example, if
        // text 70 is 40 pixels and the score 30, it goes at x 54; a 50-pixel score pushes it to
        // 64.
        int scoreEnd = 11 + Engine.renderers[0].getWidth(!isCoolingDown ? scoreText : ResourceLoader.getBuffer(70));
        int countdownX = (11 + Engine.renderers[0].getWidth(ResourceLoader.getBuffer(70))) + 3;

        if ((scoreEnd + 3) > countdownX) {
            countdownX = scoreEnd + 3;
        }

        Engine.renderers[0].drawText(Engine.currentGraphics, countdownX, -12, countdownText, 20);
    }

    /**
     * When player.timer changes while settled, selectedSlot becomes timer + 3 for 20 draws, and
     * after that it is the timer itself. The switch then maps that value to a sequence: 1 to 3, 2
     * to 2, 3 to 1, 4 to 8, 5 to 7, 6 to 6, and anything else to 1. For example, a change to timer
     * 1 shows sequence 8 for 20 draws, then sequence 3.
     */
    public static void drawWeaponBar() {
        if ((lastSlot != player.timer) || !slotSettled) {
            if ((lastSlot != player.timer) && slotSettled) {
                selectedSlot = player.timer + 0x3;
                lastSlot = player.timer;
                slotSettled = false;
            } else if ((lastSlot == player.timer) && !slotSettled) {
                selectedSlot = player.timer + 0x3;
            } else {
                selectedSlot = player.timer;
            }
        } else {
            selectedSlot = player.timer;
        }

        switch (selectedSlot) {
            case 1: {
                selectedSlot = 3;
                break;
            }
            case 2: {
                selectedSlot = 2;
                break;
            }
            case 3: {
                selectedSlot = 1;
                break;
            }
            case 4: {
                selectedSlot = 8;
                break;
            }
            case 5: {
                selectedSlot = 7;
                break;
            }
            case 6: {
                selectedSlot = 6;
                break;
            }
            default: {
                selectedSlot = 1;
                break;
            }
        }

        // Clip box
        Engine.currentGraphics.setClip(0, 133, 128, 15);

        //Text start
        int lineHeight = Engine.renderers[0].getHeight();

        if (hudSprite == null) {
            hudSprite = GameWorld.sprites[0x0F];
        }

        // draws hud pane
        hudSprite.advance(0, 64, 133, 20, false, false, true);


        // Weapon mode 1 with ammo shows icon 4 and an "X" count after it; modes 2 and 3 show icons
        // 13 and 14 without a count.
        if ((player.ammo > 0) && (player.weaponMode == 0x1)) {
            hudSprite.advance(0x4, 0x3, 140, 6, false, false, true);
            multiplierText = new Badge("X" + player.ammo);
            Engine.renderers[0].drawText(Engine.currentGraphics, 3 + hudSprite.getMaxWidth(0x4) + 2, 133 + (15 - lineHeight) / 2, multiplierText, 20);
        } else if (player.weaponMode == 0x2) {
            hudSprite.advance(0x0D, 0x3, 140, 6, false, false, true);
        } else if (player.weaponMode == 0x3) {
            hudSprite.advance(0x0E, 0x3, 140, 6, false, false, true);
        }

        // While unsettled, settleTimer counts draws and iconFrame follows the tick; on the 20th
        // draw the slot settles.
        if (!slotSettled) {
            ++settleTimer;
            iconFrame = Engine.tick;
        }

        if (settleTimer == 20) {
            slotSettled = true;
            settleTimer = 0;
        }

        // Wraps iconFrame into the sequence length, for example length 4 at tick 10 gives frame 2.
        if (iconFrame > (hudSprite.sequenceLengths[selectedSlot] - 1)) {
            iconFrame = Engine.tick % hudSprite.sequenceLengths[selectedSlot];
        }

        // The bomb icon and its count appear only once the countdown is at zero and the player
        // holds at least one bomb.
        if ((timeRemaining <= 0L) && (player.score > 0) && !Engine.hudHidden) {
            hudSprite.advance(selectedSlot, 81, 140, 6, false, false, true);
        }

        // Sequence 10 marks high speed and 9 marks normal speed.
        hudSprite.advance(player.highSpeed ? 0x0A : 0x09, 59, 140, 6, false, false, true);

        if (!Engine.hudHidden) {
            hudSprite.advance(5, 126, 140, 10, false, false, true);
        }

        if ((timeRemaining <= 0L) && (player.score > 0)) {
            Engine.renderers[0].drawText(Engine.currentGraphics, 81 + hudSprite.getMaxWidth(selectedSlot) + 2, 133 + (15 - lineHeight) / 2, bombText, 20);
        }

        // Restores the full-screen clip for later drawing.
        Engine.currentGraphics.setClip(0, 0, 128, 160);
    }


    /**
     * Both timestamps restart, so the first decrement comes at least 84 ms after the start rather
     * than at once from a stale time.
     */
    public static void startCountdown() {
        countdownRunning = true;
        lastTickTime = System.currentTimeMillis();
        lastCountdownTick = System.currentTimeMillis();
    }

    /**
     * Also sets needsReload, and resets the timestamps so a later start begins fresh.
     */
    public static void stopCountdown() {
        countdownRunning = false;
        needsReload = true;
        lastTickTime = System.currentTimeMillis();
        lastCountdownTick = System.currentTimeMillis();
    }

    // Quicksort of the actors in [low, high] by draw priority
    private static void sortActors(int low, int high, Vehicle[] list) {
        // Empty or single-element ranges end the recursion, including high of -1 when there are no
        // live actors.
        if (high <= low) {
            return;
        }
        int left = low - 1;
        int right = high;
        // The last element is the pivot. The left scan stops at high at the latest, because that
        // element equals the pivot.
        int pivot = list[high].drawOrder;
        while (true) {
            left++;
            // Right moves down past larger values without going below low. When the scans cross,
            // the pivot is swapped into left, and each side is sorted on its own.
            if (list[left].drawOrder >= pivot) {
                do {
                    right--;
                } while (pivot < list[right].drawOrder && right != low);
                if (left >= right) {
                    Vehicle swap = list[left];
                    list[left] = list[high];
                    list[high] = swap;
                    sortActors(low, left - 1, list);
                    sortActors(left + 1, high, list);
                    return;
                }
                Vehicle swap = list[left];
                list[left] = list[right];
                list[right] = swap;
            }
        }
    }

    /**
     * Draws from Engine.random until the value is non-negative, stores it in
     * Engine.randomTextIndex, and returns it modulo range. For example, 1234567 with range 140
     * gives 47. A range of 0 returns 0 without drawing.
     */
    public static int randomInt(int range) {
        int result = 0;

        if (range != 0) {
            for (Engine.randomTextIndex = Engine.random.nextInt(); Engine.randomTextIndex < 0; Engine.randomTextIndex = Engine.random.nextInt()) { }
            if (Engine.randomTextIndex < 0) {
                result = -Engine.randomTextIndex % range;
            } else {
                result = Engine.randomTextIndex % range;
            }
        }
        return result;
    }

    /**
     * Returns either argument with even odds.
     */
    private static int randomPick(int first, int second) {
        return GameWorld.randomInt(2) == 0 ? first : second;
    }

    /**
     * Points are dropped during cooldown. A negative total is clamped to 0, so a score of 5 with
     * -20 points becomes 0.
     */
    public static void addScore(int points) {
        if (!isCoolingDown) {
            score += points;
            ++scoreEvents;
        }

        if (score < 0) {
            score = 0;
        }
    }

    /**
     * Cooldown ends once more than 48 ticks pass since lastFrameMark. For example, with the mark
     * at 100 it holds through tick 148 and clears at 149. While not cooling down, the mark follows
     * the current tick, so the 48 ticks count from the last uncooled call.
     */
    public static void updateCooldown() {
        currentFrameMark = Engine.tick;

        if (((currentFrameMark - lastFrameMark) <= 48) && isCoolingDown) {
            isCoolingDown = true;
        } else if (((currentFrameMark - lastFrameMark) > 0) && isCoolingDown) {
            isCoolingDown = false;
        }

        if (!isCoolingDown) {
            lastFrameMark = currentFrameMark;
        }

    }

    /**
     * Positions are fixed point with 8 fraction bits, so >> 8 gives pixels. The baseline is put 13
     * pixels below the player. For example, at Y 500 the mark is 513, so the first 10 points come
     * at 490 and the next at 467. Points go straight to score, bypassing addScore and scoreEvents.
     */
    public static void updateBonusMarker() {
        playerY = player.posY >> 8;

        if (needsScoreBaseline) {
            nextBonusY = (player.posY >> 8) + 0xD;
            needsScoreBaseline = false;
        }

        if (((nextBonusY - playerY) >= 23) && !isCoolingDown && !player.canSteer) {
            score += 10;
            nextBonusY = playerY;
        }

    }

    /**
     * Awards at most one player.score per call. For example, a score of 25000 reached at once
     * earns one at the first call (threshold 10000), a second at the next call (20000), and none
     * after that (30000).
     */
    public static void checkBonus() {
        if (score >= ((bonusesEarned + 1) * bonusStep)) {
            ++player.score;
            ++bonusesEarned;
        }

        if (player.score > 0) {
            bombText = new Badge("X" + player.score);
        }

    }

    private static void resetBonus() {
        bonusesEarned = 0;
        bombText = new Badge("X0");
    }

    /**
     * Flag values below 1 are ignored; setFlag(3) sets bit 2, value 4.
     */
    public static void setFlag(int flag) {
        if ((flag - 1) >= 0) {
            flags |= (1 << (flag - 1));
        }

    }

    /**
     * True while the view's left edge is within 64 pixels of the map's left side.
     */
    private static boolean isCameraAtLeftEdge() {
        return cameraX <= 64;
    }

    /**
     * True at step 5 and at even steps from 8 up: 8, 10, 12 and so on.
     */
    private static boolean isLateStage() {
        return stateSteps == 5 || stateSteps > 6 && stateSteps % 2 == 0;
    }

    /**
     * Picks nextState and nextSubState from the current and previous pieces; currentState itself
     * changes only in advanceLevel. Sub-state 4 on late stages sets sliding, and recolorTileset
     * later uses nextSubState as the palette.
     */
    public static void updateState() {
        switch (currentState) {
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
            // The piece is chosen by the side of x = 64 pixels the player is on: 2 on the left, 3
            // otherwise.
            if ((player.posX >> 8) < 64) {
                nextState = 2;
            } else {
                nextState = 3;
            }
            // Every pass through this group counts toward isLateStage, and late stages show
            // message 0x35.
            ++stateSteps;
            if (isLateStage()) {
                GameWorld.showMessage(0x35);
            }
            break;
        // Branches by the piece just left. An unlisted previousState keeps the earlier nextState
        // and nextSubState.
        case 2:
            switch (previousState) {
            case 1:
            case 17:
            case 23:
                nextState = 4;
                nextSubState = 5;
                break;
            case 11:
                if (lastSubState == 2) {
                    nextState = 11;
                    nextSubState = 3;
                } else {
                    nextState = 4;
                    nextSubState = 5;
                }
                break;
            case 14:
            case 20:
                nextState = 11;
                nextSubState = 3;
                break;
            case 4:
                nextState = 9;
                nextSubState = 2;
                break;
            case 8:
                nextState = 11;
                nextSubState = 2;
                break;
            case 9:
                nextState = randomPick(12, 15);
                nextSubState = 0;
                break;
            case 10:
                nextState = 15;
                nextSubState = 0;
                break;
            }
            // Late stages override the sub-state with 4, which turns sliding on below.
            if (isLateStage()) {
                nextSubState = 0x4;
            }
            needsRefresh = true;
            break;
        // The right-hand branch table: 11 then picks 12 or 15 once its last sub-state was 3, and
        // 14 or 20 pick sub-state 2 or 3 at random.
        case 3:
            switch (previousState) {
            case 1:
            case 8:
                nextState = 11;
                nextSubState = 2;
                break;
            case 11:
                if (lastSubState == 3) {
                    nextState = randomPick(18, 21);
                    nextSubState = 0;
                } else {
                    nextState = 10;
                    nextSubState = 1;
                }
                break;
            case 14:
            case 20:
                nextState = 11;
                nextSubState = randomPick(2, 3);
                break;
            case 17:
                nextState = 4;
                nextSubState = 1;
                break;
            case 23:
                nextState = 4;
                nextSubState = 5;
                break;
            case 4:
            case 9:
                nextState = 10;
                nextSubState = 1;
                break;
            case 10:
                nextState = 12;
                nextSubState = 0;
                break;
            }
            if (isLateStage()) {
                nextSubState = 0x4;
            }
            needsRefresh = true;
            break;
        // Pieces 5, 6 and 7 loop: 7 goes to 6 at the left edge, otherwise to 8 with a shift of -9
        // tiles.
        case 5:
            nextState = 7;
            break;
        case 6:
            nextState = 5;
            break;
        case 7:
            if (isCameraAtLeftEdge()) {
                nextState = 6;
            } else {
                nextState = 8;
                stateDelta = -0x9;
            }
            break;
        // At the left edge these return to 5; otherwise they step to the next piece with a shift
        // of -9 tiles.
        case 13:
        case 16:
        case 19:
        case 22:
            if (isCameraAtLeftEdge()) {
                nextState = 5;
            } else {
                stateDelta = -0x9;
                nextState = currentState + 1;
            }
            break;
        // Pieces 12 and 18 also show message 0x34 before stepping on with a shift of +9 tiles.
        case 12:
        case 18:
            GameWorld.showMessage(0x34);
            // falls through
        case 15:
        case 21:
            stateDelta = 0x9;
            nextState = currentState + 1;
            break;
        }
        // Folds high numbers back by 6, for example 18 to 12 and 22 to 16, so a run of pieces
        // repeats.
        if (nextState >= 18) {
            nextState -= 6;
        }
        // Every call sets previousRows to 20, so advanceLevel computes its vertical shift against
        // 20 rows.
        sliding = nextSubState == 4;
        previousRows = 20;
        if (needsRefresh) {
            firstRound = true;
        }
    }

    /**
     * The nested assignment also sets nextLevel, to 0 in autoPlay or 17 otherwise, so currentState
     * becomes 1 or 18.
     */
    public static void resetState() {
        currentState = ((nextLevel = autoPlay ? 0 : 17) + 1);
    }

    /**
     * One loading step per call, chosen by Engine.tick: 1 frees sounds, 3 reads sprites, 5 loads
     * the images that levels do not need, 7 resets score, bonus and countdown, and 11 moves Engine
     * to state 1. Other ticks only collect garbage.
     */
    public static void loadAssets() {
        try {
            // Engine.tick acts as a step counter, with one step per call. Steps not listed only run
            // the garbage collector.
            switch (Engine.tick) {
                case 1: {
                    if (Engine.sound != null) {
                        Engine.sound.releaseAll();
                    }
                    return;
                }
                case 3: {
                    try {
                        DataInputStream stream;
                        (stream = new DataInputStream("/a".getClass().getResourceAsStream("/a"))).skipBytes(8);
                        // "/a" has an 8-byte header and then a sprite count; each sprite is
                        // preceded by 2 skipped bytes and then read by SpriteAnimation.load.
                        GameWorld.sprites = new SpriteAnimation[stream.readUnsignedShort()];
                        for (int index = 0; index < GameWorld.sprites.length; index++) {
                            stream.skipBytes(2);
                            GameWorld.sprites[index] = new SpriteAnimation();
                            GameWorld.sprites[index].load(stream);
                        }
                        stream.close();
                    } catch (Exception ex) {
                    }
                    return;
                }
                case 5: {
                    GameWorld.loadImages(-1);
                    break;
                }
                case 7: {
                    Engine.readScores(0);
                    GameWorld.score = 0;
                    GameWorld.scoreText = new Badge(score + "");
                    GameWorld.resetBonus();
                    GameWorld.countdownRunning = false;
                    GameWorld.needsReload = true;
                    GameWorld.isPaused = false;
                    return;
                }
                case 11: {
                    Engine.changeState(1);
                    return;
                }
                default: {
                    GameWorld.collectGarbage();
                    return;
                }
            }
        } catch (Exception ex) {
        }
    }

    public static void processState() {
        try {
            switch (Engine.tick) {
                case 1: {
                    // The 160x160 tile ring buffer is created only on the first load and kept
                    // after that.
                    if (GameWorld.buffer == null) {
                        GameWorld.bufferGraphics = (GameWorld.buffer = Image.createImage(160, 160)).getGraphics();
                    }

                    Engine.sound.releaseAll();
                    GameWorld.loadCount++;

                    if (GameWorld.actors != null) {
                        GameWorld.resetScene(true);
                    }

                    // When resetScene ran just above, its resetState call has set nextLevel to 0
                    // in autoPlay or 17 otherwise, so that is the level loaded here.
                    GameWorld.currentLevel = GameWorld.nextLevel;
                    GameWorld.loadLevelData(GameWorld.currentLevel);
                    return;
                }
                case 2:
                case 4:
                case 6:
                case 8:
                case 9:
                case 10:
                case 12: {
                    return;
                }
                case 3: {
                    // Record layout: the count is at byte 0 and records start at byte 2. Within a
                    // record, byte +2 is the type, byte +4 holds flags, and the bounds are at +10
                    // to +16.
                    GameWorld.recordCount = readShort(GameWorld.levelData, 0);
                    GameWorld.recordBounds = new short[GameWorld.recordCount][];
                    GameWorld.recordOffsets = new short[GameWorld.recordCount];
                    GameWorld.actors = new Vehicle[50];
                    int offset = 2;

                    for (int index = 0; index < GameWorld.recordCount; ++index) {
                        GameWorld.recordOffsets[index] = (short) offset;

                        // Types -5, -82 and 1 mark player records: the first one builds the player
                        // when none exists, and all of them are flagged spawned so updateWorld
                        // skips them.
                        if ((GameWorld.levelData[offset + 2] == -5) || (GameWorld.levelData[offset + 2] == -82) || (GameWorld.levelData[offset + 2] == 1)) {
                            if (GameWorld.player == null) {
                                GameWorld.player = new SpyCar();
                                GameWorld.player.loadFromData(GameWorld.levelData, offset);
                                GameWorld.needsScoreBaseline = true;
                            }

                            GameWorld.levelData[offset + 4] |= 0x4;
                        }

                        GameWorld.recordBounds[index] = new short[4];
                        GameWorld.recordBounds[index][0] = (short) readShort(GameWorld.levelData, offset + 10);
                        GameWorld.recordBounds[index][1] = (short) readShort(GameWorld.levelData, offset + 12);
                        GameWorld.recordBounds[index][2] = (short) readShort(GameWorld.levelData, offset + 14);
                        GameWorld.recordBounds[index][3] = (short) readShort(GameWorld.levelData, offset + 16);
                        // The next record starts 1 byte past the record's length field value, for
                        // example a length of 19 at offset 2 leads to offset 22.
                        offset += 1 + readShort(GameWorld.levelData, offset);
                    }

                    // The player takes the first free slot, which is slot 0 after resetScene, and
                    // fresh Vehicles fill the rest of the 50.
                    GameWorld.actors[GameWorld.actorCount++] = GameWorld.player;

                    for (offset = GameWorld.actorCount; offset < 50; ++offset) {
                        GameWorld.actors[offset] = new Vehicle();
                        GameWorld.actors[offset].spawnIndex = offset;
                    }

                    GameWorld.loadMap(GameWorld.currentLevel);
                    return;
                }
                case 5: {
                    GameWorld.loadImages(GameWorld.currentLevel);
                    return;
                }

                // Final step: sets the sound for the level, clears nextLevel, resets score, bonus,
                // countdown and cooldown, and moves Engine to state 4.
                case 13: {
                    Engine.setSoundFlag(GameWorld.currentLevel + 1);
                    GameWorld.nextLevel = -1;
                    Platform.setMode(0);
                    GameWorld.score = 0;
                    GameWorld.scoreText = new Badge(GameWorld.score + "");
                    GameWorld.resetBonus();
                    GameWorld.countdownRunning = false;
                    GameWorld.timeRemaining = 999L;
                    GameWorld.lastTickTime = System.currentTimeMillis();
                    GameWorld.lastCountdownTick = System.currentTimeMillis();
                    GameWorld.isCoolingDown = false;
                    Engine.setState(0x4);
                    GameWorld.needsReload = true;
                    GameWorld.isPaused = false;
                    return;
                }
                case 7: {
                    if (GameWorld.autoPlay) {
                        GameWorld.tempImageData = ResourceLoader.readBytes("/oa.png");
                        GameWorld.tempPaletteData = ResourceLoader.readBytes("/oa.pal");
                    } else {
                        GameWorld.tempImageData = null;
                        GameWorld.tempPaletteData = null;
                    }
                    return;
                }
                case 11: {
                    Platform.setMode(0);
                    return;
                }
                default: {
                    GameWorld.collectGarbage();
                    return;
                }
            }
        } catch (Exception ex) {
        }
    }

    // Runs the garbage collector, then yields up to ten times until free memory drops below its earlier value
    private static void collectGarbage() {
        // Ends early once free memory falls below the value read before the collection.
        long freeMemory = Runtime.getRuntime().freeMemory();

        System.gc();

        for (int attempt = 0; attempt < 10; ++attempt) {
            Thread.yield();

            if (Runtime.getRuntime().freeMemory() < freeMemory) {
                break;
            }
        }
    }

    // Releases the scene's actors, images and map data and resets the level state
    public static void resetScene(boolean full) {
        // Needs images already allocated, because the loop reads its length; loadImages creates
        // the array.
        int index;

        if (GameWorld.actors != null) {
            for (index = 0; index < GameWorld.actors.length; ++index) {
                GameWorld.actors[index] = null;
            }

            GameWorld.actors = null;
        }

        GameWorld.tileImage = null;

        for (index = 0; index < GameWorld.images.length; ++index) {
            GameWorld.images[index] = null;
        }

        GameWorld.player = null;
        GameWorld.tileIndices = null;
        GameWorld.mapTiles = null;
        GameWorld.actorCount = 0;
        GameWorld.activeCount = 0;
        GameWorld.levelData = null;
        GameWorld.messageTimer = 0;
        GameWorld.unlocked = false;
        previousState = 1;
        resetState();
        lastSubState = 0;
        nextSubState = 0;
        stateSteps = 0;
        sliding = false;
        firstRound = true;
        System.gc();
    }

    /**
     * Decodes the level's tileset with palette nextSubState, using the image and palette data read
     * in processState step 7, then forces a full map redraw. It also records lastSubState, which
     * updateState's branch tables read.
     */
    public static void recolorTileset() {
        lastSubState = nextSubState;
        GameWorld.currentPalette = nextSubState;
        GameWorld.images[GameWorld.mapImageIndex] = ResourceLoader.decodeImage(GameWorld.tempImageData, GameWorld.tempPaletteData, GameWorld.currentPalette);
        GameWorld.tileImage = GameWorld.images[GameWorld.mapImageIndex];
        GameWorld.drawWholeMap = true;
    }

    /**
     * A negative level loads the menu set, which leaves out names starting with "o" or "n". A
     * level in autoPlay leaves out "n" names and "gs.png", and other levels leave out "o" names
     * and "gs.png". loadResourceNames must have filled at least 18 names, and for a level loadMap
     * must have set mapImageIndex first.
     */
    private static void loadImages(int level) {
        try {
            if (GameWorld.images == null) {
                GameWorld.images = new Image[18];
            }

            for (int index = 0; index < GameWorld.images.length; ++index) {
                String fileName = GameWorld.loadFileNames[index];

                boolean needed;
                if (level < 0) {
                    needed = !fileName.startsWith("o") && !fileName.startsWith("n");
                } else if (GameWorld.autoPlay) {
                    needed = !fileName.startsWith("n") && !fileName.equals("gs.png");
                } else {
                    needed = !fileName.startsWith("o") && !fileName.equals("gs.png");
                }

                // True only when an image is needed but missing, or present but not needed; a
                // needed image already loaded is left alone.
                if (needed == (GameWorld.images[index] == null)) {
                    if (needed) {
                        GameWorld.images[index] = Image.createImage('/' + fileName);
                        GameWorld.collectGarbage();
                    } else {
                        GameWorld.images[index] = null;
                        GameWorld.collectGarbage();
                    }
                }
            }

        } catch (Exception ex) {
        }

        if (level >= 0) {
            GameWorld.tileImage = GameWorld.images[mapImageIndex];
            GameWorld.tilesPerRow = GameWorld.tileImage.getWidth() / 16;
        }

    }

    private static void loadMap(int level) {
        try {
            DataInputStream stream;
            (stream = new DataInputStream("".getClass().getResourceAsStream("/p" + level))).skipBytes(1);
            // "/p<level>" holds 1 skipped byte, the tileset image index, width and height in
            // tiles, 4 skipped bytes, then width*height tile shorts.
            GameWorld.mapImageIndex = stream.readUnsignedShort();
            GameWorld.mapWidth = stream.readUnsignedShort();
            GameWorld.mapHeight = stream.readUnsignedShort();
            stream.skipBytes(4);
            GameWorld.mapTiles = new short[GameWorld.mapWidth * GameWorld.mapHeight];

            for (int index = 0; index < GameWorld.mapTiles.length; ++index) {
                GameWorld.mapTiles[index] = stream.readShort();
            }

            stream.close();
            // For example, a map 10 tiles wide gives maxCameraX 160 - 128 = 32, and 40 tiles high
            // gives maxCameraY 640 - 133 = 507. The camera starts at the left edge and the bottom
            // of the map.
            GameWorld.maxCameraX = (GameWorld.mapWidth << 4) - 128;
            GameWorld.maxCameraY = (GameWorld.mapHeight << 4) - 133;
            GameWorld.cameraX = 0;
            GameWorld.cameraY = GameWorld.maxCameraY;
            GameWorld.drawWholeMap = true;
        } catch (Exception ex) {
        }

    }

    // Loads the next map piece and shifts the actors still on screen onto it
    public static void advanceLevel() {
        // Pieces are numbered from 1 in states but from 0 in files, so state 5 loads piece 4.
        int levelIndex = nextState - 1;
        Engine.setSoundFlag(nextState);
        previousState = currentState;
        currentState = nextState;
        GameWorld.tileIndices = null;
        GameWorld.mapTiles = null;
        GameWorld.levelData = null;
        GameWorld.loadMap(levelIndex);
        GameWorld.loadLevelData(levelIndex);

        // In autoPlay tileImage is left as it is here; recolorTileset is what sets it from the
        // recolored data.
        if (!GameWorld.autoPlay) {
            GameWorld.tileImage = GameWorld.images[mapImageIndex];
            GameWorld.tilesPerRow = GameWorld.tileImage.getWidth() / 16;
        }

        GameWorld.recordCount = readShort(GameWorld.levelData, 0);
        GameWorld.recordBounds = new short[GameWorld.recordCount][];
        GameWorld.recordOffsets = new short[GameWorld.recordCount];
        int offset = 2;

        for (int index = 0; index < GameWorld.recordCount; ++index) {
            GameWorld.recordOffsets[index] = (short) offset;

            // Types 1 and -5 are flagged spawned so no second player comes from the new piece; the
            // existing player is kept.
            if ((GameWorld.levelData[offset + 2] == 1) || (GameWorld.levelData[offset + 2] == -5)) {
                GameWorld.levelData[offset + 4] |= 0x4;
            }

            GameWorld.recordBounds[index] = new short[4];
            GameWorld.recordBounds[index][0] = (short) readShort(GameWorld.levelData, offset + 10);
            GameWorld.recordBounds[index][1] = (short) readShort(GameWorld.levelData, offset + 12);
            GameWorld.recordBounds[index][2] = (short) readShort(GameWorld.levelData, offset + 14);
            GameWorld.recordBounds[index][3] = (short) readShort(GameWorld.levelData, offset + 16);
            offset += 1 + readShort(GameWorld.levelData, offset);
        }

        // Off-screen actors die. On-screen ones, the player included if visible, move by
        // stateDelta tiles across and by (mapHeight - previousRows) tiles down, in 8-bit fixed
        // point. For example, a 40-row piece after 20 rows moves them down 320 pixels, or 81920
        // units.
        for (offset = 0; offset < GameWorld.actorCount; ++offset) {
            if (!GameWorld.actors[offset].onScreen) {
                GameWorld.actors[offset].alive = false;
            } else {
                GameWorld.actors[offset].posX += GameWorld.stateDelta << 4 << 8;
                GameWorld.actors[offset].posY += (GameWorld.mapHeight - GameWorld.previousRows) << 4 << 8;
            }
        }

        GameWorld.previousRows = 0;
        GameWorld.stateDelta = 0;
        // loadMap put the camera at the bottom left with a full redraw pending, so this call
        // recentres on the moved player and may move the camera down.
        GameWorld.updateCamera();
        GameWorld.needsScoreBaseline = true;
    }

    // The header of "/c" lists each chunk's end offset; a level's chunk runs from the previous end to its own
    private static void loadLevelData(int level) {
        try {
            String path = "/c";
            DataInputStream stream;
            (stream = new DataInputStream(path.getClass().getResourceAsStream(path))).skipBytes(2);
            // Each header entry is a 4-byte big-endian end offset, counted from the end of the
            // header.
            GameWorld.chunkEnds = new byte[(GameWorld.chunkCount = stream.readUnsignedShort()) << 2];
            stream.readFully(GameWorld.chunkEnds, 0, GameWorld.chunkCount << 2);
            int skipLength = 0;

            // Level 0 starts right after the header. For example, with ends 100 and 250, level 1
            // skips 100 bytes and reads 150.
            if (level > 0) {
                skipLength = readInt(GameWorld.chunkEnds, (level - 1) << 2);
            }

            stream.skip(skipLength);
            int start = 0;

            if (level > 0) {
                start = readInt(GameWorld.chunkEnds, (level - 1) << 2);
            }

            GameWorld.levelData = new byte[readInt(GameWorld.chunkEnds, level << 2) - start];
            stream.readFully(GameWorld.levelData, 0, GameWorld.levelData.length);
            stream.close();
            GameWorld.chunkEnds = null;
        } catch (Exception ex) {

        }
    }

    /**
     * "/s" holds a one-byte count followed by that many modified-UTF-8 names.
     */
    public static void loadResourceNames() {
        try {
            String filePath = "/s";
            DataInputStream stream = new DataInputStream(filePath.getClass().getResourceAsStream(filePath));
            loadFileNames = new String[stream.readUnsignedByte()];

            for (int index = 0; index < loadFileNames.length; ++index) {
                loadFileNames[index] = stream.readUTF();
            }

            stream.close();
        } catch (Exception ex) {
        }

    }

    /**
     * Big-endian, for example bytes 00 00 01 2C give 300.
     */
    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) + ((data[offset + 1] & 0xff) << 16) + ((data[offset + 2] & 0xff) << 8) + (data[offset + 3] & 0xff);
    }

    /**
     * Unsigned big-endian 16-bit value, for example FF FE gives 65534; callers that cast to short
     * get -2.
     */
    static final int readShort(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 8) + (data[offset + 1] & 0xff);
    }

    static void updateCamera() {
        // Keeps the player between 83 and 116 pixels below the top of the view.
        if (cameraLeadY < 83) {
            cameraLeadY = 83;
        } else if (cameraLeadY > 116) {
            cameraLeadY = 116;
        }

        // Offsets that would put the player at x 64 of the view and cameraLeadY from its top. For
        // example, the player at x 300 with cameraX 200 gives 36, so cameraX becomes 236 before
        // clamping.
        int offsetX = (player.posX >> 8) - (cameraX + 0x40);
        int offsetY = (player.posY >> 8) - (cameraY + cameraLeadY);

        // the camera only moves up unless the whole map is being redrawn
        if (!GameWorld.drawWholeMap && (offsetY > 0)) {
            offsetY = 0;
        }

        // Clamping afterward keeps the view inside the map edges computed by loadMap.
        GameWorld.cameraX += offsetX;
        GameWorld.cameraY += offsetY;

        if (GameWorld.cameraX < 0) {
            GameWorld.cameraX = 0;
        } else if (GameWorld.cameraX > GameWorld.maxCameraX) {
            GameWorld.cameraX = GameWorld.maxCameraX;
        }

        if (GameWorld.cameraY < 0) {
            GameWorld.cameraY = 0;
        } else if (GameWorld.cameraY > GameWorld.maxCameraY) {
            GameWorld.cameraY = GameWorld.maxCameraY;
        }

    }

    // Updates the 160x160 tile ring buffer and copies the visible 128x133 view, which may wrap at its edges
    protected static void drawTiles() {
        // Tile spans in map coordinates, inclusive on both ends.
        int tilesLeft = GameWorld.cameraX >> 4;
        int tilesTop = GameWorld.cameraY >> 4;
        int tilesRight = (GameWorld.cameraX + 128) >> 4;
        int tilesBottom = (GameWorld.cameraY + 133) >> 4;

        // A full redraw fills every visible tile; otherwise only the newly exposed column or row
        // strip is drawn, one side per axis. For example, cameraX moving from 100 to 116 shifts
        // the span from 6..14 to 7..15, so only column 15 is drawn.
        if (GameWorld.drawWholeMap) {
            drawBackTileBuffer(tilesLeft, tilesTop, tilesRight, tilesBottom);
            // lastLeftColumn and lastRightColumn keep the drawn column span, and lastTopRow and
            // lastBottomRow keep the drawn row span. The next frame compares against these to find
            // which edge was exposed.
            lastLeftColumn = tilesLeft;
            lastRightColumn = tilesRight;
            lastTopRow = tilesTop;
            lastBottomRow = tilesBottom;
            GameWorld.drawWholeMap = false;
        } else {
            if ((tilesLeft != lastLeftColumn) || (tilesRight != lastRightColumn)) {
                if (tilesRight > lastRightColumn) {
                    drawBackTileBuffer(lastRightColumn + 1, tilesTop, tilesRight, tilesBottom);
                } else if (tilesLeft < lastLeftColumn) {
                    drawBackTileBuffer(tilesLeft, tilesTop, lastLeftColumn - 1, tilesBottom);
                }

                lastLeftColumn = tilesLeft;
                lastRightColumn  = tilesRight;
            }

            if ((tilesTop != lastTopRow) || (tilesBottom != lastBottomRow)) {
                if (tilesBottom > lastBottomRow) {
                    drawBackTileBuffer(tilesLeft, lastBottomRow + 1, tilesRight, tilesBottom);
                } else if (tilesTop < lastTopRow) {
                    drawBackTileBuffer(tilesLeft, tilesTop, tilesRight, lastTopRow - 1);
                }

                lastTopRow = tilesTop;
                lastBottomRow  = tilesBottom;
            }
        }

        // Switches to ring-buffer pixel coordinates. Because the view (128x133) is smaller than
        // 160, an end value smaller than the start means the view wraps on that axis.
        tilesLeft = cameraX % 160;
        tilesTop  = cameraY % 160;
        tilesRight = (cameraX + 128) % 160;
        tilesBottom = (cameraY + 133) % 160;
        boolean horizontalFits = tilesLeft < tilesRight;
        boolean verticalFits = tilesTop < tilesBottom;

        // Copies one, two or four rectangles. For example, cameraX 100 gives 100 and 68, so x
        // 100..159 lands at 0 and x 0..67 lands at 60, filling 128 pixels.
        if (horizontalFits && verticalFits) {
            drawBackBuffer(tilesLeft, tilesTop, 128, 133, 0, 0);
        } else if (verticalFits) {
            int leftWidth = 160 - tilesLeft;
            drawBackBuffer(tilesLeft, tilesTop, leftWidth, 133, 0, 0);
            drawBackBuffer(0, tilesTop, tilesRight, 133, leftWidth, 0);
        } else if (horizontalFits) {
            int topHeight = 160 - tilesTop;
            drawBackBuffer(tilesLeft, tilesTop, 128, topHeight, 0, 0);
            drawBackBuffer(tilesLeft, 0, 128, tilesBottom, 0, topHeight);
        } else {
            int leftWidth = 160 - tilesLeft;
            int topHeight = 160 - tilesTop;
            drawBackBuffer(tilesLeft, tilesTop, leftWidth, topHeight, 0, 0);
            drawBackBuffer(0, tilesTop, tilesRight, topHeight, leftWidth, 0);
            drawBackBuffer(tilesLeft, 0, leftWidth, tilesBottom, 0, topHeight);
            drawBackBuffer(0, 0, tilesRight, tilesBottom, leftWidth, topHeight);
        }

    }

    private static void drawBackTileBuffer(int left, int top, int right, int bottom) {
        int row = top;

        while (true) {
            if (row <= bottom) {
                int column = left;

                while (true) {
                    if (column <= right) {
                        // Map indices wrap by mapWidth and mapHeight, and buffer cells by 10,
                        // which matches the 160-pixel ring.
                        short tile = mapTiles[(row % mapHeight) * mapWidth + column % mapWidth];
                        int destX = (column % 10) << 4;
                        int destY = (row % 10) << 4;
                        int tileIndex = tile & 255;
                        int flipX = (tile & 16384) != 0 ? 1 : 0;
                        int flipY = (tile & 32768) != 0 ? 1 : 0;
                        byte transform;

                        // Mirror plus a 180° rotation is a vertical flip, and a 180° rotation
                        // is both flips.
                        if ((flipX == 0) && (flipY == 0)) {
                            transform = Sprite.TRANS_NONE;
                        } else if ((flipX != 0) && (flipY == 0)) {
                            transform = Sprite.TRANS_MIRROR;
                        } else if ((flipX == 0) && (flipY != 0)) {
                            transform = Sprite.TRANS_MIRROR_ROT180;
                        } else {
                            transform = Sprite.TRANS_ROT180;
                        }

                        // Finds the tile in the tileset grid. For example, index 23 with 8 tiles
                        // per row is at (112, 32).
                        int srcX = (tileIndex % tilesPerRow) << 4;
                        int srcY = (tileIndex / tilesPerRow) << 4;
                        bufferGraphics.setClip(destX, destY, 16, 16);

                        // Unflipped tiles are drawn as the whole tileset shifted and clipped to
                        // the 16x16 cell; flipped ones use drawRegion with the transform.
                        if (transform == Sprite.TRANS_NONE) {
                            bufferGraphics.drawImage(tileImage, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            bufferGraphics.drawRegion(tileImage, srcX, srcY, 16, 16, transform, destX, destY, Graphics.TOP | Graphics.LEFT);
                        }

                        ++column;
                        continue;
                    }

                    ++row;
                    break;
                }

                continue;
            }

            return;
        }
    }

    private static void drawBackBuffer(int srcX, int srcY, int width, int height, int destX, int destY) {
        // Clips to the destination rectangle and offsets the buffer so (srcX, srcY) lands at
        // (destX, destY); nothing is drawn without a current Graphics.
        if (Engine.currentGraphics != null) {
            Engine.currentGraphics.setClip(destX, destY, width, height);
            Engine.currentGraphics.drawImage(buffer, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
        }

    }

    // Returns the tile's type bits, or -1 if the tile has none
    public static int getTileType(int tileIndex) {
        int type = -1;

        // Indices outside the map return -1. For example, entry 0x2300 has bit 13 set and gives
        // type 3.
        if ((tileIndex >= 0) && (tileIndex < GameWorld.mapTiles.length) && ((GameWorld.mapTiles[tileIndex] & 8192) != 0)) {
            type = (GameWorld.mapTiles[tileIndex] & 7936) >> 8;
        }

        return type;
    }

}
