import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelsTest {
	/** Plays the current level to its end, then passes the score count (18) and the intro. */
	static void finishLevel() throws Exception {
		Phone.walkRightTo(600);
		Phone.waitFor(() -> GameLogic.screenId != 17 || !GameCanvas.running);
	}

	@Test
	public void levelsOneFiveSevenThenEndTextScoreAndNameEntry() throws Exception {
		Phone.newGame();
		finishLevel();
		assertEquals(18, GameLogic.screenId);
		while (GameLogic.screenId == 18) {
			Phone.action(Canvas.FIRE);
		}
		Phone.waitFor(() -> GameLogic.level == 5 && GameCanvas.running && Phone.player()[0] < 100);
		finishLevel();
		while (GameLogic.screenId == 18) {
			Phone.action(Canvas.FIRE);
		}
		Phone.waitFor(() -> GameLogic.level == 7 && GameCanvas.running && Phone.player()[0] < 100);
		finishLevel();
		// after level 7: the end text, then the score, then name entry for a high score
		assertEquals(8, GameLogic.level);
		while (GameLogic.screenId == 17) {
			Phone.action(Canvas.FIRE);
		}
		assertEquals(13, GameLogic.screenId);
		assertTrue(Phone.player()[8] > 0);
	}
}
