/*
 * Runs the game world each frame. It spawns enemies and pickups on a timer, turns map objects into
 * actors as they scroll into view, then updates, compacts, sorts and collides the shared actors
 * array, and draws the tile map, HUD, status panel and messages. All state is static and shared
 * with MainCanvas, Player, Actor and Resources; actor positions are 8.8 fixed point (shift right
 * by 8 for pixels) and the map is built from 16-pixel tiles. Level loading is split between
 * enterState and resumeState by MainCanvas.state: level bytes are read into mapData first, then
 * parsed into objects and the tile map, then images are loaded. advanceState and advanceSimple
 * choose nextStage, nextLevel swaps in that map, and score, timer, extra lives, achievements and
 * medals are tracked here, the last two stored as records through Resources.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
    public static boolean forceEnemy;
    /**
     * Filled by loadSpritesFile in file order; entry 36 or 37 becomes hudSprite depending on
     * MainCanvas.skin.
     */
    public static Sprite[] sprites;
    /**
     * Holds 41 slots named by imageNames; loadImages loads or frees each slot to match the current
     * level.
     */
    public static Image[] mapImages;
    /**
     * Raw level bytes: a big-endian object count followed by variable-length object records. In
     * each record's flag byte (offset 4), flag 4 marks the object as already spawned and flag 8
     * lets it become an actor.
     */
    public static byte[] mapData;
    public static int objectCount;
    /**
     * Four bounds per object, read from record bytes 10..17; isObjectVisible compares the camera
     * against entries 0, 2 and 3.
     */
    public static short[][] objectBounds;
    /**
     * Start of each object record inside mapData, stored as short, so an offset above 32767 would
     * wrap negative.
     */
    public static short[] objectOffsets;
    public static Player player;
    public static boolean altMode;
    public static boolean specialStage;
    public static boolean branchChosen;
    public static boolean bonusAvailable = true;
    public static int messageTimer;
    public static int[] auxTable;
    /**
     * Fixed pool of 50 actors. After updateFrame, slots 0..activeCount-1 hold the live actors in
     * sortKey order, and slots from actorCount on can be overwritten by new loads.
     */
    public static Actor[] actors;
    /**
     * Scratch arrays that updateFrame uses to split the pool into live and dead actors before
     * copying both back.
     */
    public static Actor[] activeBuffer = new Actor[50];
    public static Actor[] inactiveBuffer = new Actor[50];
    /**
     * activeCount and actorCount are equal after each updateFrame; loads during the next frame
     * raise only actorCount.
     */
    public static int activeCount;
    public static int actorCount;
    public static int nextStage;
    public static int stageShiftX;
    public static int stageShiftY;
    public static boolean secondarySpawn;
    public static int messageId;
    public static int aimX;
    public static int aimY;
    /**
     * Actor type codes picked by spawnChoice; spawnEnemies indexes entries 0..5.
     */
    public static final int[] enemyTypes = new int[]{0, 5, 12, 17, 20, 23, 30, 16};
    /**
     * Frames between spawn attempts: 80 minus difficulty, or 70 minus difficulty in altMode, so 40
     * (or 30) once difficulty reaches its cap of 40.
     */
    public static int spawnInterval;
    public static int spawnChoice;
    public static boolean powerUpEnabled;
    public static int difficulty;
    /**
     * spawnEnemies forces a bonus when normalSpawns / bonusSpawns exceeds 8; bonusSpawns starts at
     * 1 and the division is guarded by a nonzero check.
     */
    public static int normalSpawns;
    public static int bonusSpawns = 1;
    public static final int[] flyerTypes = new int[]{0, 1};
    public static boolean specialSpawnAvailable = true;
    public static boolean powerUpAvailable = true;
    public static int rareEnemyCount;
    public static int bonusActorCount;
    private static Sprite hudSprite;
    private static int iconFrame = 3;
    private static int lastFrameCode = 2;
    private static boolean iconIdle = true;
    public static boolean reloadHudSprite;
    private static int iconTimer;
    private static int iconAnimFrame;
    private static TextLabel scoreLabel = new TextLabel("0");
    private static TextLabel timerLabel = new TextLabel("999");
    public static TextLabel bombsLabel;
    public static TextLabel livesLabel;
    /**
     * currentTime and lastTick are millisecond stamps; drawHud lowers timeLeft by one for each gap
     * of more than 240 ms between them.
     */
    public static long currentTime = System.currentTimeMillis();
    public static long lastTick = System.currentTimeMillis();
    public static long timeLeft = 999L;
    public static boolean timerRunning;
    public static boolean timerPaused;
    public static boolean timerNotified;
    public static int currentLevel;
    /**
     * -1 means no level is pending; resetStateIndices sets 0 or 23, and resumeState copies it into
     * currentLevel.
     */
    public static int pendingLevel = -1;
    public static byte[] overlayPixels;
    public static byte[] overlayPalette;
    public static int overlayVariant;
    public static String[] imageNames;
    /**
     * tableEntries and tableOffsets hold the end-offset table read by openTable; closeTable
     * releases the offsets.
     */
    public static int tableEntries;
    public static byte[] tableOffsets;
    public static int cameraX;
    public static int cameraY;
    public static int maxCameraX;
    public static int maxCameraY;
    /**
     * Vertical screen position where the camera keeps the player; updateCamera clamps it to
     * 107..167.
     */
    public static int cameraOffsetY;
    /**
     * Makes drawVisibleTiles repaint every visible tile, and lets updateCamera move the camera
     * down as well as up.
     */
    public static boolean redrawAll;
    public static int tilesetIndex;
    public static Image tileset;
    public static int mapWidth;
    public static int mapHeight;
    private static int tilesPerRow;
    /**
     * Holds mapWidth*mapHeight entries row by row: the low byte is the tile id and the higher bits
     * are flags read by drawTiles and getTileType.
     */
    public static short[] tileMap;
    /**
     * Tile rectangle, in map tile coordinates, that backBuffer currently holds.
     */
    private static int drawnLeft;
    private static int drawnTop;
    private static int drawnRight;
    private static int drawnBottom;
    /**
     * A 208x208 ring buffer of 13x13 tiles, created once by ensureBackBuffer.
     */
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int score;
    /**
     * Score value last turned into scoreLabel; drawHud rebuilds the label only when score differs
     * from it.
     */
    public static int shownScore;
    /**
     * updateScoreFreeze keeps scoreFrozen set for up to 48 frames counted from freezeStartFrame.
     */
    public static int freezeStartFrame;
    public static int freezeFrame;
    public static boolean scoreFrozen;
    /**
     * climbBaseY is the pixel height of the last climb award; climbY is the player's current pixel
     * height.
     */
    public static int climbBaseY;
    public static int climbY;
    public static boolean resetClimb = true;
    public static int livesAwarded;
    /**
     * Points needed for each extra life.
     */
    public static int lifeScoreStep = 10000;
    /**
     * Flags (0 or 1) for five achievements, stored as record 3.
     */
    public static int[] achievements = new int[5];
    public static int levelsPlayed;
    public static int scoreEvents;
    public static int specialCount;
    public static int itemFlags;
    public static int achievementBits;
    public static int shownAchievementBits;
    /**
     * Flags (0 or 1) for each medal, stored as record 4; medalScores gives each medal's score
     * threshold.
     */
    public static byte[] medals = new byte[3];
    public static boolean medalEarned;
    public static boolean medalBonus;
    public static int lastMedal;
    public static boolean medalPending;
    public static int medalBits;
    public static int[] medalScores = new int[]{10000, 15000, 25000};
    public static int[] medalIds = new int[]{0, 1, 2};
    /**
     * previousStage and currentStage drive the routing in advanceState.
     */
    public static int previousStage = 1;
    public static int currentStage = 1;
    public static int currentVariant;
    public static int nextVariant;
    /**
     * Count of hub choices made, read by isFinalTurn.
     */
    public static int turnCount;
    static {
        System.currentTimeMillis();
    }

    /**
     * Runs one world step in a fixed order: spawn, activate map objects, update the live actors,
     * compact the pool, sort, then collide. A player in state 8 or 9 switches spawning to
     * spawnFlyers.
     */
    public static final void updateFrame() {
        if (player.stateId == 8 || player.stateId == 9) {
            secondarySpawn = true;
        } else {
            secondarySpawn = false;
        }
        if (!secondarySpawn) {
            spawnEnemies(MainCanvas.state);
        } else {
            spawnFlyers(MainCanvas.state);
        }
        // Re-armed after the spawn pass, so the next spawnEnemies call may place a power-up again.
        powerUpAvailable = true;
        for (int i = 0; i < objectCount; i++) {
            // objects come alive once they scroll into view
            if ((mapData[objectOffsets[i] + 4] & 4) == 0 && isObjectVisible(cameraX, cameraY, i)) {
                // Only records with flag 8 become actors, and only while a free slot remains.
                // Setting flag 4 afterwards stops the same object loading twice; an object skipped
                // because the pool is full stays unflagged and is retried next frame.
                if ((mapData[objectOffsets[i] + 4] & 8) != 0 && actorCount < 50) {
                    actors[actorCount++].load(mapData, objectOffsets[i]);
                    mapData[objectOffsets[i] + 4] = ((byte) (mapData[objectOffsets[i] + 4] | 4));
                }
            }
        }
        int i;
        // Only the first activeCount actors are updated. Actors loaded above sit at actorCount and
        // later, so their first update comes on the next frame.
        for (i = 0; i < activeCount; ++i) {
            actors[i].update();
        }
        int active = 0;
        int inactive = 0;
        // Splits the pool into live and dead while keeping each group's order. A live actor that
        // tryKill marks dead here is still placed with the live group this frame, and only moves
        // to the dead group on the next pass.
        for (i = 0; i < actorCount; ++i) {
            if (actors[i].alive) {
                if (actors[i].hasEvent && !actors[i].hasFlag(0) && actors[i].dying && actors[i].canBeCollected()) {
                    if (actors[i].tryKill()) {
                        actors[i].dying = false;
                        actors[i].alive = false;
                    }
                    actors[i].hasEvent = false;
                }
                activeBuffer[active++] = actors[i];
            } else {
                if (actors[i].hasEvent && actors[i].canBeCollected() && actors[i].dying) {
                    actors[i].dying = false;
                    actors[i].tryKill();
                    actors[i].hasEvent = false;
                }
                // Each dead actor reaches this branch once: after compaction it lies past
                // actorCount and is skipped until a load reuses its slot.
                actors[i].lateUpdate();
                inactiveBuffer[inactive++] = actors[i];
            }
        }
        System.arraycopy(activeBuffer, 0, actors, 0, active);
        System.arraycopy(inactiveBuffer, 0, actors, active, inactive);
        // Setting actorCount to the live count turns dead slots into free ones for the load above.
        // Example: 10 actors with 3 dead leave 7 live actors in slots 0..6 and the dead ones in
        // 7..9, and the next load overwrites slot 7.
        activeCount = active;
        actorCount = active;
        if (activeCount + 10 > 50) {
            new StringBuffer().append("Current Active Actor Number is ").append(activeCount).toString();
        }
        // Leaves slots 0..activeCount-1 in ascending sortKey order; resolveCollisions then scans
        // them in that order.
        sortActorsByY(0, activeCount - 1, actors);
        resolveCollisions();
    }

    /**
     * Adjusts to the camera only the actors that are visible and flagged needsCamera. It then
     * draws the aim line while player.action is positive, and any timed message.
     */
    public static final void renderActors() {
        for (int i = 0; i < activeCount; ++i) {
            if (actors[i].isVisible() && actors[i].needsCamera) {
                actors[i].adjustToCamera(cameraX, cameraY);
            }
        }
        if (player.action > 0) {
            drawAimLine();
        }
        drawMessage();
    }

    /**
     * The message stays for the next 32 drawMessage calls.
     */
    public static final void showMessage(int id) {
        messageId = id;
        messageTimer = 32;
    }

    /**
     * Counts down by one per call and draws string messageId at (88, 106) while the timer is
     * positive.
     */
    public static final void drawMessage() {
        if (messageTimer > 0) {
            --messageTimer;
            MainCanvas.labels[0].draw(MainCanvas.graphics, 88, 106, Resources.getString(messageId), 3);
        }
    }

    /**
     * Draws a four-pixel-wide vertical beam from the aim point up to screen y 0. The aim point is
     * converted to screen pixels by dropping the 8 fraction bits and subtracting the camera.
     * Actions 29 and 27 draw nothing. The two inner lines use the first color; the outer two
     * switch to the second color when either low bit of player.action is set, and otherwise keep
     * the first.
     */
    public static final void drawAimLine() {
        if (player.action == 29 || player.action == 27) {
            return;
        }
        int startX = (aimX >> 8) - cameraX;
        int startY = (aimY >> 8) - cameraY;
        MainCanvas.graphics.setColor(16316413);
        MainCanvas.graphics.drawLine(startX - 1, startY, startX - 1, 0);
        MainCanvas.graphics.drawLine(startX, startY, startX, 0);
        if ((player.action & 3) != 0) {
            MainCanvas.graphics.setColor(565240);
        }
        MainCanvas.graphics.drawLine(startX - 2, startY, startX - 2, 0);
        MainCanvas.graphics.drawLine(startX + 1, startY, startX + 1, 0);
    }

    /**
     * Tests each unordered pair of live collidable actors once, because j starts at i+1. For an
     * overlapping pair the steps run in this order: hits both ways with last argument 0, bounce
     * both ways, one separate call from the lower-index actor, then hits both ways with last
     * argument 1.
     */
    public static final void resolveCollisions() {
        for (int i = 0; i < activeCount - 1; ++i) {
            if (actors[i].isCollidable()) {
                for (int j = i + 1; j < activeCount; ++j) {
                    if (actors[j].isCollidable() && actors[i].overlaps(actors[j])) {
                        actors[i].applyHit(actors[j], 4, 0);
                        actors[j].applyHit(actors[i], 4, 0);
                        actors[i].bounceOff(actors[j]);
                        actors[j].bounceOff(actors[i]);
                        actors[i].separate(actors[j]);
                        actors[i].applyHit(actors[j], 4, 1);
                        actors[j].applyHit(actors[i], 4, 1);
                    }
                }
            }
        }
    }

    /**
     * Raises difficulty in steps of 10 up to 40, which shortens spawnInterval to at least 40
     * frames (30 in altMode).
     */
    public static final void increaseDifficulty() {
        difficulty += 10;
        if (difficulty > 40) {
            difficulty = 40;
        }
    }

    /**
     * Acts once every spawnInterval frames, and never while Actor.frozen is set or the player has
     * zero health. A roll of 0..139 is bucketed into spawnChoice 0..10, then overrides apply in
     * order: altMode reroll, the bonus ratio rule, the skin-1 medal bonus, one bonus per re-arm in
     * altMode, the altMode power-up reroll, and last forceEnemy. Example: a roll of 90 with no
     * bonus actor alive gives choice 7 and raises bonusSpawns, then spawns a kind 14 actor (15 in
     * altMode) with subKind 3.
     */
    public static final void spawnEnemies(int frame) {
        if (altMode) {
            spawnInterval = 70 - difficulty;
        } else {
            spawnInterval = 80 - difficulty;
        }
        if (Actor.frozen || player.health == 0) {
            return;
        }
        // Counts from frame+1. Example: with difficulty 10 outside altMode the interval is 70, so
        // spawns happen at frames 69, 139, 209 and so on.
        if (((frame + 1) % spawnInterval) != 0) {
            return;
        }
        if (altMode) {
            spawnChoice = randomBelow(140);
        } else {
            spawnChoice = randomBelow(140);
        }
        // Bucket sizes out of 140 are 15, 5, 10, 15, 15, 15, 10, 15, 10, 20 and 10 for choices 0
        // to 10. Choice 1 needs rareEnemyCount of 0 or less and choice 6 needs powerUpEnabled, and
        // each falls back to 0 without it; choice 7 falls back to 2 while a bonus actor exists.
        if (spawnChoice < 15) {
            spawnChoice = 0;
            normalSpawns++;
        } else if (spawnChoice < 20) {
            if (rareEnemyCount <= 0 && player.health != 0) {
                spawnChoice = 1;
            } else {
                spawnChoice = 0;
            }
            normalSpawns++;
        } else if (spawnChoice < 30) {
            spawnChoice = 2;
            normalSpawns++;
        } else if (spawnChoice < 45) {
            spawnChoice = 3;
            normalSpawns++;
        } else if (spawnChoice < 60) {
            spawnChoice = 4;
            normalSpawns++;
        } else if (spawnChoice < 75) {
            spawnChoice = 5;
            normalSpawns++;
        } else if (spawnChoice < 85) {
            if (powerUpEnabled) {
                spawnChoice = 6;
            } else {
                spawnChoice = 0;
            }
            normalSpawns++;
        } else if (spawnChoice < 100) {
            if (bonusActorCount <= 0 && player.health != 0) {
                spawnChoice = 7;
                bonusSpawns++;
            } else {
                spawnChoice = 2;
                normalSpawns++;
            }
        } else if (spawnChoice < 110) {
            spawnChoice = 8;
            normalSpawns++;
        } else if (spawnChoice < 130) {
            spawnChoice = 9;
            normalSpawns++;
        } else if (spawnChoice < 140) {
            spawnChoice = 10;
            normalSpawns++;
        }
        // In altMode, choices 8..10 are rerolled to 0..6; a 6 from this reroll is rerolled again
        // below.
        if (altMode && (spawnChoice == 9 || spawnChoice == 10 || spawnChoice == 8)) {
            spawnChoice = randomBelow(7);
        }
        int skip = 0;
        // force a bonus once too many ordinary spawns happened in a row
        if (spawnChoice != 7 && bonusSpawns != 0) {
            // Example: normalSpawns 18 and bonusSpawns 2 give 9, which exceeds 8, so a bonus is
            // forced and bonusSpawns becomes 3, bringing the ratio back to 6.
            if ((normalSpawns / bonusSpawns) > 8 && player.health != 0) {
                spawnChoice = 7;
                bonusSpawns++;
            }
        }
        if (MainCanvas.skin == 1 && spawnChoice != 7) {
            if (medalBonus && player.health != 0) {
                spawnChoice = 7;
            }
        }
        // In altMode a bonus goes through only when bonusAvailable is set; the flag is then
        // cleared and later bonuses become choice 0..4 until it is re-armed.
        if (spawnChoice == 7 && altMode) {
            if (bonusAvailable) {
                bonusAvailable = false;
            } else {
                spawnChoice = randomBelow(5);
            }
        }
        if (altMode && spawnChoice == 6) {
            spawnChoice = randomBelow(5);
        }
        // forceEnemy overrides every earlier rule and is cleared once used.
        if (forceEnemy) {
            spawnChoice = 6;
            forceEnemy = false;
        }
        // No new bonus is spawned, and nothing else replaces it, while any kind 14 or 15 actor
        // with subKind 3, 5, 6, 7 or 9 occupies one of the first actorCount slots.
        if (spawnChoice == 7) {
            boolean valid = true;
            int k = 0;
            while (k < actorCount) {
                if ((actors[k].kind == 15 || actors[k].kind == 14) && (actors[k].subKind == 3 || actors[k].subKind == 5 || actors[k].subKind == 6 || actors[k].subKind == 7 || actors[k].subKind == 9)) {
                    valid = false;
                }
                ++k;
            }
            if (!valid) {
                return;
            }
        }
        // Choices 0..5 are mapped through enemyTypes and spawned as kind 6 in altMode, kind 7
        // otherwise.
        if (spawnChoice < 6) {
            if (altMode) {
                player.spawnActor(6, enemyTypes[spawnChoice], 0);
                return;
            }
            player.spawnActor(7, enemyTypes[spawnChoice], 0);
            return;
        }
        // Places at most one power-up per call: the flag is cleared here and only updateFrame sets
        // it again, after the spawn pass.
        if (spawnChoice == 6) {
            Actor powerUp = null;
            if (powerUpAvailable) {
                powerUpAvailable = false;
                if (altMode) {
                    powerUp = player.spawnActor(30, 0, 0);
                } else {
                    powerUp = player.spawnActor(31, 0, 0);
                }
                powerUp.spriteId = 21;
                powerUp.animFrame = 20;
            }
            return;
        }
        if (spawnChoice == 7) {
            Actor bonus = null;
            if (altMode) {
                bonus = player.spawnActor(15, 3, 0);
            } else {
                bonus = player.spawnActor(14, 3, 0);
            }
            bonus.spriteId = 14;
            return;
        }
        if (spawnChoice == 8) {
            if (altMode) {
                return;
            }
            player.spawnActor(7, 27, 0);
            return;
        }
        if (spawnChoice == 9) {
            if (altMode) {
                return;
            }
            player.spawnActor(7, 34, 0);
            return;
        }
        if (spawnChoice == 10) {
            if (altMode) {
                return;
            }
            player.spawnActor(7, 54, 0);
        }
    }

    /**
     * Uses the same interval and guards as spawnEnemies, but acts when frame itself is a multiple
     * of spawnInterval. In altMode the roll is 0..99, so only flyerTypes 0 and 1 appear. Otherwise
     * 0..199 gives four buckets of 50: bucket 2 is a one-time special actor re-armed by
     * resetCounters, and bucket 3 spawns kind 11 with type 5.
     */
    public static final void spawnFlyers(int frame) {
        if (altMode) {
            spawnInterval = 70 - difficulty;
        } else {
            spawnInterval = 80 - difficulty;
        }
        if (Actor.frozen || player.health == 0) {
            return;
        }
        if ((frame % spawnInterval) != 0) {
            return;
        }
        int rand = 0;
        if (altMode) {
            rand = randomBelow(100);
        } else {
            rand = randomBelow(200);
        }
        if (rand < 50) {
            rand = 0;
        } else if (rand < 100) {
            rand = 1;
        } else if (rand < 150) {
            rand = 2;
        } else if (rand < 200) {
            rand = 3;
        }
        // Buckets 0 and 1 pick flyerTypes entries, spawned as kind 10 in altMode and kind 11
        // otherwise.
        switch (rand) {
            case 0:
            case 1:
                if (altMode) {
                    player.spawnActor(10, flyerTypes[rand], 0);
                    return;
                }
                player.spawnActor(11, flyerTypes[rand], 0);
                return;
            case 2:
                if (altMode) {
                    return;
                }
                if (specialSpawnAvailable) {
                    specialSpawnAvailable = false;
                    Actor redBonus = null;
                    redBonus = player.spawnActor(11, 29, 0);
                    redBonus.spriteId = 11;
                    return;
                }
                return;
            case 3:
                if (altMode) {
                    return;
                }
                player.spawnActor(11, 5, 0);
                return;
            default:
                return;
        }
    }

    /**
     * Shifts drawing down 22 pixels and widens the clip upward so the top bar can sit at negative
     * y. hudSprite is picked on first use, or again when reloadHudSprite is set. timeLeft only
     * counts down while this runs: one step per call once more than 240 ms have passed since
     * lastTick, skipped while player.powerMode is 1, and timerRunning is cleared on the tick after
     * it reaches 0. Counting down from 999 therefore takes at least about four minutes.
     */
    public static final void drawHud() {
        MainCanvas.graphics.translate(0, 22);
        MainCanvas.graphics.setClip(0, -22, 176, 342);
        if (hudSprite == null || reloadHudSprite) {
            if (MainCanvas.skin == 1) {
                hudSprite = sprites[36];
            } else {
                hudSprite = sprites[37];
            }
            reloadHudSprite = false;
        }
        hudSprite.paint(0, 88, 0, 36, false, false, true);
        // While frozen, string 103 replaces the score.
        if (!scoreFrozen) {
            if (shownScore != score) {
                scoreLabel = new TextLabel(new StringBuffer().append(score).append("").toString());
                shownScore = score;
            }
            MainCanvas.labels[0].draw(MainCanvas.graphics, 5, -19, scoreLabel, 20);
        } else {
            MainCanvas.labels[0].draw(MainCanvas.graphics, 5, -19, Resources.getString(103), 20);
        }
        MainCanvas.labels[0].draw(MainCanvas.graphics, 171, -19, Resources.getString(84), 24);
        if (timerRunning) {
            currentTime = System.currentTimeMillis();
            if ((currentTime - lastTick) > 240L) {
                lastTick = currentTime;
                if (timeLeft > 0L) {
                    if (player.powerMode != 1) {
                        --timeLeft;
                    }
                } else {
                    timerRunning = false;
                }
            }
        }
        timerLabel = new TextLabel(new StringBuffer().append(timeLeft).append("").toString());
        MainCanvas.labels[0].draw(MainCanvas.graphics, 88, -19, timerLabel, 17);
    }

    /**
     * Shows a "changed" icon when player.frameCode changes. If it changes while the icon is idle,
     * frameCode + 3 is shown until iconTimer reaches 20, then the plain code returns. Example:
     * frameCode going from 2 to 1 gives iconFrame 4, which is remapped to sprite frame 8 and held
     * for 20 calls.
     */
    public static final void drawStatusPanel() {
        if (lastFrameCode == player.frameCode && iconIdle) {
            iconFrame = player.frameCode;
        } else if (lastFrameCode != player.frameCode && iconIdle) {
            iconFrame = player.frameCode + 3;
            lastFrameCode = player.frameCode;
            iconIdle = false;
        } else if (lastFrameCode == player.frameCode && !iconIdle) {
            iconFrame = player.frameCode + 3;
        } else {
            iconFrame = player.frameCode;
        }
        // Maps icon codes to sprite frames: 1 to 3, 2 to 2, 3 to 1, 4 to 8, 5 to 7, 6 to 6, and
        // any other code to 1.
        switch (iconFrame) {
            case 1:
                iconFrame = 3;
                break;
            case 2:
                iconFrame = 2;
                break;
            case 3:
                iconFrame = 1;
                break;
            case 4:
                iconFrame = 8;
                break;
            case 5:
                iconFrame = 7;
                break;
            case 6:
                iconFrame = 6;
                break;
            default:
                iconFrame = 1;
                break;
        }
        // Clips to the panel below the 191-pixel map view.
        MainCanvas.graphics.setClip(0, 191, 176, 247);
        MainCanvas.labels[0].update();
        if (hudSprite == null) {
            hudSprite = sprites[MainCanvas.skin == 1 ? 36 : 37];
        }
        Image hudImage = Resources.getImage(26);
        MainCanvas.graphics.drawImage(hudImage, 0, 191, 20);
        Image buttonImage = Resources.getImage(31);
        // Draws the four pad buttons with MIDP transforms 0, 5, 3 and 6 (none, rotate 90, 180 and
        // 270). The highlight below reuses the matching transform and position for the selected
        // item.
        MainCanvas.graphics.drawRegion(buttonImage, 0, 0, buttonImage.getWidth(), buttonImage.getHeight(), 0, 82, 214, 0);
        MainCanvas.graphics.drawRegion(buttonImage, 0, 0, buttonImage.getWidth(), buttonImage.getHeight(), 5, 118, 239, 0);
        MainCanvas.graphics.drawRegion(buttonImage, 0, 0, buttonImage.getWidth(), buttonImage.getHeight(), 3, 82, 273, 0);
        MainCanvas.graphics.drawRegion(buttonImage, 0, 0, buttonImage.getWidth(), buttonImage.getHeight(), 6, 53, 239, 0);
        Image selectImage = Resources.getImage(32);
        if (MainCanvas.itemA) {
            MainCanvas.graphics.drawRegion(selectImage, 0, 0, selectImage.getWidth(), selectImage.getHeight(), 0, 82, 214, 0);
        } else if (MainCanvas.itemB) {
            MainCanvas.graphics.drawRegion(selectImage, 0, 0, selectImage.getWidth(), selectImage.getHeight(), 3, 82, 273, 0);
        } else if (MainCanvas.itemC) {
            MainCanvas.graphics.drawRegion(selectImage, 0, 0, selectImage.getWidth(), selectImage.getHeight(), 6, 53, 239, 0);
        } else if (MainCanvas.itemD) {
            MainCanvas.graphics.drawRegion(selectImage, 0, 0, selectImage.getWidth(), selectImage.getHeight(), 5, 118, 239, 0);
        }
        if (MainCanvas.bannerTop) {
            Image bannerTopImage = Resources.getImage(24);
            MainCanvas.graphics.drawImage(bannerTopImage, 145, 267, 20);
        } else if (MainCanvas.bannerBottom) {
            Image bannerBottomImage = Resources.getImage(25);
            MainCanvas.graphics.drawImage(bannerBottomImage, 5, 265, 20);
        }
        // The bomb icon and count appear only for weapon 1 with bombs left. Weapons 2 and 3 always
        // get an icon; weapons 4, 5 and 7 get one only with skin 1.
        if (player.bombs > 0 && player.weapon == 1) {
            hudSprite.paint(4, 6, 278, 6, false, false, true);
            bombsLabel = new TextLabel(new StringBuffer().append("X").append(player.bombs).toString());
            MainCanvas.labels[0].draw(MainCanvas.graphics, 34, 280, bombsLabel, 20);
        } else if (player.weapon == 2) {
            hudSprite.paint(13, 6, 278, 6, false, false, true);
        } else if (player.weapon == 3) {
            hudSprite.paint(14, 6, 278, 6, false, false, true);
        } else if (MainCanvas.skin == 1) {
            if (player.weapon == 4) {
                hudSprite.paint(11, 6, 278, 6, false, false, true);
            } else if (player.weapon == 5) {
                hudSprite.paint(12, 6, 278, 6, false, false, true);
            } else if (player.weapon == 7) {
                hudSprite.paint(15, 6, 278, 6, false, false, true);
            }
        }
        if (!iconIdle) {
            ++iconTimer;
            iconAnimFrame = MainCanvas.state;
        }
        if (iconTimer == 20) {
            iconIdle = true;
            iconTimer = 0;
        }
        // Wraps iconAnimFrame so it stays inside the frame count of the current icon animation.
        if (iconAnimFrame > hudSprite.frameCounts[iconFrame] - 1) {
            iconAnimFrame = MainCanvas.state % hudSprite.frameCounts[iconFrame];
        }
        // The character icon shows with skin 1, and with other skins only once time has run out
        // while the player has bonusCount left; hideHud suppresses it either way.
        if (MainCanvas.skin == 1 || (timeLeft <= 0L && player.bonusCount > 0)) {
            if (!MainCanvas.hideHud) {
                if (MainCanvas.skin == 1) {
                    hudSprite.paint(iconFrame, 16, 210, 3, false, false, true);
                } else {
                    Image itemImage = Resources.getImage(27);
                    MainCanvas.graphics.drawImage(itemImage, 16, 210, 3);
                }
            }
        }
        if (MainCanvas.skin == 1) {
            hudSprite.paint(player.facingLeft ? 10 : 9, 127, 202, 6, false, false, true);
        } else {
            hudSprite.paint(player.facingLeft ? 10 : 9, 130, 204, 6, false, false, true);
        }
        if (!MainCanvas.hideHud) {
            hudSprite.paint(5, 170, 212, 10, false, false, true);
        }
        // livesLabel is set by checkExtraLife or resetLivesAwarded.
        if (timeLeft <= 0L && player.bonusCount > 0) {
            MainCanvas.labels[0].draw(MainCanvas.graphics, 36, 200, livesLabel, 20);
        }
        // Restores the full 176x320 screen clip.
        MainCanvas.graphics.setClip(0, 0, 176, 320);
    }

    /**
     * Resets both stamps so the first tick comes at least 240 ms after starting, rather than being
     * measured from an old stamp.
     */
    public static final void startTimer() {
        timerRunning = true;
        currentTime = System.currentTimeMillis();
        lastTick = System.currentTimeMillis();
    }

    /**
     * Clearing timerRunning stops drawHud from ticking; timeLeft keeps its value.
     */
    public static final void pauseTimer() {
        timerRunning = false;
        timerPaused = true;
        currentTime = System.currentTimeMillis();
        lastTick = System.currentTimeMillis();
    }

    /**
     * Stops the timer and refills it to 999.
     */
    public static final void resetTimer() {
        timerRunning = false;
        timeLeft = 999L;
        currentTime = System.currentTimeMillis();
        lastTick = System.currentTimeMillis();
    }

    /**
     * Quicksort on sortKey over arr[left..right] inclusive, with the rightmost element as pivot.
     * The left scan stops at the pivot at the latest, and the right scan is stopped by the j !=
     * left test. After the loop the pivot is swapped into slot i, its final place. Recursion depth
     * can grow with the range size, which is bounded here by the 50-actor pool.
     */
    public static final void sortActorsByY(int left, int right, Actor[] arr) {
        if (right <= left) {
            return;
        }
        int i = left-1, j = right;
        int v = arr[right].sortKey;
        while (true) {
            while (arr[++i].sortKey < v) {
                ;
            }
            while (v < arr[--j].sortKey && j != left) {
                ;
            }
            if (i >= j) {
                break;
            }
            Actor swap;
            swap = arr[i];
            arr[i] = arr[j];
            arr[j] = swap;
        }
        Actor swap = arr[i];
        arr[i] = arr[right];
        arr[right] = swap;
        sortActorsByY(left, i-1, arr);
        sortActorsByY(i+1, right, arr);
    }

    /**
     * True when the camera's top y is at or above bound 3 and the 176-pixel view overlaps x bounds
     * 0..2; nothing limits how far below the view the object lies.
     */
    private static boolean isObjectVisible(int x, int y, int i) {
        return y <= objectBounds[i][3] && x <= objectBounds[i][2] && x + 176 >= objectBounds[i][0];
    }

    /**
     * Parses mapData into objectOffsets and objectBounds and builds a new 50-slot pool. Each
     * record starts with a big-endian length and spans length + 1 bytes, so a record at offset 2
     * with length 20 puts the next one at 23. Records of type 2, 3 or 9 are flagged as spawned so
     * updateFrame skips them; the first one creates the player if none exists. The player takes
     * slot actorCount (0 after clearLevel), and each slot after it gets a new Actor carrying its
     * index.
     */
    public static final void loadLevel() {
        objectCount = readUInt16(mapData, 0);
        objectBounds = new short[objectCount][];
        objectOffsets = new short[objectCount];
        actors = new Actor[50];
        int offset = 2;
        for (int i = 0; i < objectCount; i++) {
            objectOffsets[i] = (short) offset;
            if (mapData[offset + 2] == 3 || mapData[offset + 2] == 9 || mapData[offset + 2] == 2) {
                if (player == null) {
                    player = new Player();
                    player.load(mapData, offset);
                    resetClimb = true;
                }
                mapData[offset + 4] |= 4;
            }
            objectBounds[i] = new short[4];
            objectBounds[i][0] = (short) readUInt16(mapData, offset + 10);
            objectBounds[i][1] = (short) readUInt16(mapData, offset + 12);
            objectBounds[i][2] = (short) readUInt16(mapData, offset + 14);
            objectBounds[i][3] = (short) readUInt16(mapData, offset + 16);
            offset += 1 + readUInt16(mapData, offset);
        }
        actors[actorCount++] = player;
        for (int i = actorCount; i < 50; i++) {
            actors[i] = new Actor();
            actors[i].index = i;
        }
    }

    /**
     * First half of each loading step, chosen by MainCanvas.state; any exception is caught and
     * ignored. State 7 starts a run: it loads medals and zeroes score, counters, lives and the
     * timer. States not listed run collectGarbage.
     */
    public static final void enterState() {
        try {
            switch (MainCanvas.state) {
                case 1:
                    if (MainCanvas.loader != null) MainCanvas.loader.update();
                    break;
                case 3:
                    loadSpritesFile();
                    break;
                case 5:
                    loadImages(-1);
                    break;
                case 7:
                    loadMedals();
                    medalEarned = false;
                    resetCounters();
                    medalBits = 0;
                    score = 0;
                    scoreLabel = new TextLabel(new StringBuffer().append(score).append("").toString());
                    resetLivesAwarded();
                    timerRunning = false;
                    timerPaused = true;
                    timerNotified = false;
                    break;
                case 11:
                    MainCanvas.showLoading(1);
                    break;
                default:
                    collectGarbage();
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Second half of each loading step. State 1 reads level bytes, state 3 parses them with
     * loadLevel and loadMap, and state 5 loads images using the tilesetIndex that loadMap set, so
     * these steps depend on running in the order 1, 3, 5. State 13 moves to the next level number
     * and resets score, lives and the timer.
     */
    public static final void resumeState() {
        try {
            switch (MainCanvas.state) {
                case 1:
                    ensureBackBuffer();
                    MainCanvas.loader.update();
                    ++levelsPlayed;
                    if (actors != null) {
                        // clearLevel calls resetStateIndices, so after an earlier level,
                        // pendingLevel is 0 or 23 by the time it is copied below.
                        clearLevel(true);
                    }
                    currentLevel = pendingLevel;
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
                    loadLevel();
                    loadMap(currentLevel);
                    break;
                case 5:
                    loadImages(currentLevel);
                    break;
                case 7:
                    loadOverlay();
                    break;
                case 11:
                    MainCanvas.loadAssets(MainCanvas.skin);
                    break;
                case 13:
                    MainCanvas.setLevel(currentLevel + 1);
                    pendingLevel = -1;
                    MainCanvas.loadAssets(MainCanvas.skin);
                    score = 0;
                    scoreLabel = new TextLabel(new StringBuffer().append(score).append("").toString());
                    resetLivesAwarded();
                    resetTimer();
                    scoreFrozen = false;
                    MainCanvas.setScreen(4);
                    timerPaused = true;
                    timerNotified = false;
                    break;
                default:
                    collectGarbage();
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Requests a collection, then yields up to 10 times so the collector can run, stopping early
     * once free memory reads lower than before the request.
     */
    public static final void collectGarbage() {
        long before = Runtime.getRuntime().freeMemory();
        System.gc();
        for (int j = 0; j < 10; ++j) {
            Thread.yield();
            if (Runtime.getRuntime().freeMemory() < before) return;
        }
    }

    /**
     * Drops level references and resets per-level counters and stage routing: previousStage goes
     * to 1, the stage indices come from resetStateIndices, variants and turnCount go to 0, and
     * bonusAvailable is re-armed. Passing false keeps the player, and loadLevel reuses it because
     * it only creates one when none exists. mapImages must already exist, since its slots are
     * cleared without a null check.
     */
    public static final void clearLevel(boolean clearPlayer) {
        if (actors != null) {
            for (int i = 0; i < actors.length; ++i) actors[i] = null;
            actors = null;
        }
        tileset = null;
        for (int i = 0; i < mapImages.length; ++i) mapImages[i] = null;
        if (clearPlayer) player = null;
        auxTable = null;
        tileMap = null;
        actorCount = 0;
        activeCount = 0;
        mapData = null;
        messageTimer = 0;
        powerUpEnabled = false;
        previousStage = 1;
        resetStateIndices();
        currentVariant = 0;
        nextVariant = 0;
        turnCount = 0;
        specialStage = false;
        bonusAvailable = true;
        System.gc();
    }

    /**
     * Reads resource "/a": 8 header bytes are skipped, then a big-endian sprite count, then for
     * each sprite 2 skipped bytes followed by whatever Sprite.load reads. A failure is ignored and
     * leaves sprites partly filled.
     */
    public static final void loadSpritesFile() {
        try {
            DataInputStream in = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
            in.skipBytes(8);
            int count = in.readUnsignedShort();
            sprites = new Sprite[count];
            for (int i = 0; i < count; ++i) {
                in.skipBytes(2);
                sprites[i] = new Sprite();
                sprites[i].load(in);
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * With a negative index, keeps each image whose name starts with neither "o" nor "n". For a
     * level it also drops "gs.png", plus the "n" images in altMode or the "o" images otherwise.
     * The equality test touches a slot only when it must change: load it when needed and empty,
     * free it when present and not needed. imageNames must hold at least 41 names; a shorter list
     * throws, the exception is printed, and later slots are left as they were.
     */
    public static final void loadImages(int levelIndex) {
        try {
            if (mapImages == null) mapImages = new Image[41];
            for (int i = 0; i < mapImages.length; ++i) {
                String name = imageNames[i];
                boolean needLoad = levelIndex < 0
                    ? (name.startsWith("o") || name.startsWith("n")) == false
                    : (altMode
                        ? (name.startsWith("n") || name.equals("gs.png")) == false
                        : (name.startsWith("o") || name.equals("gs.png")) == false);
                if (needLoad == (mapImages[i] == null)) {
                    if (needLoad) {
                        mapImages[i] = Image.createImage(new StringBuffer().append('/').append(name).toString());
                        collectGarbage();
                    } else {
                        mapImages[i] = null;
                        collectGarbage();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The tileset holds 16-pixel tiles, so a tileset 128 pixels wide gives tilesPerRow 8.
        if (levelIndex >= 0) {
            tileset = mapImages[tilesetIndex];
            tilesPerRow = tileset.getWidth() / 16;
        }
    }

    /**
     * In altMode, loads the raw pixel and palette bytes used for palette-swapped tiles; otherwise
     * clears both.
     */
    public static final void loadOverlay() {
        if (altMode) {
            overlayPixels = Resources.loadBytes("/oa.png");
            overlayPalette = Resources.loadBytes("/oa.pal");
        } else {
            overlayPixels = null;
            overlayPalette = null;
        }
    }

    /**
     * Rebuilds the tileset from the overlay bytes for nextVariant, stores it in the tileset slot
     * and forces a full redraw. loadOverlay must have filled the bytes first.
     */
    public static final void buildOverlayImage() {
        currentVariant = nextVariant;
        overlayVariant = nextVariant;
        mapImages[tilesetIndex] = Resources.makePaletteImage(overlayPixels, overlayPalette, overlayVariant);
        tileset = mapImages[tilesetIndex];
        redrawAll = true;
    }

    /**
     * Reads "/p" followed by the level index: 1 skipped byte, the tileset index, width and height
     * in tiles, 4 skipped bytes, then width*height signed shorts row by row. Camera limits are the
     * map size in pixels minus the 176x191 view, and the camera starts at the bottom. Example: an
     * 11x40 map gives maxCameraX 0 and maxCameraY 640 - 191 = 449.
     */
    public static final void loadMap(int levelIndex) {
        try {
            DataInputStream in = null;
            in = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/p").append(levelIndex).toString()));
            in.skipBytes(1);
            tilesetIndex = in.readUnsignedShort();
            mapWidth = in.readUnsignedShort();
            mapHeight = in.readUnsignedShort();
            in.skipBytes(4);
            int count = mapWidth * mapHeight;
            tileMap = new short[count];
            for (int i = 0; i < count; ++i) tileMap[i] = in.readShort();
            in.close();
            maxCameraX = mapWidth * 16 - 176;
            maxCameraY = mapHeight * 16 - 191;
            cameraX = 0;
            cameraY = maxCameraY;
            redrawAll = true;
        } catch (Exception e) {
        }
    }

    /**
     * Loads stage nextStage (level index nextStage - 1) while keeping the actor pool. Only records
     * of type 2 and 3 are pre-flagged as spawned here. Non-persistent actors are marked dead so
     * the next updateFrame recycles them.
     */
    public static final void nextLevel() {
        MainCanvas.setLevel(nextStage);
        int n = nextStage - 1;
        previousStage = currentStage;
        currentStage = nextStage;
        auxTable = null;
        tileMap = null;
        mapData = null;
        loadMap(n);
        loadLevelData(n);
        if (!altMode) {
            tileset = mapImages[tilesetIndex];
            tilesPerRow = tileset.getWidth() / 16;
        }
        objectCount = readUInt16(mapData, 0);
        objectBounds = new short[objectCount][];
        objectOffsets = new short[objectCount];
        int offset = 2;
        for (int i = 0; i < objectCount; i++) {
            objectOffsets[i] = (short) offset;
            if (mapData[offset + 2] == 2 || mapData[offset + 2] == 3) {
                mapData[offset + 4] |= 4;
            }
            objectBounds[i] = new short[4];
            objectBounds[i][0] = (short) readUInt16(mapData, offset + 10);
            objectBounds[i][1] = (short) readUInt16(mapData, offset + 12);
            objectBounds[i][2] = (short) readUInt16(mapData, offset + 14);
            objectBounds[i][3] = (short) readUInt16(mapData, offset + 16);
            offset += 1 + readUInt16(mapData, offset);
        }
        // carried-over actors are shifted into the new map's coordinates
        for (int i = 0; i < actorCount; ++i) {
            if (!actors[i].persistent) {
                actors[i].alive = false;
            } else {
                // Example: stageShiftY 40 with a new map 52 tiles high moves each kept actor down
                // 12 tiles, which is 192 pixels or 49152 in fixed point; stageShiftX -11 moves it
                // 176 pixels left.
                actors[i].xFixed += stageShiftX * 16 << 8;
                actors[i].yFixed += (mapHeight - stageShiftY) * 16 << 8;
            }
        }
        stageShiftY = 0;
        stageShiftX = 0;
        // loadMap set redrawAll, so this call may also move the camera down to frame the player.
        updateCamera(true);
        resetClimb = true;
    }

    /**
     * 208 pixels is 13 tiles of 16, enough for the up to 12 columns and 13 rows that the 176x191
     * view can touch.
     */
    private static void ensureBackBuffer() {
        if (backBuffer == null) {
            backBuffer = Image.createImage(208, 208);
            backGraphics = backBuffer.getGraphics();
        }
    }

    /**
     * Copies entry levelIndex of the packed "/c" resource into a new mapData array sized exactly
     * to that entry.
     */
    public static final void loadLevelData(int levelIndex) {
        try {
            DataInputStream in = openTable("/c", levelIndex);
            int length = tableLength(levelIndex);
            mapData = new byte[length];
            in.readFully(mapData, 0, length);
            closeTable(in);
        } catch (Exception e) {
        }
    }

    /**
     * Reads "/s": one unsigned byte count, then that many readUTF strings into imageNames.
     */
    public static final void loadStrings(int languageIndex) {
        try {
            DataInputStream in = new DataInputStream("/s".getClass().getResourceAsStream("/s"));
            imageNames = new String[in.readUnsignedByte()];
            for (int i = 0; i < imageNames.length; ++i) imageNames[i] = in.readUTF();
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the layout: 2 skipped bytes, a big-endian entry count, then that many 4-byte
     * big-endian end offsets, measured from the data after the table. Entry k begins where entry
     * k-1 ends, and entry 0 begins at 0. The stream is left at the start of entry levelIndex by
     * reading and discarding the bytes before it. Example: end offsets 100 and 250 with levelIndex
     * 1 skip 100 bytes.
     */
    public static final DataInputStream openTable(String path, int levelIndex) throws Exception {
        DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
        in.skipBytes(2);
        tableEntries = in.readUnsignedShort();
        tableOffsets = new byte[tableEntries * 4];
        in.readFully(tableOffsets, 0, tableEntries * 4);
        int offset = 0;
        if (levelIndex > 0) {
            offset = readInt32(tableOffsets, (levelIndex - 1) * 4);
        }
        in.readFully(new byte[offset]);
        return in;
    }

    /**
     * Returns the gap between consecutive end offsets; in the example above, 250 - 100 = 150.
     * Needs the tableOffsets that openTable filled.
     */
    public static final int tableLength(int levelIndex) {
        int offset = 0;
        if (levelIndex > 0) {
            offset = readInt32(tableOffsets, (levelIndex - 1) * 4);
        }
        return readInt32(tableOffsets, levelIndex * 4) - offset;
    }

    /**
     * Drops tableOffsets, so tableLength must be called before this, as loadLevelData does.
     */
    public static final void closeTable(DataInputStream in) throws Exception {
        in.close();
        tableOffsets = null;
    }

    /**
     * Big-endian signed 32-bit value from four bytes.
     */
    public static final int readInt32(byte[] data, int offset) {
        return ((data[offset] & 255) << 24) + ((data[offset + 1] & 255) << 16) + ((data[offset + 2] & 255) << 8) + ((data[offset + 3] & 255) << 0);
    }

    /**
     * Big-endian unsigned 16-bit value, 0..65535.
     */
    public static final int readUInt16(byte[] data, int offset) {
        return ((data[offset] & 255) << 8) + ((data[offset + 1] & 255) << 0);
    }

    /**
     * Moves the camera so the player's pixel position lands at x 88 and y cameraOffsetY in the
     * view, then clamps it to 0..max. Outside a full redraw the camera only moves up, because a
     * positive py is dropped. Example: player at y 500, cameraY 300 and offset 107 give py 93,
     * which is dropped; player at y 350 gives -57, so cameraY becomes 243.
     */
    public static final void updateCamera(boolean force) {
        if (cameraOffsetY < 107) {
            cameraOffsetY = 107;
        } else if (cameraOffsetY > 167) {
            cameraOffsetY = 167;
        }
        int px = (player.xFixed >> 8) - (cameraX + 88);
        int py = (player.yFixed >> 8) - (cameraY + cameraOffsetY);
        if (!redrawAll && py > 0) {
            py = 0;
        }
        cameraX += px;
        cameraY += py;
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > maxCameraX) {
            cameraX = maxCameraX;
        }
        if (cameraY < 0) {
            cameraY = 0;
            return;
        }
        if (cameraY > maxCameraY) {
            cameraY = maxCameraY;
        }
    }

    /**
     * Converts the view to tile ranges of 16 pixels, brings the back buffer up to date, then blits
     * it. Example: cameraX 40 gives left 2 and right 13.
     */
    public static final void drawVisibleTiles() {
        int left = cameraX >> 4;
        int top = cameraY >> 4;
        int right = cameraX + 176 >> 4;
        int bottom = cameraY + 191 >> 4;
        if (redrawAll) {
            drawTiles(left, top, right, bottom);
            drawnLeft = left;
            drawnRight = right;
            drawnTop = top;
            drawnBottom = bottom;
            redrawAll = false;
        } else {
            // only the newly exposed tile columns and rows are redrawn into the back buffer
            if (left != drawnLeft || right != drawnRight) {
                // If the camera jumped several tiles in one frame, the range from the old edge to
                // the new one covers all of them. Columns are drawn over the new rows top..bottom
                // and rows over the new left..right, so a corner block may be drawn by both passes.
                if (right > drawnRight) {
                    drawTiles(drawnRight + 1, top, right, bottom);
                } else {
                    if (left < drawnLeft) {
                        drawTiles(left, top, drawnLeft - 1, bottom);
                    }
                }
                drawnLeft = left;
                drawnRight = right;
            }

            if (top != drawnTop || bottom != drawnBottom) {
                if (bottom > drawnBottom) {
                    drawTiles(left, drawnBottom + 1, right, bottom);
                } else {
                    if (top < drawnTop) {
                        drawTiles(left, top, right, drawnTop - 1);
                    }
                }
                drawnTop = top;
                drawnBottom = bottom;
            }
        }
        // The back buffer is a 208x208 ring of 13x13 tiles, so the 176x191 view can wrap on either
        // axis and is blitted in one, two or four pieces. Example: cameraX 100 gives startX 100
        // and an end of 276 % 208 = 68. The first 108 columns come from x 100 and the other 68
        // from x 0, placed at screen x 108.
        int startX = cameraX % 208;
        int startY = cameraY % 208;
        int endX = (cameraX + 176) % 208;
        int endY = (cameraY + 191) % 208;
        boolean noWrapX = startX < endX;
        boolean noWrapY = startY < endY;
        if (noWrapX && noWrapY) {
            drawBackBuffer(startX, startY, 176, 191, 0, 0);
            return;
        }
        if (noWrapY) {
            int firstWidth = 208 - startX;
            drawBackBuffer(startX, startY, firstWidth, 191, 0, 0);
            drawBackBuffer(0, startY, endX, 191, firstWidth, 0);
            return;
        }
        if (noWrapX) {
            int firstHeight = 208 - startY;
            drawBackBuffer(startX, startY, 176, firstHeight, 0, 0);
            drawBackBuffer(startX, 0, 176, endY, 0, firstHeight);
            return;
        }
        int firstWidth = 208 - startX;
        int firstHeight = 208 - startY;
        drawBackBuffer(startX, startY, firstWidth, firstHeight, 0, 0);
        drawBackBuffer(0, startY, endX, firstHeight, firstWidth, 0);
        drawBackBuffer(startX, 0, firstWidth, endY, 0, firstHeight);
        drawBackBuffer(0, 0, endX, endY, firstWidth, firstHeight);
    }

    /**
     * Draws map tiles from tx1,ty1 to tx2,ty2 inclusive into the back buffer. Tile (tx, ty) always
     * lands at ((tx % 13)*16, (ty % 13)*16), so each map tile has a fixed buffer slot. The low 8
     * bits of a tile give its id, bit 14 mirrors it and bit 15 flips it. Untransformed tiles are
     * drawn by clipping to the slot and offsetting the whole tileset. Example: id 19 with
     * tilesPerRow 8 is column 3, row 2, source (48, 32).
     */
    public static final void drawTiles(int tx1, int ty1, int tx2, int ty2) {
        for (int ty = ty1; ty <= ty2; ty++) {
            for (int tx = tx1; tx <= tx2; tx++) {
                int index = ty % mapHeight * mapWidth + tx % mapWidth;
                short tile = tileMap[index];
                int px = tx % 13 << 4/* PIXELS_PER_TILE */;
                int py = ty % 13 << 4/* PIXELS_PER_TILE */;
                int tileId = tile & 255;
                boolean mirror = (tile & 16384) != 0;
                int transform = tileFlipBits(mirror, (tile & 32768) != 0);
                int column = tileId % tilesPerRow;
                int row = tileId / tilesPerRow;
                int sx = column << 4/* PIXELS_PER_TILE */;
                int sy = row << 4/* PIXELS_PER_TILE */;

                backGraphics.setClip(px, py, 16, 16);
                if (transform == 0) {
                    backGraphics.drawImage(tileset, px - sx, py - sy, 20);
                } else {
                    backGraphics.drawRegion(tileset, sx, sy, 16, 16, transform, px, py, 20);
                }
            }
        }
    }

    /**
     * Copies a rectangle from the back buffer to screen position (destX, destY) by clipping to the
     * destination and offsetting the whole image; does nothing when there is no screen graphics.
     */
    public static final void drawBackBuffer(int clipX, int clipY, int width, int height, int destX, int destY) {
        if (MainCanvas.graphics != null) {
            MainCanvas.graphics.setClip(destX, destY, width, height);
            MainCanvas.graphics.drawImage(backBuffer, destX - clipX, destY - clipY, 20);
        }
    }

    /**
     * Returns MIDP Sprite transform codes: 0 for none, 2 for TRANS_MIRROR, 1 for
     * TRANS_MIRROR_ROT180 (a vertical flip) and 3 for TRANS_ROT180 (both flips).
     */
    public static final int tileFlipBits(boolean flipX, boolean flipY) {
        if (!flipX && !flipY) return 0;
        if (flipX && !flipY) return 2;
        if (!flipX && flipY) return 1;
        return 3;
    }

    /**
     * Returns the 5-bit type in bits 8..12 of tile idx when bit 13 is set, and -1 otherwise or for
     * an out-of-range index. Example: 0x2300 gives 3.
     */
    public static final int getTileType(int idx) {
        int type = -1;
        if (idx >= 0 && idx < tileMap.length && (tileMap[idx] & 8192) != 0) type = (tileMap[idx] & 7936) >> 8;
        return type;
    }

    /**
     * Draws from MainCanvas.random until the value is nonnegative, so results fall in
     * 0..Integer.MAX_VALUE, and also stores it in MainCanvas.randomValue.
     */
    public static final int nextRandom() {
        MainCanvas.randomValue = MainCanvas.random.nextInt();
        while (MainCanvas.randomValue < 0) {
            MainCanvas.randomValue = MainCanvas.random.nextInt();
        }
        return MainCanvas.randomValue;
    }

    /**
     * Returns 0..max-1 by remainder, or 0 when max is 0. Example: 1234 with max 140 gives 114.
     */
    public static final int randomBelow(int max) {
        int rem = 0;
        if (max != 0) {
            int value = nextRandom();
            if (value < 0) value = -value;
            rem = value % max;
        }
        return rem;
    }

    /**
     * Returns a or b with even odds.
     */
    public static final int randomPick(int a, int b) {
        if (randomBelow(2) == 0) return a;
        return b;
    }

    /**
     * While the score is frozen, points are dropped and not counted; a negative total is raised to
     * 0.
     */
    public static final void addScore(int points) {
        if (!scoreFrozen) {
            score += points;
            scoreEvents++;
        }
        if (score < 0) score = 0;
    }

    /**
     * Uses MainCanvas.state as the frame count. A freeze lasts while at most 48 frames have passed
     * since freezeStartFrame, and ends on the first call after that. While unfrozen,
     * freezeStartFrame follows the current frame. Example: last unfrozen call at frame 100, frozen
     * after it: stays frozen through frame 148 and clears at 149.
     */
    public static final void updateScoreFreeze() {
        freezeFrame = MainCanvas.state;
        if ((freezeFrame - freezeStartFrame) <= 48 && scoreFrozen) {
            scoreFrozen = true;
        } else if ((freezeFrame - freezeStartFrame) > 0 && scoreFrozen) {
            scoreFrozen = false;
        }
        if (!scoreFrozen) freezeStartFrame = freezeFrame;
    }

    /**
     * Adds 10 points for each 35 pixels the player rises while airborne and unfrozen, writing to
     * score directly so scoreEvents is not counted. A reset puts the base 20 pixels below the
     * player, so the first award comes after rising 15. Example: the base is 520 after a reset at
     * y 500; at y 485 the gap is 35, so 10 points are added and the base moves to 485.
     */
    public static final void updateClimbScore() {
        climbY = player.yFixed >> 8;
        if (resetClimb) {
            climbBaseY = (player.yFixed >> 8) + 20;
            resetClimb = false;
        }
        if ((climbBaseY - climbY) >= 35 && !scoreFrozen && !player.onGround) {
            score += 10;
            climbBaseY = climbY;
        }
    }

    /**
     * Grants at most one life per call, once score reaches the next multiple of lifeScoreStep.
     * Example: score 25000 with none awarded gives one life now and another on the next call.
     */
    public static final void checkExtraLife() {
        if (score >= (livesAwarded + 1) * lifeScoreStep) {
            player.bonusCount++;
            livesAwarded++;
        }
        if (player.bonusCount > 0) livesLabel = new TextLabel(new StringBuffer().append("X").append(player.bonusCount).toString());
    }

    public static final void resetLivesAwarded() {
        livesAwarded = 0;
        livesLabel = new TextLabel("X0");
    }

    /**
     * Each of the five goals sets its flag and bit once: 50000 score, itemFlags exactly 63 (items
     * 1..6), more than 12 levels, 100 scoring calls, or 10 specials. Flags already stored skip the
     * check, and resetCounters zeroes the bits each run, so only newly earned goals change
     * achievementBits and trigger message 91 outside altMode.
     */
    public static final void checkAchievements() {
        if (score >= 50000 && achievements[0] != 1) {
            achievements[0] = 1;
            achievementBits |= 1;
        }
        if ((itemFlags ^ 63) == 0 && achievements[1] != 1) {
            achievements[1] = 1;
            achievementBits |= 2;
        }
        if (levelsPlayed > 12 && achievements[2] != 1) {
            achievements[2] = 1;
            achievementBits |= 4;
        }
        if (scoreEvents >= 100 && achievements[3] != 1) {
            achievements[3] = 1;
            achievementBits |= 8;
        }
        if (specialCount >= 10 && achievements[4] != 1) {
            achievements[4] = 1;
            achievementBits |= 16;
        }
        if (achievementBits != shownAchievementBits) {
            if (!altMode) {
                showMessage(91);
            }
            shownAchievementBits = achievementBits;
        }
    }

    /**
     * Record 3 holds a count byte followed by each flag as a 4-byte big-endian int;
     * loadAchievements reads it back in the same order.
     */
    public static final void saveAchievements() {
        try {
            byte[] data = null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            int len = achievements.length;
            out.writeByte(len);
            if (achievements != null) {
                for (int i = 0; i < len; ++i) {
                    out.writeInt(achievements[i]);
                }
            }
            data = bos.toByteArray();
            bos.close();
            if (data != null) {
                Resources.saveRecord(3, data);
                Resources.commitRecord(3);
            }
        } catch (Exception e) {
        }
    }

    /**
     * A missing record resets the flags and saves zeros; the stored count sets the array length.
     */
    public static final void loadAchievements() {
        try {
            byte[] data = Resources.loadRecord(3, true);
            if (data == null) {
                resetAchievements();
                return;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            achievements = new int[dis.readUnsignedByte()];
            for (int i = 0; i < achievements.length; ++i) {
                achievements[i] = dis.readInt();
            }
            bais.close();
        } catch (Exception e) {
        }
    }

    public static final void resetAchievements() {
        achievements = new int[5];
        for (int i = 0; i < 5; i++) {
            achievements[i] = 0;
        }
        saveAchievements();
    }

    /**
     * Item n sets bit n-1, so item 3 sets value 4; items 1..6 together make 63, and 0 or negative
     * values are ignored.
     */
    public static final void setItemFlag(int itemIndex) {
        int bit = itemIndex - 1;
        if (bit >= 0) {
            itemFlags = (1 << bit) | itemFlags;
        }
    }

    public static final void resetCounters() {
        levelsPlayed = 0;
        scoreEvents = 0;
        specialCount = 0;
        itemFlags = 0;
        achievementBits = 0;
        shownAchievementBits = 0;
        specialSpawnAvailable = true;
        powerUpAvailable = true;
        difficulty = 0;
    }

    /**
     * Grants each medal i once, when score reaches medalScores[i]. Several may be granted in one
     * call, and lastMedal ends as the highest. Outside altMode, message 74 is shown; in altMode
     * medalPending stays set.
     */
    public static final void checkMedals() {
        for (int i = 0; i < medalIds.length; i++) {
            if (score >= medalScores[i] && medals[i] != 1) {
                medals[i] = 1;
                medalBits |= 1 << i;
                medalEarned = true;
                medalPending = true;
                medalBonus = true;
                lastMedal = i;
            }
        }
        if (!altMode && medalPending) {
            showMessage(74);
            medalPending = false;
        }
    }

    /**
     * Medal ids 3..5 map to entries 0..2, so hasMedal(4) reads medals[1].
     */
    public static final boolean hasMedal(int medalId) {
        return medals[medalId - 3] == 1;
    }

    /**
     * Record 4 holds a count byte followed by one byte per medal.
     */
    public static final void saveMedals() {
        try {
            byte[] data = null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            int len = medals.length;
            out.writeByte(len);
            if (medals != null) {
                for (int i = 0; i < len; ++i) {
                    out.writeByte(medals[i]);
                }
            }
            data = bos.toByteArray();
            bos.close();
            if (data != null) {
                Resources.saveRecord(4, data);
                Resources.commitRecord(4);
            }
        } catch (Exception e) {
        }
    }

    public static final void loadMedals() {
        try {
            byte[] data = Resources.loadRecord(4, true);
            if (data == null) {
                resetMedals();
                return;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            medals = new byte[dis.readUnsignedByte()];
            for (int i = 0; i < medals.length; ++i) {
                medals[i] = dis.readByte();
            }
            bais.close();
        } catch (Exception e) {
        }
    }

    /**
     * Also clears medalBonus, which ends the forced bonuses for skin 1 in spawnEnemies.
     */
    public static final void resetMedals() {
        medals = new byte[3];
        for (int i = 0; i < 3; i++) {
            medals[i] = 0;
        }
        medalBits = 0;
        medalBonus = false;
        lastMedal = 0;
        saveMedals();
    }

    /**
     * True while the camera x is at most 88, half the view width.
     */
    public static final boolean isLeftSide() {
        return cameraX <= 88;
    }

    /**
     * True for turn 5 and for even turns from 8 on: 5, 8, 10, 12 and so on.
     */
    public static final boolean isFinalTurn() {
        return turnCount == 5 || (turnCount > 6 && turnCount % 2 == 0);
    }

    /**
     * Picks nextStage, nextVariant and the shifts for the next nextLevel call. Hub stages choose 2
     * when the player's pixel x is below 88 and 3 otherwise, and count a turn. Stages 2 and 3
     * route by previousStage, and a final turn overrides the variant to 4, which sets
     * specialStage. Every call sets stageShiftY to 40. Example: stage 2 reached from stage 4 gives
     * nextStage 9 with variant 2.
     */
    public static final void advanceState() {
        switch (currentStage) {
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
                if ((player.xFixed >> 8) < 88) {
                    nextStage = 2;
                } else {
                    nextStage = 3;
                }
                turnCount++;
                if (isFinalTurn()) showMessage(66);
                break;
            case 2:
                // A previousStage not listed leaves nextStage and nextVariant as they were.
                switch (previousStage) {
                    case 1:
                    case 17:
                    case 23:
                        nextStage = 4;
                        nextVariant = 5;
                        break;
                    case 4:
                        nextStage = 9;
                        nextVariant = 2;
                        break;
                    case 8:
                        nextStage = 11;
                        nextVariant = 2;
                        break;
                    case 9:
                        nextStage = randomPick(12, 15);
                        nextVariant = 0;
                        break;
                    case 10:
                        nextStage = 15;
                        nextVariant = 0;
                        break;
                    case 11:
                        if (currentVariant == 2) {
                            nextStage = 11;
                            nextVariant = 3;
                        } else {
                            nextStage = 4;
                            nextVariant = 5;
                        }
                        break;
                    case 14:
                    case 20:
                        nextStage = 11;
                        nextVariant = 3;
                        break;
                }
                if (isFinalTurn()) {
                    nextVariant = 4;
                }
                branchChosen = true;
                break;
            case 3:
                switch (previousStage) {
                    case 1:
                    case 8:
                        nextStage = 11;
                        nextVariant = 2;
                        break;
                    case 4:
                    case 9:
                        nextStage = 10;
                        nextVariant = 1;
                        break;
                    case 10:
                        nextStage = 12;
                        nextVariant = 0;
                        break;
                    case 11:
                        if (currentVariant == 3) {
                            nextStage = randomPick(18, 21);
                            nextVariant = 0;
                        } else {
                            nextStage = 10;
                            nextVariant = 1;
                        }
                        break;
                    case 14:
                    case 20:
                        nextStage = 11;
                        nextVariant = randomPick(2, 3);
                        break;
                    case 17:
                        nextStage = 4;
                        nextVariant = 1;
                        break;
                    case 23:
                        nextStage = 4;
                        nextVariant = 5;
                        break;
                }
                if (isFinalTurn()) {
                    nextVariant = 4;
                }
                branchChosen = true;
                break;
            case 5:
                nextStage = 7;
                break;
            case 6:
                nextStage = 5;
                break;
            case 7:
                if (isLeftSide()) {
                    nextStage = 6;
                } else {
                    nextStage = 8;
                    stageShiftX = -11;
                }
                break;
            case 12:
            case 18:
                showMessage(65);
                // falls through
            case 15:
            case 21:
                stageShiftX = 11;
                nextStage = currentStage + 1;
                break;
            case 13:
            case 16:
            case 19:
            case 22:
                if (isLeftSide()) {
                    nextStage = 5;
                } else {
                    stageShiftX = -11;
                    nextStage = currentStage + 1;
                }
                break;
        }
        specialStage = nextVariant == 4;
        stageShiftY = 40;
        // branchChosen is set by stages 2 and 3 and never cleared here, so once it is set each
        // call re-arms bonusAvailable.
        if (branchChosen) {
            bonusAvailable = true;
        }
    }

    /**
     * Steps through stages 24..30 in a loop; each wrap raises difficulty and levelsPlayed.
     * Example: stage 30 gives 31, which wraps to 24 and adds 10 to difficulty.
     */
    public static final void advanceSimple() {
        nextStage = currentStage + 1;
        if (nextStage >= 31) {
            nextStage = 24;
            increaseDifficulty();
            levelsPlayed++;
        }
        stageShiftX = 0;
        stageShiftY = 20;
    }

    /**
     * Stage numbers are the level index plus 1, as in nextLevel, so altMode starts at stage 1 and
     * otherwise at stage 24, the start of advanceSimple's loop.
     */
    public static final void resetStateIndices() {
        pendingLevel = altMode ? 0 : 23;
        currentStage = pendingLevel + 1;
    }
}
