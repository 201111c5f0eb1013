/*
 * Walks level 1 to x 100 and opens pause screen 1 with the right soft key. Select resumes at the
 * same level and x. Item 1 turns sound on and saves it to "GAR", and item 2 asks on screen 5
 * whether to leave. Leaving runs the score count into name entry, screen 13. Once the name is
 * confirmed, a new game starts again at x 24 with score slot 8 at 0.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PauseTest {
	@Test
	public void backPausesResumeKeepsThePlaceSoundTogglesLeaveCountsTheScore() throws Exception {
		Phone.newGame();
		Phone.walkRightTo(100);
		// The player must be standing at y 77 with slot 2 at 0, so x no longer moves before it is
		// read.
		Phone.waitFor(() -> Phone.player()[2] == 0 && Phone.player()[1] == 77);
		int x = Phone.player()[0];
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> GameLogic.screenId == 1);
		Phone.select();
		Phone.waitFor(() -> GameLogic.screenId == 17 && GameCanvas.running);
		assertEquals(1, GameLogic.level);
		assertEquals(x, Phone.player()[0]);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> GameLogic.screenId == 1);
		Phone.menuTo(1);
		Phone.select();
		Phone.waitFor(() -> GameLogic.soundEnabled == 1);
		assertEquals("0~1!10@", new String(RecordStore.openRecordStore("GAR", false).getRecord(1)));
		Phone.menuTo(2);
		Phone.select();
		Phone.waitFor(() -> GameLogic.screenId == 5);
		// back at the question returns to the pause menu
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> GameLogic.screenId == 1);
		Phone.menuTo(2);
		Phone.select();
		Phone.waitFor(() -> GameLogic.screenId == 5);
		Phone.press(Phone.SOFT_LEFT);
		while (GameLogic.screenId == 5) {
			Phone.action(Canvas.FIRE);
		}
		assertEquals(13, GameLogic.screenId);
		// confirm the name; a new game then starts level 1 afresh
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor(() -> GameLogic.screenId == 16);
		Phone.select();
		Phone.waitFor(() -> GameLogic.screenId == 0);
		Phone.select();
		Phone.waitFor(() -> GameLogic.screenId == 17 && (Integer) Phone.field("tick") > 0);
		assertEquals(24, Phone.player()[0]);
		assertEquals(0, Phone.player()[8]);
	}
}
