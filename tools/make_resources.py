#!/usr/bin/env python3
"""Writes the plainest working resource files for GameCanvas into src/main/resources/.

Run from anywhere:  python3 tools/make_resources.py
Layouts follow the loaders in src/main/java/GameCanvas.java (methods named below).  Images are blank (plain-colour or transparent)
PNGs; fonts have blank glyph sheets but real metrics; scripts.bin boots into a menu.
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---------------------------------------------------------------- containers and images

def chunks(parts):
    """Chunk file (openChunkFile, readChunk): 3 ignored bytes, then int32 BE offsets
    T[0..n] counted from file offset 3; T[0] = 4*(n+1) = table size; chunk i = [T[i], T[i+1])."""
    offs = [4 * (len(parts) + 1)]
    for p in parts:
        offs.append(offs[-1] + len(p))
    return b'\0\0\0' + b''.join(struct.pack('>i', o) for o in offs) + b''.join(parts)

def png_chunk(t, d):
    return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)

def png(w, h, colour=(0, 0, 0, 0)):
    """RGBA PNG of w x h; colour is an (r,g,b,a) tuple or a function of (x, y) giving one."""
    pixel = colour if callable(colour) else lambda x, y: colour
    rows = b''.join(b'\0' + b''.join(bytes(pixel(x, y)) for x in range(w)) for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + png_chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + png_chunk(b'IDAT', zlib.compress(rows, 9)) + png_chunk(b'IEND', b''))

CLEAR = (0, 0, 0, 0)
def rgb(v):
    return (v >> 16 & 255, v >> 8 & 255, v & 255, 255)

# ---------------------------------------------------------------- /t.bin string tables

def strtab(strings):
    """loadStringTable / readLocalizedTexts.  Counts little-endian:
    u16 count, u16 maxLen, u8 R=1, range {u8 first=0, u8 count=255, u16 base=0} (byte b -> char b),
    2 ignored bytes, u16 N=0 (no lookup table), then each string's bytes + 0xFF."""
    enc = [s.encode('latin-1') for s in strings]
    assert all(0xff not in e for e in enc)
    head = struct.pack('<HHB BBH 2x H', len(enc), max(1, max(map(len, enc))), 1, 0, 255, 0, 0)
    return head + b''.join(e + b'\xff' for e in enc)

# Text ids: 1-39 and 100-199 are the game's own; the others are ids the engine reads itself.
# Each text is (English, German); the font has no umlauts.
(T_TITLE, T_NEW, T_CONTINUE, T_SETTINGS, T_ABOUT, T_MORE, T_QUIT, T_SOUND, T_MUSIC, T_FAST, T_BARS,
 T_LANGUAGE, T_ERASE, T_BACK, T_ERASE_ASK, T_RESUME, T_SAVE, T_RANKING, T_RESTART, T_SAVED, T_GUIDE,
 T_GUIDE_ROLE, T_GREETING, T_ASK_HELP, T_THANKS, T_LATER, T_SIGN, T_SIGN_TEXT, T_PLACE, T_REST_ASK,
 T_RESTED, T_FOUND, T_HERB) = range(1, 34)
T_ABOUT_TEXT = 95
TEXTS = {
    T_TITLE: ('Tactics', 'Tactics'), T_NEW: ('New game', 'Neues Spiel'), T_CONTINUE: ('Continue', 'Weiter'),
    T_SETTINGS: ('Settings', 'Optionen'), T_ABOUT: ('About', 'Info'), T_MORE: ('More games', 'Mehr Spiele'),
    T_QUIT: ('Quit', 'Beenden'), T_SOUND: ('Sound', 'Ton'), T_MUSIC: ('Music', 'Musik'),
    T_FAST: ('Fast battles', 'Schnelle Kaempfe'), T_BARS: ('Health bars', 'Lebensbalken'),
    T_LANGUAGE: ('Language', 'Sprache'), T_ERASE: ('Erase saved game', 'Spielstand loeschen'),
    T_BACK: ('Back', 'Zurueck'), T_ERASE_ASK: ('Erase the saved game?', 'Den Spielstand loeschen?'),
    T_RESUME: ('Resume', 'Fortsetzen'), T_SAVE: ('Save', 'Speichern'), T_RANKING: ('Ranking code', 'Ranglisten-Code'),
    T_RESTART: ('Restart', 'Neustart'), T_SAVED: ('The game is saved.', 'Das Spiel ist gespeichert.'),
    T_GUIDE: ('Mira', 'Mira'), T_GUIDE_ROLE: ('the guide', 'die Fuehrerin'),
    T_GREETING: ('Welcome, heroes! Goblins camp east of the river.', 'Willkommen, Helden! Goblins lagern oestlich des Flusses.'),
    T_ASK_HELP: ('Will you drive them away?', 'Vertreibt ihr sie?'),
    T_THANKS: ('Thank you! Read the sign by the pond first.', 'Danke! Lest zuerst das Schild am Teich.'),
    T_LATER: ('Then rest a while. They will wait.', 'Dann ruht euch aus. Sie warten.'),
    T_SIGN: ('Sign', 'Schild'),
    T_SIGN_TEXT: ('Welcome to :1:. The ford was built :0: years ago by the first settlers, who crossed the river '
                  'with their carts and stayed because the water was clear and the fields were wide. Travellers '
                  'rest by the pond, fill their flasks and tell each other of the roads ahead. Beware the hills in '
                  'the east: goblins have been seen there, and no cart has come through for many days. Keep '
                  'together, mind your health and do not fight alone.',
                  'Willkommen in :1:. Die Furt wurde vor :0: Jahren von den ersten Siedlern gebaut, die mit ihren '
                  'Karren den Fluss querten und blieben, weil das Wasser klar und die Felder weit waren. Reisende '
                  'rasten am Teich, fuellen ihre Flaschen und erzaehlen von den Wegen. Huetet euch vor den Huegeln '
                  'im Osten: dort wurden Goblins gesehen, und seit Tagen kam kein Karren durch. Bleibt zusammen, '
                  'achtet auf eure Kraefte und kaempft nicht allein.'),
    T_PLACE: ('Willow Ford', 'Weidenfurt'), T_REST_ASK: ('Rest by the water?', 'Am Wasser rasten?'),
    T_RESTED: ('You feel rested.', 'Ihr fuehlt euch erholt.'), T_FOUND: ('Found', 'Gefunden'),
    T_HERB: ('A healing herb.', 'Ein Heilkraut.'),
    # party status and ranking labels; 62 = ranking-code alphabet, exactly 32 letters
    58: ('XP', 'EP'), 59: ('HP', 'LP'), 60: ('Level', 'Stufe'), 61: ('Energy', 'Energie'),
    62: ('ABCDEFGHJKLMNPQRSTUVWXYZ23456789',) * 2,
    367: ('Records', 'Rekorde'), 369: ('Play time', 'Spielzeit'),
    86: ('OK', 'OK'), 93: ('Not now', 'Spaeter'),   # opcode 36 two-choice answers (item 0, item 1)
    89: ('No', 'Nein'), 97: ('Yes', 'Ja'),          # opcode 35 yes/no answers (97 = item 0, 89 = item 1)
    94: ('Back', 'Zurueck'),                         # right soft-key label (setHintText)
    # about text (buildAboutText): ':0:' <- MIDlet-Version, ':1:' <- web address;
    # a backslash is a line break in layoutText
    T_ABOUT_TEXT: ('Version :0:\\\\:1:',) * 2,
}
N_TEXTS = 371                       # ids 0..370 (the code reads up to 370)
LANGUAGES = ('EN', 'DE')
# t.bin chunk 1, the language prompt (opcode 46): the names, then each one's question (flag 23
# makes the menu title text n + 2 for highlighted item n)
PROMPT = ['English', 'Deutsch', 'Language?', 'Sprache?']

