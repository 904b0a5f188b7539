/*
 * The shipped game boots to the language prompt, which stands over scripted scene state 5, and
 * then to the main menu. From there, About shows the version and Quit destroys the MIDlet. The
 * presses rely on About being two UP steps from New game and Quit one step further up once the box
 * closes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The shipped resources: boot, loading, the language prompt, the main menu, About and Quit. */
public class StartTest {
    @Test
    public void bootsIntoTheMenuAndQuits() throws Exception {
        GameHarness.clean();
        GameHarness.start();
        // The MIDlet is taken at start, so its context can be checked before and after Quit.
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertTrue("the boot script asks for the language", GameHarness.waitFor(() -> ShippedGameTest.menu("English"), 10000));
        assertEquals("the menu stands over the scripted scene, state 5", 5, GameHarness.get("coveredState"));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("then the main menu", GameHarness.waitFor(() -> ShippedGameTest.menu("New game"), 15000));

        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("About opens a text box", GameHarness.waitFor(() -> (Integer) GameHarness.get("gameState") == 1, 3000));
        // The about text includes the version from the descriptor.
        assertTrue("the about text carries the descriptor's version",
                new String((char[]) GameHarness.get("textBuffer")).contains("1.0.0"));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("the box closes back to the menu", GameHarness.waitFor(() -> ShippedGameTest.menu("New game"), 3000));

        // The context exists before Quit, so the null checked after it comes from Quit.
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("Quit destroys the MIDlet", GameHarness.waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null, 3000));
        // Quitting also clears the game thread field.
        assertNull(GameHarness.get("gameThread"));
    }
}
