/*
 * One script in @BeforeClass steps through text features, writing its step number to var 210
 * before each one. await waits for that step together with the screen's sub-state (1 for a text
 * box, 0 for a menu or question), so the test and the script move in lockstep. Each press in the
 * test answers the box the script just opened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Story text (jobs.md §6, §7): text built from numbered strings, dialogs with captions, paging, questions. */
public class StoryTextTest {
    /**
     * The var that holds the script's step number.
     */
    static final int STEP = 210;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.clean();
        StringBuilder story = new StringBuilder();
        // 120 numbered words, long enough to need several pages.
        for (int i = 0; i < 120; i++) {
            story.append("word").append(i).append(' ');
        }
        // ":0:" and ":1:" are placeholders, and text 38 carries two colour codes back to back; ids
        // 86, 93, 89 and 97 label the question choices.
        GameHarness.write("t.bin", Ui.tbin(new String[] {"EN"}, new String[] {"English"}, Ui.texts(30, "Found :0: coins in :1:",
                31, "the cave", 32, "Well done", 33, "Story", 34, "Chapter", 35, story.toString().trim(), 36, "Left",
                37, "Right", 38, "Sh::FF0000::00FF00ort", 39, "Go on?", 40, "Which?", 86, "OK", 93, "Cancel", 89, "No", 97, "Yes")));
        GameHarness.Script s = new GameHarness.Script().entry(0, "boot").label("boot");
        s.push(-1).setVar(79).push(5).setVar(31).fn(62, 0).fn(99);
        // Text 30 with slot 0 set to 42 and slot 1 to text 31, then text 32 appended, gives "Found
        // 42 coins in the cave Well done".
        s.fn(27, 30).fn(30, 0, 42).fn(31, 1, 31).fn(28, 32, 1);
        s.push(1).setVar(STEP).fn(33, 33, 0, -2);
        s.push(2).setVar(STEP).fn(33, 34, 0, 35);
        // a cancel key for text boxes (61; none before any menu), then the script reads the key that closed it
        s.fn(61, 11).setVar(204).push(3).setVar(STEP).fn(34, 36, 37, 38).fn(1).setVar(205);
        // Steps 4 and 5 ask the same yes/no question, and the answers go to vars 201 and 202; step
        // 6 stores the choice for text 40 in var 203.
        s.push(4).setVar(STEP).fn(35, 33, 39).setVar(201);
        s.push(5).setVar(STEP).fn(35, 33, 39).setVar(202);
        s.push(6).setVar(STEP).fn(36, 40).setVar(203);
        s.push(9).setVar(STEP).ret();
        GameHarness.write("scripts.bin", s.bytes());
        GameHarness.start();
    }

    static void await(int step, int subState) throws Exception {
        assertTrue("step " + step, GameHarness.waitFor(() -> Ui.var(STEP) == step
                && (Integer) GameHarness.get("currentState") == 2 && (Integer) GameHarness.get("gameState") == subState, 10000));
    }

    static String text(String field) throws Exception {
        return new String((char[]) GameHarness.get(field));
    }

    @Test
    public void textIsBuiltShownPagedAndAsked() throws Exception {
        await(1, 1);
        assertEquals("placeholders filled", "Found 42 coins in the cave Well done", text("textBuffer"));
        assertEquals("Story", text("captionChars"));
        GameHarness.press(GameHarness.FIRE);

        await(2, 1);
        int pages = (Integer) GameHarness.get("pageCount");
        assertTrue("the long text takes several pages", pages > 1);
        GameHarness.press(GameHarness.DOWN);
        // DOWN and UP move one page each way without closing the box.
        assertEquals("down shows the next page", 1, GameHarness.get("pageIndex"));
        GameHarness.press(GameHarness.UP);
        assertEquals("up the previous one", 0, GameHarness.get("pageIndex"));
        // FIRE advances through pages 1 to pages - 1; the box stays open on the last page until
        // one more FIRE.
        for (int page = 1; page < pages; page++) {
            GameHarness.press(GameHarness.FIRE);
            assertEquals(page, GameHarness.get("pageIndex"));
        }
        assertEquals("still open on the last page", 2, Ui.var(STEP));
        GameHarness.press(GameHarness.FIRE);

        await(3, 1);
        assertEquals("two-part caption", "Left, Right", text("captionChars"));
        assertEquals("back-to-back colour codes both leave the text", "Short", text("textBuffer"));
        assertEquals("the second one colours the rest", 0x00FF00, ((int[]) GameHarness.get("textColorSpans"))[3]);
        // The box's top is screenHeight - panelHeight - 24, which leaves a 24-pixel band for the
        // soft keys.
        assertEquals("the bottom box sits above the soft-key band", (Integer) GameHarness.get("screenHeight")
                - (Integer) GameHarness.get("panelHeight") - 24, GameHarness.get("panelY"));
        GameHarness.press(GameHarness.SOFT_RIGHT);

        await(4, 0);
        assertEquals("no cancel key before", -999, Ui.var(204));
        assertEquals("the script sees the box was cancelled", 11, Ui.var(205));
        assertEquals("Go on?", text("textBuffer"));
        assertEquals("Yes", new String(((char[][]) GameHarness.get("itemLabels"))[0]));
        assertEquals("No", new String(((char[][]) GameHarness.get("itemLabels"))[1]));
        GameHarness.press(GameHarness.SOFT_LEFT);
        await(5, 0);
        // Yes is any non-zero value; no is 0.
        assertTrue("the left soft key answers yes", Ui.var(201) != 0);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        await(6, 0);
        assertEquals("the right soft key answers no", 0, Ui.var(202));
        assertEquals("OK", new String(((char[][]) GameHarness.get("itemLabels"))[0]));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor(() -> Ui.var(STEP) == 9, 3000));
        // The right soft key on the OK/Cancel choice stores 1, the second item.
        assertEquals("the second choice", 1, Ui.var(203));
    }
}
