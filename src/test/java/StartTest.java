/*
 * The MIDlet must show the shared canvas on splash screen 14, and the canvas must stay there while
 * blinkTick advances more than five frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashThenSoundPrompt() throws Exception {
		GameCanvas canvas = Phone.start();
		assertSame(canvas, GameCanvas.midlet.display.getCurrent());
		assertEquals(14, GameLogic.screenId);
		int frames = GameLogic.blinkTick;
		Phone.waitFor(() -> GameLogic.blinkTick > frames + 5);
		assertEquals(14, GameLogic.screenId);
	}
}
