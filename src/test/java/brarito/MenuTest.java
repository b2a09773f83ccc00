/*
 * Tests the title menu as the MIDlet starts. The splash screen is screen 1 and the title menu
 * screen 2; new game, continue, sound, two forms, exit and a key sequence each get a test. Menu
 * keys go straight to app.menu and are followed by a short sleep. The game and record store are
 * read by reflection and RecordStore. The continue test writes a saved game of 113 ints as record
 * data and then loads it from the menu.
 */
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
		// Fire on item 0 starts a new game, and the intro runs in mode 9.
		menuKey(FIRE);
		waitFor("the intro", () -> app.game != null && current() == app.game && num("mode") == 9);
		waitFor("the intro text", () -> painted().stream().anyMatch(line -> line.startsWith(" \u516c\u5143")));
		// the clock stands still until the city
		assertArrayEquals(new int[] {30000, 1, 1, 8, 0}, new int[] {num("gold"), num("month"), num("day"), num("hour"), num("minute")});
		key(FIRE);
		scene(20);
		assertEquals(10, num("mode"));
		assertEquals(0, num("cityIndex"));
		// The new caravan is one camel of kind 0 at 50 health.
		assertArrayEquals(new int[] {1, 0, 50}, table("caravan")[0]);
		assertEquals(0, table("caravan")[1][0]);
	}

	@Test
	public void continueRestoresTheSavedGameAndDoesNothingWithoutOne() throws Exception {
		titleMenu();
		menuKey(DOWN);
		menuKey(FIRE);
		// Without a save, continue leaves screen 2 and the menu showing.
		Thread.sleep(300);
		assertEquals(2, app.menu.screen);
		assertSame(app.menu, current());

		// a game saved on the map: 14 fields, 16 cargo, 17 x (3 stock, investment), 5 x camel
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		// These 14 ints, then 16, then 68, then 15 total 113, the count savedGame reads. Gold is
		// the ninth value (12345), and food days the tenth (7).
		for (int v : new int[] {11, 100, 3, 2, 5, 10, 0, 1000, 12345, 7, 0, -16, 0, -16})
			out.writeInt(v);
		for (int i = 0; i < 16; i++)
			out.writeInt(i == 2 ? 30 : 0);
		// Each city's fourth int is its investment, set to 0 beside three stocks of 300.
		for (int i = 0; i < 17 * 4; i++)
			out.writeInt(i % 4 == 3 ? 0 : 300);
		// Five rows of present flag, kind and health; row 1 is the camel of kind 0 at 40 health.
		for (int v : new int[] {1, 1, 60, 1, 0, 40, 0, 2, 0, 0, 1, 0, 0, 4, 0})
			out.writeInt(v);
		javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("brarito", false);
		rs.addRecord(bytes.toByteArray(), 0, bytes.size());
		rs.closeRecordStore();
		app.hasSave = true;

		menuKey(FIRE);
		scene(100);
		assertEquals(11, num("mode"));
		assertEquals(12345, num("gold"));
		assertEquals(7, num("foodDays"));
		assertEquals(-16, num("mapY"));
		assertEquals(30, ints("cargo")[2]);
		assertArrayEquals(new int[] {1, 0, 40}, table("caravan")[1]);
	}

	@Test
	public void soundChoiceIsStoredAndReadBackByANewMidlet() throws Exception {
		titleMenu();
		menuKey(DOWN);
		menuKey(DOWN);
		menuKey(FIRE);
		// Item 2 opens screen 3, whose item 1 turns sound off and returns to screen 2.
		assertEquals(3, app.menu.screen);
		menuKey(DOWN);
		menuKey(FIRE);
		assertEquals(2, app.menu.screen);
		assertFalse(app.soundEnabled);
		// Record 1 of the store holds the sound choice as a single byte.
		assertArrayEquals(new byte[] {0}, record(1));
		Brarito next = new Brarito();
		next.quit = true;
		// A new Brarito reads the stored choice back as sound off.
		assertFalse(next.soundEnabled);
	}

	/** Opens the form of a title menu item; its Back returns to the title menu. */
	void formBacksToTitleMenu(int item, String title) throws Exception {
		titleMenu();
		for (int i = 0; i < item; i++)
			menuKey(DOWN);
		menuKey(FIRE);
		waitFor("the form", () -> current() instanceof HelpScreen);
		assertEquals(title, current().getTitle());
		back();
		titleMenu();
	}

	@Test
	public void aboutFormBacksToTitleMenu() throws Exception {
		formBacksToTitleMenu(3, "\u5173\u4e8e");
	}

	@Test
	public void helpFormBacksToTitleMenu() throws Exception {
		formBacksToTitleMenu(4, "\u6e38\u620f\u8bf4\u660e");
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		titleMenu();
		// UP from item 0 wraps to the last item, exit.
		menuKey(UP);
		menuKey(FIRE);
		assertTrue(app.quit);
		waitFor("the host to drop the MIDlet", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != app);
	}

	@Test
	public void downSevenThreeSetsTheBonusFlag() throws Exception {
		titleMenu();
		menuKey(DOWN);
		// Key codes 55 and 51 are the 7 and 3 keys of MIDP; the flag is set only once both are
		// pressed.
		menuKey(55);
		assertFalse(app.bonusUnlocked);
		menuKey(51);
		assertTrue(app.bonusUnlocked);
	}
}
