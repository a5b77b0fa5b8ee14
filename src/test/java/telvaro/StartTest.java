package telvaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 1: the start, through splash and loading to the main menu; the second start skips the language list. */
public class StartTest {
    private Phone phone;

    @After
    public void end() {
        if (phone != null) phone.stop();
    }

    /** Waits through the splash and the initial load to the title, then answers its sound question. */
    static void toMainMenu(Phone phone, int soundKey) {
        assertTrue("title node 1", phone.waitFor("telvaro.NodeMap", "currentNode", 1, 15000));
        phone.key(soundKey);
        assertTrue("main menu node 3", phone.waitFor("telvaro.NodeMap", "currentNode", 3, 2000));
    }

    @Test
    public void firstStartAsksLanguageThenSplashLoadsAndShowsMainMenu() {
        phone = Phone.start();
        assertTrue(phone.waitFor("telvaro.NodeMap", "currentNode", 0, 5000));
        assertEquals(2, phone.call("unnamed.ResourceLoader", "getLanguageCount"));
        phone.key(Phone.FIRE);
        assertTrue("splash", phone.waitFor("telvaro.Engine", "state", 1, 2000));
        assertTrue("initial load", phone.waitFor("telvaro.Engine", "state", 2, 8000));
        toMainMenu(phone, Phone.FIRE);
        assertEquals("1.0.0", phone.midlet.getAppProperty("MIDlet-Version"));
        assertArrayEquals(new byte[]{127, 0, 0, 0}, phone.record(1));

        phone.restart();
        assertTrue("second start goes straight to the splash",
                phone.waitFor("telvaro.Engine", "state", 1, 5000));
        toMainMenu(phone, Phone.FIRE);
        assertEquals("[]", Phone.errors.toString());
    }
}
