/*
 * Each test starts the MIDlet in the Phone harness, goes through the first-run language list (node
 * 0) and the sound question to the main menu (node 3), and then works a menu job. Tests check node
 * numbers and the NodeMap cursor, read screen texts through ResourceLoader text buffers, and read
 * settings (record 1) and high scores (record 2) from the in-memory store. Several tests restart
 * the phone to show that saved values are loaded again.
 */
package telvaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;

/** Menu jobs, each run from the start of the real MIDlet. Main menu rows: play, options, scores, help, about, more games, exit. */
public class MenuTest {
    private Phone phone;

    @After
    public void end() {
        if (phone != null) phone.stop();
    }

    /** First start: picks the language on row {@code row}, answers the sound question with {@code soundKey}. */
    static Phone toMainMenu(int row, int soundKey) {
        Phone phone = Phone.start();
        assertTrue(phone.waitFor("telvaro.NodeMap", "currentNode", 0, 5000));
        // Each DOWN moves one row in the language list before FIRE picks it.
        for (int i = 0; i < row; i++) phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        StartTest.toMainMenu(phone, soundKey);
        return phone;
    }

    /** Moves the cursor down to a row of the current list and selects it. */
    static void choose(Phone phone, int row) {
        // Presses stop after ten: seven rows wrap, so ten cover every row, and the assertion
        // reports a row that was never reached.
        for (int i = 0; i < 10 && (Integer) phone.call("telvaro.NodeMap", "getCursor") != row; i++) phone.key(Phone.DOWN);
        assertEquals("cursor on row " + row, row, phone.call("telvaro.NodeMap", "getCursor"));
        phone.key(Phone.FIRE);
    }

    static String text(Phone phone, int buffer) {
        // String.valueOf turns a null buffer into "null" instead of throwing.
        return String.valueOf(phone.call("unnamed.ResourceLoader", "getBuffer", buffer));
    }

    private int node() {
        return phone.getInt("telvaro.NodeMap", "currentNode");
    }

    private boolean soundOn() {
        return (Boolean) phone.read(phone.get("telvaro.Engine", "sound"), "soundEnabled");
    }

    @Test
    public void mainMenuMovesOpensAndGoesBack() {
        phone = toMainMenu(0, Phone.FIRE);
        phone.key(Phone.DOWN);
        assertEquals(1, phone.call("telvaro.NodeMap", "getCursor"));
        phone.key(Phone.UP).key(Phone.UP);
        // From row 1, two UPs go to row 0 and then wrap to row 6.
        assertEquals("the cursor wraps to the last row", 6, phone.call("telvaro.NodeMap", "getCursor"));
        // Two DOWNs from row 6 wrap to 0 and land on row 1, options (node 4).
        phone.key(Phone.DOWN).key(Phone.DOWN).key(Phone.FIRE);
        assertEquals("options", 4, node());
        phone.key(Phone.SOFT_R);
        assertEquals("back", 3, node());
    }

    @Test
    public void soundQuestionSwitchesSoundOnOrOff() {
        phone = toMainMenu(0, Phone.FIRE);
        assertTrue(soundOn());
        // Byte 1 of the settings record is 0 with sound on and 1 with it off.
        assertEquals(0, phone.record(1)[1]);
        phone.stop();
        phone = toMainMenu(0, Phone.SOFT_R);
        assertFalse(soundOn());
        assertEquals(1, phone.record(1)[1]);
    }

    @Test
    public void optionsToggleSoundAndVibrationAndKeepThemAfterRestart() {
        phone = toMainMenu(0, Phone.FIRE);
        choose(phone, 1);
        assertEquals("Sound: On", text(phone, 19));
        phone.key(Phone.FIRE);
        assertEquals("Sound: Off", text(phone, 19));
        // Options row 1 toggles vibration, which starts On.
        choose(phone, 1);
        assertEquals("Vibration: Off", text(phone, 20));
        // Bytes 1 and 2 are now 1 (sound and vibration off), and byte 3 is language 0.
        assertArrayEquals(new byte[]{127, 1, 1, 0}, phone.record(1));
        phone.restart();
        StartTest.toMainMenu(phone, Phone.SOFT_R);
        choose(phone, 1);
        assertEquals("Sound: Off", text(phone, 19));
        assertEquals("Vibration: Off", text(phone, 20));
    }

    @Test
    public void languageChosenFirstAndChangedInOptionsIsSaved() {
        phone = toMainMenu(1, Phone.FIRE);
        String german = text(phone, 10);
        // Byte 3 of the settings record holds the chosen language row.
        assertEquals(1, phone.record(1)[3]);
        choose(phone, 1);
        choose(phone, 2);
        assertEquals("language list", 5, node());
        // The language list opens with the cursor on the current language, row 1.
        assertEquals(1, phone.call("telvaro.NodeMap", "getCursor"));
        phone.key(Phone.UP).key(Phone.FIRE);
        assertEquals("back in options", 4, node());
        // Buffer 10 holds the first main-menu label, so it changes with the language.
        assertNotEquals(german, text(phone, 10));
        assertEquals("Version 1.0.0", text(phone, 43));
        assertEquals(0, phone.record(1)[3]);
        phone.restart();
        StartTest.toMainMenu(phone, Phone.FIRE);
        assertEquals("Play", text(phone, 10));
    }

