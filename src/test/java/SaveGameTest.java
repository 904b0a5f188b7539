import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * New game, save and continue through record store "game", kept in MicroEmulator's file stores
 * (Headless --rms file, under user.home) so that a second start, in a new JVM, finds the save.
 * Menu: 0 new game, 1 continue, 2 save, 3 quit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveGameTest {
    private static File home;

    @BeforeClass
    public static void startOnce() throws Exception {
        GameHarness.Script s = WorldData.boot();
        WorldData.menu(s, "new", "continue", "save", "quit");
        // new game, then play: var 200, flag 300, hero 0's level (attribute 13), hero 1's position
        s.label("new").fn(83).push(1234).setVar(200).push(1).setFlag(300).fn(5, 0, 13, 7).fn(13, 1, 40, 50)
                .jump(0x0C, "menu");
        // continue: without a save a text box; with one the persistent objects are made, then loaded
        s.label("continue").fn(80).jump(0x20, "nosave").fn(83).fn(79).jump(0x0C, "menu");
        s.label("nosave").fn(33, 1, 0, 5).jump(0x0C, "menu");
        s.label("save").fn(76, 11, 22, 2).jump(0x0C, "menu");
        s.label("quit").fn(84).ret();
        WorldData.write(s);
        home = Files.createTempDirectory(new File("target").toPath(), "home").toFile().getAbsoluteFile();
        System.setProperty("user.home", home.getPath());
        start();
    }

    /** Starts MainMidlet with the record stores in files under user.home/.microemulator. */
    private static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "MainMidlet"});
        GameHarness.countFrames();
        assertTrue("the menu opens", GameHarness.waitFor(() -> MainMidlet.canvas != null && WorldData.menuOpen(), 10000));
    }

    @Test
    public void a1ContinueWithoutSaveShowsTheNoGameText() throws Exception {
        WorldData.choose(1);
        assertTrue("a text box opens", GameHarness.waitFor(() -> (Integer) GameHarness.get("gameState") == 1, 3000));
        assertFalse(WorldData.hasRecord("game"));
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(WorldData::menuOpen, 3000));
        assertEquals("nothing was loaded", 0, GameHarness.var(200));
    }

    @Test
    public void a2NewGameMakesThePersistentHeroes() throws Exception {
        WorldData.choose(0);
        assertTrue(GameHarness.waitFor(() -> GameHarness.var(200) == 1234 && WorldData.menuOpen(), 5000));
        for (int k = 0; k < 4; k++) {
            assertEquals("hero " + k + " is saved with the game", 2, (Integer) GameHarness.call("getObjectFlag", k, 2) & 2);
            assertEquals("hero 1 was moved by the script", k == 1 ? 40 : 10 + 20 * k, GameHarness.call("getObjectValue", k, 4));
        }
        assertEquals(7, GameHarness.call("getObjectFlag", 0, 13));
        // sprite 137's 8 x 8 box at (-4, -8), 2 taller, then capped at 8 high keeping its bottom edge
        assertArrayEquals("foot box", new Object[] {-4, -6, 8, 8}, new Object[] {GameHarness.get("boxOffsetX"),
                GameHarness.get("boxOffsetY"), GameHarness.get("boxWidth"), GameHarness.get("boxHeight")});
        assertFalse("a new game does not save", WorldData.hasRecord("game"));
    }

    @Test
    public void a3SaveWritesTheRecord() throws Exception {
        WorldData.choose(2);
        assertTrue(GameHarness.waitFor(() -> WorldData.hasRecord("game"), 3000));
        ByteBuffer record = ByteBuffer.wrap(GameHarness.record("game"));
        // 238 vars, 254 flag bytes, 4 heroes of x, y and 14 attributes, map, 33 item words, 5 shorts, time
        assertEquals(476 + 254 + 4 * 32 + 2 + 66 + 8 + 8, record.capacity());
        assertEquals("var 200 is written from var 255 down", 1234, record.getShort((255 - 200) * 2));
        assertArrayEquals("player object, lock count 2, then the script's 11 and 22", new short[] {-1, 2, 11, 22},
                new short[] {record.getShort(926), record.getShort(928), record.getShort(930), record.getShort(932)});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        WorldData.choose(3);
        assertTrue("quit", GameHarness.waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null, 3000));
    }

    @Test
    public void a4ContinueAfterAnotherStartLoadsTheSave() throws Exception {
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process child = new ProcessBuilder(java, "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", cp,
                "SaveGameTest").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream()));
        String line, result = null, text = "";
        while ((line = out.readLine()) != null) {
            text += line + "\n";
            result = line.startsWith("RESULT") ? line : result;
        }
        child.waitFor();
        assertEquals("var 200, flag 300, hero 0's level, hero 1 at x, y, vars 71-74 (map, player, 11, 22), lock;"
                + " the second start said:\n" + text, "RESULT 1234 true 7 40 50 -1 -1 11 22 2", result);
    }

    /** The second start, in its own JVM: continue from the menu, then print what was loaded. */
    public static void main(String[] args) {
        try {
            start();
            WorldData.choose(1);
            GameHarness.waitFor(() -> GameHarness.var(200) == 1234 && WorldData.menuOpen(), 5000);
            System.out.println("RESULT " + GameHarness.var(200) + " " + GameHarness.call("isFlagSet", 300) + " "
                    + GameHarness.call("getObjectFlag", 0, 13) + " " + GameHarness.call("getObjectValue", 1, 4) + " "
                    + GameHarness.call("getObjectValue", 1, 5) + " " + GameHarness.var(71) + " " + GameHarness.var(72)
                    + " " + GameHarness.var(73) + " " + GameHarness.var(74) + " " + GameHarness.get("holdCount"));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        System.exit(0);
    }
}
