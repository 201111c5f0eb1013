/*
 * Checks that the main menu wraps both ways, left from item 0 to 5 and right back to 0. The wait
 * for scrollMode 99 marks a settled slide, and 1 marks one still moving.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MainMenuTest {
	@Test
	public void leftAndRightWrapWithASlideAndSelectOpensTheItem() throws Exception {
		GameCanvas canvas = Phone.toMainMenu(Phone.SOFT_RIGHT);
		int right = canvas.getKeyCode(Canvas.RIGHT);
		Phone.action(Canvas.LEFT);
		assertEquals(5, GameLogic.menuSelection);
		Phone.waitFor(() -> canvas.game.scrollMode == 99);
		// Calls keyPressed directly rather than Phone.press, which would wait for the slide, so
		// scrollMode 1 can be seen mid-slide.
		canvas.keyPressed(right);
		Phone.waitFor(() -> canvas.game.scrollMode == 1);
		assertEquals(0, GameLogic.menuSelection);
		// a key pressed while the caption still slides is dropped
		canvas.keyReleased(right);
		canvas.keyPressed(right);
		Phone.waitFor(() -> canvas.game.scrollMode == 99);
		canvas.keyReleased(right);
		assertEquals(0, GameLogic.menuSelection);
		Phone.menuTo(2);
		Phone.select();
		Phone.waitFor(() -> GameLogic.screenId == 11);
	}
}
