import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class PersistenceTest {
	@Test
	public void settingsAndScoresAreReadAgainAtTheNextStart() throws Exception {
		GameCanvas canvas = Phone.toMainMenu(Phone.SOFT_RIGHT);
		// a finished game's score goes into the table as name entry puts it there
		Field player = GameLogic.class.getDeclaredField("playerState");
		player.setAccessible(true);
		int[] state = new int[20];
		state[8] = 300;
		player.set(null, state);
		assertEquals(1, canvas.game.insertScore());
		canvas.game.submitHighScore("BOB");
		// the next start begins from the defaults and reads the stores in GameLogic's constructor
		GameLogic.soundEnabled = 1;
		GameLogic.highScoreNames[0] = "XXX";
		GameLogic.highScores[0] = 0;
		new GameLogic(canvas, (SpriteMap) Phone.field("renderer"));
		assertEquals(0, GameLogic.soundEnabled);
		assertEquals("BOB", GameLogic.highScoreNames[0]);
		assertEquals(300, GameLogic.highScores[0]);
	}
}
