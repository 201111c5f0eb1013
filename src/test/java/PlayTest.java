import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest {
	static boolean shotFlying() throws Exception {
		for (int[] effect : (int[][]) Phone.field("effects")) {
			if (effect[0] == 1) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void levelOneWalksJumpsAttacksCollectsAndGetsHurt() throws Exception {
		GameCanvas canvas = Phone.newGame();
		SpriteMap camera = (SpriteMap) Phone.field("renderer");
		int[] player = Phone.player();
		assertEquals(3, player[4]);
		// the player's frames are assembled into PNGs from /spr, the HUD comes whole from /sprPng
		for (int i = 151; i < 173; i++) {
			assertNotNull(camera.spriteImages[0][i]);
		}
		Phone.waitFor(() -> camera.spriteImages[0][0] != null);
		Phone.waitFor(() -> player[1] == 77);
		int x = player[0];
		canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
		Phone.waitFor(() -> player[0] > x + 60);
		canvas.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
		// the first pickup lies on the way
		assertEquals(1, player[15]);
		Phone.waitFor(() -> camera.scrollX > 0);
		// the view follows the player down to the map's bottom rows
		assertTrue(camera.scrollY > 0);
		int back = player[0];
		Thread.sleep(300);
		canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
		Phone.waitFor(() -> player[0] < back - 20);
		canvas.keyReleased(canvas.getKeyCode(Canvas.LEFT));
		Phone.tap(canvas.getKeyCode(Canvas.UP));
		Phone.waitFor(() -> player[1] < 60);
		Phone.waitFor(() -> player[1] == 77);
		Phone.tap(canvas.getKeyCode(Canvas.FIRE));
		Phone.waitFor(PlayTest::shotFlying);
		// the walker on the way takes a life
		Phone.walkRightTo(185);
		Phone.waitFor(() -> player[4] < 3);
		assertTrue(GameLogic.screenId == 17);
	}
}
