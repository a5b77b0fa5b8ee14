/*
 * Checks the rules of play by calling world and vehicle methods directly through the Phone harness
 * and setting their fields. It covers tile types and a wall ahead, spawns and the van when
 * autoPlay is off or the actor pool is full, sprite sheets with more than 128 regions drawn
 * mirrored, points per vehicle state with the score freeze, and lives. Most tests reach play
 * through PlayTest.newGame; two stop the phone so that only the test's own calls move or draw the
 * world.
 */
package telvaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Array;

import org.junit.After;
import org.junit.Test;

/** The rules play rests on, in a running game: tile collision types, points per state, lives. */
public class RulesTest {
    private Phone phone;

    /**
     * Stops the phone after every test so that the next test starts fresh.
     */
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

    /**
     * The player vehicle's own score field serves as its life count, separate from the world's
     * score.
     */
    private int lives() {
        return ((Number) phone.read(player(), "score")).intValue();
    }

    private int score() {
        return phone.getInt("telvaro.GameWorld", "score");
    }

    @Test
    public void tileTypesDecodeAndAWallAheadWrecksTheCar() throws Exception {
        play();
        // Index of the first tile in the map's bottom row; for example, width 12 and height 40
        // give 39 * 12 = 468.
        int row = (phone.getInt("telvaro.GameWorld", "mapHeight") - 1) * phone.getInt("telvaro.GameWorld", "mapWidth");
        // Columns 0, 2, 8 and 12 of that row must decode to 8, -1, 11 and 2, and index -1, which
        // lies off the map, to -1.
        assertEquals("left rumble strip", 8, phone.call("telvaro.GameWorld", "getTileType", row));
        assertEquals("road", -1, phone.call("telvaro.GameWorld", "getTileType", row + 2));
        assertEquals("right rumble strip", 11, phone.call("telvaro.GameWorld", "getTileType", row + 8));
        assertEquals("wall", 2, phone.call("telvaro.GameWorld", "getTileType", row + 12));
        assertEquals("off the map", -1, phone.call("telvaro.GameWorld", "getTileType", -1));
        // A bare vehicle with an 8 by 8 box, centred on column 11 of the bottom row in 8.8 fixed
        // point: (11 * 16 + 8) << 8 is 184 units, or 47104. With only velX 2048 set,
        // checkCollisionAhead looks sideways into column 12 and must report the wall.
        Object probe = phone.type("telvaro.Vehicle").getDeclaredConstructor().newInstance();
        phone.set(probe, "bounds", new int[] {-4, -4, 4, 4});
        phone.set(probe, "posX", (11 * 16 + 8) << 8);
        phone.set(probe, "posY", (phone.getInt("telvaro.GameWorld", "mapHeight") * 16 - 8) << 8);
        phone.set(probe, "velX", 2048);
        assertEquals("moving sideways only, the wall is seen", 2, phone.invoke(probe, "checkCollisionAhead"));
        // After the car speeds up it is moved onto column 12; it must vanish within a second, and
        // its lives must not change while the clock runs.
        int lives = lives();
        phone.hold(Phone.UP, 800);
        phone.set(player(), "posX", (12 * 16 + 8) << 8);
        assertTrue("wrecked", phone.waitFor(() -> !(Boolean) phone.read(player(), "visible"), 1000));
        assertEquals("free while the clock runs", lives, lives());
    }