    @Test
    public void highScoresShowTheTableAndResetRestoresTheDefaults() throws IOException {
        phone = toMainMenu(0, Phone.FIRE);
        // The table is written as a count byte, then per entry a UTF name and an int score: Z0
        // with 900 down to Z5 with 895.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(6);
        for (int i = 0; i < 6; i++) {
            out.writeUTF("Z" + i);
            out.writeInt(900 - i);
        }
        // Stored through ResourceLoader's cache slot 1 and saved before the scores screen opens,
        // so the screen loads this table.
        phone.call("unnamed.ResourceLoader", "setRecordCache", 1, bytes.toByteArray());
        phone.call("unnamed.ResourceLoader", "saveRecord", 1);
        choose(phone, 2);
        assertEquals("score table", 6, node());
        Object[] names = (Object[]) phone.get("telvaro.Engine", "highScoreNames");
        assertEquals("Z5", names[5].toString());
        assertEquals("900", String.valueOf(((Object[]) phone.get("telvaro.Engine", "rankScores"))[0]));
        // SOFT_L on the score table restores the defaults and stays on node 6.
        phone.key(Phone.SOFT_L);
        assertEquals(6, node());
        names = (Object[]) phone.get("telvaro.Engine", "highScoreNames");
        assertEquals(text(phone, 64), names[0].toString());
        assertEquals("20000", String.valueOf(((Object[]) phone.get("telvaro.Engine", "rankScores"))[0]));
        assertEquals(20000, ((int[]) phone.get("telvaro.Engine", "highScores"))[0]);
        // Record 2 starts with the count byte and then writeUTF's two-byte length, so byte 3 is
        // the length of the first default name (text 64) when it is shorter than 256 bytes.
        assertEquals("record 2 rewritten", text(phone, 64).length(), phone.record(2)[3]);
    }

    @Test
    public void helpPagesTurnLeftAndRightAndAboutShowsTheVersion() {
        phone = toMainMenu(0, Phone.FIRE);
        choose(phone, 3);
        assertEquals("help page 1", 8, node());
        phone.key(Phone.RIGHT);
        assertEquals("help page 2", 9, node());
        phone.key(Phone.LEFT);
        assertEquals(8, node());
        phone.key(Phone.SOFT_R);
        assertEquals(3, node());
        choose(phone, 4);
        assertEquals("about", 10, node());
        assertEquals("Version 1.0.0", text(phone, 43));
        phone.key(Phone.SOFT_R);
        assertEquals(3, node());
    }

    @Test
    public void moreGamesOpensAndAnyKeyReturnsToMainMenu() {
        phone = toMainMenu(0, Phone.FIRE);
        choose(phone, 5);
        assertEquals("more games", 11, node());
        phone.key(Phone.FIRE);
        assertTrue(phone.waitFor("telvaro.NodeMap", "currentNode", 3, 1000));
    }

    /** Node flags 1 (keep the cursor) and 0x1000 (no keys); new, skipped or no triggers and a parent cycle on the current node. */
    @Test
    public void nodeFlagsNewTriggersAndParentCyclesKeepTheMenuRunning() {
        phone = toMainMenu(0, Phone.FIRE);
        int[] nodes = (int[]) phone.get("telvaro.NodeMap", "nodes");
        // Each node takes 13 ints, with flags at offset 7: node 3 (main menu) gets flag 1 and node
        // 4 (options) gets 0x1000.
        nodes[3 * 13 + 7] |= 1;
        nodes[4 * 13 + 7] |= 0x1000;
        choose(phone, 1);
        phone.key(Phone.DOWN).key(Phone.FIRE);
        // With the no-keys flag, DOWN and FIRE in options change neither the cursor nor the sound
        // setting.
        assertEquals("no keys in options", 0, phone.call("telvaro.NodeMap", "getCursor"));
        assertEquals("Sound: On", text(phone, 19));
        phone.key(Phone.SOFT_R);
        assertEquals("main menu cursor kept", 1, phone.call("telvaro.NodeMap", "getCursor"));
        int[] skipped = new int[64];
        // Every eighth trigger of the 64 is 1.
        for (int i = 7; i < skipped.length; i += 8) skipped[i] = 1;
        phone.call("telvaro.NodeMap", "setTriggers", 3, skipped);
        assertEquals(64, ((int[]) phone.call("telvaro.NodeMap", "getTriggers", 3)).length);
        phone.key(Phone.DOWN);
        phone.call("telvaro.NodeMap", "setTriggers", 3, new int[0]);
        phone.key(Phone.DOWN).key(Phone.FIRE);
        // Field 1 of nodes 3 and 4 is set to -1, and node 4 becomes the parent of node 3, making a
        // cycle.
        nodes[3 * 13 + 1] = nodes[4 * 13 + 1] = -1;
        ((int[]) phone.get("telvaro.NodeMap", "parents"))[3] = 4;
        int frames = phone.getInt("telvaro.NodeMap", "frameCount");
        // The menu must run more than five further frames within 2 s and log no emulator errors.
        assertTrue("menu frames go on", phone.waitFor(() -> phone.getInt("telvaro.NodeMap", "frameCount") > frames + 5, 2000));
        assertEquals("[]", Phone.errors.toString());
        assertEquals(1, phone.call("telvaro.NodeMap", "getCursor"));
    }

    @Test
    public void exitEndsTheMidlet() {
        phone = toMainMenu(0, Phone.FIRE);
        // Row 6 is exit; the test polls for notifyDestroyed for up to 2 s.
        choose(phone, 6);
        assertTrue(phone.waitFor(phone::destroyed, 2000));
    }
}
