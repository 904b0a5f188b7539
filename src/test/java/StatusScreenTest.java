/*
 * A script opens a menu, starts a new game with objects 0 to 3 as the party and one further
 * object, loads map 0 and starts thread 20, which adds one to var 110 on each pass. The test opens
 * the status screen with the right soft key and checks the rank order and the page captions. It
 * also checks that var 110 stops while the screen is open and moves again after FIRE closes it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The party status screen: right soft key on the map, four pages by attribute 10, the totals page, closed by a key. */
public class StatusScreenTest {
    @Test
    public void rightSoftKeyShowsThePartyByRankAndLeavesTheScriptsRunning() throws Exception {
        // a menu (for the frame tiles), new game (83: the party is persobjs.bin, objects 0-3), one more
        // object that is no member, counters 62/63, the letterbox opened (mode 3), map 0, and a counting thread
        GameHarness.Script s = new GameHarness.Script().entry(0, "boot").entry(20, "count");
        // Var 109 is only a sink for the results of calls.
        s.label("boot").fn(47, 0).fn(51, 0, 203, 0, 1).fn(55, -1).setVar(109);
        s.fn(83).fn(4, 19).setVar(109);
        s.push(7).setVar(62).push(3).setVar(63).fn(104, 3, 0, 1).push(6).setVar(31).fn(110, 0).fn(94, 20).setVar(109).ret();
        // Each pass adds one to var 110 and then runs fn 100 with 100 before looping.
        s.label("count").label("tick").op(0x3C, 110).fn(100, 100).jump(0x0C, "tick");
        GameHarness.clean();
        GameHarness.write("scripts.bin", s.bytes());
        // The fifth template describes the object that is not a member.
        GameHarness.write("objectTemplates.bin", BattleData.templates(BattleData.unit(200, 12, 40, 0, 300),
                BattleData.unit(201, 30, 50, 1, 400), BattleData.unit(202, 12, 60, 2, 500), BattleData.unit(204, 25, 70, 0, 600),
                BattleData.unit(205, 99, 10, 0, 0)));
        GameHarness.write("walkAnimations.bin", BattleData.walk());
        GameHarness.write("anims.bin", BattleData.sprites());
        GameHarness.write("stats.bin", BattleData.stats());
        BattleData.map(15, 16, 17, 18);
        GameHarness.write("t.bin", BattleData.texts(55, "Rank", 200, "Ann", 201, "Bob", 202, "Cid", 203, "Go", 204, "Dee",
                367, "Records"));
        GameHarness.start();
        assertTrue("the menu opens", GameHarness.waitFor(() -> (Integer) GameHarness.get("currentState") == 2, 10000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("the map state is reached", GameHarness.waitFor(() -> (Integer) GameHarness.get("currentState") == 6, 5000));
        assertTrue("the map is loaded and a script counts", GameHarness.waitFor(() -> GameHarness.var(110) > 5, 5000));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("the status screen opens", GameHarness.waitFor(() -> (Boolean) GameHarness.get("partyScreenOpen"), 3000));
        int frozen = GameHarness.var(110);
        // The second values given to BattleData.unit for objects 0 to 3 are 12, 30, 12 and 25;
        // sorted from high to low they give 1 (30), 3 (25), then 0 and 2 tied at 12 in index
        // order.
        assertArrayEquals("objects 0-3 by attribute 10, ties by index", new int[] {1, 3, 0, 2}, (int[]) GameHarness.get("partyOrder"));
        assertEquals("Bob", caption());
        GameHarness.press(GameHarness.LEFT);
        // From page 0, LEFT wraps to the last page, the totals page captioned by text 367.
        assertEquals("left wraps to the totals page", "Records", caption());
        GameHarness.press(GameHarness.RIGHT);
        // Totals wraps to page 0 (Bob), then page 1 holds object 3, named by text 204, "Dee".
        GameHarness.press(GameHarness.RIGHT);
        assertEquals("Dee", caption());
        int[] rgb = GameHarness.screen();
        assertTrue("the panel is drawn", BattleTest.contains(rgb, 0x506890));
        // Half a second gives the counting thread time to move var 110 if it were not held.
        Thread.sleep(500);
        assertEquals("the script threads are held", frozen, GameHarness.var(110));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("5 closes it", GameHarness.waitFor(() -> !(Boolean) GameHarness.get("partyScreenOpen"), 3000));
        // More than three further counts show the thread running again after the close.
        assertTrue("the threads run on", GameHarness.waitFor(() -> GameHarness.var(110) > frozen + 3, 3000));
        assertEquals(6, GameHarness.get("currentState"));
    }

    static String caption() throws Exception {
        return new String((char[]) GameHarness.get("captionChars"));
    }
}
