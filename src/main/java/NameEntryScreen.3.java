/*
 * Runs the game's front end: title animation, main and pause menus, level select, options, help
 * and text pages, high-score table, name entry for a new high score, and the story intro that
 * plays before the first level. Everything is driven by the static `screen` state number, which
 * the key handlers change and the draw section reads each frame. State lives mostly in static
 * fields, such as `selection`, `listTop`/`listVisible`, `soundEnabled` and the high-score arrays,
 * and is shared with the other methods called here. When a level is chosen, `screen` becomes 17,
 * the menu loop exits and `runLevel()` takes over. After it returns, the outer loop rebuilds the
 * menu.
 */
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;

public final class NameEntryScreen {
    /**
     * Set to false whenever a level is started from the menu, so the level is set up from scratch
     * rather than continued.
     */
    private static boolean levelInitialized;
    private static int viewOffset;
    private static int screenCols;
    private static int screenRows;
    private static boolean initialized = false;
    /**
     * Set to 0 each time the menu loop is re-entered.
     */
    private static int cursorTimer = 32;
    /**
     * Reset to 0 whenever a level is started or restarted from the menu.
     */
    private int levelTime = 0;
    private static int[][] mapLayers;
    private static int mapWidth;
    private static int[][] tileGrid;
    private static int mapHeight;
    private static short[] spriteXs;
    private static short[] spriteYs;
    private static byte[] spriteTypes;
    private static TileMap tileMap;
    private static GameCanvas canvas;
    /**
     * Index of the highlighted entry in `texts[screen]`. On the title screen (12) it instead
     * records whether the title music has been started: 0 means not yet.
     */
    public static int selection;
    /**
     * 1 when the pause menu's first entry hands control back to the running level, and 0 for every
     * fresh start or restart.
     */
    private static int resumeGame;
    /**
     * First visible row of a scrolling text list. Kept within 0 to `texts[screen].length -
     * listVisible` by the up and down keys.
     */
    private static int listTop = 0;
    /**
     * Number of rows drawn at once on list screens. It is 12 for the two text pages, 5 for the
     * story, and at most 10 (capped at the list length) for screen 5.
     */
    private static int listVisible = 0;
    /**
     * Current menu state. 0–4 are the horizontal-cycling menus, 12 is the title, 13 is name entry,
     * and 17 means leave the menu and run a level.
     */
    public static int screen = 0;
    /**
     * Per-screen string tables indexed by `screen` and then by entry. Row 7 also supplies shared
     * labels such as the on/off suffixes and prompts.
     */
    private static String[][] texts;
    /**
     * 0 or 1. It is flipped with `1 - soundEnabled` and saved through `saveState()` after each
     * change.
     */
    private static int soundEnabled;
    /**
     * Highest level index the level-select screen lets the player start. Entries above it are
     * drawn with banner style 1 and ignore fire.
     */
    private static int unlockedLevel;
    /**
     * Level index handed to the level code. A new game from the main menu uses 1, and level select
     * uses the chosen index.
     */
    private static int startLevel;
    /**
     * Title-animation frame counters, each advanced once per frame while `screen` is 12. The five
     * pieces of the title art are timed against them.
     */
    private int titleFrame = 0;
    private int titleFrameB = 0;
    private int titleFrameC = 0;
    private int titleFrameA = 0;
    private int titleFrameD = 0;
    private int titleFrameE = 0;
    /**
     * Name typed on screen 13, at most three letters. `pendingChar` is the letter currently being
     * chosen and is appended after a two-second pause.
     */
    String enteredName = "";
    char pendingChar = ' ';
    long lastKeyTime;
    /**
     * 999 marks that no key is in progress for the pending letter. It is restored after each
     * committed letter.
     */
    int lastKey = 999;
    byte keyPresses = 0;
    private boolean cursorVisible;
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * 99 means no horizontal move has been made yet. Any other value makes every frame call
     * `clearFlags()` before reading keys.
     */
    public int lastDirection = 99;
    /**
     * Horizontal scroll offset. It is reset to 0 on every menu move and driven negative by 8 per
     * frame while the title slides away.
     */
    public int scrollX = 0;
    /**
     * Nonzero while the title screen is scrolling out after a key press. Once the scroll ends it
     * is cleared and the main menu opens.
     */
    private int titleLeaving = 0;
    private static int frameCounter = 0;
    private boolean newLevel;
    private boolean helpShown;
    private boolean loadedSave = false;
    private static int totalScore = 0;
    /**
     * Set to 1 when the scroll list on screen 5 is left with back, returning to screen 1. Set to 0
     * on every path that leaves for results or a new level.
     */
    private int returnToPause = 0;
    /**
     * Four-row high-score table. Name and score at the same index belong together, and `"XXX"`/0
     * is the empty entry written on reset.
     */
    private static String[] highScoreNames = {"XXX", "XXX", "XXX", "XXX"};
    private static short[] highScores = {0, 0, 0, 0};
    /**
     * Soft-key captions drawn at the bottom corners each frame. They are blanked while the title
     * is leaving.
     */
    private static String leftSoftLabel = "";
    private static String rightSoftLabel = "";
    /**
     * Layout number that picks the x offsets and per-character widths used to place the soft-key
     * captions.
     */
    private int softKeyLayout;

