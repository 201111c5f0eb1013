import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TextPagesTest {
	static int scroll() throws Exception {
		return (Integer) Phone.field("menuScroll");
	}

	@Test
	public void helpScrollsWithinItsLinesAndAboutOpensBackReturns() throws Exception {
		Phone.toMainMenu(Phone.SOFT_RIGHT);
		Phone.menuTo(1);
		Phone.select();
		Phone.waitFor(() -> GameLogic.screenId == 7);
		// up at the top stays at the first line
		Phone.action(Canvas.UP);
		assertEquals(0, scroll());
		Phone.action(Canvas.DOWN);
		Phone.waitFor(() -> scroll() == 1);
		for (int i = 0; i < 6; i++) {
			Phone.action(Canvas.DOWN);
		}
		// 12 help lines in a 9-line window: down stops at line 3
		assertEquals(3, scroll());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> GameLogic.screenId == 0);
		Phone.menuTo(4);
		Phone.select();
		Phone.waitFor(() -> GameLogic.screenId == 8);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> GameLogic.screenId == 0);
	}
}
