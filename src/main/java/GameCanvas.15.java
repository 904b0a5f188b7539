import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// This file is one section of the main canvas class. It holds the slot-based script
// interpreter: the per-slot value stacks, call frames, flags, event and watcher tables,
// and the board state. Members declared in other sections and used here:
//   private static void saveConfig()
//   private static void loadConfig()
//   private static void closeStore(RecordStore store)
//   private static void setDelay(int value, boolean notify)
//   private static void setTimerSlot(int value, boolean notify)
//   private static void setMusicState(boolean first, boolean second)
//   private static void runOpcode(int opcode)
public final class GameCanvas extends Canvas implements Runnable {

    private static int gameState;

    private static int nextGameState;

    private static int screenWidth;

    private static int screenHeight;

    private static int keyStates;

    private static int lastKeyCode;

    private static Image bufferImage;

    private static boolean paused = false;

    private static int frameCount = 0;

    private static long lastTickTime;

    private static boolean running;

    private static int pendingScript = -1;

    private static int selection = -1;

    private static int scrollOffset = 0;

    private static int loadProgress = 0;

    private static int loadTotal = 0;

    private static byte resourceData[];

    private static byte resourceOffsets[];

    private static short frameTables[][][];

    private static DataInputStream resourceStream;

    private static char textTable[][];

    /**
     * Returns true only when the store already exists (false means it is not created) and its
     * highest record ID can be read. An empty store throws and gives false.
     */
    private static boolean recordStoreExists(String name) {
        RecordStore store = null;
        boolean exists = false;
        try {
            store = RecordStore.openRecordStore(name, false);
            store.getRecord(store.getNextRecordID() - 1);
            closeStore(store);
            exists = true;
        } catch (Exception ex) {
            closeStore(store);
        }
        return exists;
    }

    private static short slotFlags[];

    private static short slotDelay[];

    private static int savedFrames[][];

    private static int frameTop[];

    private static short eventTable[][];

    private static int pc[];

    private static byte code[];

    private static int codeLimit;

    private static short stacks[][];

    private static int sp[];

    private static int frameBase[];

    private static int activeCount;

    private static short boardShorts[];

    private static byte boardBytes[];

    private static short watchers[][];

    private static short pendingQueue[];

    private static int queueSize;

    private static boolean stopRequested;

    private static int currentSlot;

    private static boolean notifyEnabled;

    private static boolean active;

    private static boolean soundEnabled;

    private static volatile boolean frameReady;

    private static void pushValue(int value) {
        stacks[currentSlot][++sp[currentSlot]] = (short) value;
    }

    private static boolean popBoolean() {
        // Any nonzero entry counts as true. pushBoolean stores true as 0xFFFF, which reads back as
        // -1.
        int x = stacks[currentSlot][sp[currentSlot]--] & 0xFFFF;
        if (x != 0)
            return true;
        return false;
    }

    private static void pushBoolean(boolean value) {
        pushValue(value ? 0xFFFF : 0);
    }

    /**
     * Pushes a three-entry call frame: the high half of the return address, the low half, then the
     * caller's frameBase. With atEnd the return address is -1, so returning from this frame leaves
     * pc at -1 and stops the slot.
     */
    private static void pushFrame(boolean atEnd) {
        int ret = atEnd ? -1 : pc[currentSlot];
        pushValue(ret >> 16);
        pushValue(ret & 0xFFFF);
        pushValue(frameBase[currentSlot]);
        // Locals start just above the saved entries. frameBase-1 holds the saved base, -2 and -3
        // hold the return address halves, and -4 holds the last value pushed before the call.
        frameBase[currentSlot] = sp[currentSlot] + 1;
    }

    private static byte readByte() {
        return code[pc[currentSlot]++];
    }

    private static void setPc(int addr) {
        pc[currentSlot] = addr;
    }

