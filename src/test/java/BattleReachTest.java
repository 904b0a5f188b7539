/*
 * Builds a battle of four units in which the hero's turn script queries reach (153) and aims area
 * shape 1 (157) three times. Each answer goes into a script variable that the test reads. Slot 0
 * comes from a 0 HP template and so starts fallen; slot 3, the hero, takes every turn. The three
 * aims are answered by fire alone, by one RIGHT turn then fire, and by the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A hero's turn against two rows (146): slot 0 has fallen (row 0, column 0), slot 1 stands behind
 * slot 2 (row 0, column 2), slot 2 in front (row 1, column 2); the battle set-up keeps slots in cell
 * order. The turn asks 153 who can be reached and aims the area shape 1 (157) with the keys.
 */
public class BattleReachTest {
    @Test
    public void aTurnWithNoTargetInReach() throws Exception {
        GameHarness.Script s = new GameHarness.Script().entry(0, "boot").entry(7, "turn").entry(6, "hero");
        s.label("boot").fn(47, 0).fn(51, 0, 203, 0, 1).fn(55, -1).setVar(109).fn(104, 3, 0, 1);
        // Creates and joins slots 0 to 3 from templates 15 to 18 in that order: fallen Orc, Orc,
        // Goblin, hero.
        for (int t = 15; t < 19; t++) {
            s.fn(4, t).push(1).fn(145).setVar(109);
        }
        s.push(3).setVar(41).push(1).setVar(42).push(4).setVar(43).push(3).setVar(44).push(1).setVar(45);
        // Arguments are slot, column, row: slot 0 at column 0 row 0, slot 1 at column 2 row 0,
        // slot 2 at column 2 row 1.
        s.fn(146, 2, 2).fn(147, 0, 0, 0).setVar(109).fn(147, 1, 2, 0).setVar(109).fn(147, 2, 2, 1).setVar(109);
        // 99 marks each aim as unanswered, so the test can wait until 157 has returned.
        s.push(99).setVar(122).push(99).setVar(123).push(99).setVar(124).push(7).setVar(31).ret();
        s.label("turn").push(3).setVar(34).push(0).setVar(32).ret();
        // Reach answers go to 120 (slot 1), 121 (slot 0) and 126 (slot 2); -1 means in reach and 0
        // out of reach.
        s.label("hero").push(-1).setVar(32).fn(153, 1).setVar(120).fn(153, 0).setVar(121).fn(153, 2).setVar(126)
                .fn(157, 0, 1).setVar(122).fn(157, 2, 1).setVar(123).fn(157, 2, 1).setVar(124).ret();
        GameHarness.clean();
        GameHarness.write("scripts.bin", s.bytes());
        GameHarness.write("objectTemplates.bin", BattleData.templates(BattleData.unit(202, 10, 0, 0, 0),
                BattleData.unit(202, 10, 50, 0, 0), BattleData.unit(201, 20, 50, 0, 0), BattleData.unit(200, 30, 100, 1, 300)));
        GameHarness.write("walkAnimations.bin", BattleData.walk());
        GameHarness.write("anims.bin", BattleData.sprites());
        GameHarness.write("stats.bin", BattleData.stats());
        GameHarness.write("b.bin", BattleData.backdrops());
        GameHarness.write("t.bin", BattleData.texts(40, "Aim", 200, "Hero::FF00FF", 201, "Goblin", 202, "Orc", 203, "Fight"));
        GameHarness.start();
        assertTrue("the menu opens", GameHarness.waitFor(() -> (Integer) GameHarness.get("currentState") == 2, 10000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(() -> (Integer) GameHarness.get("currentState") == 7, 5000));
        GameHarness.press(GameHarness.FIRE);

        assertTrue("the area prompt opens", GameHarness.waitFor(() -> "Aim".equals(BattleTest.message()), 8000));
        assertEquals("the back unit behind a standing front unit is out of reach", 0, GameHarness.var(120));
        assertEquals("a back unit with no one in front is in reach", -1, GameHarness.var(121));
        assertEquals("a front unit is in reach", -1, GameHarness.var(126));
        // Fire alone confirms the first aim, which the script made at slot 0.
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(() -> GameHarness.var(122) != 99, 3000));
        assertEquals("aimed at the fallen unit, no turn of the shape reaches anyone", 0, GameHarness.var(122));

        assertTrue(GameHarness.waitFor(() -> (Boolean) GameHarness.get("menuActive"), 3000));
        // RIGHT turns the shape once before fire confirms the second aim, which was made at slot
        // 2.
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(() -> GameHarness.var(123) != 99, 3000));
        assertEquals("turned once from its best (front and back), the shape hits only the front unit", 4, GameHarness.var(123));

        assertTrue(GameHarness.waitFor(() -> (Boolean) GameHarness.get("menuActive"), 3000));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor(() -> GameHarness.var(124) != 99, 3000));
        assertEquals("the right soft key cancels", -1, GameHarness.var(124));
        assertEquals("the shape markers are gone again: 4 units and 2 cursors", 6, GameHarness.get("entityCount"));
    }
}
