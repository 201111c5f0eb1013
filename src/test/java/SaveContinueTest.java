/*
 * Walks past x 135 and reads the "savedata" record as level, x and y ints. The player then dies
 * further on, and the left soft key at game over must resume level 1 at exactly that x and y with
 * health 3.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveContinueTest {
	@Test
	public void gameOverContinuesFromTheSavePoint() throws Exception {
		Phone.newGame();
		Phone.walkRightTo(135);
		DataInputStream save = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("savedata", false).getRecord(1)));
		assertEquals(1, save.readInt());
		int savedX = save.readInt();
		int savedY = save.readInt();
		Phone.walkRightTo(185);
		Phone.dieHere();
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor(() -> GameLogic.screenId == 17 && GameCanvas.running && Phone.player()[0] == savedX);
		assertEquals(1, GameLogic.level);
		assertEquals(3, Phone.player()[4]);
		assertEquals(savedY, Phone.player()[1]);
	}
}
