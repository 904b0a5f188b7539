/*
 * A one-note MIDI file is packed as the single effect in sfx.bin and as two tracks in m.bin. The
 * boot script then maps key codes to sound calls: 9 (FIRE) plays effect 0, 1 (UP) selects music
 * mode and track 0, 3 (DOWN) returns to effects mode, 2 (RIGHT) clears the music flag and requests
 * a track, and 4 (LEFT) stops all sound. After each press, the test checks the game's sfxPlayer
 * and musicPlayer fields and the list of Players that MicroEmulator holds open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Effects from /sfx.bin and music from /m.bin through MicroEmulator's Players, driven by keys. */
public class SoundTest {
    /** A one-note MIDI file (format 0, one long note). */
    static byte[] midi() throws Exception {
        // Header chunk: length 6, format 0, one track, 96 ticks per quarter note.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Note-on for key 60 at velocity 64; the delta 0x8F 0x00 is a variable-length number,
        // (0x0F << 7) | 0 = 1920 ticks, that is 20 quarter notes; then note-off and the
        // end-of-track meta event FF 2F 00.
        byte[] track = {0, (byte) 0x90, 60, 64, (byte) 0x8F, 0, (byte) 0x80, 60, 0, 0, (byte) 0xFF, 0x2F, 0};
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.length);
        out.write(track);
        return bytes.toByteArray();
    }

    /** The Players MicroEmulator holds open for the MIDlet. */
    @SuppressWarnings("unchecked")
    static List<Player> openPlayers() throws Exception {
        // A private static field of MIDletBridge, read by reflection.
        Field f = MIDletBridge.class.getDeclaredField("players");
        f.setAccessible(true);
        return (List<Player>) f.get(null);
    }

    static Player player(String field) throws Exception {
        return (Player) GameHarness.get(field);
    }

    @Test
    public void effectsAndMusicPlayAndStop() throws Exception {
        GameHarness.clean();
        GameHarness.write("sfx.bin", GameHarness.chunks(midi()));
        GameHarness.write("m.bin", GameHarness.chunks(midi(), midi()));
        GameHarness.Script s = new GameHarness.Script().entry(0, "boot")
                .label("boot").push(1).setFlag(2).push(1).setFlag(3)          // effects and music on
                .label("keys").fn(1).setVar(200).fn(3)
                .getVar(200).push(9).jump(0x2D, "effect")
                .getVar(200).push(1).jump(0x2D, "music")
                .getVar(200).push(3).jump(0x2D, "effects")
                .getVar(200).push(2).jump(0x2D, "off")
                .getVar(200).push(4).jump(0x2D, "stop")
                .label("idle").fn(99).jump(0x0C, "keys")
                .label("effect").fn(72, 0).jump(0x0C, "idle")
                .label("music").fn(74, 0).fn(72, 17).jump(0x0C, "idle")          // music mode, track 0
                .label("effects").fn(74, 1).jump(0x0C, "idle")                   // back to effects: music stops
                .label("stop").fn(73).jump(0x0C, "idle")
                .label("off").push(0).setFlag(3).fn(74, 0).fn(72, 18).jump(0x0C, "idle"); // music off, then a track
        GameHarness.write("scripts.bin", s.bytes());
        GameHarness.start();
        assertTrue(GameHarness.waitFor(() -> (Integer) GameHarness.get("currentState") == 999, 10000));

        GameHarness.press(GameHarness.FIRE);
        // Up to 5 seconds for this first Player; later waits allow 3.
        assertTrue("FIRE plays effect 0 (the first Player takes a while)",
                GameHarness.waitFor(() -> GameHarness.get("sfxPlayer") != null, 5000));
        Player effect = player("sfxPlayer");
        assertEquals("audio/midi", effect.getContentType());
        assertEquals("the effect is started", Player.STARTED, effect.getState());

        GameHarness.press(GameHarness.UP);
        assertTrue("UP plays track 0 in music mode", GameHarness.waitFor(() -> GameHarness.get("musicPlayer") != null, 3000));
        Player music = player("musicPlayer");
        assertEquals("the music is started", Player.STARTED, music.getState());
        // The effect is closed before the music Player starts, so a single Player is open.
        assertEquals("the effect was closed first", Player.CLOSED, effect.getState());
        assertNull(player("sfxPlayer"));
        assertEquals("one Player at a time", 1, openPlayers().size());
        GameHarness.press(GameHarness.UP);
        // The same Player object after a second UP: the running track was left as it was.
        assertSame("the track already playing is not restarted", music, player("musicPlayer"));
        assertEquals(Player.STARTED, music.getState());

        GameHarness.press(GameHarness.DOWN);
        // Key code 3 runs fn 74 with 1, which leaves music mode and closes the music Player.
        assertTrue("leaving music mode stops the music", GameHarness.waitFor(() -> GameHarness.get("musicPlayer") == null, 3000));
        assertEquals(Player.CLOSED, music.getState());
        assertEquals(0, openPlayers().size());

        // Key code 2 clears flag 3 before asking for a track in music mode, so no Player is
        // opened.
        GameHarness.press(GameHarness.RIGHT);
        assertNull("with music off in the settings no track plays", player("musicPlayer"));
        assertEquals(0, openPlayers().size());
        GameHarness.press(GameHarness.FIRE);
        assertTrue("effects still play", GameHarness.waitFor(() -> GameHarness.get("sfxPlayer") != null, 3000));
        effect = player("sfxPlayer");
        // Key code 4 runs fn 73, which closes the playing effect.
        GameHarness.press(GameHarness.LEFT);
        assertNull("stop all", player("sfxPlayer"));
        assertEquals(Player.CLOSED, effect.getState());
        assertEquals(0, openPlayers().size());
    }
}
