/*
 * Drives a running game through the Phone harness, pressing keys and reading or writing game
 * fields and methods by name, to check a new game's start, driving, traffic and weapons, the
 * weapons van, the HUD and the pause menu. Each test starts from the main menu through
 * MenuTest.toMainMenu, and most then call newGame, which waits for Engine state 4 and a running
 * countdown before the test touches the player. The phone field holds the one running instance of
 * a test so that the After method can stop it. The waitFor loops poll, and often act, until a
 * condition holds or their time limit passes, and several tests end by expecting Phone.errors to
 * print as an empty list.
 */
package telvaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Play: new game, driving, traffic and weapons, scoring and HUD, pause. */
public class PlayTest {
    /**
     * Set by each test, and left null if a test fails before starting one, which end checks for.
     */
    private Phone phone;

    /**
     * Runs after every test, including one whose assertion failed, so that each test starts with a
     * fresh phone.
     */
    @After
    public void end() {
        if (phone != null) phone.stop();
    }

    /** Picks Play on the main menu and waits until the van has dropped the player and the clock runs. */
    static void newGame(Phone phone) {
        // Entry 0 of the main menu is Play; state 4 is the playing state, allowed 10 seconds to
        // load, and then the countdown has up to 20 more seconds to start.
        MenuTest.choose(phone, 0);
        assertTrue("play", phone.waitFor("telvaro.Engine", "state", 4, 10000));
        assertTrue("clock started", phone.waitFor("telvaro.GameWorld", "countdownRunning", true, 20000));
    }

    /**
     * Read anew on each call rather than cached, since the world's player field changes, for
     * example to null when a game is abandoned, as the pause-menu test checks.
     */
    private Object player() {
        return phone.get("telvaro.GameWorld", "player");
    }

    /**
     * Going through Number lets the same helper read int, short or byte fields alike.
     */
    private int of(Object target, String field) {
        return ((Number) phone.read(target, field)).intValue();
    }

    @Test
    public void newGameLoadsTheLevelWithATipThenPlays() {
        phone = MenuTest.toMainMenu(0, Phone.FIRE);
        MenuTest.choose(phone, 0);
        // State 5 is the level load; pickRandom must clear before the tip index is settled.
        assertTrue("level load", phone.waitFor("telvaro.Engine", "state", 5, 2000));
        assertTrue(phone.waitFor(() -> !(Boolean) phone.get("telvaro.Engine", "pickRandom"), 1000));
        // The tip index must lie in 0 to 8, and menu text 33 plus that index must start with Tip;
        // for example, index 2 reads text 35.
        int tip = phone.getInt("telvaro.Engine", "randomTextIndex");
        assertTrue(tip >= 0 && tip <= 8);
        assertTrue(MenuTest.text(phone, 33 + tip).startsWith("Tip"));
        assertTrue("play", phone.waitFor("telvaro.Engine", "state", 4, 10000));
        assertTrue(phone.waitFor("telvaro.GameWorld", "countdownRunning", true, 20000));
        // The clock is sampled, and half a second later it must be lower, which proves it counts
        // down.
        long time = (Long) phone.get("telvaro.GameWorld", "timeRemaining");
        Phone.sleep(500);
        assertTrue("the clock counts down", (Long) phone.get("telvaro.GameWorld", "timeRemaining") < time);
        // Text 63 is the best-score line, expected at its starting value.
        assertEquals("HI 20000", MenuTest.text(phone, 63));
        assertEquals("[]", Phone.errors.toString());
    }

    /** Live actors of a type (0 oil, 3 road vehicles, 10 bullets and missiles, 13 smoke), of one action unless it is -1. */
    private List<Object> live(int type, int action) {
        // activeCount, not the array length, bounds the scan; a null array ends the loop at once
        // with an empty list.
        Object[] actors = (Object[]) phone.get("telvaro.GameWorld", "actors");
        List<Object> found = new ArrayList<>();
        for (int i = 0; actors != null && i < phone.getInt("telvaro.GameWorld", "activeCount"); i++) {
            // An action of -1 matches any action, and actors that are no longer alive are skipped.
            if (actors[i] != null && of(actors[i], "type") == type && (action < 0 || of(actors[i], "action") == action)
                    && (Boolean) phone.read(actors[i], "alive")) found.add(actors[i]);
        }
        return found;
    }

