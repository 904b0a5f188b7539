/*
 * These tests play the shipped game by reflection on GameCanvas. Small helpers read its private
 * fields and call its static (int, int) methods, and menu, onMap and textBox turn those fields
 * into predicates for GameHarness.waitFor. The one test goes from the language prompt through a
 * new game's opening to the sign, saves from the in-game menu, restarts, and checks that Continue
 * puts the leader back at the saved x,y. The helpers all read the shared game field, which the
 * test points at the restarted class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The shipped game from its own files (src/main/resources): the language prompt, the main menu, a new
 * game with its opening, a walk to the sign, a save from the in-game menu; then a second start that
 * continues where the party was saved.
 */
public class ShippedGameTest {
    /**
     * Reassigned after Ui.restart so that every helper follows the new game class.
     */
    static Class<?> game = GameCanvas.class;

    static Object get(String field) throws Exception {
        return Ui.get(game, field);
    }

    static int x() throws Exception {
        // Object 0 is the leader; value 4 is its x and value 5 its y.
        return (Integer) call("getObjectValue", 0, 4);
    }

    static int y() throws Exception {
        return (Integer) call("getObjectValue", 0, 5);
    }

    static Object call(String method, int object, int value) throws Exception {
        // The method is looked up each call with two int parameters and invoked with a null
        // receiver, so it must be static.
        java.lang.reflect.Method m = game.getDeclaredMethod(method, int.class, int.class);
        m.setAccessible(true);
        return m.invoke(null, object, value);
    }

    /** A menu is open whose first item reads the given label. */
    static boolean menu(String first) throws Exception {
        char[][] items = (char[][]) get("itemLabels");
        // State 2 with gameState 0 is a menu; textBox uses state 2 with gameState 1. The null
        // checks cover a menu with no labels.
        return (Integer) get("currentState") == 2 && (Integer) get("gameState") == 0 && (Boolean) get("menuActive")
                && items != null && items[0] != null && first.equals(new String(items[0]));
    }

    /** On the map with the player in control (no hold). */
    static boolean onMap() throws Exception {
        // A non-zero holdCount means a script still holds the party, even in map state 6.
        return (Integer) get("currentState") == 6 && (Integer) get("holdCount") == 0;
    }

    static boolean textBox() throws Exception {
        return (Integer) get("currentState") == 2 && (Integer) get("gameState") == 1;
    }

    static String text() throws Exception {
        return new String((char[]) get("textBuffer"));
    }

    @Test
    public void newGameSignSaveAndContinue() throws Exception {
        GameHarness.clean();
        GameHarness.start();
        assertTrue("first start: the language prompt", GameHarness.waitFor(() -> menu("English"), 10000));
        // -1 is the language before any choice.
        assertEquals(-1, get("currentLanguage"));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("logos, title, then the main menu", GameHarness.waitFor(() -> menu("New game"), 15000));
        GameHarness.press(GameHarness.FIRE);

        assertTrue("the opening: Mira walks up and speaks", GameHarness.waitFor(ShippedGameTest::textBox, 10000));
        assertEquals("Mira, the guide", new String((char[]) get("captionChars")));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("a two-choice question", GameHarness.waitFor(() -> menu("OK"), 3000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(ShippedGameTest::textBox, 3000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("control comes back", GameHarness.waitFor(ShippedGameTest::onMap, 5000));

        GameHarness.key("keyPressed", GameHarness.RIGHT);
        // The result is kept and the key released before asserting, so a failed wait does not
        // leave RIGHT held.
        boolean read = GameHarness.waitFor(ShippedGameTest::textBox, 5000);
        GameHarness.key("keyReleased", GameHarness.RIGHT);
        assertTrue("walking right reaches the sign", read);
        assertTrue(text(), text().startsWith("Welcome to Willow Ford. The ford was built 120 years ago"));
        int pages = (Integer) get("pageCount");
        assertTrue("a text of several pages", pages > 1);
        // One FIRE for each page of the sign's text.
        for (int page = 0; page < pages; page++) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertTrue("then a yes/no question", GameHarness.waitFor(() -> menu("Yes"), 3000));
        // The right soft key answers the yes/no question with no.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor(() -> (Integer) get("currentState") == 6, 3000));
        GameHarness.key("keyPressed", GameHarness.UP);
        GameHarness.frames(game, 600);
        GameHarness.key("keyReleased", GameHarness.UP);

        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue("the in-game menu", GameHarness.waitFor(() -> menu("Resume"), 3000));
        // The position is taken with the menu open, after the walk, so Continue must restore
        // exactly these values.
        int x = x(), y = y();
        // DOWN from Resume selects the next item, Save.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("Save", GameHarness.waitFor(() -> textBox() && text().equals("The game is saved."), 3000));
        GameHarness.press(GameHarness.FIRE);

        game = Ui.restart();
        assertTrue("a second start: no prompt, the main menu", GameHarness.waitFor(() -> menu("New game"), 15000));
        // DOWN from New game selects Continue.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("Continue: map 0", GameHarness.waitFor(() -> (Integer) get("currentState") == 6
                && (Integer) get("activeMap") == 0, 10000));
        assertEquals("the party where it was saved", x + "," + y, x() + "," + y());
    }
}
