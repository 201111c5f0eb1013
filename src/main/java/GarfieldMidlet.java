/*
 * Creates the game canvas in a field initialiser, which runs before the constructor shows it.
 * pauseApp is routed to the game's pause, and quit shuts the app down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GarfieldMidlet extends MIDlet {
	private GameCanvas gameCanvas = new GameCanvas(this);
	public boolean paused;
	public Display display;

	public GarfieldMidlet() {
		display = Display.getDisplay(this);
		display.setCurrent(gameCanvas);
	}

	protected void startApp() throws MIDletStateChangeException {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void quit() {
		try {
			// A value of 1 makes the canvas skip every later paint.
			GameCanvas.exiting = 1;
			this.gameCanvas = null;
			this.destroyApp(false);
			this.notifyDestroyed();
		} catch (Exception e) {
		}
	}

	protected void pauseApp() {
		this.gameCanvas.game.pause();
	}
}
