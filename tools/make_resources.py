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

def png(w, h, colour=(0, 0, 0, 0)):
    """RGBA PNG of w x h; colour is an (r,g,b,a) tuple or a function of y giving one."""
    rows = b''.join(b'\0' + bytes(colour(y) if callable(colour) else colour) * w for y in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))

CLEAR = (0, 0, 0, 0)
def rgb(v):
    return (v >> 16 & 255, v >> 8 & 255, v & 255, 255)

# ---------------------------------------------------------------- /t.bin string tables

def strtab(strings):
    """loadStringTable / readMenuLabels.  Counts little-endian:
    u16 count, u16 maxLen, u8 R=1, range {u8 first=0, u8 count=255, u16 base=0} (byte b -> char b),
    2 ignored bytes, u16 N=0 (no lookup table), then each string's bytes + 0xFF."""
    enc = [s.encode('latin-1') for s in strings]
    assert all(0xff not in e for e in enc)
    head = struct.pack('<HHB BBH 2x H', len(enc), max(1, max(map(len, enc))), 1, 0, 255, 0, 0)
    return head + b''.join(e + b'\xff' for e in enc)

# Text ids.  Menu texts 1-5 are ours; the others are ids the engine reads itself.
T_TITLE, T_START, T_ABOUT, T_QUIT, T_NOGAME = 1, 2, 3, 4, 5
T_ABOUT_TEXT = 95
TEXTS = {
    T_TITLE: 'Main menu', T_START: 'Start', T_ABOUT: 'About', T_QUIT: 'Quit',
    T_NOGAME: 'There is no game to start yet.',
    # party status and ranking labels (, ); 62 = ranking-code alphabet,
    # exactly 32 letters
    58: 'XP', 59: 'HP', 60: 'Level', 61: 'Energy', 62: 'ABCDEFGHJKLMNPQRSTUVWXYZ23456789',
    367: 'Records', 369: 'Play time',
    86: 'OK', 93: 'Cancel',          # opcode 36 two-choice answers (item 0, item 1)
    89: 'No', 97: 'Yes',             # opcode 35 yes/no answers (97 = item 0, 89 = item 1)
    94: 'Back',                      # right soft-key label (setHintText)
    # about text (buildAboutText): ':0:' <- MIDlet-Version, ':1:' <- web address;
    # a backslash is a line break in layoutText ()
    T_ABOUT_TEXT: 'Version :0:\\\\:1:',
}
N_TEXTS = 371                       # ids 0..370 (the code reads up to 370)
assert len(TEXTS[62]) == 32

def t_bin():
    header = ['1', '', 'EN', '/s.bin', '1']   # 1 language, -, language code, title file, title chunk
    return chunks([strtab(header), strtab(['English']),
                   strtab([TEXTS.get(i, '') for i in range(N_TEXTS)])])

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

# engine functions used
F_DIALOG, F_NEW_MENU, F_MENU_TITLE, F_MENU_ITEM, F_RUN_MENU, F_HINT, F_QUIT, F_YIELD = 33, 47, 49, 51, 55, 62, 84, 99
V_STATE, V_STATE5_SCRIPT = 31, 79
BOOT_ENTRIES = (0, 18)              # 0 = boot, 18 = restart after opcode 91: both go to the menu
ITEM_START, ITEM_ABOUT, ITEM_QUIT = 0, 1, 2

def scripts_bin():
    a = Asm()
    for n in BOOT_ENTRIES:
        a.entry(n, 'boot')
    a.here('boot')
    a.push(-1); a.store(V_STATE5_SCRIPT)   # var 79 = -1: no queued state-5 script (else id 0 reruns)
    a.push(5); a.store(V_STATE)            # var 31 = 5: plain scripted scene (not idle 999)
    a.push(0); a.call(F_HINT)              # hide the right soft-key label (also sets its text)
    a.call(F_YIELD)                        # let state 0 finish; resume next frame in state 5
    a.here('menu')
    a.push(0); a.call(F_NEW_MENU)          # initMenu(0): bottom list
    a.push(T_TITLE); a.call(F_MENU_TITLE)
    for item, text, default in ((ITEM_START, T_START, 1), (ITEM_ABOUT, T_ABOUT, 0), (ITEM_QUIT, T_QUIT, 0)):
        a.push(item); a.push(text); a.push(0); a.push(default); a.call(F_MENU_ITEM)  # id, text, -, default
    a.push(-1); a.call(F_RUN_MENU)         # modal; cancel id -1 = no item; pushes chosen id
    a.store(0)                             # register 0 = choice
    for item, label in ((ITEM_ABOUT, 'about'), (ITEM_QUIT, 'quit'), (ITEM_START, 'start')):
        a.load(0); a.push(item); a.jump_eq(label)
    a.jump('menu')
    a.here('about')
    a.push(T_ABOUT); a.push(0); a.push(T_ABOUT_TEXT); a.call(F_DIALOG)   # caption, -, text 95
    a.jump('menu')
    a.here('start')
    a.push(T_START); a.push(0); a.push(T_NOGAME); a.call(F_DIALOG)
    a.jump('menu')
    a.here('quit')
    a.call(F_QUIT)                         # sets quitRequested; run() ends after this frame
    a.ret()
    return a.bytes()

# ---------------------------------------------------------------- other files

def files():
    px = png(1, 1, CLEAR)
    return {
        # 0 corner icon, 1-3 splash logos (empty: null-checked), 4 bar cap, 5 bar fill tile
        'w.bin': chunks([px, b'', b'', b'', png(4, 8, rgb(0xc0c0c0)), png(8, 6, rgb(0xe08000))]),
        # 0 banner frame, 1 title (t.bin header names /s.bin chunk 1; drawn behind dialogs)
        's.bin': chunks([px, px]),
        # 0 window-frame sheet: 3x3 cells of 8 px per frame set, set 0 rows 0-23, set 1 rows 24-47;
        # 1/2 title-bar tiles (tiled over the screen behind dialogs, so not 1x1)
        'm2.bin': chunks([png(24, 48, lambda y: rgb(0x283850 if y < 24 else 0x506890)),
                          png(32, 8, rgb(0x404040)), png(32, 32, rgb(0x202020))]),
        # 0 menu icon strip (square 16 px frames), 1 battle particles, 2 battle backdrop
        'g.bin': chunks([png(32, 16, CLEAR), px, px]),
        'fonts.bin': fonts_bin(),
        't.bin': t_bin(),
        'walkAnimations.bin': b'\0\0',      # read3DArray: 0 anim sets
        'objectTemplates.bin': b'\0\0',     # readArray2D: 0 templates
        # 0: first bank of each of the 208 sprites; 1/2: bank 0 image and its rect table (0 rects)
        'animBanks.bin': chunks([bytes(208), px, b'\0']),
        # 208 sprites, each the smallest record loadSprite accepts: 0 layers, w 0, h 0,
        # 0 event rows
        'anims.bin': chunks([bytes(5)] * 208),
        'functions.bin': functions_bin(),
        'scripts.bin': scripts_bin(),
    }

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for name, data in files().items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-20s %6d bytes' % (name, len(data)))
