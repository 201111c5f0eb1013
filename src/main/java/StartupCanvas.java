/*
 * Runs a MIDP canvas from startup into the game. A background thread builds the Stage and
 * TextEntryScreen while paint shows a loading strip, a short wait and a centred logo. Then
 * stageActive hands painting and per-frame updates to the Stage and TextEntryScreen. The static
 * phase and tick counters, shared by the loader thread and paint, move the splash through phases
 * 2, 3 and 4. Key events become keyStates flags, or edit up to three letters of multi-tap text
 * when TextEntryScreen.screenState is 13.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StartupCanvas extends Canvas implements Runnable
{

    /**
     * Splash step chosen in paint: 2 loading animation, 3 silent wait, 4 logo then hand-over; any
     * other value draws nothing.
     */
    private static int phase = 2;
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Frame counter shared by run and the splash painters; run adds 1 three times from -3, sets it
     * to 38 and then resets it to 1 for phase 3.
     */
    public static int tick = -3;
    public static int animFrame = 0;

	/**
	 * Key flags indexed as setKeyState maps them; the array has 16 entries so indices 13 to 15 sit
	 * above the game actions.
	 */
	private short frameSkip = 0;
    public static int running = 0;
    public static GarfieldMidlet midlet;
    private TextEntryScreen textScreen;

    private static Thread loaderThread;
    private Stage stage;

    private Image splashImage;
    private Image beatThisImage;
    private Image logoImage;

    // Loading animation frames
    private Image loadFrame1;
    private Image loadFrame2;
    private Image loadFrame3;
    private Image loadFrame4;

public boolean[] keyStates; // Global key tracking for MIDP Canvas
// Rendering mode: true = use Stage for painting and input, false = splash/loading on this canvas
public boolean stageActive;
public boolean digitsBlocked;
public int keyMode;

