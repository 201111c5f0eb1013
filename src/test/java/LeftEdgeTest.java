/*
 * Holds left from level 1's start. The x read after 1.5 s must stay unchanged 0.5 s later and lie
 * between 1 and 15, with health slot 4 still 3 and play on screen 17.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LeftEdgeTest {
	@Test
	public void walkingIntoTheLeftEdgeStopsThePlayer() throws Exception {
		GameCanvas canvas = Phone.newGame();
		int[] player = Phone.player();
		canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
		Thread.sleep(1500);
		int x = player[0];
		Thread.sleep(500);
		canvas.keyReleased(canvas.getKeyCode(Canvas.LEFT));
		assertEquals(x, player[0]);
		assertTrue("x " + x, x > 0 && x < 16);
		assertEquals(3, player[4]);
		assertEquals(17, GameLogic.screenId);
	}
}
