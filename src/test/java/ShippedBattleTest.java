import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

/**
 * The goblins of the shipped game, with the real dice: a new game, a walk round the sign to them, a battle
 * fought with FIRE alone. Won or lost, it ends at the main menu with nothing thrown on the way; Continue
 * then finds the goblins beaten and the party able to pick up the herb, or the goblins still there.
 */
public class ShippedBattleTest {
    static final int GOBLIN = 5;   // touch kind (attribute 7)

    static boolean goblins() throws Exception {
        short[][] entities = (short[][]) ShippedGameTest.get("entities");
        for (int i = 0; i < entities.length; i++) {
            if (entities[i] != null && entities[i].length > 1 && (Integer) ShippedGameTest.call("getObjectFlag", i, 7) == GOBLIN) {
                return true;
            }
        }
        return false;
    }

    /** Holds a direction until the leader's x (4) or y (5) passes the target, or the map is left. */
    static void walk(int key, int value, int target) throws Exception {
        GameHarness.key("keyPressed", key);
        boolean forward = key == GameHarness.RIGHT || key == GameHarness.DOWN;
        GameHarness.waitFor(() -> !ShippedGameTest.onMap() || (forward ? 1 : -1) * ((Integer) ShippedGameTest.call("getObjectValue", 0, value) - target) >= 0, 15000);
        GameHarness.key("keyReleased", key);
        Thread.sleep(200);
    }

    @Test
    public void goblinBattleEndsAtTheMainMenuEitherWay() throws Exception {
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(errors, true));
        try {
            GameHarness.clean();
            GameHarness.start();
            assertTrue(GameHarness.waitFor(() -> ShippedGameTest.menu("English"), 10000));
            GameHarness.press(GameHarness.FIRE);
            assertTrue(GameHarness.waitFor(() -> ShippedGameTest.menu("New game"), 15000));
            GameHarness.press(GameHarness.FIRE);
            for (int box = 0; box < 3; box++) {   // the opening: a caption, a question, a caption
                assertTrue(GameHarness.waitFor(() -> (Boolean) ShippedGameTest.get("menuActive"), 10000));
                GameHarness.press(GameHarness.FIRE);
            }
            assertTrue(GameHarness.waitFor(ShippedGameTest::onMap, 5000));
            walk(GameHarness.UP, 5, 176);
            walk(GameHarness.RIGHT, 4, 296);
            walk(GameHarness.UP, 5, 88);
            assertTrue("touching the goblins starts a battle", GameHarness.waitFor(() -> (Integer) ShippedGameTest.get("currentState") == 7, 10000));
            int outcome = 0;
            for (long end = System.currentTimeMillis() + 240000L * GameHarness.SLOWER; !ShippedGameTest.menu("New game") && System.currentTimeMillis() < end; ) {
                outcome = Math.max(outcome, Ui.var(186));
                GameHarness.press(GameHarness.FIRE);
            }
            assertTrue("the battle ends at the main menu", ShippedGameTest.menu("New game"));
            GameHarness.press(GameHarness.DOWN);
            GameHarness.press(GameHarness.FIRE);
            assertTrue("Continue", GameHarness.waitFor(ShippedGameTest::onMap, 10000));
            boolean beaten = (Boolean) GameHarness.call("isFlagSet", 101);
            assertEquals("victory (1) or defeat (2) as script 2 heard it", beaten ? 1 : 2, outcome);
            if (beaten) {
                walk(GameHarness.DOWN, 5, 264);
                walk(GameHarness.RIGHT, 4, 328);
                assertTrue("the party touches things again: the herb", GameHarness.waitFor(ShippedGameTest::textBox, 5000));
                assertFalse("the goblins are gone", goblins());
            } else {
                assertTrue("the goblins wait", GameHarness.waitFor(ShippedBattleTest::goblins, 5000));
            }
        } finally {
            System.setErr(err);
            err.print(errors);
        }
        assertFalse("nothing thrown", errors.toString().contains("NullPointerException"));
    }
}
