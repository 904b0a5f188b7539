/*
 * Sets up a goblin-against-hero battle and twice holds the display's event thread to imitate an
 * interruption. The first hold comes during the battle intro and must open script 19's one-item
 * menu over state 7. Closing that menu returns to the battle, whose turn script hands every turn
 * to the hero. The second hold comes while 158 waits for the hero's pick; there the menu count and
 * the pick must stay unchanged until fire takes slot 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Interruptions in battle, caused as in PauseTest (the event thread is held for 1.5 s): during the
 * intro the in-game menu (script 19, here a one-item menu) opens, and the battle goes on once it is
 * closed; during the hero's target pick (158) no menu opens and the pick goes on.
 */
public class BattlePauseTest {
    /**
     * MENUS counts runs of script 19 (0 before the first hold, 1 after); PICK keeps 99 until 158
     * returns the picked slot.
     */
    static final int MENUS = 200, PICK = 107;

    /**
     * Queues a 1.5 s sleep on the event thread, then sleeps 1.6 s itself so the hold has ended
     * before the caller checks anything.
     */
    static void interrupt() throws Exception {
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
            }
        });
        Thread.sleep(1600);
    }

    @Test
    public void anInterruptionOpensTheInGameMenuButNotDuringAPick() throws Exception {
        GameHarness.Script s = new GameHarness.Script().entry(0, "boot").entry(7, "turn").entry(6, "hero").entry(19, "menu");
        s.label("boot").fn(47, 0).fn(51, 0, 203, 0, 1).fn(55, -1).setVar(109).fn(104, 3, 0, 1);
        // Template 15 (Goblin) joins first and template 16 (hero) second, so the goblin is slot 0
        // and the hero slot 1.
        s.fn(4, 15).push(1).fn(145).setVar(109).fn(4, 16).push(1).fn(145).setVar(109);
        s.push(1).setVar(41).push(1).setVar(42).push(2).setVar(43).push(1).setVar(44).push(1).setVar(45);
        s.fn(146, 2, 1).fn(147, 0, 0, 0).setVar(109).push(99).setVar(PICK).push(7).setVar(31).ret();
        s.label("turn").push(1).setVar(34).push(0).setVar(32).ret();
        // The phase is parked at -1 before 158 so the pick's own battle ticks do not start script
        // 6 again.
        s.label("hero").push(-1).setVar(32).fn(144, 1).push(1).fn(158).setVar(PICK).ret();
        s.label("menu").op(0x3C, MENUS).fn(47, 0).fn(51, 0, 204, 0, 1).fn(55, -1).setVar(109).ret();
        GameHarness.clean();
        GameHarness.write("scripts.bin", s.bytes());
        GameHarness.write("objectTemplates.bin", BattleData.templates(BattleData.unit(201, 20, 50, 0, 0),
                BattleData.unit(200, 10, 50, 0, 300)));
        GameHarness.write("walkAnimations.bin", BattleData.walk());
        GameHarness.write("anims.bin", BattleData.sprites());
        GameHarness.write("stats.bin", BattleData.stats());
        GameHarness.write("b.bin", BattleData.backdrops());
        GameHarness.write("t.bin", BattleData.texts(200, "Hero::FF00FF", 201, "Goblin", 203, "Fight", 204, "Go on"));
        GameHarness.start();
        assertTrue("the menu opens", GameHarness.waitFor(() -> (Integer) GameHarness.get("currentState") == 2, 10000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("the battle is set up", GameHarness.waitFor(() -> (Integer) GameHarness.get("currentState") == 7, 5000));
        Thread.sleep(300);
        assertEquals("no menu before", 0, GameHarness.var(MENUS));

        interrupt();
        assertTrue("the in-game menu opens over the battle", GameHarness.waitFor(() -> GameHarness.var(MENUS) == 1
                && (Integer) GameHarness.get("currentState") == 2 && (Integer) GameHarness.get("coveredState") == 7, 3000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("closed, the battle is back", GameHarness.waitFor(() -> (Integer) GameHarness.get("currentState") == 7, 3000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("and goes on to the hero's pick", GameHarness.waitFor(() -> (Boolean) GameHarness.get("menuActive")
                && GameHarness.var(37) == 0, 8000));

        interrupt();
        // Gives any menu the hold may have requested time to open.
        Thread.sleep(500);
        assertEquals("no menu during the pick", 1, GameHarness.var(MENUS));
        assertEquals("the pick is still open", 99, GameHarness.var(PICK));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("and takes the enemy", GameHarness.waitFor(() -> GameHarness.var(PICK) == 0, 3000));
        Thread.sleep(500);
        // A further wait after the pick shows that the hold was not saved up to open the menu
        // later.
        assertEquals("the pause left no menu request behind", 1, GameHarness.var(MENUS));
    }
}
