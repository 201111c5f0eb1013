/*
 * Runs the game stage by stage, using saveVersion as the current stage index. For each stage it
 * loads shared and per-world sprites, a tileset, alt data and the "/m" map stream, then resets
 * playerState and reads the stage's objects. A frame loop then runs every 55 ms or more. Each
 * frame packs input into playerState[14], places the camera, updates the player, and walks the
 * 64-pixel grid cells on screen to update and queue each entity once. Projectiles, particles, the
 * player and overlays follow, then a repaint. All of this state lives in static fields shared
 * across the class's methods, so the order of these steps matters.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public final class NameEntryScreen {
   /**
    * When true, directional input pans the view by cameraOffsetX/Y instead of following the
    * player, most entity counters freeze, and sprite 1 is drawn in place of the player.
    */
   private static boolean    cameraDetached;
   private static int        cameraOffsetX;
   private static int        cameraOffsetY;
   /**
    * The visible width in pixels is tilesWide << 3, and the player is centred by subtracting
    * tilesWide << 2; tilesHigh plays the same role vertically.
    */
   private static int        tilesWide;
   private static int        tilesHigh;
   /**
    * Set by exit entities of type 0 and 1; the frame loop runs until this becomes true, unless
    * runGame returns first.
    */
   private static boolean    levelFinished = false;
   private static int        tileSize = 32;
   /**
    * Advanced once per frame and reset to 0 after each stage; it is also stamped into entity[1] so
    * that each entity updates once per frame.
    */
   private        int        frameCounter = 0;
   private static int[][]    frameTable;
   private static byte[]     frameBytes;
   private static int        frameCount;
   private static int        frameSize;
   private static int[][]    pathTable;
   private static byte[]     pathBytes;
   private static int        pathCount;
   private static int        mapHeight;
   private static int[][]    triggerTable;
   /**
    * Number of columns in the entity grid; a cell index is column + row * gridWidth, and each cell
    * covers 64 by 64 pixels.
    */
   private static int        gridWidth;
   private static int        cellCount;
   /**
    * Heads of per-cell linked lists of nodes, read as unsigned 16-bit values; 65535 ends a list,
    * and cellNext links each node to the next one.
    */
   private static short[]    cellHead;
   private static short[]    cellNext;
   /**
    * Maps a node to an entity index, read as an unsigned byte, so only entities 0 to 255 can be
    * reached through the grid.
    */
   private static byte[]     cellEntity;
   /**
    * Each entity is an int array: [0] is the type used by the frame switch, [1] is the last frame
    * it was updated, [2] and [3] are its position, and the remaining slots depend on the type.
    */
   private static int[][]    entities;
   /**
    * Player record with 20 slots: [0],[1] position; [4] must be above 0 for any contact, and 0
    * starts the death countdown from [9]; [11] holds flag bits; [12] is the active switch value;
    * [14] is the input bits; [18] counts stomps; [19] is compared with requiredItems.
    */
   private static int[]      playerState;
   /**
    * Number of indices written to activeEntities during the current grid walk; it is reset to 0
    * just before the walk.
    */
   private static int        entityCount;
   /**
    * Collects the indices of entity types 5, 6 and 8 to 11 met this frame, and of type 4 while its
    * counter is below 16.
    */
   private static int[]      activeEntities;
   /**
    * Loaded once per world from "/alt0" to "/alt3"; the second argument to loadBytes differs by
    * world.
    */
   private static byte[]     altData;
   private static TileMap    renderer;
   private static MainCanvas canvas;
   private        String     debugLog = "";
   public  static int        status;
   /**
    * When 1, the next stage load skips the player reset and object reading; it is cleared right
    * after that check, so it affects only one load.
    */
   private static int        keepPlayerState;
   private static int        messageIndex = 0;
   /**
    * Set to 6 on game over, to 1 on leaving to the menu, and to 18 and then 17 while a cleared
    * stage shows its result and interlude.
    */
   public  static int        gameState = 0;
   /**
    * labels[3] is indexed by saveVersion for the stage title; labels[7][25] is the notice text
    * drawn while noticeTimer runs.
    */
   private static String[][] labels;
   /**
    * Raised and saved whenever saveVersion goes past it at the end of a stage.
    */
   private static int        highestStage;
   private static Random     random;
   /**
    * Recreated with the fixed seed 42 at each runGame call, so the numbers drawn from it repeat on
    * every run.
    */
   private static Random     mainRandom;
   private static int        saveVersion;
   /**
    * Player start position, assigned into playerState[0] and [1] after readObjects, so readObjects
    * must have set it by then.
    */
   private static int        spawnX;
   private static int        spawnY;
   /**
    * A type 0 exit finishes the stage only when playerState[19] equals this value.
    */
   private static int        requiredItems;
   private static int        viewTargetX;
   private static int        viewTargetY;
   /**
    * Added to the camera each frame when the view is not detached; zeroed with viewTarget on each
    * fresh stage load.
    */
   private static int        viewOffsetX;
   private static int        viewOffsetY;

   String label = "";
   char   fillChar = ' ';
   long   startTime;
   int    bestDistance = 999;
   byte   mode2 = 0;
   String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

   public int energy = 99;
   public int score = 0;

   /**
    * When set, restore() runs after loading and before the stage's first frame.
    */
   private boolean restoreRequested;
   /**
    * Shake lasts while frameCounter < shakeStart + 8; the start value -16 gives -8, below frame 0,
    * so a stage begins without shake.
    */
   private int     shakeStart = -16;
   private boolean overlayActive;
   /**
    * Reset before each entity update; set when the player lands on that entity from above, so each
    * enemy handles only its own stomp.
    */
   private boolean stomped = false;
   private boolean messageActive = false;
   /**
    * Position and index of the last type 24 entity in state 0 met this frame; cleared before each
    * grid walk and read by type 25 entities later in the same walk.
    */
   private int     guardX = 0;
   private int     guardY = 0;
   private int     guardIndex = 0;
   /**
    * Reset to 8 whenever a type 36 entity triggers.
    */
   private int     hintIndex = 8;
   /**
    * Counts up once a frame while it is 1 or more, keeping the notice text drawn; after it passes
    * 20 it is reset to 0.
    */
   private int     noticeTimer = 0;
   /**
    * Sprites 151 to 172 are shared by every world, so they are loaded on the first stage only.
    */
   private int     commonSpritesLoaded = 0;
   /**
    * Carries playerState[8] from one stage to the next, because playerState is rebuilt on each
    * fresh load.
    */
   private static int persistentStat = 0;
   /**
    * World number 1 to 4, taken from saveVersion in pairs and passed to playMusic.
    */
   private int     world = 0;
   /**
    * When 1, the next runGame call skips all loading and continues the same stage with the player
    * state kept.
    */
   private int     resumePending = 0;
   private int     stageCleared = 0;

   // Runs levels one after another until the game ends or the player leaves to the menu.
   private void runGame() {
      // The old generator is dropped and gc is run before the reseeded one is made.
      mainRandom = null;
      System.gc();
      mainRandom = new Random(42L);
      canvas.running = true;
      // Clears a press latched before the game began, so it isn't taken as fire on the first
      // frame.
      MainCanvas.keyLatch.pressed = false;
      while (true) {
         if (resumePending == 0) {
            int levelIndex = saveVersion;
            // Every fourth sprite load repaints through loadTicks, so the loading display keeps
            // moving during the long shared load.
            if (commonSpritesLoaded == 0) {
               for (int i = 151; i < 173; i++) {
                  renderer.loadSprite(i, 0);
                  if ((++canvas.loadTicks & 3) == 0) {
                     canvas.repaint();
                     canvas.serviceRepaints();
                  }
               }
               commonSpritesLoaded = 1;
            }
            // Stages pair into worlds: 0–1, 2–3, 4–5 and 6–7, each with its own sprite ranges; a
            // saveVersion of 8 or more loads none.
            if (saveVersion < 2) {
               renderer.loadSprites(50, 62);
               renderer.loadSprites(122, 134);
            } else if (saveVersion < 4) {
               renderer.loadSprites(63, 66);
               renderer.loadSprites(122, 134);
            } else if (saveVersion < 6) {
               renderer.loadSprites(67, 90);
            } else if (saveVersion < 8) {
               renderer.loadSprites(91, 120);
            }
            // Runs garbage collection between the sprite loads and the tileset load.
            System.gc();
            if (saveVersion < 2) {
               renderer.loadTileset(0);
               altData = loadBytes("/alt0", 74);
            } else if (saveVersion < 4) {
               renderer.loadTileset(1);
               altData = loadBytes("/alt1", 85);
            } else if (saveVersion < 6) {
               renderer.loadTileset(2);
               altData = loadBytes("/alt2", 74);
            } else if (saveVersion < 8) {
               renderer.loadTileset(3);
               altData = loadBytes("/alt3", 96);
            }
            // The stage file name is "/m" plus the index, for example "/m3" for stage 3; the same
            // stream later feeds readObjects.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/m" + levelIndex));
            try {
               if (false) {
                  throw (IOException) null;
               }
               // An IOException here is caught and ignored, so the stage continues with whatever
               // readMap loaded.
               readMap(stream);
            } catch (IOException ex) {}
            if (keepPlayerState == 0) {
               playerState = null;
               // A fresh 20-slot array is made; slots [4] and [7] are set both before readObjects,
               // so they hold during object reading, and again after it, so the stage starts with
               // them.
               playerState = new int[20];
               playerState[4] = 3;
               playerState[7] = 5;
               playerState[12] = 0;
               // Restores the value carried over from the previous stage.
               playerState[8] = persistentStat;
               resetObjects();
               resetEffects();
               // Reads from the stream where readMap stopped, so readMap must consume exactly the
               // map part of the file.
               readObjects(stream);
               playerState[0] = spawnX;
               playerState[1] = spawnY;
               playerState[2] = 0;
               playerState[3] = 0;
               playerState[4] = 3;
               playerState[6] = 0;
               playerState[15] = 0;
               playerState[17] = 0;
               playerState[16] = 0;
               playerState[18] = 0;
               playerState[19] = 0;
               playerState[7] = 5;
               playerState[9] = 0;
               playerState[10] = 0;
               // Starting flags are 16, which leaves the exit bit 0x80 and the stomp bit 0x20
               // clear.
               playerState[11] = 16;
               viewTargetX = 0;
               viewTargetY = 0;
               viewOffsetX = 0;
               viewOffsetY = 0;
            }
            // Cleared after every load, so a kept player state applies to one resume only.
            keepPlayerState = 0;
            System.gc();
         }
         if (restoreRequested) {
            restore();
         }
         shakeStart = -16;
         // Centres the first view on the player, 16 pixels higher than the per-frame placement,
         // before any frame has run.
         renderer.setView(playerState[0] - (tilesWide << 2), playerState[1] - (tilesHigh << 2) - 16);
         levelFinished = false;
         if (saveVersion < 2) {
            world = 1;
         } else if (saveVersion < 4) {
            world = 2;
         } else if (saveVersion < 6) {
            world = 3;
         } else if (saveVersion < 8) {
            world = 4;
         }
         // Starts the music for this world; it is stopped again on game over or when the stage is
         // finished.
         playMusic(world, -1);
         debugLog = debugLog + " SS";
         MainCanvas.keyLatch.pressed = false;
         // Both flags are cleared here, so after this stage the outer loop loads the next stage in
         // full.
         resumePending = 0;
         keepPlayerState = 0;
         while (!levelFinished) {
            try {
               // Start time of this frame, used by the 55 ms pacing wait at the end of the frame.
               long frameStart = System.currentTimeMillis();
               frameCounter++;
               renderer.beginFrame();
               int[] player = playerState;
               // Input bits: 1 up, 2 right, 4 down, 8 left, 16 jump, 32 action, 64 fire, and 256,
               // 512 and 1024 for canvas keys 12, 11 and 13.
               int keys = (isUpPressed() ? 1 : 0) | (isRightPressed() ? 2 : 0) | (isDownPressed() ? 4 : 0)
                     | (isLeftPressed() ? 8 : 0) | (isJumpPressed() ? 16 : 0)
                     | (canvas.keys[12] ? 256 : 0) | (canvas.keys[11] ? 512 : 0) | (canvas.keys[13] ? 1024 : 0)
                     | (isActionPressed() ? 32 : 0);
               boolean fire;
               // A latched press counts as fire once and is then consumed; otherwise fire follows
               // key 15 held down, so a tap between two frames is not lost.
               if (MainCanvas.keyLatch.pressed) {
                  MainCanvas.keyLatch.pressed = false;
                  fire = true;
               } else {
                  fire = canvas.keys[15];
               }
               player[14] = keys | (fire ? 64 : 0);
               // Only one pan direction applies per frame, tested in the order left, right, up,
               // down, at 4 pixels per frame.
               if (cameraDetached) {
                  if ((playerState[14] & 8) != 0) {
                     cameraOffsetX -= 4;
                  } else if ((playerState[14] & 2) != 0) {
                     cameraOffsetX += 4;
                  } else if ((playerState[14] & 1) != 0) {
                     cameraOffsetY -= 4;
                  } else if ((playerState[14] & 4) != 0) {
                     cameraOffsetY += 4;
                  }
               }
               // Camera base puts the player at the view centre, 8 pixels higher than the centre
               // vertically.
               int baseX = playerState[0] - (tilesWide << 2);
               int baseY = playerState[1] - (tilesHigh << 2) - 8;
               int cameraX = baseX + (cameraDetached ? cameraOffsetX : viewOffsetX);
               int cameraY = baseY + (cameraDetached ? cameraOffsetY : viewOffsetY);
               // screen shake for a few frames after a hit
               if (frameCounter < shakeStart + 8) {
                  // nextInt() % 3 lies between -2 and 2, so each axis jitters by at most 2 pixels;
                  // for example with shakeStart 100 the view jitters on frames 100 to 107.
                  cameraX += random.nextInt() % 3;
                  cameraY += random.nextInt() % 3;
               }
               // Coordinates are cast to short, so they must stay within 16 bits.
               renderer.scrollTo((short) cameraX, (short) cameraY);
               // The player moves after the view is set and before entities are processed, so
               // entity contact tests this frame use the player's new position.
               updatePlayer();
               drawBackground();
               entityCount = 0;
               // Visible cells follow from 64-pixel cells; with viewX 130 and tilesWide 30, the
               // width is 240, so columns run from 130 >> 6 = 2 to 369 >> 6 = 5.
               int firstColumn = renderer.viewX >> 6;
               int firstRow = renderer.viewY >> 6;
               int lastColumn = renderer.viewX + ((tilesWide << 3) - 1) >> 6;
               int lastRow = renderer.viewY + ((tilesHigh << 3) - 1) >> 6;
               guardX = 0;
               guardY = 0;
               guardIndex = 0;
               // Starts at the top-left visible cell; the walk moves row by row, left to right.
               int cell = firstColumn + firstRow * gridWidth;
               int row = firstRow;
               while (row <= lastRow) {
                  int column = firstColumn;
                  while (column <= lastColumn) {
                     // each visible grid cell holds a linked list of entity nodes
                     for (int node = cellHead[cell] & 0xffff; node != 65535; node = cellNext[node] & 0xffff) {
                        // The node's entity index is masked to 0–255 because the byte is signed.
                        int index = cellEntity[node] & 0xff;
                        int[] entity;
                        // An entity linked into several visible cells is reached more than once;
                        // the frame stamp in entity[1] makes it update and draw only on the first
                        // visit.
                        if ((entity = entities[index])[1] != frameCounter) {
                           entity[1] = frameCounter;
                           stomped = false;
                           // Runs for every entity before the type switch, on each frame the
                           // entity is visible.
                           prepareObject(entities[index]);
                           switch (entity[0]) {
                              case 0:
                                 {
                                    int[] obj = entities[index];
                                    // Offsets are measured from the player to the entity; dy from
                                    // 0 to 40 means the entity is at most 40 pixels below the
                                    // player's y.
                                    int dx = obj[2] - playerState[0];
                                    int dy = obj[3] - playerState[1];
                                    renderer.queueSprite(obj[2], obj[3] - 12, 6, 0, 0);
                                    switch (obj[5]) {
                                       case 0:
                                          // Inside the 22-pixel range with every required item,
                                          // state 2 is set, and the stage ends on the next frame
                                          // this exit is processed; without the items, a message
                                          // starts instead.
                                          if (playerState[19] == requiredItems && dx > -22 && dx < 22 && dy >= 0
                                                && dy <= 40) {
                                             obj[5] = 2;
                                             obj[4] = 0;
                                             break;
                                          }
                                          if (dx > -22 && dx < 22 && dy >= 0 && dy <= 40) {
                                             obj[5] = 1;
                                             obj[4] = 0;
                                             messageActive = true;
                                             messageIndex = 0;
                                          }
                                          break;
                                       case 2:
                                          levelFinished = true;
                                          resetKeys();
                                          playerState[14] = 0;
                                          break;
                                       default:
                                          break;
                                    }
                                    // The message re-arms only after it closes and the player
                                    // moves more than 35 pixels away, so standing between 22 and
                                    // 35 pixels away doesn't show it again.
                                    if (!messageActive && obj[5] == 1 && (dx < -35 || dx > 35)) {
                                       obj[5] = 0;
                                    }
                                    break;
                                 }
                              case 1:
                                 {
                                    int[] obj = entities[index];
                                    // Type 1 sways along x: obj[6] is the offset, obj[7] the speed
                                    // in 1/256 pixels, and obj[8] the direction.
                                    switch (obj[9]) {
                                       case 0:
                                          {
                                             renderer.queueSprite(obj[2] + obj[6], obj[3] - 23, 108 + obj[4] / 3, 0,
                                                   obj[8] == 0 ? 4 : 0);
                                             // obj[4] cycles from 0 to 11, so obj[4] / 3 picks
                                             // sprites 108 to 111.
                                             if (++obj[4] >= 12) {
                                                obj[4] = 0;
                                             }
                                             // The direction reverses when the offset drops below
                                             // 0 or goes past obj[5], which keeps the sway between
                                             // those bounds.
                                             if (obj[8] == 0) {
                                                if (obj[6] < 0) {
                                                   obj[8] = 1;
                                                   obj[4] = 0;
                                                }
                                             } else if (obj[6] > obj[5]) {
                                                obj[8] = 0;
                                                obj[4] = 0;
                                             }
                                             // Speed is damped to 15/16 and pushed by +40 or -40
                                             // depending on direction; the offset grows by the
                                             // speed rounded to whole pixels, for example speed
                                             // 200 adds (200 + 128) >> 8 = 1.
                                             obj[7] = (obj[7] * 15 >> 4) + obj[8] * 80 - 40;
                                             obj[6] += obj[7] + 128 >> 8;
                                             int dx = obj[2] + obj[6] - playerState[0];
                                             int dy = obj[3] - playerState[1] - 8;
                                             // Touching it from within 16 pixels, with dy from 15
                                             // to 40, moves it to state 1, which finishes the
                                             // stage on its next update.
                                             if (dx > -16 && dx < 16 && dy >= 15 && dy <= 40) {
                                                obj[9] = 1;
                                                obj[4] = 0;
                                             }
                                             // continue skips to the next grid node, since this
                                             // entity's work for the frame is done.
                                             continue;
                                          }
                                       case 1:
                                          renderer.queueSprite(obj[2] + obj[6], obj[3] - 23, 111, 0, 0);
                                          levelFinished = true;
                                          resetKeys();
                                          playerState[14] = 0;
                                          continue;
                                       default:
                                          continue;
                                    }
                                 }
                              case 2:
                                 updateCrawler(entities[index]);
                                 break;
                              case 4:
                                 {
                                    // Type 4 counter: 0 waits; below 16 the entity is active and
                                    // drawn level; from 16 to 25 it sinks 1 pixel per frame and
                                    // its sprite steps every two frames; from 26 to 75 it is
                                    // hidden; past 75 it resets.
                                    if (entity[4] < 16) {
                                       activeEntities[entityCount++] = index;
                                    }
                                    if (entity[4] < 26) {
                                       // For example, counter 20 draws 5 pixels lower with sprite
                                       // 26 + (4 >> 1) = 28.
                                       renderer.queueSprite(entity[2],
                                             entity[3] + 3 + (entity[4] < 16 ? 0 : entity[4] - 16 + 1),
                                             26 + (entity[4] < 16 ? 0 : entity[4] - 16 >> 1), 0, 0);
                                    }
                                    if (!cameraDetached && entity[4] <= 0) {
                                       int dx = entity[2] - playerState[0];
                                       int dy = entity[3] - playerState[1];
                                       // The countdown starts only when a living player stands
                                       // exactly 30 pixels above, within 30 pixels sideways, with
                                       // playerState[3] at 0.
                                       if (playerState[4] > 0 && dx >= -30 && dx <= 30 && dy == 30
                                             && playerState[3] == 0) {
                                          entity[4]++;
                                       }
                                       break;
                                    }
                                    // While the view is detached the counter doesn't advance, so
                                    // the platform stays where it was.
                                    if (!cameraDetached && ++entity[4] > 75) {
                                       entity[4] = 0;
                                    }
                                    break;
                                 }
                              case 5:
                                 {
                                    activeEntities[entityCount++] = index;
                                    entity[4]++;
                                    // Bit 1 of entity[7] marks the player as carried; the player
                                    // is moved by the step that platformDelta gives for the new
                                    // counter value.
                                    if ((entity[7] & 1) != 0) {
                                       playerState[0] += platformDelta(entity[4], entity[5], entity[6]);
                                    }
                                    // The carried bit is cleared every frame, so it must be set
                                    // again on each frame for the carry to continue.
                                    entity[7] = 0;
                                    int offset = platformOffset(entity[4], entity[5], entity[6]);
                                    // The platform is drawn as two copies of sprite 31, the second
                                    // entity[8] - 30 pixels further right with flag 4.
                                    renderer.queueSprite(entity[2] + offset + 16, entity[3], 31, 0, 0);
                                    renderer.queueSprite(entity[2] + offset + (entity[8] - 32) + 18, entity[3], 31, 0, 4);
                                    break;
                                 }
                              case 6:
                                 {
                                    activeEntities[entityCount++] = index;
                                    entity[4]++;
                                    // Same as type 5, but the step from platformDelta is applied
                                    // to the player's y.
                                    if ((entity[7] & 1) != 0) {
                                       playerState[1] += platformDelta(entity[4], entity[5], entity[6]);
                                    }
                                    entity[7] = 0;
                                    int offset = platformOffset(entity[4], entity[5], entity[6]);
                                    renderer.queueSprite(entity[2] + 16, entity[3] + offset, 31, 0, 0);
                                    renderer.queueSprite(entity[2] + (entity[8] - 32) + 18, entity[3] + offset, 31, 0, 4);
                                    break;
                                 }
                              case 7:
                                 // Type 7 is drawn and can be touched only while its value in
                                 // entity[6] differs from the active value in playerState[12];
                                 // touching it makes it the active value.
                                 if (playerState[12] != entity[6]) {
                                    int dx = entity[2] - playerState[0];
                                    int dy = entity[3] - playerState[1];
                                    if (playerState[4] > 0 && dx > -16 && dx < 16 && dy > -24 && dy < 32) {
                                       playerState[12] = entity[6];
                                    }
                                    // Counter cycles from 0 to 11, so the last argument entity[4]
                                    // / 4 runs from 0 to 2.
                                    if (++entity[4] == 12) {
                                       entity[4] = 0;
                                    }
                                    renderer.queueSprite(entity[2], entity[3], 17 + (entity[6] - 1), 0, entity[4] / 4);
                                 }
                                 break;
                              case 8:
                                 {
                                    activeEntities[entityCount++] = index;
                                    // Types 8 and 9 move only while playerState[12] matches
                                    // entity[9]; otherwise the counter holds and the platform
                                    // stops where it is.
                                    if (playerState[12] == entity[9]) {
                                       entity[4]++;
                                       if ((entity[7] & 1) != 0) {
                                          playerState[0] += platformDelta(entity[4], entity[5], entity[6]);
                                       }
                                    }
                                    entity[7] = 0;
                                    int offset = platformOffset(entity[4], entity[5], entity[6]);
                                    // The sprite index is 20 + entity[9] - 1, so each switch value
                                    // has its own platform sprite.
                                    renderer.queueSprite(entity[2] + offset + 16, entity[3], 20 + entity[9] - 1, 0, 0);
                                    renderer.queueSprite(entity[2] + offset + (entity[8] - 32) + 18, entity[3],
                                          20 + entity[9] - 1, 0, 4);
                                    break;
                                 }
                              case 9:
                                 {
                                    activeEntities[entityCount++] = index;
                                    if (playerState[12] == entity[9]) {
                                       entity[4]++;
                                       if ((entity[7] & 1) != 0) {
                                          playerState[1] += platformDelta(entity[4], entity[5], entity[6]);
                                       }
                                    }
                                    entity[7] = 0;
                                    int offset = platformOffset(entity[4], entity[5], entity[6]);
                                    renderer.queueSprite(entity[2] + 16, entity[3] + offset, 20 + entity[9] - 1, 0, 0);
                                    renderer.queueSprite(entity[2] + (entity[8] - 32) + 18, entity[3] + offset,
                                          20 + entity[9] - 1, 0, 4);
                                    break;
                                 }
                              case 10:
                                 activeEntities[entityCount++] = index;
                                 // While its value is active, the first 15 frames alternate
                                 // sprites every two frames, on counters 1, 4, 5, 8, 9, 12 and 13
                                 // showing index +2, and then settle on index -1; while inactive,
                                 // the counter is reset and index +2 is drawn.
                                 if (playerState[12] == entity[9]) {
                                    if (++entity[4] < 16 && (entity[4] >> 1 & 1) == 0) {
                                       renderer.queueSprite(entity[2] + 16, entity[3], 20 + entity[9] + 2, 0, 0);
                                       renderer.queueSprite(entity[2] + (entity[8] - 32) + 18, entity[3], 20 + entity[9] + 2, 0, 4);
                                    } else {
                                       renderer.queueSprite(entity[2] + 16, entity[3], 20 + entity[9] - 1, 0, 0);
                                       renderer.queueSprite(entity[2] + (entity[8] - 32) + 18, entity[3], 20 + entity[9] - 1, 0, 4);
                                    }
                                 } else {
                                    entity[4] = 0;
                                    renderer.queueSprite(entity[2] + 16, entity[3], 20 + entity[9] + 2, 0, 0);
                                    renderer.queueSprite(entity[2] + (entity[8] - 32) + 18, entity[3], 20 + entity[9] + 2, 0, 4);
                                 }
                                 entity[7] = 0;
                                 break;
                              case 11:
                                 {
                                    activeEntities[entityCount++] = index;
                                    if (playerState[12] == entity[9]) {
                                       entity[4]++;
                                       // When carried, the player moves by the difference between
                                       // the circle points at angle a and a - 4, where a =
                                       // (entity[4] + entity[5]) * 4, so each frame adds one step
                                       // of the circle's motion.
                                       if ((entity[6] & 1) != 0) {
                                          int[] carried = playerState;
                                          int oldX = carried[0];
                                          int angleX = entity[4] + entity[5] << 2;
                                          carried[0] = oldX + ((60 * sin(angleX) >> 16) - (60 * sin(angleX - 4) >> 16));
                                          int[] carriedY = playerState;
                                          int oldY = carriedY[1];
                                          int angleY = entity[4] + entity[5] << 2;
                                          carriedY[1] = oldY + ((60 * cos(angleY) >> 16) - (60 * cos(angleY - 4) >> 16));
                                       }
                                    }
                                    entity[6] = 0;
                                    int angle;
                                    // The drawn angle is entity[4] * 4; both sine and cosine
                                    // products are scaled by 60 and shifted right by 16 to give
                                    // the circle offsets.
                                    int sinValue = sin(angle = entity[4] << 2);
                                    int cosValue = cos(angle);
                                    renderer.queueSprite(entity[2] + (sinValue * 60 >> 16), entity[3] + (cosValue * 60 >> 16) - 4,
                                          20 + entity[9] - 1, 0, 0);
                                    renderer.queueSprite(entity[2] + (sinValue * 60 >> 16) + (entity[8] - 32),
                                          entity[3] + (cosValue * 60 >> 16) - 4, 20 + entity[9] - 1, 0, 4);
                                    break;
                                 }
                              case 12:
                                 {
                                    int[] obj = entities[index];
                                    // Bit 1 of obj[5] sets the facing: the muzzle offset is the
                                    // width of sprite 67 minus 4, negated when the bit is clear,
                                    // and flag 4 is used in that case.
                                    int muzzle = (obj[5] & 1) == 0 ? -(renderer.spriteHeaders[67][0] - 4)
                                          : renderer.spriteHeaders[67][0] - 4;
                                    if (obj[6] != 3) {
                                       int dx = obj[2] - playerState[0];
                                       int dy = obj[3] - playerState[1];
                                       if (playerState[4] > 0 && dx > -16 && dx < 16 && dy > 0 && dy < 40) {
                                          // A hit with dy over 28 while playerState[3] is positive
                                          // counts as a stomp; any other contact inside the box
                                          // hurts the player.
                                          if (dy > 28 && playerState[3] > 0) {
                                             stomped = true;
                                             playerState[18]++;
                                             playerState[11] |= 0x20;
                                          } else {
                                             hurtPlayer(frameCounter, dx < 0);
                                          }
                                       }
                                       if (stomped) {
                                          // State 3 stops contact and firing, but the body sprite
                                          // below is still queued every frame.
                                          obj[6] = 3;
                                          spawnParticle(8, 0, obj[2] << 8, obj[3] << 8, 0, -640);
                                          spawnParticle(22, 0, obj[2], obj[3], 0, 20);
                                       }
                                       // Fires every 64 frames: three shots with positions and
                                       // speeds in 1/256 pixels, whose horizontal speeds of 500,
                                       // 550 and 600 are negative when the facing bit is clear.
                                       if (++obj[4] == 64) {
                                          obj[4] = 0;
                                          if ((obj[5] & 1) == 0) {
                                             int shotX = obj[2] + muzzle + (obj[5] & 1) * 12 - 26;
                                             int shotY = obj[3] - 9;
                                             spawnProjectile(6, 0, shotX << 8, shotY + 2 << 8, (obj[5] & 1) * 1000 - 500, -500);
                                             spawnProjectile(6, 0, shotX + 2 << 8, shotY - 2 << 8, (obj[5] & 1) * 1100 - 550, -550);
                                             spawnProjectile(6, 0, shotX - 4 << 8, shotY + 4 << 8, (obj[5] & 1) * 1200 - 600, -600);
                                             spawnEffect(2, 0, shotX, shotY << 8);
                                          } else if ((obj[5] & 1) == 1) {
                                             int shotX = obj[2] + muzzle + (obj[5] & 1) * 12 + 17;
                                             int shotY = obj[3] - 9;
                                             spawnProjectile(6, 0, shotX - 2 << 8, shotY + 2 << 8, (obj[5] & 1) * 1000 - 500, -500);
                                             spawnProjectile(6, 0, shotX - 4 << 8, shotY - 2 << 8, (obj[5] & 1) * 1100 - 550, -550);
                                             spawnProjectile(6, 0, shotX - 6 << 8, shotY + 4 << 8, (obj[5] & 1) * 1200 - 600, -600);
                                             spawnEffect(2, 0, shotX, shotY << 8);
                                          }
                                       }
                                       // The counter drives the drawing: from 50 the head sprite
                                       // changes, and from 60 the body uses sprite 68 instead of
                                       // 67.
                                       if (obj[4] >= 50) {
                                          renderer.queueSprite(obj[2] + 8, obj[3] - 3, 89 + (obj[4] < 60 ? 0 : 1), 0,
                                                (obj[5] & 1) == 0 ? 4 : 0);
                                       } else {
                                          renderer.queueSprite(obj[2], obj[3] - 7, 80, 0, (obj[5] & 1) == 0 ? 4 : 0);
                                       }
                                    }
                                    renderer.queueSprite(obj[2] + muzzle, obj[3], 67 + (obj[4] >= 60 ? 1 : 0), 0,
                                          (obj[5] & 1) == 0 ? 4 : 0);
                                    break;
                                 }
                              case 13:
                                 updateHopper(entities[index]);
                                 break;
                              case 17:
                                 updateSpring(entities[index]);
                                 break;
                              case 20:
                              case 21:
                                 {
                                    int[] obj = entities[index];
                                    // Types 20 and 21 share state in obj[9]: 0 moves, 1 plays a
                                    // 6-frame defeat animation, and any other value is skipped, so
                                    // a defeated one stays inert.
                                    switch (obj[9]) {
                                       case 0:
                                          {
                                             // Type 20 moves along y and draws a mode-1 primitive
                                             // from 8 pixels above its base to its current
                                             // position, after a mode-0 call whose values depend
                                             // on saveVersion; type 21 moves along x.
                                             if (obj[0] == 20) {
                                                if (saveVersion < 6) {
                                                   renderer.drawPrimitive(255, 0, 0, 0, 0);
                                                } else {
                                                   renderer.drawPrimitive(255, 166, 162, 162, 0);
                                                }
                                                renderer.drawPrimitive(obj[2], obj[3] - 8, obj[2], obj[3] + obj[6], 1);
                                                renderer.queueSprite(obj[2], obj[3] + obj[6], 32 + (frameCounter >> 2 & 1), 0, 0);
                                             } else if (obj[0] == 21) {
                                                renderer.queueSprite(obj[2] + obj[6], obj[3] - 4, 36 + (frameCounter >> 2) % 3, 0,
                                                      obj[8] == 0 ? 4 : 0);
                                             }
                                             if (++obj[4] >= 12) {
                                                obj[4] = 0;
                                             }
                                             // The offset moves 1 pixel per frame between 0 and
                                             // obj[5], reversing at each end.
                                             if (obj[8] == 0) {
                                                obj[6]--;
                                                if (obj[6] < 0) {
                                                   obj[8] = 1;
                                                }
                                             } else {
                                                obj[6]++;
                                                if (obj[6] > obj[5]) {
                                                   obj[8] = 0;
                                                }
                                             }
                                             int dx;
                                             int dy;
                                             if (obj[0] == 21) {
                                                dx = obj[2] + obj[6] - playerState[0];
                                                dy = obj[3] - playerState[1];
                                             } else {
                                                dx = obj[2] - playerState[0];
                                                dy = obj[3] + obj[6] - playerState[1];
                                                // While moving back with a living player within 32
                                                // pixels sideways, type 20 gains 4 extra pixels a
                                                // frame, so 5 in all.
                                                if (playerState[4] > 0 && dx > -32 && dx < 32 && obj[8] == 1) {
                                                   obj[6] += 4;
                                                }
                                             }
                                             // Stomps here need dy over 24, below the 28 used by
                                             // types 12 and 24.
                                             if (playerState[4] > 0 && dx > -16 && dx < 16 && dy > 5 && dy < 30) {
                                                if (dy > 24 && playerState[3] > 0) {
                                                   stomped = true;
                                                   playerState[11] |= 0x20;
                                                   playerState[18]++;
                                                } else {
                                                   hurtPlayer(frameCounter, dx < 0);
                                                }
                                             }
                                             // A stomp starts the defeat animation at the entity's
                                             // current point, and the particle is spawned there.
                                             if (stomped) {
                                                obj[4] = 0;
                                                obj[9] = 1;
                                                if (obj[0] == 20) {
                                                   spawnParticle(22, 0, obj[2], obj[3] + obj[6], 0, 20);
                                                   continue;
                                                }
                                                spawnParticle(22, 0, obj[2] + obj[6], obj[3], 0, 20);
                                             }
                                             continue;
                                          }
                                       case 1:
                                          if (obj[0] == 20) {
                                             renderer.queueSprite(obj[2], obj[3] + obj[6], 34 + obj[4] / 3, 0, 0);
                                          } else if (obj[0] == 21) {
                                             renderer.queueSprite(obj[2] + obj[6], obj[3], 39 + obj[4] / 3, 0, 0);
                                          }
                                          // After 6 frames, sprites 34–35 or 39–40, the entity
                                          // moves to state 2 and is no longer drawn.
                                          if (++obj[4] >= 6) {
                                             obj[4] = 0;
                                             obj[9] = 2;
                                          }
                                          continue;
                                       default:
                                          continue;
                                    }
                                 }
                              case 24:
                                 {
                                    int[] obj = entities[index];
                                    // Type 24 states: 0 patrols, 1 and 2 are timed reactions, and
                                    // 3 is defeated and skipped.
                                    if (obj[9] != 3) {
                                       if (playerState[4] > 0) {
                                          int dx = obj[2] + obj[6] - playerState[0];
                                          int dy = obj[3] - playerState[1];
                                          if (dx > -16 && dx < 16 && dy > 0 && dy < 40) {
                                             if (dy > 28 && playerState[3] > 0) {
                                                stomped = true;
                                                playerState[18]++;
                                                playerState[11] |= 0x20;
                                             } else if (obj[9] != 2) {
                                                hurtPlayer(frameCounter, dx < 0);
                                             }
                                          }
                                       }
                                       if (stomped) {
                                          // With obj[10] at 0 a stomp defeats it; otherwise the
                                          // stomp only starts the state 2 recoil.
                                          if (obj[10] == 0) {
                                             obj[9] = 3;
                                             spawnParticle(8, 0, obj[2] + obj[6] << 8, obj[3] << 8, 0, -640);
                                             spawnParticle(22, 0, obj[2] + obj[6], obj[3], 0, 20);
                                          } else {
                                             obj[4] = 0;
                                             obj[9] = 2;
                                          }
                                       }
                                       switch (obj[9]) {
                                          case 0:
                                             {
                                                // the constants pack 2-bit animation offsets per frame
                                                int shift = obj[4] << 1;
                                                renderer.queueSprite(obj[2] + obj[6], obj[3] - 7,
                                                      80 + (267031808 >> shift & 3), 0,
                                                      obj[8] == 0 ? 4 : 0);
                                                if (obj[10] != 0) {
                                                   // The second sprite's x offset is signed by
                                                   // direction, since (obj[8] << 1) - 1 gives -1 or +1.
                                                   renderer.queueSprite(obj[2] + obj[6]
                                                         + ((obj[8] << 1) - 1) * (1392810 >> shift & 3),
                                                         obj[3] + (88085760 >> shift & 3) - 7, 86, 0,
                                                         obj[8] == 0 ? 4 : 0);
                                                }
                                                if (obj[8] == 0) {
                                                   if (obj[6] < 0) {
                                                      obj[8] = 1;
                                                   }
                                                } else if (obj[6] > obj[5]) {
                                                   obj[8] = 0;
                                                }
                                                // Speed is halved and pushed by +412 or -412 each
                                                // frame, in 1/256 pixels, with rounding to whole
                                                // pixels as in type 1.
                                                obj[7] = (obj[7] >> 1) + obj[8] * 824 - 412;
                                                obj[6] += obj[7] + 128 >> 8;
                                                if (++obj[4] >= 14) {
                                                   obj[4] = 0;
                                                }
                                                // Only a patrolling entity is recorded, so a type 25
                                                // later in this walk can react only to it.
                                                guardX = obj[2] + obj[6];
                                                guardY = obj[3];
                                                guardIndex = index;
                                                break;
                                             }
                                          case 1:
                                             if (obj[4] < 6) {
                                                renderer.queueSprite(obj[2] + obj[6], obj[3] - 7, 86 + obj[4] / 3, 0, 0);
                                             } else if (obj[4] > 12) {
                                                renderer.queueSprite(obj[2] + obj[6], obj[3] - 7, 86 + (18 - obj[4]) / 3, 0, 0);
                                             } else {
                                                renderer.queueSprite(obj[2] + obj[6], obj[3] - 7, 88, 0, 0);
                                             }
                                             // State 1 lasts until the counter reaches 19, rising
                                             // through sprites 86 to 88 and back, then returns to
                                             // patrol with the counter at 4.
                                             if (++obj[4] >= 19) {
                                                obj[4] = 4;
                                                obj[9] = 0;
                                             }
                                             break;
                                          case 2:
                                             renderer.queueSprite(obj[2] + obj[6], obj[3] - 7, 86, 0, obj[8] == 0 ? 4 : 0);
                                             if (++obj[4] >= 8) {
                                                // At the end of the recoil, a larger push of 1012 is
                                                // added to the speed before patrol resumes.
                                                obj[7] = (obj[7] >> 1) + obj[8] * 2024 - 1012;
                                                obj[6] += obj[7] + 128 >> 8;
                                                obj[4] = 4;
                                                obj[9] = 0;
                                             }
                                             break;
                                          default:
                                             break;
                                       }
                                    }
                                    break;
                                 }
                              case 25:
                                 {
                                    int[] obj = entities[index];
                                    // Active while obj[5] is 0; once it fires, nothing more is
                                    // drawn or updated.
                                    if (obj[5] == 0) {
                                       if (playerState[4] > 0) {
                                          int guardDx = obj[2] - guardX;
                                          int guardDy = obj[3] - guardY;
                                          int dx = obj[2] + obj[6] - playerState[0];
                                          int dy = obj[3] - playerState[1];
                                          // It needs a patrolling type 24 recorded this frame
                                          // sitting 1 to 23 pixels above it and within 3 pixels
                                          // sideways; with no such entity, guardX and guardY stay
                                          // 0.
                                          if (guardDy > 0 && guardDy < 24 && guardDx > -4 && guardDx < 4 && dy > -202
                                                && dy < 48) {
                                             if (dx > -26 && dx < 26) {
                                                // Within 26 pixels it fires a type 5 shot at speed
                                                // 200 toward the player's side, then puts that guard
                                                // into state 1.
                                                spawnProjectile(5, 0, obj[2] << 8, obj[3] + 16 << 8,
                                                      dx < 0 ? 200 : -200, 0);
                                                obj[5] = 1;
                                                entities[guardIndex][4] = 0;
                                                entities[guardIndex][9] = 1;
                                             } else if (dx > -64 && dx < 64) {
                                                entities[guardIndex][4] = 0;
                                                entities[guardIndex][9] = 2;
                                                // Within 64 pixels, the guard is set to state 2 and
                                                // obj[6] flips between 0 and 1, so the drawn sprite
                                                // shifts by a pixel each frame.
                                                obj[6] = Math.abs(obj[6] - 1);
                                             }
                                          } else {
                                             obj[6] = 0;
                                          }
                                       }
                                       renderer.queueSprite(obj[2] + obj[6], obj[3] - 3, 77, 0, 0);
                                       renderer.queueSprite(obj[2] + obj[6], obj[3] - 4, 78, 0, 0);
                                    }
                                    break;
                                 }
                              case 26:
                                 {
                                    int[] obj = entities[index];
                                    switch (obj[5]) {
                                       case 0:
                                          // State 0 lasts 95 frames; after the first 6, phase =
                                          // (obj[4] - 6) % 40 / 2 repeats 0 to 19 every 40 frames.
                                          if (++obj[4] < 96) {
                                             int phase = (obj[4] - 6) % 40 / 2;
                                             int drawX = obj[2];
                                             int drawY = obj[3];
                                             int flags = 0;
                                             int frame;
                                             if (obj[4] < 6) {
                                                frame = obj[4] / 3;
                                             } else if (phase != 0 && phase != 19) {
                                                if (phase != 9 && phase != 10) {
                                                   // Phases 1 to 18, except 9 and 10, move the sprite
                                                   // along a path; for example phase 12 draws 2 pixels
                                                   // left and 2 up with flag 4.
                                                   if (phase < 5) {
                                                      drawX += phase;
                                                      drawY -= phase;
                                                      frame = 3;
                                                   } else if (phase < 9) {
                                                      drawX += phase;
                                                      drawY -= 10 - phase;
                                                      frame = 3;
                                                      flags = 4;
                                                   } else if (phase < 15) {
                                                      drawX += 10 - phase;
                                                      drawY -= phase - 10;
                                                      frame = 3;
                                                      flags = 4;
                                                   } else {
                                                      drawX += 10 - phase;
                                                      drawY -= 10 - phase;
                                                      frame = 3;
                                                   }
                                                } else {
                                                   frame = 2;
                                                   flags = 4;
                                                }
                                             } else {
                                                frame = 2;
                                             }
                                             renderer.queueSprite(drawX, drawY, frame + 91, 0, flags);
                                             int dx = obj[2] - playerState[0];
                                             int dy = obj[3] - playerState[1];
                                             if (playerState[4] > 0 && dx > -25 && dx < 25 && dy >= -24
                                                   && dy < 48) {
                                                // Its stomp test uses playerState[3] > -24 and
                                                // leaves the stomp count in [18] unchanged.
                                                if (dy > 28 && playerState[3] > -24) {
                                                   stomped = true;
                                                   playerState[11] |= 0x20;
                                                } else {
                                                   hurtPlayer(frameCounter, dx < 0);
                                                }
                                             }
                                             if (stomped) {
                                                obj[4] = 0;
                                                obj[5] = 1;
                                             }
                                             continue;
                                          }
                                          obj[4] = 0;
                                          obj[5] = 1;
                                          continue;
                                       case 1:
                                       case 2:
                                          // The test uses the old counter, so for the first 8
                                          // frames (obj[4] - 1) >> 1 picks sprites 95 to 98; the
                                          // entity then stays hidden until the counter passes 70
                                          // and state 0 restarts.
                                          if (obj[4]++ < 8) {
                                             renderer.queueSprite(obj[2], obj[3], 95 + (obj[4] - 1 >> 1), 0, 0);
                                          }
                                          if (obj[4] > 70) {
                                             obj[4] = 0;
                                             obj[5] = 0;
                                          }
                                          continue;
                                       default:
                                          continue;
                                    }
                                 }
                              case 28:
                                 {
                                    int[] obj = entities[index];
                                    renderer.queueSprite(obj[2], obj[3] + 1 - (renderer.spriteHeaders[99][1] >> 1), 99, 0, 0);
                                    renderer.queueSprite(obj[2], obj[3] + 1, 100, 0, 0);
                                    // Resetting 100 to 3, then adding 1, restarts the cycle at 4,
                                    // so one cycle lasts 96 frames.
                                    if (obj[4] == 100) {
                                       obj[4] = 3;
                                    }
                                    // During the first part of the cycle, with the player alive,
                                    // it shows sprite 104 at counter 12 and at 13 throws a type 7
                                    // shot with speeds of 800 toward its facing and -800
                                    // vertically.
                                    if (++obj[4] < 24 && playerState[4] != 0) {
                                       if (obj[4] == 12) {
                                          renderer.queueSprite(obj[2] + (obj[5] == 0 ? -19 : 19), obj[3] - 16, 104, 0,
                                                obj[5] == 1 ? 0 : 4);
                                       } else if (obj[4] == 13) {
                                          spawnProjectile(7, obj[5], obj[2] + (obj[5] == 0 ? -28 : 28) << 8,
                                                obj[3] - 10 << 8, obj[5] == 1 ? 800 : -800, -800);
                                       }
                                       // The sprite index runs 101 + |3 - (obj[4] >> 2)|, rising
                                       // and falling over the counter.
                                       renderer.queueSprite(obj[2] + (obj[5] == 0 ? -2 : 2), obj[3] + 1 - 8,
                                             101 + Math.abs(3 - (obj[4] >> 2)), 0, obj[5] == 0 ? 0 : 4);
                                       break;
                                    }
                                    // Outside that part of the cycle, touching it sets [4] to 0 at
                                    // once; [9] set 26 frames back brings the game-over check
                                    // forward, to 22 frames later instead of 48.
                                    if (playerState[4] != 0) {
                                       int dx = obj[2] - playerState[0];
                                       int dy = obj[3] - playerState[1];
                                       if (dx > -16 && dx < 16 && dy > 0 && dy < 40) {
                                          playerState[4] = 0;
                                          playerState[9] = frameCounter - 26;
                                          spawnParticle(9, 0, obj[2] << 8, obj[3] - 19 << 8, 0, 0);
                                       }
                                    }
                                    break;
                                 }
                              case 29:
                                 updateBoss(entities[index]);
                                 break;
                              case 30:
                                 updateTurret(entities[index]);
                                 break;
                              case 31:
                                 updateBonus(entities[index]);
                                 break;
                              case 32:
                                 {
                                    int[] obj = entities[index];
                                    // Counter 0 to 16 through ((obj[4] >> 1) & 7) gives sprites 69
                                    // to 76, and counter 16 wraps back to 69.
                                    renderer.queueSprite(obj[2], obj[3], 69 + (obj[4] >> 1 & 7), 0, 0);
                                    if (++obj[4] > 16) {
                                       obj[4] = 0;
                                    }
                                    break;
                                 }
                              case 33:
                                 updateDoor(entities[index]);
                                 break;
                              case 34:
                                 updateSwitch(entities[index]);
                                 break;
                              case 35:
                                 {
                                    int[] obj = entities[index];
                                    int dx = obj[2] - playerState[0];
                                    int dy = obj[3] - playerState[1];
                                    // Until touched, it draws its primitives on 10 of every 15
                                    // frames, which makes it blink; touching it sets obj[7], and
                                    // after that nothing is drawn.
                                    if (obj[7] == 0) {
                                       if (++obj[4] >= 15) {
                                          obj[4] = 0;
                                       }
                                       if (playerState[4] > 0 && dx > -16 && dx < 16 && dy > -8 && dy < 32) {
                                          obj[7] = 1;
                                       }
                                       if (obj[4] < 10) {
                                          renderer.drawPrimitive(255, 255, 0, 0, 0);
                                          renderer.drawPrimitive((short) obj[2], (short) obj[3], 30, 30, 2);
                                          renderer.drawPrimitive((short) (obj[5] - 57), (short) obj[6] - 175, 50, 14, 4);
                                       }
                                    }
                                    break;
                                 }
                              case 36:
                                 {
                                    int[] obj = entities[index];
                                    int dx = obj[2] - playerState[0];
                                    int dy = obj[3] - playerState[1];
                                    // Fires once, since obj[7] is incremented; it starts the
                                    // message at index 0 and clears keys so held input doesn't
                                    // carry into it.
                                    if (obj[7] == 0 && playerState[4] > 0 && dx > -20 && dx < 20 && dy > -60
                                          && dy < 60) {
                                       hintIndex = 8;
                                       obj[7]++;
                                       messageActive = true;
                                       messageIndex = 0;
                                       resetKeys();
                                    }
                                    break;
                                 }
                              default:
                                 break;
                           }
                        }
                     }
                     column++;
                     cell++;
                  }
                  row++;
                  // Jumps from the cell past this row's last visible column to the first visible
                  // column of the next row; with gridWidth 20 and columns 2 to 5, the walk
                  // advances 4 and then 16.
                  cell += gridWidth - (lastColumn - firstColumn + 1);
               }
               // Runs after the grid walk, so shots spawned by entities this frame are moved and
               // drawn in the same frame.
               updateProjectiles();
               updateParticles();
               if (cameraDetached) {
                  renderer.queueSprite(renderer.viewX, renderer.viewY, 1, 0, 0);
                  renderer.queueSprite(renderer.viewX + renderer.spriteHeaders[1][0], renderer.viewY, 1, 0, 0);
                  renderer.queueSprite(renderer.viewX + renderer.spriteHeaders[1][0],
                        renderer.viewY + (tilesWide << 3) + renderer.spriteHeaders[1][1] + 17, 1, 0, 2);
                  renderer.queueSprite(renderer.viewX + (renderer.spriteHeaders[1][0] << 1),
                        renderer.viewY + (tilesWide << 3) + renderer.spriteHeaders[1][1] + 17, 1, 0, 2);
               } else {
                  drawPlayer();
               }
               if (messageActive) {
                  drawMessage();
               }
               if (overlayActive) {
                  drawOverlay();
               }
               // Game over comes 48 frames after the death frame stored in [9]; messageIndex
               // becomes |(nextInt() % 3) << 1|, which is 0, 2 or 4.
               if (playerState[4] == 0 && frameCounter > playerState[9] + 48 && !levelFinished) {
                  stopMusic();
                  resetKeys();
                  gameState = 6;
                  setStage(3);
                  messageIndex = Math.abs(random.nextInt() % 3 << 1);
                  return;
               }
               // flag 0x80 in the player flags asks to leave to the menu
               int exitRequested = (playerState[11] & 0x80) != 0 ? 1 : 0;
               // The stage title is shown for the first 64 frames of a stage.
               if (frameCounter < 64 && exitRequested == 0) {
                  drawText(labels[3][saveVersion], tilesWide << 2, tilesHigh - 1 << 2, 0, 17, 1);
               }
               if (noticeTimer >= 1) {
                  if (saveVersion < 6) {
                     drawText("" + labels[7][25], tilesWide << 2, 65, 0, 17, 0);
                  } else {
                     drawText("" + labels[7][25], tilesWide << 2, 65, 1, 17, 0);
                  }
                  noticeTimer++;
               }
               if (noticeTimer > 20) {
                  noticeTimer = 0;
               }
               // serviceRepaints makes the painting finish before the frame time is checked.
               canvas.repaint();
               canvas.serviceRepaints();
               if (exitRequested == 0) {
                  // Busy-waits with yield until 55 ms have passed since frameStart; a slower frame
                  // isn't made up, so play slows down.
                  while (System.currentTimeMillis() - frameStart < 55L) {
                     Thread.yield();
                  }
                  continue;
               }
               // Leaving to the menu releases renderer banks 5 and 2 and marks state to be kept,
               // so the next runGame call resumes this stage without loading.
               renderer.release(5);
               renderer.release(2);
               gameState = 1;
               setStage(0);
               keepPlayerState = 1;
               playerState[11] &= ~0x80;
               resetKeys();
               resumePending = 1;
               return;
            } catch (Exception ex) {}
         }
         // Saved after every finished stage so the next fresh load puts it back into
         // playerState[8].
         persistentStat = playerState[8];
         if (levelFinished) {
            stopMusic();
            resetKeys();
            // Stages below 7 show a result, save progress and run an interlude before the index
            // advances.
            if (saveVersion < 7) {
               gameState = 18;
               setStage(4);
               stageCleared = 1;
               showLevelResult();
               saveProgress();
               gameState = 17;
               runInterlude();
            }
            // Advances the index with two jumps: 1 goes to 5 and 5 goes to 7, so from stage 0 the
            // order is 0, 1, 5, 7, and then 8 ends the game.
            switch (++saveVersion) {
               case 2:
                  saveVersion = 5;
                  break;
               case 6:
                  saveVersion = 7;
                  break;
               default:
                  break;
            }
         }
         // Index 8 ends the game: rendering stops and the ending is shown instead of another
         // stage.
         if (saveVersion == 8) {
            canvas.running = false;
            showEnding();
            return;
         }
         if (saveVersion > highestStage) {
            highestStage = saveVersion;
            saveHighestStage();
         }
         // Reset so the next stage shows its title for 64 frames and starts with no shake.
         frameCounter = 0;
      }
   }
}
