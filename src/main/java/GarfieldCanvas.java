/*
 * Runs a loading screen, a scripted intro and then the game on one canvas, driven by a thread that
 * ticks about every 35 ms. Until canvasAsDisplay is set, run() builds the background map and the
 * GarfieldGame engine in a single pass, with forced repaints between steps, then moves the static
 * state from 2 to 3; paint() loads intro images in state 3 and plays the counter-timed intro in
 * state 4. After the intro, paint() frees the intro images, sets some engine fields and hands
 * over: each tick calls game.runGame() and paint only draws the background map. Key presses go
 * into a 16-slot boolean array, except in game state 13, where number keys spell a name of up to
 * three letters by multi-tap.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Manages the game's display canvas, handles loading logic, user input, 
 * and delegates graphical rendering to the GarfieldGame engine.
 */
public final class GarfieldCanvas extends FullCanvas implements Runnable {
	
	// Main game flow state
	private static int state = 2;
	
	// Dimensions of the display area
	public static int width;
	public static int height;
	
	// Animation progress step indicator
	public static int counter = 0;
	
	// Animation properties for the intro sequence
	private static int arrowLeftX;
	private static int arrowRightTextX;
	private static int arrowRightX;
	private short textX = 0;
	
	// Environment reference
	public static GarfieldMidlet core;
	
	// Engine and logic threads
	private GarfieldGame game;
	private static Thread loopThread;
	
	// Image assets for UI components
	private RuntimeMap background;
	private Image garfieldImg;
	private Image arrowImg;
	private Image beatImg;
	private Image loadBack1;
	private Image loadBack2;
	private Image loadBack3;
	private Image loadBack4;
	
	// 16-key input buffer
	public boolean[] keyStates;
	
	// Canvas configurational states
	private boolean canvasAsDisplay; // set once the intro is over and the game engine draws the screen
	public boolean traditionalKeys;
	public int keyCode;
	int iteration = 0;
	public static int exitFlag = 0;
	/**
	 * Constructor: Initializes the UI buffers and starts the loop thread.
	 */
	public GarfieldCanvas(GarfieldMidlet core_obj) {
		// Masking with 0xFFFFFFF8 rounds down to a multiple of 8, for example a 180-pixel-high
		// screen gives 176.
		height = this.getHeight() &  0xFFFFFFF8;
		width = this.getWidth() & 0xFFFFFFF8;
		core = core_obj;
		loopThread = new Thread(this);
		keyStates = new boolean[16];
		this.keyCode = 0;
		try {
			garfieldImg = Image.createImage("/ig.png");
			loadBack1 = Image.createImage("/load1.png");
			loadBack2 = Image.createImage("/load2.png");
			loadBack3 = Image.createImage("/load3.png");
			loadBack4 = Image.createImage("/load4.png");
		} catch (IOException _ex) {
		}
		// Started last, so the loading images are already assigned when run() first repaints.
		loopThread.start();
	}
	
	/**
	 * Handle hiding of canvas
	 */
	protected final void hideNotify() {
		// game stays null until run() has built it, so a hide during early loading only sets the
		// flag.
		core.hidden = true;
		if (game != null) {
			game.stopMusic();
		}
	}