    /**
     * Every slot gets an empty 128-entry stack, pc -1 and no saved frames, and all flags go to 0,
     * freeing every slot. The boards are kept unless resetBoards is set or one of them is missing.
     */
    private static void resetState(boolean resetBoards, boolean negOne) {
        if (negOne) {
            code = new byte[0];
            codeLimit = Integer.MAX_VALUE;
        }
        for (int i = 0; i < 16; ++i) {
            stacks[i] = new short[128];
            sp[i] = pc[i] = -1;
            frameTop[i] = -1;
            frameBase[i] = 0;
        }
        currentSlot = 0;
        activeCount = 0;
        slotFlags = new short[16];
        if (resetBoards || boardShorts == null || boardBytes == null)
            resetBoards();
    }

    private static void resetBoards() {
        // The current boards are saved before being replaced, and the fresh ones are filled by
        // loadConfig.
        if (boardShorts != null)
            saveConfig();
        boardShorts = new short[256];
        boardBytes = new byte[256];
        watchers = new short[3][];
        for (int i = 0; i < 3; ++i)
            watchers[i] = new short[0];
        pendingQueue = new short[5];
        for (int i = 4; i >= 0; --i)
            pendingQueue[i] = -1;
        queueSize = 0;
        loadConfig();
    }


    /**
     * A negative minSlot runs slots 0..15 in order; otherwise only that one slot runs.
     */
    private static void runSlots(int minSlot, int since)
    {
        int minSlotOrig = minSlot;
        if (minSlot < 0)
        {
            minSlot = 0;
        }
        int maxSlot = 15;
        int opcode = 0;
        if (minSlotOrig >= 0)
        {
            maxSlot = minSlotOrig;
        }
        for (int slot = minSlot; slot <= maxSlot; slot++)
        {
            currentSlot = slot;
            // Flag bits: 1 marks the slot in use, 2 marks it runnable, and bits 2..4 (mask 28)
            // hold a wait state. A slot that is in use but not runnable runs only once its wait
            // ends.
            int flags = (int)slotFlags[slot];
            if ((flags & 1) != 0)
            {
                if ((flags & 2) == 0)
                {
                    // wait state: 1 counts the delay down, 3 waits until active is cleared
                    switch ((flags & 28) >> 2)
                    {
                        case 1:
                            // since is the elapsed time. With since 0, as spawnSlot passes it, a
                            // delay never counts down.
                            slotDelay[slot] -= since;
                            if (slotDelay[slot] > 0)
                            {
                                continue;
                            }
                            break;
                        case 3:
                            if (active)
                            {
                                continue;
                            }
                            break;
                        default:
                            // Other wait states, including 2 (waiting on another slot), are not
                            // released here.
                            continue;
                    }

                    // -29 clears the wait bits (mask 28) and keeps the rest, then the slot is
                    // marked runnable.
                    slotFlags[(int)slot] &= -29;
                    slotFlags[(int)slot] |= 2;
                }
                stopRequested = false;
                do
                {
                    // A slot stops running when stopRequested is set, when pc reaches codeLimit,
                    // or when pc goes negative after a return through a -1 address.
                    if (stopRequested | pc[slot] >= codeLimit == true)
                    {
                        break;
                    }
                    if (pc[slot] < 0)
                    {
                        break;
                    }
                    opcode = ((int)code[pc[currentSlot]++]) & 0xff;
                    boolean rel2Byte = false;
                    switch (opcode)
                    {
                        case 0:
                            short operand = (short)stacks[currentSlot][sp[currentSlot]--];
                            stacks[slot][sp[slot]] += operand;
                            continue;
                        case 1:
                            operand = (short)stacks[currentSlot][sp[currentSlot]--];
                            stacks[slot][sp[slot]] -= operand;
                            continue;
                        case 30:
                            // Logical not: any nonzero value becomes 0, and zero becomes 0xFFFF.
                            // Opcode 5 is the bitwise form; the two agree on 0 and 0xFFFF.
                            stacks[slot][sp[slot]] = (stacks[slot][sp[slot]] != 0)?(short)0:(short)0xFFFF;
                            continue;
                        case 2:
                            operand = (short)stacks[currentSlot][sp[currentSlot]--];
                            stacks[slot][sp[slot]] &= operand;
                            continue;
                        case 3:
                            operand = (short)stacks[currentSlot][sp[currentSlot]--];
                            stacks[slot][sp[slot]] |= operand;
                            continue;
                        case 5:
                            stacks[slot][sp[slot]] = (short)~stacks[slot][sp[slot]];
                            continue;
                        case 6:
                            operand = (short)stacks[currentSlot][sp[currentSlot]--];
                            stacks[slot][sp[slot]] = (stacks[slot][sp[slot]] == operand)?(short)0xFFFF:(short)0;
                            continue;
                        case 7:
                            operand = (short)stacks[currentSlot][sp[currentSlot]--];
                            stacks[slot][sp[slot]] = (stacks[slot][sp[slot]] >= operand)?(short)0xFFFF:(short)0;
                            continue;
                        case 8:
                            operand = (short)stacks[currentSlot][sp[currentSlot]--];
                            stacks[slot][sp[slot]] = (stacks[slot][sp[slot]] > operand)?(short)0xFFFF:(short)0;
                            continue;
                        case 9:
                            operand = (short)stacks[currentSlot][sp[currentSlot]--];
                            stacks[slot][sp[slot]] = (stacks[slot][sp[slot]] <= operand)?(short)0xFFFF:(short)0;
                            continue;
                        case 10:
                            operand = (short)stacks[currentSlot][sp[currentSlot]--];
                            stacks[slot][sp[slot]] = (stacks[slot][sp[slot]] < operand)?(short)0xFFFF:(short)0;
                            continue;
                        case 14:
                            rel2Byte = true;
                            // :: fallthrough

                        case 13:
                            // The offset is read before pushFrame, so the saved return address is
                            // the instruction after the operand. The jump is relative to that same
                            // address. A one-byte offset is signed (-128..127); the four-byte form
                            // is little-endian.
                            int dest = rel2Byte ? (((int)readByte()) & 0xff) + ((((int)readByte()) & 0xff) << 8) + ((((int)readByte()) & 0xff) << 16) + ((((int)readByte()) & 0xff) << 24) : (((int)code[pc[currentSlot]++]));
                            pushFrame(false);
                            setPc(dest + pc[slot]);
                            continue;
                        case 12:
                            rel2Byte = true;
                            // :: fallthrough

                        case 11:
                            // Opcodes 11 and 12 leave the switch and take the unconditional jump
                            // below. Every other handled opcode continues the loop.
                            break;
                        case 39:
                            // :: fallthrough

                        case 15:
                            // Any entry above the saved frameBase entry is taken as the return
                            // value. It is lifted off, the frame is unwound, and then it is pushed
                            // back for the caller.
                            boolean hasRet = (frameBase[slot] - 1) < sp[slot];
                            short ret = 0;
                            if (hasRet)
                            {
                                ret = (short)stacks[currentSlot][sp[currentSlot]--];
                            }
                            byte popAfter = 0;
                            if (opcode == 39)
                            {
                                // Opcode 39 also drops this many caller entries after unwinding,
                                // before the return value is pushed back.
                                popAfter = (byte)code[pc[currentSlot]++];
                            }
                            frameBase[slot] = (int)stacks[currentSlot][sp[currentSlot]--];
                            // The return address is rebuilt as the low half masked to 16 bits plus
                            // the sign-extended high half. A saved -1 (0xFFFF, 0xFFFF) gives 65535
                            // - 65536 = -1 and ends the run. An address of 70000 is stored as 1
                            // and 0x1170 and rebuilt as 0x1170 + (1 << 16).
                            setPc(((((int)stacks[currentSlot][sp[currentSlot]--]) & 0xffff) + (((int)stacks[currentSlot][sp[currentSlot]--]) << 16)));
                            sp[slot] -= popAfter;
                            if (hasRet)
                            {
                                pushValue((int)ret);
                            }
                            continue;
                        case 31:
                            rel2Byte = true;
                            // :: fallthrough

                        case 16:
                            dest = rel2Byte ? (((int)readByte()) & 0xff) + ((((int)readByte()) & 0xff) << 8) + ((((int)readByte()) & 0xff) << 16) + ((((int)readByte()) & 0xff) << 24) : (((int)code[pc[currentSlot]++]));
                            if (stacks[currentSlot][sp[currentSlot]--] != 0)
                            {
                                setPc(pc[slot] + dest);
                            }
                            continue;
                        case 32:
                            rel2Byte = true;
                            // :: fallthrough

                        case 17:
                            dest = rel2Byte ? (((int)readByte()) & 0xff) + ((((int)readByte()) & 0xff) << 8) + ((((int)readByte()) & 0xff) << 16) + ((((int)readByte()) & 0xff) << 24) : (((int)code[pc[currentSlot]++]));
                            if (stacks[currentSlot][sp[currentSlot]--] == 0)
                            {
                                setPc(pc[slot] + dest);
                            }
                            continue;
                        case 19:
                            // Reads a 16-bit little-endian immediate; the high byte keeps its
                            // sign.
                            pushValue((int)(((short)(((int)readByte()) & 0xff) + (((int)readByte()) << 8))));
                            continue;
                        case 20:
                            pushBoolean(isFlagSet(((int)(((short)(((int)readByte()) & 0xff) + (((int)readByte()) << 8))))));
                            continue;
                        case 21:
                            pushValue((int)(readSlotValue(((int)code[pc[currentSlot]++]) & 0xff)));
                            continue;
                        case 22:
                            setFlag(((int)(((short)(((int)readByte()) & 0xff) + (((int)readByte()) << 8)))), popBoolean(), true);
                            continue;
                        case 23:
                            writeSlotValue(((int)code[pc[currentSlot]++]) & 0xff, (int)stacks[currentSlot][sp[currentSlot]--], true);
                            continue;
                        case 24:
                            runOpcode(((int)code[pc[currentSlot]++]) & 0xff);
                            continue;
                        case 27:
                            boolean a = stacks[currentSlot][sp[currentSlot]--] != 0;
                            // The pop sits on the left of && so it always runs. With the operands
                            // swapped, a false first value would leave the second entry on the
                            // stack.
                            pushBoolean((stacks[currentSlot][sp[currentSlot]--] != 0) && a);
                            continue;
                        case 28:
                            boolean a2 = popBoolean();
                            // popBoolean() is on the left of || for the same reason as in opcode
                            // 27: both entries must be popped.
                            pushBoolean(popBoolean() || a2);
                            continue;
                        case 33:
                            operand = (short)stacks[currentSlot][sp[currentSlot]--];
                            stacks[slot][sp[slot]] *= operand;
                            continue;
                        case 34:
                            operand = (short)stacks[currentSlot][sp[currentSlot]--];
                            stacks[slot][sp[slot]] /= operand;
                            continue;
                        case 35:
                            pushValue(((int)code[pc[currentSlot]++]));
                            continue;
                        case 36:
                            // The offset is a signed byte from frameBase, so negative offsets
                            // reach values pushed before the call.
                            pushValue(((int)stacks[slot][frameBase[slot] + (((int)code[pc[currentSlot]++]))]));
                            continue;
                        case 37:
                            stacks[slot][frameBase[slot] + (((int)code[pc[currentSlot]++]))] = (short)stacks[currentSlot][sp[currentSlot]--];
                            continue;
                        case 38:
                            // Signed byte: a positive value reserves entries and a negative one
                            // drops them.
                            sp[slot] += ((int)code[pc[currentSlot]++]);
                            continue;
                        case 40:
                            // pc is read before the four offset bytes, so the +4 makes the target
                            // relative to the end of the operand, like the other jumps. popFrame
                            // restores this triplet (target, sp, frameBase) in reverse order.
                            savedFrames[slot][++frameTop[slot]] = pc[slot] + (((((int)readByte()) & 0xff) + ((((int)readByte()) & 0xff) << 8) + ((((int)readByte()) & 0xff) << 16) + ((((int)readByte()) & 0xff) << 24))) + 4;
                            savedFrames[slot][++frameTop[slot]] = sp[slot];
                            savedFrames[slot][++frameTop[slot]] = frameBase[slot];
                            continue;
                        case 41:
                            // Discards the last triplet pushed by opcode 40 without restoring it.
                            frameTop[slot] -= 3;
                            continue;
                        case 42:
                            pushValue(0);
                            continue;
                        case 43:
                            pushValue(((int)stacks[slot][sp[slot]]));
                            continue;
                        case 45:
                        case 47:
                        case 49:
                        case 51:
                        case 53:
                        case 55:
                            rel2Byte = true;
                            // :: fallthrough

                        case 44:
                        case 46:
                        case 48:
                        case 50:
                        case 52:
                        case 54:
                            dest = rel2Byte ? (((int)readByte()) & 0xff) + ((((int)readByte()) & 0xff) << 8) + ((((int)readByte()) & 0xff) << 16) + ((((int)readByte()) & 0xff) << 24) : (((int)code[pc[currentSlot]++]));
                            // num2 is the top entry, so the test is (entry below) op (top),
                            // signed. Even opcodes take a one-byte offset and odd ones four bytes.
                            short num2 = (short)stacks[currentSlot][sp[currentSlot]--];
                            short num1 = (short)stacks[currentSlot][sp[currentSlot]--];
                            boolean accept = false;
                            switch (opcode)
                            {
                                case 44:
                                    // :: fallthrough

                                case 45:
                                    accept = (num1 == num2);
                                    break;
                                case 46:
                                    // :: fallthrough

                                case 47:
                                    accept = (num1 != num2);
                                    break;
                                case 48:
                                    // :: fallthrough

                                case 49:
                                    accept = (num1 < num2);
                                    break;
                                case 50:
                                    // :: fallthrough

                                case 51:
                                    accept = (num1 <= num2);
                                    break;
                                case 52:
                                    // :: fallthrough

                                case 53:
                                    accept = (num1 > num2);
                                    break;
                                case 54:
                                    // :: fallthrough

                                case 55:
                                    accept = (num1 >= num2);
                                    break;
                            }
                            if (accept)
                            {
                                setPc(pc[slot] + dest);
                            }
                            continue;
                        case 56:
                            pushValue(1);
                            continue;
                        case 57:
                            pushValue(0xFFFF);
                            continue;
                        case 58:
                            stacks[slot][sp[slot]]++;
                            continue;
                        case 59:
                            stacks[slot][sp[slot]]--;
                            continue;
                        case 60:
                            int inc = ((int)code[pc[currentSlot]++]) & 0xff;
                            // Goes through writeSlotValue so specials and watchers fire.
                            writeSlotValue(inc, ((int)boardShorts[inc]) + 1, true);
                            continue;
                        case 61:
                            int dec = ((int)code[pc[currentSlot]++]) & 0xff;
                            writeSlotValue(dec, ((int)boardShorts[dec]) - 1, true);
                            continue;
                        case 62:
                            stacks[slot][frameBase[slot] + (((int)code[pc[currentSlot]++]))]++;
                            continue;
                        case 63:
                            stacks[slot][frameBase[slot] + (((int)code[pc[currentSlot]++]))]--;
                            continue;
                        case 64:
                        case 65:
                            // 64 compares the top against a signed byte and 65 against a
                            // little-endian 16-bit immediate. The result replaces the top.
                            num2 = (opcode == 64) ? (((short)code[pc[currentSlot]++])) : (short)((((int)readByte()) & 0xff) + ((((int)readByte()) & 0xff) << 8));
                            stacks[slot][sp[slot]] = (stacks[slot][sp[slot]] == num2)?(short)0xFFFF:(short)0;
                            continue;
                        default:
                            if (opcode >= 100)
                            {
                                // Opcodes 100 and up go to runOpcode with opcode - 100, so 100
                                // maps to 0.
                                runOpcode(opcode - 100);
                            }
                            else if (opcode >= 66)
                            {
                                // Opcodes 66..99 push small constants: 66 pushes 2 and 99 pushes
                                // 35. Unlisted opcodes below 66 are skipped without reading
                                // operands.
                                pushValue(opcode - 66 + 2);
                            }
                            continue;
                    }
                    int jmp_dest = rel2Byte ? (((int)readByte()) & 0xff) + ((((int)readByte()) & 0xff) << 8) + ((((int)readByte()) & 0xff) << 16) + ((((int)readByte()) & 0xff) << 24) : (((int)code[pc[currentSlot]++]));
                    setPc(jmp_dest + pc[slot]);
                }
                while (true);
                // A slot is finished only when it has returned to the -1 address with its stack
                // fully unwound. It is then freed, and any slot waiting on it is woken.
                if (pc[slot] == -1)
                {
                    if (sp[slot] == -1 && (slotFlags[(int)slot] != 0))
                    {
                        slotFlags[(int)slot] = (short)0;
                        activeCount -= 1;
                        wakeWaiters(slot);
                    }
                }
                stopRequested = false;
            }
        }
    }


