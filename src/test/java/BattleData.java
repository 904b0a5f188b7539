import java.io.ByteArrayOutputStream;

/** Smallest battle and status data (formats.md §4, §6, §8-10): templates, stats, texts, backdrops, one map. */
final class BattleData {
    /** Template rows are attributes 0..19: 3 anim set, 6 name text, 10 rank, 11/12 HP, 13 level, 14/19 energy. */
    static short[] unit(int name, int rank, int hp, int level, int energy) {
        return new short[] {0, 0, 0, 0, 0, 0, (short) name, 0, 0, 0, (short) rank, (short) hp, (short) hp,
                (short) level, (short) energy, 5, 6, 0, 0, (short) energy};
    }

    /** objectTemplates.bin: u16 count, rows of u16 n + n s16; row 15 and up are the given units (kind = row - 15). */
    static byte[] templates(short[]... units) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LevelData.u16(out, 15 + units.length);
        for (int i = 0; i < 15; i++) {
            LevelData.u16(out, 0);
        }
        for (short[] row : units) {
            LevelData.u16(out, row.length);
            for (short v : row) {
                LevelData.u16(out, v);
            }
        }
        return out.toByteArray();
    }

    /** walkAnimations.bin: anim set 0, direction 0, states 0..7 all show sprite 0 (an empty sprite). */
    static byte[] walk() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LevelData.u16(out, 1);
        LevelData.u16(out, 1);
        LevelData.u16(out, 8);
        for (int s = 0; s < 8; s++) {
            LevelData.u16(out, 0);
        }
        return out.toByteArray();
    }

    /** anims.bin: 208 sprites; 0 and 137 (the new game's foot box) have one 16x16 layer of one blank frame, the rest none. */
    static byte[] sprites() {
        byte[][] all = new byte[208][];
        java.util.Arrays.fill(all, new byte[5]);
        all[0] = all[137] = new byte[] {1, 0, 16, 16, 0, 0, 1, 1, 0, 100, -1, -1, 0, 0, 0, 0, 0, 0};
        return GameHarness.chunks(all);
    }

    /** Writes an empty 11x11 map 0 (maps, shapes, tiles, no map objects) and persobjs.bin: one row a template, the party. */
    static void map(int... partyTemplates) throws Exception {
        byte[] cells = new byte[6 + 11 * 11 * 3];
        cells[1] = 11;
        cells[3] = 11;
        GameHarness.write("maps.bin", GameHarness.chunks(cells));
        GameHarness.write("shapes.bin", new byte[] {0, 1, 0, 0});
        GameHarness.write("tiles.bin", GameHarness.chunks(new byte[] {1}, LevelData.png(1, 1, 0)));
        GameHarness.write("objects.bin", new byte[] {0, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LevelData.u16(out, partyTemplates.length);
        for (int t : partyTemplates) {
            for (int v : new int[] {6, -1, t, 32, 32, 16, 16}) {
                LevelData.u16(out, v);
            }
        }
        GameHarness.write("persobjs.bin", out.toByteArray());
    }

    /** stats.bin: six level tables (0 rank, 1 and 2 stats 15/16, 3 XP thresholds, 4 HP, 5 energy) and 5 percentages a kind. */
    static byte[] stats() {
        return GameHarness.chunks(table(10, 30, 40), table(5, 7, 9), table(3, 4, 5), table(0, 10, 30, 60),
                table(50, 100, 150), table(5, 8, 10), percents(100, 100, 100, 100, 100));
    }

    /** Chunk 6: u16 count, then 5 percentage bytes per kind (HP, energy, stat 15, stat 16, rank). */
    private static byte[] percents(int... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LevelData.u16(out, values.length);
        for (int v : values) {
            out.write(v);
        }
        return out.toByteArray();
    }

    private static byte[] table(int... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LevelData.u16(out, values.length);
        for (int v : values) {
            LevelData.u16(out, v);
        }
        return out.toByteArray();
    }

    /** t.bin: one language; texts id -> string from pairs (id, text). */
    static byte[] texts(Object... pairs) {
        return Ui.tbin(new String[] {"EN"}, new String[] {"English"}, Ui.texts(pairs));
    }

    /** b.bin: six 1x1 PNG backdrop layers. */
    static byte[] backdrops() {
        byte[] png = LevelData.png(1, 1, 0);
        return GameHarness.chunks(png, png, png, png, png, png);
    }
}
