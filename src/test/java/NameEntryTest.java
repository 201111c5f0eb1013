import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class NameEntryTest {
	/** Types a key the way the phone sends it to name entry. */
	static void key(GameCanvas canvas, char digit) throws Exception {
		canvas.keyPressed(digit);
		canvas.keyReleased(digit);
		Thread.sleep(100);
	}

	@Test
	public void multiTapLettersAreTakenAfterThePauseThenStoredAndShown() throws Exception {
		GameCanvas canvas = Phone.toNameEntry();
		GameLogic game = canvas.game;
		// delete on an empty name leaves it empty
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals("", game.typedName);
		key(canvas, '2');
		key(canvas, '2');
		assertEquals('B', game.pendingChar);
		Phone.waitFor(() -> game.typedName.equals("B"));
		key(canvas, '2');
		Phone.waitFor(() -> game.typedName.equals("BA"));
		key(canvas, '8');
		assertEquals('T', game.pendingChar);
		// another key starts at its own first letter
		key(canvas, '3');
		assertEquals('D', game.pendingChar);
		// the right soft key drops the pending letter, then the last one taken
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(' ', game.pendingChar);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals("B", game.typedName);
		key(canvas, '9');
		key(canvas, '9');
		key(canvas, '9');
		Phone.waitFor(() -> game.typedName.equals("BY"));
		key(canvas, '5');
		Phone.waitFor(() -> game.typedName.length() == 3);
		// a fourth letter is not taken
		key(canvas, '4');
		assertEquals(' ', game.pendingChar);
		String name = game.typedName;
		int score = Phone.player()[8];
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor(() -> GameLogic.screenId == 16);
		assertEquals(name, GameLogic.highScoreNames[0]);
		DataInputStream stored = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("scores", false).getRecord(1)));
		assertEquals(name, stored.readUTF());
		assertEquals(score, stored.readShort());
		Phone.select();
		Phone.waitFor(() -> GameLogic.screenId == 0);
	}
}
