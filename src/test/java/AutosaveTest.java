import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Autosave (opcode 77 and the engine's save when the control lock drops to 0) and erase
 * (opcode 78) of record store "game". Menu: 0 new game under a lock, 1 unlock, 2 autosave, 3 erase.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AutosaveTest {
    @BeforeClass
    public static void startOnce() throws Exception {
        GameHarness.Script s = WorldData.boot();
        WorldData.menu(s, "locked", "unlock", "autosave", "erase");
        // opcode 77 twice: without a player object, then with hero 0 as player but control locked
        s.label("locked").fn(83).push(5).setVar(200).fn(77).fn(121, 0).fn(124).fn(77).push(1).setVar(202)
                .fn(99).jump(0x0C, "menu");
        // The engine saves after a frame's scripts ran if the lock was on before and is 0 after; a
        // modal menu runs inside that frame, so both sides yield to end it.
        s.label("unlock").push(6).setVar(200).fn(125).fn(99).jump(0x0C, "menu");
        s.label("autosave").push(7).setVar(200).fn(77).jump(0x0C, "menu");
        // var 203 = does a save exist (opcode 80) after the erase
        s.label("erase").push(1).setVar(203).fn(78).fn(80).setVar(203).jump(0x0C, "menu");
        WorldData.write(s);
        GameHarness.start();
        assertTrue(GameHarness.waitFor(WorldData::menuOpen, 10000));
    }

    private static int savedVar200() throws Exception {
        return ByteBuffer.wrap(GameHarness.record("game")).getShort((255 - 200) * 2);
    }

    @Test
    public void a1NoAutosaveWithoutPlayerOrUnderLock() throws Exception {
        WorldData.choose(0);
        assertTrue(GameHarness.waitFor(() -> GameHarness.var(202) == 1 && WorldData.menuOpen(), 5000));
        assertFalse(WorldData.hasRecord("game"));
    }

    @Test
    public void a2LockDroppingToZeroSaves() throws Exception {
        WorldData.choose(1);
        assertTrue(GameHarness.waitFor(() -> WorldData.hasRecord("game"), 3000));
        assertEquals(6, savedVar200());
    }

    @Test
    public void a3AutosaveOpcodeSaves() throws Exception {
        WorldData.choose(2);
        assertTrue(GameHarness.waitFor(() -> GameHarness.var(200) == 7 && WorldData.menuOpen(), 3000));
        assertEquals(7, savedVar200());
    }

    @Test
    public void a4EraseLeavesNoSave() throws Exception {
        WorldData.choose(3);
        assertTrue(GameHarness.waitFor(() -> GameHarness.var(203) == 0 && WorldData.menuOpen(), 3000));
        assertFalse(WorldData.hasRecord("game"));
    }
}