def t_bin():
    # language count, -, language codes, title file, title chunk per language
    header = [str(len(LANGUAGES)), ''] + list(LANGUAGES) + ['/s.bin'] + ['1'] * len(LANGUAGES)
    return chunks([strtab(header), strtab(PROMPT)] +
                  [strtab([TEXTS.get(i, ('', ''))[n] for i in range(N_TEXTS)]) for n in range(len(LANGUAGES))])

# ---------------------------------------------------------------- /fonts.bin

FONT_CHARS = [chr(c) for c in range(0x21, 0x7f)] + [chr(c) for c in range(0xa6, 0xad)]  # + icon glyphs

def font(cell_w, cell_h, space, line_h, lead):
    """Chunk 2f = glyph sheet PNG, 2f+1 = metrics (loadFonts, ), big-endian:
    s16 G, u8 flags (1 = one char per glyph, no background rects),
    s16 A = space advance << 8 | letter spacing, s16 B = line height << 8 | leading
    (font height = hi - lo, ), then per glyph u16 char, int32 rect x<<24|y<<16|w<<8|h in
    the sheet, int32 info dx<<24|dy<<16|advance<<8|height.  Glyphs sit in a 16-column grid."""
    cols = 16
    rows = (len(FONT_CHARS) + cols - 1) // cols
    m = struct.pack('>hBhh', len(FONT_CHARS), 1, space << 8, line_h << 8 | lead)
    for i, ch in enumerate(FONT_CHARS):
        x, y = i % cols * cell_w, i // cols * cell_h
        m += struct.pack('>HII', ord(ch), x << 24 | y << 16 | cell_w << 8 | cell_h, cell_w << 8 | cell_h)
    return [png(cols * cell_w, rows * cell_h, CLEAR), m]

def fonts_bin():
    return chunks(font(6, 10, 4, 12, 2) + font(5, 8, 3, 9, 1))   # font 0: text, font 1: battle digits

# ---------------------------------------------------------------- /functions.bin

# Engine function n (VM byte 100+n, or 0x18 n) -> flag byte: args popped | 0x80 if a result is
# pushed.  Read off the cases of runOpcode (): args = highest args[k] used + 1,
# result = the case assigns `result`.  No case (no-op): 0 2 14 21 29 32 50 53 56 57 58 60 81 82
# 87 88 89 97; 75 has no case here but pops 1 (vibrate in the other version).  160 copies `args`
# whole and reads [0..3] (; effects rows are 4 long), so it takes 4.
R = 0x80
FUNCS = {
    1: R|0, 3: 0, 4: R|1, 5: 3, 6: R|2, 7: R|3, 8: 2, 9: 2, 10: 2, 11: 1, 12: 2, 13: 3,
    15: R|2, 16: 3, 17: R|1, 18: R|1, 19: R|4, 20: R|2, 22: 0, 23: R|0, 24: 1, 25: R|2,
    26: R|2, 27: 1, 28: 2, 30: 2, 31: 2, 33: 3, 34: 3, 35: R|2, 36: R|1, 37: 0, 38: 0,
    39: R|0, 40: 1, 41: R|0, 42: R|0, 43: 0, 44: 1, 45: R|0, 46: 0, 47: 1, 48: 1, 49: 1,
    51: 4, 52: 6, 54: 5, 55: R|1, 59: 2, 61: R|1, 62: 1, 63: 1, 64: 0, 65: R|2, 66: 1,
    67: 3, 68: 2, 69: 1, 70: 0, 71: 0, 72: 1, 73: 0, 74: 1, 75: 1, 76: 3, 77: 0, 78: 0,
    79: 0, 80: R|0, 83: 0, 84: 0, 85: 0, 86: R|0, 90: 0, 91: 0, 92: 3, 93: 3, 94: R|1,
    95: 1, 96: R|0, 98: 2, 99: 0, 100: 1, 101: 2, 102: 2, 103: 3, 104: 3, 105: R|1,
    106: 1, 107: 1, 108: R|0, 109: 1, 110: 1, 111: R|0, 112: 2, 113: 1, 114: 1, 115: R|1,
    116: R|3, 117: R|1, 118: R|3, 119: 2, 120: R|1, 121: 1, 122: 2, 123: R|5, 124: 0,
    125: 0, 126: R|4, 127: 1, 128: R|2, 129: 3, 130: 4, 131: 0, 132: 2, 133: 0, 134: R|1,
    135: R|0, 136: R|2, 137: R|1, 138: 2, 139: 3, 140: R|0, 141: 1, 142: 1, 143: 1,
    144: R|1, 145: R|2, 146: 2, 147: R|3, 148: 3, 149: R|1, 150: R|1, 151: R|2, 152: 0,
    153: R|1, 154: 2, 155: 2, 156: 1, 157: R|2, 158: R|2, 159: 0, 160: 4, 161: R|2,
}
N_FUNCS = 162

def functions_bin():
    # readArray(s,1,1) (): u16 BE count, then one byte per function
    return struct.pack('>H', N_FUNCS) + bytes(FUNCS.get(n, 0) for n in range(N_FUNCS))

# ---------------------------------------------------------------- /scripts.bin

class Asm:
    """Byte code for runSlots ().  Immediates little-endian; jump offsets are relative to
    the byte after the operand.  entry(n, label): entry n (at address 5n) jumps to label;
    entries without a label return at once."""
    ENTRIES = 22                      # ids 0..21
    def __init__(self):
        self.code, self.labels, self.fixups, self.entries = bytearray(), {}, [], {}
    def entry(self, n, label):
        self.entries[n] = label
    def here(self, name):
        assert name not in self.labels, name
        self.labels[name] = len(self.code)
    def op(self, *b): self.code += bytes(b)
    def push(self, v):                # 2A=0, 38=1, 39=0xFFFF(-1), 42..63 = 2..35, 23 s8, 13 s16
        if v == 0: self.code += b'\x2a'
        elif v == 1: self.code += b'\x38'
        elif v == -1: self.code += b'\x39'
        elif 2 <= v <= 35: self.code.append(64 + v)
        elif -128 <= v <= 127: self.code += bytes([0x23, v & 255])
        else: self.code += bytes([0x13]) + struct.pack('<h', v)
    def load(self, var):  self.code += bytes([0x15, var])    # push var (0-15 slot registers)
    def store(self, var): self.code += bytes([0x17, var])    # var = pop (31 = screen state)
    def inc(self, var):   self.code += bytes([0x3c, var])    # var++
    def flag(self, f):    self.code += bytes([0x14]) + struct.pack('<H', f)   # push flag
    def set_flag(self, f): self.code += bytes([0x16]) + struct.pack('<H', f)  # flag = pop
    def call(self, fn):                                       # engine function: byte 100+fn
        self.code += bytes([100 + fn]) if fn <= 155 else bytes([0x18, fn])
    def fn(self, fn, *args):                                  # push args in order, then call
        for v in args:
            self.push(v)
        self.call(fn)
    def ret(self): self.code += b'\x0f'                       # return; at top level ends the slot
    def _rel32(self, op, label):
        self.code.append(op); self.fixups.append((len(self.code), label)); self.code += b'\0' * 4
    def jump(self, label):     self._rel32(0x0c, label)       # unconditional jump
    def sub(self, label):      self._rel32(0x0e, label)       # call a subroutine (ret comes back)
    def jump_if(self, label):  self._rel32(0x1f, label)       # pop; jump if non-zero
    def jump_not(self, label): self._rel32(0x20, label)       # pop; jump if zero
    # pop b, pop a; jump if a OP b
    def jump_eq(self, label):  self._rel32(0x2d, label)
    def jump_ne(self, label):  self._rel32(0x2f, label)
    def jump_lt(self, label):  self._rel32(0x31, label)
    def jump_le(self, label):  self._rel32(0x33, label)
    def jump_gt(self, label):  self._rel32(0x35, label)
    def jump_ge(self, label):  self._rel32(0x37, label)
    def bytes(self):
        base = 5 * self.ENTRIES
        for pos, label in self.fixups:
            self.code[pos:pos + 4] = struct.pack('<i', self.labels[label] - (pos + 4))
        table = bytearray()
        for n in range(self.ENTRIES):
            if n in self.entries:
                table += b'\x0c' + struct.pack('<i', base + self.labels[self.entries[n]] - 5 * n - 5)
            else:
                table += b'\x0f' + bytes(4)
        return bytes(table + self.code)