	/**
	 * Main graphical layout rendering Graphics Buffer and state
	 */
	protected final synchronized void paint(Graphics g) {
		// run() also stops looping once exitFlag is nonzero.
		if (exitFlag == 1) {
			return;
		}
		try {
			DirectUtils.getDirectGraphics(g);
			// After the handoff, the frame is whatever the background map holds, drawn at the
			// origin over the full clip.
			if (canvasAsDisplay) {
				g.setClip(0, 0, width, height);
				background.draw(g, 0, 0);
				System.gc();
				return;
			} else {
				switch (state) {
				case 2: { // initial screen
					// iteration counts paint calls in state 2. Bands of 50 show one, two or three
					// loadBack2 marks, three times over, then loadBack3 up to 518. For example,
					// iteration 120 falls in 101–150 and draws marks at x 120, 126 and 132. Anchor
					// 20 is TOP|LEFT.
					this.iteration++;
					if (this.iteration > 0 && this.iteration <= 50) {
						g.setColor(0);
						g.fillRect(0, 0, width, height);
						g.setColor(28, 130, 28);
						g.fillRect(0, 58, width, 90);
						g.drawImage(loadBack1, 10, 57, 20);
						g.drawImage(loadBack2, 120, 97, 20);
						break;
					}
					if (this.iteration > 50 && iteration <= 100) {
						g.setColor(0);
						g.fillRect(0, 0, width, height);
						g.setColor(28, 130, 28);
						g.fillRect(0, 58, width, 90);
						g.drawImage(loadBack1, 10, 57, 20);
						g.drawImage(loadBack2, 120, 97, 20);
						g.drawImage(loadBack2, 126, 97, 20);
						break;
					}
					if (this.iteration > 100 && iteration <= 150) {
						g.setColor(0);
						g.fillRect(0, 0, width, height);
						g.setColor(28, 130, 28);
						g.fillRect(0, 58, width, 90);
						g.drawImage(loadBack1, 10, 57, 20);
						g.drawImage(loadBack2, 120, 97, 20);
						g.drawImage(loadBack2, 126, 97, 20);
						g.drawImage(loadBack2, 132, 97, 20);
						break;
					}
					if (this.iteration > 150 && iteration <= 200) {
						g.setColor(0);
						g.fillRect(0, 0, width, height);
						g.setColor(28, 130, 28);
						g.fillRect(0, 58, width, 90);
						g.drawImage(loadBack1, 10, 57, 20);
						g.drawImage(loadBack2, 120, 97, 20);
						break;
					}
					if (this.iteration > 200 && iteration <= 250) {
						g.setColor(0);
						g.fillRect(0, 0, width, height);
						g.setColor(28, 130, 28);
						g.fillRect(0, 58, width, 90);
						g.drawImage(loadBack1, 10, 57, 20);
						g.drawImage(loadBack2, 120, 97, 20);
						g.drawImage(loadBack2, 126, 97, 20);
						break;
					}
					if (this.iteration > 250 && iteration <= 300) {
						g.setColor(0);
						g.fillRect(0, 0, width, height);
						g.setColor(28, 130, 28);
						g.fillRect(0, 58, width, 90);
						g.drawImage(loadBack1, 10, 57, 20);
						g.drawImage(loadBack2, 120, 97, 20);
						g.drawImage(loadBack2, 126, 97, 20);
						g.drawImage(loadBack2, 132, 97, 20);
						break;
					}
					if (this.iteration > 300 && iteration <= 350) {
						g.setColor(0);
						g.fillRect(0, 0, width, height);
						g.setColor(28, 130, 28);
						g.fillRect(0, 58, width, 90);
						g.drawImage(loadBack1, 10, 57, 20);
						g.drawImage(loadBack2, 120, 97, 20);
						break;
					}
					if (this.iteration > 350 && iteration <= 400) {
						g.setColor(0);
						g.fillRect(0, 0, width, height);
						g.setColor(28, 130, 28);
						g.fillRect(0, 58, width, 90);
						g.drawImage(loadBack1, 10, 57, 20);
						g.drawImage(loadBack2, 120, 97, 20);
						g.drawImage(loadBack2, 126, 97, 20);
						break;
					}
					if (this.iteration > 400 && iteration <= 450) {
						g.setColor(0);
						g.fillRect(0, 0, width, height);
						g.setColor(28, 130, 28);
						g.fillRect(0, 58, width, 90);
						g.drawImage(loadBack1, 10, 57, 20);
						g.drawImage(loadBack2, 120, 97, 20);
						g.drawImage(loadBack2, 126, 97, 20);
						g.drawImage(loadBack2, 132, 97, 20);
						break;
					}
					if (this.iteration > 450 && iteration <= 518) {
						g.setColor(0);
						g.fillRect(0, 0, width, height);
						g.setColor(28, 130, 28);
						g.fillRect(0, 58, width, 90);
						g.drawImage(loadBack3, 15, 58, 20);
						break;
					}
					if (this.iteration > 50 && iteration <= 55) {
						g.setColor(0);
						g.fillRect(0, 0, width, height);
						g.setColor(28, 130, 28);
						g.fillRect(0, 58, width, 90);
						g.drawImage(loadBack4, 21, 58, 20);
					}
				}
					break;
				case 3: { // starting assets load
					// run() enters this state with counter 1. The first paint only raises counter
					// to 2; the second sees 2 > 1, loads the intro images and moves to state 4
					// with counter 0.
					if (counter++ > 1) {
						counter = 0;
						state = 4;
						arrowRightX = 0;
						try {
							arrowImg = Image.createImage("/arrows.png");
							beatImg = Image.createImage("/beatthis.png");
						} catch (Exception _ex) {
						}
					}
				}
					break;
				case 4: { // main screen animation
					g.setColor(0);
					g.fillRect(0, 0, width, height);
					// Anchor 3 is HCENTER|VCENTER, so the picture is centred on the rounded screen
					// size.
					g.drawImage(garfieldImg, width / 2, height / 2, 3);
					if (counter >= 0) {
						g.setClip(textX, 163, 55, 11);
						g.drawImage(beatImg, textX, 163, 20);
						g.setClip(0, 0, getWidth(), getHeight());
					}
					if (counter > 3) {
						g.setClip(arrowLeftX, 177, 34, 15);
						g.drawImage(arrowImg, arrowLeftX, 177, 20);
						g.setClip(0, 0, getWidth(), getHeight());
					}
					if (counter > 9) {
						// The 55×11 clip shows one window of beatImg. Drawing it 55 pixels left
						// puts the image's second 55-pixel section under the clip. The arrows do
						// the same with a 33-pixel shift.
						g.setClip(arrowRightTextX, 163, 55, 11);
						g.drawImage(beatImg, arrowRightTextX - 55, 163, 20);
						g.setClip(0, 0, getWidth(), getHeight());
					}
					if (counter > 14) {
						g.setClip(arrowRightX, 177, 34, 15);
						g.drawImage(arrowImg, arrowRightX - 33, 177, 20);
						g.setClip(0, 0, getWidth(), getHeight());
					}
					// animation movement properties for the text and arrows
					switch (counter) {
					case 0:
						textX = 0;
						break;
					case 1:
						textX = 16;
						break;
					case 2:
						textX = 32;
						break;
					case 3:
						arrowLeftX = 0;
						break;
					case 4:
						arrowLeftX = 23;
						break;
					case 5:
						arrowLeftX = 63;
						break;
					case 6:
						arrowLeftX = 103;
						break;
					case 7:
						arrowLeftX = 123;
						break;
					case 8:
						arrowRightTextX = 148;
						break;
					case 9:
						arrowRightTextX = 128;
						break;
					case 10:
						arrowRightTextX = 108;
						break;
					case 11:
						arrowRightTextX = 98;
						break;
					case 12:
						arrowRightTextX = 88;
						break;
					case 13:
						arrowRightTextX = 98;
						break;
					case 14:
						arrowRightX = 0;
						break;
					case 15:
						arrowRightX = 19;
						break;
					case 16:
						arrowRightX = 49;
						break;
					case 17:
						arrowRightX = 99;
						break;
					case 18:
					case 20:
						arrowRightX = 119;
						break;
					case 19:
						arrowRightX = 122;
					}
					try {
						// Post-increment: frames run for counter 0 to 51, and the frame that sees
						// 51 performs the handoff. That is 52 ticks, at least 35 ms each.
						if (counter++ > 50) {
							arrowImg = null;
							beatImg = null;
							garfieldImg = null;
							loadBack1 = null;
							loadBack2 = null;
							loadBack3 = null;
							loadBack4 = null;
							System.gc();
							// game is always built in state 2 before states 3 and 4 are reached,
							// so these writes have a target.
							game.livesLeft = 0;
							game.maxHealth = 99;
							GarfieldGame.gameResult = 0;
							canvasAsDisplay = true;
						}
					} catch (Exception _ex) {
					}
				}
					break;
				}
			}
			System.gc();
		} catch (Exception _ex) {
		}
	}
	
