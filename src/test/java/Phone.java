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

	static GameCanvas start() throws Exception {
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GarfieldMidlet"});
		waitFor(() -> GameCanvas.midlet != null && GameCanvas.midlet.display.getCurrent() instanceof GameCanvas);
		canvas = (GameCanvas) GameCanvas.midlet.display.getCurrent();
		waitFor(() -> canvas.inGame);
		return canvas;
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

	static void press(int keyCode) throws Exception {
		canvas.keyPressed(keyCode);
		Thread.sleep(80);
		canvas.keyReleased(keyCode);
		Thread.sleep(40);
	}

	static void action(int gameAction) throws Exception {
		press(canvas.getKeyCode(gameAction));
	}

	static void select() throws Exception {
		action(Canvas.FIRE);
	}
}
