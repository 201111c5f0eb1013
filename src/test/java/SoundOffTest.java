/*
 * Answers the sound prompt with the right soft key. Sound must be off both in memory and in the
 * "GAR" record, and 200 ms later the title must have no music player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SoundOffTest {
	@Test
	public void backAtThePromptTurnsSoundOffAndTheTitleStaysSilent() throws Exception {
		GameCanvas canvas = Phone.start();
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> GameLogic.screenId == 12);
		assertEquals(0, GameLogic.soundEnabled);
		assertEquals("0~0!10@", new String(RecordStore.openRecordStore("GAR", false).getRecord(1)));
		Thread.sleep(200);
		assertNull(canvas.game.music);
	}
}
