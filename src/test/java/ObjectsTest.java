/*
 * Checks script opcodes that act on objects, reading the engine's entity table through
 * GameHarness. The script makes an object from template 3 and places it at (100, 150). It sets its
 * action and a frame-related value, and starts a wave with fn(130). Then it waits for fire before
 * stopping the wave with fn(131), moving the object to map 5, and making and deleting a second
 * object. The test samples the first object's parts over several frame batches before pressing
 * fire, then checks the results after var 112 marks the script's end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Job 11: a script creates, moves, animates, hides parts of, bobs, re-groups and deletes objects. */
public class ObjectsTest {
    /** Part p's frame word: bit 15 shown, low bits the frame index (advanceSprite layout). */
    static int part(int id, int p) throws Exception {
        // The entity's first short, e[0], is the base of its part words; each part takes two
        // shorts, and its frame word sits 12 past that base.
        short[] e = ((short[][]) GameHarness.get("entities"))[id];
        // Masking turns the short into an unsigned value, so bit 15 reads as 0x8000 rather than as
        // a sign.
        return e[e[0] + 10 + 2 + 2 * p] & 0xFFFF;
    }

    @Test
    public void createsAnimatesBobsHidesMovesAwayAndDeletes() throws Exception {
        GameHarness.clean();
        LevelData.write();
        GameHarness.Script s = LevelData.boot(new GameHarness.Script())
                .fn(4, 3).setVar(110)
                .getVar(110).push(100).push(150).fn(13)
                .getVar(110).push(1).fn(8).getVar(110).push(7).fn(9)
                .getVar(110).push(2).push(0).fn(16)
                .getVar(110).push(1).fn(132).fn(130, 0, 3000, 0, 8);
        LevelData.awaitFire(s, "wait").fn(131)
                .getVar(110).push(5).fn(112)
                .fn(4, 3).setVar(111).getVar(111).fn(113).push(1).setVar(112).ret();
        GameHarness.write("scripts.bin", s.bytes());
        GameHarness.start();
        // Var 110 turns nonzero once fn(4, 3) has returned the new object's id.
        assertTrue(GameHarness.waitFor(() -> GameHarness.get("scriptVars") != null && GameHarness.var(110) > 0, 10000));
        int id = GameHarness.var(110);
        // Flag 0 is the template and flag 1 the map, as the later check after fn(112) shows.
        assertEquals("made from template 3", 3, GameHarness.call("getObjectFlag", id, 0));
        assertEquals("on the current map", 0, GameHarness.call("getObjectFlag", id, 1));
        assertEquals(100, GameHarness.call("getObjectValue", id, 4));
        assertEquals(150, GameHarness.call("getObjectValue", id, 5));
        assertEquals("walking (action 7) shows walk set 0's sprite 2", 2, GameHarness.call("getObjectValue", id, 0));

        // Fifteen samples taken a frame batch apart; a set keeps only the distinct frame indexes.
        Set<Integer> frames = new HashSet<>();
        boolean bobbed = false;
        for (int i = 0; i < 15; i++) {
            frames.add(part(id, 0) & 0x7FFF);
            // One nonzero offset on part 1 at any sample counts as lifted.
            bobbed |= (Integer) GameHarness.call("getFrameValue", id, 1, 5) != 0;
            GameHarness.frames(GameCanvas.class, 100);
        }
        assertEquals("part 0 steps through both frames", 2, frames.size());
        assertTrue("part 0 shown", (part(id, 0) & 0x8000) != 0);
        assertEquals("part 1 hidden", 0, part(id, 1) & 0x8000);
        assertTrue("the wave lifts part 1", bobbed);

        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(() -> GameHarness.var(112) == 1, 3000));
        assertEquals("the wave ended", 0, GameHarness.call("getFrameValue", id, 1, 5));
        assertEquals("moved to map 5", 5, GameHarness.call("getObjectFlag", id, 1));
        short[] listed = (short[]) GameHarness.get("mapObjects");
        // Only the first mapObjectCount entries are checked, since the array can be longer than
        // the list.
        for (int i = 0; i < (Integer) GameHarness.get("mapObjectCount"); i++) {
            assertFalse("no longer listed on map 0", listed[i] == id);
        }
        assertNull("the second object is deleted", ((short[][]) GameHarness.get("entities"))[GameHarness.var(111)]);
    }
}
