/*
 * A script builds an options menu with one checkbox for each of flags 2, 3, 8 and 9, plus a Save
 * item. The test ticks through the menu, saves, and checks the "config" record byte by byte. After
 * Ui.restart, it checks that the language comes back without a prompt and that the flags come
 * back. Var 210 tells the test when the menu is up.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Settings that persist (jobs.md §5): option checkboxes and the language, saved in `config` and read back on the next start. */
public class SettingsTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.clean();
        // Text ids 20 to 24 label the four checkboxes and Save; the second table gives the same
        // ids in the second language.
        String[] first = Ui.texts(20, "Sound", 21, "Music", 22, "Fast", 23, "Bars", 24, "Save");
        String[] second = Ui.texts(20, "Ton", 21, "Musik", 22, "Schnell", 23, "Balken", 24, "Sichern");
        GameHarness.write("t.bin", Ui.tbin(new String[] {"EN", "DE"}, new String[] {"English", "Deutsch"}, first, second));
        GameHarness.Script s = new GameHarness.Script().entry(0, "boot").label("boot");
        s.push(-1).setVar(79).push(5).setVar(31).fn(62, 0).fn(99);
        // no language yet (none saved, no multilang property): take the second one
        s.fn(42).push(-1).jump(0x2D, "unset").jump(0x0C, "options").label("unset").fn(44, 1);
        // Var 210 becomes 1 just before the menu is built, and the first wait in the test keys on
        // it.
        s.label("options").push(1).setVar(210).fn(47, 0);
        for (int flag : new int[] {2, 3, 8, 9}) {
            // Flag 2 is labelled by text 20, 3 by 21, 8 by 22 and 9 by 23.
            s.fn(52, flag, 20 + (flag == 2 ? 0 : flag == 3 ? 1 : flag == 8 ? 2 : 3), 0, 0, flag, 0);
        }
        s.fn(51, 10, 24, 0, 0).fn(55, -1).setVar(200).fn(90).push(2).setVar(210).fn(84).ret();
        GameHarness.write("scripts.bin", s.bytes());
        GameHarness.start();
    }

    @Test
    public void optionsAndLanguageAreReadBackOnTheNextStart() throws Exception {
        assertTrue(GameHarness.waitFor(() -> Ui.var(210) == 1 && (Integer) GameHarness.get("currentState") == 2 && (Boolean) GameHarness.get("menuActive"), 10000));
        assertEquals("language 1 chosen", 1, GameHarness.get("currentLanguage"));
        // FIRE acts on the current checkbox and DOWN moves on; after four pairs the cursor stands
        // on Save.
        for (int i = 0; i < 4; i++) {
            GameHarness.press(GameHarness.FIRE);
            GameHarness.press(GameHarness.DOWN);
        }
        // The MIDlet is taken before Save, so the wait below can see its context become null when
        // the game quits.
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        GameHarness.press(GameHarness.FIRE);
        assertTrue("Save, then quit", GameHarness.waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null, 5000));
        assertArrayEquals("config: sound, music, language 1, health bars off, fast on", new byte[] {1, 1, 0, 1, 0, 1},
                GameHarness.record("config"));

        // The restarted game is a new class, so fields are read through Ui.get(game, ...) from
        // here on.
        Class<?> game = Ui.restart();
        assertTrue("the next start reaches the options menu", GameHarness.waitFor(
                () -> Ui.get(game, "currentState").equals(2) && (Boolean) Ui.get(game, "menuActive"), 10000));
        assertEquals("the saved language, with no prompt", 1, Ui.get(game, "currentLanguage"));
        // Text 20 of the second language table: the saved language was applied.
        assertEquals("its texts", "Ton", new String(((char[][]) Ui.get(game, "localizedTexts"))[20]));
        // Called with a null receiver, so isFlagSet is a static method.
        Method flag = game.getDeclaredMethod("isFlagSet", int.class);
        flag.setAccessible(true);
        boolean[] expected = {true, true, true, false};
        int[] flags = {2, 3, 8, 9};
        for (int i = 0; i < 4; i++) {
            assertEquals("flag " + flags[i], expected[i], flag.invoke(null, flags[i]));
        }
    }
}