    // Main menu loop: reads the keys, switches between menu screens, draws the
    // current screen and starts a level once one has been chosen.
    public final void run() {
        // Loads every image used by the title and menu screens once, before any frame is drawn.
        // The queued draws below refer to these by index.
        tileMap.loadImage(5);
        tileMap.loadImage(6);
        tileMap.loadImage(7);
        tileMap.loadImage(8);
        tileMap.loadImage(9);
        tileMap.loadImage(12);
        tileMap.loadImage(10);
        tileMap.loadImage(11);
        tileMap.loadImage(13);
        tileMap.loadImage(14);
        tileMap.loadImage(15);
        tileMap.loadImage(16);
        tileMap.loadImage(19);
        tileMap.loadImage(24);
        tileMap.loadImage(25);
        tileMap.setViewSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Each pass runs the menu until a level is chosen, then plays it. When `runLevel()`
        // returns, the menu starts again with a cleared selection.
        while (true) {
            canvas.dirty = false;
            NameEntryScreen self = this;
            cursorTimer = 0;
            selection = 0;
            int leaveMenu = 0;
            // Text for screens 7 and 8. It is loaded when one of those pages is opened and kept
            // across frames until the outer loop restarts.
            String[] messageLines = {""};
            menuLoop: while (leaveMenu == 0) {
                // Start time of this frame, used at the bottom of the loop to hold the frame to at
                // least 90 ms.
                long frameStart = System.currentTimeMillis();
                frameCounter++;
                tileMap.clearQueue();
                if (self.lastDirection != 99) {
                    clearFlags();
                }
                boolean up = hasTargetUp();
                boolean down = hasTargetDown();
                boolean right = hasTargetRight();
                boolean left = hasTargetLeft();
                boolean fire = canvas.keyStates[8];
                boolean select = canvas.keyStates[14];
                boolean back = canvas.keyStates[15];
                // 1 on screens 0–4, where left and right cycle through the entries and the current
                // entry is shown as a banner.
                int onMainMenu = screen != 0 && screen != 1 && screen != 2 && screen != 3 && screen != 4 ? 0 : 1;
                int onScrollList = screen == 5 ? 1 : 0;
                // On the scroll list, up and down move the window one row. For example, with 14
                // lines and 10 visible, `listTop` stays within 0–4.
                if (up && onScrollList != 0) {
                    if (--listTop <= 0) {
                        listTop = 0;
                    }
                } else if (down && onScrollList != 0) {
                    if (++listTop >= texts[screen].length - listVisible) {
                        listTop = texts[screen].length - listVisible;
                    }
                } else if (right && onMainMenu != 0) {
                    // Right wraps from the last entry back to the first. With six entries,
                    // selection 5 becomes 0.
                    selection = selection < texts[screen].length - 1 ? selection + 1 : 0;
                    self.lastDirection = 1;
                    self.scrollX = 0;
                    clearFlags();
                } else if (left && onMainMenu != 0) {
                    // Left wraps the other way, so from entry 0 it jumps to the last index,
                    // `texts[screen].length - 1`.
                    selection = selection > 0 ? selection - 1 : texts[screen].length - 1;
                    self.lastDirection = 0;
                    self.scrollX = 0;
                    clearFlags();
                }
                // Back key. Level select (3) returns to screen 2. Screens 2, 4, 7, 8, 9 and 11
                // fall to the last branch and return to the main menu. Screens 0, 1, 12, 13 and 16
                // match no inner case and stay put.
                if (back) {
                    if (screen == 3) {
                        screen = 2;
                        selection = 0;
                    } else if (screen != 11 && screen != 7 && screen != 8 && screen != 9
                            && (onMainMenu == 0 || screen == 0 || screen == 1)) {
                        // Screen 14 answers its prompt with "off": sound is disabled, the choice
                        // is saved, and the title screen opens.
                        if (screen == 14) {
                            soundEnabled = 0;
                            screen = 12;
                            self.setSoftKeys(5);
                            saveState();
                            selection = 0;
                        } else if (screen == 15) {
                            screen = 4;
                            self.setSoftKeys(1);
                        } else if (screen == 10) {
                            screen = 4;
                            self.setSoftKeys(1);
                        } else if (screen == 5) {
                            screen = 1;
                            self.returnToPause = 1;
                            self.setSoftKeys(0);
                        } else if (screen == 6) {
                            self.setSoftKeys(4);
                            self.returnToPause = 0;
                            resumeGame = 0;
                            self.showResults();
                            if (rankScore() == 1) {
                                screen = 13;
                                self.setSoftKeys(6);
                                self.enteredName = "";
                            } else {
                                screen = 0;
                                self.setSoftKeys(0);
                                selection = 0;
                            }
                        }
                    } else {
                        screen = 0;
                        self.setSoftKeys(0);
                        selection = 0;
                    }
                    clearFlags();
                }
                // Select-key actions that only some screens have. Each handled case clears
                // `select` so the fire/select switch below does not act a second time on the
                // screen just entered.
                if (select) {
                    switch (screen) {
                        case 5:
                            canvas.keyStates[14] = false;
                            select = false;
                            self.helpShown = false;
                            self.setSoftKeys(4);
                            self.showResults();
                            if (rankScore() == 1) {
                                screen = 13;
                                self.setSoftKeys(6);
                                self.enteredName = "";
                                break;
                            }
                            screen = 0;
                            self.setSoftKeys(0);
                            selection = 0;
                            break;
                        // Screen 6 restarts play. `newLevel` is set and `levelInitialized` cleared
                        // so `runLevel()` sets the level up again.
                        case 6:
                            canvas.keyStates[14] = false;
                            self.returnToPause = 0;
                            resumeGame = 0;
                            select = false;
                            leaveMenu = 1;
                            levelInitialized = false;
                            self.levelTime = 0;
                            self.newLevel = true;
                            screen = 17;
                            break;
                        case 9:
                            canvas.keyStates[14] = false;
                            // Screen 9 is the exit prompt. Select ends the application and leaves
                            // the menu loop.
                            GameCanvas.midlet.exit();
                            break menuLoop;
                        case 10:
                            {
                                canvas.keyStates[14] = false;
                                select = false;
                                NameEntryScreen scores = self;
                                // Wipes all four high-score rows to the empty entry, saves them,
                                // and shows the now-empty table.
                                for (int row = 0; row < 4; row++) {
                                    highScoreNames[row] = "XXX";
                                    highScores[row] = 0;
                                }
                                saveScores();
                                screen = 11;
                                self.setSoftKeys(2);
                                break;
                            }
                        case 14:
                            canvas.keyStates[14] = false;
                            select = false;
                            // Screen 14 answers its prompt with "on". Sound is enabled and saved,
                            // and the title screen opens.
                            soundEnabled = 1;
                            screen = 12;
                            self.setSoftKeys(5);
                            saveState();
                            selection = 0;
                            break;
                        default:
                            break;
                    }
                    clearFlags();
                }
                // Fire or select activates the current entry. Both key states are cleared first so
                // one press is handled once.
                if (fire || select) {
                    canvas.keyStates[8] = false;
                    canvas.keyStates[14] = false;
                    switch (screen) {
                        case 0:
                            switch (selection) {
                                case 0:
                                    self.returnToPause = 0;
                                    resumeGame = 0;
                                    // A new game from the main menu always starts at level 1 with
                                    // a zero score.
                                    startLevel = 1;
                                    leaveMenu = 1;
                                    self.levelTime = 0;
                                    totalScore = 0;
                                    levelInitialized = false;
                                    screen = 17;
                                    self.loadedSave = false;
                                    try {
                                        // Deletes the saved-game record store so the old save
                                        // cannot be resumed. The exception thrown when no store
                                        // exists is ignored.
                                        RecordStore.deleteRecordStore("savedata");
                                    } catch (Exception e) {}
                                    self.setSoftKeys(1);
                                    break;
                                case 1:
                                    // Opens the first text page: 12 rows, scrolled to the top,
                                    // filled from message set 9.
                                    screen = 7;
                                    listVisible = 12;
                                    listTop = 0;
                                    messageLines = self.loadMessages(9);
                                    self.setSoftKeys(2);
                                    break;
                                case 2:
                                    // Reads the stored high scores before showing the table.
                                    loadScores();
                                    screen = 11;
                                    self.setSoftKeys(2);
                                    break;
                                case 3:
                                    screen = 4;
                                    self.setSoftKeys(1);
                                    break;
                                case 4:
                                    // Opens the second text page from message set 10, with the
                                    // same 12-row window.
                                    screen = 8;
                                    listVisible = 12;
                                    listTop = 0;
                                    messageLines = self.loadMessages(10);
                                    self.setSoftKeys(2);
                                    break;
                                case 5:
                                    screen = 9;
                                    self.setSoftKeys(3);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            // Pause-menu entries: 0 resumes the level, 1 toggles sound, and 2
                            // opens the scroll list on screen 5.
                            if (selection == 0) {
                                resumeGame = 1;
                                leaveMenu = 1;
                                screen = 17;
                                break;
                            }
                            if (selection == 1) {
                                soundEnabled = 1 - soundEnabled;
                                saveState();
                                break;
                            }
                            if (selection == 2) {
                                screen = 5;
                                self.setSoftKeys(3);
                                listVisible = 10;
                                // A list shorter than 10 lines shows all of its lines, which keeps
                                // the largest `listTop` at 0.
                                if (texts[screen].length <= listVisible) {
                                    listVisible = texts[screen].length;
                                }
                                listTop = 0;
                            }
                            break;
                        case 3:
                            self.returnToPause = 0;
                            resumeGame = 0;
                            // Only unlocked levels start. Choosing a locked one leaves the screen
                            // and selection unchanged.
                            if (selection <= unlockedLevel) {
                                totalScore = 0;
                                startLevel = selection;
                                levelInitialized = false;
                                leaveMenu = 1;
                                self.levelTime = 0;
                                screen = 17;
                                self.loadedSave = false;
                                try {
                                    RecordStore.deleteRecordStore("savedata");
                                } catch (Exception e) {}
                                // Level index 0 plays the story intro below before the level
                                // starts.
                                if (selection == 0) {
                                    // Story intro before the first level; fire or select skips it.
                                    NameEntryScreen intro = self;
                                    try {
                                        // Loads the intro's sprites and map from the resource
                                        // `/c`. Any failure is swallowed and the intro plays with
                                        // whatever loaded.
                                        intro.resetSound();
                                        intro.prepareIntro();
                                        tileMap.queueText(135, 150);
                                        DataInputStream stream = new DataInputStream(intro.getClass()
                                                .getResourceAsStream("/c"));
                                        tileMap.loadSpriteRange(4);
                                        loadMapData(stream);
                                        stream.close();
                                    } catch (Exception e) {}
                                    int unusedStep = 0;
                                    clearFlags();
                                    listVisible = 5;
                                    listTop = 0;
                                    String[] storyLines = intro.loadMessages(0);
                                    intro.setSoftKeys(7);
                                    // Origin of the intro scene, derived from the grid size. With
                                    // `screenCols` 30 and `screenRows` 40, `originX` is 40 and
                                    // `originY` is 68.
                                    int originX = (screenCols << 1) - 20;
                                    int originY = (screenRows << 1) - 12;
                                    // The body sprite is centred horizontally on half the width of
                                    // sprite 135. The shadow sits half that sprite's height below
                                    // it at `y` 140.
                                    int bodyX = originX + (tileMap.spriteHeaders[135][0] >> 1);
                                    int bodyY = 140;
                                    int shadowX = bodyX;
                                    int shadowY = 140 + (tileMap.spriteHeaders[135][1] >> 1);
                                    // The actor starts 198 px right of the origin, for example at
                                    // `x` 238 when `originX` is 40.
                                    int actorX = originX + 178 - 30 + 50;
                                    int actorY = 130;
                                    int introFrame = 0;
                                    int bodySprite = 135;
                                    int actorSprite = 141;
                                    int skipped = 0;
                                    try {
                                        tileMap.setViewPosition(24, 8);
                                    } catch (Exception e) {}
                                    // First scene: 78 frames of at least 55 ms each, about 4.3 s.
                                    // The keyframes every 4 frames change sprites and positions.
                                    while (introFrame < 78) {
                                        long introFrameStart = System.currentTimeMillis();
                                        // The key state is sampled before the frame is drawn, so a
                                        // skip still shows this frame before leaving.
                                        boolean skipPressed = canvas.keyStates[8] | canvas.keyStates[14];
                                        tileMap.clearQueue();
                                        tileMap.queuePrimitive(0, 0, 0, 0, 0);
                                        tileMap.queuePrimitive(0, (short) (screenRows << 3) - 10, screenCols << 3, 20, 5);
                                        tileMap.queueClip(tileMap.viewX + originX + 20 - 20, tileMap.viewY + originY + 50 - 60, 178, 228, 1);
                                        tileMap.queueSprite(tileMap.viewX + actorX + 20 - 20, tileMap.viewY + actorY + 50, actorSprite, 0, 0);
                                        tileMap.queueSprite(tileMap.viewX + shadowX + 20 - 20, tileMap.viewY + shadowY + 50, 150, 0, 0);
                                        tileMap.queueSprite(tileMap.viewX + bodyX + 20 - 20, tileMap.viewY + bodyY + 50, bodySprite, 0, 0);
                                        tileMap.queueClip(tileMap.viewX + originX + 20, tileMap.viewY + originY - 50, 178, 228, 2);
                                        // Keyframe table. From frame 12 to 44 the actor steps 10
                                        // px right, left, left, right and so on, ending where it
                                        // began. From 52 the body bobs by a quarter of sprite
                                        // 138's height.
                                        if (introFrame == 4) {
                                            actorY -= tileMap.spriteHeaders[141][1];
                                            actorX -= tileMap.spriteHeaders[141][0];
                                        } else if (introFrame == 8) {
                                            actorY += tileMap.spriteHeaders[141][1];
                                            actorX -= tileMap.spriteHeaders[141][0] >> 1;
                                            actorSprite = 142;
                                        } else if (introFrame == 10) {
                                            actorSprite = 143;
                                        } else if (introFrame == 12) {
                                            actorX += 10;
                                            bodySprite = 136;
                                        } else if (introFrame == 16) {
                                            actorX -= 10;
                                        } else if (introFrame == 20) {
                                            actorX -= 10;
                                        } else if (introFrame == 24) {
                                            actorX += 10;
                                        } else if (introFrame == 28) {
                                            actorX += 10;
                                        } else if (introFrame == 32) {
                                            actorX -= 10;
                                        } else if (introFrame == 36) {
                                            actorX -= 10;
                                        } else if (introFrame == 40) {
                                            actorX += 10;
                                        } else if (introFrame == 44) {
                                            actorX += 10;
                                        } else if (introFrame == 48) {
                                            actorSprite = 144;
                                            bodySprite = 137;
                                        } else if (introFrame == 52) {
                                            shadowX = 0;
                                            bodySprite = 138;
                                            bodyY -= tileMap.spriteHeaders[138][1] >> 1;
                                        } else if (introFrame == 56) {
                                            bodyY += tileMap.spriteHeaders[138][1] >> 2;
                                        } else if (introFrame == 60) {
                                            bodyY -= tileMap.spriteHeaders[138][1] >> 2;
                                        } else if (introFrame == 64) {
                                            bodyY += tileMap.spriteHeaders[138][1] >> 2;
                                        } else if (introFrame == 68) {
                                            bodySprite = 139;
                                            actorSprite = 145;
                                        } else if (introFrame == 72) {
                                            bodySprite = 140;
                                            actorX += tileMap.spriteHeaders[145][0];
                                            actorY -= tileMap.spriteHeaders[145][1];
                                        }
                                        introFrame++;
                                        intro.drawString(leftSoftLabel, 5, (screenRows << 3) - 7, 0, 36, 1);
                                        intro.drawString(rightSoftLabel, (screenCols << 3) - rightSoftLabel.length() * 13 + 8, (screenRows << 3) - 7, 0, 40, 0);
                                        canvas.repaint();
                                        canvas.serviceRepaints();
                                        // A skip ends the scene at once and also suppresses the
                                        // second scene below.
                                        if (skipPressed) {
                                            clearFlags();
                                            skipped = 1;
                                            break;
                                        }
                                        // Busy-waits, yielding, until 55 ms have passed since this
                                        // frame began.
                                        while (System.currentTimeMillis() - introFrameStart < 55L) {
                                            Thread.yield();
                                        }
                                    }
                                    int outroFrame = 0;
                                    int walkX = originX;
                                    // Pans the view one screen width right of the first scene.
                                    // With `screenCols` 30 the new view `x` is 24 + 240 = 264.
                                    short panX = (short) (24 + (screenCols << 3));
                                    try {
                                        tileMap.setViewPosition(panX, 8);
                                    } catch (Exception e) {}
                                    intro.setSoftKeys(4);
                                    if (skipped == 0) {
                                        // Second scene with no fixed length. It repeats at 110 ms
                                        // per frame until fire or select is pressed.
                                        while (true) {
                                            long introFrameStart = System.currentTimeMillis();
                                            boolean skipPressed = canvas.keyStates[8] | canvas.keyStates[14];
                                            tileMap.clearQueue();
                                            tileMap.queueClip(tileMap.viewX + originX + 20 - 30, tileMap.viewY + originY + 50 - 60, 178, 228, 1);
                                            tileMap.queueSprite(tileMap.viewX + walkX + 20 - 30, tileMap.viewY + actorY + 50, actorSprite, 0, 0);
                                            tileMap.queueClip(tileMap.viewX + originX + 20, tileMap.viewY + originY + 50 - 50, 178, 228, 2);
                                            if (outroFrame == 4) {
                                                actorSprite = 146;
                                                walkX += tileMap.spriteHeaders[145][0];
                                                actorY += tileMap.spriteHeaders[145][1];
                                            } else if (outroFrame == 8) {
                                                walkX += tileMap.spriteHeaders[145][0] >> 2;
                                            } else if (outroFrame == 12) {
                                                walkX += tileMap.spriteHeaders[145][0] >> 2;
                                            } else if (outroFrame == 16) {
                                                walkX += tileMap.spriteHeaders[145][0] >> 2;
                                            } else if (outroFrame >= 20 && outroFrame <= 32) {
                                                // Walk cycle over frames 20–32. The sprite is `147 +
                                                // (frame/4) % 3`, so frame 20 uses 149, 24 uses 147
                                                // and 28 uses 148. Each frame adds 5 px, or 65 px
                                                // over the 13 frames.
                                                actorSprite = 147 + outroFrame / 4 % 3;
                                                walkX += 5;
                                            }
                                            // From frame 20 a box is drawn and the story lines are
                                            // printed over the scene.
                                            if (outroFrame >= 20) {
                                                tileMap.queuePrimitive(255, 255, 255, 255, 0);
                                                tileMap.queuePrimitive(tileMap.viewX + 30 - 10, tileMap.viewY + 20 + 10, (screenCols << 3) - 40,
                                                        (screenRows << 2) - 20 + 70 + 20, 7);
                                                intro.drawList(storyLines, listVisible, screenCols << 2, 90);
                                            }
                                            outroFrame++;
                                            tileMap.queuePrimitive(0, 0, 0, 0, 0);
                                            tileMap.queuePrimitive(tileMap.viewX, (short) (screenRows << 3) - 10, screenCols << 3, 20, 5);
                                            intro.drawString(leftSoftLabel, 5, (screenRows << 3) - 7, 0, 36, 1);
                                            intro.drawString(rightSoftLabel, (screenCols << 3) - rightSoftLabel.length() * 13 + 8, (screenRows << 3) - 7, 0, 40, 0);
                                            canvas.repaint();
                                            canvas.serviceRepaints();
                                            if (skipPressed) {
                                                clearFlags();
                                                break;
                                            }
                                            while (System.currentTimeMillis() - introFrameStart < 55L << 1) {
                                                Thread.yield();
                                            }
                                        }
                                    }
                                    try {
                                        intro.resetSound();
                                        // Frees sprites 135–149 once the intro is over, whether it
                                        // ran fully or was skipped.
                                        for (int spriteId = 135; spriteId < 150; spriteId++) {
                                            tileMap.unloadSprite(spriteId, 0);
                                        }
                                    } catch (Exception e) {}
                                }
                            }
                            break;
                        case 4:
                            if (selection == 0) {
                                // First options entry toggles sound and saves at once. The banner
                                // shows the new on/off suffix next frame.
                                soundEnabled = 1 - soundEnabled;
                                saveState();
                                break;
                            }
                            if (selection == 1) {
                                screen = 10;
                                self.setSoftKeys(3);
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
                        case 12:
                            // Any key on the title stops its music and starts the scroll-out. The
                            // soft-key captions are blanked so they do not move with it.
                            self.stopMusic();
                            self.titleLeaving = 1;
                            leftSoftLabel = "";
                            rightSoftLabel = "";
                            break;
                        case 16:
                            screen = 0;
                            self.setSoftKeys(0);
                            break;
                        default:
                            screen = 0;
                            self.setSoftKeys(0);
                            break;
                    }
                    // After an action, the cursor returns to the first entry unless a level is
                    // starting or the screen is the pause menu, level select or title. On the
                    // title, `selection` tracks the music.
                    if (leaveMenu == 0 && screen != 1 && screen != 3 && screen != 12) {
                        selection = 0;
                    }
                    clearFlags();
                }
                // Recomputed after the key handling so the drawing below matches any screen change
                // made this frame.
                int menuScreen = screen != 0 && screen != 1 && screen != 2 && screen != 3 && screen != 4 ? 0 : 1;
                int listScreen = screen != 7 && screen != 8 && screen != 14 && screen != 5 ? 0 : 1;
                int unusedFlag = 0;
                // A level has been chosen. The loop leaves before drawing so the menu does not
                // flash over the level.
                if (screen == 17) {
                    break;
                }
                // Title screen. The background is drawn, then five art pieces each step through up
                // to three positions in 5-frame steps. Once in place, each stays drawn for up to
                // 100000 frames.
                if (screen == 12) {
                    tileMap.queueImage(tileMap.viewX, tileMap.viewY, 5, 0, 20);
                    self.titleFrameA++;
                    if (self.titleFrameA > 30 && self.titleFrameA <= 45) {
                        if (self.titleFrame > 30 && self.titleFrame <= 35) {
                            tileMap.queueImage(tileMap.viewX, tileMap.viewY - 100, 12, 0, 20);
                        } else if (self.titleFrame > 35 && self.titleFrame <= 40) {
                            tileMap.queueImage(tileMap.viewX, tileMap.viewY - 60, 12, 0, 20);
                        } else if (self.titleFrame > 40 && self.titleFrame <= 45) {
                            tileMap.queueImage(tileMap.viewX, tileMap.viewY - 13, 12, 0, 20);
                        }
                    }
                    if (self.titleFrameA > 45 && self.titleFrameA <= 100000) {
                        tileMap.queueImage(tileMap.viewX, tileMap.viewY - 13, 12, 0, 20);
                    }
                    self.titleFrame++;
                    if (self.titleFrame <= 10) {
                        if (self.titleFrame > 0 && self.titleFrame <= 5) {
                            tileMap.queueImage(tileMap.viewX + 165, tileMap.viewY + 83, 6, 0, 20);
                        } else if (self.titleFrame > 5 && self.titleFrame <= 10) {
                            tileMap.queueImage(tileMap.viewX + 78, tileMap.viewY + 88, 7, 0, 20);
                        }
                    }
                    if (self.titleFrame > 10 && self.titleFrame <= 100000) {
                        tileMap.queueImage(tileMap.viewX + 78, tileMap.viewY + 88, 7, 0, 20);
                    }
                    self.titleFrameB++;
                    if (self.titleFrameB > 10 && self.titleFrameB <= 20) {
                        if (self.titleFrame > 10 && self.titleFrame <= 15) {
                            tileMap.queueImage(tileMap.viewX - 11, tileMap.viewY + 118, 8, 0, 20);
                        } else if (self.titleFrame > 15 && self.titleFrame <= 20) {
                            tileMap.queueImage(tileMap.viewX + 18, tileMap.viewY + 123, 9, 0, 20);
                        }
                    }
                    if (self.titleFrameB > 20 && self.titleFrameB <= 100000) {
                        tileMap.queueImage(tileMap.viewX + 18, tileMap.viewY + 123, 9, 0, 20);
                    }
                    self.titleFrameC++;
                    if (self.titleFrameC > 20 && self.titleFrameC <= 30) {
                        if (self.titleFrame > 20 && self.titleFrame <= 25) {
                            tileMap.queueImage(tileMap.viewX, tileMap.viewY + 114, 10, 0, 20);
                        } else if (self.titleFrame > 25 && self.titleFrame <= 30) {
                            tileMap.queueImage(tileMap.viewX + 63, tileMap.viewY + 119, 11, 0, 20);
                        }
                    }
                    if (self.titleFrameC > 30 && self.titleFrameC <= 100000) {
                        tileMap.queueImage(tileMap.viewX + 63, tileMap.viewY + 119, 11, 0, 20);
                    }
                    self.titleFrameD++;
                    if (self.titleFrameD > 45 && self.titleFrameD <= 60) {
                        if (self.titleFrame > 45 && self.titleFrame <= 50) {
                            tileMap.queueImage(tileMap.viewX + 10, tileMap.viewY - 34, 13, 0, 20);
                        } else if (self.titleFrame > 50 && self.titleFrame <= 55) {
                            tileMap.queueImage(tileMap.viewX + 10, tileMap.viewY - 4, 13, 0, 20);
                        } else if (self.titleFrame > 55 && self.titleFrame <= 60) {
                            tileMap.queueImage(tileMap.viewX + 11, tileMap.viewY + 34, 14, 0, 20);
                        }
                    }
                    if (self.titleFrameD > 60 && self.titleFrameD <= 100000) {
                        tileMap.queueImage(tileMap.viewX + 11, tileMap.viewY + 34, 14, 0, 20);
                    }
                    self.titleFrameE++;
                    if (self.titleFrameE > 60 && self.titleFrameE <= 70) {
                        if (self.titleFrame > 60 && self.titleFrame <= 65) {
                            tileMap.queueImage(tileMap.viewX + 96, tileMap.viewY + 132, 16, 0, 20);
                        } else if (self.titleFrame > 65 && self.titleFrame <= 70) {
                            tileMap.queueImage(tileMap.viewX + 2, tileMap.viewY + 2, 15, 0, 20);
                        }
                    }
                    if (self.titleFrameE > 70 && self.titleFrameE <= 100000) {
                        tileMap.queueImage(tileMap.viewX + 2, tileMap.viewY + 2, 15, 0, 20);
                    }
                    // First title frame only: starts music track 0 and marks it as started by
                    // setting `selection` to 1.
                    if (selection == 0) {
                        selection = 1;
                        self.playMusic(0, -1);
                    }
                    // Once a key was pressed the title scrolls out, then the main menu opens.
                    if (self.titleLeaving != 0) {
                        // Slides the title left 8 px per frame until one more step would pass `7 -
                        // width` of image 8. For a 100 px image that limit is -93, so it stops
                        // after reaching -88.
                        if (self.scrollX - 8 >= -tileMap.images[8].getWidth() + 7) {
                            self.scrollX -= 8;
                        } else {
                            self.titleLeaving = 0;
                            self.scrollX = 0;
                            selection = 0;
                            self.stopMusic();
                            screen = 0;
                            self.setSoftKeys(0);
                        }
                    }
                } else if (menuScreen != 0) {
                    // Screens 0–4 share image 5 as background.
                    tileMap.queueImage(tileMap.viewX, tileMap.viewY, 5, 0, 20);
                } else {
                    clearAnimations();
                }
                if (menuScreen != 0) {
                    // The sound entry on the options and pause menus gets the current on/off word
                    // from row 7 appended.
                    if (screen == 4 && selection == 0 || screen == 1 && selection == 1) {
                        String label = texts[screen][selection] + " " + (soundEnabled == 1 ? texts[7][5] : texts[7][6]);
                        NameEntryScreen banner = self;
                        self.drawBanner(label, 0);
                    } else if (screen == 3 && selection > unlockedLevel) {
                        self.drawBanner(texts[screen][selection], 1);
                    } else {
                        String label = texts[screen][selection];
                        NameEntryScreen banner = self;
                        self.drawBanner(label, 0);
                    }
                } else if (screen == 14) {
                    self.drawString(texts[7][22], screenCols << 2, (screenRows << 2) - 12, 0, 17, 0);
                } else if (screen != 7 && screen != 8) {
                    if (listScreen != 0) {
                        int top = 45;
                        if (screen == 5) {
                            top = 90;
                        }
                        // Draws `listVisible` rows starting at `listTop`, 16 px apart. Screen 5
                        // starts lower, at `y` 90, instead of 45.
                        for (int line = listTop; line < listTop + listVisible; line++) {
                            self.drawString(texts[screen][line], screenCols << 2, top + (line - listTop << 4), 0, 17, 0);
                        }
                    } else if (screen == 9) {
                        self.drawString(texts[7][1], screenCols << 2, (screenRows << 2) - 12, 0, 17, 0);
                    } else if (screen == 10) {
                        self.drawString(texts[7][0], screenCols << 2, (screenRows << 2) - 20, 0, 17, 0);
                        self.drawString(texts[7][1], screenCols << 2, screenRows << 2, 0, 17, 0);
                    } else if (screen == 6) {
                        // Screen 6 shows two lines from `listTop` plus entries 6 and 7 at fixed
                        // heights.
                        for (int line = listTop; line < listTop + 2; line++) {
                            self.drawString(texts[screen][line], screenCols << 2, 95 + (line - listTop << 4), 0, 17, 0);
                        }
                        self.drawString(texts[screen][6], screenCols << 2, 143, 0, 17, 0);
                        self.drawString(texts[screen][7], screenCols << 2, 165, 0, 17, 0);
                    } else if (screen != 11 && screen != 16) {
                        if (screen == 13) {
                            NameEntryScreen entry = self;
                            int nameX = (screenCols << 2) - 10;
                            int nameY = (screenRows << 2) + 10;
                            entry.drawString(texts[7][18], screenCols << 2, (screenRows << 2) - 24 - 10, 0, 17, 0);
                            // The cursor toggles each frame, giving a blink of one frame on and
                            // one frame off.
                            entry.cursorVisible = !entry.cursorVisible;
                            if (entry.enteredName.length() < 3) {
                                // While fewer than three letters are fixed, the letter being
                                // chosen is shown after them.
                                entry.drawString(entry.enteredName + entry.pendingChar, nameX, nameY, 0, 36, 0);
                            } else {
                                entry.drawString(entry.enteredName, nameX, nameY, 0, 36, 0);
                            }
                            // The cursor moves 7 px per committed letter, `len*8 - len`. After two
                            // letters it sits 14 px right of `nameX`.
                            int cursorOffset = (entry.enteredName.length() << 3) - entry.enteredName.length();
                            tileMap.queuePrimitive(255, 0, 0, 100, 0);
                            if (entry.enteredName.length() == 0 && entry.cursorVisible) {
                                tileMap.queuePrimitive(tileMap.viewX + nameX, tileMap.viewY + nameY + 2, 8, 2, 5);
                            } else if (entry.enteredName.length() < 3 && entry.cursorVisible) {
                                tileMap.queuePrimitive(tileMap.viewX + nameX + cursorOffset, tileMap.viewY + nameY + 2, 8, 2, 5);
                            }
                            tileMap.queuePrimitive(tileMap.viewX + nameX - 10, tileMap.viewY + nameY - 15, 40, 20, 4);
                            // A pending letter is committed two seconds after the last key press.
                            long now;
                            // Compares whole seconds, not milliseconds. A key at 10.9 s and a
                            // frame at 12.0 s give 12 − 10 = 2, so the letter commits after 1.1 s.
                            int keyTimedOut = (now = System.currentTimeMillis()) / 1000L - entry.lastKeyTime / 1000L == 2L
                                    ? 1 : 0;
                            int hasPending = entry.pendingChar != ' ' && entry.enteredName.length() < 3 ? 1 : 0;
                            if (keyTimedOut != 0 && hasPending != 0) {
                                // Commits the pending letter and resets the key tracking, so the
                                // next key press begins a new letter.
                                entry.enteredName = entry.enteredName + entry.pendingChar;
                                entry.lastKey = 999;
                                entry.pendingChar = ' ';
                                entry.lastKeyTime = System.currentTimeMillis();
                                entry.keyPresses = 0;
                            }
                        } else if (screen == 15) {
                            self.drawVolumeMeter();
                        }
                    } else {
                        // High-score table on screens 11 and 16: a heading, two column titles,
                        // then four rows 28 px apart starting at `y` 123.
                        self.drawString(texts[7][15], screenCols << 2, 40, 0, 17, 1);
                        self.drawString(texts[7][16], 60, 95, 0, 36, 1);
                        self.drawString(texts[7][17], 130, 95, 0, 36, 1);
                        for (int row = 0; row < 4; row++) {
                            self.drawString(highScoreNames[row], 60, 123 + row * 28, 0, 36, 0);
                            self.drawString("" + highScores[row], 130, 123 + row * 28, 0, 36, 0);
                        }
                    }
                } else {
                    // The text page's heading is the main-menu entry that opened it: entry 1 for
                    // screen 7 and entry 4 for screen 8.
                    if (screen == 7) {
                        self.drawString(texts[0][1], screenCols << 2, 30, 0, 17, 1);
                    } else {
                        self.drawString(texts[0][4], screenCols << 2, 30, 0, 17, 1);
                    }
                    self.drawList(messageLines, listVisible - 1, screenCols << 2, 58);
                }
                // Soft-key captions. The right caption is placed back from the right edge by its
                // length times a per-character width. With layout 0, `screenCols` 30 and four
                // characters, it sits at 240 − 28 + 2 = 214.
                if (screen == 12) {
                    self.drawString(leftSoftLabel, 3, (screenRows << 3) - 2 - 10, 0, 36, 1);
                } else if (self.softKeyLayout != 0 && self.softKeyLayout != 1) {
                    if (self.softKeyLayout != 6 && self.softKeyLayout != 2) {
                        if (self.softKeyLayout == 3) {
                            self.drawString(leftSoftLabel, 10, (screenRows << 3) - 2 - 5, 1, 36, 0);
                            self.drawString(rightSoftLabel, (screenCols << 3) - rightSoftLabel.length() * 12 + 10, (screenRows << 3) - 2 - 5, 1, 40, 0);
                        } else {
                            self.drawString(leftSoftLabel, 5, (screenRows << 3) - 2 - 5, 1, 36, 0);
                            self.drawString(rightSoftLabel, (screenCols << 3) - rightSoftLabel.length() * 12, (screenRows << 3) - 2 - 5, 1, 40, 0);
                        }
                    } else {
                        self.drawString(leftSoftLabel, 15, (screenRows << 3) - 2 - 5, 1, 36, 0);
                        self.drawString(rightSoftLabel, (screenCols << 3) - rightSoftLabel.length() * 7 + 20, (screenRows << 3) - 2 - 5, 1, 40, 0);
                    }
                } else {
                    self.drawString(leftSoftLabel, 20, (screenRows << 3) - 2 - 5, 1, 36, 0);
                    self.drawString(rightSoftLabel, (screenCols << 3) - rightSoftLabel.length() * 7 + 2, (screenRows << 3) - 2 - 5, 1, 40, 0);
                }
                canvas.repaint();
                canvas.serviceRepaints();
                // Holds each menu frame to at least (55 × 2) − 20 = 90 ms by yielding until that
                // time has passed.
                while (System.currentTimeMillis() - frameStart < (55L << 1) - 20L) {
                    Thread.yield();
                }
            }
            // Screen 17 means a level was chosen. Sound is reset and the level runs until it
            // returns to this loop.
            if (screen == 17) {
                resetSound();
                runLevel();
            }
        }
    }
}
