/*
 * Opens main-menu item 5 twice. On screen 9 the right soft key returns to menu 0, and the left
 * soft key sets GameCanvas.exiting to 1 and ends the MIDlet, so MIDletBridge stops reporting the
 * instance captured first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void backReturnsAndLeftSoftKeyEndsTheMidlet() throws Exception {
		Phone.toMainMenu(Phone.SOFT_RIGHT);
		GarfieldMidlet midlet = GameCanvas.midlet;
		Phone.menuTo(5);
		Phone.select();
		Phone.waitFor(() -> GameLogic.screenId == 9);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> GameLogic.screenId == 0);
		Phone.menuTo(5);
		Phone.select();
		Phone.waitFor(() -> GameLogic.screenId == 9);
		// The same instance must still be current here, so the later change can only come from the
		// left soft key.
		assertEquals(midlet, MIDletBridge.getCurrentMIDlet());
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor(() -> GameCanvas.exiting == 1);
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
