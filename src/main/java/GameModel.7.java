/*
 * Runs the level sequence of a tile-based platform game: it loads a level's tile set, map and
 * objects, then runs a fixed-rate frame loop that reads keys, scrolls the view around the player,
 * updates and draws every object linked into the visible grid cells, and handles death, reset and
 * level completion. Each object is an int array in animTable with its type code at index 0 and a
 * visit stamp at index 1. Platforms visited in a frame are listed in keyStates, so checkHits only
 * tests those. Nearly all state is static and shared with renderer and canvas. loadLevel must fill
 * the tile, map and object data before the frame loop reads them.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public class GameModel {
  public boolean active2 = true;
  public static boolean paused = false;
  /**
   * While paused, these are added to the view position instead of bonusA/bonusB, moving 4 pixels
   * per frame with the direction bits of the key mask.
   */
  private static int cheatCounterX = 0;
  private static int cheatCounterY = 0;
  /**
   * The view is cellWidth*8 pixels wide and cellHeight*8 high; half of each (times 4) centres the
   * view on the player.
   */
  public static int cellWidth = 0;
  public static int cellHeight = 0;
  private static final int[] emptyInts = new int[0];
  private static boolean gameOver = false;
  private int animFrame = 0;
  private static int[][] frameTable;
  private static byte[] rawBytes;
  private static int lastResult;
  private static int[][] effectPool;
  private static int effectAcquireIndex;
  private static int effectReleaseIndex;
  private static int hitTimer;
  private static int hitSprite;
  /**
   * Row stride of the object grid: cell (col,row) is at index col + row*frameCounter2 in cellHead.
   */
  private static int frameCounter2;
  private static int gridHeight;
  /**
   * Per-cell singly linked lists of entries; 65535 (0xFFFF read unsigned) ends a list, and cellIds
   * maps an entry to its animTable index.
   */
  private static short[] cellHead;
  private static short[] cellNext;
  private static byte[] cellIds;
  private static int[][] animTable;
  private static int[] playerState;
  private static int groundY;
  private static int objectCount;
  /**
   * Indices of platform objects visited this frame, objectCount of them, read by checkHits.
   */
  private static int[] keyStates;
  private static short[] cellLinks;
  private static byte[] tileData;
  private static IntroScreen renderer;
  private static GarfieldCanvas canvas;
  /**
   * Nonzero cameraY at loadLevel skips resetting the player and objects; the reset path sets it to
   * 1 and loadLevel always clears it.
   */
  public static int cameraX = 0;
  public static int cameraY = 0;
  private static int keyLeft = 0;
  public static int gameState = 0;
  private static String[][] messages;
  /**
   * Highest level reached; raising it triggers saveProgress.
   */
  private static int frameCounter = 0;
  private static int fallTicks = 0;
  private static int currentSlot = 0;
  private static Random random = null;
  private static Random effectRng = null;
  public static int currentLevel = 0;
  private static int exitMarker = 0;
  private static int pendingAction = 0;
  private static int seedB = 0;
  private static int bonusA = 0;
  private static int bonusB = 0;
  int pulseTimer = 0;
  int cursorX = 0;
  char inputChar = ' ';
  long startTime;
  String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  private int bodyHeight = cellWidth + 8;
  private boolean gameOver2 = false;
  /**
   * The view shakes while animFrame < fallSpeed + 8, so -16 means no shake from frame 0; setting
   * it to the current frame gives 8 shaking frames.
   */
  int fallSpeed = -16;
  private boolean tokenFlying = false;
  boolean defeated = false;
  private boolean active = false;
  int contactCount = 0;
  int contactX = 0;
  int contactY = 0;
  private static int difficulty = 0;
  private int introIndex = 0;
  static byte mode = 0;
  static String message = "";

  private void loadLevel() {
    int world = currentLevel;
    // each pair of levels shares one tile set
    if (currentLevel < 2) {
      renderer.theme = 0;
      tileData = readResourceBytes("/alt0", 290);
    } else if (currentLevel < 4) {
      renderer.theme = 1;
      tileData = readResourceBytes("/alt1", 161);
    } else if (currentLevel < 6) {
      renderer.theme = 2;
      tileData = readResourceBytes("/alt2", 223);
    } else if (currentLevel < 8) {
      renderer.theme = 3;
      tileData = readResourceBytes("/alt3", 177);
    }
    // The map resource is named by the level number, e.g. level 3 reads "/3"; loadMap must consume
    // its part before loadObjects reads the rest of the same stream.
    DataInputStream mapData =
        new DataInputStream(
            getClass().getResourceAsStream(new StringBuffer().append("/").append(world).toString()));
    try {
      loadMap(mapData);
    } catch (IOException ex) {
    }
    // Only a fresh start rebuilds player, sprite pool, effect pool and objects and clears the four
    // view offsets; after a reset they are kept.
    if (cameraY == 0) {
      initPlayerState();
      resetSpritePool();
      resetEffectPool();
      loadObjects(mapData);
      resetPlayerState();
      pendingAction = 0;
      seedB = 0;
      bonusA = 0;
      bonusB = 0;
    }
    try {
      mapData.close();
    } catch (IOException ex) {
    }
    cameraY = 0;
  }

  private void playLevels() {
    // The fixed seed makes the effect random sequence repeat on every run.
    effectRng = new Random(42L);
    canvas.textEntry = true;
    GarfieldCanvas.midlet.running = false;
    while (true) {
      loadLevel();
      if (gameOver2) loadGame();
      fallSpeed = -16;
      // Starts the view with the player centred and 16 pixels higher, before the first scrollTo.
      renderer.centerOn(
          playerState[0] - cellWidth * 4,
          playerState[1] - cellHeight * 4 - 16);
      gameOver = false;
      onShow();
      // One music track per pair of levels, 1 to 4, matching the tile set choice in loadLevel.
      if (currentLevel < 2) introIndex = 1;
      else if (currentLevel < 4) introIndex = 2;
      else if (currentLevel < 6) introIndex = 3;
      else if (currentLevel < 8) introIndex = 4;
      playMusic(introIndex, -1);
      while (!gameOver) {
        long frameStart = System.currentTimeMillis();
        // animFrame also stamps visited objects and times the title, shake and death delay.
        animFrame++;
        renderer.beginFrame();
        playerState[14] = collectKeyMask();
        if (paused) {
          // The else-if chain applies one direction per frame, bit 8 winning over 2, then 1, then
          // 4.
          if ((playerState[14] & 8) != 0) {
            cheatCounterX -= 4;
          } else if ((playerState[14] & 2) != 0) {
            cheatCounterX += 4;
          } else if ((playerState[14] & 1) != 0) {
            cheatCounterY -= 4;
          } else if ((playerState[14] & 4) != 0) {
            cheatCounterY += 4;
          }
        }
        // With cellWidth 16 the view is 128 pixels wide, so a player at x 500 puts the view's left
        // edge at 436 before offsets.
        int drawX = playerState[0] + pendingAction - (cellWidth * 4);
        int drawY = playerState[1] + seedB - (cellHeight * 4) - 16;
        drawX += paused ? cheatCounterX : bonusA;
        drawY += paused ? cheatCounterY : bonusB;
        // shake the view for a few frames
        if (animFrame < fallSpeed + 8) {
          // nextInt can be negative, so each remainder lies in -2..2 and the jitter goes both
          // ways.
          drawX += random.nextInt() % 3;
          drawY += random.nextInt() % 3;
        }
        renderer.scrollTo((short) drawX, (short) drawY);
        updateEnemies();
        updateEffects();
        objectCount = 0;
        // Grid cells are 64 pixels; a view from x 436 that is 128 wide covers columns 436>>6 = 6
        // to 563>>6 = 8.
        int startCol = renderer.viewX >> 6;
        int startRow = renderer.viewY >> 6;
        int endCol = (renderer.viewX + (cellWidth * 8 - 1)) >> 6;
        int endRow = (renderer.viewY + (cellHeight * 8 - 1)) >> 6;
        contactCount = 0;
        contactX = 0;
        contactY = 0;
        // visit every object linked into the visible grid cells, once per frame
        int idx = startCol + startRow * frameCounter2;
        for (int row = startRow; row <= endRow; row++) {
          for (int col = startCol; col <= endCol; col++) {
            // Masking with 0xFFFF reads the signed shorts as 0..65535, so the terminator compares
            // correctly.
            for (int entry = cellHead[idx] & 0xFFFF; entry != 65535; entry = cellNext[entry] & 0xFFFF) {
              int index = cellIds[entry] & 0xFF;
              int[] obj = animTable[index];
              // An object linked into several visible cells carries the current frame in obj[1]
              // after its first visit and is skipped on the others.
              if (obj[1] != animFrame) {
                obj[1] = animFrame;
                defeated = false;
                collideWithEnemies(animTable[index]);

                switch (obj[0]) {
                  case 36: activateTrap(animTable[index]); break;
                  case 35: drawHudBar(animTable[index]); break;
                  case 34: updateCounterEnemy(animTable[index]); break;
                  case 33: drawOrbit(animTable[index]); break;
                  case 32: animateSpinner(animTable[index]); break;
                  case 31: updateBouncer(animTable[index], entry); break;
                  case 30: updateExitMarker(animTable[index]); break;
                  case 29: updateSegmentedChain(animTable[index]); break;
                  case 28: updateCheckpoint(animTable[index]); break;
                  case 26: updatePuff(animTable[index]); break;
                  case 25: updateDroppingHazard(animTable[index]); break;
                  case 24: updateTurningWalker(animTable[index], index); break;
                  case 23: updateWalker(animTable[index]); break;
                  case 22:
                    {
                      // From level 6 on a second colour set and shape colour are used; the two
                      // drawShape calls after it draw the square's diagonals as a cross.
                      int colorSet = currentLevel < 6 ? 0 : 1;
                      renderer.drawSprite(obj[2] + (obj[5] >> 1), obj[3] + (obj[5] >> 1), 83, colorSet, 0);
                      if (currentLevel < 6) {
                        renderer.drawShape(255, 0, 0, 0, 0);
                      } else {
                        renderer.drawShape(255, 166, 162, 162, 0);
                      }
                      renderer.drawShape(obj[2], obj[3], obj[2] + obj[5], obj[3] + obj[5], 1);
                      renderer.drawShape(obj[2], obj[3] + obj[5], obj[2] + obj[5], obj[3], 1);
                      break;
                    }
                  case 21: updateFlyer(animTable[index]); break;
                  case 20: updateFlyer(animTable[index]); break;
                  case 19: updateExplosion(animTable[index]); break;
                  case 18:
                    // Every 60 visits a sprite spawns at the view's right edge moving with -2534
                    // (dir 0) or at the left edge moving with +2534 (dir 1), at obj[3] or 32
                    // lower; positions are shifted left 8 bits.
                    if (++obj[4] >= 60) {
                      int dir = random.nextInt() & 1;
                      addSprite(2, dir, (renderer.viewX + (dir == 1 ? 0 : cellWidth * 8 - 1)) << 8, obj[3] + ((random.nextInt() & 1) << 5) << 8, dir * 5068 - 2534, 0);
                      obj[4] = 0;
                    }
                    break;
                  case 17: updateHopper(animTable[index]); break;
                  case 14: updateIdleSpawner(animTable[index]); break;
                  case 13: updateHopper2(animTable[index]); break;
                  case 12: updateWalkingEnemy(animTable[index]); break;
                  case 11:
                    {
                      // Registering in keyStates lets checkHits test this platform against the
                      // player this frame.
                      keyStates[objectCount++] = index;
                      // The platform only turns while playerState[12] equals its group obj[9],
                      // which a type 7 switch selects.
                      if (playerState[12] == obj[9]) {
                        obj[4]++;
                        // checkHits sets bit 1 when the player stands here; the player is then
                        // moved with the platform, and the bit is cleared below so standing must
                        // be detected anew each frame.
                        if ((obj[6] & 1) != 0) {
                          playerState[0] += ySlopeAt(obj[4], obj[5]);
                          playerState[1] += xSlopeAt(obj[4], obj[5]);
                        }
                      }
                      obj[6] = 0;
                      // sinValue and cosValue are scaled by 65536, so 60*value>>16 gives a point
                      // up to 60 pixels from the centre.
                      int angle = obj[4] << 2;
                      int sinV = sinValue(angle), cosV = cosValue(angle);
                      renderer.drawSprite(obj[2] + (60 * sinV >> 16), obj[3] + (60 * cosV >> 16) - 4, 58 + obj[9] - 1, 0, 0);
                      renderer.drawSprite(obj[2] + (60 * sinV >> 16) + (obj[8] - 32), obj[3] + (60 * cosV >> 16) - 4, 58 + obj[9] - 1, 0, 4);
                      break;
                    }
                  case 10:
                    {
                      keyStates[objectCount++] = index;
                      if (playerState[12] == obj[9]) {
                        // Right after its group is selected the platform alternates sprites every
                        // two frames until obj[4] reaches 16, then stays on the lower sprite; e.g.
                        // obj[4] 1 shows +2, 2 and 3 show -1.
                        if (++obj[4] < 16 && (obj[4] >> 1 & 1) == 0) {
                          renderer.drawSprite(obj[2] + 16, obj[3], 58 + obj[9] + 2, 0, 0);
                          renderer.drawSprite(obj[2] + (obj[8] - 32) + 18, obj[3], 58 + obj[9] + 2, 0, 4);
                        } else {
                          renderer.drawSprite(obj[2] + 16, obj[3], 58 + obj[9] - 1, 0, 0);
                          renderer.drawSprite(obj[2] + (obj[8] - 32) + 18, obj[3], 58 + obj[9] - 1, 0, 4);
                        }
                      } else {
                        obj[4] = 0;
                        renderer.drawSprite(obj[2] + 16, obj[3], 58 + obj[9] + 2, 0, 0);
                        renderer.drawSprite(obj[2] + (obj[8] - 32) + 18, obj[3], 58 + obj[9] + 2, 0, 4);
                      }
                      obj[7] = 0;
                      break;
                    }
                  case 9:
                    {
                      keyStates[objectCount++] = index;
                      if (playerState[12] == obj[9]) {
                        obj[4]++;
                        // The player is moved by slopeAt for the new phase while the drawn offset
                        // comes from triangleWave at the same phase, keeping the rider on the
                        // platform.
                        if ((obj[7] & 1) != 0) playerState[1] += slopeAt(obj[4], obj[5], obj[6]);
                      }
                      obj[7] = 0;
                      int offset = triangleWave(obj[4], obj[5], obj[6]);
                      renderer.drawSprite(obj[2] + 16, obj[3] + offset, 58 + obj[9] - 1, 0, 0);
                      renderer.drawSprite(obj[2] + (obj[8] - 32) + 18, obj[3] + offset, 58 + obj[9] - 1, 0, 4);
                      break;
                    }
                  case 8:
                    {
                      keyStates[objectCount++] = index;
                      if (playerState[12] == obj[9]) {
                        obj[4]++;
                        if ((obj[7] & 1) != 0) playerState[0] += slopeAt(obj[4], obj[5], obj[6]);
                      }
                      obj[7] = 0;
                      int offset = triangleWave(obj[4], obj[5], obj[6]);
                      renderer.drawSprite(obj[2] + offset + 16, obj[3], 58 + obj[9] - 1, 0, 0);
                      renderer.drawSprite(obj[2] + offset + (obj[8] - 32) + 18, obj[3], 58 + obj[9] - 1, 0, 4);
                      break;
                    }
                  case 7:
                    // A switch is drawn only while its group is not selected; touching it inside a
                    // box of ±16 horizontally and -8..32 vertically, with playerState[4] above
                    // zero, selects its group.
                    if (playerState[12] != obj[6]) {
                      int relX = obj[2] - playerState[0];
                      int relY = obj[3] - playerState[1];
                      if (playerState[4] > 0 && relX > -16 && relX < 16 && relY > -8 && relY < 32) {
                        playerState[12] = obj[6];
                      }
                      // obj[4] cycles 0..11, so obj[4]/4 picks animation frames 0 to 2.
                      if (++obj[4] == 12) obj[4] = 0;
                      renderer.drawSprite(obj[2], obj[3], 55 + (obj[6] - 1), 0, obj[4] / 4);
                    }
                    break;
                  case 6:
                    {
                      keyStates[objectCount++] = index;
                      // Unlike types 8 and 9, these platforms move every frame whatever group is
                      // selected.
                      obj[4]++;
                      if ((obj[7] & 1) != 0) {
                        playerState[1] += slopeAt(obj[4], obj[5], obj[6]);
                      }
                      obj[7] = 0;
                      int offset = triangleWave(obj[4], obj[5], obj[6]);
                      renderer.drawSprite(obj[2] + 16, obj[3] + offset, 69, 0, 0);
                      renderer.drawSprite(obj[2] + (obj[8] - 32) + 18, obj[3] + offset, 69, 0, 4);
                      break;
                    }
                  case 5:
                    {
                      keyStates[objectCount++] = index;
                      obj[4]++;
                      if ((obj[7] & 1) != 0) {
                        playerState[0] += slopeAt(obj[4], obj[5], obj[6]);
                      }
                      obj[7] = 0;
                      int offset = triangleWave(obj[4], obj[5], obj[6]);
                      renderer.drawSprite(obj[2] + offset + 16, obj[3], 69, 0, 0);
                      renderer.drawSprite(obj[2] + offset + (obj[8] - 32) + 18, obj[3], 69, 0, 4);
                      break;
                    }
                  case 4:
                    {
                      int threshold = 16;
                      // The platform can be stood on while obj[4] is below 16; up to 26 it is
                      // drawn sinking one pixel per step and changing sprite, e.g. obj[4] 20 draws
                      // 5 pixels lower with sprite 66.
                      if (obj[4] < threshold) keyStates[objectCount++] = index;
                      if (obj[4] < threshold + 10) {
                        renderer.drawSprite(obj[2],
                            obj[3] + ((obj[4] < threshold) ? 0 : (obj[4] - threshold + 1)),
                            (64 + ((obj[4] < threshold) ? 0 : ((obj[4] - threshold) >> 1))), 0, 0);
                      }
                      // Once started the counter runs to 75 and wraps to 0, restoring the
                      // platform; while paused it is frozen and cannot be triggered.
                      if (paused || obj[4] != 0) {
                        if (!paused) {
                          ++obj[4];
                          if (obj[4] > 75) obj[4] = 0;
                        }
                      } else {
                        int relX = obj[2] - playerState[0];
                        int relY = obj[3] - playerState[1];
                        // It starts only when the player is within 20 pixels horizontally, exactly
                        // 30 pixels above, and playerState[3] is zero.
                        if (playerState[4] > 0 && relX >= -20 && relX <= 20 && relY == 30 && playerState[3] == 0) {
                          obj[4]++;
                        }
                      }
                      break;
                    }
                  case 3: updateDropper(animTable[index]); break;
                  case 2: updateBoss(animTable[index], entry); break;
                  case 1: updateGuard(animTable[index]); break;
                  case 0: updateDoor(animTable[index]); break;
                }
              }
            }
            // idx advances once per column whether or not the cell had entries.
            idx++;
          }
          // Jumps to the first visible column of the next row: with stride 40 and columns 6..8,
          // idx grows by 37.
          idx += (frameCounter2 - (endCol - startCol + 1));
        }
        // The player updates after all objects, so keyStates is complete by then.
        updatePlayer();
        flushQueuedDraws();
        if (paused) drawMarkers();
        else drawHud();
        if (active) drawStatusBar();
        if (tokenFlying) updateCursor();
        // Ends the level 48 frames after the frame stored in playerState[9] once playerState[4] is
        // zero; keyLeft becomes 0, 2 or 4.
        if (playerState[4] == 0 && animFrame > playerState[9] + 48 && !gameOver) {
          stopMusic();
          gameState = 6;
          setMenu(3);
          keyLeft = Math.abs(random.nextInt() % 3 * 2);
          return;
        }
        boolean reset = (playerState[11] & 128) != 0;
        boolean warp = (playerState[11] & 256) != 0;
        // Shows the level title for the first 64 frames unless a reset is pending.
        if (animFrame < 64 && !reset) {
          drawText(messages[3][currentLevel], cellWidth << 2, (cellHeight - 1) << 2, 0, 17, 1);
        }
        canvas.repaint();
        canvas.serviceRepaints();
        // A reset returns to menu 0 and sets cameraY so the next loadLevel keeps objects and
        // player state; the flag bit is cleared so it fires once.
        if (reset) {
          gameState = 1;
          setMenu(0);
          cameraY = 1;
          playerState[11] &= ~128;
          clearKeys();
          return;
        }
        // hold each frame for at least 35 ms
        while (System.currentTimeMillis() - frameStart < 35L) Thread.yield();
      }
      difficulty = playerState[8];
      if (gameOver) {
        stopMusic();
        // Results and credits are shown after every level below 7.
        if (currentLevel < 7) {
          gameState = 18;
          setMenu(4);
          showResults();
          showCredits();
          gameState = 17;
          renderFrame();
        }
        currentLevel++;
        // Levels 2 and 6 are skipped, so a run from level 0 plays 0, 1, 5, 7 and then ends at 8.
        switch (currentLevel) {
          case 2: currentLevel = 5; break;
          case 6: currentLevel = 7; break;
        }
      }
      if (currentLevel == 8) {
        canvas.textEntry = false;
        runGameLoop2();
        return;
      }
      if (currentLevel > frameCounter) {
        frameCounter = currentLevel;
        saveProgress();
      }
      // Restarting the frame count re-shows the title and re-times the stamps in the next level.
      animFrame = 0;
    }
  }

  /**
   * Tests the point (x, y) against the platforms listed this frame; a hit needs y to equal the top
   * exactly (obj[3] - 23 plus any vertical offset) and sets bit 1 in obj[7], or obj[6] for type
   * 11, which the frame loop reads on the next visit.
   */
  private void checkHits(int x, int y, boolean left, boolean breakable) {
    for (int i = 0; i < objectCount; i++) {
      int[] obj = animTable[keyStates[i]];
      switch (obj[0]) {
        case 5: case 8:
          {
            int offset = triangleWave(obj[4], obj[5], obj[6]);
            // With obj[2] 100, offset 10 and width obj[8] 64, x must lie in 110..174.
            if (x >= obj[2] + offset && x <= obj[2] + offset + obj[8] && y == obj[3] - 23) obj[7] |= 1;
            break;
          }
        case 6: case 9:
          {
            int offset = triangleWave(obj[4], obj[5], obj[6]);
            if (x >= obj[2] && x <= obj[2] + obj[8] && y == obj[3] + offset - 23) obj[7] |= 1;
            break;
          }
        case 10:
          // A type 10 platform counts only while its group is selected.
          if (x >= obj[2] && x <= obj[2] + obj[8] && y == obj[3] - 23 && playerState[12] == obj[9]) {
            obj[7] |= 1;
          }
          break;
        case 11:
          {
            int angle = obj[4] << 2;
            int dx = 60 * sinValue(angle) >> 16;
            int dy = (60 * cosValue(angle) >> 16) - 4;
            // left widens the box by 4 pixels on the right, otherwise by 4 on the left.
            if (x >= obj[2] + dx - 16 - (left ? 0 : 4) && x <= obj[2] + dx + 16 + (left ? 4 : 0) && y == obj[3] + dy - 23) {
              obj[6] |= 1;
            }
            break;
          }
        case 27:
          {
            int angle = 0;
            int sinV = sinValue(angle), cosV = cosValue(angle);
            // Tests 11 points spaced 6 pixels along a line, each with a box of ±3; the first hit
            // sets flag 512 on the player, starts a 3-frame hitTimer and records the object index,
            // and break leaves only this inner loop.
            for (int j = 1; j < 12; j++) {
              if (x >= obj[2] + (j * 6 * sinV >> 16) - 3 - 4 && x <= obj[2] + (j * 6 * sinV >> 16) + 3 - 4 &&
                  y >= obj[3] + (j * 6 * cosV >> 16) - 3 && y <= obj[3] + (j * 6 * cosV >> 16) + 3) {
                obj[6] |= 1;
                playerState[11] |= 512;
                hitTimer = 3;
                hitSprite = keyStates[i];
                int contactCountValue = 1;
                break;
              }
            }
            break;
          }
      }
    }
  }

  private void drawHud() {
    // The ring drawn by the second drawShape grows 57 units per point of playerState[4], coloured
    // by the value: below 2, exactly 2, or 3 and above.
    int ringSize = 57 * playerState[4];
    if (playerState[4] < 2) {
      renderer.drawShape(255, 255, 0, 0, 0);
      renderer.drawShape((short) renderer.viewX + 12, (short) renderer.viewY + 12, 230, ringSize, 10);
    } else if (playerState[4] < 3) {
      renderer.drawShape(255, 255, 255, 0, 0);
      renderer.drawShape((short) renderer.viewX + 12, (short) renderer.viewY + 12, 230, ringSize, 10);
    } else {
      renderer.drawShape(255, 0, 255, 0, 0);
      renderer.drawShape((short) renderer.viewX + 12, (short) renderer.viewY + 12, 230, ringSize, 10);
    }
    renderer.drawSprite(renderer.viewX, renderer.viewY, 0, 0, 0);
    // Shows the count left, exitMarker minus playerState[19], at (48, 12).
    drawText(new StringBuffer().append("").append(exitMarker - playerState[19]).toString(), 48, 12, 0, 36, 1);
  }

  private void drawMarkers() {
    // While paused this replaces the HUD: two images across the top and two sprites placed using
    // spriteOffsets[1], cellWidth*8 pixels below the top of the view.
    renderer.drawImage(renderer.viewX, renderer.viewY, 26, 0, 20);
    renderer.drawImage(renderer.viewX + 108, renderer.viewY, 26, 0, 20);
    renderer.drawSprite(renderer.viewX + renderer.spriteOffsets[1][0], renderer.viewY + (cellWidth << 3) + renderer.spriteOffsets[1][1], 1, 0, 2);
    renderer.drawSprite(renderer.viewX + (renderer.spriteOffsets[1][0] << 1), renderer.viewY + (cellWidth << 3) + renderer.spriteOffsets[1][1], 1, 0, 2);
  }
}
