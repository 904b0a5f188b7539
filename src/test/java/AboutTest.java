/*
 * Drives the About screen, the credits scroll and the more-games link through a generated boot
 * script. The script sets script variable STEP to 1, 2, 3 and 4 as it reaches each stage. start
 * writes the text table and the script, captures outgoing requests and starts the game with the
 * URL setting. The test then waits on STEP and on engine fields in that same order, pressing fire
 * to choose About and again to leave its text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** About screen, scrolling credits and the "more games" link (jobs.md §19, §20). */
public class AboutTest {
    /**
     * Script variable that marks progress: 1 once the About text is shown, 2 once the map is set
     * up, 3 once the scroll is over, 4 after the game resumes.
     */
    static final int STEP = 210;
    static final String URL = "http://127.0.0.1:9/more-games";

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.clean();
        GameHarness.write("t.bin", Ui.tbin(new String[] {"EN"}, new String[] {"English"},
                Ui.texts(3, "About", 95, "Version :0: :1:")));
        GameHarness.Script s = new GameHarness.Script().entry(0, "boot").label("boot");
        s.push(-1).setVar(79).push(5).setVar(31).fn(62, 0).fn(99);
        // About is chosen from a menu, as the player does (the menu loads the frame tiles text boxes use)
        s.fn(47, 0).fn(51, 0, 3, 0, 1).fn(55, -1).setVar(200);
        s.push(1).setVar(STEP).fn(33, 3, 0, 95);
        // the credits scroll paints over the map screen (state 6) only: a new game (83), then map 0
        Ui.writeMap();
        s.push(2).setVar(STEP).fn(83).push(6).setVar(31).fn(110, 0).fn(37);
        // Each pass yields a frame, and the loop is left only when its 0x20 jump is not taken; the
        // test allows 20 s for that.
        s.label("scroll").fn(100, 50).fn(39).jump(0x20, "scroll");
        s.push(3).setVar(STEP).fn(86).setVar(201).fn(85).fn(99);
        s.push(4).setVar(STEP).ret();
        GameHarness.write("scripts.bin", s.bytes());
        // Must run before start so the link's request lands in Ui.requests, whose first entry the
        // test compares with URL.
        Ui.listenForRequests();
        GameHarness.start("GET_MORE_GAMES_URL: " + URL);
    }

    @Test
    public void aboutCreditsAndMoreGames() throws Exception {
        assertTrue(GameHarness.waitFor(() -> (Integer) GameHarness.get("currentState") == 2, 10000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(() -> Ui.var(STEP) == 1 && (Integer) GameHarness.get("gameState") == 1, 10000));
        String about = new String((char[]) GameHarness.get("textBuffer"));
        assertTrue(about, about.startsWith("Version 1.0.0 www."));
        GameHarness.press(GameHarness.FIRE);

        assertTrue("the credits scroll", GameHarness.waitFor(() -> (Boolean) GameHarness.get("aboutShown"), 5000));
        assertEquals("the map has loaded: no loading bar left", -1, GameHarness.get("splashState"));
        int offset = (Integer) GameHarness.get("aboutScrollY");
        long start = System.currentTimeMillis();
        Thread.sleep(1500);
        int moved = offset - (Integer) GameHarness.get("aboutScrollY");
        // The 250 ms allows slack: a 1500 ms sleep needs at least (1500 - 250) / 30 = 41 pixels of
        // upward movement.
        assertTrue("upwards, a pixel per 30 ms: " + moved, moved >= (System.currentTimeMillis() - start - 250) / 30);
        assertTrue("until the text has passed", GameHarness.waitFor(() -> Ui.var(STEP) == 3, 20000));
        assertFalse((Boolean) GameHarness.get("aboutShown"));

        assertTrue("the link", GameHarness.waitFor(() -> Ui.requests.size() > 0, 5000));
        assertEquals(URL, Ui.requests.get(0));
        assertTrue("a more-games URL is set", Ui.var(201) != 0);
        assertEquals("settings saved first", 6, GameHarness.record("config").length);
        assertTrue("the game goes on in a new thread", GameHarness.waitFor(() -> Ui.var(STEP) == 4, 5000));
        assertTrue(((Thread) GameHarness.get("gameThread")).isAlive());
    }
}
