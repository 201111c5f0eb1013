/*
 * Runs the game's title and menu front end. runMenu loops one frame at a time: it reads the canvas
 * key flags, moves between numbered screen states, and draws the matching screen. That screen may
 * be a sliding carousel item, a scrolling text page, a prompt, the name entry box or the high
 * score table. The static state value picks both the behaviour and the row of texts shown, and the
 * loop ends only when state becomes 17 or the quit item is chosen. drawString draws text glyph by
 * glyph through the screen object, and drawMenuSlide animates the carousel item with
 * slideDirection, slideOffset and animTick, which runMenu also reads to ignore input while a slide
 * runs.
 */
import java.util.Random;
import javax.microedition.rms.RecordStore;

public class GameModel {
    /**
     * When true, the next frame in state 1000 reloads text page 0 into the local lines array; it
     * is cleared after that draw, so the page loads once per visit.
     */
    public boolean reloadText = true;
    public static boolean continueGame;
    public static int cellWidth;
    public static int cellHeight;
    private static boolean initialized = false;
    private static int menuCounter = 32;
    private int score = 0;
    private static int[][] grid;
    private static int mapWidth;
    private static int mapHeight;
    private static int mapCount;
    private static short[] tileData;
    private static short[] tileFlags;
    private static int[][] objects;
    private static int objectCount;
    private static int[] objectTypes;
    private static IntroScreen screen;
    private static GarfieldCanvas canvas;
    /**
     * Index of the highlighted item in texts[state] for carousel states; in state 12 it is used
     * instead as a one-time flag, set to 1 once the intro music has started.
     */
    public static int cursorX;
    public static int gameMode;
    /**
     * First text line shown on a scrolling page; together with visibleLines it must keep
     * scrollOffset + visibleLines within the row length, or the draw loop indexes past it.
     */
    private static int scrollOffset = 0;
    private static int visibleLines = 0;
    /**
     * Current screen number, also used as the row index into texts: 0 to 4 are carousel menus, 17
     * makes runMenu return, 12 is the intro and 1000 is the new-game text page.
     */
    public static int state = 0;
    private static String[][] texts;
    public static int soundOn;
    /**
     * Highest level index that select accepts in state 3; items above it are drawn with color 1
     * and select does nothing on them.
     */
    private static int unlockedLevel;
    private static int settingValue;
    /**
     * Working copy of settingValue edited in state 15; it is written back and saved only when
     * select is pressed there, so back discards it.
     */
    private static int settingDraft;
    private static Random random;
    private static Random randomAlt;
    public static int startLevel;
    private static int stage;
    /**
     * These intro timers all start at 0 and advance once per frame in state 12, so each one runs
     * in step with introFrame.
     */
    int introFrame = 0;
    int slideInTimer = 0;
    int popUpTimer = 0;
    int dropTimer = 0;
    int bounceTimer = 0;
    int finaleTimer = 0;
    /**
     * Letters confirmed so far in name entry, at most three; chr is the pending letter drawn after
     * them and a space means none is pending.
     */
    String nameInput = "";
    char chr = ' ';
    long lastKeyTime;
    /**
     * 999 marks "no key pending" for name entry and is restored each time a letter is committed.
     */
    int lastKeyCode = 999;
    byte keyPressCount = 0;
    boolean cursorVisible;
    /**
     * 99 means no slide is running; navigation sets 0 for left and 1 for right, and drawMenuSlide
     * sets it back to 99 when the slide ends.
     */
    public int slideDirection = 99;
    public int slideOffset = 0;
    private int animTick = 0;
    /**
     * Read from cellWidth when the object is built; while it stays at or below cellWidth the hint
     * image is drawn and it grows by 8 per frame, so setting it to 0 replays the hint and a value
     * above cellWidth hides it.
     */
    private int hintOffset = cellWidth + 8;
    /**
     * Counts runMenu frames; bit 1 of it makes the menu arrows shift by one pixel every two
     * frames.
     */
    private static int frameCount = 0;
    private boolean restartRequested;
    private int posX = 0;
    private int posY = 0;
    private boolean active;
    private boolean paused = false;
    int lineCount = 0;
    private static int levelProgress = 0;
    static byte status;
    /**
     * Four name slots paired by index with highScores and drawn as rows of the high score table.
     */
    static String[] highScoreNames = {"XXX", "XXX", "XXX", "XXX"};
    static short[] highScores = {0, 0, 0, 0};
    /**
     * Soft key labels drawn in the bottom corners every frame, left-anchored and right-anchored.
     */
    static String leftSoftKey = "";
    static String rightSoftKey = "";

