/*
 * Tests walking on the world map and the events along the way, each starting from a new game sent
 * out through the gate. The walking test edits world map tiles and compares frame, position and
 * clock, read in the same pause, to get per-tick rates. event() stages the position, target, hour
 * and frame so the next roll strikes a chosen event type. The remaining tests follow the day's
 * rollover into starvation, city entry, and the robbers' start.
 */
package brarito;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest extends MidletCase {

	@Test
	public void walkingStopsAtHighTilesWhileTheClockAndFoodRun() throws Exception {
		newGame();
		depart();
		// from (112, -80) the caravan walks up into tiles (71, 22) and (72, 22)
		Brarito.worldMap[22][72] = 7;
		app.game.keyPressed(UP);
		ticks(3);
		assertEquals(-80, num("mapY"));
		app.game.keyReleased(UP);

		// Value 6 lets the caravan pass.
		Brarito.worldMap[22][72] = 6;
		final int[] before = new int[3];
		final int[] after = new int[3];
		between(() -> {
			app.game.keyPressed(UP);
			before[0] = CaravanCanvas.frame;
			before[1] = num("mapY");
			before[2] = num("hour") * 60 + num("minute");
		});
		ticks(4);
		between(() -> {
			app.game.keyReleased(UP);
			after[0] = CaravanCanvas.frame;
			after[1] = num("mapY");
			after[2] = num("hour") * 60 + num("minute");
		});
		int ticks = after[0] - before[0];
		// Four pixels up and ten game minutes per tick: four ticks give 16 pixels and 40 minutes.
		assertEquals(4 * ticks, before[1] - after[1]);
		assertEquals(10 * ticks, after[2] - before[2]);
		ticks(2);
		// Once the key is released, the caravan stays where it stopped.
		assertEquals(after[1], num("mapY"));

		between(() -> {
			set("foodDays", 5);
			set("robberyHour", 12);
			set("hour", 23);
			set("minute", 50);
		});
		waitFor("the next day", () -> num("day") == 2);
		// Midnight costs one food day, from 5 to 4.
		assertEquals(4, num("foodDays"));
	}

	@Test
	public void enterACityOnlyNearItsEntrance() throws Exception {
		newGame();
		depart();
		key(RIGHT_SOFT);
		scene(250);
		key(FIRE);
		scene(101);
		assertTrue(shown().startsWith("\u8352\u90ca\u91ce\u5cad\u7684"));
		confirm();
		scene(100);

		// Walking up from -80 until mapY is -96 or less brings the caravan near city 0's entrance.
		hold(UP, () -> num("mapY") <= -96);
		key(RIGHT_SOFT);
		key(FIRE);
		scene(101);
		assertEquals("\u897f\u5b89,\u6b22\u8fce\u60a8\uff01", shown());
		confirm();
		scene(20);
		assertEquals(10, num("mode"));
		assertEquals(0, num("cityIndex"));
	}

	@Test
	public void starvingEndsTheGame() throws Exception {
		newGame();
		depart();
		between(() -> {
			set("hour", 23);
			set("minute", 50);
		});
		// A new game leaves the gate with no food days, so the rollover at midnight starves the
		// caravan.
		scene(196);
		assertEquals("\u7cae\u98df\u5403\u5149\u4e86\uff0c\u6211\u4eec\u5c31\u8981\u997f\u6b7b\u4e86\uff01", shown());
		while (num("mode") != 13)
			key(FIRE);
		assertEquals("\u8fd9\u5c31\u662f\u5145\u6ee1\u94dc\u81ed\u5473\u9053\u7684\u5546\u4eba\u7684\u4e0b\u573a\u3002", shown());
		titleMenu();
	}

	/** Sets the caravan 156 px from the last event, on the roll for the given event, at 08:00. */
	void event(final int type) throws Exception {
		between(() -> {
			set("targetX", num("mapX") + 100);
			set("targetY", num("mapY") + 56);
			set("hour", 8);
			CaravanCanvas.frame = frameFor(10000000, 6, roll -> roll == type);
		});
		scene(103);
		assertEquals(type, num("eventType"));
	}

	@Test
	public void eventsStrikeEveryHundredSixtyPixels() throws Exception {
		newGame();
		depart();
		set("foodDays", 50);
		set("caravan", new int[][] {{1, 0, 50}, {1, 1, 60}, {0, 2, 0}, {0, 1, 0}, {0, 4, 0}});
		ints("cargo")[0] = 60;
		event(0);
		// Event 0 takes 5 health from camel 0, 50 to 45.
		assertEquals(45, table("caravan")[0][2]);
		confirm();
		event(1);
		// Event 1 takes camel 0 from 45 to 36 health.
		assertEquals(36, table("caravan")[0][2]);
		confirm();
		event(2);
		// Event 2 adds 5 food days, and event 3 below takes 6.
		assertEquals(55, num("foodDays"));
		confirm();
		event(3);
		assertEquals(49, num("foodDays"));
		confirm();
		event(4);
		// Event 4 takes 6 units of good 0, 60 down to 54.
		assertEquals(54, ints("cargo")[0]);
		confirm();
		event(5);
		// Event 5 adds 20 units of good 11.
		assertEquals(20, ints("cargo")[11]);
		assertTrue(shown().endsWith("\u53d1\u73b0\u9ec4\u91d120"));
		confirm();
		// 101 of 120 carried: no room for another 20
		ints("cargo")[0] = 81;
		event(5);
		assertEquals(20, ints("cargo")[11]);
		assertTrue(shown().endsWith("\u4e0d\u80fd\u5f97\u5230"));
		confirm();

		// a camel worn to nothing leaves the caravan, and the others close up behind it
		set("caravan", new int[][] {{1, 0, 50}, {1, 0, 1}, {1, 1, 60}, {0, 1, 0}, {0, 4, 0}});
		event(0);
		int[][] left = table("caravan");
		// Camel 1 at health 1 is gone, so row 1 now holds the kind-1 camel from row 2, and row 2
		// is empty.
		assertArrayEquals(new int[] {1, 1, 0}, new int[] {left[0][0], left[1][0], left[2][0]});
		assertEquals(1, left[1][1]);
		confirm();

		// the walk itself: 156 px from here the next event strikes
		scene(100);
		set("targetX", num("mapX"));
		set("targetY", num("mapY"));
		hold(LEFT, () -> app.game.scene == 103);
		assertEquals(112 - 156, num("mapX"));
		assertEquals(112 - 156, num("targetX"));
	}

	@Test
	public void theLastCamelLostToTheWindEndsTheGame() throws Exception {
		newGame();
		depart();
		set("foodDays", 50);
		set("caravan", new int[][] {{1, 0, 1}, {0, 1, 0}, {0, 2, 0}, {0, 1, 0}, {0, 4, 0}});
		event(1);
		confirm();
		// A lone camel at health 1 lost to event 1 ends the game in scene 196.
		scene(196);
		assertTrue(shown().startsWith("\u7ecf\u8fc7\u51e0\u6b21\u98ce\u6c99\u7684\u6467\u6b8b"));
	}

	@Test
	public void robbersStrikeAtTheirHour() throws Exception {
		robbery();
		// Mode 12 is the battle.
		assertEquals(12, num("mode"));
		// January brings three robbers
		int[][] enemies = table("enemies");
		assertTrue(enemies[0][4] > 0 && enemies[1][4] > 0 && enemies[2][4] > 0);
		// Kind -1 in column 3 marks the fourth row as holding no robber.
		assertEquals(-1, enemies[3][3]);
		assertEquals(-176, table("allies")[0][0]);
	}
}
