package telvaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Play: new game, driving, traffic and weapons, scoring and HUD, pause. */
public class PlayTest {
    private Phone phone;

    @After
    public void end() {
        if (phone != null) phone.stop();
    }

    /** Picks Play on the main menu and waits until the van has dropped the player and the clock runs. */
    static void newGame(Phone phone) {
        MenuTest.choose(phone, 0);
        assertTrue("play", phone.waitFor("telvaro.Engine", "state", 4, 10000));
        assertTrue("clock started", phone.waitFor("telvaro.GameWorld", "countdownRunning", true, 20000));
    }

    private Object player() {
        return phone.get("telvaro.GameWorld", "player");
    }

    private int of(Object target, String field) {
        return ((Number) phone.read(target, field)).intValue();
    }

    @Test
    public void newGameLoadsTheLevelWithATipThenPlays() {
        phone = MenuTest.toMainMenu(0, Phone.FIRE);
        MenuTest.choose(phone, 0);
        assertTrue("level load", phone.waitFor("telvaro.Engine", "state", 5, 2000));
        assertTrue(phone.waitFor(() -> !(Boolean) phone.get("telvaro.Engine", "pickRandom"), 1000));
        int tip = phone.getInt("telvaro.Engine", "randomTextIndex");
        assertTrue(tip >= 0 && tip <= 8);
        assertTrue(MenuTest.text(phone, 33 + tip).startsWith("Tip"));
        assertTrue("play", phone.waitFor("telvaro.Engine", "state", 4, 10000));
        assertTrue(phone.waitFor("telvaro.GameWorld", "countdownRunning", true, 20000));
        long time = (Long) phone.get("telvaro.GameWorld", "timeRemaining");
        Phone.sleep(500);
        assertTrue("the clock counts down", (Long) phone.get("telvaro.GameWorld", "timeRemaining") < time);
        assertEquals("HI 20000", MenuTest.text(phone, 63));
        assertEquals("[]", Phone.errors.toString());
    }
}
