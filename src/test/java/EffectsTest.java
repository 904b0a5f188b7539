/*
 * Runs one script over the test map, step by step: each step waits for FIRE, starts a fade,
 * letterbox, zoom-out, shake or object zoom, and sets its own script variable once done. The test
 * presses FIRE, waits for that variable, then checks pixels read back from the emulator's display,
 * comparing colours with the alpha byte masked off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Job 13: over map 0 a script fades, letterboxes, zooms out, shakes and zooms an object; FIRE steps on. */
public class EffectsTest {
    static final int MAP = 0x3366CC, BAR = 0x202020;

    /**
     * The screen array is row-major at the game's screenWidth, so (x, y) sits at y * width + x.
     */
    static int at(int[] screen, int x, int y) throws Exception {
        return screen[y * (Integer) GameHarness.get("screenWidth") + x] & 0xFFFFFF;
    }

    static int count(int[] screen, int rgb) {
        int n = 0;
        for (int p : screen) {
            n += (p & 0xFFFFFF) == rgb ? 1 : 0;
        }
        return n;
    }

    /**
     * One script step: FIRE releases the next awaitFire, the step's variable turning non-zero
     * marks it done, and 300 ms of frames let the screen catch up before it is read.
     */
    static void next(int var) throws Exception {
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(() -> GameHarness.var(var) != 0, 6000));
        GameHarness.frames(GameCanvas.class, 300);
    }

    @Test
    public void fadeLetterboxZoomOutShakeAndObjectZoom() throws Exception {
        GameHarness.clean();
        LevelData.write();
        // Var 129 = 1 marks the end of boot, which the test waits for before it reads the screen.
        GameHarness.Script s = LevelData.boot(new GameHarness.Script()).push(1).setVar(129);
        LevelData.awaitFire(s, "w0").fn(104, 2, 1, 1).fn(108).setVar(130);
        // var 131 = the old dim answer (0, not dimmed) + 1, so it reads 1 once the bars are dimmed
        LevelData.awaitFire(s, "w1").fn(104, 3, 0, 1).fn(105, 1).push(1).op(0x00).setVar(131);
        // The loop yields a frame, then calls 108 and jumps back while it answers non-zero, so var
        // 132 is set only once the zoom-out has ended.
        LevelData.awaitFire(s, "w2").fn(105, 0).setVar(199).fn(104, 4, 0, 1)
                .label("z").fn(99).fn(108).jump(0x1F, "z").push(1).setVar(132);
        // Same wait as the zoom-out, on 140: the shake's first answer is kept in var 133 and the
        // loop runs until 140 answers zero.
        LevelData.awaitFire(s, "w3").fn(139, 1500, 100, 100).fn(140).setVar(133)
                .label("sh").fn(99).fn(140).jump(0x1F, "sh").push(1).setVar(134);
        LevelData.awaitFire(s, "w4").fn(104, 0, 0, 0).fn(106, 3).push(1).setVar(135);
        LevelData.awaitFire(s, "w5").fn(107, 200).push(1).setVar(136).ret();
        GameHarness.write("scripts.bin", s.bytes());
        GameHarness.start();
        assertTrue(GameHarness.waitFor(() -> GameHarness.get("scriptVars") != null && GameHarness.var(129) == 1, 10000));
        GameHarness.frames(GameCanvas.class, 1000);
        assertEquals("the map shows its tiles in the plte.bin colour", MAP, at(GameHarness.screen(), 88, 88));

        next(130);
        assertEquals("a fade is running", -1, GameHarness.var(130));
        // the fade goes on over the frames to come: the screen is read until one of them shows grey
        int[] grey = new int[1];
        assertTrue("grey", GameHarness.waitFor(() -> {
            grey[0] = at(GameHarness.screen(), 88, 88);
            // Grey is taken as any non-map colour whose blue byte equals its red byte; the value
            // is kept so the next check can compare its blue against a later frame.
            return grey[0] != MAP && (grey[0] & 0xFF) == grey[0] >> 16;
        }, 1000));
        GameHarness.frames(GameCanvas.class, 1500);
        assertTrue("and darkening", (at(GameHarness.screen(), 88, 88) & 0xFF) < (grey[0] & 0xFF));

        next(131);
        assertEquals("105 answered not dimmed before", 1, GameHarness.var(131));
        GameHarness.frames(GameCanvas.class, 1200);
        int[] screen = GameHarness.screen();
        int h = (Integer) GameHarness.get("screenHeight");
        // Bar height is half the screen (rounded up) times 27/255; a 176-row screen gives 88 * 27
        // / 255 = 9, so rows 0-8 are bar and row 9 is map.
        int bar = (h + 1 >> 1) * (255 - 228) / 255;
        assertEquals("dimmed letterbox bars rest at 228", BAR, at(screen, 88, bar - 1));
        assertEquals(MAP, at(screen, 88, bar));
        assertEquals(BAR, at(screen, 88, h - bar));
        assertEquals(MAP, at(screen, 88, h - bar - 1));

        next(132);
        assertEquals("the zoom-out hands over to the letterbox mode", 3, GameHarness.get("transitionMode"));
        assertEquals("bars open", MAP, at(GameHarness.screen(), 88, 2));

        GameHarness.press(GameHarness.FIRE);
        Set<Integer> frames = new HashSet<>();
        // Hashes of each frame are gathered until the shake loop sets var 134; more than two
        // distinct hashes show the picture moved.
        while (GameHarness.var(134) == 0) {
            frames.add(Arrays.hashCode(GameHarness.screen()));
            Thread.sleep(60);
        }
        assertEquals("140 answered true while shaking", -1, GameHarness.var(133));
        assertTrue("the shaken map moves", frames.size() > 2);
        GameHarness.frames(GameCanvas.class, 300);
        // Two reads in a row hashing the same mean the picture no longer changes.
        assertEquals("and settles", Arrays.hashCode(GameHarness.screen()), Arrays.hashCode(GameHarness.screen()));

        next(135);
        int small = count(GameHarness.screen(), 0xFFFFFF);
        assertEquals("object 3 stands alone above the dark fill", 16 * 16, small);
        next(136);
        // At 200 % the 16x16 box becomes 32 wide; 26 of its 32 rows stay on screen, hence 32 * 26
        // white pixels.
        assertEquals("and zoomed to 200 % on its foot line (row 26), its top 6 rows past the screen's edge", 32 * 26,
                count(GameHarness.screen(), 0xFFFFFF));
    }
}
