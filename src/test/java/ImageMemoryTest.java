/*
 * Checks that the four title-screen images are loaded while the title shows, let go once the
 * script switches to the map, and loaded again when the script brings the title back. Each of the
 * three script steps sets its own variable (140, 141, 142) that the test waits for before checking
 * the image fields.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 27: the title screen's images (opcode 40) are let go when the game starts on the map (opcode 83
 * drops title and bars, 109 the frame, which the title screen draws unchecked) and load again.
 */
public class ImageMemoryTest {
    static void loaded(boolean yes) throws Exception {
        for (String image : new String[] {"frameImage", "titleImage", "barTileTop", "barTileBottom"}) {
            if (yes) {
                assertNotNull(image, GameHarness.get(image));
            } else {
                assertNull(image, GameHarness.get(image));
            }
        }
    }

    @Test
    public void releasesAndReloadsTheTitleImages() throws Exception {
        GameHarness.clean();
        LevelData.write();
        GameHarness.Script s = new GameHarness.Script().entry(0, "boot").label("boot")
                .push(8).setVar(31).fn(40, 3).label("slide").fn(99).fn(41).jump(0x1F, "slide").push(1).setVar(140);
        // After FIRE, 83 and 109 run in the same step as the switch to map state 6, so the images
        // are checked just after var 141 is set.
        LevelData.awaitFire(s, "w1").fn(83).push(6).setVar(31).fn(110, 0).fn(109, 0x10).push(1).setVar(141);
        LevelData.awaitFire(s, "w2").push(8).setVar(31).fn(40, 3).push(1).setVar(142).ret();
        GameHarness.write("scripts.bin", s.bytes());
        GameHarness.start();
        assertTrue("the title slides in", GameHarness.waitFor(() -> GameHarness.get("scriptVars") != null && GameHarness.var(140) == 1, 10000));
        loaded(true);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(() -> GameHarness.var(141) == 1, 3000));
        loaded(false);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(() -> GameHarness.var(142) == 1, 3000));
        loaded(true);
    }
}
