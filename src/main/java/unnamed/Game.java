/*
 * Runs a full-screen 208x208 game canvas as a fixed-step state machine. A thread loop calls
 * updateState, repaints and waits for the paint, then calls updateGame, pacing each frame to
 * frameDelay milliseconds until state 7 ends the app. All shared state lives in static fields, and
 * changes between states 0–6 (settings, splash, loading, menus via ScreenManager, gameplay via
 * GameLevel, save screen) always go through setState or enterScreen. Key events are collected as
 * bit masks and turned into per-frame tapped and held sets by updateKeys, which every input check
 * depends on. handleEvent, startLevel and renderScene work on the row arrays ScreenManager returns
 * for settings, score tables, text pages and high-score name entry.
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
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

import telvaro.SshMidlet;

/**
 * Only key events feed input: commandAction and the pointer handlers are empty, and the Runnable
 * side is the frame loop in run.
 */
public final class Game extends Canvas implements Runnable, CommandListener {
	/**
	 * Set by hideNotify and cleared by showNotify; while true, run advances no frames.
	 */
	public static boolean paused;
	public static Graphics graphics;
	public static SoundPlayer sound;
	/**
	 * run exits when this becomes 7; setState copies the old value into previousState before
	 * changing it.
	 */
	public static int state;
	public static int previousState;
	public static int mode = 0;
	/**
	 * Persisted as record 0. Index 0 is the sound setting written together with sound.muted, index
	 * 1 the vibration setting (vibrate only vibrates while it is 0), and index 2 the selected
	 * resource slot.
	 */
	private static byte[] settings = new byte[3];
	private static Text[] scoreNames = new Text[6];
	/**
	 * resetScores and loadScoreTable replace this with arrays sized to the stored table, six
	 * entries by default.
	 */
	public static int[] scores = { 20000, 18000, 16000, 14000, 12000, 10000, 8000, 6000, 4000, 2000, 1000 };
	/**
	 * Minimum milliseconds per frame, so 60 allows at most about 16 frames per second.
	 */
	public static int frameDelay = 60;
	/**
	 * Reset to 0 by every setState; splash, loading and save screens time themselves by it, and
	 * blink effects take it modulo small numbers.
	 */
	public static int frameCount;

	static {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		char[] keyChars = {
			'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N',
			'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1',
			'2', '3', '4', '5', '6', '7', '8', '9', '*', '#'
		};
	}

	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static int textColor = 16777215;
	/**
	 * Together with musicRequested it gates playMusic: the track starts only when both are true,
	 * and playMusic clears both.
	 */
	private static boolean gameTrackPending;
	public static boolean shieldLimitEnabled = true;
	/**
	 * True while the shield hint from updateGame is pending; it blocks the pause keys and
	 * checkKeySequence.
	 */
	public static boolean shieldHintPending;
	public static int blinkTimer = 0;
	/**
	 * Stays -1 until a slot is known; loadSettings may put a negative value from Utils.pickSlot
	 * here that encodes a menu selection.
	 */
	public static int selectedSlot = -1;
	private static Text versionText;
	private static Form moreGamesForm;
	public static boolean needsReload;
	public static StringBuffer pageText = new StringBuffer();
	public static boolean moreGamesLoaded;
	private static int textHeight;
	private static int textTop;
	/**
	 * Frames left before updatePlaying restarts menu music; startCountdown sets it to 30.
	 */
	private static int countdown;
	private static Sprite softKeySprite;
	/**
	 * Cached by startLevel. In rowData, index 0 is the row type, 2 a title text id, 5 and 6
	 * soft-key slot ids, 7 flags, 8 and 9 side markers and 11 the item count. itemData holds 8
	 * ints per item, with the text id at offset 0 and flags at offset 7.
	 */
	private static int[] rowData;
	private static int[] itemData;
	private static Button activeButton;
	public static int frameIndex;
	public static int scrollY;
	/**
	 * Asks for music to start; updatePlaying and playMusic consume and clear it.
	 */
	private static boolean musicRequested;
	public static boolean blinkFlag;
	public static Random random = new Random();
	public static int tipIndex;
	public static boolean newTip = true;
	/**
	 * Masks come from keyToMask. pressedKeys and releasedKeys collect events between frames, and
	 * updateKeys folds them into heldKeys and tappedKeys.
	 */
	private static int heldKeys;
	private static int pressedKeys;
	private static int releasedKeys;
	private static int newlyHeld;
	private static int tappedKeys;

	/**
	 * Loading order matters: the header and the files store are opened before loadSprites reads
	 * sprite data, and the second store before initMenu gives this canvas to ScreenManager.
	 * versionText stays null when the MIDlet-Version property is absent.
	 */
	public Game(MIDlet midlet) {
		setFullScreenMode(true);
		Game.midlet = midlet;
		String versionString = midlet.getAppProperty("MIDlet-Version");
		if (versionString != null) {
			versionText = new Text(versionString);
		}
		Utils.init(midlet);
		Resources.openHeader("hdr");
		Resources.setMode(2);
		Resources.openStore("files");
		Resources.clear(0);
		loadSprites();
		Resources.openStore("telvaro", 2);
		initMenu();
	}

	/**
	 * While paused it only calls GameLevel.pauseCountdown and yields, leaving frameCount
	 * unchanged. serviceRepaints blocks until paint finishes, so each frame is drawn from the
	 * state updateState produced before updateGame changes it again.
	 */
	public final void run() {
		while (state != 7) {
			if (paused) {
				GameLevel.pauseCountdown();
				Thread.yield();
			} else {
				long frameStart = System.currentTimeMillis();
				updateState();
				repaint();
				serviceRepaints();
				updateGame();
				// A frame that took 20 ms waits about 40 ms more at the default delay; a frame
				// slower than frameDelay gets no wait at all.
				for (; frameStart + frameDelay > System.currentTimeMillis(); Thread.yield()) {
				}
			}
		}
		// Reached only after something sets state to 7, such as event 9 in handleEvent.
		SshMidlet.midlet.destroyApp(true);
	}

	private void updateGame() {
		if (state == 4) {
			GameLevel.updateScroll();
			GameLevel.updateMode();
			// Level-up is checked only once the GameLevel countdown has reached 0.
			if (GameLevel.countdown == 0L) {
				GameLevel.checkLevelUp();
			}
			// A pending start level switches to loading state 5, with a new tip picked for that
			// screen.
			if (GameLevel.startLevel > 0) {
				newTip = true;
				setState(5);
			}
			if (shieldLimitEnabled) {
				// A negative shield shows hint 67 once. When the hint timer reaches 0, mode 0
				// opens screen 18 and other modes open screen -1.
				if (GameLevel.player.shield < 0 && !shieldHintPending) {
					GameLevel.showHint(67);
					shieldHintPending = true;
				}
				if (shieldHintPending && GameLevel.hintTimer == 0) {
					shieldHintPending = false;
					enterScreen(mode == 0 ? 18 : -1);
				}
			} else if(wasWaiting) {
				wasWaiting = false;
			}
			// soft keys or the clear key open the pause screen
			if (isTapped(0x1c0000) && !shieldHintPending) {
				endRound();
			}
		}
		frameCount++;
	}

	/**
	 * Gives the SoundPlayer a MIME type for each of the first three names in resource list 1,
	 * chosen by extension. Any other extension leaves a null entry, and the list must hold at
	 * least three names.
	 */
	public static final void initSound() {
		sound = new SoundPlayer();
		if (sound != null) {
			String[] mimes = new String[3];
			String[] files = Resources.listFiles(1);
			for (int i = 0; i < mimes.length; i++) {
				if (files[i].endsWith(".mid")) {
					mimes[i] = "audio/midi";
				} else if (files[i].endsWith(".wav")) {
					mimes[i] = "audio/wav";
				} else if (files[i].endsWith(".amr")) {
					mimes[i] = "audio/amr";
				}
			}
			sound.load(files, mimes);
		}
	}