public static boolean paused;

    public StartupCanvas(GarfieldMidlet midlet)
    {
        setFullScreenMode(true);
        // Snap to 8-px grid
        screenHeight = getHeight() & ~7;
        screenWidth = getWidth() & ~7;

        this.midlet = midlet;

        screenWidth = 240;
        screenHeight = 304;
        loaderThread = new Thread(this);
        keyStates = new boolean[16];
        keyMode = 0;
        // One try block covers all six loads, so the first failure leaves that image and every
        // later one null.
        try {
            splashImage = Image.createImage("/l");
            logoImage = Image.createImage("/iglogo");
            loadFrame1 = Image.createImage("/load1.png");
            loadFrame2 = Image.createImage("/load2.png");
            loadFrame3 = Image.createImage("/load3.png");
            loadFrame4 = Image.createImage("/load4.png");
        } catch (Exception e) {}
        // Started last so that keyStates and the images are set before run begins.
        loaderThread.start();
    }

    protected void hideNotify()
    {
        // Both visibility callbacks redraw the text screen only once run has created it.
        midlet.hidden = true;
        if(textScreen != null)
        {
            textScreen.refreshDisplay();
        }
    }

    public void showNotify () 
    {
        if(textScreen != null)
        {
            textScreen.refreshDisplay();
        }
    }
    
    /**
     * Synchronized, and any exception thrown while drawing is dropped, so one bad frame does not
     * end the paint callback.
     */
    protected synchronized void paint(Graphics g) {
        try {
            if (stageActive) {
                // Clip reset to the fixed 240 by 304 area before the Stage draws at the origin.
                g.setClip(0, 0, screenWidth, screenHeight);
                stage.draw(g, 0, 0);
            } else {
                // Splash/Loading still on canvas.
                switch (phase) {
                    case 2: drawLoadingAnimation(g); break;
                    case 3: showTitleDelay(g); break;
                    case 4: drawSplashAndStart(g); break;
                    default: break;
                }
            }
        } catch (Exception e) {}
    }

    // ===== Virtual Keyboard / Key State Tracking =====
    // Index 0-12: game actions, 13: key 0, 14: soft key -21, 15: soft key -22
    private void setKeyState(int keyCode, boolean pressed) {
        // Soft keys and numeric 0 get fixed slots 14, 15 and 13 and skip the game-action lookup.
        if (keyCode == -21) { keyStates[14] = pressed; return; }
        if (keyCode == -22) { keyStates[15] = pressed; return; }
        if (keyCode == KEY_NUM0)  { keyStates[13] = pressed; return; } // numeric 0
        try {
            // getGameAction gives 0 for an unmapped key and throws for an invalid one; the catch
            // leaves keyStates unchanged in that case.
            int action = getGameAction(keyCode);
            // Map # to GAME_D, * to GAME_C
            if (keyCode == KEY_POUND) action = GAME_D;
            if (keyCode == KEY_STAR) action = GAME_C;
            // Standard game actions run from 1 to 12, so with the # and * overrides the index
            // stays below 13 and clear of the soft-key slots.
            if (action < 15) keyStates[action] = pressed;
        } catch (Exception e) {}
    }

    protected void keyPressed(int keyCode)
    {
        // Ignore key code -10
        if (keyCode == -10) return;

        if(stageActive)
        {
            // Screen state 13 routes every key to text entry and none to keyStates.
            if(TextEntryScreen.screenState == 13)
            {
                handleMultiTapKey(keyCode);
            }
            else
            {
                // Digit keys 1-8 are ignored unless digitsBlocked is set
                if (!digitsBlocked && keyCode > KEY_NUM0 && keyCode < KEY_NUM9) {
                    // By this test, keys 1 to 8 are dropped whenever digitsBlocked is false; the
                    // next test also drops them on screen state 18 when it is true.
                    return;
                }
                // Digit keys 1-8 are always ignored on screen state 18
                if (digitsBlocked && TextEntryScreen.screenState == 18 && keyCode > KEY_NUM0 && keyCode < KEY_NUM9) {
                    return;
                }
                setKeyState(keyCode, true);
            }
        }
    }
    
    public void handleMultiTapKey(int keyCode) {
        // Left soft key commits: a pending letter is appended only while the text is under three
        // letters, then the text is accepted and committed and the screen moves to state 16 in
        // mode 4.
        if( keyCode == -21)
        {
            if( textScreen.currentChar != ' ' && textScreen.text.length() < 3)
            {
                textScreen.text += textScreen.currentChar;
            }
            textScreen.acceptText(textScreen.text);
            textScreen.commitText();
            TextEntryScreen.screenState = 16;
            textScreen.setMode(4);
            textScreen.currentChar = ' ';
        }
        else
        {
            if( keyCode == -22) // clear: drop pending char or last letter
            {
                // No pending letter and at least two letters: remove the last one, e.g. "AB"
                // becomes "A"; text longer than three letters is left as it is.
                if(textScreen.text.length() > 1 && textScreen.currentChar == ' ')
                {
                    if(textScreen.text.length() <= 3)
                    {
                        textScreen.text = new String( textScreen.text.substring(0, textScreen.text.length() - 1) );
                    }
                    textScreen.tapCount = 0;
                }
                else if(textScreen.currentChar != ' ')
                {
                    textScreen.currentChar = ' ';
                    textScreen.tapCount = 0;
                }
                else
                {
                    // Reached with one letter or none and no pending letter, so "A" becomes empty.
                    textScreen.text = "";
                    textScreen.currentChar = ' ';
                }
            }
            else
            {
                // letter keys
                if( keyCode >= KEY_NUM2 && keyCode <= KEY_NUM9)
                {
                    // The pending letter is not counted here, so a fourth letter can be shown but
                    // not appended by the commit.
                    if(textScreen.text.length() >= 3) // 3 letter limit
                        return;
						
                    // A different key, or any key while lastKey is 999, starts at its first letter.
                    if( textScreen.lastKey != keyCode)   // first key
                    {
                        textScreen.lastKey = keyCode;
                        textScreen.tapCount = 0;
                    }
                    // keyChars index is 3*(key-2)+tapCount, plus 1 for keys 8 and 9: key 2 uses
                    // 0-2, key 6 12-14, key 7 15-18, key 8 19-21 and key 9 22-25.
                    if(keyCode != KEY_NUM7 && keyCode != KEY_NUM9)
                    {
                        // Three-letter keys cycle tapCount 0,1,2: the fourth press of key 2 resets
                        // to 0 and shows index 0 again.
                        if( textScreen.tapCount > 2)
                        {
                            textScreen.tapCount = 0;
                        }
                        if( keyCode == KEY_NUM8 )
                        {
                            textScreen.currentChar = textScreen.keyChars.charAt( 3 * (keyCode - KEY_NUM2) + textScreen.tapCount + 1);
                        }
                        else
                            textScreen.currentChar = textScreen.keyChars.charAt( 3 * (keyCode - KEY_NUM2) + textScreen.tapCount );
                    }
                    if( keyCode == KEY_NUM7 || keyCode == KEY_NUM9 ) // keys 7 and 9 carry four letters
                    {
                        // Four-letter keys cycle 0 to 3; key 9 on its first press reads index
                        // 3*7+0+1 = 22.
                        if( textScreen.tapCount > 3)
                        {
                            textScreen.tapCount = 0;
                        }
                        if( keyCode == KEY_NUM9 )
                        {
                            textScreen.currentChar = textScreen.keyChars.charAt( 3 * (keyCode - KEY_NUM2) + textScreen.tapCount + 1);
                        }
                        else
                        {
                            textScreen.currentChar = textScreen.keyChars.charAt( 3 * (keyCode - KEY_NUM2) + textScreen.tapCount );
                        }
                    }

                    // Counted after the lookup, so the next press of the same key shows the
                    // following letter.
                    textScreen.tapCount++; //multi tapping
                    // The press time is stored on the text screen each time a letter is chosen.
                    textScreen.lastTapTime = System.currentTimeMillis();
                }
            }
        }
    }
    
    protected void keyReleased(int keyCode) {
        setKeyState(keyCode, false);
    }

    /**
     * Loops until running is no longer 0; any exception ends the loop and the thread with it.
     */
    public void run() {
        try {
            while (running == 0) {

                if(stageActive) {
                    // Once the Stage is active each pass advances the text screen one frame before
                    // repainting.
                    textScreen.updateFrame();
                }
                else if(phase == 2){
                    // Setup is split by three repaint and serviceRepaints pairs, so the loading
                    // animation is drawn between the slow steps.
                    tick++;
                    repaint();
                    serviceRepaints();
                    stage = new Stage();
                    tick++;
                    repaint();
                    serviceRepaints();
                    textScreen = new TextEntryScreen(this, stage);
                    tick++;
                    repaint();
                    serviceRepaints();
                    textScreen.initialize();
                        textScreen.begin();
                        // tick is set to 38 for one last loading frame, then phase 3 starts
                        // counting from 1; this branch runs only once because phase leaves 2.
                        tick = 38;
                        repaint();
                        serviceRepaints();
                        phase = 3;
                        tick = 1;
                }

                // Every pass repaints and waits for the paint to finish, which paces the loop by
                // drawing.
                repaint();
                serviceRepaints();
            }
        } catch (Exception e) {
		}
    }    