    /**
     * Releases every slot in wait state 2 whose slotDelay holds the number of the slot that just
     * finished.
     */
    private static void wakeWaiters(int waitingEvent)
    {
        int slot = 0;
        do
        {
            if (slot < 16)
            {
            }
            else
            {
                break;
            }
            int flags = (int)slotFlags[slot];
            if ((flags & 1) != 0)
            {
                if ((flags & 2) == 0)
                {
                    if (((flags & 28) >> 2) == 2)
                    {
                        if (slotDelay[slot] == waitingEvent)
                        {
                            slotFlags[slot] &= -29;
                            slotFlags[slot] |= 2;
                        }
                    }
                }
            }
        }
        while ((slot += 1) != 0);
    }

    /**
     * Restores a triplet saved by opcode 40 or spawnSlot. For a slot in use, it clears the wait,
     * marks the slot runnable and stores returnValue in register 15. Reaching frameTop -1 means
     * the bottom sentinel was popped, so the slot is freed.
     */
    private static void popFrame(int slot, int returnValue) {
        frameBase[slot] = savedFrames[slot][frameTop[slot]--];
        sp[slot] = savedFrames[slot][frameTop[slot]--];
        pc[slot] = savedFrames[slot][frameTop[slot]--];
        if (slotFlags[slot] != 0) {
            slotFlags[slot] &= 0xFFFFFFE3;
            slotFlags[slot] |= 2;
            eventTable[slot][15] = (short) returnValue;
            if (frameTop[slot] == -1) {
                activeCount--;
                slotFlags[slot] = 0;
                wakeWaiters(slot);
            }
        }
    }

