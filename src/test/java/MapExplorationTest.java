/*
 * Plays map 0 through a short script and checks, from the engine's fields and script vars, that
 * walking sets off touch handlers and stops at a wall. The script's entry 16 stores each touch's
 * kind and object in vars 100 and 101. A pick-up is then deleted, while any other kind reloads map
 * 0. x() and y() read the player's position, and walk() holds a key until that position stops
 * changing. The test walks down onto the pick-up, up onto the sign and right into the wall, in
 * that order, since each step relies on the state the one before left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: the player walks map 0 with the arrow keys, touches a sign and a pick-up, meets a wall. */
public class MapExplorationTest {
    /**
     * Value 4 of object 0, the player, which the test checks against LevelData.PLAYER_X, so the x
     * position; value 5 in y() is the y position.
     */
    static int x() throws Exception {
        return (Integer) GameHarness.call("getObjectValue", 0, 4);
    }

    static int y() throws Exception {
        return (Integer) GameHarness.call("getObjectValue", 0, 5);
    }

    /** Holds a key until the player stops moving. */
    static void walk(int key) throws Exception {
        MainMidlet.canvas.keyPressed(key);
        // A one-slot-per-axis array so the lambda can keep the previous reading; the walk ends
        // only when two readings taken a frame batch apart agree.
        int[] last = {-1, -1};
        GameHarness.waitFor(() -> {
            // Lets the game run a batch of frames before each reading, so a moving player shows a
            // different position.
            GameHarness.frames(GameCanvas.class, 400);
            boolean still = x() == last[0] && y() == last[1];
            last[0] = x();
            last[1] = y();
            return still;
        }, 15000);
        MainMidlet.canvas.keyReleased(key);
        // Gives the engine a moment after the release before the caller reads state.
        Thread.sleep(200);
    }

    @Test
    public void walksTouchesPicksUpAndStopsAtTheWall() throws Exception {
        GameHarness.clean();
        LevelData.write();
        // Entry 0 enters map 0, entry 12 stores fn(111)'s answer in var 102 while the map loads,
        // and entry 16 handles touches; kind PICKUP jumps to "take", which deletes object 2 with
        // fn(113), and any other kind reloads map 0 with fn(110, 0).
        GameHarness.write("scripts.bin", new GameHarness.Script()
                .entry(0, "boot").entry(12, "loaded").entry(16, "touch")
                .label("boot").fn(83).push(6).setVar(31).fn(110, 0).fn(121, 0).fn(141, 0).fn(142, 40).ret()
                .label("loaded").fn(111).setVar(102).ret()
                // registers 2 = object touched, 3 = the player, 4 = the touch kind; 119 re-arms the pair
                .label("touch").getVar(3).getVar(2).fn(119).getVar(4).setVar(100).getVar(2).setVar(101)
                .getVar(4).push(LevelData.PICKUP).jump(0x2D, "take").fn(110, 0).ret()
                .label("take").getVar(2).fn(114).getVar(2).fn(113).ret()
                .bytes());
        GameHarness.start();
        assertTrue("the map loads", GameHarness.waitFor(() -> (Integer) GameHarness.get("currentState") == 6
                && (Integer) GameHarness.get("activeMap") == 0, 10000));
        // Entry 12 answered 0, the map being loaded, into var 102.
        assertEquals("script 12 ran while map 0 loaded", 0, GameHarness.var(102));
        assertEquals(LevelData.PLAYER_X, x());
        // Sampled now so the end of the test can show the tile animation kept running through the
        // walks.
        int phase = (Integer) GameHarness.get("tileAnimFrame");
        int pickup = 2;

        walk(GameHarness.DOWN);
        assertEquals("the pick-up ran entry 16 with kind 14", LevelData.PICKUP, GameHarness.var(100));
        assertEquals(pickup, GameHarness.var(101));
        // The "take" branch emptied slot 2 of the entity table.
        assertNull("and is gone", ((short[][]) GameHarness.get("entities"))[pickup]);

        walk(GameHarness.UP);
        assertEquals("the sign ran entry 16", LevelData.SIGN, GameHarness.var(100));
        // The sign's fn(110, 0) reloads the map, so the test waits for state 6 again before
        // reading entities.
        assertTrue("the sign reloaded the map without the pick-up", GameHarness.waitFor(() -> (Integer) GameHarness.get("currentState") == 6, 5000));
        short[][] entities = (short[][]) GameHarness.get("entities");
        // Starts at 1, past the player's slot; a slot is acceptable if it is empty, too short to
        // hold a template, or holds a template other than 2.
        for (int id = 1; id < entities.length; id++) {
            assertTrue("no object of template 2", entities[id] == null || entities[id].length < 2 || entities[id][1] != 2);
        }

        walk(GameHarness.RIGHT);
        // The foot box reaches 8 px right of x, so stopping with it touching the wall column's
        // left edge puts x at WALL_COLUMN * 16 - 8.
        assertEquals("the player stops with the foot box against the wall", LevelData.WALL_COLUMN * 16 - 8, x());
        // The camera stops where the view's right edge meets the map's 20-tile, 320-px edge.
        assertEquals("the camera follows to the map's right edge", 20 * 16 - MainMidlet.canvas.getWidth(),
                GameHarness.get("cameraPosX"));
        assertTrue("animated tiles advanced", (Integer) GameHarness.get("tileAnimFrame") > phase + 5);
    }
}