    @Test
    public void withoutAutoPlayOrAFreeSlotSpawnsFailQuietlyAndTheVanStillHandsTheCarBack() {
        play();
        phone.key(Phone.SOFT_R);
        phone.stop(); // the pause menu is up: from here only the test moves the world
        Class<?> world = phone.type("telvaro.GameWorld");
        Object car = player();
        // With autoPlay off, tick 79, and spawnCount 8 against eventCount 1, one updateWorld must
        // count a weapons van event, raising eventCount to 2.
        phone.set(world, "autoPlay", false);
        phone.set(car, "velY", -1024);
        phone.set(phone.type("telvaro.Engine"), "tick", 79);
        phone.set(world, "spawnCount", 8);
        phone.set(world, "eventCount", 1);
        phone.call("telvaro.GameWorld", "updateWorld");
        assertEquals("a weapons van was due", 2, phone.getInt("telvaro.GameWorld", "eventCount"));
        // A pending spawn that cannot happen must still be cleared.
        phone.set(world, "pendingSpawn", true);
        phone.call("telvaro.GameWorld", "updateWorld");
        assertEquals(false, phone.get("telvaro.GameWorld", "pendingSpawn"));
        phone.set(car, "type", 4); // bonus mode before normal mode has set the spawn interval
        // spawnInterval 0 with tick 0 must let updateWorld run through without throwing.
        phone.set(world, "spawnInterval", 0);
        phone.set(phone.type("telvaro.Engine"), "tick", 0);
        phone.call("telvaro.GameWorld", "updateWorld");
        phone.set(car, "type", 1);

        Object van = phone.invoke(car, "spawn", 7, 3, 0); // no crate without autoPlay
        phone.set(van, "aiMode", 1);
        phone.invoke(van, "updateBehavior");
        // Centre of the column of segmentStart in 8.8 fixed point; for example, column 9 gives (9
        // * 16 + 8) << 8 = 152 units, or 38912.
        int goalX = ((phone.getInt("telvaro.Vehicle", "segmentStart") % phone.getInt("telvaro.GameWorld", "mapWidth") << 4) + 8) << 8;
        phone.set(van, "posX", goalX + 2560); // one 2048 step right of the column it aims at
        // Set back to 1 so that this step starts from the same mode as the first one.
        phone.set(van, "aiMode", 1);
        phone.invoke(van, "updateBehavior");
        assertEquals("the van stops at a column on its left", 2, phone.read(van, "aiMode"));
        // Mode 7 with a finished animation must hand the car back, setting its aiMode to 4.
        phone.set(van, "aiMode", 7);
        phone.set(van, "animFinished", true);
        phone.invoke(van, "updateBehavior");
        assertEquals("the car is back on the road", 4, phone.read(car, "aiMode"));

        Object follower = phone.invoke(car, "spawn", 14, 0, 0);
        Object chaser = phone.invoke(car, "spawn", 3, 9, 0);
        // Raising actorCount to 50 leaves no free slot, so any shot the two new vehicles try
        // cannot be made.
        phone.set(world, "actorCount", 50); // no free slot for their shots
        // Put 30 units ahead of the car with age 0, the follower must still count one shot.
        phone.set(follower, "aiMode", 2);
        phone.set(follower, "posX", phone.read(car, "posX"));
        phone.set(follower, "posY", (Integer) phone.read(car, "posY") - (30 << 8));
        phone.set(follower, "age", 0);
        phone.invoke(follower, "updateBehavior");
        assertEquals("the follower fired into a full pool", 1, phone.read(follower, "shotCount"));
        // The chaser, 20 units to the right of the car with a pending shot and a finished
        // animation, must clear pendingSpawn even with the pool full.
        phone.set(chaser, "action", 9);
        phone.set(chaser, "aiMode", 2);
        phone.set(chaser, "posX", (Integer) phone.read(car, "posX") + (20 << 8));
        phone.set(chaser, "age", 1);
        phone.set(chaser, "pendingSpawn", true);
        phone.set(chaser, "animFinished", true);
        phone.invoke(chaser, "updateBehavior");
        assertEquals("the chaser fired into a full pool", false, phone.read(chaser, "pendingSpawn"));
    }