int loadTick = 0; // loading animation counter

/**
 * Loading animation: loadFrame1 and one to three copies of loadFrame2 on a
 * green strip, stepping every 50 ticks, then loadFrame3 until tick 518.
 */
private void drawLoadingAnimation(Graphics g) {
    // tick is only capped here; the drawing itself is driven by loadTick.
    if (tick >= 49) tick = 49;
    // Counts paint calls in phase 2: 1-50 show one loadFrame2, 51-100 two and 101-150 three, 6 px
    // apart; the cycle runs three times, with loadFrame1 moved to x=130 for 301-350.
    loadTick++;
    if (loadTick > 0) {
    if (loadTick <= 50) {
        // loadFrame1 at x=70, loadFrame2 at x=180
        g.setColor(0x000000);
        // Each step clears to black and draws a green band 90 px high from y = screenWidth/2 =
        // 120.
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x1c821c);
        g.fillRect(0, screenWidth / 2, screenWidth, 90);
        g.drawImage(loadFrame1, 70, screenWidth / 2, Graphics.LEFT | Graphics.TOP);
        g.drawImage(loadFrame2, 180, 157, Graphics.LEFT | Graphics.TOP);
    } else if (loadTick <= 100) {
        // loadFrame1 at x=70, loadFrame2 at x=180 and 186
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x1c821c);
        g.fillRect(0, screenWidth / 2, screenWidth, 90);
        g.drawImage(loadFrame1, 70, screenWidth / 2, Graphics.LEFT | Graphics.TOP);
        g.drawImage(loadFrame2, 180, 157, Graphics.LEFT | Graphics.TOP);
        g.drawImage(loadFrame2, 186, 157, Graphics.LEFT | Graphics.TOP);
    } else if (loadTick <= 150) {
        // loadFrame1 at x=70, loadFrame2 at x=180, 186 and 192
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x1c821c);
        g.fillRect(0, screenWidth / 2, screenWidth, 90);
        g.drawImage(loadFrame1, 70, screenWidth / 2, Graphics.LEFT | Graphics.TOP);
        g.drawImage(loadFrame2, 180, 157, Graphics.LEFT | Graphics.TOP);
        g.drawImage(loadFrame2, 186, 157, Graphics.LEFT | Graphics.TOP);
        g.drawImage(loadFrame2, 192, 157, Graphics.LEFT | Graphics.TOP);
    } else if (loadTick <= 200) {
        // loadFrame1 at x=70, loadFrame2 at x=180
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x1c821c);
        g.fillRect(0, screenWidth / 2, screenWidth, 90);
        g.drawImage(loadFrame1, 70, screenWidth / 2, Graphics.LEFT | Graphics.TOP);
        g.drawImage(loadFrame2, 180, 157, Graphics.LEFT | Graphics.TOP);
    } else if (loadTick <= 250) {
        // loadFrame1 at x=70, loadFrame2 at x=180 and 186
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x1c821c);
        g.fillRect(0, screenWidth / 2, screenWidth, 90);
        g.drawImage(loadFrame1, 70, screenWidth / 2, Graphics.LEFT | Graphics.TOP);
        g.drawImage(loadFrame2, 180, 157, Graphics.LEFT | Graphics.TOP);
        g.drawImage(loadFrame2, 186, 157, Graphics.LEFT | Graphics.TOP);
    } else if (loadTick <= 300) {
        // loadFrame1 at x=70, loadFrame2 at x=180, 186 and 192
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x1c821c);
        g.fillRect(0, screenWidth / 2, screenWidth, 90);
        g.drawImage(loadFrame1, 70, screenWidth / 2, Graphics.LEFT | Graphics.TOP);
        g.drawImage(loadFrame2, 180, 157, Graphics.LEFT | Graphics.TOP);
        g.drawImage(loadFrame2, 186, 157, Graphics.LEFT | Graphics.TOP);
        g.drawImage(loadFrame2, 192, 157, Graphics.LEFT | Graphics.TOP);
    } else if (loadTick <= 350) {
        // loadFrame1 at x=130, loadFrame2 at x=180
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x1c821c);
        g.fillRect(0, screenWidth / 2, screenWidth, 90);
        g.drawImage(loadFrame1, 130, screenWidth / 2, Graphics.LEFT | Graphics.TOP);
        g.drawImage(loadFrame2, 180, 157, Graphics.LEFT | Graphics.TOP);
    } else if (loadTick <= 400) {
        // loadFrame1 at x=70, loadFrame2 at x=180 and 186
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x1c821c);
        g.fillRect(0, screenWidth / 2, screenWidth, 90);
        g.drawImage(loadFrame1, 70, screenWidth / 2, Graphics.LEFT | Graphics.TOP);
        g.drawImage(loadFrame2, 180, 157, Graphics.LEFT | Graphics.TOP);
        g.drawImage(loadFrame2, 186, 157, Graphics.LEFT | Graphics.TOP);
    } else if (loadTick <= 450) {
        // loadFrame1 at x=70, loadFrame2 at x=180, 186 and 192
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x1c821c);
        g.fillRect(0, screenWidth / 2, screenWidth, 90);
        g.drawImage(loadFrame1, 70, screenWidth / 2, Graphics.LEFT | Graphics.TOP);
        g.drawImage(loadFrame2, 180, 157, Graphics.LEFT | Graphics.TOP);
        g.drawImage(loadFrame2, 186, 157, Graphics.LEFT | Graphics.TOP);
        g.drawImage(loadFrame2, 192, 157, Graphics.LEFT | Graphics.TOP);
    } else if (loadTick <= 518) {
        // loadFrame3 at x=15
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x1c821c);
        g.fillRect(0, screenWidth / 2, screenWidth, 90);
        g.drawImage(loadFrame3, 15, screenWidth / 2, Graphics.LEFT | Graphics.TOP);
    } else if (loadTick > 50 && loadTick <= 55) {
        // loadFrame4 at x=21
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x1c821c);
        g.fillRect(0, screenWidth / 2, screenWidth, 90);
        g.drawImage(loadFrame4, 21, screenWidth / 2, Graphics.LEFT | Graphics.TOP);
    }
    }
}

    private void showTitleDelay(Graphics g) {
        // Post-increment compares the old value, so starting from 1 the switch happens on the 31st
        // paint, when tick is 31; this phase draws nothing.
        if (tick++ > 30) {
            tick = 0;
            phase = 4;
            // Phase 4 uses tick, reset just above, as its counter, not animFrame.
            animFrame = 0; // Fresh start counter
            try {
                beatThisImage = Image.createImage("/beatthis.png");
            } catch (Exception ex) {}
        }
    }

    /**
     * Draws the logo every frame until the wait ends, then hands control to the Stage.
     */
    private void drawSplashAndStart(Graphics g) {
        // Solid black
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Center logo
        g.drawImage(logoImage, screenWidth / 2 - logoImage.getWidth() / 2,
                    screenHeight / 2 - logoImage.getHeight() / 2,
                    Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, screenWidth, screenHeight);
        try {
            // Wait for logo display, then switch to the Stage
            if (tick++ > 50) {
                // Splash and logo are released before gc runs so their memory can be reclaimed
                // before the game draws.
                splashImage = null;
                logoImage = null;
                System.gc();
                System.gc();
                // The text screen gets its starting states before stageActive switches painting to
                // the Stage and run to updateFrame.
                textScreen.pendingState = 0;
                textScreen.targetState = 99;
                textScreen.shownCount = 0;
                // Activate the Stage & Canvas
		stageActive = true;
            }
        } catch (Exception ex) {}
    }

}
