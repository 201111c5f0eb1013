/*
 * Runs the whole game. run() alternates forever between a menu loop and a play loop, and levels,
 * sprites, texts and saves come from resources and record stores. Each play frame reads the keys
 * into a bit set, moves the camera and updates two 16-slot pools of effects and particles. It then
 * walks the spatial-grid cells under the view to update and draw entities, collecting the
 * platforms the player can stand on, and runs player physics against them and the tile height
 * table. Nearly all state is static and shared, and playerState and entities are int arrays whose
 * slots mean different things per entity type.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameLogic {
    /**
     * When true, damagePlayer does nothing, input is zeroed in updatePlayer, probeSolid's mode-0
     * probe reports no gap, the camera adds the ghost offsets instead of the lag, and drawClouds
     * replaces the HUD.
     */
    public static boolean ghostMode;
    /**
     * Added to the scroll position in place of cameraLagX while ghostMode is on; reset to 0
     * whenever ghostMode toggles.
     */
    private static int ghostOffsetX;
    private static int ghostOffsetY;
    /**
     * View size in 8-px tiles, from GameCanvas.viewWidth >> 3; tilesWide << 2 is the horizontal
     * centre of the view in pixels and tilesWide << 3 its full width.
     */
    public static int tilesWide;
    public static int tilesHigh;
    /**
     * Set by the exit trigger (type 0) or by reaching a type-1 entity; it ends playGame's frame
     * loop, and the code after that loop then tallies the score and advances the level.
     */
    private static boolean levelEnded = false;
    /**
     * Frame counter for the flying marker's blink and the level intro loop; runMenuLoop resets it
     * to 0.
     */
    private static int frameCounter = 32;
    /**
     * Play-frame counter, reset to 0 per level. Entities store the tick of their last update in
     * e[1], and hit, invulnerability and death timings compare against it.
     */
    private int tick = 0;
    /**
     * Effect pool of 16 slots with 7 ints each: [0] type (0 = free), [1] facing, [2],[3] position
     * and [4],[5] velocity in 1/256 px, [6] a per-type counter.
     */
    private static int[][] effects;
    /**
     * Ring of free effect slot indices. Allocation reads it at effectAllocCount & 15 and freeing
     * writes at effectFreeCount & 15, so the two running counters act as ring heads.
     */
    private static byte[] effectFreeList;
    /**
     * Running totals of allocations and frees. Their difference is the number of live effects,
     * which addEffect keeps at 16 or fewer.
     */
    private static int effectAllocCount;
    private static int effectFreeCount;
    /**
     * Particle pool of 16 slots with 6 ints each: [0] type (0 = idle), [1] age in frames, [2],[3]
     * position and [4],[5] velocity or value, as each type in updateParticles reads them.
     */
    private static int[][] particles;
    private static byte[] particleFreeList;
    private static int particleAllocCount;
    private static int particleFreeCount;
    /**
     * Up to 4 sprite draws deferred by updateParticles and drawn by flushDrawQueue after
     * updatePlayer, so those sprites appear over the player.
     */
    private static int drawQueueCount;
    private static int[][] drawQueue;
    /**
     * Set to 3, with hitTarget holding the entity index, whenever the player's probe touches a
     * type-27 entity.
     */
    private static int hitTimer;
    private static int hitTarget;
    private static int gridWidth;
    private static int gridHeight;
    /**
     * Head link per grid cell, -1 when empty; read with & 0xffff, so -1 becomes 65535, the end
     * marker of playGame's list walk.
     */
    private static short[] gridCellHead;
    private static short[] gridCellNext;
    private static byte[] gridCellEntity;
    /**
     * Up to 150 entities of 13 ints: [0] type, [1] tick of last update, [2],[3] world position in
     * px; the other slots are per type, set up in loadLevel.
     */
    private static int[][] entities;
    /**
     * Player record: [0],[1] position px, [2],[3] velocity 1/256 px, [4] health, [6] pickup count,
     * [7] attack charges, [8] score, [9] tick of last hit or death, [10] animation frame, [11]
     * flag bits, [12] active switch group, [13] airborne marker, [14] input bits, [15]-[17] pickup
     * counts by kind, [18] enemies defeated, [19] markers delivered.
     */
    private static int[] playerState;
    /**
     * Map size in tiles, each a power of two read as an exponent in loadMap.
     */
    private static int mapTilesW;
    private static int mapTilesH;
    /**
     * Platform entities gathered during this frame's grid walk; probeSolid and markPlatformContact
     * test only these, so they see just the entities updated this frame.
     */
    private static int visibleCount;
    private static int[] visibleList;
    /**
     * Quarter sine wave of 256 unsigned 16-bit values; sineOf uses 1024 angle units per turn and
     * 65536 as 1.0.
     */
    private static short[] sineTable;
    /**
     * Maps a tile number (low 15 bits of a map cell) to its row in heightTable; reloaded per level
     * group in startLevel.
     */
    private static byte[] tileTypes;
    // Surface data per tile type and pixel column: high nibble is the height, low nibble the depth
    private static final int[][] heightTable = {
        {128, 128, 128, 128, 128, 128, 128, 128},
        {8, 8, 8, 8, 8, 8, 8, 8},
        {1, 1, 1, 1, 1, 1, 1, 1},
        {1, 18, 35, 52, 69, 86, 103, 120},
        {120, 103, 86, 69, 52, 35, 18, 1},
        {35, 18, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 18, 35},
        {1, 1, 1, 18, 35, 52, 69, 103},
        {120, 104, 88, 72, 56, 40, 24, 8},
        {120, 120, 104, 104, 88, 88, 72, 72},
        {56, 56, 40, 40, 24, 24, 8, 8},
        {8, 24, 40, 56, 72, 88, 104, 120},
        {8, 8, 24, 24, 40, 40, 56, 56},
        {72, 72, 88, 88, 104, 104, 120, 120},
        {8, 24, 24, 40, 40, 56, 56, 72},
        {72, 88, 88, 104, 104, 120, 120, 128},
        {51, 51, 51, 51, 51, 51, 51, 51},
        {18, 18, 35, 35, 52, 52, 69, 69},
        {86, 86, 103, 103, 120, 120, 128, 128},
        {128, 128, 128, 128, 128, 128, 1, 1}
    };
    private static SpriteMap renderer;
    private static GameCanvas canvas;
    /**
     * Index of the entry shown on the current menu screen. On screen 12 it doubles as a flag: 0
     * until the title music starts, then 1.
     */
    public static int menuSelection;
    /**
     * 1 while returning to a paused level; startLevel then skips rebuilding the player, pools and
     * entities.
     */
    public static int resumeFlag;
    private static int menuScroll = 0;
    private static int visibleRows = 0;
    /**
     * Current menu screen and also the row of texts drawn for it; 17 tells run() to start play,
     * and 6 is the screen shown after death.
     */
    public static int screenId = 0;
    /**
     * String table read from /str as groups of lines; group 7 holds shared labels such as the
     * soft-key captions.
     */
    private static String[][] texts;
    public static int soundEnabled;
    /**
     * Highest level reached, persisted in the "GAR" store; level select accepts entries up to this
     * index and draws later ones highlighted.
     */
    private static int maxLevel;
    private static int savedVolume;
    private static int volumeBars;
    /**
     * Unseeded source for jitter, debris spread and camera shake.
     */
    private static Random random;
    /**
     * Recreated with seed 42 at each playGame start, so the random start offsets and directions
     * loadLevel gives entities repeat every session.
     */
    private static Random seededRandom;
    public static int level;
    private static int startX;
    private static int startY;
    /**
     * Count read from the level header. The HUD shows enemyTotal - playerState[19], and the exit
     * opens only when the two are equal.
     */
    private static int enemyTotal;
    /**
     * Extra camera offset added to the player-centred view in playGame; reset to 0 when a level is
     * built.
     */
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    /**
     * Camera lead that updatePlayer eases toward the facing side (X) or down while the down key is
     * held on ground (Y).
     */
    private static int cameraLagX;
    private static int cameraLagY;
    int reserved = 0;
    /**
     * Pixel advance per character for font 0, indexed by character code minus 32.
     */
    byte[] charWidths = {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 6, 6, 6, 8, 7, 6, 7, 7, 7, 6, 8, 5, 5, 8, 8, 8, 8, 6, 7, 6, 8, 6, 7, 8, 8, 8, 8, 8, 7, 0, 0, 0, 0, 0, 0, 7, 7, 6, 7, 6, 5, 7, 8, 5, 5, 7, 5, 8, 8, 6, 7, 7, 7, 6, 6, 8, 8, 8, 7, 8, 6};
    String typedName = "";
    char pendingChar = ' ';
    long lastKeyTime;
    /**
     * 999 while no character is pending for name entry; drawNameEntry sets it back to 999 after
     * committing a letter.
     */
    int lastKey = 999;
    byte charIndex = 0;
    boolean cursorVisible;
    String keyChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * 99 once the menu caption has settled at the centre; 0 or 1 while it slides in from the left
     * or the right after a left or right press.
     */
    public int scrollMode = 99;
    /**
     * Slide distance in pixels for menu captions, and the horizontal shift of the title during its
     * exit slide.
     */
    public int scrollOffset = 0;
    private int scrollTicks = 0;
    /**
     * Field initializers run before the constructor body, so this reads tilesWide as it stood
     * before this constructor assigned it.
     */
    private int textX = tilesWide + 8;
    static int blinkTick = 0;
    /**
     * Set when the player picks continue on the death screen; playGame then calls loadGame, which
     * clears it.
     */
    private boolean hasSavedState;
    int entityCount = 0;
    /**
     * Tick at which a camera shake began; the view jitters while tick < shakeUntil + 8, and -16
     * keeps a fresh level still.
     */
    int shakeUntil = -16;
    private int markerX = 0;
    private int markerY = 0;
    private boolean markerActive;
    /**
     * Reset before each entity's update in playGame. checkEntityHit sets it for a shot and the
     * update methods set it for a stomp; each update then runs its defeat branch.
     */
    boolean entityHit = false;
    /**
     * While true, drawInfoPanel draws each frame and updatePlayer clears the player's input; the
     * select key closes it.
     */
    private boolean showInfoPanel = false;
    /**
     * Position and index of a type-24 entity that ran its patrol state this frame; playGame clears
     * them each frame and updateLift compares against them.
     */
    int platformX = 0;
    int platformY = 0;
    int platformIndex = 0;
    /**
     * Row of texts shown by drawInfoPanel; closing the panel sets it back to 8.
     */
    int hintIndex = 8;
    int hintTimer = 0;
    private int tickOffset = 0;
    private int resetFlag = 0;
    /**
     * Becomes 1 after sprites 151-172 are loaded, so loadLevelSprites loads them once per
     * GameLogic instance.
     */
    int sharedSpritesLoaded = 0;
    /**
     * Score carried between levels: initPlayer copies it into playerState[8] and playGame copies
     * it back when a level ends.
     */
    private static int score = 0;
    private int musicId = 0;
    /**
     * 1 when play should resume the level in memory; playGame then skips startLevel for that pass.
     */
    public int loadPending = 0;
    /**
     * Horizontal push used while airborne. A jump sets it to 512 and each steered air frame lowers
     * it by 36 down to 116.
     */
    int jumpBoost = 0;
    int playerX;
    int playerY;
    int velocityX;
    int velocityY;
    int lives;
    int attackFrames;
    int lastEventTick;
    int animFrame;
    int floorGap;
    int inputFlags;
    int prevFloorGap;
    boolean deathJump;
    boolean stunned;
    /**
     * Slot freed by insertScore for a new high score; submitHighScore writes into it.
     */
    static byte insertSlot;
    static String[] highScoreNames = {"XXX", "XXX", "XXX", "XXX"};
    static short[] highScores = {0, 0, 0, 0};
    /**
     * Id last passed to setSoftKeys, or -1 after clearSoftKeys.
     */
    static byte menuId = -1;
    static String softLeft = "";
    static String softRight = "";
    Player music;

    /**
     * Fills the free ring with 0..15 and zeroes both counters, so the first 16 allocations take
     * slots 0 to 15 in order.
     */
    private static void initEffectPool() {
        effects = new int[16][7];
        effectFreeList = new byte[16];
        effectAllocCount = 0;
        effectFreeCount = 0;
        for (int i = 0; i < 16; i++) {
            effectFreeList[i] = (byte) i;
        }
    }

    private static void addEffect(int type, int faceLeft, int x, int y, int vx, int vy, int param) {
        // Live count is effectAllocCount - effectFreeCount; once 16 are live the new effect is
        // dropped. Example: after 16 adds and no frees, 16 < 0 + 16 fails.
        if (effectAllocCount < effectFreeCount + 16) {
            // Counters only grow; & 15 keeps the ring position in 0..15.
            int[] e = effects[effectFreeList[effectAllocCount++ & 15]];
            e[0] = type;
            e[1] = faceLeft;
            e[2] = x;
            e[3] = y;
            e[4] = vx;
            e[5] = vy;
            e[6] = param;
        }
    }

    private static void addEffect(int type, int faceLeft, int x, int y, int vx, int vy) {
        addEffect(type, faceLeft, x, y, vx, vy, 0);
    }

    /**
     * Zeroing the type makes updateEffects skip the slot. Each call adds one ring entry, so every
     * live slot must be freed exactly once for the ring to hold each free index once.
     */
    private static void freeEffect(int i) {
        effects[i][0] = 0;
        effectFreeList[effectFreeCount++ & 15] = (byte) i;
    }

    /**
     * Same ring scheme as the effect pool, with 6 ints per slot.
     */
    private static void initParticles() {
        particles = new int[16][6];
        particleFreeList = new byte[16];
        particleAllocCount = 0;
        particleFreeCount = 0;
        for (int i = 0; i < 16; i++) {
            particleFreeList[i] = (byte) i;
        }
    }

    /**
     * Dropped without notice when 16 particles are live.
     */
    private static void addParticle(int type, int frame, int x, int y, int vx, int vy) {
        if (particleAllocCount < particleFreeCount + 16) {
            int[] p = particles[particleFreeList[particleAllocCount++ & 15]];
            p[0] = type;
            p[1] = frame;
            p[2] = x;
            p[3] = y;
            p[4] = vx;
            p[5] = vy;
        }
    }

    private static void spawnParticle(int type, int frame, int x, int y) {
        addParticle(type, frame, x, y, 0, 0);
    }

    /**
     * Zeroed slots fall into updateParticles' default case and are not drawn; the index returns to
     * the ring like freeEffect.
     */
    private static void freeParticle(int i) {
        particles[i][0] = 0;
        particleFreeList[particleFreeCount++ & 15] = (byte) i;
    }

    private static void initDrawQueue() {
        drawQueueCount = 0;
        drawQueue = new int[4][4];
    }

    /**
     * Holds at most 4 draws per frame; later requests in the same frame are dropped until
     * flushDrawQueue resets the count.
     */
    private static void queueDraw(int x, int y, int spriteIdx, int flags) {
        if (drawQueueCount < 4) {
            int[] dq = drawQueue[drawQueueCount++];
            dq[0] = x;
            dq[1] = y;
            dq[3] = flags;
            dq[2] = spriteIdx;
        }
    }

    private static void flushDrawQueue() {
        // Levels 6 and up use palette 1, as updatePlayer does for the player sprite.
        int palette = level < 6 ? 0 : 1;
        for (int i = 0; i < drawQueueCount; i++) {
            int[] dq = drawQueue[i];
            renderer.drawSprite(dq[0], dq[1], dq[2], palette, dq[3]);
        }
        drawQueueCount = 0;
    }

    /**
     * Spatial grid with one cell per 8x8 map tiles, which is 64 px per side. Each cell head holds
     * -1 when empty. Cell lists share a pool of 350 links, each naming an entity index that is
     * stored as a byte and read back with & 0xff.
     */
    private static final void initGrid() {
        // One cell covers 8x8 tiles. Example: a 128-tile-wide map gives 16 cells across; playGame
        // finds cells from pixel positions with >> 6.
        gridWidth = mapTilesW >> 3;
        gridHeight = mapTilesH >> 3;
        gridCellHead = new short[gridWidth * gridHeight];
        for (int k = 0; k < gridWidth * gridHeight; k++) {
            gridCellHead[k] = -1;
        }
        // Links are handed out in order by loadLevel, one per cell an entity's box covers, across
        // all entities of the level.
        gridCellNext = new short[350];
        gridCellEntity = new byte[350];
        entities = new int[150][13];
    }

    /**
     * Fresh player record for a new level: health 3, 5 attack charges, switch group 0 and the
     * carried score.
     */
    private static final void initPlayer() {
        playerState = new int[20];
        playerState[4] = 3;
        playerState[7] = 5;
        playerState[12] = 0;
        playerState[8] = score;
    }

    /**
     * Places the player at the level start and clears movement and the per-level counters. Flags
     * become 16, which is controllable only, facing right. Score [8] and switch group [12] are
     * kept.
     */
    private static final void resetPlayer() {
        playerState[0] = startX;
        playerState[1] = startY;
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
        playerState[11] = 16;
    }

    /**
     * Hit without knock-back.
     */
    private final void damagePlayer(int hitTick, boolean faceLeft) {
        damagePlayer(hitTick, faceLeft, false);
    }

    private final void damagePlayer(int hitTick, boolean faceLeft, boolean knockUp) {
        // Ghost mode ignores all damage.
        if (ghostMode) {
            return;
        }
        // Flag 8 is invulnerability. It blocks further hits until updatePlayer clears it, 64 ticks
        // after the hit tick stored in [9].
        if ((playerState[11] & 8) == 0) {
            playerState[9] = hitTick;
            playerState[4]--;
            if (playerState[4] > 0) {
                // Knock-back pushes away from the side the hit came from: faceLeft gives +668
                // (about 2.6 px per frame) plus an upward kick of -1180.
                if (knockUp) {
                    playerState[2] = faceLeft ? 668 : -668;
                    playerState[3] = -1180;
                }
                // Clearing controllable (0x10) makes updatePlayer draw the hurt sprite and ignore
                // steering until 24 ticks after the hit.
                playerState[11] |= 8;
                playerState[11] &= ~0x10;
            } else {
                // The last hit spawns a falling body particle. The player is no longer drawn once
                // health is 0, and playGame leaves 48 ticks after [9].
                addParticle(11, 0, playerState[0] << 8, playerState[1] << 8, faceLeft ? 0 : 1, -1280);
            }
        }
    }

    private void loadMap(DataInputStream dis) throws IOException {
        try {
            // Releases the previous map before allocating the next one.
            SpriteMap.tileData = null;
            System.gc();
            // Sizes are stored as exponents: a byte of 7 gives 128 tiles. Exceptions are
            // swallowed, so a short stream can leave tileData null.
            mapTilesW = (short) (1 << dis.readUnsignedByte());
            mapTilesH = (short) (1 << dis.readUnsignedByte());
            renderer.mapTilesW = mapTilesW;
            renderer.mapTilesH = mapTilesH;
            // Row-major map cells, one short per tile; bit 15 marks a mirrored tile.
            SpriteMap.tileData = readShorts(dis, mapTilesW * mapTilesH);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the map cell at a pixel position. A short with bit 15 set comes back negative, which
     * getGroundHeight uses to detect mirroring.
     */
    private int getTile(int px, int py) {
        if (px >= 0 && px < mapTilesW << 3 && py < mapTilesH << 3) {
            // Points above the map read as 65534 and points left, right or below it as 65535;
            // getGroundHeight maps these to 128 and 8.
            if (py < 0) {
                return 65534;
            }
            return SpriteMap.tileData[(px >> 3) + (py >> 3) * mapTilesW];
        }
        return 65535;
    }

    private static void initVisibleList() {
        visibleList = new int[32];
    }

    /**
     * Indices 0-255 come from the table as unsigned values; index 256 is the peak, returned as
     * exactly 65536.
     */
    private static int sineTableValue(int i) {
        if (i < 256) {
            return sineTable[i] & 0xffff;
        }
        return 65536;
    }

    /**
     * Folds any angle into the quarter table: & 0x3ff wraps negatives (-4 becomes 1020) and bits
     * 0x300 pick the quadrant. Example: 300 is in the second quadrant and reads table[512 - 300] =
     * table[212]; 768 gives -65536.
     */
    private static int sineOf(int angle) {
        int quadrant = angle & 0x3ff;
        switch (quadrant & 0x300) {
            case 0:
                return sineTableValue(quadrant);
            case 256:
                return sineTableValue(512 - quadrant);
            case 512:
                return -sineTableValue(quadrant - 512);
            case 768:
                return -sineTableValue(1024 - quadrant);
            default:
                return 0;
        }
    }

    /**
     * A quarter turn is 256 units, so cosine is sine shifted by 256.
     */
    private static int cosineOf(int angle) {
        return sineOf(angle + 256);
    }

    /**
     * Packed surface byte for the column under a pixel, with height in the high nibble and depth
     * in the low nibble.
     */
    private int getGroundHeight(int px, int py) {
        int tile = getTile(px, py);
        // Outside the map sides or below it reads as 8, the same value as heightTable row 1; above
        // the map reads as 128, like row 0.
        if (tile == 65535) {
            return 8;
        }
        if (tile == 65534) {
            return 128;
        }
        // Mirrored tiles read the row right to left. Example: px = 10 reads column 7 - 2 = 5.
        if (tile < 0) {
            return heightTable[tileTypes[tile & 0x7fff]][7 - (px & 7)] & 0xff;
        }
        return heightTable[tileTypes[tile]][px & 7] & 0xff;
    }

    /**
     * Signed vertical distance from a probe point down to support: negative means inside (that
     * many px), 0 touching, positive a free gap. Mode 0 is the player's feet, 5 tests the
     * underside of platform entities, and mode 6 skips entities.
     */
    private int probeSolid(int probeTick, int px, int py, int hitMode) {
        if (ghostMode && hitMode == 0) {
            return 0;
        }
        // Facing left widens the right edge of some platform boxes by 4 px, otherwise the left
        // edge.
        boolean mirrored = (playerState[11] & 1) != 0;
        for (int vi = 0; vi < visibleCount; vi++) {
            int[] e = entities[visibleList[vi]];
            if (hitMode != 6) {
                int ex = e[2];
                int ey = e[3];
                // The entity's stand band is ey-38..ey-30 and the gap is measured to ey-30.
                // Example: ey 200, py 168 gives a gap of 2.
                switch (e[0]) {
                    case 4:
                        if (hitMode == 5) {
                            if (px >= ex - 16 - (mirrored ? 0 : 4) && px <= ex + 16 + (mirrored ? 4 : 0) && py >= ey - 8
                                    && py <= ey) {
                                return ey - py - 2;
                            }
                            break;
                        }
                        // Mode 5 instead uses the 8-px band at the block's top and reports ey - py
                        // - 2.
                        if (px >= ex - 16 - (mirrored ? 0 : 4) && px <= ex + 16 + (mirrored ? 4 : 0) && py >= ey - 38
                                && py <= ey - 30) {
                            int gap = ey - py - 30;
                            // Holding up (input bit 1) while standing exactly on the block,
                            // controllable and not rising sets its timer to 16, the value at which
                            // playGame stops listing it as solid.
                            if (gap == 0 && (playerState[11] & 0x10) != 0 && (playerState[14] & 1) != 0 && playerState[3] >= 0) {
                                e[4] = 16;
                            }
                            return gap;
                        }
                        break;
                    case 5:
                    case 8: {
                        // Types 5 and 8 slide horizontally by triangleWave of their own tick e[4];
                        // the surface lies 23 px below a standing player's y.
                        int offset = triangleWave(e[4], e[5], e[6]);
                        if (hitMode == 5) {
                            if (px >= ex + offset - 4 && px <= ex + offset + e[8] + 4 && py >= ey && py <= ey + 8) {
                                return -(ey - py + 8);
                            }
                            break;
                        }
                        if (px > ex + offset && px <= ex + offset + e[8] && py >= ey - 30 && py <= ey - 22) {
                            return ey - py - 23;
                        }
                        break;
                    }
                    // Types 6 and 9 move vertically by the same wave, and width e[8] spans from
                    // ex.
                    case 6:
                    case 9: {
                        int offset = triangleWave(e[4], e[5], e[6]);
                        if (hitMode == 5) {
                            if (px >= ex - 4 && px <= ex + e[8] + 4 && py >= ey + offset && py <= ey + offset + 8) {
                                return -(ey + offset - py + 8);
                            }
                            break;
                        }
                        if (px > ex && px < ex + e[8] && py >= ey + offset - 30 && py <= ey + offset - 22) {
                            return ey + offset - py - 23;
                        }
                        break;
                    }
                    // Type 10 is solid only while the player's active group [12] equals its group
                    // e[9].
                    case 10:
                        if (hitMode == 5) {
                            if (px >= ex - 4 && px <= ex + e[8] + 4 && py >= ey && py <= ey + 8 && playerState[12] == e[9]) {
                                return -(ey - py + 8);
                            }
                            break;
                        }
                        if (px > ex && px < ex + e[8] && py >= ey - 30 && py <= ey - 22 && playerState[12] == e[9]) {
                            return ey - py - 23;
                        }
                        break;
                    // Type 11 orbits ex,ey at radius 60 with angle e[4]*4. Example: e[4] = 64
                    // gives angle 256, sine 65536, so sx = 60 and sy = 0 - 4 = -4.
                    case 11: {
                        int ang = e[4] * 4;
                        int sx = 60 * sineOf(ang) >> 16;
                        int sy = (60 * cosineOf(ang) >> 16) - 4;
                        if (hitMode == 5) {
                            if (px >= ex + sx - 16 && px <= ex + sx + 16 && py >= ey + sy && py <= ey + sy + 8) {
                                return -(ey + sy - py + 8);
                            }
                            break;
                        }
                        if (px >= ex + sx - 16 - (mirrored ? 0 : 4) && px <= ex + sx + 16 + (mirrored ? 4 : 0)
                                && py >= ey + sy - 30 && py <= ey + sy - 22) {
                            return ey + sy - py - 23;
                        }
                        break;
                    }
                    case 27: {
                        int sx = sineOf(0);
                        int sy = cosineOf(0);
                        // With angle 0 the sine is 0 and the cosine 65536, so the 11 checks step
                        // straight down 6 px apart from ex-4, ey.
                        for (int ri = 1; ri < 12; ri++) {
                            if (px >= ex + (ri * 6 * sx >> 16) - 3 - 4 && px <= ex + (ri * 6 * sx >> 16) + 3 - 4
                                    && py >= ey + (ri * 6 * sy >> 16) - 3 && py <= ey + (ri * 6 * sy >> 16) + 3) {
                                playerState[11] |= 0x200;
                                hitTimer = 3;
                                hitTarget = visibleList[vi];
                                // Touching any point returns a fixed gap of 5 and marks flag
                                // 0x200, which updatePlayer's repack drops at the end of the
                                // frame.
                                return 5;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        // Mode 0 probes 27 px below the player's y, at the feet.
        if (hitMode == 0) {
            py += 27;
        }
        // Tile test. With rel = py & 7, the column is solid from row high for depth rows; at or
        // past that, the distance runs to the next tile's surface. Example: rel 3 in an empty
        // (128) tile over a flat (8) tile gives 0 + 8 - 3 = 5.
        int ground = getGroundHeight(px, py);
        int high = ground >> 4;
        int rel = py & 7;
        if (rel >= (ground & 0xf)) {
            return (getGroundHeight(px, py + 8) >> 4) + 8 - rel;
        }
        // A column with no empty rows continues a surface from the tile above when that column is
        // solid to its bottom. Example: above value 56 (high 3, depth 8) makes high -5, so rel 2
        // returns -7.
        if (high == 0) {
            int above = getGroundHeight(px, py - 8);
            if ((above & 0xf) == 8) {
                high = (above >> 4) - 8;
            }
        }
        return high - rel;
    }

    /**
     * Tile type at a pixel with the mirror bit stripped, or the 65535/65534 outside markers
     * unchanged.
     */
    private int getTileType(int px, int py) {
        int tile = getTile(px, py);
        if (tile != 65535 && tile != 65534) {
            return tileTypes[tile & 0x7fff];
        }
        return tile;
    }

    /**
     * Downhill direction for the listed slope types (+1 or -1, reversed for mirrored tiles); 3
     * means not a slope, which updatePlayer treats as flat ground.
     */
    private int getSlopeDirection(int px, int py) {
        int tile = getTile(px, py);
        if (tile != 65535 && tile != 65534) {
            int dir;
            switch (tileTypes[tile & 0x7fff]) {
                case 3:
                case 11:
                    dir = 1;
                    break;
                case 8:
                    dir = -1;
                    break;
                case 17:
                case 18:
                case 19:
                    dir = 1;
                    break;
                default:
                    return 3;
            }
            // The tile value is sign-extended, but & 0x8000 still isolates the mirror bit.
            return (tile & 0x8000) == 0 ? dir : -dir;
        }
        return 3;
    }

    /**
     * Per-frame displacement of a mover; playGame adds it to the player's position to carry a
     * rider.
     */
    private int triangleWaveDelta(int tick, int amplitude, int phase) {
        return triangleWave(tick, amplitude, phase) - triangleWave(tick - 1, amplitude, phase);
    }

    /**
     * Change in x of a radius-60 orbit between angle steps tick and tick-1 (4 units apart); the
     * second argument is an angle offset, 0 for the type-11 entities loadLevel builds.
     */
    private int horizontalSlope(int tick, int amplitude) {
        int ang = (tick + amplitude) * 4;
        return (60 * sineOf(ang) >> 16) - (60 * sineOf(ang - 4) >> 16);
    }

    private int verticalSlope(int tick, int amplitude) {
        int ang = (tick + amplitude) * 4;
        return (60 * cosineOf(ang) >> 16) - (60 * cosineOf(ang - 4) >> 16);
    }

    /**
     * Ping-pong ramp between 0 and amplitude, moving 2 per tick. Example: amplitude 16, phase 0:
     * tick 5 gives 10, tick 10 gives 32 - 20 = 12.
     */
    private int triangleWave(int tick, int amplitude, int phase) {
        // Zero amplitude returns early, which also avoids a modulo by zero below.
        if (amplitude == 0) {
            return 0;
        }
        int pos = (tick * 2 + phase) % (amplitude << 1);
        if (pos < amplitude) {
            return pos;
        }
        return (amplitude << 1) - pos;
    }

    /**
     * Needs GameCanvas.viewWidth and viewHeight already set, since the tile counts come from them.
     */
    public GameLogic(GameCanvas gameCanvas, SpriteMap spriteRenderer) {
        canvas = gameCanvas;
        renderer = spriteRenderer;
        tilesWide = GameCanvas.viewWidth >> 3;
        tilesHigh = GameCanvas.viewHeight >> 3;
        // Reads maxLevel and the sound setting, then the high-score table, before any screen is
        // drawn.
        loadSettings();
        loadHighScores();
    }

    /**
     * Loading stage: each progress bump is followed by a synchronous repaint so the loading screen
     * advances. setSoftKeys reads texts, so loadResources must have run first.
     */
    public void init() {
        random = new Random();
        GameCanvas.loadProgress++;
        canvas.repaint();
        canvas.serviceRepaints();
        // Sprites 0-49 are the shared HUD, item and menu sprites used by both loops.
        renderer.loadSpriteRange(0, 49);
        GameCanvas.loadProgress++;
        canvas.repaint();
        canvas.serviceRepaints();
        GameCanvas.loadProgress++;
        canvas.repaint();
        canvas.serviceRepaints();
        initVisibleList();
        GameCanvas.loadProgress++;
        canvas.repaint();
        canvas.serviceRepaints();
        initDrawQueue();
        GameCanvas.loadProgress++;
        canvas.repaint();
        canvas.serviceRepaints();
        // Opens on screen 14: soft-left turns sound on and back turns it off, and both go on to
        // the title screen 12.
        screenId = 14;
        setSoftKeys(3);
        renderer.loadImage(2);
        renderer.loadImage(0);
        renderer.fontImageIndex = 0;
        renderer.loadImage(1);
        renderer.symbolImageIndex = 1;
        GameCanvas.loadProgress++;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Reads the palettes, sprite headers and sprite pixels, builds the renderer's buffers, then
     * loads the sine table and texts. One exception in the first block skips the rest of that
     * block but not the later loads.
     */
    public void loadResources() {
        try {
            GameCanvas.loadProgress++;
            canvas.repaint();
            canvas.serviceRepaints();
            renderer.imageCount = 0;
            renderer.spacing = 5;
            renderer.charHeight = 7;
            renderer.charWidth = 10;
            GameCanvas.loadProgress++;
            canvas.repaint();
            canvas.serviceRepaints();
            // Two palettes of 780 bytes each; flushDrawQueue and updatePlayer pick between them by
            // level.
            DataInputStream palettes = new DataInputStream(getClass().getResourceAsStream("/pal"));
            renderer.palettes = new byte[2][];
            for (int i = 0; i < 2; i++) {
                renderer.palettes[i] = readBytes(palettes, 780);
            }
            palettes.close();
            // The first preloadCount sprites get only a 4-byte record from this file; the rest up
            // to 173 get full pixel data from /spr.
            DataInputStream attributes = new DataInputStream(getClass().getResourceAsStream("/pngAtt"));
            renderer.preloadCount = attributes.readShort();
            renderer.sprites = new byte[173][];
            GameCanvas.loadProgress++;
            canvas.repaint();
            canvas.serviceRepaints();
            for (int i = 0; i < renderer.preloadCount; i++) {
                renderer.sprites[i] = new byte[4];
                for (int j = 0; j < 4; j++) {
                    renderer.sprites[i][j] = attributes.readByte();
                }
            }
            attributes.close();
            GameCanvas.loadProgress++;
            canvas.repaint();
            canvas.serviceRepaints();
            DataInputStream spriteData = new DataInputStream(getClass().getResourceAsStream("/spr"));
            for (int i = renderer.preloadCount; i < 173; i++) {
                int width = spriteData.readUnsignedByte();
                int height = spriteData.readUnsignedByte();
                // Each buffer holds a 2-byte width and height header, width*height pixel bytes and
                // 58 more bytes, all read together after the header.
                renderer.sprites[i] = new byte[width * height + 60];
                renderer.sprites[i][0] = (byte) width;
                renderer.sprites[i][1] = (byte) height;
                spriteData.readFully(renderer.sprites[i], 2, width * height + 58);
                GameCanvas.loadProgress++;
                canvas.repaint();
                canvas.serviceRepaints();
            }
            spriteData.close();
            renderer.imageCount = 4;
            GameCanvas.loadProgress++;
            canvas.repaint();
            canvas.serviceRepaints();
        } catch (Exception e) {
        }
        // Runs even if reading failed above.
        renderer.allocate();
        try {
            renderer.loadTileImages(0);
        } catch (Exception e) {
        }
        GameCanvas.loadProgress++;
        canvas.repaint();
        canvas.serviceRepaints();
        // 256 shorts form the quarter-wave table for sineOf.
        sineTable = loadShorts("/sin", 256);
        GameCanvas.loadProgress++;
        canvas.repaint();
        canvas.serviceRepaints();
        try {
            // Format: a group count byte, then for each group a line count byte and that many UTF
            // strings.
            DataInputStream strings = new DataInputStream(getClass().getResourceAsStream("/str"));
            texts = new String[strings.readByte()][];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = new String[strings.readByte()];
                for (int j = 0; j < texts[i].length; j++) {
                    texts[i][j] = strings.readUTF();
                }
            }
            strings.close();
        } catch (Exception e) {
        }
        GameCanvas.loadProgress++;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    private static byte[] readBytes(DataInputStream dis, int count) throws IOException {
        byte[] bytes = new byte[count];
        dis.readFully(bytes);
        return bytes;
    }

    /**
     * Returns null if the read fails with an IOException.
     */
    public byte[] loadBytes(String fileName, int length) {
        byte[] bytes = null;
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(fileName));
            bytes = readBytes(dis, length);
            dis.close();
        } catch (IOException e) {
        }
        return bytes;
    }

    private static short[] readShorts(DataInputStream reader, int count) throws IOException {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = reader.readShort();
        }
        return values;
    }

    /**
     * Returns null on an IOException.
     */
    private short[] loadShorts(String path, int count) {
        short[] shorts = null;
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
            shorts = readShorts(dis, count);
            dis.close();
        } catch (IOException e) {
        }
        return shorts;
    }

    /**
     * Repaints after every fourth sprite so the loading screen keeps moving without a repaint per
     * sprite.
     */
    private void loadSpriteAndRepaint(int index, int paletteId) {
        renderer.ensureSprite(index, paletteId);
        if ((++canvas.spriteLoadCount & 3) == 0) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    /**
     * Anchors: HCENTER | TOP centres, LEFT | BOTTOM draws left-aligned and 10 px higher, and
     * RIGHT | BOTTOM right-aligns at 7 px per character. Font 1 is fixed at 7 px. Font 0 takes
     * widths from charWidths indexed by character minus 32, so characters below space or past the
     * table throw. Outside the menu's idle state, font 1 characters bob up to 4 px in a wave.
     */
    public int drawText(String text, int x, int y, int color, int anchor, int font) {
        // Example for font 1, centred: 10 characters at x 88 start at 88 - 35 = 53.
        int startX;
        switch (anchor) {
            case Graphics.HCENTER | Graphics.TOP: {
                if (font == 1) {
                    startX = x - text.length() * 7 / 2;
                    break;
                }
                // Font 0 centring sums per-character widths; all codes must lie within the
                // charWidths table.
                int width = 0;
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    width += charWidths[c - 32];
                }
                startX = x - width / 2;
                break;
            }
            case Graphics.LEFT | Graphics.BOTTOM:
                startX = x;
                // Bottom anchors draw from 10 px above y.
                y -= 10;
                break;
            case Graphics.RIGHT | Graphics.BOTTOM:
                startX = x - text.length() * 7;
                y -= 10;
                break;
            default:
                startX = x;
                break;
        }
        // Stays 0, so drawScrollList, which adds the result, spaces its lines exactly 10 px apart.
        int result = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int charY = y;
            // Wave: (scrollTicks + i) % 8 gives 0..7 and |4 - that| gives 4..0..3. With
            // scrollTicks 0 the first character drops 4 px and the fifth sits at y.
            if (scrollMode != 99 && font == 1) {
                charY = y + Math.abs(4 - (scrollTicks + i) % 8);
            }
            renderer.drawChar(startX, charY, c, color, font);
            if (font == 1) {
                startX += 7;
            } else {
                // Font 0 advances by the same table width used for centring, so the measured and
                // drawn widths agree.
                startX += charWidths[c - 32];
            }
        }
        return result;
    }

    /**
     * The key helpers read the canvas key array directly; clearKeys resets it, so a handled press
     * is not seen again.
     */
    private boolean keyUp() {
        return canvas.keys[GameCanvas.UP];
    }

    private boolean keyRight() {
        return canvas.keys[GameCanvas.RIGHT];
    }

    private boolean keyLeft() {
        return canvas.keys[GameCanvas.LEFT];
    }

    private boolean keyDown() {
        return canvas.keys[GameCanvas.DOWN];
    }

    private boolean keySelect() {
        return canvas.keys[GameCanvas.FIRE];
    }

    /**
     * Slots 12, 11, 14 and 15 are the extra keys read into input bits 256, 512, 32 and 64.
     */
    private boolean keyAction() {
        return canvas.keys[12];
    }

    private boolean keyFire() {
        return canvas.keys[11];
    }

    private boolean isNeverPressed() {
        return false;
    }

    private boolean keySoftLeft() {
        return canvas.keys[14];
    }

    /**
     * A pending platform pause is reported once as a back press and then cleared, so readInput
     * turns it into bit 64.
     */
    private boolean keyBack() {
        if (GameCanvas.midlet.paused) {
            GameCanvas.midlet.paused = false;
            return true;
        }
        return canvas.keys[15];
    }

    /**
     * Bits: 1 up, 2 right, 4 down, 8 left, 16 select, 32 soft-left, 64 back, 256 and 512 extra
     * keys, 1024 from isNeverPressed. updatePlayer stores the word in playerState[14] and tests
     * these bits.
     */
    private int readInput() {
        return (keyUp() ? 1 : 0) | (keyRight() ? 2 : 0) | (keyDown() ? 4 : 0) | (keyLeft() ? 8 : 0)
                | (keySelect() ? 16 : 0) | (keyAction() ? 256 : 0) | (keyFire() ? 512 : 0)
                | (isNeverPressed() ? 1024 : 0) | (keySoftLeft() ? 32 : 0) | (keyBack() ? 64 : 0);
    }

    /**
     * Handlers call this after acting, so a held key does not repeat every frame.
     */
    private void clearKeys() {
        for (int i = 0; i < canvas.keys.length; i++) {
            canvas.keys[i] = false;
        }
    }

    /**
     * Menu frame loop. It handles scrolling, back, soft-key and select in that order, then draws
     * the current screen. It returns when screenId becomes 17 (play) or the quit screen exits the
     * application.
     */
    private void runMenuLoop() {
        frameCounter = 0;
        menuSelection = 0;
        int done = 0;
        // Lines for screens 7 and 8, replaced by loadMessages when those screens open.
        String[] messageArray = {""};
        while (done == 0) {
            long startTime = System.currentTimeMillis();
            blinkTick++;
            renderer.beginFrame();
            // While a caption slides in, keys are dropped, so a slide cannot be interrupted.
            if (scrollMode != 99) {
                clearKeys();
            }
            boolean up = keyUp();
            boolean down = keyDown();
            boolean right = keyRight();
            boolean left = keyLeft();
            boolean select = canvas.keys[GameCanvas.FIRE];
            boolean softKey = canvas.keys[14];
            boolean back = canvas.keys[15];
            // Screens 0-4 show one entry at a time; left and right cycle through the entries with
            // a slide.
            boolean mainMenus = screenId == 0 || screenId == 1 || screenId == 2 || screenId == 3 || screenId == 4;
            // Screen 5 is a scrolled text list that up and down move, clamped to 0..length -
            // visibleRows.
            boolean scroll = screenId == 5;
            if (up && scroll) {
                menuScroll--;
                if (menuScroll <= 0) {
                    menuScroll = 0;
                }
            } else if (down && scroll) {
                menuScroll++;
                if (menuScroll >= texts[screenId].length - visibleRows) {
                    menuScroll = texts[screenId].length - visibleRows;
                }
            } else if (right && mainMenus) {
                // Wraps from the last entry to the first; scrollMode 1 slides the caption in from
                // the right, 0 from the left.
                menuSelection = menuSelection < texts[screenId].length - 1 ? menuSelection + 1 : 0;
                scrollMode = 1;
                scrollOffset = 0;
                clearKeys();
            } else if (left && mainMenus) {
                menuSelection = menuSelection > 0 ? menuSelection - 1 : texts[screenId].length - 1;
                scrollMode = 0;
                scrollOffset = 0;
                clearKeys();
            }
            // Back goes from 3 to 2, and screens 2, 4, 7, 8, 9 and 11 return to the main menu 0.
            // Other screens act only through the cases below; 0 and 1 match none of them.
            if (back) {
                if (screenId == 3) {
                    screenId = 2;
                    menuSelection = 0;
                    textX = 0;
                } else if (screenId != 11 && screenId != 7 && screenId != 8 && screenId != 9
                        && (!mainMenus || screenId == 0 || screenId == 1)) {
                    // Back on the sound prompt means sound off, then the title screen.
                    if (screenId == 14) {
                        soundEnabled = 0;
                        screenId = 12;
                        setSoftKeys(5);
                        saveSettings();
                        menuSelection = 0;
                    } else if (screenId == 15) {
                        screenId = 4;
                        setSoftKeys(1);
                    } else if (screenId == 10) {
                        screenId = 4;
                        setSoftKeys(1);
                    } else if (screenId == 5) {
                        screenId = 1;
                        loadPending = 1;
                        setSoftKeys(0);
                    } else if (screenId == 6) {
                        setSoftKeys(4);
                        loadPending = 0;
                        resumeFlag = 0;
                        drawScoreScreen();
                        if (insertScore() == 1) {
                            screenId = 13;
                            setSoftKeys(6);
                            typedName = "";
                        } else {
                            screenId = 0;
                            setSoftKeys(0);
                            menuSelection = 0;
                            textX = 0;
                        }
                    }
                } else {
                    if (screenId == 2 || screenId == 4) {
                        textX = 0;
                    }
                    screenId = 0;
                    setSoftKeys(0);
                    menuSelection = 0;
                }
                clearKeys();
            }
            // Soft-key actions. Cases that set softKey to false stop the same press from also
            // running the select switch below; case 9 returns at once.
            if (softKey) {
                switch (screenId) {
                    // Soft-left from the pause list abandons the paused game through the tally and
                    // score entry.
                    case 5:
                        canvas.keys[14] = false;
                        loadPending = 0;
                        softKey = false;
                        setSoftKeys(4);
                        drawScoreScreen();
                        if (insertScore() == 1) {
                            screenId = 13;
                            setSoftKeys(6);
                            typedName = "";
                            break;
                        }
                        screenId = 0;
                        setSoftKeys(0);
                        menuSelection = 0;
                        break;
                    // Continue after death: the level is rebuilt (loadPending 0) and hasSavedState
                    // makes playGame restore the last save record.
                    case 6:
                        canvas.keys[14] = false;
                        loadPending = 0;
                        resumeFlag = 0;
                        softKey = false;
                        done = 1;
                        ghostMode = false;
                        tick = 0;
                        hasSavedState = true;
                        screenId = 17;
                        break;
                    // Quit confirmation leaves the application.
                    case 9:
                        canvas.keys[14] = false;
                        GameCanvas.midlet.quit();
                        return;
                    // Confirm on the clear-scores prompt empties the table and shows it.
                    case 10:
                        canvas.keys[14] = false;
                        softKey = false;
                        clearHighScores();
                        screenId = 11;
                        setSoftKeys(2);
                        break;
                    // Soft-left on the sound prompt means sound on.
                    case 14:
                        canvas.keys[14] = false;
                        softKey = false;
                        soundEnabled = 1;
                        screenId = 12;
                        setSoftKeys(5);
                        saveSettings();
                        menuSelection = 0;
                        break;
                    default:
                        break;
                }
                clearKeys();
            }
            // Select, or a soft-left not handled above, runs the action of the current screen and
            // entry.
            if (select || softKey) {
                canvas.keys[GameCanvas.FIRE] = false;
                canvas.keys[14] = false;
                switch (screenId) {
                    case 0:
                        // Main menu entries in order: new game at level 1, message set 9 on screen
                        // 7, high scores, settings screen 4, message set 10 on screen 8, and the
                        // quit prompt.
                        switch (menuSelection) {
                            // A new game resets the score and starts at level 1; done ends the
                            // loop and run() sees screen 17.
                            case 0:
                                resumeFlag = 0;
                                level = 1;
                                done = 1;
                                tick = 0;
                                score = 0;
                                ghostMode = false;
                                screenId = 17;
                                showInfoPanel = false;
                                setSoftKeys(1);
                                textX = 0;
                                break;
                            case 1:
                                screenId = 7;
                                visibleRows = 10;
                                menuScroll = 0;
                                messageArray = loadMessages(9);
                                setSoftKeys(2);
                                break;
                            case 2:
                                loadHighScores();
                                screenId = 11;
                                setSoftKeys(2);
                                break;
                            case 3:
                                screenId = 4;
                                setSoftKeys(1);
                                textX = 0;
                                break;
                            case 4:
                                screenId = 8;
                                visibleRows = 10;
                                menuScroll = 0;
                                messageArray = loadMessages(10);
                                setSoftKeys(2);
                                break;
                            case 5:
                                screenId = 9;
                                setSoftKeys(3);
                                break;
                            default:
                                break;
                        }
                        break;
                    // Pause menu: entry 0 resumes with the level still in memory, entry 1 toggles
                    // sound, entry 2 opens list screen 5.
                    case 1:
                        // resumeFlag 1 keeps startLevel from rebuilding state if it runs;
                        // loadPending, set on pause, normally skips it.
                        if (menuSelection == 0) {
                            resumeFlag = 1;
                            done = 1;
                            screenId = 17;
                            break;
                        }
                        // Toggle is saved at once, so the setting survives an exit from the menu.
                        if (menuSelection == 1) {
                            textX = 0;
                            soundEnabled = 1 - soundEnabled;
                            saveSettings();
                            break;
                        }
                        // Shows up to 10 lines, fewer when the list is shorter.
                        if (menuSelection == 2) {
                            screenId = 5;
                            setSoftKeys(3);
                            visibleRows = 10;
                            if (texts[screenId].length <= visibleRows) {
                                visibleRows = texts[screenId].length;
                            }
                            menuScroll = 0;
                        }
                        break;
                    // Level select: entries above maxLevel stay locked. Starting a level deletes
                    // the save store.
                    case 3:
                        loadPending = 0;
                        resumeFlag = 0;
                        if (menuSelection <= maxLevel) {
                            score = 0;
                            level = menuSelection;
                            ghostMode = false;
                            done = 1;
                            tick = 0;
                            screenId = 17;
                            showInfoPanel = false;
                            try {
                                RecordStore.deleteRecordStore("savedata");
                            } catch (Exception e) {
                            }
                        }
                        break;
                    // Settings: entry 0 toggles sound, entry 1 opens the clear-scores prompt.
                    case 4:
                        if (menuSelection == 0) {
                            textX = 0;
                            soundEnabled = 1 - soundEnabled;
                            saveSettings();
                            break;
                        }
                        if (menuSelection == 1) {
                            screenId = 10;
                            setSoftKeys(3);
                        }
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 14:
                        break;
                    // Select on the title starts its exit slide; the draw block below moves it out
                    // and then opens the main menu.
                    case 12:
                        stopMusic();
                        scrollTicks = 1;
                        clearSoftKeys();
                        break;
                    // Screen 16 and all unlisted screens return to the main menu.
                    case 16:
                        screenId = 0;
                        setSoftKeys(0);
                        break;
                    default:
                        screenId = 0;
                        setSoftKeys(0);
                        break;
                }
                // The selection survives on screens 1 and 3 and on screen 12, where menuSelection
                // is the music-started flag.
                if (done == 0 && screenId != 1 && screenId != 3 && screenId != 12) {
                    menuSelection = 0;
                }
                clearKeys();
            }
            boolean menuScreen = screenId == 0 || screenId == 1 || screenId == 2 || screenId == 3 || screenId == 4;
            boolean listScreen = screenId == 7 || screenId == 8 || screenId == 14 || screenId == 5;
            // Play was chosen; run() calls playGame next.
            if (screenId == 17) {
                return;
            }
            // Title screen: music track 0 starts once, on the first frame with menuSelection 0.
            // During the exit slide the offset drops 8 px a frame until the full view width is
            // passed; with tilesWide 22 that is 22 frames.
            if (screenId == 12) {
                renderer.drawImage(renderer.scrollX, renderer.scrollY, 2, 0, Graphics.TOP | Graphics.LEFT);
                if (menuSelection == 0) {
                    menuSelection = 1;
                    playMusic(0, 1);
                }
                if (scrollTicks != 0) {
                    if (scrollOffset - 8 >= -(tilesWide << 3)) {
                        scrollOffset -= 8;
                    } else {
                        scrollTicks = 0;
                        scrollOffset = 0;
                        menuSelection = 0;
                        stopMusic();
                        textX = tilesWide + 8;
                        screenId = 0;
                        setSoftKeys(0);
                    }
                }
            } else if (menuScreen) {
                renderer.drawImage(renderer.scrollX, renderer.scrollY, 2, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                drawBackdrop();
            }
            // The sound entry appends one of two texts[7] labels chosen by soundEnabled; locked
            // levels are drawn highlighted.
            if (menuScreen) {
                if (screenId == 4 && menuSelection == 0 || screenId == 1 && menuSelection == 1) {
                    drawMessage(texts[screenId][menuSelection] + " " + (soundEnabled == 1 ? texts[7][5] : texts[7][6]));
                } else if (screenId == 3 && menuSelection > maxLevel) {
                    drawMessageBox(texts[screenId][menuSelection], 1);
                } else {
                    drawMessage(texts[screenId][menuSelection]);
                }
            } else if (screenId == 14) {
                drawText(texts[7][22], tilesWide << 2, (tilesHigh << 2) - 12, 0, Graphics.HCENTER | Graphics.TOP, 0);
            } else if (screenId != 7 && screenId != 8) {
                // Lists draw visibleRows lines from menuScroll at a 12-px pitch; the caller must
                // keep menuScroll + visibleRows within the list.
                if (listScreen) {
                    for (int i = menuScroll; i < menuScroll + visibleRows; i++) {
                        drawText(texts[screenId][i], tilesWide << 2, 45 + (i - menuScroll) * 12, 0, Graphics.HCENTER | Graphics.TOP, 0);
                    }
                } else if (screenId == 9) {
                    drawText(texts[7][1], tilesWide << 2, (tilesHigh << 2) - 12, 0, Graphics.HCENTER | Graphics.TOP, 0);
                } else if (screenId == 10) {
                    drawText(texts[7][0], tilesWide << 2, (tilesHigh << 2) - 20, 0, Graphics.HCENTER | Graphics.TOP, 0);
                    drawText(texts[7][1], tilesWide << 2, tilesHigh << 2, 0, Graphics.HCENTER | Graphics.TOP, 0);
                } else if (screenId == 6) {
                    for (int i = menuScroll; i < menuScroll + 2; i++) {
                        drawText(texts[screenId][i], tilesWide << 2, 45 + (i - menuScroll) * 12, 0, Graphics.HCENTER | Graphics.TOP, 0);
                    }
                    drawText(texts[screenId][6], tilesWide << 2, 45 + 48, 0, Graphics.HCENTER | Graphics.TOP, 0);
                    drawText(texts[screenId][7], tilesWide << 2, 45 + 60, 0, Graphics.HCENTER | Graphics.TOP, 0);
                } else if (screenId != 11 && screenId != 16) {
                    // Screen 13 is name entry and screen 15 the volume slider; screens 11 and 16
                    // fall to the high-score table below.
                    if (screenId == 13) {
                        drawNameEntry();
                    } else if (screenId == 15) {
                        drawVolumeSlider();
                    }
                } else {
                    // High-score table: header, column titles, then 4 rows of name and score 20 px
                    // apart.
                    drawText(texts[7][15], tilesWide << 2, 30, 0, Graphics.HCENTER | Graphics.TOP, 1);
                    int yNamePos = 65;
                    drawText(texts[7][16], 30, yNamePos, 0, Graphics.LEFT | Graphics.BOTTOM, 1);
                    drawText(texts[7][17], 100, yNamePos, 0, Graphics.LEFT | Graphics.BOTTOM, 1);
                    yNamePos += 20;
                    for (int k = 0; k < 4; k++) {
                        drawText(highScoreNames[k], 30, yNamePos + k * 20, 0, Graphics.LEFT | Graphics.BOTTOM, 0);
                        drawText("" + highScores[k], 100, yNamePos + k * 20, 0, Graphics.LEFT | Graphics.BOTTOM, 0);
                    }
                }
            } else {
                // Screens 7 and 8 show a title from texts[0] over the loaded message lines.
                int ys = 65;
                if (screenId == 7) {
                    drawText(texts[0][1], tilesWide << 2, ys - 25, 0, Graphics.HCENTER | Graphics.TOP, 1);
                } else {
                    drawText(texts[0][4], tilesWide << 2, ys - 25, 0, Graphics.HCENTER | Graphics.TOP, 1);
                }
                // Nine rows, one fewer than visibleRows, fit between the title and the soft keys.
                drawScrollList(messageArray, visibleRows - 1, tilesWide << 2, ys);
            }
            // Soft-key captions sit 4 px above the bottom edge; the title draws only the left one,
            // plus a panel while not sliding.
            if (screenId == 12) {
                if (scrollTicks == 0) {
                    renderer.drawPrimitive(255, 0, 0, 0, 0);
                    renderer.drawPrimitive(renderer.scrollX, renderer.scrollY + (tilesHigh - 2 << 3), 50, 16, 5);
                }
                drawText(softLeft, 3, (tilesHigh << 3) - 4, 1, Graphics.LEFT | Graphics.BOTTOM, 0);
            } else {
                drawText(softLeft, 5, (tilesHigh << 3) - 4, 1, Graphics.LEFT | Graphics.BOTTOM, 0);
                drawText(softRight, 163, (tilesHigh << 3) - 4, 1, Graphics.RIGHT | Graphics.BOTTOM, 0);
            }
            canvas.repaint();
            canvas.serviceRepaints();
            // Each frame takes at least 5 ms; the loop yields while it waits.
            while (System.currentTimeMillis() - startTime < 5) {
                Thread.yield();
            }
        }
    }

    /**
     * Fills the view; score, intro, end and non-carousel menu screens start each frame with it.
     */
    public void drawBackdrop() {
        renderer.drawPrimitive(255, 255, 150, 0, 0);
        renderer.drawPrimitive(renderer.scrollX, renderer.scrollY, tilesWide << 3, tilesHigh << 3, 5);
    }

    /**
     * Draws the name being typed and commits the pending letter once the wall-clock second has
     * moved on by exactly 2 since lastKeyTime. Example: a key at 10.9 s commits when the clock
     * shows second 12, about 1.1 s later.
     */
    public void drawNameEntry() {
        int x = (tilesWide << 2) - 10;
        int y = (tilesHigh << 2) + 10;
        int fontSize = 8;
        drawText(texts[7][18], tilesWide << 2, (tilesHigh << 2) - 24, 0, Graphics.HCENTER | Graphics.TOP, 0);
        // The cursor toggles each call, so it blinks at frame rate.
        cursorVisible = !cursorVisible;
        // While fewer than 3 letters are fixed, the pending letter is shown after them.
        if (typedName.length() < 3) {
            drawText(typedName + pendingChar, x, y, 0, Graphics.LEFT | Graphics.BOTTOM, 0);
        } else {
            drawText(typedName, x, y, 0, Graphics.LEFT | Graphics.BOTTOM, 0);
        }
        // Cursor offset of 7 px per letter.
        int cursorX = typedName.length() * fontSize - typedName.length();
        renderer.drawPrimitive(255, 0, 0, 100, 0);
        if (typedName.length() == 0 && cursorVisible) {
            renderer.drawPrimitive(renderer.scrollX + x, renderer.scrollY + y + 2, fontSize, 2, 5);
        } else if (typedName.length() < 3 && cursorVisible) {
            renderer.drawPrimitive(renderer.scrollX + x + cursorX, renderer.scrollY + y + 2, fontSize, 2, 5);
        }
        renderer.drawPrimitive(renderer.scrollX + x - 10, renderer.scrollY + y - 15, 40, 20, 4);
        if (System.currentTimeMillis() / 1000L - lastKeyTime / 1000L == 2L && pendingChar != ' ' && typedName.length() < 3) {
            typedName = typedName + pendingChar;
            lastKey = 999;
            pendingChar = ' ';
            lastKeyTime = System.currentTimeMillis();
            charIndex = 0;
        }
    }

    private void drawMessage(String msg) {
        drawMessageBox(msg, 0);
    }

    /**
     * Draws a menu caption sliding toward the centre. scrollOffset grows 8 px per frame until it
     * passes half the view width; scrollMode 99 then pins the caption at the centre. Example: with
     * tilesWide 22 it stops after 12 frames at 96.
     */
    private void drawMessageBox(String msg, int highlighted) {
        try {
            int yPos = 27;
            // Errors while drawing are swallowed so the menu loop keeps running.
            if (Math.abs(scrollOffset) <= tilesWide << 2) {
                scrollOffset += 8;
            } else {
                scrollMode = 99;
            }
            // Mode 0 puts the caption at x = offset (coming from the left); mode 1 at width -
            // offset (coming from the right).
            int dir = scrollOffset;
            if (scrollMode == 99) {
                scrollTicks = 0;
                dir = tilesWide << 2;
            } else {
                scrollTicks++;
                if (scrollMode == 1) {
                    dir = (tilesWide << 3) - scrollOffset;
                }
            }
            // This one entry is split into two lines: its first five characters, then everything
            // after the sixth.
            if (msg.equals(texts[4][1])) {
                drawText(msg.substring(0, 5), dir, (tilesHigh << 3) - yPos - 10, highlighted == 0 ? 0 : 1, Graphics.HCENTER | Graphics.TOP, 1);
                drawText(msg.substring(6), dir, (tilesHigh << 3) - yPos, highlighted == 0 ? 0 : 1, Graphics.HCENTER | Graphics.TOP, 1);
            } else {
                drawText(msg, dir, (tilesHigh << 3) - yPos, highlighted == 0 ? 0 : 1, Graphics.HCENTER | Graphics.TOP, 1);
            }
            // Once settled, paired arrows on both sides bob by one pixel every other frame.
            if (scrollMode == 99) {
                renderer.drawSprite(renderer.scrollX + renderer.sprites[3][0] + 5 + 7 - (blinkTick >> 1 & 1), renderer.scrollY + (tilesHigh << 3) - 23, 3, 0, 3);
                renderer.drawSprite(renderer.scrollX + renderer.sprites[3][0] + 5 - (blinkTick >> 1 & 1), renderer.scrollY + (tilesHigh << 3) - 23, 3, 0, 3);
                renderer.drawSprite(renderer.scrollX + (tilesWide << 3) - renderer.sprites[3][0] - 10 + (blinkTick >> 1 & 1), renderer.scrollY + (tilesHigh << 3) - 23, 3, 0, 1);
                renderer.drawSprite(renderer.scrollX + (tilesWide << 3) - renderer.sprites[3][0] - 10 - 7 + (blinkTick >> 1 & 1), renderer.scrollY + (tilesHigh << 3) - 23, 3, 0, 1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Top loop: each pass runs the menu and, if it ended on screen 17, shows a loading frame and
     * plays until death, pause, the end screen or quitting.
     */
    public void run() {
        renderer.loadImage(2);
        renderer.setViewSize(GameCanvas.viewWidth, GameCanvas.viewHeight);
        while (true) {
            // running false marks the canvas as outside play while the menu runs.
            canvas.running = false;
            runMenuLoop();
            if (screenId == 17) {
                drawLoadingTick();
                playGame();
            }
        }
    }

    /**
     * One frame showing a loading caption, drawn before level loading stalls the thread.
     */
    private void drawLoadingTick() {
        drawBackdrop();
        drawText(texts[7][11], tilesWide << 2, (tilesHigh << 2) - 12, 0, Graphics.HCENTER | Graphics.TOP, 0);
        canvas.repaint();
        canvas.serviceRepaints();
        try {
            Thread.sleep(5L);
        } catch (Exception ex) {
        }
    }

    /**
     * Writes the level, then the player fields, then one record per saved entity, to the single
     * record in "savedata". loadGame reads in this exact order, so both must change together.
     */
    private void saveGame() {
        // Clears the continue flag.
        hasSavedState = false;
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream outputWriter = new DataOutputStream(outputStream);
            outputWriter.writeInt(level);
            outputWriter.writeInt(playerState[0]);
            outputWriter.writeInt(playerState[1]);
            outputWriter.writeInt(playerState[6]);
            outputWriter.writeInt(playerState[15]);
            outputWriter.writeInt(playerState[16]);
            outputWriter.writeInt(playerState[17]);
            outputWriter.writeInt(playerState[18]);
            outputWriter.writeInt(playerState[19]);
            outputWriter.writeInt(playerState[7]);
            outputWriter.writeInt(playerState[8]);
            outputWriter.writeInt(playerState[9]);
            outputWriter.writeInt(playerState[10]);
            // Only the facing bit of the flags is kept.
            outputWriter.writeInt(playerState[11] & 1);
            outputWriter.writeInt(playerState[12]);
            // Records follow entity index order, type first and then that type's fields; types not
            // listed write nothing.
            for (int i = 0; i < entityCount; i++) {
                int[] b = entities[i];
                switch (b[0]) {
                    case 2:
                    case 31:
                        outputWriter.writeInt(b[0]);
                        outputWriter.writeInt(b[7]);
                        outputWriter.writeInt(b[8]);
                        outputWriter.writeInt(b[10]);
                        outputWriter.writeInt(b[9]);
                        break;
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        outputWriter.writeInt(b[0]);
                        outputWriter.writeInt(b[4]);
                        outputWriter.writeInt(b[7]);
                        break;
                    case 12:
                        outputWriter.writeInt(b[0]);
                        outputWriter.writeInt(b[6]);
                        break;
                    case 13:
                        outputWriter.writeInt(b[0]);
                        outputWriter.writeInt(b[6]);
                        outputWriter.writeInt(b[7]);
                        outputWriter.writeInt(b[8]);
                        outputWriter.writeInt(b[9]);
                        outputWriter.writeInt(b[10]);
                        break;
                    case 17:
                        outputWriter.writeInt(b[0]);
                        outputWriter.writeInt(b[6]);
                        break;
                    case 20:
                    case 21:
                        outputWriter.writeInt(b[0]);
                        outputWriter.writeInt(b[6]);
                        outputWriter.writeInt(b[8]);
                        outputWriter.writeInt(b[9]);
                        break;
                    case 24:
                        outputWriter.writeInt(b[0]);
                        outputWriter.writeInt(b[6]);
                        outputWriter.writeInt(b[7]);
                        outputWriter.writeInt(b[8]);
                        outputWriter.writeInt(b[9]);
                        outputWriter.writeInt(b[10]);
                        break;
                    case 25:
                        outputWriter.writeInt(b[0]);
                        outputWriter.writeInt(b[5]);
                        outputWriter.writeInt(b[6]);
                        break;
                    case 30:
                        outputWriter.writeInt(b[0]);
                        outputWriter.writeInt(b[5]);
                        break;
                    default:
                        break;
                }
            }
            byte[] array = outputStream.toByteArray();
            // One record: added the first time, then overwritten as record 1.
            RecordStore rs = RecordStore.openRecordStore("savedata", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(array, 0, array.length);
            } else {
                rs.setRecord(1, array, 0, array.length);
            }
            rs.closeRecordStore();
            outputWriter.close();
            outputStream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Restores the save made by saveGame, but only if it belongs to the current level. It is
     * applied after startLevel rebuilt the level, so fields not saved keep their fresh values.
     */
    private void loadGame() {
        ByteArrayInputStream inputStream = null;
        DataInputStream inputReader = null;
        hasSavedState = false;
        try {
            // Opening with create true means a missing store yields 0 records and nothing is
            // restored.
            RecordStore rs = RecordStore.openRecordStore("savedata", true);
            if (rs.getNumRecords() > 0) {
                byte[] array = rs.getRecord(1);
                if (array != null) {
                    inputStream = new ByteArrayInputStream(array);
                    inputReader = new DataInputStream(inputStream);
                    rs.closeRecordStore();
                    // A save from another level is ignored.
                    if (inputReader.readInt() != level) {
                        return;
                    }
                    playerState[0] = inputReader.readInt();
                    playerState[1] = inputReader.readInt();
                    playerState[6] = inputReader.readInt();
                    playerState[15] = inputReader.readInt();
                    playerState[16] = inputReader.readInt();
                    playerState[17] = inputReader.readInt();
                    playerState[18] = inputReader.readInt();
                    playerState[19] = inputReader.readInt();
                    playerState[7] = inputReader.readInt();
                    playerState[8] = inputReader.readInt();
                    playerState[9] = inputReader.readInt();
                    playerState[10] = inputReader.readInt();
                    // Only the facing bit is restored; the other flags stay as resetPlayer set
                    // them.
                    int facing = inputReader.readInt();
                    playerState[11] &= ~1;
                    if (facing == 1) {
                        playerState[11] |= 1;
                    }
                    playerState[12] = inputReader.readInt();
                    try {
                        // Entity records are stored in entity order; reading stops at the end of the data
                        int type = inputReader.readInt();
                        for (int e = 0; e < entityCount; e++) {
                            int[] b = entities[e];
                            // An entity whose type differs from the pending record keeps its map
                            // values. This lines up because saveGame writes records only for these
                            // types, in the same index order.
                            if (type == b[0]) {
                                switch (type) {
                                    case 2:
                                    case 31:
                                        b[7] = inputReader.readInt();
                                        b[8] = inputReader.readInt();
                                        b[10] = inputReader.readInt();
                                        b[9] = inputReader.readInt();
                                        break;
                                    case 3:
                                        b[6] = inputReader.readInt();
                                        b[7] = inputReader.readInt();
                                        b[8] = inputReader.readInt();
                                        b[9] = inputReader.readInt();
                                        break;
                                    case 5:
                                    case 6:
                                    case 8:
                                    case 9:
                                    case 10:
                                    case 11:
                                        b[4] = inputReader.readInt();
                                        b[7] = inputReader.readInt();
                                        break;
                                    case 12:
                                        b[6] = inputReader.readInt();
                                        break;
                                    case 13:
                                        b[6] = inputReader.readInt();
                                        b[7] = inputReader.readInt();
                                        b[8] = inputReader.readInt();
                                        b[9] = inputReader.readInt();
                                        b[10] = inputReader.readInt();
                                        break;
                                    case 17:
                                        b[6] = inputReader.readInt();
                                        break;
                                    case 20:
                                    case 21:
                                        b[6] = inputReader.readInt();
                                        b[8] = inputReader.readInt();
                                        b[9] = inputReader.readInt();
                                        break;
                                    case 24:
                                        b[6] = inputReader.readInt();
                                        b[7] = inputReader.readInt();
                                        b[8] = inputReader.readInt();
                                        b[9] = inputReader.readInt();
                                        b[10] = inputReader.readInt();
                                        break;
                                    case 25:
                                        b[5] = inputReader.readInt();
                                        b[6] = inputReader.readInt();
                                        break;
                                    case 30:
                                        b[5] = inputReader.readInt();
                                        break;
                                    default:
                                        break;
                                }
                                // The next type is read only after a match, so the records are
                                // consumed in order.
                                type = inputReader.readInt();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        } finally {
            try {
                inputReader.close();
                inputStream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads the level header and entity list after the map in the same stream, and registers each
     * entity in every grid cell its box overlaps. Positions come in tiles and are stored in px (<<
     * 3); the box gx/gy stays in tiles.
     */
    private void loadLevel(DataInputStream stream) {
        try {
            // Start position in pixels; resetPlayer places the player here.
            startX = stream.readShort() << 3;
            startY = stream.readShort() << 3;
            enemyTotal = stream.readShort();
            // Count of entity records that follow.
            entityCount = stream.readShort();
            // The grid is sized from mapTilesW and mapTilesH, so loadMap must have run first.
            initGrid();
            // Next free link in the shared cell pool, shared across all entities of the level.
            int gridInsertIdx = 0;
            for (int i = 0; i < entityCount; i++) {
                int[] b = entities[i];
                // Each record: a type byte, x and y as shorts in tiles, then type-specific bytes.
                int type = stream.readUnsignedByte();
                short x = stream.readShort();
                short y = stream.readShort();
                b[0] = type;
                b[2] = x << 3;
                b[3] = y << 3;
                // Box corners in tiles; types with no case keep 0,0,0,0 and land in the first cell
                // only.
                int gx1 = 0;
                int gy1 = 0;
                int gx2 = 0;
                int gy2 = 0;
                switch (type) {
                    case 0:
                        gx1 = x - 7;
                        gy1 = y - 4;
                        gx2 = x + 6;
                        gy2 = y - 1;
                        break;
                    case 1:
                    case 3:
                    case 15:
                    case 21: {
                        // Patrol range in tiles, stored in px.
                        int range = stream.readUnsignedByte();
                        b[5] = range << 3;
                        // Masking clears the sign, so the start offset is 0..range px. Example:
                        // range byte 4 gives b[5] 32 and an offset of 0 to 32.
                        b[6] = (seededRandom.nextInt() & 0x7fffffff) % (b[5] + 1);
                        // Random starting direction 0 or 1 from the seeded source.
                        b[8] = seededRandom.nextInt() & 1;
                        gx1 = x - 7;
                        gy1 = y - 4;
                        gx2 = x + range + 6;
                        gy2 = y - 1;
                        break;
                    }
                    case 2:
                    case 31: {
                        int rangeX = stream.readUnsignedByte();
                        int rangeY = stream.readUnsignedByte();
                        int facing = stream.readUnsignedByte();
                        b[5] = rangeX << 3;
                        b[6] = rangeY << 3;
                        // Types 2 and 31 start halfway across their horizontal range.
                        b[7] = b[5] >> 1;
                        b[10] = facing;
                        gx1 = x - 1 - 6;
                        gy1 = y - 1;
                        gx2 = x + rangeX + 6;
                        gy2 = y + rangeY + 6;
                        break;
                    }
                    case 4:
                        gx1 = x - 3;
                        gy1 = y;
                        gx2 = x + 2;
                        gy2 = y + 3;
                        break;
                    case 5:
                    case 8: {
                        // Movers: range, phase and width bytes all scale by 8; group picks the
                        // switch group that drives types 8 and 9.
                        int range = stream.readUnsignedByte();
                        int phase = stream.readUnsignedByte();
                        int width = stream.readUnsignedByte();
                        int group = stream.readUnsignedByte();
                        b[5] = range << 3;
                        b[6] = phase << 3;
                        b[8] = width << 3;
                        b[9] = group;
                        gx1 = x - 5;
                        gy1 = y;
                        gx2 = x + range + 5;
                        gy2 = y + 2;
                        break;
                    }
                    case 6:
                    case 9: {
                        int range = stream.readUnsignedByte();
                        int phase = stream.readUnsignedByte();
                        int width = stream.readUnsignedByte();
                        int group = stream.readUnsignedByte();
                        b[5] = range << 3;
                        b[6] = phase << 3;
                        b[8] = width << 3;
                        b[9] = group;
                        gx1 = x - 5;
                        gy1 = y;
                        gx2 = x + 5;
                        gy2 = y + range + 2;
                        break;
                    }
                    case 7:
                        // Switch: b[6] is the group it activates.
                        b[6] = stream.readUnsignedByte();
                        gx1 = x - 1;
                        gy1 = y - 1;
                        gx2 = x;
                        gy2 = y;
                        break;
                    // Type 10: width and group only; it does not move.
                    case 10: {
                        int width = stream.readUnsignedByte();
                        int group = stream.readUnsignedByte();
                        b[8] = width << 3;
                        b[9] = group;
                        gx1 = x - 5;
                        gy1 = y;
                        gx2 = x + 5;
                        gy2 = y + width + 2;
                        break;
                    }
                    // Type 11 keeps its starting angle step in b[4] unscaled; b[5] 0 is the angle
                    // offset used when carrying the rider.
                    case 11: {
                        int width = stream.readUnsignedByte();
                        int start = stream.readUnsignedByte();
                        int group = stream.readUnsignedByte();
                        b[8] = width << 3;
                        b[4] = start;
                        b[9] = group;
                        b[5] = 0;
                        gx1 = x - 10;
                        gy1 = y - 10;
                        gx2 = x + 9;
                        gy2 = y + 9;
                        break;
                    }
                    // Type 12: b[5] bit 0 selects its facing.
                    case 12:
                        b[5] = stream.readUnsignedByte();
                        gx1 = x - 2;
                        gy1 = y - 3;
                        gx2 = x + 1;
                        gy2 = y - 1;
                        break;
                    case 13: {
                        int range = stream.readUnsignedByte();
                        b[5] = range << 3;
                        b[6] = (seededRandom.nextInt() & 0x7fffffff) % (b[5] + 1);
                        b[8] = seededRandom.nextInt() & 1;
                        // b[10] 0 marks a type 13 that still has its extra part, which updateFlyer
                        // draws.
                        b[10] = 0;
                        gx1 = x - 8;
                        gy1 = y - 4;
                        gx2 = x + range + 8;
                        gy2 = y - 1;
                        break;
                    }
                    case 17:
                        b[5] = stream.readUnsignedByte();
                        gx1 = x - 1;
                        gy1 = y - 3;
                        gx2 = x + 1;
                        gy2 = y - 1;
                        break;
                    case 20: {
                        int range = stream.readUnsignedByte();
                        b[5] = range << 3;
                        b[6] = (seededRandom.nextInt() & 0x7fffffff) % (b[5] + 1);
                        b[8] = seededRandom.nextInt() & 1;
                        gx1 = x - 2;
                        gy1 = y;
                        gx2 = x + 1;
                        gy2 = y + range;
                        break;
                    }
                    case 24: {
                        int range = stream.readUnsignedByte();
                        b[5] = range << 3;
                        b[6] = (seededRandom.nextInt() & 0x7fffffff) % (b[5] + 1);
                        b[8] = seededRandom.nextInt() & 1;
                        gx1 = x - 4;
                        gy1 = y - 4;
                        gx2 = x + range + 3;
                        gy2 = y - 1;
                        break;
                    }
                    case 25:
                        gx1 = x - 1;
                        gy1 = y;
                        gx2 = x;
                        gy2 = y + 2;
                        break;
                    case 26:
                        gx1 = x - 1;
                        gy1 = y - 2;
                        gx2 = x;
                        gy2 = y - 1;
                        break;
                    case 27:
                        // Shifts type 27 by 4 px to the centre of its tile.
                        b[2] += 4;
                        b[3] += 4;
                        b[5] = 0;
                        gx1 = x - 15;
                        gy1 = y - 2;
                        gx2 = x + 15;
                        gy2 = y + 10;
                        break;
                    case 28:
                        b[5] = stream.readUnsignedByte();
                        gx1 = x - 2;
                        gy1 = y - 3;
                        gx2 = x + 1;
                        gy2 = y - 1;
                        // Turret timer start; updateTurret's cycle runs from 3 to 100, so the
                        // first volley comes later than a full cycle would.
                        b[4] = 55;
                        break;
                    case 29:
                    case 30:
                    case 32:
                        gx1 = x - 1;
                        gy1 = y - 2;
                        gx2 = x + 1;
                        gy2 = y - 1;
                        break;
                    // Type 33: direction 0-3 and a group, 10 meaning any group in updateOrbiter.
                    case 33: {
                        int direction = stream.readUnsignedByte();
                        int group = stream.readUnsignedByte();
                        b[5] = direction;
                        b[8] = group;
                        gx1 = x - 1;
                        gy1 = y - 3;
                        gx2 = x + 1;
                        gy2 = y - 1;
                        break;
                    }
                    case 34:
                    case 36: {
                        int first = stream.readUnsignedByte();
                        int second = stream.readUnsignedByte();
                        b[5] = first;
                        b[6] = second;
                        gx1 = x - 1;
                        gy1 = y - 3;
                        gx2 = x + 1;
                        gy2 = y - 1;
                        break;
                    }
                    // Type 35: both bytes scale by 8 and become the position of its second drawn
                    // shape.
                    case 35: {
                        int first = stream.readUnsignedByte();
                        int second = stream.readUnsignedByte();
                        b[5] = first << 3;
                        b[6] = second << 3;
                        gx1 = x - 5;
                        gy1 = y;
                        gx2 = x + 5;
                        gy2 = y + 14;
                        break;
                    }
                    default:
                        break;
                }
                // Register the entity in every grid cell its bounding box touches
                int cx1 = gx1 >> 3;
                // Example: a box from tile 10 to tile 30 covers cells 1 to 3.
                int cy1 = gy1 >> 3;
                int cx2 = gx2 >> 3;
                int cy2 = gy2 >> 3;
                // Clamping keeps boxes at the map edges inside the grid.
                if (cx1 < 0) {
                    cx1 = 0;
                }
                if (cy1 < 0) {
                    cy1 = 0;
                }
                if (cx2 >= gridWidth) {
                    cx2 = gridWidth - 1;
                }
                if (cy2 >= gridHeight) {
                    cy2 = gridHeight - 1;
                }
                // Cell index for the top-left covered cell, advanced cell by cell.
                int idx = cx1 + cy1 * gridWidth;
                for (int cy = cy1; cy <= cy2; cy++) {
                    for (int cx = cx1; cx <= cx2; cx++) {
                        // Pushes a link at the head of the cell's list; the walk in playGame
                        // follows these links until 65535.
                        gridCellEntity[gridInsertIdx] = (byte) i;
                        gridCellNext[gridInsertIdx] = gridCellHead[idx];
                        gridCellHead[idx] = (short) gridInsertIdx++;
                        idx++;
                    }
                    // Skips the cells right of the box to reach the first covered cell of the next
                    // row.
                    idx += gridWidth - (cx2 - cx1 + 1);
                }
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Moves, draws and retires each live effect. Type 1 is the player's shot; types 3, 6 and 7 are
     * enemy shots; type 5 is a bouncing object.
     */
    private void updateEffects() {
        for (int i = 0; i < 16; i++) {
            int[] e = effects[i];
            if (e[0] != 0) {
                // A mode-5 probe below 0 means the point is inside solid tile pixels or in the
                // underside band of a platform entity.
                boolean remove = probeSolid(tick, e[2] >> 8, e[3] >> 8, 5) < 0;
                switch (e[0]) {
                    case 1:
                        // A shot touching solid 15 px lower bursts into particle 20 and is
                        // retired.
                        if (probeSolid(tick, e[2] >> 8, (e[3] >> 8) + 15, 5) < 0) {
                            spawnParticle(20, 0, e[2] >> 8, e[3] >> 8);
                            freeEffect(i);
                            break;
                        }
                        // Shots more than 16 px beyond the left or right of the view are retired;
                        // visible ones fall by 32/256 px per frame squared.
                        if (e[2] >> 8 <= renderer.scrollX + (tilesWide << 3) + 16 && e[2] >> 8 >= renderer.scrollX - 16) {
                            e[5] += 32;
                            e[2] += e[4];
                            e[3] += e[5];
                            renderer.drawSprite(e[2] >> 8, e[3] >> 8, 161, 0, (tick >> 1 & 1) == 0 ? 4 : 0);
                            break;
                        }
                        freeEffect(i);
                        break;
                    // Enemy shots: type 3 falls straight at its start speed, 6 and 7 also travel
                    // sideways and gain 64 or 128 of fall speed per frame.
                    case 3:
                    case 6:
                    case 7: {
                        boolean hitPlayer = false;
                        int dx = (e[2] >> 8) - playerState[0];
                        int dy = (e[3] >> 8) - playerState[1];
                        // Hit box of 24 px to either side and -4 to 24 px vertically around the
                        // player's origin.
                        if (playerState[4] > 0 && dx > -24 && dx < 24 && dy > -4 && dy < 24) {
                            damagePlayer(tick, dx < 0);
                            remove = true;
                            hitPlayer = true;
                        }
                        // Retired shots leave a burst. Particle types 2, 4 and 5 keep x in px and
                        // y in 1/256 px, which matches how updateParticles draws them.
                        if (remove) {
                            if (e[0] == 6) {
                                spawnParticle(2, 0, e[2] >> 8, e[3]);
                            } else if (e[0] == 7 && !hitPlayer) {
                                spawnParticle(4, e[1], e[2] >> 8, e[3]);
                            } else if (e[0] == 7) {
                                spawnParticle(5, e[1], e[2] >> 8, e[3]);
                            } else {
                                spawnParticle(2, 0, e[2] >> 8, e[3]);
                            }
                            freeEffect(i);
                            break;
                        }
                        // Gravity applies after the remove check, so a shot's last frame is not
                        // moved.
                        if (e[0] == 7) {
                            e[5] += 128;
                        } else if (e[0] == 6) {
                            e[5] += 64;
                        }
                        if (e[0] != 3) {
                            e[2] += e[4];
                        }
                        e[3] += e[5];
                        if (e[0] == 7) {
                            renderer.drawSprite(e[2] >> 8, e[3] >> 8, 105, 0, e[1] == 0 ? 4 : 0);
                            break;
                        }
                        if (e[0] == 6) {
                            renderer.drawSprite(e[2] >> 8, e[3] >> 8, 48 + (tick >> 1 & 1), 0, 0);
                            break;
                        }
                        renderer.drawSprite(e[2] >> 8, e[3] >> 8, 126, 0, 0);
                        break;
                    }
                    // The type-5 object hurts on contact within 12 px across and -4..40 px down.
                    case 5: {
                        int dx = (e[2] >> 8) - playerState[0];
                        int dy = (e[3] >> 8) - playerState[1];
                        if (playerState[4] > 0 && dx > -12 && dx < 12 && dy > -4 && dy < 40) {
                            damagePlayer(tick, dx < 0);
                            spawnParticle(2, 0, e[2] >> 8, e[3]);
                            freeEffect(i);
                            break;
                        }
                        int probe = 10;
                        // Probes downward in 96-unit steps over this frame's fall, stopping at the
                        // first contact, so a fast fall does not pass through thin ground.
                        for (int step = 0; step < e[5] + 96; step += 96) {
                            probe = probeSolid(tick, e[2] + e[4] >> 8, e[3] + step >> 8, 5);
                            if (probe <= 0) {
                                break;
                            }
                        }
                        // On landing it bounces with a smaller rebound each time: bounce n (n
                        // below 6) gives -1840 + n*300, later bounces -140. Example: the first
                        // landing gives -1540.
                        if (probe <= 0) {
                            e[5] = -1840 + (++e[6] < 6 ? e[6] * 300 : 1700);
                            e[2] += e[4];
                            e[3] += e[5];
                            // A landing point on a tile of type other than 0, 1 or 2 ends it with
                            // a burst.
                            int tileType = getTileType(e[2] >> 8, e[3] + e[5] >> 8);
                            if (tileType != 0 && tileType != 1 && tileType != 2) {
                                spawnParticle(2, 0, e[2] >> 8, e[3]);
                                freeEffect(i);
                                break;
                            }
                        } else {
                            // In the air it gains 96 of fall speed per frame.
                            e[5] += 96;
                        }
                        e[2] += e[4];
                        e[3] += e[5];
                        renderer.drawSprite(e[2] >> 8, (e[3] >> 8) - 10, 77, 0, 0);
                        int sprite = 78;
                        int flags;
                        // Even bounce counts use sprite 78 and odd use 79; the flags come from the
                        // count and the travel direction.
                        if (e[6] % 2 == 0) {
                            flags = Math.abs((e[6] - (e[4] > 0 ? 1 : 0)) / 2 % 4 - (e[4] > 0 ? 0 : 3));
                        } else {
                            sprite = 79;
                            flags = Math.abs(e[6] / 2 % 4 - (e[4] > 0 ? 0 : 3));
                        }
                        renderer.drawSprite(e[2] >> 8, (e[3] >> 8) - 6, sprite, 0, flags);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Advances, draws and retires each particle by type; a slot ends once its age p[1] or its
     * position passes a limit. Types 9, 10, 11 and 21 are queued to draw after the player.
     */
    private void updateParticles() {
        for (int i = 0; i < 16; i++) {
            int[] p = particles[i];
            switch (p[0]) {
                // Type 2 lasts 6 frames and steps its sprite every 2 frames.
                case 2:
                    if (p[1] >= 6) {
                        freeParticle(i);
                        break;
                    }
                    renderer.drawSprite(p[2], p[3] >> 8, 46 + (p[1] >> 1), 0, 0);
                    break;
                // Type 4 shows for 4 frames and type 5 for 2.
                case 4:
                    if (p[1] >= 4) {
                        freeParticle(i);
                        break;
                    }
                    renderer.drawSprite(p[2], p[3] >> 8, 106, 0, 0);
                    break;
                case 5:
                    if (p[1] >= 2) {
                        freeParticle(i);
                        break;
                    }
                    renderer.drawSprite(p[2], p[3] >> 8, 104, 0, 0);
                    renderer.drawSprite(p[2], p[3] >> 8, 107, 0, 0);
                    break;
                // Falls with 60 of gravity per frame until it leaves the map bottom.
                case 7:
                    p[5] += 60;
                    p[3] += p[5];
                    // mapTilesH << 11 is the map height in pixels (tiles * 8) in 1/256 px units.
                    if (p[3] > mapTilesH << 11) {
                        freeParticle(i);
                        break;
                    }
                    renderer.drawSprite(p[2] >> 8, p[3] >> 8, 123, 0, p[4] == 0 ? 4 : 0);
                    break;
                case 8:
                    p[5] += 60;
                    p[3] += p[5];
                    // Retired 4 tiles (32 px) below the map bottom.
                    if (p[3] > mapTilesH + 4 << 11) {
                        freeParticle(i);
                        break;
                    }
                    renderer.drawSprite(p[2] >> 8, p[3] >> 8, 86, 0, (tick & 4) == 0 ? 4 : 0);
                    break;
                // Types 9 and 10 last 12 frames, with a new sprite every 4.
                case 9:
                case 10:
                    if (p[1] >= 12) {
                        freeParticle(i);
                        break;
                    }
                    queueDraw(p[2] >> 8, (p[3] >> 8) - 4, 168 + p[1] / 4, (tick & 2) == 0 ? 4 : 0);
                    break;
                // Fall damped by 31/32: speed settles where v = (v + 80) * 31/32, so v = 2480,
                // about 9.7 px per frame.
                case 11:
                    p[5] = (p[5] + 80) * 31 >> 5;
                    p[3] += p[5];
                    if (p[3] > mapTilesH + 4 << 11) {
                        freeParticle(i);
                        break;
                    }
                    // Within 3 tiles of the view bottom it switches to the single sprite 167.
                    if (p[3] >> 8 >= renderer.scrollY + (tilesHigh - 3 << 3)) {
                        queueDraw(p[2] >> 8, p[3] >> 8, 167, p[4] == 0 ? 4 : 0);
                        break;
                    }
                    queueDraw(p[2] >> 8, p[3] >> 8, 165 + (tick >> 1 & 1), p[4] == 0 ? 4 : 0);
                    break;
                case 12:
                    p[5] += 60;
                    p[3] += p[5];
                    if (p[3] > mapTilesH << 11) {
                        freeParticle(i);
                        break;
                    }
                    renderer.drawSprite(p[2] >> 8, p[3] >> 8, 115, 0, p[4] == 0 ? 4 : 0);
                    break;
                // Debris: speed drifts by a random amount, gravity 16, and it ends when it enters
                // solid tiles or drops 32 px below the view.
                case 14:
                    p[4] += (random.nextInt() & 0x7f) - 64;
                    p[5] += 16;
                    p[2] += p[4];
                    p[3] += p[5];
                    if (probeSolid(tick, p[2] >> 8, p[3] >> 8, 1) >= 0 && p[3] >> 8 <= renderer.scrollY + tilesHigh * 8 + 32) {
                        renderer.drawSprite(p[2] >> 8, p[3] >> 8, 127 + (tick + i >> 2 & 1), 0, (tick + i >> 2 & 3) == 2 ? 4 : 0);
                        break;
                    }
                    freeParticle(i);
                    break;
                // Finer debris, with a smaller random drift.
                case 15:
                    p[4] += (random.nextInt() & 0x1f) - 16;
                    p[5] += 16;
                    p[2] += p[4];
                    p[3] += p[5];
                    if (probeSolid(tick, p[2] >> 8, p[3] >> 8, 1) >= 0 && p[3] >> 8 <= renderer.scrollY + tilesHigh * 8 + 32) {
                        renderer.drawSprite(p[2] >> 8, p[3] >> 8, 54 + (tick + i >> 2 & 1), 0, (tick + i >> 2 & 3) == 2 ? 4 : 0);
                        break;
                    }
                    freeParticle(i);
                    break;
                // A cluster of four sprites that falls faster (32 gravity).
                case 16:
                    p[4] += (random.nextInt() & 0xf) - 8;
                    p[5] += 32;
                    p[2] += p[4];
                    p[3] += p[5];
                    if (probeSolid(tick, p[2] >> 8, p[3] >> 8, 1) >= 0 && p[3] >> 8 <= renderer.scrollY + tilesHigh * 8 + 32) {
                        renderer.drawSprite(p[2] >> 8, p[3] >> 8, 50 + (tick + i >> 2 & 1), 0, (tick + i >> 2 & 3) == 2 ? 4 : 0);
                        renderer.drawSprite((p[2] >> 8) - 1, p[3] >> 8, 54 + (tick + i >> 2 & 1), 0, (tick + i >> 2 & 3) == 2 ? 4 : 0);
                        renderer.drawSprite((p[2] >> 8) - 7, (p[3] >> 8) + 4, 54 + (tick + i >> 2 & 1), 0, (tick + i >> 2 & 3) == 2 ? 4 : 0);
                        renderer.drawSprite((p[2] >> 8) + 1, (p[3] >> 8) + 5, 54 + (tick + i >> 2 & 1), 0, (tick + i >> 2 & 3) == 2 ? 4 : 0);
                        break;
                    }
                    freeParticle(i);
                    break;
                case 17:
                    p[4] += (random.nextInt() & 0x7f) - 64;
                    p[5] += 16;
                    p[2] += p[4];
                    p[3] += p[5];
                    if (probeSolid(tick, p[2] >> 8, p[3] >> 8, 1) >= 0 && p[3] >> 8 <= renderer.scrollY + tilesHigh * 8 + 32) {
                        renderer.drawSprite(p[2] >> 8, p[3] >> 8, 119 + (tick + i >> 2 & 1), 0, (tick + i >> 2 & 3) == 2 ? 4 : 0);
                        break;
                    }
                    freeParticle(i);
                    break;
                // Type 20 holds pixel coordinates, not 1/256 units, and lasts 12 frames.
                case 20:
                    if (p[1] >= 12) {
                        freeParticle(i);
                        break;
                    }
                    renderer.drawSprite(p[2], p[3], 162 + (p[1] >> 2 & 3), 0, 0);
                    break;
                // Rises faster each frame (-200 per frame) for 15 frames.
                case 21:
                    p[5] -= 200;
                    p[3] += p[5];
                    if (p[1] >= 15) {
                        freeParticle(i);
                        break;
                    }
                    queueDraw(p[2] >> 8, p[3] >> 8, 172, 0);
                    break;
                // Score popup. p[2],p[3] are world pixels, p[5] is the number shown and p[4] is a
                // climb speed lowered by 50 each frame; >> 8 rounds down, so it rises at least 1
                // px every frame.
                case 22:
                    p[4] -= 50;
                    p[3] += p[4] >> 8;
                    if (p[1] >= 30) {
                        freeParticle(i);
                        break;
                    }
                    // drawText takes screen coordinates, so the scroll position is subtracted;
                    // levels 6 and up use colour 1.
                    if (level < 6) {
                        drawText("" + p[5], p[2] - renderer.scrollX, p[3] - renderer.scrollY, 0, Graphics.HCENTER | Graphics.TOP, 1);
                        break;
                    }
                    drawText("" + p[5], p[2] - renderer.scrollX, p[3] - renderer.scrollY, 1, Graphics.HCENTER | Graphics.TOP, 1);
                    break;
                default:
                    break;
            }
            // Age advances for every slot, idle ones included; addParticle sets the age on reuse.
            p[1]++;
        }
    }

    /**
     * Moves the picked-up marker toward screen point (52,13), where drawLivesHud prints the
     * remaining count, and credits it on arrival.
     */
    private void updateMarker() {
        frameCounter++;
        // Vertical approach: 4 px per frame while more than 4 px away, then 1 px. Example: y 20
        // goes to 16, 15, 14, 13.
        if (markerY - 4 > 13) {
            markerY -= 4;
        } else if (markerY > 13) {
            markerY--;
        } else {
            markerY = 13;
        }
        // Horizontal approach: 8 px steps while more than 8 px off, then 1 px.
        if (52 > markerX + 8) {
            markerX += 8;
        } else if (52 > markerX) {
            markerX++;
        } else if (52 < markerX - 8) {
            markerX -= 8;
        } else if (52 < markerX) {
            markerX--;
        }
        if (markerY <= 13 && 52 == markerX) {
            markerActive = false;
            // Each delivered marker lowers the HUD count and counts toward opening the exit.
            playerState[19]++;
        } else {
            renderer.drawSprite(renderer.scrollX + markerX, renderer.scrollY + markerY, 16, 0, (frameCounter >> 1) % 2 > 0 ? 0 : 4);
        }
    }

    /**
     * Tests the player's shots against a per-type box around the entity and sets entityHit for the
     * first one inside. The shot is retired, so each shot hits once and each entity takes one hit
     * per frame.
     */
    private void checkEntityHit(int[] e) {
        int x1 = e[2];
        int y1 = e[3];
        int x2 = e[2];
        int y2 = e[3];
        // Types without a case keep a zero-size box, and the strict comparisons below then reject
        // every shot.
        switch (e[0]) {
            case 2:
            case 31:
                // Defeated (state 4) types 2 and 31 keep the empty box.
                if (e[9] != 4) {
                    x1 += e[7] - 8;
                    y1 += e[8] - 16;
                    x2 += e[7] + 8;
                    y2 += e[8] + 8;
                }
                break;
            // Boxes follow the moving part: e[6] or e[7],e[8] offsets from the anchor.
            case 3:
                x1 += e[6] - 8;
                y1 -= 28;
                x2 += e[6] + 8;
                break;
            case 12:
                if (e[6] != 3) {
                    x1 -= 8;
                    y1 -= 24;
                    x2 += 8;
                    y2 += 24;
                }
                break;
            case 13:
                x1 += e[6] - 8;
                y1 -= 24;
                x2 += e[6] + 8;
                y2 += 16;
                break;
            // Type 20 is hittable only in state 0, using its vertical offset.
            case 20:
                if (e[9] == 0) {
                    y1 += e[6] - 16;
                    x1 -= 24;
                    y2 += e[6] + 8;
                    x2 += 16;
                }
                break;
            case 21:
                if (e[9] == 0) {
                    x1 += e[6] - 8;
                    y1 -= 24;
                    x2 += e[6] + 8;
                }
                break;
            case 24:
                if (e[9] != 3) {
                    x1 += e[6] - 8;
                    y1 -= 24;
                    x2 += e[6] + 8;
                }
                break;
            // Type 26 is hittable only in state 0.
            case 26:
                if (e[5] == 0) {
                    x1 -= 8;
                    y1 -= 24;
                    y2 += 24;
                    x2 += 8;
                }
                break;
            default:
                break;
        }
        for (int k = 0; k < 16; k++) {
            int[] shot = effects[k];
            if (shot[0] == 1) {
                int px = shot[2] >> 8;
                // The shot's test point is 4 px below its position.
                int py = (shot[3] >> 8) + 4;
                if (px > x1 && px < x2 && py > y1 && py < y2) {
                    entityHit = true;
                    // A hit counts toward the defeated total for types 2, 12, 20, 21, 24 and 31,
                    // and for type 13 only while e[10] is 0.
                    if (e[0] != 20 && e[0] != 21 && e[0] != 2 && e[0] != 31 && e[0] != 24 && e[0] != 12) {
                        if (e[0] == 13 && e[10] == 0) {
                            playerState[18]++;
                        }
                    } else {
                        playerState[18]++;
                    }
                    spawnParticle(20, 0, shot[2] >> 8, shot[3] >> 8);
                    freeEffect(k);
                    return;
                }
            }
        }
    }

    /**
     * Type 2 enemy hanging under a fixed anchor. State e[9] moves from 0 (idle) to 1 and 2
     * (moving), 3 (returning) and 4 (defeated). e[7],e[8] offset it from e[2],e[3], and
     * e[11],e[12] are its velocities in 1/256 px.
     */
    private void updateBouncer(int[] e, int link) {
        renderer.drawPrimitive(255, 0, 0, 0, 0);
        // A 54-px line from the anchor, with sprites at both ends, drawn in every state.
        renderer.drawPrimitive(e[2] + (e[5] >> 1), e[3] + (renderer.sprites[122][1] >> 1), e[2] + (e[5] >> 1), e[3] + (renderer.sprites[122][1] >> 1) + 54, 1);
        renderer.drawSprite(e[2] + (e[5] >> 1), e[3] + (renderer.sprites[122][1] >> 1), 130, 0, 0);
        renderer.drawSprite(e[2] + (e[5] >> 1), e[3] + (renderer.sprites[129][1] >> 1) + 54, 129, 0, 0);
        if (e[9] != 4) {
            switch (e[9]) {
                // Idle until the player comes within 90 px across and 80 px vertically.
                case 0: {
                    renderer.drawSprite(e[2] + e[7], e[3] + e[8], 121, 0, e[10] < 1 ? 4 : 0);
                    int dx = e[2] + e[7] - playerState[0];
                    int dy = e[3] + e[8] - playerState[1];
                    if (playerState[4] > 0 && dx > -90 && dx < 90 && dy > -80 && dy < 80) {
                        e[9] = 1;
                    }
                    break;
                }
                case 1:
                case 2:
                    if (playerState[4] > 0) {
                        int dx = e[2] + e[7] - playerState[0];
                        int dy = e[3] + e[8] - playerState[1];
                        // Every 15 frames (when the counter hits 10) it drops a type-3 shot while
                        // the player is 6 to 66 px below and within 40 px across.
                        if (dx > -40 && dx < 40 && dy > -66 && dy < -6 && e[4] == 10) {
                            addEffect(3, 0, e[2] + e[7] << 8, e[3] + e[8] << 8, e[2], e[3] + 2304);
                        }
                    }
                    renderer.drawSprite(e[2] + e[7], e[3] + e[8], 122 + (tick >> 2) % 3, 0, e[10] < 1 ? 4 : 0);
                    if (++e[4] >= 15) {
                        e[4] = 0;
                    }
                    // State 1 turns to 2 once it passes half the range or rises above the anchor;
                    // state 2 turns to 3 and reverses at the left end or below the vertical range.
                    if (e[9] == 1) {
                        if (e[7] < e[5] >> 1 || e[8] < 0) {
                            e[9] = 2;
                        }
                    } else if (e[9] == 2 && (e[7] < 0 || e[8] > e[6])) {
                        e[10] = 1;
                        e[9] = 3;
                    }
                    // Velocity decays by 15/16 and adds ±30, so it settles near ±480, (480 + 128)
                    // >> 8 = 2 px per frame.
                    e[11] = (e[11] * 15 >> 4) + (e[10] < 1 ? -30 : 30);
                    e[7] += e[11] + 128 >> 8;
                    e[12] = (e[12] * 15 >> 4) + (e[9] == 2 ? 20 : -20);
                    e[8] += e[12] + 128 >> 8;
                    break;
                // The return leg accelerates by ±70 until it passes the right end of its range,
                // then starts over in state 1.
                case 3:
                    renderer.drawSprite(e[2] + e[7], e[3] + e[8], 122 + (tick >> 2) % 3, 0, e[10] < 1 ? 4 : 0);
                    if (e[7] > e[5]) {
                        e[10] = 0;
                        e[9] = 1;
                    }
                    e[11] = (e[11] * 15 >> 4) + (e[10] < 1 ? -70 : 70);
                    e[7] += e[11] + 128 >> 8;
                    break;
                default:
                    break;
            }
            int dx = e[2] + e[7] - playerState[0];
            int dy = e[3] + e[8] - playerState[1];
            if (playerState[4] > 0 && dx > -16 && dx < 16 && dy > -10 && dy < 30) {
                // Landing from above while falling (more than 24 px below it, vertical speed
                // positive) defeats it and sets the player's bounce flag 0x20; other contact
                // damages the player.
                if (dy > 24 && playerState[3] > 0) {
                    entityHit = true;
                    playerState[11] |= 0x20;
                    playerState[18]++;
                } else {
                    damagePlayer(tick, dx < 0);
                }
            }
            // entityHit is reset per entity in playGame. It is set by a shot in checkEntityHit or
            // by a stomp here.
            if (entityHit) {
                // State 4 skips every branch from the next frame on, so the defeat effects run
                // once.
                e[9] = 4;
                addParticle(22, 0, e[2] + e[7], e[3] + e[8], 0, 20);
                // The body falls toward the side stored in e[10], with three debris pieces of
                // random spread.
                addParticle(7, 0, e[2] + e[7] << 8, e[3] + e[8] << 8, e[10], -320);
                for (int p = 0; p < 3; p++) {
                    addParticle(14, 0, e[2] + e[7] << 8, e[3] + e[8] << 8, (random.nextInt() & 0x1ff) - 256,
                            -256 - (random.nextInt() & 0xff));
                }
            }
        }
    }

    /**
     * Type 31, the same state machine and physics as updateBouncer, without the line or dropped
     * shots, and with its own sprites and a narrower contact band.
     */
    private void updateWalker(int[] e, int link) {
        if (e[9] != 4) {
            switch (e[9]) {
                case 0: {
                    // Idle sprite changes for 4 frames of every 100 ticks.
                    renderer.drawSprite(e[2] + e[7], e[3] + e[8], 112 + (tick % 100 > 10 && tick % 100 < 15 ? 1 : 0), 0,
                            e[10] < 1 ? 4 : 0);
                    int dx = e[2] + e[7] - playerState[0];
                    int dy = e[3] + e[8] - playerState[1];
                    // Wakes when the player is within 80 px in both directions.
                    if (playerState[4] > 0 && dx > -80 && dx < 80 && dy > -80 && dy < 80) {
                        e[9] = 1;
                    }
                    break;
                }
                case 1:
                case 2:
                    renderer.drawSprite(e[2] + e[7], e[3] + e[8], 114 + (tick >> 2) % 3, 0, e[10] < 1 ? 4 : 0);
                    if (++e[4] >= 15) {
                        e[4] = 0;
                    }
                    if (e[9] == 1) {
                        if (e[7] < e[5] >> 1 || e[8] < 0) {
                            e[9] = 2;
                        }
                    } else if (e[9] == 2 && (e[7] < 0 || e[8] > e[6])) {
                        e[10] = 1;
                        e[9] = 3;
                    }
                    e[11] = (e[11] * 15 >> 4) + (e[10] < 1 ? -30 : 30);
                    e[7] += e[11] + 128 >> 8;
                    e[12] = (e[12] * 15 >> 4) + (e[9] == 2 ? 20 : -20);
                    e[8] += e[12] + 128 >> 8;
                    break;
                case 3:
                    renderer.drawSprite(e[2] + e[7], e[3] + e[8], 114 + (tick >> 2) % 3, 0, e[10] < 1 ? 4 : 0);
                    if (e[7] > e[5]) {
                        e[10] = 0;
                        e[9] = 1;
                    }
                    e[11] = (e[11] * 15 >> 4) + (e[10] < 1 ? -70 : 70);
                    e[7] += e[11] + 128 >> 8;
                    break;
                default:
                    break;
            }
            int dx = e[2] + e[7] - playerState[0];
            int dy = e[3] + e[8] - playerState[1];
            // Touching band is 5..30 px below it; a stomp needs the same 24-px depth and a falling
            // player.
            if (playerState[4] > 0 && dx > -16 && dx < 16 && dy > 5 && dy < 30) {
                if (dy > 24 && playerState[3] > 0) {
                    entityHit = true;
                    playerState[11] |= 0x20;
                    playerState[18]++;
                } else {
                    damagePlayer(tick, dx < 0);
                }
            }
            if (entityHit) {
                e[9] = 4;
                addParticle(22, 0, e[2] + e[7], e[3] + e[8], 0, 20);
                addParticle(12, 0, e[2] + e[7] << 8, e[3] + e[8] << 8, e[10], -320);
                for (int p = 0; p < 3; p++) {
                    addParticle(17, 0, e[2] + e[7] << 8, e[3] + e[8] << 8, (random.nextInt() & 0x1ff) - 256,
                            -256 - (random.nextInt() & 0xff));
                }
            }
        }
    }

    /**
     * Type 13 patroller. e[9] is 0 (patrolling), 1 (stunned) or 2 (stomped); e[6] offsets it
     * across 0..e[5]; e[10] 0 means its extra part is still on, and the first defeat removes that
     * part.
     */
    private void updateFlyer(int[] e) {
        switch (e[9]) {
            // e[4] cycles over 12 frames; twice that picks a two-bit field of the packed constant
            // for the animation frame.
            case 0: {
                int frame = e[4] << 1;
                renderer.drawSprite(e[2] + e[6], e[3] - 7, 56 + (267031808 >> frame & 3), 0, e[8] == 0 ? 4 : 0);
                if (e[10] == 0) {
                    renderer.drawSprite(e[2] + e[6], e[3], 50 + (267031808 >> frame & 3), 0, e[8] == 0 ? 4 : 0);
                }
                if (++e[4] >= 12) {
                    e[4] = 0;
                }
                // Turns around at the ends of its range.
                if (e[8] == 0) {
                    if (e[6] < 0) {
                        e[8] = 1;
                    }
                } else if (e[6] > e[5]) {
                    e[8] = 0;
                }
                // Accelerates ±40 with 15/16 decay, settling near ±640. Rounding makes that (640 +
                // 128) >> 8 = 3 px right but (-640 + 128) >> 8 = -2 px left.
                e[7] = (e[7] * 15 >> 4) + e[8] * 80 - 40;
                e[6] += e[7] + 128 >> 8;
                int dx = e[2] + e[6] - playerState[0];
                int dy = e[3] - playerState[1];
                // Contact band is 8..40 px below it and within 16 px across.
                if (playerState[4] > 0 && dx > -16 && dx < 16 && dy >= 8 && dy <= 40) {
                    // A stomp from more than 28 px below while falling sets the bounce flag; only
                    // the first one counts as a defeat.
                    if (dy > 28 && playerState[3] > 0) {
                        entityHit = true;
                        playerState[11] |= 0x20;
                        if (e[10] == 0) {
                            playerState[18]++;
                        }
                        break;
                    }
                    // Side contact knocks the player up and away, unless they are already
                    // invulnerable.
                    if ((playerState[11] & 8) == 0) {
                        damagePlayer(tick, dx < 0, true);
                    }
                }
                break;
            }
            // Stunned: each new hit restarts the 100-frame count; a marker sprite shows above it
            // until the count ends.
            case 1:
                if (entityHit) {
                    e[4] = 0;
                }
                if (e[4] < 100) {
                    renderer.drawSprite(e[2] + e[6], e[3] - 16, 131 + (tick >> 1 & 3), 0, 0);
                }
                // falls through to draw the body
            case 2: {
                // Shared by states 1 and 2: the sprite changes after 4 frames and any leftover
                // speed decays.
                if (e[4] < 4) {
                    renderer.drawSprite(e[2] + e[6], e[3], 61, 0, e[8] == 0 ? 4 : 0);
                } else {
                    renderer.drawSprite(e[2] + e[6], e[3], 62, 0, e[8] == 0 ? 4 : 0);
                }
                e[4]++;
                // State 1 returns to patrol after 100 frames with the counter reset; state 2 drops
                // back to state 1 after 8 frames but keeps the count at 8.
                if (e[9] == 1 && e[4] == 100 || e[9] == 2 && e[4] == 8) {
                    if (e[9] != 2 || e[4] != 8) {
                        e[4] = 0;
                    }
                    e[9]--;
                }
                e[7] = e[7] * 15 >> 4;
                e[6] += e[7] + 128 >> 8;
                int dx = e[2] + e[6] - playerState[0];
                int dy = e[3] - playerState[1];
                // Landing on a stunned one (28..40 px below, falling) sets high bounce 0x40 and
                // enters state 2.
                if (playerState[4] > 0 && dx > -16 && dx < 16 && dy > 28 && dy < 40 && playerState[3] > 0) {
                    e[4] = 0;
                    e[9] = 2;
                    playerState[11] |= 0x40;
                }
                break;
            }
            default:
                break;
        }
        // Shots and stomps both stun it; the popup and debris appear only the first time, when
        // e[10] turns 1.
        if (entityHit) {
            if (e[10] == 0) {
                addParticle(22, 0, e[2] + e[6], e[3], 0, 20);
                addParticle(16, 0, e[2] + e[6] << 8, e[3] << 8, 0, -600 - (random.nextInt() & 0xff));
                for (int p = 0; p < 6; p++) {
                    addParticle(15, 0, e[2] + e[6] << 8, e[3] << 8, (random.nextInt() & 0xff) - 128,
                            -600 - (random.nextInt() & 0xff));
                }
                e[10] = 1;
            }
            e[4] = 0;
            e[9] = 1;
        }
    }

    /**
     * Types 20 and 21 in two states: 0 moves and can hurt or be stomped, 1 plays a 6-frame defeat
     * and then becomes 2, which draws nothing.
     */
    private void updateProjectile(int[] e) {
        switch (e[9]) {
            case 0: {
                // Type 20 hangs from a line at e[2],e[3] down to offset e[6]; type 21 moves across
                // by e[6].
                if (e[0] == 20) {
                    if (level < 6) {
                        renderer.drawPrimitive(255, 0, 0, 0, 0);
                    } else {
                        renderer.drawPrimitive(255, 166, 162, 162, 0);
                    }
                    renderer.drawPrimitive(e[2], e[3], e[2], e[3] + e[6], 1);
                    renderer.drawSprite(e[2], e[3] + e[6], 32 + (tick >> 2 & 1), 0, 0);
                } else if (e[0] == 21) {
                    renderer.drawSprite(e[2] + e[6], e[3], 36 + (tick >> 2) % 3, 0, e[8] == 0 ? 4 : 0);
                }
                // Animation counter cycles over 12 frames.
                if (++e[4] >= 12) {
                    e[4] = 0;
                }
                // e[6] moves 1 px per frame between 0 and e[5], reversing at each end.
                if (e[8] == 0) {
                    e[6]--;
                    if (e[6] < 0) {
                        e[8] = 1;
                    }
                } else {
                    e[6]++;
                    if (e[6] > e[5]) {
                        e[8] = 0;
                    }
                }
                int dx;
                int dy;
                if (e[0] == 21) {
                    dx = e[2] + e[6] - playerState[0];
                    dy = e[3] - playerState[1];
                } else {
                    dx = e[2] - playerState[0];
                    dy = e[3] + e[6] - playerState[1];
                    // A descending type 20 drops 4 px more per frame while the player is within 32
                    // px across.
                    if (playerState[4] > 0 && dx > -32 && dx < 32 && e[8] == 1) {
                        e[6] += 4;
                    }
                }
                // Contact band is 5..30 px below it; a stomp needs more than 24 px depth while
                // falling.
                if (playerState[4] > 0 && dx > -16 && dx < 16 && dy > 5 && dy < 30) {
                    if (dy > 24 && playerState[3] > 0) {
                        entityHit = true;
                        playerState[11] |= 0x20;
                        playerState[18]++;
                    } else {
                        damagePlayer(tick, dx < 0);
                    }
                }
                // Popup at the body position, then the defeat animation.
                if (entityHit) {
                    e[4] = 0;
                    e[9] = 1;
                    if (e[0] == 20) {
                        addParticle(22, 0, e[2], e[3] + e[6], 0, 20);
                        break;
                    }
                    addParticle(22, 0, e[2] + e[6], e[3], 0, 20);
                }
                break;
            }
            case 1:
                if (e[0] == 20) {
                    renderer.drawSprite(e[2], e[3] + e[6], 34 + e[4] / 3, 0, 0);
                } else if (e[0] == 21) {
                    renderer.drawSprite(e[2] + e[6], e[3], 39 + e[4] / 3, 0, 0);
                }
                // After 6 frames it goes to state 2 and is no longer drawn or hit.
                if (++e[4] >= 6) {
                    e[4] = 0;
                    e[9] = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Modal text box over play. The player's input is already zeroed while it is shown, and select
     * closes it and restores the default hint row 8.
     */
    private void drawInfoPanel() {
        renderer.drawPrimitive(0, 0, 0, 0, 0);
        // Box inset 30 px from the sides and 20 px from the top, half the view high.
        renderer.drawPrimitive(renderer.scrollX + 30, renderer.scrollY + 20, (tilesWide << 3) - 60, (tilesHigh << 2) - 20, 7);
        drawScrollList(texts[hintIndex], 4, tilesWide << 2, 25);
        if (level < 6) {
            drawText(texts[7][24], tilesWide << 2, 80, 0, Graphics.HCENTER | Graphics.TOP, 0);
        } else {
            drawText(texts[7][24], tilesWide << 2, 80, 1, Graphics.HCENTER | Graphics.TOP, 0);
        }
        // The keys are cleared on close so the same press does not fire a shot.
        if (keySelect()) {
            showInfoPanel = false;
            hintIndex = 8;
            clearKeys();
        }
    }

    /**
     * Type 0 exit. e[5] is 0 (closed), 1 (hint shown), or 2 (finished; the level ends the next
     * frame it is updated).
     */
    private void updateExitTrigger(int[] e) {
        int dx = e[2] - playerState[0];
        int dy = e[3] - playerState[1];
        renderer.drawSprite(e[2], e[3], 6, 0, 0);
        switch (e[5]) {
            case 0:
                // With every counted item delivered, standing within 22 px across and 0..40 px
                // below it finishes the level.
                if (playerState[19] == enemyTotal && dx > -22 && dx < 22 && dy >= 0 && dy <= 40) {
                    e[5] = 2;
                    e[4] = 0;
                    break;
                }
                // Otherwise the first approach opens the hint panel once.
                if (dx > -22 && dx < 22 && dy >= 0 && dy <= 40) {
                    e[5] = 1;
                    e[4] = 0;
                    showInfoPanel = true;
                    menuScroll = 0;
                }
                break;
            // Ends the level, and the cleared input stops anything from acting on held keys.
            case 2:
                levelEnded = true;
                clearKeys();
                playerState[14] = 0;
                break;
            default:
                break;
        }
        // After the panel is closed, moving more than 35 px away re-arms the hint.
        if (!showInfoPanel && e[5] == 1 && (dx < -35 || dx > 35)) {
            e[5] = 0;
        }
    }

    /**
     * Type 1: patrols its range, and reaching it ends the level like the exit does.
     */
    private void updateCrusher(int[] e) {
        switch (e[9]) {
            case 0: {
                // Three frames of 3 ticks each over a 12-frame cycle, facing by direction.
                renderer.drawSprite(e[2] + e[6], e[3] - 21, 108 + e[4] / 3, 0, e[8] == 0 ? 4 : 0);
                if (++e[4] >= 12) {
                    e[4] = 0;
                }
                if (e[8] == 0) {
                    if (e[6] < 0) {
                        e[8] = 1;
                        e[4] = 0;
                    }
                } else if (e[6] > e[5]) {
                    e[8] = 0;
                    e[4] = 0;
                }
                // Same ±40 accelerate-and-decay patrol as updateFlyer.
                e[7] = (e[7] * 15 >> 4) + e[8] * 80 - 40;
                e[6] += e[7] + 128 >> 8;
                int dx = e[2] + e[6] - playerState[0];
                // Trigger window: 15..40 px below it after an 8-px shift, within 16 px across.
                int dy = e[3] - playerState[1] - 8;
                if (dx > -16 && dx < 16 && dy >= 15 && dy <= 40) {
                    e[9] = 1;
                    e[4] = 0;
                }
                break;
            }
            // Stays in state 1, so levelEnded is set again each frame it is updated until the loop
            // ends.
            case 1:
                renderer.drawSprite(e[2] + e[6], e[3] - 21, 111, 0, 0);
                levelEnded = true;
                clearKeys();
                playerState[14] = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Type 28 turret. e[4] runs a cycle from 3 to 100: ticks 4-23 are the firing phase and the
     * rest is idle. e[5] is the side it fires toward.
     */
    private void updateTurret(int[] e) {
        renderer.drawSprite(e[2], e[3] - (renderer.sprites[99][1] >> 1), 99, 0, 0);
        renderer.drawSprite(e[2], e[3], 100, 0, 0);
        // Wrap point of the cycle: 97 frames per volley. From its load value 55, the first wrap
        // comes 45 frames in.
        if (e[4] == 100) {
            e[4] = 3;
        }
        // Firing runs only while the player has health left.
        if (++e[4] < 24 && playerState[4] != 0) {
            // Muzzle flash at tick 12; the shot appears one frame later.
            if (e[4] == 12) {
                renderer.drawSprite(e[2] + (e[5] == 0 ? -19 : 19), e[3] - 16, 104, 0, e[5] == 1 ? 0 : 4);
            } else if (e[4] == 13) {
                // Type-7 shot 28 px to the side and 10 px up, moving about 3 px per frame outward
                // and upward.
                addEffect(7, e[5], e[2] + (e[5] == 0 ? -28 : 28) << 8, e[3] - 10 << 8, e[5] == 1 ? 800 : -800, -800);
            }
            // Body animation steps every 4 ticks through 4 frames and back.
            renderer.drawSprite(e[2] + (e[5] == 0 ? -2 : 2), e[3] - 8, 101 + Math.abs(3 - (e[4] >> 2)), 0, e[5] == 0 ? 0 : 4);
        } else if (playerState[4] != 0) {
            // In the idle phase, touching it from 0..40 px below and within 16 px across is fatal.
            int dx = e[2] - playerState[0];
            int dy = e[3] - playerState[1];
            if (dx > -16 && dx < 16 && dy > 0 && dy < 40) {
                playerState[4] = 0;
                // Backdating the death tick by 26 makes playGame's 48-tick wait end 22 frames
                // later.
                playerState[9] = tick - 26;
                addParticle(9, 0, e[2] << 8, e[3] - 19 << 8, 0, 0);
            }
        }
    }

    /**
     * Type 12 sentry. Every 64 frames it fires three type-6 shots fanning out at rising speeds,
     * toward the side set by e[5] bit 0. It can be stomped or shot; e[6] 3 means defeated.
     */
    private void updateSentry(int[] e) {
        // The gun sits one sprite-67 width minus 4 px to the facing side.
        int offsetX = (e[5] & 1) == 0 ? -(renderer.sprites[67][0] - 4) : renderer.sprites[67][0] - 4;
        // A defeated sentry skips contact, firing and the top sprite; the base is still drawn.
        if (e[6] != 3) {
            int dx = e[2] - playerState[0];
            int dy = e[3] - playerState[1];
            // A stomp needs the player more than 28 px below its origin while falling; shallower
            // contact hurts.
            if (playerState[4] > 0 && dx > -16 && dx < 16 && dy > 0 && dy < 40) {
                if (dy > 28 && playerState[3] > 0) {
                    entityHit = true;
                    playerState[18]++;
                    playerState[11] |= 0x20;
                } else {
                    damagePlayer(tick, dx < 0);
                }
            }
            // Defeat sends a falling piece up and shows the popup.
            if (entityHit) {
                e[6] = 3;
                addParticle(8, 0, e[2] << 8, e[3] << 8, 0, -640);
                addParticle(22, 0, e[2], e[3], 0, 20);
            }
            // Counter wraps at 64, so each volley comes 64 frames apart.
            if (++e[4] == 64) {
                e[4] = 0;
                int bx = e[2] + offsetX + (e[5] & 1) * 12 - 6;
                int by = e[3] - 9;
                // Speeds 500, 550 and 600 in the facing direction, each with the same upward
                // value, from slightly different heights.
                addEffect(6, 0, bx << 8, by - 4 << 8, (e[5] & 1) * 1000 - 500, -500);
                addEffect(6, 0, bx << 8, by - 2 << 8, (e[5] & 1) * 1100 - 550, -550);
                addEffect(6, 0, bx << 8, by << 8, (e[5] & 1) * 1200 - 600, -600);
                spawnParticle(2, 0, bx, by << 8);
            }
            // Warning sprites appear from frame 50 and change at 60.
            if (e[4] >= 50) {
                renderer.drawSprite(e[2], e[3] - 10, 89 + (e[4] < 60 ? 0 : 1), 0, (e[5] & 1) == 0 ? 4 : 0);
            } else {
                renderer.drawSprite(e[2], e[3] - 10, 80, 0, (e[5] & 1) == 0 ? 4 : 0);
            }
        }
        renderer.drawSprite(e[2] + offsetX, e[3], 67 + (e[4] >= 60 ? 1 : 0), 0, (e[5] & 1) == 0 ? 4 : 0);
    }

    /**
     * Type 24. e[9] is 0 (patrol), 1 (after releasing the lift's object), 2 (knocked) or 3
     * (defeated). e[10] 0 lets a stomp or shot defeat it; otherwise a hit only knocks it (state
     * 2).
     */
    private void updatePlatform(int[] e, int entityIndex) {
        // A defeated one is no longer drawn or updated.
        if (e[9] != 3) {
            if (playerState[4] > 0) {
                int dx = e[2] + e[6] - playerState[0];
                int dy = e[3] - playerState[1];
                if (dx > -16 && dx < 16 && dy > 0 && dy < 40) {
                    // Stomp from more than 28 px below while falling; other contact hurts unless
                    // it is already knocked.
                    if (dy > 28 && playerState[3] > 0) {
                        entityHit = true;
                        playerState[18]++;
                        playerState[11] |= 0x20;
                    } else if (e[9] != 2) {
                        damagePlayer(tick, dx < 0);
                    }
                }
            }
            if (entityHit) {
                if (e[10] == 0) {
                    e[9] = 3;
                    addParticle(8, 0, e[2] + e[6] << 8, e[3] << 8, 0, -640);
                    addParticle(22, 0, e[2] + e[6], e[3], 0, 20);
                } else {
                    e[4] = 0;
                    e[9] = 2;
                }
            }
            switch (e[9]) {
                case 0: {
                    // Walk animation reads two-bit fields of packed constants, stepping by e[4]
                    // over 14 frames; the rider sprite is drawn when e[10] is set.
                    int frame = e[4] << 1;
                    renderer.drawSprite(e[2] + e[6], e[3] - 13, 80 + (267031808 >> frame & 3), 0, e[8] == 0 ? 4 : 0);
                    if (e[10] != 0) {
                        renderer.drawSprite(e[2] + e[6] + (e[8] * 2 - 1) * (1392810 >> frame & 3),
                                e[3] + (88085760 >> frame & 3) - 13, 86, 0, e[8] == 0 ? 4 : 0);
                    }
                    if (e[8] == 0) {
                        if (e[6] < 0) {
                            e[8] = 1;
                        }
                    } else if (e[6] > e[5]) {
                        e[8] = 0;
                    }
                    // Halving plus ±412 settles near ±824; both directions round to 3 px per
                    // frame.
                    e[7] = (e[7] >> 1) + e[8] * 824 - 412;
                    e[6] += e[7] + 128 >> 8;
                    if (++e[4] >= 14) {
                        e[4] = 0;
                    }
                    // Recorded only in state 0, so updateLift reacts only to a patrolling type 24
                    // already updated this frame.
                    platformX = e[2] + e[6];
                    platformY = e[3];
                    platformIndex = entityIndex;
                    break;
                }
                // Plays a 19-frame sequence and then resumes patrol at counter 4.
                case 1:
                    if (e[4] < 6) {
                        renderer.drawSprite(e[2] + e[6], e[3] - 12, 86 + e[4] / 3, 0, 0);
                    } else if (e[4] > 12) {
                        renderer.drawSprite(e[2] + e[6], e[3] - 12, 86 + (18 - e[4]) / 3, 0, 0);
                    } else {
                        renderer.drawSprite(e[2] + e[6], e[3] - 12, 88, 0, 0);
                    }
                    if (++e[4] >= 19) {
                        e[4] = 4;
                        e[9] = 0;
                    }
                    break;
                // After 8 knocked frames it lurches with a stronger push (±1012) and resumes
                // patrol.
                case 2:
                    renderer.drawSprite(e[2] + e[6], e[3] - 10, 86, 0, e[8] == 0 ? 4 : 0);
                    if (++e[4] >= 8) {
                        e[7] = (e[7] >> 1) + e[8] * 2024 - 1012;
                        e[6] += e[7] + 128 >> 8;
                        e[4] = 4;
                        e[9] = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Type 25 holds an object until a patrolling type 24 comes under it. If the player is then
     * near, it throws a bouncing type-5 effect away from them and disappears (e[5] 1). Otherwise
     * it jiggles while the player is within 64 px.
     */
    private void updateLift(int[] e) {
        if (e[5] == 0) {
            if (playerState[4] > 0) {
                // The platform must be 1..15 px below and within 3 px across.
                int liftDX = e[2] - platformX;
                int liftDY = e[3] - platformY;
                int playerDX = e[2] + e[6] - playerState[0];
                int playerDY = e[3] - playerState[1];
                // Player within 102 px above to 24 px below the lift.
                if (liftDY > 0 && liftDY < 16 && liftDX > -4 && liftDX < 4 && playerDY > -102 && playerDY < 24) {
                    if (playerDX > -26 && playerDX < 26) {
                        // Thrown away from the player at 200/256 px per frame, starting 16 px
                        // below.
                        addEffect(5, 0, e[2] << 8, e[3] + 16 << 8, playerDX < 0 ? 200 : -200, 0);
                        e[5] = 1;
                        // The platform under it switches to its release sequence.
                        entities[platformIndex][4] = 0;
                        entities[platformIndex][9] = 1;
                    } else if (playerDX > -64 && playerDX < 64) {
                        // A player further out makes the platform recoil, and e[6] alternates 0/1,
                        // shaking the drawn position.
                        entities[platformIndex][4] = 0;
                        entities[platformIndex][9] = 2;
                        e[6] = Math.abs(e[6] - 1);
                    }
                } else {
                    // With no platform under it the shake offset resets.
                    e[6] = 0;
                }
            }
            renderer.drawSprite(e[2] + e[6], e[3], 77, 0, 0);
            renderer.drawSprite(e[2] + e[6], e[3], 78, 0, 0);
        }
    }

    /**
     * Type 26. State 0 hops along a path for up to 96 frames and can be stomped; states 1 and 2
     * show a short burst and then wait until the frame counter passes 70, when it returns to state
     * 0.
     */
    private void updateSaveStone(int[] e) {
        switch (e[5]) {
            case 0:
                if (++e[4] < 96) {
                    // Path step (e[4] - 6) % 40 / 2 runs 0..19: steps 1-8 climb and 11-18 descend,
                    // and 0, 9, 10 and 19 show the resting frame.
                    int angle = (e[4] - 6) % 40 / 2;
                    int currX = e[2];
                    int currY = e[3];
                    int transform = 0;
                    int index;
                    // The first 6 frames show the appear animation.
                    if (e[4] < 6) {
                        index = e[4] / 3;
                    } else if (angle != 0 && angle != 19) {
                        if (angle != 9 && angle != 10) {
                            if (angle < 5) {
                                currX += angle;
                                currY -= angle;
                                index = 3;
                            } else if (angle < 9) {
                                currX += angle;
                                currY -= 10 - angle;
                                index = 3;
                                transform = 4;
                            } else if (angle < 15) {
                                currX += 10 - angle;
                                currY -= angle - 10;
                                index = 3;
                                transform = 4;
                            } else {
                                currX += 10 - angle;
                                currY -= 10 - angle;
                                index = 3;
                            }
                        } else {
                            index = 2;
                            transform = 4;
                        }
                    } else {
                        index = 2;
                    }
                    renderer.drawSprite(currX, currY, 91 + index, 0, transform);
                    int dx = e[2] - playerState[0];
                    int dy = e[3] - playerState[1];
                    // Contact band: 0..40 px below and within 20 px across; a stomp needs more
                    // than 28 px depth while falling and scores nothing.
                    if (playerState[4] > 0 && dx > -20 && dx < 20 && dy >= 0 && dy < 40) {
                        if (dy > 28 && playerState[3] > 0) {
                            entityHit = true;
                            playerState[11] |= 0x20;
                        } else {
                            damagePlayer(tick, dx < 0);
                        }
                    }
                    if (entityHit) {
                        e[4] = 0;
                        e[5] = 1;
                    }
                    break;
                }
                // After 96 frames it ends the hop cycle by itself.
                e[4] = 0;
                e[5] = 1;
                break;
            case 1:
            case 2:
                // Eight burst frames, each shown for 2 frames.
                if (e[4]++ < 8) {
                    renderer.drawSprite(e[2], e[3], 95 + (e[4] - 1 >> 1), 0, 0);
                }
                if (e[4] > 70) {
                    e[4] = 0;
                    e[5] = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Type 32: animation only, with 17 counter values per loop and 8 sprite frames.
     */
    private void updateCheckpoint(int[] e) {
        renderer.drawSprite(e[2], e[3], 69 + (e[4] >> 1 & 7), 0, 0);
        if (++e[4] > 16) {
            e[4] = 0;
        }
    }

    /**
     * Type 17 pickup, once. e[5] selects the kind: 0, 1 and 2 count toward the totals and health,
     * 3 starts the flying marker, and other kinds set the attack charges to 9. e[6] 1 means taken.
     */
    private void updateCollectible(int[] e) {
        if (e[6] == 0) {
            int index = 0;
            int frames = 0;
            // Frame counts per kind; kinds 3 and up keep 0, so e[4] never wraps below and their
            // animation uses e[4] / 4 modulo instead.
            if (e[5] == 0) {
                frames = 2;
            } else if (e[5] == 1) {
                index = 3;
                frames = 3;
                renderer.drawSprite(e[2], e[3], 9, 0, 0);
            } else if (e[5] == 2) {
                frames = 1;
                index = 6;
            }
            int dx = e[2] - playerState[0];
            int dy = e[3] - playerState[1];
            boolean picked = false;
            int value = 5;
            // Pickup area: 18 px across, 8 px above to 32 px below.
            if (e[5] <= 2) {
                if (playerState[4] > 0 && dx > -18 && dx < 18 && dy > -8 && dy < 32) {
                    if (e[5] == 0) {
                        playerState[15]++;
                        value = 5;
                    } else if (e[5] == 1) {
                        playerState[17]++;
                        value = 20;
                    } else if (e[5] == 2) {
                        playerState[16]++;
                        value = 10;
                    }
                    // Every 10 pickups restore one health point while below 3. At full health the
                    // count keeps rising and applies on a later pickup.
                    playerState[6]++;
                    picked = true;
                    if (playerState[6] >= 10 && playerState[4] < 3) {
                        playerState[4]++;
                        playerState[6] -= 10;
                    }
                }
            } else if (e[5] == 3) {
                if (playerState[4] > 0 && dx > -18 && dx < 18 && dy > -16 && dy < 16) {
                    picked = true;
                }
            } else if (playerState[4] > 0 && dx > -18 && dx < 18 && dy > -16 && dy < 16) {
                playerState[7] = 9;
                picked = true;
            }
            // Counted kinds show a popup of 5, 20 or 10 points.
            if (picked) {
                e[6] = 1;
                if (e[5] <= 2) {
                    addParticle(22, 0, e[2], e[3], 0, value);
                } else if (e[5] == 3) {
                    // The marker starts at the item's screen position and flies to the HUD.
                    markerActive = true;
                    markerX = e[2] - renderer.scrollX;
                    markerY = e[3] - renderer.scrollY;
                }
            }
            // Kinds 0-2 loop over frames*2 counter values.
            if (++e[4] == frames * 2) {
                e[4] = 0;
            }
            if (e[5] <= 2) {
                renderer.drawSprite(e[2], e[3], 7 + index + (e[4] >> 1) % frames, 0, 0);
            } else if (e[5] == 3) {
                int flip = 0;
                // Kind 3 flips through four phases of 4 frames each.
                if (e[4] / 4 % 4 < 2) {
                    flip = 0;
                } else if (e[4] / 4 % 4 == 2) {
                    flip = 2;
                } else if (e[4] / 4 % 4 == 3) {
                    flip = 4;
                }
                renderer.drawSprite(e[2], e[3], 14 + e[4] / 4 % 2, 0, flip);
            } else {
                renderer.drawSprite(e[2], e[3], 161, 0, 0);
            }
        }
    }

    /**
     * Type 33 direction hint: shown when its group is 10 or matches the active switch group, and
     * only while the player is within 60 px. An arrow sprite steps outward three times, 5 frames
     * apart.
     */
    private void updateOrbiter(int[] e) {
        if (e[8] == 10 || playerState[12] == e[8]) {
            int dx = e[2] - playerState[0];
            int dy = e[3] - playerState[1];
            if (playerState[4] > 0 && dx > -60 && dx < 60 && dy > -60 && dy < 60) {
                if (++e[4] >= 15) {
                    e[4] = 0;
                }
                int flip = 0;
                int ex = 0;
                int ey = 0;
                // Direction codes: 2 up, 3 down, 0 left, 1 right, with offsets of one arrow width.
                if (e[5] == 2) {
                    flip = 0;
                    ex = 0;
                    ey = -renderer.sprites[3][0];
                } else if (e[5] == 3) {
                    flip = 2;
                    ex = 0;
                    ey = renderer.sprites[3][0];
                } else if (e[5] == 0) {
                    flip = 3;
                    ex = -renderer.sprites[3][0];
                    ey = 0;
                } else if (e[5] == 1) {
                    flip = 1;
                    ex = renderer.sprites[3][0];
                    ey = 0;
                }
                // Only the position matching e[4] / 5 is drawn each frame.
                for (int i = 0; i < 3; i++) {
                    if (e[4] / 5 == i) {
                        renderer.drawSprite(e[2] + ex * (i + 1), e[3] + ey * (i + 1), 3, 0, flip);
                    }
                }
            }
        }
    }

    /**
     * Type 35: a marked area shown until the player first comes within 16 px across and 8 px above
     * to 32 px below; it blinks 10 frames out of 15.
     */
    private void updateSpinningItem(int[] e) {
        int dx = e[2] - playerState[0];
        int dy = e[3] - playerState[1];
        if (e[7] == 0) {
            if (++e[4] >= 15) {
                e[4] = 0;
            }
            if (playerState[4] > 0 && dx > -16 && dx < 16 && dy > -8 && dy < 32) {
                e[7] = 1;
            }
            if (e[4] < 10) {
                renderer.drawPrimitive(255, 255, 0, 0, 0);
                renderer.drawPrimitive(e[2], e[3], 30, 30, 2);
                renderer.drawPrimitive(e[5] - 4, e[6] - 2, 40, 14, 4);
            }
        }
    }

    /**
     * Type 36: the first approach within 20 px across and 60 px vertically opens the default hint
     * panel, once.
     */
    private void updateCannon(int[] e) {
        int dx = e[2] - playerState[0];
        int dy = e[3] - playerState[1];
        if (e[7] == 0 && playerState[4] > 0 && dx > -20 && dx < 20 && dy > -60 && dy < 60) {
            hintIndex = 8;
            e[7]++;
            showInfoPanel = true;
            menuScroll = 0;
            clearKeys();
        }
    }

    /**
     * Type 34 prompt showing the number e[6] and an arrow. Once the key matching e[5] is pressed
     * (0 left, 1 right, 2 up, 3 down, 4 select), e[7] counts up each frame and the prompt hides
     * after 16.
     */
    private void updateSignboard(int[] e) {
        int dx = e[2] - playerState[0];
        int dy = e[3] - playerState[1];
        // Shown only within 60 px of the player in both directions.
        if (e[7] <= 15 && playerState[4] > 0 && dx > -60 && dx < 60 && dy > -60 && dy < 60) {
            if (++e[4] >= 15) {
                e[4] = 0;
            }
            int flip = 0;
            int ex = 0;
            int ey = 0;
            if (e[5] == 2) {
                flip = 0;
                ex = 0;
                ey = -renderer.sprites[3][0];
                if (e[7] > 0) {
                    e[7]++;
                } else if (keyUp() && e[7] == 0) {
                    e[7]++;
                }
            } else if (e[5] == 3) {
                flip = 2;
                ex = 0;
                ey = renderer.sprites[3][0];
                if (e[7] > 0) {
                    e[7]++;
                } else if (keyDown() && e[7] == 0) {
                    e[7]++;
                }
            } else if (e[5] == 0) {
                flip = 3;
                ex = -renderer.sprites[3][0];
                ey = 0;
                if (e[7] > 0) {
                    e[7]++;
                } else if (keyLeft() && e[7] == 0) {
                    e[7]++;
                }
            } else if (e[5] == 1) {
                flip = 1;
                ex = renderer.sprites[3][0];
                ey = 0;
                if (e[7] > 0) {
                    e[7]++;
                } else if (keyRight() && e[7] == 0) {
                    e[7]++;
                }
            } else if (e[5] == 4) {
                if (e[7] > 0) {
                    e[7]++;
                } else if (keySelect() && e[7] == 0) {
                    e[7]++;
                }
            }
            // drawText takes screen coordinates while drawSprite here takes world ones, so the
            // text position subtracts the scroll.
            if (e[5] != 4) {
                renderer.drawSprite(e[2], e[3], 2, 0, 0);
                drawText("" + e[6], e[2] - renderer.scrollX, e[3] - renderer.scrollY, 1, Graphics.HCENTER | Graphics.TOP, 1);
                for (int i = 0; i < 3; i++) {
                    if (e[4] / 5 == i) {
                        renderer.drawSprite(e[2] + ex * (i + 1), e[3] + ey * (i + 1), 3, 0, flip);
                    }
                }
            } else if (e[4] < 10) {
                renderer.drawSprite(e[2], e[3], 2, 0, 0);
                drawText("" + e[6], e[2] - renderer.scrollX, e[3] - renderer.scrollY, 1, Graphics.HCENTER | Graphics.TOP, 1);
            }
        }
    }

    /**
     * Type 30 save point: on first contact it shows a rising marker, a hint for 20 frames and
     * writes the save record, then disappears.
     */
    private void updateSavePoint(int[] e) {
        if (e[5] == 0) {
            int dx = e[2] - playerState[0];
            int dy = e[3] - playerState[1];
            if (playerState[4] > 0 && dx > -20 && dx < 20 && dy > -25 && dy < 34) {
                addParticle(21, 0, e[2] << 8, e[3] << 8, 0, 0);
                e[5] = 1;
                // playGame draws the save hint while hintTimer runs from 1 to 20.
                hintTimer = 1;
                saveGame();
            }
            renderer.drawSprite(e[2], e[3], 172, 0, 0);
        }
    }

    /**
     * Type 29 hazard: hurts the player within its box every frame, while three sprites animate
     * over a 36-frame cycle.
     */
    private void updateCoinRow(int[] e) {
        int dx = e[2] - playerState[0];
        int dy = e[3] - playerState[1];
        // Box from 24 px left to 16 px right and 14..34 px below it.
        if (playerState[4] > 0 && dx > -24 && dx < 16 && dy > 14 && dy < 34) {
            damagePlayer(tick, dx < 0);
        }
        if (++e[4] == 36) {
            e[4] = 0;
        }
        for (int i = 0; i < 3; i++) {
            renderer.drawSprite(e[2] + i * 4, e[3], 63, 0, 0);
            if (e[4] >= i * 8 && e[4] < (i + 1) * 8) {
                renderer.drawSprite(e[2] + 8 - e[4] / 8 * 4 + 2, e[3], 66, 0, e[4] % 8 / 2);
            }
        }
        if (e[4] > 23) {
            renderer.drawSprite(e[2] + (e[4] - 24) / 4 * 4, e[3], 64 + e[4] % 2, 0, 0);
        }
    }

    /**
     * Builds the level: sprites, tile images and tile types for the level group, then the map.
     * When resumeFlag is 0, it also builds the player, the effect and particle pools and the
     * entities.
     */
    private void startLevel() {
        loadLevelSprites();
        // Levels pair into groups: 0-1, 2-3, 4-5 and 6-7, each with its own tile images and
        // tileTypes file.
        if (level < 2) {
            renderer.loadTileImages(0);
            tileTypes = loadBytes("/alt0", 74);
        } else if (level < 4) {
            renderer.loadTileImages(1);
            tileTypes = loadBytes("/alt1", 85);
        } else if (level < 6) {
            renderer.loadTileImages(2);
            tileTypes = loadBytes("/alt2", 74);
        } else if (level < 8) {
            renderer.loadTileImages(3);
            tileTypes = loadBytes("/alt3", 96);
        }
        // One stream holds the map followed by the entity data; loadMap must read first.
        DataInputStream mdat = new DataInputStream(getClass().getResourceAsStream("/m" + level));
        try {
            loadMap(mdat);
        } catch (IOException ex) {
        }
        if (resumeFlag == 0) {
            initPlayer();
            initEffectPool();
            initParticles();
            // Entity loading draws from seededRandom, which playGame sets before calling here.
            loadLevel(mdat);
            resetPlayer();
            cameraOffsetX = 0;
            cameraOffsetY = 0;
            cameraLagX = 0;
            cameraLagY = 0;
        }
        try {
            mdat.close();
        } catch (IOException ex) {
        }
        // The resume request is used up.
        resumeFlag = 0;
        System.gc();
    }

    /**
     * Drops sprites 56-134 and waits 100 ms before collecting, to free memory for the next group's
     * sprites.
     */
    private void unloadLevelSprites() {
        try {
            for (int i = 56; i < 135; i++) {
                renderer.unloadSprite(i, 0);
            }
            Thread.sleep(100L);
        } catch (Exception ex) {
        }
        System.gc();
    }

    /**
     * Loads the sprite set for the current level group, plus sprites 151-172 once.
     */
    private void loadLevelSprites() {
        unloadLevelSprites();
        if (sharedSpritesLoaded == 0) {
            for (int i = 151; i < 173; i++) {
                loadSpriteAndRepaint(i, 0);
            }
            sharedSpritesLoaded = 1;
        }
        if (level < 2) {
            renderer.loadSpriteRange(50, 62);
            renderer.loadSpriteRange(122, 134);
        } else if (level < 4) {
            renderer.loadSpriteRange(63, 66);
            renderer.loadSpriteRange(122, 134);
        } else if (level < 6) {
            renderer.loadSpriteRange(67, 90);
        } else if (level < 8) {
            renderer.loadSpriteRange(91, 120);
        }
        System.gc();
    }

    /**
     * Plays levels until death, a pause or the end of the game. Each frame updates effects,
     * particles, the entities in view, the player, deferred draws and the HUD; entities run before
     * the player so platforms are in place for its physics.
     */
    private void playGame() {
        // Reseeding makes each session's entity offsets the same.
        seededRandom = new Random(42L);
        canvas.running = true;
        GameCanvas.midlet.paused = false;
        while (true) {
            // After a pause or resume the level in memory is kept.
            if (loadPending == 0) {
                startLevel();
            }
            // Continue after death restores the last save on top of the fresh level.
            if (hasSavedState) {
                loadGame();
            }
            // No shake at level start.
            shakeUntil = -16;
            // Starts the view centred on the player, 16 px higher.
            renderer.scrollTo(playerState[0] - tilesWide * 4, playerState[1] - tilesHigh * 4 - 16);
            levelEnded = false;
            // One music track per level group, looping forever.
            if (level < 2) {
                musicId = 1;
            } else if (level < 4) {
                musicId = 2;
            } else if (level < 6) {
                musicId = 3;
            } else if (level < 8) {
                musicId = 4;
            }
            playMusic(musicId, -1);
            GameCanvas.midlet.paused = false;
            loadPending = 0;
            resumeFlag = 0;
            while (!levelEnded) {
                try {
                    long startTime = System.currentTimeMillis();
                    // Entities stamp this tick in e[1], so each runs once per frame.
                    tick++;
                    renderer.beginFrame();
                    // All key handling this frame reads this snapshot.
                    playerState[14] = readInput();
                    // View centred on the player, shifted by the camera offsets and then by the
                    // lead or the ghost offset.
                    int viewX = playerState[0] + cameraOffsetX - tilesWide * 4;
                    int viewY = playerState[1] + cameraOffsetY - tilesHigh * 4 - 8;
                    int scrollX = viewX + (ghostMode ? ghostOffsetX : cameraLagX);
                    int scrollY = viewY + (ghostMode ? ghostOffsetY : cameraLagY);
                    // For 8 ticks after a shake start the view jitters by -2..2 px on each axis.
                    if (tick < shakeUntil + 8) {
                        scrollX += random.nextInt() % 3;
                        scrollY += random.nextInt() % 3;
                    }
                    renderer.moveCamera(scrollX, scrollY);
                    // Effects and particles draw first, under the entities and the player.
                    updateEffects();
                    updateParticles();
                    // Rebuilt during the walk below; it feeds updatePlayer's collisions.
                    visibleCount = 0;
                    // Cells under the view. Example: scrollX 130 and width 176 give cells 130 >> 6
                    // = 2 to 305 >> 6 = 4.
                    int gx1 = renderer.scrollX >> 6;
                    int gy1 = renderer.scrollY >> 6;
                    int gx2 = renderer.scrollX + (tilesWide * 8 - 1) >> 6;
                    int gy2 = renderer.scrollY + (tilesHigh * 8 - 1) >> 6;
                    // Cleared so updateLift reacts only to a patrolling type 24 updated earlier
                    // this frame.
                    platformX = 0;
                    platformY = 0;
                    platformIndex = 0;
                    int idx = gx1 + gy1 * gridWidth;
                    for (int cy = gy1; cy <= gy2; cy++) {
                        for (int cx = gx1; cx <= gx2; cx++) {
                            // Walks the cell's link list; 65535 (the -1 head or next) ends it.
                            for (int link = gridCellHead[idx] & 0xffff; link != 65535; link = gridCellNext[link] & 0xffff) {
                                int index = gridCellEntity[link] & 0xff;
                                int[] e = entities[index];
                                // An entity stored in several visible cells is updated only the
                                // first time it is met.
                                if (e[1] != tick) {
                                    e[1] = tick;
                                    // Each entity starts clean; checkEntityHit may set the flag
                                    // before the type's update reads it.
                                    entityHit = false;
                                    checkEntityHit(entities[index]);
                                    switch (e[0]) {
                                        case 0:
                                            updateExitTrigger(entities[index]);
                                            break;
                                        case 1:
                                            updateCrusher(entities[index]);
                                            break;
                                        case 2:
                                            updateBouncer(entities[index], link);
                                            break;
                                        // Type 4 block. e[4] 0 rests; standing exactly on it (30
                                        // px below the player's origin, not moving vertically)
                                        // starts the count. At 16 it stops being solid and sinks
                                        // for 10 frames, and after 75 it is back.
                                        case 4: {
                                            int raiseTime = 16;
                                            if (e[4] < raiseTime) {
                                                visibleList[visibleCount++] = index;
                                            }
                                            if (e[4] < raiseTime + 10) {
                                                renderer.drawSprite(e[2], e[3] + (e[4] < raiseTime ? 0 : e[4] - raiseTime + 1),
                                                        26 + (e[4] < raiseTime ? 0 : e[4] - raiseTime >> 1), 0, 0);
                                            }
                                            if (!ghostMode && e[4] <= 0) {
                                                int dx = e[2] - playerState[0];
                                                int dy = e[3] - playerState[1];
                                                // Exact equality on the surface row: standing on it,
                                                // not passing through.
                                                if (playerState[4] > 0 && dx >= -30 && dx <= 30 && dy == 30 && playerState[3] == 0) {
                                                    e[4]++;
                                                }
                                                break;
                                            }
                                            // Ghost mode freezes the count.
                                            if (!ghostMode && ++e[4] > 75) {
                                                e[4] = 0;
                                            }
                                            break;
                                        }
                                        // Type 5 horizontal mover. If the player stood on it last
                                        // frame (bit 1 of e[7], set by markPlatformContact), it
                                        // moves them by its own step. The bit is cleared each
                                        // frame.
                                        case 5: {
                                            visibleList[visibleCount++] = index;
                                            e[4]++;
                                            if ((e[7] & 1) != 0) {
                                                playerState[0] += triangleWaveDelta(e[4], e[5], e[6]);
                                            }
                                            e[7] = 0;
                                            int offset = triangleWave(e[4], e[5], e[6]);
                                            renderer.drawSprite(e[2] + offset + 16, e[3], 31, 0, 0);
                                            renderer.drawSprite(e[2] + offset + (e[8] - 32) + 18, e[3], 31, 0, 4);
                                            break;
                                        }
                                        // Type 6 vertical mover, carrying the player's y the same
                                        // way.
                                        case 6: {
                                            visibleList[visibleCount++] = index;
                                            e[4]++;
                                            if ((e[7] & 1) != 0) {
                                                playerState[1] += triangleWaveDelta(e[4], e[5], e[6]);
                                            }
                                            e[7] = 0;
                                            int offset = triangleWave(e[4], e[5], e[6]);
                                            renderer.drawSprite(e[2] + 16, e[3] + offset, 31, 0, 0);
                                            renderer.drawSprite(e[2] + (e[8] - 32) + 18, e[3] + offset, 31, 0, 4);
                                            break;
                                        }
                                        // Type 7 switch: touching it makes its group active; it
                                        // hides while its group is the active one.
                                        case 7:
                                            if (playerState[12] != e[6]) {
                                                int dx = e[2] - playerState[0];
                                                int dy = e[3] - playerState[1];
                                                if (playerState[4] > 0 && dx > -16 && dx < 16 && dy > -8 && dy < 32) {
                                                    playerState[12] = e[6];
                                                }
                                                if (++e[4] == 12) {
                                                    e[4] = 0;
                                                }
                                                renderer.drawSprite(e[2], e[3], 17 + (e[6] - 1), 0, e[4] / 4);
                                            }
                                            break;
                                        // Types 8 and 9 move and carry only while their group is
                                        // active, but stay solid and drawn.
                                        case 8: {
                                            visibleList[visibleCount++] = index;
                                            if (playerState[12] == e[9]) {
                                                e[4]++;
                                                if ((e[7] & 1) != 0) {
                                                    playerState[0] += triangleWaveDelta(e[4], e[5], e[6]);
                                                }
                                            }
                                            e[7] = 0;
                                            int offset = triangleWave(e[4], e[5], e[6]);
                                            renderer.drawSprite(e[2] + offset + 16, e[3], 20 + e[9] - 1, 0, 0);
                                            renderer.drawSprite(e[2] + offset + (e[8] - 32) + 18, e[3], 20 + e[9] - 1, 0, 4);
                                            break;
                                        }
                                        case 9: {
                                            visibleList[visibleCount++] = index;
                                            if (playerState[12] == e[9]) {
                                                e[4]++;
                                                if ((e[7] & 1) != 0) {
                                                    playerState[1] += triangleWaveDelta(e[4], e[5], e[6]);
                                                }
                                            }
                                            e[7] = 0;
                                            int offset = triangleWave(e[4], e[5], e[6]);
                                            renderer.drawSprite(e[2] + 16, e[3] + offset, 20 + e[9] - 1, 0, 0);
                                            renderer.drawSprite(e[2] + (e[8] - 32) + 18, e[3] + offset, 20 + e[9] - 1, 0, 4);
                                            break;
                                        }
                                        // Type 10: solid only in its group (probeSolid); it
                                        // flashes its alternate sprite every other 2 frames for 16
                                        // frames after its group activates, and shows that sprite
                                        // while inactive.
                                        case 10:
                                            visibleList[visibleCount++] = index;
                                            if (playerState[12] == e[9]) {
                                                if (++e[4] < 16 && (e[4] >> 1 & 1) == 0) {
                                                    renderer.drawSprite(e[2] + 16, e[3], 20 + e[9] + 2, 0, 0);
                                                    renderer.drawSprite(e[2] + (e[8] - 32) + 18, e[3], 20 + e[9] + 2, 0, 4);
                                                } else {
                                                    renderer.drawSprite(e[2] + 16, e[3], 20 + e[9] - 1, 0, 0);
                                                    renderer.drawSprite(e[2] + (e[8] - 32) + 18, e[3], 20 + e[9] - 1, 0, 4);
                                                }
                                            } else {
                                                e[4] = 0;
                                                renderer.drawSprite(e[2] + 16, e[3], 20 + e[9] + 2, 0, 0);
                                                renderer.drawSprite(e[2] + (e[8] - 32) + 18, e[3], 20 + e[9] + 2, 0, 4);
                                            }
                                            e[7] = 0;
                                            break;
                                        // Type 11 circles at radius 60, 4 angle units per frame,
                                        // so one turn takes 256 frames. Its carry bit lives in
                                        // e[6] instead of e[7].
                                        case 11: {
                                            visibleList[visibleCount++] = index;
                                            if (playerState[12] == e[9]) {
                                                e[4]++;
                                                if ((e[6] & 1) != 0) {
                                                    playerState[0] += horizontalSlope(e[4], e[5]);
                                                    playerState[1] += verticalSlope(e[4], e[5]);
                                                }
                                            }
                                            e[6] = 0;
                                            int angle = e[4] * 4;
                                            int sx = sineOf(angle);
                                            int sy = cosineOf(angle);
                                            renderer.drawSprite(e[2] + (60 * sx >> 16), e[3] + (60 * sy >> 16) - 4, 20 + e[9] - 1, 0, 0);
                                            renderer.drawSprite(e[2] + (60 * sx >> 16) + (e[8] - 32), e[3] + (60 * sy >> 16) - 4,
                                                    20 + e[9] - 1, 0, 4);
                                            break;
                                        }
                                        case 12:
                                            updateSentry(entities[index]);
                                            break;
                                        case 13:
                                            updateFlyer(entities[index]);
                                            break;
                                        case 17:
                                            updateCollectible(entities[index]);
                                            break;
                                        case 20:
                                        case 21:
                                            updateProjectile(entities[index]);
                                            break;
                                        case 24:
                                            updatePlatform(entities[index], index);
                                            break;
                                        case 25:
                                            updateLift(entities[index]);
                                            break;
                                        case 26:
                                            updateSaveStone(entities[index]);
                                            break;
                                        case 28:
                                            updateTurret(entities[index]);
                                            break;
                                        case 29:
                                            updateCoinRow(entities[index]);
                                            break;
                                        case 30:
                                            updateSavePoint(entities[index]);
                                            break;
                                        case 31:
                                            updateWalker(entities[index], link);
                                            break;
                                        case 32:
                                            updateCheckpoint(entities[index]);
                                            break;
                                        case 33:
                                            updateOrbiter(entities[index]);
                                            break;
                                        case 34:
                                            updateSignboard(entities[index]);
                                            break;
                                        case 35:
                                            updateSpinningItem(entities[index]);
                                            break;
                                        case 36:
                                            updateCannon(entities[index]);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            idx++;
                        }
                        idx += gridWidth - (gx2 - gx1 + 1);
                    }
                    // The player moves after all entities, so carried motion and collisions use
                    // this frame's platform positions.
                    updatePlayer();
                    // Queued particles draw over the player.
                    flushDrawQueue();
                    if (ghostMode) {
                        drawClouds();
                    } else {
                        drawLivesHud();
                    }
                    if (showInfoPanel) {
                        drawInfoPanel();
                    }
                    if (markerActive) {
                        updateMarker();
                    }
                    // 48 ticks after the death tick, play stops on the death screen. Example: a
                    // death recorded at tick - 26 leaves after 22 more frames.
                    if (playerState[4] == 0 && tick > playerState[9] + 48 && !levelEnded) {
                        stopMusic();
                        clearKeys();
                        screenId = 6;
                        setSoftKeys(3);
                        // Picks one of three line pairs, 0, 2 or 4; the modulo can be negative,
                        // hence the abs.
                        menuScroll = Math.abs(random.nextInt() % 3 * 2);
                        return;
                    }
                    // The pause flag comes from updatePlayer this frame.
                    boolean pauseRequested = (playerState[11] & 0x80) != 0;
                    // The level name shows for the first 64 ticks.
                    if (tick < 64 && !pauseRequested) {
                        drawText(texts[3][level], tilesWide << 2, tilesHigh - 1 << 2, 1, Graphics.HCENTER | Graphics.TOP, 1);
                    }
                    // The save hint shows from hintTimer 1 through 20.
                    if (hintTimer >= 1) {
                        if (level < 6) {
                            drawText(texts[7][25], tilesWide << 2, 65, 0, Graphics.HCENTER | Graphics.TOP, 0);
                        } else {
                            drawText(texts[7][25], tilesWide << 2, 65, 1, Graphics.HCENTER | Graphics.TOP, 0);
                        }
                        hintTimer++;
                    }
                    if (hintTimer > 20) {
                        hintTimer = 0;
                    }
                    canvas.repaint();
                    canvas.serviceRepaints();
                    // Normal frame: pace to at least 5 ms, then continue.
                    if (!pauseRequested) {
                        while (System.currentTimeMillis() - startTime < 5) {
                            Thread.yield();
                        }
                        continue;
                    }
                    // Pause: to the pause menu with the level kept in memory (loadPending 1), and
                    // the pause flag cleared for the return.
                    screenId = 1;
                    setSoftKeys(0);
                    resumeFlag = 1;
                    playerState[11] &= ~0x80;
                    clearKeys();
                    loadPending = 1;
                    return;
                } catch (Exception ex) {
                }
            }
            // The score in the player record carries into the next level.
            score = playerState[8];
            if (levelEnded) {
                stopMusic();
                clearKeys();
                // Levels before 7 show the tally and the next intro here; after level 7 the end
                // screen runs its own tally.
                if (level < 7) {
                    screenId = 18;
                    setSoftKeys(4);
                    drawScoreScreen();
                    showLevelIntro();
                    screenId = 17;
                    drawLoadingTick();
                }
                // Order of play: 0, 1, 5, 7, then 8 ends the game. Levels reached from level
                // select go 2, 3, 4, 5 or 6, 7.
                level++;
                switch (level) {
                    case 2:
                        level = 5;
                        break;
                    case 6:
                        level = 7;
                        break;
                    default:
                        break;
                }
            }
            // Level 8 runs the closing screens and returns to the menu loop.
            if (level == 8) {
                canvas.running = false;
                runEndScreen();
                return;
            }
            // The highest level reached is saved.
            if (level > maxLevel) {
                maxLevel = level;
                saveSettings();
            }
            tick = 0;
        }
    }

    /**
     * Called when the player stands on something. It sets the carry bit of each visible platform
     * whose surface row is the player's exact y, 23 px above the platform, matching probeSolid's
     * surface.
     */
    private void markPlatformContact(int px, int py, boolean mirrored, boolean unused) {
        for (int i = 0; i < visibleCount; i++) {
            int[] e = entities[visibleList[i]];
            switch (e[0]) {
                case 5:
                case 8: {
                    int offset = triangleWave(e[4], e[5], e[6]);
                    if (px >= e[2] + offset && px <= e[2] + offset + e[8] && py == e[3] - 23) {
                        e[7] |= 1;
                    }
                    break;
                }
                case 6:
                case 9: {
                    int offset = triangleWave(e[4], e[5], e[6]);
                    if (px >= e[2] && px <= e[2] + e[8] && py == e[3] + offset - 23) {
                        e[7] |= 1;
                    }
                    break;
                }
                case 10:
                    // Type 10 counts only while its group is active.
                    if (px >= e[2] && px <= e[2] + e[8] && py == e[3] - 23 && playerState[12] == e[9]) {
                        e[7] |= 1;
                    }
                    break;
                case 11: {
                    int angle = e[4] * 4;
                    int sx = 60 * sineOf(angle) >> 16;
                    int sy = (60 * cosineOf(angle) >> 16) - 4;
                    // The same facing-widened span probeSolid uses for type 11.
                    if (px >= e[2] + sx - 16 - (mirrored ? 0 : 4) && px <= e[2] + sx + 16 + (mirrored ? 4 : 0)
                            && py == e[3] + sy - 23) {
                        e[6] |= 1;
                    }
                    break;
                }
                // Same downward line of points as probeSolid uses for type 27, with the same flag
                // and hit timer.
                case 27: {
                    int angle = 0;
                    int sx = sineOf(angle);
                    int sy = cosineOf(angle);
                    for (int r = 1; r < 12; r++) {
                        if (px >= e[2] + (r * 6 * sx >> 16) - 3 - 4 && px <= e[2] + (r * 6 * sx >> 16) + 3 - 4
                                && py >= e[3] + (r * 6 * sy >> 16) - 3 && py <= e[3] + (r * 6 * sy >> 16) + 3) {
                            e[6] |= 1;
                            playerState[11] |= 0x200;
                            hitTimer = 3;
                            hitTarget = visibleList[i];
                            // Stops at the first matching point.
                            break;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Health bar and remaining count. The bar is 57 units per health point, and its colour changes
     * at 1, 2 and 3 points.
     */
    private void drawLivesHud() {
        int barHeight = 57 * playerState[4];
        renderer.drawPrimitive(255, 0, 0, 0, 0);
        renderer.drawPrimitive(renderer.scrollX + 12, renderer.scrollY + 12, 230, 170, 10);
        if (playerState[4] < 2) {
            renderer.drawPrimitive(255, 255, 0, 0, 0);
        } else if (playerState[4] < 3) {
            renderer.drawPrimitive(255, 255, 255, 0, 0);
        } else {
            renderer.drawPrimitive(255, 0, 255, 0, 0);
        }
        renderer.drawPrimitive(renderer.scrollX + 12, renderer.scrollY + 12, 230, barHeight, 10);
        renderer.drawSprite(renderer.scrollX, renderer.scrollY, 0, 0, 0);
        // Remaining count at screen (52,13), the point the flying marker heads for.
        drawText("" + (enemyTotal - playerState[19]), 52, 13, 1, Graphics.LEFT | Graphics.BOTTOM, 1);
    }

    /**
     * Ghost-mode overlay drawn in place of the HUD.
     */
    private void drawClouds() {
        renderer.drawSprite(renderer.scrollX, renderer.scrollY, 1, 0, 0);
        renderer.drawSprite(renderer.scrollX + renderer.sprites[1][0], renderer.scrollY, 1, 0, 0);
        renderer.drawSprite(renderer.scrollX + renderer.sprites[1][0], renderer.scrollY + (tilesWide << 3) + renderer.sprites[1][1], 1, 0, 2);
        renderer.drawSprite(renderer.scrollX + (renderer.sprites[1][0] << 1), renderer.scrollY + (tilesWide << 3) + renderer.sprites[1][1], 1, 0, 2);
    }

    /**
     * Player physics for one frame. It copies playerState into fields, unpacks the flag bits into
     * locals, applies jumps, gravity, walking and collisions, picks the sprite and writes
     * everything back. Bits not unpacked below, such as 0x200, are dropped by the repack.
     */
    private void updatePlayer() {
        try {
            // Working copies; nothing is written back when GameCanvas.paused is set.
            playerX = playerState[0];
            playerY = playerState[1];
            velocityX = playerState[2];
            velocityY = playerState[3];
            lives = playerState[4];
            attackFrames = playerState[7];
            lastEventTick = playerState[9];
            animFrame = playerState[10];
            // Flag bits: 1 facing left, 2 walking, 4 attacking, 8 invulnerable, 0x10 controllable,
            // 0x20 bounce, 0x40 high bounce, 0x80 pause requested, 0x100.
            int flags = playerState[11];
            boolean facingLeft = (flags & 1) != 0;
            boolean walking = (flags & 2) != 0;
            boolean attacking = (flags & 4) != 0;
            boolean invulnerable = (flags & 8) != 0;
            boolean controllable = (flags & 0x10) != 0;
            boolean bounce = (flags & 0x20) != 0;
            boolean highBounce = (flags & 0x40) != 0;
            boolean pauseRequested = (flags & 0x80) != 0;
            boolean flag100 = (flags & 0x100) != 0;
            // Set by jumps and bounces this frame; it selects the jump sprite.
            stunned = false;
            inputFlags = playerState[14];
            // Back, or a platform pause, sets the pause request that playGame acts on after this
            // frame.
            if (!pauseRequested && (inputFlags & 0x40) != 0 || GameCanvas.midlet.paused) {
                GameCanvas.midlet.paused = false;
                pauseRequested = true;
                stopMusic();
            }
            // The hint panel blocks all control.
            if (showInfoPanel) {
                inputFlags = 0;
            }
            if ((inputFlags & 0x400) != 0) {
                ghostMode = !ghostMode;
                ghostOffsetX = 0;
                ghostOffsetY = 0;
                inputFlags = 0;
                clearKeys();
            }
            if (ghostMode) {
                inputFlags = 0;
            }
            // A dead player is not moved or drawn; only the write-back runs.
            if (lives != 0) {
                // Gap below the feet, including platform entities in view.
                floorGap = probeSolid(tick, playerX, playerY, 0);
                // An attack starts on select, needing attack charges, control, and no hurt or
                // current attack.
                if (!invulnerable && !attacking && controllable && (inputFlags & 0x10) != 0 && attackFrames > 0) {
                    animFrame = 0;
                    attacking = true;
                }
                // Stomp bounces override the vertical speed and are used up here.
                if (bounce) {
                    velocityY = -2680;
                    bounce = false;
                    stunned = true;
                }
                if (highBounce) {
                    velocityY = -3248;
                    highBounce = false;
                    stunned = true;
                } else if (velocityY >= 0 && floorGap <= 0) {
                    // On the ground, up jumps (-2180) and sets the air push to 512; without a jump
                    // the fall stops.
                    if (!attacking && controllable && (inputFlags & 1) != 0) {
                        jumpBoost = 512;
                        velocityY = -2180;
                        stunned = true;
                    } else {
                        controllable = true;
                        velocityY = 0;
                    }
                } else {
                    // Airborne: gravity 128 damped by 31/32 gives a terminal speed where v = (v +
                    // 128) * 31/32, so v = 3968, falling (3968 + 200) >> 8 = 16 px per frame.
                    velocityY = (velocityY + 128) * 31 >> 5;
                }
                // Whole pixels to move, rounded with a bias of 200/256.
                int fall = velocityY + 200 >> 8;
                if (fall < 0) {
                    playerY += fall;
                    // After rising, it steps down one pixel at a time until the feet probe is no
                    // longer negative.
                    while ((floorGap = probeSolid(tick, playerX, playerY, 0)) < 0) {
                        playerY++;
                    }
                } else {
                    // A fall is capped at the gap, so the player lands exactly on the surface.
                    if (fall > floorGap) {
                        fall = floorGap;
                    }
                    playerY += fall;
                    floorGap -= fall;
                }
                // The byte 51 appears only in heightTable row 16; standing over it 24 px down is
                // fatal.
                int below = getGroundHeight(playerX, playerY + 24);
                deathJump = false;
                if ((below & 0xff) == 51) {
                    deathJump = true;
                }
                // Falling to within 32 px of the map bottom is also fatal.
                if (playerY > mapTilesH * 8 - 8 - 24 || (inputFlags & 0x80) != 0 || deathJump) {
                    lives = 0;
                    if (deathJump) {
                        // The death tick is backdated 26 ticks so playGame leaves 22 frames later,
                        // and a body or burst particle is spawned.
                        lastEventTick = tick - 26;
                        addParticle(10, 0, playerX << 8, playerY + 8 << 8, 0, 0);
                    } else {
                        lastEventTick = tick - 26;
                        addParticle(11, 0, playerX << 8, playerY << 8, facingLeft ? 0 : 1, 0);
                    }
                }
                // Saved to detect walking off an edge below.
                prevFloorGap = floorGap;
                // Slope under the feet: ±1 pushes the player downhill, 3 means none.
                int slope = getSlopeDirection(playerX, playerY + 27);
                if (controllable) {
                    if (floorGap <= 0 && slope != 3) {
                        // Ground friction of 61/64 plus 24 per frame along the slope.
                        velocityX = (velocityX * 61 >> 6) + slope * 24;
                    } else {
                        // In the air, speed decays by 23/32 each frame.
                        velocityX = velocityX * 23 >> 5;
                    }
                }
                boolean pushLeft = !attacking && controllable && (inputFlags & 8) != 0;
                boolean pushRight = !attacking && controllable && (inputFlags & 2) != 0;
                // Steering needs exactly one of left and right.
                if (pushLeft != pushRight) {
                    if (!walking && !attacking) {
                        animFrame = 0;
                    }
                    walking = true;
                    if (pushLeft) {
                        facingLeft = true;
                        // On the ground, something solid 12 px ahead at body height stops the
                        // walk.
                        if (floorGap <= 0 && probeSolid(tick, playerX - 12, playerY - 16, 0) <= 0) {
                            velocityX = 0;
                            controllable = true;
                            walking = false;
                        } else if (floorGap > 0 && probeSolid(tick, playerX - 12, playerY - 3, 0) <= 0) {
                            // In the air, a wall 12 px ahead at the feet stops sideways movement.
                            velocityX = 0;
                        } else if (floorGap > 0) {
                            // Air push drops by 36 per frame while above 140: 512 falls to 116 and
                            // stays there.
                            jumpBoost -= jumpBoost > 140 ? 36 : 0;
                            velocityX -= jumpBoost;
                        } else if (slope == 3) {
                            // Flat ground accelerates hard (328); slopes only 40, leaving the
                            // slope force to dominate.
                            velocityX -= 328;
                        } else {
                            velocityX -= 40;
                        }
                    } else {
                        facingLeft = false;
                        if (floorGap <= 0 && probeSolid(tick, playerX + 12, playerY - 16, 0) <= 0) {
                            velocityX = 0;
                            controllable = true;
                            walking = false;
                        } else if (floorGap > 0 && probeSolid(tick, playerX + 12, playerY - 3, 0) <= 0) {
                            velocityX = 0;
                        } else if (floorGap > 0) {
                            jumpBoost -= jumpBoost > 140 ? 36 : 0;
                            velocityX += jumpBoost;
                        } else if (slope == 3) {
                            velocityX += 328;
                        } else {
                            velocityX += 40;
                        }
                    }
                } else {
                    walking = false;
                }
                // Horizontal move in whole pixels, one pixel at a time so walls and steps are
                // caught.
                int steps = velocityX + 128 >> 8;
                int dir = steps > 0 ? 1 : -1;
                for (; steps != 0; steps -= dir) {
                    // Probing one pixel higher lets the player climb a 1-px step.
                    int probe = probeSolid(tick, playerX + dir, playerY - 1, 0);
                    if (probe < 0) {
                        velocityX = 0;
                        break;
                    }
                    playerX += dir;
                    // Small gaps follow the ground: a probe of 0 steps up 1 px, 1 stays level and
                    // 2 steps down 1 px; larger gaps become air.
                    if (probe < 3) {
                        playerY += probe - 1;
                        floorGap = 0;
                    } else {
                        floorGap = probe - 1;
                    }
                }
                // Walking off a ledge gives a small hop of -640 instead of dropping straight down.
                if (prevFloorGap == 0 && floorGap != 0 && velocityY == 0) {
                    velocityY = -640;
                }
                // Camera lead follows the facing direction
                if (facingLeft) {
                    // The lead eases toward the facing side, limited to twice tilesWide in pixels;
                    // past one tilesWide on the other side it swings back faster.
                    if (cameraLagX > tilesWide) {
                        cameraLagX -= ((tilesWide << 1) + (tilesWide >> 1) - cameraLagX) / 6;
                    } else {
                        cameraLagX = cameraLagX > -(tilesWide << 1)
                                ? cameraLagX - ((tilesWide << 1) + tilesWide / 3 + cameraLagX >> 3 != 0 ? (tilesWide << 1) + tilesWide / 3 + cameraLagX >> 3 : 1)
                                : -(tilesWide << 1);
                    }
                } else if (cameraLagX < -tilesWide) {
                    cameraLagX -= (-(tilesWide << 1) - (tilesWide >> 1) - cameraLagX) / 6;
                } else {
                    cameraLagX = cameraLagX < tilesWide * 2
                            ? cameraLagX - ((-tilesWide * 2 - tilesWide / 3 + cameraLagX) / 8 != 0 ? (-tilesWide * 2 - tilesWide / 3 + cameraLagX) / 8 : 0)
                            : tilesWide * 2;
                }
                // Holding down on the ground eases the view up to 56 px lower; otherwise it
                // returns toward 0.
                if ((inputFlags & 4) != 0 && floorGap == 0) {
                    cameraLagY += (56 - cameraLagY) / 8;
                } else {
                    cameraLagY = cameraLagY > 0 ? cameraLagY - (56 - cameraLagY) / 8 - 1 : 0;
                }
                // Grounded and not rising: the platforms under the feet carry the player next
                // frame.
                if (floorGap == 0 && velocityY >= 0) {
                    markPlatformContact(playerX, playerY, facingLeft, false);
                }
                int idleLimit = 80;
                if (attacking) {
                    // Frame 6 fires a slow shot unless down is held, then skips to 9; frame 9
                    // fires a fast shot; frame 12 ends the attack. Holding down leaves only the
                    // fast shot.
                    if (animFrame == 6 && (inputFlags & 4) == 0) {
                        if (controllable) {
                            addEffect(1, facingLeft ? 0 : 1, playerX + (facingLeft ? -16 : 16) << 8, playerY << 8, facingLeft ? -1536 : 1536, -128);
                        }
                        animFrame = 9;
                    } else if (animFrame == 9) {
                        // Only a controllable player fires.
                        if (controllable) {
                            addEffect(1, facingLeft ? 0 : 1, playerX + (facingLeft ? -16 : 16) << 8, playerY << 8, facingLeft ? -3072 : 3072, -128);
                        }
                    } else if (animFrame == 12) {
                        animFrame = 0;
                        attacking = false;
                    }
                } else if (walking) {
                    // Walk cycle of 14 frames.
                    if (animFrame == 14) {
                        animFrame = 0;
                    }
                } else if (animFrame == idleLimit + 88) {
                    animFrame = 0;
                }
                // Invulnerability lasts 64 ticks from the hit.
                if (invulnerable && tick > lastEventTick + 64) {
                    invulnerable = false;
                }
                // Control comes back 24 ticks after a hit or death tick.
                if (!controllable && tick > lastEventTick + 24) {
                    controllable = true;
                }
                int sprite;
                int spriteFlags;
                // A hurt player shows sprite 158 facing the way they are pushed.
                if (!controllable) {
                    sprite = 158;
                    spriteFlags = velocityX > 0 ? 4 : 0;
                } else {
                    if (attacking) {
                        sprite = 159 + animFrame / 6;
                    } else if (velocityY >= 0 && floorGap <= 0) {
                        if (walking) {
                            // Walking reads two-bit fields of a packed constant for the frame
                            // index.
                            sprite = 152 + (267031808 >> (animFrame << 1) & 3);
                        } else {
                            playerState[13] = 0;
                            animFrame = 0;
                            sprite = 151;
                        }
                    } else {
                        // In the air: the jump sprite right after a jump or bounce, the rise
                        // sprite while moving up quickly, otherwise the fall sprite.
                        if (stunned) {
                            sprite = 156;
                        } else if (velocityY <= -128) {
                            sprite = 157;
                        } else {
                            sprite = 158;
                        }
                        playerState[13] = 1;
                    }
                    spriteFlags = facingLeft ? 4 : 0;
                }
                // Any flag word other than these four values marks the player as airborne in [13].
                int oldFlags = playerState[11];
                if (oldFlags != 16 && oldFlags != 17 && oldFlags != 1040 && oldFlags != 1041) {
                    playerState[13] = 1;
                }
                // Levels 6 and up use the second palette.
                int palette = level < 6 ? 0 : 1;
                if (animFrame <= idleLimit + 35) {
                    animFrame++;
                }
                // While invulnerable the player is drawn only on even ticks, so it blinks.
                if (!invulnerable || (tick & 1) == 0) {
                    renderer.drawSprite(playerX, playerY - 8, sprite, palette, spriteFlags);
                }
            }
            // While the canvas is paused this frame's changes are dropped.
            if (!GameCanvas.paused) {
                playerState[0] = playerX;
                playerState[1] = playerY;
                playerState[2] = velocityX;
                playerState[3] = velocityY;
                playerState[4] = lives;
                playerState[7] = attackFrames;
                playerState[9] = lastEventTick;
                playerState[10] = animFrame;
                // Bounce and high bounce are written back false once used, because the locals were
                // cleared above.
                playerState[11] = (facingLeft ? 1 : 0) | (walking ? 2 : 0) | (attacking ? 4 : 0) | (invulnerable ? 8 : 0)
                        | (controllable ? 16 : 0) | (bounce ? 32 : 0) | (highBounce ? 64 : 0) | (pauseRequested ? 128 : 0)
                        | (flag100 ? 256 : 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads message set index from "messages", a name that resolves like an absolute path for a
     * class in the default package. Layout: a short header length to skip, 3-byte entries (line
     * count byte, offset short), then UTF lines. Returns null on error.
     */
    private String[] loadMessages(int index) {
        String[] messages = null;
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("messages"));
            dis.skipBytes(dis.readShort());
            // Moves to entry index.
            dis.skipBytes(3 * index);
            byte count = dis.readByte();
            short offset = dis.readShort();
            messages = new String[count];
            // The offset counts from the byte after the chosen entry.
            dis.skipBytes(offset);
            for (int i = 0; i < count; i++) {
                messages[i] = dis.readUTF();
            }
            dis.close();
        } catch (Exception e) {
        }
        return messages;
    }

    /**
     * Final screen after the last level: it shows message set 8 until select or soft-left, then
     * runs the score tally and name entry as after a death.
     */
    private void runEndScreen() {
        unloadLevelSprites();
        clearKeys();
        blinkTick = 0;
        visibleRows = 10;
        menuScroll = 0;
        String[] lines = loadMessages(8);
        int y = 15;
        // Centres short texts: 6 lines give y 15 + (10 - 6) / 2 * 15 = 45.
        if (lines.length < visibleRows) {
            y += (visibleRows - lines.length) / 2 * 15;
        }
        setSoftKeys(4);
        while (true) {
            long startTime = System.currentTimeMillis();
            renderer.beginFrame();
            blinkTick++;
            drawBackdrop();
            drawScrollList(lines, visibleRows, tilesWide << 2, y);
            drawText(softLeft, 5, (tilesHigh << 3) - 9, 1, Graphics.LEFT | Graphics.BOTTOM, 0);
            drawText(softRight, (tilesWide << 3) - softRight.length() * 7 + 8, (tilesHigh << 3) - 9, 1, Graphics.RIGHT | Graphics.BOTTOM, 0);
            canvas.repaint();
            canvas.serviceRepaints();
            if (keySelect() || keySoftLeft()) {
                break;
            }
            while (System.currentTimeMillis() - startTime < 5) {
                Thread.yield();
            }
        }
        clearKeys();
        setSoftKeys(4);
        // The tally writes the final total into the player record before insertScore ranks it.
        drawScoreScreen();
        if (insertScore() == 1) {
            screenId = 13;
            setSoftKeys(6);
            typedName = "";
        } else {
            screenId = 0;
            setSoftKeys(0);
            menuSelection = 0;
        }
    }

    /**
     * Animated score tally: each row counts up by its unit per frame (5, 10, 20, 20) while the
     * bonus and total read 0. Keys pressed during counting are discarded; a press afterwards
     * confirms and stores the total.
     */
    private void drawScoreScreen() {
        int left = 15;
        int top = 60;
        int rowHeight = 22;
        // Points per item: 5, 10, 20 and 20 per enemy.
        int coinPoints = playerState[15] * 5;
        int gemPoints = playerState[16] * 10;
        int starPoints = playerState[17] * 20;
        int enemyPoints = playerState[18] * 20;
        int bonus = coinPoints + gemPoints + starPoints + enemyPoints;
        int total = playerState[8] + bonus;
        int shownCoins = 0;
        int shownGems = 0;
        int shownStars = 0;
        int shownEnemies = 0;
        // Example: 7 coins give 35 points; the shown value climbs 5, 10, …, 30, then 30 + 5 is no
        // longer below 35 and the full 35 shows.
        while (true) {
            int row = 0;
            long startTime = System.currentTimeMillis();
            boolean counting = false;
            renderer.beginFrame();
            drawBackdrop();
            renderer.drawSprite(renderer.scrollX + left + (renderer.sprites[7][0] >> 1), renderer.scrollY + top - (renderer.sprites[7][1] >> 1) + row * rowHeight, 7, 0, 0);
            drawText(" X " + playerState[15], left + renderer.sprites[7][0], top + row * rowHeight, 0, Graphics.LEFT | Graphics.BOTTOM, 0);
            if (shownCoins + 5 < coinPoints) {
                counting = true;
                shownCoins += 5;
                drawText(": " + shownCoins, (tilesWide << 2) + left, top + row * rowHeight, 0, Graphics.LEFT | Graphics.BOTTOM, 0);
            } else {
                drawText(": " + coinPoints, (tilesWide << 2) + left, top + row * rowHeight, 0, Graphics.LEFT | Graphics.BOTTOM, 0);
            }
            row++;
            renderer.drawSprite(renderer.scrollX + left + (renderer.sprites[7][0] >> 1), renderer.scrollY + top - (renderer.sprites[13][1] >> 1) + row * rowHeight, 13, 0, 0);
            drawText(" X " + playerState[16], left + renderer.sprites[7][0], top + row * rowHeight, 0, Graphics.LEFT | Graphics.BOTTOM, 0);
            if (shownGems + 10 < gemPoints) {
                counting = true;
                shownGems += 10;
                drawText(": " + shownGems, (tilesWide << 2) + left, top + row * rowHeight, 0, Graphics.LEFT | Graphics.BOTTOM, 0);
            } else {
                drawText(": " + gemPoints, (tilesWide << 2) + left, top + row * rowHeight, 0, Graphics.LEFT | Graphics.BOTTOM, 0);
            }
            row++;
            renderer.drawSprite(renderer.scrollX + left + (renderer.sprites[9][0] >> 1), renderer.scrollY + top - (renderer.sprites[9][1] >> 1) + row * rowHeight, 9, 0, 0);
            drawText(" X " + playerState[17], left + renderer.sprites[9][0] + 2, top + row * rowHeight, 0, Graphics.LEFT | Graphics.BOTTOM, 0);
            if (shownStars + 20 < starPoints) {
                counting = true;
                shownStars += 20;
                drawText(": " + shownStars, (tilesWide << 2) + left, top + row * rowHeight, 0, Graphics.LEFT | Graphics.BOTTOM, 0);
            } else {
                drawText(": " + starPoints, (tilesWide << 2) + left, top + row * rowHeight, 0, Graphics.LEFT | Graphics.BOTTOM, 0);
            }
            row++;
            drawText(texts[7][20], left, top + row * rowHeight, 0, Graphics.LEFT | Graphics.BOTTOM, 0);
            if (shownEnemies + 20 < enemyPoints) {
                counting = true;
                shownEnemies += 20;
                drawText(": " + shownEnemies, (tilesWide << 2) + left, top + row * rowHeight, 0, Graphics.LEFT | Graphics.BOTTOM, 0);
            } else {
                drawText(": " + enemyPoints, (tilesWide << 2) + left, top + row * rowHeight, 0, Graphics.LEFT | Graphics.BOTTOM, 0);
            }
            row++;
            drawText(texts[7][23], left, top + row * rowHeight, 0, Graphics.LEFT | Graphics.BOTTOM, 0);
            // Bonus and total appear only when every row has finished.
            if (counting) {
                drawText(": 0", (tilesWide << 2) + left, top + row * rowHeight, 0, Graphics.LEFT | Graphics.BOTTOM, 0);
            } else {
                drawText(": " + bonus, (tilesWide << 2) + left, top + row * rowHeight, 0, Graphics.LEFT | Graphics.BOTTOM, 0);
            }
            row++;
            drawText(texts[7][21], left, top + row * rowHeight, 0, Graphics.LEFT | Graphics.BOTTOM, 0);
            if (counting) {
                drawText(": 0", (tilesWide << 2) + left, top + row * rowHeight, 0, Graphics.LEFT | Graphics.BOTTOM, 0);
            } else {
                drawText(": " + total, (tilesWide << 2) + left, top + row * rowHeight, 0, Graphics.LEFT | Graphics.BOTTOM, 0);
            }
            // Confirmation needs the counting to have finished.
            if ((keySelect() || keySoftLeft()) && !counting) {
                break;
            }
            if ((keySelect() || keySoftLeft()) && counting) {
                clearKeys();
            }
            if (!counting) {
                drawText(softLeft, 5, (tilesHigh << 3) - 9, 1, Graphics.LEFT | Graphics.BOTTOM, 0);
                drawText(softRight, (tilesWide << 3) - softRight.length() * 7 + 8, (tilesHigh << 3) - 9, 1, Graphics.RIGHT | Graphics.BOTTOM, 0);
            }
            canvas.repaint();
            canvas.serviceRepaints();
            while (System.currentTimeMillis() - startTime < 5) {
                Thread.yield();
            }
        }
        // The total becomes the carried score and the value insertScore ranks.
        score = total;
        playerState[8] = total;
        clearKeys();
    }

    /**
     * Shows the intro text for the next level until select or soft-left, accepted only after 2
     * frames so a press held over from the tally does not skip it.
     */
    private void showLevelIntro() {
        // 3 is kept because runMenuLoop does not reset it on screens 1, 3 and 12.
        menuSelection = 3;
        ghostMode = false;
        // Message set level + 1 belongs to the level just finished; level is advanced only after
        // this returns.
        int messageId = level + 1;
        visibleRows = 10;
        menuScroll = 0;
        String[] lines = loadMessages(messageId);
        int y = 45;
        // Short texts are centred vertically, 15 px per missing line pair.
        if (lines.length < visibleRows) {
            y += (visibleRows - lines.length) / 2 * 15;
        }
        int shownFrames = 0;
        while (true) {
            frameCounter++;
            long startTime = System.currentTimeMillis();
            renderer.beginFrame();
            renderer.drawPrimitive(255, 255, 150, 0, 0);
            renderer.drawPrimitive(renderer.scrollX, renderer.scrollY, tilesWide << 3, tilesHigh << 3, 5);
            drawBackdrop();
            if ((keySelect() || keySoftLeft()) && shownFrames >= 2) {
                break;
            }
            drawScrollList(lines, visibleRows, tilesWide << 2, y);
            // Counts up to 2 and then stays.
            shownFrames = shownFrames < 2 ? shownFrames + 1 : shownFrames;
            drawText(softLeft, 5, (tilesHigh << 3) - 9, 1, Graphics.LEFT | Graphics.BOTTOM, 1);
            drawText(softRight, (tilesWide << 3) - softRight.length() * 7 + 8, (tilesHigh << 3) - 9, 1, Graphics.RIGHT | Graphics.BOTTOM, 0);
            canvas.repaint();
            canvas.serviceRepaints();
            while (System.currentTimeMillis() - startTime < 5) {
                Thread.yield();
            }
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        }
        GameCanvas.midlet.paused = false;
        clearKeys();
        // Clears player flag 0x100 before the next level.
        playerState[11] &= ~0x100;
    }

    /**
     * Draws up to rows lines from menuScroll at a 10-px pitch. Up and down move by one line per
     * press when the list is longer than rows, and arrows show that more lies below or above. The
     * caller keeps menuScroll within 0..length - rows.
     */
    private void drawScrollList(String[] lines, int rows, int x, int y) {
        boolean up = canvas.keys[GameCanvas.UP];
        boolean down = canvas.keys[GameCanvas.DOWN];
        int extra = 0;
        // Shorter lists draw every line and never scroll.
        for (int i = 0; i < (lines.length > rows ? rows : lines.length); i++) {
            extra += drawText(lines[menuScroll + i], x, y + i * 10 + extra, 0, Graphics.HCENTER | Graphics.TOP, 0);
        }
        if (lines.length > rows) {
            if (down) {
                menuScroll++;
                // Clamped so the last page stays full.
                if (menuScroll >= lines.length - rows) {
                    menuScroll = lines.length - rows;
                }
                clearKeys();
            } else if (up) {
                menuScroll--;
                if (menuScroll <= 0) {
                    menuScroll = 0;
                }
                clearKeys();
            }
            // Down arrow while lines remain below; up arrow while scrolled past the top.
            if (menuScroll + rows < lines.length) {
                renderer.drawSprite(renderer.scrollX + (tilesWide << 2) + 1, renderer.scrollY + (tilesHigh << 3) - 25 - (blinkTick >> 1 & 1), 3, 0, 2);
            }
            if (menuScroll > 0) {
                renderer.drawSprite(renderer.scrollX + (tilesWide << 2), renderer.scrollY + (tilesHigh << 3) - 25 - 10 + (blinkTick >> 1 & 1), 3, 0, 0);
            }
        }
    }

    /**
     * Reads "maxLevel~sound!volume@" from the "GAR" store, for example "5~1!10@". When the store
     * is absent, opening without create throws and the defaults below apply.
     */
    private void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("GAR", false);
            if (store.getNumRecords() == 1) {
                byte[] record = store.getRecord(1);
                String data = new String(record);
                int levelEnd = data.indexOf("~");
                maxLevel = Integer.parseInt(data.substring(0, levelEnd));
                int soundEnd = data.indexOf("!");
                soundEnabled = Integer.parseInt(data.substring(levelEnd + 1, soundEnd));
                savedVolume = Integer.parseInt(data.substring(soundEnd + 1, data.indexOf("@")));
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Defaults: sound on, volume 10.
            level = 0;
            soundEnabled = 1;
            savedVolume = 10;
        }
    }

    /**
     * Writes the same text format as loadSettings parses, creating the store if needed.
     */
    private void saveSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("GAR", true);
            byte[] bytes = (maxLevel + "~" + soundEnabled + "!" + savedVolume + "@").getBytes();
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Finds the first table slot with a lower score and shifts that slot and the ones below it
     * down, dropping the last. It returns 1 and records the slot; submitHighScore fills it after
     * name entry.
     */
    public byte insertScore() {
        int newScore = playerState[8];
        for (byte slot = 0; slot < 4; slot++) {
            // Ties do not displace, and a zero score never ranks. Example: table 500,300,200,0 and
            // score 300 give slot 2.
            if (highScores[slot] < newScore && newScore != 0) {
                for (byte k = 3; k > slot; k--) {
                    highScores[k] = highScores[k - 1];
                    highScoreNames[k] = highScoreNames[k - 1];
                }
                insertSlot = slot;
                return 1;
            }
        }
        return 0;
    }

    /**
     * Fills the slot insertScore opened and saves the table.
     */
    public void submitHighScore(String name) {
        highScoreNames[insertSlot] = name;
        // Stored as a 16-bit short; a total above 32767 wraps into the short range.
        highScores[insertSlot] = (short) playerState[8];
        saveHighScores();
    }

    /**
     * Resets all four entries and saves them.
     */
    public void clearHighScores() {
        for (int i = 0; i < 4; i++) {
            highScoreNames[i] = "XXX";
            highScores[i] = 0;
        }
        saveHighScores();
    }

    /**
     * Table record: four pairs of a UTF name and a short score. A missing store is created empty
     * and the current table is kept.
     */
    public void loadHighScores() {
        ByteArrayInputStream inputStream = null;
        DataInputStream inputReader = null;
        try {
            RecordStore store = RecordStore.openRecordStore("scores", true);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                inputStream = new ByteArrayInputStream(record);
                inputReader = new DataInputStream(inputStream);
                if (record != null) {
                    for (byte i = 0; i < 4; i++) {
                        highScoreNames[i] = inputReader.readUTF();
                        highScores[i] = inputReader.readShort();
                    }
                }
                inputReader.close();
                inputStream.close();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Writes the table in the same four-pair layout loadHighScores reads.
     */
    private void saveHighScores() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream outputWriter = new DataOutputStream(outputStream);
            for (byte i = 0; i < 4; i++) {
                outputWriter.writeUTF(highScoreNames[i]);
                outputWriter.writeShort(highScores[i]);
            }
            byte[] bytes = outputStream.toByteArray();
            RecordStore store = RecordStore.openRecordStore("scores", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            store.closeRecordStore();
            outputWriter.close();
            outputStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Sets the left and right soft-key captions from texts[7] for one of 8 ids; other ids leave
     * the captions and set only menuId.
     */
    void setSoftKeys(int id) {
        if (id == 0) {
            softLeft = texts[7][7];
            softRight = "";
        } else if (id == 1) {
            softLeft = texts[7][7];
            softRight = texts[7][9];
        } else if (id == 2) {
            softLeft = "";
            softRight = texts[7][9];
        } else if (id == 3) {
            softLeft = texts[7][2];
            softRight = texts[7][3];
        } else if (id == 4) {
            softLeft = texts[7][10];
            softRight = "";
        } else if (id == 5) {
            softLeft = texts[7][8];
            softRight = "";
        } else if (id == 6) {
            softLeft = texts[7][13];
            softRight = texts[7][14];
        } else if (id == 7) {
            softLeft = texts[7][19];
            softRight = "";
        }
        menuId = (byte) id;
    }

    /**
     * Hides both captions; runMenuLoop uses this for the title's exit slide.
     */
    void clearSoftKeys() {
        softLeft = "";
        softRight = "";
        menuId = -1;
    }

    /**
     * Ten bars, 3 px wider apart at each step and 3 px taller, filled up to volumeBars. Left and
     * right change it between 1 and 10 while sound is on.
     */
    public void drawVolumeSlider() {
        short x = 30;
        short y = (short) ((tilesHigh << 2) + 15);
        if (soundEnabled == 1) {
            renderer.drawPrimitive(255, 255, 0, 0, 0);
        } else {
            renderer.drawPrimitive(255, 0, 0, 100, 0);
        }
        for (byte bar = 1; bar <= 10; bar++) {
            if (bar <= volumeBars) {
                renderer.drawPrimitive(renderer.scrollX + x, renderer.scrollY + y - bar * 3, 3, bar * 3, 5);
            }
            renderer.drawPrimitive(renderer.scrollX + x, renderer.scrollY + y - bar * 3, 3, bar * 3, 4);
            x += 6;
        }
        if (soundEnabled == 1) {
            renderer.drawSprite(renderer.scrollX + (tilesWide << 2) - renderer.sprites[3][0] - (blinkTick >> 1 & 1), renderer.scrollY + y + 20, 3, 0, 3);
            renderer.drawSprite(renderer.scrollX + (tilesWide << 2) + renderer.sprites[3][0] + (blinkTick >> 1 & 1), renderer.scrollY + y + 20 - 2, 3, 0, 1);
        }
        // One step per press, because the keys are cleared.
        if (keyRight() && volumeBars < 10 && soundEnabled == 1) {
            volumeBars++;
            clearKeys();
        } else if (keyLeft() && volumeBars > 1 && soundEnabled == 1) {
            volumeBars--;
            clearKeys();
        }
    }

    /**
     * Plays /<track>.mid while sound is on, replacing any current track. loops -1 repeats forever,
     * and the title passes 1 to play it once.
     */
    public void playMusic(int trackIndex, int loops) {
        try {
            if (soundEnabled == 1) {
                stopMusic();
                music = null;
                System.gc();
                // Track files are named by number: 0 for the title and 1-4 for the level groups.
                music = Manager.createPlayer(getClass().getResourceAsStream("/" + trackIndex + ".mid"), "audio/midi");
                music.realize();
                music.setLoopCount(loops);
                music.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The phone hid or paused the game: play leaves for the pause menu at its next frame, and the
     * music stops.
     */
    public void pause() {
        GameCanvas.midlet.paused = true;
        stopMusic();
    }

    /**
     * Releases the player only when sound is on and one exists; errors are swallowed.
     */
    public void stopMusic() {
        try {
            if (soundEnabled == 1 && music != null) {
                music.stop();
                music.deallocate();
                music.close();
                music = null;
                System.gc();
            }
        } catch (Exception e) {
        }
    }
}