    /**
     * Returns the slot number in the high 16 bits and its old flags in the low 16; slot 3 with
     * flags 3 gives 0x30003. It clears the runnable and wait bits but keeps the in-use bit, so the
     * slot is parked rather than freed.
     */
    private static int packSlotState() {
        int slot = currentSlot;
        short flags = slotFlags[slot];
        slotFlags[slot] &= 0xFFFFFFE1;
        return (slot << 16) + flags;
    }

    /**
     * Flags are put back only if the slot is still in use, so a slot freed in the meantime stays
     * free.
     */
    private static void restoreSlotState(int state) {
        int slot = state >> 16;
        if (slotFlags[slot] != 0)
            slotFlags[currentSlot = slot] = (short) state;
    }

    /**
     * Slot 0 is never handed out.
     */
    private static int findFreeSlot() {
        for (int i = 1; i < 16; ++i)
            if (slotFlags[i] == 0)
                return i;
        return -1;
    }

    private static short spawnSlot(int addr, boolean atEnd, int slot,
                                   boolean temporary, boolean wait) {
        int origSlot = currentSlot;
        int retValue = 0;
        if (slot < 0) {
            slot = retValue = findFreeSlot();
            if (retValue < 0)
                return -1;
            currentSlot = retValue;
        } else
            currentSlot = retValue = slot;
        short flagsBackup = slotFlags[slot];
        // 3 means in use and runnable, with no wait state.
        slotFlags[slot] = 3;
        boolean firstSpawn;
        // An empty stack marks a fresh slot. It gets a sentinel triplet (-1, -1, 0) that popFrame
        // later turns into a finished, empty slot. A slot that is already running instead saves
        // its sp and frameBase, so the spawned script can be unwound back to them.
        if (firstSpawn = sp[slot] == -1) {
            activeCount++;
            frameTop[slot] = -1;
            savedFrames[slot][++frameTop[currentSlot]] = -1;
            savedFrames[slot][++frameTop[currentSlot]] = -1;
            savedFrames[slot][++frameTop[currentSlot]] = 0;
        } else {
            savedFrames[slot][++frameTop[slot]] = -1;
            savedFrames[slot][++frameTop[slot]] = sp[slot];
            savedFrames[slot][++frameTop[slot]] = frameBase[slot];
        }
        // A fresh or temporary spawn returns to -1, so its script stops the slot when it returns.
        pushFrame(firstSpawn || temporary);
        int pcBackup = pc[slot];
        setPc(addr);
        if (temporary) {
            short origCallerFlags = slotFlags[origSlot];
            // The caller loses its runnable bit during the nested run so that runSlots(-1, ...)
            // does not re-enter it. Slot 0 and the spawned slot itself keep theirs.
            if (origSlot != 0 && origSlot != currentSlot)
                slotFlags[origSlot] &= 0xFFFFFFFD;
            // With wait, every slot runs once; without it, only the spawned slot runs. since is 0,
            // so no delay counts down here.
            runSlots(wait ? -1 : slot, 0);
            if (slotFlags[origSlot] != 0)
                slotFlags[origSlot] = origCallerFlags;
            // For a slot that was already running, the spawned script is unwound (through
            // popFrame, with codeLimit as the value, if it stopped early). The slot's own pc and
            // flags are then put back.
            if (!firstSpawn) {
                if (pc[slot] != -1)
                    popFrame(slot, codeLimit);
                else
                    frameTop[slot] -= 3;

                pc[slot] = pcBackup;
                slotFlags[slot] = flagsBackup;
            }
        }
        currentSlot = origSlot;
        return (short) retValue;
    }