# Engine functions (runOpcode case numbers) and vars the scripts use
F_DIALOG, F_CAPTION_BOX, F_YES_NO, F_TWO_CHOICE = 33, 34, 35, 36
F_NEW_MENU, F_MENU_TITLE, F_MENU_ITEM, F_CHECK_ITEM, F_RUN_MENU, F_ENABLE_ITEM, F_HINT = 47, 49, 51, 52, 55, 59, 62
F_QUIT, F_YIELD, F_SLEEP = 84, 99, 100
V_STATE, V_BATTLE_OUTCOME, V_SAVED_MAP, V_SAVED_PLAYER, V_STATE5_SCRIPT = 31, 150, 71, 72, 79
S_PLAIN, S_MAP, S_SPLASH = 5, 6, 8
# the game's own flags (saved with the game): the opening was seen, the goblins are beaten
FL_SOUND, FL_MUSIC, FL_FAST, FL_BARS, FL_LANGUAGE_MENU, FL_OPENING, FL_BEATEN = 2, 3, 8, 9, 23, 100, 101
# objects: heroes 0-3 (persobjs.bin, the leader first), then map 0's objects in objects.bin order
LEADER, SIGN, GUIDE, GOBLIN = 0, 4, 5, 6
K_SIGN, K_GOBLIN, K_PICKUP = 3, 5, 14               # touch kinds (attribute 7); 14 is the engine's pick-up
MUSIC, PICKUP_SOUND = 17, 10                         # /m.bin 0; /sfx.bin 10 plays beside the music mode

def wait_while(a, label, fn, answer=True):
    """Yields frame by frame while engine function fn answers true (or, with answer False, false)."""
    a.here(label); a.call(F_YIELD); a.call(fn)
    if answer: a.jump_if(label)
    else: a.jump_not(label)

def choose(a, cases):
    """Register 0 = the chosen id; jumps to the label of each (id, label)."""
    a.store(0)
    for item, label in cases:
        a.load(0); a.push(item); a.jump_eq(label)

