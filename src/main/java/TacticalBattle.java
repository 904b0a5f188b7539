/*
 * Runs a turn-based battle and the map objects around it, all through static state. startBattle
 * loads images and stat tables, places units into formation cells and registers them in entityIds.
 * After that, updateTurn advances the phase state machine once per tick, while renderScene and
 * renderOverlay draw effects, the unit panel, the scrolling message and fades from the same
 * fields. selectTarget, selectArea and runStatusScreen each run their own input loop until
 * GameCanvas.battleDone is set, and resetBattle frees registered slots and clears initialized so
 * startBattle can run again. Enemy units take the indices below gameState[41] and player units the
 * indices up to gameState[43]. The object half needs initObjects before loadRoom, advanceTurn or
 * the ready-queue and route calls, which keep visibleList, the follower trails and the mover
 * records in step with GameCanvas.objectTable.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TacticalBattle {

  /**
   * topImage and bottomImage are read from b.bin at imageVariant and imageVariant + 3. coverImage
   * loads only when imageVariant is 0, and overlayImage only for theme index 2 while gameState[80]
   * is 10. resetBattle nulls all four.
   */
  static Image topImage;
  static Image bottomImage;
  static Image coverImage;
  static Image overlayImage;
  /**
   * Holds one packed int per eight pixels of screen width and is created only when coverImage
   * loaded. The low 16 bits are 256 plus a random value below 0x49C, and the high bits hold a
   * random horizontal position. updateTurn rerolls them around TileMap.cameraX when the intro
   * camera move is cut short.
   */
  static int[] particleSeeds;

  /**
   * startBattle sets this to TileMap.themeIndex + 1, or forces it to the last or second-to-last
   * index of the eight-entry tables below for the special cases chosen there.
   */
  public static int tableIndex = 0;

  /**
   * Picks which b.bin images load. Variant 0 also loads coverImage, variant 1 is used for theme
   * index 0, and variant 2 for maps 3 and 32 outside themes 0 and 2.
   */
  private static int imageVariant = 0;

  public static final int[] colorPalette = new int[]{
      6571556, 3090975, 7160362,
      5785381, 7096858, 5982511,
      4603405, 3757406, 7095064};

  public static final int[] altColorPalette = new int[]{
      11111514, 5986379, 12156490,
      7176485, 12097099, 8680525,
      9406560, 7774124, 10448960};

  public static final int[] borderColors = new int[]{
      4878184, 0, 4878184,
      4878184, 4878184, 4878184,
      2836564, 4878184};

  public static final int[] transparentKeys = new int[]{
      0xFF00FF, 0xFF00FF, 0xFF00FF,
      0xFF00FF, 0xFF00FF, 0xFF00FF,
      0xFF00FF, 0xFF00FF};

  public static final int[] shadowColors = new int[]{
      4878184, 0, 4878184,
      4878184, 4878184, 4878184,
      2836564, 4878184};

  /**
   * Slot ids of registered battle entities, up to 30. Unit code reads entityIds[i] as unit i for
   * every i below gameState[43], and markers and effect sprites share the same array and index
   * space.
   */
  public static int[] entityIds = new int[30];
  /**
   * For each entity index, whether resetBattle frees its slot.
   */
  private static boolean[] entityFlags = new boolean[entityIds.length];
  /**
   * Two signed bytes per entity index, x jitter then y jitter, written by effect type 1 in
   * renderScene.
   */
  public static byte[] spriteOffsets = new byte[entityIds.length * 2];
  public static int entityCount = 0;
  public static int[] turnOrder;
  public static boolean[] movedFlags;

  /**
   * Entity indices returned by addEntity for the two pointer slots. The slot ids themselves are
   * kept in gameState[52] and [53], which selectTarget moves over the attacker and target or parks
   * at (-100, -100).
   */
  public static int attackerMarkerSlot;
  public static int targetMarkerSlot;

  public static int[] actionBuffer = new int[4];
  /**
   * For each entity index, the unit index that entity marks, or -1. Down markers (slot type 12)
   * are found through it when a unit revives, and selectArea markers record the unit they cover.
   */
  public static int[] targetIndices = new int[entityIds.length];
  /**
   * Copied from GameCanvas.randomSeed at battle start. queueEvent stores it in the event row, and
   * setEventType uses it as the event-slot index.
   */
  private static int savedRandomSeed;
  /**
   * One code per unit, (row << 8) + column, or -1 for no cell. Example: row 1, column 3 is 259.
   * Rows 0 and 1 form one side and row 2 the other, and startBattle puts player units in row 2.
   */
  public static int[] cellCodes = new int[12];

  /**
   * Three ints per unit for the HP animation of phases 5 and 9: a non-zero flag, the starting HP
   * and the target HP. updateTurn clamps the target to 0..max before stepping attribute 11 toward
   * it.
   */
  public static int[] unitStats;

  /**
   * Loaded once from stats.bin by loadStatsTables. drawStatusPanel indexes unitExpTable by level +
   * 1.
   */
  public static short[] unitHealthTable;
  public static short[] unitAttackTable;
  public static short[] unitDefenseTable;
  public static short[] unitExpTable;
  public static short[] unitSpeedTable;
  public static short[] unitRangeTable;
  public static byte[] rawFlags;

  public static int effectCount;
  /**
   * Up to 20 effect records, each a short array whose element 0 is the type renderScene switches
   * on. renderScene changes these arrays in place from frame to frame.
   */
  public static short[][] effects;

  public static boolean initialized = false;
  public static boolean menuActive = false;
  public static boolean selectionMode = false;
  private static int menuCursor = 0;
  private static int[] menuOrder = null;

  /**
   * Absolute time in ms after which renderScene clears the message, or -1 for none. While it is
   * positive, setPhase defers phase changes.
   */
  public static long messageExpireTime = -1;
  private static long scrollLastTime;
  /**
   * Set while a message wider than the screen makes its first pass. Expiry waits until the first
   * bounce clears it.
   */
  public static boolean scrollPaused;
  private static char[] messageText;
  private static int messageWidth;
  private static int scrollOffset;
  private static int scrollSpeed;
  /**
   * scrollMaxX and scrollMinX bound scrollOffset. scrollSpeed is in pixels per 20 ms and flips
   * sign at each bound.
   */
  private static int scrollMaxX;
  private static int scrollMinX;
  private static int[] messageRowBuffer;
  private static int[] messagePalette;

  /**
   * Turn phase run by updateTurn. -1 is idle, 2 and 4 are the hop to and from the target, 5 and 9
   * are timed waits, and 6 resolves downed units. 7 and 8 follow when gameState[44] or [45] reach
   * 0, and 10 holds while a message runs, with queuedPhase keeping the next phase.
   */
  public static int phase = -1;
  private static int queuedPhase = -1;
  /**
   * Vertical speed of the current hop, added to attribute 8 each tick. It starts at 64 (16 with
   * flag 8), drops by 16 per tick, and is -1 when no hop runs.
   */
  private static int attackCharge = -1;
  /**
   * Per-tick steps added to chargeOffsetX and chargeOffsetY during a hop. deltaX and deltaY hold
   * the full offset computed by applyAttack.
   */
  private static int chargeStepX = 0;
  public static int chargeOffsetX = 0;
  private static int chargeStepY = 0;
  public static int chargeOffsetY = 0;
  private static int deltaX = 0;
  private static int deltaY = 0;
  public static int skillIndex = -1;
  public static int phaseTimer = -1;
  public static boolean unitActing = false;
  private static long lastTickTime;
  /**
   * setupFormation sets maxRange and rangeScale, which shape the depth placeInCell gives rows 0
   * and 1. rangeCostTable holds the per-column depth cut, so columns run 0 to 3.
   */
  private static int maxRange = 1224;
  private static int rangeScale = 4;
  public static int[] rangeCostTable = {0, 300, 500, 650};

  /**
   * While true, renderScene draws a compass panel with arrowChars[facingDirection] for selectArea.
   * facingDirection stays in 0..3.
   */
  private static boolean showingOverlay = false;
  private static int reachableMask;
  private static int facingDirection;
  private static char[] arrowChars = {'¦', '«', '§', 'ª'};

  public static boolean selectingTarget = false;

  /**
   * Modes 0 and 1 are flat fills. Mode 2 is a grey fade and mode 3 is closing bars, both driven by
   * tween 3 through fadeLevel (0..255). A pendingOverlay of 0 or more is drawn on top by
   * renderOverlay.
   */
  public static int screenMode = 0;
  private static int fadeLevel = 0;
  public static boolean overlayDimmed = false;
  private static int pendingOverlay = -1;

  /**
   * Shared collision box relative to an object's position. initObjects measures it and clamps it
   * to at most 12 by 6.
   */
  public static int boxOffsetX;
  public static int boxOffsetY;
  public static int boxWidth;
  public static int boxHeight;

  /**
   * Objects on the current map in depth-key order from sortVisibleByPriority, with bit 3 of
   * attribute 2 marking membership. outOfViewList holds objects moved onto the current map by
   * setObjectMap, and findNewContact searches it when the box leaves the view.
   */
  public static int visibleCount;
  public static short[] visibleList;

  public static int outOfViewCount;
  public static short[] outOfViewList;

  /**
   * collectedMasks holds one 16-bit mask per room (33 rooms) of collectibles already taken.
   * roomCollectibles maps the loaded room's collectible positions to slots, with -1 where none is
   * present.
   */
  public static short[] collectedMasks;
  public static short[] roomCollectibles;

  /**
   * The room last loaded by loadObjects. markCollected writes into its mask.
   */
  public static int loadedRoom;
  /**
   * advanceTurn moves focusedObject with the keys while lockCount is 0.
   */
  public static int focusedObject;
  public static int lockCount;
  /**
   * 16 records of 14 shorts for objects moved by advanceTurn. Field 0 is the object or -1, 1 the
   * move type, 2 the direction, 3 and 4 the per-axis step caps, 6 and 7 a destination, and 8 a
   * speed.
   */
  private static short[] objectData;
  /**
   * Milliseconds below one 60 ms turn, carried between advanceTurn calls.
   */
  private static int turnAccumulator;
  /**
   * 33 entries rising from 0 to 100 and back to 0, indexed by updateRoute.
   */
  private static int[] routeCurve = {0, 10, 20, 29, 38, 47, 56, 63, 71, 77, 83, 88, 92, 96, 98, 100, 100, 100, 98, 96, 92,
      88, 83, 77, 71, 63, 56, 47, 38, 29, 20, 10, 0};
  /**
   * -1 means off, 0 timed, 1 along x and 2 along y, as set by startRoute.
   */
  public static int routeMode = -1;
  private static int routeTarget;
  private static int routeProgress;
  private static int routeStart;
  private static int routeEnd;
  private static int routePeak;
  /**
   * Three follower trails of 153 shorts each. Each holds the leader index or -1, the ring head and
   * the point count, then 50 points of (segment length × 32, x, y).
   */
  private static short[] pathHistory;
  /**
   * 12 entries of 4 shorts: object or -1, x, y, and a delay that advanceTurn counts down.
   */
  private static short[] readyQueue;

  public static void startBattle() {

    // Runs once per battle; resetBattle clears initialized to allow the next run.
    if (initialized == true)
      return;

    initialized = true;

    GameMenu.setScreenState(100);
    GameMenu.setProgress(20);

    messageExpireTime = -1;

    tableIndex = TileMap.themeIndex + 1;

    TileMap.releaseBuffers();

    GameMenu.setProgress(23);

    savedRandomSeed = GameCanvas.randomSeed;

    GameCanvas.viewY = 0;
    GameCanvas.viewX = 0;

    // tableIndex is themeIndex + 1, so these cases go by theme index. Two branches override tableIndex with
    // the last or second-to-last index of the eight-entry tables.
    switch (tableIndex - 1) {
      case 0:
        imageVariant = 1;
        break;
      case 2:
        imageVariant = 0;
        if (GameCanvas.gameState[80] == 10) {
          overlayImage = GameCanvas.loadBinary("/g.bin", 2, 0, 0);
          tableIndex = transparentKeys.length - 1;
        }
        break;
      default:
        imageVariant = 0;
        if (TileMap.mapIndex != 3 && TileMap.mapIndex != 32) {
          break;
        }
        tableIndex = transparentKeys.length - 2;
        imageVariant = 2;
        break;
    }

    GameMenu.setProgress(27);

    loadStatsTables();

    GameMenu.setProgress(35);

    // coverImage exists only in variant 0, and particleSeeds are made only when it loaded.
    if (imageVariant == 0) {
      coverImage = GameCanvas.loadBinary("/g.bin", 1, 0, 0);
    }

    topImage = GameCanvas.loadBinary("/b.bin", imageVariant, 0, 0);

    bottomImage = GameCanvas.loadBinary("/b.bin", imageVariant + 3, 0, 0);

    GameMenu.setProgress(45);

    TileMap.initPerspective();

    GameMenu.setProgress(55);

    if (coverImage != null) {

      particleSeeds = new int[GameCanvas.width >> 3];

      for (int p = 0; p < particleSeeds.length; p++) {

        // Example: with width 176 there are 22 seeds, each with a low part from 256 to 256 + 0x49B
        // and a high part below 352.
        particleSeeds[p] = 256 + GameCanvas.randomInt(0x49C) + (GameCanvas.randomInt(GameCanvas.width << 1) << 16);
      }
    }

    // Tween 1 carries camera x from 350 to 0x0C00, and tween 2 carries camera y from 900 to 210
    // (600 to 140 on landscape screens), both over 5000. updateTurn steps them and rearms both
    // while a fade runs.
    GameMenu.setTween(1, 350, 0x0C00, 5000, 0, 1, false);

    int cameraStartY = 900;
    int cameraEndY = 210;

    if (GameCanvas.width > GameCanvas.height) {

      cameraStartY = 600;
      cameraEndY = 140;
    }

    GameMenu.setTween(2, cameraStartY, cameraEndY, 5000, 0, 1, false);

    TileMap.setCameraX(350);
    TileMap.setCameraY(cameraStartY);

    TileMap.setHorizon(GameCanvas.height >> 3);

    movedFlags = new boolean[entityIds.length];

    GameMenu.setProgress(60);

    // The two pointer slots (types 18 and 19) start off screen at (-100, -100) and are flagged so
    // resetBattle frees them.
    attackerMarkerSlot = addEntity(GameCanvas.gameState[52] = (short) GameCanvas.addSlot(18, null, -100, -100), true);

    targetMarkerSlot = addEntity(GameCanvas.gameState[53] = (short) GameCanvas.addSlot(19, null, -100, -100), true);

    GameMenu.setProgress(70);

    int total;

    // total comes from gameState[44] + gameState[45] before the loop below takes downed player
    // units off [45], so unitStats and turnOrder cover every unit.
    unitStats = new int[(total = GameCanvas.gameState[44] + GameCanvas.gameState[45]) * 3];

    turnOrder = new int[total];

    for (int i = 0; i < turnOrder.length; i++) {
      turnOrder[i] = i;
    }

    for (int i = 0; i < targetIndices.length; i++) {
      targetIndices[i] = -1;
    }

    // Bubble-sorts the enemy placement. For neighbouring enemy indices, if the lower entity slot
    // id sits in a later cell (higher row, or same row and higher column), the two swap cells.
    // Example: unit 0 with slot 5 at row 1, column 2 and unit 1 with slot 7 at row 1, column 0
    // swap, leaving unit 0 in column 0. The loop ends only after a full pass with no swap.
    for (int i = 0; i < GameCanvas.gameState[41] - 1; i++) {

      int left = entityIds[i];
      int right = entityIds[i + 1];

      int leftRow = cellCodes[i] >> 8;
      int leftCol = cellCodes[i] & 0xff;
      int rightRow = cellCodes[i + 1] >> 8;
      int rightCol = cellCodes[i + 1] & 0xff;

      if (left < right && ((leftRow == rightRow && leftCol > rightCol) || leftRow > rightRow)) {

        // Both cells are cleared first so placeInCell's occupancy test cannot reject the swap.
        cellCodes[i] = -1;
        cellCodes[i + 1] = -1;

        placeInCell(i, rightCol, rightRow);
        placeInCell(i + 1, leftCol, leftRow);

        // restart the ordering pass
        i = -1;
      }
    }

    // Player units go into row 2 by index: unit gameState[41] in column 0, the next in column 1,
    // and so on.
    for (int i = GameCanvas.gameState[41]; i < GameCanvas.gameState[43]; i++) {

      placeInCell(i, i - GameCanvas.gameState[41], 2);

      int entity = entityIds[i];

      // A player unit already at 0 HP or less gets a type-12 marker raised by its coordinate 9 and
      // linked through targetIndices. It is taken off the standing count in gameState[45], and
      // updateTurn removes that marker if the unit revives.
      if (GameCanvas.getAttr(entity, 11) <= 0) {

        int slot = GameCanvas.addSlot(12, null, GameCanvas.getCoord(entity, 4), GameCanvas.getCoord(entity, 5) - (GameCanvas.getCoord(entity, 9)));

        targetIndices[addEntity(slot, true)] = i;

        GameCanvas.gameState[45]--;
      }
    }

    GameMenu.setProgress(77);

    // Clears the actor, the chosen unit, the cursor and the remembered choice before the first
    // turn.
    GameCanvas.gameState[38] = GameCanvas.gameState[37] = GameCanvas.gameState[35] = GameCanvas.gameState[34] = -1;

    phase = -1;

    actionBuffer = new int[4];

    GameMenu.setProgress(97);

    GameMenu.setProgress(100);

    GameMenu.setScreenState(-1);

    GameCanvas.pauseFor(150);
  }

  public static final void loadStatsTables() {

    // Loads only while unitHealthTable is null, so repeat calls do nothing. Sections 0 to 5 of
    // stats.bin become short tables and section 6 the byte table, then finishStats ends the read.
    if (unitHealthTable == null) {

      GameCanvas.openResourceName("/stats.bin");

      unitHealthTable = (short[]) GameCanvas.loadArray(GameCanvas.openStats(null, 0), 2, 2);

      unitAttackTable = (short[]) GameCanvas.loadArray(GameCanvas.openStats(null, 1), 2, 2);

      unitDefenseTable = (short[]) GameCanvas.loadArray(GameCanvas.openStats(null, 2), 2, 2);

      unitExpTable = (short[]) GameCanvas.loadArray(GameCanvas.openStats(null, 3), 2, 2);

      unitSpeedTable = (short[]) GameCanvas.loadArray(GameCanvas.openStats(null, 4), 2, 2);

      unitRangeTable = (short[]) GameCanvas.loadArray(GameCanvas.openStats(null, 5), 2, 2);

      rawFlags = (byte[]) GameCanvas.loadArray(GameCanvas.openStats(null, 6), 1, 1);

      GameCanvas.finishStats();
    }
  }

  /**
   * Callers must keep entityCount below 30, the array size. Returns the entity index, not the slot
   * id, with its target link reset to -1.
   */
  public static int addEntity(int entityId, boolean freeOnReset) {

    entityIds[entityCount] = entityId;
    entityFlags[entityCount] = freeOnReset;
    targetIndices[entityCount] = -1;

    return entityCount++;
  }

  /**
   * Removes the first entry with this slot id by moving the last entry into its place, so the last
   * entity's index changes. The slot itself is not freed here.
   */
  public static void removeEntity(int entityId) {

    for (int i = 0; i < entityCount; i++) {

      if (entityIds[i] == entityId) {

        entityFlags[i] = entityFlags[--entityCount];
        entityIds[i] = entityIds[entityCount];
        targetIndices[i] = targetIndices[entityCount];
        targetIndices[entityCount] = -1;
        return;
      }
    }
  }

  public static int findEntityIndex(int entityId) {

    for (int i = 0; i < entityCount; i++) {

      if (entityIds[i] == entityId) {

        return i;
      }
    }

    return -1;
  }

  /**
   * Effects are stored by reference. The list is created lazily and holds at most 20 records until
   * resetBattle drops it.
   */
  public static void addEffect(short[] effect) {

    if (effects == null) {
      effects = new short[20][];
      effectCount = 0;
    }

    effects[effectCount++] = effect;

    switch (effect[0]) {

      // Lightning records are copied into a five-short array whose extra field is the flash flag,
      // and the record stored in the list is the copy.
      case 0:

        short[] lightning = new short[5];
        System.arraycopy(effects[effectCount - 1], 0, lightning, 0, 4);

        effects[effectCount - 1] = lightning;

        lightning[4] = (short) GameCanvas.randomInt(2);

        // Field 3 of every lightning record is set to the average over all of them. Example: an
        // existing 10 and a new 20 both become 15.
        int lightningCount = 1, field3Sum = lightning[3];

        for (int i = 0; i < effectCount - 1; i++) {

          if (effects[i][0] == 0) {
            lightningCount++;
            field3Sum += effects[i][3];
          }
        }

        // Of the lightning records with a flash field, only the first in list order gets the flag;
        // all others are cleared.
        int flashPending = 1;

        for (int i = 0; i < effectCount; i++) {

          if (effects[i][0] == 0) {

            effects[i][3] = (short) (field3Sum / lightningCount);

            if (effects[i].length > 4) {

              if (flashPending != 0) {

                effects[i][4] = 1;

                flashPending = 0;

              } else {
                effects[i][4] = 0;
              }
            }
          }
        }

        return;

      // Type 4 spawns a sprite slot over entity effect[1] (raised by coordinate 9 for effect id
      // 11), with clock 32, and links it to unit effect[2]. The record is not kept.
      case 4:
        short entity = effect[1];
        short target = effect[2];
        short effectId = effect[3];

        int x = GameCanvas.getCoord(entity, 4);
        int y = GameCanvas.getCoord(entity, 5);

        if (effectId == 11) {
          y -= GameCanvas.getCoord(entity, 9);
        }

        int slot;
        GameCanvas.setClock(slot = GameCanvas.addSlot(effectId, null, x, y), 32, true);

        int index = addEntity(slot, true);

        targetIndices[index] = target;
        // Drops the record just appended, which is the last one in the list.
        effects[--effectCount] = null;
        break;

      default:
    }
  }

  /**
   * Frees every registered slot flagged for reset, then clears the images, the effect list, the
   * message, the soft keys and the charge offsets. phase and the gameState slots keep their
   * values.
   */
  public static final void resetBattle() {

    for (int i = 0; i < entityCount; i++) {

      if (entityFlags[i]) {

        GameCanvas.freeSlot(entityIds[i]);
      }
    }

    entityCount = 0;

    overlayImage = null;

    bottomImage = null;

    topImage = null;

    coverImage = null;

    initialized = false;

    effects = null;
    effectCount = 0;

    clearMessage();

    GameMenu.setSoftKeys(false);

    chargeOffsetY = 0;

    chargeOffsetX = 0;
  }

  /**
   * Draws one frame on top of the battle scene: effect records in list order, the unit panel when
   * GameCanvas.mode is -1, the message strip, and the facing compass while selectArea runs.
   */
  public static void renderScene() {

    if (TileMap.frameTimedOut != null)
      TileMap.paintBattleScene();

    Graphics g = GameCanvas.graphics;

    if (effectCount > 0) {

      for (int i = 0; i < effectCount; i++) {

        short[] effect = effects[i];

        switch (effect[0]) {

          // Lightning draws only while its flash flag is set, at field 1 shifted by -8..7 and
          // field 2 shifted by 0..15. A 1-in-5 chance then hands the flag to another lightning
          // record, possibly itself.
          case 0:
            if (effect[4] == 1) {
              GameCanvas.drawBolt(g, effect[3], 0, effect[1] - 8 + GameCanvas.randomInt(16), effect[2] + GameCanvas.randomInt(16), 5609983, 12369904, 10, true);

              if (GameCanvas.randomInt(5) == 0) {
                effect[4] = 0;
              }

              // hand the flash on to a random lightning effect
              int flashPending = 1;

              // Always ends, because effect itself is a candidate. Entries earlier in the list get the
              // flash more often.
              while (flashPending != 0) {

                for (int j = 0; j < effectCount; j++) {

                  if (effects[j][0] == 0 && effects[j].length > 4) {

                    if (flashPending != 0 && GameCanvas.randomInt(5) == 0) {

                      effects[j][4] = 1;

                      flashPending = 0;

                    } else {
                      effects[j][4] = 0;
                    }
                  }
                }
              }
            }
            break;

          // Jitters each unit whose bit is set in mask field 3, skipping units with attribute 3
          // equal to 6, by randomInt(n) - n/2 per axis. Example: field 1 of 6 gives x offsets from
          // -3 to 2.
          case 1: {
            int mask = effect[3];
            for (int j = 0; j < GameCanvas.gameState[43]; j++) {

              if ((mask & (1 << j)) != 0 && GameCanvas.getAttr(entityIds[j], 3) != 6) {

                spriteOffsets[j << 1] = (byte) (GameCanvas.randomInt(effect[1]) - effect[1] / 2);
                spriteOffsets[(j << 1) + 1] = (byte) (GameCanvas.randomInt(effect[2]) - effect[2] / 2);
              }
            }
            break;
          }

          // Shakes the whole map offset the same way as type 1 shakes single units.
          case 2:
            TileMap.offsetX = (GameCanvas.randomInt(effect[1]) - effect[1] / 2);
            TileMap.offsetY = (GameCanvas.randomInt(effect[2]) - effect[2] / 2);
            break;

          // Fills the screen with color (field1 << 16) + field2 with a field-3 percent chance. A
          // negative field 3 uses its size as the chance and grows one step more negative per
          // frame. Example: -10 gives 10%, then 11% on the next frame.
          case 3: {
            int chance = effect[3], rising = chance < 0 ? 1 : 0;

            if (rising != 0) {
              chance = -chance;
            }

            if (GameCanvas.randomInt(100) < chance) {

              g.setColor((effect[1] << 16) + effect[2]);
              g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            }

            if (rising != 0)
              effect[3]--;
            break;
          }

          // Moves attribute 8 of the target by field 2 per frame toward field 3. On passing the
          // top it clamps, sets the goal to 0 and reverses at double speed; on passing 0 it sets
          // type -1, which no case matches. Example: step 4 to 20 rises in fours to 20, then falls
          // in eights to 0.
          case 5: {
            short target = effect[1];

            int current = GameCanvas.getAttr(target, 8);

            int next = current + effect[2];

            if (effect[2] > 0 && next > effect[3]) {

              next = effect[3];
              effect[3] = 0;
              effect[2] *= -2;
            } else if (effect[2] < 0 && next < effect[3]) {

              next = effect[3];
              effect[0] = -1;
            }

            GameCanvas.setAttr(target, 8, next);
            break;
          }

          // Two half bars meet at x field 1 with total width 24 - field 3, and field 3 shrinks by
          // 5 per frame. Once it turns negative it toggles between -1 and -2, and the bar
          // alternates between widths 24 and 0. Example: 24 gives widths 0, 5, 10, 15, 20, then
          // the flicker.
          case 6: {

            int len = 24 - effect[3];

            if (effect[3] < 0) {

              effect[3] = (short) (effect[3] == -1 ? -2 : -1);

              len = effect[3] == -1 ? 24 : 0;
            }

            GameCanvas.drawBar(g, effect[1] - (len >> 1), 0, len >> 1, effect[2], -1, -65536, 5, false);
            GameCanvas.drawBar(g, effect[1], 0, len >> 1, effect[2], -65536, -1, 5, false);

            if (effect[3] >= 0) {
              effect[3] -= 5;
            }
            break;
          }

          // Draws 20 slanted streaks in the top two thirds of the screen. The random source is
          // seeded with the stored field 3 on each frame, and the pattern drifts 3 left and 6 down
          // per frame through fields 1 and 2, wrapping back into the clip.
          case 7: {
            g.setColor(-16711681);
            int w = GameCanvas.width;
            int h = (GameCanvas.height << 1) / 3;
            g.setClip(0, 0, w, h);

            GameCanvas.shakeFlag = 1;

            if (effect[3] == 0) {
              effect[3] = (short) System.currentTimeMillis();
              effect[2] = (short) -h;
            }

            GameCanvas.seedRandom(1, (long) effect[3]);

            for (int k = 0; k < 20; k++) {

              int x = GameCanvas.randomInt(w) + effect[1];
              int y = GameCanvas.randomInt(h) + effect[2] + (GameCanvas.randomInt(2) == 0 && effect[2] > 0 ? effect[2] / 2 : 0);
              int len;
              int dx = (len = 3 + GameCanvas.randomInt(3)) >> 1;

              while (x < 0) {
                x += w;
              }

              while (y > h) {
                y -= h;
              }

              g.drawLine(x, y, x - dx, y + len);
            }

            effect[1] -= 3;

            effect[2] += 6;
            GameCanvas.shakeFlag = 0;

            g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
            break;
          }

          default:
            break;
        }
      }
    }

    // Panel layout: two rows of lh + 3 plus 6 px padding. Example: lh 12 gives a panel 36 high. HP
    // and MP boxes are wide enough for "0000" and are centred vertically in each row.
    int lh = GameMenu.lineHeight;
    int panelH = ((lh + 2 + 1) << 1) + 6;
    int h = GameCanvas.fontHeight(1) + GameCanvas.fontGap(1);
    int barH = h + 4;
    int padY = (lh + 2 + 1 - barH) >> 1;
    int textY = padY + ((barH - h) >> 1);
    int w = GameCanvas.width;
    int half = (w - 2 - 3) / 2;
    int barW = GameCanvas.measureText(1, "0000") + 2;

    if (GameCanvas.mode == -1) {

      GameMenu.drawPanel(g, 0, 0, 0, GameCanvas.height - panelH - 1, w, panelH);
      GameCanvas.setFontColor(0, GameMenu.labelColor);
      GameCanvas.clipArea(g, 0, 0, 1000, 1000);

      StringBuffer sb = new StringBuffer();

      // Player units fill the panel column by column: panel index 0 and 1 share the first column,
      // 2 and 3 the second.
      for (int i = GameCanvas.gameState[41]; i < GameCanvas.gameState[43]; i++) {

        int c = i - GameCanvas.gameState[41];
        int col = c >> 1;
        int row = c & 0x01;
        int entity = entityIds[i];

        int x = 2 + col * (half + 2);
        int y = GameCanvas.height - panelH + 3 + row * (lh + 1 + 2);

        GameMenu.drawPanelBorder(g, 1, 15, x, y, half, lh + 2, true);
        int nameId = GameCanvas.getAttr(entity, 6);
        int level = GameCanvas.getAttr(entity, 13);
        boolean active = false;

        // Text ids 118 to 121 are swapped for 122 to 125. active becomes true only at or above the
        // per-id level threshold, and it gates the MP highlight below.
        switch (nameId) {
          case 118:
            nameId = 122;
            active = level >= 15;
            break;
          case 119:
            nameId = 123;
            active = level >= 14;
            break;
          case 120:
            nameId = 124;
            active = level >= 18;
            break;
          case 121:
            nameId = 125;
            active = level >= 19;
            break;
          default:
            break;
        }

        char[] buf = GameMenu.parseColorTags(GameCanvas.loadChars(nameId), GameMenu.labelColor);

        GameCanvas.setFontColor(0, GameMenu.colorPalette[1]);
        GameCanvas.drawChars(0, buf, 0, buf.length, x + 2, y + 1);

        int hp = GameCanvas.getAttr(entity, 11);
        int hpMax = GameCanvas.getAttr(entity, 12);

        // HP color steps down at two thirds and one third of max. Example with max 90: 60 or more
        // uses the first color, 31 to 59 the second, 30 or less the third.
        int hpColor = -65536;
        if (hp >= (hpMax << 1) / 3) {
          hpColor = -7278960;
        } else if (hp > hpMax / 3) {
          hpColor = -256;
        }

        sb.setLength(0);
        sb.append(hp);
        char[] hpChars = new char[sb.length()];
        sb.getChars(0, sb.length(), hpChars, 0);
        int hpWidth = GameCanvas.measureChars(1, hpChars, 0, hpChars.length);
        int hpx = x + half - 2 * (barW + 2);

        // The number is drawn light on the empty box, then drawn again dark inside a clip as wide
        // as the filled share, so the text colour switches where the fill ends.
        g.setColor(11447982);
        g.fillRect(hpx, y + padY, barW, barH);

        GameCanvas.setFontColor(1, -1);
        GameCanvas.drawChars(1, hpChars, 0, hpChars.length, hpx + ((barW - hpWidth) >> 1), y + textY);

        // the filled part of the bar is drawn over the empty one through a clip
        GameCanvas.clipArea(g, hpx, y + padY, barW * hp / hpMax, barH);
        g.setColor(hpColor);
        g.fillRect(hpx, y + padY, barW, barH);

        GameCanvas.setFontColor(1, -16777216);
        GameCanvas.drawChars(1, hpChars, 0, hpChars.length, hpx + ((barW - hpWidth) >> 1), y + textY);
        GameCanvas.clipArea(g, 0, 0, 1000, 1000);

        int mp = GameCanvas.getAttr(entity, 14);
        int mpMax = GameCanvas.getAttr(entity, 19);

        boolean hasMp = (active && GameCanvas.hasFlag(21));

        // MP shows in hundreds. The highlight colour applies only when max MP is at least 1300, MP
        // is full, and the unit is active with flag 21.
        int mpColor = mpMax >= 1300 && mp >= mpMax && hasMp ? 9584301 : 3505407;

        sb.setLength(0);
        sb.append(mp / 100);
        char[] mpChars = new char[sb.length()];

        sb.getChars(0, sb.length(), mpChars, 0);
        int mpWidth = GameCanvas.measureChars(1, mpChars, 0, mpChars.length);

        int mpx = x + half - 1 * (barW + 2);

        g.setColor(-5658199);
        g.fillRect(mpx, y + padY, barW, barH);

        GameCanvas.setFontColor(1, -1);
        GameCanvas.drawChars(1, mpChars, 0, mpChars.length, mpx + ((barW - mpWidth) >> 1), y + textY);

        if (mpMax > 0) {
          GameCanvas.clipArea(g, mpx, y + padY, barW * mp / mpMax, barH);
          g.setColor(mpColor);
          g.fillRect(mpx, y + padY, barW, barH);

          GameCanvas.setFontColor(1, -16777216);
          GameCanvas.drawChars(1, mpChars, 0, mpChars.length, mpx + ((barW - mpWidth) >> 1), y + textY);
        }

        GameCanvas.clipArea(g, 0, 0, 1000, 1000);
      }
    }

    if (messageText != null) {

      GameMenu.drawPanel(g, 0, 0, 1, 1, GameCanvas.width - 2, (lh * 5) / 4);
      GameCanvas.setFontColor(0, -9852928);
      GameCanvas.clipArea(g, 5, 0, GameCanvas.width - 10, 1000);
      GameCanvas.drawLines(((GameCanvas.width - messageWidth) >> 1) + scrollOffset, 2, 16711935, 0, messageText, messageRowBuffer, messagePalette);

      long now = System.currentTimeMillis();

      // A message with a positive expiry is cleared once that time passes, but not while a wide
      // message is still on its first pass.
      if (messageExpireTime > 0 && now > messageExpireTime && !scrollPaused) {
        clearMessage();
      }

      // Scrolling advances only after more than 20 ms, by speed × elapsed / 20 px. At either bound
      // the direction flips and the pause ends.
      int dt = (int) (now - scrollLastTime);
      if (scrollSpeed != 0 && dt > 20) {

        scrollOffset += (scrollSpeed * dt) / 20;

        if ((scrollSpeed < 0 && scrollOffset < scrollMinX) || (scrollSpeed > 0 && scrollOffset > scrollMaxX)) {

          scrollPaused = false;
          scrollSpeed = -scrollSpeed;
        }

        scrollLastTime = now;
      }
    }

    if (showingOverlay) {

      // The compass panel is one and a half font lines square, centred on screen, with the facing
      // glyph at its top.
      int roseStep = GameCanvas.fontHeight(0) + GameCanvas.fontGap(0);
      int roseSize = roseStep * 3 / 2;
      int px = (GameCanvas.width - roseSize) >> 1;
      int py = (GameCanvas.height - roseSize) >> 1;

      int arrowW = GameCanvas.getGlyphWidth(0, arrowChars[facingDirection], false);

      GameMenu.drawPanel(g, 0, 0, px, py, roseSize, roseSize);
      GameCanvas.setFontColor(0, -9852928);
      GameCanvas.drawChars(0, arrowChars, facingDirection, 1, (GameCanvas.width - arrowW) >> 1, py + 4);
    }
  }

  /**
   * GameCanvas.pushState runs only for ids of 0 or more, while GameCanvas.setStateFlag(eventId,
   * false) runs for every id.
   */
  public static void playSound(int eventId) {

    if (eventId >= 0) {
      GameCanvas.pushState();
    }

    GameCanvas.setStateFlag(eventId, false);
  }

  /**
   * flag 1 goes through GameCanvas.setFade; any other value goes through GameCanvas.fadeTo with a
   * last argument of 0.
   */
  public static void setScreenFade(int targetScreen, int duration, int flag) {

    if (flag == 1) {
      GameCanvas.setFade(targetScreen, duration);
      return;
    }

    GameCanvas.fadeTo(targetScreen, duration, 0);
  }

  /**
   * selectArea and selectTarget call this with duration -1, so the message then lasts until
   * clearMessage.
   */
  public static void beginScene(int soundId, int messageDuration) {

    playSound(soundId);

    showBattleMessage(messageDuration);
  }

  /**
   * Loads text -2 with colour tags applied and lays it out as one row. If it fits in width - 10 it
   * stays centred. Otherwise it starts just beyond the right edge and scrolls left until fully
   * past the left edge. Example: width 176, text 300 gives offsets 238 down to -238, drawing at x
   * 176 down to -300.
   */
  public static void showBattleMessage(int duration) {

    messageRowBuffer = GameCanvas.paginateChars(messageText = GameMenu.parseColorTags(GameCanvas.loadChars(-2), -9852928), '\0', Integer.MAX_VALUE, GameCanvas.fontHeight(0), 0, 0, false);

    if ((messageWidth = GameCanvas.measureChars(0, messageText, 0, messageText.length)) < (GameCanvas.width - 10)) {

      scrollMaxX = scrollMinX = scrollSpeed = scrollOffset = 0;
      scrollPaused = false;

    } else {

      // text wider than the screen scrolls back and forth
      int start = -((GameCanvas.width - messageWidth) >> 1) + GameCanvas.width;

      scrollOffset = scrollMaxX = start;
      scrollMinX = start - messageWidth - GameCanvas.width;
      scrollSpeed = -1;
      scrollPaused = true;
      scrollLastTime = System.currentTimeMillis();
    }

    messagePalette = GameMenu.colorPalette;

    if (duration > 0) {
      messageExpireTime = System.currentTimeMillis() + duration;
    } else {
      messageExpireTime = -1;
    }
  }

  public static void clearMessage() {

    messageText = null;
    messageExpireTime = -1;
    messagePalette = null;
    messageRowBuffer = null;
  }

  /**
   * Counts phaseTimer down by the time since lastTickTime, as scaled by GameMenu.scaleElapsed,
   * never going below 0, then restarts the interval.
   */
  private static void tickPhaseTimer() {

    phaseTimer -= GameMenu.scaleElapsed((int) (System.currentTimeMillis() - lastTickTime), 60, 8);

    if (phaseTimer < 0) {
      phaseTimer = 0;
    }

    lastTickTime = System.currentTimeMillis();
  }

  /**
   * Advances the battle by one tick: first the intro camera tweens, then the HP animation of
   * phases 5 and 9, then one step of the phase switch. actor and other are converted from unit
   * indices in gameState[34] and [35] to slot ids, and stay negative when unset.
   */
  public static void updateTurn(int delta) {

    // While a mode 2 or 3 fade runs, both camera tweens restart every tick, so the intro move
    // begins only after the fade ends.
    if (isFadeRunning() == true) {

      GameMenu.setTween(1, 350, 0x0C00, 5000, 0, 1, false);

      int cameraStartY = 900;
      int cameraEndY = 210;

      if (GameCanvas.width > GameCanvas.height) {

        cameraStartY = 600;
        cameraEndY = 140;
      }

      GameMenu.setTween(2, cameraStartY, cameraEndY, 5000, 0, 1, false);

    } else {

      if (GameMenu.finished[1] == false) {

        TileMap.setCameraX(GameMenu.stepTween(1));
        TileMap.setCameraY(GameMenu.stepTween(2));

        // GameCanvas.flagged ends the intro move at once: the tweens stop, particle seeds are
        // rerolled around cameraX, and the screen locks. Flag 8 below does the same without the
        // lock.
        if (GameCanvas.flagged) {

          GameMenu.stopTween(1);
          GameMenu.stopTween(2);

          if (particleSeeds != null) {
            for (int i = 0; i < particleSeeds.length; i++) {

              particleSeeds[i] = 256 + GameCanvas.randomInt(0x49C);

              particleSeeds[i] += ((TileMap.cameraX + GameCanvas.randomInt(2048)) << 16);
            }
          }

          GameCanvas.lockScreen();
        }
      }

      if (GameMenu.finished[1] == false && GameCanvas.hasFlag(8)) {

        GameMenu.stopTween(1);
        GameMenu.stopTween(2);

        if (particleSeeds != null) {
          for (int i = 0; i < particleSeeds.length; i++) {

            particleSeeds[i] = 256 + GameCanvas.randomInt(0x49C);

            particleSeeds[i] += ((TileMap.cameraX + GameCanvas.randomInt(2048)) << 16);
          }
        }
      }
    }

    GameMenu.tickAll(delta);

    // With no phase and no actor, once tweens 3 and 1 are finished, phaseTimer is reset and
    // GameMenu.playSound(7, true, false) is called. This repeats on every tick while all of these
    // hold.
    if (phase == -1 && GameCanvas.gameState[34] == -1 && GameMenu.finished[3] && GameMenu.finished[1]) {

      phaseTimer = -1;

      GameMenu.playSound(7, true, false);
    }

    int actor = GameCanvas.gameState[34];

    if (actor >= 0)
      actor = entityIds[actor];

    int other = GameCanvas.gameState[35];

    if (other >= 0)
      other = entityIds[other];

    // During phases 5 and 9, each unit flagged in unitStats has attribute 11 stepped from its
    // start HP toward the target HP, clamped to 0..max, as the timer-derived progress grows.
    if (phaseTimer >= 0 && (phase == 5 || phase == 9)) {
      for (int i = 0; i < unitStats.length / 3; i++) {

        int progress = GameCanvas.clampRange(GameCanvas.stepToward(30 - phaseTimer, -1), 10);

        if (unitStats[i * 3] != 0) {

          int entity = entityIds[i];

          if (progress >= 0) {

            int targetHp = unitStats[i * 3 + 2];

            int maxHp = GameCanvas.getAttr(entity, 12);

            if (targetHp < 0) {
              targetHp = 0;
            } else if (targetHp > maxHp) {
              targetHp = maxHp;
            }

            int newHp = GameCanvas.stepValue(unitStats[i * 3 + 1], targetHp, progress * 10);
            int hp = GameCanvas.getAttr(entity, 11);

            GameCanvas.setAttr(entity, 11, newHp);

            // A unit rising from 0 HP or less to positive HP is revived: status 0, counted back
            // into gameState[45], and its type-12 down marker is found through targetIndices,
            // unregistered and freed.
            if (hp <= 0 && newHp > 0 && GameCanvas.setAttr(entity, 5, 0)) {

              GameMenu.refreshObject(entity);

              GameCanvas.gameState[45]++;

              for (int j = 0; j < targetIndices.length; j++) {

                int marker;
                if (targetIndices[j] == i && GameCanvas.getCoord(marker = entityIds[j], 0) == 12) {

                  removeEntity(marker);
                  GameCanvas.freeSlot(marker);
                  break;
                }
              }
            }
          }
        }
      }
    }

    switch (phase) {

      case 0:
        GameMenu.playSound(6, true, false);
        return;

      case 1:
        GameMenu.playSound(8, true, false);
        return;

      // Forward hop. The first tick calls applyAttack, which sets the charge to 64 and the step to
      // an eighth of the distance, and each later tick takes 16 off the charge and adds one step.
      // From 0, attribute 8 goes 64, 112, 144, 160, 160, 144, 112, 64, 0, so it lands after eight
      // steps, the full distance, and moves to phase 3.
      case 2:

        if (attackCharge == -1) {

          applyAttack(actor, other, true);

          GameCanvas.setAttr(actor, 5, 3);

          GameMenu.refreshObject(actor);

        } else {

          attackCharge -= 16;
          chargeOffsetX += chargeStepX;
          chargeOffsetY += chargeStepY;
        }

        GameCanvas.setAttr(actor, 8, GameCanvas.getAttr(actor, 8) + attackCharge);

        if (GameCanvas.getAttr(actor, 8) <= 0) {

          attackCharge = -1;
          GameCanvas.setAttr(actor, 8, 0);
          setPhase(phase + 1, true);

          phaseTimer = 0;

          GameCanvas.setAttr(actor, 5, 3);
          GameMenu.refreshObject(actor);
          return;
        }
        break;

      // Phase 2 leaves phaseTimer at 0, so the first tick here calls GameMenu.playSound(1, true,
      // false) once and sets the timer to -1.
      case 3:

        if (phaseTimer == 0) {

          GameMenu.playSound(1, true, false);
          phaseTimer = -1;
          return;
        }
        break;

      // Return hop: the same arc, with applyAttack reusing the stored deltas and the steps
      // subtracted. It ends with both offsets reset to 0 and phase 5.
      case 4:

        if (attackCharge == -1) {

          applyAttack(actor, other, false);

        } else {

          attackCharge -= 16;
          chargeOffsetX -= chargeStepX;
          chargeOffsetY -= chargeStepY;
        }

        GameCanvas.setAttr(actor, 8, GameCanvas.getAttr(actor, 8) + attackCharge);

        if (GameCanvas.getAttr(actor, 8) <= 0) {

          GameCanvas.setAttr(actor, 8, 0);
          chargeOffsetX = 0;
          chargeOffsetY = 0;
          attackCharge = -1;
          setPhase(phase + 1, true);
          return;
        }
        break;

      // The timer here counts ticks, not ms: 50 ticks, or 10 with flag 8, before
      // GameMenu.playSound(9, true, false) and phase 6.
      case 5:
        if (phaseTimer == -1) {

          phaseTimer = 50;

          if (GameCanvas.hasFlag(8)) {
            phaseTimer = 10;
          }
        }

        if (--phaseTimer < 0) {

          GameMenu.playSound(9, true, false);

          if (phase == 5) {

            setPhase(phase + 1, true);
            return;
          }

          phaseTimer = -1;
          setPhase(5, true);
          return;
        }
        break;

      // Resolves downed units one at a time. While unitActing, an enemy plays its knock-out style
      // from skillIndex until the timer hits 0. Otherwise the next downed unit is picked and
      // either starts a style (enemy) or is settled at once (player).
      case 6:
        if (unitActing) {

          switch (skillIndex) {

            case 0:
              if (phaseTimer == -1) {
                phaseTimer = 10;
              }
              tickPhaseTimer();
              break;

            // Pushes each part in the part mask upward, with bit 2 for part 1, bit 4 for part 2,
            // and so on. A part whose top plus lift goes above 0 has its drift widened by 2 (or
            // given a random -1..1 start) and its lift doubled. When the 20-unit timer runs out,
            // style 0 takes over.
            case 1: {
              if (phaseTimer == -1) {
                phaseTimer = 20;
              }

              int partMask = GameCanvas.getPartMask(other);
              int bit = 2;
              int part = 1;

              while (bit < partMask) {

                if ((partMask & bit) != 0) {

                  int drift = GameCanvas.getUnitField(other, part, 4);
                  int lift = GameCanvas.stepToward(GameCanvas.getUnitField(other, part, 5), 1);
                  int top;

                  if ((top = GameCanvas.getUnitField(other, part, 1) + GameCanvas.getUnitField(other, part, 3)) + lift < 0) {

                    if (drift < 0) {
                      drift -= 2;
                    } else if (drift > 0) {
                      drift += 2;
                    } else {
                      drift = GameCanvas.randomInt(3) - 1;
                    }

                    GameCanvas.setPartMotion(other, part, drift, GameCanvas.clampRange(lift << 1, -top));
                  }
                }

                bit <<= 1;
                part++;
              }

              tickPhaseTimer();

              if (phaseTimer == 0) {
                skillIndex = 0;
                phaseTimer = -1;
              }
              break;
            }

            // Raises attribute 8 of the target by 128 every tick for the 20-unit timer.
            case 2:
              if (phaseTimer == -1) {
                phaseTimer = 20;
              }

              GameCanvas.setAttr(other, 8, GameCanvas.getAttr(other, 8) + 128);
              tickPhaseTimer();
              break;

            default:
              break;
          }

          if (GameCanvas.hasFlag(8)) {
            phaseTimer = 0;
          }

          // Status 5 marks the enemy as settled so selectNextEntity skips it, and the standing
          // enemy count drops by one.
          if (phaseTimer == 0) {

            GameCanvas.setAttr(other, 5, 5);
            GameMenu.refreshObject(other);

            GameCanvas.gameState[44]--;

            selectNextEntity();

            unitActing = false;
          }

        } else {

          selectNextEntity();

          if (GameCanvas.gameState[35] >= 0) {
            other = entityIds[GameCanvas.gameState[35]];
          }

          if (other >= 0 && GameCanvas.getAttr(other, 11) <= 0) {

            // Enemy indices start a random style of 0 to 2 with a two-second message. Player units
            // lose their standing count and MP, get a down marker and a message, and the next unit
            // is picked at once.
            if (isEnemyUnit(GameCanvas.gameState[35])) {

              GameCanvas.setSelected(other);

              unitActing = true;

              skillIndex = GameCanvas.randomInt(3);
              phaseTimer = -1;

              playSound(42);

              setScreenFade(0, GameCanvas.getAttr(other, 6), 1);

              showBattleMessage(2000);

            } else {

              GameCanvas.gameState[45]--;

              GameCanvas.setAttr(other, 5, 5);
              GameMenu.refreshObject(other);

              if (isPlayerUnit(GameCanvas.gameState[35])) {

                int slot = GameCanvas.addSlot(12, null, GameCanvas.getCoord(other, 4), GameCanvas.getCoord(other, 5) - (GameCanvas.getCoord(other, 9)));

                targetIndices[addEntity(slot, true)] = GameCanvas.gameState[35];

                GameCanvas.setAttr(other, 14, 0);
              }

              playSound(41);

              setScreenFade(0, GameCanvas.getAttr(other, 6), 1);

              showBattleMessage(2000);

              selectNextEntity();
            }

          } else {

            GameCanvas.gameState[35] = -1;
            GameCanvas.gameState[34] = -1;

            setPhase(-1, true);
          }
        }

        // Each standing count is checked separately: 0 enemies leads to phase 7 and 0 players to
        // phase 8. The player check runs last, so it wins when both reach 0 on the same tick.
        if (GameCanvas.gameState[44] == 0) {

          phaseTimer = -1;

          setPhase(7, true);
        }

        if (GameCanvas.gameState[45] == 0) {

          phaseTimer = -1;

          setPhase(8, true);
          return;
        }
        break;

      // Sends event 1 once. Then on each tick the first player unit still in status 0 switches to
      // status 6 with a random upward velocity of 80 to 119, one unit per tick. Units in status 6
      // slide attribute 7 toward 2688 + 160 × i by a twentieth of the gap. Example: 3302 toward
      // 2688 moves 30 to 3272.
      case 7:

        if (phaseTimer == -1) {

          phaseTimer = 0;

          queueEvent(1);
        }

        for (int i = 0; i < GameCanvas.gameState[42]; i++) {

          int entity = entityIds[i + GameCanvas.gameState[41]];

          int status = GameCanvas.getAttr(entity, 5);

          if (status == 0) {

            GameCanvas.setAttr(entity, 5, 6);
            GameMenu.refreshObject(entity);

            GameCanvas.setVelocity(entity, -(80 + GameCanvas.randomInt(40)));
            return;
          }

          if (status == 6) {

            int target = 2688 + i * 640 / 4;

            int currentX = GameCanvas.getAttr(entity, 7);
            int step = (currentX - target) / 20;

            if (currentX > target) {
              GameCanvas.setAttr(entity, 7, currentX - step);
            }
          }
        }
        return;

      // Sends event 2 once, then waits for any key, locks the screen and writes type 2 into the
      // event row at savedRandomSeed.
      case 8:
        if (phaseTimer == -1) {

          phaseTimer = 0;

          queueEvent(2);
        }

        if (GameCanvas.lastKey != 0) {

          GameCanvas.lockScreen();

          setEventType(2);
          return;
        }
        break;

      // Waits 50 ticks (10 with flag 8), then sends event 3 and writes type 3 into the event row
      // at savedRandomSeed.
      case 9:
        if (phaseTimer == -1) {

          phaseTimer = 50;

          if (GameCanvas.hasFlag(8)) {
            phaseTimer = 10;
          }
        }

        if (--phaseTimer < 0) {

          phaseTimer = 0;
          queueEvent(3);

          setEventType(3);
        }
        break;

      // Retries the queued phase on every tick. setPhase keeps returning here until the message
      // expiry has been cleared.
      case 10:
        setPhase(queuedPhase, true);
        return;

      default:
        break;
    }
  }

  /**
   * Fills a fresh event row with the type in [1] and savedRandomSeed in [4], then sends it with
   * code 10. Any exception from sending is swallowed so the phase logic carries on.
   */
  private static void queueEvent(int type) {

    int slot = GameCanvas.allocEvent();

    GameCanvas.eventSlots[slot][1] = (short) type;

    GameCanvas.eventSlots[slot][4] = (short) savedRandomSeed;

    try {
      GameCanvas.sendEventWith(10, true, slot, true, false);
      return;
    } catch (Exception exception) {
      return;
    }
  }

  /**
   * Passes the lowest unit index with status 0 or 2 and HP at 0 or less to GameCanvas.selectEntity
   * for slot 35. Status 5, set once a unit is resolved, keeps it from being picked again. With
   * none left, actor and target are cleared and the phase returns to -1.
   */
  private static void selectNextEntity() {

    int target = -1;

    for (int i = 0; i < GameCanvas.gameState[43]; i++) {

      int entity = entityIds[i];

      int status = GameCanvas.getAttr(entity, 5);

      if ((status == 0 || status == 2) && GameCanvas.getAttr(entity, 11) <= 0) {

        target = i;
        break;
      }
    }

    if (target < 0) {

      GameCanvas.gameState[35] = -1;
      GameCanvas.gameState[34] = -1;

      setPhase(-1, true);
      return;
    }

    GameCanvas.selectEntity(35, target, false);
  }

  public static final void setPhase(int newPhase, boolean forceNow) {

    // Flag 8 turns off deferral, so phases change at once while it is set.
    if (GameCanvas.hasFlag(8)) {
      forceNow = false;
    }

    // wait for the shown message to expire before switching
    if (forceNow && messageExpireTime > 0 && !GameCanvas.flagged) {

      queuedPhase = newPhase;

      phase = 10;
      return;
    }

    phase = newPhase;
    queuedPhase = -1;

    GameCanvas.lockScreen();

    clearMessage();
  }

  /**
   * With enter true, computes the stop point: the target's x offset by the actor's reach on the
   * actor's side, with reach × 1.5 for player actors and projected at the target's depth. Example:
   * reach 20 becomes 30 for a player before projection. With enter false, the stored deltas are
   * reused for the return hop.
   */
  private static void applyAttack(int actor, int other, boolean enter) {

    if (enter) {

      int actorX = GameCanvas.getAttr(actor, 7);
      int otherX = GameCanvas.getAttr(other, 7);
      int actorY = GameCanvas.getAttr(actor, 9);
      int otherY = GameCanvas.getAttr(other, 9);

      int reach = GameCanvas.getUnitField(actor, 0, 2);

      if (isPlayerUnit(GameCanvas.gameState[34])) {
        reach = (reach * 3) / 2;
      }

      reach = TileMap.projectToWorld(true, reach, otherY);

      int stopX;
      if (actorX > otherX) {
        stopX = otherX + reach;
      } else {
        stopX = otherX - reach;
      }

      deltaX = stopX - actorX;
      deltaY = otherY - actorY;
    }

    if (enter) {
      chargeOffsetX = 0;
      chargeOffsetY = 0;
    }

    // Flag 8 splits the hop into two steps with charge 16 instead of eight steps with charge 64,
    // covering the same distance.
    if (GameCanvas.hasFlag(8)) {

      chargeStepX = deltaX / 2;
      chargeStepY = deltaY / 2;
      attackCharge = 16;
      return;
    }

    chargeStepX = deltaX / 8;
    chargeStepY = deltaY / 8;
    attackCharge = 64;
  }

  /**
   * Writes type into element 0 of the event row whose index is savedRandomSeed.
   */
  private static void setEventType(int type) {
    GameCanvas.eventSlots[savedRandomSeed][0] = (short) type;
  }

  /**
   * Unit indices at or above gameState[41] are player units and the rest enemies, so -1 counts as
   * an enemy and not as a player.
   */
  public static boolean isPlayerUnit(int slot) {

    if (slot >= GameCanvas.gameState[41]) {
      return true;
    }

    return false;
  }

  public static boolean isEnemyUnit(int slot) {

    if (slot < GameCanvas.gameState[41]) {
      return true;
    }

    return false;
  }

  /**
   * Modes 1 to 4 set maxRange to 824, 874, 1024 or 1224; other modes keep the previous maxRange.
   * The mode is stored as rangeScale in every case. All cell codes are cleared, so units must be
   * placed again afterwards, and subMode - 1 is passed to GameCanvas.selectEntity for slot 51.
   */
  public static void setupFormation(int mode, int subMode) {

    rangeScale = mode;

    switch (mode) {

      case 1:
        maxRange = 824;
        break;
      case 2:
        maxRange = 874;
        break;
      case 3:
        maxRange = 1024;
        break;
      case 4:
        maxRange = 1224;
        break;
      default:
        break;
    }

    for (int i = 0; i < cellCodes.length; i++) {
      cellCodes[i] = -1;
    }

    GameCanvas.selectEntity(51, subMode - 1, true);
  }

  // packs row and column into a cell code and moves the unit there if the cell is free
  public static final boolean placeInCell(int unit, int col, int row) {

    // Example: row 1, column 2 gives code 258. Placement fails when another unit already holds
    // that code, and the unit then keeps its old code.
    int code = (row << 8) + col;
    boolean valid = true;

    for (int i = 0; i < cellCodes.length; i++) {

      if (i != unit && cellCodes[i] == code) {

        valid = false;
        break;
      }
    }

    if (valid) {

      cellCodes[unit] = code;

      GameCanvas.setAttr(entityIds[unit], 8, 0);

      // Row 2 uses a fixed x of 3302 and depth 1224 minus the column cost. Example: column 3 gives
      // 574.
      if (row == 2) {

        GameCanvas.setAttr(entityIds[unit], 7, 3302);
        GameCanvas.setAttr(entityIds[unit], 9, 1224 - rangeCostTable[col]);
      } else {

        // Rows 0 and 1 step x by 150 from 3072 less an inset, and scale the column cut by
        // rangeScale / 4. Example after setupFormation(2, ...): row 1, column 2 gives x 3072 - 260
        // + 150 = 2962 and depth 874 - 500 × 2 / 4 = 624.
        int inset = (rangeScale == 4 ? 238 : 260);

        GameCanvas.setAttr(entityIds[unit], 7, 3072 - inset + row * 150);
        GameCanvas.setAttr(entityIds[unit], 9, maxRange - rangeCostTable[col] * rangeScale / 4);
      }
    }

    return valid;
  }

  /**
   * Chooses a facing for area pattern 1 to 9 around the caster's cell and returns a mask. Bit j is
   * set for each unit index j hit, and from bit 12 upward there is one bit per hit unit in index
   * order, set when that unit got weight 1. Cancelling returns -1.
   */
  public static final int selectArea(int caster, int pattern) {

    // A zero range hits only the caster. pattern must be 0 to 9, because other values leave no
    // pattern.
    if (pattern == 0)
      return 1 << caster;

    GameCanvas.inBattle = true;

    GameCanvas.lockScreen();

    GameCanvas.battleDone = false;
    GameCanvas.cancelled = false;

    byte[] hits = new byte[12];

    int[] weights = null;
    int[] offsets = null;

    // weights gives each pattern cell's weight (1 or 2), and offsets gives its (row, column)
    // offset from the caster for facing 0, one pair per weight. Example: pattern 3 weighs cells
    // (-1,-1) and (0,-1) at 1 and the caster cell at 2.
    switch (pattern) {

      case 1:
        weights = new int[]{2, 1};
        offsets = new int[]{0, 0, 0, 1};
        break;
      case 2:
        weights = new int[]{2, 2};
        offsets = new int[]{0, 0, 0, 1};
        break;
      case 3:
        weights = new int[]{1, 1, 2};
        offsets = new int[]{-1, -1, 0, -1, 0, 0};
        break;
      case 4:
        weights = new int[]{2, 2, 1};
        offsets = new int[]{-1, 0, 0, 0, 0, 1};
        break;
      case 5:
        weights = new int[]{1, 2, 2, 1};
        offsets = new int[]{0, -1, 0, 0, 0, 1, 0, 2};
        break;
      case 6:
        weights = new int[]{2, 1, 1, 1};
        offsets = new int[]{0, 0, 1, 0, 0, 1, 1, 1};
        break;
      case 7:
        weights = new int[]{2, 2, 2};
        offsets = new int[]{-1, 0, 0, 0, 0, 1};
        break;
      case 8:
        weights = new int[]{2, 2, 1, 1};
        offsets = new int[]{0, 0, 1, 0, 0, 1, 1, 1};
        break;
      case 9:
        weights = new int[]{2, 2, 2, 1};
        offsets = new int[]{0, 0, 1, 0, 0, 1, 1, 1};
        break;
      default:
        break;
    }

    // One marker per pattern cell: slot type 19 for weight 1 and type 20 for weight 2. They are
    // flagged for resetBattle, but this method frees them itself before returning.
    int[] markers = new int[4];

    for (int i = 0; i < weights.length; i++) {

      markers[i] = -1;

      if (weights[i] > 0) {

        int slot = GameCanvas.addSlot(weights[i] == 1 ? 19 : 20, null, -100, -100);

        markers[i] = addEntity(slot, true);
      }
    }

    // start with the facing that hits the most
    int bestTotal = 1, bestFacing = 0;

    facingDirection = 0;

    // Scores the four facings and keeps the earliest one that beats every earlier score. Because
    // bestTotal starts at 1, a facing needs 2 or more to replace facing 0.
    while (facingDirection < 4) {

      int total = evaluateFormation(caster, offsets, weights, markers, hits);

      if (bestTotal < total) {

        bestFacing = facingDirection;
        bestTotal = total;
      }

      facingDirection++;
    }

    facingDirection = bestFacing;

    int shownFacing = -1, tickCount = 50;

    // Only a player actor gets the interactive loop. Keys 2 and 4 step the facing up or down
    // modulo 4, 9 confirms, and 11 or 14 cancel. Markers are re-placed only when the facing has
    // changed; other actors keep the best facing.
    if (isPlayerUnit(GameCanvas.gameState[34])) {

      showingOverlay = true;

      beginScene(40, -1);

      while (!GameCanvas.battleDone) {

        GameCanvas.beginTurnTick();

        GameMenu.updateTick(tickCount);
        GameCanvas.endTurnTick();

        tickCount = GameCanvas.getTickCount();

        int key = GameCanvas.lastKey;

        GameCanvas.lockScreen();

        if (shownFacing != facingDirection) {

          evaluateFormation(caster, offsets, weights, markers, hits);
          shownFacing = facingDirection;
        }

        switch (key) {

          case 2:
            facingDirection = (facingDirection + 1) & 0x3;
            break;

          case 4:
            facingDirection = (facingDirection + 3) & 0x3;
            break;

          case 9:
            GameCanvas.battleDone = true;
            GameCanvas.cancelled = false;
            break;

          case 11:

          case 14:

            GameCanvas.battleDone = true;
            GameCanvas.cancelled = true;
            break;

          default:
        }

        GameCanvas.unlockScreen(-1);
      }

      GameCanvas.lockScreen();

      showingOverlay = false;

      GameCanvas.beginTurnTick();

      GameCanvas.inBattle = false;

      clearMessage();
    }
    else {

      evaluateFormation(caster, offsets, weights, markers, hits);
    }

    // Markers are freed and unregistered whether the choice was confirmed or cancelled.
    for (int i = 0; i < weights.length; i++) {

      if (markers[i] >= 0) {

        int entity = entityIds[markers[i]];

        GameCanvas.freeSlot(entity);
        removeEntity(entity);
      }
    }

    // Example: hits on unit 3 with weight 2 and unit 5 with weight 1 give bits 3 and 5, bit 12
    // clear for unit 3, and bit 13 set for unit 5.
    int bit = 12;

    for (int i = 0; i < GameCanvas.gameState[43]; i++) {

      if (hits[i] > 0) {

        if (hits[i] == 1) {
          reachableMask |= 1 << bit;
        }

        bit++;
      }
    }

    if (GameCanvas.cancelled) {
      return -1;
    }

    return reachableMask;
  }

  /**
   * Places the markers for the current facing, fills hits with each unit's weight and returns the
   * weighted total. It rebuilds reachableMask as it goes. Markers start parked at (-100, -100) and
   * move only onto cells holding a counted unit.
   */
  private static int evaluateFormation(int caster, int[] offsets, int[] weights, int[] markers, byte[] hits) {

    if (caster < 0)
      return 0;

    int total = 0;

    int casterRow = cellCodes[caster] >> 8;
    int casterCol = cellCodes[caster] & 0xFF;

    // A pattern cell counts only when it lies on the same side of the row-2 line as the caster's
    // cell.
    boolean casterSide = casterRow < 2;

    reachableMask = 0;

    for (int i = 0; i < hits.length; i++) {
      hits[i] = 0;
    }

    // offsets holds cell offset pairs, rotated by the facing direction
    for (int i = 0; i < offsets.length; i += 2) {

      int entity = entityIds[markers[i / 2]];

      GameCanvas.setPosition(entity, -100, -100);

      int row = casterRow, col = casterCol;

      // Offset (a, b) becomes (a, b), (-b, a), (-a, -b) or (b, -a) as (row, column) for facings 0
      // to 3. Example: offset (0, 1) hits one column higher at facing 0 and one row lower-numbered
      // at facing 1.
      switch (facingDirection) {

        case 0:
          row += offsets[i];
          col += offsets[i + 1];
          break;

        case 1:
          row -= offsets[i + 1];
          col += offsets[i];
          break;

        case 2:
          row -= offsets[i];
          col -= offsets[i + 1];
          break;

        case 3:
          row += offsets[i + 1];
          col -= offsets[i];
          break;

        default:
          break;
      }

      boolean cellSide = row < 2;

      for (int j = 0; j < GameCanvas.gameState[43]; j++) {

        int unitRow = cellCodes[j] >> 8;
        int unitCol = cellCodes[j] & 0xFF;

        if (unitRow == row && unitCol == col && casterSide == cellSide) {

          int target = entityIds[j];

          // Units with HP above 0 always count. Units at 0 or less count only when both the actor
          // in gameState[34] and the unit are player units.
          if ((isPlayerUnit(GameCanvas.gameState[34]) && isPlayerUnit(j)) || GameCanvas.getAttr(target, 11) > 0) {

            GameCanvas.setPosition(entity, GameCanvas.getCoord(target, 4), GameCanvas.getCoord(target, 5) - (GameCanvas.getCoord(target, 9)));

            targetIndices[markers[i / 2]] = j;

            reachableMask |= 1 << j;

            hits[j] = (byte) weights[i / 2];
            total += weights[i / 2];
          }
        }
      }
    }

    return total;
  }

  /**
   * Runs the target cursor until confirm or cancel and returns the confirmed unit index, or -1 on
   * cancel. gameState[37] is the cursor, [35] the confirmed unit and [38] the last confirmed unit,
   * reused as the next start.
   */
  public static int selectTarget(int attacker, boolean targetEnemies) {

    selectingTarget = true;

    GameCanvas.inBattle = true;

    GameCanvas.lockScreen();

    GameCanvas.battleDone = false;
    GameCanvas.cancelled = false;

    int tickCount = 50;

    GameCanvas.setPosition(GameCanvas.gameState[52], -100, -100);

    // Enemy targeting covers indices 0 to gameState[41] - 1. Ally targeting covers the player
    // range and starts the cursor on the actor.
    short first = 0;
    int last = GameCanvas.gameState[41] - 1;

    if (targetEnemies == false) {

      first = GameCanvas.gameState[41];
      last = GameCanvas.gameState[43] - 1;

      GameCanvas.gameState[37] = GameCanvas.gameState[34];
    }

    // With no cursor and no remembered unit, the start is the unit with the highest row, then the
    // lowest column. Example: units at row 0, column 1 and row 1, column 2 start on the row-1
    // unit. Empty codes read as row -1 and never win.
    if (GameCanvas.gameState[37] == -1) {

      GameCanvas.gameState[37] = GameCanvas.gameState[38];

      if (GameCanvas.gameState[37] == -1) {

        int bestCol = 3, bestRow = 0, best = -1;

        for (int i = first; i <= last; i++) {

          int row = cellCodes[i] >> 8;
          int col = cellCodes[i] & 0xFF;

          if (row > bestRow || (row == bestRow && col < bestCol)) {

            bestCol = col;
            bestRow = row;
            best = i;
          }
        }

        GameCanvas.gameState[37] = (short) best;
      }
    }

    // A remembered player index is not valid for enemy targeting, so the cursor moves to the last
    // enemy.
    if (targetEnemies && isPlayerUnit(GameCanvas.gameState[37])) {
      GameCanvas.gameState[37] = (short) last;
    }

    GameCanvas.gameState[35] = -1;

    while (!GameCanvas.battleDone) {

      GameCanvas.beginTurnTick();

      GameMenu.updateTick(tickCount);
      GameCanvas.endTurnTick();

      tickCount = GameCanvas.getTickCount();

      int key = GameCanvas.pendingAction;

      GameCanvas.lockScreen();

      boolean handled = false;

      // repeat until the cursor rests on a selectable unit
      while (!handled) {

        switch (key) {

          case 1:
            GameCanvas.gameState[37]--;

            if (GameCanvas.gameState[37] < first) {
              GameCanvas.gameState[37] = (short) last;
            }

            GameCanvas.setPosition(GameCanvas.gameState[52], -100, -100);
            break;

          case 2:

          case 4:

            // When targeting enemies with gameState[51] equal to 1, keys 2 and 4 walk the grid.
            // Key 2 goes down rows 0..1 and then on to the next column, wrapping 3 to 0; key 4
            // does the reverse. The walk continues until it reaches a cell holding an enemy.
            // Returning to the start cell leaves the pointers where they are.
            if (targetEnemies && GameCanvas.gameState[51] == 1) {

              short current = GameCanvas.gameState[37];

              int startRow = cellCodes[current] >> 8;
              int startCol;
              int col = startCol = cellCodes[current] & 0xFF;
              int row = startRow;
              boolean found = false;

              while (!found) {

                if (key == 2) {

                  row++;

                  if (row > GameCanvas.gameState[51]) {

                    row = 0;

                    if (++col > 3) {
                      col = 0;
                    }
                  }
                } else if (key == 4 && --row < 0) {

                  row = GameCanvas.gameState[51];

                  if (--col < 0)
                    col = 3;
                }

                for (int i = first; i <= last; i++) {
                  if (row == cellCodes[i] >> 8 && col == (cellCodes[i] & 0xFF)) {

                    GameCanvas.gameState[37] = (short) i;
                    found = true;
                  }
                }
              }

              if (row == startRow && col == startCol) {
                break;
              }

              GameCanvas.setPosition(GameCanvas.gameState[52], -100, -100);
              break;
            }

            if (key == 4) {

              GameCanvas.gameState[37]--;

              if (GameCanvas.gameState[37] < first) {
                GameCanvas.gameState[37] = (short) last;
              }
            } else {

              GameCanvas.gameState[37]++;

              if (GameCanvas.gameState[37] > last) {
                GameCanvas.gameState[37] = first;
              }
            }

            GameCanvas.setPosition(GameCanvas.gameState[52], -100, -100);
            break;

          case 3:
            GameCanvas.gameState[37]++;

            if (GameCanvas.gameState[37] > last) {
              GameCanvas.gameState[37] = first;
            }

            GameCanvas.setPosition(GameCanvas.gameState[52], -100, -100);
            break;

          case 9:

          case 10:
            GameCanvas.gameState[35] = GameCanvas.gameState[37];
            GameCanvas.gameState[38] = GameCanvas.gameState[37];

            GameCanvas.gameState[37] = -1;

            GameCanvas.battleDone = true;
            GameCanvas.cancelled = false;
            break;

          case 11:

          case 14:

            GameCanvas.setPosition(GameCanvas.gameState[53], -100, -100);
            GameCanvas.battleDone = true;
            GameCanvas.cancelled = true;
            break;

          default:
        }

        // On a downed enemy the move repeats: key 0 or 9 turns into a forward step, and other keys
        // repeat themselves, so the cursor skips downed units. A confirm on such a unit is
        // withdrawn and battleDone reset.
        handled = true;

        short pos = GameCanvas.gameState[37];

        if (GameCanvas.gameState[35] >= 0) {
          pos = GameCanvas.gameState[35];
        }

        if (!GameCanvas.cancelled && pos >= 0) {

          if (targetEnemies && GameCanvas.getAttr(entityIds[pos], 11) <= 0) {

            handled = false;

            GameCanvas.gameState[37] = pos;

            GameCanvas.gameState[35] = -1;
          }

          if (!handled && (key == 0 || key == 9)) {
            key = 3;
          }
        }

        if (!handled) {
          GameCanvas.battleDone = false;
        }

        // The attacker x below 0 means the pointers were parked by a move. Only then are both
        // pointers placed and the target's name shown, once per new cursor position.
        if (GameCanvas.gameState[37] >= 0 && GameCanvas.getCoord(GameCanvas.gameState[52], 4) < 0) {

          int target = entityIds[GameCanvas.gameState[37]];

          GameCanvas.setPosition(GameCanvas.gameState[52], GameCanvas.getCoord(attacker, 4), GameCanvas.getCoord(attacker, 5) + 3);

          GameCanvas.setPosition(GameCanvas.gameState[53], GameCanvas.getCoord(target, 4), GameCanvas.getCoord(target, 5) - (GameCanvas.getCoord(target, 9)));

          beginScene(GameCanvas.getAttr(target, 6), -1);
        }
      }

      GameCanvas.unlockScreen(-1);
    }

    GameCanvas.setPosition(GameCanvas.gameState[52], -100, -100);
    GameCanvas.setPosition(GameCanvas.gameState[53], -100, -100);

    GameCanvas.lockScreen();

    GameCanvas.beginTurnTick();

    GameCanvas.inBattle = false;

    clearMessage();

    selectingTarget = false;

    if (GameCanvas.cancelled == true) {
      return -1;
    }

    return GameCanvas.gameState[35];
  }

  public static final void runStatusScreen() {

    // Keeps randomSeed and collects GameCanvas.currentRandom for seeds 0 to 15. After the loop
    // each is passed to freeRandom and randomSeed is restored.
    int randomSeedBackup = GameCanvas.randomSeed;
    int[] seeds = new int[4 * 4];

    for (int i = 0; i < seeds.length; i++) {

      GameCanvas.randomSeed = i;
      seeds[i] = GameCanvas.currentRandom();
    }

    menuOrder = new int[4];

    for (int i = 0; i < menuOrder.length; i++) {
      menuOrder[i] = i;
    }

    // Orders the four unit pages by attribute 10, highest first, with ties keeping the lower index
    // first. A swap steps back one place so the entry keeps rising. Example: values 5, 9, 9, 2
    // give the order 1, 2, 0, 3.
    int swapped;

    do {
      swapped = 0;

      for (int i = 1; i < menuOrder.length; i++) {

        int a = GameCanvas.getAttr(menuOrder[i - 1], 10);

        int b = GameCanvas.getAttr(menuOrder[i], 10);

        if (a < b || (a == b && menuOrder[i - 1] > menuOrder[i])) {

          int temp = menuOrder[i];

          menuOrder[i] = menuOrder[i - 1];
          menuOrder[i - 1] = temp;

          if (i > 1) {
            i--;
          }

          swapped = 1;
        }
      }
    } while (swapped != 0);

    menuActive = false;

    loadStatsTables();

    GameCanvas.inBattle = true;

    GameCanvas.lockScreen();

    GameCanvas.battleDone = false;
    GameCanvas.cancelled = false;

    int tickCount = 50;

    menuCursor = 0;

    GameMenu.setTitleText(GameCanvas.getAttr(menuOrder[menuCursor], 6), -1, true);

    selectionMode = true;

    while (!GameCanvas.battleDone) {

      GameCanvas.beginTurnTick();

      GameMenu.updateTick(tickCount);
      GameCanvas.endTurnTick();

      tickCount = GameCanvas.getTickCount();

      int key = GameCanvas.lastKey;

      GameCanvas.lockScreen();

      // Keys 2 and 4 cycle through pages 0 to 4, with page 4 as the record page. Keys 9, 10, 11
      // and 14 all close the screen without setting cancelled.
      switch (key) {

        case 2:

          menuCursor++;

          if (menuCursor > 4) {
            menuCursor = 0;
          }

          // the fifth page shows the overall record
          if (menuCursor == 4) {
            GameMenu.setTitleText(367, -1, true);
            break;
          }

          GameMenu.setTitleText(GameCanvas.getAttr(menuOrder[menuCursor], 6), -1, true);
          break;

        case 4:

          menuCursor--;

          if (menuCursor < 0)
            menuCursor = 4;

          if (menuCursor == 4) {
            GameMenu.setTitleText(367, -1, true);
            break;
          }

          GameMenu.setTitleText(GameCanvas.getAttr(menuOrder[menuCursor], 6), -1, true);
          break;

        case 9:
        case 10:
        case 11:
        case 14:

          GameCanvas.battleDone = true;
          GameCanvas.cancelled = false;
          break;

        default:
      }
    }

    GameCanvas.lockScreen();

    selectionMode = false;

    menuActive = false;
    GameCanvas.inBattle = false;

    for (int i = 0; i < seeds.length; i++) {
      GameCanvas.freeRandom(seeds[i]);
    }

    GameCanvas.randomSeed = randomSeedBackup;
  }

  /**
   * Draws the page chosen by menuCursor: a title strip with the title text and two corner glyphs,
   * then a panel with two columns of right-aligned values. The columns show unit
   * menuOrder[menuCursor] on pages 0 to 3 and the overall record on page 4.
   */
  public static void drawStatusPanel() {

    Graphics g = GameCanvas.graphics;
    int spacing = GameMenu.lineHeight;
    int topH = spacing * 3 / 2;
    int bottomH = ((spacing + 2 + 1) << 1) + spacing * 3 / 2 + 6;

    int[] backup = GameCanvas.saveRegion(g);

    GameMenu.drawPanel(g, 1, 12, 1, GameCanvas.height - bottomH - topH - 1, GameCanvas.width - 2, topH);
    int titleY = GameCanvas.height - bottomH - topH + 3;
    GameCanvas.drawLines(GameCanvas.width >> 1, titleY, 16711935, GameMenu.titleScroll ? 9 : 0, GameMenu.titleText, GameMenu.titleLayout, GameMenu.titleRuns);

    GameCanvas.setFontColor(0, -9852928);
    GameCanvas.drawChars(0, GameMenu.labelBack, 0, 1, 6, titleY);
    GameCanvas.drawChars(0, GameMenu.labelOk, 0, 1, GameCanvas.width - 6 - GameCanvas.getGlyphWidth(0, GameMenu.labelOk[0], false), titleY);

    GameCanvas.restoreRegion(g, backup);

    GameMenu.drawPanel(g, 0, 3, 1, GameCanvas.height - bottomH - 1, GameCanvas.width - 2, bottomH);
    GameCanvas.setFontColor(0, GameMenu.labelColor);
    GameCanvas.clipArea(g, 0, 0, 1000, 1000);

    int x = 3, y = GameCanvas.height - bottomH + 3;

    int rightX = 3 + (GameCanvas.width >> 1) - 6;

    StringBuffer sb = new StringBuffer();

    char[] buffer;
    int value;
    int width;

    if (menuCursor != 4) {
      buffer = GameCanvas.loadChars(55);

      GameCanvas.drawChars(0, buffer, 0, buffer.length, x, y);

      value = GameCanvas.getAttr(menuOrder[menuCursor], 10);

      sb.setLength(0);
      sb.append(value);

      buffer = new char[sb.length()];
      sb.getChars(0, sb.length(), buffer, 0);
      width = GameCanvas.measureChars(0, buffer, 0, buffer.length);

      GameCanvas.drawChars(0, buffer, 0, buffer.length, rightX - width, y);
      y += spacing;

      buffer = GameCanvas.loadChars(56);

      GameCanvas.drawChars(0, buffer, 0, buffer.length, x, y);

      value = GameCanvas.getAttr(menuOrder[menuCursor], 15);

      sb.setLength(0);
      sb.append(value);

      buffer = new char[sb.length()];
      sb.getChars(0, sb.length(), buffer, 0);
      width = GameCanvas.measureChars(0, buffer, 0, buffer.length);

      GameCanvas.drawChars(0, buffer, 0, buffer.length, rightX - width, y);
      y += spacing;

      buffer = GameCanvas.loadChars(57);

      GameCanvas.drawChars(0, buffer, 0, buffer.length, x, y);

      value = GameCanvas.getAttr(menuOrder[menuCursor], 16);

      sb.setLength(0);
      sb.append(value);

      buffer = new char[sb.length()];
      sb.getChars(0, sb.length(), buffer, 0);
      width = GameCanvas.measureChars(0, buffer, 0, buffer.length);

      GameCanvas.drawChars(0, buffer, 0, buffer.length, rightX - width, y);
      y += spacing;

      buffer = GameCanvas.loadChars(58);

      width = GameCanvas.measureChars(0, buffer, 0, buffer.length);

      GameCanvas.drawChars(0, buffer, 0, buffer.length, x, y);

      sb.setLength(0);

      // Experience shows as (table value for level + 1 - attribute 17) × 100 + attribute 18 over
      // table value × 100, floored at 0. Example: table 12, attribute 17 at 10, attribute 18 at 40
      // gives 240/1200.
      value = GameCanvas.getAttr(menuOrder[menuCursor], 13) + 1;

      short baseExp = unitExpTable[value];

      value = (baseExp - GameCanvas.getAttr(menuOrder[menuCursor], 17)) * 100 + GameCanvas.getAttr(menuOrder[menuCursor], 18);

      if (value < 0) {
        value = 0;
      }
      sb.append(value);
      sb.append('/');
      sb.append(baseExp * 100);

      buffer = new char[sb.length()];
      sb.getChars(0, sb.length(), buffer, 0);
      int expWidth = GameCanvas.measureChars(0, buffer, 0, buffer.length);

      // When the label and the experience text would collide, rightX moves out so at least 6 px
      // separate them, starting from the label at x 3.
      if ((rightX - expWidth) < (width + 3 + 6)) {
        rightX = width + 3 + expWidth + 6;
      }

      GameCanvas.drawChars(0, buffer, 0, buffer.length, rightX - expWidth, y);

      y = GameCanvas.height - bottomH + 3;
      x = (GameCanvas.width >> 1) + 3;
      rightX = x + (GameCanvas.width >> 1) - 6;

      buffer = GameCanvas.loadChars(59);

      GameCanvas.drawChars(0, buffer, 0, buffer.length, x, y);

      sb.setLength(0);
      sb.append(GameCanvas.getAttr(menuOrder[menuCursor], 11));
      sb.append('/');
      sb.append(GameCanvas.getAttr(menuOrder[menuCursor], 12));

      buffer = new char[sb.length()];
      sb.getChars(0, sb.length(), buffer, 0);
      width = GameCanvas.measureChars(0, buffer, 0, buffer.length);

      GameCanvas.drawChars(0, buffer, 0, buffer.length, rightX - width, y);
      y += spacing;

      buffer = GameCanvas.loadChars(61);

      GameCanvas.drawChars(0, buffer, 0, buffer.length, x, y);

      sb.setLength(0);

      sb.append(GameCanvas.getAttr(menuOrder[menuCursor], 14) / 100);
      sb.append('/');
      sb.append(GameCanvas.getAttr(menuOrder[menuCursor], 19) / 100);

      buffer = new char[sb.length()];
      sb.getChars(0, sb.length(), buffer, 0);
      width = GameCanvas.measureChars(0, buffer, 0, buffer.length);

      GameCanvas.drawChars(0, buffer, 0, buffer.length, rightX - width, y);
      y += spacing;

      buffer = GameCanvas.loadChars(60);

      GameCanvas.drawChars(0, buffer, 0, buffer.length, x, y);

      sb.setLength(0);
      sb.append(GameCanvas.getAttr(menuOrder[menuCursor], 13) + 1);

      buffer = new char[sb.length()];
      sb.getChars(0, sb.length(), buffer, 0);
      width = GameCanvas.measureChars(0, buffer, 0, buffer.length);

      GameCanvas.drawChars(0, buffer, 0, buffer.length, rightX - width, y);
      y += spacing;
    } else {

      // The record page right-aligns to the full panel width and ends with play time as hours,
      // minutes and seconds.
      rightX = GameCanvas.width - 3;

      buffer = GameCanvas.loadChars(368);

      GameCanvas.drawChars(0, buffer, 0, buffer.length, x, y);

      value = GameCanvas.gameState[62];

      sb.setLength(0);
      sb.append(value);

      buffer = new char[sb.length()];
      sb.getChars(0, sb.length(), buffer, 0);
      width = GameCanvas.measureChars(0, buffer, 0, buffer.length);

      GameCanvas.drawChars(0, buffer, 0, buffer.length, rightX - width, y);
      y += spacing;

      buffer = GameCanvas.loadChars(370);

      GameCanvas.drawChars(0, buffer, 0, buffer.length, x, y);

      value = GameCanvas.gameState[63];

      sb.setLength(0);
      sb.append(value);

      buffer = new char[sb.length()];
      sb.getChars(0, sb.length(), buffer, 0);
      width = GameCanvas.measureChars(0, buffer, 0, buffer.length);

      GameCanvas.drawChars(0, buffer, 0, buffer.length, rightX - width, y);
      y += spacing;

      buffer = GameCanvas.loadChars(366);

      GameCanvas.drawChars(0, buffer, 0, buffer.length, x, y);

      value = GameCanvas.gameState[64];

      sb.setLength(0);
      sb.append(value);
      sb.append('/');
      sb.append(GameCanvas.gameState[65]);

      buffer = new char[sb.length()];
      sb.getChars(0, sb.length(), buffer, 0);
      width = GameCanvas.measureChars(0, buffer, 0, buffer.length);

      GameCanvas.drawChars(0, buffer, 0, buffer.length, rightX - width, y);
      y += spacing;

      buffer = GameCanvas.loadChars(369);

      // Example: 3 723 000 ms prints as 01:02:03. Hours are not capped, so 100 hours or more
      // prints three digits.
      long remaining = GameCanvas.elapsedMillis;

      sb.setLength(0);
      sb.append(buffer);
      sb.append(' ');
      int hour = 60 * 60 * 1000;

      value = (int) (remaining / hour);

      if (value < 10)
        sb.append('0');
      sb.append(value);

      sb.append(':');

      remaining = remaining % hour;
      int min = 60 * 1000;

      value = (int) (remaining / min);

      if (value < 10)
        sb.append('0');

      sb.append(value);
      sb.append(':');

      remaining = remaining % min;
      value = (int) (remaining / 1000);

      if (value < 10)
        sb.append('0');

      sb.append(value);

      buffer = new char[sb.length()];
      sb.getChars(0, sb.length(), buffer, 0);

      GameCanvas.drawChars(0, buffer, 0, buffer.length, x, y);
    }

    // The cross glyph goes at rightX on the current row: below the last line on unit pages, and on
    // the time row on the record page.
    GameCanvas.setFontColor(0, -65536);
    int crossWidth = GameCanvas.measureChars(0, GameMenu.glyphCross, 0, 1);

    GameCanvas.drawChars(0, GameMenu.glyphCross, 0, 1, rightX - crossWidth, y);
  }

  /**
   * Modes 0 and 1 just record the mode. Modes 2, 3 and 4 (4 is treated as 3) tween fadeLevel over
   * 4000 for mode 2 and 750 otherwise. On a mode change the start resets to 255 for fade-in or 0
   * for fade-out. The target is 0 for fade-in and 255 otherwise, or 228 when mode 3 is dimmed, and
   * animate false jumps straight to the target.
   */
  public static void setScreenTransition(int mode, boolean isFadeIn, boolean animate) {

    if (mode != 0 && mode != 1) {

      if (mode == 4) {
        mode = 3;
      }

      if (mode != screenMode) {
        fadeLevel = isFadeIn ? 255 : 0;
      }

      int target = isFadeIn ? 0 : 255;

      if (mode == 3 && overlayDimmed == true && target == 255) {
        target = 228;
      }

      if (!animate) {
        fadeLevel = target;
      }

      GameMenu.setTween(3, fadeLevel, target, mode == 2 ? 4000 : 750, -1, 1, false);
    }

    screenMode = mode;

    pendingOverlay = -1;
  }

  /**
   * Returns the previous setting. Tween 3 is retargeted only in mode 3 and only when its current
   * target is exactly 255 (to dim) or 228 (to undim), so a fade heading to 0 is left alone.
   */
  public static boolean setOverlayDimmed(boolean dimmed) {

    boolean wasDimmed = overlayDimmed;

    overlayDimmed = dimmed;

    if (screenMode != 3)
      return wasDimmed;

    int target;

    if (overlayDimmed) {

      if (GameMenu.toValues[3] != 255) {
        return wasDimmed;
      }

      target = 228;

    } else {

      if (GameMenu.toValues[3] != 228) {
        return wasDimmed;
      }

      target = 255;
    }

    GameMenu.setTween(3, fadeLevel, target, 750, -1, 1, false);
    return wasDimmed;
  }

  public static void setPendingOverlay(int overlayId) {
    pendingOverlay = overlayId;
  }

  /**
   * updateTurn uses this to hold off the intro camera move while a mode 2 or 3 fade is still
   * running.
   */
  public static boolean isFadeRunning() {

    if (screenMode != 0 && screenMode != 1 && !GameMenu.finished[3])
      return true;

    return false;
  }

  /**
   * fadeLevel changes only here and in setScreenTransition, and renderOverlay and setOverlayDimmed
   * read it.
   */
  public static void syncFadeLevel() {

    if (screenMode != 0 && screenMode != 1) {
      fadeLevel = GameMenu.stepTween(3);
    }
  }

  public static void renderOverlay() {

    Graphics g = GameCanvas.graphics;

    switch (screenMode) {
      case 0:
        g.setColor(0x202020);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        break;

      case 1:
        g.setColor(-1);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        break;

      case 2:
        // The grey level is fadeLevel repeated in all three channels with full alpha.
        int level = fadeLevel;
        g.setColor((0xFF << 24) + (level << 16) + (level << 8) + level);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        break;

      // Example: height 208 gives halfHeight 104, so each bar is 0 px at fadeLevel 255, 11 px at
      // 228, and 104 px at 0, which covers the screen.
      case 3: {
        // letterbox bars closing from top and bottom
        int halfHeight = (GameCanvas.height + 1) >> 1;
        int shift = halfHeight * (255 - fadeLevel) / 255;

        g.setColor(0x202020);
        g.fillRect(0, 0, GameCanvas.width, shift);
        g.fillRect(0, GameCanvas.height - shift, GameCanvas.width, shift);
        break;
      }

      default:
    }

    // The pending overlay is drawn with the view moved to TileMap's focus plus offset when the
    // active display mode is 6, then the view is restored.
    if (pendingOverlay >= 0) {

      int backupX = GameCanvas.viewX, backupY = GameCanvas.viewY;
      int activeMode = GameCanvas.displayMode == 2 ? GameCanvas.altMode : GameCanvas.displayMode;

      if (activeMode == 6) {
        GameCanvas.viewX = TileMap.focusX + TileMap.viewOffsetX;
        GameCanvas.viewY = TileMap.focusY + TileMap.viewOffsetY;
      }

      GameCanvas.drawOverlay(g, pendingOverlay, false);
      GameCanvas.viewX = backupX;
      GameCanvas.viewY = backupY;
    }
  }

  /**
   * Rebuilds visibleList from every non-empty object. In-view objects get bit 3 of attribute 2 and
   * are marked dirty, the rest lose it, and a full sort orders the list.
   */
  public static final void rebuildVisibleList() {

    byte count = 0;
    int length;
    short[] visible = new short[length = GameCanvas.objectTable.length];

    for (int i = 0; i < length; i++) {

      short[] obj = GameCanvas.objectTable[i];

      if (obj == null || obj.length == 0)
        continue;

      boolean inView = isInView(obj);

      int attr = GameCanvas.getAttr(i, 2);

      if ((inView)) {

        GameCanvas.setAttr(i, 2, attr | (1 << 3));

        TileMap.markObjectDirty(i);
        visible[count++] = (short) i;
      } else {

        GameCanvas.setAttr(i, 2, attr & ~(1 << 3));
      }
    }

    visibleCount = count;
    visibleList = new short[count];
    System.arraycopy(visible, 0, visibleList, 0, visibleCount);

    sortVisibleByPriority(true);
  }

  /**
   * An object missing from visibleList counts as position -1. So a missing a before a present b
   * gives true, and two missing objects give false.
   */
  public static final boolean isOrderedBefore(int a, int b) {

    int indexA = -1, indexB = -1;

    for (int i = 0; i < visibleCount; i++) {

      if (visibleList[i] == b)
        indexB = i;

      if (visibleList[i] == a)
        indexA = i;

      if (indexB != -1 && indexA != -1) {
        break;
      }
    }

    if (indexA < indexB) {
      return true;
    }

    return false;
  }

  /**
   * Bubble-sorts visibleList by ascending depth key. A swap steps k back one place so the moved
   * entry keeps travelling within the pass.
   */
  private static void sortVisibleByPriority(boolean fullSort) {

    short[] order = visibleList;
    short[][] objects = GameCanvas.objectTable;

    boolean updateVisible = false;
    int end = visibleCount;

    boolean changed;

    do {
      changed = false;

      for (int k = 1; k < end; k++) {

        short idA = order[k - 1];
        short[] objA = objects[idA];
        short baseA = objA[0];

        short idB = order[k];
        short[] objB = objects[idB];
        short baseB = objB[0];

        // The key is field base + 5. Bit 0 of attribute 2 adds almost 2^30, bit 11 adds a third of
        // 2^30 and bit 12 subtracts it, moving flagged objects far toward the end or the start. An
        // object without bit 3 gets Integer.MAX_VALUE and sinks to the end.
        int keyA = Integer.MAX_VALUE;

        if (objA != null && objA.length > 0) {

          int flags = GameCanvas.getAttr(idA, 2);

          if ((flags & (1 << 3)) == 0) {
            fullSort = true;
            updateVisible = true;
          } else {
            keyA = objA[baseA + 5];

            if ((flags & 1) != 0)
              keyA += (1 << 30) - 1;

            if ((flags & (1 << 11)) != 0)
              keyA += ((1 << 30)) / 3;

            if ((flags & (1 << 12)) != 0)
              keyA -= ((1 << 30)) / 3;
          }
        }

        int keyB = Integer.MAX_VALUE;

        if (objB != null && objB.length > 0) {

          int flags = GameCanvas.getAttr(idB, 2);

          if ((flags & (1 << 3)) == 0) {
            fullSort = true;
            updateVisible = true;
          } else {
            keyB = objB[baseB + 5];

            if ((flags & 1) != 0)
              keyB += (1 << 30) - 1;

            if ((flags & (1 << 11)) != 0)
              keyB += ((1 << 30)) / 3;

            if ((flags & (1 << 12)) != 0)
              keyB -= ((1 << 30)) / 3;
          }
        }

        // Overlap areas are marked dirty only when neither key is the out-of-view value, since
        // those objects are not drawn.
        if (keyA > keyB) {

          if (keyA != Integer.MAX_VALUE && keyB != Integer.MAX_VALUE) {

            short leftA = objA[baseA + 6];
            short widthA = objA[baseA + 8];
            short topA = objA[baseA + 7];
            short heightA = objA[baseA + 9];
            short leftB = objB[baseB + 6];
            short widthB = objB[baseB + 8];
            short topB = objB[baseB + 7];
            short heightB = objB[baseB + 9];

            // redraw the overlapping area of both objects
            if (GameCanvas.rectsOverlap(leftA, topA, widthA, heightA, leftB, topB, widthB, heightB)) {

              // Example: A at (10,10,20,20) and B at (20,15,20,20) share the area from (20,15), 10
              // wide and 15 high, which is marked dirty for both.
              int endX = (leftA + widthA < leftB + widthB ? leftA + widthA : leftB + widthB);
              int endY = (topA + heightA < topB + heightB ? topA + heightA : topB + heightB);

              leftA = (leftA > leftB ? leftA : leftB);
              topA = (topA > topB ? topA : topB);

              TileMap.markDirty(idA, leftA, topA, endX - leftA, endY - topA);
              TileMap.markDirty(idB, leftA, topA, endX - leftA, endY - topA);
            }
          }

          short swap = order[k - 1];
          order[k - 1] = order[k];
          order[k] = swap;

          if (k > 1)
            k--;

          // With fullSort false only one bubble pass runs, which is enough after a single
          // object moved. Meeting any out-of-view object forces full passes until nothing changes.
          changed = fullSort;
        }
      }
    } while (changed == true);

    // Out-of-view entries have sunk to the end. visibleCount is cut back to the last entry still
    // carrying bit 3, and the array itself is kept.
    if (updateVisible) {

      int i = end - 1;

      while (i >= 0 && (GameCanvas.getAttr(order[i] & 0xFF, 2) & (1 << 3)) == 0) {

        i--;
      }

      visibleCount = i + 1;
    }
  }

  private static boolean isInView(short[] obj) {

    short base = obj[0];

    short left = obj[base + 6];
    short top = obj[base + 7];
    short width = obj[base + 8];
    short height = obj[base + 9];

    // obj[2] must equal the current map, and the rectangle must overlap the view of
    // TileMap.bufferWidth by bufferHeight at viewX, viewY. Example with viewX 0: left -10 with
    // width 11 is in view.
    if (obj[2] != TileMap.mapIndex)
      return false;

    // The fields at base+8 and base+9 are used as width and height here. Edges that only touch don't
    // count as visible.
    if (left + width <= GameCanvas.viewX || left >= GameCanvas.viewX + TileMap.bufferWidth)
      return false;

    if (top + height <= GameCanvas.viewY || top >= GameCanvas.viewY + TileMap.bufferHeight)
      return false;

    return true;
  }

  // lowest-numbered object that the mover would newly overlap at (x, y)
  public static int findNewContact(int index, int x, int y, int minIndex, boolean includePassable, boolean ignoreCurrent) {

    // A mover with bit 0 of attribute 2 reports no contacts, and objects with that bit are never
    // candidates either.
    if ((GameCanvas.getAttr(index, 2) & 1) != 0) {
      return -1;
    }

    int layer = GameCanvas.getAttr(index, 1);
    int curX = GameCanvas.getCoord(index, 4) + boxOffsetX;
    int curY = GameCanvas.getCoord(index, 5) + boxOffsetY;
    int newX = x + boxOffsetX;
    int newY = y + boxOffsetY;
    short found = -1;
    int count;
    short[] list;

    // When the moved box lies wholly inside the view only visibleList is searched; otherwise only
    // outOfViewList.
    if (newX >= GameCanvas.viewX && newX + boxWidth <= GameCanvas.viewX + TileMap.bufferWidth && newY >= GameCanvas.viewY && newY + boxHeight <= GameCanvas.viewY + TileMap.bufferHeight) {
      count = visibleCount;
      list = visibleList;
    } else {
      count = outOfViewCount;
      list = outOfViewList;
    }

    for (int i = 0; i < count; i++) {

      short other;
      short[] obj;
      int flags;

      if ((other = list[i]) != index && other >= minIndex && (obj = GameCanvas.objectTable[other]) != null && obj.length > 1 && GameCanvas.getAttr(other, 1) == layer
          && ((flags = GameCanvas.getAttr(other, 2)) & 1) == 0 && (includePassable || (flags & 4) == 0)) {

        int ox;
        int oy;
        int ow;
        int oh;

        // Objects with attribute 3 at 0 or above use the shared collision box at their own
        // position; others use the rectangle in their coordinates 6 to 9.
        if (GameCanvas.getAttr(other, 3) >= 0) {
          ox = GameCanvas.getCoord(other, 4) + boxOffsetX;
          oy = GameCanvas.getCoord(other, 5) + boxOffsetY;
          ow = boxWidth;
          oh = boxHeight;
        } else {
          ox = GameCanvas.getCoord(other, 6);
          oy = GameCanvas.getCoord(other, 7);
          ow = GameCanvas.getCoord(other, 8);
          oh = GameCanvas.getCoord(other, 9);
        }

        boolean hitsNew = newX + boxWidth > ox && ox + ow > newX && newY + boxHeight > oy && oy + oh > newY;

        // Unless ignoreCurrent is set, an object already overlapping the mover's current box is
        // skipped. Among the rest, the lowest index wins.
        if (hitsNew && (ignoreCurrent
            || !(curX + boxWidth > ox && ox + ow > curX && curY + boxHeight > oy && oy + oh > curY))
            && (found < 0 || other < found)) {
          found = other;
        }
      }
    }

    return found;
  }

  /**
   * Allocates every object-side table, marks all mover records free, measures the collision box
   * and loads the persistent objects. It must run before loadRoom or advanceTurn.
   */
  public static void initObjects() {

    visibleCount = 0;
    visibleList = null;
    outOfViewList = new short[40];
    outOfViewCount = 0;
    collectedMasks = new short[33];
    roomCollectibles = new short[16];

    for (int i = 0; i < 16; i++) {
      roomCollectibles[i] = -1;
    }

    loadedRoom = -1;
    focusedObject = -1;
    lockCount = 0;
    objectData = new short[224];

    for (int i = 0; i < 16; i++) {
      setObjectField(i, 0, -1);
    }

    routeMode = -1;
    pathHistory = new short[459];
    readyQueue = new short[48];

    // measure the collision box from a probe object
    int probe;
    // A temporary slot of template 137 supplies the box through unit field 0, entries 0 to 3, with
    // 2 added to the height, and is freed straight after.
    boxOffsetX = GameCanvas.getUnitField(probe = GameCanvas.addSlot(137, null, 0, 0), 0, 0);
    boxOffsetY = GameCanvas.getUnitField(probe, 0, 1);
    boxWidth = GameCanvas.getUnitField(probe, 0, 2);
    boxHeight = GameCanvas.getUnitField(probe, 0, 3) + 2;

    GameCanvas.freeSlot(probe);

    // A box wider than 12 is narrowed around its centre, and one taller than 6 keeps its bottom
    // edge. Example: width 16 adds 2 to the x offset; height 10 adds 4 to the y offset.
    if (boxWidth > 12) {
      boxOffsetX += (boxWidth - 12) / 2;
      boxWidth = 12;
    }

    if (boxHeight > 6) {
      boxOffsetY += boxHeight - 6;
      boxHeight = 6;
    }

    loadObjects(true, -1, false);
  }

  /**
   * Frees every loaded object slot and drops all object tables, so initObjects must run again
   * before any other object call.
   */
  public static void releaseObjects() {

    for (int i = 0; i < GameCanvas.objectTable.length; i++) {

      short[] obj;
      if ((obj = GameCanvas.objectTable[i]) != null && obj.length > 1) {
        GameCanvas.freeSlot(i);
      }
    }

    visibleList = null;
    visibleCount = 0;
    outOfViewList = null;
    outOfViewCount = 0;
    collectedMasks = null;
    roomCollectibles = null;
    loadedRoom = -1;
    focusedObject = -1;
    objectData = null;
    pathHistory = null;
    readyQueue = null;
  }

  /**
   * Frees objects whose attribute 2 lacks bit 1, loads the room's records, and empties the three
   * trail owners and the 12 ready entries. visibleList is left null here.
   */
  public static void loadRoom(int room) {

    for (int i = 0; i < GameCanvas.objectTable.length; i++) {

      short[] obj;
      if ((obj = GameCanvas.objectTable[i]) != null && obj.length > 1 && (GameCanvas.getAttr(i, 2) & 2) == 0) {
        GameCanvas.freeSlot(i);
      }
    }

    GameMenu.setProgress(15);

    visibleCount = 0;
    visibleList = null;
    outOfViewCount = 0;
    turnAccumulator = 0;

    loadObjects(false, room, true);

    GameMenu.setProgress(50);

    for (int i = 0; i < 3; i++) {
      pathHistory[i * 153] = -1;
    }

    for (int i = 0; i < 12; i++) {
      readyQueue[i << 2] = -1;
    }

    GameMenu.setProgress(60);
  }

  /**
   * Each record is room, template, x, y, width, height, then attribute/value pairs. Persistent
   * loading takes every record from persobjs.bin; room loading takes only the matching room's
   * records from objects.bin.
   */
  private static void loadObjects(boolean persistent, int room, boolean animate) {

    DataInputStream stream;
    short[][] records = (short[][]) GameCanvas.loadArray2D(stream = GameCanvas.openStats(persistent ? "/persobjs.bin" : "/objects.bin", -1), 2, 2);

    try {
      stream.close();
    } catch (Exception exception) {
    }

    GameMenu.setProgress(10);
    GameMenu.setProgress(20);
    GameCanvas.pauseFor(50);
    GameMenu.setProgress(25);
    GameCanvas.pauseFor(200);
    GameMenu.setProgress(30);
    GameCanvas.pauseFor(100);
    GameMenu.setProgress(35);

    int collectible = 0;

    if (!persistent) {

      for (int i = 0; i < 16; i++) {
        roomCollectibles[i] = -1;
      }

      loadedRoom = room;
    }

    for (int i = 0; i < records.length; i++) {

      short[] record = records[i];
      short recordRoom = record[0];

      if (persistent || recordRoom == room) {

        short template = record[1];
        short x = record[2];
        short y = record[3];
        short width = record[4];
        short height = record[5];

        int slot = GameCanvas.addSlot(-1, GameMenu.objectTemplates[template], x, y);

        // remaining entries are attribute/value pairs
        for (int j = 6; j + 1 < record.length; j += 2) {
          GameCanvas.setAttr(slot, record[j], record[j + 1]);
        }

        // Only room-loaded objects with bit 0x200 of attribute 1 clear and attribute 7 equal to 14
        // are treated as collectibles. There are at most 16 per room, one bit each in collectedMasks.
        if (!persistent && (GameCanvas.getAttr(slot, 1) & 0x200) == 0 && GameCanvas.getAttr(slot, 7) == 14) {

          // already collected in this room
          if ((collectedMasks[room] & 1 << collectible) != 0) {
            // The index still advances for a freed collectible, so each one keeps the same bit
            // every time the room loads. Example: with bit 2 set, the third collectible is freed
            // and the next one still uses bit 3.
            GameCanvas.freeSlot(slot);
            collectible++;
            continue;
          }

          roomCollectibles[collectible++] = (short) slot;
        }

        GameMenu.registerObject(slot, recordRoom, persistent, width, height, animate);
      }
    }
  }

  /**
   * Moving an object onto the current map rebuilds visibleList and appends the object to
   * outOfViewList. Moving it off the current map rebuilds the list, marks its area dirty and
   * swap-removes it from outOfViewList. Any other map change touches no list.
   */
  public static void setObjectMap(int index, int map) {

    int oldMap;
    if ((oldMap = GameCanvas.getAttr(index, 1)) == map) {
      return;
    }

    GameCanvas.setAttr(index, 1, map);

    if (map == TileMap.mapIndex) {
      rebuildVisibleList();
      outOfViewList[outOfViewCount++] = (short) index;
      return;
    }

    if (oldMap == TileMap.mapIndex) {

      rebuildVisibleList();
      TileMap.markObjectDirty(index);

      for (int i = 0; i < outOfViewCount; i++) {
        if (outOfViewList[i] == index) {
          outOfViewList[i] = outOfViewList[--outOfViewCount];
        }
      }
    }
  }

  /**
   * Frees an object and erases each reference to it: room collectible, focus, mover record, trail
   * owner and ready entry. The map test is made before freeSlot, and visibleList is rebuilt
   * afterwards when the object had been on the current map.
   */
  public static void releaseObject(int index) {

    boolean onMap = GameCanvas.getAttr(index, 1) == TileMap.mapIndex;

    if (onMap) {
      TileMap.markObjectDirty(index);
    }

    GameCanvas.freeSlot(index);

    for (int i = 0; i < 16; i++) {
      if (roomCollectibles[i] == index) {
        roomCollectibles[i] = -1;
      }
    }

    if (focusedObject == index) {
      focusedObject = -1;
    }

    for (int i = 0; i < 16; i++) {
      int off = i * 14;
      if (objectData[off] == index) {
        objectData[off] = -1;
      }
    }

    for (int i = 0; i < 3; i++) {
      int off = i * 153;
      if (pathHistory[off] == index) {
        pathHistory[off] = -1;
      }
    }

    for (int i = 0; i < 12; i++) {
      int off = i << 2;
      if (readyQueue[off] == index) {
        readyQueue[off] = -1;
      }
    }

    if (onMap) {

      rebuildVisibleList();

      for (int i = 0; i < outOfViewCount; i++) {
        if (outOfViewList[i] == index) {
          outOfViewList[i] = outOfViewList[--outOfViewCount];
        }
      }
    }
  }

  /**
   * Sets the collectible's bit in loadedRoom's mask. Objects not listed in roomCollectibles change
   * nothing.
   */
  public static void markCollected(int index) {

    for (int i = 0; i < 16; i++) {
      if (roomCollectibles[i] == index) {
        // loadedRoom holds the room loaded last.
        collectedMasks[loadedRoom] |= 1 << i;
      }
    }
  }

  /**
   * Returns the nearest object of kind targetKind (attribute 0) on the reference's layer whose
   * attribute 5 differs from excludedState, or -1 if there is none. The reference itself qualifies
   * if it matches.
   */
  public static int findNearestObject(int refId, int targetKind, int excludedState) {
    int refLayer = GameCanvas.getAttr(refId, 1);
    int rx = GameCanvas.getCoord(refId, 4);
    int ry = GameCanvas.getCoord(refId, 5);
    int bestIdx = -1, bestDist = Integer.MAX_VALUE;

    for (int i = 0; i < GameCanvas.objectTable.length; i++) {
      short[] obj = GameCanvas.objectTable[i];
      if (obj == null || obj.length == 0)
        continue;
      if (GameCanvas.getAttr(i, 0) != targetKind)
        continue;
      if (GameCanvas.getAttr(i, 5) == excludedState)
        continue;
      if (GameCanvas.getAttr(i, 1) != refLayer)
        continue;

      int dx = GameCanvas.getCoord(i, 4) - rx;
      int dy = GameCanvas.getCoord(i, 5) - ry;
      int dist = GameCanvas.sqrtInt(dx * dx + dy * dy);

      // Using <= lets a later object at equal distance win.
      if (dist <= bestDist) {
        bestDist = dist;
        bestIdx = i;
      }
    }
    return bestIdx;
  }

  /**
   * Refreshes the object only when setAttr reports that status 5 actually changed to 0.
   */
  private static void setIdle(int index) {

    if (GameCanvas.setAttr(index, 5, 0)) {

      GameMenu.refreshObject(index);
    }
  }

  /**
   * The previously focused object is set idle before focus moves, so it does not keep a walking
   * status.
   */
  public static void setFocus(int index) {

    if (index == focusedObject) {
      return;
    }

    if (focusedObject >= 0) {
      setIdle(focusedObject);
    }

    focusedObject = index;
  }

  public static void unlockFocus() {

    if (--lockCount < 0) {
      lockCount = 0;
    }
  }

  /**
   * Locks nest. Only the first one idles the focused object, and advanceTurn moves the focus only
   * while the count is 0. unlockFocus never lets the count drop below 0.
   */
  public static void lockFocus() {

    if (lockCount++ == 0 && focusedObject >= 0) {

      setIdle(focusedObject);
    }
  }

  /**
   * Claims the first free mover record and returns its index, or -1 when all 16 are taken. Fields
   * 3 and 4 start at Short.MAX_VALUE, which moveObject treats as no cap. Field 2, the direction
   * passed to moveObject, starts at 0, which moves nothing.
   */
  public static int allocObjectSlot(int objectIndex, int moveType, int destX, int destY, int speed) {

    for (int i = 0; i < 16; i++) {
      int off = i * 14;
      if (objectData[off] < 0) {
        objectData[off] = (short) objectIndex;
        objectData[off + 1] = (short) moveType;
        objectData[off + 2] = 0;
        objectData[off + 3] = Short.MAX_VALUE;
        objectData[off + 4] = Short.MAX_VALUE;
        objectData[off + 5] = 0;
        objectData[off + 6] = (short) destX;
        objectData[off + 7] = (short) destY;
        objectData[off + 8] = (short) speed;
        objectData[off + 9] = 0;
        objectData[off + 10] = 0;
        objectData[off + 11] = 0;
        objectData[off + 13] = 0;
        return i;
      }
    }
    return -1;
  }

  /**
   * Idles the object and frees the record. A record that is already free is left alone.
   */
  public static void freeObjectSlot(int slotIdx) {

    int off = slotIdx * 14;
    short index;

    if ((index = objectData[off]) < 0) {
      return;
    }

    setIdle(index);

    objectData[off] = -1;
  }

  public static int getObjectField(int slotIdx, int field) {
    return objectData[slotIdx * 14 + field];
  }

  public static void setObjectField(int slotIdx, int field, int value) {
    objectData[slotIdx * 14 + field] = (short) value;
  }

  /**
   * Mode 0 shades by time: routeProgress counts up to startOrLength as advanceTurn adds elapsed
   * ms. Modes 1 and 2 shade by the object's x or y between startOrLength and end. Any current
   * route is stopped first, and visible highlighted objects are shaded at once.
   */
  public static void startRoute(int mode, int startOrLength, int end, int peak) {
    stopRoute();
    switch (mode) {
      case 0:
        routeProgress = 0;
        routeTarget = startOrLength;
        break;
      case 1:
      case 2:
        // Equal endpoints are refused because updateRoute divides by their difference. Mode 0
        // likewise needs a non-zero startOrLength.
        if (startOrLength == end)
          return;
        routeStart = startOrLength;
        routeEnd = end;
        break;
      default:
        return;
    }
    routeMode = mode;
    routePeak = peak;
    for (int i = 0; i < visibleCount; i++) {
      updateRoute(visibleList[i]);
    }
  }

  /**
   * Resets every object with bit 10 of attribute 2 to tickObject value 0 before turning the route
   * off.
   */
  public static void stopRoute() {
    if (routeMode == -1) return;
    for (int i = 0; i < GameCanvas.objectTable.length; i++) {
      short[] obj = GameCanvas.objectTable[i];
      if (obj == null || obj.length == 0) continue;
      int flags = GameCanvas.getAttr(i, 2);
      if ((flags & (1 << 10)) != 0) {
        GameMenu.tickObject(i, 0);
      }
    }
    routeMode = -1;
  }

  /**
   * Bit 10 of attribute 2 marks an object for route shading. The object is reshaded at once while
   * a route runs.
   */
  public static void setObjectHighlight(int index, boolean highlight) {
    int flags = GameCanvas.getAttr(index, 2);
    if (highlight) flags |= (1 << 10);
    else flags &= ~(1 << 10);
    GameCanvas.setAttr(index, 2, flags);
    if (routeMode != -1) {
      updateRoute(index);
    }
  }

  /**
   * Fills up to 12 entries with objects on the current map that have bit 13 of attribute 2 set and
   * bit 1 clear, storing their position and a zero delay. count steps by 4, so the length check
   * stops at 12 entries.
   */
  public static void buildReadyQueue() {
    for (int i = 0, off = 0; i < 12; i++, off += 4) {
      readyQueue[off] = -1;
    }

    int count = 0;
    for (int i = 0; i < GameCanvas.objectTable.length; i++) {
      short[] obj = GameCanvas.objectTable[i];
      if (obj == null || obj.length == 0) continue;
      if (GameCanvas.getAttr(i, 1) != TileMap.mapIndex) continue;
      int flags = GameCanvas.getAttr(i, 2);
      if ((flags & (1 << 13)) == 0) continue;
      if ((flags & (1 << 1)) != 0) continue;
      if (count >= readyQueue.length) return;
      readyQueue[count] = (short) i;
      readyQueue[count + 1] = (short) GameCanvas.getCoord(i, 4);
      readyQueue[count + 2] = (short) GameCanvas.getCoord(i, 5);
      readyQueue[count + 3] = 0;
      count += 4;
    }
  }

  /**
   * Returns the first entry from startSlot on whose object is on the current map with a delay of 0
   * or less, or -1.
   */
  public static int findReadyFrom(int startSlot) {
    for (int i = startSlot; i < 12; i++) {
      short objId = readyQueue[i * 4];
      if (objId < 0) continue;
      if (GameCanvas.getAttr(objId, 1) != TileMap.mapIndex) continue;
      if (readyQueue[i * 4 + 3] <= 0) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Random priorities stay below 1073741823, and an idle object adds that amount, so any idle
   * entry outranks every busy one. The total still fits in an int.
   */
  public static int pickRandomReady() {
    int bestIdx = -1;
    int bestPriority = -1;
    for (int i = 0; i < 12; i++) {
      short objId = readyQueue[i * 4];
      if (objId < 0) continue;
      if (GameCanvas.getAttr(objId, 1) != TileMap.mapIndex) continue;
      if (readyQueue[i * 4 + 3] <= 0) {
        // idle objects are always preferred
        int pri = GameCanvas.randomInt(1073741823);
        if (GameCanvas.getAttr(objId, 5) == 0) pri += 1073741823;
        if (pri > bestPriority) {
          bestPriority = pri;
          bestIdx = i;
        }
      }
    }
    return bestIdx;
  }

  public static int getReadyField(int slot, int field) {
    return readyQueue[slot * 4 + field];
  }

  public static boolean isReady(int objId) {
    if (objId < 0) return false;
    for (int i = 0; i < 12; i++) {
      if (readyQueue[i * 4] == objId) return true;
    }
    return false;
  }

  public static void setReadyDelay(int objId, int delay) {
    for (int i = 0; i < 12; i++) {
      if (readyQueue[i * 4] == objId) {
        readyQueue[i * 4 + 3] = (short) delay;
      }
    }
  }

  /**
   * Runs one world tick: incremental visibility, ready-delay countdown, route shading, conversion
   * of elapsed ms into 1 to 6 movement turns, moving the focused object and each free mover,
   * re-sorting, then ticking GameMenu.
   */
  public static void advanceTurn(int idleTime) {
    int objCount = GameCanvas.objectTable.length;

    for (int i = 0; i < objCount; i++) {
      short[] obj = GameCanvas.objectTable[i];
      if (obj == null || obj.length == 0) continue;
      boolean inView = isInView(obj);
      int flags = GameCanvas.getAttr(i, 2);
      boolean wasVisible = (flags & (1 << 3)) != 0;
      // Newly visible objects are appended, growing visibleList by 5 when it is full. Objects
      // leaving view only lose bit 3 and stay listed until a sort trims them.
      if (inView) {
        if (!wasVisible) {
          if (visibleCount >= visibleList.length) {
            visibleList = GameCanvas.growArray(visibleList, visibleCount + 5);
          }
          visibleList[visibleCount++] = (short) i;
          GameCanvas.setAttr(i, 2, flags | (1 << 3));
        }
      } else {
        GameCanvas.setAttr(i, 2, flags & ~(1 << 3));
      }
    }

    // Only positive delays count down, so a delay can end below 0, and findReadyFrom accepts any
    // value of 0 or less.
    for (int i = 0; i < 12; i++) {
      int idx = i * 4 + 3;
      if (readyQueue[idx] > 0) {
        readyQueue[idx] -= idleTime;
      }
    }

    if (routeMode != -1) {
      for (int i = 0; i < visibleCount; i++) {
        updateRoute(visibleList[i]);
      }
      if (routeMode == 0 && routeProgress < routeTarget) {
        routeProgress += idleTime;
      }
    }

    // Example: 100 ms with 30 carried gives 130, which is 2 turns with 10 carried. 20 ms gives 1
    // turn and drops the carry. Over 6 turns the count is capped and the carry dropped.
    int totalTime = idleTime + turnAccumulator;
    int turns = totalTime / 60;

    if (turns < 1) {
      turns = 1;
      turnAccumulator = 0;
    } else if (turns > 6) {
      turns = 6;
      turnAccumulator = 0;
    } else {
      turnAccumulator = totalTime % 60;
    }

    // The focused object steps by the last key, with no per-axis cap.
    if (lockCount == 0 && focusedObject >= 0) {
      moveObject(focusedObject, GameCanvas.lastKey, false, Short.MAX_VALUE, Short.MAX_VALUE, turns);
      sortVisibleByPriority(false);
    }

    // Records whose move type has bit 2 in GameCanvas.rawFlags move by their stored direction and
    // caps. One mover needs only a light re-sort; two or more force a full sort.
    int moved = 0;
    for (int i = 0; i < 16; i++) {
      int objIndex = getObjectField(i, 0);
      if (objIndex < 0) continue;
      int moveType = getObjectField(i, 1);
      int moveFlags = GameCanvas.rawFlags[moveType];
      if ((moveFlags & 2) != 0) {
        moveObject(objIndex, getObjectField(i, 2), true,
            getObjectField(i, 3), getObjectField(i, 4), turns);
        moved++;
      }
    }
    if (moved > 1) {
      sortVisibleByPriority(true);
    } else if (moved == 1) {
      sortVisibleByPriority(false);
    }

    GameMenu.tickAll(idleTime);
  }

  /**
   * Only objects with bit 10 are shaded. The value passed to tickObject is the curve share of
   * routePeak, negated. Example: peak 40 at curve 71 gives -28.
   */
  public static void updateRoute(int objIndex) {
    int flags = GameCanvas.getAttr(objIndex, 2);
    if ((flags & (1 << 10)) == 0) return;
    int value;
    int span;
    switch (routeMode) {
      case 0:
        value = routeProgress;
        span = routeTarget;
        break;
      case 1:
        value = GameCanvas.getCoord(objIndex, 4) - routeStart;
        span = routeEnd - routeStart;
        break;
      case 2:
        value = GameCanvas.getCoord(objIndex, 5) - routeStart;
        span = routeEnd - routeStart;
        break;
      default:
        return;
    }
    // value is mapped onto the 33-entry routeCurve. With span 100: value 50 gives index 16 (curve
    // 100, full routePeak); value 25 gives index 8 (curve 71). Outside the span the result is 0.
    int curveIndex = (value << 5) / span;
    int brightness = 0;
    if (curveIndex >= 0 && curveIndex <= 32) {
      brightness = -(routeCurve[curveIndex] * routePeak / 100);
    }
    GameMenu.tickObject(objIndex, brightness);
  }

  /**
   * Moves one object by dir with speed in turns. isFree false marks the key-driven focused object,
   * which ignores diagonals 5 to 8.
   */
  private static void moveObject(int index, int dir, boolean isFree,
                                 int maxDx, int maxDy, int speed) {

    boolean stay = !isFree && (dir == 5 || dir == 6 || dir == 7 || dir == 8);
    if (stay) dir = 0;

    int heading = -1;
    int dx = 0, dy = 0;
    int flags = GameCanvas.getAttr(index, 2);

    // Bit 4 of attribute 2 halves the straight step. Example: speed 3 gives 6 straight, or 6
    // across and 3 down on a diagonal; with bit 4 set it gives 3 straight.
    boolean halved = (flags & (1 << 4)) != 0;
    int stepX = speed * (halved ? 1 : 2);
    int stepY = speed * (halved ? 1 : 2);
    int diagX = speed * (halved ? 1 : 2);
    int diagY = speed;

    switch (dir) {
      case 1:
        // heading is the facing written to attribute 4: 0 for -y, 1 for +x, 2 for +y, 3 for -x.
        // Diagonals take the facing of their vertical part.
        dy = 0 - stepY;
        heading = 0;
        break;
      case 2:
        dx = stepX + 0;
        heading = 1;
        break;
      case 3:
        dy = stepY + 0;
        heading = 2;
        break;
      case 4:
        dx = 0 - stepX;
        heading = 3;
        break;
      case 5:
        dx = 0 - diagX;
        dy = 0 - diagY;
        heading = 0;
        break;
      case 6:
        dx = diagX + 0;
        dy = 0 - diagY;
        heading = 0;
        break;
      case 7:
        dx = 0 - diagX;
        dy = diagY + 0;
        heading = 2;
        break;
      case 8:
        dx = diagX + 0;
        dy = diagY + 0;
        heading = 2;
        break;
      default:
        break;
    }

    // maxDx and maxDy cap the step per axis. 32767 means no cap.
    if (dx > maxDx) dx = maxDx;
    else if (dx < -maxDx) dx = -maxDx;
    if (dy > maxDy) dy = maxDy;
    else if (dy < -maxDy) dy = -maxDy;

    boolean changed;
    if (dx != 0 || dy != 0) {
      int ox = GameCanvas.getCoord(index, 4);
      int oy = GameCanvas.getCoord(index, 5);

      // Contacts are checked at the intended position before collision trims the step, and again
      // where the object finally lands.
      checkContact(index, ox + dx, oy + dy);

      // shorten the step until a free position is found
      while (dx != 0 || dy != 0) {
        int collEncoded = TileMap.checkCollision(index, ox + dx, oy + dy,
            heading, dx >= -1 && dx <= 1 && dy >= -1 && dy <= 1);
        // A result of -1 means the spot is blocked, so each non-zero axis shrinks by 1 toward 0
        // and the test repeats. If both reach 0 the object stays put.
        if (collEncoded == -1) {
          if (dx > 0) dx--;
          else if (dx < 0) dx++;
          if (dy > 0) {
            dy--;
            continue;
          }
          if (dy < 0) dy++;
          continue;
        }
        // Otherwise the landing point is packed as x << 16 with y in the low 16 bits, signed.
        // Example: x 100, y 50 is (100 << 16) | 50.
        int collX = collEncoded >> 16;
        short collY = (short) collEncoded;

        dx = collX - ox;
        dy = collY - oy;
        checkContact(index, collX, collY);

        GameCanvas.setPosition(index, collX, collY);

        // followers walk along the path the leader has taken
        if (GameCanvas.getAttr(index, 8) >= 0) {

          short trailY = collY;
          int trailX = collX;
          int leader = index;
          int trail = -1;
          boolean known = false;

          // Looks for the trail this leader already owns, else takes a free one. If none of the
          // three is free, no trail is kept.
          for (int p = 0; p < 3; p++) {
            short owner;
            if ((owner = pathHistory[p * 153]) == leader) {
              trail = p;
              known = true;
              break;
            }
            if (owner < 0) {
              trail = p;
            }
          }

          // A new trail starts with one point at the landing position and zero segment length.
          if (!known) {
            if (trail >= 0) {
              int base = trail * 153;
              pathHistory[base] = (short) leader;
              pathHistory[base + 1] = 0;
              pathHistory[base + 2] = 1;

              base += 3;
              pathHistory[base] = 0;
              pathHistory[base + 1] = (short) trailX;
              pathHistory[base + 2] = trailY;
            }
          } else {
            int base = trail * 153;

            int head = pathHistory[base + 1];
            int count;

            // Up to 50 points are kept. Once full, head advances and the oldest point is
            // overwritten by the new one.
            if ((count = pathHistory[base + 2]) >= 50) {
              head = (head + 1) % 50;
              pathHistory[base + 1] = (short) head;
            } else {
              count++;
              pathHistory[base + 2] = (short) count;
            }

            base += 3;
            // prev is the slot of the previous newest point and last the slot of the new one.
            // Example: head 0, count 5 gives prev 3 and last 4.
            int prev = (head + count - 2) % 50;
            int prevOff = base + prev * 3;
            int last = (head + count - 1) % 50;
            int lastOff = base + last * 3;

            int segDx = GameCanvas.wrapDelta(trailX - pathHistory[prevOff + 1]);
            int segDy = GameCanvas.wrapDelta(trailY - pathHistory[prevOff + 2]);
            pathHistory[lastOff] = (short) GameCanvas.sqrtInt(segDx * 1024 * segDx + segDy * 1024 * segDy);

            pathHistory[lastOff + 1] = (short) trailX;
            pathHistory[lastOff + 2] = trailY;

            int follower;
            // Attribute 8 chains leader to follower to follower, ending at -1. Each follower is
            // placed gap units behind the previous one along the trail, with the spacing being
            // follower coordinate 8 × 4/5 rounded. Example: coordinate 8 of 10 gives spacing 8.
            int gap = ((GameCanvas.getCoord(follower = GameCanvas.getAttr(leader, 8), 8) << 2) + 2) / 5;
            int walked = 0;
            int next = last;
            int stop = head == 0 ? 49 : head - 1;

            trailLoop:
            for (int seg = prev; seg != stop; seg = seg == 0 ? 49 : seg - 1) {
              int nextOff = base + next * 3;
              short segLen = pathHistory[nextOff];

              for (; gap <= (walked + segLen) / 32 || seg == head; gap += ((GameCanvas.getCoord(follower, 8) << 2) + 2) / 5) {
                int segOff = base + seg * 3;
                short sx = pathHistory[segOff + 1];
                short sy = pathHistory[segOff + 2];
                short nx = pathHistory[nextOff + 1];
                short ny = pathHistory[nextOff + 2];

                // Segments store 32 × length, so the follower sits the remaining fraction of the
                // way toward the older point. Example: gap 8 on a newest segment of length 10
                // places it 80% of the way back.
                GameCanvas.setPosition(follower, nx + (sx - nx) * (gap * 32 - walked) / segLen,
                    ny + (sy - ny) * (gap * 32 - walked) / segLen);

                if ((follower = GameCanvas.getAttr(follower, 8)) < 0) {
                  break trailLoop;
                }
              }

              walked += segLen;
              next = seg;
            }
          }
        }

        break;
      }

      // Status becomes 7 while stepping and 0 when the step shrank to nothing. Heading is written
      // too, and the non-short-circuit | makes both setters run before one refresh.
      changed = GameCanvas.setAttr(index, 5, dx == 0 && dy == 0 ? 0 : 7) | GameCanvas.setAttr(index, 4, heading);
    } else {
      changed = GameCanvas.setAttr(index, 5, 0);
    }

    if (changed)
      GameMenu.refreshObject(index);
  }

  /**
   * Turns a first touch into an event. The object with bit 7 acts; when the mover has bit 8, the
   * roles swap so the other object's flags decide. The other side's attribute 7 must be 0 or more
   * and is sent as the direction.
   */
  private static void checkContact(int index, int x, int y) {

    int other;

    if ((other = findNewContact(index, x, y, 0, true, false)) == -1) {
      return;
    }

    int flags = GameCanvas.getAttr(index, 2);
    int otherFlags = GameCanvas.getAttr(other, 2);
    boolean swapped = (flags & (1 << 8)) != 0;

    if (swapped) {

      int tempIndex = index;
      index = other;
      other = tempIndex;

      int tempFlags = flags;
      flags = otherFlags;
      otherFlags = tempFlags;
    }

    if ((flags & (1 << 7)) == 0)
      return;

    int direction;

    if ((direction = GameCanvas.getAttr(other, 7)) < 0)
      return;

    // Bit 6 on both objects marks a contact in progress, so one touch sends event 16 only once,
    // until clearCollisionFlags clears both. The row carries the acting object, the other object,
    // the direction and whether the roles were swapped.
    if ((flags & (1 << 6)) == 0 && (otherFlags & (1 << 6)) == 0) {

      GameCanvas.setAttr(index, 2, flags | (1 << 6));
      GameCanvas.setAttr(other, 2, otherFlags | (1 << 6));

      GameMenu.saveGame(-1, -1, -1);

      int slot = GameCanvas.allocEvent();

      short[] eventRow;
      (eventRow = GameCanvas.eventSlots[slot])[3] = (short) index;
      eventRow[2] = (short) other;
      eventRow[4] = (short) direction;
      eventRow[5] = (short) (swapped ? 1 : 0);

      GameCanvas.sendEvent(16, false, slot, true);
    }
  }

  /**
   * Clears bit 6 on both objects so checkContact can send an event for them again.
   */
  public static void clearCollisionFlags(int index, int other) {

    GameCanvas.setAttr(index, 2, GameCanvas.getAttr(index, 2) & ~(1 << 6));
    GameCanvas.setAttr(other, 2, GameCanvas.getAttr(other, 2) & ~(1 << 6));
  }
}