    private int count(int type, int action) {
        return live(type, action).size();
    }

    /**
     * Calls the player's own equipWeapon with a weapon index (1 missiles, 2 oil, 3 smoke as the
     * test below uses them), with no pickup needed.
     */
    private void equip(int weapon) {
        phone.invoke(player(), "equipWeapon", weapon);
    }

    @Test
    public void drivingChangesSpeedSteersAndStreamsTheNextMapPiece() {
        phone = MenuTest.toMainMenu(0, Phone.FIRE);
        newGame(phone);
        int cameraY = phone.getInt("telvaro.GameWorld", "cameraY");
        // Holding up for 0.6 s must leave velY negative, so speeding up moves the car toward
        // smaller y.
        phone.hold(Phone.UP, 600);
        assertTrue("up speeds up", of(player(), "velY") < 0);
        int x = of(player(), "posX");
        phone.hold(Phone.LEFT, 300);
        assertTrue("left steers", of(player(), "posX") < x);
        // currentState changes when the next map piece loads, so its old value is kept to detect
        // that.
        int piece = phone.getInt("telvaro.GameWorld", "currentState");
        // Each poll holds up for 60 ms, unless the car is fast (velY below -2000) and its
        // whole-unit x, posX shifted right by 8, is past 36, in which case it steers left. For
        // example, posX 10240 is x 40, so a fast car there steers left. This keeps the car moving
        // for up to 40 seconds.
        assertTrue("the next map piece streams in", phone.waitFor(() -> {
            boolean fast = of(player(), "velY") < -2000;
            phone.hold(fast && (of(player(), "posX") >> 8) > 36 ? Phone.LEFT : Phone.UP, 60);
            return phone.getInt("telvaro.GameWorld", "currentState") != piece;
        }, 40000));
        // Streaming in a piece must also have moved the camera.
        assertTrue(phone.getInt("telvaro.GameWorld", "cameraY") != cameraY);
        // Down is held in half-second bursts until velY is exactly 0, because traffic can push the
        // car again between bursts.
        assertTrue("down slows to a stop (traffic may knock the car on)", phone.waitFor(() -> {
            phone.hold(Phone.DOWN, 500);
            return of(player(), "velY") == 0;
        }, 6000));
        assertEquals("[]", Phone.errors.toString());
    }

