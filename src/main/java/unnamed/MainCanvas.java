/*
 * Runs the whole game screen on a fixed 60 ms loop and moves it through a few numbered states: 0
 * settings load, 1 splash, 2 and 5 loading bars, 3 menus driven by ScreenManager, 4 gameplay
 * driven by GameEngine, 6 a short save pause, and 7 exit. Each frame calls update (input folding,
 * state logic), then a synchronous repaint into a 176x320 back buffer that is drawn doubled, then
 * postUpdate (game-over and pause checks, frame counter). ScreenManager calls back into
 * handleAction, enterScreen, paintScreen and the touch hit tests. All of these share static state
 * such as state, frameCount, the key masks, settings and the cached screen records.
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
import javax.microedition.midlet.MIDlet;

import telvaro.SshMidlet;

/**
 * Besides painting, this canvas is the Runnable that owns the frame loop and the callback target
 * for ScreenManager, so most of its state is static and read by other classes.
 */
public final class MainCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Set by hideNotify and cleared by showNotify; while true the loop only pauses the game timer
     * and yields.
     */
    public static boolean paused;
    /**
     * Graphics of the back buffer, fetched again on every paint. Draw helpers that are not handed
     * a Graphics write through this one.
     */
    public static Graphics bufferGraphics;
    public static SoundPlayer sound;
    /**
     * One of 0 to 7, changed only through setState, except that handleAction writes 7 directly to
     * end the loop.
     */
    public static int state;
    public static int previousState;
    /**
     * 0 and 1 select the two game modes. The mode picks the high-score slot (1 or 2), the menu
     * track (0 or 1) and the in-game track (2 or 3).
     */
    public static int gameMode = 0;
    /**
     * Persisted in slot 0. Byte 0 is 0 when sound is on, byte 1 is 0 when vibration is on, and
     * byte 2 is the chosen language slot.
     */
    private static byte[] settings = new byte[3];
    private static TextLabel[] highScoreNames = new TextLabel[6];
    public static int[] highScores = {20000, 18000, 16000, 14000, 12000, 10000, 8000, 6000, 4000, 2000, 1000};
    /**
     * Minimum frame length in milliseconds, so the loop runs at about 16 frames per second at
     * most.
     */
    public static int frameDelay = 60;
    /**
     * Reset to 0 by setState and incremented once per frame in postUpdate. Splash timing, blinking
     * and music retries count in these frames.
     */
    public static int frameCount;
    public static int underlineColor;
    /**
     * When true, updateGameMusic is allowed to start the in-game track. It is also saved on pause
     * so the track can resume.
     */
    private static boolean gameTrackPlaying;
    public static boolean deathEnabled;
    /**
     * Set when the player's vertical velocity turns negative. The game-over screen waits until
     * GameEngine.flashTimer reaches 0.
     */
    public static boolean gameOverPending;
    /**
     * Recomputed every frame from the canvas size. While true, update, postUpdate and key input
     * are skipped and paint shows only a red cross.
     */
    public static boolean landscape;
    /**
     * Last param passed to handleAction. run uses a positive value to ask for menu music again
     * after the screen returns to portrait.
     */
    public int selectedParam = -1;
    public int width;
    public int height;
    private Image backBuffer = null;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Sized for one doubled row (352 ints).
     */
    public static int[] lineBuffer;
    /**
     * Target of drawDoubled, holding the back buffer at twice the size in both directions
     * (352x640).
     */
    public static int[] scaledPixels;
    /**
     * One ARGB int per back-buffer pixel, filled by Image.getRGB before scaling.
     */
    public static int[] pixels;
    public static int language;
    private static TextLabel versionLabel;
    private static MoreGamesMenu moreGames;
    public static boolean inGame;
    public static StringBuffer menuText;
    public static boolean moreGamesReady;
    /**
     * Height of the text list area on type-1 screens, rounded down to whole font lines in
     * enterScreen. Touch and arrow placement use it.
     */
    private static int listHeight;
    private static int listTop;
    /**
     * Frame at which music was first seen stopped, or -1. It is used to restart a finished track
     * one frame later.
     */
    private static int musicWaitStart;
    private static BitmapFont softkeyFont;
    /**
     * Cached record of the current screen. Index 0 is the type, 2 the title text, 5 and 6 the
     * soft-key slots, 7 the flags, 8 and 9 the left and right arrow targets (-1 when absent), and
     * 11 the item count.
     */
    private static int[] screenData;
    /**
     * Item records of the current screen, 8 ints per item. Index 0 is the text id and bit 1 of
     * index 7 hides the item.
     */
    private static int[] screenItems;
    private static Animation introAnimation;
    public static int listId;
    public static int scrollY;
    /**
     * Request to start the menu or game track on the next chance. updateMenu and updateGameMusic
     * consume it.
     */
    private static boolean restartMusic;
    /**
     * Set when the loading bar has jumped to full, so a later progress of 0 can start it empty
     * again.
     */
    public static boolean barFull;
    public static Random random;
    public static int tipIndex;
    public static boolean newTip;
    /**
     * Keys treated as down. keyPressed sets their bits and updateKeys clears them on release.
     */
    private static int heldKeys;
    /**
     * Bits from keyPressed since the last updateKeys. They become frameKeys, so a press is seen
     * for exactly one frame.
     */
    private static int pressedKeys;
    private static int releasedKeys;
    /**
     * Keys both pressed and released within one frame. They stay held for that frame and are
     * dropped at the next update.
     */
    private static int tappedKeys;
    private static int frameKeys;
    /**
     * Next key expected by checkCheatKey, starting at '*' (2048).
     */
    private static int cheatKey;
    private static int lastKeyCode;
    private static int lastKeyFrame;
    private static boolean releasePending;
    public static BitmapFont[] fonts;
    public static int centerX;
    public static MIDlet activeMidlet;
    public static int gameTrack;
    public static final TextLabel cursorLabel;
    public static int maxNameLength;
    public static TextLabel nameLabel;
    public static int cursorBlinkRate;
    public static int rank;
    /**
     * Cached "1".."6" labels for the high-score table, created on first draw.
     */
    private static TextLabel[] rankLabels;
    private static TextLabel[] scoreLabels;
    public static boolean touchLeft;
    public static boolean touchRight;
    public static boolean touchUp;
    public static boolean touchDown;
    public static boolean touchFire;
    public static boolean touchSoft;
    private static int touchX;
    private static int touchY;
    /**
     * 0 for no touch, 1 right after pointerPressed, 3 after pointerReleased. Menu hit tests act
     * only on 1.
     */
    private static int touchState;
    private static int lastTouchState;
    /**
     * Time of the last pointerPressed, used by updateTouch.
     */
    private static long touchTime;
    /**
     * Marks a press not yet handled by drawKeyboard. It is cleared after every keyboard draw, so
     * each tap is used at most once.
     */
    private static boolean tapPending;
    public static int keyboardRow;
    public static int keyboardCol;
    /**
     * On-screen keyboard used for name entry. Spaces in the last row are never typed; the cell at
     * column 4 of that row acts as delete.
     */
    private static final char[][] keyboardChars;
    public static final int keyboardRows;
    public static final int keyboardCols;
    public static String enteredName;
    /**
     * Key masks for the keys 1, 3, 7, 9 in that order, as produced by mapKey.
     */
    public static int[] cheatSequenceA;
    public static int[] cheatInputA;
    public static boolean cheatActiveA;
    public static int currentKeys;
    public static int cheatStepA;
    /**
     * One bit per step of sequence A that was matched. It reaches cheatFullMask (15) after all
     * four steps.
     */
    public static int cheatMaskA;
    public static int cheatFullMask;
    public static boolean cheatUnlockedA;
    public static boolean cheatFlag;
    /**
     * The keys 9, 7, 3, 1, the reverse of sequence A.
     */
    public static int[] cheatSequenceB;
    public static int[] cheatInputB;
    public static boolean cheatActiveB;
    public static int cheatStepB;
    public static int cheatMaskB;
    public static boolean cheatUnlockedB;
    /**
     * Offset added to weapon 1 each time '#' is pressed after sequence B. It wraps at 3 in mode 0
     * and at 7 in mode 1.
     */
    public static int weaponCycle;

    static {
        Font.getFont(0, 0, 0);
        Font.getFont(0, 1, 8);
        underlineColor = 16777215;
        deathEnabled = true;
        landscape = false;
        viewWidth = 176;
        viewHeight = 320;
        // View sizes are fixed here. All buffers below are sized from them, so they must be set
        // first.
        lineBuffer = new int[viewWidth << 1];
        // 352 by 640 ints, enough for every doubled row.
        scaledPixels = new int[(viewWidth << 1) * (viewHeight << 1)];
        pixels = new int[viewWidth * viewHeight];
        language = -1;
        menuText = new StringBuffer();
        musicWaitStart = -1;
        random = new Random();
        newTip = true;
        cheatKey = 2048;
        // Horizontal centre of the view (88), used to place the name-entry text.
        centerX = viewWidth >> 1;
        gameTrack = 2;
        cursorLabel = new TextLabel("|");
        maxNameLength = 3;
        nameLabel = new TextLabel("");
        cursorBlinkRate = 3;
        rank = -1;
        rankLabels = new TextLabel[6];
        scoreLabels = new TextLabel[6];
        // 5 rows of 8 characters: letters, digits, then four blank cells.
        keyboardChars = new char[][]{{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H'}, {'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P'},
                {'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X'}, {'Y', 'Z', '0', '1', '2', '3', '4', '5'},
                {'6', '7', '8', '9', ' ', ' ', ' ', ' '}};
        // keyboardRows becomes 5 and keyboardCols becomes 8. drawKeyboard divides the keyboard
        // area by these.
        keyboardRows = keyboardChars.length;
        keyboardCols = keyboardChars[0].length;
        enteredName = "";
        cheatSequenceA = new int[]{2, 8, 128, 512};
        cheatInputA = new int[4];
        cheatActiveA = true;
        // All four step bits (1|2|4|8).
        cheatFullMask = 15;
        cheatSequenceB = new int[]{512, 128, 8, 2};
        cheatInputB = new int[4];
        cheatActiveB = true;
        cheatStepB = 0;
        cheatMaskB = 0;
    }

    /**
     * Order matters: the resource index is opened before loadFonts, which reads font files through
     * Resources. The main pack is opened before initMenu hands the canvas to ScreenManager.
     */
    public MainCanvas(MIDlet midlet) {
        this.setFullScreenMode(true);
        activeMidlet = midlet;
        String version;
        // The version label exists only when the application descriptor has a version. It is later
        // written into text 52.
        if ((version = midlet.getAppProperty("MIDlet-Version")) != null) {
            versionLabel = new TextLabel(version);
        }
        GameUtil.init(midlet);
        Resources.beginSection("hdr");
        Resources.setLoadMode(2);
        Resources.openFile("files");
        Resources.closeFile(0);
        loadFonts();
        Resources.openFileAt("telvaro", 5);
        initMenu();
    }

    /**
     * Runs until some action sets state 7, then ends the MIDlet.
     */
    public final void run() {
        while (state != 7) {
            this.width = this.getWidth();
            this.height = this.getHeight();
            boolean wasLandscape = landscape;
            landscape = this.width > this.height;
            // Rotation is checked only once menus or play are up, and not on screens of type 7
            // (name entry). Turning sideways pauses a running game, or stops menu music and
            // remembers whether the game track was playing.
            if (state != 0 && state != 1 && state != 2 && screenData[0] != 7) {
                if (landscape) {
                    if (inGame) {
                        pauseGame();
                    } else if (sound != null) {
                        gameTrackPlaying = sound.currentTrack == gameTrack && sound.playing;
                        sound.stop();
                    }
                } else if (wasLandscape && this.selectedParam > 0) {
                    requestMusic();
                }
            }
            if (paused) {
                GameEngine.pauseTimer();
                Thread.yield();
            } else {
                // Exceptions from update and postUpdate are swallowed so one bad frame cannot end
                // the loop. repaint plus serviceRepaints paints the frame before postUpdate runs.
                long frameStart = System.currentTimeMillis();
                try {
                    update();
                } catch (Exception e) {
                }
                this.repaint();
                this.serviceRepaints();
                try {
                    postUpdate();
                } catch (Exception e) {
                }

                // Busy-wait until the frame time has elapsed
                while (frameStart + frameDelay > System.currentTimeMillis()) {
                    Thread.yield();
                }
            }
        }
        SshMidlet.instance.destroyApp(true);
    }

    /**
     * Runs after the frame is painted. It handles stage changes, the deferred game over and
     * in-game pausing, then advances frameCount even in states other than 4.
     */
    private void postUpdate() {
        if (landscape) {
            return;
        }
        if (state == 4) {
            GameEngine.checkExtraLife();
            GameEngine.updateClimbScore();
            // When the stage timer runs out, the score freeze is updated.
            if (GameEngine.timeLeft == 0L) {
                GameEngine.updateScoreFreeze();
            }
            // A positive stage index sends play to the loading state 5, and a new tip is drawn
            // there.
            if (GameEngine.stageIndex > 0) {
                newTip = true;
                setState(5);
            }
            if (deathEnabled) {
                // Falling (negative vertical velocity) shows message 67 once. The
                // game-over screen (23 in mode 0, 24 in mode 1) is shown only after
                // GameEngine.flashTimer counts down to 0.
                if (GameEngine.player.velocityY < 0 && !gameOverPending) {
                    GameEngine.showMessage(67);
                    gameOverPending = true;
                }
                if (gameOverPending && GameEngine.flashTimer == 0) {
                    gameOverPending = false;
                    showScreen(gameMode == 0 ? 23 : 24);
                }
            } else if (cheatFlag) {
                cheatFlag = false;
            }
            // Soft keys and the extra key (-7, -8, -11) pause the game
            if (wasKeyPressed(1835008) && !gameOverPending) {
                pauseGame();
            }
        }
        frameCount++;
    }

    /**
     * Builds the sound player from the first four names in resource list 1. The MIME type is
     * chosen by file extension: .mid, .wav or .amr.
     */
    public static final void loadSounds() {
        sound = new SoundPlayer();
        if (sound != null) {
            String[] resourceTypes = new String[4];
            String[] resourceNames = Resources.listFiles(1);
            // Only four entries are typed, so resource list 1 must have at least four names. A
            // name with any other extension leaves its type null.
            for (int i = 0; i < resourceTypes.length; i++) {
                if (resourceNames[i].endsWith(".mid")) resourceTypes[i] = "audio/midi";
                else if (resourceNames[i].endsWith(".wav")) resourceTypes[i] = "audio/wav";
                else if (resourceNames[i].endsWith(".amr")) resourceTypes[i] = "audio/amr";
            }
            sound.loadTracks(resourceNames, resourceTypes);
        }
    }

    /**
     * Runs the logic for one frame. Keys and touch are folded in first, so every state sees the
     * same frame input.
     */
    public final void update() {
        if (landscape) {
            return;
        }
        // State 0 retries loadSettings each frame until it moves to the splash or to the language
        // screen.
        if (state == 0) {
            loadSettings();
        }
        updateKeys();
        updateTouch();
        // Outside state 0 and the splash, a language still unset is taken from the saved settings.
        if (state > 1 && language == -1) {
            language = settings[2];
        }
        switch (state) {
            case 1:
                try {
                    // The splash lasts 97 frames, about 5.8 s at 60 ms. Slot 1 is cleared at frame
                    // 49 when the second image starts, and slot 2 at frame 97 when strings load
                    // and the loading bar begins.
                    if (frameCount != 0) {
                        if (frameCount == 49) {
                            Resources.clearSlot(1);
                        } else if (frameCount == 97) {
                            Resources.clearSlot(2);
                            GameEngine.loadStrings(0);
                            setState(2);
                            Resources.loadGroup(1);
                            Resources.writeText(52, versionLabel);
                            return;
                        }
                    }
                } catch (Exception e) {
                }
                newTip = true;
                return;
            case 2:
                GameEngine.enterState();
                return;
            case 3:
                ScreenManager.tick();
                return;
            case 4:
                updateGameMusic();
                // Once a turn ends, the overlay image is rebuilt once and the flag is cleared.
                if (GameEngine.turnEnded) {
                    GameEngine.turnEnded = false;
                    GameEngine.buildOverlayImage();
                }
                // The key-sequence tracker is paused during a pending game over.
                if (!gameOverPending) {
                    checkCheatKey();
                }
                GameEngine.updateFrame();
                if (gameMode == 1) {
                    GameEngine.checkAchievements();
                }
                if (gameMode == 1) {
                    GameEngine.checkMedals();
                    return;
                }
                break;
            case 5:
                GameEngine.resumeState();
                break;
            case 6:
                // The save pause holds for 16 frames (about one second) before the pause screen 20
                // opens.
                if (frameCount > 15) {
                    showScreen(20);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the doubled area plus its 4-pixel left offset, then draws the frame into the 176x320
     * back buffer and scales it onto the screen.
     */
    public final void paint(Graphics g) {
        g.fillRect(0, 0, viewWidth + 4 << 1, viewHeight << 1);
        // The buffer is recreated only when missing or when the view size no longer matches.
        // Otherwise the same image is reused each frame.
        if (this.backBuffer == null || this.backBuffer.getWidth() != viewWidth || this.backBuffer.getHeight() != viewHeight) {
            this.backBuffer = Image.createImage(viewWidth, viewHeight);
        }
        bufferGraphics = this.backBuffer.getGraphics();
        // In landscape only a red cross on black is shown, and the back buffer is not copied.
        if (landscape) {
            g.setClip(0, 0, this.width, this.height);
            g.setColor(0);
            g.fillRect(0, 0, this.width, this.height);
            g.setColor(16777215);
            drawCross(g, 220, 60, 420, 300, -10);
            return;
        }
        switch (state) {
            case 1:
                drawSplash();
                break;
            case 2:
                drawLoadingBar(frameCount, 9);
                break;
            case 3:
                ScreenManager.paint(bufferGraphics);
                break;
            case 4:
                drawPlayfield();
                break;
            case 5:
                drawLoadingBar(frameCount, 13);
                break;
            case 6:
                if (frameCount <= 15) {
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(0, 0, viewWidth, viewHeight);
                    bufferGraphics.setColor(16777215);
                    bufferGraphics.drawString("SAVE ", viewWidth >> 1, viewHeight >> 1, 33);
                }
                break;
            default:
                break;
        }
        drawDoubled(g, this.backBuffer);
    }

    // Draws the image at twice its size by duplicating every pixel and every row
    public final void drawDoubled(Graphics g, Image image) {
        int srcWidth = viewWidth;
        int srcHeight = viewHeight;
        int w = viewWidth;
        int h = viewHeight;
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        int rowLength = w;
        int scaledRowLength = w << 1;
        int scaledWidth = srcWidth << 1;
        for (int y = srcHeight - 1 << 1; y >= 0; y -= 2) {
            int srcOffset = (y >> 1) * rowLength;
            int dstOffset = y * scaledRowLength;
            for (int x = rowLength - 1 << 1; x >= 0; x -= 2) {
                int pixel = pixels[srcOffset + (x >> 1)];
                scaledPixels[dstOffset + x] = pixel;
                scaledPixels[dstOffset + x + 1] = pixel;
            }
            System.arraycopy(scaledPixels, dstOffset, scaledPixels, (y + 1) * scaledRowLength, scaledRowLength);
        }
        // The result is placed 4 pixels from the left edge, 352x640 pixels in all.
        g.drawRGB(scaledPixels, 0, scaledRowLength, 4, 0, scaledWidth, srcHeight << 1, false);
    }

    /**
     * Draws two crossing lines about 2·|firstShift| pixels thick, each a band of parallel lines
     * shifted by i from firstShift up to -firstShift-1.
     */
    public final void drawCross(Graphics g, int x1, int y1, int x2, int y2, int firstShift) {
        g.setColor(255, 0, 0);
        for (int i = firstShift; i < firstShift * -1; i++) {
            g.drawLine(x1 + i, y1 - i, x2 + i, y2 - i);
            g.drawLine(x1 + i, y2 + i, x2 + i, y1 + i);
        }
    }

    /**
     * Drawing order sets the layering: HUD and camera update first, then tiles, actors and the
     * status panel on top.
     */
    public static final void drawPlayfield() {
        GameEngine.drawHud();
        GameEngine.updateCamera(false);
        GameEngine.drawVisibleTiles();
        GameEngine.drawActors();
        GameEngine.drawStatusPanel();
    }

    /**
     * A wait in progress has the current state time taken off its start, so the wait does not
     * count paused time. The game-track flag is saved so music can resume.
     */
    public static final void pauseGame() {
        if (GameEngine.isWaiting) {
            GameEngine.lastStateTime -= GameEngine.currentStateTime;
        }
        gameTrackPlaying = sound.currentTrack == gameTrack && sound.playing;
        sound.stop();
        showScreen(20);
    }

    public final void initMenu() {
        ScreenManager.attach(this);
        ScreenManager.setSize(viewWidth, viewHeight);
        ScreenManager.showMenu("menu");
    }

    /**
     * Called when leaving the menu state. It frees resource slots 0 and 3 and the two menu tracks.
     */
    public static final void releaseMenuSounds() {
        Resources.clearSlot(0);
        Resources.clearSlot(3);
        sound.release(0);
        sound.release(1);
    }

    /**
     * Saved settings take priority. With no record, GameUtil.chooseSlot(-1) supplies a language. A
     * non-negative result is saved and the splash starts. A negative result opens language screen
     * 0 with the target decoded as -1-result, so -3 selects entry 2.
     */
    public static final void loadSettings() {
        initLanguageScreens();
        byte[] data;
        int languageIndex;
        if ((data = Resources.readSlot(0, true)) != null) {
            settings = data;
            language = languageIndex = settings[2];
        } else {
            language = languageIndex = GameUtil.chooseSlot(-1);
        }
        if (languageIndex >= 0) {
            settings[2] = (byte) languageIndex;
            Resources.lockSlot(settings[2], true);
            Resources.writeSlot(0, settings);
            Resources.flushSlot(0);
            setState(1);
            return;
        }
        showScreen(0);
        ScreenManager.setTarget(0, -1 - languageIndex);
    }

    /**
     * Gives screens 0 and 7 one 8-int item record per resource slot. Index 0 holds the slot
     * number, index 1 holds 7, index 7 (flags) holds 0 so the item is visible, and the rest is -1.
     */
    public static final void initLanguageScreens() {
        int[] data = new int[Resources.slotCount() * 8];
        for (int i = 0; i < data.length; i++)
            data[i] = -1;
        for (int i = 0; i < Resources.slotCount(); i++) {
            int base = i * 8;
            data[base + 0] = i;
            data[base + 7] = 0;
            data[base + 1] = 7;
        }

        ScreenManager.setScreenData(0, data);
        ScreenManager.setScreenData(7, data);
    }

    /**
     * Called by ScreenManager for menu actions. Several ids can share one call because every
     * branch is tested. The settings are written to slot 0 afterwards for every action.
     */
    public final void handleAction(int action, int index, int param) {
        selectedParam = param;
        if (action == 9) state = 7;
        // Action 15 starts a game: it sets classic mode from gameMode, resets lives, counters,
        // medals and timers, and enters loading state 5, which resumes into play.
        if (action == 15) {
            GameEngine.classicMode = gameMode == 0;
            GameEngine.playerSetupDone();
            newTip = true;
            GameEngine.resetLivesAwarded();
            GameEngine.loadMedals();
            GameEngine.resumeAvailable = false;
            GameEngine.stageCleared = false;
            GameEngine.resetCounters();
            GameEngine.medalFlags = 0;
            GameEngine.timeLeft = 0L;
            GameEngine.isWaiting = false;
            GameEngine.spawnCounter = 0;
            GameEngine.spawnCycle = 1;
            setState(5);
        }

        // Action 14 jumps straight to the state given by param.
        if (action == 14) {
            ScreenManager.reset();
            setState(param);
        }
        // Action 18 saves the highlighted entry as the language and writes the version label into
        // text 52 again.
        if (action == 18) {
            int selected;
            Resources.lockSlot((selected = ScreenManager.currentIndex()), true);
            settings[2] = (byte) selected;
            Resources.writeSlot(0, settings);
            Resources.flushSlot(0);
            Resources.writeText(52, versionLabel);
        }
        // Action 19 leaves a game for the menu in mode 0 and asks for menu music.
        if (action == 19) {
            gameMode = 0;
            restartMusic = true;
            GameEngine.hudDirty = true;
            GameEngine.resetLevel(true);
            inGame = false;
        }
        if (action == 16) {
            resetHighScores(0);
            resetHighScores(1);
            GameEngine.resetAchievements();
            GameEngine.resetMedals();
        }
        // Actions 10 and 11 force sound on or off. Action 12 toggles it: turning off stops
        // playback, and turning on replays the menu track for the mode when the button state is 3.
        // Option 25 is set to 37 for on and 38 for off.
        if (action == 10) {
            sound.enabled = true;
            settings[0] = 0;
        } else if (action == 11) {
            settings[0] = 1;
            sound.enabled = false;
        } else if (action == 12) {
            settings[0] = (byte) ((settings[0] + 1) % 2);
            if (settings[0] == 1) {
                sound.stop();
                sound.enabled = false;
                Resources.setOption(25, 38);
            } else {
                sound.enabled = true;
                if (ScreenManager.getButtonState(index) == 3)
                    sound.playTrack(gameMode == 1 ? 1 : 0, true);
                Resources.setOption(25, 37);
            }
        }
        // Action 13 toggles vibration and gives a 200 ms buzz when it becomes enabled. Option 26
        // follows the same 37/38 pattern.
        if (action == 13) {
            settings[1] = (byte) ((settings[1] + 1) % 2);
            if (settings[1] == 0) {
                vibrate(200);
                Resources.setOption(26, 37);
            } else {
                Resources.setOption(26, 38);
            }
        }
        Resources.writeSlot(0, settings);
        Resources.flushSlot(0);
        // The mode toggle comes after the save because gameMode is not part of settings.
        if (action == 17) {
            gameMode = (gameMode + 1) % 2;
            restartMusic = true;
            GameEngine.hudDirty = true;
        }
    }

    /**
     * Item 0 is shown only when the last score placed in the table (rank 0 to 5). Item 1 is shown
     * only when a game can be resumed.
     */
    public final boolean isItemEnabled(int id, int index, int value) {
        if (id == 0) {
            if (rank < 6) {
                return true;
            }
            return false;
        }
        if (id == 1) {
            return GameEngine.resumeAvailable;
        }
        return true;
    }

    /**
     * Condition 1 creates the more-games menu on first use and reports whether it is open.
     */
    public final boolean checkCondition(int id, int index, int value) {
        if (id == 0) {
            if (value == 3) {
                return true;
            }
            return false;
        }
        if (id == 2) {
            if (value != 3 && value != 20)
                return false;
            return true;
        }
        if (id == 1) {
            if (moreGames == null) {
                ensureMoreGames();
            }
            return moreGames.isOpen();
        }
        return true;
    }

    public final boolean isOptionShown(int id, int index, int value) {
        if (id == 0) {
            return false;
        }
        return true;
    }

    /**
     * ScreenManager calls this on every screen change. It clears input so a key or touch that
     * opened the screen does not act on it too, then refreshes screenData and screenItems and
     * builds what the new screen needs.
     */
    public final void enterScreen(int previous, int current) {
        clearKeys();
        clearTouch();
        int[] data = ScreenManager.getScreenData(current);
        int[] items = ScreenManager.getAvailableIndexes(current);
        int[] previousData = ScreenManager.getScreenData(previous);
        ScreenManager.getAvailableIndexes(previous);
        screenData = data;
        screenItems = items;
        int type = data[0];
        int flags = data[7];
        int previousType = previousData[0];
        if (menuText.length() > 0) {
            menuText.delete(0, menuText.length());
        }
        // Leaving screen 6 saves the settings changed there.
        if (previous == 6) {
            Resources.writeSlot(0, settings);
            Resources.flushSlot(0);
        }
        // Leaving a name-entry screen (type 7) stores the typed name at the rank found on entry,
        // then returns to menu size and music.
        if (previousType == 7) {
            ScreenManager.setSize(viewWidth, viewHeight);
            restartMusic = true;
            inGame = false;
            if (settings[0] == 0) sound.playTrack(gameMode == 1 ? 1 : 0, true);
            insertHighScore(nameLabel, GameEngine.score, rank);
            nameLabel = new TextLabel("");
            ScreenManager.setFlag(65568, false);
        }
        if (sound == null) loadSounds();
        // Screens without flag 8 get menu music outside a game. Flagged screens, and any screen
        // during a game, silence it.
        if ((flags & 8) == 0 && !inGame) {
            restartMusic = true;
        } else {
            sound.stop();
            restartMusic = false;
        }
        if (previous == 1) {
            Resources.clearSlot(12);
        }
        // Text list screens join the text of every visible item with '|' and hand the split lines
        // to BitmapFont. The first item is skipped when flag 0x2000 marks it as a title.
        if (type == 1) {
            boolean hasTitle = (data[7] & 0x2000) != 0;
            boolean hasArrows = !(data[9] == -1 && data[8] == -1);
            for (int item = hasTitle ? 1 : 0; item < data[11]; item++) {
                int itemFlags = items[item * 8 + 7];
                int textId = items[item * 8 + 0];
                if ((itemFlags & 1) == 0) {
                    menuText.append(new StringBuffer().append(menuText.length() == 0 ? "" : "|").append(Resources.getString(textId)).toString());
                }
            }
            BitmapFont.clearLines();
            int listFlags = data[7];
            int offsetY = 0;
            int anchor = 17;
            if (current == 1) {
                offsetY = (viewHeight >> 1) - 50;
            }
            if ((listFlags & 0x100) != 0) {
                offsetY = 119;
                anchor = 3;
            }
            if ((listFlags & 0x80) != 0) anchor = 20;
            GameUtil.setFont(fonts[0].image);
            int fontHeight;
            int titleHeight = (fontHeight = GameUtil.fontHeight()) + 5;
            listHeight = 238;
            listTop = 50;
            if (hasTitle) {
                listTop += titleHeight;
                listHeight -= titleHeight;
            }
            // The list height is rounded down to whole lines. Example: with a 13 px font and a
            // title, 238 - 18 = 220 becomes 208, and listTop becomes 68.
            listHeight = listHeight / fontHeight * fontHeight;
            // With side arrows the list is 106 px wide from x 35, leaving the 35 px arrow touch
            // zones on both sides (35 + 106 + 35 = 176). Without arrows it spans 1 to 175.
            int[] layout = {hasArrows ? 35 : 1, listTop, hasArrows ? 106 : 174, listHeight, (listFlags & 0x80) != 0 ? 0 : 87, offsetY, anchor, listHeight - fontHeight};
            BitmapFont.showList(Resources.splitLines(menuText.toString()), layout, fonts[0]);
        }
        if (current == 6) {
            Resources.setOption(25, settings[0] == 0 ? 37 : 38);
            Resources.setOption(26, settings[1] == 0 ? 37 : 38);
            Resources.writeSlot(0, settings);
            Resources.flushSlot(0);
        }
        // On screen 7 the cursor starts on the saved language.
        if (current == 7) {
            ScreenManager.setTarget(7, settings[2]);
        }
        if (previous == 7 && highScores != null) {
            Resources.writeText(84, new TextLabel(new StringBuffer().append(highScores[0]).append("").toString()));
        }
        Resources.writeSlot(0, settings);
        Resources.flushSlot(0);
        // High-score screens reload the table for the current mode and build six score labels.
        if (type == 4) {
            loadHighScores(gameMode);
            for (int i = 0; i < 6; i++) {
                scoreLabels[i] = new TextLabel(new StringBuffer().append(highScores[i]).append("").toString());
            }
        }
        if (type == 5) {
            GameEngine.resetLivesAwarded();
        }
        // On a name-entry screen the level is reset, then the score is ranked. A place in the top
        // six enables the name entry through flag 65568, and rank+1 is shown through text 68.
        if (type == 7) {
            GameEngine.resetLevel(true);
            rank = findRank(GameEngine.score);
            if (rank < 6) {
                ScreenManager.setFlag(65568, true);
            }
            Resources.writeText(68, new TextLabel(new StringBuffer().append(rank + 1).append("").toString()));
            if (gameMode == 1) {
                GameEngine.checkAchievements();
                GameEngine.saveAchievements();
            }
            if (gameMode == 1) {
                GameEngine.loadMedals();
                GameEngine.checkMedals();
                GameEngine.saveMedals();
            }
            if (rank < 6) {
                ScreenManager.setSize(viewWidth, viewHeight);
            }
        }
        // The more-games screen builds its fonts[3] once from palette variant 2. It then passes
        // the menu its images and shows it.
        if (type == 3) {
            if (moreGames == null) {
                ensureMoreGames();
            }
            if (!moreGamesReady) {
                if (fonts[3] == null) {
                    byte[] imageData = Resources.readBytes(Resources.getFileName(0, 11));
                    byte[] paletteData = Resources.readBytes(Resources.getFileName(2, 1));
                    byte[] metrics = Resources.readBytes(Resources.getFileName(2, 0));
                    fonts[3] = new BitmapFont(Resources.loadPackedImage(imageData, paletteData, 2), metrics);
                    fonts[3].setSpacing(5);
                }
                moreGames.setItems(new Object[]{fonts[3].image, fonts[0].image, fonts[1].image, fonts[3].image, fonts[0].image});
                moreGamesReady = true;
            }
            GameUtil.setMode(2);
            moreGames.show();
        }
        // Leaving the more-games screen frees its images in slots 20 to 23 and its font, and asks
        // for garbage collection.
        if (previousType == 3 && type != 3 && moreGames != null) {
            Resources.clearSlot(23);
            Resources.clearSlot(20);
            Resources.clearSlot(21);
            Resources.clearSlot(22);
            System.gc();
            Thread.yield();
            if (fonts[3] != null) {
                fonts[3].release();
                fonts[3] = null;
            }
        }
    }

    /**
     * Direction 1 (up) and 0 (down) move the list selection on text list screens. Other directions
     * and screen types are ignored.
     */
    public final void scrollList(int direction) {
        int type = ScreenManager.getScreenData(ScreenManager.currentScreen())[0];
        if (direction == 1 || direction == 0) {
            boolean up = direction == 1;
            if (type == 1) {
                BitmapFont.setSelection(BitmapFont.getSelection() - 1, up);
            }
        }
    }

    /**
     * Runs once per menu frame. It keeps menu music looping, drives the more-games menu and, on
     * pause screen 20, watches the key sequences.
     */
    public final void updateMenu() {
        if (state != 3) {
            return;
        }
        if (sound != null) {
            // When a track has stopped by itself on a screen that allows music, the stop is noted
            // and checked one frame later. A still-silent player then restarts the track, which
            // loops the menu music.
            if (!restartMusic && (screenData[7] & 8) == 0) {
                if (musicWaitStart == -1 && !sound.playing) musicWaitStart = frameCount;
                if (musicWaitStart != -1 && frameCount - musicWaitStart > 0) {
                    restartMusic = !sound.playing;
                    musicWaitStart = -1;
                }
            }
            if (restartMusic) {
                // The track restarts only if sound is on; the request is consumed either way.
                if (settings[0] == 0) sound.playTrack(gameMode == 1 ? 1 : 0, true);
                restartMusic = false;
            }
        }
        // The more-games screen forwards key and tap input while its menu is active, and jumps to
        // screen 3 once the menu is no longer active.
        if (screenData[0] == 3) {
            if (moreGames != null && moreGames.active) {
                if (anyKeyPressed()) moreGames.onKey(lastKeyCode);
                if (touchState == 1) {
                    moreGames.setCursor(touchX, touchY);
                    clearTouch();
                }
                moreGames.update();
            } else {
                showScreen(3);
            }
        }
        if (ScreenManager.currentScreen() == 20) {
            checkCheatA();
            checkCheatB();
            // Sequence A is checked for unlocking once, right after it completes, and then
            // re-armed.
            if (!cheatActiveA) {
                unlockCheatA();
                cheatActiveA = true;
            }
            // On the pause screen, '*' turns death back on and zeroes the player's vertical
            // velocity.
            if (!deathEnabled && wasKeyPressed(2048)) {
                deathEnabled = true;
                GameEngine.player.velocityY = 0;
            }
        }
    }

    public final void stopMusicIfNeeded() {
        if ((ScreenManager.getScreenData(ScreenManager.currentScreen())[7] & 8) == 0) sound.stop();
    }

    public final void requestMusic() {
        if ((ScreenManager.getScreenData(ScreenManager.currentScreen())[7] & 8) == 0 && !inGame) restartMusic = true;
    }

    /**
     * Edges are inclusive, so a box of width w covers w+1 pixels. Example: x 0, w 35 accepts px 0
     * to 35.
     */
    public static final boolean pointInRect(int px, int py, int x, int y, int w, int h) {
        return px >= x && px <= x + w && py >= y && py <= y + h;
    }

    /**
     * Hit tests for the touch buttons, checked only on the frame of a press. Buttons 1 and 2 are
     * the scroll zones below a text list, 4 and 8 the side arrows (when the screen has targets),
     * and 16 and 32 the bottom soft-key corners.
     */
    public final boolean touchHitsButton(int button) {
        if (touchState == 1) {
            switch (button) {
                case 1:
                    if (screenData[0] == 1) {
                        boolean canScrollUp = (BitmapFont.getScrollFlags(listId) & 1) != 0;
                        boolean canScrollDown = (BitmapFont.getScrollFlags(listId) & 2) != 0;
                        if (canScrollUp) {
                            // With both arrows showing, the strip between x 35 and 141 is split in
                            // half: up covers 35 to 88 and down covers 89 to 142. With one arrow
                            // showing it gets the whole 106 px.
                            return pointInRect(touchX, touchY, 35, listTop + listHeight, canScrollDown ? viewWidth / 2 - 35 : viewWidth - 70, viewHeight - (listTop + listHeight));
                        }
                    }
                    break;
                case 2:
                    if (screenData[0] == 1) {
                        boolean canScrollUp = (BitmapFont.getScrollFlags(listId) & 1) != 0;
                        boolean canScrollDown = (BitmapFont.getScrollFlags(listId) & 2) != 0;
                        if (canScrollDown) {
                            return pointInRect(touchX, touchY, canScrollUp ? viewWidth / 2 + 1 : 35, listTop + listHeight, canScrollUp ? viewWidth / 2 - 35 : viewWidth - 70, viewHeight - (listTop + listHeight));
                        }
                    }
                    break;
                case 4:
                    // The side arrow boxes are 35x35, vertically centred at y 142.
                    if (screenData[8] != -1) return pointInRect(touchX, touchY, 0, viewHeight - 35 >> 1, 35, 35);
                    break;
                case 8:
                    if (screenData[9] != -1) return pointInRect(touchX, touchY, viewWidth - 35, viewHeight - 35 >> 1, 35, 35);
                    break;
                case 16:
                    return pointInRect(touchX, touchY, 0, viewHeight - (screenData[0] == 7 && rank < 6 ? 0 : 0) - 35, 35, 35);
                case 32:
                    return pointInRect(touchX, touchY, viewWidth - 35, viewHeight - (screenData[0] == 7 && rank < 6 ? 0 : 0) - 35, 35, 35);
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Returns the visible item under the press, or -1. Rows start at y 80 and are lineHeight+10
     * tall, or image 15 height+2 when that is taller. Each box starts half a row above its text
     * line. Example: lineHeight 12 gives 22 px rows, and row 1 covers y 91 to 113. Hidden items
     * take no row.
     */
    public final int touchedItemIndex() {
        if (touchState == 1) {
            int row = 0;
            int lineHeight;
            int rowHeight = (lineHeight = fonts[0].lineHeight()) + 10;
            int top = 80;
            if (ScreenManager.getTouchKind(ScreenManager.currentScreen()) == 3 && rowHeight < Resources.getImage(15).getHeight() + 2) {
                rowHeight = Resources.getImage(15).getHeight() + 2;
            }
            // Type-5 item lists use their own layout: rows from y 35, each as tall as the larger
            // of icon and line, plus 2.
            if (screenData[0] == 5) {
                int iconHeight = Resources.getImage(6).getHeight();
                rowHeight = iconHeight > lineHeight ? iconHeight : lineHeight;
                rowHeight += 2;
                top = 35;
            }
            for (int item = 0; item < screenData[11]; item++) {
                if ((screenItems[item * 8 + 7] & 1) == 0) {
                    if (pointInRect(touchX, touchY, 0, top + row * rowHeight - (rowHeight >> 1), 176, rowHeight)) {
                        return item;
                    }
                    row++;
                }
            }
        }
        return -1;
    }

    /**
     * Draws the current menu screen into the given Graphics and returns 7, or 15 when soft-key
     * labels were also drawn.
     */
    public final int paintScreen(Graphics graphics) {
        GameUtil.draw(graphics);
        int currentScreen = ScreenManager.currentScreen();
        int currentIndex = ScreenManager.currentIndex();
        int type = screenData[0];
        int flags = screenData[7];
        int background;
        if ((background = ScreenManager.getTouchKind(currentScreen)) != -1) {
            drawBackground(graphics, background);
        }
        int titleId;
        if (type != 3 && (titleId = screenData[2]) != -1) {
            // Flag 0x40 takes the title and item labels from GameUtil.getIcon instead of the
            // string table.
            TextLabel title = (flags & 0x40) != 0 ? GameUtil.getIcon(ScreenManager.currentIndex(), 1, null) : Resources.getString(titleId);
            fonts[1].drawText(bufferGraphics, viewWidth >> 1, 15, title, 3);
        }
        int itemCount = screenData[11];
        int row = 0;
        int lineHeight;
        int rowHeight = (lineHeight = fonts[0].lineHeight()) + 10;
        if (background == 3 && rowHeight < Resources.getImage(15).getHeight() + 2) {
            rowHeight = Resources.getImage(15).getHeight() + 2;
        }
        for (int item = 0; item < itemCount; item++) {
            int itemFlags;
            if (((itemFlags = screenItems[item * 8 + 7]) & 1) == 0) {
                int textId = screenItems[item * 8 + 0];
                TextLabel text = (flags & 0x40) != 0 ? GameUtil.getIcon(textId, 0, null) : Resources.getString(textId);
                // Plain menus (type 0) draw the selected item in fonts[0] and the others in
                // fonts[2]. The selection gets a highlight image on background 3, or arrows on
                // both sides of the text elsewhere; flag 0x20 suppresses them.
                if (type == 0) {
                    BitmapFont font;
                    int textWidth = (font = fonts[item == currentIndex ? 0 : 2]).textWidth(text);
                    int fontHeight = font.lineHeight();
                    if (item == currentIndex && (flags & 0x20) == 0) {
                        if (background == 3) {
                            Image image = Resources.getImage(14);
                            graphics.drawImage(image, 5, 80 + rowHeight * row - (image.getHeight() - fontHeight) / 2, 20);
                        } else {
                            Image image = Resources.getImage(13);
                            int arrowY = 80 + rowHeight * row + lineHeight / 2;
                            graphics.drawImage(image, (viewWidth - textWidth >> 1) - 4 + 1, arrowY, 10);
                            // The right arrow is image 13 mirrored (transform 2), placed 4 px
                            // right of the centred text.
                            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, (viewWidth + textWidth >> 1) + 4, arrowY, 6);
                        }
                    } else if (background == 3) {
                        Image image = Resources.getImage(15);
                        graphics.drawImage(image, 5, 80 + rowHeight * row - (image.getHeight() - fontHeight) / 2, 20);
                    }
                    boolean leftAligned = (flags & 0x80) != 0;
                    int textX = leftAligned ? 10 : viewWidth >> 1;
                    int anchor = leftAligned ? 6 : 17;
                    // Item flag 4 forces fonts[1] whatever the selection.
                    if ((itemFlags & 4) != 0) {
                        font = fonts[1];
                    }
                    font.drawText(graphics, textX, 80 + rowHeight * row, text, anchor);
                }
                row++;
            }
        }
        if (type == 1) {
            if ((flags & 0x2000) != 0) {
                int titleTextId = screenItems[0];
                fonts[1].drawText(graphics, viewWidth >> 1, 50, Resources.getString(titleTextId), 17);
            }
            BitmapFont.drawFrame(graphics, listId);
            graphics.setClip(0, 0, viewWidth, viewHeight);
            // Scroll arrows sit 5 px below the list. When both show, up moves one image width left
            // of centre and down one width right; the down arrow is the same image flipped
            // (transform 1).
            boolean canScrollUp = (BitmapFont.getScrollFlags(listId) & 1) != 0;
            boolean canScrollDown = (BitmapFont.getScrollFlags(listId) & 2) != 0;
            if (canScrollUp) {
                Image image = Resources.getImage(18);
                int arrowX = viewWidth >> 1;
                if (canScrollDown) {
                    arrowX -= image.getWidth();
                }
                graphics.drawImage(image, arrowX, listTop + listHeight + 5, 17);
            }
            if (canScrollDown) {
                Image image = Resources.getImage(18);
                int arrowX = viewWidth >> 1;
                if (canScrollUp) {
                    arrowX += image.getWidth();
                }
                int arrowY = listTop + listHeight + 5;
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 1, arrowX, arrowY, 17);
            }
            if (screenData[9] != -1) {
                Image image = Resources.getImage(19);
                // The side arrows jitter by frameCount % 3 pixels to draw attention.
                int arrowX = viewWidth - 10 - image.getWidth() + frameCount % 3;
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, arrowX, viewHeight >> 1, 6);
            }
            if (screenData[8] != -1) {
                Image image = Resources.getImage(19);
                graphics.drawImage(image, 10 + image.getWidth() + frameCount % 3, viewHeight >> 1, 10);
            }
        } else if (type == 2) {
            drawIntro(graphics);
        } else if (type == 4) {
            drawHighScoreTable(graphics);
        } else if (type == 6) {
            drawMedals(graphics);
        } else if (type == 5) {
            drawItemList(graphics);
        } else if (type == 7) {
            drawRankEntry(graphics);
        } else if (type == 3 && moreGames != null) {
            moreGames.paint(graphics);
        }
        if (currentScreen == 1) {
            Image image = Resources.getImage(12);
            graphics.drawImage(Resources.getImage(12), viewWidth >> 1, (viewHeight >> 1) - image.getHeight() / 3, 33);
        }
        int result = 7;
        // Soft-key labels are drawn only when the screen has flag 0x200 and ScreenManager is in
        // mode 0.
        if ((flags & 0x200) != 0 && ScreenManager.getMode() == 0) {
            if (softkeyFont == null) {
                softkeyFont = fonts[0];
            }
            int leftSoftkey;
            if ((leftSoftkey = screenData[5]) != -1) {
                int textId = ScreenManager.getSlotInfo(leftSoftkey)[4];
                softkeyFont.drawText(graphics, 2, viewHeight - 2, Resources.getString(textId), 36);
            }
            int rightSoftkey;
            if ((rightSoftkey = screenData[6]) != -1) {
                int textId = ScreenManager.getSlotInfo(rightSoftkey)[4];
                softkeyFont.drawText(graphics, viewWidth - 2, viewHeight - 2, Resources.getString(textId), 40);
            }
            result = 15;
        }
        return result;
    }

    /**
     * Kinds 0 and 4 fill black, 1 fills white, 2 scrolls image 0 and 3 draws image 3. Other kinds
     * draw nothing beyond setting the clip.
     */
    public static final void drawBackground(Graphics g, int kind) {
        g.setClip(0, 0, viewWidth, viewHeight);
        if (kind == 0) {
            g.setColor(0);
            g.fillRect(0, 0, viewWidth, viewHeight);
            return;
        }
        if (kind == 1) {
            g.setColor(16777215);
            g.fillRect(0, 0, viewWidth, viewHeight);
            return;
        }
        if (kind == 2) {
            Image image = Resources.getImage(0);
            // Image 0 is drawn once above scrollY (bottom anchor) and once below (top anchor), so
            // the seam moves down 10 px per paint and wraps after passing the view height.
            if (scrollY > viewHeight) {
                scrollY = 0;
            }
            g.drawImage(image, 0, scrollY, 36);
            g.drawImage(image, 0, scrollY, 20);
            scrollY += 10;
            return;
        }
        if (kind == 3) {
            g.drawImage(Resources.getImage(3), 0, 0, 20);
            return;
        }
        if (kind == 4) {
            g.setColor(0);
            g.fillRect(0, 0, viewWidth, viewHeight);
        }
    }

    /**
     * Created once and kept. Image names from the item data are resolved to resource images 20 to
     * 23, and unknown names give null.
     */
    public static final void ensureMoreGames() {
        if (moreGames == null) {
            moreGames = new MoreGamesMenu(viewWidth, viewHeight) {
                public final Image getImage(String string) {
                    if (string.equals("27787")) {
                        return Resources.getImage(20);
                    }
                    if (string.equals("26162")) {
                        return Resources.getImage(21);
                    }
                    if (string.equals("24171")) {
                        return Resources.getImage(22);
                    }
                    if (string.equals("LOG")) {
                        return Resources.getImage(23);
                    }
                    return null;
                }

                public final void drawBackground(Graphics graphics) {
                    super.drawBackground(graphics);
                }

                public final void setTitle(TextLabel textLabel) {
                    super.setTitle(textLabel);
                }

                public final void setStatus(TextLabel textLabel) {
                    super.setStatus(textLabel);
                }
            };
            moreGames.loadItems(Resources.readBytes("/moregames"));
        }
    }

    /**
     * Vibrates only when settings byte 1 is 0 (vibration on).
     */
    public static final void vibrate(int duration) {
        if (settings[1] == 0) {
            Display.getDisplay(activeMidlet).vibrate(duration);
        }
    }

    private void drawSplash() {
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, viewWidth, viewHeight);
        // The splash shows image 1 for frames 0 to 48, image 2 for 49 to 96, and a black frame at
        // 97 when update switches to loading.
        if (frameCount == 97) return;
        int imageId;
        if (frameCount < 49) imageId = 1;
        else if (frameCount < 97) imageId = 2;
        else imageId = 1;
        Image image;
        if ((image = Resources.getImage(imageId)) != null) {
            if (imageId == 3) {
                bufferGraphics.drawImage(image, viewWidth >> 1, viewHeight >> 1, 3);
                bufferGraphics.drawImage(Resources.getImage(4), viewWidth >> 1, 20, 17);
                return;
            }
            bufferGraphics.drawImage(image, viewWidth >> 1, viewHeight >> 1, 3);
        }
    }

    /**
     * Plays sequence 0 of sprite 38 until its draw returns false. Then it blinks string 6 (shown
     * when frameCount % 10 is 6 to 9) over sequence 1, and on any key or touch frees the sprite
     * and moves to screen 3.
     */
    public static final void drawIntro(Graphics graphics) {
        if (introAnimation == null) {
            introAnimation = GameEngine.sprites[38];
        }
        if (!introAnimation.draw(0, viewWidth >> 1, 130, 20, false, false, false)) {
            if (frameCount % 10 > 5) {
                fonts[0].drawText(bufferGraphics, viewWidth >> 1, viewHeight - fonts[0].lineHeight() * 2, Resources.getString(6), 17);
            }
            introAnimation.draw(1, viewWidth >> 1, 130, 20, false, false, true);
            if (!anyKeyPressed() && touchState != 1) {
                return;
            }
            introAnimation.dispose();
            introAnimation = null;
            GameEngine.sprites[38] = null;
            showScreen(3);
            clearKeys();
        }
    }

    /**
     * Every state change clears input and restarts frameCount, so per-state frame timings start at
     * 0. Entering play marks the game running and asks for the game track. Leaving menus frees
     * their sounds.
     */
    public static final void setState(int newState) {
        clearKeys();
        clearTouch();
        frameCount = 0;
        if (newState == 4) {
            inGame = true;
            restartMusic = true;
            gameTrackPlaying = true;
        }
        previousState = state;
        state = newState;
        listId = 0;
        BitmapFont.clearLines();
        if (previousState == 3 && state != 3) {
            releaseMenuSounds();
        }
    }

    /**
     * Switches into the menu state first when needed, so ScreenManager can then open the screen.
     */
    public static final void showScreen(int screen) {
        clearKeys();
        if (state != 3) {
            setState(3);
        }
        ScreenManager.openScreen(screen, false);
    }

    /**
     * Draws the bar for progress out of total. Progress total-1 snaps to full and sets barFull, so
     * the last step is shown complete. A later progress of 0 starts empty again.
     */
    public static final void drawLoadingBar(int progress, int total) {
        Image frame = Resources.getImage(16);
        Image bar = Resources.getImage(17);
        bufferGraphics.setClip(0, 0, viewWidth, viewHeight);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, viewWidth, viewHeight);
        bufferGraphics.drawImage(frame, 0, 228, 6);
        bufferGraphics.drawImage(frame, frame.getWidth() + 1, 228, 6);
        if (progress >= total) {
            progress = total;
        } else if (barFull && progress == 0) {
            progress = 0;
            barFull = false;
        }
        if (progress == total - 1) {
            progress = total;
            barFull = true;
        }
        int barX;
        int remainder;
        // Snap the bar position to a multiple of 9 pixels
        if ((remainder = (barX = (progress - 1) * (viewWidth + bar.getWidth()) / (total - 1) - bar.getWidth()) % 9) != 0) {
            barX += 9 - remainder;
        }
        bufferGraphics.drawImage(bar, barX, 228, 6);
        // Percent shown in tens through integer division. Example: progress 4 of 9 gives 40 / 9 =
        // 4, so 40%.
        fonts[0].drawText(bufferGraphics, viewWidth >> 1, 243, new TextLabel(new StringBuffer().append(progress * 10 / total * 10).append("%").toString()), 17);
        if (state == 5) {
            drawTip();
        }
    }

    public static final void drawTip() {
        if (newTip) {
            // A new tip is chosen once per loading screen. nextInt() % 10 lies between -9 and 9,
            // and the sign is dropped, giving strings 41 to 50.
            tipIndex = random.nextInt() % 10;
            if (tipIndex < 0) {
                tipIndex = -1 * tipIndex;
            }
            newTip = false;
        }
        fonts[1].drawWrapped(bufferGraphics, viewWidth >> 1, 15, Resources.getString(51), 3, viewWidth);
        fonts[0].drawWrapped(bufferGraphics, viewWidth >> 1, 114, Resources.getString(41 + tipIndex), 3, viewWidth);
    }

    // Tracks the key sequence 3, 7, 9, * and returns true once it is completed
    private static boolean checkCheatKey() {
        if (wasKeyPressed(cheatKey)) {
            // The expected key advances through '*', '3', '7', '9' and back to '*', and the final
            // step returns true. Any other key restarts the wait at '*'.
            switch (cheatKey) {
                case 8:
                    cheatKey = 128;
                    break;
                case 128:
                    cheatKey = 512;
                    break;
                case 512:
                    cheatKey = 2048;
                    return true;
                case 2048:
                    cheatKey = 8;
                    break;
                default:
                    break;
            }
        } else if (anyKeyPressed()) {
            cheatKey = 2048;
        }
        return false;
    }

    // Folds the keys pressed and released since the last frame into the held and frame key masks
    public static final synchronized void updateKeys() {
        // Taps from the previous frame are dropped first. New taps are then computed and re-added
        // after releases, so a press and release inside one frame still reads as held for one
        // frame.
        heldKeys &= ~tappedKeys;
        tappedKeys = pressedKeys & releasedKeys;
        heldKeys &= ~releasedKeys;
        heldKeys |= tappedKeys;
        frameKeys = pressedKeys;
        pressedKeys = 0;
        releasedKeys = 0;
        // A pending release replays the last key code through the canvas, and this happens only
        // after the masks above are folded.
        if (releasePending) {
            releasePending = false;
            SshMidlet.canvas.keyReleased(lastKeyCode);
        }
    }

    public final void keyPressed(int keyCode) {
        if (landscape) return;
        synchronized (MainCanvas.class) {
            lastKeyCode = keyCode;
            // Key codes become bit masks, and the bit is marked held at once. lastKeyFrame records
            // when it happened.
            pressedKeys |= mapKey(keyCode);
            heldKeys |= pressedKeys;
            lastKeyFrame = frameCount;
        }
    }

    public final void keyReleased(int keyCode) {
        if (landscape) return;
        synchronized (MainCanvas.class) {
            releasedKeys |= mapKey(keyCode);
        }
    }

    public static final boolean isKeyHeld(int mask) {
        return (heldKeys & mask) != 0;
    }

    public static final boolean wasKeyPressed(int mask) {
        return (frameKeys & mask) != 0;
    }

    public static final boolean anyKeyPressed() {
        return frameKeys != 0;
    }

    public static final void clearKeys() {
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        tappedKeys = 0;
        frameKeys = 0;
    }

    /**
     * Digits 0 to 9 map to bits 0 to 9 (example: '3', code 51, gives 8). '#' gives 1024 and '*'
     * 2048. The negative codes used by handleTouch for directions, fire and soft keys get the
     * higher bits, and unknown codes give 0.
     */
    private static int mapKey(int keyCode) {
        switch (keyCode) {
            case -11:
                return 524288;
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
            default:
                return 0;
        }
    }

    public final void commandAction(Command c, Displayable d) {
    }

    /**
     * Losing the screen pauses everything. Menus pause through ScreenManager. A running game stops
     * its timer and music and opens pause screen 20, with the game track marked to resume.
     */
    public final void hideNotify() {
        paused = true;
        clearKeys();
        if (state == 3) {
            ScreenManager.pause(1, true);
            return;
        }
        if (state == 4) {
            GameEngine.pauseTimer();
            if (GameEngine.isWaiting) {
                GameEngine.lastStateTime -= GameEngine.currentStateTime;
            }
            gameTrackPlaying = true;
            sound.stop();
            showScreen(20);
        }
    }

    /**
     * Coming back re-reads the size before unpausing, so landscape detection starts right. The
     * timer restarts only when GameEngine.showBannerTop is set.
     */
    public final void showNotify() {
        this.sizeChanged(this.getWidth(), this.getHeight());
        paused = false;
        if (state == 3) {
            if (GameEngine.showBannerTop) {
                GameEngine.startTimer();
            }
            ScreenManager.pause(4, true);
        }
    }

    /**
     * All fonts share one metrics file. fonts[0] uses the font image as stored, while fonts[2] and
     * fonts[1] come from the packed image with palette variants 1 and 0. fonts[3] is built only on
     * the more-games screen.
     */
    public final void loadFonts() {
        fonts = new BitmapFont[4];
        String fontFile;
        byte[] imageData = Resources.readBytes(fontFile = Resources.getFileName(0, 11));
        byte[] paletteData = Resources.readBytes(Resources.getFileName(2, 1));
        byte[] metrics = Resources.readBytes(Resources.getFileName(2, 0));
        fonts[0] = new BitmapFont(Resources.loadImage(fontFile), metrics);
        fonts[0].setSpacing(5);
        fonts[2] = new BitmapFont(Resources.loadPackedImage(imageData, paletteData, 1), metrics);
        fonts[2].setSpacing(5);
        fonts[1] = new BitmapFont(Resources.loadPackedImage(imageData, paletteData, 0), metrics);
        fonts[1].setSpacing(5);
    }

    /**
     * Mode 0 uses track 2 and restarts it on event 1. Mode 1 uses track 3 and restarts on events
     * 24, 27 and 29.
     */
    public static final void selectGameTrack(int event) {
        if (gameMode == 0) {
            gameTrack = 2;
            if (event == 1) {
                restartMusic = true;
                gameTrackPlaying = true;
                return;
            }
        } else {
            gameTrack = 3;
            if (event == 24 || event == 27 || event == 29) {
                restartMusic = true;
                gameTrackPlaying = true;
            }
        }
    }

    /**
     * Like the menu loop, a stopped track is noted and restarted one frame later. Playback starts
     * only when both the request and the permission flag are set and sound is on; both are then
     * cleared.
     */
    public static final void updateGameMusic() {
        if (!restartMusic || !gameTrackPlaying) {
            if (musicWaitStart == -1 && !sound.playing) musicWaitStart = frameCount;
            if (musicWaitStart != -1 && frameCount - musicWaitStart > 0 && !sound.playing) {
                restartMusic = true;
                gameTrackPlaying = true;
                musicWaitStart = -1;
            }
        }
        if (restartMusic && gameTrackPlaying) {
            if (settings[0] == 0) {
                if (gameMode == 0) sound.playTrack(gameTrack, true);
                else sound.playTrack(gameTrack, true);
            }
            restartMusic = false;
            gameTrackPlaying = false;
        }
    }

    /**
     * Rebuilds the label from enteredName every frame and draws the keyboard below the prompt. The
     * cursor appears only while fewer than 3 characters are typed, on frames where frameCount % 3
     * is 0. The underline is 50 px centred on centerX.
     */
    public static final void drawNameInput(Graphics graphics, int x, int y, int width, int textOffset) {
        nameLabel = new TextLabel(enteredName);
        drawKeyboard(graphics, 4, y + 50, 232, 120);
        if (nameLabel.length < maxNameLength) {
            fonts[0].drawText(graphics, centerX, y + textOffset, nameLabel, 33);
            if (frameCount % cursorBlinkRate == 0) {
                fonts[0].drawText(graphics, centerX + fonts[0].textWidth(nameLabel) / 2, y + textOffset, cursorLabel, 36);
            }
        } else {
            fonts[0].drawText(graphics, centerX, y + textOffset, nameLabel, 33);
        }
        graphics.setColor(underlineColor);
        graphics.fillRect(centerX - 25, y + textOffset + 2, 50, 2);
    }

    public static final int getFrameKeys() {
        return frameKeys;
    }

    /**
     * Record layout: one count byte, then per entry a UTF name (empty when missing) and an int
     * score. Mode 0 uses slot 1 and mode 1 slot 2. A successful save also clears the typed name.
     */
    public static final void saveHighScores(int mode) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            int count = highScoreNames.length;
            out.writeByte(count);
            for (int i = 0; i < count; i++) {
                if (highScoreNames[i] != null) {
                    out.writeUTF(highScoreNames[i].toString());
                    out.writeInt(highScores[i]);
                } else {
                    out.writeUTF("");
                    out.writeInt(highScores[i]);
                }
            }
            byte[] data = stream.toByteArray();
            stream.close();
            if (data != null) {
                Resources.writeSlot(mode == 0 ? 1 : 2, data);
                Resources.flushSlot(mode == 0 ? 1 : 2);
                nameLabel = new TextLabel("");
                enteredName = "";
            }
        } catch (Exception e) {
        }
    }

    /**
     * A missing or unreadable record falls back to the default table, which is also saved. The
     * array sizes come from the stored count. The top score is written into text 84.
     */
    public static final void loadHighScores(int mode) {
        try {
            byte[] data;
            if ((data = Resources.readSlot(mode == 0 ? 1 : 2, true)) == null) {
                resetHighScores(mode);
                return;
            }
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(stream);
            int count = in.readUnsignedByte();
            highScoreNames = new TextLabel[count];
            highScores = new int[count];
            for (int i = 0; i < count; i++) {
                highScoreNames[i] = new TextLabel(in.readUTF());
                highScores[i] = in.readInt();
            }
            stream.close();
            Resources.writeText(84, new TextLabel(new StringBuffer().append(highScores[0]).append("").toString()));
        } catch (Exception e) {
            resetHighScores(mode);
        }
    }

    /**
     * Returns the first position whose score is strictly lower, so ties rank below the stored
     * entry. Example: against 20000, 18000, 16000, a score of 18000 gives 2. The table length is
     * returned when nothing is beaten.
     */
    public static final int findRank(int score) {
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
     * Shifts the entries at and after position down one place, dropping the last, then stores the
     * new entry and saves. Example: position 2 in six entries moves entries 2 to 4 into 3 to 5.
     */
    public static final void insertHighScore(TextLabel name, int score, int position) {
        if (highScores != null && position >= highScores.length) {
            return;
        }
        System.arraycopy(highScoreNames, position, highScoreNames, position + 1, highScoreNames.length - (position + 1));
        highScoreNames[position] = name;
        System.arraycopy(highScores, position, highScores, position + 1, highScores.length - (position + 1));
        highScores[position] = score;
        saveHighScores(gameMode);
    }

    public static final void drawRankEntry(Graphics graphics) {
        int lineHeight = fonts[0].lineHeight();
        // The heading is placed near the top when a name can be entered, and near the middle
        // otherwise.
        int top = rank < 6 ? 55 : (viewHeight >> 1) - 35;
        int lines = fonts[0].drawWrapped(graphics, viewWidth >> 1, top, Resources.getString(68), 17, viewWidth - 10);
        if (rank == -1) {
            return;
        }
        if (rank < 6) {
            // Input state 0 is reported once the name has a non-blank character, and 1 while it is
            // blank.
            ScreenManager.setInputState(nameLabel.toString().trim().length() > 0 ? 0 : 1);
            int promptY = top + (lineHeight + 3) * lines;
            fonts[0].drawText(bufferGraphics, viewWidth >> 1, promptY, Resources.getString(69), 17);
            drawNameInput(graphics, 0, promptY + (lineHeight + 3) * 2, viewWidth, 2);
        }
    }

    /**
     * The defaults are six entries named by strings 85 to 90, with scores from 20000 down to 10000
     * in steps of 2000.
     */
    public static final void resetHighScores(int mode) {
        highScoreNames = new TextLabel[6];
        highScores = new int[6];
        for (int i = 0; i < 6; i++) {
            if (i < 6) {
                highScoreNames[i] = Resources.getString(85 + i);
                highScores[i] = 20000 - i * 2000;
            } else {
                highScoreNames[i] = new TextLabel("");
                highScores[i] = 20000 - i * 2000;
            }
        }
        Resources.writeText(84, new TextLabel(new StringBuffer().append(highScores[0]).append("").toString()));
        saveHighScores(mode);
    }

    public static final void drawHighScoreTable(Graphics graphics) {
        int y = 30;
        // Rows start at y 30 and are spaced lineHeight+5. Rank, name and score sit at x 35, 70 and
        // 110.
        for (int i = 0; i < 6; i++) {
            if (i > 0) {
                y += fonts[0].lineHeight() + 5;
            }
            if (highScoreNames[i] != null && highScores != null) {
                if (rankLabels[i] == null) {
                    rankLabels[i] = new TextLabel(new StringBuffer().append("").append(i + 1).toString());
                }
                fonts[0].drawText(graphics, 35, y, rankLabels[i], 20);
                fonts[0].drawText(bufferGraphics, 70, y, highScoreNames[i], 20);
                fonts[0].drawText(bufferGraphics, 110, y, scoreLabels[i], 20);
            }
        }
    }

    /**
     * Item records are read in two halves. The first itemCount/2 are names drawn with locked (6)
     * or unlocked (7) icons; the second half holds the description of the same index. Example:
     * with 8 items the description of item 1 is item 5.
     */
    public static final void drawItemList(Graphics graphics) {
        int itemCount = screenData[11];
        int selected = ScreenManager.currentIndex();
        int lineHeight = fonts[0].lineHeight();
        int y = 35;
        int iconHeight = Resources.getImage(6).getHeight();
        int rowHeight = iconHeight > lineHeight ? iconHeight : lineHeight;
        for (int i = 0; i < itemCount / 2; i++) {
            if (i > 0) {
                y += rowHeight + 2;
            }
            if (i == selected) {
                graphics.drawImage(Resources.getImage(5), 10, y + iconHeight / 2, 6);
            }
            if (GameEngine.unlockedItems != null) {
                Image icon;
                if (GameEngine.unlockedItems[i] == 1) {
                    icon = Resources.getImage(7);
                } else {
                    icon = Resources.getImage(6);
                }
                graphics.drawImage(icon, 10, y, 20);
                fonts[0].drawText(graphics, 10 + icon.getWidth() + 3, y + (iconHeight - lineHeight) / 2, Resources.getString(screenItems[i * 8 + 0]), 20);
            }
        }
        int separatorY = y + (rowHeight + 4);
        bufferGraphics.setColor(16777215);
        bufferGraphics.fillRect(0, separatorY, viewWidth, 3);
        fonts[0].drawWrapped(graphics, 5, separatorY + lineHeight, Resources.getString(screenItems[(selected + itemCount / 2) * 8 + 0]), 20, viewWidth - 10);
    }

    /**
     * Bits 0 to 2 of GameEngine.medalFlags each add wrapped text 76 to 78, stacked down from y 30.
     */
    public static final void drawMedals(Graphics graphics) {
        int y = 30;
        if (GameEngine.medalFlags != 0) {
            for (int i = 0; i < 3; i++) {
                if ((GameEngine.medalFlags & 1 << i) != 0) {
                    int lines = fonts[0].drawWrapped(bufferGraphics, viewWidth >> 1, y, Resources.getString(76 + i), 17, viewWidth - 4);
                    y += fonts[0].lineHeight() * lines + 10;
                }
            }
        }
    }

    // Maps touches on the on-screen controls to the matching key codes while playing
    private void handleTouch(int x, int y, int action) {
        int keyCode = 0;
        if (state == 4) {
            if (x > 36 && y < 300 && x < 78 && y > 239) {
                touchLeft = true;
                keyCode = -3;
            } else if (x > 102 && y < 300 && x < 148 && y > 239) {
                touchRight = true;
                keyCode = -4;
            } else if (x > 41 && y < 272 && x < 140 && y > 213) {
                touchUp = true;
                keyCode = -1;
            } else if (x > 43 && y < 319 && x < 142 && y > 284) {
                touchDown = true;
                keyCode = -2;
            } else if (x > 142 && y < 320 && x < 180 && y > 281) {
                touchFire = true;
                keyCode = -5;
            } else if (x > 1 && y < 318 && x < 39 && y > 280) {
                touchSoft = true;
                keyCode = -6;
            } else if (x > 155 && y < 248 && x < 181 && y > 223) {
                // The pause zone pauses at once unless a game over is pending, besides sending
                // code -7.
                if (!gameOverPending) {
                    pauseGame();
                }
                keyCode = -7;
            }
        }
        if (keyCode != 0) {
            switch (action) {
                // A press first clears all keys, so only the touched control is held. A release
                // clears every touch flag before releasing the key.
                case 0:
                    if (state == 4) {
                        clearKeys();
                        keyPressed(keyCode);
                        return;
                    }
                    break;
                case 1:
                    if (state == 4) {
                        clearKeys();
                        touchUp = false;
                        touchDown = false;
                        touchLeft = false;
                        touchRight = false;
                        touchFire = false;
                        touchSoft = false;
                        keyReleased(keyCode);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A touch already in state 1 on the previous frame returns to 0, unless its press was under
     * 10 ms ago (a new press).
     */
    public static final void updateTouch() {
        if (touchTime >= 0L && System.currentTimeMillis() - touchTime >= 10L && lastTouchState == 1 && touchState == 1) {
            touchState = 0;
        }
        lastTouchState = touchState;
    }

    /**
     * Screen coordinates are halved to match the doubled drawing. Example: a tap at (200, 500)
     * becomes (100, 250).
     */
    public final void pointerPressed(int x, int y) {
        int scaledX = x >> 1;
        int scaledY = y >> 1;
        tapPending = true;
        touchTime = System.currentTimeMillis();
        touchX = scaledX;
        touchY = scaledY;
        touchState = 1;
        handleTouch(scaledX, scaledY, 0);
    }

    public final void pointerReleased(int x, int y) {
        int scaledX = x >> 1;
        int scaledY = y >> 1;
        touchX = scaledX;
        touchY = scaledY;
        touchState = 3;
        handleTouch(scaledX, scaledY, 1);
    }

    /**
     * While the finger stays in the zone of the active control, nothing changes. Sliding out of it
     * clears all keys and touch flags, releasing the control.
     */
    public final void pointerDragged(int x, int y) {
        int scaledX = x >> 1;
        int scaledY = y >> 1;
        touchX = scaledX;
        touchY = scaledY;
        if (state == 4) {
            if (scaledX > 36 && scaledY < 300 && scaledX < 78 && scaledY > 239 && touchLeft) {
                return;
            }
            if (scaledX > 102 && scaledY < 300 && scaledX < 148 && scaledY > 239 && touchRight) {
                return;
            }
            if (scaledX > 41 && scaledY < 272 && scaledX < 140 && scaledY > 213 && touchUp) {
                return;
            }
            if (scaledX > 43 && scaledY < 319 && scaledX < 142 && scaledY > 284 && touchDown) {
                return;
            }
            if (scaledX > 142 && scaledY < 320 && scaledX < 180 && scaledY > 281 && touchFire) {
                return;
            }
            if (scaledX > 1 && scaledY < 318 && scaledX < 39 && scaledY > 280 && touchSoft) {
                return;
            }
            clearKeys();
            touchUp = false;
            touchDown = false;
            touchLeft = false;
            touchRight = false;
            touchFire = false;
            touchSoft = false;
        }
    }

    public static final void clearTouch() {
        touchX = 0;
        touchY = 0;
        touchState = 0;
    }

    /**
     * Example with the call from drawNameInput: 232x120 splits into 29x24 cells, and column
     * centres start 18 px from the left. A tap maps to its cell by integer division. The cell at
     * row 4, column 4 deletes the last character. Other cells append their character unless it is
     * a space or the name already has 3. A tap outside the grid's cells falls into the catch and
     * is ignored.
     */
    private static void drawKeyboard(Graphics graphics, int x, int y, int width, int height) {
        try {
            int cellWidth = width / keyboardCols;
            int cellHeight = height / keyboardRows;
            int startX = x + (width % keyboardCols >> 1) + (cellWidth >> 1);
            int startY = y + (height % keyboardRows >> 1) + 7;
            for (int row = 0; row < keyboardRows; row++) {
                for (int col = 0; col < keyboardCols; col++) {
                    int fontIndex;
                    if (row == keyboardRow && col == keyboardCol) {
                        fontIndex = 1;
                    } else {
                        fontIndex = 0;
                    }
                    fonts[fontIndex].drawText(graphics, startX + col * cellWidth, startY + row * cellHeight,
                            new TextLabel(new StringBuffer().append("").append(keyboardChars[row][col]).toString()), 17);
                }
            }
            Image deleteKey;
            // The delete key shows image 28 when selected and 29 otherwise, centred on its cell.
            if (keyboardRow == keyboardRows - 1 && keyboardCol == keyboardCols - 4) {
                deleteKey = Resources.getImage(28);
            } else {
                deleteKey = Resources.getImage(29);
            }
            graphics.drawImage(deleteKey, startX + (keyboardCols - 4) * cellWidth, startY + (cellHeight >> 1) + (keyboardRows - 1) * cellHeight - 7, 3);
            if (tapPending && pointInRect(touchX, touchY, x, y, width, height)) {
                try {
                    keyboardCol = (touchX - x - (width % keyboardCols >> 1)) / cellWidth;
                    keyboardRow = (touchY - y - (height % keyboardRows >> 1)) / cellHeight;
                    if (keyboardRow == keyboardRows - 1 && keyboardCol == keyboardCols - 4) {
                        if (enteredName.length() != 0) {
                            enteredName = enteredName.substring(0, enteredName.length() - 1);
                        }
                    } else if (enteredName.length() < maxNameLength && keyboardChars[keyboardRow][keyboardCol] != ' ') {
                        enteredName = new StringBuffer().append(enteredName).append(keyboardChars[keyboardRow][keyboardCol]).toString();
                    }
                } catch (Exception e) {
                }
                clearTouch();
            }
        } catch (Exception e) {
        }
        if (tapPending) {
            tapPending = false;
        }
    }

    /**
     * Frames with no new key read 0, which matches the empty input slot for the current step, so
     * idle frames neither advance nor reset the sequence. Pressing '1' always restarts at step 0.
     * The expected key records its step and bit, and the last step marks the sequence complete.
     * Any other key resets it.
     */
    public static final void checkCheatA() {
        currentKeys = getFrameKeys();
        if (currentKeys != cheatInputA[cheatStepA] && cheatActiveA || currentKeys == cheatSequenceA[0]) {
            if (currentKeys == cheatSequenceA[0]) {
                cheatStepA = 0;
                cheatActiveA = true;
            }
            if (wasKeyPressed(cheatSequenceA[cheatStepA])) {
                if (cheatInputA == null) {
                    cheatInputA = new int[4];
                }
                cheatInputA[cheatStepA] = currentKeys;
                cheatMaskA |= 1 << cheatStepA;
                if (cheatStepA < cheatSequenceA.length - 1) {
                    cheatStepA++;
                    return;
                }
                cheatActiveA = false;
                return;
            }
            cheatInputA = new int[4];
            cheatStepA = 0;
            cheatMaskA = 0;
        }
    }

    /**
     * Unlocks only after all four steps were matched in one run (mask 15).
     */
    public static final void unlockCheatA() {
        if (!cheatActiveA && cheatMaskA == cheatFullMask) {
            cheatUnlockedA = true;
        }
    }

    /**
     * Same matching as sequence A, except that a fresh start on '9' also clears the mask and
     * weapon cycle, and is ignored once B is unlocked. Once complete, applyCheatB runs every call.
     */
    public static final void checkCheatB() {
        currentKeys = getFrameKeys();
        if (currentKeys != cheatInputB[cheatStepB] && cheatActiveB || currentKeys == cheatSequenceB[0] && !cheatUnlockedB) {
            if (currentKeys == cheatSequenceB[0]) {
                cheatStepB = 0;
                cheatMaskB = 0;
                weaponCycle = 0;
                cheatActiveB = true;
            }
            if (wasKeyPressed(cheatSequenceB[cheatStepB])) {
                if (cheatInputB == null) {
                    cheatInputB = new int[4];
                }
                cheatInputB[cheatStepB] = currentKeys;
                cheatMaskB |= 1 << cheatStepB;
                if (cheatStepB < cheatSequenceB.length - 1) {
                    cheatStepB++;
                } else {
                    cheatActiveB = false;
                }
            } else {
                cheatInputB = new int[4];
                cheatStepB = 0;
                cheatMaskB = 0;
            }
        }
        if (!cheatActiveB) {
            applyCheatB();
        }
    }

    // Once the second sequence is entered, '#' cycles the player's weapon
    public static final void applyCheatB() {
        // The first call after completion unlocks. From then on each '#' gives weapon 1 plus the
        // cycle. Example in mode 0: weapons 1, 2, 3, then 1 again. The first step also sets weapon
        // level 3.
        if (!cheatActiveB && !cheatUnlockedB && cheatMaskB == cheatFullMask) {
            cheatUnlockedB = true;
        }
        if (cheatUnlockedB && wasKeyPressed(1024)) {
            GameEngine.player.weapon = 1 + weaponCycle;
            if (weaponCycle == 0) {
                GameEngine.player.weaponLevel = 3;
            }
            weaponCycle++;
            if (weaponCycle >= (gameMode == 0 ? 3 : 7)) {
                weaponCycle = 0;
            }
        }
    }
}
