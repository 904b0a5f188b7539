/*
 * Drives the title menu, the in-game menu and restart/quit from one scripted boot that a single
 * @BeforeClass starts. The title menu leads to map 0, and var 210 is then set to 1. Entry 19 opens
 * a three-item menu and keeps var 211 at 19 while it is open, setting it back to 0 afterwards.
 * Choosing Restart calls fn(91), which leads to entry 18; Quit calls fn(84). Entry 18 marks var
 * 213 and goes back to the title. The test steps through resume, restart and quit in order, and
 * each pause() waits for the map first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The in-game menu on the left soft key (script 19, jobs.md §24), restart through script 18 and quit (§21). */
public class QuitRestartTest {
    /**
     * Vars the script sets: on the map, menu open, item chosen, restarted.
     */
    static final int MAP = 210, MENU = 211, CHOICE = 212, RESTARTED = 213;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.clean();
        Ui.writeMap();
        GameHarness.write("t.bin", Ui.tbin(new String[] {"EN"}, new String[] {"English"},
                Ui.texts(1, "Start", 2, "Resume", 3, "Restart", 4, "Quit")));
        GameHarness.Script s = new GameHarness.Script().entry(0, "boot").entry(18, "restart").entry(19, "pause");
        s.label("boot").push(-1).setVar(79).push(5).setVar(31).fn(62, 0).fn(99);
        // A single title item, id 0, text 1 ("Start"); the answer goes to var 200.
        s.label("title").fn(47, 0).fn(51, 0, 1, 0, 1).fn(55, -1).setVar(200);
        // The test expects fn(86) to answer 0 in var 201, given a descriptor without
        // GET_MORE_GAMES_URL.
        s.fn(86).setVar(201).fn(83).push(6).setVar(31).fn(110, 0).push(1).setVar(MAP);
        // Idles in 50 ms sleeps so the map script stays running.
        s.label("play").fn(100, 50).jump(0x0C, "play");
        s.label("pause").push(19).setVar(MENU).fn(47, 6).fn(51, 0, 2, 0, 1).fn(51, 1, 3, 0, 0).fn(51, 2, 4, 0, 0);
        // Cancel answers 0, the same as Resume, and MENU is cleared only after a choice is made,
        // so MENU 0 means the menu has closed.
        s.fn(55, 0).setVar(CHOICE).push(0).setVar(MENU);
        s.getVar(CHOICE).push(1).jump(0x2D, "reset").getVar(CHOICE).push(2).jump(0x2D, "quit").ret();
        s.label("reset").fn(91).ret();
        s.label("quit").fn(84).ret();
        // Resets vars 79 and 31 the way boot does before returning to the title.
        s.label("restart").push(18).setVar(RESTARTED).push(-1).setVar(79).push(5).setVar(31).jump(0x0C, "title");
        GameHarness.write("scripts.bin", s.bytes());
        GameHarness.start();
    }

    static void await(String what, int var, int value, int state) throws Exception {
        // The menuActive check applies only when waiting for state 2.
        assertTrue(what, GameHarness.waitFor(() -> Ui.var(var) == value && (Integer) GameHarness.get("currentState") == state
                && (state != 2 || (Boolean) GameHarness.get("menuActive")), 10000));
    }

    static void pause() throws Exception {
        await("on the map", MAP, 1, 6);
        GameHarness.press(GameHarness.SOFT_LEFT);
        await("the left soft key opens the in-game menu (script 19)", MENU, 19, 2);
        // coveredState shows the menu was opened over the map, state 6.
        assertEquals("over the map", 6, GameHarness.get("coveredState"));
    }

    @Test
    public void inGameMenuResumesRestartsAndQuits() throws Exception {
        await("title menu", 200, 0, 2);
        GameHarness.press(GameHarness.FIRE);
        pause();
        assertEquals("no GET_MORE_GAMES_URL in this descriptor", 0, Ui.var(201));
        GameHarness.press(GameHarness.FIRE);
        await("Resume closes it", MENU, 0, 6);
        assertEquals(0, Ui.var(CHOICE));
        GameHarness.frames(GameCanvas.class, 300);
        assertEquals("the map script goes on", 1, Ui.var(MAP));

        pause();
        // Down moves from Resume to Restart, item 1.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        await("Restart runs script 18 on fresh boards", RESTARTED, 18, 2);
        // MAP reads 0 after the restart, unlike before.
        assertEquals("the map flag went with the old boards", 0, Ui.var(MAP));
        assertEquals("config saved on the way", 6, GameHarness.record("config").length);

        // Picks Start on the title again, so pause() finds the player back on the map.
        GameHarness.press(GameHarness.FIRE);
        // Kept so the test can see the MIDlet's context go away after quitting.
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        pause();
        // Up from Resume, the first item, wraps to Quit, the last.
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("Quit destroys the MIDlet", GameHarness.waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null, 5000));
        // No game thread is left after quitting.
        assertNull(GameHarness.get("gameThread"));
    }
}
