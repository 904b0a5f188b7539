import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The ranking code: opcode 64 packs the heroes' levels, vars 62-65 and the played minutes into
 * record store "stats"; opcode 65 turns it into the letter code shown in a text box.
 * Menu: 0 show the code, 1 new game with progress, 2 record the progress.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RankingCodeTest {
    @BeforeClass
    public static void startOnce() throws Exception {
        GameHarness.Script s = WorldData.boot();
        WorldData.menu(s, "code", "new", "record");
        // var 201 = the answer of opcode 65, then the built text (-2) in a text box
        s.label("code").fn(27, -1).fn(65, 1, 0).setVar(201).fn(33, 1, 0, -2).jump(0x0C, "menu");
        s.label("new").fn(83).fn(5, 0, 13, 3).fn(5, 1, 13, 5).fn(5, 2, 13, 7).fn(5, 3, 13, 9);
        s.push(100).setVar(62).push(20).setVar(63).push(300).setVar(64).push(40).setVar(65).jump(0x0C, "menu");
        s.label("record").fn(64).jump(0x0C, "menu");
        WorldData.write(s);
        GameHarness.write("t.bin", BattleData.texts(62, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"));
        GameHarness.start();
        assertTrue(GameHarness.waitFor(WorldData::menuOpen, 10000));
    }

    private static String showCode() throws Exception {
        WorldData.choose(0);
        assertTrue(GameHarness.waitFor(() -> (Integer) GameHarness.get("gameState") == 1, 3000));
        String text = new String((char[]) GameHarness.get("textBuffer"));
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(WorldData::menuOpen, 3000));
        return text;
    }

    @Test
    public void a1NoCodeBeforeAnyRecord() throws Exception {
        assertEquals("", showCode());
        assertEquals("opcode 65 answers -1 without a record", -1, GameHarness.var(201));
    }

    @Test
    public void a2RecordedProgressShowsAsLetterCode() throws Exception {
        WorldData.choose(1);
        assertTrue(GameHarness.waitFor(() -> GameHarness.var(65) == 40 && WorldData.menuOpen(), 5000));
        WorldData.choose(2);
        assertTrue(GameHarness.waitFor(() -> WorldData.hasRecord("stats"), 3000));
        // from the top: 1 minute (10 bits), var 62 (10), level 9 (5), var 63 (8), level 7 (5),
        // var 65 (7), level 5 (5), var 64 (9), level 3 (5)
        assertEquals(0x46448a1d416583L, ByteBuffer.wrap(GameHarness.record("stats")).getLong());
        // 5-bit letters from the lowest bits, shifted by checksum 234 ^ fields = 407 (low 4 bits: 7),
        // in groups of three, then the check letter (alphabet[7] = H)
        assertEquals("LVA K5X R2M 32H HH", showCode());
        assertEquals("opcode 65 answers -2 with a record", -2, GameHarness.var(201));
    }
}
