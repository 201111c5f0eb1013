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

    private static int frameCounter3 = 32;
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

    private int cursorX2 = 0,
            cursorY = 0;
    private boolean active;
    boolean defeated = false;
    private boolean active3 = false;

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
    public GameModel(GameCanvas ac, IntroScreen _w) {
        canvas = ac;
        renderer = _w;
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
        for (int i1 = 6; i1 < 177; i1++) {
            renderStep(i1, 0);
            canvas.frame++;
            canvas.repaint();
            canvas.serviceRepaints();
        }
        for (int i1 = 6; i1 < 41; i1++) {
            renderStep(i1, 0);
            canvas.frame++;
            canvas.repaint();
            canvas.serviceRepaints();
        }
        for (int i1 = 177; i1 < 209; i1++) {
            renderStep(i1, 0);
            canvas.frame++;
            canvas.repaint();
            canvas.serviceRepaints();
        }
        for (int i1 = 209; i1 < 238; i1++) {
            renderStep(i1, 0);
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
            for (int i1 = 0; i1 < 238; i1++) {

                int ww = is.readUnsignedByte(),
                        ww3 = is.readUnsignedByte();
                // Example: a 16 by 12 sprite gets 16*12+60 = 252 bytes. The first two hold the
                // size and the other 250 come straight from the stream.
                renderer.spriteData[i1] = new byte[ww * ww3 + 60];

                renderer.spriteData[i1][0] = (byte) ww;
                renderer.spriteData[i1][1] = (byte) ww3;

                is.readFully(renderer.spriteData[i1], 2, ww * ww3 + 58);

                canvas.frame++;
                canvas.repaint();
                canvas.serviceRepaints();
            }
            is.close();
            is = new DataInputStream(getClass().getResourceAsStream("/pal"));
            renderer.palettes = new byte[2][];
            for (int i1 = 0; i1 < 2; i1++) {
                renderer.palettes[i1] = readBytes(is, 780);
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
            for (int i1 = 0; i1 < messages.length; i1++) {
                messages[i1] = new String[is.readByte()];
                for (int i2 = 0; i2 < messages[i1].length; i2++) {

                    messages[i1][i2] = is.readUTF();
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
    private void renderStep(int i1, int i2) {
        renderer.buildSprite(i1, i2);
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
        for (int i1 = 0; i1 < 32; i1++) {
            rawBytes[i1] = (byte) i1;
        }
    }

    /**
     * When all 32 records are in use (lastResult equals spriteReleaseIndex plus 32), the call does
     * nothing. Example: 32 adds with no release leave lastResult at 32, and the 33rd add is
     * dropped.
     */
    private static void addSprite(int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
        int[] t;

        // take the next free slot from the ring of free indices
        if (lastResult < spriteReleaseIndex + 32) {
            // The & 0x1f keeps the ever-growing counter inside the 32-entry ring.
            t = frameTable[rawBytes[lastResult++ & 0x1f]];
            t[0] = i1;
            t[1] = i2;
            t[2] = i3;
            t[3] = i4;
            t[4] = i5;
            t[5] = i6;
            t[6] = i7;
        }
    }

    /**
     * Same as the seven-value form, with the last field set to 0.
     */
    private static void addSprite(int i1, int i2, int i3, int i4, int i5, int i6) {
        addSprite(
                i1,
                i2,
                i3,
                i4,
                i5,
                i6,
                0);
    }

    /**
     * Clears field 0 and puts the slot back into the ring at the release position. The caller must
     * pass a slot that is in use, because releasing one twice puts it in the ring twice.
     */
    private static void releaseSprite(int i1) {
        frameTable[i1][0] = 0;
        rawBytes[spriteReleaseIndex++ & 0x1f] = (byte) i1;
    }

    /**
     * All 32 effect slots start free, listed in order.
     */
    private static void resetEffectPool() {
        effectPool = new int[32][6];
        effectPoolOrder = new byte[32];
        effectAcquireIndex = 0;
        effectReleaseIndex = 0;
        for (int i1 = 0; i1 < 32; i1++) {
            effectPoolOrder[i1] = (byte) i1;
        }
    }

    /**
     * Dropped silently when all 32 effect records are in use; otherwise works like addSprite.
     */
    private static void addEffect(int i1, int i2, int i3, int i4, int i5, int i6) {
        int[] t;

        if (effectAcquireIndex < effectReleaseIndex + 32) {
            t = effectPool[effectPoolOrder[effectAcquireIndex++ & 0x1f]];
            t[0] = i1;
            t[1] = i2;
            t[2] = i3;
            t[3] = i4;
            t[4] = i5;
            t[5] = i6;
        }
    }

    /**
     * Same as the six-value form, with the last two fields set to 0.
     */
    private static void addEffect(int i1, int i2, int i3, int i4) {
        addEffect(
                i1,
                i2,
                i3,
                i4,
                0,
                0);
    }

    /**
     * Same rules as releaseSprite: field 0 is cleared and the slot rejoins the ring.
     */
    private static void releaseEffect(int i1) {
        effectPool[i1][0] = 0;
        effectPoolOrder[effectReleaseIndex++ & 0x1f] = (byte) i1;
    }

    private static void resetQueuedDraws() {
        queuedDrawCount = 0;
        queuedDraws = new int[4][4];
    }

    /**
     * Dropped when four draws are already queued. Fields go to slots 0 to 3 in argument order.
     */
    private static void queueDraw(int i1, int i2, int i3, int i4) {
        int[] t;

        if (queuedDrawCount < 4) {
            t = queuedDraws[queuedDrawCount++];
            t[0] = i1;
            t[1] = i2;
            t[3] = i4;
            t[2] = i3;
        }
    }

    /**
     * Each queued draw is passed with a fourth argument of 0 below level 6 and 1 from level 6 on.
     * The queue is then empty again.
     */
    private static void flushQueuedDraws() {
        int[] t;
        int i1 = currentLevel < 6 ? 0 : 1;
        for (int i2 = 0; i2 < queuedDrawCount; i2++) {
            t = queuedDraws[i2];
            renderer.paintSprite(t[0], t[1], t[2], i1, t[3]);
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
        for (int i1 = 0; i1 < gridHeight * frameCounter2; i1++) {
            cellHead[i1] = -1;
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
    private int tileAt(int i1, int i2) {

        if (i1 < 0 || i1 >= (mapWidth << 3) || i2 >= (groundY << 3)) {
            return 0xffff;
        }
        if (i2 < 0) {
            return 0xfffe;
        }
        // Example: x 20, y 35 and mapWidth 64 give 2 + 4*64 = 258.
        return renderer.mapCells[(i1 >> 3) + (i2 >> 3) * mapWidth];
    }

    private static void initActiveObjects() {
        keyStates = new int[32];
    }

    /**
     * Index 256, one past the table, is the peak and returns 65536, which is 1.0 in 16.16.
     */
    private static int lookupSin(int i1) {
        if (i1 < 256) {
            return (int) (cellLinks[i1] & 0xffff);
        } else {
            return 65536;
        }

    }

    // sine of a 1024-step angle in 16.16 fixed point, built from a quarter-wave table
    private static int sinValue(int i1) {
        // Example: 600 falls in the 512 quadrant and returns -lookupSin(88).
        int i2 = i1 & 0x3ff;
        switch (i2 & 0x300) {
            case 0:
                return lookupSin(i2);
            case 256:
                return lookupSin(512 - i2);
            case 512:
                return -lookupSin(i2 - 512);
            case 768:
                return -lookupSin(1024 - i2);
            default:
                return 0;
        }
    }

    /**
     * A quarter turn is 256 steps. Example: cosValue(0) is sinValue(256), which is lookupSin(256),
     * or 65536.
     */
    private static int cosValue(int i1) {
        return sinValue(i1 + 256);
    }

    /**
     * Out-of-map cells return 0x08 and cells above the map return 0x80; real cells read tileData
     * and then pixelMasks at the pixel column.
     */
    private int surfaceCoverage(int i1, int i2) {
        int b1 = tileAt(i1, i2);

        // Outside of level
        if (b1 == 0xffff) {
            return 0x08;
        }
        // Above the top of the level
        if (b1 == 0xfffe) {
            return 0x80;
        }

        // Negative cell values are mirrored tiles
        if (b1 < 0x0000) {
            // Mirroring reverses the column: pixel column 2 reads entry 5.
            return pixelMasks[tileData[b1 & 0x7fff]][7 - (i1 & 0x07)] & 0xff;
        } else {
            return pixelMasks[tileData[b1]][i1 & 0x07] & 0xff;
        }

    }

    /**
     * i4 selects the mode. In mode 5 the underside cases answer with negative offsets, mode 6
     * skips all objects, and mode 0 probes the terrain 27 pixels lower. Otherwise the result is
     * the vertical distance to the first surface found.
     */
    private int collideObjects(int i1, int i2, int i3, int i4) {
        if (paused && i4 == 0) {
            return 0;
        }
        int[] t1;
        int i6,
                i7,
                i8,
                i9,
                i10,
                i11,
                e1;
        // With this flag set, each object's standing window extends 4 pixels further on the right;
        // without it, 4 pixels further on the left.
        boolean fl = (playerState[11] & 0x01) != 0;

        for (i6 = 0; i6 < objectCount; i6++) {
            t1 = animTable[keyStates[i6]];
            if (i4 != 6) {
                i7 = t1[2];
                i8 = t1[3];
                switch (t1[0]) {
                    case 4:
                        if (i4 == 5) {
                            if (i2 >= i7 - 16 - (fl ? 0 : 4) && i2 <= i7 + 16 + (fl ? 4 : 0) && i3 >= i8 - 8 && i3 <= i8) {
                                return i8 - i3 - 2;
                            }
                        } else if (i2 >= i7 - 16 - (fl ? 0 : 4) && i2 <= i7 + 16 + (fl ? 4 : 0) && i3 >= i8 - 38 && i3 <= i8 - 30) {
                            i9 = i8 - i3 - 30;
                            // Only an exact landing (offset 0) while flag 0x10 and playerState[14]
                            // bit 0 are set and the vertical speed is not negative sets t1[4] to
                            // 16.
                            if (i9 == 0 && (playerState[11] & 0x10) != 0 && (playerState[14] & 0x01) != 0) {
                                if (playerState[3] >= 0) {
                                    t1[4] = 16;
                                }
                            }
                            return i9;
                        }
                        break;

                    case 5:
                    case 8:
                        // platform moving horizontally
                        i9 = triangleWave(t1[4], t1[5], t1[6]);
                        if (i4 == 5) {
                            if (i2 >= i7 + i9 - 4 && i2 <= i7 + i9 + t1[8] + 4 && i3 >= i8 && i3 <= i8 + 8) {
                                return -(i8 - i3 + 8);
                            }
                        } else if (i2 > i7 + i9 && i2 <= i7 + i9 + t1[8] && i3 >= i8 - 30 && i3 <= i8 - 22) {
                            return i8 - i3 - 23;
                        }
                        break;
                    case 6:
                    case 9:
                        // platform moving vertically
                        i9 = triangleWave(t1[4], t1[5], t1[6]);
                        if (i4 == 5) {
                            if (i2 >= i7 - 4 && i2 <= i7 + t1[8] + 4 && i3 >= i8 + i9 && i3 <= i8 + i9 + 8) {
                                return -(i8 + i9 - i3 + 8);
                            }
                        } else if (i2 > i7 && i2 < i7 + t1[8] && i3 >= i8 + i9 - 30 && i3 <= i8 + i9 - 22) {
                            return i8 + i9 - i3 - 23;
                        }
                        break;
                    case 10:
                        if (i4 == 5) {
                            if (i2 >= i7 - 4 && i2 <= i7 + t1[8] + 4 && i3 >= i8 && i3 <= i8 + 8 && playerState[12] == t1[9]) {
                                return -(i8 - i3 + 8);
                            }
                        } else if (i2 > i7 && i2 < i7 + t1[8] && i3 >= i8 - 30 && i3 <= i8 - 22 && playerState[12] == t1[9]) {
                            return i8 - i3 - 23;
                        }
                        break;
                    case 11:
                        // platform swinging on a circle of radius 60
                        i9 = t1[4] * 4;
                        // Example: t1[4] of 64 gives an angle of 256, so i10 is 60*65536>>16 = 60.
                        i10 = 60 * sinValue(i9) >> 16;
                        i11 = (60 * cosValue(i9) >> 16) - 4;
                        if (i4 == 5) {

                            if (i2 >= i7 + i10 - 16 && i2 <= i7 + i10 + 16 && i3 >= i8 + i11 && i3 <= i8 + i11 + 8) {
                                return -(i8 + i11 - i3 + 8);
                            }
                        } else if (i2 >= i7 + i10 - 16 - (fl ? 0 : 4) && i2 <= i7 + i10 + 16 + (fl ? 4 : 0) && i3 >= i8 + i11 - 30 && i3 <= i8 + i11 - 22) {
                            return i8 + i11 - i3 - 23;
                        }
                        break;
                    case 27:
                        // With angle 0, cosA is 65536, so the 11 check points lie 6, 12, up to 66
                        // pixels below the anchor, each 6 pixels wide and 6 high.
                        int sinA = sinValue(0);
                        int cosA = cosValue(0);

                        for (i9 = 1; i9 < 12; i9++) {
                            if (i2 >= i7 + (i9 * 6 * sinA >> 16) - 3 - 4 && i2 <= i7 + (i9 * 6 * sinA >> 16) + 3 - 4 && i3 >= i8 + (i9 * 6 * cosA >> 16) - 3 && i3 <= i8 + (i9 * 6 * cosA >> 16) + 3) {
                                i10 = i8 + (i9 * 6 * cosA >> 16) - i3;
                                playerState[11] |= 0x200;
                                hitTimer = 3;
                                hitSprite = keyStates[i6];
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

        if (i4 == 0) {
            i3 += 27;
        }

        // The high four bits of the entry act as the surface row within the cell, and the low four
        // bits as a row limit.
        e1 = surfaceCoverage(i2, i3);

        i6 = e1 >> 4;
        i7 = i3 & 0x07;

        // Once past the limit, the answer comes from the cell below, 8 rows further down.
        if (i7 >= (e1 & 0xf)) {
            return (surfaceCoverage(i2, i3 + 8) >> 4) + 8 - i7;
        }

        // A zero row lets a full-limit cell above supply a surface row 8 higher.
        if (i6 == 0) {
            e1 = surfaceCoverage(i2, i3 - 8);
            if ((e1 & 0xf) == 0x08) {
                i6 = (e1 >> 4) - 8;
            }
        }

        // Example: entry 0x48 and y & 7 of 2 give 4 - 2 = 2.
        return i6 - i7;

    }

    /**
     * Returns the sentinel unchanged for positions outside the map; otherwise returns the tile
     * kind with the mirror bit ignored.
     */
    private int tileType(int i1, int i2) {
        int b1 = tileAt(i1, i2);

        if (b1 == 0xffff || b1 == 0xfffe) {
            return b1;
        } else {
            return tileData[b1 & 0x7fff];
        }
    }

    /**
     * Kinds 3, 11, 17, 18 and 19 give 1 and kind 8 gives -1. Every other kind, and every position
     * outside the map, gives 3.
     */
    private int tileDirection(int i1, int i2) {
        int b1 = tileAt(i1, i2);

        if (b1 == 0xffff || b1 == 0xfffe) {
            return 3;
        }
        int b2 = tileData[b1 & 0x7fff];

        switch (b2) {
            case 3:
            case 11:
                b2 = 1;

                break;
            case 8:
                b2 = -1;

                break;
            case 17:
            case 18:
            case 19:
                b2 = 1;
                break;
            default:
                return 3;
        }
        // Bit 15 marks a mirrored cell and flips the sign. Because tileAt sign-extends the short,
        // such cells are negative.
        return (b1 & 0x8000) == 0 ? b2 : -b2;


    }

    /**
     * Gives how far triangleWave moved between step i1-1 and step i1. Example with i2 16 and i3 0:
     * step 5 gives 10 and step 4 gives 8, so the result is 2.
     */
    private int slopeAt(int i1, int i2, int i3) {
        int i4 = triangleWave(i1, i2, i3);
        return i4 - triangleWave(i1 - 1, i2, i3);
    }

    /**
     * Change of 60*sin over the last 4 angle units at angle (i1+i2)*4, the same radius and scaling
     * that case 11 in collideObjects adds to its x anchor.
     */
    private int ySlopeAt(int i1, int i2) {
        int i4 = (i1 + i2) * 4;

        return (60 * sinValue(i4) >> 16) - (60 * sinValue(i4 - 4) >> 16);
    }

    /**
     * Same as ySlopeAt, but with cosine, which case 11 adds to its y anchor.
     */
    private int xSlopeAt(int i1, int i2) {
        int i4 = (i1 + i2) * 4;
        return (60 * cosValue(i4) >> 16) - (60 * cosValue(i4 - 4) >> 16);
    }

    /**
     * Rises from 0 to i2 and falls back over 2*i2 steps, where one unit of i1 counts as two steps
     * and i3 is the phase. Example: i1 10, i2 16, i3 0 gives 20 % 32 = 20, past 16, so 32 - 20 =
     * 12. A non-negative sum keeps the result within 0 to i2.
     */
    private int triangleWave(int i1, int i2, int i3) {
        int i4;
        if (i2 == 0) {
            return 0;
        }
        i4 = (i1 * 2 + i3) % (i2 << 1);
        return i4 < i2 ? i4 : (i2 << 1) - i4;
    }

}
