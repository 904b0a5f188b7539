import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.util.DeviceEntry;

/** Data and host helpers for the menu, text and screen tests: string tables, a second start, requested URLs. */
final class Ui {
    /** Texts 0..370 with the given (id, text) pairs set, the rest empty. */
    static String[] texts(Object... idText) {
        String[] t = new String[371];
        Arrays.fill(t, "");
        for (int i = 0; i < idText.length; i += 2) {
            t[(Integer) idText[i]] = (String) idText[i + 1];
        }
        return t;
    }

    /** A string table (formats.md §4): LE count and longest length, one Latin-1 range, strings ended by 0xFF. */
    static byte[] table(String... strings) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int longest = 1;
        for (String s : strings) {
            longest = Math.max(longest, s.length());
        }
        out.write(strings.length);
        out.write(strings.length >> 8);
        out.write(longest);
        out.write(longest >> 8);
        out.write(new byte[] {1, 0, (byte) 255, 0, 0, 0, 0, 0, 0}, 0, 9);
        for (String s : strings) {
            for (char c : s.toCharArray()) {
                out.write(c);
            }
            out.write(255);
        }
        return out.toByteArray();
    }

    /** /t.bin with one language per codes entry; prompt = chunk 1, then each language's texts. */
    static byte[] tbin(String[] codes, String[] prompt, String[]... languages) {
        List<String> head = new ArrayList<>(Arrays.asList(String.valueOf(codes.length), ""));
        head.addAll(Arrays.asList(codes));
        head.add("/s.bin");
        for (String c : codes) {
            head.add("1");
        }
        byte[][] parts = new byte[2 + languages.length][];
        parts[0] = table(head.toArray(new String[0]));
        parts[1] = table(prompt);
        for (int i = 0; i < languages.length; i++) {
            parts[2 + i] = table(languages[i]);
        }
        return GameHarness.chunks(parts);
    }

    /** The smallest map 0 (jobs.md §10) for screen state 6: 11 x 14 empty cells, no objects, no tiles. */
    static void writeMap() throws Exception {
        byte[] cells = new byte[6 + 11 * 14 * 3];
        cells[1] = 11;
        cells[3] = 14;
        GameHarness.write("maps.bin", GameHarness.chunks(cells));
        GameHarness.write("shapes.bin", new byte[] {0, 1, 0, 0});
        GameHarness.write("tiles.bin", GameHarness.chunks(new byte[10]));
        GameHarness.write("objects.bin", new byte[2]);
        GameHarness.write("persobjs.bin", new byte[2]);
    }

    static final List<String> requests = new Vector<>();

    /** Collects what MicroEmulator's headless host does with MIDlet.platformRequest: it only logs the URL. */
    static void listenForRequests() {
        Message.addListener((level, title, text, error) -> {
            String prefix = "MIDlet requests that the device handle the following URL: ";
            if (text != null && text.startsWith(prefix)) {
                requests.add(text.substring(prefix.length()));
            }
        });
    }

    /**
     * Starts MainMidlet a second time, as the handset does on the next launch: its classes loaded afresh
     * (static fields at their first values) by MicroEmulator's MIDlet class loader, and the record
     * stores of the first run kept. Returns the new GameCanvas class.
     */
    static Class<?> restart(String... descriptorLines) throws Exception {
        RecordStoreManager stores = MIDletBridge.getRecordStoreManager();
        Headless host = new Headless();
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common common = (Common) f.get(host);
        String classes = new File("target/test-classes").getAbsolutePath() + File.pathSeparator
                + new File("target/classes").getAbsolutePath();
        common.initParams(new ArrayList<>(Arrays.asList("--appclasspath", classes, "MainMidlet", "--propertiesjad", GameHarness.descriptor(descriptorLines))),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                org.microemu.device.j2se.J2SEDevice.class);
        common.setRecordStoreManager(stores);
        GameHarness.countFrames();
        common.initMIDlet(true);
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
    }

    /** A shared script var, or -999 while the boards are not made yet. */
    static int var(int id) throws Exception {
        short[] board = (short[]) GameHarness.get("scriptVars");
        return board == null ? -999 : board[id];
    }

    static Object get(Class<?> canvas, String field) throws Exception {
        Field f = canvas.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }
}
