/*
 * Runs the screens shown after a level and keeps the game's lasting data. The results tally counts
 * each bonus up frame by frame, the summary shows a scrollable text list, and the level selector
 * changes a slot value with two keys. Each screen is a blocking loop that draws through the shared
 * static renderer and canvas and waits for a confirm key. Progress goes to the record store "GAR"
 * and high scores go to "scores". MIDI music is played and stopped only while frameSpeed is 1.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameModel {
    public boolean active2 = true;
    public static boolean paused;
    public static int cellWidth;
    public static int cellHeight;
    private static boolean gameOver = false;
    private static int blinkCounter = 32;
    private static int[][] frameTable;
    private static int lastResult;
    private static int frameCounter2;
    private static int gridHeight;
    private static int[][] animTable;
    private static int[] playerState;
    private static int groundY;
    private static int[] keyStates;
    private static IntroScreen renderer;
    private static GarfieldCanvas canvas;
    public static int cameraX;
    /**
     * Index of the first visible item in drawScrollList; it must stay within 0..items.length -
     * rows, and showCredits resets it to 0.
     */
    private static int scrollOffset = 0;
    private static int visibleRows = 0;
    private static String[][] messages;
    public static int frameSpeed;
    private static int savedScore;
    private static int savedCount;
    private static int currentSlot;
    private static Random random;
    public static int currentLevel;
    private static int pendingAction;
    int bobPhase = 0;
    int offsetY = 0;
    int glowTimer = 0;
    long startTime;
    /**
     * Computed once per instance from the value cellWidth holds when the object is created.
     */
    private int bodyHeight = cellWidth + 8;
    private static int blinkTick = 0;
    private int tokenX = 0;
    int lastScreen = 0;
    private static int difficulty = 0;
    /**
     * Table slot picked by findScoreSlot and then filled by recordName.
     */
    static byte mode;
    /**
     * Parallel to highScores and kept in descending score order by the shifting in findScoreSlot.
     */
    static String[] highScoreNames = {"XXX", "XXX", "XXX", "XXX"};
    static short[] highScores = {0, 0, 0, 0};
    /**
     * Id of the last setMenu call, or -1 after clearMenu.
     */
    static byte activeLabel = -1;
    static String message = "";
    static String footerText = "";
    Player music;

    /**
     * Blocking tally loop that returns only once every bonus has finished counting and a confirm
     * key is pressed. Each frame raises every displayed bonus by its weight until the next step
     * would reach the total. Then it shows the exact total, so with playerState[15] = 3 (bonusA
     * 15) the line reads 5, 10, then 15.
     */
    private void showResults() {
        int point = 20;
        int offset = 45;
        int step = 20;
        // Per-item bonus weights are 5, 10, 20 and 20 points for playerState[15] to [18].
        int bonusA = playerState[15] * 5;
        int bonusB = playerState[16] * 10;
        int bonusC = playerState[17] * 20;
        int bonusD = playerState[18] * 20;
        int bonusSum = bonusA + bonusB + bonusC + bonusD;
        // The final score is the base score in playerState[8] plus all bonuses.
        int sumScore = playerState[8] + bonusSum;
        int scoreA = 0;
        int scoreB = 0;
        int scoreC = 0;
        int scoreD = 0;
        for (; ; ) {
            // Row index; each row sits 20 pixels (step) below the previous one, starting at y 45.
            int bll = 0;
            long lastTime = System.currentTimeMillis();
            // set while any bonus is still counting up
            int finger = 0;
            renderer.beginFrame();
            renderer.drawPrimitive(0xFF, 0xFF, 0x96, 0, 0);
            renderer.drawPrimitive((short) (renderer.originX), (short) (renderer.originY), (cellWidth << 3), (cellHeight << 3), 5);
            renderer.drawSprite(renderer.originX + (cellWidth << 2), renderer.originY + (cellHeight << 3) - 2, 0x13, 0, 0x21);
            renderer.drawIcon(renderer.originX + point + (renderer.imageSizes[0x2D][0] >> 1),
                      renderer.originY + offset - (renderer.imageSizes[0x2D][1] >> 1) + bll * step, 0x2D, 0,
                      0);
            drawText(" X " + playerState[15], point + renderer.imageSizes[0x2D][0],
                     offset + bll * step, 0, 36, 0);
            // Strict comparison: an increment that would land on or pass the total is skipped, and
            // the real total is printed instead.
            if (scoreA + 5 < bonusA) {
                finger = 1;
                scoreA += 5;
                drawText(": " + scoreA, point + (cellWidth << 2), offset + bll * step,
                         0, 36, 0);
            } else
                drawText(": " + bonusA, point + (cellWidth << 2),
                         offset + bll * step, 0, 36, 0);
            bll++;
            renderer.drawIcon(renderer.originX + point + (renderer.imageSizes[0x2D][0] >> 1),
                      renderer.originY + offset - (renderer.imageSizes[0x33][1] >> 1) + bll * step + 8, 0x33, 0,
                      0);
            drawText(" X " + playerState[16], point + renderer.imageSizes[0x2D][0],
                     offset + bll * step, 0, 36, 0);
            if (scoreB + 10 < bonusB) {
                finger = 1;
                scoreB += 10;
                drawText(": " + scoreB, point + (cellWidth << 2), offset + bll * step,
                         0, 36, 0);
            } else
                drawText(": " + bonusB, point + (cellWidth << 2),
                         offset + bll * step, 0, 36, 0);
            bll++;
            renderer.drawIcon(renderer.originX + point + (renderer.imageSizes[0x2F][0] >> 1),
                      renderer.originY + offset - (renderer.imageSizes[0x2F][1] >> 1) + bll * step, 0x2F, 0,
                      0);
            drawText(" X " + playerState[17], point + renderer.imageSizes[0x2F][0],
                     offset + bll * step, 0, 36, 0);
            if (scoreC + 20 < bonusC) {
                finger = 1;
                scoreC += 20;
                drawText(": " + scoreC, point + (cellWidth << 2), offset + bll * step,
                         0, 36, 0);
            } else
                drawText(": " + bonusC, point + (cellWidth << 2),
                         offset + bll * step, 0, 36, 0);
            bll++;
            drawText(messages[7][20], point, offset + bll * step, 0,
                     36, 0);
            if (scoreD + 20 < bonusD) {
                finger = 1;
                scoreD += 20;
                drawText(": " + scoreD, point + (cellWidth << 2), offset + bll * step,
                         0, 36, 0);
            } else
                drawText(": " + bonusD, point + (cellWidth << 2),
                         offset + bll * step, 0, 36, 0);
            bll++;
            drawText(messages[7][23], point, offset + bll * step, 0,
                     36, 0);
            // Both totals read 0 until every bonus line has finished counting.
            if (finger == 1)
                drawText(": 0", point + (cellWidth << 2), offset + bll * step, 0,
                         36, 0);
            else
                drawText(": " + bonusSum,
                         point + (cellWidth << 2), offset + bll * step, 0,
                         36, 0);
            bll++;
            drawText(messages[7][21], point, offset + bll * step, 0,
                     36, 0);
            if (finger == 1)
                drawText(": 0", point + (cellWidth << 2), offset + bll * step, 0,
                         36, 0);
            else
                drawText(": " + sumScore,
                         point + (cellWidth << 2), offset + bll * step, 0,
                         36, 0);
            if ((isKey8Held() || isKey14Held()) && (finger == 0))
                break;
            // Pressing confirm mid-count does not skip the count; the key is cleared so it cannot
            // end the loop on the frame the count completes.
            if ((isKey8Held() || isKey14Held()) && (finger == 1))
                clearKeys();
            // Soft-key labels appear only once counting is done, as a cue that confirm now works.
            if (finger == 0) {
                drawText(message, 20, (cellHeight << 3) - 3, 1, 36, 0);
                drawText(footerText, (cellWidth << 3) - 20, (cellHeight << 3) - 3,
                         1, 40, 0);
            }
            canvas.repaint();
            canvas.serviceRepaints();
            long ct;
            // Busy-waits so each frame lasts at least 105 ms.
            while (((ct = System.currentTimeMillis()) -
                    lastTime) < (35 * 3))
                Thread.yield();
        }
        // The chained assignment stores the final score in both playerState[8] and difficulty.
        difficulty =
                playerState[8] = sumScore;
        clearKeys();
    }

    /**
     * Shows the strings from loadStrings(currentLevel + 1) as a scrollable list of up to 10 rows,
     * until a confirm key is pressed. A short list is centred: 6 lines gives a start y of 25 +
     * ((10 - 6) / 2) * 15 = 55.
     */
    private void showCredits() {
        cameraX = 3;
        paused = false;
        int level = currentLevel + 1;
        int phase = 0;
        visibleRows = 10;
        scrollOffset = 0;
        String[] lines = loadStrings(level);
        int y = 25;
        if (lines.length < visibleRows)
            y = y + ((visibleRows - lines.length) / 2) * 15;

        for (; ; ) {
            blinkCounter++;
            long lastTime = System.currentTimeMillis();
            renderer.beginFrame();
            renderer.drawPrimitive(0xFF, 0xFF, 0x96, 0, 0);
            renderer.drawPrimitive((short) (renderer.originX), (short) (renderer.originY), (cellWidth << 3),
                      (cellHeight << 3), 5);

            // phase is checked before it is raised, so the first two frames neither exit nor draw
            // the list; a key still held from the previous screen is ignored there.
            if ((isKey8Held() || isKey14Held()) && (phase >= 2))
                break;
            else if (phase == 2)
                drawScrollList(lines, visibleRows, cellWidth << 2, y);

            phase = phase < 2 ? (phase + 1) : phase;
            drawText(message, 20, (cellHeight << 3) - 3, 0, 36, 1);
            drawText(footerText, (cellWidth << 3) - 20, (cellHeight << 3) - 3, 0,
                     40, 1);
            canvas.repaint();
            canvas.serviceRepaints();
            long ct;
            // Waits at least 35 ms, then sleeps another 50 ms, per frame.
            while (((ct = System.currentTimeMillis()) - lastTime) < (35))
                Thread.yield();
            try {
                Thread.sleep(50);
            } catch (Exception ex) {
            }
        }
        // Leaving the summary clears the midlet's summaryActive flag and bit 0x100 of
        // playerState[11].
        GarfieldCanvas.midlet.summaryActive = false;
        clearKeys();
        playerState[11] &= ~0x100;
    }

    /**
     * Draws up to amaxRow items starting at scrollOffset, centred at afx. Each drawText result is
     * added to totalH and pushes later rows down on top of the 11-pixel row spacing. Canvas keys 1
     * and 6 move the window by one row, clamped to 0..items - rows. With 15 items and 10 rows the
     * offset ranges 0..5.
     */
    private void drawScrollList(String[] aitems, int amaxRow, int afx, int afy) {

        int totalH = 0;

        boolean cmoveup = canvas.keyStates[1];
        boolean cmovedwn = canvas.keyStates[6];
        for (int e = 0; e < (aitems.length > amaxRow ? amaxRow : aitems.length); e++) {
            totalH +=
                    drawText(aitems[scrollOffset + e], afx, afy + e * 11 + totalH, 0, 17, 0);

        }
        if (aitems.length > amaxRow) {
            if (cmovedwn) {
                scrollOffset++;
                if (scrollOffset >= aitems.length - amaxRow) {
                    scrollOffset = aitems.length - amaxRow;
                }
                // Clearing keys makes one press scroll exactly one row.
                clearKeys();
            } else if (cmoveup) {
                scrollOffset--;
                if (scrollOffset <= 0) {
                    scrollOffset = 0;
                }
                clearKeys();
            }
            // Blinking arrows mark more items below or above; they shift one pixel as bit 1 of
            // blinkTick toggles.
            if ((scrollOffset + amaxRow) < aitems.length) {
                renderer.drawIcon(renderer.originX + (cellWidth << 2),
                          renderer.originY + (cellHeight << 3) - 35 - ((blinkTick >> 1) & 1), 3, 0,
                          2);
            }
            if (scrollOffset > 0) {
                renderer.drawIcon(renderer.originX + (cellWidth << 2) - 1,
                          renderer.originY + (cellHeight << 3) - 35 - 10 + ((blinkTick >> 1) & 1), 3, 0,
                          0);
            }
        }
    }

    /**
     * Reads record 1 of "GAR" as text "score~speed!count@", so "120~1!10@" gives savedScore 120,
     * frameSpeed 1 and savedCount 10. A missing store (it is not created here) or malformed text
     * lands in the catch and sets the defaults. A store whose record count is not 1 changes
     * nothing.
     */
    private void loadProgress() {
        try {
            RecordStore rs = RecordStore.openRecordStore("GAR", false);
            if (rs.getNumRecords() == 1) {
                byte[] data = rs.getRecord(1);
                String text = new String(data);
                int index = text.indexOf("~");
                String s = text.substring(0, index);
                savedScore = Integer.parseInt(s);
                String sDif = text.substring(index + 1, text.indexOf("!"));
                frameSpeed = Integer.parseInt(sDif);
                String sgcc = text.substring(text.indexOf("!") + 1, text.indexOf("@"));
                savedCount = Integer.parseInt(sgcc);
            }
            rs.closeRecordStore();
        }

        catch (Exception e) {
            currentLevel = 0;
            frameSpeed = 1;
            savedCount = 10;
        }
    }

    /**
     * Writes the same "score~speed!count@" text that loadProgress parses. The first save adds the
     * record and later saves overwrite record 1; failures are ignored.
     */
    private void saveProgress() {
        try {
            RecordStore rs = RecordStore.openRecordStore("GAR", true);
            String s = "";
            s = savedScore + "~" + frameSpeed + "!" + savedCount + "@";
            byte[] data = s.getBytes();
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            }

            else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {

        }
    }

    /**
     * Finds the first slot whose score is below the current nonzero score and shifts that slot and
     * the ones below it down, dropping the last entry. It then stores the slot in mode and returns
     * 1, or returns 0 when no slot qualifies. Scores {50,40,30,20} with score 35 give slot 2, and
     * the table becomes {50,40,30,30} until recordName overwrites slot 2.
     */
    public byte findScoreSlot() {
        int sc = playerState[8];
        for (byte e = 0; e < 4; e++) {
            if (highScores[e] < sc && sc != 0) {

                for (byte k = 3; k > e; k--) {
                    (highScores)[k] = (highScores)[k - 1];
                    (highScoreNames)[k] = (highScoreNames)[k - 1];
                }
                mode = e;

                return 1;
            }
        }
        return 0;
    }

    /**
     * Fills the slot chosen by findScoreSlot; the score is cast to short, so values above 32767
     * wrap.
     */
    public void recordName(String ast) {
        (highScoreNames)[mode] = ast;
        (highScores)[mode] = (short) playerState[8];
        saveHighScores();
    }

    /**
     * Restores all four entries to "XXX" and 0 and persists them.
     */
    public void resetHighScores() {
        for (int i = 0; i < 4; i++) {
            (highScoreNames)[i] = "XXX";
            (highScores)[i] = 0;
        }
        saveHighScores();

    }


    /**
     * Reads four pairs of UTF name and short score from record 1 of "scores", in the order
     * saveHighScores writes them. Any exception is swallowed, and an empty store leaves the arrays
     * as they were.
     */
    public void loadHighScores() {
        java.io.ByteArrayInputStream bais = null;
        java.io.DataInputStream dis = null;
        try {

            RecordStore rs = RecordStore.openRecordStore("scores", true);

            if (rs.getNumRecords() > 0) {
                byte[] buffer = rs.getRecord(1);
                bais = new java.io.ByteArrayInputStream(buffer);
                dis = new java.io.DataInputStream(bais);
                if (buffer != null) {
                    for (byte e = 0; e < 4; e++) {
                        (highScoreNames)[e] = dis.readUTF();
                        (highScores)[e] = dis.readShort();
                    }
                }
                dis.close();
                dis = null;
                bais.close();
                bais = null;
            }
            rs.closeRecordStore();
        }

        catch (Exception e) {
        }
    }


    /**
     * Serializes the four name and score pairs into one record, adding it the first time and
     * overwriting record 1 afterwards; errors are ignored.
     */
    private void saveHighScores() {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {

            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            for (byte e = 0; e < 4; e++) {
                dos.writeUTF((highScoreNames)[e]);
                dos.writeShort((highScores)[e]);
            }
            dos.flush();

            byte b[] = baos.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("scores", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(b, 0, b.length);
            } else {
                rs.setRecord(1, b, 0, b.length);
            }
            rs.closeRecordStore();
            dos.close();
            dos = null;
            baos.close();
            baos = null;
        }

        catch (Exception e) {
        }
    }


    /**
     * Sets the two soft-key label texts from row 7 of messages for menu ids 0–7. Any other id
     * leaves the texts unchanged but is still stored in activeLabel.
     */
    void setMenu(int menuid) {

        if (menuid == 0) {
            message = messages[7][7];
            footerText = "";
        } else if (menuid == 1) {
            message = messages[7][7];
            footerText = messages[7][9];
        } else if (menuid == 2) {
            message = "";
            footerText = messages[7][9];
        } else if (menuid == 3) {
            message = messages[7][2];
            footerText = messages[7][3];
        } else if (menuid == 4) {
            message = messages[7][10];
            footerText = "";
        } else if (menuid == 5) {
            message = messages[7][8];
            footerText = "";
        } else if (menuid == 6) {
            message = messages[7][13];
            footerText = messages[7][14];
        } else if (menuid == 7) {
            message = messages[7][19];
            footerText = "";
        }
        activeLabel = (byte) menuid;

    }

    void clearMenu() {
        message = "";
        footerText = "";
        activeLabel = -1;
    }

    /**
     * Draws ten bars spaced 10 pixels apart, with heights rising 5 pixels per bar. Bars up to
     * currentSlot get an extra pass, so currentSlot 4 marks the bars 5 to 20 pixels high. Only
     * when frameSpeed is 1 are the side arrows drawn and do keys 5 and 2 move currentSlot within
     * 1..10.
     */
    public void drawLevelSelect() {
        short barLeftX = 40;
        short barTopY = (short) ((cellHeight << 2) + 15);
        if (frameSpeed == 1)
            renderer.drawPrimitive(0xFF, 0xFF, 0, 0, 0);
        else
            renderer.drawPrimitive(0xFF, 0, 0, 100, 0);
        for (byte e = 1; e <= 10; e++) {
            if (e <= currentSlot) {
                renderer.drawPrimitive((short) (renderer.originX) + barLeftX,
                          (short) (renderer.originY) + barTopY - (e * 5), 5, e * 5, 5);
            }
            renderer.drawPrimitive((short) (renderer.originX) + barLeftX,
                      (short) (renderer.originY) + barTopY - (e * 5), 5, e * 5, 4);
            barLeftX += 10;
        }
        if (frameSpeed == 1) {
            renderer.drawIcon(renderer.originX + (cellWidth << 2) - renderer.imageSizes[0x03][0] - ((blinkTick >> 1) & 1),
                      renderer.originY + barTopY + 20, 0x03, 0,
                      3);
            renderer.drawIcon(renderer.originX + (cellWidth << 2) + renderer.imageSizes[0x03][0] + ((blinkTick >> 1) & 1),
                      renderer.originY + barTopY + 20, 0x03, 0,
                      1);
        }

        if (isKey5Held() && currentSlot < 10 && frameSpeed == 1) {
            currentSlot++;
            // Clearing keys makes each press move exactly one step.
            clearKeys();
        } else if (isKey2Held() && currentSlot > 1 && frameSpeed == 1) {
            currentSlot--;
            clearKeys();
        }
    }

    public void onShow() {
    }

    /**
     * Replaces any current player with one for resource "/<sid>.mid", loops it numLoops times and
     * starts it. Nothing happens unless frameSpeed is 1, and errors are only printed.
     */
    public void playMusic(int sid, int numLoops) {
        try {
            if (frameSpeed == 1) {
                // The previous player is released first, so only one is ever held in music.
                stopMusic();

                music = Manager.createPlayer(getClass().getResourceAsStream("/" + sid + ".mid"),
                                             "audio/midi");
                music.realize();
                music.prefetch();
                music.setLoopCount(numLoops);
                music.start();
            }
        }

        catch (Exception e) {
            System.out.println("xxxxxxxxxxErrr PM " + e);
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * Stops and releases the current player and nulls the field so a later playMusic starts fresh;
     * this too happens only when frameSpeed is 1.
     */
    public void stopMusic() {
        try {
            if (frameSpeed == 1) {

                if (music != null) {
                    music.stop();
                    music.deallocate();
                    music.close();
                    music = null;
                }
            }
        } catch (Exception e) {
            System.out.println("error while stopsound " + e.getMessage());
        }
    }
}
