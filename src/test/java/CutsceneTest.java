/*
 * Runs a locked cutscene from a boot script. Object 3 walks until its x reaches 200, is flagged
 * and timed in a list, and then a 600 ms wait and a countdown run before the script waits for fire
 * and unlocks. The test checks the recorded values, that neither the player nor the stopped walker
 * moves while locked, and that the unlock writes the save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 12: a locked cutscene walks object 3 along a scripted path, times a list entry, waits, unlocks. */
public class CutsceneTest {
    static int x(int id) throws Exception {
        return (Integer) GameHarness.call("getObjectValue", id, 4);
    }

    /**
     * Guards against listRecordStores returning null when no store exists.
     */
    static boolean saved() {
        return java.util.Arrays.asList(RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()).contains("game");
    }

    @Test
    public void walkerTimedListAndLockedPlayer() throws Exception {
        GameHarness.clean();
        LevelData.write();
        GameHarness.Script s = LevelData.boot(new GameHarness.Script())
                .fn(124).fn(126, 3, 0, 0, 0).setVar(120).getVar(120).push(2).push(2).fn(129)
                .label("walk").fn(99).fn(15, 3, 4).push(200).jump(0x31, "walk")
                .getVar(120).fn(127)
                .fn(7, 3, 2, 0x2000).setVar(199).fn(133)
                .fn(134, 0).setVar(121).fn(138, 3, 400).fn(134, 0).setVar(122).fn(137, 3).setVar(123)
                .fn(20, 600, 1).setVar(124)
                .label("timed").fn(99).fn(134, 0).push(0).jump(0x2F, "timed").push(1).setVar(126);
        LevelData.awaitFire(s, "wait").fn(125).ret();
        GameHarness.write("scripts.bin", s.bytes());
        GameHarness.start();
        assertTrue("the walker arrives, the list is read, the countdown runs out in map frames",
                GameHarness.waitFor(() -> GameHarness.get("scriptVars") != null && GameHarness.var(126) == 1, 15000));
        int stop = x(3);
        // The loop checks x only once a frame, so the walker may pass 200 by up to one frame's
        // step before it stops.
        assertTrue("the walker went right to x 200 and stopped", stop >= 200 && stop < 210);
        assertEquals("object 3 (flag 0x2000) is ready at entry 0", 0, GameHarness.var(121));
        assertEquals("a 400 ms countdown makes it not ready", -1, GameHarness.var(122));
        assertEquals("it is in the list", -1, GameHarness.var(123));
        assertTrue("the wait took its 600 ms", GameHarness.var(124) >= 600);

        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals("the locked player does not walk", LevelData.PLAYER_X, x(0));
        assertEquals("the stopped walker stays", stop, x(3));
        assertFalse(saved());

        GameHarness.press(GameHarness.FIRE);
        // Unlocking drops the lock to 0, which the engine follows with an autosave to store
        // "game".
        assertTrue("the last unlock autosaves", GameHarness.waitFor(CutsceneTest::saved, 3000));
        GameHarness.press(GameHarness.RIGHT);
        assertTrue("the player walks again", x(0) > LevelData.PLAYER_X);
    }
}
