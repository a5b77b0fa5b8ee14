package telvaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The rules play rests on, in a running game: tile collision types, points per state, lives. */
public class RulesTest {
    private Phone phone;

    @After
    public void end() {
        if (phone != null) phone.stop();
    }

    private void play() {
        phone = MenuTest.toMainMenu(0, Phone.FIRE);
        PlayTest.newGame(phone);
    }

    private Object player() {
        return phone.get("telvaro.GameWorld", "player");
    }

    private int lives() {
        return ((Number) phone.read(player(), "score")).intValue();
    }

    private int score() {
        return phone.getInt("telvaro.GameWorld", "score");
    }

    @Test
    public void tileTypesDecodeAndAWallAheadWrecksTheCar() {
        play();
        int row = (phone.getInt("telvaro.GameWorld", "mapHeight") - 1) * phone.getInt("telvaro.GameWorld", "mapWidth");
        assertEquals("left rumble strip", 8, phone.call("telvaro.GameWorld", "getTileType", row));
        assertEquals("road", -1, phone.call("telvaro.GameWorld", "getTileType", row + 2));
        assertEquals("right rumble strip", 11, phone.call("telvaro.GameWorld", "getTileType", row + 8));
        assertEquals("wall", 2, phone.call("telvaro.GameWorld", "getTileType", row + 12));
        assertEquals("off the map", -1, phone.call("telvaro.GameWorld", "getTileType", -1));
        int lives = lives();
        phone.hold(Phone.UP, 800);
        phone.set(player(), "posX", (12 * 16 + 8) << 8);
        assertTrue("wrecked", phone.waitFor(() -> !(Boolean) phone.read(player(), "visible"), 1000));
        assertEquals("free while the clock runs", lives, lives());
    }

    @Test
    public void statesScorePointsAndACivilianCrashFreezesTheScore() throws Exception {
        play();
        Object car = phone.type("telvaro.Vehicle").getDeclaredConstructor().newInstance();
        int[][] points = {{11, 700}, {12, 150}, {13, 500}, {17, 700}, {25, 300}, {26, 500}, {14, 0}, {0, 0}};
        for (int[] p : points) {
            phone.set(phone.type("telvaro.GameWorld"), "score", 0);
            phone.set(car, "state", p[0]);
            phone.invoke(car, "performAction");
            assertEquals("state " + p[0], p[1], score());
        }
        phone.set(car, "state", 22);
        phone.invoke(car, "performAction");
        assertEquals(true, phone.get("telvaro.GameWorld", "isCoolingDown"));
        phone.call("telvaro.GameWorld", "addScore", 500);
        assertEquals("frozen", 0, score());
        assertTrue("the freeze ends", phone.waitFor("telvaro.GameWorld", "isCoolingDown", false, 5000));
        phone.call("telvaro.GameWorld", "addScore", 500);
        phone.call("telvaro.GameWorld", "addScore", -1000);
        assertEquals("never below 0", 0, score());
    }

    @Test
    public void livesComeEveryTenThousandPointsOnceTheClockIsOutAndEachWreckCostsOne() {
        play();
        phone.set(phone.type("telvaro.GameWorld"), "timeRemaining", 0L);
        phone.set(player(), "score", 0);
        phone.set(phone.type("telvaro.GameWorld"), "score", 25000);
        assertTrue("one life per 10000, one per frame", phone.waitFor(() -> lives() == 2, 1000));
        Phone.sleep(300);
        assertEquals(2, lives());
        phone.set(player(), "timer", 0);
        assertTrue("a wreck costs a life", phone.waitFor(() -> lives() == 1, 1000));
        assertTrue(phone.waitFor(() -> ((Number) phone.read(player(), "aiMode")).intValue() == 4, 20000));
        phone.set(player(), "score", 0);
        phone.set(player(), "timer", 0);
        assertTrue("the last one ends the game", phone.waitFor("telvaro.NodeMap", "currentNode", 18, 10000));
    }
}
