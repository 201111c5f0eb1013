/*
 * Interrupts level 1 twice while music plays, once through the canvas's hideNotify and once
 * through the MIDlet's pauseApp. Each time play must drop to pause screen 1 with the music player
 * set to null. Selecting then resumes screen 17 at the same x.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class InterruptTest {
	@Test
	public void hidingOrPausingThePhoneStopsPlayAndMusicUntilResumed() throws Exception {
		GameCanvas canvas = Phone.newGame(Phone.SOFT_LEFT);
		Phone.waitFor(() -> canvas.game.music != null && canvas.game.music.getState() == Player.STARTED);
		Phone.waitFor(() -> Phone.player()[1] == 77);
		int x = Phone.player()[0];
		canvas.hideNotify();
		Phone.waitFor(() -> GameLogic.screenId == 1);
		assertNull(canvas.game.music);
		assertFalse(GameCanvas.running);
		canvas.showNotify();
		assertTrue(GameCanvas.running);
		// Showing the canvas restarts the loop, and after 300 ms play must still sit on pause
		// rather than resume by itself.
		Thread.sleep(300);
		assertEquals(1, GameLogic.screenId);
		Phone.select();
		Phone.waitFor(() -> GameLogic.screenId == 17 && GameCanvas.running && canvas.game.music != null);
		assertEquals(x, Phone.player()[0]);
		GameCanvas.midlet.pauseApp();
		Phone.waitFor(() -> GameLogic.screenId == 1);
		assertNull(canvas.game.music);
		Phone.select();
		Phone.waitFor(() -> GameLogic.screenId == 17 && GameCanvas.running);
		assertEquals(x, Phone.player()[0]);
	}
}
