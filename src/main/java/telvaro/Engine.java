/*
 * Drives a 128x160 full-screen MIDP game with one thread. run() steps a small state machine every
 * 60 ms: 0 slot setup, 1 splash, 2 initial load, 3 menus, 4 play, 5 level load, 6 save notice, 7
 * exit. It then repaints, and paint() draws whichever state is current. Key callbacks only set bit
 * flags, which run() folds once per frame into the pressed and held masks that isPressed and
 * isHeld test. Menu work goes through NodeMap, with this object registered by addActor; the public
 * callbacks enterMenu, handleAction, update and drawMenu hold the engine side of it. setState
 * switches engine states, while changeState forces state 3 and moves to a menu node; settings and
 * high scores persist through ResourceLoader records 0 and 1.
 */
package telvaro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Badge;
import unnamed.GameCanvas;
import unnamed.Platform;
import unnamed.ResourceLoader;
import unnamed.SoundPlayer;

public final class Engine extends Canvas implements Runnable, CommandListener {
    /**
     * Set at the start of every paint call so that static drawing helpers such as
     * drawLoadingScreen can reach the current frame's Graphics.
     */
    public static Graphics currentGraphics;
    public static SoundPlayer sound;
    /**
     * Set by hideNotify and cleared by showNotify. While it is true, run() skips all game logic
     * and frame pacing and only yields.
     */
    static boolean paused = false;
    /**
     * Current engine state; run() loops until it becomes 7. previousState is kept by setState so
     * that it can release menu resources when leaving state 3.
     */
    private static int state;
    private static int previousState;
    public static int lastSoundCommand = 0;
    /**
     * Settings persisted as record 0. Index 0 is 1 when sound is switched off, index 1 is 0 when
     * vibration is on, and index 2 holds the chosen slot. In state 0 the whole array is replaced
     * by the loaded record when one exists.
     */
    private static byte[] settings = new byte[3];
    /**
     * Names parallel to highScores; entries may be null until readScores or resetScores fills
     * them.
     */
    private static Badge[] highScoreNames = new Badge[6];
    /**
     * Starting table of eleven scores. readScores replaces it with an array sized from the record,
     * and resetScores with six entries.
     */
    private static int[] highScores = {20000, 18000, 16000, 14000, 12000, 10000, 8000, 6000, 4000, 2000, 1000};
    /**
     * Minimum length of one frame in run(); 60 ms allows at most about 16 frames per second.
     */
    private static int frameDelayMillis = 60;
    /**
     * Frames since the last setState. Splash timing, loading progress, blinking and arrow wobble
     * are all driven by it.
     */
    static int tick;
    private static MIDlet midlet;
    private static boolean resumeMusic;
    public static boolean gameOverEnabled;
    public static boolean gameOverPending;
    /**
     * Zero-based table row earned by a finished score, as found by findScorePosition. A value of 6
     * or more means the score did not rank; -1 means no game has been scored yet.
     */
    private static int newScorePosition;
    private static Badge enteredName;
    private static Badge nameCursor;
    private static GameCanvas moreGamesDialog;
    private static boolean gameJustStarted;
    private static Font textFont;
    private static int textColor;
    private static int textX;
    private static int maxNameLength;
    private static int lastKey;
    /**
     * The name-entry cursor is drawn only on frames where tick is a multiple of this value.
     */
    private static int cursorBlinkPeriod;
    /**
     * Multi-tap letter groups indexed by digit: index n holds the characters cycled by pressing
     * digit n, and 0 and 1 give only themselves.
     */
    private static final char[][] letterGroups = new char[][]{
    {'0'}, {'1'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'},
    {'J', 'K', 'L'}, {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'},
    {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}
    };
    private static Badge[] rankLabels = new Badge[6];
    private static Badge[] rankScores = new Badge[6];
    /**
     * heldKeys holds keys that are currently down. pressedThisFrame and releasedThisFrame collect
     * events between frames, and pressedKeys is the per-frame snapshot that isPressed tests.
     */
    private static int heldKeys;
    private static int pressedThisFrame;
    private static int releasedThisFrame;
    /**
     * Keys that were both pressed and released since the previous frame; run() keeps them held for
     * one frame.
     */
    private static int releasedAndPressed;
    private static int pressedKeys;
    /**
     * Key bit expected next in the in-game sequence tracked by run(): '*', then 3, 7, 9 and back
     * to '*'. Any other key resets it to '*'.
     */
    private static int expectedKey;
    private static TextRenderer smallFont;
    /**
     * Vertical position of the scrolling menu background. It advances 10 px per drawMenu call and
     * wraps once it passes 160.
     */
    private static int scrollOffset;
    /**
     * Key mask of the last non-empty press on the name-entry screen; a press with a different mask
     * restarts the letter cycle.
     */
    private static int lastKeyState;
    private static int letterSpacing;
    /**
     * True while a letter is being chosen by multi-tap and has not yet been committed to
     * enteredName.
     */
    private static boolean choosingLetter;
    private static boolean moreGamesLoaded;
    /**
     * Animation borrowed from GameWorld.sprites[16] for kind 2 screens; it is freed once a key
     * skips it.
     */
    private static SpriteAnimation menuAnimation;
    /**
     * Time of the latest digit tap. drawLetter commits the highlighted letter once letterTimeout
     * ms have passed since it.
     */
    private static long letterPressTime;
    private static long letterNowTime;
    private static int letterGroupIndex;
    private static int letterIndex;
    private static int letterTimeout;
    public static Random random;
    public static int randomTextIndex;
    /**
     * Reused to build the '|'-separated item labels for carousel menus; it is emptied on each
     * enterMenu.
     */
    private static StringBuffer menuItemsBuffer;
    /**
     * Data of the node entered last: index 0 is the node kind, 7 its flag word, 11 its item count.
     * The matching triggers hold eight ints per item, with the label at offset 0 and the item
     * flags at offset 7.
     */
    private static int[] currentNodeData;
    private static int[] currentTriggers;
    private static int menuHeight;

    /**
     * Sets up full-screen mode, the platform and resource tables, then builds the two text
     * renderers from one font image. Renderer 0 uses the image as loaded. Renderer 1 decodes the
     * same bytes with palette 0 of a palette table. Both share one metrics table. It finishes
     * by opening the "telvaro" record store, registering with NodeMap for a 128x160 screen and
     * loading the "menu" definition.
     */
    public Engine(MIDlet midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        String version;
        // A missing MIDlet-Version property leaves appVersion null; the value is later copied into
        // buffer 43.
        if ((version = midlet.getAppProperty("MIDlet-Version")) != null) {
            appVersion = new Badge(version);
        }
        Platform.init(midlet);
        ResourceLoader.loadData("hdr");
        ResourceLoader.skipHeader(2);
        ResourceLoader.loadStrings("files");
        ResourceLoader.selectGroup(0);
        renderers = new TextRenderer[2];
        String fontImageName;
        byte[] fontImageData = ResourceLoader.readBytes(fontImageName = ResourceLoader.getString(0, 11));
        byte[] palettes = ResourceLoader.readBytes(ResourceLoader.getString(2, 1));
        byte[] metrics = ResourceLoader.readBytes(ResourceLoader.getString(2, 0));
        renderers[0] = new TextRenderer(ResourceLoader.loadImage(fontImageName), metrics);
        renderers[0].setStyle(3);
        renderers[1] = new TextRenderer(ResourceLoader.decodeImage(fontImageData, palettes, 0), metrics);
        renderers[1].setStyle(3);
        ResourceLoader.setRecordStore("telvaro", 2);
        NodeMap.addActor(this);
        NodeMap.setScreenSize(128, 160);
        NodeMap.load("menu");
    }

    /**
     * Main loop: runs until state 7, then destroys the MIDlet. Each frame it updates key masks,
     * runs the logic for the current state, repaints synchronously through serviceRepaints, runs
     * the post-paint game checks, and waits out the rest of the 60 ms frame.
     */
    public final void run() {
        while (state != 7) {
            if (paused) {
                GameWorld.stopCountdown();
                Thread.yield();
            } else {
                long currentTime = System.currentTimeMillis();
                if (state == 0) {
                    // Builds eight ints per language for the slot list. Offset 0 is the label index
                    // i, offset 1 is 7, and offset 7 is the item flag word, left at 0 so drawMenu
                    // shows the item; every other offset stays -1. Nodes 0 and 5 share this array.
                    int[] slotTriggers = new int[ResourceLoader.getLanguageCount() << 3];
                    for (int i = 0; i < slotTriggers.length; i++) {
                        slotTriggers[i] = -1;
                    }
                    for (int i = 0; i < ResourceLoader.getLanguageCount(); i++) {
                        slotTriggers[i << 3] = i;
                        slotTriggers[(i << 3) + 7] = 0;
                        slotTriggers[(i << 3) + 1] = 7;
                    }
                    NodeMap.setTriggers(0, slotTriggers);
                    NodeMap.setTriggers(5, slotTriggers);
                    int savedSlot;
                    byte[] records;
                    // A stored settings record supplies the slot from byte 2; without one,
                    // Platform.chooseSlot(-1) proposes a slot.
                    if ((records = ResourceLoader.loadRecord(0, true)) != null) {
                        settings = records;
                        saveSlot = savedSlot = settings[2];
                    } else {
                        saveSlot = savedSlot = Platform.chooseSlot(-1);
                    }
                    // A non-negative slot is selected, saved, and the splash starts. A negative
                    // result encodes a cursor instead: -3, for example, opens node 0 with the
                    // cursor on row 2. Either branch leaves state 0, so this setup runs only once.
                    if (savedSlot >= 0) {
                        settings[2] = (byte) savedSlot;
                        ResourceLoader.selectIndex(settings[2], true);
                        ResourceLoader.setRecordCache(0, settings);
                        ResourceLoader.saveRecord(0);
                        setState(1);
                    } else {
                        changeState(0);
                        NodeMap.setCursor(0, -1 - savedSlot);
                    }
                }
                // The key events change these masks on another thread, so they are read and
                // emptied under the lock that keyPressed and keyReleased hold.
                synchronized (this) {
                    // Keys pressed and released within one frame stay held for that frame
                    heldKeys &= ~releasedAndPressed;
                    // Example: digit 5 (bit 32) pressed and released between two frames leaves
                    // pressedThisFrame and releasedThisFrame both at 32. releasedAndPressed then
                    // becomes 32, so heldKeys keeps bit 32 for this frame although the key is
                    // already up; the first statement clears it on the following frame.
                    releasedAndPressed = pressedThisFrame & releasedThisFrame;
                    heldKeys = (heldKeys &= ~releasedThisFrame) | releasedAndPressed;
                    // Because pressedKeys is replaced every frame, a press counts for exactly one
                    // frame in isPressed. The event masks are then emptied to collect the next
                    // frame's input.
                    pressedKeys = pressedThisFrame;
                    pressedThisFrame = 0;
                    releasedThisFrame = 0;
                }
                // Once past the splash, a saveSlot that is still unset falls back to the slot
                // stored in settings byte 2.
                if (state > 1 && saveSlot == -1) {
                    saveSlot = settings[2];
                }

                switch (state) {
                    case 1: {
                        try {
                            // Splash timing: image 1 is released at tick 49 and image 2 at tick
                            // 97, about 2.9 s each at 60 ms per frame. At tick 97 the world is
                            // initialised and the engine moves to state 2; the break there leaves
                            // the switch and skips setting pickRandom. Exceptions thrown by these
                            // resource calls are caught and ignored, so the splash keeps running.
                            if (tick != 0) {
                                if (tick == 49) {
                                    ResourceLoader.clearImage(1);
                                } else if (tick == 97) {
                                    ResourceLoader.clearImage(2);
                                    GameWorld.loadResourceNames();
                                    setState(2);
                                    ResourceLoader.clearImage(3);
                                    ResourceLoader.initCount(1);
                                    ResourceLoader.setBuffer(43, appVersion);
                                    break;
                                }
                            }
                        } catch (Exception e1) {
                        }
                        pickRandom = true;
                        break;
                    }

                    case 2:
                        // Each frame advances the initial load by one step; paint shows it as
                        // progress out of 9.
                        GameWorld.loadAssets();
                        break;

                    case 3:
                        NodeMap.update();
                        break;

                    case 4: {
                        // Music restarts only when a change is pending and setState, hideNotify or
                        // setSoundFlag asked for a resume. Both flags clear afterwards, so the
                        // track starts once.
                        if (soundDirty && resumeMusic) {
                            sound.play(musicTrack, true);
                            soundDirty = false;
                            resumeMusic = false;
                        }
                        if (GameWorld.needsRefresh) {
                            GameWorld.needsRefresh = false;
                            GameWorld.recolorTileset();
                        }
                        // While the game-over message is pending, expectedKey stays frozen.
                        // Pressing the expected key advances it; any other key restarts it at '*'.
                        if (!gameOverPending) {
                            if (isPressed(expectedKey)) {
                                switch (expectedKey) {
                                    case 8:
                                        expectedKey = 128;
                                        break;
                                    case 128:
                                        expectedKey = 512;
                                        break;
                                    case 512:
                                        expectedKey = 2048;
                                        break;
                                    case 2048:
                                        expectedKey = 8;
                                        break;
                                    default:
                                        break;
                                }
                            } else if (hasPressedKey()) {
                                expectedKey = 2048;
                            }
                        }
                        GameWorld.updateWorld();
                        break;
                    }

                    case 5:
                        GameWorld.processState();
                        break;

                    case 6:
                        // The save notice lasts 16 frames before the menu opens node 15.
                        if (tick > 15) {
                            changeState(15);
                        }
                        break;

                    default:
                        break;
                }

                repaint();
                serviceRepaints();

                // After painting: the frame is finished and events are checked. A timeRemaining of
                // 0 triggers checkBonus. A positive nextLevel switches to level loading and asks for
                // a fresh tip.
                if (state == 4) {
                    GameWorld.updateBonusMarker();
                    GameWorld.updateCooldown();
                    if (GameWorld.timeRemaining == 0L) {
                        GameWorld.checkBonus();
                    }
                    if (GameWorld.nextLevel > 0) {
                        pickRandom = true;
                        setState(5);
                    }
                    // With gameOverEnabled set, a negative player life count shows message 54 once
                    // and marks gameOverPending. When the message timer reaches 0, the game hands
                    // over to menu node 18.
                    if (gameOverEnabled) {
                        if (GameWorld.player.score < 0 && !gameOverPending) {
                            GameWorld.showMessage(54);
                            gameOverPending = true;
                        }
                        if (gameOverPending && GameWorld.messageTimer == 0) {
                            gameOverPending = false;
                            changeState(18);
                        }
                    } else if (secretPending) {
                        secretPending = false;
                    }
                    // Bit 262144 comes from key code -7. While cooling down, currentFrameMark is
                    // subtracted from lastFrameMark. The pause records whether the game track was
                    // playing so it can resume later, then stops sound and opens node 15.
                    if (isPressed(262144) && !gameOverPending) {
                        if (GameWorld.isCoolingDown) {
                            GameWorld.lastFrameMark -= GameWorld.currentFrameMark;
                        }
                        resumeMusic = sound.getCurrentIndex() == musicTrack && sound.isPlaying();
                        sound.stop();
                        changeState(15);
                    }
                }

                tick++;
                // Yields until 60 ms have passed since the frame began; a frame that already took
                // longer lets the next one start at once.
                while (currentTime + frameDelayMillis > System.currentTimeMillis()) {
                    Thread.yield();
                }
            }
        }
        // Reached only after state 7, which handleAction(9) sets.
        SshMidlet.instance.destroyApp(true);
    }

    /**
     * Draws the current state; states 0 and 7 draw nothing. Anchor 3 (horizontal and vertical
     * centre) places the splash image at the screen centre.
     */
    public final void paint(Graphics graphics) {
        currentGraphics = graphics;
        switch (state) {
            case 1: {
                currentGraphics.setColor(0);
                currentGraphics.fillRect(0, 0, 128, 160);
                if (tick == 97) {
                    break;
                }
                int imageIndex = 0;
                // Mirrors run(): image 1 for ticks 0–48 and image 2 for ticks 49–96. Tick 97 shows
                // plain black because both images are being released.
                imageIndex = tick >= 49 && tick < 97 ? 2 : 1;
                Image splashImage = ResourceLoader.getImage(imageIndex);
                if (splashImage != null) {
                    currentGraphics.drawImage(splashImage, 64, 80, 3);
                }
                break;
            }
            case 2:
                drawLoadingScreen(tick, 9);
                break;
            case 3:
                NodeMap.render(graphics);
                break;
            // Play is painted as the HUD bars (which move the origin below the top bar), the camera
            // update, the map, the actors and the weapon bar.
            case 4:
                GameWorld.drawHud();
                GameWorld.updateCamera();
                GameWorld.drawTiles();
                GameWorld.renderActors();
                GameWorld.drawWeaponBar();
                break;
            case 5:
                drawLoadingScreen(tick, 13);
                break;
            case 6: {
                // The notice is drawn for ticks 0–15 only; after that run() switches to node 15.
                if (tick > 15) {
                    break;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                graphics.setColor(textColor);
                graphics.drawString("SAVE ", 64, 80, 33);
            }
        }
    }


    /**
     * Set when the loading bar is forced to full at the second-last step, so that a following
     * progress of 0 is recognised as the start of a new load.
     */
    private static boolean progressLatched;

    /**
     * Performs the given menu action; node is the menu node involved, and nextState is read
     * only by action 14 as the state to enter. Settings record 0 is saved at the end of every
     * call, whichever action ran.
     */
    public final void handleAction(int action, int node, int nextState) {
        if (action == 9) {
            state = 7;
        }
        // Action 15 starts an auto-played run: the world restarts with the clock, cooldown and
        // spawn counter cleared and the event count at 1, and then the level loader runs.
        if (action == 15) {
            GameWorld.autoPlay = true;
            GameWorld.resetState();
            pickRandom = true;
            GameWorld.timeRemaining = 0L;
            GameWorld.isCoolingDown = false;
            GameWorld.spawnCount = 0;
            GameWorld.eventCount = 1;
            setState(5);
        }
        if (action == 14) {
            NodeMap.close();
            setState(nextState);
        }
        // Action 17 takes the slot from the menu cursor, selects it, stores it in settings byte 2,
        // saves, and refreshes buffer 43 with the app version.
        if (action == 17) {
            int cursor;
            ResourceLoader.selectIndex(cursor = NodeMap.getCursor(), true);
            settings[2] = (byte) cursor;
            ResourceLoader.setRecordCache(0, settings);
            ResourceLoader.saveRecord(0);
            ResourceLoader.setBuffer(43, appVersion);
        }
        if (action == 18) {
            GameWorld.resetScene(true);
            gameJustStarted = false;
        }
        if (action == 16) {
            resetScores(0);
        }
        // Action 10 forces sound on, 11 forces it off and 12 toggles it. Switching on under parent
        // node 3 restarts track 0. Buffer 19 takes the text of buffer 29 when sound is on and
        // buffer 30 when it is off.
        if (action == 10) {
            sound.setSoundEnabled(true);
            settings[0] = 0;
        } else if (action == 11) {
            settings[0] = 1;
            sound.setSoundEnabled(false);
        } else if (action == 12) {
            settings[0] = (byte) ((settings[0] + 1) % 2);
            if (settings[0] == 1) {
                sound.stop();
                sound.setSoundEnabled(false);
                ResourceLoader.copyBuffer(19, 30);
            } else {
                sound.setSoundEnabled(true);
                if (NodeMap.getParent(node) == 3) {
                    sound.play(0, true);
                }
                ResourceLoader.copyBuffer(19, 29);
            }
        }
        // Action 13 toggles vibration, and switching it on vibrates once. Buffer 20 is relabelled
        // from buffers 29 and 30 the same way as buffer 19.
        if (action == 13) {
            settings[1] = (byte) ((settings[1] + 1) % 2);
            if (settings[1] == 0) {
                vibrate(200);
                ResourceLoader.copyBuffer(20, 29);
            } else {
                ResourceLoader.copyBuffer(20, 30);
            }
        }
        ResourceLoader.setRecordCache(0, settings);
        ResourceLoader.saveRecord(0);
    }

    /**
     * Soft key 0 is enabled only while the finished score has a table row (position below 6). Soft
     * key 1 is never enabled; all others always are.
     */
    public final boolean isSoftKeyEnabled(int softKey) {
        if (softKey == 0) {
            if (newScorePosition < 6) {
                return true;
            }
            return false;
        }
        if (softKey == 1) {
            return false;
        }
        return true;
    }

    /**
     * Command 0 is available only on screen 3, and command 2 only on screens 3 and 15. Command 1
     * follows the more-games screen's visibility; the screen is created on the first query.
     */
    public final boolean isCommandEnabled(int commandId, int screenId) {
        if (commandId == 0) {
            if (screenId == 3) {
                return true;
            }
            return false;
        }
        if (commandId == 2) {
            if (screenId != 3 && screenId != 15) {
                return false;
            }
            return true;
        }
        if (commandId == 1) {
            if (moreGamesDialog == null) {
                ensureMoreGames();
            }
            return moreGamesDialog.isVisible();
        }
        return true;
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    /**
     * Option 0 is always off; every other option is on.
     */
    public final boolean isOptionEnabled(int optionId) {
        if (optionId == 0) {
            return false;
        }
        return true;
    }

    /**
     * Runs on each menu transition from oldNode to newNode. It caches the new node's data and
     * triggers for update and drawMenu, and commits a pending high score when leaving a name-entry
     * node. It also creates the sound player on first use, decides whether music plays, lays out
     * carousel menus and prepares kind-specific data. Settings record 0 is saved on every
     * transition.
     */
    public final void enterMenu(int oldNode, int newNode) {
        // Clearing keys first keeps the press that caused the transition from also acting on the
        // new screen.
        clearKeys();
        int[] newData = NodeMap.getNodeData(newNode);
        int[] newTriggers = NodeMap.getTriggers(newNode);
        int[] oldData = NodeMap.getNodeData(oldNode);
        NodeMap.getTriggers(oldNode);
        currentNodeData = newData;
        currentTriggers = newTriggers;
        int newKind = newData[0];
        int flags = newData[7];
        int oldKind = oldData[0];

        if (menuItemsBuffer.length() > 0) {
            menuItemsBuffer.delete(0, menuItemsBuffer.length());
        }

        if (oldNode == 4) {
            ResourceLoader.setRecordCache(0, settings);
            ResourceLoader.saveRecord(0);
        }

        // Leaving a kind 7 node commits the entered name. Example: with newScorePosition 2 in a
        // six-row table, rows 2–4 move down to 3–5 and the old row 5 drops off. The new name and
        // score then fill row 2, and the table is written to record 1.
        if (oldKind == 7) {
            soundDirty = true;
            gameJustStarted = false;
            sound.play(0, true);
            Badge name = enteredName;
            int score = GameWorld.score;
            int insertPos = newScorePosition;
            // Insert the new entry and shift lower entries down by one
            if (highScores == null || insertPos < highScores.length) {
                System.arraycopy(highScoreNames, insertPos, highScoreNames, insertPos + 1,
                        highScoreNames.length - (insertPos + 1));
                highScoreNames[insertPos] = name;
                System.arraycopy(highScores, insertPos, highScores, insertPos + 1,
                        highScores.length - (insertPos + 1));
                highScores[insertPos] = score;
                writeScores(0);
            }
            // Node 65568 was disabled while a qualifying name was pending; it is re-enabled here.
            enteredName = new Badge("");
            NodeMap.setDisabled(65568, false);
        }
        // The sound player is created once. Each of the three tracks gets a MIME type from its
        // file extension; an unrecognised extension leaves that entry null.
        if (sound == null) {
            sound = new SoundPlayer();
            if (sound != null) {
                String[] tracks = new String[3];
                String[] trackFiles = ResourceLoader.getStringArray(1);
                for (int i = 0; i < tracks.length; i++) {
                    if (trackFiles[i].endsWith(".mid")) {
                        tracks[i] = "audio/midi";
                    } else if (trackFiles[i].endsWith(".wav")) {
                        tracks[i] = "audio/wav";
                    } else if (trackFiles[i].endsWith(".amr")) {
                        tracks[i] = "audio/amr";
                    }
                }
                sound.setSources(trackFiles, tracks);
            }
        }

        // Node flag 8, or a game that has just started, silences music. Otherwise soundDirty lets
        // update() start track 0.
        if ((flags & 8) != 0 || gameJustStarted) {
            sound.stop();
            soundDirty = false;
        } else {
            soundDirty = true;
        }

        if (oldNode == 1) {
            ResourceLoader.clearImage(12);
        }
        // Kind 1 nodes are carousels. Labels of items whose flag bit 1 is clear are joined with
        // '|' and handed to TextRenderer.showMenu. Flag 0x2000 leaves item 0 out of the list, and
        // drawMenu shows it as a title instead.
        if (newKind == 1) {
            boolean excludeFirst = (newData[7] & 0x2000) != 0;
            boolean hasValidTriggers = (newData[9] != -1) || (newData[8] != -1);
            int startIndex = excludeFirst ? 1 : 0;

            for (int i = startIndex; i < newData[11]; i++) {
                int itemFlags = newTriggers[(i << 3) + 7];
                int labelIdx = newTriggers[i << 3];
                if ((itemFlags & 1) == 0) {
                    String separator = menuItemsBuffer.length() == 0 ? "" : "|";
                    menuItemsBuffer.append(separator + ResourceLoader.getBuffer(labelIdx));
                }
            }

            TextRenderer.reset();
            int style = newData[7];
            // Top and bottom offsets default to 0 and 17. Node 1 uses a top offset of 50, and flag
            // 0x100 sets 58 and 3. Flag 0x80 raises the bottom offset to 20 and also changes the
            // fifth menu parameter from 64 to 0.
            int topOffset = 0;
            int bottomOffset = 17;

            if (newNode == 1) {
                topOffset = 50;
            }
            if ((style & 0x100) != 0) {
                topOffset = 58;
                bottomOffset = 3;
            }
            if ((style & 0x80) != 0) {
                bottomOffset = 20;
            }
            Platform.setFont(renderers[0].getFont());
            int fontHeight = Platform.getFontHeight();
            int itemHeight = fontHeight + 5;
            menuTop = 117;
            menuHeight = 30;

            // When item 0 is shown as a title, the list area grows upward by one item height.
            if (excludeFirst) {
                menuHeight += itemHeight;
                menuTop -= itemHeight;
            }
            // menuTop is rounded down to a multiple of the font height. Example: a 12 px font with
            // a title gives itemHeight 17, so menuTop becomes 117 - 17 = 100 and menuHeight 47;
            // 100 then rounds down to 96.
            menuTop = (menuTop / fontHeight) * fontHeight;
            // When the node has left or right triggers (offsets 8 and 9 not -1), the list is inset
            // to x 8 with width 112, leaving room for the side arrows drawMenu paints. Otherwise
            // it spans the full 128 px.
            int[] menuParams = {
                hasValidTriggers ? 8 : 0, menuHeight, hasValidTriggers ? 112 : 128, menuTop, (style & 0x80) != 0 ? 0 : 64, topOffset, bottomOffset, menuTop - fontHeight
            };
            TextRenderer.showMenu(ResourceLoader.toBuffer(menuItemsBuffer.toString()), menuParams, renderers[0]);
        }

        // Entering node 4 refreshes the sound and vibration labels from the current settings.
        if (newNode == 4) {
            ResourceLoader.copyBuffer(19, settings[0] == 0 ? 29 : 30);
            ResourceLoader.copyBuffer(20, settings[1] == 0 ? 29 : 30);
            ResourceLoader.setRecordCache(0, settings);
            ResourceLoader.saveRecord(0);
        }
        // Node 5 opens with its cursor on the saved slot.
        if (newNode == 5) {
            NodeMap.setCursor(5, settings[2]);
        }
        // Leaving node 5 refreshes buffer 63 with the current top score.
        if (oldNode == 5 && highScores != null) {
            ResourceLoader.setBuffer(63, new Badge(highScores[0] + ""));
        }
        ResourceLoader.setRecordCache(0, settings);
        ResourceLoader.saveRecord(0);

        // Kind 4 reloads the table and caches the six score strings that drawMenu shows.
        if (newKind == 4) {
            readScores(0);
            for (int i = 0; i < 6; i++) {
                rankScores[i] = new Badge(highScores[i] + "");
            }
        }
        // Kind 7 finds the row the finished score earns. A ranking score disables node 65568 until
        // the name is committed. Buffer 55 gets the one-based rank, which is 7 for an unranked
        // score in a six-row table.
        if (newKind == 7) {
            GameWorld.resetScene(true);
            newScorePosition = findScorePosition(GameWorld.score);
            if (newScorePosition < 6) {
                NodeMap.setDisabled(65568, true);
            }
            ResourceLoader.setBuffer(55, new Badge(newScorePosition + 1 + ""));
        }
        // Kind 3 shows the more-games screen. Its fonts are handed over only the first time, and
        // Platform mode 2 is set before it is shown.
        if (newKind == 3) {
            if (moreGamesDialog == null) {
                ensureMoreGames();
            }
            if (!moreGamesLoaded) {
                moreGamesDialog.setItems(new Object[]{renderers[0].getFont(), renderers[0].getFont(), renderers[1].getFont(), renderers[0].getFont(), renderers[0].getFont()});
                moreGamesLoaded = true;
            }
            Platform.setMode(2);
            moreGamesDialog.show();
        }
        // Leaving kind 3 releases images 18–21, then requests garbage collection and yields before
        // the next screen is built.
        if (oldKind == 3 && newKind != 3 && moreGamesDialog != null) {
            ResourceLoader.clearImage(21);
            ResourceLoader.clearImage(18);
            ResourceLoader.clearImage(19);
            ResourceLoader.clearImage(20);
            System.gc();
            Thread.yield();
        }
    }

    /**
     * Acts only for directions 0 and 1 (back and forward), and only on carousel nodes: the last
     * text box is scrolled, downward for direction 1 and up for direction 0.
     */
    public final void playCommandSound(int direction) {
        int currentNode = NodeMap.getCurrent();
        int[] nodeData = NodeMap.getNodeData(currentNode);
        int nodeType = nodeData[0];
        if (direction == 1 || direction == 0) {
            boolean downward = direction == 1;
            if (nodeType == 1) {
                TextRenderer.setSelection(TextRenderer.getSelection() - 1, downward);
            }
        }
    }

    /**
     * Per-frame menu logic, active only in state 3. It handles delayed music start, forwards keys
     * to the more-games screen, and on node 15 watches two hidden digit sequences.
     */
    public final void update() {
        if (state != 3) {
            return;
        }
        if (sound != null) {
            // menuTimer counts down the 75 frames (about 4.5 s) set by resetTimer. When it reaches
            // 0, track 0 is loaded and music is requested, unless node flag 8 is set or a game has
            // just started.
            if (menuTimer > 0 && --menuTimer == 0 && (currentNodeData[7] & 8) == 0 && !gameJustStarted) {
                sound.loadClip(0);
                soundDirty = true;
            }
            if (soundDirty) {
                // Music plays only when settings byte 0 says sound is on, but the request is
                // cleared either way.
                if (settings[0] == 0) {
                    sound.play(0, true);
                }
                soundDirty = false;
            }
        }

        int kind = currentNodeData[0];
        // If the more-games screen is missing or not ready, the menu returns to node 3.
        if (kind == 3) {
            if (moreGamesDialog != null && moreGamesDialog.isReady()) {
                if (hasPressedKey()) {
                    moreGamesDialog.handleKey(lastKey);
                }
                moreGamesDialog.update();
            } else {
                changeState(3);
            }
        }
        if (NodeMap.getCurrent() == 15) {
            // Two hidden key sequences are tracked on this screen
            if ((currentPressed = pressedKeys) != secretBuffer[secretIndex] && secretArmed || currentPressed == secretKeys[0]) {
                if (currentPressed == secretKeys[0]) {
                    secretIndex = 0;
                    secretArmed = true;
                }
                if (isPressed(secretKeys[secretIndex])) {
                    if (secretBuffer == null) {
                        secretBuffer = new int[4];
                    }
                    secretBuffer[secretIndex] = currentPressed;
                    secretMask |= 1 << secretIndex;
                    if (secretIndex < secretKeys.length - 1) {
                        secretIndex++;
                    } else {
                        secretArmed = false;
                    }
                } else {
                    secretBuffer = new int[4];
                    secretIndex = 0;
                    secretMask = 0;
                }
            }
            // Sequence two is 9, 7, 3, 1 (lockedSequence). It is tracked the same way in
            // lockedMask, and once konamiDone is set its first key no longer restarts it.
            if ((currentPressed = pressedKeys) != lockedBuffer[lockedIndex] && lockedArmed || currentPressed == lockedSequence[0] && !konamiDone) {
                if (currentPressed == lockedSequence[0]) {
                    lockedIndex = 0;
                    lockedMask = 0;
                    konamiStep = 0;
                    lockedArmed = true;
                }
                if (isPressed(lockedSequence[lockedIndex])) {
                    if (lockedBuffer == null) {
                        lockedBuffer = new int[4];
                    }
                    lockedBuffer[lockedIndex] = currentPressed;
                    lockedMask |= 1 << lockedIndex;
                    if (lockedIndex < lockedSequence.length - 1) {
                        lockedIndex++;
                    } else {
                        lockedArmed = false;
                    }
                } else {
                    lockedBuffer = new int[4];
                    lockedIndex = 0;
                    lockedMask = 0;
                }
            }

            // After the final step disarms sequence two, a full mask of 15 sets konamiDone. From
            // then on each '#' press sets player.weaponMode to 1, 2, 3 in turn and repeats, also
            // setting player.ammo to 3 at the start of each cycle.
            if (!lockedArmed) {
                if (!lockedArmed && !konamiDone && lockedMask == allSecretBits) {
                    konamiDone = true;
                }
                if (konamiDone && isPressed(1024)) {
                    GameWorld.player.weaponMode = 1 + konamiStep;
                    if (konamiStep == 0) {
                        GameWorld.player.ammo = 3;
                    }
                    konamiStep++;
                    if (konamiStep >= 3) {
                        konamiStep = 0;
                    }
                }
            }
            // Completing sequence one with all four bits sets lockedSequencePassed, and the
            // tracker is re-armed at once.
            if (!secretArmed) {
                if (!secretArmed && secretMask == allSecretBits) {
                    lockedSequencePassed = true;
                }
                secretArmed = true;
            }
            // On this screen, '*' turns gameOverEnabled back on and resets the player's life count to 0.
            if (!gameOverEnabled && isPressed(2048)) {
                gameOverEnabled = true;
                GameWorld.player.score = 0;
            }
        }
    }

    /**
     * Stops sound on the current node unless the node's flag 8 is set.
     */
    public final void checkNavigation() {
        if ((NodeMap.getNodeData(NodeMap.getCurrent())[7] & 8) == 0)
        Engine.sound.stop();
    }

    /**
     * Restarts the 75-frame countdown that update() uses to start menu music.
     */
    public final void resetTimer() {
        int currentNode = NodeMap.getCurrent();
        NodeMap.getNodeData(currentNode);
        menuTimer = 75;
    }

    /**
     * Draws the current menu node: background, header, item list, a kind-specific body and the
     * soft-key labels. Returns 15 when soft-key labels were drawn and 7 otherwise.
     */
    public final int drawMenu(Graphics g) {
        Platform.beginFrame(g);
        int currentNode = NodeMap.getCurrent();
        int selectedIndex = NodeMap.getCursor();
        int kind = currentNodeData[0];
        int flags = currentNodeData[7];
        int bgStyle;
        // Background style -1 draws nothing. Styles 0 and 4 fill black, 1 fills white, 3 draws
        // image 3 at the top left, and 2 scrolls image 0.
        if ((bgStyle = NodeMap.getNodeValue(currentNode)) != -1) {
            g.setClip(0, 0, 128, 160);
            if (bgStyle == 0) {
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
            } else if (bgStyle == 1) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, 128, 160);
            } else if (bgStyle == 2) {
                Image bgImg = ResourceLoader.getImage(0);
                // The scrolling image is drawn twice at the same y: once anchored bottom-left so
                // it hangs above that line, and once top-left below it. The pair covers the screen
                // while scrollOffset advances 10 px per frame and wraps after 160.
                if (scrollOffset > 160) {
                    scrollOffset = 0;
                }
                g.drawImage(bgImg, 0, scrollOffset, 36);
                g.drawImage(bgImg, 0, scrollOffset, 20);
                scrollOffset = scrollOffset + 10;
            } else if (bgStyle == 3) {
                Image bgImg = ResourceLoader.getImage(3);
                g.drawImage(bgImg, 0, 0, 20);
            } else if (bgStyle == 4) {
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
            }
        }

        int headerIndex;
        // The header is centred at (64, 10) with renderer 1. Flag 64 takes its text from
        // Platform.getLabel, keyed by the cursor, instead of from a buffer.
        if (kind != 3 && (headerIndex = currentNodeData[2]) != -1) {
            Badge headerTitle = (flags & 64) != 0 ? Platform.getLabel(NodeMap.getCursor(), 1, null) : ResourceLoader.getBuffer(headerIndex);
            renderers[1].drawText(currentGraphics, 64, 10, headerTitle, 3);
        }

        // Hidden items (flag bit 1) take no row, so skipped counts the visible rows drawn so far
        // and sets each row's y. selectedIndex is still compared with the raw item index.
        int totalItems = currentNodeData[11];
        int skipped = 0;
        int unit = renderers[0].getHeight();
        int lineHeight = unit + 2;
        // On background 3 the row height grows to fit image -1 plus 2 px.
        if (bgStyle == 3 && lineHeight < ResourceLoader.getImage(-1).getHeight() + 2) {
            lineHeight = ResourceLoader.getImage(-1).getHeight() + 2;
        }

        int startY = 40;
        for (int n = 0; n < totalItems; n++) {
            int itemFlags;
            if (((itemFlags = currentTriggers[(n << 3) + 7]) & 1) == 0) {
                int nameIndex = currentTriggers[n << 3];
                Badge itemName = (flags & 64) != 0 ? Platform.getLabel(nameIndex, 0, null) : ResourceLoader.getBuffer(nameIndex);
                if (kind == 0) {
                    int textWidth = renderers[0].getWidth(itemName);
                    // Unless flag 32 is set, the selected row gets image 13 on both sides: the
                    // left copy's right edge sits just before the text, and the right copy is
                    // mirrored (transform 2). Example: text 40 px wide puts the left arrow's right
                    // edge at 43 and the mirrored arrow's left edge at 86.
                    if (n == selectedIndex && (flags & 32) == 0) {
                        Image arrowImg = ResourceLoader.getImage(13);
                        int arrowY = startY + lineHeight * skipped + unit / 2;
                        g.drawImage(arrowImg, (128 - textWidth >> 1) - 2 + 1, arrowY, 10);
                        g.drawRegion(arrowImg, 0, 0, arrowImg.getWidth(), arrowImg.getHeight(), 2, (textWidth + 128 >> 1) + 2, arrowY, 6);
                    }

                    // Flag 128 left-aligns items at x 10; otherwise they are centred on 64. Item
                    // flag 4 switches to renderer 1.
                    boolean justify = (flags & 128) != 0;
                    int textX = justify ? 10 : 64;
                    int anchor = justify ? 6 : 17;
                    TextRenderer useFont = renderers[0];
                    if ((itemFlags & 4) != 0) {
                        useFont = renderers[1];
                    }
                    useFont.drawText(g, textX, startY + lineHeight * skipped, itemName, anchor);
                }
                skipped++;
            }
        }

        // Carousel body: an optional title from item 0, then the carousel itself, then up to two
        // copies of image 16 below the list according to TextRenderer flag bits 1 and 2. The
        // copies sit side by side when both bits are set, and the second is drawn with transform
        // 1.
        if (kind == 1) {
            if ((flags & 8192) != 0) {
                int titleIndex = currentTriggers[0];
                renderers[1].drawText(g, 64, 30, ResourceLoader.getBuffer(titleIndex), 17);
            }
            TextRenderer.drawSlot(g, 0);
            g.setClip(0, 0, 128, 160);
            boolean canLeft = (TextRenderer.getFlags(0) & 1) != 0;
            boolean canRight = (TextRenderer.getFlags(0) & 2) != 0;
            int baseY = menuHeight + menuTop + 5;
            if (canLeft) {
                Image armsImg = ResourceLoader.getImage(16);
                int xPos = 64;
                if (canRight) {
                    xPos -= armsImg.getWidth();
                }
                g.drawImage(armsImg, xPos, baseY, 17);
            }
            if (canRight) {
                Image armsImg = ResourceLoader.getImage(16);
                int xPos = 64;
                if (canLeft) {
                    xPos += armsImg.getWidth();
                }
                g.drawRegion(armsImg, 0, 0, armsImg.getWidth(), armsImg.getHeight(), 1, xPos, baseY, 17);
            }
            // Triggers at offsets 9 and 8 add side arrows at y 80 that wobble by tick % 3, i.e.
            // 0–2 px. The right arrow is mirrored with its right edge near x 125; the left arrow
            // has its left edge near x 3.
            if (currentNodeData[9] != -1) {
                Image arrowImg = ResourceLoader.getImage(17);
                int rightBase = 125 - arrowImg.getWidth();
                g.drawRegion(arrowImg, 0, 0, arrowImg.getWidth(), arrowImg.getHeight(), 2, rightBase + tick % 3, 80, 6);
            }
            if (currentNodeData[8] != -1) {
                Image arrowImg = ResourceLoader.getImage(17);
                int leftBase = 3 + arrowImg.getWidth();
                g.drawImage(arrowImg, leftBase + tick % 3, 80, 10);
            }
        } else if (kind == 2) {
            // Kind 2 plays sprite 16 from GameWorld.sprites. While advance on sequence 0 returns
            // false, a prompt blinks two text rows above the bottom, visible when tick % 10 is
            // 6–9. Any key then frees the sprite's image and frame tables, clears the sprite slot
            // and returns to node 3.
            if (menuAnimation == null) {
                menuAnimation = GameWorld.sprites[16];
            }
            if (!menuAnimation.advance(0, 64, 65, 20, false, false, false)) {
                if (tick % 10 > 5) {
                    int height = renderers[0].getHeight();
                    int y = 160 - (height << 1);
                    renderers[0].drawText(currentGraphics, 64, y, ResourceLoader.getBuffer(4), 17);
                }
                menuAnimation.advance(1, 64, 65, 20, false, false, true);
                if (hasPressedKey()) {
                    GameWorld.images[menuAnimation.imageIndex] = null;
                    menuAnimation.frameRegions = null;
                    menuAnimation.frameOffsets = null;
                    menuAnimation.frameCommands = null;
                    menuAnimation.sequences = null;
                    menuAnimation.sequenceLengths = null;
                    menuAnimation.sequenceFlags = null;
                    menuAnimation.extraData = null;
                    menuAnimation.frameSizes = null;
                    menuAnimation = null;
                    GameWorld.sprites[16] = null;
                    changeState(3);
                    clearKeys();
                }
            }
        } else if (kind == 4) {
            // Kind 4 lists up to six rows from y 35, each one text height plus 3 px lower: rank at
            // x 15, name at 40, score at 80. Rows without a name are not drawn but still take
            // their space.
            int baseY = 35;
            for (int index = 0; index < 6; index++) {
                if (index > 0) {
                    baseY += renderers[0].getHeight() + 3;
                }
                if (highScoreNames[index] != null && highScores != null) {
                    if (rankLabels[index] == null) {
                        rankLabels[index] = new Badge("" + (index + 1));
                    }
                    renderers[0].drawText(g, 15, baseY, rankLabels[index], 20);
                    renderers[0].drawText(currentGraphics, 40, baseY, highScoreNames[index], 20);
                    renderers[0].drawText(currentGraphics, 80, baseY, rankScores[index], 20);
                }
            }
        } else if (kind != 6) {
            if (kind == 7) {
                int rowHeight = renderers[0].getHeight();
                // The rank text sits higher when the score qualifies, leaving room for the
                // name-entry block below it.
                int baseY = newScorePosition < 6 ? 35 : 80;
                int wrappedLines = renderers[0].drawWrapped(g, 64, baseY, ResourceLoader.getBuffer(55), 17, 118);
                if (newScorePosition != -1 && newScorePosition < 6) {
                    boolean finished = enteredName.toString().trim().length() > 0;
                    // Soft-key labels, drawn only in pause state 0, appear once the name holds a
                    // non-blank character.
                    NodeMap.setPauseState(finished ? 0 : 1);
                    int promptY = baseY + rowHeight * wrappedLines;
                    renderers[0].drawText(currentGraphics, 64, promptY, ResourceLoader.getBuffer(56), 17);
                    int nameY = promptY + (rowHeight << 1);

                    // Multi-tap entry: a different digit key starts a new letter cycle
                    int keyMask;
                    // Example: tapping 2 twice keeps the mask equal to lastKeyState, so
                    // letterIndex goes 0 then 1 and 'B' is highlighted. Tapping 3 next commits
                    // 'B' and resets letterIndex to -1, so its first tap shows 'D'. '#' commits
                    // the highlighted letter too before its space.
                    if ((keyMask = pressedKeys) != 0) {
                        if (lastKeyState != keyMask && ((keyMask & 1) != 0 || (keyMask & 2) != 0 || (keyMask & 4) != 0 || (keyMask & 8) != 0 || (keyMask & 16) != 0 || (keyMask & 32) != 0 || (keyMask & 64) != 0 || (keyMask & 128) != 0 || (keyMask & 256) != 0 || (keyMask & 512) != 0 || (keyMask & 1024) != 0)) {
                            if (choosingLetter) {
                                enteredName = enteredName.concat("" + letterGroups[letterGroupIndex][letterIndex]);
                                choosingLetter = false;
                            }
                            letterIndex = -1;
                        }
                        lastKeyState = keyMask;
                    }

                    // Letter and space input is accepted only below maxNameLength characters. Each
                    // digit selects its group and steps the highlight modulo the group size; the
                    // fifth tap of 7 wraps from S back to P. '#' appends a space at once.
                    if (enteredName.length() < maxNameLength) {
                        if ((keyMask & 1) != 0) {
                            choosingLetter = true;
                            letterGroupIndex = 0;
                            letterIndex = (letterIndex + 1) % letterGroups[letterGroupIndex].length;
                            letterPressTime = System.currentTimeMillis();
                        }
                        if ((keyMask & 2) != 0) {
                            choosingLetter = true;
                            letterGroupIndex = 1;
                            letterIndex = (letterIndex + 1) % letterGroups[letterGroupIndex].length;
                            letterPressTime = System.currentTimeMillis();
                        }
                        if ((keyMask & 4) != 0) {
                            choosingLetter = true;
                            letterGroupIndex = 2;
                            letterIndex = (letterIndex + 1) % letterGroups[letterGroupIndex].length;
                            letterPressTime = System.currentTimeMillis();
                        }
                        if ((keyMask & 8) != 0) {
                            choosingLetter = true;
                            letterGroupIndex = 3;
                            letterIndex = (letterIndex + 1) % letterGroups[letterGroupIndex].length;
                            letterPressTime = System.currentTimeMillis();
                        }
                        if ((keyMask & 16) != 0) {
                            choosingLetter = true;
                            letterGroupIndex = 4;
                            letterIndex = (letterIndex + 1) % letterGroups[letterGroupIndex].length;
                            letterPressTime = System.currentTimeMillis();
                        }
                        if ((keyMask & 32) != 0) {
                            choosingLetter = true;
                            letterGroupIndex = 5;
                            letterIndex = (letterIndex + 1) % letterGroups[letterGroupIndex].length;
                            letterPressTime = System.currentTimeMillis();
                        }
                        if ((keyMask & 64) != 0) {
                            choosingLetter = true;
                            letterGroupIndex = 6;
                            letterIndex = (letterIndex + 1) % letterGroups[letterGroupIndex].length;
                            letterPressTime = System.currentTimeMillis();
                        }
                        if ((keyMask & 128) != 0) {
                            choosingLetter = true;
                            letterGroupIndex = 7;
                            letterIndex = (letterIndex + 1) % letterGroups[letterGroupIndex].length;
                            letterPressTime = System.currentTimeMillis();
                        }
                        if ((keyMask & 256) != 0) {
                            choosingLetter = true;
                            letterGroupIndex = 8;
                            letterIndex = (letterIndex + 1) % letterGroups[letterGroupIndex].length;
                            letterPressTime = System.currentTimeMillis();
                        }
                        if ((keyMask & 512) != 0) {
                            choosingLetter = true;
                            letterGroupIndex = 9;
                            letterIndex = (letterIndex + 1) % letterGroups[letterGroupIndex].length;
                            letterPressTime = System.currentTimeMillis();
                        }
                        if ((keyMask & 1024) != 0) {
                            choosingLetter = false;
                            enteredName = enteredName.concat(" ");
                        }
                    }

                    // '*' deletes the last character, if any, and abandons any letter being
                    // chosen.
                    boolean backspace = (keyMask & 2048) != 0;
                    if (backspace) {
                        choosingLetter = false;
                        if (enteredName.length() != 0) {
                            enteredName = enteredName.substring(0, enteredName.length() - 1);
                        }
                    }

                    // The name is bottom-aligned and centred on textX. Below the length limit, a
                    // '|' cursor appears after its right end on frames where tick is a multiple of
                    // cursorBlinkPeriod.
                    if (enteredName.length() < maxNameLength) {
                        renderers[0].drawText(g, textX, nameY + 2, enteredName, 33);
                        if (tick % cursorBlinkPeriod == 0) {
                            renderers[0].drawText(g, textX + renderers[0].getWidth(enteredName) / 2, nameY + 2, nameCursor, 36);
                        }
                    } else {
                        renderers[0].drawText(g, textX, nameY + 2, enteredName, 33);
                    }

                    // A 50 px underline is centred under the name in the text colour.
                    g.setColor(textColor);
                    g.fillRect(textX - 25, nameY + 2 + 2, 50, 2);
                    // drawLetter draws the letter row and may commit a letter. When no letter is
                    // being chosen, letterIndex is -1, so the next digit tap starts its group at
                    // the first letter.
                    if (choosingLetter) {
                        drawLetter(g, letterGroupIndex, 64, nameY + 2 + 4, letterIndex);
                    } else {
                        letterIndex = -1;
                    }
                    // Buffers 57 and 58 follow as hint text, each wrapped to 118 px, with the
                    // second placed below however many lines the first took.
                    int hintY = nameY + (rowHeight << 1);
                    int footerY = hintY + rowHeight * renderers[0].drawWrapped(g, 64, hintY, ResourceLoader.getBuffer(57), 17, 118);
                    renderers[0].drawWrapped(currentGraphics, 64, footerY, ResourceLoader.getBuffer(58), 17, 118);
                }
            } else if (kind == 3 && moreGamesDialog != null) {
                moreGamesDialog.paint(g);
            }
        }

        // Node 1 also shows image 12, centred horizontally, with its bottom edge a third of its
        // height above the screen centre.
        if (currentNode == 1) {
            Image logoImg = ResourceLoader.getImage(12);
            g.drawImage(ResourceLoader.getImage(12), 64, 80 - (logoImg.getHeight() / 3), 33);
        }

        boolean showBottomMenu = false;
        // Soft-key labels come from offset 4 of the effect data referenced by node offsets 5 and
        // 6. They are drawn bottom-left at x 2 and bottom-right at x 126.
        if ((flags & 512) != 0 && NodeMap.getPauseState() == 0) {
            if (smallFont == null) {
                smallFont = renderers[0];
            }
            int softLeftHandler;
            if ((softLeftHandler = currentNodeData[5]) != -1) {
                int[] trigger = NodeMap.getEffectData(softLeftHandler);
                int labelIndex = trigger[4];
                smallFont.drawText(g, 2, 158, ResourceLoader.getBuffer(labelIndex), 36);
            }

            int softRightHandler;
            if ((softRightHandler = currentNodeData[6]) != -1) {
                int[] trigger = NodeMap.getEffectData(softRightHandler);
                int labelIndex = trigger[4];
                smallFont.drawText(g, 126, 158, ResourceLoader.getBuffer(labelIndex), 40);
            }

            showBottomMenu = true;
        }
        return showBottomMenu ? 15 : 7;
    }

    private static boolean hasPressedKey() {
        if (pressedKeys != 0) {
            return true;
        }
        return false;
    }

    /**
     * Drops all key state so that no press carries over a state or node change.
     */
    private static void clearKeys() {
        heldKeys = 0;
        pressedThisFrame = 0;
        releasedThisFrame = 0;
        releasedAndPressed = 0;
        pressedKeys = 0;
    }

    /**
     * Creates the more-games screen once, sized to the display and loaded from the "/moregames"
     * resource.
     */
    private static void ensureMoreGames() {
        if (moreGamesDialog == null) {
            moreGamesDialog = new BackgroundScreen(128, 160);
            moreGamesDialog.load(ResourceLoader.readBytes("/moregames"));
        }
    }

    /**
     * Vibrates for 200 ms when settings byte 1 is 0.
     */
    public static void vibrate(int durationMillis) {
        if (settings[1] == 0) {
            Display.getDisplay(midlet).vibrate(200);
        }
    }

    /**
     * Resets key state, tick, menuCounter and TextRenderer. Entering state 4 marks a game start
     * and requests music. Leaving state 3 releases image 0 and unloads track 0, which requires
     * sound to exist by then.
     */
    public static void setState(int state) {
        clearKeys();
        tick = 0;
        if (state == 4) {
            gameJustStarted = true;
            soundDirty = true;
            resumeMusic = true;
        }
        previousState = Engine.state;
        Engine.state = state;
        menuCounter = 0;
        TextRenderer.reset();
        if (previousState == 3 && Engine.state != 3) {
            ResourceLoader.clearImage(0);
            sound.unloadClip(0);
        }
    }

    /**
     * The argument is a menu node, not an engine state: the engine switches to state 3 if needed,
     * and NodeMap then moves to that node.
     */
    public static void changeState(int node) {
        clearKeys();
        if (state != 3) {
            setState(3);
        }
        NodeMap.navigateTo(node, false);
    }

    /**
     * Shows loading progress out of total as a sliding bar and a percentage in whole tens. Level
     * loading (state 5) also shows a header and a random tip.
     */
    private static void drawLoadingScreen(int progress, int total) {
        Image barTrack = ResourceLoader.getImage(14);
        Image progressBar = ResourceLoader.getImage(15);
        currentGraphics.setClip(0, 0, 128, 160);
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, 128, 160);
        currentGraphics.drawImage(barTrack, 0, 130, 6);
        currentGraphics.drawImage(barTrack, barTrack.getWidth() + 1, 130, 6);
        // Progress is clamped to total. The second-last step already shows as full and sets
        // progressLatched, and a later progress of 0 clears the latch.
        if (progress >= total) {
            progress = total;
        } else if (progressLatched && progress == 0) {
            progress = 0;
            progressLatched = false;
        }
        if (progress == total - 1) {
            progress = total;
            progressLatched = true;
        }
        int barX;
        int remainder;
        // Snap the bar position to a 9 pixel grid
        if ((remainder = (barX = (progress - 1) * (128 + progressBar.getWidth()) / (total - 1) - progressBar.getWidth()) % 9) != 0) {
            barX += 9 - remainder;
        }
        currentGraphics.drawImage(progressBar, barX, 130, 6);
        // Integer division yields whole tens: progress 5 of 9 gives 5*10/9 = 5, shown as 50%.
        renderers[0].drawText(currentGraphics, 64, 133, new Badge(progress * 10 / total * 10 + "%"), 17);
        // A tip from buffers 33–41 is picked once per load while pickRandom is set. nextInt() % 9
        // can be negative, and flipping the sign keeps the index within 0–8.
        if (state == 5) {
            if (pickRandom) {
                randomTextIndex = random.nextInt() % 9;
                if (randomTextIndex < 0) {
                    randomTextIndex *= -1;
                }
                pickRandom = false;
            }
            Badge header = ResourceLoader.getBuffer(42);
            renderers[1].drawWrapped(currentGraphics, 64, 10, header, 3, 128);
            Badge tip = ResourceLoader.getBuffer(33 + randomTextIndex);
            renderers[0].drawWrapped(currentGraphics, 64, 65, tip, 3, 128);
        }
    }

    /**
     * Keeps the raw key code for the more-games screen and sets the key's bit as pressed and held;
     * run() turns these into per-frame masks.
     */
    protected final synchronized void keyPressed(int keyCode) {
        lastKey = keyCode;
        pressedThisFrame |= keyToFlag(keyCode);
        heldKeys |= pressedThisFrame;
        lastKeyTick = tick;
    }

    /**
     * Only the release is recorded here; heldKeys changes at the next frame in run().
     */
    protected final synchronized void keyReleased(int keyCode) {
        releasedThisFrame |= keyToFlag(keyCode);
    }

    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerReleased(int x, int y) {
    }

    protected final void pointerDragged(int x, int y) {
    }

    /**
     * Digit keys 0–9 (codes 48–57) map to bits 1 to 512, '#' (35) to 1024 and '*' (42) to 2048.
     * Codes -8 to -1 and 0 map to the higher bits; any other code gives 0 and is ignored.
     */
    private static int keyToFlag(int keyCode) {
        switch (keyCode) {
            case -8:
                return 1048576;
            case -7:
                return 262144;
            case -6:
                return 131072;
            case -5:
                return 65536;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 32768;
            case -1:
                return 16384;
            case 0:
                return 524288;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
        }
        return 0;
    }

    /**
     * isHeld tests keys currently down, including taps that lasted less than a frame; isPressed
     * tests only this frame's new presses.
     */
    public static boolean isHeld(int keyFlag) {
        if ((heldKeys & keyFlag) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isPressed(int keyFlag) {
        if ((pressedKeys & keyFlag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Pauses the loop and drops key state. Menus receive input 1. During play the world pauses,
     * the cooldown mark is adjusted, music is marked for resume and node 15 opens, so showNotify
     * later finds state 3.
     */
    protected final void hideNotify() {
        paused = true;
        clearKeys();
        if (state == 3) {
            NodeMap.sendInput(1, true);
        } else if (state == 4) {
            GameWorld.stopCountdown();
            if (GameWorld.isCoolingDown) {
                GameWorld.lastFrameMark -= GameWorld.currentFrameMark;
            }
            resumeMusic = true;
            sound.stop();
            changeState(15);
        }
    }

    /**
     * Unpauses the loop. In menus, a paused world is resumed and NodeMap receives input 4.
     */
    protected final void showNotify() {
        paused = false;
        if (state == 3) {
            if (GameWorld.isPaused) {
                GameWorld.startCountdown();
            }
            NodeMap.sendInput(4, true);
        }
    }

    /**
     * Always selects track 1 as the game track; style 1 also asks run() to start it.
     */
    public static void setSoundFlag(int style) {
        musicTrack = 1;
        if (style == 1) {
            soundDirty = true;
            resumeMusic = true;
        }
    }

    /**
     * Serialises the table as one count byte followed by a UTF name and an int score per row, with
     * an empty name written for null entries.
     */
    private static void writeScores(int mode) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            int arrayLength = highScoreNames.length;
            dataOutputStream.writeByte(arrayLength);
            for (int i = 0; i < arrayLength; ++i) {
                if (highScoreNames[i] != null) {
                    dataOutputStream.writeUTF(highScoreNames[i].toString());
                    dataOutputStream.writeInt(highScores[i]);
                } else {
                    dataOutputStream.writeUTF("");
                    dataOutputStream.writeInt(highScores[i]);
                }
            }
            byte[] record = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            // Mode 0 writes record 1 and any other mode record -1. enteredName is cleared after
            // each save.
            if (record != null) {
                ResourceLoader.setRecordCache(mode == 0 ? 1 : -1, record);
                ResourceLoader.saveRecord(mode == 0 ? 1 : -1);
                enteredName = new Badge("");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads the table from record 1 for mode 0, or record -1 otherwise, and updates buffer 63 with
     * the top score.
     */
    public static void readScores(int mode) {
        try {
            byte[] record;
            if ((record = ResourceLoader.loadRecord(mode == 0 ? 1 : -1, true)) == null) {
                resetScores(mode);
                return;
            }
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            // Array sizes come from the record's first byte, so the table may have other than six
            // rows. A missing record or any read error restores the defaults through resetScores.
            int size = dataInputStream.readUnsignedByte();
            highScoreNames = new Badge[size];
            highScores = new int[size];
            for (int i = 0; i < size; ++i) {
                highScoreNames[i] = new Badge(dataInputStream.readUTF());
                highScores[i] = dataInputStream.readInt();
            }
            byteArrayInputStream.close();
            ResourceLoader.setBuffer(63, new Badge(highScores[0] + ""));
        } catch (Exception e) {
            resetScores(mode);
        }
    }

    /**
     * Reloads the table and returns the first row whose score is strictly lower, so ties rank
     * below existing entries. With the default table 20000…10000, 15000 gives row 3 and 20000
     * gives row 1. A score below every row gives the table length.
     */
    private static int findScorePosition(int score) {
        readScores(0);
        if (highScores != null) {
            for (int i = 0; i < highScores.length; ++i) {
                if (score <= highScores[i]) continue;
                return i;
            }
        }
        return highScores.length;
    }

    /**
     * Centres the selected group's letters on x 64 with letterSpacing between them, drawing the
     * charIndex letter red and the rest in textColor. Example: four letters 6 px wide span 24 + 15
     * = 39 px and start at 64 - 19 = 45.
     */
    private static void drawLetter(Graphics graphics, int groupIndex, int x, int y, int charIndex) {
        graphics.setFont(textFont);
        int totalWidth = 0;
        int startX = 0;
        for (int i = 0; i < letterGroups[groupIndex].length; ++i) {
            totalWidth += textFont.charWidth(letterGroups[groupIndex][i]);
            if (i == letterGroups[groupIndex].length - 1) continue;
            totalWidth += letterSpacing;
        }
        startX = 64 - totalWidth / 2;
        for (int i = 0; i < letterGroups[groupIndex].length; ++i) {
            if (i == charIndex) {
                graphics.setColor(0xff0000);
            } else {
                graphics.setColor(textColor);
            }
            graphics.drawChar(letterGroups[groupIndex][i], startX, y, 20);
            startX += textFont.charWidth(letterGroups[groupIndex][i]) + letterSpacing;
        }
        // Commit the highlighted letter once the key has not been tapped for a while
        letterNowTime = System.currentTimeMillis();
        // Once letterTimeout ms pass after the last tap, the highlighted letter is appended to the
        // name and the chooser closes.
        if (letterNowTime - letterPressTime >= letterTimeout) {
            enteredName = enteredName.concat("" + letterGroups[groupIndex][charIndex]);
            choosingLetter = false;
        }
    }

    /**
     * Restores six default rows: names from buffers 64–69 and scores from 20000 down in steps of
     * 2000 to 10000. It also updates the best-score buffer and writes the table with
     * writeScores(mode).
     */
    private static void resetScores(int mode) {
        highScoreNames = new Badge[6];
        highScores = new int[6];
        for (int i = 0; i < 6; ++i) {
            if (i < 6) {
                highScoreNames[i] = ResourceLoader.getBuffer(i + 64);
                highScores[i] = 20000 - i * 2000;
                continue;
            }
            highScoreNames[i] = new Badge("");
            highScores[i] = 20000 - i * 2000;
        }
        ResourceLoader.setBuffer(63, new Badge(highScores[0] + ""));
        writeScores(mode);
    }

    private static final char[][] keyLetters = new char[][]{
    {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H'}, {'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P'}, {'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X'}, {'Y', 'Z', '0', '1', '2', '3', '4', '5'}, {'6', '7', '8', '9', ' ', ' ', ' ', ' '}
    };
    private static int lastKeyTick = 0;
    /**
     * State of the first hidden sequence: the next step, a bit per completed step, whether it is
     * armed, the expected keys and the key recorded at each step.
     */
    private static int secretIndex;
    private static int secretMask;
    private static boolean secretArmed;
    private static int[] secretKeys;
    private static int[] secretBuffer;
    private static int currentPressed;
    public static boolean secretPending;
    public static boolean lockedSequencePassed;
    /**
     * State of the second hidden sequence, kept the same way as the first.
     */
    private static int[] lockedSequence;
    private static int[] lockedBuffer;
    private static int lockedIndex;
    private static int lockedMask;
    private static boolean lockedArmed;
    public static boolean konamiDone;
    /**
     * Play flags that SpyCar and GameWorld test: a hidden HUD, the '*' jump lock and its release,
     * and a reset pending at the next respawn. Nothing sets them in this build.
     */
    public static boolean hudHidden;
    public static boolean holdLock;
    public static boolean releaseRequest;
    public static boolean releaseDone;
    public static boolean resetPending;
    public static int resetValue;
    /**
     * Mask value meaning every one of a sequence's four steps was matched.
     */
    private static int allSecretBits;
    public static TextRenderer[] renderers;
    private static int musicTrack;
    /**
     * Request to start or restart music; update() consumes it in menus and run() during play.
     */
    private static boolean soundDirty;
    public static int konamiStep;
    private static Badge appVersion;
    /**
     * Chosen slot; -1 until state 0 or run() fills it in.
     */
    public static int saveSlot;
    private static int menuCounter;
    /**
     * Frames left before update() starts menu music; 0 means no countdown is running.
     */
    private static int menuTimer;
    private static int menuTop;
    /**
     * When set, the next level-loading frame picks a new tip.
     */
    private static boolean pickRandom;

    static {
        Font.getFont(0, 0, 0);
        // Bold small system font used by drawLetter for the letter row.
        textFont = Font.getFont(0, 1, 8);
        textColor = 0xffffff;
        gameOverEnabled = true;
        saveSlot = -1;
        menuItemsBuffer = new StringBuffer();
        random = new Random();
        pickRandom = true;
        expectedKey = 2048;
        textX = 64;
        musicTrack = 1;
        nameCursor = new Badge("|");
        maxNameLength = 3;
        enteredName = new Badge("");
        cursorBlinkPeriod = 3;
        lastKeyState = -1;
        letterSpacing = 5;
        // Milliseconds without a tap before a highlighted letter is committed.
        letterTimeout = 1500;
        newScorePosition = -1;
        char[] keyChars = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#'};
        // Sequence one is digits 1, 3, 7, 9 as key bits; sequence two below is 9, 7, 3, 1.
        secretKeys = new int[]{2, 8, 128, 512};
        secretBuffer = new int[4];
        secretArmed = true;
        allSecretBits = 15;
        lockedSequence = new int[]{512, 128, 8, 2};
        lockedBuffer = new int[4];
        lockedArmed = true;
        lockedIndex = 0;
        lockedMask = 0;
    }
}