    @Test
    public void trafficSpawnsAndTheWeaponsFire() {
        phone = MenuTest.toMainMenu(0, Phone.FIRE);
        newGame(phone);
        // A short burst of speed, then up to 20 seconds for any type-3 road vehicle to appear.
        phone.hold(Phone.UP, 300);
        assertTrue("traffic and enemies", phone.waitFor(() -> count(3, -1) > 0, 20000));
        // FIRE must set inputLocked, and bullets of action 0 or 1 must appear within a second;
        // FIRE is pressed again further down before the other weapons are tried.
        phone.key(Phone.FIRE);
        assertTrue("machine gun on", (Boolean) phone.read(player(), "inputLocked"));
        assertTrue(phone.waitFor(() -> count(10, 0) + count(10, 1) > 0, 1000));
        Object enemy = live(3, -1).get(0);
        int score = phone.getInt("telvaro.GameWorld", "score");
        // On every poll the enemy is put 30 units (30 << 8 in fixed point) ahead of the player in
        // its line of fire, until the enemy's timer runs out and the score has risen.
        assertTrue("bullets wreck the car ahead and score", phone.waitFor(() -> {
            phone.set(enemy, "posX", phone.read(player(), "posX"));
            phone.set(enemy, "posY", of(player(), "posY") - (30 << 8));
            return of(enemy, "timer") <= 0 && phone.getInt("telvaro.GameWorld", "score") > score;
        }, 2000));
        phone.key(Phone.FIRE);
        // One left-soft-key press with weapon 1 must leave ammo at 2 and produce a type-10 actor
        // of action 2 within a second.
        equip(1);
        phone.key(Phone.SOFT_L);
        assertEquals("missile fired", 2, of(player(), "ammo"));
        assertTrue(phone.waitFor(() -> count(10, 2) > 0, 1000));
        // Oil is laid while the soft key is held: ammo must drop below 50, and type-0 actors must
        // appear.
        equip(2);
        phone.hold(Phone.SOFT_L, 300);
        assertTrue("oil", of(player(), "ammo") < 50 && count(0, -1) > 0);
        // With ammo forced to 1, the last drop must clear weaponMode to 0 and leave ammo at 0.
        phone.set(player(), "ammo", 1);
        phone.hold(Phone.SOFT_L, 300);
        assertEquals("the last oil ends the mode", 0, of(player(), "weaponMode"));
        assertEquals(0, of(player(), "ammo"));
        // Smoke: one press must leave ammo at 2 and produce a type-13 actor.
        equip(3);
        phone.key(Phone.SOFT_L);
        assertEquals("smoke", 2, of(player(), "ammo"));
        assertTrue(phone.waitFor(() -> count(13, -1) > 0, 1000));
        // With ammo set to 0, the test first waits out fireCooldown so that the next press reaches
        // the fire step, where having no smoke left must reset weaponMode to 0.
        phone.set(player(), "ammo", 0);
        assertTrue(phone.waitFor(() -> of(player(), "fireCooldown") <= 0, 3000));
        phone.key(Phone.SOFT_L);
        assertEquals("fire with no smoke left ends the mode", 0, of(player(), "weaponMode"));
        assertEquals("[]", Phone.errors.toString());
    }

    @Test
    public void weaponsVanHandsTheCarBackWithAWeaponAndTheClockRunsOn() {
        phone = MenuTest.toMainMenu(0, Phone.FIRE);
        newGame(phone);
        // Up only, on the right kerb where the delivery van leaves the car. The van cannot line up
        // with a car knocked on to the outer kerb column (x 144-159): the game is started again.
        // More than 7 spawns per event make a weapons van due at the next spawn roll, as RulesTest
        // does, so the wait does not hang on the dice.
        assertTrue("the weapons van loads the car", phone.waitFor(() -> {
            // Reset on every poll; for example, eventCount 3 gives spawnCount 24.
            phone.set(phone.type("telvaro.GameWorld"), "spawnCount", 8 * phone.getInt("telvaro.GameWorld", "eventCount"));
            // A car in columns 144 to 159 is abandoned through the pause menu (SOFT_R, then entry
            // 3) and a new game is started.
            int x = of(player(), "posX") >> 8;
            if (x >= 144 && x < 160) {
                phone.key(Phone.SOFT_R);
                MenuTest.choose(phone, 3);
                newGame(phone);
            } else {
                phone.hold(Phone.UP, 200);
            }
            return of(player(), "aiMode") == 1; // only the weapons van's load sets it
        }, 150000));
        // aiMode 4 with the car visible means the car is back on the road, and it must then hold a
        // weapon that has ammo.
        assertTrue("back on the road with a weapon", phone.waitFor(() -> of(player(), "aiMode") == 4
                && (Boolean) phone.read(player(), "visible") && of(player(), "weaponMode") > 0 && of(player(), "ammo") > 0, 5000));
        // If the clock had already reached 0, there is nothing left to count, so 0 passes at once.
        long time = (Long) phone.get("telvaro.GameWorld", "timeRemaining");
        assertTrue("the clock runs again unless it has run out",
                time == 0 || phone.waitFor(() -> (Long) phone.get("telvaro.GameWorld", "timeRemaining") < time, 1000));
    }

