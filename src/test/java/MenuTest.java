/*
 * Builds a one-language text table and a boot script that opens seven menus in turn. Before each
 * menu the script writes its step number to var 210, and it stores each menu's answer in vars 200
 * to 206. The step markers let the test tell which menu is on screen. awaitMenu waits for a step
 * together with state 2 and an active menu, the test presses keys, and then it reads the stored
 * answer. One @BeforeClass start serves the single test, which has to go through the steps in
 * order, because each answer unblocks the next menu. After menu 7 the script sets var 207, turns
 * both soft-key labels on and writes step 9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Menus (jobs.md §4): list, checkbox, popup with an icon item, grid, cancel, empty and disabled items. */
public class MenuTest {
    /**
     * Var numbers: 210 holds the current step, and the others hold each menu's answer.
     */
    static final int STEP = 210, LIST = 200, CHECK = 201, POPUP = 202, GRID = 203, CANCEL = 204, EMPTY = 205, DISABLED = 206;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.clean();
        GameHarness.write("t.bin", Ui.tbin(new String[] {"EN"}, new String[] {"English"}, Ui.texts(1, "Menu",
                10, "Item 0", 11, "Item 1", 12, "Item 2", 13, "Item 3", 14, "Item 4", 15, "Item 5", 16, "Item 6",
                17, "Item 7", 18, "Item 8", 19, "Item 9", 94, "Back", 20, "Sound", 21, "Done", 22, "Icon", 23, "Other")));
        GameHarness.Script s = new GameHarness.Script().entry(0, "boot").label("boot");
        s.push(-1).setVar(79).push(5).setVar(31).fn(62, 0).fn(99);
        // Menu 1 gets 20 items, ids 100 to 119, whose texts repeat 10 to 19 because of i % 10.
        step(s, 1, 0).fn(49, 1);
        for (int i = 0; i < 20; i++) {
            s.fn(51, 100 + i, 10 + i % 10, 0, 0);
        }
        // fn(55)'s argument is the answer given on cancel; menu 5 passes 51 and the test expects
        // 51 back.
        s.fn(55, -1).setVar(LIST);
        // A checkbox item, id 20, bound to flag 300, followed by a plain "Done" item, id 21.
        step(s, 2, 0).fn(52, 20, 20, 0, 0, 300, 1).fn(51, 21, 21, 0, 0).fn(55, -1).setVar(CHECK);
        // Layout 6 is the popup; item 30 uses text 22, "Icon".
        step(s, 3, 6).fn(54, 30, 22, 0, 2, 1).fn(51, 31, 23, 0, 0).fn(55, -1).setVar(POPUP);
        // Layout 1 is the grid, with six items, ids 40 to 45.
        step(s, 4, 1);
        for (int i = 0; i < 6; i++) {
            s.fn(51, 40 + i, 10 + i, 0, 0);
        }
        s.fn(55, -1).setVar(GRID);
        step(s, 5, 0).fn(51, 50, 10, 0, 0).fn(51, 51, 11, 0, 0).fn(55, 51).setVar(CANCEL);
        // A menu with no items; the test expects -1 here, not the 5 given as its cancel answer.
        step(s, 6, 0).fn(55, 5).setVar(EMPTY);
        // Item 60 is disabled, so the default focus falls on 61.
        step(s, 7, 0).fn(51, 60, 10, 0, 0).fn(51, 61, 11, 0, 0).fn(59, 60, 0).fn(55, -1).setVar(DISABLED);
        // the right label stays on only while the letterbox is dimmed (105); run() hides it otherwise
        s.fn(105, 1).setVar(207).fn(62, 1).fn(63, 1).push(9).setVar(STEP).ret();
        GameHarness.write("scripts.bin", s.bytes());
        GameHarness.start();
    }

    /** Marks the step in var 210, then opens a new menu of the given layout. */
    static GameHarness.Script step(GameHarness.Script s, int n, int layout) {
        // The marker is written before the menu opens, so a step number on its own does not mean
        // the menu is up yet.
        return s.push(n).setVar(STEP).fn(47, layout);
    }

    static void awaitMenu(int step) throws Exception {
        // All three conditions are needed, because the step var changes before the menu is
        // actually shown.
        assertTrue("menu " + step + " opens", GameHarness.waitFor(() -> Ui.var(STEP) == step
                && (Integer) GameHarness.get("currentState") == 2 && (Boolean) GameHarness.get("menuActive"), 10000));
    }

    @Test
    public void menusReturnTheChosenItemToTheScript() throws Exception {
        awaitMenu(1);
        // 5 is the state the boot script stored in var 31 before the menus.
        assertEquals("the menu sits over the scripted scene", 5, GameHarness.get("coveredState"));
        assertTrue("twenty rows do not fit one page: a scroll bar", (Boolean) GameHarness.get("compactMode"));
        GameHarness.press(GameHarness.UP);
        // The last page starts pageSize items before the end; with a page of 8, for example,
        // pageTop is 12.
        assertEquals("up from the first item wraps to the last page", 20 - (Integer) GameHarness.get("pageSize"),
                GameHarness.get("pageTop"));
        GameHarness.press(GameHarness.FIRE);
        awaitMenu(2);
        // Item 119, the last of the 20 (100 + 19), was focused after the wrap.
        assertEquals("the last item reaches the script", 119, Ui.var(LIST));

        boolean before = (Boolean) GameHarness.call("isFlagSet", 300);
        // Fire on a checkbox toggles its flag in place instead of closing the menu.
        GameHarness.press(GameHarness.FIRE);
        assertEquals("the checkbox toggles its flag", !before, GameHarness.call("isFlagSet", 300));
        assertEquals("and the menu stays open", 2, Ui.var(STEP));
        // Down moves to "Done", and the left soft key accepts it.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.SOFT_LEFT);
        awaitMenu(3);
        assertEquals(21, Ui.var(CHECK));

        assertTrue("the popup loads the icon strip", GameHarness.get("itemIconImage") != null);
        int height = (Integer) GameHarness.get("panelHeight");
        // The panel ends 2 px above the screen's bottom.
        assertEquals("the popup is anchored at the bottom", (Integer) GameHarness.get("screenHeight") - height - 2, GameHarness.get("panelY"));
        GameHarness.press(GameHarness.FIRE);
        awaitMenu(4);
        assertEquals("the icon item is chosen", 30, Ui.var(POPUP));

        // gridIndex is read as [column][row] here: grid[1][0] is row 0's second item.
        int[][] grid = (int[][]) GameHarness.get("gridIndex");
        int[] rowCounts = (int[]) GameHarness.get("rowCounts");
        assertTrue("the grid has columns, and a second row shorter than the first", grid.length > 1 && rowCounts[1] < rowCounts[0]);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals("right moves to the next column", grid[1][0], GameHarness.get("focusedItem"));
        GameHarness.press(GameHarness.LEFT);
        // After coming back to the first item, down goes to row 1's first item, and left from
        // there wraps to the last column of row 0.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.FIRE);
        awaitMenu(5);
        // For example, if row 0 holds 4 items, the answer is 40 + grid[3][0].
        assertEquals("left from a row's first item ends the row above", 40 + grid[rowCounts[0] - 1][0], Ui.var(GRID));

        GameHarness.press(GameHarness.SOFT_RIGHT);
        // Cancel ends menu 5. Menu 6, being empty, answers without waiting, so the next menu to
        // wait for is 7.
        awaitMenu(7);
        assertEquals("cancel returns the cancel id", 51, Ui.var(CANCEL));
        assertEquals("an empty menu returns -1 at once", -1, Ui.var(EMPTY));
        // Accepts the default item 61, after which the script goes on to step 9.
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(() -> Ui.var(STEP) == 9, 3000));
        assertEquals("a disabled item is skipped as default", 61, Ui.var(DISABLED));
        assertTrue("soft-key labels shown (62, 63)", (Boolean) GameHarness.get("hintVisible") && (Boolean) GameHarness.get("statusVisible"));
        // hintText holds a char array.
        assertEquals("the right one reads text 94", "Back", new String((char[]) GameHarness.get("hintText")));
    }
}
