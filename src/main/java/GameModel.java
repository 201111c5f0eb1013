/*
 * Holds the game state and the loading and collision logic. loadResources reads sprites, palettes,
 * tile images, a quarter-wave sine table and string groups into the shared renderer, and loadStage
 * then builds all sprites while repainting the canvas so the loading screen keeps moving. Nearly
 * all state is static and shared by every instance, including the canvas and renderer set by the
 * constructor. Two 32-slot pools hand out sprite and effect records through rings of free indices,
 * and up to four draws can be queued and flushed. Collision works on a map of 8-pixel cells:
 * tileAt finds a cell, surfaceCoverage reads a per-column entry for it, and collideObjects checks
 * moving objects before falling back to that terrain.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameModel {

    public boolean active2 = true;

    /**
     * When true, hurtPlayer ignores every hit and collideObjects returns 0 at once in mode 0.
     */
    public static boolean paused;

    private static int cheatCounterX,  cheatCounterY;

    public static int cellWidth,  cellHeight;

    private static final int[] emptyInts = new int[0];

    private static boolean gameOver = false;

    private static int blinkCounter = 32;
    private int animFrame = 0;

    /**
     * Sprite pool: 32 records of seven ints, a ring of free slot indices, and two counters whose
     * difference is the number of records in use.
     */
    private static int[][] frameTable;
    private static byte[] rawBytes;
    private static int lastResult,
            spriteReleaseIndex;

    /**
     * Effect pool with the same layout as the sprite pool, but six ints per record.
     */
    private static int[][] effectPool;
    private static byte[] effectPoolOrder;
    private static int effectAcquireIndex,
            effectReleaseIndex;

    /**
     * At most four pending draws, filled in order by queueDraw and emptied by flushQueuedDraws.
     */
    private static int queuedDrawCount;
    private static int[][] queuedDraws;

    /**
     * Set by the type 27 check in collideObjects: hitTimer becomes 3 and hitSprite the animTable
     * row that was touched.
     */
    private static int hitTimer,
            hitSprite;

    private static int gridHeight;
    private static int frameCounter2;
    private static short[] cellHead;
    private static short[] cellNext;
    private static byte[] cellIds;
    /**
     * Object records of 13 ints. collideObjects reads [0] as the kind, [2] and [3] as the anchor
     * position, [4] to [6] as motion inputs, [8] as a width and [9] as a value compared with
     * playerState[12].
     */
    private static int[][] animTable;

    /**
     * Index 4 is decremented per hit and triggers killPlayer at 0; index 11 holds flag bits (0x01,
     * 8, 0x10, 0x200) read and set by hurtPlayer and collideObjects.
     */
    private static int[] playerState;

    /**
     * Map size in cells, each a power of two set by loadMap; shifting left by 3 gives the size in
     * pixels.
     */
    private static int mapWidth;
    private static int groundY;

    private static int objectCount;
    /**
     * The first objectCount entries are animTable row numbers, and collideObjects walks exactly
     * those rows.
     */
    private static int[] keyStates;

    /**
     * Quarter-wave sine table of 256 entries read from /sin; lookupSin treats each entry as
     * unsigned.
     */
    private static short[] cellLinks;
    /**
     * Maps a cell value, with its mirror bit cleared, to a row of pixelMasks.
     */
    private static byte[] tileData;

    /**
     * One row per tile kind and one entry per pixel column. surfaceCoverage returns the entry, and
     * collideObjects uses its high four bits and its low four bits separately.
     */
    private static final int[][] pixelMasks = {
        {0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80},
        {0x08, 0x08, 0x08, 0x08, 0x08, 0x08, 0x08, 0x08},
        {0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01},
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
        {128, 128, 128, 128, 128, 128, 1, 1},};

    private static IntroScreen renderer;
    private static GameCanvas canvas;
    public static int angle,
            gameType;
    private static int keyLeft = 0,  visibleRows = 0;
    public static int gameState = 0;

    private static String[][] messages;
    public static int current;

    private static int frameCounter;
    private static int fallTicks;
    private static int currentSlot;
    private static Random random;
    private static Random effectRng;

    public static int currentLevel;

    private static int mapWidthPx,
            mapHeightPx;

    private static int spareA,
            seedB,
            bonusA,
            bonusB,
            exitMarker;

    int rankStep = 0;
    byte[] tileWidths = {

        6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 6, 6, 6, 8,
        7, 6, 7, 7, 7, 6, 8, 5, 5, 8, 8, 8, 8, 6, 7, 6, 8, 6, 7, 8, 8, 8, 8, 8, 7, 0, 0, 0, 0, 0, 0, 7, 7, 6, 7, 6,
        5, 7, 8, 5, 5, 7, 5, 8, 8, 6, 7, 7, 7, 6, 6, 8, 8, 8, 7, 8, 6
    };

    int flashPhase = 0;
    int blinkPhase = 0;
    int bobPhase = 0;
    int pulseTimer = 0;
    int offsetY = 0;
    int glowTimer = 0;
    int cursorX = 0;

    String highScoreName = "";
    char typedChar = ' ';
    long lastInputTime;
    int countdown = 999;
    byte letterIndex = 0;
    boolean nameEntry;
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public int limit = 99;
    public int timePlayed = 0;
    private int menuScroller = 0;
    /**
     * Instance field initialisers run before the constructor body assigns cellWidth, so this uses
     * the value cellWidth had before: 0 on the first construction, which gives 8.
     */
    private int lineX = cellWidth + 8;

    private static int phase = 0;

    private boolean gameOver2;
    int entityCount = 0;
    int fallSpeed = -16;
    int stageIndex = 0;

    private int tokenX = 0,
            tokenY = 0;
    private boolean active;
    boolean defeated = false;
    private boolean tokenFlying = false;

    int contactCount = 0;
    int contactX = 0;
    int contactY = 0;
    int cycleCounter = 0;
    int hitCount = 0;

    private static int difficulty = 0;
    private int introIndex = 0;
    int comboCount = 0;
    int lastScreen = 0;
    static byte nav;

    /**
     * Four table entries; names and scores are kept at matching indices.
     */
    static String[] highScoreNames = {
        "XXX", "XXX", "XXX", "XXX"
    };
    static short[] highScores = {
        0, 0, 0, 0
    };
    static byte activeLabel = -1;
    static String message = "";
    static String footerText = "";
    Player music;

    /**
     * The canvas and renderer go into static fields, so every instance shares the ones passed
     * last. cellWidth and cellHeight hold the full screen size until loadStage replaces them with
     * that size divided by 8.
     */
    public GameModel(GameCanvas gameCanvas, IntroScreen introScreen) {
        canvas = gameCanvas;
        renderer = introScreen;
        cellWidth = GameCanvas.width;
        cellHeight = GameCanvas.height;

        loadProgress();
        loadHighScores();
    }

    /**
     * Needs the sprite data from loadResources, since every renderStep builds a sprite through the
     * renderer.
     */
    public void loadStage() {
        random = new Random();

        canvas.frame++;
        canvas.repaint();
        canvas.serviceRepaints();

        // Sprites 6 to 176, then 6 to 40 again, then 177 to 237 are built, each followed by a
        // forced repaint so the loading screen advances.
        for (int i = 6; i < 177; i++) {
            renderStep(i, 0);
            canvas.frame++;
            canvas.repaint();
            canvas.serviceRepaints();
        }
        for (int i = 6; i < 41; i++) {
            renderStep(i, 0);
            canvas.frame++;
            canvas.repaint();
            canvas.serviceRepaints();
        }
        for (int i = 177; i < 209; i++) {
            renderStep(i, 0);
            canvas.frame++;
            canvas.repaint();
            canvas.serviceRepaints();
        }
        for (int i = 209; i < 238; i++) {
            renderStep(i, 0);
            canvas.frame++;
            canvas.repaint();
            canvas.serviceRepaints();
        }

        // From here on these count 8-pixel cells instead of pixels: a 240-pixel wide canvas gives
        // 30.
        cellWidth = canvas.width >> 3;
        cellHeight = canvas.height >> 3;

        initActiveObjects();
        canvas.frame++;
        canvas.repaint();
        canvas.serviceRepaints();

        resetQueuedDraws();
        canvas.frame++;
        canvas.repaint();
        canvas.serviceRepaints();
        gameState = 14;
        setMenu(3);
        renderer.selectLayer(0);
        renderer.layerA = 0;
        renderer.selectLayer(1);
        renderer.layerB = 1;
        renderer.selectLayer(2);
        renderer.layerC = 2;
        renderer.selectLayer(3);
        renderer.layerD = 3;
        canvas.frame++;
        canvas.introTick = 0;
        flashPhase = 0;
        blinkPhase = 0;
        bobPhase = 0;
        pulseTimer = 0;
        offsetY = 0;
        glowTimer = 0;
        cursorX = 0;
        canvas.repaint();
        canvas.serviceRepaints();

    }

    /**
     * Each stage repaints the canvas so the loading screen keeps moving. Any exception in the
     * sprite and palette block ends that block at once, and later blocks still run.
     */
    public void loadResources() {
        DataInputStream is;

        try {
            canvas.frame++;
            canvas.repaint();
            canvas.serviceRepaints();

            renderer.screenPhase = 0;
            renderer.spriteGroups = 5;
            renderer.kindE = 9;
            renderer.kindI = 11;
            renderer.jumpFrames = 7;
            renderer.animCount = 10;
            canvas.frame++;
            canvas.repaint();
            canvas.serviceRepaints();

            is = new DataInputStream(getClass().getResourceAsStream("/spr"));
            renderer.spriteData = new byte[238][];
            for (int i = 0; i < 238; i++) {

                int width = is.readUnsignedByte(),
                        height = is.readUnsignedByte();
                // Example: a 16 by 12 sprite gets 16*12+60 = 252 bytes. The first two hold the
                // size and the other 250 come straight from the stream.
                renderer.spriteData[i] = new byte[width * height + 60];

                renderer.spriteData[i][0] = (byte) width;
                renderer.spriteData[i][1] = (byte) height;

                is.readFully(renderer.spriteData[i], 2, width * height + 58);

                canvas.frame++;
                canvas.repaint();
                canvas.serviceRepaints();
            }
            is.close();
            is = new DataInputStream(getClass().getResourceAsStream("/pal"));
            renderer.palettes = new byte[2][];
            for (int i = 0; i < 2; i++) {
                renderer.palettes[i] = readBytes(is, 780);
            }
            is.close();

            renderer.screenPhase = 29;
            canvas.frame++;
            canvas.repaint();

            canvas.serviceRepaints();
        } catch (Exception e) {
        }

        // Runs whether or not the reads above completed.
        renderer.prepareSprites();

        try {
            renderer.tileImages[0] = Image.createImage("/til0.png");
            renderer.tileImages[1] = Image.createImage("/til1.png");
            renderer.tileImages[2] = Image.createImage("/til2.png");
            renderer.tileImages[3] = Image.createImage("/til3.png");
            renderer.tileImages[4] = Image.createImage("/til4.png");
        } catch (Exception e) {
        }

        canvas.frame++;
        canvas.repaint();
        canvas.serviceRepaints();

        // Must be loaded before any call to sinValue or cosValue, because lookupSin reads it
        // directly.
        cellLinks = readResourceShorts("/sin", 256);

        canvas.frame++;
        canvas.repaint();
        canvas.serviceRepaints();

        try {
            is = new DataInputStream((new Object()).getClass().getResourceAsStream("/str"));
            // Layout: a group count byte, then for each group a string count byte followed by that
            // many modified-UTF-8 strings.
            messages = new String[is.readByte()][];
            for (int i = 0; i < messages.length; i++) {
                messages[i] = new String[is.readByte()];
                for (int j = 0; j < messages[i].length; j++) {

                    messages[i][j] = is.readUTF();
                }
            }
            is.close();
        } catch (Exception e) {
        }

        canvas.frame++;
        canvas.repaint();
        canvas.serviceRepaints();

    }

    /**
     * readFully either fills all len bytes or throws, so a short stream never yields a partly
     * filled array.
     */
    private static byte[] readBytes(DataInputStream is, int len)
            throws IOException {
        byte[] data = new byte[len];
        is.readFully(data);
        return data;
    }

    /**
     * Returns null when reading throws an IOException.
     */
    public byte[] readResourceBytes(String name, int len) {
        byte[] data = null;
        try {
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream(name));
            data = readBytes(is, len);
            is.close();
        } catch (IOException ie) {
        }

        return data;
    }

    /**
     * Each value is two bytes, high byte first, as DataInputStream reads them.
     */
    private static short[] readShorts(DataInputStream is, int count)
            throws IOException {
        short[] data = new short[count];
        for (int i = 0; i < count; i++) {
            data[i] = is.readShort();
        }
        return data;
    }

    /**
     * Returns null when reading throws an IOException.
     */
    private short[] readResourceShorts(String name, int count) {
        short[] data = null;
        try {
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream(name));
            data = readShorts(is, count);
            is.close();
        } catch (IOException ie) {
        }

        return data;
    }

    // Builds one sprite and refreshes the loading screen every fourth step
    private void renderStep(int spriteIndex, int paletteIndex) {
        renderer.buildSprite(spriteIndex, paletteIndex);
        if ((++canvas.loadCounter & 3) == 0) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    /**
     * Every slot starts free, and the ring lists them 0 to 31 in order, so the first acquisition
     * takes slot 0.
     */
    private static void resetSpritePool() {
        frameTable = new int[32][7];
        rawBytes = new byte[32];
        lastResult = 0;
        spriteReleaseIndex = 0;
        for (int i = 0; i < 32; i++) {
            rawBytes[i] = (byte) i;
        }
    }

    /**
     * When all 32 records are in use (lastResult equals spriteReleaseIndex plus 32), the call does
     * nothing. Example: 32 adds with no release leave lastResult at 32, and the 33rd add is
     * dropped.
     */
    private static void addSprite(int type, int facing, int x, int y, int vx, int vy, int param) {
        int[] slot;

        // take the next free slot from the ring of free indices
        if (lastResult < spriteReleaseIndex + 32) {
            // The & 0x1f keeps the ever-growing counter inside the 32-entry ring.
            slot = frameTable[rawBytes[lastResult++ & 0x1f]];
            slot[0] = type;
            slot[1] = facing;
            slot[2] = x;
            slot[3] = y;
            slot[4] = vx;
            slot[5] = vy;
            slot[6] = param;
        }
    }

    /**
     * Same as the seven-value form, with the last field set to 0.
     */
    private static void addSprite(int type, int facing, int x, int y, int vx, int vy) {
        addSprite(
                type,
                facing,
                x,
                y,
                vx,
                vy,
                0);
    }

    /**
     * Clears field 0 and puts the slot back into the ring at the release position. The caller must
     * pass a slot that is in use, because releasing one twice puts it in the ring twice.
     */
    private static void releaseSprite(int index) {
        frameTable[index][0] = 0;
        rawBytes[spriteReleaseIndex++ & 0x1f] = (byte) index;
    }

    /**
     * All 32 effect slots start free, listed in order.
     */
    private static void resetEffectPool() {
        effectPool = new int[32][6];
        effectPoolOrder = new byte[32];
        effectAcquireIndex = 0;
        effectReleaseIndex = 0;
        for (int i = 0; i < 32; i++) {
            effectPoolOrder[i] = (byte) i;
        }
    }

    /**
     * Dropped silently when all 32 effect records are in use; otherwise works like addSprite.
     */
    private static void addEffect(int type, int frame, int x, int y, int vx, int vy) {
        int[] slot;

        if (effectAcquireIndex < effectReleaseIndex + 32) {
            slot = effectPool[effectPoolOrder[effectAcquireIndex++ & 0x1f]];
            slot[0] = type;
            slot[1] = frame;
            slot[2] = x;
            slot[3] = y;
            slot[4] = vx;
            slot[5] = vy;
        }
    }

    /**
     * Same as the six-value form, with the last two fields set to 0.
     */
    private static void addEffect(int type, int frame, int x, int y) {
        addEffect(
                type,
                frame,
                x,
                y,
                0,
                0);
    }

    /**
     * Same rules as releaseSprite: field 0 is cleared and the slot rejoins the ring.
     */
    private static void releaseEffect(int index) {
        effectPool[index][0] = 0;
        effectPoolOrder[effectReleaseIndex++ & 0x1f] = (byte) index;
    }

    private static void resetQueuedDraws() {
        queuedDrawCount = 0;
        queuedDraws = new int[4][4];
    }

    /**
     * Dropped when four draws are already queued. Fields go to slots 0 to 3 in argument order.
     */
    private static void queueDraw(int x, int y, int sprite, int flags) {
        int[] draw;

        if (queuedDrawCount < 4) {
            draw = queuedDraws[queuedDrawCount++];
            draw[0] = x;
            draw[1] = y;
            draw[3] = flags;
            draw[2] = sprite;
        }
    }

    /**
     * Each queued draw is passed with a fourth argument of 0 below level 6 and 1 from level 6 on.
     * The queue is then empty again.
     */
    private static void flushQueuedDraws() {
        int[] draw;
        int palette = currentLevel < 6 ? 0 : 1;
        for (int i = 0; i < queuedDrawCount; i++) {
            draw = queuedDraws[i];
            renderer.paintSprite(draw[0], draw[1], draw[2], palette, draw[3]);
        }
        queuedDrawCount = 0;
    }

    /**
     * Uses the map size from loadMap, so it must run after it. The cell count is
     * (mapWidth/8)*(groundY/8), and every head slot starts at -1. The other arrays have fixed
     * capacities of 350 and 150 entries.
     */
    private static final void initGrid() {
        gridHeight = mapWidth >> 3;
        frameCounter2 = groundY >> 3;

        cellHead = new short[gridHeight * frameCounter2];
        for (int i = 0; i < gridHeight * frameCounter2; i++) {
            cellHead[i] = -1;
        }
        cellNext = new short[350];
        cellIds = new byte[350];
        animTable = new int[150][13];

    }

    /**
     * Must run before resetPlayerState or hurtPlayer, which index into this array.
     */
    private static final void initPlayerState() {
        playerState = new int[20];
        playerState[4] = 3;
        playerState[7] = 5;
        playerState[12] = 0;
        playerState[8] = difficulty;

    }

    /**
     * Index 4 goes back to 3, and index 11 becomes 0x10 with bit 8 clear, so the player can be hit
     * again.
     */
    private static final void resetPlayerState() {
        playerState[0] = mapWidthPx;
        playerState[1] = mapHeightPx;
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
        playerState[11] = 0x10;
    }

    private final void hurtPlayer(int damageType, boolean toRight) {
        hurtPlayer(damageType, toRight, false);
    }

    /**
     * A hit counts only while bit 8 of playerState[11] is clear. This method sets that bit and
     * never clears it. Knockback sets the speeds to ±668 horizontally and -1180 vertically.
     */
    private final void hurtPlayer(int damageType, boolean toRight, boolean knockback) {
        if (paused) {
            return;
        }
        // no further damage while the hit flag is still set
        if ((playerState[11] & 8) == 0) {
            playerState[9] = damageType;
            // Example: from 3, two hits leave 2 and then 1, and the third reaches 0 and takes the
            // else branch.
            playerState[4]--;
            if (playerState[4] > 0) {
                if (knockback) {
                    playerState[2] = toRight ? 668 : -668;
                    playerState[3] = -1180;
                }
                playerState[11] |= 8;
                playerState[11] &= ~0x10;
            } else {
                killPlayer();
                // The position is scaled by 256 for the effect. The fifth value is 0 when toRight
                // is true and 1 otherwise.
                addEffect(11, 0, playerState[0] << 8, playerState[1] << 8, toRight ? 0 : 1, -1280);
            }
        }
    }

    /**
     * On any exception the method returns quietly; mapCells stays null if the failure came before
     * it was assigned.
     */
    private void loadMap(DataInputStream stream) throws IOException {
        try {
            renderer.mapCells = null;
            System.gc();
            // map dimensions are stored as powers of two
            mapWidth = (short) (1 << stream.readUnsignedByte());
            // Example: a stored byte of 6 gives 64 cells, which is 512 pixels.
            groundY = (short) (1 << stream.readUnsignedByte());
            renderer.mapColumns = mapWidth;
            renderer.mapRows = groundY;
            renderer.mapPixelWidth = mapWidth << 3;
            renderer.mapPixelHeight = groundY << 3;
            // Cells are read row by row, mapWidth per row, matching the index tileAt uses.
            renderer.mapCells = readShorts(stream, mapWidth * groundY);
            renderer.setupMap();
        } catch (Exception e) {
        }
    }

    /**
     * Takes pixel coordinates. The sentinels 0xffff and 0xfffe lie outside the short range, so
     * they never clash with a real cell. A cell with its top bit set comes back negative.
     */
    private int tileAt(int px, int py) {

        if (px < 0 || px >= (mapWidth << 3) || py >= (groundY << 3)) {
            return 0xffff;
        }
        if (py < 0) {
            return 0xfffe;
        }
        // Example: x 20, y 35 and mapWidth 64 give 2 + 4*64 = 258.
        return renderer.mapCells[(px >> 3) + (py >> 3) * mapWidth];
    }

    private static void initActiveObjects() {
        keyStates = new int[32];
    }

    /**
     * Index 256, one past the table, is the peak and returns 65536, which is 1.0 in 16.16.
     */
    private static int lookupSin(int i) {
        if (i < 256) {
            return cellLinks[i] & 0xffff;
        } else {
            return 65536;
        }

    }

    // sine of a 1024-step angle in 16.16 fixed point, built from a quarter-wave table
    private static int sinValue(int angle) {
        // Example: 600 falls in the 512 quadrant and returns -lookupSin(88).
        int quadrant = angle & 0x3ff;
        switch (quadrant & 0x300) {
            case 0:
                return lookupSin(quadrant);
            case 256:
                return lookupSin(512 - quadrant);
            case 512:
                return -lookupSin(quadrant - 512);
            case 768:
                return -lookupSin(1024 - quadrant);
            default:
                return 0;
        }
    }

    /**
     * A quarter turn is 256 steps. Example: cosValue(0) is sinValue(256), which is lookupSin(256),
     * or 65536.
     */
    private static int cosValue(int angle) {
        return sinValue(angle + 256);
    }

    /**
     * Out-of-map cells return 0x08 and cells above the map return 0x80; real cells read tileData
     * and then pixelMasks at the pixel column.
     */
    private int surfaceCoverage(int px, int py) {
        int tile = tileAt(px, py);

        // Outside of level
        if (tile == 0xffff) {
            return 0x08;
        }
        // Above the top of the level
        if (tile == 0xfffe) {
            return 0x80;
        }

        // Negative cell values are mirrored tiles
        if (tile < 0x0000) {
            // Mirroring reverses the column: pixel column 2 reads entry 5.
            return pixelMasks[tileData[tile & 0x7fff]][7 - (px & 0x07)] & 0xff;
        } else {
            return pixelMasks[tileData[tile]][px & 0x07] & 0xff;
        }

    }

    /**
     * hitMode selects the mode. In mode 5 the underside cases answer with negative offsets, mode 6
     * skips all objects, and mode 0 probes the terrain 27 pixels lower. Otherwise the result is
     * the vertical distance to the first surface found.
     */
    private int collideObjects(int probeTick, int px, int py, int hitMode) {
        if (paused && hitMode == 0) {
            return 0;
        }
        // With this flag set, each object's standing window extends 4 pixels further on the right;
        // without it, 4 pixels further on the left.
        boolean mirrored = (playerState[11] & 0x01) != 0;

        for (int vi = 0; vi < objectCount; vi++) {
            int[] e = animTable[keyStates[vi]];
            if (hitMode != 6) {
                int ex = e[2];
                int ey = e[3];
                switch (e[0]) {
                    case 4:
                        if (hitMode == 5) {
                            if (px >= ex - 16 - (mirrored ? 0 : 4) && px <= ex + 16 + (mirrored ? 4 : 0) && py >= ey - 8 && py <= ey) {
                                return ey - py - 2;
                            }
                        } else if (px >= ex - 16 - (mirrored ? 0 : 4) && px <= ex + 16 + (mirrored ? 4 : 0) && py >= ey - 38 && py <= ey - 30) {
                            int gap = ey - py - 30;
                            // Only an exact landing (offset 0) while flag 0x10 and playerState[14]
                            // bit 0 are set and the vertical speed is not negative sets e[4] to
                            // 16.
                            if (gap == 0 && (playerState[11] & 0x10) != 0 && (playerState[14] & 0x01) != 0) {
                                if (playerState[3] >= 0) {
                                    e[4] = 16;
                                }
                            }
                            return gap;
                        }
                        break;

                    case 5:
                    case 8:
                        // platform moving horizontally
                        int offset = triangleWave(e[4], e[5], e[6]);
                        if (hitMode == 5) {
                            if (px >= ex + offset - 4 && px <= ex + offset + e[8] + 4 && py >= ey && py <= ey + 8) {
                                return -(ey - py + 8);
                            }
                        } else if (px > ex + offset && px <= ex + offset + e[8] && py >= ey - 30 && py <= ey - 22) {
                            return ey - py - 23;
                        }
                        break;
                    case 6:
                    case 9:
                        // platform moving vertically
                        offset = triangleWave(e[4], e[5], e[6]);
                        if (hitMode == 5) {
                            if (px >= ex - 4 && px <= ex + e[8] + 4 && py >= ey + offset && py <= ey + offset + 8) {
                                return -(ey + offset - py + 8);
                            }
                        } else if (px > ex && px < ex + e[8] && py >= ey + offset - 30 && py <= ey + offset - 22) {
                            return ey + offset - py - 23;
                        }
                        break;
                    case 10:
                        if (hitMode == 5) {
                            if (px >= ex - 4 && px <= ex + e[8] + 4 && py >= ey && py <= ey + 8 && playerState[12] == e[9]) {
                                return -(ey - py + 8);
                            }
                        } else if (px > ex && px < ex + e[8] && py >= ey - 30 && py <= ey - 22 && playerState[12] == e[9]) {
                            return ey - py - 23;
                        }
                        break;
                    case 11:
                        // platform swinging on a circle of radius 60
                        int angle = e[4] * 4;
                        // Example: e[4] of 64 gives an angle of 256, so sx is 60*65536>>16 = 60.
                        int sx = 60 * sinValue(angle) >> 16;
                        int sy = (60 * cosValue(angle) >> 16) - 4;
                        if (hitMode == 5) {

                            if (px >= ex + sx - 16 && px <= ex + sx + 16 && py >= ey + sy && py <= ey + sy + 8) {
                                return -(ey + sy - py + 8);
                            }
                        } else if (px >= ex + sx - 16 - (mirrored ? 0 : 4) && px <= ex + sx + 16 + (mirrored ? 4 : 0) && py >= ey + sy - 30 && py <= ey + sy - 22) {
                            return ey + sy - py - 23;
                        }
                        break;
                    case 27:
                        // With angle 0, cosA is 65536, so the 11 check points lie 6, 12, up to 66
                        // pixels below the anchor, each 6 pixels wide and 6 high.
                        int sinA = sinValue(0);
                        int cosA = cosValue(0);

                        for (int r = 1; r < 12; r++) {
                            if (px >= ex + (r * 6 * sinA >> 16) - 3 - 4 && px <= ex + (r * 6 * sinA >> 16) + 3 - 4 && py >= ey + (r * 6 * cosA >> 16) - 3 && py <= ey + (r * 6 * cosA >> 16) + 3) {
                                playerState[11] |= 0x200;
                                hitTimer = 3;
                                hitSprite = keyStates[vi];
                                // A touch sets flag 0x200 and always answers 5, whatever the
                                // vertical distance.
                                return 5;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        if (hitMode == 0) {
            py += 27;
        }

        // The high four bits of the entry act as the surface row within the cell, and the low four
        // bits as a row limit.
        int ground = surfaceCoverage(px, py);

        int high = ground >> 4;
        int rel = py & 0x07;

        // Once past the limit, the answer comes from the cell below, 8 rows further down.
        if (rel >= (ground & 0xf)) {
            return (surfaceCoverage(px, py + 8) >> 4) + 8 - rel;
        }

        // A zero row lets a full-limit cell above supply a surface row 8 higher.
        if (high == 0) {
            ground = surfaceCoverage(px, py - 8);
            if ((ground & 0xf) == 0x08) {
                high = (ground >> 4) - 8;
            }
        }

        // Example: entry 0x48 and y & 7 of 2 give 4 - 2 = 2.
        return high - rel;

    }

    /**
     * Returns the sentinel unchanged for positions outside the map; otherwise returns the tile
     * kind with the mirror bit ignored.
     */
    private int tileType(int px, int py) {
        int tile = tileAt(px, py);

        if (tile == 0xffff || tile == 0xfffe) {
            return tile;
        } else {
            return tileData[tile & 0x7fff];
        }
    }

    /**
     * Kinds 3, 11, 17, 18 and 19 give 1 and kind 8 gives -1. Every other kind, and every position
     * outside the map, gives 3.
     */
    private int tileDirection(int px, int py) {
        int tile = tileAt(px, py);

        if (tile == 0xffff || tile == 0xfffe) {
            return 3;
        }
        int direction = tileData[tile & 0x7fff];

        switch (direction) {
            case 3:
            case 11:
                direction = 1;

                break;
            case 8:
                direction = -1;

                break;
            case 17:
            case 18:
            case 19:
                direction = 1;
                break;
            default:
                return 3;
        }
        // Bit 15 marks a mirrored cell and flips the sign. Because tileAt sign-extends the short,
        // such cells are negative.
        return (tile & 0x8000) == 0 ? direction : -direction;


    }

    /**
     * Gives how far triangleWave moved between step tick-1 and step tick. Example with amplitude
     * 16 and phase 0: step 5 gives 10 and step 4 gives 8, so the result is 2.
     */
    private int slopeAt(int tick, int amplitude, int phase) {
        int position = triangleWave(tick, amplitude, phase);
        return position - triangleWave(tick - 1, amplitude, phase);
    }

    /**
     * Change of 60*sin over the last 4 angle units at angle (tick+amplitude)*4, the same radius
     * and scaling that case 11 in collideObjects adds to its x anchor.
     */
    private int ySlopeAt(int tick, int amplitude) {
        int angle = (tick + amplitude) * 4;

        return (60 * sinValue(angle) >> 16) - (60 * sinValue(angle - 4) >> 16);
    }

    /**
     * Same as ySlopeAt, but with cosine, which case 11 adds to its y anchor.
     */
    private int xSlopeAt(int tick, int amplitude) {
        int angle = (tick + amplitude) * 4;
        return (60 * cosValue(angle) >> 16) - (60 * cosValue(angle - 4) >> 16);
    }

    /**
     * Rises from 0 to amplitude and falls back over 2*amplitude steps, where one unit of tick
     * counts as two steps and phase shifts the start. Example: tick 10, amplitude 16, phase 0
     * gives 20 % 32 = 20, past 16, so 32 - 20 = 12. A non-negative sum keeps the result within 0
     * to amplitude.
     */
    private int triangleWave(int tick, int amplitude, int phase) {
        int position;
        if (amplitude == 0) {
            return 0;
        }
        position = (tick * 2 + phase) % (amplitude << 1);
        return position < amplitude ? position : (amplitude << 1) - position;
    }

}
