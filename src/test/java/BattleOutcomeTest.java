import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A battle lost on the map: the hero (party object 0, slot 1) against one enemy (slot 0). 5 on the
 * map starts a fight; the enemy strikes first and the hero falls, script 2 hears of the defeat, a
 * key continues, the fight script leaves for the map (7 to 6), the player walks and fights again.
 */
public class BattleOutcomeTest {
    static final int ENEMY = 101, OUTCOME = 102, SLOT = 103, CONTINUED = 104, TURNS = 105;

    static GameHarness.Script script() {
        GameHarness.Script s = new GameHarness.Script().entry(0, "boot").entry(7, "turn").entry(8, "enemy")
                .entry(1, "hit").entry(9, "rest").entry(2, "end");
        s.label("boot").fn(47, 0).fn(51, 0, 203, 0, 1).fn(55, -1).setVar(109).fn(104, 3, 0, 1)
                .fn(83).push(6).setVar(31).fn(110, 0).fn(121, 0);
        s.label("map").fn(1).push(9).jump(0x2D, "fight").fn(99).jump(0x0C, "map");
        // the enemy is a fixed slot (dropped when the battle ends), the hero is not; 156 fills the hero's HP;
        // the hero may still be walking (action 7), and only a unit standing (0) or hit (2) can fall
        s.label("fight").fn(3).fn(9, 0, 0).fn(4, 16).setVar(ENEMY).getVar(ENEMY).push(1).fn(145).setVar(109)
                .fn(145, 0, 0).setVar(109).fn(156, 0)
                .push(1).setVar(41).push(1).setVar(42).push(2).setVar(43).push(1).setVar(44).push(1).setVar(45)
                .fn(146, 2, 1).fn(147, 0, 0, 0).setVar(109).push(0).setVar(0).push(7).setVar(31)
                // register 0 of the slot that started the battle hears how it ends
                .label("wait").fn(99).getVar(0).jump(0x20, "wait")
                // battle cells use attributes 7-9 (8: height, 0 once placed); on the map 8 is the follower: none again
                .getVar(0).setVar(CONTINUED).push(6).setVar(31).fn(5, 0, 8, -1).jump(0x0C, "map");
        s.label("turn").op(0x3C, TURNS).push(0).setVar(34).push(1).setVar(32).ret();
        s.label("enemy").push(1).setVar(35).push(2).setVar(32).ret();
        s.label("hit").getVar(35).push(-60).fn(154).push(4).setVar(32).ret();
        s.label("rest").getVar(34).fn(144).push(0).fn(9).ret();
        s.label("end").getVar(1).setVar(OUTCOME).getVar(4).setVar(SLOT).ret();
        return s;
    }

    /** walkAnimations.bin: anim set 0 in all four directions (a walk turns the hero), states 0..7 all sprite 0. */
    static byte[] walk() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        LevelData.u16(out, 1);
        LevelData.u16(out, 4);
        for (int d = 0; d < 4; d++) {
            LevelData.u16(out, 8);
            for (int s = 0; s < 8; s++) {
                LevelData.u16(out, 0);
            }
        }
        return out.toByteArray();
    }

    /** The hero's attribute 8 (on the map: the object it follows) is -1, none. */
    static short[] hero() {
        short[] row = BattleData.unit(200, 10, 50, 0, 300);
        row[8] = -1;
        return row;
    }

    @Test
    public void aLostBattleWaitsForAKeyThenTheMapGoesOn() throws Exception {
        GameHarness.clean();
        GameHarness.write("scripts.bin", script().bytes());
        GameHarness.write("objectTemplates.bin", BattleData.templates(hero(),
                BattleData.unit(201, 20, 50, 0, 0)));
        GameHarness.write("walkAnimations.bin", walk());
        GameHarness.write("anims.bin", BattleData.sprites());
        GameHarness.write("stats.bin", BattleData.stats());
        GameHarness.write("b.bin", BattleData.backdrops());
        BattleData.map(15);
        GameHarness.write("t.bin", BattleData.texts(41, ":0: falls", 42, ":0: is beaten", 200, "Hero::FF00FF",
                201, "Goblin", 203, "Go"));
        GameHarness.start();
        assertTrue("the menu opens", GameHarness.waitFor(() -> (Integer) GameHarness.get("currentState") == 2, 10000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("the map is shown", GameHarness.waitFor(() -> (Integer) GameHarness.get("playerObject") == 0, 5000));

        GameHarness.press(GameHarness.FIRE);
        assertTrue("5 starts a fight", GameHarness.waitFor(() -> (Integer) GameHarness.get("currentState") == 7, 5000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("the hero falls", GameHarness.waitFor(() -> "Hero falls".equals(BattleTest.message()), 10000));
        assertTrue("script 2 hears of the defeat", GameHarness.waitFor(() -> GameHarness.var(OUTCOME) == 2, 8000));
        assertEquals("no one of the party is left", 0, GameHarness.var(45));
        assertEquals("the fight's slot is named", 0, GameHarness.var(SLOT));
        Thread.sleep(500);
        assertEquals("the defeat waits for a key", 0, GameHarness.var(CONTINUED));
        assertEquals(7, GameHarness.get("currentState"));
        GameHarness.press('0');
        assertTrue("any key continues", GameHarness.waitFor(() -> GameHarness.var(CONTINUED) == 2, 3000));

        assertTrue("the map again", GameHarness.waitFor(() -> (Integer) GameHarness.get("currentState") == 6, 3000));
        assertEquals("the battle slots are dropped", 0, GameHarness.get("entityCount"));
        assertNull("with the enemy", ((short[][]) GameHarness.get("entities"))[GameHarness.var(ENEMY)]);
        assertNull("and the backdrops", GameHarness.get("groundTileImage"));
        int y = (Integer) GameHarness.call("getObjectValue", 0, 5);
        MainMidlet.canvas.keyPressed(GameHarness.DOWN);
        GameHarness.frames(GameCanvas.class, 400);
        MainMidlet.canvas.keyReleased(GameHarness.DOWN);
        assertTrue("the player walks again", (Integer) GameHarness.call("getObjectValue", 0, 5) > y);

        GameHarness.press(GameHarness.FIRE);
        assertTrue("a second fight", GameHarness.waitFor(() -> (Integer) GameHarness.get("currentState") == 7, 5000));
        assertTrue("its arena is built again", GameHarness.get("groundTileImage") != null);
        assertEquals("2 units and 2 cursors", 4, GameHarness.get("entityCount"));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("and its turns run", GameHarness.waitFor(() -> GameHarness.var(TURNS) == 2, 8000));
    }
}