	/**
	 * Key masks are refreshed first, so every isTapped check in this frame's updateState, paint
	 * and updateGame sees the same taps.
	 */
	public final void updateState() {
		// loadSettings always leaves state 0, either for the splash (1) or the menu (3), so this
		// runs once.
		if (state == 0) {
			loadSettings();
		}
		updateKeys();
		if(state > 1 && selectedSlot == -1) {
			selectedSlot = settings[2];
		}
		switch (state) {
			default:
			break;
			// At frame 49 resource 1 is loaded. At frame 97 the rest loads and state 2 begins; the
			// early return skips newTip because setState has already restarted the frame count.
			// Exceptions from these loads are caught and ignored.
			case 1:
			try {	
				if (frameCount != 0) {
					if (frameCount == 49) {
						Resources.load(1);
					} else if (frameCount == 97) {
						Resources.load(2);
						GameLevel.loadStrings(0);
						setState(2);
						Resources.load(3);
						Resources.activate(1);
						Resources.writeText(52, versionText);
						return;
					}
				}
			} catch (Exception e) {
			} 
			newTip = true;
			break;
			case 2:
			GameLevel.enterState();
			break;
			case 3:
			ScreenManager.update();
			break;
			case 4:
			playMusic();
			if (GameLevel.actionPending) {
				GameLevel.actionPending = false;
				GameLevel.rebuildTileSheet();
			}
			// The key sequence is only tracked while no shield hint is pending.
			if (!shieldHintPending) {
				checkKeySequence();
			}
			GameLevel.tick();
			break;
			// The save screen stays for 15 frames and then opens screen 15.
			case 6:
			if (frameCount > 15) {
				enterScreen(15);
			}
			break;
			case 5:
			GameLevel.updateState();
		}
	}

	/**
	 * graphics is kept in a static field so helpers such as drawProgress and drawTip can draw
	 * without a parameter.
	 */
	public final void paint(Graphics g) {
		graphics = g;
		// While screen 15 is open, a 100 ms tone (note 50, volume 10) sounds every 20 paints, at
		// least 1.2 s apart at 60 ms per frame. Exceptions from playTone are ignored.
		if (ScreenManager.getState() == 15) {
			blinkTimer++;
			if (blinkTimer >= 20) {
				blinkTimer = 0;
				try {
					Manager.playTone(50, 100, 10);
				} catch (Exception e) {
				}
			}
		}
		switch (state) {
			default:
				break;
			case 1:
				paintSplash();
				return;
			case 2:
			case 5:
				// Both loading states share the progress bar, using frameCount as the step, with 9
				// steps for state 2 and 13 for state 5.
				drawProgress(frameCount, state == 2 ? 9 : 13);
				break;
			case 3:
				ScreenManager.render(g);
				return;
			case 4:
				renderGame();
				return;
			case 6:
				// Anchor 33 is BOTTOM|HCENTER, so the label's bottom edge sits at the screen
				// centre.
				if (frameCount <= 15) {
					g.setColor(0);
					g.fillRect(0, 0, 208, 208);
					g.setColor(textColor);
					g.drawString("SAVE ", 104, 104, 33);
				}
				break;
		}
	}

	/**
	 * Timer and camera are updated before the map and animations are drawn, with level icons drawn
	 * last on top.
	 */
	public static final void renderGame() {
		GameLevel.drawTimer();
		GameLevel.updateCamera(false);
		GameLevel.drawMap();
		GameLevel.updateAnimations();
		GameLevel.drawLevelIcons();
	}

	/**
	 * When slowed, removes the current tick from lastUnslowedTick. gameTrackPending records whether
	 * the game track was playing, so playMusic can replay it once musicRequested is also set; then
	 * the sound stops and screen 15 opens.
	 */
	public static final void endRound() {
		if (GameLevel.isSlowed) {
			GameLevel.lastUnslowedTick -= GameLevel.currentTick;
		}
		gameTrackPending = sound.currentTrack == gameTrack && sound.isPlaying();
		sound.stop();
		enterScreen(15);
	}

	public final void initMenu() {
		ScreenManager.setCanvas(this);
		ScreenManager.setSize(208, 208);
		ScreenManager.show("menu");
	}

	/**
	 * Called by setState whenever state leaves 3; loads resources 0, 9, 8 and 10 in that order,
	 * then selects track 0.
	 */
	public static final void stopSound() {
		Resources.load(0);
		Resources.load(9);
		Resources.load(8);
		Resources.load(10);
		sound.setTrack(0);
	}

	/**
	 * A non-negative slot is stored, selected and saved before the splash starts. A negative one
	 * opens screen 0 with selection -1-slot, so -1 selects row 0 and -3 selects row 2.
	 */
	public static final void loadSettings() {
		buildSlotList();
		byte[] data;
		if ((data = Resources.readRecord(0, true)) != null) {
			// The record replaces the array, so it must hold at least three bytes for settings[2]
			// to be read.
			settings = data;
			selectedSlot = settings[2];
		} else {
			selectedSlot = Utils.pickSlot(-1);
		}
		int slot;
		if ((slot = selectedSlot) >= 0) {
			settings[2] = (byte)slot;
			Resources.selectSlot(settings[2], true);
			Resources.writeRecord(0, settings);
			Resources.flush(0);
			setState(1);
		} else {
			enterScreen(0);
			ScreenManager.setSelection(0, -1-slot);
		}
	}

	/**
	 * Builds one 8-int row per resource slot, all -1 except offset 0 (the slot index), offset 1
	 * (7) and offset 7 (flags 0, so no entry is skipped). With 2 slots the array holds 16 ints,
	 * and the same array is installed for screens 0 and 5.
	 */
	public static final void buildSlotList() {
		int[] slots = new int[Resources.count() * 8];
		for (int i = 0; i < slots.length; i++) {
			slots[i] = -1;
		}
		for (int i = 0; i < Resources.count(); i++) {
			int off = i << 3;
			slots[off + 0] = i;
			slots[off + 7] = 0;
			slots[off + 1] = 7;
		}
		ScreenManager.setRows(0, slots);
		ScreenManager.setRows(5, slots);
	}

	/**
	 * Each branch tests a different code, so only one runs. Settings are still written to record 0
	 * and flushed after every event, including ones that change nothing.
	 */
	public final void handleEvent(int event, int screen, int item) {
		if (event == 9) {
			state = 7;
		}
		// Event 15 starts a new game: mode 0 selects normal mode, the level counters are reset,
		// and state 5 loads the level.
		if (event == 15) {
			GameLevel.isNormalMode = mode == 0;
			GameLevel.resetState();
			newTip = true;
			GameLevel.countdown = 0;
			GameLevel.isSlowed = false;
			GameLevel.spawnCount = 0;
			GameLevel.comboCount = 1;
			setState(5);
		}
		// Event 14 hides the menu and jumps straight to the state passed as item.
		if (event == 14) {
			ScreenManager.hide();
			setState(item);
		}
		// Event 17 selects the highlighted slot, stores it as settings[2] and rewrites text 52
		// with the version string.
		if (event == 17) {
			int slot;
			Resources.selectSlot(slot = ScreenManager.getSelection(), true);
			settings[2] = (byte)slot;
			Resources.writeRecord(0, settings);
			Resources.flush(0);
			Resources.writeText(52, versionText);
		}
		if (event == 18) {
			GameLevel.clearLevel(true);
			needsReload = false;
		}
		if (event == 16) {
			resetScores(0);
		}
		// Events 10 and 11 set the sound setting directly. Event 12 toggles it and swaps label 25
		// between texts 37 and 38; music starts only on screens whose kind is 3.
		if (event == 10) {
			sound.muted = true;
			settings[0] = 0;
		} else if (event == 11) {
			settings[0] = 1;
			sound.muted = false;
		} else if (event == 12) {
			settings[0] = (byte)((settings[0] + 1) % 2);
			if (settings[0] == 1) {
				sound.stop();
				sound.muted = false;
				Resources.setLabel(25, 38);
			} else {
				sound.muted = true;
				if (ScreenManager.getKind(screen) == 3) {
					sound.play(mode == -1 ? -1 : 0, true);
				}
				Resources.setLabel(25, 37);
			}
		}
		// Event 13 toggles vibration. Switching to 0 vibrates for 400 ms at once through vibrate,
		// which only vibrates while settings[1] is 0.
		if (event == 13) {
			settings[1] = (byte)((settings[1] + 1) % 2);
			if (settings[1] == 0) {
				vibrate(400);
				Resources.setLabel(26, 37);
			} else {
				Resources.setLabel(26, 38);
			}
		}
		Resources.writeRecord(0, settings);
		Resources.flush(0);
	}

