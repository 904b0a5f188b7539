/*
 * Runs a boot script that times its own sleeps and waits and stores the results in script vars 200
 * to 207, then checks each var against a time window. The script is written to scripts.bin before
 * the game starts, and the checks run only after var 208 becomes 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sleeps, animated waits, the stopwatch and wall-clock deadlines, from the start. */
public class TimersTest {
    @Test
    public void waitsAndDeadlines() throws Exception {
        GameHarness.clean();
        GameHarness.Script s = new GameHarness.Script().entry(0, "boot")
                .label("boot").fn(99)
                .fn(22).fn(100, 300).fn(23).setVar(200)                     // sleep 300 ms, timed by the stopwatch
                .fn(22).fn(20, 250, 1).setVar(201).fn(23).setVar(202)       // animated wait of 250 ms
                .push(1).setFlag(8).fn(20, 2000, 1).setVar(203).push(0).setFlag(8) // fast mode cuts a long wait
                .fn(24, 2).getVar(67).getVar(68).fn(25).setVar(204).getVar(67).getVar(68).fn(26).setVar(205)
                .fn(100, 2100).getVar(67).getVar(68).fn(25).setVar(206).getVar(67).getVar(68).fn(26).setVar(207)
                .push(1).setVar(208).ret();
        GameHarness.write("scripts.bin", s.bytes());
        GameHarness.start();
        // Waits up to 10 s for state 999 before waiting for the script's final marker.
        assertTrue(GameHarness.waitFor(() -> (Integer) GameHarness.get("currentState") == 999, 10000));
        assertTrue("the script ends", GameHarness.waitFor(() -> GameHarness.var(208) == 1, 10000));
        // The window from 250 to 449 ms allows about a frame either side of 300.
        assertTrue("a 300 ms sleep lasts 300 ms, give or take a frame: " + GameHarness.var(200),
                GameHarness.var(200) >= 250 && GameHarness.var(200) < 450);
        assertTrue("an animated wait of 250 ms: " + GameHarness.var(201), GameHarness.var(201) >= 250 && GameHarness.var(201) < 400);
        // Var 201 holds the wait's returned time and var 202 the stopwatch reading, so they must
        // agree within 30 ms.
        assertTrue("it returns the time it took", Math.abs(GameHarness.var(202) - GameHarness.var(201)) < 30);
        assertTrue("fast mode (flag 8) ends a 2 s wait at once: " + GameHarness.var(203), GameHarness.var(203) < 200);
        assertEquals("a deadline 2 s ahead has not passed", 0, GameHarness.var(204));
        assertEquals("and lies 2 s in the future", -2, GameHarness.var(205));
        assertEquals("2.1 s later it has passed", -1, GameHarness.var(206));
        // For var 207, the second reading 2.1 s on, only the range 0 to 1 is checked.
        assertTrue(GameHarness.var(207) >= 0 && GameHarness.var(207) <= 1);
    }
}
