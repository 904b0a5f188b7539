/*
 * Shows a map with music, then blocks the event thread for 1.5 s and checks how the engine
 * recovers. Boot enters map 0 and polls keys until fire. Fire starts a 4 s transition and sets var
 * 201, and once the transition ends var 203 gets how long it ran. Entry 7 stores in var 204 how
 * far var 29 moved across a 1000 ms sleep. Entry 19, the in-game menu, sets var 200. The test
 * expects that menu to open exactly once after the stall, and the music to restart on a new
 * Player. It also expects the transition's timing to include the stall, while the sleep's count
 * does not.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * An interruption on the map: the game thread is held for 1.5 s (the event thread runs a long task,
 * so the game's repaint waits), and the engine notices the long frame on its own.
 */
public class PauseTest {
    @Test
    public void resumeAfterAnInterruption() throws Exception {
        GameHarness.clean();
        // Small resource files, with music taken from SoundTest.midi(), enough for the map to load
        // and play.
        GameHarness.write("m.bin", GameHarness.chunks(SoundTest.midi()));
        GameHarness.write("persobjs.bin", new byte[2]);
        GameHarness.write("objects.bin", new byte[2]);
        GameHarness.write("shapes.bin", new byte[] {0, 1, 0, 0});
        GameHarness.write("maps.bin", GameHarness.chunks(new byte[] {0, 1, 0, 1, 0, 0, 0, 0, 0}));
        GameHarness.write("tiles.bin", GameHarness.chunks(new byte[] {1}));
        GameHarness.write("plte.bin", GameHarness.chunks(new byte[7]));
        // The "keys" loop runs until fn(1) answers 9 (fire), yielding a frame with fn(99) on each
        // pass.
        GameHarness.Script s = new GameHarness.Script().entry(0, "boot").entry(7, "sleeper").entry(19, "menu")
                .label("boot").fn(99).push(1).setFlag(2).push(1).setFlag(3).fn(74, 0).fn(72, 17)
                .fn(83).push(6).setVar(31).fn(110, 0)                                   // new game, map 0
                .label("keys").fn(1).push(9).jump(0x2D, "fire").fn(99).jump(0x0C, "keys")
                .label("fire").fn(104, 2, 0, 0).fn(94, 7).push(1).setVar(201).fn(22)      // a 4 s transition
                .label("fading").fn(108).jump(0x20, "faded").fn(99).jump(0x0C, "fading")
                .label("faded").fn(23).setVar(203).ret()                                 // how long it ran
                .label("sleeper").getVar(29).setVar(205).fn(100, 1000).getVar(29).getVar(205).op(0x01).setVar(204).ret()
                .label("menu").op(0x3C, 200).ret();
        GameHarness.write("scripts.bin", s.bytes());
        GameHarness.start();
        assertTrue("the map is shown", GameHarness.waitFor(() -> (Integer) GameHarness.get("currentState") == 6
                && GameHarness.get("musicPlayer") != null, 10000));
        // Waits past the map's first frames before checking that the time spent loading did not
        // open the menu.
        Thread.sleep(300);
        assertEquals("slow loading is not taken for a pause", 0, GameHarness.var(200));
        // The first Player is kept so the test can later check it was closed and replaced.
        Player music = (Player) GameHarness.get("musicPlayer");

        MainMidlet.canvas.keyPressed(GameHarness.FIRE);
        // Var 201 is set only after the transition starts, so the stall below falls inside it.
        assertTrue(GameHarness.waitFor(() -> GameHarness.var(201) == 1, 2000));
        MainMidlet.canvas.keyReleased(GameHarness.FIRE);
        // callSerially runs on the event thread, so the game's repaint cannot run during this
        // sleep and the game thread is held.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
            }
        });
        assertTrue("the in-game menu (script 19) opens", GameHarness.waitFor(() -> GameHarness.var(200) == 1, 4000));
        assertTrue("the music restarts", GameHarness.waitFor(() -> GameHarness.get("musicPlayer") != null
                && GameHarness.get("musicPlayer") != music, 3000));
        // The new Player is playing, and the one from before the stall is closed.
        assertEquals(Player.STARTED, ((Player) GameHarness.get("musicPlayer")).getState());
        assertEquals(Player.CLOSED, music.getState());
        assertTrue(GameHarness.waitFor(() -> GameHarness.var(203) != 0 && GameHarness.var(204) != 0, 6000));
        // The 4 s transition measured at least 4800, so its clock kept running through the 1.5 s
        // stall.
        assertTrue("the transition's clock moved past the pause: " + GameHarness.var(203), GameHarness.var(203) >= 4800);
        // Var 204 is the change in var 29 over the 1 s sleep, and it has to reach 15.
        assertTrue("a 1 s sleep counts only frames played: " + GameHarness.var(204), GameHarness.var(204) >= 15);
        // Waits a while longer to make sure the stall did not open the menu a second time.
        Thread.sleep(500);
        assertEquals("the menu opened once", 1, GameHarness.var(200));
    }
}
