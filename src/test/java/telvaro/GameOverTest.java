/*
 * Each test drives the real MIDlet to game over through the Phone harness: loseLastLife starts a
 * game, plants a score in GameWorld.score, sets the player's score field to -1 and waits for node
 * 18. The tests then read the rank line from text buffer 55, the multi-tap name from
 * Engine.enteredName, the table from Engine.highScores and the saved bytes from record 2. Each
 * test makes its own phone, and end() stops it.
 */
package telvaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Game over: the rank of the finished score, name entry by multi-tap, and the saved table. */
public class GameOverTest {
    private Phone phone;

    @After
    public void end() {
        // phone stays null if loseLastLife fails before toMainMenu returns.
        if (phone != null) phone.stop();
    }

    /** Starts a game with {@code points} scored, then takes the player's last life. */
    private void loseLastLife(int points) {
        phone = MenuTest.toMainMenu(0, Phone.FIRE);
        PlayTest.newGame(phone);
        phone.set(phone.type("telvaro.GameWorld"), "score", points);
        phone.set(phone.get("telvaro.GameWorld", "player"), "score", -1);
        assertTrue("game over node 18", phone.waitFor("telvaro.NodeMap", "currentNode", 18, 10000));
        Phone.sleep(200); // the name-entry screen sets its soft-key lock when it is first painted
    }

    private int[] table() {
        return (int[]) phone.get("telvaro.Engine", "highScores");
    }

    @Test
    public void rankingScoreTakesANameThatIsInsertedSavedAndKeptAfterRestart() {
        loseLastLife(15000);
        int score = phone.getInt("telvaro.GameWorld", "score");
        // The default table is 20000, 18000, 16000, 14000, 12000, 10000, so 15000 beats 14000 and
        // takes place 4.
        assertEquals("Your rank: 4", MenuTest.text(phone, 55));
        phone.key('2').key('2').key('3').key('#').key('9');
        assertEquals("3 commits B, # commits D and adds a space; a fourth letter is refused", "BD ", phone.get("telvaro.Engine", "enteredName").toString());
        // The saved name BDJ shows that '*' dropped the trailing space and that the lone '5'
        // became J during the 1.7 s pause, before SOFT_L confirmed.
        phone.key('*').key('5');
        Phone.sleep(1700);
        phone.key(Phone.SOFT_L);
        assertTrue(phone.waitFor("telvaro.NodeMap", "currentNode", 3, 2000));
        // The score is inserted at index 3 and the last default, 10000, falls off, keeping six
        // entries.
        assertArrayEquals(new int[]{20000, 18000, 16000, score, 14000, 12000}, table());
        // restart keeps the in-memory record stores, so the scores screen (main menu row 2) shows
        // the table reloaded from record 2.
        phone.restart();
        StartTest.toMainMenu(phone, Phone.FIRE);
        MenuTest.choose(phone, 2);
        assertEquals("BDJ", ((Object[]) phone.get("telvaro.Engine", "highScoreNames"))[3].toString());
        assertEquals(score, table()[3]);
    }

    @Test
    public void scoreThatDoesNotRankTakesNoNameAndLeavesTheTable() {
        loseLastLife(0);
        // A score of 0 is below all six entries, so it ranks one past the end and no name is asked
        // for.
        assertEquals("Your rank: 7", MenuTest.text(phone, 55));
        byte[] saved = phone.record(2);
        phone.key(Phone.FIRE);
        assertTrue(phone.waitFor("telvaro.NodeMap", "currentNode", 3, 2000));
        assertArrayEquals(new int[]{20000, 18000, 16000, 14000, 12000, 10000}, table());
        // Byte-for-byte equality shows that record 2 was never rewritten.
        assertArrayEquals(saved, phone.record(2));
    }

    @Test
    public void blankNameCannotBeCommitted() {
        // 19000 ranks second; neither the empty name nor a name that is only the space from '#' is
        // committed, so the game stays on node 18.
        loseLastLife(19000);
        phone.key(Phone.SOFT_L).key(Phone.FIRE).key('#').key(Phone.SOFT_L).key(Phone.FIRE);
        assertEquals(" ", phone.get("telvaro.Engine", "enteredName").toString());
        assertEquals(18, phone.getInt("telvaro.NodeMap", "currentNode"));
    }
}