    @Test
    public void scoreBestScoreTimerAndWeaponBarShowOnTheHud() {
        phone = MenuTest.toMainMenu(0, Phone.FIRE);
        newGame(phone);
        // hold returns the phone, so up and then left run in order; afterwards the score must be
        // above 0, and scoreText must match it within a second.
        phone.hold(Phone.UP, 1000).hold(Phone.LEFT, 400);
        Phone.sleep(1000);
        int score = phone.getInt("telvaro.GameWorld", "score");
        assertTrue("climbing scores", score > 0);
        assertTrue(phone.waitFor(() -> phone.get("telvaro.GameWorld", "scoreText").toString()
                .equals(String.valueOf(phone.getInt("telvaro.GameWorld", "score"))), 1000));
        assertEquals("HI 20000", MenuTest.text(phone, 63));
        equip(1);
        // The lowest bit of the world's flags marks missiles in the weapon bar.
        assertTrue("missiles join the weapon bar", phone.waitFor(() -> (phone.getInt("telvaro.GameWorld", "flags") & 1) != 0, 1000));
        // Pausing holds the clock, so countdownText must read exactly timeRemaining.
        phone.key(Phone.SOFT_R);
        assertEquals("the held clock shows its time", String.valueOf(phone.get("telvaro.GameWorld", "timeRemaining")),
                String.valueOf(phone.get("telvaro.GameWorld", "countdownText")));
    }

    @Test
    public void pauseMenuContinuesOpensOptionsShowsTheSaveNoticeAndAbandonsTheGame() {
        phone = MenuTest.toMainMenu(0, Phone.FIRE);
        newGame(phone);
        // SOFT_R opens the pause menu at node 15, and the clock must not move there for half a
        // second.
        phone.key(Phone.SOFT_R);
        assertEquals("pause menu", 15, phone.getInt("telvaro.NodeMap", "currentNode"));
        long time = (Long) phone.get("telvaro.GameWorld", "timeRemaining");
        Phone.sleep(500);
        assertEquals("the clock is held", time, phone.get("telvaro.GameWorld", "timeRemaining"));
        // Entry 0 continues: state 4 returns, and the clock counts on below the held value.
        MenuTest.choose(phone, 0);
        assertTrue("continue", phone.waitFor("telvaro.Engine", "state", 4, 1000));
        assertTrue(phone.waitFor(() -> (Long) phone.get("telvaro.GameWorld", "timeRemaining") < time, 1000));
        phone.key(Phone.SOFT_R);
        // Entry 1 opens options at node 4; after two DOWN presses the cursor must still be at 0,
        // since the language row is skipped during a game.
        MenuTest.choose(phone, 1);
        assertEquals("options from the pause menu", 4, phone.getInt("telvaro.NodeMap", "currentNode"));
        phone.key(Phone.DOWN).key(Phone.DOWN);
        assertEquals("the language row is refused here and skipped", 0, phone.call("telvaro.NodeMap", "getCursor"));
        phone.key(Phone.SOFT_R);
        // Entry 2 shows the save notice in state 6, which must give way to node 15 again within 2
        // seconds.
        MenuTest.choose(phone, 2);
        assertTrue("save notice", phone.waitFor("telvaro.Engine", "state", 6, 1000));
        assertTrue("its white text alone on black", phone.waitFor(() -> {
            // The screen is read as 128 pixels per row. Inside the box of x 32 to 95 and y 56 to
            // 79, at least one pixel must be white 0xffffff, and every pixel outside it must be
            // black. For example, index 7200 is x 32, y 56, the box's top-left corner.
            int[] screen = phone.screen();
            boolean text = false;
            for (int i = 0; i < screen.length; i++) {
                boolean inText = i % 128 >= 32 && i % 128 < 96 && i / 128 >= 56 && i / 128 < 80;
                if (inText) text |= screen[i] == 0xffffff;
                else if (screen[i] != 0) return false;
            }
            return text;
        }, 500));
        assertTrue(phone.waitFor("telvaro.NodeMap", "currentNode", 15, 2000));
        // Entry 3 leaves for the main menu at node 3, and the world's player must then be null.
        MenuTest.choose(phone, 3);
        assertEquals("main menu", 3, phone.getInt("telvaro.NodeMap", "currentNode"));
        assertEquals("the game is abandoned", null, phone.get("telvaro.GameWorld", "player"));
    }
}