	/**
	 * Set values of key state array
	 */
	private void setKeyState(int keyCode, boolean pressed) {
		// Slots 13–15 hold 0 and the two softkeys. getGameAction returns at most 12 (GAME_D) for
		// the standard actions, so these slots never clash. A key code that is not valid makes
		// getGameAction throw, and the catch below drops it.
		if (keyCode == -6) { // left softkey
			keyStates[14] = pressed;
			return;
		}
		if (keyCode == -7) { // right softkey
			keyStates[15] = pressed;
			return;
		}
		if (keyCode == KEY_NUM0) { // 0
			keyStates[13] = pressed; 
			return;
		}
		try {
			int gameAction;
			if ((gameAction = getGameAction(keyCode)) < 15) {
				keyStates[gameAction] = pressed;
			}
		} catch (Exception _ex) {
		}
	}

	/**
	 * Physical and virtual key press event listener callback
	 *  
	 * @param keyCode code of the pressed key
	 */
	protected final void keyPressed(int keyCode) {
		// Key code -10 is always ignored. Presses made before the handoff are dropped, while
		// keyReleased still clears slots at any time.
		if (keyCode == -10) return;
		if (canvasAsDisplay) {
			if (GarfieldGame.gameState == 13) {
				switch (keyCode) {
				case -6: {// lsk
					// Left softkey confirms: a pending letter is added if the name has room, the
					// name is stored, high scores are reloaded and the game moves to state 16.
					if (game.pendingChar != ' ' && game.label.length() < 3) {
						game.label = new StringBuffer().append(game.label)
								.append(game.pendingChar).toString();
					}
					game.setHighScoreName(game.label);
					GarfieldGame.loadHighScores();
					GarfieldGame.gameState = 16;
					GarfieldGame.setSoftKeyLabels(4);
					game.pendingChar = ' ';
				}
				break;
				case -7: {// rsk
					// Right softkey: with nothing pending and a name longer than one letter, it
					// deletes the last letter. With a letter pending, it cancels that letter.
					// Otherwise it clears the whole name.
					if (game.label.length() > 1 && game.pendingChar == ' ') {
						if (game.label.length() <= 3) {
							game.label = new String(game.label.substring(0,
									game.label.length() - 1));
						}
						game.phase = 0;
					} else if (game.pendingChar != ' ') {
						game.pendingChar = ' ';
						game.phase = 0;
					} else {
						game.label = "";
						game.pendingChar = ' ';
					}
				}
				break;
				default:
					// Multi-tap: the alphabet index is 3*(key-KEY_NUM2)+phase, and phase rises on
					// each repeat of the same key. For example, key 3 pressed twice gives index 3,
					// then 4. Keys 7 and 9 cycle four phases (0–3) and the others three. Keys 8
					// and 9 add 1 to skip past 7's extra slot, so key 9 gives indices 22–25.
					if (keyCode >= KEY_NUM2 && keyCode <= KEY_NUM9
							&& game.label.length() < 3) {
						// bestTime holds the previous digit key here; a different key, or 999
						// after a letter is taken, restarts at phase 0.
						if (game.bestTime != keyCode) {
							game.bestTime = keyCode;
							game.phase = 0;
						}
						if (keyCode != KEY_NUM7 && keyCode != KEY_NUM9) {
							if (game.phase > 2) {
								game.phase = 0;
							}
							if (keyCode == KEY_NUM8) {
								game.pendingChar = game.alphabet
										.charAt(3 * (keyCode - KEY_NUM2) + game.phase + 1);
							} else {
								game.pendingChar = game.alphabet
										.charAt(3 * (keyCode - KEY_NUM2) + game.phase);
							}
						}
						if (keyCode == KEY_NUM7 || keyCode == KEY_NUM9) {
							if (game.phase > 3) {
								game.phase = 0;
							}
							if (keyCode == KEY_NUM9) {
								game.pendingChar = game.alphabet
										.charAt(3 * (keyCode - KEY_NUM2) + game.phase + 1);
							} else {
								game.pendingChar = game.alphabet
										.charAt(3 * (keyCode - KEY_NUM2) + game.phase);
							}
						}
						game.phase++;
						// Time of the latest tap.
						game.startTime = System.currentTimeMillis();
					}
				}
			} else {
				// Codes strictly between KEY_NUM0 and KEY_NUM9 are keys 1–8. They are dropped
				// unless traditionalKeys is on, and dropped in game state 18 even when it is on.
				// Keys 0 and 9 always pass through.
				if (!this.traditionalKeys && keyCode > KEY_NUM0 && keyCode < KEY_NUM9) {
					return;
				}
				if (this.traditionalKeys && GarfieldGame.gameState == 18
						&& keyCode > KEY_NUM0 && keyCode < KEY_NUM9) {
					return;
				}
				setKeyState(keyCode, true);
			}
		}
	}
	
