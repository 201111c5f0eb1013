/*
 * Answers the sound prompt with the left soft key. Sound must be on in memory and in "GAR", and
 * the title music must reach STARTED. Selecting to the main menu must then set the player to null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SoundPromptTest {
	@Test
	public void leftSoftKeyTurnsSoundOnThenTitleMusicThenMenu() throws Exception {
		GameCanvas canvas = Phone.start();
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor(() -> GameLogic.screenId == 12);
		assertEquals(1, GameLogic.soundEnabled);
		assertEquals("0~1!10@", new String(RecordStore.openRecordStore("GAR", false).getRecord(1)));
		Phone.waitFor(() -> canvas.game.music != null && canvas.game.music.getState() == Player.STARTED);
		Phone.select();
		Phone.waitFor(() -> GameLogic.screenId == 0);
		assertNull(canvas.game.music);
	}
}
