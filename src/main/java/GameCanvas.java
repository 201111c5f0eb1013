/*
 * Runs the game screen. The constructor builds the shared GameLogic and SpriteMap, loads
 * resources, initialises the game and then starts a thread. That thread's loop shows a timed
 * splash once, then calls the game's run step and repaints on each pass. Painting draws either the
 * intro logo or the renderer's command list into a back buffer. Key events fill a 16-slot boolean
 * array, except on screen 13, where digit keys spell a name of up to three letters. Static flags
 * such as exiting, running and loadProgress are shared between the loop thread and paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	public static int viewWidth;
	public static int viewHeight;
	/**
	 * Set to 1 by the MIDlet's quit; paint then draws nothing, and run's outer loop stops once the
	 * inner loop ends.
	 */
	public static int exiting = 0;
	/**
	 * 2 means the splash has not run yet; run sets 3 after it.
	 */
	private static int loadPhase = 2;
	private short idleTicks = 0;
	/**
	 * Counts splash frames in run and then paints in drawIntro; once it passes 50 the intro hands
	 * over to the game.
	 */
	public static int loadProgress = -3;
	public static boolean running = true;
	private SpriteMap renderer;
	public static Image igImage;
	public static Image clockImage;
	private static Thread thread;
	public GameLogic game;
	public static GarfieldMidlet midlet;
	Image buffer;
	Graphics g;
	/**
	 * Indexed by MIDP game action, with 11 for star, 12 for pound, 13 for key 0, and 14 and 15 for
	 * the soft keys.
	 */
	public boolean[] keys;
	/**
	 * False while the intro shows; drawIntro sets it, and it decides what run and paint do.
	 */
	public boolean inGame;
	public boolean digitsEnabled;
	public int spriteLoadCount;
	public static boolean paused;

	public GameCanvas(GarfieldMidlet owner) {
		this.setFullScreenMode(true);
		viewHeight = this.getHeight() & -8;
		viewWidth = this.getWidth() & -8;
		midlet = owner;
		// The screen-derived sizes above are replaced, so the view is always 130 by 117, inside
		// the 130 by 130 buffer.
		viewWidth = 130;
		viewHeight = 117;
		thread = new Thread(this);
		running = true;
		this.keys = new boolean[16];
		this.spriteLoadCount = 0;

		try {
			this.buffer = Image.createImage(130, 130);
			clockImage = Image.createImage("/clock.png");
		} catch (Exception e) {
		}

		this.renderer = new SpriteMap();
		// Resources load before init, and both finish before the thread starts, so run never sees
		// a half-built game.
		this.game = new GameLogic(this, this.renderer);
		this.game.loadResources();
		this.game.init();
		thread.start();
	}

	/**
	 * Clearing running ends run's inner loop; the outer loop keeps checking exiting.
	 */
	protected void hideNotify() {
		midlet.paused = true;
		if (thread != null) {
			thread = null;
			running = false;
		}

	}

	public void showNotify() {
		if (thread == null) {
			thread = new Thread();
			thread.start();
			running = true;
		}

		// The game is paused on every show, whether or not a thread was started.
		this.game.pause();
	}

	/**
	 * The frame is built in the back buffer and copied in one call.
	 */
	protected synchronized void paint(Graphics graphics) {
		if (exiting != 1) {
			System.gc();
			this.g = graphics;
			Graphics bufferGraphics = this.buffer.getGraphics();

			try {
				if (this.inGame) {
					bufferGraphics.setClip(0, 0, viewWidth, viewHeight);
					this.renderer.renderCommands(bufferGraphics, 0, 0);
				} else {
					this.drawIntro(bufferGraphics);
				}

				// If drawing throws, the buffer is not copied and the exception is dropped.
				this.g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			} catch (Exception e) {
			}

			System.gc();
		}
	}

	/**
	 * Soft keys and key 0 map straight to slots 14, 15 and 13. Other keys go through
	 * getGameAction, with star and pound forced to 11 and 12. A code with no game action lands in
	 * slot 0.
	 */
	private void setKey(int keyCode, boolean pressed) {
		if (keyCode == -21) {
			this.keys[14] = pressed;
		} else if (keyCode == -22) {
			this.keys[15] = pressed;
		} else if (keyCode == KEY_NUM0) {
			this.keys[13] = pressed;
		} else {
			try {
				int action = this.getGameAction(keyCode);
				if (keyCode == KEY_POUND) {
					action = 12;
				}

				if (keyCode == KEY_STAR) {
					action = 11;
				}

				if (action < 15) {
					this.keys[action] = pressed;
				}
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Acts only in game. On screen 13 every key goes to name entry; on screen 18 digit keys 1 to 8
	 * are dropped even when enabled.
	 */
	protected void keyPressed(int keyCode) {
		if (this.inGame) {
			if (GameLogic.screenId == 13) {
				this.handleKey(keyCode);
			} else if (!this.digitsEnabled && keyCode > KEY_NUM0 && keyCode < KEY_NUM9) {
				// digit keys 1-8 are ignored unless enabled
			} else if (this.digitsEnabled && GameLogic.screenId == 18 && keyCode > KEY_NUM0 && keyCode < KEY_NUM9) {
			} else {
				this.setKey(keyCode, true);
			}
		}

	}

	// Name entry: soft keys confirm or delete, digit keys 2-9 cycle through letters
	public void handleKey(int keyCode) {
		// Confirm: a pending letter joins the name if there is room, then the name is saved, the
		// table reloaded and screen 16 shown.
		if (keyCode == -21) {
			if (this.game.pendingChar != ' ' && this.game.typedName.length() < 3) {
				this.game.typedName = this.game.typedName + this.game.pendingChar;
			}

			this.game.submitHighScore(this.game.typedName);
			this.game.loadHighScores();
			GameLogic.screenId = 16;
			this.game.setSoftKeys(4);
			this.game.pendingChar = ' ';
		} else if (keyCode == -22) {
			if (this.game.typedName.length() > 1 && this.game.pendingChar == ' ') {
				if (this.game.typedName.length() <= 3) {
					this.game.typedName = this.game.typedName.substring(0, this.game.typedName.length() - 1);
				}

				this.game.charIndex = 0;
			} else if (this.game.pendingChar != ' ') {
				this.game.pendingChar = ' ';
				this.game.charIndex = 0;
			} else {
				this.game.typedName = "";
				this.game.pendingChar = ' ';
			}
		} else if (keyCode >= KEY_NUM2 && keyCode <= KEY_NUM9) {
			// Once three letters are taken, digit keys do nothing.
			if (this.game.typedName.length() >= 3) {
			} else {
				// A different key, or any key after a letter is taken (lastKey 999), starts at its
				// first letter; repeating a key moves to its next one.
				if (this.game.lastKey != keyCode) {
					this.game.lastKey = keyCode;
					this.game.charIndex = 0;
				}

				// keys 7 and 9 carry four letters, the others three
				if (keyCode != KEY_NUM7 && keyCode != KEY_NUM9) {
					if (this.game.charIndex > 2) {
						this.game.charIndex = 0;
					}

					if (keyCode == KEY_NUM8) {
						// Key 8 starts one place later because key 7 holds four letters, so it
						// uses positions 19 to 21.
						this.game.pendingChar = this.game.keyChars.charAt(3 * (keyCode - KEY_NUM2) + this.game.charIndex + 1);
					} else {
						this.game.pendingChar = this.game.keyChars.charAt(3 * (keyCode - KEY_NUM2) + this.game.charIndex);
					}
				}

				if (keyCode == KEY_NUM7 || keyCode == KEY_NUM9) {
					if (this.game.charIndex > 3) {
						this.game.charIndex = 0;
					}

					if (keyCode == KEY_NUM9) {
						// Key 9 also starts after key 7's extra letter and covers positions 22 to
						// 25, while key 7 covers 15 to 18.
						this.game.pendingChar = this.game.keyChars.charAt(3 * (keyCode - KEY_NUM2) + this.game.charIndex + 1);
					} else {
						this.game.pendingChar = this.game.keyChars.charAt(3 * (keyCode - KEY_NUM2) + this.game.charIndex);
					}
				}

				// charIndex now points past the letter shown, so the next press of the same key
				// shows the following letter, wrapping after the last.
				++this.game.charIndex;
				this.game.lastKeyTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Releases always clear the slot, even outside the game and on screen 13.
	 */
	protected void keyReleased(int keyCode) {
		this.setKey(keyCode, false);
	}

	/**
	 * Each pass does one game step (or, the first time, the splash), then repaints and waits in
	 * serviceRepaints until the paint is done. Any exception ends the thread.
	 */
	public void run() {
		try {
			while(exiting == 0) {
				while(running) {
					if (this.inGame) {
						this.game.run();
					} else if (loadPhase == 2) {
						loadProgress = 0;

						// The splash runs 52 frames 50 ms apart, about 2.6 seconds, and only once.
						for(int step = 0; step < 52; ++step) {
							++loadProgress;
							Thread.sleep(50L);
							this.repaint();
							this.serviceRepaints();
						}

						loadPhase = 3;
						loadProgress = 1;
					}

					this.repaint();
					this.serviceRepaints();
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Reloads the logo on every paint and draws it at 10, 34 over a black view.
	 */
	private void drawIntro(Graphics graphics) {
		try {
			igImage = Image.createImage("/ig.png");
		} catch (Exception e) {
		}

		graphics.setColor(0);
		graphics.fillRect(0, 0, viewWidth, viewHeight);
		graphics.setClip(0, 0, viewWidth, viewHeight);
		graphics.drawImage(igImage, 10, 34, Graphics.TOP | Graphics.LEFT);

		try {
			// loadProgress restarts at 1 after the splash loop, so the game takes over roughly 50
			// paints later.
			if (loadProgress++ > 50) {
				clockImage = null;

				this.game.scrollOffset = 0;
				this.game.scrollMode = 99;
				GameLogic.blinkTick = 0;
				this.inGame = true;
			}
		} catch (Exception e) {
		}

	}
}