	/**
	 * Clears the key state when buttons are released
	 */
	protected final void keyReleased(int keyCode) {
		setKeyState(keyCode, false);
	}
	
	/**
	 * Main thread tick loop handles progress logic
	 */
	public final void run() {
		try {
			while (exitFlag == 0) {
				// Pacing: the loop yields until 35 ms have passed since the tick began, so there
				// are at most about 28 ticks per second. A slower tick is not made up.
				long startTimer = System.currentTimeMillis();
				if (this.canvasAsDisplay)
					game.runGame();
				else if (state == 2) {
					// The whole load runs inside one tick, and repaint plus serviceRepaints
					// between the blocking steps keeps the loading screen updating.
					counter++;
					repaint();
					serviceRepaints();
					this.background = new RuntimeMap();
					counter++;
					repaint();
					serviceRepaints();
					game = new GarfieldGame(this, background);
					counter++;
					repaint();
					serviceRepaints();
					game.loadAssets();
					game.startGame();
					counter = 488;
					repaint();
					serviceRepaints();
					// State 3 starts with counter 1, which paint relies on to load the intro
					// images on its second call.
					state = 3;
					counter = 1;
				}
				repaint();
				serviceRepaints();
				while ((System.currentTimeMillis() - startTimer) < 35L) {
					Thread.yield();
				}
			}
		} catch (Exception _ex) {
		}
		// Any exception escaping the loop ends the thread.
		return;
	}
}
