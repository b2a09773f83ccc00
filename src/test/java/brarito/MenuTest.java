package brarito;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends MidletCase {

	@Test
	public void startShowsSplashThenTitleMenuWithItsTrack() throws Exception {
		// keys are ignored on the splash
		assertEquals(1, app.menu.screen);
		app.menu.keyPressed(FIRE);
		titleMenu();
		assertEquals("/res/battle.out", app.musicPath);
		assertEquals(1, app.screenState);
	}

	@Test
	public void newGameScrollsIntroAndFireEntersCityZero() throws Exception {
		titleMenu();
		menuKey(FIRE);
		waitFor("the intro", () -> app.game != null && current() == app.game && num("mode") == 9);
		assertTrue(painted().get(0).startsWith(" "));
		// the clock stands still until the city
		assertArrayEquals(new int[] {30000, 1, 1, 8, 0}, new int[] {num("gold"), num("month"), num("day"), num("hour"), num("minute")});
		key(FIRE);
		scene(20);
		assertEquals(10, num("mode"));
		assertEquals(0, num("cityIndex"));
		assertArrayEquals(new int[] {1, 0, 50}, table("caravan")[0]);
		assertEquals(0, table("caravan")[1][0]);
	}
}
