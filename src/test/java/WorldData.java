import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * The smallest world a new game (opcode 83) needs: four heroes in /persobjs.bin, all made from one
 * object template without animation (attribute 3 = -1), and sprite 137, the probe for the foot
 * box, with one layer of one 8 x 8 frame. The other sprites stay the shipped empty records.
 */
final class WorldData {
    static void write(GameHarness.Script script) throws Exception {
        GameHarness.clean();
        GameHarness.write("scripts.bin", script.bytes());
        GameHarness.write("t.bin", BattleData.texts());
        // one template of 14 attributes: 3 = anim set (-1: none), 8 = follower (-1: none), 13 = level
        GameHarness.write("objectTemplates.bin", shorts(1, 14, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0));
        // four rows: zone, template 0, x, y, box w, box h
        GameHarness.write("persobjs.bin", shorts(4, 6, 0, 0, 10, 20, 8, 8, 6, 0, 0, 30, 20, 8, 8,
                6, 0, 0, 50, 20, 8, 8, 6, 0, 0, 70, 20, 8, 8));
        byte[][] sprites = new byte[208][];
        for (int i = 0; i < 208; i++) {
            sprites[i] = new byte[5];
        }
        // 1 layer, width 8, height 8, draw order 0, no event rows, layer on, 1 frame: duration 0,
        // rectangle 0 of bank 0 at x -4, y -8, flags 0
        sprites[137] = new byte[] {1, 0, 8, 8, 0, 0, 1, 1, 0, 0, 0, 0, -1, -4, -1, -8, 0, 0};
        GameHarness.write("anims.bin", GameHarness.chunks(sprites));
        // bank 0: an 8 x 8 image and its rectangle table: count 1, then x, y, w, h
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", png);
        GameHarness.write("animBanks.bin", GameHarness.chunks(new byte[208], png.toByteArray(),
                new byte[] {1, 0, 0, 0, 0, 0, 8, 0, 8}));
    }

    /** Big-endian 16-bit values, as readArray2D reads counts and elements. */
    static byte[] shorts(int... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int v : values) {
            out.write(v >> 8);
            out.write(v);
        }
        return out.toByteArray();
    }

    /** Boot: no queued state-5 script, the plain scene (state 5), right soft-key label off, yield. */
    static GameHarness.Script boot() {
        return new GameHarness.Script().entry(0, "boot").label("boot").push(-1).setVar(79).push(5).setVar(31)
                .fn(62, 0).fn(99);
    }

    /** At label "menu": a list menu (layout 0) whose item k jumps to labels[k]; cancel shows it again. */
    static GameHarness.Script menu(GameHarness.Script s, String... labels) {
        s.label("menu").fn(47, 0).fn(49, 1);
        for (int k = 0; k < labels.length; k++) {
            s.fn(51, k, 2, 0, k == 0 ? 1 : 0);
        }
        s.fn(55, -1).setVar(0);
        for (int k = 0; k < labels.length; k++) {
            s.getVar(0).push(k).jump(0x2D, labels[k]);
        }
        return s.jump(0x0C, "menu");
    }

    static boolean menuOpen() throws Exception {
        return (Integer) GameHarness.get("currentState") == 2 && (Integer) GameHarness.get("gameState") == 0;
    }

    /** The player picks menu item k: k times down, then fire. */
    static void choose(int item) throws Exception {
        for (int k = 0; k < item; k++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
    }

    /** Whether the record store holds a record (MicroEmulator's own store, read directly). */
    static boolean hasRecord(String store) {
        try {
            return GameHarness.record(store) != null;
        } catch (Exception e) {
            return false;
        }
    }
}