	/**
	 * Type 0 is selectable only while the last score earned a top-six rank; type 1 follows
	 * GameLevel.isBlocked.
	 */
	public final boolean canSelect(int type, int row, int slot) {
		if (type == 0) {
			return highlighted < 6;
		}
		if (type == 1) {
			return GameLevel.isBlocked;
		}
		return true;
	}

	/**
	 * Type 1 creates the more-games form on first use and reports whether it has finished. Type 0
	 * accepts only slot 3; type 2 accepts slots 3 and 15.
	 */
	public final boolean isActionAllowed(int type, int row, int slot) {
		if (type == 0) {
			return slot == 3;
		}
		if (type == 2) {
			return slot == 3 || slot == 15;
		}
		if (type == 1) {
			if (moreGamesForm == null) {
				initMoreGames();
			}
			return moreGamesForm.isFinished();
		}
		return true;
	}

	public final boolean allowsInput(int handler, int keyType, int slot) {
		if (handler == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Track played by playMusic; setStage sets it to 1 in mode 0 and to 2 otherwise.
	 */
	public static int gameTrack = 1;
	public static Sprite[] sprites;
	public static int centerX = 104;
	public static MIDlet midlet;

	/**
	 * nextItem's row and items become rowData and itemData for rendering. nextRow's row type
	 * decides clean-up, such as saving a typed name (type 7) or freeing more-games images (type
	 * 3). Keys are cleared first, so the press that caused the change does not reach the new
	 * screen.
	 */
	public final void startLevel(int nextRow, int nextItem) {
		clearKeys();
		int[] nextData = ScreenManager.getRow(nextItem);
		int[] rowItems = ScreenManager.getItems(nextItem);
		int[] childData = ScreenManager.getRow(nextRow);
		ScreenManager.getItems(nextRow);
		rowData = nextData;
		itemData = rowItems;
		int rowType = nextData[0];
		int rowFlags = nextData[7];
		int childType = childData[0];
		if (pageText.length() > 0) {
			pageText.delete(0, pageText.length());
		}
		if (nextRow == 4) {
			Resources.writeRecord(0, settings);
			Resources.flush(0);
		}
		// Type 7 on nextRow stores nameText as a score at the highlighted rank, starts a new empty
		// name and clears flags 65568, which were set when name entry began.
		if (childType == 7) {
			musicRequested = true;
			needsReload = false;
			if (settings[0] == 0) sound.play(mode == -1 ? -1 : 0, true);
			insertScore(nameText, GameLevel.score, highlighted);
			nameText = new Text("");
			ScreenManager.setFlags(65568, false);
		}
		// Creates the SoundPlayer if no earlier call has.
		if (sound == null) {
			initSound();
		}
		// Rows without flag 8 ask for music unless a gameplay reload is pending; flag 8 or a
		// pending reload stops sound instead.
		if ((rowFlags & 8) == 0 && !needsReload) {
			musicRequested = true;
		} else {
			sound.stop();
			musicRequested = false;
		}
		if (nextRow == 1) {
			Resources.load(12);
		}
		// Text pages join the texts of every item without flag bit 1 using "|" and wrap them into
		// sprite pages. With flag 0x2000 the first item is left out, because renderScene draws it
		// as a heading at y 30.
		if (rowType == 1) {
			boolean hasScroll = (rowFlags & 0x2000) != 0;
			boolean hasTrail;
			if (nextData[9] != -1 || nextData[8] != -1) {
				hasTrail = true;
			} else {
				hasTrail = false;
			}
			for (int i = hasScroll ? 1 : 0; i < nextData[11]; i++) {
				int flags = rowItems[(i << 3) + 7];
				int textId = rowItems[(i << 3) + 0];
				if ((flags & 1) == 0) {
					pageText.append((pageText.length() == 0 ? "" : "|")
						+ Resources.getText(textId));
				}
			}
			Sprite.reset();
			int x = 0;
			int alignMode = 17;
			if (nextItem == 1) {
				x = 74;
			}
			if ((rowFlags & 0x100) != 0) {
				x = 79;
				alignMode = 3;
			}
			if ((rowFlags & 0x80) != 0) {
				alignMode = 20;
			}
			// The text area starts at y 30 with 158 pixels, a heading takes one line plus 5, and
			// the height is rounded down to whole lines. With a 12-pixel line, 158 becomes 156;
			// with a heading, textTop is 47 and 141 becomes 132.
			Utils.setFont(sprites[0].data);
			int rowHeight;
			int spacing = (rowHeight = Utils.lineHeight()) + 5;
			textHeight = 158;
			textTop = 30;
			if (hasScroll) {
				textTop += spacing;
				textHeight -= spacing;
			}
			textHeight = textHeight / rowHeight * rowHeight;
			// Side markers narrow the text area to 188 pixels starting at x 10; otherwise it spans
			// all 208. Flag 0x80 passes 0 instead of 104 and alignment 20 (TOP|LEFT); flag 0x100
			// sets x to 79 and alignment 3 (centred).
			int slotParams[] = {
				hasTrail ? 10 : 0,
				textTop,
				hasTrail ? 188 : 208,
				textHeight, (rowFlags & 0x80) != 0 ? 0 : 104, x, alignMode,
				textHeight - rowHeight
			};
			Sprite.arrange(Resources.wrapText(pageText.toString()), slotParams, sprites[0]);
		}
		// The options screen shows label 37 or 38 for each setting's current value.
		if (nextItem == 4) {
			Resources.setLabel(25, settings[0] == 0 ? 37 : 38);
			Resources.setLabel(26, settings[1] == 0 ? 37 : 38);
			Resources.writeRecord(0, settings);
			Resources.flush(0);
		}
		if (nextItem == 5) {
			ScreenManager.setSelection(5, settings[2]);
		}
		// Text 84 always carries the current top score.
		if (nextRow == 5 && scores != null) {
			Resources.writeText(84, new Text(scores[0] + ""));
		}
		Resources.writeRecord(0, settings);
		Resources.flush(0);
		// Score tables are reloaded for the current mode, and the six scores are cached as Text
		// for drawScoreTable.
		if (rowType == 4) {
			loadScoreTable(mode);
			for (int i = 0; i < 6; i++) {
				scoreCache[i] = new Text(scores[i] + "");
			}
		}
		// Only ranks 0–5 enable name entry. Text 68 gets the one-based rank, so rank 0 shows 1.
		if (rowType == 7) {
			GameLevel.clearLevel(true);
			highlighted = findRank(GameLevel.score);
			if (highlighted < 6) {
				ScreenManager.setFlags(65568, true);
			}
			Resources.writeText(68, new Text((highlighted + 1) + ""));
		}
		// The more-games form is filled once. Sprite 2 is built from the same image and metrics
		// names as sprites 0 and 1, using buildImage mode 1, and the form gets its five styles
		// before it is shown.
		if (rowType == 3) {
			if(moreGamesForm == null) {
				initMoreGames();
			}
			if (!moreGamesLoaded) {
				if (sprites[2] == null) {
					String spriteName;
					byte[] mainImg = Resources.readBytes(spriteName = Resources.getString(0, 11));
					byte[] altImg = Resources.readBytes(Resources.getString(2, 1));
					byte[] metrics = Resources.readBytes(Resources.getString(2, 0));
					sprites[2] = new Sprite(Resources.buildImage(mainImg, altImg, 1), metrics);
					sprites[2].setSpeed(5);
				}
				moreGamesForm.setItems(new Object[]{
					sprites[2].data,
					sprites[0].data,
					sprites[0].data,
					sprites[2].data,
					sprites[0].data
				});
				moreGamesLoaded = true;
			}
			Utils.setMode(2);
			moreGamesForm.show();
		}
		// Leaving a type-3 screen for another type unloads images 17–20 and releases sprite 2,
		// calling System.gc so that memory can be reclaimed before the next screen's content.
		if (childType == 3 && rowType != 3 && moreGamesForm != null) {
			Resources.load(20);
			Resources.load(17);
			Resources.load(18);
			Resources.load(19);
			System.gc();
			Thread.yield();
			if(sprites[2] != null) {
				sprites[2].release();
				sprites[2] = null;
			}
		}
	}

	/**
	 * On text pages, style 1 sets and style 0 clears the flag of the last arranged sprite; every
	 * call then plays a 100 ms tone at full volume.
	 */
	public final void playBeep(int style) {
		int activeItem;
		int[] activeData = ScreenManager.getRow(activeItem = ScreenManager.getState());
		int itemType = activeData[0];
		if (style == 1 || style == 0) {
			boolean flag = style == 1;
			if (itemType == 1) {
				Sprite.setFlag(Sprite.getCount() - 1, flag);
			}
		}
		try {
			Manager.playTone(50, 100, 100);
		} catch (Exception e) {
		}
	}

	/**
	 * Does nothing outside state 3 and relies on rowData already being set by startLevel.
	 */
	public final void updatePlaying() {
		if (state != 3) {
			return;
		}
		if (sound != null) {
			// When the 30-frame countdown runs out, music restarts for rows without flag 8, unless
			// a gameplay reload is pending.
			if (countdown > 0) {
				countdown--;
				if (countdown == 0 && (rowData[7] & 8) == 0 && !needsReload) {
					sound.play(mode == -1 ? -1 : 0);
					musicRequested = true;
				}
			}
			if (musicRequested) {
				if (settings[0] == 0) {
					sound.play(mode == -1 ? -1 : 0, true);
				}
				musicRequested = false;
			}
		}
		// A type-3 row returns to screen 3 once the form is missing or inactive; otherwise the raw
		// code of the last key is forwarded on any tap.
		if (rowData[0] == 3) {
			if (moreGamesForm == null || !moreGamesForm.active) {
				enterScreen(3);
			} else {
				if(anyTapped()) {
					moreGamesForm.handleKey(lastKey);
				}
				moreGamesForm.update();
			}
		}
		// On screen 15 both key sequences are checked every frame. markCodeA runs once after
		// sequence A completes, and codeAActive is then re-armed.
		if (ScreenManager.getState() == 15) {
			checkCodeA();
			checkCodeB();
			if (!codeAActive) {
				markCodeA();
				codeAActive = true;
			}
			// '*' (mask 2048) turns the shield limit back on if it was off and resets the player's
			// shield to 0.
			if (!shieldLimitEnabled && isTapped(2048)) {
				shieldLimitEnabled = true;
				GameLevel.player.shield = 0;
			}
		}
	}

	public final void muteSound() {
		int[] itemData = ScreenManager.getRow(ScreenManager.getState());
		if ((itemData[7] & 8) == 0) {
			sound.stop();
		}
	}

	public final void startCountdown() {
		ScreenManager.getRow(ScreenManager.getState());
		countdown = 30;
	}

	/**
	 * Draws the current menu screen: background overlay, title, items laid out by row type,
	 * type-specific content, then soft-key labels. Returns 15 when the soft-key labels were drawn
	 * and 7 otherwise.
	 */
	public final int renderScene(Graphics g) {
		Utils.attach(g);
		int activeItem = ScreenManager.getState();
		int activeSlot = ScreenManager.getSelection();
		int titleId = 0;
		int rowType = rowData[0];
		int rowFlags = rowData[7];
		int result = 7;
		int seq;
		if ((seq = ScreenManager.getOverlay(activeItem)) != -1) {
			drawBackground(g, seq);
		}
		if (rowType != 3) {
			// Title id -1 means no title. Flag 0x40 builds the text with Utils.makeText from the
			// selection instead of using a resource string.
			if ((titleId = rowData[2]) != -1) {
				Text labelText;
				labelText = (rowFlags & 0x40) != 0 ? Utils.makeText(ScreenManager.getSelection(), 1, null)
					   : Resources.getText(titleId);
				sprites[0].drawText(graphics, 104, 10, labelText, 3);
			}
		}
		titleId = 0;
		int itemCount = rowData[11];
		int drawnCount = 0;
		int animOffset = 0;
		// Items are spaced by the font height plus 4, or by the height of overlay 3's image plus 2
		// if that is larger.
		int itemSpacing = 4;
		itemSpacing += sprites[0].getHeight();
		if (seq == 3 && itemSpacing < Resources.getImage(-1).getHeight() + 2) {
			itemSpacing = Resources.getImage(-1).getHeight() + 2;
		}
		for (int i = 0; i < itemCount; i++) {
			int flags;
			// Items with flag bit 1 take no line, since only drawnCount positions the items that
			// are drawn.
			if (((flags = itemData[(i << 3) + 7]) & 1) != 0) {
				continue;
			}
			seq = itemData[(i << 3) + 0];
			Text labelText = (rowFlags & 0x40) != 0 ? Utils.makeText(seq, 0, null)
				   : Resources.getText(seq);
			if (rowType == 0) {
				// The selected item uses sprite 0 and the others sprite 1, starting at y 42. Flag
				// 0x80 left-aligns items at x 10 (anchor 6); otherwise they are centred at 104
				// (anchor 17).
				Sprite spr = sprites[i == activeSlot ? 0 : 1];
				boolean horizontal;
				int baseX = (horizontal = ((rowFlags & 0x80) != 0) ? true : false) ? 10 : 104;
				int baseAlign = horizontal ? 6 : 17;
				if ((flags & 4) != 0) {
					// jitter highlighted entries
					int shiftX = frameCount % 8 < 2 ? -1 : 1;
					int shiftY = frameCount % 2;
					spr.drawText(g, baseX + shiftX * shiftY,
						42 + itemSpacing * drawnCount + 
							(frameCount % 4 < 2 ? -1 : 1) * shiftY,
						labelText, baseAlign);
				} else {
					spr.drawText(g, baseX, 42 + itemSpacing * drawnCount, labelText, baseAlign);
				}
			}
			drawnCount++;
		}
		if (rowType == 1) {
			if ((rowFlags & 0x2000) != 0) {
				int lineItem = itemData[0];
				sprites[0].drawText(g, 104, 30, Resources.getText(lineItem), 17);
			}
			// Bit 0 of the page's frame flags draws arrow image 15 below the text area, and bit 1
			// draws a vertically flipped copy (transform 1). When both are set they sit side by
			// side around x 104.
			Sprite.drawFrame(g, frameIndex);
			g.setClip(0, 0, 208, 208);
			boolean canScrollUp = (Sprite.getFrameFlags(frameIndex) & 1) != 0;
			boolean canScrollDown = (Sprite.getFrameFlags(frameIndex) & 2) != 0;
			if (canScrollUp) {
				Image arrow = Resources.getImage(15);
				int ax = 104;
				if (canScrollDown) {
					ax -= arrow.getWidth();
				}
				int ay = textTop + textHeight + 5;
				g.drawImage(arrow, ax, ay, 17);
			}
			if (canScrollDown) {
				Image arrow = Resources.getImage(15);
				int ax = 104;
				if (canScrollUp) {
					ax += arrow.getWidth();
				}
				g.drawRegion(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), 1, ax,
					textTop + textHeight + 5, 17);
			}
			// Markers use image 16. rowData[9] draws it mirrored (transform 2) with its right edge
			// at 205, and rowData[8] draws it plain with its left edge at 3; both shift 0–2 pixels
			// with frameCount % 3.
			if (rowData[9] != -1) {
				Image trail = Resources.getImage(16);
				int tx = 205 - trail.getWidth() + frameCount % 3;
				g.drawRegion(trail, 0, 0, trail.getWidth(), trail.getHeight(), 2, tx, 104, 6);
			}
			if (rowData[8] != -1) {
				Image trail = Resources.getImage(16);
				int tx = 3 + trail.getWidth() + frameCount % 3;
				g.drawImage(trail, tx, 104, 10);
			}
		} else if (rowType == 2) {
			drawMenuPanel(g);
		} else if (rowType == 4) {
			drawScoreTable(g);
		} else if (rowType == 6) {
			drawBonuses(g);
		} else if (rowType == 7) {
			drawHighScoreEntry(g);
		} else if (rowType == 3 && moreGamesForm != null) {
			moreGamesForm.paintFrame(g);
		}
		// Screen 1 also shows logo image 12, its bottom edge a third of its height above the
		// screen centre.
		if (activeItem == 1) {
			Image logo = Resources.getImage(12);
			g.drawImage(Resources.getImage(12), 104, 104 - logo.getHeight() / 3, 33);
		}
		// Soft-key labels need flag 0x200 and nothing pending in ScreenManager. rowData[5] and
		// rowData[6] name slots whose entry 4 is the label text, drawn at the bottom-left and
		// bottom-right corners.
		if ((rowFlags & 0x200) != 0 && ScreenManager.getPendingCount() == 0) {
			Sprite spr;
			if ((spr = softKeySprite) == null) {
				spr = softKeySprite = sprites[0];
			}
			int slotId;
			if ((slotId = rowData[5]) != -1) {
				int[] slotInfo = ScreenManager.getSlot(slotId);
				int textId = slotInfo[4];
				spr.drawText(g, 2, 206, Resources.getText(textId), 36);
			}
			if ((slotId = rowData[6]) != -1) {
				int[] slotInfo = ScreenManager.getSlot(slotId);
				int textId = slotInfo[4];
				spr.drawText(g, 206, 206, Resources.getText(textId), 40);
			}
			result = 15;
		}
		return result;
	}

	/**
	 * Values 0 and 4 clear to black, 1 to white, 3 draws image 3, and 2 scrolls image 0 down by 10
	 * pixels per call; other values draw nothing.
	 */
	public static final void drawBackground(Graphics g, int value) {
		g.setClip(0, 0, 208, 208);
		Image bg;
		if (value == 0) {
			g.setColor(0);
			g.fillRect(0, 0, 208, 208);
			return;
		} 
		if (value == 1) {
			g.setColor(16777215);
			g.fillRect(0, 0, 208, 208);
			return;
		}
		if (value == 2) {
			bg = Resources.getImage(0);
			if (scrollY > 208) {
				scrollY = 0;
			}
			// Both copies share one y: anchor 36 puts one copy's bottom edge there and anchor 20
			// the other's top edge, so they tile. Once the seam passes 208 it wraps to 0.
			g.drawImage(bg, 0, scrollY, 36);
			g.drawImage(bg, 0, scrollY, 20);
			scrollY += 10;
			return;
		} 
		if (value == 3) {
			g.drawImage(Resources.getImage(3), 0, 0, 20);
			return;
		} 
		if (value == 4) {
			g.setColor(0);
			g.fillRect(0, 0, 208, 208);
		}
	}

	/**
	 * Builds the form only once. Its image lookup maps four fixed names to images 17–20 and
	 * returns null for any other name, and its content is read from /moregames.
	 */
	public static final void initMoreGames() {
		if(moreGamesForm == null) {
			moreGamesForm = new Form(208, 208) {
				public final Image getImage(String name) {
					if (name.equals("27787")) {
						return Resources.getImage(17);
					} else if (name.equals("26162")) {
						return Resources.getImage(18);
					} else if (name.equals("24171")) {
						return Resources.getImage(19);
					} else if (name.equals("LOG")) {
						return Resources.getImage(20);
					}
					return null;
				}

				public final void paint(Graphics g) {
					super.paint(g);
				}

				public final void addText(Text text) {
					super.addText(text);
				}

				public final void setText(Text text) {
					super.setText(text);
				}
			};
			moreGamesForm.load(Resources.readBytes("/moregames"));
		}
	}

	/**
	 * Vibrates for the given milliseconds only while settings[1] is 0.
	 */
	public static final void vibrate(int duration) {
		if (settings[1] == 0) {
			Display.getDisplay(midlet).vibrate(duration);
		}
	}

	/**
	 * Image 1 shows for frames 0–48 and image 2 for frames 49–96, matching the loads in
	 * updateState; frame 97 stays black while the next state starts.
	 */
	private void paintSplash() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 208, 208);
		if (frameCount == 97) {
			return;
		}
		int splashId;
		if (frameCount < 49) {
			splashId = 1;
		} else if (frameCount < 97) {
			splashId = 2;
		} else {
			splashId = 1;
		}
		Image splash;
		if ((splash = Resources.getImage(splashId)) != null) {
			if (splashId == 3) {
				graphics.drawImage(splash, 104, 104, 3);
				graphics.drawImage(Resources.getImage(4), 104, 20, 17);
				return;
			}
			graphics.drawImage(splash, 104, 104, 3);
		}
	}

	/**
	 * While the first draw of button 37 returns false, a prompt blinks on frames 6–9 of every 10.
	 * Any tap then disposes the button, clears its entry in GameLevel.buttons and opens screen 3.
	 */
	public static final void drawMenuPanel(Graphics g) {
		if (activeButton == null) {
			activeButton = GameLevel.buttons[37];
		}
		if (!activeButton.draw(0, 104, 89, 20, false, false, false)) {
			if (frameCount % 10 > 5) {
				sprites[0].drawText(graphics, 104, 208 - sprites[0].getHeight() * 2, Resources.getText(6), 17);
			}
			activeButton.draw(1, 104, 89, 20, false, false, true);
			if (!anyTapped()) {
				return;
			}
			activeButton.dispose();
			activeButton = null;
			GameLevel.buttons[37] = null;
			enterScreen(3);
			clearKeys();
		}
	}

	/**
	 * Every change clears keys and restarts frameCount. Entering 4 loads resources 13 and 14,
	 * starts the level, and sets musicRequested and gameTrackPending so playMusic starts the track on
	 * the first gameplay frame.
	 */
	public static final void setState(int newState) {
		clearKeys();
		frameCount = 0;
		if (newState == 4) {
			needsReload = true;
			Resources.load(13);
			Resources.load(14);
			GameLevel.begin();
			musicRequested = true;
			gameTrackPending = true;
		}
		previousState = state;
		state = newState;
		frameIndex = 0;
		Sprite.reset();
		if (previousState == 3 && state != 3) {
			stopSound();
		}
	}

	/**
	 * Switches to state 3 only when not already there, so moving between menu screens keeps
	 * frameCount and previousState.
	 */
	public static final void enterScreen(int screen) {
		clearKeys();
		if (state != 3) {
			setState(3);
		}
		ScreenManager.open(screen, false);
	}

	public final void commandAction(Command c, Displayable s) {
	}

	/**
	 * Stops run from advancing. A round in progress is paused as endRound does, except
	 * gameTrackPending is forced true so playMusic can restart the track.
	 */
	public final void hideNotify() {
		paused = true;
		clearKeys();
		if (state == 3) {
			ScreenManager.setFlag(1, true);
		} else if (state == 4) {
			GameLevel.pauseCountdown();
			if (GameLevel.isSlowed) {
				GameLevel.lastUnslowedTick -= GameLevel.currentTick;
			}
			gameTrackPending = true;
			sound.stop();
			enterScreen(15);
		}
	}

	/**
	 * Only menus react: a pending restart resumes the GameLevel countdown, and ScreenManager gets
	 * flag 4.
	 */
	public final void showNotify() {
		paused = false;
		if (state == 3) {
			if (GameLevel.restartFlag) {
				GameLevel.startCountdown();
			}
			ScreenManager.setFlag(4, true);
		}
	}

	/**
	 * Sprite 0 uses the image loaded by name. Sprite 1 is built from both images with buildImage
	 * mode 0, and both share the same metrics. Slot 2 stays null until a type-3 screen needs it.
	 */
	public final void loadSprites() {
		sprites = new Sprite[3];
		String spriteName;
		byte[] mainImg = Resources.readBytes(spriteName = Resources.getString(0, 11));
		byte[] altImg = Resources.readBytes(Resources.getString(2, 1));
		byte[] metrics = Resources.readBytes(Resources.getString(2, 0));
		sprites[0] = new Sprite(Resources.loadImage(spriteName), metrics);
		sprites[0].setSpeed(8);
		sprites[1] = new Sprite(Resources.buildImage(mainImg, altImg, 0), metrics);
		sprites[1].setSpeed(8);
	}

	/**
	 * In mode 0 only level 1 restarts the music; in other modes only levels 24, 27 and 29 do.
	 */
	public static final void setStage(int level) {
		if (mode == 0) {
			gameTrack = 1;
			if (level == 1) {
				musicRequested = true;
				gameTrackPending = true;
			}
		} else {
			gameTrack = 2;
			if (level == 24 || level == 27 || level == 29) {
				musicRequested = true;
				gameTrackPending = true;
			}
		}
	}

	/**
	 * Runs every gameplay frame from updateState. It plays gameTrack looping once both flags are
	 * set and sound is on, then clears them so the track is not restarted each frame.
	 */
	public static final void playMusic() {
		if (musicRequested && gameTrackPending) {
			if (settings[0] == 0) {
				if (mode == 0) {
					sound.play(gameTrack, true);
				} else {
					sound.play(gameTrack, true);
				}
			}
			musicRequested = false;
			gameTrackPending = false;
		}
	}

	/**
	 * Mask of the previous multi-tap key, so handleKeys can tell a repeat press from a new key.
	 */
	public static int lastKeyMask = -1;
	public static int letterSpacing = 5;
	public static long lastInputTime;
	/**
	 * Milliseconds without key input after which drawNameInput appends the shown letter.
	 */
	public static int inputTimeout = 1500;
	public static Text nameText = new Text("");
	public static boolean cursorActive;
	public static int letterRow;
	public static int letterIndex;
	public static final Text separator = new Text("|");
	/**
	 * Once the name reaches this length, handleKeys accepts no more letters or spaces.
	 */
	public static int maxNameLength = 3;
	public static int blinkPeriod = 3;

	/**
	 * Runs the multi-tap input before drawing, so the name already reflects this frame's key. The
	 * cursor bar shows on one frame in three while there is room, and the underline is 50 pixels
	 * wide. With no letter pending, letterIndex goes back to -1 so the next key starts at its
	 * first letter.
	 */
	public static final void drawNameEntry(Graphics g, int x, int y, int width, int offset) {
		handleKeys();
		if (nameText.length < maxNameLength) {
			sprites[0].drawText(g, centerX, y + offset, nameText, 33);
			if (frameCount % blinkPeriod == 0) {
				sprites[0].drawText(g, centerX + sprites[0].measure(nameText) / 2, y + offset, separator, 36);
			}
		} else {
			sprites[0].drawText(g, centerX, y + offset, nameText, 33);
		}
		g.setColor(textColor);
		g.fillRect(centerX - 25, y + offset + 2, 50, 2);
		if (cursorActive) {
			drawNameInput(g, letterRow, 104, y + offset + 4, letterIndex);
		} else {
			letterIndex = -1;
		}
	}

	public static final int getTapMask() {
		return tappedKeys;
	}

	// multi-tap name entry on the digit keys
	public static final void handleKeys() {
		int pressMask;
		// For key 2 (mask 4), the first press after another key resets letterIndex to -1 and steps
		// to 0 (A); pressing again gives B, then C, then wraps to A. Each press restarts the idle
		// timer.
		if ((pressMask = getTapMask()) != 0) {
			if (Game.lastKeyMask != pressMask && ((pressMask & 1) != 0
				 || (pressMask & 2) != 0 || (pressMask & 4) != 0
				 || (pressMask & 8) != 0 || (pressMask & 0x10) != 0
				 || (pressMask & 0x20) != 0 || (pressMask & 0x40) != 0
				 || (pressMask & 0x80) != 0 || (pressMask & 0x100) != 0
				 || (pressMask & 0x200) != 0)) {
				letterIndex = -1;
			}
			Game.lastKeyMask = pressMask;
		}
		if (nameText.length < maxNameLength) {
			if ((pressMask & 1) != 0) {
				cursorActive = true;
				letterRow = 0;
				letterIndex = (letterIndex + 1) % letterGroups[letterRow].length;
				lastInputTime = System.currentTimeMillis();
			}
			if ((pressMask & 2) != 0) {
				cursorActive = true;
				letterRow = 1;
				letterIndex = (letterIndex + 1) % letterGroups[letterRow].length;
				lastInputTime = System.currentTimeMillis();
			}
			if ((pressMask & 4) != 0) {
				cursorActive = true;
				letterRow = 2;
				letterIndex = (letterIndex + 1) % letterGroups[letterRow].length;
				lastInputTime = System.currentTimeMillis();
			}
			if ((pressMask & 8) != 0) {
				cursorActive = true;
				letterRow = 3;
				letterIndex = (letterIndex + 1) % letterGroups[letterRow].length;
				lastInputTime = System.currentTimeMillis();
			}
			if ((pressMask & 0x10) != 0) {
				cursorActive = true;
				letterRow = 4;
				letterIndex = (letterIndex + 1) % letterGroups[letterRow].length;
				lastInputTime = System.currentTimeMillis();
			}
			if ((pressMask & 0x20) != 0) {
				cursorActive = true;
				letterRow = 5;
				letterIndex = (letterIndex + 1) % letterGroups[letterRow].length;
				lastInputTime = System.currentTimeMillis();
			}
			if ((pressMask & 0x40) != 0) {
				cursorActive = true;
				letterRow = 6;
				letterIndex = (letterIndex + 1) % letterGroups[letterRow].length;
				lastInputTime = System.currentTimeMillis();
			}
			if ((pressMask & 0x80) != 0) {
				cursorActive = true;
				letterRow = 7;
				letterIndex = (letterIndex + 1) % letterGroups[letterRow].length;
				lastInputTime = System.currentTimeMillis();
			}
			if ((pressMask & 0x100) != 0) {
				cursorActive = true;
				letterRow = 8;
				letterIndex = (letterIndex + 1) % letterGroups[letterRow].length;
				lastInputTime = System.currentTimeMillis();
			}
			if ((pressMask & 0x200) != 0) {
				cursorActive = true;
				letterRow = 9;
				letterIndex = (letterIndex + 1) % letterGroups[letterRow].length;
				lastInputTime = System.currentTimeMillis();
			}
			// '#' (mask 0x400) appends a space at once and ends letter selection.
			if ((pressMask & 0x400) != 0) {
				cursorActive = false;
				nameText = nameText.append(" ");
			}
		}
		// '*' (0x800) or the key with mask 0x100000 deletes the last character and does nothing on
		// an empty name.
		if ((((pressMask & 0x800) != 0) ? true : false) | (((pressMask & 0x100000) != 0)
			 ? true : false)) {
			cursorActive = false;
			if (nameText.length != 0) {
				nameText = nameText.substring(0, nameText.length - 1);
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
	 * Writes one count byte, then for each entry the name as modified UTF-8 and the score as a
	 * 4-byte int; null names become empty strings. Slot 0 uses record 1 and other slots record -1.
	 * Write errors are ignored.
	 */
	public static final void saveScores(int slot) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			int len = scoreNames.length;
			out.writeByte(len);
			for (int i = 0; i < len; i++) {
				if (scoreNames[i] != null) {
					out.writeUTF(scoreNames[i].toString());
					out.writeInt(scores[i]);
				} else {
					out.writeUTF("");
					out.writeInt(scores[i]);
				}
			}
			byte[] buffer = bos.toByteArray();
			bos.close();
			if(buffer != null) {
				Resources.writeRecord(slot == 0 ? 1 : -1, buffer);
				Resources.flush(slot == 0 ? 1 : -1);
				nameText = new Text("");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the saveScores format and resizes both arrays to the stored count. A missing record or
	 * any read error restores the defaults, which also saves them.
	 */
	public static final void loadScoreTable(int slot) {
		try {
			byte[] data = Resources.readRecord(slot == 0 ? 1 : -1, true);
			if (data == null) {
				resetScores(slot);
			} else {
				ByteArrayInputStream bis = new ByteArrayInputStream(data);
				DataInputStream in = new DataInputStream(bis);
				int length = in.readUnsignedByte();
				scoreNames = new Text[length];
				scores = new int[length];
				for (int i = 0; i < length; i++) {
					scoreNames[i] = new Text(in.readUTF());
					scores[i] = in.readInt();
				}
				bis.close();
				Resources.writeText(84, new Text(scores[0] + ""));
			}
		} catch (Exception e) {
			resetScores(slot);
		}
	}

	/**
	 * Returns the first index whose score is strictly lower, so ties rank below existing entries:
	 * against 20000, 18000, 16000…, a score of 18000 returns 2. Beating no entry returns the table
	 * length, 6 for the default table, which fails the highlighted < 6 tests.
	 */
	public static final int findRank(int score) {
		loadScoreTable(mode);
		if (scores != null) {
			for (int i = 0; i < scores.length; i++) {
				if (score > scores[i]) {
					return i;
				}
			}
		}
		return scores.length;
	}

	/**
	 * Shifts entries from rank down one place, dropping the last, then stores the new entry and
	 * saves. For rank 2 in a six-entry table, entries 2–4 move to 3–5.
	 */
	public static final void insertScore(Text name, int score, int rank) {
		if (scores == null || rank < scores.length) {
			System.arraycopy(scoreNames, rank, scoreNames, rank + 1, scoreNames.length - (rank + 1));
			scoreNames[rank] = name;
			System.arraycopy(scores, rank, scores, rank + 1, scores.length - (rank + 1));
			scores[rank] = score;
			saveScores(mode);
		}
	}

	/**
	 * Letters for keys 0–9, indexed by key digit; keys 0 and 1 give only their digit.
	 */
	private static final char[][] letterGroups = { { '0' }, { '1' }, { 'A', 'B', 'C' }, { 'D', 'E', 'F' }, { 'G', 'H', 'I' }, { 'J', 'K', 'L' }, { 'M', 'N', 'O' }, { 'P', 'Q', 'R', 'S' } ,{'T', 'U', 'V'}, { 'W', 'X', 'Y', 'Z' } };

	/**
	 * Total width is the sum of the character widths plus letterSpacing between letters. Three
	 * 7-pixel letters take 31 pixels and start at centerX - 15. The selected letter is drawn in
	 * red.
	 */
	public static final void drawNameInput(Graphics gfx, int row, int centerX, int y, int selectedIdx) {
		gfx.setFont(font);
		int accumX = 0;
		int startX = 0;
		for (int i = 0, len = letterGroups[row].length; i < len; i++) {
			accumX += font.charWidth(letterGroups[row][i]);
			if (i != len - 1) {
				accumX += letterSpacing;
			}
		}
		startX = centerX - accumX / 2;
		for (int i = 0, len = letterGroups[row].length; i < len; i++) {
			if (i == selectedIdx) {
				gfx.setColor(16711680);
			} else {
				gfx.setColor(textColor);
			}
			gfx.drawChar(letterGroups[row][i], startX, y, 20);
			startX += font.charWidth(letterGroups[row][i]) + letterSpacing;
		}
		now = System.currentTimeMillis();
		// commit the letter once the key has been idle long enough
		if (now - lastInputTime >= inputTimeout) {
			nameText = nameText.append((letterGroups[row][selectedIdx] + ""));
			cursorActive = false;
		}
	}

	public static long now;
	public static int highlighted = -1;

	/**
	 * The rank text starts at y 35 when name entry follows, or at 104 otherwise. Each later block
	 * moves down by its line count times the font height. ScreenManager gets cursor mode 0 once
	 * the name has a non-blank character.
	 */
	public static final void drawHighScoreEntry(Graphics gfx) {
		int lineHeight = sprites[0].getHeight();
		int drawY = highlighted < 6 ? 35 : 104;
		int lineCount = sprites[0].drawWrapped(gfx, 104, drawY, Resources.getText(68), 17, 198);
		if (highlighted == -1) {
			return;
		}
		if (highlighted < 6) {
			ScreenManager.setCursor(nameText.toString().trim().length() > 0 ? 0 : 1);
			int accumY = drawY + lineHeight * lineCount;
			sprites[0].drawText(graphics, 104, accumY, Resources.getText(69), 17);
			accumY += lineHeight * 2;
			drawNameEntry(gfx, 0, accumY, 208, 2);
			accumY += lineHeight * 2;
			accumY += lineHeight * sprites[0].drawWrapped(gfx, 104, accumY, Resources.getText(70), 17, 198);
			sprites[0].drawWrapped(graphics, 104, accumY, Resources.getText(71), 17, 198);
		}
	}

	/**
	 * Restores six entries named by texts 85–90, with scores from 20000 down to 10000 in steps of
	 * 2000. Publishes the top score as text 84 and saves the table for the slot.
	 */
	public static final void resetScores(int slot) {
		scoreNames = new Text[6];
		scores = new int[6];
		for (int i = 0; i < 6; i++) {
			if(i < 6) {
				scoreNames[i] = Resources.getText(85+i);
				scores[i] = 20000 - i * 2000;
			} else {
				scoreNames[i] = new Text("");
				scores[i] = 20000 - i * 2000;
			}
		}
		Resources.writeText(84, new Text(scores[0] + ""));
		saveScores(slot);
	}

	private static Text[] labelCache = new Text[6];
	private static Text[] scoreCache = new Text[6];

	/**
	 * Six rows start at y 35, each a font height plus 5 apart, with rank, name and score at x 35,
	 * 70 and 110. Rank labels are cached on first use; scoreCache is filled by startLevel.
	 */
	public static final void drawScoreTable(Graphics g) {
		int scoreY = 35;
		for (int i = 0; i < 6; i++) {
			if (i > 0) {
				scoreY += sprites[0].getHeight() + 5;
			}
			if (scoreNames[i] != null && scores != null) {
				if (labelCache[i] == null) {
					labelCache[i] = new Text("" + (i + 1));
				}
				sprites[0].drawText(g, 35, scoreY, labelCache[i], 20);
				sprites[0].drawText(graphics, 70, scoreY, scoreNames[i], 20);
				sprites[0].drawText(graphics, 110, scoreY, scoreCache[i], 20);
			}
		}
	}

	/**
	 * Bits 0–2 of GameLevel.bonusMask pick texts 76–78. Each shown text moves y down by its
	 * wrapped line count times the font height, plus 10.
	 */
	public static final void drawBonuses(Graphics gfx) {
		int drawY = 35;
		if (GameLevel.bonusMask == 0) {
			return;
		}
		for (int i = 0; i < 3; i++) {
			if ((GameLevel.bonusMask & (1 << i)) != 0) {
				int spacing = sprites[0].drawWrapped(graphics, 104, drawY, Resources.getText(76 + i), 17, 204);
				drawY += spacing * sprites[0].getHeight() + 10;
			}
		}
	}
	
	/**
	 * Draws two copies of image 13 along y 178 and moves marker image 14 along them. A step at or
	 * past total is clamped, and total - 1 is shown as complete.
	 */
	public static final void drawProgress(int step, int total) {
		Image arc = Resources.getImage(13);
		Image marker = Resources.getImage(14);
		graphics.setClip(0, 0, 208, 208);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 208, 208);
		graphics.drawImage(arc, 0, 178, 6);
		graphics.drawImage(arc, arc.getWidth() + 1, 178, 6);
		if(step >= total) {
			step = total;
		} else if(blinkFlag && step == 0) {
			step = 0;
			blinkFlag = false;
		}
		if(step == total - 1) {
			step = total;
			blinkFlag = true;
		}
		// snap the marker to a 9-pixel grid
		int startX = ((step-1) * (208 + marker.getWidth()) / (total - 1) - marker.getWidth());
		if(startX % 9 != 0) {
			startX += 9 - startX % 9;
		}
		graphics.drawImage(marker, startX, 178, 6);
		// The percentage is rounded down to tens: step 5 of 9 gives 50/9 = 5, shown as 50%.
		sprites[0].drawText(graphics, 104, 181, new Text(((step * 10) / total * 10) + "%"), 17);
		if(state == 5) {
			drawTip();
		}
	}

	/**
	 * A tip is picked only when newTip is set, so it stays fixed for the whole loading screen. The
	 * absolute value of nextInt() % 10 is 0–9, selecting texts 41–50 under heading text 51.
	 */
	public static final void drawTip() {
		if(newTip) {
			tipIndex = random.nextInt() % 10;
			if(tipIndex < 0) {
				tipIndex = -1 * tipIndex;
			}
			newTip = false;
		}
		sprites[0].drawWrapped(graphics, 104, 10, Resources.getText(51), 3, 208);
		sprites[0].drawWrapped(graphics, 104, 89, Resources.getText(41+tipIndex), 3, 208);
	}

	/**
	 * Mask of the next key checkKeySequence expects; starts at '*' (2048).
	 */
	private static int comboCursor = 2048;

	// tracks the key sequence *, 3, 7, 9
	private static boolean checkKeySequence() {
		// A correct key advances to 3 (mask 8), then 7 (128), then 9 (512), which returns true and
		// restarts. Any other tap restarts at '*' without counting that tap, even when it was '*'.
		if(isTapped(comboCursor)) {
			switch(comboCursor) {
				default: break;
				case 8:
				comboCursor = 128;
				break;
				case 128:
				comboCursor = 512;
				break;
				case 512:
				comboCursor = 2048;
				return true;
				case 2048:
				comboCursor = 8;
				break;
			}
		} else if(anyTapped()) {
			comboCursor = 2048;
		}
		return false;
	}

	/**
	 * Must run once per frame before key checks. A key pressed and released within one frame is
	 * added to heldKeys for this frame only and removed on the next call.
	 */
	public static final synchronized void updateKeys() {
		heldKeys &= ~newlyHeld;
		newlyHeld = pressedKeys & releasedKeys;
		heldKeys &= ~releasedKeys;
		heldKeys |= newlyHeld;
		tappedKeys = pressedKeys;
		pressedKeys = 0;
		releasedKeys = 0;
		if(keyPending) {
			keyPending = false;
			SshMidlet.game.keyReleased(lastKey);
		}
	}

	public static boolean wasWaiting;

	/**
	 * Only records the event; isTapped sees it after the next updateKeys. lastKey keeps the raw
	 * code for the more-games form.
	 */
	public final void keyPressed(int key) {
		synchronized (Game.class) {
			lastKey = key;
			pressedKeys |= keyToMask(key);
			heldKeys |= pressedKeys;
			keyFrame = frameCount;
		}
	}

	private static int lastKey;
	private static int keyFrame;
	private static boolean keyPending;

	public final void keyReleased(int key) {
		synchronized (Game.class) {
			releasedKeys |= keyToMask(key);
		}
	}

	public static final boolean isPressed(int mask) {
		if ((heldKeys & mask) != 0) {
			return true;
		}
		return false;
	}

	public static final boolean isTapped(int mask) {
		if ((tappedKeys & mask) != 0) {
			return true;
		}
		return false;
	}

	public static final boolean anyTapped() {
		if (tappedKeys != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Drops both pending and current key state, so a press that caused a state or screen change is
	 * not seen again.
	 */
	public static final void clearKeys() {
		heldKeys = pressedKeys = releasedKeys = newlyHeld = tappedKeys = 0;
	}

	// maps key codes to bit masks: digits 0-9 use bits 0-9, '#' bit 10, '*' bit 11
	private static int keyToMask(int key) {
		switch (key) {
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
			case 35:
				return 1024;
			case 42:
				return 2048;
			// Negative device codes take bits 12–20: -3 and -4 use bits 12 and 13, -1, -2, -5, -6,
			// -7 and -11 use bits 14–19, and -8 uses bit 20.
			case -1:
				return 16384;
			case -2:
				return 32768;
			case -5:
				return 65536;
			case -6:
				return 131072;
			case -7:
				return 262144;
			case -11:
				return 524288;
			case -3:
				return 4096;
			case -4:
				return 8192;
			case -8:
				return 1048576;
		}
		// Unknown codes give 0 and never register as taps.
		return 0;
	}

	private static final char[][] keypadLetters = {
		{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H'},
		{'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P'},
		{'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X'},
		{'Y', 'Z', '0', '1', '2', '3', '4', '5'},
		{'6', '7', '8', '9', ' ', ' ', ' ', ' '}
	};

	public static int currentKey;
	public static int codeAIndex;
	public static int codeAMask;
	/**
	 * All four progress bits set; checkCodeB's completion test compares against this too.
	 */
	public static int codeAFull = 15;
	public static boolean codeAActive = true;
	public static boolean codeAMatched;
	// masks of the keys 1, 3, 7, 9
	public static int[] codeAKeys = {2, 8, 128, 512};
	public static int[] codeAInput = new int[4];

	/**
	 * Key 1 always restarts the sequence at step 0. A tap of the expected key stores it and sets
	 * that step's bit in codeAMask; any other tap clears progress. After the fourth key,
	 * codeAActive turns false with codeAMask 15. Frames with no tap do nothing, because the stored
	 * entry for the current step is still 0.
	 */
	public static final void checkCodeA() {
		currentKey = getTapMask();
		if (currentKey != codeAInput[codeAIndex] && codeAActive || currentKey == codeAKeys[0]) {
			if(currentKey == codeAKeys[0]) {
				codeAIndex = 0;
				codeAActive = true;
			}
			if (isTapped(codeAKeys[codeAIndex])) {
				if (codeAInput == null) {
					codeAInput = new int[4];
				}
				codeAInput[codeAIndex] = currentKey;
				codeAMask |= 1 << codeAIndex;
				if (codeAIndex < codeAKeys.length - 1) {
					codeAIndex++;
				} else {
					codeAActive = false;
				}
			} else {
				codeAInput = new int[4];
				codeAIndex = 0;
				codeAMask = 0;
			}
		}
	}

	public static final void markCodeA() {
		if (!codeAActive && codeAMask == codeAFull) {
			codeAMatched = true;
		}
	}

	/**
	 * Same scheme as checkCodeA for keys 9, 7, 3, 1, except that key 9 also resets the '#' counter
	 * and restarts only before a match. Completion is evaluated on every frame the sequence is
	 * inactive.
	 */
	public static final void checkCodeB() {
		currentKey = getTapMask();
		if (currentKey != codeBInput[codeBIndex] && codeBActive
				|| currentKey == codeBKeys[0] && !codeBMatched) {
			if(currentKey == codeBKeys[0]) {
				codeBIndex = codeBMask = codeBCount = 0;
				codeBActive = true;
			}
			if (isTapped(codeBKeys[codeBIndex])) {
				if (codeBInput == null) {
					codeBInput = new int[4];
				}
				codeBInput[codeBIndex] = currentKey;
				codeBMask |= 1 << codeBIndex;
				if (codeBIndex < codeBKeys.length - 1) {
					codeBIndex++;
				} else {
					codeBActive = false;
				}
			} else {
				codeBInput = new int[4];
				codeBIndex = 0;
				codeBMask = 0;
			}
		}
		if(!codeBActive) {
			updateCodeB();
		}
	}

	public static final void updateCodeB() {
		// Once set, nothing in this class clears codeBMatched, so the '#' stepping stays
		// available.
		if(!codeBActive && !codeBMatched && codeBMask == codeAFull) {
			codeBMatched = true;
		}
		// once unlocked, '#' steps the player's animation
		if (codeBMatched && isTapped(1 << 10)) {
			// Mode 0 cycles animFrame through 1, 2, 3 and other modes through 1 to 7; the first
			// step of each cycle also sets animState to 3.
			GameLevel.player.animFrame = 1 + codeBCount;
			if(codeBCount == 0) {
				GameLevel.player.animState = 3;
			}
			codeBCount++;
			if (codeBCount >= (mode == 0 ? 3 : 7)) {
				codeBCount = 0;
			}
		}
	}

	// masks of the keys 9, 7, 3, 1
	public static int[] codeBKeys = {512, 128, 8, 2};
	public static int[] codeBInput = new int[4];
	public static boolean codeBActive = true;
	public static int codeBIndex = 0;
	public static int codeBMask = 0;
	public static boolean codeBMatched;
	public static int codeBCount;
}
