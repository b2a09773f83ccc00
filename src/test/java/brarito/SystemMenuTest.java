/*
 * Tests the in-game system menu, opened with the left soft key, by driving the app through the
 * key, scene and wait helpers inherited from MidletCase. Each test starts a new game, picks an
 * entry with UP or DOWN and FIRE, then checks the scene number, the shown text, app fields or the
 * record store. From the first entry, UP reaches quit, one DOWN reaches save, two reach sound and
 * three reach help.
 */
package brarito;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SystemMenuTest extends MidletCase {

	@Test
	public void continueReturnsToTheCityMenu() throws Exception {
		newGame();
		key(LEFT_SOFT);
		scene(25);
		int minute = num("minute");
		ticks(3);
		// the clock stops in the system menu
		assertEquals(minute, num("minute"));
		key(FIRE);
		scene(20);
	}

	@Test
	public void saveThenQuitThenContinueRestoresTheGame() throws Exception {
		newGame();
		set("gold", 4321);
		set("foodDays", 9);
		key(LEFT_SOFT);
		key(DOWN);
		key(FIRE);
		scene(252);
		assertEquals("\u6e38\u620f\u6210\u529f\u4fdd\u5b58\uff01", shown());
		int[] saved = savedGame();
		// Of the saved ints, slots 8 and 9 hold the gold and food values set above, and slot 4 is
		// later compared with the restored day.
		assertArrayEquals(new int[] {10, 20, 0, 1, 1}, java.util.Arrays.copyOf(saved, 5));
		assertEquals(4321, saved[8]);
		assertEquals(9, saved[9]);
		assertArrayEquals(new int[] {1, 0, 50}, java.util.Arrays.copyOfRange(saved, 98, 101));
		confirm();
		scene(20);

		key(LEFT_SOFT);
		key(UP);
		key(FIRE);
		titleMenu();
		assertTrue(app.hasSave);
		// On the title menu the second entry continues the saved game.
		menuKey(DOWN);
		menuKey(FIRE);
		scene(20);
		assertEquals(4321, num("gold"));
		assertEquals(9, num("foodDays"));
		assertEquals(saved[4], num("day"));

		// with the store gone the save fails, and says so
		RecordStore.deleteRecordStore("brarito");
		key(LEFT_SOFT);
		key(DOWN);
		key(FIRE);
		scene(252);
		assertEquals("\u6e38\u620f\u4fdd\u5b58\u5931\u8d25\uff01", shown());
	}

	@Test
	public void soundOffInsideTheGameIsStored() throws Exception {
		newGame();
		key(LEFT_SOFT);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		scene(253);
		key(DOWN);
		key(FIRE);
		scene(20);
		assertFalse(app.soundEnabled);
		// Record 1 holds the sound setting as a single byte, zero for off.
		assertArrayEquals(new byte[] {0}, record(1));
	}

	@Test
	public void helpOverTheGameBacksToTheSceneItWasIn() throws Exception {
		newGame();
		depart();
		key(LEFT_SOFT);
		keys(DOWN, 3);
		key(FIRE);
		waitFor("the help form", () -> current() instanceof HelpScreen);
		back();
		scene(100);
		// Back must land in the map scene that depart reached, with its mode still set.
		assertEquals(11, num("mode"));
	}

	@Test
	public void quitFromTheMapRebuildsTheTitleMenu() throws Exception {
		newGame();
		depart();
		key(LEFT_SOFT);
		key(UP);
		key(FIRE);
		titleMenu();
		assertNull(app.game);
		// No save was made in this test, so hasSave stays false after quitting.
		assertFalse(app.hasSave);
	}
}
