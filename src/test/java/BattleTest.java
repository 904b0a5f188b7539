/*
 * Plays a whole battle between one hero and two enemies from generated data and a script with one
 * entry per battle phase. The turn script walks ranks downwards, skips units by their attribute 11
 * (HP) and logs each acting slot in LOG. On the hero's turn, 158 waits for the player's target,
 * while an enemy's turn always targets the hero. The hit script subtracts 60 for the hero's strike
 * and 10 for an enemy's. The test steers the two picks with the keys and checks HP, messages, the
 * effect queue, the status colours and the final outcome.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A battle from the start: one hero (slot 2) against two enemies (slots 0, 1). Script 7 picks the
 * next unit by rank (151), script 6 lets the player pick a target (158), script 8 is the enemies'
 * move, script 1 applies the hit (154, message 68, effect 160), script 2 hears the outcome.
 */
public class BattleTest {
    /**
     * Script variables: HERO holds the hero's object, LOG the turn log, OUTCOME what script 2
     * hears, RANK the current rank place and SLOT the unit found for it.
     */
    static final int HERO = 100, LOG = 106, OUTCOME = 108, RANK = 104, SLOT = 105;

    static GameHarness.Script script() {
        GameHarness.Script s = new GameHarness.Script().entry(0, "boot").entry(7, "turn").entry(6, "hero")
                .entry(8, "enemy").entry(1, "hit").entry(2, "end").entry(9, "rest");
        // a one-item menu first (menus load the frame tiles the battle panel uses), then the letterbox (mode 3) opens
        s.label("boot").fn(47, 0).fn(51, 0, 203, 0, 1).fn(55, -1).setVar(109).fn(104, 3, 0, 1);
        s.fn(4, 15).setVar(HERO).fn(4, 16).setVar(101).fn(4, 17).setVar(102);
        // Joining in the order Goblin, Orc, hero gives them slots 0, 1 and 2, the numbers the turn
        // and hit scripts compare with.
        s.getVar(101).push(1).fn(145).setVar(109).getVar(102).push(1).fn(145).setVar(109)
                .getVar(HERO).push(1).fn(145).setVar(109);
        s.push(2).setVar(41).push(1).setVar(42).push(3).setVar(43).push(2).setVar(44).push(1).setVar(45);
        s.fn(146, 2, 1).fn(147, 0, 0, 0).setVar(109).fn(147, 1, 1, 0).setVar(109);
        // 156 fills the hero from stats.bin at level 1: the HP table (50, 100, 150) gives 100, and
        // the energy table (5, 8, 10) gives 8, kept as 800.
        s.getVar(HERO).fn(156).push(7).setVar(31).ret();
        // next unit: ranks 2, 1, 0 (151 ranks ascending), skipping the fallen; LOG gathers slot + 1 in base 4
        s.label("turn").getVar(RANK).push(0).jump(0x2D, "wrap").jump(0x0C, "down")
                .label("wrap").push(3).setVar(RANK)
                .label("down").getVar(RANK).push(1).op(0x01).setVar(RANK)
                .push(10).getVar(RANK).fn(151).setVar(SLOT)
                .getVar(SLOT).fn(144).push(11).fn(6).push(0).jump(0x33, "turn")
                .getVar(LOG).push(4).op(0x21).getVar(SLOT).op(0x00).push(1).op(0x00).setVar(LOG)
                .getVar(SLOT).setVar(34).getVar(SLOT).push(2).jump(0x37, "heroTurn")
                .push(1).setVar(32).ret()
                .label("heroTurn").push(0).setVar(32).ret();
        // phase 0 respawns script 6 each tick, and 158's loop ticks the battle: park the phase (-1) first
        s.label("hero").push(-1).setVar(32).getVar(HERO).push(1).fn(158).setVar(107).push(2).setVar(32).ret();
        s.label("enemy").push(2).setVar(35).push(2).setVar(32).ret();
        // 34 holds the acting slot: the hero (slot 2) hits for 60, enough to finish a 50 HP enemy,
        // and an enemy hits for 10, taking the hero from 100 to 90.
        s.label("hit").getVar(34).push(2).jump(0x37, "strong").getVar(35).push(-10).fn(154).jump(0x0C, "shown")
                .label("strong").getVar(35).push(-60).fn(154)
                .label("shown").fn(68, 30, 300).fn(160, 1, 4, 4, 3).push(4).setVar(32).ret();
        s.label("rest").getVar(34).fn(144).push(0).fn(9).ret();
        // Variable 1 of script 2 carries the outcome; the test expects 1 after a victory.
        s.label("end").getVar(1).setVar(OUTCOME).ret();
        return s;
    }

