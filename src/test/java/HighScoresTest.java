/*
 * Writes four name/score pairs into the "scores" store as one record, using writeUTF and
 * writeShort. It then opens main-menu item 2 and checks that screen 11 holds exactly those names
 * and scores in GameLogic's arrays. The right soft key then returns to menu 0.
 */
import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class HighScoresTest {
	@Test
	public void tableShowsTheScoresStore() throws Exception {
		Phone.toMainMenu(Phone.SOFT_RIGHT);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		String[] names = {"ANN", "BOB", "XXX", "XXX"};
		short[] scores = {300, 120, 0, 0};
		for (int i = 0; i < 4; i++) {
			out.writeUTF(names[i]);
			out.writeShort(scores[i]);
		}
		// The record is added only after the main menu shows, so the assertions rely on screen 11
		// taking its table from the store.
		RecordStore store = RecordStore.openRecordStore("scores", true);
		store.addRecord(bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
		Phone.menuTo(2);
		Phone.select();
		Phone.waitFor(() -> GameLogic.screenId == 11);
		assertArrayEquals(names, GameLogic.highScoreNames);
		assertArrayEquals(scores, GameLogic.highScores);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> GameLogic.screenId == 0);
	}
}