def scripts_bin():
    a = Asm()
    for n, label in ((0, 'boot'), (12, 'map_loaded'), (16, 'touch'), (18, 'restart'), (19, 'pause')):
        a.entry(n, label)
    a.here('boot')
    a.push(-1); a.store(V_STATE5_SCRIPT)   # var 79 = -1: no queued state-5 script (else id 0 reruns)
    a.push(S_PLAIN); a.store(V_STATE)      # var 31 = 5: plain scripted scene (not idle 999)
    a.fn(F_HINT, 0)                        # hide the right soft-key label (also sets its text)
    a.call(F_YIELD)                        # let state 0 finish; resume next frame in state 5
    # no language yet (none saved, no multilang): ask, then sound and music start on
    a.fn(42); a.push(-1); a.jump_ne('known')
    a.sub('ask')
    a.push(1); a.set_flag(FL_SOUND); a.push(1); a.set_flag(FL_MUSIC); a.fn(90)
    a.jump('splash')
    a.here('known')                        # config flags are read without their audio switch: set them again
    a.flag(FL_SOUND); a.set_flag(FL_SOUND); a.flag(FL_MUSIC); a.set_flag(FL_MUSIC)
    a.here('splash')
    a.push(S_SPLASH); a.store(V_STATE)
    for screen in (0, 1, 3):               # two logos on white, then the title slides in
        a.fn(40, screen); wait_while(a, 'logo%d' % screen, 41, False)   # 41: the screen has ended
    a.fn(F_SLEEP, 1500)
    a.jump('main')
    a.here('restart')                      # entry 18, after opcode 91
    a.push(-1); a.store(V_STATE5_SCRIPT)
    a.fn(F_HINT, 0)

    a.here('main')
    a.push(S_PLAIN); a.store(V_STATE)
    a.fn(F_NEW_MENU, 0); a.fn(F_MENU_TITLE, T_TITLE)
    for item, text in enumerate((T_NEW, T_CONTINUE, T_SETTINGS, T_ABOUT)):
        a.fn(F_MENU_ITEM, item, text, 0, int(item == 0))
    a.fn(80); a.jump_if('saved')           # Continue only with a saved game
    a.fn(F_ENABLE_ITEM, 1, 0)
    a.here('saved')
    a.fn(86); a.jump_not('no_url')         # More games only when the descriptor names a URL
    a.fn(F_MENU_ITEM, 4, T_MORE, 0, 0)
    a.here('no_url')
    a.fn(F_MENU_ITEM, 5, T_QUIT, 0, 0)
    a.fn(F_RUN_MENU, -1)
    choose(a, ((0, 'new'), (1, 'continue'), (2, 'main_settings'), (3, 'about'), (4, 'more'), (5, 'quit')))
    a.jump('main')
    a.here('main_settings')
    a.sub('settings'); a.jump('main')
    a.here('about')
    a.fn(F_DIALOG, T_ABOUT, 0, T_ABOUT_TEXT); a.jump('main')
    a.here('more')
    a.fn(85); a.call(F_YIELD); a.jump('main')   # the thread ends, platformRequest, a new thread goes on
    a.here('quit')
    a.call(F_QUIT); a.ret()                # run() ends after this frame

    # the language prompt (opcode 46 loads t.bin chunk 1); cancel keeps the current language
    a.here('ask')
    a.fn(46); a.push(1); a.set_flag(FL_LANGUAGE_MENU); a.fn(F_NEW_MENU, 0)
    for n in range(len(LANGUAGES)):
        a.fn(F_MENU_ITEM, n, n, 0, int(n == 0))
    a.fn(42); a.call(F_RUN_MENU); a.store(1)
    a.push(0); a.set_flag(FL_LANGUAGE_MENU)
    a.load(1); a.push(0); a.jump_lt('ask')
    a.load(1); a.fn(44); a.fn(90); a.ret()

    # settings: checkboxes write their flags at once; leaving saves the config
    a.here('settings')
    a.fn(F_NEW_MENU, 0); a.fn(F_MENU_TITLE, T_SETTINGS)
    for flag, text in ((FL_SOUND, T_SOUND), (FL_MUSIC, T_MUSIC), (FL_FAST, T_FAST), (FL_BARS, T_BARS)):
        a.fn(F_CHECK_ITEM, flag, text, 0, 0, flag, 0)
    for item, text in ((10, T_LANGUAGE), (11, T_ERASE), (12, T_BACK)):
        a.fn(F_MENU_ITEM, item, text, 0, 0)
    a.fn(F_RUN_MENU, 12)
    choose(a, ((10, 'language'), (11, 'erase'), (12, 'settings_done')))
    a.jump('settings')
    a.here('language')
    a.sub('ask'); a.jump('settings')
    a.here('erase')
    a.fn(F_YES_NO, T_ERASE, T_ERASE_ASK); a.jump_not('settings')
    a.fn(78); a.jump('settings')
    a.here('settings_done')
    a.fn(90); a.ret()

    # new game: the party on map 0, then the opening once
    a.here('new')
    a.fn(83); a.push(0); a.set_flag(FL_OPENING); a.push(0); a.set_flag(FL_BEATEN)
    a.push(0); a.store(13); a.push(LEADER); a.store(14); a.sub('enter_map')
    a.flag(FL_OPENING); a.jump_if('playing')
    a.fn(124)                              # the player waits
    a.fn(105, 1); a.fn(104, 3, 0, 1)       # letterbox: the bars close to the dimmed rest
    a.fn(126, GUIDE, 0, 0, 0); a.store(1)  # Mira walks up to the party
    a.load(1); a.push(2); a.push(1); a.fn(129)
    a.here('guide_walks')
    a.call(F_YIELD); a.fn(15, GUIDE, 5); a.push(216); a.jump_gt('guide_walks')
    a.load(1); a.fn(127)
    a.fn(F_CAPTION_BOX, T_GUIDE, T_GUIDE_ROLE, T_GREETING)
    a.fn(F_TWO_CHOICE, T_ASK_HELP); a.jump_if('later')
    a.fn(F_CAPTION_BOX, T_GUIDE, T_GUIDE_ROLE, T_THANKS); a.jump('opened')
    a.here('later')
    a.fn(F_CAPTION_BOX, T_GUIDE, T_GUIDE_ROLE, T_LATER)
    a.here('opened')
    a.push(1); a.set_flag(FL_OPENING)
    a.fn(105, 0); a.fn(104, 3, 0, 1)       # the bars open again
    a.fn(125)                              # the last unlock autosaves
    a.here('playing')
    a.ret()

    # continue: the saved party, map and player
    a.here('continue')
    a.fn(83); a.fn(79)
    a.load(V_SAVED_MAP); a.store(13); a.load(V_SAVED_PLAYER); a.store(14); a.sub('enter_map'); a.ret()

    # register 13 = the map, 14 = the player: map state, the map, the player, music, the view opened
    a.here('enter_map')
    a.push(S_MAP); a.store(V_STATE)
    a.load(13); a.call(110); a.load(14); a.call(121)
    a.fn(74, 0); a.fn(72, MUSIC)
    a.fn(104, 3, 0, 1)
    a.ret()

    # entry 12, as map 0 loads: the water ripples; beaten goblins stay away
    a.here('map_loaded')
    a.fn(141, 1); a.fn(142, 40)
    a.flag(FL_BEATEN); a.jump_not('goblins')
    a.fn(113, GOBLIN)
    a.here('goblins')
    a.ret()

    # entry 16, a touch: register 2 = the object touched, 3 = the player, 4 = its touch kind
    a.here('touch')
    a.load(4); a.push(K_PICKUP); a.jump_eq('pickup')
    a.load(4); a.push(K_GOBLIN); a.jump_eq('goblin')
    a.load(4); a.push(K_SIGN); a.jump_ne('touched')
    a.fn(27, T_SIGN_TEXT); a.fn(30, 0, 120); a.fn(31, 1, T_PLACE)
    a.fn(F_DIALOG, T_SIGN, 0, -2)
    a.fn(F_YES_NO, T_SIGN, T_REST_ASK); a.jump_not('touched')
    a.fn(F_CAPTION_BOX, T_SIGN, T_PLACE, T_RESTED)
    a.here('touched')                      # the sign reads again once the player has stepped off
    a.call(F_YIELD); a.load(3); a.push(0); a.push(1); a.fn(118); a.load(2); a.jump_eq('touched')
    a.load(3); a.load(2); a.fn(119); a.ret()
    a.here('pickup')
    a.load(3); a.load(2); a.fn(119)        # the player touches again
    a.load(2); a.fn(114); a.fn(72, PICKUP_SOUND); a.load(2); a.fn(113)
    a.fn(F_CAPTION_BOX, T_FOUND, T_HERB, T_HERB)
    a.fn(72, MUSIC); a.ret()
    a.here('goblin')
    a.fn(124)
    a.fn(139, 800, 100, 0); wait_while(a, 'shaking', 140)
    a.fn(104, 4, 0, 1); wait_while(a, 'zooming', 108)
    a.sub('battle')
    a.load(V_BATTLE_OUTCOME); a.push(1); a.jump_eq('won')
    a.jump('reset')                        # lost: the world resets, entry 18 opens the main menu
    a.here('won')
    a.push(S_MAP); a.store(V_STATE)       # at once: a state-7 frame would move the heroes again
    a.push(1); a.set_flag(FL_BEATEN)
    for hero in range(4):                  # battle placement used attribute 8 (the follower) as a height
        a.fn(5, hero, 8, hero + 1 if hero < 3 else -1)
    a.load(2); a.fn(113)
    a.fn(104, 3, 0, 1)
    a.fn(125)                              # unlocked: autosaved with the goblins gone
    a.fn(37)                               # the credits scroll over the map, then the main menu
    a.here('credits')
    a.fn(F_SLEEP, 50); a.fn(39); a.jump_not('credits')
    a.fn(38); a.fn(73)
    a.jump('reset')                        # the world resets (a new game loads the party afresh)

    # entry 19, the left soft key on the map or in battle: the in-game menu
    a.here('pause')
    a.fn(F_NEW_MENU, 6)
    for item, text in enumerate((T_RESUME, T_SAVE, T_RANKING, T_SETTINGS, T_RESTART, T_QUIT)):
        a.fn(F_MENU_ITEM, item, text, 0, int(item == 0))
    a.fn(F_RUN_MENU, 0)
    choose(a, ((1, 'save'), (2, 'ranking'), (3, 'pause_settings'), (4, 'reset'), (5, 'quit')))
    a.ret()
    a.here('save')
    a.fn(76, 0, 0, -1); a.fn(F_DIALOG, T_SAVE, 0, T_SAVED); a.ret()
    a.here('ranking')
    a.fn(64); a.fn(27, -1); a.fn(65, 1, 0); a.store(1); a.fn(F_DIALOG, T_RANKING, 0, -2); a.ret()
    a.here('pause_settings')
    a.sub('settings'); a.ret()
    a.here('reset')                        # off the map or the arena first: 91 drops what their frames read
    a.push(S_PLAIN); a.store(V_STATE); a.fn(91); a.ret()

    battle_script(a)
    return a.bytes()

# ---------------------------------------------------------------- world data

def shorts(*values):
    return b''.join(struct.pack('>h', v) for v in values)

def rows(table):
    """readArray2D: u16 row count, each row u16 n and n s16 (objectTemplates, objects, persobjs)."""
    return shorts(len(table)) + b''.join(shorts(len(r), *r) for r in table)

def indexed_png(w, h, palette, index):
    """Paletted PNG (colour type 3): palette = RGB ints, index(x, y) = palette entry of a pixel."""
    rows_ = b''.join(b'\0' + bytes(index(x, y) for x in range(w)) for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + png_chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + png_chunk(b'PLTE', b''.join(struct.pack('>I', c)[1:] for c in palette))
            + png_chunk(b'IDAT', zlib.compress(rows_, 9)) + png_chunk(b'IEND', b''))

def plte(palette):
    """plte.bin chunk (loadImage patches it over a strip's PLTE): RGB bytes, then CRC("PLTE" + them)."""
    body = b''.join(struct.pack('>I', c)[1:] for c in palette)
    return body + struct.pack('>I', zlib.crc32(b'PLTE' + body) & 0xffffffff)

