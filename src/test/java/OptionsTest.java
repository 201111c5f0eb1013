/*
 * Seeds one high score, opens options (item 3, screen 4) and toggles sound off, checking the exact
 * text of the "GAR" record. Item 1 then asks on screen 10. The right soft key keeps the table,
 * while the left soft key resets all four names to "XXX", writes a zero score to "scores" and
 * shows screen 11.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest {
	@Test
	public void soundToggleIsSavedAndClearingAsksFirst() throws Exception {
		GameCanvas canvas = Phone.toMainMenu(Phone.SOFT_LEFT);
		// Seeded directly in memory so the clear has an entry to remove and the kept case can be
		// told apart.
		GameLogic.highScoreNames[0] = "ANN";
		GameLogic.highScores[0] = 300;
		Phone.menuTo(3);
		Phone.select();
		Phone.waitFor(() -> GameLogic.screenId == 4);
		Phone.waitFor(() -> canvas.game.scrollMode == 99);
		Phone.select();
		Phone.waitFor(() -> GameLogic.soundEnabled == 0);
		assertEquals("0~0!10@", new String(RecordStore.openRecordStore("GAR", false).getRecord(1)));
		Phone.menuTo(1);
		Phone.select();
		Phone.waitFor(() -> GameLogic.screenId == 10);
		// back at the question keeps the table
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> GameLogic.screenId == 4);
		assertEquals("ANN", GameLogic.highScoreNames[0]);
		Phone.menuTo(1);
		Phone.select();
		Phone.waitFor(() -> GameLogic.screenId == 10);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor(() -> GameLogic.screenId == 11);
		assertArrayEquals(new String[] {"XXX", "XXX", "XXX", "XXX"}, GameLogic.highScoreNames);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("scores", false).getRecord(1)));
		assertEquals("XXX", in.readUTF());
		assertEquals(0, in.readShort());
	}
}