    /**
     * Draws text one glyph at a time through screen.drawChar and returns result, which stays 0.
     * Font 1 advances a fixed 9 pixels per glyph; font 0 advances by charWidths[ch - 32], so every
     * character must be at or above the space code.
     */
    public int drawString(String text, int x, int y, int color, int anchor, int font) {
        int offset = 0;
        int drawX;
        // Anchor 17 centres the text on x, 36 treats y as the bottom edge, 40 right-aligns on x
        // and also treats y as the bottom edge; any other value draws from x, y unchanged.
        switch (anchor) {
            case 17:
                {
                    if (font == 1) {
                        // Centring for the fixed-width font, for example "PLAY" is 4 * 9 / 2 = 18,
                        // so drawing starts 18 pixels left of x.
                        drawX = x - text.length() * 9 / 2;
                        break;
                    }
                    // Font 0 sums the table widths of all glyphs so that proportional text is
                    // centred by its real width.
                    int width = 0;
                    for (int i = 0; i < text.length(); i++) {
                        char ch = text.charAt(i);
                        width += charWidths[ch - 32];
                    }
                    drawX = x - width / 2;
                    break;
                }
            case 36:
                drawX = x;
                // Raises y by the glyph height, 11 for font 1 and 10 for font 0, so that the
                // baseline sits at the given y.
                y -= font == 1 ? 11 : 10;
                break;
            case 40:
                // Right alignment estimates the width with a fixed 9 or 7 pixels per character,
                // even for font 0, rather than the width table.
                drawX = x - text.length() * (font == 1 ? 9 : 7);
                y -= font == 1 ? 11 : 10;
                break;
            default:
                drawX = x;
                break;
        }
        int result = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int charY = y;
            // wave the letters while the menu item slides in
            if (slideDirection != 99 && font == 1) {
                // Wave offset is 0 to 4 pixels; with animTick 0, the first glyph drops 4, the
                // fifth 0 and the ninth 4 again, and the pattern moves as animTick grows.
                charY = y + Math.abs(4 - (animTick + i) % 8);
            }
            screen.drawChar(drawX, charY, ch, color, font);
            if (font == 1) {
                drawX += 9;
            } else {
                drawX += charWidths[ch - 32];
            }
        }
        return result;
    }

    /**
     * Each isKeyNHeld helper returns one flag of the canvas key array; the flags stay set until
     * clearKeys or the code below clears them.
     */
    private boolean isKey1Held() {
        return canvas.keys[1];
    }

    private boolean isKey5Held() {
        return canvas.keys[5];
    }

    private boolean isKey2Held() {
        return canvas.keys[2];
    }

    private boolean isKey6Held() {
        return canvas.keys[6];
    }

    private boolean isKey8Held() {
        return canvas.keys[8];
    }

    private boolean isKey12Held() {
        return canvas.keys[12];
    }

    private boolean isKey11Held() {
        return canvas.keys[11];
    }

    private boolean isKey13Held() {
        return canvas.keys[13];
    }

    private boolean isKey14Held() {
        return canvas.keys[14];
    }

    /**
     * A back command from the midlet counts as key 15 once: the flag is consumed here so that the
     * next call only reports the held key.
     */
    private boolean isKey15Held() {
        if (GarfieldCanvas.midlet.backPressed) {
            GarfieldCanvas.midlet.backPressed = false;
            return true;
        }
        return canvas.keys[15];
    }

    /**
     * Packs the held keys into one bit mask, for example keys 1 and 8 held give 1 | 16 = 17; key
     * 15 can come from the midlet back flag as well.
     */
    private int getKeyMask() {
        return (isKey1Held() ? 1 : 0) | (isKey5Held() ? 2 : 0) | (isKey6Held() ? 4 : 0) | (isKey2Held() ? 8 : 0)
                | (isKey8Held() ? 16 : 0) | (isKey12Held() ? 256 : 0) | (isKey11Held() ? 512 : 0)
                | (isKey13Held() ? 1024 : 0) | (isKey14Held() ? 32 : 0) | (isKey15Held() ? 64 : 0);
    }

    /**
     * Clears every key flag, so a press handled in one frame is not seen again in the next.
     */
    private void clearKeys() {
        for (int i = 0; i < canvas.keys.length; i++) {
            canvas.keys[i] = false;
        }
    }

    /**
     * Frame loop for all front-end screens. Each pass reads keys, applies back and select in that
     * order, draws the frame for the new state, clears the keys and waits out the frame time. It
     * returns when state reaches 17, and also on quit.
     */
    private void runMenu() {
        menuCounter = 0;
        cursorX = 0;
        boolean done = false;
        // This frame size is passed both to initLayout and, every frame, to drawFrame.
        int frameWidth = 136;
        int frameHeight = 40;
        screen.initLayout(frameWidth, frameHeight);
        String[] lines = {""};
        while (!done) {
            long frameStart = System.currentTimeMillis();
            frameCount++;
            screen.beginFrame();
            // While a carousel slide is running every key is dropped, so the cursor cannot move
            // again until the item has arrived.
            if (slideDirection != 99) {
                clearKeys();
            }
            boolean up = isKey1Held();
            boolean down = isKey6Held();
            boolean right = isKey5Held();
            boolean left = isKey2Held();
            boolean fire = canvas.keys[8];
            boolean select = canvas.keys[14];
            boolean back = canvas.keys[15];
            boolean mainMenu = state == 0 || state == 1 || state == 2 || state == 3 || state == 4;
            // Select on the new-game text page starts a fresh game at level 1 in mode 0: score and
            // progress are reset, the saved game is deleted and state 17 ends the loop.
            if (select && state == 1000) {
                lines = null;
                gameMode = 0;
                startLevel = 1;
                done = true;
                score = 0;
                levelProgress = 0;
                continueGame = false;
                state = 17;
                paused = false;
                select = false;
                // Any exception, such as the store not existing, is ignored, so a new game starts
                // whether or not a save was present.
                try {
                    RecordStore.deleteRecordStore("savedata");
                } catch (Exception e) {}
                setSoftKeys(1);
                hintOffset = 0;
            }
            boolean scrolling = state == 5;
            if (up && scrolling) {
                scrollOffset--;
                if (scrollOffset <= 0) {
                    scrollOffset = 0;
                }
            } else if (down && scrolling) {
                scrollOffset++;
                // Clamp at the bottom, for example 14 lines with 10 visible stop scrolling at
                // offset 4.
                if (scrollOffset >= texts[state].length - visibleLines) {
                    scrollOffset = texts[state].length - visibleLines;
                }
            } else if (right && mainMenu) {
                // The carousel wraps, so with six items, right on item 5 goes to item 0 and left
                // on item 0 goes to item 5; each move also restarts the slide from offset 0.
                cursorX = cursorX < texts[state].length - 1 ? cursorX + 1 : 0;
                slideDirection = 1;
                slideOffset = 0;
            } else if (left && mainMenu) {
                cursorX = cursorX > 0 ? cursorX - 1 : texts[state].length - 1;
                slideDirection = 0;
                slideOffset = 0;
            }
            // Back from state 3 goes to menu 2; the states in the next test lead to their own
            // targets, while 2, 4, 7, 8, 9 and 11 fall to the final branch and return to the main
            // menu.
            if (back) {
                if (state == 3) {
                    state = 2;
                    cursorX = 0;
                    hintOffset = 0;
                } else if (state != 11 && state != 7 && state != 8 && state != 9 && (!mainMenu || state == 0 || state == 1)) {
                    if (state == 14) {
                        // Back at the sound prompt (state 14) turns sound off, saves that choice
                        // and goes on to the intro state 12.
                        soundOn = 0;
                        state = 12;
                        setSoftKeys(5);
                        saveSettings();
                        cursorX = 0;
                    } else if (state == 15) {
                        state = 4;
                        setSoftKeys(1);
                    } else if (state == 10) {
                        state = 4;
                        setSoftKeys(1);
                    } else if (state == 5) {
                        state = 1;
                        setSoftKeys(0);
                    } else if (state == 6) {
                        setSoftKeys(4);
                        // Leaving state 6 records the score first; a qualifying score goes to name
                        // entry (state 13) with an empty name, any other score goes back to the
                        // main menu.
                        updateScores();
                        if (checkHighScore() == 1) {
                            state = 13;
                            setSoftKeys(6);
                            nameInput = "";
                        } else {
                            state = 0;
                            setSoftKeys(0);
                            cursorX = 0;
                            hintOffset = 0;
                        }
                    }
                } else {
                    if (state == 2 || state == 4) {
                        hintOffset = 0;
                    }
                    state = 0;
                    setSoftKeys(0);
                    cursorX = 0;
                }
            }
            // This first switch handles states whose select leaves the screen at once; it clears
            // select so that the second switch below does not act on the same press.
            if (select) {
                switch (state) {
                    case 5:
                        {
                            canvas.keys[14] = false;
                            select = false;
                            setSoftKeys(4);
                            updateScores();
                            // Same score handling as back in state 6: name entry when
                            // checkHighScore returns 1, otherwise the main menu.
                            if (checkHighScore() == 1) {
                                state = 13;
                                setSoftKeys(6);
                                nameInput = "";
                                break;
                            }
                            state = 0;
                            setSoftKeys(0);
                            cursorX = 0;
                            break;
                        }
                    case 6:
                        {
                            canvas.keys[14] = false;
                            select = false;
                            done = true;
                            continueGame = false;
                            score = 0;
                            // Select in state 6 restarts play: done ends the loop and
                            // restartRequested is set with a zero score.
                            restartRequested = true;
                            state = 17;
                            break;
                        }
                    case 9:
                        {
                            canvas.keys[14] = false;
                            GarfieldCanvas.midlet.quit();
                            return;
                        }
                    case 10:
                        {
                            canvas.keys[14] = false;
                            select = false;
                            resetHighScores();
                            state = 11;
                            setSoftKeys(2);
                            break;
                        }
                    case 14:
                        {
                            canvas.keys[14] = false;
                            select = false;
                            soundOn = 1;
                            state = 12;
                            setSoftKeys(5);
                            saveSettings();
                            cursorX = 0;
                            break;
                        }
                    default:
                        break;
                }
            }
            // Key flags 8 and 14 are cleared first so that a held key fires this action only once.
            if (select) {
                canvas.keys[8] = false;
                canvas.keys[14] = false;
                switch (state) {
                    case 0:
                        // Main menu items in order: new-game text page, page 9 text, high scores,
                        // options, page 10 text, quit prompt.
                        switch (cursorX) {
                            case 0:
                                reloadText = true;
                                state = 1000;
                                visibleLines = 10;
                                scrollOffset = 0;
                                setSoftKeys(7);
                                break;
                            case 1:
                                state = 7;
                                visibleLines = 10;
                                scrollOffset = 0;
                                // States 7 and 8 show the page held in the local lines array,
                                // loaded once here and drawn by drawList every frame.
                                lines = loadTextPage(9);
                                setSoftKeys(2);
                                break;
                            case 2:
                                loadHighScores();
                                state = 11;
                                setSoftKeys(2);
                                break;
                            case 3:
                                state = 4;
                                setSoftKeys(1);
                                hintOffset = 0;
                                break;
                            case 4:
                                state = 8;
                                visibleLines = 10;
                                scrollOffset = 0;
                                lines = loadTextPage(10);
                                setSoftKeys(2);
                                break;
                            case 5:
                                state = 9;
                                setSoftKeys(3);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        if (cursorX == 0) {
                            gameMode = 1;
                            done = true;
                            state = 17;
                            break;
                        }
                        if (cursorX == 1) {
                            hintOffset = 0;
                            // Toggles sound between 0 and 1 and saves it at once; the cursor is
                            // kept so the toggled item stays in view.
                            soundOn = 1 - soundOn;
                            saveSettings();
                            break;
                        }
                        if (cursorX == 2) {
                            state = 5;
                            setSoftKeys(3);
                            // Rows that fit on the help page, for example cellHeight 40 gives 320
                            // / 15 - 3 = 18; the count is then capped at the length of the text.
                            visibleLines = (cellHeight << 3) / 15 - 3;
                            if (texts[state].length <= visibleLines) {
                                visibleLines = texts[state].length;
                            }
                            scrollOffset = 0;
                        }
                        break;
                    case 3:
                        // Only unlocked levels start a game; the chosen index becomes startLevel
                        // and the old save is deleted.
                        if (cursorX <= unlockedLevel) {
                            levelProgress = 0;
                            startLevel = cursorX;
                            continueGame = false;
                            done = true;
                            score = 0;
                            state = 17;
                            paused = false;
                            try {
                                RecordStore.deleteRecordStore("savedata");
                            } catch (Exception e) {}
                            // Starting from level 0 also calls resetProgress.
                            if (cursorX == 0) {
                                resetProgress();
                            }
                        }
                        break;
                    case 4:
                        if (cursorX == 0) {
                            hintOffset = 0;
                            soundOn = 1 - soundOn;
                            saveSettings();
                            break;
                        }
                        if (cursorX == 1) {
                            state = 15;
                            setSoftKeys(1);
                            // Opens the state 15 editor on a copy, so settingValue changes only on
                            // confirm.
                            settingDraft = settingValue;
                            break;
                        }
                        if (cursorX == 2) {
                            state = 10;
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
                    case 12:
                        // Select during the intro releases images 11 and 16 and sets animTick to
                        // 1; the intro drawing then slides the picture out and switches to the
                        // main menu.
                        screen.releaseImage(11);
                        screen.releaseImage(16);
                        animTick = 1;
                        stopIntro();
                        break;
                    case 15:
                        settingValue = settingDraft;
                        state = 4;
                        setSoftKeys(1);
                        saveSettings();
                        break;
                    default:
                        state = 0;
                        setSoftKeys(0);
                        break;
                }
                // The cursor returns to item 0 after select, except in states 1, 3 and 12, where
                // it keeps its position or serves as the intro flag, and except when the loop is
                // ending.
                if (!done && state != 1 && state != 3 && state != 12) {
                    cursorX = 0;
                }
            }
            screen.drawFrame(frameWidth, frameHeight);
            boolean mainMenuNow = state == 0 || state == 1 || state == 2 || state == 3 || state == 4;
            boolean listPage = state == 7 || state == 8 || state == 14 || state == 5;
            // State 17 returns right after drawFrame, before any content for the new state is
            // drawn.
            if (state == 17) {
                return;
            }
            if (listPage) {
                int listTop = (cellHeight << 2) - 50;
            }
            if (state == 12) {
                // intro sequence: each timer brings in its own picture once the frame counter reaches it
                screen.drawImage(screen.offsetX, screen.offsetY, 5, 0, 20);
                // Each staged window first moves its image through up to three positions, five
                // frames apart, and afterwards the image stays in its final place until the intro
                // ends.
                dropTimer++;
                if (dropTimer > 30 && dropTimer <= 45) {
                    if (introFrame > 30 && introFrame <= 35) {
                        screen.drawImage(screen.offsetX, screen.offsetY - 51, 12, 0, 20);
                    } else if (introFrame > 35 && introFrame <= 40) {
                        screen.drawImage(screen.offsetX, screen.offsetY - 31, 12, 0, 20);
                    } else if (introFrame > 40 && introFrame <= 45) {
                        screen.drawImage(screen.offsetX, screen.offsetY, 12, 0, 20);
                    }
                }
                if (dropTimer > 45 && dropTimer <= 100000) {
                    screen.drawImage(screen.offsetX, screen.offsetY, 12, 0, 20);
                }
                introFrame++;
                if (introFrame <= 10) {
                    if (introFrame > 0 && introFrame <= 5) {
                        screen.drawImage(screen.offsetX + 115 + 16, screen.offsetY + 57, 6, 0, 20);
                    } else if (introFrame > 5 && introFrame <= 10) {
                        screen.drawImage(screen.offsetX + 56 + 16, screen.offsetY + 57, 7, 0, 20);
                    }
                }
                if (introFrame > 10 && introFrame <= 100000) {
                    screen.drawImage(screen.offsetX + 56 + 16, screen.offsetY + 57, 7, 0, 20);
                }
                slideInTimer++;
                if (slideInTimer > 10 && slideInTimer <= 20) {
                    if (introFrame > 10 && introFrame <= 15) {
                        screen.drawImage(screen.offsetX - 14 + 16, screen.offsetY + 81, 8, 0, 20);
                    } else if (introFrame > 15 && introFrame <= 20) {
                        screen.drawImage(screen.offsetX + 16 + 16, screen.offsetY + 81, 9, 0, 20);
                    }
                }
                if (slideInTimer > 20 && slideInTimer <= 100000) {
                    screen.drawImage(screen.offsetX + 16 + 16, screen.offsetY + 81, 9, 0, 20);
                }
                popUpTimer++;
                if (popUpTimer > 20 && popUpTimer <= 30) {
                    if (introFrame > 20 && introFrame <= 25) {
                        screen.drawImage(screen.offsetX - 8 + 16, screen.offsetY + 77, 10, 0, 20);
                    } else if (introFrame > 25 && introFrame <= 30) {
                        screen.drawImage(screen.offsetX + 47 + 16, screen.offsetY + 77, 11, 0, 20);
                    }
                }
                if (popUpTimer > 30 && popUpTimer <= 100000) {
                    screen.drawImage(screen.offsetX + 47 + 16, screen.offsetY + 77, 11, 0, 20);
                }
                bounceTimer++;
                if (bounceTimer > 45 && bounceTimer <= 60) {
                    if (introFrame > 45 && introFrame <= 50) {
                        screen.drawImage(screen.offsetX + 10 + 16, screen.offsetY - 17, 13, 0, 20);
                    } else if (introFrame > 50 && introFrame <= 55) {
                        screen.drawImage(screen.offsetX + 10 + 16, screen.offsetY, 13, 0, 20);
                    } else if (introFrame > 55 && introFrame <= 60) {
                        screen.drawImage(screen.offsetX + 11 + 16, screen.offsetY + 21, 14, 0, 20);
                    }
                }
                if (bounceTimer > 60 && bounceTimer <= 100000) {
                    screen.drawImage(screen.offsetX + 11 + 16, screen.offsetY + 21, 14, 0, 20);
                }
                finaleTimer++;
                if (finaleTimer > 60 && finaleTimer <= 70) {
                    if (introFrame > 60 && introFrame <= 65) {
                        screen.drawImage(screen.offsetX + 65 + 16, screen.offsetY + 87 - 4, 16, 0, 20);
                    } else if (introFrame > 65 && introFrame <= 70) {
                        screen.drawImage(screen.offsetX + 2 + 16, screen.offsetY + 2, 15, 0, 20);
                    }
                }
                if (finaleTimer > 70 && finaleTimer <= 100000) {
                    screen.drawImage(screen.offsetX + 2 + 16, screen.offsetY + 2, 15, 0, 20);
                }
                // On the first intro frame cursorX is still 0; the music starts once and cursorX
                // becomes 1 so that it is not restarted.
                if (cursorX == 0) {
                    cursorX = 1;
                    playMusic(0, -1);
                }
                // After a skip the slide offset drops 8 per frame until the next step would pass
                // minus the width of image 8; then the main menu opens, the music stops and the
                // hint is hidden.
                if (animTick != 0) {
                    if (slideOffset - 8 >= -screen.images[8].getWidth()) {
                        slideOffset -= 8;
                    } else {
                        state = 0;
                        setSoftKeys(0);
                        animTick = 0;
                        slideOffset = 0;
                        cursorX = 0;
                        stopMusic();
                        hintOffset = cellWidth + 8;
                    }
                }
            } else if (!mainMenuNow) {
                // Non-menu screens other than the intro get a panel cellWidth * 8 by cellHeight *
                // 8 at the screen offset, with image 19 at its bottom centre.
                screen.drawPrimitive(255, 255, 150, 0, 0);
                short left0 = (short) screen.offsetX;
                short top0 = (short) screen.offsetY;
                int width = cellWidth << 3;
                int height = cellHeight << 3;
                screen.drawPrimitive(left0, top0, width, height, 5);
                screen.drawImage(screen.offsetX + (cellWidth << 2), screen.offsetY + (cellHeight << 3) - 2, 19, 0, 33);
            }
            if (mainMenuNow) {
                // The sound items in states 4 and 1 append the on or off label from texts[7][5] or
                // texts[7][6] to the item name.
                if (state == 4 && cursorX == 0 || state == 1 && cursorX == 1) {
                    drawMenuItem(new StringBuffer().append(texts[state][cursorX]).append(" ").append(soundOn == 1 ? texts[7][5] : texts[7][6]).toString());
                } else if (state == 3 && cursorX > unlockedLevel) {
                    drawMenuSlide(texts[state][cursorX], 1);
                } else {
                    drawMenuItem(texts[state][cursorX]);
                }
            } else if (state == 14) {
                drawString(texts[7][22], cellWidth << 2, (cellHeight << 2) - 12, 0, 17, 0);
            } else if (state != 7 && state != 8) {
                if (state == 1000) {
                    int top = 45;
                    if (reloadText) {
                        lines = loadTextPage(0);
                    }
                    drawList(lines, visibleLines, cellWidth << 2, top);
                    reloadText = false;
                } else if (listPage) {
                    int top = 45;
                    // Draws visibleLines rows starting at scrollOffset, 12 pixels apart from y 45,
                    // centred on the screen.
                    for (int line = scrollOffset; line < scrollOffset + visibleLines; line++) {
                        drawString(texts[state][line], cellWidth << 2, top + (line - scrollOffset) * 12, 0, 17, 0);
                    }
                } else if (state == 9) {
                    drawString(texts[7][1], cellWidth << 2, (cellHeight << 2) - 12, 0, 17, 0);
                } else if (state == 10) {
                    drawString(texts[7][0], cellWidth << 2, (cellHeight << 2) - 20, 0, 17, 0);
                    drawString(texts[7][1], cellWidth << 2, cellHeight << 2, 0, 17, 0);
                } else if (state == 6) {
                    int top = 25;
                    for (int line = scrollOffset; line < scrollOffset + 2; line++) {
                        drawString(texts[state][line], cellWidth << 2, top + (line - scrollOffset) * 12, 0, 17, 0);
                    }
                    drawString(texts[state][6], cellWidth << 2, top + 48, 0, 17, 0);
                    drawString(texts[state][7], cellWidth << 2, top + 60, 0, 17, 0);
                } else if (state != 11 && state != 16) {
                    if (state == 13) {
                        drawNameEntry();
                    } else if (state == 15) {
                        drawStats();
                    }
                } else {
                    // States 11 and 16 draw the high score table: a title, two column labels and
                    // four name and score rows 20 pixels apart.
                    drawString(texts[7][15], cellWidth << 2, 20, 0, 17, 1);
                    int labelY = 70;
                    drawString(texts[7][16], 20, labelY, 0, 36, 1);
                    drawString(texts[7][17], 100, labelY, 0, 36, 1);
                    int rowY = 90;
                    for (int i = 0; i < 4; i++) {
                        drawString(highScoreNames[i], 20, rowY + i * 20, 0, 36, 0);
                        drawString(new StringBuffer().append("").append(highScores[i]).toString(), 100, rowY + i * 20, 0, 36, 0);
                    }
                }
            } else {
                int top = 45;
                if (state == 7) {
                    drawString(texts[0][1], cellWidth << 2, top - 20, 0, 17, 1);
                } else {
                    drawString(texts[0][4], cellWidth << 2, top - 20, 0, 17, 1);
                }
                drawList(lines, visibleLines, cellWidth << 2, top);
            }
            // All keys are cleared after every frame, so each press is handled in a single frame.
            clearKeys();
            if (state == 12) {
                drawString(leftSoftKey, 5, (cellHeight << 3) - 3, 0, 36, 1);
            } else {
                drawString(leftSoftKey, 10, (cellHeight << 3) - 3, 1, 36, 0);
                drawString(rightSoftKey, (cellWidth << 3) - 10, (cellHeight << 3) - 3, 1, 40, 0);
            }
            canvas.repaint();
            canvas.serviceRepaints();
            // keep each frame at least 35 ms long
            while (true) {
                long elapsed = System.currentTimeMillis() - frameStart;
                if (elapsed >= 35L) {
                    break;
                }
                // Yields rather than sleeps while waiting, for example a frame drawn in 20 ms
                // waits about 15 ms more.
                Thread.yield();
            }
        }
    }

    /**
     * Draws the name entry prompt, the letters so far with the pending one, a blinking caret and a
     * box, and commits the pending letter after an idle pause.
     */
    public void drawNameEntry() {
        int x = (cellWidth << 2) - 10;
        int y = (cellHeight << 2) + 10;
        int charWidth = 8;
        drawString(texts[7][18], cellWidth << 2, (cellHeight << 2) - 24, 0, 17, 0);
        // Toggled on every call, so the caret is shown on every other frame.
        cursorVisible = !cursorVisible;
        if (nameInput.length() < 3) {
            drawString(new StringBuffer().append(nameInput).append(chr).toString(), x, y, 0, 36, 0);
        } else {
            drawString(nameInput, x, y, 0, 36, 0);
        }
        // Equals length * 7, for example two letters put the caret 14 pixels right of x.
        int caretOffset = nameInput.length() * charWidth - nameInput.length();
        screen.drawPrimitive(255, 0, 0, 100, 0);
        if (nameInput.length() == 0 && cursorVisible) {
            int caretX = (short) screen.offsetX + x;
            int caretY = (short) screen.offsetY + y + 2;
            screen.drawPrimitive(caretX, caretY, charWidth, 2, 5);
        } else if (nameInput.length() < 3 && cursorVisible) {
            int caretX = (short) screen.offsetX + x + caretOffset;
            int caretY = (short) screen.offsetY + y + 2;
            screen.drawPrimitive(caretX, caretY, charWidth, 2, 5);
        }
        int boxX = (short) screen.offsetX + x - 10;
        int boxY = (short) screen.offsetY + y - 15;
        screen.drawPrimitive(boxX, boxY, 40, 20, 4);
        // a pending letter is committed once no key was pressed for two seconds
        if (System.currentTimeMillis() / 1000L - lastKeyTime / 1000L == 2L && chr != ' ' && nameInput.length() < 3) {
            nameInput = new StringBuffer().append(nameInput).append(chr).toString();
            lastKeyCode = 999;
            chr = ' ';
            lastKeyTime = System.currentTimeMillis();
            keyPressCount = 0;
        }
    }

    private void drawMenuItem(String text) {
        drawMenuSlide(text, 0);
    }

    /**
     * Draws the carousel background, the sliding item text, the hint image and, once the slide has
     * ended, the blinking arrows; locked 1 draws the text in colour 1.
     */
    private void drawMenuSlide(String text, int locked) {
        int bottomMargin = 43;
        screen.drawImage(screen.offsetX, screen.offsetY, 5, 0, 20);
        screen.drawImage(screen.offsetX + 12 + 14, screen.offsetY + 20, 23, 0, 20);
        screen.drawImage(screen.offsetX + 117 + 32, screen.offsetY + 91, 25, 0, 20);
        // The offset grows 8 per frame until it passes cellWidth * 4, for example cellWidth 30
        // ends the slide after the offset reaches 128 > 120, and slideDirection then becomes 99.
        if (Math.abs(this.slideOffset) <= cellWidth << 2) {
            this.slideOffset += 8;
        } else {
            slideDirection = 99;
        }
        int textX = this.slideOffset;
        // Once still, the text is centred at cellWidth * 4; a left slide uses the offset itself,
        // and a right slide enters from the right edge at cellWidth * 8 minus the offset.
        if (slideDirection == 99) {
            animTick = 0;
            textX = cellWidth << 2;
        } else {
            animTick++;
            if (slideDirection == 1) {
                textX = (cellWidth << 3) - this.slideOffset;
            }
        }
        // Item texts[4][2] is drawn on two lines, characters 0 to 4 and then from index 6 on,
        // skipping the character at index 5.
        if (text.equals(texts[4][2])) {
            drawString(text.substring(0, 5), textX, (cellHeight << 3) - bottomMargin, locked == 0 ? 0 : 1, 17, 1);
            drawString(text.substring(6), textX, (cellHeight << 3) - bottomMargin + 11, locked == 0 ? 0 : 1, 17, 1);
        } else {
            drawString(text, textX, (cellHeight << 3) - bottomMargin, locked == 0 ? 0 : 1, 17, 1);
        }
        // The hint image shows early in a slide or while hintOffset is at or below cellWidth;
        // since hintOffset grows by 8 each time, it shows for a limited number of frames after a
        // reset.
        if (slideDirection != 99 && Math.abs(this.slideOffset) <= cellWidth || Math.abs(hintOffset) <= cellWidth) {
            screen.drawImage(screen.offsetX + 127 + 16, screen.offsetY + 110, 24, 0, 20);
            hintOffset += 8;
        }
        // Two arrows on each side, 7 pixels apart; the left ones move left and the right ones move
        // right by one pixel every other pair of frames.
        if (slideDirection == 99) {
            // blinking arrows on both sides of the menu item
            screen.drawRegion(screen.offsetX + screen.imageSizes[3][0] + 5 + 7 - (frameCount >> 1 & 1), screen.offsetY + (cellHeight << 3) - 22, 3, 0, 3);
            screen.drawRegion(screen.offsetX + screen.imageSizes[3][0] + 5 - (frameCount >> 1 & 1), screen.offsetY + (cellHeight << 3) - 22, 3, 0, 3);
            screen.drawRegion(screen.offsetX + (cellWidth << 3) - screen.imageSizes[3][0] - 10 + (frameCount >> 1 & 1), screen.offsetY + (cellHeight << 3) - 22, 3, 0, 1);
            screen.drawRegion(screen.offsetX + (cellWidth << 3) - screen.imageSizes[3][0] - 10 - 7 + (frameCount >> 1 & 1), screen.offsetY + (cellHeight << 3) - 22, 3, 0, 1);
        }
    }
}