# Sprite colours: bank 0 is a strip of 16 x 16 cells, rectangle n = cell n; the last rectangle is
# the foot box (16 x 6) that opcode 83 reads from sprite 137.
CELLS = [0x3060ff, 0x80a0ff, 0xd02020, 0xff6060, 0x20a040, 0x906030, 0xf0e040]
HERO, HERO_WALK, ENEMY, ENEMY_WALK, FOLK, SIGNPOST, HERB = range(7)
FOOT = len(CELLS)

def sprite(rect, x=-8, y=-16):
    """Sprite record (loadSprite): one layer, width 16, height 16, one event-less frame of 200 ms
    showing bank-0 rectangle `rect` at (x, y)."""
    return bytes([1]) + shorts(16) + bytes([16, 0, 0, 1, 1]) + shorts(2, rect, x, y, 0)

# walk set n (attribute 3) -> 4 facings x 8 actions; action 7 walks, 5 has fallen (WALK_ACTION5), the rest stand
WALK_SETS = [(1, 2), (3, 4), (5, 5), (6, 6), (7, 7)]   # heroes, enemies, Mira, the sign, the herb
SPRITES = {1: sprite(HERO), 2: sprite(HERO_WALK), 3: sprite(ENEMY), 4: sprite(ENEMY_WALK), 5: sprite(FOLK),
           6: sprite(SIGNPOST), 7: sprite(HERB), 137: sprite(FOOT, -8, -6)}

def walk_animations():
    out = shorts(len(WALK_SETS))
    for n, (stand, walk) in enumerate(WALK_SETS):
        fallen = WALK_ACTION5.get(n, stand)
        out += shorts(4) + (shorts(8) + shorts(*([stand] * 5 + [fallen, stand, walk]))) * 4
    return out

def template(walk_set, kind):
    """Attributes 0 template, 1 map, 2 flags, 3 walk set, 4 facing, 5 action, 6 name, 7 touch kind,
    8 follower, then battle values."""
    return [0, 0, 0x4, walk_set, 0, 0, 0, kind, -1] + [0] * 11

# object templates: 1 the sign, 2 the herb, 3 Mira, 4 the goblins on the map; 15-21 battle units
TEMPLATES = {1: template(3, K_SIGN), 2: template(4, K_PICKUP), 3: template(2, -1), 4: template(1, K_GOBLIN)}

# map 0: 24 x 20 cells, walls around and a wall in the middle, a pond (animated area) at the left
MAP_W, MAP_H = 24, 20
FLOOR, WALL, WATER = 0, 1, 2
PALETTE = [0x58a048, 0x707070, 0x3070d0]   # tile n shows palette entry n
POND = (3, 13, 4, 3)                       # cells x, y, w, h

def tile(x, y):
    if x in (0, MAP_W - 1) or y in (0, MAP_H - 1) or x == 12 and 2 <= y <= 9:
        return WALL
    px, py, pw, ph = POND
    return WATER if px <= x < px + pw and py <= y < py + ph else FLOOR

def map_bin():
    cells = b''.join(bytes([tile(x, y) + 1, 0, 0]) for y in range(MAP_H) for x in range(MAP_W))
    return chunks([struct.pack('>HHH', MAP_W, MAP_H, 0) + cells])

