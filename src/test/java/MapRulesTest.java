/*
 * Runs a script on map 0 that puts the answers of sixteen engine queries into vars 150 to 165 and
 * then sets var 149. The script next waits for fire, calls fn(5, 0, 8, 3) and sets var 148. The
 * test compares all sixteen answers at once, then walks the player up so a wall's corner pushes
 * him aside. After fire it holds right and checks that object 3 trails the player on the same row.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules map play rests on, asked by a script on map 0, then the player sliding past a wall's corner and a follower trailing him. */
public class MapRulesTest {
    /**
     * Value 4, the object's x position.
     */
    static int x(int id) throws Exception {
        return (Integer) GameHarness.call("getObjectValue", id, 4);
    }

    @Test
    public void queriesSlidingAndFollower() throws Exception {
        GameHarness.clean();
        LevelData.write();
        // The two fn(118) calls bracket a move of object 0 to (40, 60), and it is moved back to
        // (40, 100) afterwards. This gives var 162 the answer off the sign and var 163 the answer
        // over it, -1 and 1 as expected below.
        GameHarness.Script s = LevelData.boot(new GameHarness.Script())
                .fn(111).setVar(150)
                .fn(123, 0, 100, 100, 0, 1).setVar(151).fn(123, 0, 236, 100, 0, 1).setVar(152).fn(123, 0, 4, 100, 0, 1).setVar(153)
                .fn(117, 0).setVar(154).fn(117, 1).setVar(155).fn(117, 2).setVar(156).fn(117, 3).setVar(157)
                .fn(115, 0).setVar(158).fn(115, 3).setVar(159)
                .fn(116, 0, 3, 99).setVar(160).fn(116, 0, 1, 99).setVar(161)
                .fn(118, 0, 0, 1).setVar(162).fn(13, 0, 40, 60).fn(118, 0, 0, 1).setVar(163).fn(13, 0, 40, 100)
                .fn(120, 3).setVar(164).fn(120, 0).setVar(165)
                .fn(13, 0, 88, 100).push(1).setVar(149);
        LevelData.awaitFire(s, "w").fn(5, 0, 8, 3).push(1).setVar(148).ret();
        GameHarness.write("scripts.bin", s.bytes());
        GameHarness.start();
        // Waits for the vars array to exist before var(149) reads it, then for the script's done
        // flag.
        assertTrue(GameHarness.waitFor(() -> GameHarness.get("scriptVars") != null && GameHarness.var(149) == 1, 10000));
        int[] got = new int[16];
        for (int i = 0; i < 16; i++) {
            got[i] = GameHarness.var(150 + i);
        }
        // the screen shows the 16-px-rounded view centred: its top edge lies (tiledScreenHeight - screenHeight) / 2 below the camera
        int top = ((Integer) GameHarness.get("tiledScreenHeight") - (Integer) GameHarness.get("screenHeight")) >> 1;
        // Element i is var 150 + i, in the order the script set them.
        assertArrayEquals("map 0; stand on floor, not across the wall or the map edge; foot box -8,-6 16x8; "
                + "the player on the marked cell, object 3 not; nearest of template 3 and 1; touching the sign only over it; view edges left 0, top",
                new int[] {0, -1, 0, 0, -8, -6, 16, 8, -1, 0, 3, 1, -1, 1, 0, top}, got);

        MapExplorationTest.walk(GameHarness.UP);
        // At x 72 the foot box's right edge is 72 + 8 = 80, the left edge of column 5 (5 * 16), so
        // the player slid along the wall until he cleared it.
        assertEquals("blocked by the wall on cell (5, 1), the player slides left past its corner", 72, x(0));
        // With the box top at y - 6, y 6 puts it on row 0, the map's top edge.
        assertEquals("and walks on up to the map's edge", 6, GameHarness.call("getObjectValue", 0, 5));

        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(() -> GameHarness.var(148) == 1, 3000));
        // Held directly instead of walk(), so the player moves for a fixed frame count and then
        // settles for 200 more.
        MainMidlet.canvas.keyPressed(GameHarness.RIGHT);
        GameHarness.frames(GameCanvas.class, 1500);
        MainMidlet.canvas.keyReleased(GameHarness.RIGHT);
        GameHarness.frames(GameCanvas.class, 200);
        int lead = x(0);
        assertTrue("the player walked", lead > 72 + 30);
        assertEquals("the follower walks the player's path", 6, GameHarness.call("getObjectValue", 3, 5));
        // Allows up to 3 px of slack around a 13 px gap.
        assertTrue("13 px behind", Math.abs(lead - 13 - x(3)) <= 3);
    }
}
