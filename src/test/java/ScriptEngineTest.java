/*
 * A single boot script, assembled with GameHarness.Script and run once for the whole class, drives
 * the engine. The script stores each result in a numbered var (200 to 229). The tests only read
 * those vars back, so every assertion depends on that one run and on the order of the script's
 * steps. keysAreReadOnceEach also needs the script to have reached its key loop, where each key
 * read goes to var 220 and is counted in var 221.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The script engine from the start: calls, arithmetic, jumps, maths, watchers, threads, the thread table, keys. */
public class ScriptEngineTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.clean();
        // Entries bind slot numbers to labels: 3 and 4 are the watcher scripts, 5, 6 and 8 are
        // started as threads with fn 94, and 7 is called with fn 95. Worked values: register 6
        // goes 40, 41, 42, 41; mul gives 5 * 7 = 35; the arithmetic line is 100 / 7 = 14 in
        // integer division, then 14 - 3 = 11, then 11 * 2 = 22. The second write of 9 to var 210
        // leaves its value unchanged, and the write of 8 comes after fn 93, so var 212 should
        // count one watcher run.
        GameHarness.Script s = new GameHarness.Script().entry(0, "boot").entry(3, "varWatch").entry(4, "flagWatch")
                .entry(5, "worker").entry(6, "spin").entry(7, "answer").entry(8, "catcher")
                .label("boot").fn(99)                                                   // leave the boot's first run
                .push(40).setVar(6).op(0x3C, 6).op(0x3C, 6).op(0x3D, 6).getVar(6).setVar(229) // register 6 up, up, down
                .push(5).push(7).jump(0x0E, "mul").setVar(200)                          // call with two arguments
                .fn(95, 7).setVar(225)                                                  // call script 7 in this slot
                .push(100).push(7).op(0x22).push(3).op(0x01).push(2).op(0x21).setVar(201) // (100 / 7 - 3) * 2
                .getVar(201).push(22).op(0x07).setVar(202)                              // 22 >= 22
                .push(3).push(5).jump(0x31, "less").push(0).setVar(203).jump(0x0C, "maths")
                .label("less").push(1).setVar(203)
                .label("maths").fn(18, -12).setVar(204).fn(19, 0, 0, 3, 4).setVar(205).fn(17, 6).setVar(206)
                .fn(92, 0, 210, 3).fn(92, 1, 300, 4)                                    // watch var 210 and flag 300
                .push(9).setVar(210).push(9).setVar(210).push(1).setFlag(300).op(0x14, 300 & 255, 300 >> 8).setVar(224)
                .fn(99).fn(93, 0, 210, 3).push(8).setVar(210)                           // unwatched change
                .fn(94, 5).setVar(213).push(2).getVar(213).fn(101).getVar(214).setVar(215) // start a thread, wait for it
                .fn(94, 8).setVar(226).fn(99).fn(99).getVar(226).push(77).fn(102).fn(99) // resume a waiting thread
                .label("fill").fn(94, 6).op(0x2B).setVar(216).push(-1).jump(0x2D, "full").op(0x3C, 217).jump(0x0C, "fill")
                .label("full").push(1).setVar(218)
                .label("kill").getVar(218).push(3).fn(98).op(0x3C, 218).getVar(218).push(16).jump(0x31, "kill")
                .label("keys").fn(1).setVar(222).getVar(222).jump(0x20, "idle").getVar(222).setVar(220).op(0x3C, 221).fn(3)
                .label("idle").fn(99).jump(0x0C, "keys")
                .label("mul").op(0x24, -5 & 255).op(0x24, -4 & 255).op(0x21).op(0x27, 2)
                .label("answer").push(42).ret()
                .label("varWatch").getVar(3).setVar(211).op(0x3C, 212).ret()
                .label("flagWatch").getVar(3).setVar(223).ret()
                .label("worker").fn(100, 200).push(1).setVar(214).ret()
                .label("catcher").jump(0x28, "resumed").fn(101, 0, 0).push(1).setVar(228).ret() // wait until resumed
                .label("resumed").getVar(15).setVar(227).ret()
                .label("spin").fn(99).jump(0x0C, "spin");
        // The script is written before start() so that the boot runs it.
        GameHarness.write("scripts.bin", s.bytes());
        GameHarness.start();
        assertTrue("the boot ends", GameHarness.waitFor(() -> (Integer) GameHarness.get("currentState") == 999, 10000));
        // Var 218 starts at 1 at "full" and reaches 16 only when the kill loop has passed every
        // slot from 1 to 15, so the thread table is emptied and the key loop comes next.
        assertTrue("the boot script reaches its key loop", GameHarness.waitFor(() -> GameHarness.var(218) == 16, 10000));
    }

    @Test
    public void scriptRules() throws Exception {
        // 5 * 7 from the "mul" label.
        assertEquals("a call returns its value and drops its arguments", 35, GameHarness.var(200));
        assertEquals("a script called in this slot returns its value", 42, GameHarness.var(225));
        // Integer division: 100 / 7 = 14, 14 - 3 = 11, 11 * 2 = 22.
        assertEquals("arithmetic", 22, GameHarness.var(201));
        // 40, then up, up and down: 41.
        assertEquals("increments and decrements of a register", 41, GameHarness.var(229));
        // 0xFFFF read back as a signed 16-bit var is -1.
        assertEquals("a true comparison is 0xFFFF", -1, GameHarness.var(202));
        // 3 < 5, so the jump to "less" stores 1 instead of 0.
        assertEquals("compare and jump takes the branch", 1, GameHarness.var(203));
        assertEquals("abs", 12, GameHarness.var(204));
        // From (0, 0) to (3, 4): sqrt(9 + 16) = 5.
        assertEquals("distance", 5, GameHarness.var(205));
        assertTrue("random below its bound", GameHarness.var(206) >= 0 && GameHarness.var(206) < 6);
        // Both writes store 9, so the second one is not a change, and the write of 8 follows fn
        // 93.
        assertEquals("the var watcher fired once, for the one change before it was removed", 1, GameHarness.var(212));
        assertEquals("its script got the var id in register 3", 210, GameHarness.var(211));
        assertEquals("the flag watcher got the flag id", 300, GameHarness.var(223));
        assertEquals("the flag reads back set", -1, GameHarness.var(224));
        assertTrue("the thread ran in a slot of its own", GameHarness.var(213) > 0);
        assertEquals("the waiter went on only after the thread ended", 1, GameHarness.var(215));
        assertEquals("a waiting thread resumes at its try frame with the value", 77, GameHarness.var(227));
        assertEquals("and not past its wait", 0, GameHarness.var(228));
        // The fill loop counts a successful start in var 217 and stops at the first -1; 15 threads
        // plus the boot slot.
        assertEquals("15 threads fill the table beside the boot slot", 15, GameHarness.var(217));
        assertEquals("a start on a full table gives -1", -1, GameHarness.var(216));
        // The kill loop ran fn 98 for slots 1 through 15.
        assertEquals("killing them leaves only the boot slot", 1, GameHarness.get("threadCount"));
    }

    @Test
    public void keysAreReadOnceEach() throws Exception {
        // Each press is read by fn 1 in the key loop; var 221 counts the non-zero reads, so 2
        // after two presses means no key was read twice.
        GameHarness.press(GameHarness.FIRE);
        assertEquals("FIRE reads as 9", 9, GameHarness.var(220));
        GameHarness.press('#');
        assertEquals("# reads as 13", 13, GameHarness.var(220));
        assertEquals("each press is read once, then consumed", 2, GameHarness.var(221));
    }
}