def midi(note):
    """A one-note MIDI file (format 0)."""
    track = bytes([0, 0x90, note, 64, 0x83, 0x60, 0x80, note, 0, 0, 0xff, 0x2f, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track

# ---------------------------------------------------------------- the battle

# The BATTLE part of the shipped game: scripts 7, 6, 8, 1, 9, 2 and the subroutine 'battle',
# object templates 15..21, texts, stats.bin, b.bin, g.bin 1-2, battle sprites 10..20 (bank 1).
#
# Interface (see the lead's brief):
#   a.sub('battle') from a slot on the map (state 6, party = persistent objects 0..3) builds the
#   arena, sets var 31 = 7 and returns once the battle is over, with var 150 = 1 (victory) or
#   2 (defeat, after the engine's step 8 "any key"), the screen still in state 7.  The caller must
#   then set var 31 = 6 (or restart) WITHOUT yielding first: the state-7 paint moves every unit each
#   frame, and 'battle' has just put the heroes back on their map positions.
#
# Slots: enemies 0..n-1 (n = 2 or 3, random), heroes n..n+3 (objects 0..3); var 41 = n,
# 42 = 4, 43 = n + 4, 44 = n, 45 = 4.  One row of enemies (146 with 1 row), columns 0..n-1.

# ids

HERO_TEMPLATES = (15, 16, 17, 18)          # kinds 0..3 (template - 15) in stats.bin chunk 6
ENEMY_TEMPLATES = (19, 20, 21)             # kinds 4..6
HERO_WALK_SET, ENEMY_WALK_SET = 0, 1
HERO_LEVEL, ENEMY_LEVEL = 1, 5             # stats.bin rows: the goblins win about one battle in four

# texts (200..260 ours; 40, 41, 42 are read by the engine itself)
T_AIM, T_FALLS, T_BEATEN = 40, 41, 42
T_HERO = (200, 201, 202, 203)
T_ENEMY = (204, 205, 206)
T_STRIKE, T_STORM, T_HITS, T_STORMS, T_WIN, T_LOSE = 207, 208, 209, 210, 211, 212

# menu item ids and icon values (g.bin chunk 0: value v shows frame v + 1)
ITEM_STRIKE, ITEM_STORM = 1, 2
ICON_STRIKE, ICON_STORM = 0, 1             # frames 1 and 2 of the shared icon strip
AREA_SHAPE = 5                             # 157 shape 5: a line of 4 cells along the columns
STORM_COST = 300                           # energy (attr 14, shown / 100)

# vars 150..199
V_OUT, V_RANK, V_KIND, V_MASK, V_DMG, V_REG0, V_I, V_BIT, V_N, V_T = range(150, 160)
V_POS = 160            # 160..167: hero i x, y
V_DEPTH = 168          # 168..171: hero attr 9
V_TOUCH = 172          # 172..175: hero attr 7
V_ENEMY = 180          # 180..182: enemy objects
V_EVENT = 186          # last outcome event seen by script 2

# sprites (anims.bin), all in bank 1 (animBanks chunks 3, 4)
S_FALLEN, S_KO, S_SPARK, S_SPARK2, S_CURSOR, S_TARGET, S_MARK2 = 10, 12, 15, 16, 18, 19, 20

# byte-code helpers

def add(a): a.op(0x00)
def sub_(a): a.op(0x01)
def band(a): a.op(0x02)
def mul(a): a.op(0x21)
def div(a): a.op(0x22)

def attr(a, obj_var, k):
    """push attribute k of the object whose id is in var obj_var."""
    a.load(obj_var); a.push(k); a.call(6)

def slot_attr(a, slot_var, k):
    """push attribute k of the unit in battle slot (var slot_var)."""
    a.load(slot_var); a.call(144); a.push(k); a.call(6)

def drop(a):
    a.store(V_T)

# scripts

def battle_script(a):
    a.entry(7, 'b_turn'); a.entry(6, 'b_hero'); a.entry(8, 'b_enemy')
    a.entry(1, 'b_hit'); a.entry(9, 'b_rest'); a.entry(2, 'b_end')

    # ---- battle: build the arena, run it, wait for the outcome, tidy up
    a.here('battle')
    a.push(0); a.store(V_OUT)
    a.push(0); a.store(V_EVENT)
    a.load(0); a.store(V_REG0)             # register 0 of this slot hears the defeat key (step 8)
    a.push(0); a.store(0)
    for i in range(4):                     # the map state of the heroes the arena overwrites
        a.fn(15, i, 4); a.store(V_POS + 2 * i)
        a.fn(15, i, 5); a.store(V_POS + 2 * i + 1)
        a.fn(6, i, 9); a.store(V_DEPTH + i)
        a.fn(6, i, 7); a.store(V_TOUCH + i)
    a.fn(146, 2, 1)                        # depth scale 2, one enemy row (var 51 = 0)
    a.fn(17, 2); a.push(2); add(a); a.store(V_N)   # 2 or 3 enemies
    for i in range(3):
        if i == 2:
            a.load(V_N); a.push(3); a.jump_lt('b_no_third')
        a.fn(17, 3); a.push(ENEMY_TEMPLATES[0]); add(a); a.call(4); a.store(V_ENEMY + i)
        a.load(V_ENEMY + i); a.push(1); a.call(145); drop(a)    # fixed: reset() deletes it
        a.load(V_ENEMY + i); a.call(156)
        a.fn(147, i, i, 0); drop(a)                             # slot i, column i, row 0
    a.here('b_no_third')
    for i in range(4):
        a.fn(145, i, 0); drop(a)                                # heroes stay after the battle
        a.fn(9, i, 0)                                           # standing (a walker cannot fall)
        a.fn(156, i)                                            # stats (and full HP) from level
        a.push(i); a.push(14); a.fn(6, i, 19); a.call(5)        # full energy
    a.load(V_N); a.store(41)
    a.push(4); a.store(42)
    a.load(V_N); a.push(4); add(a); a.store(43)
    a.load(V_N); a.store(44)
    a.push(4); a.store(45)
    a.push(0); a.store(V_RANK)
    a.push(7); a.store(31)                                      # builds the arena at once
    a.here('b_wait')
    a.call(99)
    a.load(V_EVENT); a.push(1); a.jump_eq('b_won')
    a.load(0); a.push(2); a.jump_eq('b_lost')                   # step 8 got its key
    a.jump('b_wait')
    a.here('b_won')
    a.fn(100, 1500)                                             # let the victory pose show
    a.push(1); a.store(V_OUT)
    a.jump('b_done')
    a.here('b_lost')
    a.push(2); a.store(V_OUT)
    a.here('b_done')
    a.call(70); a.call(159)
    for i in range(4):
        lbl = 'b_alive%d' % i
        a.fn(6, i, 11); a.push(0); a.jump_gt(lbl)
        a.fn(5, i, 11, 1)                                       # the fallen get up with 1 HP
        a.here(lbl)
        a.fn(9, i, 0)
        a.push(i); a.push(7); a.load(V_TOUCH + i); a.call(5)
        a.push(i); a.push(9); a.load(V_DEPTH + i); a.call(5)
        a.push(i); a.load(V_POS + 2 * i); a.load(V_POS + 2 * i + 1); a.call(13)
    a.load(V_REG0); a.store(0)
    a.ret()

    # ---- script 7: the next unit by rank (attr 10, highest first), skipping the fallen
    a.here('b_turn')
    a.load(V_RANK); a.push(0); a.jump_gt('b_turn_dec')
    a.load(43); a.store(V_RANK)
    a.here('b_turn_dec')
    a.load(V_RANK); a.push(1); sub_(a); a.store(V_RANK)
    a.push(10); a.load(V_RANK); a.call(151); a.store(1)
    slot_attr(a, 1, 11); a.push(0); a.jump_le('b_turn')
    a.load(1); a.store(34)
    a.load(1); a.load(41); a.jump_ge('b_turn_hero')
    a.push(1); a.store(32); a.ret()                            # enemy: script 8
    a.here('b_turn_hero')
    a.push(0); a.store(32); a.ret()                            # hero: script 6

    # ---- script 6: the hero's command, a grid menu of two icon items
    a.here('b_hero')
    a.push(-1); a.store(32)                 # park the phase (phase 0 respawns script 6 each tick)
    a.load(34); a.store(1)
    a.load(1); a.call(144); a.store(2)
    a.here('b_menu')
    attr(a, 2, 6); a.push(0); a.call(68)    # the hero's name in the message strip
    # engine fault: runMenu loads the icon strip (g.bin 0) only for layout 6 (GC:11264), and a grid
    # (layout 1) with an icon item then throws at GC:11345 (itemIconImage null), aborting the script.
    # An empty layout-6 menu loads the strip and returns -1 at once without showing anything.
    a.fn(47, 6); a.fn(55, -1); drop(a)
    a.fn(47, 1)
    a.fn(54, ITEM_STRIKE, T_STRIKE, 0, ICON_STRIKE, 1)
    a.fn(54, ITEM_STORM, T_STORM, 0, ICON_STORM, 0)
    attr(a, 2, 14); a.push(STORM_COST); a.jump_ge('b_menu_run')
    a.fn(59, ITEM_STORM, 1)                 # not enough energy
    a.here('b_menu_run')
    a.fn(55, 0); a.store(3)                 # cancel gives 0: the menu again
    a.call(70)
    a.load(3); a.push(ITEM_STRIKE); a.jump_eq('b_strike')
    a.load(3); a.push(ITEM_STORM); a.jump_eq('b_storm')
    a.jump('b_menu')
    a.here('b_strike')
    a.load(2); a.push(1); a.call(158); a.store(4)
    a.load(4); a.push(0); a.jump_lt('b_menu')
    a.push(1); a.store(V_KIND)
    a.load(4); a.store(35)
    a.push(2); a.store(32); a.ret()
    a.here('b_storm')
    for c in (1, 0, 2):                     # centre: first standing enemy of slots 1, 0, 2
        nxt = 'b_centre_not%d' % c
        a.push(c); a.load(41); a.jump_ge(nxt)
        a.push(c); a.store(5)
        slot_attr(a, 5, 11); a.push(0); a.jump_le(nxt)
        a.jump('b_centre')
        a.here(nxt)
    a.push(0); a.store(5)
    a.here('b_centre')
    a.load(5); a.push(AREA_SHAPE); a.call(157); a.store(4)
    a.load(4); a.push(-1); a.jump_eq('b_menu')
    a.load(4); a.push(0xfff); band(a); a.store(4)              # bits 0..11: the slots hit
    a.load(4); a.push(0); a.jump_eq('b_menu')
    a.push(2); a.store(V_KIND)
    a.load(4); a.store(V_MASK)
    a.load(2); a.push(14); a.push(-STORM_COST); a.call(7); drop(a)
    a.load(5); a.store(35)
    a.push(2); a.store(32); a.ret()

    # ---- script 8: an enemy strikes a random standing hero
    a.here('b_enemy')
    a.fn(17, 4); a.load(41); add(a); a.store(1)
    a.here('b_enemy_try')
    slot_attr(a, 1, 11); a.push(0); a.jump_gt('b_enemy_ok')
    a.load(1); a.push(1); add(a); a.store(1)
    a.load(1); a.load(43); a.jump_lt('b_enemy_try')
    a.load(41); a.store(1)
    a.jump('b_enemy_try')
    a.here('b_enemy_ok')
    a.push(1); a.store(V_KIND)
    a.load(1); a.store(35)
    a.push(2); a.store(32); a.ret()

    # ---- script 1: the hit lands (step 3)
    a.here('b_hit')
    a.call(159)
    a.load(34); a.call(144); a.store(2)
    a.load(V_KIND); a.push(2); a.jump_eq('b_hit_area')
    a.load(35); a.store(1)
    a.push(0); a.store(6)
    a.sub('b_damage')
    a.fn(66, T_HITS)
    a.push(0); attr(a, 2, 6); a.push(1); a.call(67)
    a.push(1); a.load(V_DMG); a.push(0); a.call(67)
    a.fn(69, 1500)
    a.load(1); a.store(V_I); a.sub('b_bit')
    a.push(1); a.push(8); a.push(4); a.load(V_BIT); a.call(160)        # the target jitters
    a.load(1); a.load(41); a.jump_lt('b_hit_end')
    a.fn(160, 2, 6, 6, 0)                                               # a hero is hit: shake
    a.jump('b_hit_end')
    a.here('b_hit_area')
    a.push(1); a.store(6)
    a.push(0); a.store(1)
    a.here('b_area_loop')
    a.load(1); a.load(41); a.jump_ge('b_area_done')
    a.load(1); a.store(V_I); a.sub('b_bit')
    a.load(V_MASK); a.load(V_BIT); band(a); a.jump_not('b_area_next')
    slot_attr(a, 1, 11); a.push(0); a.jump_le('b_area_next')
    a.sub('b_damage')
    a.here('b_area_next')
    a.load(1); a.push(1); add(a); a.store(1)
    a.jump('b_area_loop')
    a.here('b_area_done')
    a.fn(66, T_STORMS)
    a.push(0); attr(a, 2, 6); a.push(1); a.call(67)
    a.fn(69, 1500)
    a.push(1); a.push(10); a.push(6); a.load(V_MASK); a.call(160)     # all hit jitter
    a.fn(160, 3, 255, 0x4040, -15)                                      # a red flash, fading
    a.here('b_hit_end')
    a.push(4); a.store(32); a.ret()

    # damage of the unit in slot reg 1 by attacker object reg 2 (reg 6: area, 2/3):
    # attack + random(attack / 2 + 1) - defence / 2, at least 1; recorded with 154
    a.here('b_damage')
    attr(a, 2, 15); a.store(7)
    a.load(7); a.push(2); div(a); a.push(1); add(a); a.call(17)
    a.load(7); add(a)
    slot_attr(a, 1, 16); a.push(2); div(a); sub_(a)
    a.store(V_DMG)
    a.load(6); a.jump_not('b_damage_single')
    a.load(V_DMG); a.push(2); mul(a); a.push(3); div(a); a.store(V_DMG)
    a.here('b_damage_single')
    a.load(V_DMG); a.push(1); a.jump_ge('b_damage_ok')
    a.push(1); a.store(V_DMG)
    a.here('b_damage_ok')
    a.load(1); a.push(0); a.load(V_DMG); sub_(a); a.call(154)
    a.ret()

    # V_BIT = 1 << V_I
    a.here('b_bit')
    a.push(1); a.store(V_BIT)
    a.load(V_I); a.store(V_T)
    a.here('b_bit_loop')
    a.load(V_T); a.push(0); a.jump_le('b_bit_end')
    a.load(V_BIT); a.push(2); mul(a); a.store(V_BIT)
    a.load(V_T); a.push(1); sub_(a); a.store(V_T)
    a.jump('b_bit_loop')
    a.here('b_bit_end')
    a.ret()

    # ---- script 9: after the count-down the attacker stands again, effects end
    a.here('b_rest')
    a.load(34); a.call(144); a.push(0); a.call(9)
    a.call(159)
    a.ret()

    # ---- script 2: the outcome (register 1: 1 victory, 2 defeat, 3 other)
    a.here('b_end')
    a.load(1); a.store(V_EVENT)
    a.load(1); a.push(1); a.jump_ne('b_end_2')
    a.fn(68, T_WIN, 0); a.ret()
    a.here('b_end_2')
    a.load(1); a.push(2); a.jump_ne('b_end_3')
    a.fn(68, T_LOSE, 0)
    a.here('b_end_3')
    a.ret()

# templates

def _unit(walk_set, name, follower, level):
    # 0 template, 1 zone, 2 flags, 3 walk set, 4 facing, 5 action, 6 name text,
    # 7 map touch kind / battle x, 8 map follower / battle height, 9 battle depth,
    # 10 rank (turn order), 11 HP, 12 max HP, 13 level (stats.bin row), 14 energy,
    # 15 attack, 16 defence, 17 XP still needed for the next level, 18 XP (x100) part,
    # 19 max energy.  156 fills 10, 11, 12, 15, 16, 17, 19 from stats.bin.
    return [0, 0, 0, walk_set, 0, 0, name, -1, follower, 0, 10, 30, 30, level, 0, 8, 4, 0, 0, 0]

def battle_templates():
    rows = {}
    for k, t in enumerate(HERO_TEMPLATES):
        rows[t] = _unit(HERO_WALK_SET, T_HERO[k], -1, HERO_LEVEL)
    for k, t in enumerate(ENEMY_TEMPLATES):
        rows[t] = _unit(ENEMY_WALK_SET, T_ENEMY[k], 0, ENEMY_LEVEL)
    for t, r in rows.items():
        r[0] = t
        assert len(r) == 20
    return rows

# texts

def battle_texts():
    return {
        T_AIM: ('Aim', 'Zielen'),
        T_FALLS: (':0: falls', ':0: faellt'),
        T_BEATEN: (':0: is beaten', ':0: ist besiegt'),
        T_HERO[0]: ('Ada::FF6060', 'Ada::FF6060'),
        T_HERO[1]: ('Bo::60A0FF', 'Bo::60A0FF'),
        T_HERO[2]: ('Cy::60D060', 'Cy::60D060'),
        T_HERO[3]: ('Dee::E0C040', 'Dee::E0C040'),
        T_ENEMY[0]: ('Slime', 'Schleim'),
        T_ENEMY[1]: ('Bat', 'Fledermaus'),
        T_ENEMY[2]: ('Golem', 'Golem'),
        T_STRIKE: ('Strike', 'Hieb'),
        T_STORM: ('Storm', 'Sturm'),
        T_HITS: (':0: hits: :1:', ':0: trifft: :1:'),
        T_STORMS: (':0: calls a storm!', ':0: ruft einen Sturm!'),
        T_WIN: ('Victory!', 'Sieg!'),
        T_LOSE: ('Defeat! Press a key.', 'Niederlage! Taste druecken.'),
    }

# files

LEVELS = 10
def stats_bin():
    """Chunks 0..5 by level (156 indexes them by attr 13): 0 rank (attr 10), 1 attack (15),
    2 defence (16), 3 XP thresholds (attr 17 = next row's), 4 HP (11, 12), 5 max energy / 100 (19);
    chunk 6: 5 percentage bytes per kind (template - 15): HP, energy, attack, defence, rank."""
    lv = range(LEVELS)
    tables = [[20 + 2 * l for l in lv], [8 + 2 * l for l in lv], [4 + l for l in lv],
              [0] + [10 * l * (l + 1) for l in range(1, LEVELS)],
              [40 + 8 * l for l in lv], [6 + l for l in lv]]
    kinds = [(120, 80, 110, 120, 90), (90, 120, 95, 90, 110), (100, 100, 100, 100, 100),
             (80, 140, 120, 80, 120),                       # heroes 0..3
             (70, 0, 85, 60, 95), (60, 0, 80, 40, 115), (90, 0, 90, 90, 80)]   # enemies 4..6
    pct = bytes(b for k in kinds for b in k)
    return chunks([shorts(len(t), *t) for t in tables] + [struct.pack('>H', len(pct)) + pct])

# bank 1 rectangles (x, y, w, h) in one 64 x 16 image of plain colour blocks
BANK1_RECTS = [
    (0, 0, 16, 8),      # 0 fallen hero, grey
    (16, 0, 8, 8),      # 1 KO marker, white
    (24, 0, 16, 4),     # 2 attacker cursor, yellow bar
    (40, 0, 6, 6),      # 3 target cursor / light area marker, red
    (48, 0, 10, 10),    # 4 heavy area marker, orange
    (58, 0, 2, 2),      # 5 spark, white
]
BANK1_COLOURS = [0x808080, 0xFFFFFF, 0xFFFF40, 0xFF2020, 0xFF9020, 0xFFFFFF]

def _bank1_png():
    def f(x, y):
        for (rx, ry, rw, rh), c in zip(BANK1_RECTS, BANK1_COLOURS):
            if rx <= x < rx + rw and ry <= y < ry + rh:
                return rgb(c)
        return (0, 0, 0, 0)
    return png(64, 16, f)

def _bank1_rects():
    return bytes([len(BANK1_RECTS)]) + b''.join(struct.pack('>4h', *r) for r in BANK1_RECTS)

def battle_sprite(rect, x, y, w=16, h=16):
    """One layer, one frame (duration 100) showing rectangle `rect` of the sprite's first bank at
    (x, y) from the object's position; no event rows; layer enabled."""
    return (struct.pack('>BhbB', 1, w, h, 0) + bytes([0]) + bytes([1]) + bytes([1])
            + struct.pack('>5h', 100, rect, x, y, 0))

def battle_sprites():
    """{sprite id: record}; each uses bank 1 (animBanks chunk 0 byte = 1)."""
    return {
        S_FALLEN: battle_sprite(0, -8, -8),        # optional: walk set 0 action 5 (a fallen hero)
        S_KO: battle_sprite(1, -4, -8),            # engine: KO marker over a fallen hero
        S_SPARK: battle_sprite(5, 0, 0),           # engine: particles (only with sprite events)
        S_SPARK2: battle_sprite(5, 0, 0),
        S_CURSOR: battle_sprite(2, -8, 0),         # engine: bar under the acting unit (var 52)
        S_TARGET: battle_sprite(3, -3, -24),       # engine: target cursor (var 53) / light area cell
        S_MARK2: battle_sprite(4, -5, -26),        # engine: heavy area cell (157)
    }

def icon_strip():
    """g.bin chunk 0 as this part needs it: 16 x 16 frames, frame 0 unused, frame 1 (value 0)
    Strike, red; frame 2 (value 1) Storm, blue."""
    cols = {1: 0xE03030, 2: 0x3060E0}
    return png(48, 16, lambda x, y: rgb(cols[x // 16]) if x // 16 in cols and 2 <= x % 16 < 14
                   and 2 <= y < 14 else (0, 0, 0, 0))

def battle_files():
    bd = lambda c: png(16, 4, rgb(c))
    return {
        'stats.bin': stats_bin(),
        # backdrops: chunk t = ground edge, t + 3 = far edge, t = theme 0..2 (opcode 143)
        'b.bin': chunks([bd(0x406030), bd(0x305060), bd(0x504030),
                         bd(0x80A060), bd(0x6080A0), bd(0xA08060)]),
        'g.bin 1': png(16, 1, rgb(0xFFFFE0)),          # star strip, 8-px frames
        'g.bin 2': png(48, 16, rgb(0x404060)),         # special backdrop, three 16-px pieces
        'g.bin 0': icon_strip(),                       # shared: frames 1 and 2 are ours
        'sprites': battle_sprites(),
        'bank 1 image': _bank1_png(),
        'bank 1 rects': _bank1_rects(),
    }

# walk animation rows this part needs (for the lead): action 5 = fallen/vanished
WALK_ACTION5 = {HERO_WALK_SET: S_FALLEN, ENEMY_WALK_SET: -1}

# ---------------------------------------------------------------- other files

def files():
    px = png(1, 1, CLEAR)
    TEXTS.update(battle_texts())
    templates = dict(TEMPLATES)
    templates.update(battle_templates())
    battle = battle_files()
    sprites = dict(SPRITES)
    sprites.update(battle['sprites'])
    data = {
        # 0 corner icon, 1-3 splash logos, 4 bar cap, 5 bar fill tile
        'w.bin': chunks([px, png(64, 32, rgb(0x2050a0)), png(64, 32, rgb(0xa05020)), png(64, 32, rgb(0x20a050)),
                         png(4, 8, rgb(0xc0c0c0)), png(8, 6, rgb(0xe08000))]),
        # 0 banner frame, 1 title (t.bin header names /s.bin chunk 1; drawn behind dialogs)
        's.bin': chunks([png(140, 12, rgb(0x806020)), png(120, 40, rgb(0xc09030))]),
        # 0 window-frame sheet: 3x3 cells of 8 px per frame set, set 0 rows 0-23, set 1 rows 24-47;
        # 1/2 title-bar tiles (tiled over the screen behind dialogs, so not 1x1)
        'm2.bin': chunks([png(24, 48, lambda x, y: rgb(0x283850 if y < 24 else 0x506890)),
                          png(32, 8, rgb(0x404040)), png(32, 32, rgb(0x202020))]),
        # 0 menu icon strip (square 16 px frames), 1 battle particles, 2 battle backdrop
        'g.bin': chunks([battle['g.bin 0'], battle['g.bin 1'], battle['g.bin 2']]),
        'fonts.bin': fonts_bin(),
        't.bin': t_bin(),
        'walkAnimations.bin': walk_animations(),
        'objectTemplates.bin': rows([templates.get(n, []) for n in range(max(templates) + 1)]),
        # 0: first bank of each of the 208 sprites; 1/2: bank 0 image and its rectangle table; 3/4: bank 1
        'animBanks.bin': chunks([bytes(int(n in battle['sprites']) for n in range(208)),
                                 indexed_png(16 * len(CELLS), 16, CELLS, lambda x, y: x // 16),
                                 bytes([len(CELLS) + 1]) + b''.join(shorts(16 * n, 0, 16, 16) for n in range(len(CELLS)))
                                 + shorts(0, 0, 16, 6), battle['bank 1 image'], battle['bank 1 rects']]),
        # the four heroes, zone 0, the leader (player: attribute 2 bit 0x80) first; attribute 8 = who follows
        'persobjs.bin': rows([[0, 15 + n, 88 - 16 * n, 200, 0, 0, 8, n + 1 if n < 3 else -1] + ([2, 0x80] if n == 0 else [])
                              for n in range(4)]),
        # map 0: the sign by the pond, Mira south of the party, the goblins east of the wall, the herb
        'objects.bin': rows([[0, 1, 120, 204, 0, 0], [0, 3, 136, 280, 0, 0], [0, 4, 296, 88, 0, 0],
                             [0, 2, 328, 264, 0, 0]]),
        'maps.bin': map_bin(),
        # animated areas per map (pixels): map 0's pond
        'shapes.bin': shorts(1, 1, *[16 * v for v in POND]),
        # tile flags (0 blocks), then the strip of tiles 0-9 in palette colours, recoloured from plte.bin
        'tiles.bin': chunks([bytes([1, 0, 0]), indexed_png(160, 16, PALETTE, lambda x, y: min(x // 16, 2))]),
        'plte.bin': chunks([plte(PALETTE)]),
        'sfx.bin': chunks([midi(72 + n) for n in range(17)]),
        'm.bin': chunks([midi(48 + n) for n in range(6)]),
        'functions.bin': functions_bin(),
        'scripts.bin': scripts_bin(),
    }
    data['stats.bin'], data['b.bin'] = battle['stats.bin'], battle['b.bin']
    # 208 sprites; those the game does not draw are the smallest record loadSprite accepts
    data['anims.bin'] = chunks([sprites.get(n, bytes(5)) for n in range(208)])
    return data

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for name, data in files().items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-20s %6d bytes' % (name, len(data)))
