/*
 * Drives the city menus from scene 20. cityItem and market turn a menu position into the scene it
 * must reach (21 + item, then 32 + item). deal() presses fire, waits for the message box and
 * confirms it, always returning to scene 20. Each test stages gold, cargo, camels or investments
 * through reflection, runs one deal, and checks the message's start and the fields that should or
 * should not have changed. The monthly-income test also moves the clock to a month's end.
 */
package brarito;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CityTest extends MidletCase {

	/** From the city menu: item 0 gate, 1 invest, 2 market, 3 caravan. */
	void cityItem(int item) throws Exception {
		keys(DOWN, item);
		key(FIRE);
		// Gate, invest, market and caravan open scenes 21 to 24 in menu order.
		scene(21 + item);
	}

	/** From the city menu: market item 0 buy, 1 sell, 2 repair. */
	void market(int item) throws Exception {
		cityItem(2);
		keys(DOWN, item);
		key(FIRE);
		scene(32 + item);
	}

	void goodsShop() throws Exception {
		market(0);
		// Item 0 of the buy menu is goods (scene 35), item 1 is camels (scene 36).
		key(FIRE);
		scene(35);
	}

	void camelShop() throws Exception {
		market(0);
		key(DOWN);
		key(FIRE);
		scene(36);
	}

	void camelsToSell() throws Exception {
		market(1);
		key(DOWN);
		key(FIRE);
		scene(38);
	}

	/** Chooses with fire, then confirms the message, back to the city menu. */
	String deal() throws Exception {
		key(FIRE);
		// Input mode 200 marks the message box that each deal ends in.
		waitFor("a message", () -> num("inputMode") == 200);
		String text = shown();
		confirm();
		scene(20);
		return text;
	}

	/** Gate, supply: the days set with RIGHT (one more) or LEFT (one less, from 0 round to 100). */
	String supply(int key, int presses) throws Exception {
		cityItem(0);
		key(FIRE);
		scene(26);
		// Days start from 0, so one LEFT press wraps to 100 days.
		keys(key, presses);
		return deal();
	}

	void invest(int amount) throws Exception {
		cityItem(1);
		key(FIRE);
		scene(29);
		// The amount is a position in the investment list, not a sum of gold: position 3 invests
		// 100000 below, and position 4 leaves the list.
		keys(DOWN, amount);
	}

	@Test
	public void townspersonSpeaksThenTheMenuLeadsToItsFourParts() throws Exception {
		newGame();
		depart();
		// The pause makes the position and target change together between two ticks. Setting the
		// target to the position itself keeps the caravan from walking off.
		app.game.paused = true;
		set("mapX", 48);
		set("mapY", -288);
		set("targetX", 48);
		set("targetY", -288);
		app.game.paused = false;
		// The right soft key and fire enter the city the caravan stands at, which here is city 1.
		key(RIGHT_SOFT);
		key(FIRE);
		confirm();
		scene(28);
		assertEquals(1, num("cityIndex"));
		assertEquals("\u8001\u4eba", get(app.game, "speakerName"));
		assertEquals("\u51fa\u57ce\u4e4b\u524d\uff0c\u4e00\u5b9a\u8981\u8bb0\u5f97\u51c6\u5907\u5145\u8db3\u7cae\u6c34", shown());
		confirm();
		scene(20);
		// Last item of each of the four submenus, each of which leads back to the city menu.
		int[] lastItems = {2, 2, 3, 2};
		for (int i = 0; i < 4; i++) {
			cityItem(i);
			keys(DOWN, lastItems[i]);
			key(FIRE);
			scene(20);
		}
	}

	@Test
	public void supplyCostsTheCamelsSupplyCostsPerDayUpToAHundredDays() throws Exception {
		newGame();
		// Ten days for one camel cost 500, so gold goes from 30000 to 29500.
		assertTrue(supply(RIGHT, 10).startsWith("\u5171\u82b1\u8d39\u91d1\u989d:500"));
		assertEquals(29500, num("gold"));
		assertEquals(10, num("foodDays"));

		// 10 + 100 days is past the limit
		assertTrue(supply(LEFT, 1).startsWith("\u6b64\u6b21\u8865\u7ed9\u5c06\u8d85\u8fc7"));
		assertEquals(10, num("foodDays"));

		set("gold", 499);
		// 499 is one gold short of the 500 that ten days cost.
		assertTrue(supply(RIGHT, 10).startsWith("\u5c31\u8fd9\u4e48\u70b9\u94b1"));
		assertEquals(10, num("foodDays"));
		assertEquals(499, num("gold"));
	}

	@Test
	public void departLeavesForTheMapAndNeedsACamel() throws Exception {
		newGame();
		cityItem(0);
		key(DOWN);
		key(FIRE);
		scene(27);
		// item 1 turns back at the gate
		key(DOWN);
		key(FIRE);
		scene(21);
		key(UP);
		key(FIRE);
		scene(20);

		camelsToSell();
		deal();
		// Selling the only camel clears column 0 of its row, the mark of a camel present.
		assertEquals(0, table("caravan")[0][0]);
		cityItem(0);
		key(FIRE);
		waitFor("the supply refusal", () -> "\u6ca1\u6709\u9a86\u9a7c\u4f60\u8865\u7ed9\u6709\u4ec0\u4e48\u9e1f\u7528\uff01".equals(shown()));
		confirm();
		scene(20);
		cityItem(0);
		key(DOWN);
		key(FIRE);
		waitFor("the depart refusal", () -> shown().startsWith("\u6ca1\u6709\u9a86\u9a7c\u8fd8\u60f3\u51fa\u57ce"));
		confirm();
		scene(20);
		// Still mode 10, the city, after both refusals.
		assertEquals(10, num("mode"));

		set("caravan", new int[][] {{1, 0, 50}, {0, 1, 0}, {0, 2, 0}, {0, 1, 0}, {0, 4, 0}});
		depart();
		assertEquals(11, num("mode"));
	}

	@Test
	public void investIsCappedPerCityAndNeedsTheGold() throws Exception {
		newGame();
		set("gold", 200000);
		invest(3);
		// Position 3 invests 100000, halving the 200000 gold.
		assertTrue(deal().startsWith("\u60a8\u5df2\u6210\u529f\u6295\u8d44,\u6295\u8d44\u989d:100000"));
		assertEquals(100000, ints("investments")[0]);
		assertEquals(100000, num("gold"));

		// With 450000 already in this city, another 100000 passes the cap, and nothing changes.
		ints("investments")[0] = 450000;
		invest(3);
		assertTrue(deal().startsWith("\u5bf9\u672c\u57ce\u5e02\u7684\u6295\u8d44\u5c06\u8d85\u8fc7"));
		assertEquals(450000, ints("investments")[0]);

		set("gold", 9999);
		invest(0);
		// With 9999 gold even position 0 is refused, and gold stays as it was.
		assertTrue(deal().startsWith("\u60a8\u7684\u8d44\u91d1\u4e0d\u8db3"));
		assertEquals(9999, num("gold"));

		cityItem(1);
		key(DOWN);
		key(FIRE);
		// Item 1 of the invest menu shows what may still be invested; the right soft key leaves it
		// for scene 22.
		scene(30);
		assertPainted("\u8fd8\u53ef\u4ee5\u6295\u8d44:");
		key(RIGHT_SOFT);
		scene(22);
	}

	@Test
	public void monthlyIncomePaysAFifthPlusFourPercentPerFurtherCity() throws Exception {
		newGame();
		set("gold", 200000);
		invest(3);
		deal();
		goodsShop();
		keys(RIGHT, 10);
		deal();
		// Buying ten units raised priceRate from 1000 to 1050 and cut city 0's stock from 300 to
		// 290.
		assertEquals(1050, num("priceRate"));
		assertEquals(290, table("cityStock")[0][0]);

		app.game.paused = true;
		set("day", 31);
		set("hour", 23);
		set("minute", 50);
		int gold = num("gold");
		app.game.paused = false;
		scene(199);
		// A fifth of the 100000 invested in city 0 is 20000.
		assertEquals("\u6536\u5230\u57ce\u5e02\u6295\u8d44\u6536\u76ca,\u91d1\u989d:20000.", shown());
		assertEquals(gold + 20000, num("gold"));
		assertEquals(2, num("month"));
		// The month's end resets priceRate to 1000 and refills the stock to 300.
		assertEquals(1000, num("priceRate"));
		assertEquals(300, table("cityStock")[0][0]);
		confirm();
		scene(20);
		// the next menu waits for a choice of its own
		cityItem(1);
		key(FIRE);
		scene(29);
		// Two more ticks and still scene 29: the menu does not pick an amount on its own.
		ticks(2);
		assertEquals(29, app.game.scene);
		keys(DOWN, 4);
		key(FIRE);
		scene(22);
		key(UP);
		key(FIRE);
		scene(20);

		ints("investments")[1] = 100000;
		app.game.paused = true;
		set("day", 28);
		set("hour", 23);
		set("minute", 50);
		gold = num("gold");
		app.game.paused = false;
		scene(199);
		// Two invested cities pay 20% + 4% = 24% of all 200000 invested, which is 48000.
		assertEquals("\u6536\u5230\u57ce\u5e02\u6295\u8d44\u6536\u76ca,\u91d1\u989d:48000.", shown());
		assertEquals(gold + 48000, num("gold"));
		confirm();
		scene(20);
	}

	@Test
	public void buyGoodsWithinCapacityAndGold() throws Exception {
		newGame();
		goodsShop();
		keys(RIGHT, 5);
		// Five units of good 0 cost 770; a buy of this size leaves priceRate at 1000.
		assertTrue(deal().startsWith("\u5171\u82b1\u8d39\u91d1\u989d:770."));
		assertEquals(29230, num("gold"));
		assertEquals(5, ints("cargo")[0]);
		assertEquals(295, table("cityStock")[0][0]);
		assertEquals(1000, num("priceRate"));

		// the whole stock of good 1 is more than one camel carries
		goodsShop();
		key(DOWN);
		// LEFT from 0 wraps to the whole stock, as in supply.
		key(LEFT);
		assertTrue(deal().startsWith("\u8d85\u8fc7\u6700\u5927\u88c5\u8f7d\u91cf"));
		assertEquals(0, ints("cargo")[1]);

		set("gold", 100);
		goodsShop();
		keys(RIGHT, 1);
		// Five units cost 770, so a single unit costs more than the 100 gold left.
		assertTrue(deal().startsWith("\u6ca1\u6709\u8db3\u591f\u7684\u4eca\u5e01"));
		assertEquals(100, num("gold"));
		assertEquals(295, table("cityStock")[0][0]);
	}

	@Test
	public void buyCamelsUpToFive() throws Exception {
		newGame();
		// Each camel costs 165 more than the last, 5% of the first price of 3300.
		int[] costs = {3300, 3465, 3630, 3795};
		for (int i = 0; i < 4; i++) {
			camelShop();
			assertTrue(deal().startsWith("\u5171\u82b1\u8d39\u91d1\u989d:" + costs[i] + "."));
			assertArrayEquals(new int[] {1, 0, 50}, table("caravan")[i + 1]);
		}
		assertEquals(30000 - 3300 - 3465 - 3630 - 3795, num("gold"));
		camelShop();
		key(DOWN);
		// Four bought camels plus the starting one fill all five rows, so a sixth buy is refused.
		assertTrue(deal().startsWith("\u4f60\u7684\u961f\u4f0d\u5df2\u8fbe\u5230\u6700\u5927\u89c4\u6a21"));

		table("caravan")[4][0] = 0;
		set("gold", 3000);
		camelShop();
		assertTrue(deal().startsWith("\u6ca1\u94b1\u5c31\u522b\u6765\u6df7"));
		assertEquals(0, table("caravan")[4][0]);
	}

	@Test
	public void sellGoodsAtTheCityPricesLessATenth() throws Exception {
		newGame();
		market(1);
		key(FIRE);
		scene(37);
		// With nothing carried, the sell list shows only its empty notice.
		assertPainted("\u6ca1\u6709\u4e1c\u897f\u53ef\u5356\uff01");
		key(FIRE);
		scene(33);
		// left with the right soft key, the list is built anew for the cargo carried next time
		key(FIRE);
		scene(37);
		key(RIGHT_SOFT);
		scene(33);

		ints("cargo")[3] = 10;
		key(FIRE);
		scene(37);
		assertFalse(painted().contains("\u6ca1\u6709\u4e1c\u897f\u53ef\u5356\uff01"));
		keys(RIGHT, 4);
		// Four of the ten units of good 3 sell for 417, leaving 6.
		assertTrue(deal().startsWith("\u5171\u83b7\u5f97\u91d1\u989d:417."));
		assertEquals(30417, num("gold"));
		assertEquals(6, ints("cargo")[3]);
	}

	@Test
	public void sellCamelUnlessTheRestCannotCarryTheCargo() throws Exception {
		newGame();
		ints("cargo")[0] = 1;
		camelsToSell();
		// One unit carried and no other camel, so this sale is refused.
		assertTrue(deal().startsWith("\u5356\u6389\u6b64\u9a86\u9a7c\u4f1a\u5c31\u8d85\u8f7d\u4e86"));
		assertEquals(1, table("caravan")[0][0]);

		ints("cargo")[0] = 0;
		camelsToSell();
		assertTrue(deal().startsWith("\u5171\u83b7\u5f97\u91d1\u989d:1350."));
		assertEquals(31350, num("gold"));
		assertEquals(0, table("caravan")[0][0]);
		// Selling the camel pays 1350 and lowers priceRate to 950.
		assertEquals(950, num("priceRate"));
	}

	@Test
	public void repairPaysTheMissingHealth() throws Exception {
		newGame();
		market(2);
		// A camel at full health pays nothing for repair.
		assertTrue(deal().startsWith("\u597d\u7684\u8fd8\u6765\u6cbb\u7597"));
		assertEquals(30000, num("gold"));

		table("caravan")[0][2] = 40;
		set("gold", 299);
		market(2);
		// Ten missing health points cost 300, so 299 gold is refused.
		assertTrue(deal().startsWith("\u94b1\u4e0d\u591f"));
		assertEquals(40, table("caravan")[0][2]);

		set("gold", 300);
		market(2);
		assertTrue(deal().startsWith("\u5df2\u4fee\u597d.\u5171\u82b1\u8d39\u91d1\u989d:300."));
		assertEquals(50, table("caravan")[0][2]);
		assertEquals(0, num("gold"));
	}

	@Test
	public void caravanShowsTheInvestedCitiesAndEachCamel() throws Exception {
		newGame();
		ints("investments")[1] = 10000;
		table("caravan")[1] = new int[] {1, 3, 70};
		cityItem(3);
		key(FIRE);
		scene(39);
		// city 1 holds investment, city 0 is where the caravan is
		assertPainted("ff0000 square at 130,67");
		assertTrue(painted().toString().contains("ffff square at 1"));
		key(FIRE);
		scene(24);
		key(DOWN);
		key(FIRE);
		scene(40);
		assertEquals(0, num("selection"));
		// the status screen counts the camels as it draws them
		waitFor("the status screen", () -> num("listLimit") == 1);
		key(DOWN);
		// With two camels the selection wraps from 1 back to 0.
		assertEquals(1, num("selection"));
		key(DOWN);
		assertEquals(0, num("selection"));
		key(FIRE);
		scene(24);
	}
}
