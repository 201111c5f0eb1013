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

	/** Moves the main menu to an item with the right key, one settled slide at a time. */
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

	static void select() throws Exception {
		action(Canvas.FIRE);
	}
}
