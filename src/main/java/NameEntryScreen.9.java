/*
 * Runs the end-of-stage screens: a tally that counts bonuses up into the score, a scrollable
 * message list, and a volume meter. It also ranks and stores high scores in a record store, saves
 * settings, and plays looping MIDI music. Both screens loop the same way: clear the renderer
 * queue, queue sprites and text, repaint menuScreen synchronously, then wait out a 55 ms frame
 * until key flags end the loop. State lives in static fields shared by all instances: playerState
 * holds the score and counters, labels holds the text, and two parallel arrays form a four-slot
 * score table. rankScore must run before recordScore, which writes into the slot that rankScore
 * freed and recorded in mode.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class NameEntryScreen {

    private static boolean cameraDetached;

    private static int viewMode;

    /**
     * cameraX << 3 serves as the screen width for the right-aligned footer, and cameraX << 2 as
     * half of it, where list text, value columns and arrows are placed.
     */
    private static int cameraX;

    /**
     * cameraY << 3 is the bottom edge where the footer row sits (minus 7); cameraY << 2 is half of
     * it, used as the volume meter baseline.
     */
    private static int cameraY;

    private static boolean busy = false;

    /** Advanced once per frame while the score list is shown. */
    private static int frameCount = 32;

    private static int[][] entities;

    private static int gridCols;

    private static int gridRows;

    private static short[] cellHead;

    private static short[] cellNext;

    private static byte[] byteBuffer;

    /**
     * Index 8 is the running score read and written by the tally and the ranking code. Indices 15
     * to 18 are the counts multiplied into the four bonuses. Bit 8 of index 11 is cleared when the
     * message list closes.
     */
    private static int[] playerState;

    private static TileMap renderer;

    private static GameCanvas menuScreen;

    public static int loadProgress;

    /** Index of the first visible list entry. */
    private static int menuSelection = 0;

    /** The number of list entries to display. */
    private static int menuItemCount = 0;

    /**
     * Row 7 supplies every label used here: footer texts for setStage and the three row captions
     * of the tally screen.
     */
    private static String[][] labels;

    /**
     * Only the value 1 enables music playback, the adjustment arrows and volume key handling. Any
     * other value still draws the meter, with a different first primitive.
     */
    private static int musicMode;

    private static int highestStage;

    private static int savedOption;

    /** Current volume level, from 1 to 10. */
    private static int scrollX;

    /**
     * The message list is loaded from slot saveVersion + 1.
     */
    private static int saveVersion;

    /** The text the player has typed so far. */
    String label = "";

    char fillChar = ' ';

    long startTime;

    byte mode2 = 0;

    public int score = 0;

    /**
     * Arrow sprites use bit 1 of this value, so they shift by one pixel and back every two steps.
     */
    private static int blink = 0;

    /**
     * Receives the final tallied score when the results screen ends.
     */
    private static int lastFrameTime = 0;

    /**
     * Unless this is 1, the results screen reloads images 5 and 2 on exit; it is always reset to 0
     * afterwards.
     */
    private int bonusStage = 0;

    /** Rank at which the new high score is inserted. */
    private static byte mode;

    /**
     * The four table slots run from best to worst; rankScore shifts entries down to keep that
     * order.
     */
    private static String[] highScoreNames = { "XXX", "XXX", "XXX", "XXX" };
    private static short[] highScores = { 0, 0, 0, 0 };

    /** Label drawn at the bottom left. */
    private static String lastLoadedName = "";

    /** Label drawn at the bottom right. */
    private static String bottomText = "";

    /** Current footer type. */
    private int footerStyle;

    private Player music;

    /** Counts up the stage bonuses and adds them to the score. */
    private void showResults() {

        // Each bonus is its count times a fixed unit. For example, a count of 3 at index 15 gives
        // 15 points, and a count of 2 at index 17 gives 40.
        int goalItems = playerState[15] * 5;
        int energy = playerState[16] * 10;
        int lives = playerState[17] * 20;
        int scorePos = playerState[18] * 20;
        int goalTotal = goalItems + energy + lives + scorePos;
        // The final score is the score before the tally plus the sum of all four bonuses.
        int finalScore = playerState[8] + goalTotal;

        // Displayed running values, one per bonus; each climbs toward its target by that bonus's
        // unit.
        int scoreTotal = 0, bonus = 0, oneUps = 0, growth = 0, wings = 0;

        cameraDetached = false;

        // One pass is one frame. For a target of 15, the first counter shows 5, then 10. Since 10
        // + 5 is not below 15, the next frame shows 15 and stops setting stage.
        while (true) {

            long end = System.currentTimeMillis();

            // Set while any of the bonuses is still counting up.
            int stage = 0;

            renderer.clearQueue();

            drawTitle();

            // The sprite x is offset by half its width and its y by half its height, so it sits
            // centred on the row at y 75.
            renderer.queueSprite(renderer.viewX + 30 + (renderer.spriteHeaders[7][0] >> 1), renderer.viewY + 75 - (renderer.spriteHeaders[7][1] >> 1),
                    7, 0, 0);
            drawString(new StringBuffer().append(" X ").append(playerState[15]).toString(),
                    30 + renderer.spriteHeaders[7][0], 75, 0, 36, 0);
            // The strict comparison keeps the counter from overshooting; the last step prints the
            // exact target instead of adding another unit.
            if (scoreTotal + 5 < goalItems) {
                stage = 1;
                scoreTotal += 5;
                drawString(new StringBuffer().append(": ").append(scoreTotal)
                        .toString(), (cameraX << 2) + 30 - 15, 75, 0, 36, 0);
            } else {
                drawString(new StringBuffer().append(": ").append(goalItems)
                        .toString(), (cameraX << 2) + 30 - 15, 75, 0, 36, 0);
            }

            renderer.queueSprite( renderer.viewX + 30 + (renderer.spriteHeaders[7][0] >> 1),
                    renderer.viewY + 75 - (renderer.spriteHeaders[13][1] >> 1) + 30 - 3, 13, 0, 0);
            drawString(new StringBuffer().append(" X ").append(playerState[16]).toString(),
                    30 + renderer.spriteHeaders[7][0], 75 + 30, 0, 36, 0);
            if (bonus + 10 < energy) {
                stage = 1;
                bonus += 10;
                drawString(new StringBuffer().append(": ").append(bonus)
                        .toString(), (cameraX << 2) + 30 - 15, 75 + 30, 0, 36, 0);
            } else {
                drawString(new StringBuffer().append(": ").append(energy)
                        .toString(), (cameraX << 2) + 30 - 15, 75 + 30, 0, 36, 0);
            }

            renderer.queueSprite(renderer.viewX + 30 + (renderer.spriteHeaders[9][0] >> 1),
                    renderer.viewY + 75 - (renderer.spriteHeaders[9][1] >> 1) + 60 + 9, 9, 0, 0);
            drawString(new StringBuffer().append(" X ").append(playerState[17]).toString(),
                    30 + renderer.spriteHeaders[9][0] + 2, 75 + 60, 0, 36, 0);
            if (oneUps + 20 < lives) {
                stage = 1;
                oneUps += 20;
                drawString(new StringBuffer().append(": ").append(oneUps)
                        .toString(), (cameraX << 2) + 30 - 15, 75 + 60, 0, 36, 0);
            } else {
                drawString(new StringBuffer().append(": ").append(lives)
                        .toString(), (cameraX << 2) + 30 - 15, 75 + 60, 0, 36, 0);
            }

            drawString(labels[7][20], 30, 75 + 90, 0, 36, 0);
            if (growth + 20 < scorePos) {
                stage = 1;
                growth += 20;
                drawString(new StringBuffer().append(": ").append(growth)
                        .toString(), (cameraX << 2) + 30 - 15, 75 + 90, 0, 36, 0);
            } else {
                drawString(new StringBuffer().append(": ").append(scorePos)
                        .toString(), (cameraX << 2) + 30 - 15, 75 + 90, 0, 36, 0);
            }

            drawString(labels[7][23], 30, 75 + 120, 0, 36, 0);
            // While any counter is still rising, both total rows show 0, so the sums appear only
            // after every count has finished.
            if (stage == 1) {
                drawString(": 0", (cameraX << 2) + 30 - 15, 75 + 120, 0, 36, 0);
            } else {
                drawString(new StringBuffer().append(": ").append(goalTotal)
                        .toString(), (cameraX << 2) + 30 - 15, 75 + 120, 0, 36, 0);
            }

            drawString(labels[7][21], 30, 75 + 150, 0, 36, 0);
            if (stage == 1) {
                drawString(": 0", (cameraX << 2) + 30 - 15, 75 + 150, 0, 36, 0);
            } else {
                drawString(new StringBuffer().append(": ").append(finalScore)
                        .toString(), (cameraX << 2) + 30 - 15, 75 + 150, 0, 36, 0);
            }

            // The screen closes only when counting is done and a key flag is set.
            if ((hasTargetAll() || isFlag14()) && stage == 0) {
                break;
            }

            // A key press during counting is consumed, so it cannot close the screen on a later
            // frame.
            if ((hasTargetAll() || isFlag14()) && stage == 1) {
                clearFlags();
            }

            // The footer labels appear only once the tally has finished, signalling that a key
            // will now continue.
            if (stage == 0) {
                drawString(lastLoadedName, 5, (cameraY << 3) - 7, 1, 36, 0);

                drawString(
                        bottomText,
                        (cameraX << 3) - bottomText.length() * 13 + 8,
                        (cameraY << 3) - 7, 1, 40, 0);
            }

            // serviceRepaints blocks until the frame is painted, so the timing below measures a
            // drawn frame.
            menuScreen.repaint();
            menuScreen.serviceRepaints();

            // Throttle the animation.
            while (System.currentTimeMillis() - end < 55L) {
                Thread.yield();
            }
        }

        // The images are reloaded only when bonusStage is not 1.
        if (bonusStage != 1) {

            renderer.loadImage(5);
            renderer.loadImage(2);
        }
        bonusStage = 0;

        lastFrameTime = finalScore;
        // Writing the final score back lets rankScore and recordScore include the bonuses.
        playerState[8] = finalScore;
        // Clears the key that closed the screen so the next screen does not see it.
        clearFlags();
    }

    /** Shows a scrollable list of messages until a key is pressed. */
    private void showScoreList() {
        loadProgress = 3;

        cameraDetached = false;
        // Messages come from the slot after saveVersion.
        int saveSlot = saveVersion + 1;
        String list[] = new String[1];
        list[0] = "";
        // Frames shown so far, capped at 2; the screen cannot be left before that.
        byte stage = 0;
        // Ten rows are visible and the list always opens scrolled to the top.
        menuItemCount = 10;
        menuSelection = 0;
        list = loadMessages(saveSlot);

        // Center short lists vertically.
        int y = 65;
        if (list.length < menuItemCount) {
            // Integer division rounds the padding down. Four messages give (10 - 4) / 2 * 15 = 45,
            // so y = 110; five messages give 2 * 15 = 30, so y = 95.
            y = 65 + (menuItemCount - list.length) / 2 * 15;
        }

        while (true) {
            frameCount++;
            long end = System.currentTimeMillis();

            renderer.clearQueue();

            drawTitle();

            // The exit check runs before drawing, and stage must have reached 2 first.
            if ((hasTargetAll() || isFlag14()) && stage >= 2) {
                break;
            }

            drawList(list, menuItemCount, cameraX << 2, y);

            if (stage < 2) ++stage;

            drawString(lastLoadedName, 5, (cameraY << 3) - 7, 0, 36, 1);

            drawString(bottomText, (cameraX << 3) - bottomText.length() * 13 + 8
                   , (cameraY << 3) - 7, 0, 40, 0);

            menuScreen.repaint();
            menuScreen.serviceRepaints();

            // Throttle the animation.
            while (System.currentTimeMillis() - end < 55L) {
                Thread.yield();
            }
        }

        GameCanvas.instance.active = false;
        clearFlags();
        // Clears bit 8 of playerState[11] on exit.
        playerState[11] &= ~(1 << 8);
    }

    /**
     * Draw part of a list of lines, scrolled with the up and down keys.
     * 
     * @param menu
     *            The lines to present to the user.
     * @param menuItems
     *            The number of displayed lines.
     * @param x
     *            The x-coordinate of the lines.
     * @param y
     *            The y-coordinate of the first line.
     */
    private void drawList(String[] menu, int menuItems, int x, int y) {

        // Key states 1 and 6 drive scrolling up and down.
        boolean keyUP = menuScreen.keyStates[1];
        boolean keyDOWN = menuScreen.keyStates[6];

        // Shows at most menuItems rows, and fewer when the list is shorter, in which case no
        // scrolling or arrows occur.
        int iter = menu.length > menuItems ? menuItems : menu.length;

        // Display the visible lines.
        for (int i = 0; i < iter; i++) {
            // This requires menuSelection + iter to be at most menu.length; the clamps below keep
            // that true. Rows are 16 pixels apart.
            drawString((menu[menuSelection + i]), x, y + (i << 4), 0, 17, 0);
        }

        // Adjust the list position (if a key is pressed).
        if (menu.length > menuItems) {

            if (keyDOWN) {
            	menuSelection++;
                
                if ( menuSelection >= menu.length - menuItems)
                {
                	menuSelection = menu.length - menuItems;
                }
                
                clearFlags();
            } else if (keyUP) {
            	menuSelection--;
                
                // Clamped at 0 so the first visible row never goes below the start of the list.
                if ( menuSelection <= 0)
                {
                	menuSelection = 0;
                }
                
                clearFlags();
            }

            // Add the arrow sprites.
            if (menuSelection + menuItems < menu.length) {
                // The down arrow is drawn only while lines remain below the visible window. It
                // sits near the bottom edge and bobs opposite to the up arrow.
                renderer.queueSprite(renderer.viewX + (cameraX << 2) + 1, renderer.viewY + (cameraY << 3) - 25 - 25 - (blink >> 1 & 1), 3, 0, 2);
            }
            // The up arrow is drawn only when the list is scrolled past its first line.
            if (menuSelection > 0) {
                renderer.queueSprite(renderer.viewX + (cameraX << 2) - 1, renderer.viewY + (cameraY << 3) - 25 - 10 - 25 + ((blink) >> 1 & 1), 3, 0, 0);
            }

        }
    }

	   /**
	    * Stores three settings as one string record with separators, for example "5~1!0@" for
	    * highestStage 5, musicMode 1 and savedOption 0.
	    */
	   private static void saveState() {

	        // Save the stage progress and the settings.
	        try {
	            RecordStore saveFile;

	            saveFile = RecordStore.openRecordStore("GAR", true);

	            String saveString;

	            byte data[];

	            saveString = new StringBuffer().append(highestStage).append(
	                    "~").append(musicMode)
	                    .append("!").append(
	                            savedOption)
	                    .append("@").toString();

	            data = saveString.getBytes();

	            // Save the data.
	            if (saveFile.getNumRecords() == 0) {
	                // The first record added to a new record store receives ID 1, which later
	                // saves overwrite through setRecord.
	                saveFile.addRecord(data, 0, data.length);
	            } else {
	                saveFile.setRecord(1, data, 0, data.length);
	            }

	            // Close the file.
	            saveFile.closeRecordStore();
	        } catch (Exception e) {
	        }
	    }
	    
	   /**
	     * Determine where the player's new high score falls, by ranking, and
	     * make room for it in the list.
	     * 
	     * @return {@code 1} if the player has a high-enough score to enter
	     *         the list; {@code 0} otherwise.
	     */
	    private static byte rankScore() {

	        // Only the running score at index 8 is ranked.
	        int score = playerState[8];

	        // Parse through the list to find the right record.
	        for (byte i = 0; i < highScores.length; i++) {
	            
	            // The scan runs best first and stops at the first slot holding a strictly lower
	            // score. A tie does not displace an existing entry, and a score of 0 never ranks.
	            // For the table 500, 300, 200, 100, a score of 300 takes slot 2.
	            if (highScores[i] < score  && score!=0) {

	                // Shift over the other scores.
	                for (byte j = 3; j > i; j--) {
	                    // Shifting from the bottom up drops the last entry. The chosen slot keeps
	                    // its old values until recordScore overwrites it.
	                    highScores[j] = highScores[j - 1];
	                    highScoreNames[j] = highScoreNames[j - 1];
	                }

	                // Remember the ranking of this score.
	                mode = i;
	                return 1;
	            }
	        }

	        return 0;
	    }
	    
	    /**
	     * After the user completes a game, they can enter their name as a high
	     * score.
	     * 
	     * @param str
	     *            The name entered by the player.
	     */
	    public final void recordScore(String str) {

	        // Add the new score to the list.
	        highScoreNames[mode] = str;
	        // The score is narrowed to short to fit the table.
	        highScores[mode] = (short) playerState[8];

	        // Save the data.
	        saveScores();
	    }
	    
	    /**
	     * Read the saved high scores from the record store.
	     */
	    public static void loadScores() {

	        // The record holds four pairs in table order, each a UTF name followed by a short
	        // score, as written by saveScores.
	        DataInputStream dataType = null;
	        ByteArrayInputStream input = null;

	        System.gc();
	        try {

	            RecordStore saveFile;

	            saveFile = RecordStore
	                    .openRecordStore("scores", true);

	            // On an empty store the table keeps its current values.
	            if (saveFile.getNumRecords() > 0) {

	                byte[] data = saveFile.getRecord(1);
	                input = new ByteArrayInputStream(data);
	                dataType = new DataInputStream(input);

	                if (data != null) {

	                    // Exceptions are swallowed, so a short or corrupt record leaves the
	                    // remaining slots unchanged.
	                    for (byte i = 0; i < highScores.length; i++) {

	                        // Read the high score data.
	                        highScoreNames[i] = dataType.readUTF();
	                        highScores[i] = dataType.readShort();

	                    }

	                }

	                // Close all streams.
	                dataType.close();
	                input.close();
	            }

	            // Close the record store.
	            saveFile.closeRecordStore();
	            System.gc();

	        } catch (Exception e) {
	        }

	    }
	    
	    /**
	     * Save the high scores.
	     */
	    private static void saveScores() {

	        DataOutputStream dataType = null;
	        ByteArrayOutputStream output = null;
	        byte[] data = null;
	        System.gc();
	        try {

	            // Convert the scores into a byte array.
	            output = new ByteArrayOutputStream();
	            dataType = new DataOutputStream(output);

	            // Writes the same name-then-score layout that loadScores reads back, slot 0 first.
	            for (byte num = 0; num < highScores.length; num++) {

	                dataType.writeUTF(highScoreNames[num]);
	                dataType.writeShort(highScores[num]);

	            }

	            data = output.toByteArray();
	            RecordStore saveFile;

	            saveFile = RecordStore
	                    .openRecordStore("scores", true);

	            // Adds the record on first save and otherwise overwrites record 1, so the store
	            // always holds one table.
	            if (saveFile.getNumRecords() == 0) {
	                saveFile.addRecord(data, 0, data.length);
	            } else {
	                saveFile.setRecord(1, data, 0, data.length);
	            }
	            saveFile.closeRecordStore();

	            // Close all streams.
	            dataType.close();
	            output.close();
	            System.gc();
	        } catch (Exception e) {
	        }
	    }

	    /**
	     * Set the footer labels.
	     * 
	     * @param type
	     *            The footer type, from {@code 0} to {@code 7}.
	     */
	    final void setStage(int type) {
	        // Values outside 0 to 7 match no case and keep the previous labels, though footerStyle
	        // still records the value.
	        footerStyle = type;

	        switch (type) {
	        case 0:
	            lastLoadedName = labels[7][7];
	            bottomText = "";
	            break;
	        case 1:
	            lastLoadedName = labels[7][7];
	            bottomText = labels[7][9];
	            break;
	        case 2:
	            lastLoadedName = "";
	            bottomText = labels[7][9];
	            break;
	        case 3:
	            lastLoadedName = labels[7][2];
	            bottomText = labels[7][3];
	            break;
	        case 4:
	            lastLoadedName = labels[7][10];
	            bottomText = "";
	            break;
	        case 5:
	            lastLoadedName = labels[7][8];
	            bottomText = "";
	            break;
	        case 6:
	            lastLoadedName = labels[7][13];
	            bottomText = labels[7][14];
	            break;
	        case 7:
	            lastLoadedName = labels[7][19];
	            bottomText = "";
	            break;
	        }
	    }
	    
	    
	    private void drawVolumeMeter() {

	        short x = 30;
	        // Bars rise from this baseline at half the screen height plus 15.
	        short y = (short)((cameraY << 2) + 15);

	        if (musicMode == 1) {
	            // The first primitive differs by musicMode, so the meter looks different when
	            // music is off.
	            renderer.queuePrimitive(255, 255, 0, 0, 0);
	        } else {
	            renderer.queuePrimitive(255, 0, 0, 100, 0);
	        }

	        // One bar per volume step, filled up to the current level.
	        byte iter = (byte) 1;
	        do {
	            if (iter <= scrollX) {
	                // Bar n sits at x = 30 + 6 * (n - 1) and is n * 3 pixels high, so bar 10 is 30
	                // high at x 84. Kind 5 is queued only for bars up to the current level; kind 4
	                // is queued for all ten.
	                renderer.queuePrimitive(renderer.viewX + x, renderer.viewY + y - iter * 3, 3, iter * 3, 5);
	            }
	            renderer.queuePrimitive(renderer.viewX + x, renderer.viewY + y - iter * 3, 3, iter * 3, 4);
	            x += 6;
	        } while (++iter <= 10);

	        if (musicMode == 1) {
	            // The arrow pair straddles the centre 20 pixels below the baseline and bobs
	            // outward and inward with blink.
	            renderer.queueSprite( renderer.viewX + (cameraX << 2) - renderer.spriteHeaders[3][0] - (blink
	                    >> 1 & 1), renderer.viewY + y + 20, 3, 0,
	                    3);
	            renderer.queueSprite( renderer.viewX + (cameraX << 2) + renderer.spriteHeaders[3][0] + (blink
	                    >> 1 & 1), renderer.viewY + y + 20 - 2,
	                    3, 0, 1);
	        }

	        // Right raises and down lowers the level, clamped to 1 to 10. Clearing the flags after
	        // each step makes one press change the level by exactly one.
	        if (hasTargetRight() && scrollX < 10 && musicMode == 1) {
	            ++scrollX;
	            clearFlags();
	        } else if (hasTargetDown() && (scrollX) > 1 && musicMode == 1) {
	            --scrollX;
	            clearFlags();
	        }
	    }

	    /**
	     * Play a melody.
	     * 
	     * @param idx
	     *            The index of the melody to play.
	     * @param num
	     *            Not used; the melody always loops.
	     */
	    private void playMusic(int idx, int num) {

	        try {
	            if (musicMode == 1) {
	                // Stop the music (if needed).
	                stopMusic();

	                // Create the player and prefetch the music.
	                music = Manager.createPlayer(this.getClass()
	                        .getResourceAsStream("/" + Integer.toString(idx)
	                                + ".mid"), "audio/midi");
	                // Realizing and prefetching before start moves resource loading ahead of
	                // playback. A loop count of -1 makes the player repeat until stopped.
	                music.realize();
	                music.prefetch();
	                // Start the music.
	                music.setLoopCount(-1);
	                music.start();

	            }
	        } catch (Exception e) {
	        }
	    }
	    
	    /**
	     * Stop the current music player.
	     */
	    public final void stopMusic() {

	        try {
	            // Does nothing when music is disabled or no player has been created. stop,
	            // deallocate and close release the player's resources in order.
	            if (musicMode == 1 && music != null) {
	                music.stop();
	                music.deallocate();
	                music.close();
	            }
	        } catch (Exception e) {
	        }

	    }

}
