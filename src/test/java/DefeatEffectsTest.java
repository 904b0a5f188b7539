import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The hero (slot 6) has every turn and strikes six one-hit enemies (slots 0-5) in turn, script 8
 * picking slot NEXT; each enemy stands partly off the left or the right edge of the screen, and
 * each plays one defeat effect, 0 to 5 (3 zooms a screen-sized copy around it, 4 and 5 overlay its
 * own box), before the next turn.
 */
public class DefeatEffectsTest {
    static final int OUTCOME = 108, NEXT = 110;
    static volatile int effect;

    @Test
    public void eachDefeatEffectPlaysAtTheScreensEdgeAndTheBattleGoesOn() throws Exception {
        GameHarness.Script s = new GameHarness.Script().entry(0, "boot").entry(7, "turn").entry(8, "strike")
                .entry(1, "hit").entry(9, "rest").entry(2, "end");
        s.label("boot").fn(47, 0).fn(51, 0, 203, 0, 1).fn(55, -1).setVar(109).fn(104, 3, 0, 1);
        for (int i = 0; i < 7; i++) {
            s.fn(4, i < 6 ? 16 : 15).push(1).fn(145).setVar(109);
        }
        s.push(6).setVar(41).push(1).setVar(42).push(7).setVar(43).push(6).setVar(44).push(1).setVar(45).fn(146, 2, 1);
        // screen x = 88 + 176 (x - 3072) / depth (attributes 7, 9): 4.6 or 171.4, each box 3 pixels past an edge
        for (int i = 0; i < 6; i++) {
            s.fn(144, i).push(7).push(i % 2 == 0 ? 2812 : 3332).fn(5).fn(144, i).push(9).push(549).fn(5);
        }
        s.push(7).setVar(31).ret();
        s.label("turn").push(6).setVar(34).push(1).setVar(32).ret();
        s.label("strike").getVar(NEXT).setVar(35).op(0x3C, NEXT).push(2).setVar(32).ret();
        s.label("hit").getVar(35).push(-10).fn(154).push(4).setVar(32).ret();
        s.label("rest").getVar(34).fn(144).push(0).fn(9).ret();
        s.label("end").getVar(1).setVar(OUTCOME).ret();
        GameHarness.clean();
        GameHarness.write("scripts.bin", s.bytes());
        GameHarness.write("objectTemplates.bin", BattleData.templates(BattleData.unit(200, 0, 100, 1, 300),
                BattleData.unit(201, 20, 10, 0, 0)));
        GameHarness.write("walkAnimations.bin", BattleData.walk());
        // sprite 0: a white 16x16 box standing on its position, so a unit's box is real
        byte[][] sprites = new byte[208][];
        java.util.Arrays.fill(sprites, new byte[5]);
        sprites[0] = LevelData.sprite(1, 1, 0, -8, -16);
        GameHarness.write("anims.bin", GameHarness.chunks(sprites));
        GameHarness.write("animBanks.bin", GameHarness.chunks(new byte[208], LevelData.png(16, 16, 0xFFFFFF),
                new byte[] {1, 0, 0, 0, 0, 0, 16, 0, 16}));
        GameHarness.write("stats.bin", BattleData.stats());
        GameHarness.write("b.bin", BattleData.backdrops());
        GameHarness.write("t.bin", BattleData.texts(42, ":0: is beaten", 200, "Hero::FF00FF", 201, "Goblin", 203, "Fight"));
        GameHarness.start();
        assertTrue("the menu opens", GameHarness.waitFor(() -> (Integer) GameHarness.get("currentState") == 2, 10000));
        // this picks each effect in turn (randomInt(6) gives `effect`), it does not dodge anything
        ((java.util.Random[]) GameHarness.get("randomGenerators"))[0] = new java.util.Random() {
            @Override
            public int nextInt() {
                return effect * 0x2AAAAAAB;
            }
        };
        GameHarness.press(GameHarness.FIRE);
        assertTrue("the battle is set up", GameHarness.waitFor(() -> (Integer) GameHarness.get("currentState") == 7, 5000));
        GameHarness.press(GameHarness.FIRE);
        for (int k = 0; k < 6; k++) {
            effect = k;
            assertTrue("effect " + k + " plays", GameHarness.waitFor(() -> (Integer) GameHarness.get("defeatEffect") == effect, 15000));
            assertTrue("and the battle goes on", GameHarness.waitFor(() -> GameHarness.var(44) == 5 - effect, 8000));
        }
        assertTrue("script 2 hears of the victory", GameHarness.waitFor(() -> GameHarness.var(OUTCOME) == 1, 15000));
    }
}
