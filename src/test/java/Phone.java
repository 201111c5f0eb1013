import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts GarfieldMidlet in MicroEmulator's Headless host, as a phone starts it, and drives its
 * GameCanvas through the key methods the phone calls.
 */
public class Phone {
	static final int SOFT_LEFT = -21;
	static final int SOFT_RIGHT = -22;
	static GameCanvas canvas;

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Starts the MIDlet once per JVM and waits for GameLogic's menu loop to run. */
	static GameCanvas start() throws Exception {
		if (canvas != null) {
			return canvas;
		}
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GarfieldMidlet"});
		waitFor(() -> GameCanvas.midlet != null && GameCanvas.midlet.display.getCurrent() instanceof GameCanvas);
		canvas = (GameCanvas) GameCanvas.midlet.display.getCurrent();
		waitFor(() -> canvas.inGame && GameLogic.blinkTick > 0);
		return canvas;
	}

	/** Starts the game, answers the sound prompt with the given soft key and leaves the title. */
	static GameCanvas toMainMenu(int soundKey) throws Exception {
		start();
		press(soundKey);
		waitFor(() -> GameLogic.screenId == 12);
		select();
		waitFor(() -> GameLogic.screenId == 0);
		return canvas;
	}

	/** Moves the current menu to an item with the right key, one settled slide at a time. */
	static void menuTo(int item) throws Exception {
		while (GameLogic.menuSelection != item) {
			waitFor(() -> canvas.game.scrollMode == 99);
			action(Canvas.RIGHT);
		}
		waitFor(() -> canvas.game.scrollMode == 99);
	}

	static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; screen " + GameLogic.screenId);
			}
			Thread.sleep(10);
		}
	}

	/** Presses a key and holds it until the game has taken it (cleared the key slots). */
	static void press(int keyCode) throws Exception {
		canvas.keyPressed(keyCode);
		long end = System.currentTimeMillis() + 1500;
		while (anyKey() && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		canvas.keyReleased(keyCode);
		Thread.sleep(40);
	}

	static boolean anyKey() {
		for (int i = 0; i < canvas.keys.length; i++) {
			if (canvas.keys[i]) {
				return true;
			}
		}
		return false;
	}

	static void action(int gameAction) throws Exception {
		press(canvas.getKeyCode(gameAction));
	}

	/** The player's record in GameLogic: 0-1 position, 4 health, 15-19 tallies. */
	static int[] player() throws Exception {
		return (int[]) field("playerState");
	}

	/** Starts a new game from the main menu and waits for level 1 to play. */
	static GameCanvas newGame() throws Exception {
		return newGame(SOFT_RIGHT);
	}

	static GameCanvas newGame(int soundKey) throws Exception {
		toMainMenu(soundKey);
		select();
		waitFor(() -> GameLogic.screenId == 17 && GameLogic.level == 1 && GameCanvas.running && player() != null);
		return canvas;
	}

	/**
	 * Holds right as a player does, jumping where the way is blocked, until the player passes x
	 * or play leaves the level.
	 */
	static void walkRightTo(int x) throws Exception {
		int right = canvas.getKeyCode(Canvas.RIGHT);
		int lastX = -1;
		int still = 0;
		long end = System.currentTimeMillis() + 60000;
		while (player()[0] < x && GameLogic.screenId == 17 && GameCanvas.running) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("stuck at " + player()[0]);
			}
			canvas.keyPressed(right);
			Thread.sleep(50);
			still = player()[0] == lastX ? still + 1 : 0;
			lastX = player()[0];
			if (still > 3 && hintShown()) {
				canvas.keyReleased(right);
				press(canvas.getKeyCode(Canvas.FIRE));
			} else if (still > 3) {
				// blocked: jump, still holding right
				tap(canvas.getKeyCode(Canvas.UP));
				still = 0;
			}
		}
		canvas.keyReleased(right);
	}

	/** A short press for play, where the game does not clear the key slots. */
	static void tap(int keyCode) throws Exception {
		canvas.keyPressed(keyCode);
		Thread.sleep(120);
		canvas.keyReleased(keyCode);
	}

	/** The hint panel that blocks play until select. */
	static boolean hintShown() throws Exception {
		return (Boolean) field("showInfoPanel");
	}

	/** Stands still until the enemies have taken every life and game over (6) shows. */
	static void dieHere() throws Exception {
		waitFor(() -> GameLogic.screenId == 6);
	}

	/** A field of GameLogic that the tests read and the game keeps to itself. */
	static Object field(String name) throws Exception {
		java.lang.reflect.Field f = GameLogic.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(canvas.game);
	}

	/** Plays level 1 past its first pickups, then leaves it from the pause menu to name entry. */
	static GameCanvas toNameEntry() throws Exception {
		newGame();
		walkRightTo(100);
		press(SOFT_RIGHT);
		waitFor(() -> GameLogic.screenId == 1);
		menuTo(2);
		select();
		waitFor(() -> GameLogic.screenId == 5);
		press(SOFT_LEFT);
		while (GameLogic.screenId == 5) {
			action(Canvas.FIRE);
		}
		waitFor(() -> GameLogic.screenId == 13);
		return canvas;
	}

	static void select() throws Exception {
		action(Canvas.FIRE);
	}
}
