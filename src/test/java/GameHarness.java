import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Starts MainMidlet in MicroEmulator's headless host, in this JVM, with a test's own resource files
 * written at the root of target/test-classes (earlier on the class path than the shipped ones), and
 * drives it with keys. One start per test class: the canvas is static.
 */
final class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * How many times slower than a quiet one a shared machine may run: each wait for the game allows
     * this many times the time that a quiet machine takes with room to spare.
     */
    static final int SLOWER = 5;

    /** Frames the game has painted, as MicroEmulator's display tells each repaint. */
    private static final AtomicInteger frames = new AtomicInteger();

    private static final File ROOT = new File(GameHarness.class.getResource("/GameHarness.class").getPath()).getParentFile();

    /** Removes resource files left by another test class, so each class sees only its own. */
    static void clean() {
        for (File f : ROOT.listFiles()) {
            if (f.getName().endsWith(".bin")) {
                f.delete();
            }
        }
    }

    static void write(String name, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(ROOT, name));
        out.write(data);
        out.close();
    }

    /** Starts the MIDlet; each extra line goes into its descriptor (e.g. "multilang: ASK"). */
    static void start(String... descriptorLines) throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MainMidlet",
                "--propertiesjad", descriptor(descriptorLines)});
        countFrames();
        waitFor(() -> MainMidlet.canvas != null, 5000);
    }

    /** Counts the frames of the host that has just been made (each start makes its own display). */
    static void countFrames() throws Exception {
        Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
        context.setAccessible(true);
        ((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent()
                .addDisplayRepaintListener(image -> frames.incrementAndGet());
    }

    /** Writes a descriptor (JAD) naming MainMidlet, with the extra lines, and returns its path. */
    static String descriptor(String... lines) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        StringBuilder text = new StringBuilder("MIDlet-1: Tactics, , MainMidlet\nMIDlet-Name: Tactics\n"
                + "MIDlet-Vendor: Studio\nMIDlet-Version: 1.0.0\n");
        for (String line : lines) {
            text.append(line).append('\n');
        }
        FileOutputStream out = new FileOutputStream(jad);
        out.write(text.toString().getBytes("UTF-8"));
        out.close();
        return jad.getPath();
    }

    /**
     * A key to the running MIDlet's canvas (after Ui.restart, the one whose classes were loaded afresh),
     * held for 120 ms, then given 250 ms to take effect, each counted in the game's frames as well.
     */
    static void press(int keyCode) throws Exception {
        Object canvas = canvas();
        key(canvas, "keyPressed", keyCode);
        frames(canvas.getClass(), 120);
        key(canvas, "keyReleased", keyCode);
        frames(canvas.getClass(), 250);
    }

    static void key(String event, int keyCode) throws Exception {
        key(canvas(), event, keyCode);
    }

    private static void key(Object canvas, String event, int keyCode) throws Exception {
        canvas.getClass().getMethod(event, int.class).invoke(canvas, keyCode);
    }

    static Object canvas() throws Exception {
        return MIDletBridge.getCurrentMIDlet().getClass().getField("canvas").get(null);
    }

    /**
     * Waits millis, and on until the game has painted as many frames as a quiet machine paints in that
     * time (one each 50 ms, the engine's frame), or its thread has ended: a slow machine gets as many
     * frames as a quiet one.
     */
    static void frames(Class<?> game, long millis) throws Exception {
        int first = frames.get();
        Thread.sleep(millis);
        waitFor(() -> frames.get() - first >= (millis + 49) / 50 || Ui.get(game, "gameThread") == null, 5000);
    }

    /** Waits until the condition holds, for up to SLOWER times millis; answers whether it holds. */
    static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis * SLOWER;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.call();
    }

    static Object get(String field) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String field, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Shared script variable 16..255 (the board), as scripts read it with op 0x15. */
    static int var(int id) throws Exception {
        return ((short[]) get("scriptVars"))[id];
    }

    static Object call(String method, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * The emulator's display as last painted (the full-screen canvas at its top left), ARGB, row by row.
     * It is read on the display's event thread, which paints too, so a whole frame shows, never one
     * half painted.
     */
    static int[] screen() throws Exception {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        int w = (Integer) get("screenWidth"), h = (Integer) get("screenHeight");
        int[] rgb = new int[w * h];
        FutureTask<int[]> read = new FutureTask<>(() -> {
            display.getDisplayImage().getRGB(rgb, 0, w, 0, 0, w, h);
            return rgb;
        });
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(read);
        return read.get();
    }

    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(rs.getNextRecordID() - 1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Chunk file: 3 ignored bytes, then big-endian offsets counted from byte 3, then the chunks. */
    static byte[] chunks(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        out.write(0);
        int offset = 4 * (parts.length + 1);
        int32(out, offset);
        for (byte[] p : parts) {
            int32(out, offset += p.length);
        }
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    static void int32(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    /**
     * Writes script byte code: a table of 5-byte entries (entry n at 5n), then the code. Immediates
     * are little-endian, jumps are relative to the byte after their operand.
     */
    static final class Script {
        private final ByteArrayOutputStream code = new ByteArrayOutputStream();
        private final Map<String, Integer> labels = new HashMap<>();
        private final Map<Integer, String> fixups = new HashMap<>();
        private final String[] entries = new String[22];

        /** Entry n jumps to label; entries without a label return at once. */
        Script entry(int n, String label) {
            entries[n] = label;
            return this;
        }

        Script label(String name) {
            labels.put(name, code.size());
            return this;
        }

        Script op(int... bytes) {
            for (int b : bytes) {
                code.write(b);
            }
            return this;
        }

        Script push(int v) {
            return v == 0 ? op(0x2A) : v == 1 ? op(0x38) : v >= 2 && v <= 35 ? op(0x40 + v) : op(0x13, v & 255, v >> 8 & 255);
        }

        /** Calls engine function fn with the given arguments pushed in order. */
        Script fn(int fn, int... args) {
            for (int a : args) {
                push(a);
            }
            return fn <= 155 ? op(100 + fn) : op(0x18, fn);
        }

        Script setVar(int v) {
            return op(0x17, v);
        }

        Script getVar(int v) {
            return op(0x15, v);
        }

        Script setFlag(int f) {
            return op(0x16, f & 255, f >> 8);
        }

        /** op 0x0C jump, 0x1F jump if non-zero, 0x20 jump if zero, 0x2D jump if equal (rel32). */
        Script jump(int op, String label) {
            code.write(op);
            fixups.put(code.size(), label);
            return op(0, 0, 0, 0);
        }

        Script ret() {
            return op(0x0F);
        }

        byte[] bytes() {
            int base = entries.length * 5;
            byte[] body = code.toByteArray();
            for (Map.Entry<Integer, String> f : fixups.entrySet()) {
                put32(body, f.getKey(), labels.get(f.getValue()) - f.getKey() - 4);
            }
            byte[] out = new byte[base + body.length];
            for (int n = 0; n < entries.length; n++) {
                out[5 * n] = 0x0F;
                if (entries[n] != null) {
                    out[5 * n] = 0x0C;
                    put32(out, 5 * n + 1, base + labels.get(entries[n]) - 5 * n - 5);
                }
            }
            System.arraycopy(body, 0, out, base, body.length);
            return out;
        }

        private static void put32(byte[] b, int at, int v) {
            for (int i = 0; i < 4; i++) {
                b[at + i] = (byte) (v >> 8 * i);
            }
        }
    }
}
