/*
 * Drives a MIDP game from one full-screen canvas. A thread runs run(), which each frame latches
 * keys, advances the current state, repaints synchronously, then applies gameplay checks, pacing
 * itself to frameDelay milliseconds. The integer state selects the phase: 0 reads settings, 1 is
 * the timed splash, 2 and 5 are loading screens, 3 hands control to MenuManager (which calls back
 * into onAction, canSelect, onMenuChanged and paintMenuScreen), 4 is play delegated to GameWorld,
 * 6 is a short save screen and 7 ends the loop. All state is static and shared, so transitions go
 * through setState and enterMenu, which clear input and restart the tick counter that the splash,
 * dialog and loading timelines count from. Settings, the per-mode high score tables, name entry
 * and the pause-menu key sequences also live here, stored in Resources records 0, 1 and 2.
 */
package unnamed;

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
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import telvaro.SshMidlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Set by hideNotify and cleared by showNotify; while true, run() skips whole frames and keeps
     * the world timer paused.
     */
    public static boolean paused;
    /**
     * Graphics of the paint in progress, valid only during paint; the static drawing helpers draw
     * through it instead of taking a parameter.
     */
    public static Graphics currentGraphics;
    public static SoundManager soundManager;
    /**
     * Phase selector: 0 settings, 1 splash, 2 and 5 loading, 3 menus, 4 play, 6 save screen, 7
     * exit. setState also resets input and tick, so use it for changes.
     */
    public static int state;
    public static int previousState;
    /**
     * 0 or 1; selects the high score record, the menu music track, the game music track and how
     * many cheat levels cycle.
     */
    public static int gameMode = 0;
    /**
     * Record 0 contents: byte 0 is the sound toggle, byte 1 the vibration toggle (vibrate only
     * vibrates at 0), byte 2 the storage slot.
     */
    private static byte[] settings = new byte[3];
    private static Text[] highScoreNames = new Text[6];
    /**
     * Replaced by a six-entry array in loadHighScores or resetHighScores; index 0 holds the best
     * score.
     */
    public static int[] highScores = {20000, 18000, 16000, 14000, 12000, 10000, 8000, 6000, 4000, 2000, 1000};
    /**
     * Minimum frame length in milliseconds, enforced by the busy-wait at the end of each run()
     * pass.
     */
    public static int frameDelay = 60;
    /**
     * Frames since the last setState; the splash, loading bar, save screen, blinking texts and
     * cursor all count from it.
     */
    public static int tick;
    private static Font pickerFont;
    public static int textColor;
    /**
     * When true, the next updateMusic call with musicRefresh set plays the game track once from
     * the start.
     */
    private static boolean resumeGameMusic;
    /**
     * Becomes true once the game track has ended or another track is current; after that, track 5
     * loops while the player is active.
     */
    public static boolean gameMusicDone;
    public static boolean timeLimitEnabled;
    public static boolean timeUpShown;
    private static Text appVersion;
    private static ImageForm moreGamesForm;
    public static boolean gameInProgress;
    public static StringBuffer menuText;
    public static boolean moreGamesReady;
    /**
     * Height and top of the text area of kind-1 menus, computed in onMenuChanged and reused by
     * paintMenuScreen to place the arrows below the text.
     */
    private static int menuSpan;
    private static int menuTop;
    /**
     * Countdown set to 30 by startOverlayTimer; menu music restarts when it reaches zero in
     * updateMenu.
     */
    private static int overlayTimer;
    private static TextSprite softKeyText;
    /**
     * Header row of the current menu: [0] kind, [2] title text, [5] and [6] soft key items, [7]
     * flags, [8] and [9] side arrow targets, [11] item count.
     */
    private static int[] currentMenu;
    /**
     * Items of the current menu, 8 ints each: [0] is the text id, [7] the flags, where bit 1 hides
     * the item and bit 4 selects the second font.
     */
    private static int[] currentMenuItems;
    private static Button confirmDialog;
    public static int itemIndex;
    public static int backgroundScroll;
    /**
     * Asks updateMenu or updateMusic to start music on their next call; each clears it after
     * acting.
     */
    private static boolean musicRefresh;
    public static boolean loadingWrapped;
    public static Random random;
    public static int hintIndex;
    public static boolean pickHint;
    /**
     * Key bitmasks from keyToMask. heldKeys is what is down. newPresses and newReleases collect
     * events between frames. framePresses is this frame's presses. quickTaps keeps a
     * press-and-release inside one frame visible as held for exactly one frame.
     */
    private static int heldKeys;
    private static int newPresses;
    private static int newReleases;
    private static int quickTaps;
    private static int framePresses;
    /**
     * Next key bit expected by checkKeySequence; it walks the bits for '*', '3', '7', '9'.
     */
    private static int sequenceKey;
    private static int lastKeyCode;
    private static int keyTick;
    private static boolean releasePending;
    public static TextSprite[] sprites;
    public static int nameEntryX;
    public static MIDlet midlet;
    public static int gameMusicTrack;
    /**
     * Multi-tap letters indexed by digit, so digit key n cycles through keypadLetters[n].
     */
    private static final char[][] keypadLetters;
    public static boolean letterPickerActive;
    public static int letterGroup;
    public static int letterIndex;
    public static final Text cursorText;
    public static int maxNameLength;
    public static Text playerName;
    public static int cursorBlinkRate;
    public static int lastNameKeys;
    /**
     * Time of the last multi-tap press; paintLetterPicker commits the highlighted letter
     * letterCommitDelay milliseconds later.
     */
    public static long letterTime;
    public static int letterSpacing;
    public static long currentTime;
    public static int letterCommitDelay;
    /**
     * Table position from getRank, where 0 is best; 6 or more means the score did not place, and
     * -1 means no game has ended yet.
     */
    public static int highScoreRank;
    private static Text[] rankLabels;
    private static Text[] scoreLabels;
    private static final char[][] letterGrid;
    /**
     * Key-sequence trackers for the pause menu. The combo expects '1','3','7','9' and the cheat
     * '9','7','3','1' as keypad bits. Each matched step sets one bit in its mask, so 15 means all
     * four matched.
     */
    public static int[] comboKeys;
    public static int[] comboInput;
    public static boolean comboActive;
    public static int currentKey;
    public static int comboStep;
    public static int comboMask;
    public static int comboTarget;
    public static boolean comboUnlocked;
    public static boolean timerNotice;
    public static int[] cheatKeys;
    public static int[] cheatInput;
    public static boolean cheatActive;
    public static int cheatStep;
    public static int cheatMask;
    public static boolean cheatUnlocked;
    public static int cheatLevel;

    static {
        Font.getFont(0, 0, 0);
        // System face, bold style, small size, in MIDP Font constants; used only for the letter
        // picker.
        pickerFont = Font.getFont(0, 1, 8);
        textColor = 0xFFFFFF;
        timeLimitEnabled = true;
        menuText = new StringBuffer();
        random = new Random();
        pickHint = true;
        sequenceKey = 2048;
        nameEntryX = 64;
        gameMusicTrack = 2;
        keypadLetters = new char[][]{{'0'}, {'1'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'}, {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        cursorText = new Text("|");
        maxNameLength = 3;
        playerName = new Text("");
        cursorBlinkRate = 3;
        lastNameKeys = -1;
        letterSpacing = 5;
        letterCommitDelay = 1500;
        highScoreRank = -1;
        rankLabels = new Text[6];
        scoreLabels = new Text[6];
        letterGrid = new char[][]{{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H'}, {'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P'}, {'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X'}, {'Y', 'Z', '0', '1', '2', '3', '4', '5'}, {'6', '7', '8', '9', ' ', ' ', ' ', ' '}};
        char[] chars = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#'};
        comboKeys = new int[]{2, 8, 128, 512};
        comboInput = new int[4];
        comboActive = true;
        comboTarget = 15;
        cheatKeys = new int[]{0x200, 128, 8, 2};
        cheatInput = new int[4];
        cheatActive = true;
        cheatStep = 0;
        cheatMask = 0;
    }

    public GameCanvas(MIDlet midlet) {
        // Drawing code uses fixed 128x160 coordinates throughout rather than querying the canvas
        // size.
        setFullScreenMode(true);
        GameCanvas.midlet = midlet;
        String version;
        // appVersion stays null when the application property is absent, and that null is what
        // later reaches string 52.
        if ((version = midlet.getAppProperty("MIDlet-Version")) != null) {
            appVersion = new Text(version);
        }
        TextUtil.init(midlet);
        // Resources calls run in a fixed order: the header and first set are opened and store 0 is
        // cleared, loadSprites builds the fonts from that set, then the second set is opened
        // before the menus start.
        Resources.begin("hdr");
        Resources.setVersion(2);
        Resources.open("files");
        Resources.clearStore(0);
        loadSprites();
        Resources.open("telvaro", 5);
        showMainMenu();
    }

    /**
     * Frame loop: input and state logic first, then a synchronous repaint through serviceRepaints,
     * then gameplay checks, then yielding until frameDelay ms have passed since the frame began. A
     * frame that overruns is not made up. The loop exits only when state becomes 7, after which
     * the MIDlet is destroyed.
     */
    public final void run() {
        while (state != 7) {
            // While hidden, no frames run; pausing the world timer on every pass keeps game time
            // from advancing.
            if (paused) {
                GameWorld.pauseTimer();
                Thread.yield();
                continue;
            }
            long start = System.currentTimeMillis();
            updateState();
            repaint();
            serviceRepaints();
            updateGame();
            while (start + frameDelay > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        SshMidlet.instance.destroyApp(true);
    }

    /**
     * Runs after painting, so a state switch made here shows from the next frame on; only state 4
     * does any work besides counting ticks.
     */
    private void updateGame() {
        if (state == 4) {
            GameWorld.updateHeight();
            GameWorld.updateScrollState();
            if (GameWorld.timerValue == 0L) {
                GameWorld.checkMilestone();
            }
            // A pending level hands over to the loader state 5; pickHint makes that loader draw a
            // fresh random hint.
            if (GameWorld.levelSelect > 0) {
                pickHint = true;
                setState(5);
            }
            // Time-up is handled in two steps. The first frame with negative time shows message 67
            // once. Only when that message's timer runs out does play end, in menu 23 for mode 0
            // or menu 24 for mode 1.
            if (timeLimitEnabled) {
                if (GameWorld.player.timeLeft < 0 && !timeUpShown) {
                    GameWorld.setMessage(67);
                    timeUpShown = true;
                }
                if (timeUpShown && GameWorld.messageTimer == 0) {
                    timeUpShown = false;
                    enterMenu(gameMode == 0 ? 23 : 24);
                }
            } else if (timerNotice) {
                timerNotice = false;
            }
            // 1835008 is the OR of the bits for key codes -7, -8 and -11; any of them pauses into
            // menu 20 unless the time-up message is showing.
            if (wasPressed(1835008) && !timeUpShown) {
                endGame();
            }
        }
        tick++;
    }

    /**
     * Only the first six names receive a MIME type, chosen from the file extension; a name with
     * any other extension keeps a null type. This is called lazily from onMenuChanged the first
     * time a menu opens.
     */
    public static final void loadSounds() {
        soundManager = new SoundManager();
        if (soundManager != null) {
            String[] types = new String[6];
            String[] names = Resources.readNames(1);
            for (int i = 0; i < types.length; i++) {
                if (names[i].endsWith(".mid")) {
                    types[i] = "audio/midi";
                } else if (names[i].endsWith(".wav")) {
                    types[i] = "audio/wav";
                } else if (names[i].endsWith(".amr")) {
                    types[i] = "audio/amr";
                }
            }
            soundManager.load(names, types);
        }
    }

    /**
     * While state is 0, loadSettings runs every frame until it moves on. processInput runs before
     * the switch so that wasPressed sees this frame's keys.
     */
    public final void updateState() {
        if (state == 0) {
            loadSettings();
        }
        processInput();
        switch (state) {
            case 1:
                try {
                    // Splash timeline: at tick 49 sound 1 starts, matching the switch to image 2
                    // in paintSplash. At tick 97 sound 2 starts, the strings load and state 2
                    // begins, with the version text put into string 52.
                    if (tick != 0) {
                        if (tick == 49) {
                            Resources.playSound(1);
                        } else if (tick == 97) {
                            Resources.playSound(2);
                            GameWorld.loadStrings(0);
                            setState(2);
                            Resources.stopSound(1);
                            Resources.setString(52, appVersion);
                            return;
                        }
                    }
                } catch (Exception e) {
                }
                // An exception in the splash steps is ignored and the splash keeps running; every
                // tick except 97 re-arms pickHint.
                pickHint = true;
                return;

            case 2:
                GameWorld.loadSceneAssets();
                return;

            case 3:
                MenuManager.update();
                return;

            case 4:
                // Game frame order: music, palette after a stage advance, the key-sequence check,
                // actor updates, then achievements and stars in mode 1.
                updateMusic();
                if (GameWorld.stageAdvanced) {
                    GameWorld.stageAdvanced = false;
                    GameWorld.applyPalette();
                }
                // The '*','3','7','9' sequence is tracked only while no time-up message shows.
                if (!timeUpShown) {
                    checkKeySequence();
                }
                GameWorld.updateActors();
                if (gameMode == 1) {
                    GameWorld.checkAchievements();
                }
                if (gameMode == 1) {
                    GameWorld.updateStars();
                    return;
                }
                break;

            case 5:
                GameWorld.runSceneLogic();
                break;

            // State 6 lasts 15 ticks and then opens pause menu 20; paint draws the save screen for
            // the same span.
            case 6:
                if (tick > 15) {
                    enterMenu(20);
                    return;
                }
                break;
        }
    }

    /**
     * Each state has its own painter; state 6 draws only while tick is at most 15, in step with
     * updateState.
     */
    public final void paint(Graphics g) {
        currentGraphics = g;
        switch (state) {
            case 1:
                paintSplash();
                return;

            case 2:
                paintLoading(tick, 9);
                return;

            case 3:
                MenuManager.paint(g);
                return;

            case 4:
                drawGame();
                return;

            case 5:
                paintLoading(tick, 13);
                return;

            case 6:
                if (tick <= 15) {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                    g.setColor(textColor);
                    g.drawString("SAVE ", 64, 80, 33);
                    return;
                }
                break;
        }
    }

    /**
     * Draw order: HUD first, then camera and tile cache, actors on top, and the status bar last.
     */
    public static final void drawGame() {
        GameWorld.drawHud();
        GameWorld.updateCamera(false);
        GameWorld.updateTileCache();
        GameWorld.drawActors();
        GameWorld.drawStatusBar();
    }

    /**
     * Used when a pause key is pressed during play. During a transition, lastTick is reduced by
     * currentTick. Resuming the music is remembered only if the game track is actually playing;
     * then sound stops and menu 20 opens.
     */
    public static final void endGame() {
        if (GameWorld.inTransition) {
            GameWorld.lastTick -= GameWorld.currentTick;
        }
        resumeGameMusic = soundManager.type == gameMusicTrack && soundManager.isPlaying();
        soundManager.stop();
        enterMenu(20);
    }

    public final void showMainMenu() {
        MenuManager.init(this);
        // The menu size matches the fixed 128x160 drawing area used everywhere else.
        MenuManager.setSize(128, 160);
        MenuManager.open("menu");
    }

    /**
     * Called from setState whenever the menu state is left: Resources.playSound is called with ids
     * 0 and 3, then channels 0 and 1 of the sound manager are stopped.
     */
    public static final void stopAllSounds() {
        Resources.playSound(0);
        Resources.playSound(3);
        soundManager.stop(0);
        soundManager.stop(1);
    }

    /**
     * A stored record supplies the slot from byte 2; without one, TextUtil.askSlot(-1) provides
     * it. A non-negative slot is saved and starts the splash. A negative result opens menu 0 and
     * shows item -1-slot, so -3 shows item 2.
     */
    public static final void loadSettings() {
        buildMenuLayout();
        byte[] data;
        int slot;
        if ((data = Resources.readRecord(0, true)) != null) {
            settings = data;
            slot = settings[2];
        } else {
            slot = TextUtil.askSlot(-1);
        }
        if (slot >= 0) {
            settings[2] = (byte) slot;
            Resources.setSlot(settings[2], true);
            Resources.writeRecord(0, settings);
            Resources.flush(0);
            setState(1);
            return;
        }
        enterMenu(0);
        MenuManager.showItem(0, -1 - slot);
    }

    /**
     * Builds one 8-int row per Resources.count() entry: [0] the entry index, [1] 7, [7] 0, and -1
     * everywhere else. The same array becomes the data of menus 0 and 7. With 2 entries the array
     * holds 16 ints and row 1 starts at index 8.
     */
    public static final void buildMenuLayout() {
        int[] data = new int[Resources.count() * 8];
        for (int i = 0; i < data.length; i++) {
            data[i] = -1;
        }
        for (int i = 0; i < Resources.count(); i++) {
            int base = i * 8;
            data[base + 0] = i;
            data[base + 7] = 0;
            data[base + 1] = 7;
        }

        MenuManager.setMenuData(0, data);
        MenuManager.setMenuData(7, data);
    }

    /**
     * Callback from MenuManager. The checks are independent ifs rather than a chain, so each
     * action is tested separately, and record 0 is written after every call.
     */
    public final void onAction(int action, int depth, int level) {
        System.out.println(" Perform action " + action);

        // Setting state directly ends run() at its next loop check, without the resets setState
        // performs.
        if (action == 9) {
            state = 7;
        }

        // New game: mode 0 turns on alt mode, the world's scene, stats, stars and counters are
        // reset, and loader state 5 runs with a fresh hint.
        if (action == 15) {
            GameWorld.isAltMode = (gameMode == 0);
            GameWorld.resetScene();
            pickHint = true;
            GameWorld.loadAchievements();
            GameWorld.loadStars();
            GameWorld.stageDirty = false;
            GameWorld.starChanged = false;
            GameWorld.resetStats();
            GameWorld.starMask = 0;
            GameWorld.timerValue = 0L;
            GameWorld.inTransition = false;
            GameWorld.spawnCount = 0;
            GameWorld.specialCount = 1;
            setState(5);
        }

        // level goes straight to setState, so it has to be a valid state number.
        if (action == 14) {
            MenuManager.back();
            setState(level);
        }

        // Stores the chosen slot in byte 2 and selects it in Resources before saving; string 52 is
        // refreshed with the version text.
        if (action == 18) {
            int slot = MenuManager.selected();
            Resources.setSlot(slot, true);
            settings[2] = (byte) slot;
            Resources.writeRecord(0, settings);
            Resources.flush(0);
            Resources.setString(52, appVersion);
        }

        if (action == 19) {
            gameMode = 0;
            musicRefresh = true;
            GameWorld.iconDirty = true;
            GameWorld.clearLevel(true);
            gameInProgress = false;
        }

        // Resets both modes' tables; each resetHighScores call saves its own record.
        if (action == 16) {
            resetHighScores(0);
            resetHighScores(1);
            GameWorld.resetAchievements();
            GameWorld.resetStars();
        }

        // Actions 10 and 11 set the sound byte to 0 or 1 directly. Action 12 toggles it and
        // updates frame slot 25 to 38 for 1 or 37 for 0.
        if (action == 10) {
            soundManager.muted = true;
            settings[0] = 0;
        } else if (action == 11) {
            settings[0] = 1;
            soundManager.muted = false;
        } else if (action == 12) {
            settings[0] = (byte) ((settings[0] + 1) % 2);
            if (settings[0] == 1) {
                soundManager.stop();
                soundManager.muted = false;
                Resources.setFrame(25, 38);
            } else {
                soundManager.muted = true;
                // In the toggle's 0 branch, music is started only when the current menu is kind 3.
                if (MenuManager.kindOf(depth) == 3) {
                    soundManager.play((gameMode == 1 ? 1 : 0), true);
                }
                Resources.setFrame(25, 37);
            }
        }

        // The byte is flipped before vibrate runs, so the feedback buzz happens only when the new
        // value is 0, the value at which vibrate vibrates.
        if (action == 13) {
            settings[1] = (byte) ((settings[1] + 1) % 2);
            if (settings[1] == 0) {
                vibrate(200);
                Resources.setFrame(26, 37);
            } else {
                Resources.setFrame(26, 38);
            }
        }

        Resources.writeRecord(0, settings);
        Resources.flush(0);

        // The mode flips after the record write; gameMode is not stored in settings.
        if (action == 17) {
            gameMode = (gameMode + 1) % 2;
            musicRefresh = true;
            GameWorld.iconDirty = true;
        }
    }

    /**
     * Type 0 items need a rank below 6 from the last game over; type 1 items need
     * GameWorld.stageDirty; every other type passes.
     */
    public final boolean canSelect(int type, int data, int id) {
        if (type == 0) {
            if (highScoreRank < 6) {
                return true;
            }
            return false;
        } else if (type == 1) {
            return GameWorld.stageDirty;
        }
        return true;
    }

    /**
     * Menu 0 shows only id 3, and menu 2 shows only ids 3 and 20. Menu 1 hides everything until
     * the more-games form, created lazily here, reports done.
     */
    public final boolean isItemVisible(int menu, int type, int id) {
        if (menu == 0) {
            if (id == 3) {
                return true;
            }
            return false;
        } else if (menu == 2) {
            if (id == 3 || id == 20) {
                return true;
            }
            return false;
        }

        if (menu == 1) {
            if (moreGamesForm == null) {
                initMoreGamesForm();
            }
            return moreGamesForm.isDone();
        }
        return true;
    }

    /**
     * Every item of menu 0 is disabled; other menus enable all items.
     */
    public final boolean isItemEnabled(int menu, int type, int id) {
        if (menu == 0) {
            return false;
        }
        return true;
    }

    /**
     * Runs on every menu switch. It clears input and caches the new menu's header and items for
     * paint, then finishes the old menu: leaving game over commits the score and leaving the form
     * frees its images. It then settles music and prepares the new menu by its kind. Record 0 is
     * written at least once per call.
     */
    public final void onMenuChanged(int previousMenu, int newMenu) {
        System.out.println("onmenu changed");
        clearKeys();
        int[] data = MenuManager.getMenuData(newMenu);
        int[] items = MenuManager.getMenuItems(newMenu);
        int[] previousData = MenuManager.getMenuData(previousMenu);
        MenuManager.getMenuItems(previousMenu);
        currentMenu = data;
        currentMenuItems = items;

        int kind = data[0];
        int flags = data[7];
        int previousKind = previousData[0];
        // menuText is rebuilt from empty for kind-1 menus, so the previous menu's text never
        // carries over.
        if (menuText.length() > 0) {
            menuText.delete(0, menuText.length());
        }
        if (previousMenu == 6) {
            Resources.writeRecord(0, settings);
            Resources.flush(0);
        }
        // Leaving a kind-7 menu inserts the entered name at highScoreRank, restarts the menu track
        // and starts the next name from empty; insertHighScore ignores ranks past the table end.
        if (previousKind == 7) {
            System.out.println("onmenu changed game over " + musicRefresh);
            musicRefresh = true;
            gameInProgress = false;
            if (settings[0] == 0) soundManager.play((gameMode == 1 ? 1 : 0), true);
            insertHighScore(playerName, GameWorld.score, highScoreRank);
            playerName = new Text("");
            MenuManager.setOption(65568, false);
        }
        if (soundManager == null) {
            loadSounds();
        }
        // With flag 8 clear and no game in progress, music restarts on the next updateMenu;
        // otherwise sound stops now.
        if ((flags & 8) == 0 && !gameInProgress) {
            musicRefresh = true;
        } else {
            soundManager.stop();
            musicRefresh = false;
        }
        if (previousMenu == 1) {
            Resources.playSound(12);
        }

        // Kind 1 joins the visible item texts with '|' and hands them to TextSprite as one
        // scrolling block, skipping item 0 when it serves as the header.
        if (kind == 1) {
            boolean hasHeader = (data[7] & 0x2000) != 0;
            boolean hasArrows = !(data[9] == -1 && data[8] == -1);
            // the header item is drawn separately as a title
            for (int j = hasHeader ? 1 : 0; j < data[11]; j++) {
                int itemFlags = items[j * 8 + 7];
                int textId = items[j * 8 + 0];
                if ((itemFlags & 1) == 0) {
                    menuText.append(((menuText.length() == 0) ? "" : "|") + Resources.getText(textId));
                }
            }
            TextSprite.reset();
            int listFlags = data[7];
            int x = 0;
            int align = 17;

            if (newMenu == 1) {
                x = 50;
            }
            // Flag 0x100 sets x 58 with anchor 3, and flag 0x80 uses anchor 20; otherwise x is 0,
            // or 50 for menu 1, with anchor 17.
            if ((listFlags & 0x100) != 0) {
                x = 58;
                align = 3;
            }
            if ((listFlags & 0x80) != 0) {
                align = 20;
            }

            // menuSpan starts at 117 from top 30, loses the header height (line height + 5) and is
            // rounded down to whole lines. With line height 10: top becomes 45 and span 102, then
            // 100.
            TextUtil.setImage(sprites[0].image);
            int lineHeight = TextUtil.lineHeight();
            int headerHeight = lineHeight + 5;
            menuSpan = 117;
            menuTop = 30;
            if (hasHeader) {
                menuTop += headerHeight;
                menuSpan -= headerHeight;
            }
            menuSpan = (menuSpan / lineHeight) * lineHeight;

            // Layout: x 8 and width 112 leave room for side arrows, otherwise 0 and 128; then top,
            // height, base x (0 when flag 0x80 is set, else 64), x offset, anchor, and the offset
            // of the last full line.
            int[] layout = new int[]{
                (hasArrows ? 8 : 0), menuTop, (hasArrows ? 112 : 128), menuSpan, (((listFlags & 0x80) != 0) ? 0 : 64), x,
                align, menuSpan - lineHeight
            };
            TextSprite.setupMenu(Resources.getWords(menuText.toString()), layout, sprites[0]);
        }
        // Menu 6 shows the sound and vibration bytes as frame 37 or 38 in slots 25 and 26 and
        // saves the record.
        if (newMenu == 6) {
            Resources.setFrame(25, (settings[0] == 0 ? 37 : 38));
            Resources.setFrame(26, (settings[1] == 0 ? 37 : 38));
            Resources.writeRecord(0, settings);
            Resources.flush(0);
        }
        // Menu 7 preselects the stored slot from byte 2.
        if (newMenu == 7) {
            MenuManager.showItem(7, settings[2]);
        }
        // Leaving menu 7 refreshes string 84 with the top score of the table in memory.
        if (previousMenu == 7 && highScores != null) {
            Resources.setString(84, new Text(highScores[0] + ""));
        }

        Resources.writeRecord(0, settings);
        Resources.flush(0);

        // Kind 4 reloads the current mode's table and caches the score texts that paintHighScores
        // draws.
        if (kind == 4) {
            loadHighScores(gameMode);
            for (int i = 0; i < 6; i++) {
                scoreLabels[i] = new Text(highScores[i] + "");
            }
        }
        if (kind == 5) {
            GameWorld.loadAchievements();
        }
        // Kind 7 clears the level, ranks the final score, enables option 65568 when the score
        // places, and writes the 1-based rank into string 68. Mode 1 also saves achievements and
        // stars.
        if (kind == 7) {
            GameWorld.clearLevel(true);
            highScoreRank = getRank(GameWorld.score);
            if (highScoreRank < 6) {
                MenuManager.setOption(65568, true);
            }
            Resources.setString(68, new Text((highScoreRank + 1) + ""));
            if (gameMode == 1) {
                GameWorld.checkAchievements();
                GameWorld.saveAchievements();
            }
            if (gameMode == 1) {
                GameWorld.loadStars();
                GameWorld.updateStars();
                GameWorld.saveStars();
            }
        }

        // Kind 3 builds the third font sprite on first use (mask variant 1, style 5) and gives the
        // form its image list once before showing it.
        if (kind == 3) {
            if (moreGamesForm == null) {
                initMoreGamesForm();
            }
            if (!moreGamesReady) {
                if (sprites[2] == null) {
                    byte[] image = Resources.readFile(Resources.readString(0, 11));
                    byte[] mask = Resources.readFile(Resources.readString(2, 1));
                    byte[] fontData = Resources.readFile(Resources.readString(2, 0));
                    sprites[2] = new TextSprite(Resources.composeImage(image, mask, 1), fontData);
                    sprites[2].setStyle(5);
                }
                moreGamesForm.setImages(new Object[]{
                    sprites[2].image, sprites[0].image, sprites[1].image, sprites[2].image,
                    sprites[0].image
                });
                moreGamesReady = true;
            }
            TextUtil.setMode(2);
            moreGamesForm.show();
        }
        // Leaving the form calls Resources.playSound for ids 20 to 23, the same ids the form's
        // getImage serves. It then runs garbage collection and disposes the third sprite.
        if (previousKind == 3 && kind != 3 && moreGamesForm != null) {
            Resources.playSound(23);
            Resources.playSound(20);
            Resources.playSound(21);
            Resources.playSound(22);
            System.gc();
            Thread.yield();
            if (sprites[2] != null) {
                sprites[2].dispose();
                sprites[2] = null;
            }
        }
    }

    /**
     * Keys 0 and 1 move the selection of a kind-1 text menu, with 1 meaning down; other kinds
     * ignore them.
     */
    public final void onMenuKey(int key) {
        int menu = MenuManager.current();
        int[] data = MenuManager.getMenuData(menu);
        int kind = data[0];
        if (key == 1 || key == 0) {
            boolean down = (key == 1);
            if (kind == 1) {
                TextSprite.setSelected(TextSprite.count() - 1, down);
            }
        }
    }

    /**
     * Per-frame menu logic; it returns at once outside state 3.
     */
    public final void updateMenu() {
        if (state != 3) {
            return;
        }
        if (soundManager != null) {
            // restart the menu music after a short delay
            if (overlayTimer > 0) {
                overlayTimer--;
                // The restart happens only when the menu lacks flag 8 and no game is in progress;
                // track 1 plays in mode 1, otherwise track 0.
                if (overlayTimer == 0 && (currentMenu[7] & 8) == 0 && !gameInProgress) {
                    soundManager.play((gameMode == 1 ? 1 : 0));
                    musicRefresh = true;
                }
            }
            if (musicRefresh) {
                // Looping music plays only when the sound byte is 0, but the request is cleared
                // either way.
                if (settings[0] == 0) {
                    soundManager.play((gameMode == 1 ? 1 : 0), true);
                }
                musicRefresh = false;
            }
        }

        // While the form is active, it receives the last raw key code on any press and updates
        // every frame; once inactive, menu 3 is re-entered.
        if (currentMenu[0] == 3) {
            if (moreGamesForm != null && moreGamesForm.active) {
                if (anyKeyPressed()) {
                    moreGamesForm.handleKey(lastKeyCode);
                }
                moreGamesForm.update();
            } else {
                enterMenu(3);
            }
        }
        // Both key sequences are tracked only on menu 20. A finished combo is checked once and
        // tracking is then re-armed.
        if (MenuManager.current() == 20) {
            updateCombo();
            updateCheat();
            if (!comboActive) {
                checkCombo();
                comboActive = true;
            }
            // With the time limit off, '*' turns it back on and sets the player's time left to 0.
            if (!timeLimitEnabled && wasPressed(2048)) {
                timeLimitEnabled = true;
                GameWorld.player.timeLeft = 0;
            }
        }
    }

    /**
     * Stops sound unless the current menu carries flag 8.
     */
    public final void pauseMusic() {
        int menu = MenuManager.current();
        int[] data = MenuManager.getMenuData(menu);
        int flags = data[7];
        if ((flags & 8) == 0) {
            soundManager.stop();
        }
    }

    /**
     * Starts the 30-frame delay after which updateMenu restarts menu music.
     */
    public final void startOverlayTimer() {
        int menu = MenuManager.current();
        MenuManager.getMenuData(menu);
        overlayTimer = 30;
    }

    /**
     * Draws the background, title, items by kind and soft keys. Returns 15 when soft-key labels
     * were drawn (flag 0x200 at depth 0), otherwise 7.
     */
    public final int paintMenuScreen(Graphics g) {
        TextUtil.prepare(g);
        int menu = MenuManager.current();
        int selected = MenuManager.selected();
        int kind = currentMenu[0];
        int flags = currentMenu[7];

        int background;
        if ((background = MenuManager.indexOf(menu)) != -1) {
            paintBackground(g, background);
        }

        int title;
        if (kind != 3 && (title = currentMenu[2]) != -1) {
            // Flag 0x40 formats title and item texts through TextUtil instead of using plain
            // resource strings.
            Text n = ((flags & 0x40) != 0) ? TextUtil.formatText(MenuManager.selected(), 1, null) : Resources.getText(title);
            sprites[1].drawText(currentGraphics, 64, 10, n, Graphics.HCENTER | Graphics.VCENTER);
        }
        int count = currentMenu[11];
        int row = 0;

        // Rows sit fontHeight + 2 apart, or image 15's height + 2 when background 3 uses it as a
        // row plate and it is taller.
        int fontHeight = sprites[0].lineHeight();
        int rowSpacing = (fontHeight + 2);
        if (background == 3 && rowSpacing < Resources.getImage(15).getHeight() + 2) {
            rowSpacing = Resources.getImage(15).getHeight() + 2;
        }
        for (int i = 0; i < count; i++) {
            int itemFlags = currentMenuItems[i * 8 + 7];
            if ((itemFlags & 1) != 0) {
                // hidden item
                continue;
            }
            int textId = currentMenuItems[i * 8 + 0];
            Text n = ((flags & 0x40) != 0) ? TextUtil.formatText(textId, 0, null) : Resources.getText(textId);
            if (kind == 0) {
                TextSprite t = sprites[0];
                int boxWidth = t.textWidth(n);
                int boxHeight = t.lineHeight();

                // On the selected row, background 3 draws image 14. Otherwise image 13 is drawn
                // right-anchored left of the text and mirrored to its right. A text 40 px wide
                // puts those anchors at x 43 and 86.
                if (i == selected && (flags & 0x20) == 0) {
                    if (background == 3) {
                        Image img = Resources.getImage(14);
                        g.drawImage(img, 5, (40 + rowSpacing * row) - (img.getHeight() - boxHeight) / 2, Graphics.LEFT | Graphics.TOP);
                    } else {
                        Image img = Resources.getImage(13);
                        int y = (40 + rowSpacing * row) + fontHeight / 2;
                        int x = ((128 - boxWidth) >> 1) - 2 + 1;
                        g.drawImage(img, x, y, Graphics.RIGHT | Graphics.VCENTER);
                        int x2 = ((128 + boxWidth) >> 1) + 2;
                        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x2, y, Graphics.LEFT | Graphics.VCENTER);
                    }
                } else if (background == 3) {
                    Image img = Resources.getImage(15);
                    g.drawImage(img, 5, (40 + rowSpacing * row) - (img.getHeight() - boxHeight) / 2, Graphics.LEFT | Graphics.TOP);
                }
                // Flag 0x80 left-aligns at x 10, otherwise text is centred at x 64; item bit 4
                // switches to the second font.
                boolean leftAligned = (flags & 0x80) != 0;
                int ax = leftAligned ? 10 : 64;
                int align = leftAligned ? (Graphics.LEFT | Graphics.VCENTER) : (Graphics.HCENTER | Graphics.TOP);
                if ((itemFlags & 4) != 0) {
                    t = sprites[1];
                }
                t.drawText(g, ax, (40 + rowSpacing * row), n, align);
            }
            // row advances only for shown items, so hidden items leave no gap.
            row++;
        }

        // Kind 1 draws the header at y 30 and the scrolling text, then restores the full-screen
        // clip before drawing the arrows.
        if (kind == 1) {
            if ((flags & 0x2000) != 0) {
                int header = currentMenuItems[0];
                sprites[1].drawText(g, 64, 30, Resources.getText(header), Graphics.HCENTER | Graphics.TOP);
            }
            TextSprite.drawMenu(g, itemIndex);

            g.setClip(0, 0, 128, 160);

            // Flag bits 1 and 2 of the current text item show image 18 and its vertical flip below
            // the text; when both show, they sit side by side.
            boolean canScrollUp = (TextSprite.getFlags(itemIndex) & 1) != 0;
            boolean canScrollDown = (TextSprite.getFlags(itemIndex) & 2) != 0;
            if (canScrollUp) {
                Image img = Resources.getImage(18);
                int x = 64;
                if (canScrollDown) {
                    x -= img.getWidth();
                }
                g.drawImage(img, x, menuTop + menuSpan + 5, Graphics.HCENTER | Graphics.TOP);
            }
            if (canScrollDown) {
                Image img = Resources.getImage(18);
                int x = 64;
                if (canScrollUp) {
                    x += img.getWidth();
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR_ROT180, x, menuTop + menuSpan + 5, Graphics.HCENTER | Graphics.TOP);
            }
            // Side arrows appear when [9] or [8] is set, at y 80, shifting 0 to 2 px with tick to
            // jiggle.
            if (currentMenu[9] != -1) {
                Image img = Resources.getImage(19);
                int x = 128 - 3 - img.getWidth();
                x += (tick % 3);
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, 80, Graphics.LEFT | Graphics.VCENTER);
            }
            if (currentMenu[8] != -1) {
                Image img = Resources.getImage(19);
                int x = 3 + img.getWidth();
                x += (tick % 3);
                g.drawImage(img, x, 80, Graphics.RIGHT | Graphics.VCENTER);
            }
        } else if (kind == 2) {
            paintDialog(g);
        } else if (kind == 4) {
            paintHighScores(g);
        } else if (kind == 6) {
            paintBonusList(g);
        } else if (kind == 5) {
            paintScoreList(g);
        } else if (kind == 7) {
            paintHighScoreEntry(g);
        } else if (kind == 3 && moreGamesForm != null) {
            moreGamesForm.paint(g);
        }
        // Menu 1 draws image 12 centred, with its bottom a third of its height above y 80.
        if (menu == 1) {
            Image img = Resources.getImage(12);
            g.drawImage(Resources.getImage(12), 64, 80 - img.getHeight() / 3, Graphics.HCENTER | Graphics.BOTTOM);
        }

        int result = 7;
        if ((flags & 0x200) != 0 && MenuManager.depth() == 0) {
            if (softKeyText == null) {
                softKeyText = sprites[0];
            }
            int n = currentMenu[5];
            if (n != -1) {
                int[] data = MenuManager.getItem(n);
                int label = data[4];
                softKeyText.drawText(g, 2, 160 - 2, Resources.getText(label), Graphics.LEFT | Graphics.BOTTOM);
            }
            n = currentMenu[6];
            if (n != -1) {
                int[] data = MenuManager.getItem(n);
                int label = data[4];
                softKeyText.drawText(g, 128 - 2, 160 - 2, Resources.getText(label), Graphics.RIGHT | Graphics.BOTTOM);
            }
            result = 15;
        }

        return result;
    }

    /**
     * Types 0 and 4 fill black, type 1 fills white, type 3 draws image 3, and type 2 scrolls image
     * 0; other types draw nothing.
     */
    public static final void paintBackground(Graphics g, int type) {
        Image img;
        g.setClip(0, 0, 128, 160);
        if (type == 0) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 160);
        } else if (type == 1) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 128, 160);
        } else if (type == 2) {
            // scrolling background
            img = Resources.getImage(0);
            // Image 0 is drawn ending at and starting at backgroundScroll, so the two copies tile
            // vertically; the offset grows 10 px per paint and wraps once past 160.
            if (backgroundScroll > 160) {
                backgroundScroll = 0;
            }
            g.drawImage(img, 0, backgroundScroll, Graphics.LEFT | Graphics.BOTTOM);
            g.drawImage(img, 0, backgroundScroll, Graphics.LEFT | Graphics.TOP);

            backgroundScroll += 10;
        } else if (type == 3) {
            img = Resources.getImage(3);
            g.drawImage(img, 0, 0, Graphics.LEFT | Graphics.TOP);
        } else if (type == 4) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 128, 160);
        }
    }

    /**
     * Creates the form only once. Its getImage maps four string ids to images 20 to 23 and returns
     * null for any other id; the other overrides just defer to ImageForm.
     */
    public static final void initMoreGamesForm() {
        if (moreGamesForm == null) {
            moreGamesForm = new ImageForm(128, 160) {

                public final Image getImage(String id) {
                    if (id.equals("27787")) {
                        return Resources.getImage(20);
                    } else if (id.equals("26162")) {
                        return Resources.getImage(21);
                    } else if (id.equals("24171")) {
                        return Resources.getImage(22);
                    } else if (id.equals("LOG")) {
                        return Resources.getImage(23);
                    }
                    return null;
                }

                public final void drawBackground(Graphics g) {
                    super.drawBackground(g);
                }

                public final void onSelect(Text n) {
                    super.onSelect(n);
                }

                public final void onCancel(Text n) {
                    super.onCancel(n);
                }
            };
            moreGamesForm.load(Resources.readFile("/moregames"));
        }
    }

    /**
     * Vibrates only when settings byte 1 is 0.
     */
    public static final void vibrate(int duration) {
        if (settings[1] != 0) {
            return;
        }
        Display.getDisplay(midlet).vibrate(duration);
    }

    /**
     * Black screen with image 1 before tick 49, image 2 until tick 96, and nothing but black at
     * tick 97, the frame on which updateState leaves the splash.
     */
    private void paintSplash() {
        currentGraphics.setColor(0x000000);
        currentGraphics.fillRect(0, 0, 128, 160);

        if (tick == 97) {
            return;
        }

        int id;
        if (tick < 49) {
            id = 1;
        } else if (tick < 97) {
            id = 2;
        } else {
            id = 1;
        }

        Image img = Resources.getImage(id);
        if (img != null) {
            if (id == 3) {
                currentGraphics.drawImage(img, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
                img = Resources.getImage(4);
                currentGraphics.drawImage(img, 64, 20, Graphics.HCENTER | Graphics.TOP);
            } else {
                currentGraphics.drawImage(img, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Button 38 is fetched on first use. When the first handle pass returns true, nothing else is
     * drawn this frame. Otherwise text 6 blinks (ticks 6 to 9 of every 10) and the second pass
     * runs. Any key then releases the button and opens menu 3.
     */
    public static final void paintDialog(Graphics g) {
        if (confirmDialog == null) {
            confirmDialog = GameWorld.buttons[38];
        }

        boolean finished = confirmDialog.handle(0, 64, 65, Graphics.LEFT | Graphics.TOP, false, false, false);
        if (finished) {
            return;
        }
        if (tick % 10 > 5) {
            sprites[0].drawText(currentGraphics, 64, 160 - sprites[0].lineHeight() * 2, Resources.getText(6), Graphics.HCENTER | Graphics.TOP);
        }
        confirmDialog.handle(1, 64, 65, Graphics.LEFT | Graphics.TOP, false, false, true);
        if (anyKeyPressed()) {
            confirmDialog.reset();
            confirmDialog = null;
            GameWorld.buttons[38] = null;
            enterMenu(3);
            clearKeys();
        }
    }

    /**
     * Every transition clears input, restarts tick at 0 and resets itemIndex and TextSprite.
     * Entering play marks a game in progress and requests music; leaving the menus stops all
     * sounds.
     */
    public static final void setState(int newState) {
        clearKeys();
        tick = 0;
        if (newState == 4) {
            gameInProgress = true;
            musicRefresh = true;
        }
        previousState = state;
        state = newState;
        itemIndex = 0;
        TextSprite.reset();
        if (previousState == 3 && state != 3) {
            stopAllSounds();
        }
    }

    /**
     * Switches to the menu state only when needed, so a change between menus keeps tick running.
     */
    public static final void enterMenu(int newMenu) {
        clearKeys();
        if (state != 3) {
            setState(3);
        }
        MenuManager.select(newMenu, false);
    }

    /**
     * step is the tick count and max the number of steps (9 in state 2, 13 in state 5). The bar
     * image slides right and its x is rounded up to a multiple of 9. With max 9 and a bar 20 px
     * wide, step 4 gives 444/8 - 20 = 35, rounded to 36.
     */
    public static final void paintLoading(int step, int max) {
        Image frame = Resources.getImage(16);
        Image bar = Resources.getImage(17);
        currentGraphics.setClip(0, 0, 128, 160);
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, 128, 160);
        currentGraphics.drawImage(frame, 0, 130, Graphics.LEFT | Graphics.VCENTER);
        currentGraphics.drawImage(frame, frame.getWidth() + 1, 130, Graphics.LEFT | Graphics.VCENTER);
        // Ticks past max hold at max. The step before the last jumps straight to full and sets
        // loadingWrapped, which is cleared again when tick restarts at 0.
        if (step >= max) {
            step = max;
        } else if (loadingWrapped && step == 0) {
            step = 0;
            loadingWrapped = false;
        }
        if (step == max - 1) {
            step = max;
            loadingWrapped = true;
        }
        int x = ((step - 1) * (128 + bar.getWidth())) / (max - 1) - bar.getWidth();
        int small = x % 9;
        if (small != 0) {
            x = x + (9 - small);
        }
        currentGraphics.drawImage(bar, x, 130, Graphics.LEFT | Graphics.VCENTER);
        // The percentage moves in tens: step*10/max*10, so step 4 of 9 gives 40/9 = 4, shown as
        // 40%.
        sprites[0].drawText(currentGraphics, 64, 133, new Text(step * 10 / max * 10 + "%"), Graphics.HCENTER | Graphics.TOP);
        if (state == 5) {
            paintIntro();
        }
    }

    /**
     * Picks a hint once per pickHint: nextInt() % 10 lies in -9..9 and is made non-negative, so
     * one of texts 41 to 50 shows under title 51.
     */
    public static final void paintIntro() {
        if (pickHint) {
            hintIndex = (random.nextInt() % 10);
            if (hintIndex < 0) {
                hintIndex = -1 * hintIndex;
            }
            pickHint = false;
        }
        sprites[1].drawWrapped(currentGraphics, 64, 10, Resources.getText(51), Graphics.HCENTER | Graphics.VCENTER, 128);
        sprites[0].drawWrapped(currentGraphics, 64, 65, Resources.getText(41 + hintIndex), Graphics.HCENTER | Graphics.VCENTER, 128);
    }

    /**
     * Returns true when '*', '3', '7', '9' are pressed in that order. A press of the expected key
     * advances, and any other press restarts at '*'. After '*' and '3', pressing '5' resets
     * sequenceKey to 2048.
     */
    private static boolean checkKeySequence() {
        if (wasPressed(sequenceKey)) {
            switch (sequenceKey) {
                case 8:
                    sequenceKey = 128;
                    break;

                case 128:
                    sequenceKey = 512;
                    break;

                case 512:
                    sequenceKey = 2048;
                    return true;

                case 2048:
                    sequenceKey = 8;
                    break;
            }
        } else if (anyKeyPressed()) {
            sequenceKey = 2048;
        }
        return false;
    }

    /**
     * Latches the events gathered by keyPressed and keyReleased at the start of a frame. A key
     * pressed and released between two frames lands in quickTaps, stays held for that one frame,
     * and is removed by the first line of the next call.
     */
    public static final synchronized void processInput() {
        heldKeys &= ~quickTaps;
        quickTaps = newPresses & newReleases;
        heldKeys &= ~newReleases;
        heldKeys |= quickTaps;
        framePresses = newPresses;
        newPresses = 0;
        newReleases = 0;
        if (releasePending) {
            releasePending = false;
            SshMidlet.canvas.keyReleased(lastKeyCode);
        }
    }

    /**
     * Keeps the raw code for the form; the held bit is set immediately rather than waiting for
     * processInput.
     */
    public final void keyPressed(int key) {
        synchronized (GameCanvas.class) {
            lastKeyCode = key;
            newPresses |= keyToMask(key);
            heldKeys |= newPresses;
            keyTick = tick;
        }
    }

    /**
     * A release takes effect at the next processInput, so a key down for less than a frame is
     * still seen as held for one frame.
     */
    public final void keyReleased(int key) {
        synchronized (GameCanvas.class) {
            newReleases |= keyToMask(key);
        }
    }

    public static final boolean isHeld(int key) {
        if ((heldKeys & key) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True only during the frame that follows the latching of the press.
     */
    public static final boolean wasPressed(int key) {
        if ((framePresses & key) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean anyKeyPressed() {
        if (framePresses != 0) {
            return true;
        }
        return false;
    }

    /**
     * Drops all pending and latched input; every state or menu change calls it, so the key that
     * caused the change does not act again.
     */
    public static final void clearKeys() {
        heldKeys = 0;
        newPresses = 0;
        newReleases = 0;
        quickTaps = 0;
        framePresses = 0;
    }

    /**
     * Standard MIDP key codes map to single bits: '0' to 1, up through '9' to 512, '#' to 1024 and
     * '*' to 2048. Negative device codes map to bits 4096 and above, and unknown codes give 0,
     * which is ignored.
     */
    private static int keyToMask(int key) {
        switch (key) {
            case 35:
                return 1024;
            case 42:
                return 2048;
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
            case 48:
                return 1;
            case -2:
                return 32768;
            case -5:
                return 65536;
            case -6:
                return 131072;
            case -7:
                return 262144;
            case -8:
                return 1048576;
            case -11:
                return 524288;
            case -1:
                return 16384;
            case -3:
                return 4096;
            case -4:
                return 8192;
            default:
                return 0;
        }
    }

    public final void commandAction(Command cmd, Displayable displayable) {
    }

    /**
     * On hide, menus switch MenuManager to mode 1. Play is suspended into pause menu 20,
     * remembering to resume music if the game track had not finished.
     */
    public final void hideNotify() {
        paused = true;
        clearKeys();
        if (state == 3) {
            MenuManager.setMode(1, true);
            return;
        }
        if (state == 4) {
            GameWorld.pauseTimer();
            if (GameWorld.inTransition) {
                GameWorld.lastTick -= GameWorld.currentTick;
            }
            resumeGameMusic = soundManager.type == gameMusicTrack && !gameMusicDone;
            soundManager.stop();
            enterMenu(20);
        }
    }

    /**
     * On show, the world timer restarts if GameWorld.paused is set and MenuManager gets mode 4;
     * play comes back through the menu because hideNotify moved state 4 to menu 20.
     */
    public final void showNotify() {
        paused = false;
        if (state == 3) {
            if (GameWorld.paused) {
                GameWorld.startTimer();
            }
            MenuManager.setMode(4, true);
        }
    }

    /**
     * Both fonts share the same glyph data: sprites[0] uses the plain image and sprites[1] the
     * image combined with mask variant 0. sprites[2] is created on demand for the more-games menu.
     */
    public final void loadSprites() {
        sprites = new TextSprite[3];
        String fontName = Resources.readString(0, 11);
        byte[] image = Resources.readFile(fontName);
        byte[] mask = Resources.readFile(Resources.readString(2, 1));
        byte[] data = Resources.readFile(Resources.readString(2, 0));
        sprites[0] = new TextSprite(Resources.loadImage(fontName), data);
        sprites[0].setStyle(3);
        sprites[1] = new TextSprite(Resources.composeImage(image, mask, 0), data);
        sprites[1].setStyle(3);
    }

    /**
     * Sets the game track for the mode (2 or 3). In mode 0 at stage 1, or in mode 1 at stages 18,
     * 21 and 23, it also schedules the track to play from the start through updateMusic.
     */
    public static final void requestMusicRefresh(int stage) {
        if (gameMode == 0) {
            gameMusicTrack = 2;
            if (stage == 1) {
                musicRefresh = true;
                resumeGameMusic = true;
                gameMusicDone = false;
            }
        } else {
            gameMusicTrack = 3;
            if (stage == 18 || stage == 21 || stage == 23) {
                musicRefresh = true;
                resumeGameMusic = true;
                gameMusicDone = false;
            }
        }
    }

    /**
     * Plays the game track once when both flags are set and sound is on. gameMusicDone turns true
     * when another track is current or playback stops. From then on, track 5 loops while the
     * player is active and sound is on, and is stopped once the player is not.
     */
    public static final void updateMusic() {
        if (musicRefresh && resumeGameMusic) {
            if (settings[0] == 0) {
                if (gameMode == 0) {
                    soundManager.play(gameMusicTrack, false);
                } else {
                    soundManager.play(gameMusicTrack, false);
                }
            }
            musicRefresh = false;
            resumeGameMusic = false;
        }
        if (!gameMusicDone) {
            gameMusicDone = (soundManager.type != gameMusicTrack || !soundManager.isPlaying());
            if (gameMusicDone && GameWorld.player.active && settings[0] == 0) {
                soundManager.play(5, true);
            }
        } else {
            if (GameWorld.player.active && !soundManager.isPlaying() && settings[0] == 0) {
                soundManager.play(5, true);
            } else if (!GameWorld.player.active && soundManager.isPlaying() && soundManager.type == 5) {
                soundManager.stop();
            }
        }
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    /**
     * Handles name keys and draws the name centred at nameEntryX above a 50 px underline. While
     * the name is shorter than maxNameLength, a cursor shows right after the text on every third
     * tick.
     */
    public static final void paintNameEntry(Graphics g, int x, int y, int width, int offset) {
        processNameKeys();
        if (playerName.length < maxNameLength) {
            sprites[0].drawText(g, nameEntryX, y + offset, playerName, Graphics.HCENTER | Graphics.BOTTOM);
            if (tick % cursorBlinkRate == 0) {
                sprites[0].drawText(g, nameEntryX + sprites[0].textWidth(playerName) / 2, y + offset, cursorText, Graphics.LEFT | Graphics.BOTTOM);
            }
        } else {
            sprites[0].drawText(g, nameEntryX, y + offset, playerName, Graphics.HCENTER | Graphics.BOTTOM);
        }
        g.setColor(textColor);
        g.fillRect(nameEntryX - 25, y + offset + 2, 50, 2);
        if (letterPickerActive) {
            paintLetterPicker(g, letterGroup, 64, y + offset + 4, letterIndex);
        } else {
            // Resetting to -1 makes the next digit press start its letter cycle at index 0.
            letterIndex = -1;
        }
    }

    public static final int getCurrentKeys() {
        return framePresses;
    }

    /**
     * Multi-tap entry: each digit press picks that digit's group and advances letterIndex within
     * it, restarting the commit timer read by paintLetterPicker. Pressing '7' three times shows P,
     * Q, then R, and R is appended 1500 ms after the last press.
     */
    public static final void processNameKeys() {
        int keys;
        if ((keys = getCurrentKeys()) != 0) {
            // a different digit key starts a new letter cycle
            if (lastNameKeys != keys && ((keys & 1) != 0 || (keys & 2) != 0 || (keys & 4) != 0 || (keys & 8) != 0 || (keys & 16) != 0
                    || (keys & 32) != 0 || (keys & 64) != 0 || (keys & 128) != 0 || (keys & 256) != 0 || (keys & 512) != 0)) {
                letterIndex = -1;
            }
            lastNameKeys = keys;
        }
        if (playerName.length < maxNameLength) {
            if ((keys & 1) != 0) {
                letterPickerActive = true;
                letterGroup = 0;
                letterIndex = (letterIndex + 1) % keypadLetters[letterGroup].length;
                letterTime = System.currentTimeMillis();
            }
            if ((keys & 2) != 0) {
                letterPickerActive = true;
                letterGroup = 1;
                letterIndex = (letterIndex + 1) % keypadLetters[letterGroup].length;
                letterTime = System.currentTimeMillis();
            }
            if ((keys & 4) != 0) {
                letterPickerActive = true;
                letterGroup = 2;
                letterIndex = (letterIndex + 1) % keypadLetters[letterGroup].length;
                letterTime = System.currentTimeMillis();
            }
            if ((keys & 8) != 0) {
                letterPickerActive = true;
                letterGroup = 3;
                letterIndex = (letterIndex + 1) % keypadLetters[letterGroup].length;
                letterTime = System.currentTimeMillis();
            }
            if ((keys & 16) != 0) {
                letterPickerActive = true;
                letterGroup = 4;
                letterIndex = (letterIndex + 1) % keypadLetters[letterGroup].length;
                letterTime = System.currentTimeMillis();
            }
            if ((keys & 32) != 0) {
                letterPickerActive = true;
                letterGroup = 5;
                letterIndex = (letterIndex + 1) % keypadLetters[letterGroup].length;
                letterTime = System.currentTimeMillis();
            }
            if ((keys & 64) != 0) {
                letterPickerActive = true;
                letterGroup = 6;
                letterIndex = (letterIndex + 1) % keypadLetters[letterGroup].length;
                letterTime = System.currentTimeMillis();
            }
            if ((keys & 128) != 0) {
                letterPickerActive = true;
                letterGroup = 7;
                letterIndex = (letterIndex + 1) % keypadLetters[letterGroup].length;
                letterTime = System.currentTimeMillis();
            }
            if ((keys & 256) != 0) {
                letterPickerActive = true;
                letterGroup = 8;
                letterIndex = (letterIndex + 1) % keypadLetters[letterGroup].length;
                letterTime = System.currentTimeMillis();
            }
            if ((keys & 512) != 0) {
                letterPickerActive = true;
                letterGroup = 9;
                letterIndex = (letterIndex + 1) % keypadLetters[letterGroup].length;
                letterTime = System.currentTimeMillis();
            }
            // '#' appends a space; '*' or bit 1048576 deletes the last character, and that works
            // even when the name is full.
            if ((keys & 1024) != 0) {
                letterPickerActive = false;
                playerName = playerName.append(" ");
            }
        }
        if ((((keys & 2048) != 0) | ((keys & 1048576) != 0))) {
            letterPickerActive = false;
            if (playerName.length != 0) {
                playerName = playerName.substring(0, playerName.length - 1);
            }
        }
    }

    /**
     * Record layout: one count byte, then for each entry a UTF name (empty when null) and an int
     * score. Mode 0 uses record 1 and mode 1 record 2. An IO failure is swallowed and nothing is
     * stored.
     */
    public static final void saveHighScores(int mode) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            int len = highScoreNames.length;
            dos.writeByte(len);
            for (int i = 0; i < len; i++) {
                if (highScoreNames[i] != null) {
                    dos.writeUTF(highScoreNames[i].toString());
                    dos.writeInt(highScores[i]);
                } else {
                    dos.writeUTF("");
                    dos.writeInt(highScores[i]);
                }
            }
            byte[] data = bos.toByteArray();
            bos.close();
            if (data != null) {
                Resources.writeRecord(mode == 0 ? 1 : 2, data);
                Resources.flush(mode == 0 ? 1 : 2);
                playerName = new Text("");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the same layout, sizing both arrays by the stored count. A missing or unreadable
     * record is replaced by the default table, which is also saved.
     */
    public static final void loadHighScores(int mode) {
        byte[] data;
        try {
            if ((data = Resources.readRecord(mode == 0 ? 1 : 2, true)) != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                int len = dis.readUnsignedByte();
                highScoreNames = new Text[len];
                highScores = new int[len];
                for (int i = 0; i < len; i++) {
                    highScoreNames[i] = new Text(dis.readUTF());
                    highScores[i] = dis.readInt();
                }
                bais.close();
                Resources.setString(84, new Text(highScores[0] + ""));
            } else {
                resetHighScores(mode);
            }
        } catch (Exception e) {
            resetHighScores(mode);
        }
    }

    /**
     * Reloads the current mode's table, then returns the first index whose score is strictly
     * lower. On the defaults 20000 down to 10000: 15000 gives 3, 20000 gives 1 because ties do not
     * outrank, and 5000 gives 6, outside the table.
     */
    public static final int getRank(int score) {
        loadHighScores(gameMode);
        if (highScores != null) {
            for (int i = 0; i < highScores.length; i++) {
                if (score > highScores[i]) {
                    return i;
                }
            }
        }
        return highScores.length;
    }

    /**
     * Shifts the entries from rank down by one, dropping the last, writes the new entry and saves
     * the mode's record.
     */
    public static final void insertHighScore(Text name, int score, int rank) {
        if (highScores != null && rank >= highScores.length) {
            return;
        }
        System.arraycopy(highScoreNames, rank, highScoreNames, rank + 1, highScoreNames.length - (rank + 1));
        highScoreNames[rank] = name;
        System.arraycopy(highScores, rank, highScores, rank + 1, highScores.length - (rank + 1));
        highScores[rank] = score;
        saveHighScores(gameMode);
    }

    /**
     * Centres the group's letters, where total is the sum of character widths plus letterSpacing
     * between them, and draws the one at index in red. Once letterCommitDelay ms have passed since
     * the last press, the highlighted letter is appended and the picker closes; this runs only
     * while painting.
     */
    public static final void paintLetterPicker(Graphics g, int group, int x, int y, int index) {
        g.setFont(pickerFont);
        int total = 0;
        for (int i = 0; i < keypadLetters[group].length; i++) {
            total += pickerFont.charWidth(keypadLetters[group][i]);
            if (i != keypadLetters[group].length - 1) {
                total += letterSpacing;
            }
        }

        x -= total / 2;
        for (int i = 0; i < keypadLetters[group].length; i++) {
            if (i == index) {
                g.setColor(0xff0000);
            } else {
                g.setColor(textColor);
            }
            g.drawChar(keypadLetters[group][i], x, y, Graphics.LEFT | Graphics.TOP);
            x += pickerFont.charWidth(keypadLetters[group][i]) + letterSpacing;
        }
        currentTime = System.currentTimeMillis();
        // commit the highlighted letter once the key has been idle long enough
        if (currentTime - letterTime >= letterCommitDelay) {
            playerName = playerName.append(keypadLetters[group][index] + "");
            letterPickerActive = false;
        }
    }

    /**
     * Text 68 wraps at width 118 from y 35 when the score placed, otherwise from y 80. A placed
     * player then sees text 69, the name entry two lines lower, and texts 70 and 71. MenuManager's
     * cursor becomes 0 once the name has a non-blank character.
     */
    public static final void paintHighScoreEntry(Graphics g) {
        // draw name entry screen
        int hc = Graphics.HCENTER | Graphics.TOP;
        int fontHeight = sprites[0].lineHeight();
        int top = (highScoreRank < 6) ? 35 : 80;
        int wrapWidth = 118;
        int lineCount = sprites[0].drawWrapped(g, 64, top, Resources.getText(68), hc, wrapWidth);
        if (highScoreRank == -1) {
            return;
        }
        if (highScoreRank < 6) {
            MenuManager.setCursor(playerName.toString().trim().length() > 0 ? 0 : 1);

            int y = top + (fontHeight * lineCount);
            sprites[0].drawText(currentGraphics, 64, y, Resources.getText(69), hc);
            y += fontHeight * 2;
            paintNameEntry(g, 0, y, 128, 2);
            y += fontHeight * 2;
            y += fontHeight * sprites[0].drawWrapped(g, 64, y, Resources.getText(70), hc, wrapWidth);

            sprites[0].drawWrapped(currentGraphics, 64, y, Resources.getText(71), hc, wrapWidth);
        }
    }

    /**
     * Default table: names from texts 85 to 90 and scores from 20000 down in steps of 2000. String
     * 84 gets the top score and the table is saved to the mode's record.
     */
    public static final void resetHighScores(int mode) {
        highScoreNames = new Text[6];
        highScores = new int[6];
        for (int i = 0; i < 6; i++) {
            if (i < 6) {
                highScoreNames[i] = Resources.getText(85 + i);
                highScores[i] = 20000 - (i * 2000);
            } else {
                highScoreNames[i] = new Text("");
                highScores[i] = 20000 - (i * 2000);
            }
        }
        Resources.setString(84, new Text(highScores[0] + ""));
        saveHighScores(mode);
    }

    /**
     * Six rows spaced line height + 3 from y 35, each with rank, name and cached score text at x
     * 15, 40 and 80. Rows without a name are skipped but still take their space.
     */
    public static final void paintHighScores(Graphics g) {
        int count = 6;
        int top = 35;
        int rankX = 15;
        int nameX = 40;
        int scoreX = 80;
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                top += sprites[0].lineHeight() + 3;
            }
            if (highScoreNames[i] != null && highScores != null) {
                if (rankLabels[i] == null) {
                    rankLabels[i] = new Text("" + (i + 1));
                }
                sprites[0].drawText(g, rankX, top, rankLabels[i], Graphics.LEFT | Graphics.TOP);
                sprites[0].drawText(currentGraphics, nameX, top, highScoreNames[i], Graphics.LEFT | Graphics.TOP);
                sprites[0].drawText(currentGraphics, scoreX, top, scoreLabels[i], Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    public static final void paintScoreList(Graphics g) {
        int count = currentMenu[11];
        int selected = MenuManager.selected();

        // Rows are as tall as image 6 or the font, whichever is more. Image 7 marks achievements
        // whose value is 1 and image 6 the rest, and image 5 marks the selected row. With 10
        // items, rows 0 to 4 are listed and selecting row 2 shows item 7 as its description, below
        // a white 3 px rule.
        int lineHeight = sprites[0].lineHeight();
        int top = 25;
        int height = (Resources.getImage(6)).getHeight();
        int rowHeight = height > lineHeight ? height : lineHeight;
        // the first half of the items are the list entries, the second half their descriptions
        for (int i = 0; i < count / 2; i++) {
            if (i > 0) {
                top += rowHeight + 1;
            }
            if (i == selected) {
                g.drawImage(Resources.getImage(5), 5, top + height / 2, Graphics.LEFT | Graphics.VCENTER);
            }
            if (GameWorld.achievements != null) {
                Image img;
                if (GameWorld.achievements[i] == 1) {
                    img = Resources.getImage(7);
                } else {
                    img = Resources.getImage(6);
                }
                g.drawImage(img, 5, top, Graphics.LEFT | Graphics.TOP);
                sprites[0].drawText(g, 5 + img.getWidth() + 3, top + (height - lineHeight) / 2, Resources.getText(currentMenuItems[i * 8 + 0]), Graphics.LEFT | Graphics.TOP);
            }
        }
        top += (rowHeight + 2);
        currentGraphics.setColor(0xffffff);
        currentGraphics.fillRect(0, top, 128, 3);
        sprites[0].drawWrapped(g, 5, top + lineHeight, Resources.getText(currentMenuItems[(selected + count / 2) * 8 + 0]), Graphics.LEFT | Graphics.TOP, 118);
    }

    /**
     * Each set bit 0 to 2 of starMask adds text 76 to 78, wrapped at 124 px and stacked with a 10
     * px gap.
     */
    public static final void paintBonusList(Graphics g) {
        int top = 35;
        if (GameWorld.starMask != 0) {
            for (int i = 0; i < 3; i++) {
                if ((GameWorld.starMask & (1 << i)) != 0) {
                    int lines = sprites[0].drawWrapped(currentGraphics, 64, top, Resources.getText(76 + i), Graphics.HCENTER | Graphics.TOP, 124);
                    top += sprites[0].lineHeight() * lines + 10;
                }
            }
        }
    }

    /**
     * Frames where the pressed keys equal the stored input for the current step change nothing;
     * this includes idle frames, whose 0 matches the empty slot. '1' restarts the sequence. The
     * expected key is recorded, sets bit comboStep in comboMask and advances; any other press
     * clears progress. After '9', comboActive turns false with mask 15.
     */
    public static final void updateCombo() {
        currentKey = getCurrentKeys();
        if (currentKey != comboInput[comboStep] && comboActive || currentKey == comboKeys[0]) {
            if (currentKey == comboKeys[0]) {
                // start
                comboStep = 0;
                comboActive = true;
            }
            if (wasPressed(comboKeys[comboStep])) {
                // valid
                if (comboInput == null) {
                    comboInput = new int[4];
                }
                comboInput[comboStep] = currentKey;
                comboMask |= 1 << comboStep;
                if (comboStep < comboKeys.length - 1) {
                    // advance
                    comboStep++;
                    return;
                }
                // done
                comboActive = false;
                return;
            }
            // clear
            comboInput = new int[4];
            comboStep = 0;
            comboMask = 0;
        }
    }

    /**
     * comboUnlocked is set only when the sequence finished with all four bits, matching
     * comboTarget 15.
     */
    public static final void checkCombo() {
        if (!comboActive && comboMask == comboTarget) {
            comboUnlocked = true;
        }
    }

    /**
     * Same tracking for '9','7','3','1'. A restart with '9' is accepted only until the cheat is
     * unlocked, and it also resets cheatLevel. Once the sequence is finished, the pulse logic runs
     * every frame.
     */
    public static final void updateCheat() {
        currentKey = getCurrentKeys();
        if (currentKey != cheatInput[cheatStep] && cheatActive || currentKey == cheatKeys[0] && !cheatUnlocked) {
            if (currentKey == cheatKeys[0]) {
                cheatStep = 0;
                cheatMask = 0;
                cheatLevel = 0;
                cheatActive = true;
            }
            if (wasPressed(cheatKeys[cheatStep])) {
                // valid
                if (cheatInput == null) {
                    cheatInput = new int[4];
                }
                cheatInput[cheatStep] = currentKey;
                cheatMask |= 1 << cheatStep;
                if (cheatStep < cheatKeys.length - 1) {
                    // advance
                    cheatStep++;
                } else {
                    // done
                    cheatActive = false;
                }
            } else {
                // clear
                cheatInput = new int[4];
                cheatStep = 0;
                cheatMask = 0;
            }
        }
        if (!cheatActive) {
            updateCheatPulse();
        }
    }

    /**
     * The first call after a completed sequence with mask 15 unlocks the cheat. From then on, each
     * '#' sets player.cheatPhase to 1 + cheatLevel (cheatMode 3 on level 0) and advances
     * cheatLevel, wrapping after 3 levels in mode 0 and 7 in mode 1. In mode 0 the phases run 1,
     * 2, 3, 1.
     */
    public static final void updateCheatPulse() {
        // cheat activator
        if (!cheatActive && !cheatUnlocked && cheatMask == comboTarget) {
            cheatUnlocked = true;
        }
        if (cheatUnlocked && wasPressed(1024)) {
            // iterate through the cheat levels
            GameWorld.player.cheatPhase = 1 + cheatLevel;
            if (cheatLevel == 0) {
                GameWorld.player.cheatMode = 3;
            }
            cheatLevel++;
            if (cheatLevel >= (gameMode == 0 ? 3 : 7)) {
                cheatLevel = 0;
            }
        }
    }
}
