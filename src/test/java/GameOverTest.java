import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameOverTest {
	@Test
	public void backAtGameOverCountsTheScoreThenAsksForTheName() throws Exception {
		Phone.newGame();
		Phone.walkRightTo(185);
		Phone.dieHere();
		Phone.press(Phone.SOFT_RIGHT);
		while (GameLogic.screenId == 6) {
			Phone.action(Canvas.FIRE);
		}
		// the pickups on the way made a score, which is a high one in an empty table
		assertEquals(13, GameLogic.screenId);
		assertEquals(GameLogic.highScoreNames[0], "XXX");
	}
}