    private static int scheduleSlot(int id, boolean atEnd, int slot,
                                    boolean wait) {
        if (id < 0)
            return -1;
        if (slot < 0)
            slot = findFreeSlot();
        if ((atEnd) || (slot != -1)) {
            int retValue;
            try {
                // Script entries are 5 bytes apart in code, so id 3 starts at address 15. atEnd is
                // passed as temporary, so only with atEnd does the script run at once.
                retValue = spawnSlot(id * 5, true, slot, atEnd, wait);
            } catch (Exception e) {
                retValue = -1;
            }
            return retValue;
        }

        // With no free slot, the id goes into a 5-entry ring and -2 is returned. The sixth queued
        // id wraps to index 0 and overwrites the first.
        pendingQueue[queueSize++] = (short) id;
        while (queueSize >= 5)
            queueSize -= 5;
        return -2;
    }

    private static boolean isFlagSet(int id) {
        if (boardBytes == null)
            return false;
        try {
            // Flag id n lives in byte n >> 3, bit n & 7, so id 21 is byte 2 with mask 0x20. Ids
            // outside the 256-byte board read as false through the catch.
            int byteNo = id >> 3;
            int maskBit = 1 << (id & 7);
            if ((boardBytes[byteNo] & maskBit) == maskBit)
                return true;
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private static void setFlag(int id, boolean value, boolean doSpecial) {
        if (boardBytes == null)
            return;
        try {
            int byteNo = id >> 3, maskBit = 1 << (id & 7);
            byte oldData = boardBytes[byteNo];
            if (value)
                boardBytes[byteNo] |= maskBit;
            else
                boardBytes[byteNo] &= maskBit ^ 0xFF;

            if (doSpecial) {
                boolean value2 = value;
                switch (id) {
                    case 3:
                        setMusicState(true, value2);
                        if (!soundEnabled) {
                        }
                        break;
                    case 2:
                        setMusicState(false, value2);
                        break;
                }
            }
            // Watchers fire only on an actual change and only while notifyEnabled is set.
            // watchers[1] holds (flag id, script id) pairs. Only the last matching pair, scanned
            // from the end, is scheduled, and the flag id goes into the new slot's register 3.
            if (boardBytes[byteNo] != oldData && notifyEnabled) {
                short idArray[] = watchers[1];
                for (int i = idArray.length - 2; i >= 0; i -= 2) {
                    if (idArray[i] == id) {
                        // With no free slot, findFreeSlot gives -1, the eventTable index throws,
                        // and the catch ends the call without scheduling anything.
                        int freeSlot = findFreeSlot();
                        eventTable[freeSlot][3] = (short) id;
                        scheduleSlot(idArray[i + 1], false, freeSlot, false);
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private static short readSlotValue(int id) {
        try {
            // Ids 0..15 are registers of the current slot; higher ids are shared board values. An
            // out-of-range id reads as 0.
            if (id < 16)
                return eventTable[currentSlot][id];
            else
                return boardShorts[id];
        } catch (Exception e) {
        }
        return 0;
    }


    private static void writeSlotValue(int id, int value, boolean doSpecial)
    {
        try
        {
            int oldData;
            if (id < 16)
            {
                oldData = (int)eventTable[currentSlot][id];
                eventTable[currentSlot][id] = (short)value;
                if (id == 15)
                {
                    // Writing register 15 unwinds the current slot to its last saved triplet.
                    popFrame(currentSlot, value);
                }
            }
            else
            {
                oldData = (int)boardShorts[id];
                boardShorts[id] = (short)value;
            }
            if (doSpecial)
            {
                int special_value = value;
                switch (id)
                {
                    case 32:
                        setTimerSlot(special_value, true);
                        break;
                    case 31:
                        setDelay(special_value, true);
                        break;
                    case 17:
                        // A value of -1 leaves 50 in the board entry, but the change check below
                        // still compares against -1.
                        if (special_value == -1)
                        {
                            boardShorts[17] = (short)50;
                        }
                        frameReady = true;
                        break;
                    case 16:
                        if (special_value == -1)
                        {
                            boardShorts[16] = (short)50;
                        }
                        frameReady = true;
                        break;
                }
            }
            // Same watcher rule as in setFlag, using watchers[0] for value ids.
            if (oldData != value && notifyEnabled)
            {
                short[] idArray = (short[])watchers[0];
                int i = idArray.length - 2;
                do
                {
                    if (i < 0)
                    {
                        break;
                    }
                    if (idArray[i] == id)
                    {
                        int freeSlot = findFreeSlot();
                        eventTable[freeSlot][3] = (short)id;
                        scheduleSlot((int)idArray[i + 1], false, freeSlot, false);
                        break;
                    }
                    else
                    {
                        i -= 2;
                        continue;
                    }
                }
                while (true);
            }
        }
        catch (Exception e)
        {
        }
    }

}
