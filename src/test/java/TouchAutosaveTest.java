import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * The autosave on a touch trigger: on map 0 the player (hero 0, attribute 2 bit 0x80) walks right
 * into hero 1 (touch kind 3 in attribute 7); the game is saved before script 16 runs.
 */
public class TouchAutosaveTest {
    @Test
    public void walkingIntoATouchObjectSavesBeforeScript16() throws Exception {
        GameHarness.Script s = WorldData.boot();
        s.fn(83).push(6).setVar(31).fn(110, 0).fn(121, 0).fn(5, 0, 2, 0x82).fn(5, 1, 7, 3).push(1).setVar(202).ret();
        // script 16: var 203 = the touched object's kind (register 4)
        s.entry(16, "touch").label("touch").getVar(4).setVar(203).ret();
        WorldData.write(s);
        // map 0: 16 x 16 empty cells (3 layers each); no shapes, no map objects, one tile flag, no strips
        byte[] map = new byte[6 + 16 * 16 * 3];
        map[1] = map[3] = 16;
        GameHarness.write("maps.bin", GameHarness.chunks(map));
        GameHarness.write("shapes.bin", WorldData.shorts(1, 0));
        GameHarness.write("objects.bin", WorldData.shorts(0));
        GameHarness.write("tiles.bin", GameHarness.chunks(new byte[1]));
        GameHarness.start();
        assertTrue(GameHarness.waitFor(() -> GameHarness.get("scriptVars") != null && GameHarness.var(202) == 1, 10000));
        assertEquals("on the map", 6, GameHarness.get("currentState"));
        MainMidlet.canvas.keyPressed(GameHarness.RIGHT);
        boolean touched = GameHarness.waitFor(() -> GameHarness.var(203) == 3, 5000);
        MainMidlet.canvas.keyReleased(GameHarness.RIGHT);
        assertTrue("script 16 ran with hero 1's touch kind", touched);
        assertTrue(WorldData.hasRecord("game"));
        assertEquals("saved before script 16 set var 203", 0, ByteBuffer.wrap(GameHarness.record("game")).getShort((255 - 203) * 2));
    }
}
