/*
 * Starts the game with multilang ASK and a script that builds a language prompt from t.bin, then
 * restarts it twice to check LOC and a plain digit. The first start's state is read through
 * GameHarness; each restart answers a new class, whose fields are read through Ui.get.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Language choice (jobs.md §3): multilang ASK with the script-built prompt, then LOC and a digit on later starts. */
public class LanguageTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.clean();
        String[] prompt = {"Deutsch", "English", "Sprache?", "Language?"};
        GameHarness.write("t.bin", Ui.tbin(new String[] {"DE", "EN"}, prompt, Ui.texts(20, "Hallo"), Ui.texts(20, "Hello")));
        GameHarness.Script s = new GameHarness.Script().entry(0, "boot").label("boot");
        s.push(-1).setVar(79).push(5).setVar(31).fn(62, 0).fn(99);
        // Only when 42 answers -1, as it does while ASK leaves the language unset, does the script
        // build the prompt; any other answer skips straight to done.
        s.fn(42).push(-1).jump(0x2D, "ask").jump(0x0C, "done");
        // the prompt: language names as items, the title following the highlighted one (flag 23)
        s.label("ask").fn(46).push(1).setFlag(23).fn(47, 0).fn(51, 0, 0, 0, 1).fn(51, 1, 1, 0, 0);
        // Var 210 = 1 tells the test the prompt is open; the item chosen from 55 goes through var
        // 200 to 44 once flag 23 is cleared.
        s.push(1).setVar(210).fn(55, -1).setVar(200).push(0).setFlag(23).getVar(200).fn(44);
        // Var 210 = 2 marks that the script has passed the prompt, which the test waits for after
        // FIRE.
        s.label("done").push(2).setVar(210).ret();
        GameHarness.write("scripts.bin", s.bytes());
        GameHarness.start("multilang: ASK");
    }

    @Test
    public void askLocaleAndDigitPickTheLanguage() throws Exception {
        assertTrue("ASK leaves the language unset and the script asks", GameHarness.waitFor(() -> Ui.var(210) == 1
                && (Integer) GameHarness.get("currentState") == 2 && (Boolean) GameHarness.get("menuActive"), 10000));
        assertEquals(-1, GameHarness.get("currentLanguage"));
        assertEquals("the title is the first language's prompt", "Sprache?", new String((char[]) GameHarness.get("textBuffer")));
        assertEquals("no right soft-key label", 0, ((char[]) GameHarness.get("hintText")).length);
        // DOWN moves the highlight to the second item, so the title must switch to that language's
        // prompt.
        GameHarness.press(GameHarness.DOWN);
        assertEquals("the title follows the highlight", "Language?", new String((char[]) GameHarness.get("textBuffer")));
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(() -> Ui.var(210) == 2, 3000));
        assertEquals(1, GameHarness.get("currentLanguage"));
        assertEquals("the chosen language's texts", "Hello", new String(((char[][]) GameHarness.get("localizedTexts"))[20]));

        // the MIDlet class loader answers microedition.locale from the JVM's default locale
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        // After the restart the language comes from the German default locale, matching the first
        // name in t.bin, index 0.
        Class<?> game = Ui.restart("multilang: LOC");
        assertTrue(GameHarness.waitFor(() -> Ui.get(game, "currentState").equals(5), 10000));
        assertEquals("LOC follows the handset locale", 0, Ui.get(game, "currentLanguage"));
        assertEquals("Hallo", new String(((char[][]) Ui.get(game, "localizedTexts"))[20]));

        // With a digit, that number is taken as the language index, here 1, English.
        Class<?> next = Ui.restart("multilang: 1");
        assertTrue(GameHarness.waitFor(() -> Ui.get(next, "currentState").equals(5), 10000));
        assertEquals("a digit picks that language", 1, Ui.get(next, "currentLanguage"));
    }
}
