import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   private static int viewX;
   private static int viewY;
   private static int spriteWidth;
   private static int spriteHeight;
   private static int drawCount;
   private static int hiddenCount;
   private static short[] hiddenOrder;
   private static short[] spriteFlags;
   private static int pendingA;
   private static int currentLevel = -1;
   private static int levelHeight;
   private static int viewLeft;
   private static int viewTop;
   private static int viewScale;
   private static Image spriteSheetC;
   private static Image spriteSheetD;
   private static int[] tileOffsets;
   private static int bgOffsetX = 0;
   private static int[] paletteLight = new int[]{6571556, 3090975, 7160362, 5785381, 7096858, 5982511, 4603405, 3757406, 7095064};
   private static int[] paletteHighlight = new int[]{16711935, 16711935, 16711935, 16711935, 16711935, 16711935, 16711935, 16711935};
   private static int[] slotValues = new int[30];
   private static boolean[] slotActive = new boolean[30];
   private static int slotCursor = 0;
   private static int slotTimer;
   private static int[] fourSlots = new int[4];
   private static int[] slotCounters = new int[30];
   private static int[] slotExtra;
   private static int shapeCount;
   private static char[] textBuffer;
   private static int levelValue;
   private static int lastRow = -1;
   private static int lastCol = -1;
   private static int highlightColor = 16711935;
   private static byte[][] levelData;
   private static byte[][][] animFrames;
   private static short[][] animTable;
   private static byte[] animBytes;
   private static long[] animTimes;
   private static int[] durations;
   private static int[] elapsedTimes;
   private static int[] repeatCounts;
   private static int[] playCounts;
   private static int[] slotFrames;
   private static int[] loopCounts;
   private static boolean[] flagA;
   private static boolean[] flagB;
   private static boolean[] flagC;
   private static int[] valueG;
   private static int[] valueH;
   private static int[] valueI;
   private static int[] valueJ;
   private static String playerName;
   private static short[][] sprites;
   private static byte[][][] spriteFrames;
   private static byte[][] spritePixels;
   private static short[][][] spriteAnims;
   private static short[][] spriteOffsets;
   private static Image[] spriteImages;
   private static int spriteCount;
   private static short[][] entities;
   private static int entityCount;
   private static int entityIndex;
   private static int entityMax;
   private static int entityHits;
   private static int viewLeftPx;
   private static int viewTopPx;
   private static short[] partX;
   private static StringBuffer logBuffer;
   private static Image[] tileImages;
   private static String[] tileNames;
   private static int[][] tileCounts;
   private static int[][] tileSizes;
   private static short[] tileXs;
   private static short[] tileYs;
   private static boolean[] tileSolid;
   private static boolean[] tileVisible;
   private static int[][][] tileLayers;
   private static int[] tileStarts;
   private static int[] tileEnds;
   private static long threadElapsed;
   private static int threadRetries;
   private static int threadX;
   private static int threadY;

   private static void updateObjectState(int objectId, int kind, int phase) {
      // When the object is removed, its slot is released before its entity record is cleared. Kind
      // 11 is kept and only has its frame flags changed.
      if (phase == -1 && getObjectValue(objectId, 2) <= 0 && (getObjectValue(objectId, 3) & 32) != 0) {
         if (kind != 11) {
            unregisterSlot(objectId);
            entities[objectId] = null;
            return;
         }

         setFrameFlag(objectId, -2, false);
         setFrameFlag(objectId, 1, true);
      }

      int state = getObjectFlag(objectId, 5);
      int flags = getObjectFlag(objectId, 2);
      boolean active = (flags & 512) != 0;
      switch (state) {
         case 1:
            if (active && phase == -1) {
               int slot = -1;
               int i = 0;

               // slot stays -1 when objectId is not among the first slotCursor slots.
               search: {
                  while (true) {
                     if (i >= slotCursor) {
                        break search;
                     }

                     if (slotValues[i] == objectId) {
                        break;
                     }

                     ++i;
                  }

                  slot = i;
               }

               if (isSlotActive(slot) && (fourSlots[slot - partX[41]] >> 16 & '\uffff') == 1024) {
                  setObjectFlag(objectId, 5, 2);
               } else {
                  setObjectFlag(objectId, 5, 0);
               }

               applyAnimFrame(objectId);
            }
            break;
         case 2:
         default:
            break;
         case 3:
            if (active) {
               handled: {
                  if (phase == -1) {
                     setObjectFlag(objectId, 5, 0);
                     applyAnimFrame(objectId);
                     ++lastRow;
                  } else {
                     // Phases other than -1, 1 and 2 leave the object unchanged.
                     if (phase != 1) {
                        if (phase != 2) {
                           break;
                        }

                        for (int i = 0; i < partX[43]; ++i) {
                           int slotObject = slotValues[i];
                           int extra;
                           // slotExtra holds three ints per slot, and 32767 marks an entry to
                           // skip. A negative value resets the object to state 1 and spawns type
                           // 16 particles, a positive value spawns type 15, and zero does nothing.
                           if ((extra = slotExtra[i * 3]) != 32767) {
                              if (extra < 0) {
                                 setObjectFlag(slotObject, 5, 1);
                                 applyAnimFrame(slotObject);
                                 spawnParticles(16, slotObject, i);
                              } else if (extra > 0) {
                                 spawnParticles(15, slotObject, i);
                              }
                           }
                        }

                        break handled;
                     }

                     if (lastRow == 2) {
                        setObjectSolid(objectId);
                     }
                  }
               }
            }
            break;
         case 4:
            if (active && phase == 2 && shapeCount > 0) {
               short[] entity = entities[objectId];
               short base = entity[0];
               short sprite;
               if ((sprite = entity[base]) >= 0) {
                  byte[][] frames = spriteFrames[sprite];
                  short[] spriteInfo = sprites[sprite];
                  short[][] anims = spriteAnims[sprite];
                  short partCount = spriteInfo[2];
                  byte[] frameIndices = frames[0];
                  // Entity layout: entity[0] is the base offset, entity[base] is the sprite
                  // (negative means none), and entity[base + 1] is the scale. Per-part pairs start
                  // at base + 10 + partCount.
                  int pos = base + 10 + partCount;
                  byte[] pixels = spritePixels[sprite];
                  entity[base + 3] |= 72;

                  // Write the current frame and scaled value of every part into the entity record
                  for (int part = 0; part < partCount; ++part) {
                     short[] anim = anims[part];
                     byte frame = frameIndices[part];
                     byte mode = pixels[partCount + part];
                     // Each frame row in anim is 4 values wide when bits 1 to 2 of mode equal 1
                     // and 5 wide otherwise, plus 2 more when bit 7 is set.
                     boolean shortStride = (mode >> 1 & 3) == 1;
                     int stride = shortStride ? 4 : 5;
                     if ((mode & 128) != 0) {
                        stride += 2;
                     }

                     boolean positive = entity[base + 1] >= 0;
                     // The part's first animation value for this frame is scaled by the entity's
                     // scale. For scale 300 and value 200 the product is 60000, which wraps to
                     // -5536 as a short and is then clamped to 32767.
                     short value = (short) (entity[base + 1] * anim[frame * stride]);
                     if (positive && value < 0) {
                        value = 32767;
                     }

                     // Keeps the top bit of the stored word and replaces the rest with the frame
                     // index.
                     entity[pos] = (short) ((entity[pos] & 32768) + frame);
                     entity[pos + 1] = value;
                     pos += 2;
                  }
               }
            }
            break;
      }

   }

   private static void spawnParticles(int type, int sourceId, int slotIndex) {
      // Spawns one more particle than randomRange(5) returns, each placed at a random offset
      // inside the source's bounds.
      for (int count = randomRange(5); count >= 0; --count) {
         int baseX = getObjectValue(sourceId, 6);
         int baseY = getObjectValue(sourceId, 7);
         int particle;
         setObjectLocked(particle = addObject(type, (short[]) null, baseX + randomRange(getObjectValue(sourceId, 8)), baseY + randomRange(getObjectValue(sourceId, 9))), 32, true);
         int slot = registerSlot(particle, true);
         // Records which slot produced the particle.
         slotCounters[slot] = slotIndex;
      }

   }

   private static void refreshAll(int value) {
      for (int i = 0; i < entities.length; ++i) {
         // Removed objects leave null entries, which are skipped.
         if (entities[i] != null) {
            advanceSprite(i, value);
         }
      }

   }

   private static void loadResources() {
      animFrames = (byte[][][]) read3DArray(openStream("/walkAnimations.bin", -1), 1, 2);
      animTable = (short[][]) readArray2D(openStream("/objectTemplates.bin", -1), 2, 2);

      for (int i = 0; i < animTable.length; ++i) {
         short[] template = animTable[i];
         if (template.length > 0) {
            // Each non-empty template's first value is overwritten with its own index; empty
            // templates are skipped.
            template[0] = (short) i;
         }
      }

      animBytes = loadBytes("/animBanks.bin", 0);
      sprites = new short[208][];
      spritePixels = new byte[208][];
      spriteFrames = new byte[208][][];
      spriteAnims = new short[208][][];
      spriteOffsets = new short[15][];
      spriteImages = new Image[15];
      spriteCount = 0;
      entities = new short[16][];
      entityIndex = 0;
      entityCount = 0;
      viewTopPx = 0;
      viewLeftPx = 0;
      entityMax = threadX;
      entityHits = threadY;
      openChunkFile("/anims.bin");

      for (int i = 0; i < 208; ++i) {
         // Sprite i is read from entry i of the open anims.bin and assigned to bank animBytes[i].
         loadSprite(openStream((String) null, i), animBytes[i]);
      }

      closeChunkFile();
   }

   private static short[] getBankFrames(int bank) {
      // Banks are loaded lazily on first use
      if (spriteOffsets[bank] == null) {
         // Bank b uses entry 2b+1 for its image and 2b+2 for its data, so bank 3 reads entries 7
         // and 8. Entry 0 is the per-sprite bank table loaded in loadResources.
         int entry = (bank << 1) + 1;
         openChunkFile("/animBanks.bin");
         loadImageSlot(bank, loadImage((String) null, entry, 0, 0), openStream((String) null, entry + 1));
         closeChunkFile();
      }

      // The timer and retry count are reset on every call, whether the bank was cached or not.
      threadElapsed = System.currentTimeMillis();
      threadRetries = 0;
      return spriteOffsets[bank];
   }

   private static void initObject(int objectId, int value, boolean flag, int width, int height, boolean hide) {
      setObjectFlag(objectId, 1, value);
      int flags = getObjectFlag(objectId, 2);
      int newFlags;
      if (flag) {
         newFlags = flags | 2;
      } else {
         newFlags = flags & -3;
      }

      // Bits 8, 64 and 1024 are always cleared, and bit 2 follows flag.
      newFlags &= -9;
      newFlags &= -65;
      setObjectFlag(objectId, 2, newFlags & -1025);
      if (getObjectFlag(objectId, 3) >= 0) {
         applyAnimFrame(objectId);
      } else {
         setObjectValue(objectId, 6, getObjectValue(objectId, 4));
         setObjectValue(objectId, 7, getObjectValue(objectId, 5));
         setObjectValue(objectId, 8, width);
         setObjectValue(objectId, 9, height);
      }

      if (hide) {
         hiddenOrder[hiddenCount++] = (short) objectId;
      }

   }

   private static void applyAnimFrame(int objectId) {
      int animSet;
      if ((animSet = getObjectFlag(objectId, 3)) >= 0) {
         updateSprite(objectId);
         int state = getObjectFlag(objectId, 5);
         int direction = getObjectFlag(objectId, 4);
         int frame = -1;
         // The frame stays -1 when any index is out of range or the table holds -1; otherwise the
         // signed table byte is masked to 0..255.
         if (animSet < animFrames.length && direction < animFrames[animSet].length && state < animFrames[animSet][direction].length && (frame = animFrames[animSet][direction][state]) != -1) {
            frame &= 255;
         }

         rebuildObject(objectId, frame);
         if (state == 0) {
            scaleObject(objectId, -(90 + randomRange(21)));
         }

         int flags = getObjectFlag(objectId, 2);
         if (state == 7 && (flags & 16) != 0) {
            scaleObject(objectId, -200);
         }

         if ((flags & 32) != 0) {
            setFrameFlag(objectId, 2, false);
         }

         if ((flags & 16384) != 0) {
            setFrameFlag(objectId, 1, false);
         }

         if (currentLevel != -1 && (flags & 1024) != 0) {
            applyDrag(objectId);
         }
      }

   }

   private static void createObjectImage(int objectId) {
      int left = getObjectValue(objectId, 6);
      int top = getObjectValue(objectId, 7);
      int width = getObjectValue(objectId, 8);
      int height = getObjectValue(objectId, 9);
      // Image.createImage rejects a zero or negative size, so empty bounds become 1 pixel.
      if (width <= 0) {
         width = 1;
      }

      if (height <= 0) {
         height = 1;
      }

      Image image;
      Graphics graphics;
      (graphics = (image = Image.createImage(width, height)).getGraphics()).setColor(-65281);
      graphics.fillRect(0, 0, width, height);
      // Read back the fill colour as the device actually stores it
      int[] pixel = new int[1];
      image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
      highlightColor = pixel[0] & 16777215;
      int savedLeft = viewLeftPx;
      int savedTop = viewTopPx;
      // The view offset is cleared and the sprite is moved by its bounds origin, so the sprite
      // draws at image coordinates 0,0. Position and offset are restored afterwards.
      viewLeftPx = 0;
      viewTopPx = 0;
      int posX = getObjectValue(objectId, 4);
      int posY = getObjectValue(objectId, 5);
      moveSprite(objectId, posX - left, posY - top);
      drawSprite(graphics, objectId, false);
      moveSprite(objectId, posX, posY);
      viewLeftPx = savedLeft;
      viewTopPx = savedTop;
      drawImage(image, 0, 0, image.getWidth(), image.getHeight());
   }

   private static void outlineObject(int objectId, int value) {
      short[] entity;
      short sprite;
      short partCount = (sprite = (entity = entities[objectId])[entity[0]]) >= 0 ? sprites[sprite][2] : (short) 0;
      boolean changed = false;

      // Part 0 is left out. Bit 4 is set and the sprite updated at most once, and only if some
      // part changed.
      for (int part = 1; part < partCount; ++part) {
         changed |= setFrameBounds(objectId, part, 0, value);
      }

      int flags;
      if (changed && ((flags = getObjectValue(objectId, 3)) & 4) == 0) {
         setObjectValue(objectId, 3, flags | 4);
         updateSprite(objectId);
      }

   }

   private static void startAnimation(int index, int from, int to, int duration, int steps, int loops, boolean pingPong) {
      // A loop count of 0 is treated as a single play.
      if (loops == 0) {
         loops = 1;
      }

      animTimes[index] = System.currentTimeMillis();
      valueG[index] = from;
      valueI[index] = from;
      valueH[index] = to;
      flagC[index] = false;
      flagA[index] = false;
      durations[index] = duration;
      repeatCounts[index] = steps;
      playCounts[index] = 0;
      loopCounts[index] = loops;
      flagB[index] = pingPong;
      // With steps this is the amount added per step; without steps it is the whole range, which
      // advanceAnimation scales by elapsed time over duration.
      slotFrames[index] = steps > 0 ? (to - from) / steps : to - from;
   }

   private static int advanceAnimation(int index) {
      playCounts[index]++;
      if (flagC[index]) {
         flagA[index] = true;
      } else if (repeatCounts[index] > 0) {
         // Step-based: advance a fixed amount per call
         valueI[index] += slotFrames[index];
         flagA[index] = playCounts[index] >= repeatCounts[index];
      } else {
         // Time-based: interpolate over the duration
         long now = System.currentTimeMillis();
         elapsedTimes[index] = (int) (now - animTimes[index]);
         // Clamped so a clock that steps backwards never moves the value before its start.
         if (elapsedTimes[index] < 0) {
            elapsedTimes[index] = 0;
         }

         flagA[index] = elapsedTimes[index] >= durations[index];
         // Linear interpolation. For from 0, to 100 and duration 1000, slotFrames is 100, so 250
         // ms elapsed gives 0 + 250 * 100 / 1000 = 25.
         valueI[index] = valueG[index] + elapsedTimes[index] * slotFrames[index] / durations[index];
      }

      if (flagA[index]) {
         // Snaps to the exact target, since integer steps can fall short. For 0 to 10 in 3 steps
         // each step adds 3, reaching 9, and the snap makes it 10.
         valueI[index] = valueH[index];
         int loops;
         // A loop count of -1 repeats forever, a count above 1 is decremented on each restart, and
         // 1 ends the animation here.
         if ((loops = loopCounts[index]) > 1 || loops == -1) {
            int from = valueG[index];
            int to = valueH[index];
            if (loops > 1) {
               --loops;
            }

            // Ping-pong swaps the endpoints, so the next pass runs back toward the original start.
            if (flagB[index]) {
               to = valueG[index];
               from = valueH[index];
            }

            startAnimation(index, from, to, durations[index], repeatCounts[index], loops, flagB[index]);
         }
      }

      return valueI[index];
   }

   private static void finishAnimation(int index) {
      playCounts[index]++;
      loopCounts[index] = 0;
      // The next advanceAnimation sees flagC, marks the animation done and snaps it to its target;
      // loop count 0 stops any restart.
      flagC[index] = true;
      if (repeatCounts[index] > 0) {
         elapsedTimes[index] = (int) (System.currentTimeMillis() - animTimes[index]);
         if (elapsedTimes[index] > 60000) {
            // Moves the start time forward by the same amount, so elapsedTimes still equals now
            // minus animTimes.
            elapsedTimes[index] -= 60000;
            animTimes[index] += 60000L;
         }

         // Set one short of the step count so the increment in advanceAnimation lands exactly on
         // it.
         playCounts[index] = repeatCounts[index] - 1;
         return;
      }

      elapsedTimes[index] = durations[index];
   }

   private static void loadFonts() {
      tileImages = new Image[2];
      tileNames = new String[2];
      tileCounts = new int[2][];
      tileYs = new short[2];
      tileSolid = new boolean[2];
      tileSizes = new int[2][];
      tileXs = new short[2];
      tileVisible = new boolean[2];
      tileLayers = new int[2][][];
      tileStarts = new int[2];
      tileEnds = new int[2];
      openChunkFile("/fonts.bin");

      for (int font = 0; font < 2; ++font) {
         // Font f uses entry 2f for its image and 2f+1 for its metrics.
         int entry = font << 1;
         Image image = loadImage((String) null, entry, 0, 0);
         byte[] data = loadBytes((String) null, entry + 1);
         tileImages[font] = image;
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

         try {
            short glyphCount = stream.readShort();
            byte fontFlags = stream.readByte();
            tileSolid[font] = (fontFlags & 1) == 1;
            tileVisible[font] = (fontFlags & 2) == 2;
            tileYs[font] = stream.readShort();
            tileXs[font] = stream.readShort();
            int[] sizes = tileSizes[font] = new int[glyphCount];
            // Each glyph maps one character, or a character range when not flagged
            int shift = tileSolid[font] ? 0 : 1;
            char[] chars = new char[glyphCount << shift];
            int[] counts = tileCounts[font] = new int[glyphCount];
            int[][] layers = tileLayers[font] = new int[glyphCount][];

            for (int glyph = 0; glyph < glyphCount; ++glyph) {
               chars[glyph << shift] = stream.readChar();
               if (shift > 0) {
                  chars[(glyph << shift) + 1] = stream.readChar();
               }

               if (tileVisible[font]) {
                  byte layerCount = stream.readByte();
                  layers[glyph] = new int[layerCount];

                  for (int layer = 0; layer < layerCount; ++layer) {
                     layers[glyph][layer] = stream.readInt();
                  }
               }

               counts[glyph] = stream.readInt();
               sizes[glyph] = stream.readInt();
            }

            tileNames[font] = String.valueOf(chars);
            stream.close();
         } catch (Exception e) {
         }

         tileStarts[font] = 11296276;
         tileEnds[font] = 0;
      }

      closeChunkFile();
   }

   // Strips "::RRGGBB" colour codes from the text and records the coloured runs in valueJ
   private static char[] parseColorCodes(char[] text, int defaultColor) {
      // With null text the shared logBuffer is parsed in place and null is returned; otherwise a
      // new buffer is used and the stripped text is returned as a new array.
      StringBuffer buffer = text == null ? logBuffer : new StringBuffer();
      // Holds at most 30 runs as start/colour pairs; more codes than that overflow the array.
      int[] runs = new int[60];
      int color = defaultColor;
      int runCount = 0;
      int runStart = 0;
      if (text != null) {
         buffer.setLength(0);
         buffer.append(text);
      }

      char[] digits = new char[6];

      // Each code needs eight characters, "::" plus six digits, so the scan stops eight short of
      // the end. After a code is deleted the next character shifts into pos and is not rechecked,
      // so two codes placed directly back to back leave the second in the text.
      for (int pos = 0; pos < buffer.length() - 7; ++pos) {
         if (buffer.charAt(pos) == ':' && buffer.charAt(pos + 1) == ':') {
            int digit;
            for (digit = 2; digit < 8; ++digit) {
               char current;
               if ((current = buffer.charAt(pos + digit)) >= '0' && current <= '9') {
                  digits[digit - 2] = (char) (current - 48);
               } else if (current >= 'A' && current <= 'F') {
                  digits[digit - 2] = (char) (10 + (current - 65));
               } else {
                  // Only uppercase hex is decoded; any other character whose low byte is below 16
                  // is taken as a raw digit value 0 to 15, and anything else ends the code
                  // unparsed.
                  if ((byte) current >= 16) {
                     break;
                  }

                  digits[digit - 2] = current;
               }
            }

            if (digit >= 8) {
               buffer.delete(pos, pos + 8);
               if (pos - runStart > 0) {
                  // A run is packed as start << 16 plus length. For "ab::FF0000cd" this gives (0
                  // << 16) + 2 in the default colour, then (2 << 16) + 2 in 0xFF0000 for "cd".
                  runs[runCount << 1] = (runStart << 16) + pos - runStart;
                  runs[(runCount << 1) + 1] = color;
                  runStart = pos;
                  ++runCount;
               }

               // The code FF00FF (16711935) switches back to the default colour instead of being
               // used as a colour.
               if ((color = ((digits[0] << 4) + digits[1] << 16) + ((digits[2] << 4) + digits[3] << 8) + ((digits[4] << 4) + digits[5])) == 16711935) {
                  color = defaultColor;
               }
            }
         }
      }

      if (runCount > 0) {
         runs[runCount << 1] = (runStart << 16) + buffer.length() - runStart;
         runs[(runCount << 1) + 1] = color;
         ++runCount;
         valueJ = new int[runCount << 1];
         System.arraycopy(runs, 0, valueJ, 0, valueJ.length);
      } else {
         valueJ = null;
      }

      if (text != null) {
         text = new char[buffer.length()];
         buffer.getChars(0, text.length, text, 0);
         buffer.setLength(0);
      }

      return text;
   }
}