    @Test
    public void spriteSheetsOfMoreThan128PartsMeasureAndDrawMirrored() throws Exception {
        phone = MenuTest.toMainMenu(0, Phone.FIRE);
        phone.stop(); // from here only the test draws
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0); // image 0
        out.writeShort(129); // regions as bytes (x, y, width, height): the last one is 3 wide
        out.writeByte(0);
        for (int i = 0; i < 129; i++) out.write(new byte[] {0, 0, (byte) (i == 128 ? 3 : 1), 1});
        out.writeShort(129); // sprites, each one part drawing its own region
        for (int i = 0; i < 129; i++) out.write(new byte[] {0, 0, 1, (byte) i, 0, 0, 0});
        out.writeShort(1); // one sequence: sprite 128 for one tick
        out.write(new byte[] {4, 1, (byte) 128, 1, 0});
        Object sheet = phone.type("telvaro.SpriteAnimation").getDeclaredConstructor().newInstance();
        // Region 128 is stored as byte 0x80, so only an unsigned read reaches it; getMaxWidth of
        // sequence 0 must be 3, that region's width.
        phone.invoke(sheet, "load", new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(3, phone.invoke(sheet, "getMaxWidth", 0));
        // An 8 by 8 red image becomes image 0 of the world, and a 16 by 1 image's graphics becomes
        // the current target, so advance draws into a single row.
        Class<?> image = phone.type("javax.microedition.lcdui.Image");
        Object art = phone.call(image.getName(), "createImage", 8, 8);
        Object graphics = phone.invoke(art, "getGraphics");
        phone.invoke(graphics, "setColor", 0xff0000);
        phone.invoke(graphics, "fillRect", 0, 0, 8, 8);
        Object images = Array.newInstance(image, 1);
        Array.set(images, 0, art);
        phone.set(phone.type("telvaro.GameWorld"), "images", images);
        Object screen = phone.call(image.getName(), "createImage", 16, 1);
        phone.set(phone.type("telvaro.Engine"), "currentGraphics", phone.invoke(screen, "getGraphics"));
        phone.invoke(sheet, "advance", 0, 8, 0, 0, true, false, true); // mirrored: 3 px left of x 8
        int[] row = new int[16];
        phone.invoke(screen, "getRGB", row, 0, 16, 0, 0, 16, 1);
        // A 3-wide region mirrored at x 8 must fill x 5 to 7 with red, and the rest of the row
        // must stay white, the colour a new mutable image starts with.
        for (int x = 0; x < 16; x++) assertEquals("x " + x, x >= 5 && x < 8 ? 0xff0000 : 0xffffff, row[x] & 0xffffff);
    }

    @Test
    public void statesScorePointsAndACivilianCrashFreezesTheScore() throws Exception {
        play();
        Object car = phone.type("telvaro.Vehicle").getDeclaredConstructor().newInstance();
        int[][] points = {{11, 700}, {12, 150}, {13, 500}, {17, 700}, {25, 300}, {26, 500}, {14, 0}, {0, 0}};
        // The world score is reset to 0 before each performAction, so the score afterwards is that
        // state's points; states 14 and 0 give none.
        for (int[] p : points) {
            phone.set(phone.type("telvaro.GameWorld"), "score", 0);
            phone.set(car, "state", p[0]);
            phone.invoke(car, "performAction");
            assertEquals("state " + p[0], p[1], score());
        }
        // State 22 starts the freeze, and while isCoolingDown is true an addScore of 500 must
        // leave the score at 0.
        phone.set(car, "state", 22);
        phone.invoke(car, "performAction");
        assertEquals(true, phone.get("telvaro.GameWorld", "isCoolingDown"));
        phone.call("telvaro.GameWorld", "addScore", 500);
        assertEquals("frozen", 0, score());
        assertTrue("the freeze ends", phone.waitFor("telvaro.GameWorld", "isCoolingDown", false, 5000));
        // Once the freeze has ended, adding 500 and then -1000 must stop at 0 rather than reach
        // -500.
        phone.call("telvaro.GameWorld", "addScore", 500);
        phone.call("telvaro.GameWorld", "addScore", -1000);
        assertEquals("never below 0", 0, score());
    }

    @Test
    public void livesComeEveryTenThousandPointsOnceTheClockIsOutAndEachWreckCostsOne() {
        play();
        // With the clock at 0, lives set to 0 and the world score at 25000, lives must rise to 2,
        // one per full 10000, and still be 2 after 300 ms.
        phone.set(phone.type("telvaro.GameWorld"), "timeRemaining", 0L);
        phone.set(player(), "score", 0);
        phone.set(phone.type("telvaro.GameWorld"), "score", 25000);
        assertTrue("one life per 10000, one per frame", phone.waitFor(() -> lives() == 2, 1000));
        Phone.sleep(300);
        assertEquals(2, lives());
        // A timer of 0 wrecks the player and costs a life; the car must be back on the road before
        // the second wreck, which leaves no lives and must reach node 18.
        phone.set(player(), "timer", 0);
        assertTrue("a wreck costs a life", phone.waitFor(() -> lives() == 1, 1000));
        assertTrue(phone.waitFor(() -> ((Number) phone.read(player(), "aiMode")).intValue() == 4, 20000));
        phone.set(player(), "score", 0);
        phone.set(player(), "timer", 0);
        assertTrue("the last one ends the game", phone.waitFor("telvaro.NodeMap", "currentNode", 18, 10000));
    }
}
