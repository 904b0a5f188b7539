import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The smallest level files for map tests (formats.md §6-9), blank art. One map, 0: 20 x 16 cells of
 * floor (tile 0) with a wall (tile 1) down column 15 and on cell (5, 1), and rippling water (tile 2) in the animated
 * rectangle at cells (2, 8, 3, 2), and a marked cell (layer 2) at (2, 6), under the player. Objects (attributes: 0 template, 1 map, 2 flags, 3 walk set,
 * 4 facing, 5 action, 7 touch kind, 8 follower):
 * the player (persobjs.bin, template 0) at (40, 100); on map 0 (objects.bin) a sign (template 1,
 * touch kind 3) at (32, 40), a pick-up (template 2, kind 14) at (32, 130) and a walker (template 3)
 * at (120, 60). Sprites: 1 (one part, 16 x 16 standing on its position), 2 (two parts of two
 * frames each), 137 (the foot box, 16 x 6). Walk set 0 shows sprite 1 standing, 2 walking.
 */
final class LevelData {
    static final int PLAYER_X = 40, PLAYER_Y = 100, WALL_COLUMN = 15, SIGN = 3, PICKUP = 14;

    static void write() throws Exception {
        GameHarness.write("objectTemplates.bin", table(
                row(0, 0, 0x80, 0, 2, 0, 0, -1, -1, 0, 0, 0, 0, 0),
                row(1, 0, 0x4, -1, 0, 0, 0, SIGN, -1, 0, 0, 0, 0, 0),
                row(2, 0, 0x4, -1, 0, 0, 0, PICKUP, -1, 0, 0, 0, 0, 0),
                row(3, 0, 0x4, 0, 2, 0, 0, -1, -1, 0, 0, 0, 0, 0)));
        GameHarness.write("persobjs.bin", table(row(0, 0, PLAYER_X, PLAYER_Y, 0, 0)));
        GameHarness.write("objects.bin", table(row(0, 1, 32, 40, 16, 16), row(0, 2, 32, 130, 16, 16),
                row(0, 3, 120, 60, 0, 0)));
        // walk set 0: 4 facings x 8 actions; action 0 stands (sprite 1), 7 walks (sprite 2)
        ByteArrayOutputStream walk = new ByteArrayOutputStream();
        u16(walk, 1);
        u16(walk, 4);
        for (int d = 0; d < 4; d++) {
            u16(walk, 8);
            for (int s = 0; s < 8; s++) {
                u16(walk, s == 0 ? 1 : s == 7 ? 2 : -1);
            }
        }
        GameHarness.write("walkAnimations.bin", walk.toByteArray());
        byte[][] sprites = new byte[208][];
        for (int i = 0; i < 208; i++) {
            sprites[i] = new byte[5];
        }
        sprites[1] = sprite(1, 1, 0, -8, -16);
        sprites[2] = sprite(2, 2, 0, -8, -16);
        sprites[137] = sprite(1, 1, 1, -8, -6);
        GameHarness.write("anims.bin", GameHarness.chunks(sprites));
        ByteArrayOutputStream rects = new ByteArrayOutputStream();
        rects.write(2);
        for (int v : new int[] {0, 0, 16, 16, 0, 0, 16, 6}) {
            u16(rects, v);
        }
        GameHarness.write("animBanks.bin", GameHarness.chunks(new byte[208], png(16, 16, 0xFFFFFF), rects.toByteArray()));

        // tiles.bin #0: flag byte per tile (0 blocks); #1: strip of tiles 0-9, one palette colour
        GameHarness.write("tiles.bin", GameHarness.chunks(new byte[] {1, 0, 1}, png(160, 16, 0x000000)));
        GameHarness.write("plte.bin", GameHarness.chunks(palette(0x3366CC)));
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        u16(map, 20);
        u16(map, 16);
        u16(map, 0);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 20; x++) {
                boolean water = x >= 2 && x < 5 && y >= 8 && y < 10;
                map.write(x == WALL_COLUMN || x == 5 && y == 1 ? 2 : water ? 3 : 1);
                map.write(0);
                map.write(x == 2 && y == 6 ? 1 : 0);
            }
        }
        GameHarness.write("maps.bin", GameHarness.chunks(map.toByteArray()));
        ByteArrayOutputStream shapes = new ByteArrayOutputStream();
        u16(shapes, 1);
        u16(shapes, 1);
        for (int v : new int[] {32, 128, 48, 32}) {
            u16(shapes, v);
        }
        GameHarness.write("shapes.bin", shapes.toByteArray());
    }

    /**
     * Boot code: new game (the player from persobjs.bin is object 0), map state 6, map 0, player
     * control, and the view opened (transition 3, bars open; until then the map lies under a dark fill).
     */
    static GameHarness.Script boot(GameHarness.Script s) {
        return s.entry(0, "boot").label("boot").fn(83).push(6).setVar(31).fn(110, 0).fn(121, 0).fn(104, 3, 0, 1);
    }

    /** Script code that yields frame by frame until 5/FIRE is latched (op 1), then consumes it (op 3). */
    static GameHarness.Script awaitFire(GameHarness.Script s, String label) {
        return s.label(label).fn(99).fn(1).push(9).jump(0x2F, label).fn(3);
    }

    static short[] row(int... values) {
        short[] r = new short[values.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = (short) values[i];
        }
        return r;
    }

    /** readArray2D: u16 rows, each u16 n and n shorts. */
    static byte[] table(short[]... rows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        u16(out, rows.length);
        for (short[] r : rows) {
            u16(out, r.length);
            for (short v : r) {
                u16(out, v);
            }
        }
        return out.toByteArray();
    }

    /**
     * Sprite record (GC loadSprite): `parts` enabled parts of `frames` frames each, 200 ms a frame
     * (speed 100 x duration 2), looping; every frame shows bank rectangle `rect` at (x, y).
     */
    static byte[] sprite(int parts, int frames, int rect, int x, int y) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(parts);
        u16(out, 100);
        out.write(-1);
        for (int p = 0; p < parts; p++) {
            out.write(p);
        }
        out.write(0);
        for (int p = 0; p < parts; p++) {
            out.write(1);
        }
        for (int p = 0; p < parts; p++) {
            out.write(frames);
        }
        for (int p = 0; p < parts * frames; p++) {
            for (int v : new int[] {2, rect, x, y, 0}) {
                u16(out, v);
            }
        }
        return out.toByteArray();
    }

    /**
     * plte.bin chunk: 64 colours (rgb, then black), then the CRC of "PLTE" and them, as loadImage
     * patches it in. The chunk's length, 192, has its top bit set in the byte loadImage looks for.
     */
    static byte[] palette(int rgb) {
        byte[] colours = colours(rgb);
        CRC32 crc = new CRC32();
        crc.update("PLTE".getBytes());
        crc.update(colours);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(colours, 0, colours.length);
        GameHarness.int32(out, (int) crc.getValue());
        return out.toByteArray();
    }

    /** 64 palette colours: rgb, then black. */
    static byte[] colours(int rgb) {
        byte[] c = new byte[192];
        c[0] = (byte) (rgb >> 16);
        c[1] = (byte) (rgb >> 8);
        c[2] = (byte) rgb;
        return c;
    }

    /** One-colour paletted PNG of 64 palette entries (blank art whose colour plte.bin replaces). */
    static byte[] png(int w, int h, int rgb) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, 0, 8);
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        GameHarness.int32(ihdr, w);
        GameHarness.int32(ihdr, h);
        ihdr.write(new byte[] {8, 3, 0, 0, 0}, 0, 5);
        pngChunk(out, "IHDR", ihdr.toByteArray());
        pngChunk(out, "PLTE", colours(rgb));
        byte[] raw = new byte[(w + 1) * h];
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] packed = new byte[raw.length + 64];
        byte[] idat = java.util.Arrays.copyOf(packed, deflater.deflate(packed));
        pngChunk(out, "IDAT", idat);
        pngChunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) {
        GameHarness.int32(out, data.length);
        byte[] typed = new byte[4 + data.length];
        System.arraycopy(type.getBytes(), 0, typed, 0, 4);
        System.arraycopy(data, 0, typed, 4, data.length);
        out.write(typed, 0, typed.length);
        CRC32 crc = new CRC32();
        crc.update(typed);
        GameHarness.int32(out, (int) crc.getValue());
    }

    static void u16(ByteArrayOutputStream out, int v) {
        out.write(v >> 8);
        out.write(v);
    }
}
