/*
 * Loads the game's palette, sprite, map, sine and string resources and answers the terrain and
 * platform collision queries of a tile-based platform game. It also keeps two fixed 16-slot record
 * pools and a four-entry list of sprite calls that flushPendingCalls hands to the TileMap
 * renderer. Pixel positions go through getTileAt to a map cell, then getCollisionAt maps the cell
 * through levelBytes to one column of collisionPatterns, and probeCollision tests moving entities
 * before falling back to that terrain. Almost all state is static, so building a second instance
 * replaces the shared canvas and renderer. loadAssets must run before sinFixed or cosFixed, since
 * it fills sineTable.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class NameEntryScreen {
    /**
     * When true, updatePlayerState does nothing and probeCollision in mode 0 always reports 0.
     */
    private static boolean cameraDetached;
    private static int cameraX;
    private static int cameraY;
    private static int tilesWide;
    private static int tilesHigh;
    private static boolean busy = false;
    private static int tileSize = 32;
    private int framePtr = 0;
    private static int[][] entities;
    /**
     * Ring of free slot indices into entities; the allocate and free counters below are masked
     * with 0xF to index it.
     */
    private static byte[] eventFreeList;
    /**
     * eventHead counts allocations and eventTail counts frees, both growing without bound; their
     * difference is the number of entity records in use.
     */
    private static int eventHead;
    private static int eventTail;
    /**
     * Second 16-record pool, run exactly like entities, with levelBytes2 as its free list and
     * loadedAreaId and lastTick as its allocate and free counters.
     */
    private static int[][] actors;
    private static byte[] levelBytes2;
    private static int loadedAreaId;
    private static int lastTick;
    private static int lastAreaId;
    /**
     * Up to four pending sprite calls of kind, x, y and w; lastAreaId holds how many are filled.
     */
    private static int[][] entityLinks;
    private static int shakeTimer;
    private static int animAngle;
    private static short[] cellHead;
    private static short[] cellNext;
    private static byte[] byteBuffer;
    private static int[][] entityTable;
    /**
     * Index 11 holds bit flags: 1 widens platform reach in probeCollision, 8 makes
     * updatePlayerState return at once, 16 is cleared there, and 512 is set on a type 27 contact.
     */
    private static int[] playerState;
    /**
     * Row stride of TileMap.tileCells, always a power of two read by loadMapData; mapHeight is the
     * row count.
     */
    private static int mapWidth;
    private static int mapHeight;
    private static int entityCount;
    private static int[] activeEntities;
    private static short[] sineTable;
    /**
     * Maps a tile id, using its low 15 bits, to a row of collisionPatterns.
     */
    private static byte[] levelBytes;
    private static final int[][] collisionPatterns;
    private static TileMap renderer;
    private static GameCanvas canvas;
    private String debugLog = "";
    public static int loadProgress;
    private static int lastFrameTime;
    private static int score = 0;
    private static int highScore = 0;
    public static int exitCode = 0;
    private static String[][] labels;
    private static int musicMode;
    private static int highestStage;
    private static int lives;
    private static int continueFlag;
    private static Random random;
    private static Random mainRandom;
    /**
     * Chooses the map column count in loadMapData and the flag that flushPendingCalls passes to
     * queueSprite; the constructor resets it to 0 when saved data cannot be read.
     */
    private static int saveVersion;
    private static int facing;
    private static int followX;
    private static int blink;
    private static int hudScore;
    private static int hudLives;
    private static int collectedA;
    private static int collectedB;
    private int spriteX = 0;
    private int bonusTimerA = 0;
    private int bonusTimerB = 0;
    private int introTimer = 0;
    private int animFrame2 = 0;
    private int animTimer = 0;
    String label = "";
    char fillChar = ' ';
    long startTime;
    int bestDistance = 999;
    byte mode2 = 0;
    private boolean active;
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public int energy = 99;
    public int frameCounter = 0;
    private int entityCount2 = 0;
    private static int menuSelection = 0;
    private boolean collided;
    private int respawnTimer = 0;
    private int horizon = -16;
    private int jumpCount = 0;
    private int gravity = 0;
    private boolean hasJumped;
    private boolean isGrounded = false;
    private boolean hasKey = false;
    private int attackCooldown = 0;
    private int fireCooldown = 0;
    private int popupTimer = 0;
    private int maxJump = 8;
    private int bossIndex = 0;
    private int bossPhase = 0;
    private static int menuItemCount = 0;
    private int lastHitTime = 0;
    private int enemyCount = 0;
    private int exitRequested = 0;
    private int cueId = 0;
    private int bossX;
    private int bossY;
    private int hitboxX;
    private int hitboxY;
    private int hitboxW;
    private int hitboxH;
    private int animFrame;
    private int idleFrames;
    private int scrollOffset;
    private int blinkTimer;
    private int menuTimer;
    private boolean hasShield;
    private boolean caretVisible;
    private int countdown = 300;
    private static byte mode;
    private static String[] highScoreNames = { "XXX", "XXX", "XXX", "XXX" };
    private static short[] highScores = { 0, 0, 0, 0 };
    private static String lastLoadedName = "";
    private static String bottomText = "";
    private int nameCursor;
    private Player musicPlayer;

    static {
        // Per-tile height profiles, one value per pixel column
        collisionPatterns = new int[][]
                {
                        { 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80 },
                        { 0x08, 0x08, 0x08, 0x08, 0x08, 0x08, 0x08, 0x08 },
                        { 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01 },
                        { 0x01, 0x12, 0x23, 0x34, 0x45, 0x56, 0x67, 0x78 },
                        { 0x78, 0x67, 0x56, 0x45, 0x34, 0x23, 0x12, 0x01 },
                        { 0x23, 0x12, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01 },
                        { 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x12, 0x23 },
                        { 0x01, 0x01, 0x01, 0x12, 0x23, 0x34, 0x45, 0x67 },
                        { 0x78, 0x68, 0x58, 0x48, 0x38, 0x28, 0x18, 0x08 },
                        { 0x78, 0x78, 0x68, 0x68, 0x58, 0x58, 0x48, 0x48 },
                        { 0x38, 0x38, 0x28, 0x28, 0x18, 0x18, 0x08, 0x08 },
                        { 0x08, 0x18, 0x28, 0x38, 0x48, 0x58, 0x68, 0x78 },
                        { 0x08, 0x08, 0x18, 0x18, 0x28, 0x28, 0x38, 0x38 },
                        { 0x48, 0x48, 0x58, 0x58, 0x68, 0x68, 0x78, 0x78 },
                        { 0x08, 0x18, 0x18, 0x28, 0x28, 0x38, 0x38, 0x48 },
                        { 0x48, 0x58, 0x58, 0x68, 0x68, 0x78, 0x78, 0x80 },
                        { 0x33, 0x33, 0x33, 0x33, 0x33, 0x33, 0x33, 0x33 },
                        { 0x12, 0x12, 0x23, 0x23, 0x34, 0x34, 0x45, 0x45 },
                        { 0x56, 0x56, 0x67, 0x67, 0x78, 0x78, 0x80, 0x80 },
                        { 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x01, 0x01 }
                };
    }

    /**
     * Each array is nulled before it is reallocated so the old one is unreachable when gc runs.
     * Slots 0 to 15 each enter the free list once, and head equal to tail means all 16 are free.
     */
    private static void initEventQueue() {
        entities = null;
        entities = new int[16][7];
        eventFreeList = null;
        eventFreeList = new byte[16];
        System.gc();
        eventHead = 0;
        eventTail = 0;
        for (int i = 0; i < 16; i++)
            eventFreeList[i] = (byte) i;
    }

    /**
     * Takes the next free slot from the ring and fills all seven fields, always zeroing field 6.
     * With 16 records live the test fails (for example head 16, tail 0), and the event is dropped
     * without notice. The caller gets no slot number back.
     */
    private static void pushEvent(int kind, int x, int y, int w, int h, int value) {
        int zero = 0;
        int valueCopy = value;
        if (eventHead < eventTail + 16) {
            int[] entry;
            (entry = entities[eventFreeList[eventHead++ & 0xF]])[0] = kind;
            entry[1] = x;
            entry[2] = y;
            entry[3] = w;
            entry[4] = h;
            entry[5] = valueCopy;
            entry[6] = zero;
        }
    }

    /**
     * Kind 0 marks the record as unused before its index goes back on the ring. Freeing the same
     * slot twice lists it twice, so two later pushes would share one record.
     */
    private static void freeEventSlot(int slot) {
        entities[slot][0] = 0;
        eventFreeList[eventTail++ & 0xF] = (byte) slot;
    }

    /**
     * Same scheme as initEventQueue, with 16 free indices in levelBytes2 and both counters at
     * zero.
     */
    private static void initTimerQueue() {
        actors = null;
        actors = new int[16][6];
        levelBytes2 = null;
        System.gc();
        levelBytes2 = new byte[16];
        loadedAreaId = 0;
        lastTick = 0;
        for (int i = 0; i < 16; i++)
            levelBytes2[i] = (byte) i;
    }

    /**
     * Same capacity rule as pushEvent: once 16 records are live, further entries are silently
     * dropped.
     */
    private static void addTimerEntry(int kind, int x, int y, int w, int h, int value) {
        if (loadedAreaId < lastTick + 16) {
            int[] entry;
            (entry = actors[levelBytes2[loadedAreaId++ & 0xF]])[0] = kind;
            entry[1] = x;
            entry[2] = y;
            entry[3] = w;
            entry[4] = h;
            entry[5] = value;
        }
    }

    /**
     * Shorthand for a record whose h and value fields are zero.
     */
    private static void scheduleTimer(int kind, int x, int y, int w) {
        addTimerEntry(kind, x, y, w, 0, 0);
    }

    private static void freeTimerSlot(int slot) {
        actors[slot][0] = 0;
        levelBytes2[lastTick++ & 0xF] = (byte) slot;
    }

    /**
     * A fifth call before flushPendingCalls is ignored, because entityLinks has only four rows.
     */
    private static void addPendingCall(int kind, int x, int y, int w) {
        if (lastAreaId < 4) {
            int[] entry;
            (entry = entityLinks[lastAreaId++])[0] = kind;
            entry[1] = x;
            entry[3] = w;
            entry[2] = y;
        }
    }

    /**
     * Sends every pending call to the renderer in insertion order and then empties the list. The
     * extra flag is 1 when saveVersion is 6 or more, else 0.
     */
    private static void flushPendingCalls() {
        int flag = saveVersion < 6 ? 0 : 1;
        for (int index = 0; index < lastAreaId; index++) {
            int[] entry = entityLinks[index];
            renderer.queueSprite(entry[0], entry[1], entry[2], flag, entry[3]);
        }
        lastAreaId = 0;
    }

    private final void updatePlayer(int lane, boolean facingRight) {
        updatePlayerState(lane, facingRight, false);
    }

    /**
     * Does nothing while bit 8 of playerState[11] is set, so only the first call counts until that
     * bit is cleared. Each counted call spends one unit of playerState[4].
     */
    private final void updatePlayerState(int lane, boolean facingRight, boolean forceJump) {
        if (cameraDetached) return;
        if ((playerState[11] & 8) == 0) {
            playerState[9] = lane;
            playerState[4]--;
            // The counter is still positive: optionally force a jump, set bit 8 and clear bit 16.
            // For example, a counter of 3 drops to 2 and takes this branch.
            if (playerState[4] > 0) {
                if (forceJump) {
                    playerState[2] = facingRight ? 668 : -668;
                    playerState[3] = -1180;
                }
                playerState[11] |= 8;
                playerState[11] &= 0xFFFFFFEF;
                return;
            }

            // The counter reached zero or below: music stops and a kind 11 record is queued with
            // the position scaled by 256, a direction flag of 0 for right and 1 for left, and
            // -1280.
            stopMusic();
            addTimerEntry(11, 0, playerState[0] << 8, playerState[1] << 8,
                    facingRight ? 0 : 1, -1280);
        }
    }

    /**
     * Reads two exponent bytes and then width times height big-endian shorts, row by row. Any read
     * failure is swallowed, and if it comes after the clear below, tileCells stays null.
     */
    private static void loadMapData(DataInputStream stream) {
        try {
            TileMap.tileCells = null;
            System.gc();
            // Each size is 2 to the power of the stored byte, so a byte of 6 gives 64 tiles.
            mapWidth = (short) (1 << stream.readUnsignedByte());
            mapHeight = (short) (1 << stream.readUnsignedByte());
            renderer.mapStride = mapWidth;
            renderer.mapRows = mapHeight;
            renderer.tileSpan = mapWidth;
            // The column count used for horizontal bounds comes from saveVersion, not from the
            // file. Values outside 0 to 7 keep whatever mapCols already held.
            if (saveVersion == 0)
                renderer.mapCols = 170;
            else if (saveVersion == 1)
                renderer.mapCols = 200;
            else if (saveVersion == 2)
                renderer.mapCols = 190;
            else if (saveVersion == 3)
                renderer.mapCols = 358;
            else if (saveVersion == 4)
                renderer.mapCols = 325;
            else if (saveVersion == 5)
                renderer.mapCols = 380;
            else if (saveVersion == 6)
                renderer.mapCols = 190;
            else if (saveVersion == 7)
                renderer.mapCols = 345;
            TileMap.tileCells = readShorts(stream, mapWidth * mapHeight);
        } catch (Exception e) {
        }
    }

    // 65535 marks a point outside the map, 65534 a point above it
    private static int getTileAt(int x, int y) {
        // x is tested first, so a point both left of and above the map reports outside (65535).
        // Both sentinels lie above any value a short cell can hold, so they never clash with real
        // tiles.
        if (x < 0
                || x >= renderer.mapCols << 3
                || y >= mapHeight << 3)
            return 65535;
        if (y < 0)
            return 65534;
        // Cells are 8 pixels square. For example, x 20 and y 9 read cell 2 plus 1 times mapWidth.
        return TileMap.tileCells[(x >> 3) + (y >> 3) * mapWidth];
    }

    /**
     * Table entries are read as unsigned; index 256 is the exact quarter-turn peak, 65536.
     */
    private static int sineQuarter(int index) {
        if (index < 256)
            return sineTable[index] & 0xFFFF;
        return 65536;
    }

    // Fixed-point sine (16.16) over a 1024-step full turn
    private static int sinFixed(int angle) {
        // Bits 8 and 9 of the masked angle pick the quadrant, so one of the four cases always
        // matches. For example, angle 300 mirrors to sineQuarter(212), and angle 768 gives -65536.
        int index = angle & 1023;
        switch (index & 768) {
            case 0:
                return sineQuarter(index);
            case 256:
                return sineQuarter(512 - index);
            case 512:
                return -sineQuarter(index - 512);
            case 768:
                return -sineQuarter(1024 - index);
        }
        return 0;
    }

    /**
     * Shifting the angle by a quarter turn turns sine into cosine, so cosFixed(0) is
     * sinFixed(256), which is 65536.
     */
    private static int cosFixed(int angle) {
        return sinFixed(angle + 256);
    }

    /**
     * Returns one collisionPatterns byte. Points outside the map give 8 and points above it give
     * 128. A negative cell, one whose high bit is set, uses its low 15 bits and reads the column
     * mirrored: x & 7 = 5 reads column 2.
     */
    private int getCollisionAt(int x, int y) {
        int tile;
        if ((tile = getTileAt(x, y)) == 65535)
            return 8;
        if (tile == 65534)
            return 128;
        if (tile < 0)
            return collisionPatterns[levelBytes[tile & 32767]][7 - (x & 7)] & 255;
        return collisionPatterns[levelBytes[tile]][x & 7] & 255;
    }

    /**
     * Returns a vertical offset to the nearest surface, checking active entities first and terrain
     * only when none matches. Mode 5 tests entity undersides and returns negative offsets, mode 6
     * skips entities, and mode 0 probes 27 pixels lower on terrain.
     */
    private int probeCollision(int x, int y, int mode) {
        if (cameraDetached && mode == 0)
            return 0;

        // With bit 1 set, the reach grows by 4 pixels on the right edge instead of the left.
        int wide = (playerState[11] & 1) != 0 ? 1 : 0;
        for (int index = 0; index < entityCount; index++) {
            // entityTable rows keep the type at 0 and the position at 2 and 3; activeEntities
            // lists the first entityCount of them to test.
            int[] entity = entityTable[activeEntities[index]];
            if (mode != 6) {
                int ex = entity[2];
                int ey = entity[3];
                switch (entity[0]) {
                    case 4:
                        if (mode == 5) {
                            if (x >= ex - 16 - (wide != 0 ? 0 : 4)
                                    && x <= ex + 16 + (wide != 0 ? 4 : 0)
                                    && y >= ey - 8
                                    && y <= ey)
                                return ey - y - 2;
                        } else if (x >= ex - 16 - 10 - (wide != 0 ? 0 : 4)
                                && x <= ex + 16 + 10 + (wide != 0 ? 4 : 0)
                                && y >= ey - 38
                                && y <= ey - 30) {
                            int dy;
                            // Standing exactly on a type 4 entity with flags 16 and 14:1 set and
                            // no upward speed sets that entity's field 4 to 16.
                            if ((dy = ey - y - 30) == 0
                                    && (playerState[11] & 16) != 0
                                    && (playerState[14] & 1) != 0
                                    && playerState[3] >= 0)
                                entity[4] = 16;
                            return dy;
                        }
                        break;
                    case 5:
                    case 8: {
                        // Types 5 and 8 slide horizontally by a triangle wave of their fields 4 to
                        // 6, and field 8 is their width.
                        int slope = triangleWave(entity[4], entity[5],
                                entity[6]);
                        if (mode == 5) {
                            if (x >= ex + slope - 4
                                    && x <= ex + slope + entity[8] + 4
                                    && y >= ey
                                    && y <= ey + 8)
                                return -(ey - y + 8);
                        } else if (x > ex + slope - 10
                                && x <= ex + slope + entity[8] + 10
                                && y >= ey - 30 - 10
                                && y <= ey - 22)
                            return ey - y - 23;
                        break;
                    }
                    case 6:
                    case 9: {
                        // Types 6 and 9 move the same way but vertically, so the wave shifts the y
                        // ranges.
                        int slope = triangleWave(entity[4], entity[5],
                                entity[6]);
                        if (mode == 5) {
                            if (x >= ex - 4
                                    && x <= ex + entity[8] + 4
                                    && y >= ey + slope
                                    && y <= ey + slope + 8)
                                return -(ey + slope - y + 8);
                        } else if (x > ex - 10
                                && x < ex + entity[8] + 10
                                && y >= ey + slope - 30 - 10
                                && y <= ey + slope - 22)
                            return ey + slope - y - 23;
                        break;
                    }
                    // Type 10 only blocks when playerState[12] equals the entity's field 9.
                    case 10:
                        if (mode == 5) {
                            if (x >= ex - 4
                                    && x <= ex + entity[8] + 4
                                    && y >= ey
                                    && y <= ey + 8
                                    && playerState[12] == entity[9])
                                return -(ey - y + 8);
                        } else if (x > ex - 10
                                && x < ex + entity[8] + 10
                                && y >= ey - 30 - 10
                                && y <= ey - 22
                                && playerState[12] == entity[9])
                            return ey - y - 23;
                        break;
                    case 11: {
                        // Type 11 circles its anchor at radius 60. Field 4 times 4 is the
                        // 1024-step angle, and the products are shifted back down from 16.16.
                        int angle = entity[4] << 2;
                        int offsetX = 60 * sinFixed(angle) >> 16;
                        int offsetY = (60 * cosFixed(angle) >> 16) - 4;
                        if (mode == 5) {
                            if (x >= ex + offsetX - 16
                                    && x <= ex + offsetX + 16
                                    && y >= ey + offsetY
                                    && y <= ey + offsetY + 8)
                                return -(ey + offsetY - y + 8);
                        } else if (x >= ex + offsetX - 16 - (wide != 0 ? 0 : 4)
                                && x <= ex + offsetX + 16 + (wide != 0 ? 4 : 0)
                                && y >= ey + offsetY - 30
                                && y <= ey + offsetY - 22)
                            return ey + offsetY - y - 23;
                        break;
                    }
                    case 27: {
                        // cosFixed(0) is 65536, so the eleven probe points sit 6 pixels apart
                        // straight down from the anchor, each a 6-pixel box shifted 4 pixels left.
                        int sinValue = sinFixed(0);
                        int cosValue = cosFixed(0);
                        for (int step = 1; step < 12; step++) {
                            if (x >= ex + (step * 6 * sinValue >> 16) - 3 - 4
                                    && x <= ex + (step * 6 * sinValue >> 16)
                                            + 3 - 4
                                    && y >= ey + (step * 6 * cosValue >> 16) - 3
                                    && y <= ey + (step * 6 * cosValue >> 16)
                                            + 3) {
                                playerState[11] |= 512;
                                return 5;
                            }
                        }
                        break;
                    }
                }
            }
        }

        // Terrain section: the high nibble of the pattern byte is a height and the low nibble is a
        // threshold compared with y within the cell.
        if (mode == 0)
            y += 27;
        int tileValue;
        int high = (tileValue = getCollisionAt(x, y)) >> 4;
        int low;
        // At or past the threshold, the answer comes from the cell below. For example, byte 0x45
        // at y & 7 = 5 reads the cell 8 lower and adds 8 minus 5.
        if ((low = y & 7) >= (tileValue & 15))
            return (getCollisionAt(x, y + 8) >> 4) + 8 - low;

        int other;
        // A zero height borrows from the cell above when that cell's threshold is 8. Otherwise the
        // result is height minus y within the cell: 0x45 at y & 7 = 2 gives 2.
        if (high == 0 && ((other = getCollisionAt(x, y - 8)) & 15) == 8)
            high = (other >> 4) - 8;
        return high - low;
    }

    /**
     * Difference of the wave between neighbouring positions; the parameters are the position, half
     * period and offset of triangleWave.
     */
    private int getTileSlope(int x, int y, int phase) {
        return triangleWave(x, y, phase) -
                triangleWave(x - 1, y, phase);
    }

    /**
     * Rises from 0 to half and back to 0 as position grows. Position is doubled, so it moves 2 per
     * step and repeats every half steps. With half 10 and offset 0, positions 0, 5, 7 and 10 give
     * 0, 10, 6 and 0. A half of 0 returns 0 before the modulo can divide by zero.
     */
    private static int triangleWave(int position, int half, int offset) {
        if (half == 0)
            return 0;
        int wave;
        if ((wave = ((position << 1) + offset)
                % (half << 1)) < half)
            return wave;
        return (half << 1) - wave;
    }

    public NameEntryScreen(GameCanvas gameCanvas, TileMap tileMap) {
        canvas = gameCanvas;
        renderer = tileMap;
        // Screen size in 8-pixel cells.
        tilesWide = GameCanvas.screenWidth >> 3;
        tilesHigh = GameCanvas.screenHeight >> 3;
        try {
            RecordStore store;
            // A missing store makes openRecordStore throw, which sends control to the defaults
            // below. A store whose record count is not 1 is closed and leaves the fields
            // untouched.
            if ((store = RecordStore.openRecordStore("GAR", false))
                    .getNumRecords() == 1) {
                byte[] record = store.getRecord(1);
                String text;
                int indexOf;
                // The record is text of three integers ended by "~", "!" and "@". For example,
                // "12~1!3@" gives highestStage 12, musicMode 1 and lives 3.
                highestStage = Integer
                        .parseInt((text = new String(record))
                                .substring(
                                        0,
                                        indexOf = text.indexOf("~")));
                int indexOf1;
                musicMode = Integer
                        .parseInt(text
                                .substring(
                                        indexOf + 1,
                                        indexOf1 = text.indexOf("!")));
                lives = Integer
                        .parseInt(text
                                .substring(
                                        indexOf1 + 1,
                                        text.indexOf("@")));
            }
            store.closeRecordStore();
        } catch (Exception e) {
            saveVersion = 0;
            musicMode = 1;
            lives = 10;
        }
        loadScores();
    }

    /**
     * Each tick increment with repaint and serviceRepaints makes the canvas paint before the next
     * step, because serviceRepaints blocks until pending paints finish.
     */
    public final void resetGame() {
        random = null;
        System.gc();
        random = new Random();
        GameCanvas.tick++;
        canvas.repaint();
        canvas.serviceRepaints();
        renderer.loadSpriteRange(0, 49);
        GameCanvas.tick++;
        canvas.repaint();
        canvas.serviceRepaints();
        GameCanvas.tick++;
        canvas.repaint();
        canvas.serviceRepaints();
        activeEntities = null;
        activeEntities = new int[32];
        GameCanvas.tick++;
        canvas.repaint();
        canvas.serviceRepaints();
        lastAreaId = 0;
        entityLinks = null;
        System.gc();
        // Four rows match the limit that addPendingCall enforces.
        entityLinks = new int[4][4];
        GameCanvas.tick++;
        canvas.repaint();
        canvas.serviceRepaints();
        exitCode = 14;
        setStage(3);
        renderer.loadImage(5);
        renderer.loadImage(2);
        renderer.loadImage(3);
        // Each digit image index is recorded after its image is loaded, in the order the renderer
        // receives them.
        renderer.wideDigitImageA = 3;
        renderer.loadImage(4);
        renderer.wideDigitImageB = 4;
        renderer.loadImage(0);
        renderer.reserveCount = 0;
        renderer.loadImage(1);
        renderer.digitImageIndex = 1;
        canvas.frame = 0;
        spriteX = 0;
        bonusTimerA = 0;
        bonusTimerB = 0;
        introTimer = 0;
        animFrame2 = 0;
        animTimer = 0;
        GameCanvas.tick++;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Reads the palette, sprite headers and sprite pixels in one try block. Any failure there
     * skips the rest of that block, and imageCount stays 0 because 28 is only set at its end.
     */
    public final void loadAssets() {
        try {
            GameCanvas.tick++;
            canvas.repaint();
            canvas.serviceRepaints();
            renderer.imageCount = 0;
            renderer.largeCellWidth = 13;
            renderer.largeCellHeight = 14;
            renderer.smallCellWidth = 8;
            renderer.smallCellHeight = 16;
            GameCanvas.tick++;
            canvas.repaint();
            canvas.serviceRepaints();
            Object unused = null;
            System.gc();
            DataInputStream stream = new DataInputStream(getClass()
                    .getResourceAsStream("/pal"));
            renderer.spriteData = null;
            renderer.spriteData = new byte[2][];
            for (int i = 0; i < 2; i++)
                renderer.spriteData[i] = readBytes(stream, 780);
            stream.close();
            System.gc();
            DataInputStream attStream = new DataInputStream(getClass()
                    .getResourceAsStream("/pngAtt"));
            // The first spriteLimit of 173 sprite slots get 4-byte headers from this stream; the
            // remaining slots are filled from the sprite stream.
            renderer.spriteLimit = attStream.readShort();
            renderer.spriteHeaders = null;
            System.gc();
            renderer.spriteHeaders = new byte[173][];
            GameCanvas.tick++;
            canvas.repaint();
            canvas.serviceRepaints();
            for (int i = 0; i < renderer.spriteLimit; i++) {
                renderer.spriteHeaders[i] = null;
                System.gc();
                renderer.spriteHeaders[i] = new byte[4];
                for (int j = 0; j < 4; j++)
                    renderer.spriteHeaders[i][j] = attStream.readByte();
            }
            attStream.close();
            GameCanvas.tick++;
            canvas.repaint();
            canvas.serviceRepaints();
            System.gc();
            DataInputStream spriteStream = new DataInputStream(
                    getClass().getResourceAsStream("/spr"));
            for (int k = renderer.spriteLimit; k < 173; k++) {
                int width = spriteStream.readUnsignedByte();
                int height = spriteStream.readUnsignedByte();
                renderer.spriteHeaders[k] = null;
                System.gc();
                // Each sprite holds width, height, then width times height plus 58 more bytes read
                // from offset 2. A 4 by 3 sprite gives a 72-byte array with 70 bytes read.
                renderer.spriteHeaders[k] = new byte[width * height + 60];
                renderer.spriteHeaders[k][0] = (byte) width;
                renderer.spriteHeaders[k][1] = (byte) height;
                spriteStream.readFully(renderer.spriteHeaders[k], 2, width
                        * height + 58);
                GameCanvas.tick++;
                canvas.repaint();
                canvas.serviceRepaints();
            }
            spriteStream.close();
            renderer.imageCount = 28;
            GameCanvas.tick++;
            canvas.repaint();
            canvas.serviceRepaints();
        } catch (Exception e) {
        }
        renderer.clearCache();
        try {
            renderer.loadTileImages(0);
        } catch (Exception e) {
        }
        GameCanvas.tick++;
        canvas.repaint();
        canvas.serviceRepaints();
        // Quarter-wave table of 256 shorts that sineQuarter reads.
        sineTable = loadResourceShorts("/sin", 256);
        GameCanvas.tick++;
        canvas.repaint();
        canvas.serviceRepaints();
        try {
            DataInputStream stream;
            // A group count byte, then for each group a string count byte and that many UTF
            // strings. The leading slash makes the path absolute, so the class used to look it up
            // makes no difference.
            labels = new String[(stream = new DataInputStream(
                    new Object().getClass().getResourceAsStream("/str")))
                    .readByte()][];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = new String[stream.readByte()];
                for (int j = 0; j < labels[i].length; j++)
                    labels[i][j] = stream.readUTF();
            }
            stream.close();
        } catch (Exception e) {
        }
        GameCanvas.tick++;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * readFully fills the whole array or throws EOFException.
     */
    private static byte[] readBytes(DataInputStream stream, int size) throws IOException {
        byte[] bytes = new byte[size];
        stream.readFully(bytes);
        return bytes;
    }

    /**
     * Returns null when an IOException occurs while reading or closing.
     */
    private byte[] loadResourceBytes(String resource, int size) {
        byte[] bytes = null;
        System.gc();
        try {
            DataInputStream stream;
            bytes = readBytes(
                    stream = new DataInputStream(getClass()
                            .getResourceAsStream(resource)), size);
            stream.close();
        } catch (IOException e) {
        }
        return bytes;
    }

    /**
     * Big-endian shorts, two bytes each; a stream that ends early throws EOFException.
     */
    private static short[] readShorts(DataInputStream stream, int size) throws IOException {
        short[] shorts = new short[size];
        for (int index = 0; index < size; index++)
            shorts[index] = stream.readShort();
        return shorts;
    }

    /**
     * Reads 256 shorts and returns null on IOException.
     */
    private short[] loadResourceShorts(String resource, int size) {
        short[] shorts = null;
        System.gc();
        try {
            DataInputStream stream;
            shorts = readShorts(
                    stream = new DataInputStream(getClass()
                            .getResourceAsStream(resource)), 256);
            stream.close();
        } catch (IOException e) {
        }
        return shorts;
    }

}