    @Test
    public void heroWinsWithTheTargetsThePlayerPicks() throws Exception {
        GameHarness.clean();
        GameHarness.write("scripts.bin", script().bytes());
        GameHarness.write("objectTemplates.bin", BattleData.templates(BattleData.unit(200, 0, 0, 1, 300),
                BattleData.unit(201, 20, 50, 0, 0), BattleData.unit(202, 10, 50, 0, 0)));
        GameHarness.write("walkAnimations.bin", BattleData.walk());
        GameHarness.write("anims.bin", BattleData.sprites());
        GameHarness.write("stats.bin", BattleData.stats());
        GameHarness.write("b.bin", BattleData.backdrops());
        GameHarness.write("t.bin", BattleData.texts(30, "Hit!", 40, "Aim", 41, ":0: falls", 42, ":0: is beaten",
                // the party panel colours a name by its first colour run, so a party name needs a "::RRGGBB" code
                200, "Hero::FF00FF", 201, "Goblin", 202, "Orc", 203, "Fight"));
        GameHarness.start();
        assertTrue("the menu opens", GameHarness.waitFor(() -> (Integer) GameHarness.get("currentState") == 2, 10000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("the battle is set up", GameHarness.waitFor(() -> (Integer) GameHarness.get("currentState") == 7, 5000));
        // HERO is read once the state is 7, by which point the boot script has already stored it.
        int hero = GameHarness.var(HERO);
        assertEquals("156 gives the hero level 1 HP from stats.bin", 100, flag(hero, 11));
        assertEquals("and its energy ceiling (x100)", 800, flag(hero, 19));
        GameHarness.press(GameHarness.FIRE);

        assertTrue("the fastest unit, the hero, picks a target first", GameHarness.waitFor(() -> (Boolean) GameHarness.get("menuActive"), 8000));
        assertEquals(2, GameHarness.var(34));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        // DOWN moves the cursor from slot 0 to slot 1, the Orc.
        assertEquals("the player's pick, the second enemy", 1, GameHarness.var(107));
        assertTrue("the hit is announced", GameHarness.waitFor(() -> "Hit!".equals(message()), 5000));
        assertTrue("with its effect queued", GameHarness.waitFor(() -> GameHarness.get("effectQueue") != null, 1000));
        // The first queued entry starts with 1, the first argument the hit script gave 160.
        assertEquals("a jitter of the first two units", 1, ((short[][]) GameHarness.get("effectQueue"))[0][0]);
        assertTrue("the fallen enemy is named", GameHarness.waitFor(() -> "Orc is beaten".equals(message()), 8000));
        assertEquals(0, flag(GameHarness.var(102), 11));

        assertTrue("then the other enemy, then the hero again", GameHarness.waitFor(() -> (Boolean) GameHarness.get("menuActive"), 15000));
        assertEquals("the enemy's hit left the hero at 90", 90, flag(hero, 11));
        int[] rgb = GameHarness.screen();
        assertTrue("health shows in the full-health colour", contains(rgb, 0x90EE90));
        assertTrue("energy shows in its gauge colour", contains(rgb, 0x357CFF));
        // With slot 1 fallen, the cursor rests on slot 0.
        assertTrue("the cursor skips the fallen enemy", GameHarness.waitFor(() -> GameHarness.var(37) == 0, 2000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue("and the first enemy is picked", GameHarness.waitFor(() -> GameHarness.var(107) == 0, 2000));
        assertTrue("script 2 hears of the victory", GameHarness.waitFor(() -> GameHarness.var(OUTCOME) == 1, 15000));
        // Worked through: the hero in slot 2 logs 3, enemy slot 0 gives 3*4+1 = 13, and the hero
        // again gives 13*4+3 = 55.
        assertEquals("turns went hero, first enemy, hero (slot + 1 in base 4)", 55, GameHarness.var(LOG));
        assertEquals("no enemy left", 0, GameHarness.var(44));
        assertTrue("the hero walks off", GameHarness.waitFor(() -> flag(hero, 5) == 6, 3000));
    }

    static int flag(int object, int attribute) throws Exception {
        return (Integer) GameHarness.call("getObjectFlag", object, attribute);
    }

    /**
     * Returns null while no ticker message is set, so callers compare by calling equals on the
     * literal.
     */
    static String message() throws Exception {
        char[] text = (char[]) GameHarness.get("tickerText");
        return text == null ? null : new String(text);
    }

    /**
     * Masks off the alpha byte so ARGB screen pixels match a plain RGB colour.
     */
    static boolean contains(int[] rgb, int colour) {
        for (int p : rgb) {
            if ((p & 0xFFFFFF) == colour) {
                return true;
            }
        }
        return false;
    }
}
