/*
 * Exercises the caravan's battle, which robbery() opens at scene 104. Each test picks one of six
 * commands through highlight and command. Where it needs a setup, it edits the "enemies", "allies"
 * or "caravan" tables inside between(), so the change lands between two ticks. It then waits on
 * scene numbers and checks health, uses, gold or cargo. Column 4 of an enemy row holds its health,
 * and column 2 of a caravan row holds a camel's health.
 */
package brarito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest extends MidletCase {

	/** Command menu item: 0 move, 1 attack, 2 skill, 3 resupply, 4 flee, 5 end turn. */
	void highlight(int item) throws Exception {
		scene(104);
		// Presses DOWN only as often as needed, relying on the menu wrapping after item 5. From
		// selection 4 to item 1 that is (1 - 4 + 6) % 6 = 3 presses, through 5 and 0.
		keys(DOWN, (item - num("selection") + 6) % 6);
	}

	void command(int item) throws Exception {
		highlight(item);
		key(FIRE);
	}

	/** Robber 0 steps beside the first camel with the given health; the others are beaten. */
	void robberBeside(final int health) throws Exception {
		between(() -> {
			int[][] enemies = table("enemies");
			int[][] allies = table("allies");
			// Sixteen pixels to the right on the camel's row, so distanceToCamel(0) is 16.
			enemies[0][0] = allies[0][0] + 16;
			enemies[0][1] = allies[0][1];
			enemies[0][4] = health;
			// Health 0 for robbers 1 to 4 leaves robber 0 as the only one standing.
			for (int i = 1; i < 5; i++)
				enemies[i][4] = 0;
			set("engaged", true);
		});
	}

	int distanceToCamel(int robber) throws Exception {
		int[] enemy = table("enemies")[robber];
		int[] ally = table("allies")[0];
		// Pixels along x plus pixels along y, not a straight-line distance.
		return Math.abs(enemy[0] - ally[0]) + Math.abs(enemy[1] - ally[1]);
	}

	@Test
	public void moveWithinTheCamelsRangeThenTheRobbersCloseIn() throws Exception {
		robbery();
		int x = table("allies")[0][0];
		int[] before = {distanceToCamel(0), distanceToCamel(1), distanceToCamel(2)};
		command(0);
		scene(106);
		// five tiles is past a type-0 camel's move of four
		keys(RIGHT, 5);
		key(FIRE);
		// Still scene 106: the five-tile target was refused, and the move waits for another.
		scene(106);
		key(LEFT);
		key(FIRE);
		waitFor("the robbers' turn", () -> app.game.scene == 119);
		// Four tiles of 16 pixels each.
		assertEquals(x + 64, table("allies")[0][0]);
		scene(104);
		// Each robber must end more than 64 pixels, four tiles, closer than before the move.
		for (int i = 0; i < 3; i++)
			assertTrue("robber " + i, distanceToCamel(i) < before[i] - 64);
	}

	@Test
	public void attackDuelsARobberInRange() throws Exception {
		robbery();
		robberBeside(50);
		command(1);
		scene(107);
		key(RIGHT);
		key(FIRE);
		scene(115);
		waitFor("the duel's end", () -> app.game.scene != 115);
		// The duel took 20 of robber 0's 50 health.
		assertEquals(30, table("enemies")[0][4]);
	}

	@Test
	public void skillHitsTheRobbersInRangeWhileUsesLast() throws Exception {
		robbery();
		// with no robber in range the skill is not cast
		command(2);
		scene(104);
		assertEquals(4, table("allies")[0][3]);
		robberBeside(50);
		command(2);
		scene(116);
		waitFor("the skill's end", () -> app.game.scene != 116);
		// The skill takes 5 health and one of camel 0's 4 uses; the refused cast above left both
		// untouched.
		assertEquals(45, table("enemies")[0][4]);
		assertEquals(3, table("allies")[0][3]);
	}

	@Test
	public void resupplyBuysHealthForGold() throws Exception {
		robbery();
		table("caravan")[0][2] = 40;
		set("gold", 599);
		command(3);
		scene(109);
		// Ten RIGHT presses ask for ten health, 40 up to 50, priced at 600 gold. At 599 gold the
		// buy is refused; at 600 it spends the gold down to 0.
		keys(RIGHT, 10);
		key(FIRE);
		scene(117);
		assertEquals("\u6ca1\u6709\u8db3\u591f\u7684\u94f6\u4e24", shown());
		confirm();
		scene(109);
		assertEquals(40, table("caravan")[0][2]);

		set("gold", 600);
		// The resupply screen is still open after the refusal, so the same choice is made again.
		keys(RIGHT, 10);
		key(FIRE);
		waitFor("the robbers' turn", () -> app.game.scene == 119);
		assertEquals(50, table("caravan")[0][2]);
		assertEquals(0, num("gold"));
	}

	@Test
	public void fleeEscapesOnAHighRollAndPassesTheTurnOnALowOne() throws Exception {
		robbery();
		highlight(4);
		between(() -> {
			// Key and frame are set in one pause, so the tick that handles fire rolls with the
			// chosen frame. A roll of 50 or less passes the turn to the robbers.
			app.game.keyPressed(FIRE);
			CaravanCanvas.frame = frameFor(9999999, 100, roll -> roll <= 50);
		});
		scene(118);
		assertEquals("\u9003\u8dd1\u5931\u8d25\uff01", shown());
		confirm();
		waitFor("the robbers' turn", () -> app.game.scene == 119);

		highlight(4);
		between(() -> {
			app.game.keyPressed(FIRE);
			CaravanCanvas.frame = frameFor(9999999, 100, roll -> roll > 50);
		});
		scene(118);
		assertTrue(shown().startsWith("\u9003\u8dd1\u6210\u529f"));
		confirm();
		scene(100);
		// Mode 11 is the world map that depart() leads to.
		assertEquals(11, num("mode"));
	}

	@Test
	public void endTurnPassesToTheRobbersWhoStrikeWhenInRange() throws Exception {
		robbery();
		robberBeside(50);
		command(5);
		waitFor("the robbers' turn", () -> app.game.scene == 119);
		scene(104);
		assertTrue(table("caravan")[0][2] < 50);
	}

	@Test
	public void victoryPaysAFifthOfTheRobbersPricesAndDropsWhatCannotBeCarried() throws Exception {
		robbery();
		ints("cargo")[0] = 80;
		int[][] enemies = table("enemies");
		int prices = 0;
		for (int i = 0; i < 3; i++)
			prices += enemies[i][3] == 0 ? 3000 : 6000;
		int reward = prices * 20 / 100;
		int gold = num("gold");
		// With one health left, the 5-point skill beats the last robber.
		robberBeside(1);
		command(2);
		scene(198);
		assertTrue(shown().contains("\uff1a" + reward + "."));
		confirm();
		scene(100);
		assertEquals(gold + reward, num("gold"));
		// Expected cargo afterward: 80 * 50 / 80 - 1 = 49 of the 80 set above.
		assertEquals(80 * 50 / 80 - 1, ints("cargo")[0]);
	}

	@Test
	public void defeatEndsInTheGameOverText() throws Exception {
		robbery();
		// One health, so the robber's strike ends the caravan.
		table("caravan")[0][2] = 1;
		robberBeside(50);
		command(5);
		scene(197);
		assertTrue(shown().startsWith("\u6211\u4eec\u592a\u5ae9\u4e86"));
		while (num("mode") != 13)
			key(FIRE);
		titleMenu();
	}

	/** A new game on the last evening of the year with the given gold: the year's end text. */
	String yearEnd(final int gold, int scene, int mode) throws Exception {
		newGame();
		between(() -> {
			set("gold", gold);
			set("month", 12);
			set("day", 31);
			set("hour", 23);
			set("minute", 50);
		});
		// From 23:50 on the last day, the clock reaches the given scene within a few ticks; pages
		// are then confirmed until the given mode.
		scene(scene);
		while (num("mode") != mode)
			key(FIRE);
		String text = shown();
		titleMenu();
		return text;
	}

	@Test
	public void yearEndsInTheEndingWithTenMillionAndGameOverWithLess() throws Exception {
		// Exactly ten million gold gives scene 198 and mode 14, while one gold less gives scene
		// 197 and mode 13.
		assertTrue(yearEnd(10000000, 198, 14).startsWith("\u4f60\u5c31\u662f\u65e0\u6570\u5546\u4eba"));
		assertTrue(yearEnd(9999999, 197, 13).startsWith("\u8fd9\u5c31\u662f"));
	}
}
