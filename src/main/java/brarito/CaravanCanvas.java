/*
 * Runs a caravan trading game on a 176x208 canvas. On each tick update() advances the shared frame
 * counter and runs one update routine for the current mode (intro, city, world map, battle, game
 * over or ending); repaint() then leads to render(), which draws that same mode. Within a mode the
 * scene field picks the sub-screen, and key presses go through handleKey to a per-mode handler
 * that reads inputMode and writes scene, selection or pendingChoice for the next update to
 * consume. Gold, cargo, the camels, city stock, investments and the clock outlive every mode, and
 * saveGame/loadGame keep them in one record. switchMode must be called after mode already holds
 * the new value, with the old mode as its argument, so it can free the old mode's images before
 * loading the new ones.
 */
package brarito;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class CaravanCanvas extends FullCanvas {
	// Column indices of camelStats
	private final int statAttack = 5;
	private final int statAttackRange = 6;
	/**
	 * Battle field size in pixels, passed to computeViewOffset; 352 is two screens wide, so the
	 * battle view scrolls sideways between unit x positions -176 and 160.
	 */
	private final int fieldHeight = 160;
	private final int fieldWidth = 352;
	private final int tileSize = 16;
	private final int statSkillDamage = 9;
	private final int statSupplyCost = 7;
	private final int statPrice = 0;
	private final int statUnitValue = 1;
	private final int statMaxHealth = 3;
	private final int levelHigh = 2;
	private final int levelLow = 0;
	/**
	 * Scene codes double as menu targets: menuKey and listKey turn a menu entry into base plus
	 * selection, so the codes of one menu's entries must stay consecutive. For example the market
	 * menu with base 32 reaches 32 buy, 33 sell and 34 repair. checkIncome only interrupts scenes
	 * below 199, which keeps the system codes 250 to 255 out of its reach.
	 */
	private final int sceneIncome = 199;
	private final int sceneDuel = 115;
	private final int sceneSupplyPanel = 109;
	private final int sceneResupply = 117;
	private final int sceneCommand = 104;
	private final int sceneSkillMenu = 105;
	private final int sceneBuyMenu = 32;
	private final int sceneBuyCamel = 36;
	private final int sceneCamelBought = 42;
	private final int sceneBuyGoods = 35;
	private final int sceneGoodsBought = 41;
	private final int sceneCityMenu = 20;
	private final int sceneGateMenu = 21;
	private final int sceneRepair = 34;
	private final int sceneRepaired = 45;
	private final int sceneEnemyDuel = 121;
	private final int sceneEnemySkill = 122;
	private final int sceneEnemyMove = 120;
	private final int sceneEnemyTurn = 119;
	/**
	 * Input mode for paged messages; every key handler sends keys in this mode to confirmKey.
	 */
	private final int inputMessage = 200;
	private final int sceneFleeResult = 118;
	private final int sceneQuit = 255;
	private final int sceneDefeat = 197;
	private final int sceneEnterCity = 102;
	private final int sceneHelp = 254;
	private final int sceneInvestMenu = 22;
	private final int sceneInvested = 31;
	private final int sceneInvestStatus = 30;
	private final int sceneAttackConfirm = 113;
	private final int sceneMoveConfirm = 112;
	private final int sceneAllySkill = 116;
	private final int sceneMarketMenu = 23;
	private final int sceneAllyMove = 114;
	private final int sceneStarved = 196;
	private final int sceneDepart = 27;
	private final int sceneDeparted = 47;
	private final int sceneMapEvent = 103;
	private final int sceneResume = 251;
	private final int sceneSellMenu = 33;
	private final int sceneSellCamel = 38;
	private final int sceneCamelSold = 44;
	private final int sceneSellGoods = 37;
	private final int sceneGoodsSold = 43;
	private final int sceneSaved = 252;
	private final int sceneAttackCursor = 107;
	private final int sceneFlee = 110;
	private final int sceneUseSkill = 108;
	private final int sceneMoveCursor = 106;
	private final int sceneSound = 253;
	private final int sceneNextAlly = 111;
	private final int sceneCaravanMenu = 24;
	private final int sceneCamelStatus = 40;
	private final int sceneWorldMapView = 39;
	private final int sceneSupply = 26;
	private final int sceneSupplied = 46;
	private final int sceneSystemMenu = 25;
	private final int sceneTalk = 28;
	private final int sceneMapMessage = 101;
	private final int sceneInvest = 29;
	private final int sceneWalk = 100;
	private final int sceneMapMenu = 250;
	private final int sceneVictory = 198;
	private final int duelFinalStep = 19;
	private final int eventRobbers = 6;
	protected final int screenHeight = 208;
	private final int statCapacity = 2;
	private final int statSkillCount = 8;
	private final int statMoveRange = 4;
	/**
	 * No key handler has a case for 256, so setting inputMode to it ignores keys during animations
	 * and mode changes.
	 */
	private final int inputNone = 256;
	private final int stepThird = 2;
	private final int modeBattle = 12;
	private final int modeCity = 10;
	private final int modeMap = 11;
	private final int modeGameOver = 13;
	private final int modeEnding = 14;
	protected final int canvasHeight = 208;
	private final int modeIntro = 9;
	protected final int screenWidth = 176;
	private final int levelMid = 1;
	protected final int canvasWidth = 176;
	private final int stepFirst = 0;
	private final int stepSecond = 1;
	/**
	 * Game action and raw key code of the last press, stored by keyPressed before any handler
	 * runs.
	 */
	private int gameAction;
	/**
	 * Row in caravan/allies or in enemies, depending on whose turn it is, of the unit now acting.
	 */
	private int activeUnit;
	/**
	 * Destination of a battle move; on the world map it holds instead the point from which the
	 * distance to the next map event is measured.
	 */
	private int targetX;
	private int targetY;
	private Image enemyStrikeImage;
	/**
	 * Row of the single unit targeted by a duel, or of the camel a robber heads for.
	 */
	private int targetIndex;
	/**
	 * Stage of the duel animation, from 0 to 20, advanced one step per tick by updateAllyDuel or
	 * updateEnemyDuel.
	 */
	private int duelStep;
	private Image shadowImage;
	private Image smallDigitsImage;
	private Image[] battleBackgrounds;
	private Image commandMenuImage;
	private Image commandCursorImage;
	private Image disabledCommandImage;
	/**
	 * eventText index used when the goods found by event 5 would not fit in the free capacity.
	 */
	private final int eventGoldTooHeavy = 7;
	private Image slashImage;
	/**
	 * Amount chosen for each of the city's three goods, indexed by the slot in cityGoods and not
	 * by good id.
	 */
	private int[] buyQuantities;
	private Image buyMenuImage;
	// price, unit value, capacity, max health, move range, attack, attack range, supply cost, skill uses, skill damage
	private final int[][] camelStats = new int[][] {{3000, 30, 50, 50, 4, 20, 2, 50, 4, 5},
			{6000, 50, 70, 60, 4, 30, 2, 100, 4, 10}, {12000, 85, 90, 70, 5, 40, 2, 150, 3, 15},
			{20000, 125, 110, 80, 5, 45, 3, 150, 3, 20}, {50000, 250, 150, 100, 6, 50, 3, 200, 2, 30}};
	/**
	 * Direction flags set by walkKey and cleared by keyReleased; walk acts only on the first one
	 * set, in the order up, down, left, right.
	 */
	private boolean movingDown;
	private Image spriteSheet;
	private boolean movingLeft;
	// per camel: owned flag, type, health
	private int[][] caravan;
	/**
	 * Caravan frame on the world map: 0-3 facing right, 4-7 left, 8-11 down and 12-15 up, with the
	 * low two bits stepping through the walk.
	 */
	private int walkFrame;
	// per ally: x, y, frame, skill uses left
	private int[][] allies;
	private boolean movingRight;
	private boolean movingUp;
	private Image camelNamesImage;
	/**
	 * Caravan position in screen-space world coordinates. The 1200x640 world map spans x from
	 * -1024 to 176 and y from -432 to 208, so world pixel x is mapX + 1024 and world pixel y is
	 * mapY + 432.
	 */
	private int mapX;
	private int mapY;
	/**
	 * Battle cursor in field coordinates; updateBattle centres the view on it each tick, and units
	 * moving set it to their own position.
	 */
	private int cursorX;
	private int cursorY;
	/**
	 * Scratch frame for animations: duels store the strike frame here, and skill animations park
	 * the actor's normal sprite frame here and restore it at the end.
	 */
	private int animFrame;
	/**
	 * Tick counter shared by the duel, skill, think and resupply animations and, as a loop
	 * counter, by planEnemyMove; each user resets it when it finishes.
	 */
	private int animCounter;
	private Image mainMenuImage;
	private Image cityTilesImage;
	/**
	 * The two camel types on sale in this city, from camelTypesForCity.
	 */
	private int[] camelsForSale;
	private Image gateMenuImage;
	/**
	 * Stock of each city's three goods; it starts at 300, buying lowers it, selling local goods
	 * raises it, and restock sets every entry back to 300 each month.
	 */
	private int[][] cityStock;
	/**
	 * Walk-in point of each of the 17 cities, in the same coordinates as mapX and mapY.
	 */
	private int[][] cityEntrances;
	/**
	 * City being visited, 0 to 16; it indexes every per-city table.
	 */
	private int cityIndex;
	/**
	 * Days of food left; consumeFood takes one per day on the map and starvation starts once it
	 * falls below 0.
	 */
	private int foodDays;
	/**
	 * Position in message where the next line starts, both for paged messages and the scrolling
	 * texts.
	 */
	private int textOffset;
	private int day;
	/**
	 * Indexed by month 1 to 12; slot 0 stays unused.
	 */
	private int[] daysInMonth;
	private Image worldTilesImage;
	/**
	 * True while the duel close-up covers the screen, so paintBattle skips the field background
	 * and the units.
	 */
	protected boolean duelActive;
	/**
	 * Which key handler case receives presses; update routines set it to the current scene's value
	 * on every tick.
	 */
	private int inputMode;
	// per enemy: x, y, frame, type, health
	private int[][] enemies;
	/**
	 * Index of the last map event into eventText; value 6 makes updateMapEvent start a battle.
	 */
	private int eventType;
	/**
	 * Hour picked each night at 23:30 at which a robbery may happen on the hour.
	 */
	private int robberyHour;
	private Image backImage;
	private Image allyStrikeImage;
	/**
	 * Set by nextMessagePage on the confirm that follows the last line; every reader clears it
	 * again.
	 */
	private boolean messageDone;
	private Image effectImage;
	public Font font;
	private Image frameImage;
	/**
	 * Set on each paint call; all draw helpers use it, so they may only run from inside paint.
	 */
	protected static Graphics graphics;
	/**
	 * In battle, true when the acting unit has a foe within attack range. Outside battle, true
	 * suppresses map events, robberies, food use and income notices while a final message is being
	 * shown.
	 */
	private boolean engaged;
	/**
	 * Set at a month change that paid income; cleared by finishMessage once the income notice has
	 * been read.
	 */
	private boolean incomePending;
	private int hour;
	private Image[] effectImages;
	private Image mapMenuImage;
	/**
	 * Gold invested in each city; invest refuses any amount that would push one city above 500000.
	 */
	private int[] investments;
	private Image investMenuImage;
	/**
	 * Good ids handled by the current city: slots 0 to 2 are the goods on sale and slot 3 is the
	 * specialty named in messages.
	 */
	private int[] cityGoods;
	private Image goodsIconsImage;
	/**
	 * Units carried of each of the 16 goods, indexed by good id.
	 */
	private int[] cargo;
	/**
	 * List price of each good in the current city, before priceRate scales it.
	 */
	private int[] prices;
	private Image goodsNamesImage;
	private int keyCode;
	/**
	 * True while switchMode runs; keyPressed drops every key meanwhile.
	 */
	protected boolean loading;
	private Image arrowImage;
	/**
	 * Scratch total: the free capacity left after a camel sale in sellCamel, or the total cargo on
	 * the status screen.
	 */
	private int cargoTotal;
	/**
	 * Rows hit by the current skill, packed at the front and padded with -1; every loop over it
	 * stops at the first -1.
	 */
	private int[] targets;
	private int[][] mapMarkers;
	private Image marketMenuImage;
	/**
	 * Index of the last entry in the camel lists. In the sell and repair lists it equals the camel
	 * count, so the row after the last camel is the back entry.
	 */
	private int listLimit;
	/**
	 * Last valid index into sellableGoods, or -1 when collectSellable must rebuild the list.
	 */
	private int sellableCount;
	/**
	 * Last selectable index of the battle skill menu and of the battle supply panel.
	 */
	private int commandLimit;
	/**
	 * Window of world tiles that drawWorldTiles draws, computed by computeVisibleTiles; the end
	 * indices are exclusive.
	 */
	private int tileEndX;
	private int tileEndY;
	private Image soundCursorImage;
	private int tileStartX;
	private int tileStartY;
	private int minute;
	private int gold;
	private int month;
	/**
	 * Name shown in the speaker box above a city talk; speakerWidth is its pixel width.
	 */
	private String speakerName;
	private int speakerWidth;
	/**
	 * Set by confirmKey; nextMessagePage cuts a new line only while it is true and clears it
	 * afterwards.
	 */
	private boolean nextPage;
	private Image digitsImage;
	public Brarito game;
	/**
	 * Allies and robbers merged into rows of x, y, sprite frame and health, sorted by y before
	 * drawing; rows 0-4 start as the allies and 5-9 as the robbers.
	 */
	private int[][] drawOrder;
	/**
	 * Per-mille price multiplier, 1000 meaning list price; trades move it through adjustPriceRate
	 * and each new month resets it.
	 */
	private int priceRate;
	protected boolean paused;
	private Image iconsImage;
	private int[] sellableGoods;
	private int[] sellQuantities;
	private Image sellMenuImage;
	/**
	 * Top-level state: 9 intro, 10 city, 11 map, 12 battle, 13 game over and 14 ending; any other
	 * value makes update and render do nothing.
	 */
	private int mode;
	private int scrollY;
	private int scrollLines;
	/**
	 * Highlighted entry of the current menu or list; most handlers reset it to 0 after a choice.
	 */
	private int selection;
	private Image mapImage;
	private Image statLabelsImage;
	private Image caravanMenuImage;
	/**
	 * Current sub-screen within the mode; the mode's update and paint routines both switch on it.
	 */
	public int scene;
	/**
	 * A confirmed choice waiting for the next update, or a saved scene: checkIncome parks the
	 * interrupted scene here, and openAttack and useSkill return to the sceneCommand stored here
	 * when their action is not allowed.
	 */
	private int pendingChoice;
	private String message;
	private int messageLength;
	private String messageLine;
	private Image systemMenuImage;
	private Image soundMenuImage;
	private Image markerImage;
	private Image statusDigitsImage;
	/**
	 * Tick counter from 0 to 99999, wrapping to 0; animations and random seeds are derived from
	 * it.
	 */
	protected static int frame = 0;
	/**
	 * Result of the last price calculation, read afterwards by adjustPriceRate and shown in
	 * messages.
	 */
	private int cost;
	private Image tableHeaderImage;
	/**
	 * Units in the last priced order, compared with free capacity before buying.
	 */
	private int cargoAmount;
	private Image rangeTileImage;
	private Image boltImage;
	/**
	 * Pixels added to field coordinates to get screen coordinates; computeViewOffset keeps the
	 * caravan or the battle cursor centred.
	 */
	private int viewOffsetX;
	private int viewOffsetY;
	private int year;

	/**
	 * Starts in the intro with one type-0 camel at full health, 30000 gold, the date set to the
	 * first of the first month at 08:00 and every city stocked at 300. The images loaded here are
	 * used by all modes and stay loaded for the whole run.
	 */
	public CaravanCanvas(Brarito game) {
		sellableCount = -1;
		mapX = 112;
		mapY = -80;
		walkFrame = 4;
		duelStep = 0;
		animCounter = 0;
		mode = 0;
		loading = false;
		paused = false;
		duelActive = false;
		// Rows are owned flag, type and health; only the first camel is owned, and the other rows
		// are placeholders that buyCamel overwrites.
		caravan = new int[][] {{1, 0, 50}, {0, 1, 0}, {0, 2, 0}, {0, 1, 0}, {0, 4, 0}};
		scene = 0;
		pendingChoice = 0;
		this.game = game;
		mode = modeIntro;
		daysInMonth = new int[13];
		investments = new int[17];
		cargo = new int[16];
		cityStock = new int[17][3];
		for (int i = 0; i < 17; i++) {
			for (int j = 0; j < 3; j++) {
				cityStock[i][j] = 300;
			}
		}
		nextPage = true;
		// No case of the old mode matches 256, so nothing is released; mode already holds the
		// intro, so this only loads the intro text.
		switchMode(256);
		Runtime.getRuntime().gc();
		year = 1501;
		month = 1;
		day = 1;
		hour = 8;
		minute = 0;
		daysInMonth[1] = 31;
		daysInMonth[2] = 28;
		daysInMonth[3] = 31;
		daysInMonth[4] = 30;
		daysInMonth[5] = 31;
		daysInMonth[6] = 30;
		daysInMonth[7] = 31;
		daysInMonth[8] = 31;
		daysInMonth[9] = 30;
		daysInMonth[10] = 31;
		daysInMonth[11] = 30;
		daysInMonth[12] = 31;
		gold = 30000;
		priceRate = 1000;
		// Images are read between loadResourceFile and releaseResources, a pattern every loader in
		// this class follows.
		game.loadResourceFile("image");
		frameImage = game.loadImage(8);
		spriteSheet = game.loadImage(3);
		systemMenuImage = game.loadImage(9);
		soundMenuImage = game.loadImage(18);
		soundCursorImage = game.loadImage(12);
		statusDigitsImage = game.loadImage(34);
		disabledCommandImage = game.loadImage(41);
		game.releaseResources();
		System.gc();
		font = Font.getDefaultFont();
	}

	/**
	 * Marks the acting unit with a 16-pixel marker 32 pixels above its tile that bobs by 2 pixels
	 * on every other frame; the negative image offset selects the third 16-pixel frame of the
	 * marker strip.
	 */
	private final void drawActiveMarker(int x, int y) {
		graphics.setClip(x + viewOffsetX, y - 32 + viewOffsetY - frame % 2 * 2, 16, 16);
		graphics.drawImage(markerImage, x + viewOffsetX - 32, y - 32 + viewOffsetY - frame % 2 * 2, 0);
	}

	/**
	 * Subtracts the acting camel type's skill damage from every robber listed in targets and hands
	 * on the turn; health may go below 0, and nextAlly's compaction then moves the dead robbers
	 * back.
	 */
	private final void applyAllySkillDamage() {
		for (int i = 0; i < 5 && targets[i] >= 0; i++) {
			enemies[targets[i]][4] -= camelStats[caravan[activeUnit][1]][statSkillDamage];
		}
		nextAlly();
	}

	/**
	 * Subtracts the acting robber type's skill damage from each listed camel, then passes to the
	 * next robber, whose turn begins by compacting the caravan.
	 */
	private final void applyEnemySkillDamage() {
		for (int i = 0; i < 5 && targets[i] >= 0; i++) {
			caravan[targets[i]][2] -= camelStats[enemies[activeUnit][3]][statSkillDamage];
		}
		nextEnemy();
	}

	/**
	 * Duel close-up: the backdrop band at y 64, eleven 16-pixel ground tiles at y 111, and filled
	 * bands above and below in the current colour.
	 */
	private final void drawDuelBackground() {
		graphics.setClip(0, 0, 176, 208);
		graphics.drawImage(battleBackgrounds[0], 0, 64, 0);
		for (int i = 0; i < 11; i++) {
			graphics.drawImage(battleBackgrounds[1], i * 16, 111, 0);
		}
		graphics.fillRect(0, 0, 176, 64);
		graphics.fillRect(0, 144, 176, 64);
	}

	/**
	 * Draws the player's duel by step: black bars while opening and closing (steps 0, 1, 19 and
	 * 20), the close-up in between with the camel on the left and the robber on the right, the
	 * projectile during step 14, hit frames in 15 and 16, and the rising damage number in 18.
	 */
	private final void drawAllyDuel() {
		if (duelStep > 1 && duelStep < 20) {
			drawDuelBackground();
		}
		if (duelStep > 1 && duelStep < 20) {
			if (duelStep >= 15 && duelStep <= 15) {
				graphics.setClip(144, 111, 32, 32);
				graphics.drawImage(spriteSheet, -496 + animCounter / 2 * 2, 111, 0);
			} else {
				graphics.setClip(144, 111, 32, 32);
				graphics.drawImage(spriteSheet, -496, 111, 0);
			}
		}
		if (duelStep > 1 && duelStep < 20) {
			if (duelStep >= 10 && duelStep <= 13) {
				if (duelStep < 14) {
					graphics.setClip(0, 111, 32, 32);
					graphics.drawImage(allyStrikeImage, 0 - animFrame * 32, 111, 0);
				}
			} else {
				graphics.setClip(0, 111, 32, 32);
				graphics.drawImage(spriteSheet, 0, 111, 0);
			}
		}
		if (duelStep >= 2 && duelStep <= 18) {
			if (duelStep == 14) {
				graphics.setClip(32 + animCounter, 113, 20, 8);
				graphics.drawImage(arrowImage, 32 + animCounter, 113, 0);
			} else if (duelStep == 15) {
				graphics.setClip(144, 113, 20, 8);
				graphics.drawImage(arrowImage, 144 - animFrame / 2 * 20, 113, 0);
			} else if (duelStep == 16) {
				graphics.setClip(155, 111, 14, 17);
				graphics.drawImage(slashImage, 155 - animFrame / 2 * 20, 111, 0);
			} else if (duelStep == 18) {
				viewOffsetX = 0;
				viewOffsetY = 0;
				// The number shows the health actually lost: the attack capped at the target's
				// remaining health, so an attack of 20 against a robber with 12 left shows 12.
				drawNumber(enemies[targetIndex][4] > camelStats[caravan[activeUnit][1]][statAttack]
						? camelStats[caravan[activeUnit][1]][statAttack] : enemies[targetIndex][4], 160, 113 - animCounter, 6, 5, 1, 2);
			}
		} else {
			// Bars grow from the top and bottom edges by animCounter pixels each and cover the
			// whole screen once it passes 104.
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, 176, animCounter);
			graphics.fillRect(0, 208 - animCounter, 176, animCounter);
		}
	}

	/**
	 * Draws the damage number over each skill target, capped at that target's remaining health;
	 * rise is each skill's own lift and animCounter makes the number float up.
	 */
	private final void drawDamageOnEnemies(int rise) {
		for (int i = 0; i < 5 && targets[i] >= 0; i++) {
			drawNumber(enemies[targets[i]][4] > camelStats[caravan[activeUnit][1]][statSkillDamage]
					? camelStats[caravan[activeUnit][1]][statSkillDamage] : enemies[targets[i]][4], enemies[targets[i]][0] + 16,
					enemies[targets[i]][1] + 47 + 2 - animCounter - rise, 6, 5, 1, 2);
		}
	}

	/**
	 * Advances the duel one step per tick: the bars close 16 pixels a tick until past 119, reopen,
	 * steps 2 to 12 play the attacker, step 14 moves the projectile 8 pixels a tick until past
	 * 104, 15 and 16 run 5 frames each, and 18 lifts the number for 8 ticks. Only then is the
	 * damage applied, after which the bars close and reopen and nextAlly takes over.
	 */
	private final void updateAllyDuel() {
		if (duelStep == 0) {
			animCounter += 16;
			if (animCounter > 119) {
				duelStep = 1;
				// From here on the close-up replaces the field in paintBattle until step 19 ends.
				duelActive = true;
			}
		} else if (duelStep == 1) {
			animCounter -= 16;
			if (animCounter < 0) {
				duelStep = 2;
			}
		} else if (duelStep < 13) {
			duelStep++;
			if (duelStep > 9) {
				// Steps 10 to 13 alternate between the two strike frames.
				animFrame = duelStep % 2;
			}
		} else if (duelStep == 13) {
			duelStep++;
			animCounter = 0;
		} else if (duelStep == 14) {
			animCounter += 8;
			if (animCounter > 104) {
				duelStep = 15;
				animCounter = 0;
			}
		} else if (duelStep == 15) {
			animCounter++;
			animFrame = animCounter + 2;
			if (animCounter == 5) {
				duelStep = 16;
				animCounter = 0;
			}
		} else if (duelStep == 16) {
			animCounter++;
			animFrame = animCounter;
			if (animCounter == 5) {
				duelStep = 17;
				animCounter = 0;
				animFrame = 0;
			}
		} else if (duelStep == 17) {
			duelStep = 18;
		} else if (duelStep == 18) {
			animCounter++;
			if (animCounter == 8) {
				duelStep = 19;
				animCounter = 0;
				animFrame = 0;
				// Damage lands only at the end of step 18, after the number has been shown.
				enemies[targetIndex][4] -= camelStats[caravan[activeUnit][1]][statAttack];
			}
		} else if (duelStep == 19) {
			animCounter += 16;
			if (animCounter > 119) {
				duelStep = 20;
				duelActive = false;
			}
		} else if (duelStep == 20) {
			animCounter -= 16;
			if (animCounter < 0) {
				nextAlly();
				// Resetting the step lets the next duel start again from the opening bars.
				duelStep = 0;
				animCounter = 0;
				animFrame = 0;
			}
		}
	}

	/**
	 * Draws the backdrop twice, 176 pixels apart, so either half of the 352-pixel field is covered
	 * whatever the horizontal offset; the extra -8 matches the 8 pixels updateBattle adds to
	 * viewOffsetX.
	 */
	private final void drawBattleBackground() {
		graphics.drawImage(battleBackgrounds[0], 0 + viewOffsetX - 8, 0, 0);
		graphics.drawImage(battleBackgrounds[0], -176 + viewOffsetX - 8, 0, 0);
		for (int i = 0; i < 11; i++) {
			graphics.drawImage(battleBackgrounds[1], i * 16, 47, 0);
		}
	}

	/**
	 * Draws drawOrder rows with positive health in sorted order. A frame below 100 is a plain
	 * sprite frame; 100 to 9999 shows sprite frame value/100 plus the overlay of effectImages[1];
	 * 10000 and up shows only effectImages[2], alternating by frame parity. Example: 2502 draws
	 * sprite frame 25 with the overlay, 12502 the second effect at frame 0 or 1.
	 */
	private final void drawUnits() {
		System.out.println("xH" + viewOffsetX);
		for (int i = 0; i < 10; i++) {
			if (drawOrder[i][3] > 0) {
				if (drawOrder[i][2] < 100) {
					// Sprites are 32x32 and drawn 8 pixels left of and 16 pixels above the unit's
					// tile position.
					graphics.setClip(drawOrder[i][0] - 8 + viewOffsetX, drawOrder[i][1] - 16 + viewOffsetY, 32, 32);
					graphics.drawImage(spriteSheet, drawOrder[i][0] - 8 - drawOrder[i][2] * 32 + viewOffsetX,
							drawOrder[i][1] - 16 + viewOffsetY, 0);
				} else if (drawOrder[i][2] < 10000) {
					graphics.setClip(drawOrder[i][0] - 8 + viewOffsetX, drawOrder[i][1] - 16 + viewOffsetY, 32, 32);
					graphics.drawImage(spriteSheet, drawOrder[i][0] - 8 - drawOrder[i][2] / 100 * 32 + viewOffsetX,
							drawOrder[i][1] - 16 + viewOffsetY, 0);
					graphics.setClip(drawOrder[i][0] - 8 + viewOffsetX - 24, drawOrder[i][1] - 16 + viewOffsetY - 6, 80, 43);
					graphics.drawImage(effectImages[1], drawOrder[i][0] - 8 + viewOffsetX - 24 - (animCounter - 5) % 3 * 80,
							drawOrder[i][1] - 16 + viewOffsetY - 6, 0);
				} else {
					graphics.setClip(drawOrder[i][0] - 8 + viewOffsetX - 7, drawOrder[i][1] - 16 + viewOffsetY - 6, 41, 38);
					graphics.drawImage(effectImages[2],
							drawOrder[i][0] - 8 - (drawOrder[i][2] / 10000 - 1 + frame % 2) * 41 - 7 + viewOffsetX,
							drawOrder[i][1] - 16 - 6 + viewOffsetY, 0);
				}
				graphics.setClip(0, 0, 176, 208);
				// Each unit gets a shadow under its sprite and its health number beneath the tile.
				graphics.drawImage(shadowImage, drawOrder[i][0] + viewOffsetX, drawOrder[i][1] + 16 + viewOffsetY, 0);
				int numberX = drawOrder[i][0] + 16 + 4 - 8;
				int numberY = drawOrder[i][1] + 16 + 3;
				drawNumber(drawOrder[i][3], numberX, numberY, 6, 5, 1, 0);
			}
		}
	}

	/**
	 * Battle resupply panel: selection is the amount of health to restore and the second figure is
	 * its price, amount times unit value times 2.
	 */
	private final void drawSupplyPanel() {
		drawFrame(0, 0, 72, 62);
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(0xFFFFFF);
		graphics.drawString("\u8865\u7ed9\u91cf\uff1a", 6, 6, 0);
		graphics.setColor(0x00FFFF);
		graphics.drawArc(6, 31, 20, 20, 0, 360);
		graphics.drawRect(10, 35, 12, 12);
		drawStatusDigits(56, 23, selection, 0);
		drawStatusDigits(56, 48, selection * camelStats[caravan[activeUnit][1]][statUnitValue] * 2, 0);
	}

	/**
	 * If the price exceeds gold the refusal message is shown; otherwise the restored amount floats
	 * up above the camel.
	 */
	private final void drawResupply() {
		if (cost > gold) {
			drawMessage();
		} else {
			drawNumber(pendingChoice - sceneResupply, allies[activeUnit][0] + 16, allies[activeUnit][1] - 16 - animCounter, 6, 5, 1, 1);
		}
	}

	/**
	 * Either pages the refusal message and returns to the panel with pendingChoice cleared, or
	 * after 8 ticks adds the amount to the camel's health, takes the gold and ends this camel's
	 * turn.
	 */
	private final void updateResupply() {
		if (cost > gold) {
			inputMode = inputMessage;
			nextMessagePage();
			if (messageDone) {
				messageDone = false;
				nextPage = true;
				messageLine = "";
				scene = sceneSupplyPanel;
				pendingChoice = 0;
			}
		} else {
			animCounter++;
			if (animCounter == 8) {
				// pendingChoice holds sceneResupply plus the amount chosen in the panel.
				int amount = pendingChoice - sceneResupply;
				caravan[activeUnit][2] += amount;
				gold -= cost;
				animCounter = 0;
				nextAlly();
				pendingChoice = 0;
			}
		}
	}

	/**
	 * Runs each tick in the panel scene. commandLimit becomes the camel's missing health, so the
	 * panel offers 0 up to that amount. A confirmed amount above 0 is priced at amount x unit
	 * value x 2 (10 points on a type-0 camel cost 10 x 30 x 2 = 600), while 0 returns to the
	 * command menu.
	 */
	private final void startResupply() {
		inputMode = sceneSupplyPanel;
		commandLimit = camelStats[caravan[activeUnit][1]][statMaxHealth] - caravan[activeUnit][2];
		if (pendingChoice > sceneResupply) {
			cost = pendingChoice - sceneResupply;
			cost = cost * camelStats[caravan[activeUnit][1]][statUnitValue] * 2;
			if (cost > gold) {
				// The message is only prepared here; updateResupply pages it after testing the
				// same condition.
				showMessage("\u6ca1\u6709\u8db3\u591f\u7684\u94f6\u4e24");
			}
			scene = sceneResupply;
		} else if (pendingChoice == sceneResupply) {
			scene = sceneCommand;
			pendingChoice = 0;
		}
	}

	/**
	 * Draws in layers: the field, then ground marks for the scene (move or attack range, skill
	 * ground effects), then the units sorted by y, then the scene's foreground such as a menu, the
	 * cursor, the duel close-up or a message.
	 */
	private final void paintBattle() {
		if (!duelActive) {
			drawBattleBackground();
		}
		switch (scene) {
			case sceneMoveCursor:
				drawRange(camelStats[caravan[activeUnit][1]][statMoveRange], 1, allies[activeUnit][0], allies[activeUnit][1]);
				break;
			case sceneAttackCursor:
				drawRange(camelStats[caravan[activeUnit][1]][statAttackRange], 0, allies[activeUnit][0], allies[activeUnit][1]);
				break;
			case sceneAllySkill:
				drawAllySkillGround();
				break;
			case sceneEnemyTurn:
				drawEnemyRange();
				break;
			case sceneEnemySkill:
				drawEnemySkillGround();
				break;
			default:
				break;
		}
		if (!duelActive) {
			drawUnits();
		}
		switch (scene) {
			case sceneCommand:
				drawCommandMenu();
				break;
			case sceneSkillMenu:
				drawSkillMenu();
				break;
			case sceneMoveCursor:
				drawCursor();
				break;
			case sceneAttackCursor:
				drawCursor();
				break;
			case sceneSupplyPanel:
				drawSupplyPanel();
				break;
			case sceneDuel:
				drawAllyDuel();
				break;
			case sceneAllySkill:
				drawAllySkill();
				break;
			case sceneResupply:
				drawResupply();
				break;
			case sceneFleeResult:
				drawMessage();
				break;
			case sceneEnemyDuel:
				drawEnemyDuel();
				break;
			case sceneEnemySkill:
				drawEnemySkill();
				break;
			case sceneDefeat:
				drawMessage();
				break;
			case sceneVictory:
				drawMessage();
				break;
			default:
				break;
		}
	}

	/**
	 * Drops the battle images and unit arrays so the collector can reclaim them before the next
	 * mode loads.
	 */
	private final void releaseBattle() {
		battleBackgrounds = null;
		effectImages = null;
		enemyStrikeImage = null;
		slashImage = null;
		allyStrikeImage = null;
		arrowImage = null;
		markerImage = null;
		rangeTileImage = null;
		smallDigitsImage = null;
		shadowImage = null;
		commandMenuImage = null;
		commandCursorImage = null;
		effectImage = null;
		boltImage = null;
		allies = null;
		enemies = null;
		drawOrder = null;
		targets = null;
		System.gc();
	}

	/**
	 * Loads the battle images, clears targets to -1, and places the owned camels on the left edge
	 * and the robbers on the right; the first camel acts first.
	 */
	private final void loadBattle() {
		game.loadResourceFile("image");
		battleBackgrounds = new Image[2];
		effectImages = new Image[3];
		targets = new int[5];
		for (int i = 0; i < 5; i++) {
			targets[i] = -1;
		}
		battleBackgrounds[0] = game.loadImage(6);
		battleBackgrounds[1] = game.loadImage(7);
		enemyStrikeImage = game.loadImage(1);
		slashImage = game.loadImage(2);
		allyStrikeImage = game.loadImage(5);
		arrowImage = game.loadImage(11);
		markerImage = game.loadImage(36);
		rangeTileImage = game.loadImage(37);
		smallDigitsImage = game.loadImage(40);
		shadowImage = game.loadImage(42);
		commandMenuImage = game.loadImage(38);
		commandCursorImage = game.loadImage(39);
		effectImage = game.loadImage(43);
		boltImage = game.loadImage(44);
		for (int i = 0; i < 3; i++) {
			effectImages[i] = game.loadImage(45 + i);
		}
		game.releaseResources();
		System.gc();
		allies = new int[5][4];
		enemies = new int[5][5];
		drawOrder = new int[10][4];
		// placeAllies reads caravan, so the camels owned at this moment are the ones that fight.
		placeAllies();
		placeEnemies();
		activeUnit = 0;
	}

	private final void battleKey() {
		switch (inputMode) {
			case sceneCommand:
				// Command entries lead to scenes 106 to 110 (move cursor, attack cursor, skill,
				// supply panel, flee); selection 5 ends the camel's turn through sceneNextAlly.
				menuKey(5, sceneMoveCursor, sceneNextAlly);
				break;
			case sceneSkillMenu:
				menuKey(commandLimit, sceneAttackCursor, sceneNextAlly);
				break;
			case sceneMoveCursor:
				moveCursor(sceneMoveConfirm);
				break;
			case sceneAttackCursor:
				moveCursor(sceneAttackConfirm);
				break;
			case sceneSupplyPanel:
				// Any confirmed amount, including 0, becomes pendingChoice = sceneResupply +
				// amount for startResupply.
				menuKey(commandLimit, sceneResupply, sceneResupply);
				break;
			case inputMessage:
				confirmKey();
				break;
			default:
				break;
		}
	}

	/**
	 * Greys out entries 1 and 2 when no robber is in range and entry 2 when the camel has no skill
	 * uses left; the 23-pixel cursor is then covered with the grey image when it sits on a
	 * disabled entry.
	 */
	private final void drawCommandMenu() {
		drawActiveMarker(allies[activeUnit][0], allies[activeUnit][1]);
		graphics.setClip(0, 0, 176, 208);
		graphics.drawImage(commandMenuImage, 0, 0, 0);
		if (!engaged) {
			graphics.setClip(16, 0, 32, 16);
			graphics.drawImage(disabledCommandImage, 16, 0, 0);
		} else if (allies[activeUnit][3] == 0) {
			graphics.setClip(32, 0, 16, 16);
			graphics.drawImage(disabledCommandImage, 32, 0, 0);
		}
		graphics.setClip(selection * 16, 0, 23, 23);
		// The cursor strip holds one 23-pixel frame per entry, so the image is shifted by 23 per
		// entry while the clip moves 16.
		graphics.drawImage(commandCursorImage, selection * 16 - selection * 23, 0, 0);
		// Covers the cursor with the grey image for attack or skill while no robber is in range,
		// or for skill when uses ran out.
		if (selection != 1 && selection != 2 || engaged) {
			if (selection == 2 && allies[activeUnit][3] == 0) {
				graphics.setClip(selection * 16, 0, 23, 16);
				graphics.drawImage(disabledCommandImage, selection * 16, 0, 0);
				graphics.setClip(selection * 16, 16, 23, 7);
				graphics.drawImage(disabledCommandImage, selection * 16, 16, 0);
			}
		} else {
			graphics.setClip(selection * 16, 0, 23, 16);
			graphics.drawImage(disabledCommandImage, selection * 16, 0, 0);
			graphics.setClip(selection * 16, 16, 23, 7);
			graphics.drawImage(disabledCommandImage, selection * 16, 16, 0);
		}
	}

	/**
	 * Runs each tick in the command scene; pendingChoice keeps sceneCommand so that attack or
	 * skill can fall back here when they are not allowed.
	 */
	private final void openCommandMenu() {
		if (allies[activeUnit][3] < 0) {
			commandLimit = 1;
		} else {
			commandLimit = 2;
		}
		inputMode = sceneCommand;
		pendingChoice = sceneCommand;
	}

	/**
	 * Skill menu after a move, drawn from command menu icons; the cursor frame differs for the
	 * first entry, the last entry (commandLimit) and anything between.
	 */
	private final void drawSkillMenu() {
		drawActiveMarker(allies[activeUnit][0], allies[activeUnit][1]);
		graphics.setClip(0, 0, 16, 16);
		graphics.drawImage(commandMenuImage, -16, 0, 0);
		graphics.setClip(16, 0, 16, 16);
		graphics.drawImage(commandMenuImage, -16, 0, 0);
		graphics.setClip(32, 0, 16, 16);
		graphics.drawImage(commandMenuImage, -48, 0, 0);
		if (selection == 0) {
			graphics.setClip(0, 0, 23, 23);
			graphics.drawImage(commandCursorImage, -23, 0, 0);
		} else if (selection == commandLimit) {
			graphics.setClip(selection * 16, 0, 23, 23);
			graphics.drawImage(commandCursorImage, selection * 16 - 115, 0, 0);
		} else {
			graphics.setClip(16, 0, 23, 23);
			graphics.drawImage(commandCursorImage, -30, 0, 0);
		}
	}

	/**
	 * Puts keys into skill-menu mode and records the menu for fallbacks, like openCommandMenu.
	 */
	private final void openSkillMenu() {
		inputMode = sceneSkillMenu;
		pendingChoice = sceneSkillMenu;
	}

	// Rows of the starting formation for a group of (size + 1) units
	private final int formationRow(int size, int pick) {
		// The table lists the rows for group sizes 1 to 5 one after another, group size+1 starting
		// at index size*(size+1)/2, and pick chooses within the group (0 to size). Example: three
		// units (size 2) start at index 3 and use rows 0, 4 and 8.
		return (new int[] {5, 2, 6, 0, 4, 8, 1, 3, 6, 8, 0, 2, 4, 6, 8})[size * (size + 1) / 2 + pick];
	}

	/**
	 * Starts the /res/battle.out track whenever the player sits in PREFETCHED, the state a stopped
	 * player falls back to, then centres the view on the cursor, runs the scene's step and resorts
	 * units for drawing. The flee, defeat and victory scenes return early because they can leave
	 * battle mode and free the arrays sortDrawOrder reads.
	 */
	private final void updateBattle() {
		if (game.soundEnabled && game.player != null) {
			if (game.player.getState() == Player.PREFETCHED) {
				game.playMusic("/res/battle.out", -1);
			}
		}
		computeViewOffset(cursorX, cursorY, fieldWidth, fieldHeight);
		// The 8-pixel shift lines up with the -8 used when drawing sprites and background; the
		// vertical offset is fixed at 0 because the field fits the screen height.
		viewOffsetX += 8;
		viewOffsetY = 0;
		switch (scene) {
			case sceneCommand:
				openCommandMenu();
				break;
			case sceneSkillMenu:
				openSkillMenu();
				break;
			case sceneMoveCursor:
				inputMode = sceneMoveCursor;
				break;
			case sceneAttackCursor:
				openAttack();
				break;
			case sceneUseSkill:
				useSkill();
				break;
			case sceneSupplyPanel:
				startResupply();
				break;
			case sceneFlee:
				flee();
				break;
			case sceneNextAlly:
				nextAlly();
				break;
			case sceneMoveConfirm:
				confirmMove();
				break;
			case sceneAttackConfirm:
				confirmAttack();
				break;
			case sceneAllyMove:
				moveAlly();
				break;
			case sceneDuel:
				updateAllyDuel();
				break;
			case sceneAllySkill:
				updateAllySkill();
				break;
			case sceneResupply:
				updateResupply();
				break;
			case sceneFleeResult:
				updateFlee();
				return;
			case sceneEnemyTurn:
				enemyThink();
				break;
			case sceneEnemyMove:
				moveEnemy();
				break;
			case sceneEnemyDuel:
				updateEnemyDuel();
				break;
			case sceneEnemySkill:
				updateEnemySkill();
				break;
			case sceneDefeat:
				updateDefeat();
				return;
			case sceneVictory:
				updateVictory();
				return;
			default:
				break;
		}
		sortDrawOrder();
	}

	/**
	 * Moves the cursor by one 16-pixel tile within x -176 to 144 and y 48 to 192; a confirm
	 * switches to nextScene, which checks whether the tile is a valid target.
	 */
	private final void moveCursor(int nextScene) {
		if (gameAction == Canvas.RIGHT) {
			if (cursorX < 144) {
				cursorX += 16;
			}
		} else if (gameAction == Canvas.LEFT) {
			if (cursorX > -176) {
				cursorX -= 16;
			}
		} else if (gameAction == Canvas.UP) {
			if (cursorY > 48) {
				cursorY -= 16;
			}
		} else if (gameAction == Canvas.DOWN) {
			if (cursorY < 192) {
				cursorY += 16;
			}
		} else if (gameAction == Canvas.FIRE || keyCode == -6) {
			scene = nextScene;
		}
	}

	/**
	 * Lists the two camel types on sale with the price at the current rate, then health, move
	 * range, attack and attack range; selection 2 is the back entry.
	 */
	private final void drawCamelShop() {
		drawShopFrame();
		graphics.setClip(76, 9, 24, 11);
		graphics.drawImage(marketMenuImage, 76, 9, 0);
		if (selection < 2) {
			drawCamelIcon();
		} else {
			drawBackIcon();
		}
		graphics.setClip(26, 40, 60, 11);
		// The camel name strip holds one 16-pixel row per type, selected by the negative y offset.
		graphics.drawImage(camelNamesImage, 26, 40 - camelsForSale[0] * 16, Graphics.LEFT | Graphics.TOP);
		drawDigits(142, 42, camelStats[camelsForSale[0]][statPrice] * priceRate / 1000, 0);
		drawDigits(50, 61, camelStats[camelsForSale[0]][statMaxHealth], 2);
		drawDigits(74, 61, camelStats[camelsForSale[0]][statMoveRange], 2);
		drawDigits(106, 61, camelStats[camelsForSale[0]][statAttack], 2);
		drawDigits(142, 61, camelStats[camelsForSale[0]][statAttackRange], 0);
		graphics.setClip(26, 85, 60, 11);
		graphics.drawImage(camelNamesImage, 26, 85 - camelsForSale[1] * 16, Graphics.LEFT | Graphics.TOP);
		drawDigits(142, 87, camelStats[camelsForSale[1]][statPrice] * priceRate / 1000, 0);
		drawDigits(50, 106, camelStats[camelsForSale[1]][statMaxHealth], 2);
		drawDigits(74, 106, camelStats[camelsForSale[1]][statMoveRange], 2);
		drawDigits(106, 106, camelStats[camelsForSale[1]][statAttack], 2);
		drawDigits(142, 106, camelStats[camelsForSale[1]][statAttackRange], 0);
		graphics.setClip(76, 130, 24, 11);
		graphics.drawImage(backImage, 76, 130, Graphics.LEFT | Graphics.TOP);
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(255, 255, 255);
		if (selection < 2) {
			graphics.drawRect(24, 38 + selection * 45, 126, 33);
		} else {
			graphics.drawRect(24, 128, 126, 15);
		}
	}

	/**
	 * Runs each tick in the camel shop. Once a choice is confirmed it finds the first unowned
	 * slot, charges the price at the current rate plus 10% (3000 becomes 3300 at rate 1000), and
	 * fills the slot with a full-health camel of that type.
	 */
	private final void buyCamel() {
		inputMode = sceneBuyCamel;
		if (pendingChoice > 0) {
			int slot;
			// Owned camels are kept at the front, so the first unowned slot is the free one and
			// reaching 5 means the caravan is full.
			for (slot = 0; slot < caravan.length && caravan[slot][0] != 0; slot++) {}
			if (slot < 5) {
				cost = camelStats[camelsForSale[selection]][statPrice] * priceRate / 1000 * 110 / 100;
				if (gold >= cost) {
					showMessage("\u5171\u82b1\u8d39\u91d1\u989d:" + cost
							+ ".\u5df2\u6536\u53d6\u6210\u4ea4\u989d\u768410%\u4e3a\u57ce\u5e02\u5efa\u8bbe\u8d39.");
					gold -= cost;
					// Direction 0 raises priceRate by a step that grows with cost.
					adjustPriceRate(0);
					caravan[slot][0] = 1;
					caravan[slot][1] = camelsForSale[selection];
					caravan[slot][2] = camelStats[camelsForSale[selection]][statMaxHealth];
				} else {
					showMessage("\u6ca1\u94b1\u5c31\u522b\u6765\u6df7!!!");
				}
			} else {
				showMessage("\u4f60\u7684\u961f\u4f0d\u5df2\u8fbe\u5230\u6700\u5927\u89c4\u6a21,\u628a\u4e00\u4e9b\u9a86\u9a7c\u6362\u6210\u94b1\u540e,\u624d\u80fd\u518d\u4e70.");
			}
			selection = 0;
			scene = sceneCamelBought;
			pendingChoice = 0;
		}
	}

	/**
	 * Two 14-pixel entries cut from the buy menu strip plus the back entry, with the yellow box on
	 * selection.
	 */
	private final void drawBuyMenu() {
		drawFrame(30, 30, 65, 57);
		for (int i = 0; i < 2; i++) {
			graphics.setClip(39, 39 + i * 14, 48, 16);
			graphics.drawImage(buyMenuImage, 39, 39 + i * 14 - i * 16, 0);
		}
		graphics.setClip(51, 67, 24, 16);
		graphics.drawImage(backImage, 51, 67, 0);
		graphics.setColor(255, 255, 0);
		graphics.setClip(0, 0, 176, 208);
		graphics.drawRect(37, 37 + selection * 14, 50, 15);
	}

	/**
	 * Shows the city's three goods with the chosen amounts and current prices. The name sheet
	 * holds 8 names per 48-pixel column, so good id 11 sits in column 1, row 3; the icon at the
	 * bottom shows the highlighted good.
	 */
	private final void drawGoodsShop() {
		drawShopFrame();
		graphics.setClip(76, 9, 24, 11);
		graphics.drawImage(marketMenuImage, 76, 9, 0);
		graphics.setClip(28, 37, 35, 11);
		graphics.drawImage(tableHeaderImage, 28, 37, Graphics.LEFT | Graphics.TOP);
		graphics.setClip(83, 37, 24, 11);
		graphics.drawImage(tableHeaderImage, 83, 21, Graphics.LEFT | Graphics.TOP);
		graphics.setClip(120, 37, 24, 11);
		graphics.drawImage(tableHeaderImage, 120, 5, Graphics.LEFT | Graphics.TOP);
		for (int i = 0; i < 3; i++) {
			graphics.setClip(28, 53 + i * 19, 48, 11);
			graphics.drawImage(goodsNamesImage, 28 - cityGoods[i] / 8 * 48, 53 + i * 19 - cityGoods[i] % 8 * 16, 0);
			drawDigits(99, 56 + i * 19, buyQuantities[selection / 5 * 5 + i], 1);
			drawDigits(136, 56 + i * 19, prices[cityGoods[i]] * priceRate / 1000, 0);
		}
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(163, 144, 118);
		graphics.drawRect(26, 49 + selection * 19, 120, 19);
		graphics.setClip(8, 184, 16, 16);
		graphics.drawImage(goodsIconsImage, 8 - cityGoods[selection] * 16, 184, 0);
	}

	/**
	 * Left and right change the amount for the highlighted good, wrapping between 0 and the city's
	 * stock; up and down move between the three goods. Confirm stores base + selection in
	 * pendingChoice, which buyGoods only treats as a flag.
	 */
	protected final void buyGoodsKey(int last, int base, int backScene) {
		if (gameAction == Canvas.RIGHT) {
			if (buyQuantities[selection] == cityStock[cityIndex][selection]) {
				buyQuantities[selection] = 0;
			} else {
				buyQuantities[selection]++;
			}
		} else if (gameAction == Canvas.LEFT) {
			if (buyQuantities[selection] == 0) {
				buyQuantities[selection] = cityStock[cityIndex][selection];
			} else {
				buyQuantities[selection]--;
			}
		} else if (gameAction == Canvas.DOWN) {
			if (selection == last) {
				selection = 0;
			} else {
				selection++;
			}
		} else if (gameAction == Canvas.UP) {
			if (selection == 0) {
				selection = last;
			} else {
				selection--;
			}
		} else if (gameAction != Canvas.FIRE && keyCode != -6) {
			if (keyCode == -7) {
				scene = backScene;
				selection = 0;
			}
		} else {
			pendingChoice = base + selection;
			selection = 0;
		}
	}

	/**
	 * Prices the whole order with computeTrade. An empty order returns to the buy menu; otherwise
	 * the goods must fit the free capacity and the price must fit the gold before cargo grows and
	 * city stock shrinks. All amounts are cleared whatever the outcome.
	 */
	private final void buyGoods() {
		inputMode = sceneBuyGoods;
		if (pendingChoice > 0) {
			computeTrade(buyQuantities, 0);
			if (cost == 0) {
				scene = sceneBuyMenu;
				pendingChoice = 0;
				return;
			}
			int free = freeCapacity();
			if (cargoAmount <= free) {
				if (cost <= gold) {
					showMessage("\u5171\u82b1\u8d39\u91d1\u989d:" + cost
							+ ".\u5df2\u6536\u53d6\u6210\u4ea4\u989d\u768410%\u4e3a\u57ce\u5e02\u5efa\u8bbe\u8d39."
							+ specialtyName() + "\u662f\u6211\u4eec\u8fd9\u91cc\u7684\u7279\u4ea7\u54c1");
					gold -= cost;
					for (int i = 0; i < buyQuantities.length; i++) {
						// buyQuantities is indexed by city slot, so the good id comes from
						// cityGoods while cityStock uses the slot.
						cargo[cityGoods[i]] += buyQuantities[i];
						cityStock[cityIndex][i] -= buyQuantities[i];
					}
					adjustPriceRate(0);
				} else {
					showMessage("\u6ca1\u6709\u8db3\u591f\u7684\u4eca\u5e01\uff0c\u8fd8\u662f\u5c11\u4e70\u4e00\u70b9\u5427.");
				}
			} else {
				showMessage("\u8d85\u8fc7\u6700\u5927\u88c5\u8f7d\u91cf,\u8bf7\u91cd\u65b0\u9009\u62e9.");
			}
			for (int i = 0; i < buyQuantities.length; i++) {
				buyQuantities[i] = 0;
			}
			scene = sceneGoodsBought;
			pendingChoice = 0;
		}
	}

	/**
	 * Capacity of the owned camels minus everything carried; the loop stops at the first unowned
	 * slot because owned camels are packed at the front. The starting type-0 camel gives 50.
	 */
	private int freeCapacity() {
		int capacity = 0;
		int load = 0;
		for (int i = 0; i < caravan.length && caravan[i][0] != 0; i++) {
			capacity += camelStats[caravan[i][1]][statCapacity];
		}
		for (int i = 0; i < cargo.length; i++) {
			load += cargo[i];
		}
		return capacity - load;
	}

	/**
	 * Moves 4 pixels down unless the caravan's 16x16 footprint at (mapX+8, mapY+16) would enter a
	 * tile of value 7 or more. Tiles are tested only when the footprint's edge meets the tile
	 * grid; when it straddles two columns both must be passable. Example: at the start mapX 112
	 * gives (112+8) % 16 = 8, so columns 71 and 72 are tested.
	 */
	private final void walkDown() {
		if (mapY < 176) {
			if ((mapY + 32) % 16 == 0) {
				if ((mapX + 8) % 16 == 0) {
					// Row index of world y mapY + 432 + 32, the row just below the footprint.
					if (Brarito.worldMap[(mapY + 640 - 208 + 32) / 16][(mapX + 1200 - 176 + 8) / 16] < 7) {
						mapY += 4;
					}
				} else {
					if (Brarito.worldMap[(mapY + 640 - 208 + 32) / 16][(mapX + 1200 - 176 + 8) / 16] < 7) {
						if (Brarito.worldMap[(mapY + 640 - 208 + 32) / 16][(mapX + 1200 - 176 + 8) / 16 + 1] < 7) {
							mapY += 4;
						}
					}
				}
			} else {
				mapY += 4;
			}
		}
	}

	/**
	 * Same rule as walkDown for the column left of the footprint; when the footprint straddles two
	 * rows both rows must be passable.
	 */
	private final void walkLeft() {
		if (mapX > -1024) {
			if ((mapX + 8) % 16 == 0) {
				if ((mapY + 16) % 16 == 0) {
					if (Brarito.worldMap[(mapY + 640 - 208 + 16) / 16][(mapX + 1200 - 176 + 8) / 16 - 1] < 7) {
						mapX -= 4;
					}
				} else {
					if (Brarito.worldMap[(mapY + 640 - 208 + 16) / 16][(mapX + 1200 - 176 + 8) / 16 - 1] < 7) {
						if (Brarito.worldMap[(mapY + 640 - 208 + 16) / 16 + 1][(mapX + 1200 - 176 + 8) / 16 - 1] < 7) {
							mapX -= 4;
						}
					}
				}
			} else {
				mapX -= 4;
			}
		}
	}

	/**
	 * Tests the column at the footprint's right edge, mapX + 24, in the same way.
	 */
	private final void walkRight() {
		if (mapX < 144) {
			if ((mapX + 24) % 16 == 0) {
				if ((mapY + 16) % 16 == 0) {
					if (Brarito.worldMap[(mapY + 640 - 208 + 16) / 16][(mapX + 1200 - 176 + 24) / 16] < 7) {
						mapX += 4;
					}
				} else {
					if (Brarito.worldMap[(mapY + 640 - 208 + 16) / 16][(mapX + 1200 - 176 + 24) / 16] < 7) {
						if (Brarito.worldMap[(mapY + 640 - 208 + 16) / 16 + 1][(mapX + 1200 - 176 + 24) / 16] < 7) {
							mapX += 4;
						}
					}
				}
			} else {
				mapX += 4;
			}
		}
	}

	/**
	 * Tests the row above the footprint's top edge, mapY + 16, in the same way.
	 */
	private final void walkUp() {
		if (mapY > -432) {
			if ((mapY + 16) % 16 == 0) {
				if ((mapX + 8) % 16 == 0) {
					if (Brarito.worldMap[(mapY + 640 - 208 + 16) / 16 - 1][(mapX + 1200 - 176 + 8) / 16] < 7) {
						mapY -= 4;
					}
				} else {
					if (Brarito.worldMap[(mapY + 640 - 208 + 16) / 16 - 1][(mapX + 1200 - 176 + 8) / 16] < 7) {
						if (Brarito.worldMap[(mapY + 640 - 208 + 16) / 16 - 1][(mapX + 1200 - 176 + 8) / 16 + 1] < 7) {
							mapY -= 4;
						}
					}
				}
			} else {
				mapY -= 4;
			}
		}
	}

	/**
	 * Monthly income: a fifth of all investments, plus 4% of the total for each invested city
	 * beyond the first. Example: 100000 in each of two cities gives 200000/5 + 200000/25 = 48000.
	 */
	private int investmentIncome() {
		int total = 0;
		int cities = 0;
		for (int i = 0; i < investments.length; i++) {
			if (investments[i] != 0) {
				total += investments[i];
				cities++;
			}
		}
		int income;
		if (cities > 1) {
			income = total / 5 + total * (cities - 1) / 25;
		} else {
			income = total / 5;
		}
		return income;
	}

	// Large deals raise (0) or lower (otherwise) the local price rate
	private void adjustPriceRate(int direction) {
		if (cost < 1000) {
			return;
		}
		// Steps by cost: below 1000 no change, then 50, 100 and 150 per bracket up to 15000, and
		// 300 above; a 3300 purchase raises the rate from 1000 to 1050.
		if (cost < 5000) {
			if (direction == 0) {
				priceRate += 50;
			} else {
				priceRate -= 50;
			}
		} else if (cost < 10000) {
			if (direction == 0) {
				priceRate += 100;
			} else {
				priceRate -= 100;
			}
		} else if (cost < 15000) {
			if (direction == 0) {
				priceRate += 150;
			} else {
				priceRate -= 150;
			}
		} else if (direction == 0) {
			priceRate += 300;
		} else {
			priceRate -= 300;
		}
	}

	/**
	 * Called once per new day on the map. On the day the count drops below 0 the caravan stops,
	 * the starvation message starts, and engaged is set so that no further event interrupts it.
	 */
	private final void consumeFood() {
		if (engaged) {
			return;
		}
		foodDays--;
		if (foodDays < 0) {
			scene = sceneStarved;
			showMessage("\u7cae\u98df\u5403\u5149\u4e86\uff0c\u6211\u4eec\u5c31\u8981\u997f\u6b7b\u4e86\uff01");
			messageDone = false;
			textOffset = 0;
			nextPage = true;
			stopWalking();
			engaged = true;
		}
	}

	/**
	 * Sets cargoAmount and cost. Buying walks the three city slots at prices[cityGoods[i]] and
	 * adds 10%; selling walks all 16 goods by id and keeps 90%. Example: 10 units at price 140 and
	 * rate 1000 cost 1400 x 110/100 = 1540. Each line is truncated separately by the integer
	 * division.
	 */
	private void computeTrade(int[] quantities, int selling) {
		cargoAmount = 0;
		cost = 0;
		if (selling == 0) {
			for (int i = 0; i < quantities.length; i++) {
				cargoAmount += quantities[i];
				cost += quantities[i] * prices[cityGoods[i]] * priceRate / 1000;
			}
			cost = cost * 110 / 100;
			return;
		}
		for (int i = 0; i < quantities.length; i++) {
			cargoAmount += quantities[i];
			cost += quantities[i] * prices[i] * priceRate / 1000;
		}
		cost = cost * 90 / 100;
	}

	/**
	 * Draws the caravan frame walkFrame from the sprite sheet at its screen position.
	 */
	private final void drawCaravan() {
		graphics.setClip(mapX + viewOffsetX, mapY + viewOffsetY, 32, 32);
		graphics.drawImage(spriteSheet, mapX + viewOffsetX - walkFrame * 32, mapY + viewOffsetY, 0);
	}

	// Merges allies and enemies and sorts them by y for drawing
	private final void sortDrawOrder() {
		for (int i = 0; i < 5; i++) {
			drawOrder[i][0] = allies[i][0];
			drawOrder[i][1] = allies[i][1];
			drawOrder[i][2] = allies[i][2];
			// Column 3 is health; drawUnits skips rows at 0 or below, so dead camels and unused
			// robber slots are not drawn.
			drawOrder[i][3] = caravan[i][2];
		}
		for (int i = 5; i < 10; i++) {
			drawOrder[i][0] = enemies[i - 5][0];
			drawOrder[i][1] = enemies[i - 5][1];
			drawOrder[i][2] = enemies[i - 5][2];
			drawOrder[i][3] = enemies[i - 5][4];
		}
		// Bubble sort by y, smallest first, so units lower on the screen are drawn later and
		// overlap those above; a pass with no swap ends the sort.
		for (int i = 0; i < 10; i++) {
			int swapped = 0;
			for (int j = 9; j > i; j--) {
				if (drawOrder[j][1] < drawOrder[j - 1][1]) {
					for (int k = 0; k < 4; k++) {
						int temp = drawOrder[j][k];
						drawOrder[j][k] = drawOrder[j - 1][k];
						drawOrder[j - 1][k] = temp;
						swapped = 1;
					}
				}
			}
			if (swapped == 0) {
				return;
			}
		}
	}

	/**
	 * Draws the acting camel's skill foreground, with side 0 meaning the damage shows on robbers.
	 */
	private final void drawAllySkill() {
		drawSkillFront(0, caravan[activeUnit][1], allies[activeUnit][0], allies[activeUnit][1]);
	}

	private final void drawAllySkillGround() {
		drawSkillGround(caravan[activeUnit][1], allies[activeUnit][0], allies[activeUnit][1]);
	}

	/**
	 * Runs the shared skill animation for the acting camel; its end applies damage and calls
	 * nextAlly.
	 */
	private final void updateAllySkill() {
		updateSkill(0, caravan[activeUnit][1], allies[activeUnit][0], allies[activeUnit][1]);
	}

	/**
	 * Steps the camel 4 pixels a tick on both axes toward the target, showing walk frames 0-3 when
	 * moving right and 4-7 when moving left and keeping the facing when only y changes. On arrival
	 * it checks for robbers in range and opens the skill menu or ends the turn.
	 */
	private final void moveAlly() {
		if (allies[activeUnit][0] > targetX) {
			allies[activeUnit][0] -= 4;
			allies[activeUnit][2] = 4 + frame % 4;
		} else if (allies[activeUnit][0] < targetX) {
			allies[activeUnit][0] += 4;
			allies[activeUnit][2] = frame % 4;
		} else if (allies[activeUnit][2] < 4) {
			allies[activeUnit][2] = frame % 4;
		} else {
			allies[activeUnit][2] = 4 + frame % 4;
		}
		if (allies[activeUnit][1] > targetY) {
			allies[activeUnit][1] -= 4;
		} else if (allies[activeUnit][1] < targetY) {
			allies[activeUnit][1] += 4;
		}
		// The cursor follows the unit so the view scrolls with it.
		cursorX = allies[activeUnit][0];
		cursorY = allies[activeUnit][1];
		if (allies[activeUnit][0] == targetX && allies[activeUnit][1] == targetY) {
			checkEnemyInRange();
			if (engaged) {
				scene = sceneSkillMenu;
			} else {
				nextAlly();
			}
		}
	}

	/**
	 * Moves the caravan in the first held direction and sets the matching walk frame, animated by
	 * frame modulo 4.
	 */
	private final void walk() {
		if (movingUp) {
			walkFrame = 12 + frame % 4;
			walkUp();
		} else if (movingDown) {
			walkFrame = 8 + frame % 4;
			walkDown();
		} else if (movingLeft) {
			walkFrame = 4 + frame % 4;
			walkLeft();
		} else if (movingRight) {
			walkFrame = frame % 4;
			walkRight();
		}
	}

	/**
	 * Gives each owned camel a distinct formation row, then places all of them at x -176 and y =
	 * row*16 + 48, with frame 0 and the type's skill uses.
	 */
	private final void placeAllies() {
		int count = 0;
		for (int i = 0; i < 5 && caravan[i][0] != 0; i++) {
			count++;
		}
		int placed = 0;
		while (placed < 5 && caravan[placed][0] != 0) {
			// pick a formation row not yet taken
			while (true) {
				// random returns the same value for the same seed, so a repeated row is only
				// replaced once the clock or frame has changed.
				int pick = random(count - 1, System.currentTimeMillis() + frame);
				allies[placed][1] = formationRow(count - 1, pick);
				int other;
				// other reaches placed only when no earlier camel already has this row.
				for (other = 0; other < placed && allies[other][1] != allies[placed][1]; other++) {}
				if (other == placed) {
					placed++;
					break;
				}
			}
		}
		for (int i = 0; i < count; i++) {
			allies[i][0] = -176;
			allies[i][1] = allies[i][1] * 16 + 208 - 160;
			allies[i][2] = 0;
			System.out.println(allies[i][0] + "camel" + allies[i][1]);
			allies[i][3] = camelStats[caravan[i][1]][statSkillCount];
		}
	}

	/**
	 * Clears all four walking flags so the caravan stops at once.
	 */
	private final void stopWalking() {
		movingUp = false;
		movingDown = false;
		movingLeft = false;
		movingRight = false;
	}

	/**
	 * Five 14-pixel rows cut from the menu strip, where each label occupies 16 pixels of the
	 * image; the yellow box marks selection.
	 */
	private final void drawMainMenu() {
		drawFrame(10, 10, 41, 85);
		for (int i = 0; i < 5; i++) {
			graphics.setClip(19, 19 + i * 14, 24, 16);
			graphics.drawImage(mainMenuImage, 19, 19 + i * 14 - i * 16, 0);
		}
		graphics.setColor(255, 255, 0);
		graphics.setClip(0, 0, 176, 208);
		graphics.drawRect(17, 17 + selection * 14, 26, 15);
	}

	/**
	 * Draws the city tile map; tile values are 1-based indexes into the 16-pixel tile strip.
	 */
	private final void drawCityTiles() {
		int row = 0;
		while (true) {
			if (row >= Brarito.tileMap.length) {
				return;
			}
			int col = 0;
			while (true) {
				if (col >= Brarito.tileMap[col].length) {
					row++;
					break;
				}
				graphics.setClip(col * 16, row * 16, 16, 16);
				graphics.drawImage(cityTilesImage, col * 16 - (Brarito.tileMap[row][col] - 1) * 16, row * 16,
						Graphics.LEFT | Graphics.TOP);
				col++;
			}
		}
	}

	/**
	 * Two camel types sold in each city, moving to dearer types for higher city indexes.
	 */
	private final int[] camelTypesForCity() {
		return (new int[][] {{0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {1, 2}, {1, 2}, {1, 2}, {1, 2}, {1, 2}, {2, 3},
				{2, 3}, {2, 3}, {2, 3}, {2, 3}, {2, 3}, {3, 4}})[cityIndex];
	}

	/**
	 * Draws tiles and clock, then the overlay for the scene; every result and notice scene shares
	 * drawMessage.
	 */
	private final void paintCity() {
		drawCityTiles();
		drawClock();
		switch (scene) {
			case sceneCityMenu:
				drawMainMenu();
				break;
			case sceneGateMenu:
				drawGateMenu();
				break;
			case sceneInvestMenu:
				drawInvestMenu();
				break;
			case sceneMarketMenu:
				drawMarketMenu();
				break;
			case sceneCaravanMenu:
				drawCaravanMenu();
				break;
			case sceneSystemMenu:
				drawSystemMenu();
				break;
			case sceneSupply:
				drawSupply();
				break;
			case sceneDepart:
				drawDepart();
				break;
			case sceneTalk:
				drawTalk();
				break;
			case sceneInvest:
				drawInvestOptions();
				break;
			case sceneInvestStatus:
				drawInvestStatus();
				break;
			case sceneInvested:
			case sceneGoodsBought:
			case sceneCamelBought:
			case sceneGoodsSold:
			case sceneCamelSold:
			case sceneRepaired:
			case sceneSupplied:
			case sceneDeparted:
			case sceneDefeat:
			case sceneVictory:
			case sceneIncome:
			case sceneSaved:
				drawMessage();
				break;
			case sceneBuyMenu:
				drawBuyMenu();
				break;
			case sceneSellMenu:
				drawSellMenu();
				break;
			case sceneRepair:
				drawCamelList(2);
				break;
			case sceneBuyGoods:
				drawGoodsShop();
				break;
			case sceneBuyCamel:
				drawCamelShop();
				break;
			case sceneSellGoods:
				drawSellGoods();
				break;
			case sceneSellCamel:
				drawCamelList(1);
				break;
			case sceneWorldMapView:
				drawWorldMap();
				break;
			case sceneCamelStatus:
				drawCamelStatus();
				break;
			case sceneSound:
				drawSoundMenu();
				break;
			default:
				break;
		}
	}

	/**
	 * Drops the city images and per-visit arrays before another mode loads.
	 */
	private final void releaseCity() {
		cityTilesImage = null;
		mainMenuImage = null;
		backImage = null;
		gateMenuImage = null;
		investMenuImage = null;
		marketMenuImage = null;
		buyMenuImage = null;
		sellMenuImage = null;
		caravanMenuImage = null;
		digitsImage = null;
		iconsImage = null;
		tableHeaderImage = null;
		goodsNamesImage = null;
		goodsIconsImage = null;
		camelNamesImage = null;
		mapImage = null;
		statLabelsImage = null;
		buyQuantities = null;
		sellQuantities = null;
		sellableGoods = null;
		camelsForSale = null;
		prices = null;
		cityGoods = null;
		mapMarkers = null;
		System.gc();
	}

	/**
	 * Two gate entries and the back entry, laid out like the other small menus.
	 */
	private final void drawGateMenu() {
		drawFrame(30, 30, 41, 57);
		for (int i = 0; i < 2; i++) {
			graphics.setClip(39, 39 + i * 14, 24, 16);
			graphics.drawImage(gateMenuImage, 39, 39 + i * 14 - i * 16, 0);
		}
		graphics.setClip(39, 67, 24, 16);
		graphics.drawImage(backImage, 39, 67, 0);
		graphics.setColor(255, 255, 0);
		graphics.setClip(0, 0, 176, 208);
		graphics.drawRect(37, 37 + selection * 14, 26, 15);
	}

	/**
	 * Loads the city images and tile map, then the camels, prices and goods for cityIndex; every
	 * city except 0 opens with a talk scene.
	 */
	private final void loadCity() {
		game.loadResourceFile("image");
		cityTilesImage = game.loadImage(4);
		mainMenuImage = game.loadImage(22);
		backImage = game.loadImage(24);
		gateMenuImage = game.loadImage(23);
		investMenuImage = game.loadImage(25);
		marketMenuImage = game.loadImage(27);
		buyMenuImage = game.loadImage(26);
		sellMenuImage = game.loadImage(28);
		caravanMenuImage = game.loadImage(29);
		digitsImage = game.loadImage(13);
		iconsImage = game.loadImage(15);
		tableHeaderImage = game.loadImage(30);
		goodsNamesImage = game.loadImage(31);
		goodsIconsImage = game.loadImage(10);
		camelNamesImage = game.loadImage(32);
		mapImage = game.loadImage(16);
		statLabelsImage = game.loadImage(33);
		game.releaseResources();
		System.gc();
		game.loadResourceFile("city");
		game.loadTiles(cityIndex);
		game.releaseResources();
		System.gc();
		// New arrays reset the buy and sell amounts on each visit; sellableGoods starts filled
		// with -1, the empty marker.
		buyQuantities = new int[3];
		sellQuantities = new int[16];
		sellableGoods = new int[16];
		for (int i = 0; i < 16; i++) {
			sellableGoods[i] = -1;
		}
		camelsForSale = new int[2];
		prices = new int[16];
		cityGoods = new int[4];
		camelsForSale = camelTypesForCity();
		prices = pricesForCity();
		cityGoods = goodsForCity();
		initMapMarkers();
		// Talk tables are indexed by cityIndex - 1, so city 0 has none.
		if (cityIndex > 0) {
			loadTalk();
			scene = sceneTalk;
		}
	}

	/**
	 * Routes a key to the handler for inputMode, passing each menu's last index, its first scene
	 * code and the scene to go back to.
	 */
	protected final void cityKey() {
		switch (inputMode) {
			case sceneCityMenu:
				menuKey(4, sceneGateMenu, sceneCityMenu);
				break;
			case sceneGateMenu:
				menuKey(2, sceneSupply, sceneCityMenu);
				break;
			case sceneInvestMenu:
				menuKey(2, sceneInvest, sceneCityMenu);
				break;
			case sceneMarketMenu:
				menuKey(3, sceneBuyMenu, sceneCityMenu);
				break;
			case sceneCaravanMenu:
				menuKey(2, sceneWorldMapView, sceneCityMenu);
				break;
			case sceneSystemMenu:
				menuKey(4, sceneResume, sceneCityMenu);
				break;
			case sceneSupply:
				// Up to 100 days; the chosen count becomes pendingChoice = sceneSupplied + days.
				menuKey(100, sceneSupplied, sceneGateMenu);
				break;
			case sceneDepart:
				menuKey(1, sceneDeparted, sceneGateMenu);
				break;
			case sceneInvest:
				menuKey(4, sceneInvested, sceneInvestMenu);
				break;
			case sceneInvestStatus:
				menuKey(0, sceneInvestMenu, sceneInvestMenu);
				break;
			case sceneBuyMenu:
				menuKey(2, sceneBuyGoods, sceneMarketMenu);
				break;
			case sceneSellMenu:
				menuKey(2, sceneSellGoods, sceneMarketMenu);
				break;
			case sceneRepair:
				listKey(listLimit, sceneRepaired, sceneMarketMenu);
				break;
			case sceneBuyGoods:
				buyGoodsKey(2, sceneGoodsBought, sceneBuyMenu);
				break;
			case sceneBuyCamel:
				listKey(2, sceneCamelBought, sceneBuyMenu);
				break;
			case sceneSellGoods:
				sellGoodsKey(sellableCount, sceneGoodsSold, sceneSellMenu);
				break;
			case sceneSellCamel:
				// Base 42 only has to make pendingChoice positive, which sellCamel uses as a flag.
				listKey(listLimit, 42, sceneSellMenu);
				break;
			case sceneWorldMapView:
				menuKey(0, sceneCaravanMenu, sceneCaravanMenu);
				break;
			case sceneCamelStatus:
				menuKey(listLimit, sceneCaravanMenu, sceneCaravanMenu);
				break;
			case inputMessage:
				confirmKey();
				break;
			case sceneSound:
				menuKey(1, sceneSound, sceneCityMenu);
				break;
			default:
				break;
		}
	}

	/**
	 * City name for cityIndex, used in the welcome message.
	 */
	private final String cityName() {
		return (new String[] {"\u897f\u5b89", "\u5170\u5dde", "\u6566\u714c", "\u5410\u9c81\u756a", "\u54c8\u5bc6",
				"\u82e5\u7f8c", "\u4f0a\u5b81", "\u963f\u514b\u82cf", "\u548c\u7530", "\u6258\u514b\u9a6c\u514b",
				"\u5580\u4ec0", "\u6492\u9a6c\u5c14\u7f55", "\u9a6c\u624e\u91cc\u6c99\u91cc\u592b", "\u9a6c\u91cc",
				"\u5fb7\u9ed1\u5170", "\u5df4\u683c\u8fbe", "\u5b89\u5854\u57fa\u4e9a"})[cityIndex];
	}

	/**
	 * Converts entrance tile coordinates to the caravan's coordinates, x*16 - 1024 and y*16 - 432,
	 * so tile (70, 22) becomes (96, -80).
	 */
	private final void initCityEntrances() {
		int[][] entrances = {{70, 22}, {67, 10}, {60, 28}, {50, 13}, {58, 19}, {60, 35}, {48, 13}, {54, 24}, {51, 35},
				{38, 9}, {43, 20}, {37, 22}, {47, 30}, {40, 34}, {27, 20}, {6, 31}, {5, 10}};
		for (int i = 0; i < 17; i++) {
			entrances[i][0] = entrances[i][0] * 16 + 176 - 1200;
			entrances[i][1] = entrances[i][1] * 16 + 208 - 640;
		}
		cityEntrances = new int[17][2];
		cityEntrances = entrances;
	}

	/**
	 * Plays the /res/peace.out track when the player is stopped, advances the clock, sets the
	 * input mode or runs the action of the current scene, and finally lets a pending income notice
	 * interrupt.
	 */
	private final void updateCity() {
		if (game.soundEnabled && game.player != null) {
			if (game.player.getState() == Player.PREFETCHED) {
				game.playMusic("/res/peace.out", -1);
			}
		}
		advanceClock();
		switch (scene) {
			case sceneCityMenu:
				inputMode = sceneCityMenu;
				break;
			case sceneGateMenu:
				inputMode = sceneGateMenu;
				break;
			case sceneInvestMenu:
				inputMode = sceneInvestMenu;
				break;
			case sceneMarketMenu:
				inputMode = sceneMarketMenu;
				break;
			case sceneCaravanMenu:
				inputMode = sceneCaravanMenu;
				break;
			case sceneSystemMenu:
				systemMenu();
				break;
			case sceneSupply:
				supply();
				break;
			case sceneDepart:
				depart();
				break;
			case sceneTalk:
				finishMessage();
				break;
			case sceneInvest:
				invest();
				break;
			case sceneInvestStatus:
				inputMode = sceneInvestStatus;
				break;
			case sceneInvested:
				finishMessage();
				break;
			case sceneBuyMenu:
				inputMode = sceneBuyMenu;
				break;
			case sceneSellMenu:
				inputMode = sceneSellMenu;
				break;
			case sceneRepair:
				repairCamel();
				break;
			case sceneBuyGoods:
				buyGoods();
				break;
			case sceneBuyCamel:
				buyCamel();
				break;
			case sceneSellGoods:
				sellGoods();
				break;
			case sceneSellCamel:
				sellCamel();
				break;
			case sceneWorldMapView:
				inputMode = sceneWorldMapView;
				break;
			case sceneCamelStatus:
				inputMode = sceneCamelStatus;
				break;
			case sceneGoodsBought:
				finishMessage();
				break;
			case sceneCamelBought:
				finishMessage();
				break;
			case sceneGoodsSold:
				finishMessage();
				break;
			case sceneCamelSold:
				finishMessage();
				break;
			case sceneRepaired:
				finishMessage();
				break;
			case sceneSupplied:
				finishMessage();
				break;
			case sceneDeparted:
				updateDeparted();
				break;
			case sceneDefeat:
				finishOutcome();
				break;
			case sceneVictory:
				finishOutcome();
				break;
			case sceneIncome:
				finishMessage();
				break;
			case sceneSaved:
				finishMessage();
				break;
			case sceneSound:
				soundOption();
				break;
			default:
				break;
		}
		checkIncome();
	}

	/**
	 * Drops the images loaded by the constructor that all modes share.
	 */
	public final void releaseSharedImages() {
		frameImage = null;
		spriteSheet = null;
		systemMenuImage = null;
		soundMenuImage = null;
		soundCursorImage = null;
		statusDigitsImage = null;
		disabledCommandImage = null;
		System.gc();
	}

	/**
	 * Down/right and up/left move the selection with wraparound. Fire and key -6 confirm: in the
	 * city menu fire jumps to base + selection while -6 opens the system menu. Elsewhere the
	 * system, sound, supply, invest, depart and map menus store base + selection in pendingChoice
	 * for their update routine, the last entry of other menus goes to backScene, and the rest jump
	 * to scene base + selection. Key -7 leaves the system and sound menus and the three read-only
	 * views.
	 */
	protected final void menuKey(int last, int base, int backScene) {
		if (gameAction != Canvas.DOWN && gameAction != Canvas.RIGHT) {
			if (gameAction != Canvas.UP && gameAction != Canvas.LEFT) {
				if (keyCode == -6) {
					if (scene == sceneCityMenu) {
						scene = sceneSystemMenu;
						selection = 0;
					} else if (scene != sceneSystemMenu && scene != sceneSound) {
						if (scene == sceneCamelStatus) {
							scene = base;
						} else if (scene != sceneSupply && scene != sceneSupplyPanel) {
							// In these menus the last entry is the back entry.
							if (selection == last) {
								scene = backScene;
							} else if (scene != sceneInvest && scene != sceneSupply && scene != sceneDepart && scene != sceneMapMenu) {
								scene = base + selection;
							} else {
								pendingChoice = base + selection;
							}
						} else {
							pendingChoice = base + selection;
						}
					} else {
						pendingChoice = base + selection;
					}
					selection = 0;
				} else if (gameAction == Canvas.FIRE) {
					if (scene == sceneCityMenu) {
						scene = base + selection;
					} else if (scene != sceneSystemMenu && scene != sceneSound) {
						if (scene == sceneCamelStatus) {
							scene = base;
						} else if (scene != sceneSupply && scene != sceneSupplyPanel) {
							if (selection == last) {
								scene = backScene;
							} else if (scene != sceneInvest && scene != sceneSupply && scene != sceneDepart && scene != sceneMapMenu) {
								scene = base + selection;
							} else {
								pendingChoice = base + selection;
							}
						} else {
							pendingChoice = base + selection;
						}
					} else {
						pendingChoice = base + selection;
					}
					selection = 0;
				} else if (keyCode == -7) {
					if (scene != sceneSystemMenu && scene != sceneSound) {
						if (scene == sceneInvestStatus || scene == sceneWorldMapView || scene == sceneCamelStatus) {
							scene = backScene;
						}
					} else {
						// Leaving the system or sound menu returns to the scene that fits the
						// mode: the city menu in a city, walking elsewhere.
						scene = mode == modeCity ? sceneCityMenu : sceneWalk;
						selection = 0;
					}
				}
			} else if (selection == 0) {
				selection = last;
			} else {
				selection--;
			}
		} else if (selection == last) {
			selection = 0;
		} else {
			selection++;
		}
	}

	/**
	 * Once confirmed, prices the missing health at unit value x rate/1000 (a type-0 camel missing
	 * 20 costs 20 x 30 = 600 at rate 1000) and restores full health if gold allows; an undamaged
	 * camel costs 0 and only gets a message.
	 */
	private final void repairCamel() {
		inputMode = sceneRepair;
		int count;
		for (count = 0; count < caravan.length && caravan[count][0] != 0; count++) {}
		// One entry per owned camel, plus the back entry at listLimit.
		listLimit = count;
		if (pendingChoice > 0) {
			cost = camelStats[caravan[selection][1]][statMaxHealth] - caravan[selection][2];
			cost = cost * camelStats[caravan[selection][1]][statUnitValue] * priceRate / 1000;
			if (cost == 0) {
				showMessage("\u597d\u7684\u8fd8\u6765\u6cbb\u7597,\u62ff\u6211\u4eec\u5f00\u6dae\u5417!\u5c0f\u5fc3\u70b9!");
			} else if (gold >= cost) {
				showMessage("\u5df2\u4fee\u597d.\u5171\u82b1\u8d39\u91d1\u989d:" + cost
						+ ".\u5df2\u6536\u53d6\u6210\u4ea4\u989d\u768410%\u4e3a\u57ce\u5e02\u5efa\u8bbe\u8d39.");
				caravan[selection][2] = camelStats[caravan[selection][1]][statMaxHealth];
				gold -= cost;
				adjustPriceRate(0);
			} else {
				showMessage("\u94b1\u4e0d\u591f,\u4f60\u5f88\u5feb\u5c31\u4f1a\u88ab\u706d\u7684!");
			}
			scene = sceneRepaired;
			pendingChoice = 0;
			selection = 0;
		}
	}

	/**
	 * Draws only the tile window from computeVisibleTiles; tile (col, row) lands at col*16 - 1024
	 * + viewOffsetX, the inverse of the caravan's coordinate shift.
	 */
	private final void drawWorldTiles() {
		for (int col = tileStartX; col < tileEndX; col++) {
			for (int row = tileStartY; row < tileEndY; row++) {
				graphics.setClip(-1024 + viewOffsetX + col * 16, -432 + viewOffsetY + row * 16, 16, 16);
				graphics.drawImage(worldTilesImage,
						-1024 + viewOffsetX + col * 16 - (Brarito.worldMap[row][col] - 1) * 16,
						-432 + viewOffsetY + row * 16, 0);
			}
		}
	}

	/**
	 * Draws the visible tiles, the clock and the caravan, then the overlay for the scene.
	 */
	private final void paintMap() {
		drawWorldTiles();
		drawClock();
		drawCaravan();
		switch (scene) {
			case sceneSystemMenu:
				drawSystemMenu();
				break;
			case sceneMapMessage:
				drawMessage();
				break;
			case sceneMapEvent:
				drawMessage();
				break;
			case sceneStarved:
				drawMessage();
				break;
			case sceneDefeat:
				drawMessage();
				break;
			case sceneVictory:
				drawMessage();
				break;
			case sceneMapMenu:
				drawMapMenu();
				break;
			case sceneSaved:
				drawMessage();
				break;
			case sceneSound:
				drawSoundMenu();
				break;
			default:
				break;
		}
	}

	/**
	 * Drops the world tiles and the entrance table when the map is left.
	 */
	private final void releaseMap() {
		worldTilesImage = null;
		cityEntrances = null;
		System.gc();
	}

	/**
	 * Loads the map images and world map and converts the city entrances; setting targetX/targetY
	 * to the caravan makes the next map event count from here.
	 */
	private final void loadMap() {
		game.loadResourceFile("image");
		worldTilesImage = game.loadImage(17);
		mapMenuImage = game.loadImage(35);
		game.releaseResources();
		System.gc();
		game.loadResourceFile("brarito");
		game.loadWorldMap(0);
		game.releaseResources();
		System.gc();
		initCityEntrances();
		targetX = mapX;
		targetY = mapY;
	}

	/**
	 * Routes a map key by inputMode; walking keys go to walkKey, menus to menuKey.
	 */
	private final void mapKey() {
		switch (inputMode) {
			case sceneSystemMenu:
				menuKey(4, sceneResume, sceneCityMenu);
				break;
			case sceneWalk:
				walkKey();
				break;
			case inputMessage:
				confirmKey();
				break;
			case sceneMapMenu:
				menuKey(1, sceneMapMessage, sceneWalk);
				break;
			case sceneSound:
				menuKey(1, sceneSound, sceneCityMenu);
				break;
			default:
				break;
		}
	}

	/**
	 * Each tick defaults input to walking, keeps the view centred on the caravan, advances the
	 * clock, may start a distance event or a robbery, and then runs the scene; an event started
	 * here changes scene before the switch reads it.
	 */
	private final void updateMap() {
		inputMode = sceneWalk;
		if (game.soundEnabled && game.player != null) {
			if (game.player.getState() == Player.PREFETCHED) {
				game.playMusic("/res/peace.out", -1);
			}
		}
		computeViewOffset(mapX, mapY, 1200, 640);
		computeVisibleTiles(mapX, mapY, 1200, 640);
		advanceClock();
		checkMapEvent();
		checkRobbery();
		switch (scene) {
			case sceneSystemMenu:
				systemMenu();
				break;
			case sceneWalk:
				walk();
				break;
			case sceneMapMessage:
				updateMapMessage();
				break;
			case sceneMapEvent:
				updateMapEvent();
				break;
			case sceneStarved:
				updateStarved();
				break;
			case sceneDefeat:
			case sceneVictory:
				finishOutcome();
				break;
			case sceneIncome:
				finishMessage();
				break;
			case sceneMapMenu:
				mapMenu();
				break;
			case sceneSaved:
				finishMessage();
				break;
			case sceneSound:
				soundOption();
				break;
			default:
				break;
		}
		checkIncome();
	}

	/**
	 * Message box over the bottom 31 pixels, showing the line last cut by nextMessagePage.
	 */
	private final void drawMessage() {
		drawFrame(0, 177, 176, 31);
		graphics.setColor(255, 255, 255);
		graphics.setClip(0, 0, 176, 208);
		graphics.drawString(messageLine, 6, 183, 0);
	}

	// Cuts the next line of the message that fits in the message box
	private final void nextMessagePage() {
		if (nextPage) {
			// A confirm after the last line ends the message, and textOffset is reset for the next
			// one.
			if (textOffset == messageLength) {
				textOffset = 0;
				messageDone = true;
				return;
			}
			int count = 0;
			int width = 0;
			while (true) {
				if (textOffset + count == messageLength) {
					messageLine = message.substring(textOffset, textOffset + count);
					textOffset = messageLength;
					break;
				}
				width += font.charWidth(message.charAt(textOffset + count));
				// 164 pixels is the box width less the margins; the character that overflows
				// begins the next line.
				if (width > 164) {
					messageLine = message.substring(textOffset, textOffset + count);
					textOffset += count;
					break;
				}
				count++;
			}
			nextPage = false;
		}
	}

	/**
	 * Mirror of drawAllyDuel: the robber strikes from the right, its projectile flies left in step
	 * 14, the camel on the left reels in step 15, and step 18 raises the damage above the camel.
	 */
	private final void drawEnemyDuel() {
		if (duelStep > 1 && duelStep < 20) {
			drawDuelBackground();
		}
		if (duelStep > 1 && duelStep < 20) {
			if (duelStep >= 10 && duelStep <= 13) {
				if (duelStep < 14) {
					graphics.setClip(144, 111, 32, 32);
					graphics.drawImage(allyStrikeImage, 144 - animFrame * 32, 111, 0);
				}
			} else {
				graphics.setClip(144, 111, 32, 32);
				graphics.drawImage(spriteSheet, -496, 111, 0);
			}
		}
		if (duelStep > 1 && duelStep < 20) {
			if (duelStep < 15) {
				graphics.setClip(0, 111, 32, 32);
				graphics.drawImage(spriteSheet, 0, 111, 0);
			} else if (duelStep > 15) {
				graphics.setClip(0, 111, 32, 32);
				graphics.drawImage(enemyStrikeImage, 14, 115, 0);
				graphics.drawImage(spriteSheet, 0, 111, 0);
			} else {
				graphics.setClip(0, 111, 32, 32);
				graphics.drawImage(enemyStrikeImage, 14 - animCounter / 2 * 2, 115, 0);
				graphics.drawImage(spriteSheet, 0 - animCounter / 2 * 2, 111, 0);
				graphics.setClip(12 - animCounter / 2 * 2, 111, 14, 17);
				graphics.drawImage(slashImage, 8 - animCounter / 2 * 2 + 8 - animFrame / 2 * 20, 111, 0);
			}
		}
		if (duelStep >= 2 && duelStep <= 18) {
			if (duelStep == 14) {
				graphics.setClip(0, 0, 176, 208);
				graphics.drawImage(enemyStrikeImage, 144 - animCounter, 115, 0);
			} else if (duelStep == 18) {
				viewOffsetX = 0;
				viewOffsetY = 0;
				drawNumber(caravan[targetIndex][2] > camelStats[enemies[activeUnit][3]][statAttack]
						? camelStats[enemies[activeUnit][3]][statAttack] : caravan[targetIndex][2], 16, 113 - animCounter, 6, 5, 1, 2);
			}
		} else {
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, 176, animCounter);
			graphics.fillRect(0, 208 - animCounter, 176, animCounter);
		}
	}

	/**
	 * Damage number over each camel hit by a robber's skill, capped at its remaining health.
	 */
	private final void drawDamageOnAllies(int rise) {
		for (int i = 0; i < 5 && targets[i] >= 0; i++) {
			drawNumber(caravan[targets[i]][2] > camelStats[enemies[activeUnit][3]][statSkillDamage]
					? camelStats[enemies[activeUnit][3]][statSkillDamage] : caravan[targets[i]][2], allies[targets[i]][0],
					allies[targets[i]][1] + 47 + 2 - animCounter - rise, 6, 5, 1, 2);
		}
	}

	/**
	 * Same timing as updateAllyDuel, except that step 15 goes straight to 17; the damage is taken
	 * from the targeted camel before nextEnemy runs.
	 */
	private final void updateEnemyDuel() {
		if (duelStep == 0) {
			animCounter += 16;
			if (animCounter > 119) {
				duelStep = 1;
				duelActive = true;
			}
		} else if (duelStep == 1) {
			animCounter -= 16;
			if (animCounter < 0) {
				duelStep = 2;
			}
		} else if (duelStep < 13) {
			duelStep++;
			if (duelStep > 9) {
				animFrame = 2 + (duelStep - 10) / 2;
			}
		} else if (duelStep == 13) {
			duelStep++;
			animCounter = 0;
		} else if (duelStep == 14) {
			animCounter += 8;
			if (animCounter > 104) {
				duelStep = 15;
				animCounter = 0;
			}
		} else if (duelStep == 15) {
			animCounter++;
			animFrame = animCounter;
			if (animCounter == 5) {
				duelStep = 17;
				animCounter = 0;
			}
		} else if (duelStep == 17) {
			duelStep = 18;
		} else if (duelStep == 18) {
			animCounter++;
			if (animCounter == 8) {
				duelStep = 19;
				animCounter = 0;
				animFrame = 0;
				caravan[targetIndex][2] -= camelStats[enemies[activeUnit][3]][statAttack];
			}
		} else if (duelStep == 19) {
			animCounter += 16;
			if (animCounter > 119) {
				duelStep = 20;
				duelActive = false;
			}
		} else if (duelStep == 20) {
			animCounter -= 16;
			if (animCounter < 0) {
				nextEnemy();
				duelStep = 0;
				animCounter = 0;
				animFrame = 0;
			}
		}
	}

	/**
	 * Gives count robbers starting at row first the given type and that type's full health.
	 */
	private final void setEnemies(int first, int count, int type) {
		for (int i = first; i < first + count; i++) {
			enemies[i][3] = type;
			enemies[i][4] = camelStats[type][statMaxHealth];
		}
	}

	/**
	 * Lists every living camel within the acting robber's attack range in targets, picks the
	 * nearest as targetIndex, and sets engaged when any was found. The loop stops at the first
	 * camel with no health.
	 */
	private final void findTargetsForEnemy() {
		int nearest = 9999;
		int found = 0;
		engaged = false;
		for (int i = 0; i < 5 && caravan[i][2] > 0; i++) {
			int distance = Math.abs(enemies[activeUnit][0] - allies[i][0]) + Math.abs(enemies[activeUnit][1] - allies[i][1]);
			if (distance <= camelStats[enemies[activeUnit][3]][statAttackRange] * 16) {
				if (distance < nearest) {
					nearest = distance;
					targetIndex = i;
					engaged = true;
				}
				targets[found] = i;
				found++;
			}
		}
		for (; found < 5; found++) {
			targets[found] = -1;
		}
	}

	/**
	 * Draws the acting robber's skill foreground with side 1, so damage numbers show on camels.
	 */
	private final void drawEnemySkill() {
		drawSkillFront(1, enemies[activeUnit][3], enemies[activeUnit][0], enemies[activeUnit][1]);
	}

	private final void drawEnemySkillGround() {
		drawSkillGround(enemies[activeUnit][3], enemies[activeUnit][0], enemies[activeUnit][1]);
	}

	/**
	 * Runs the shared skill animation for the acting robber; its end applies damage and calls
	 * nextEnemy.
	 */
	private final void updateEnemySkill() {
		updateSkill(1, enemies[activeUnit][3], enemies[activeUnit][0], enemies[activeUnit][1]);
	}

	/**
	 * Like moveAlly, with robber frames 16-19 facing right and 20-23 facing left; on arrival it
	 * searches for targets and either returns to the turn scene to attack or passes to the next
	 * robber.
	 */
	private final void moveEnemy() {
		if (enemies[activeUnit][0] > targetX) {
			enemies[activeUnit][0] -= 4;
			enemies[activeUnit][2] = 20 + frame % 4;
		} else if (enemies[activeUnit][0] < targetX) {
			enemies[activeUnit][0] += 4;
			enemies[activeUnit][2] = 16 + frame % 4;
		} else if (enemies[activeUnit][2] < 20) {
			enemies[activeUnit][2] = 16 + frame % 4;
		} else {
			enemies[activeUnit][2] = 20 + frame % 4;
		}
		if (enemies[activeUnit][1] > targetY) {
			enemies[activeUnit][1] -= 4;
		} else if (enemies[activeUnit][1] < targetY) {
			enemies[activeUnit][1] += 4;
		}
		cursorX = enemies[activeUnit][0];
		cursorY = enemies[activeUnit][1];
		if (enemies[activeUnit][0] == targetX && enemies[activeUnit][1] == targetY) {
			findTargetsForEnemy();
			if (engaged) {
				scene = sceneEnemyTurn;
				// Starting at 2 makes enemyThink skip its tick-1 target search, since targets were
				// just found.
				animCounter = 2;
			} else {
				nextEnemy();
			}
		}
	}

	/**
	 * Compacts the caravan and ends in defeat when the first camel has no health, which after
	 * compaction means none has. Otherwise the next living robber after activeUnit acts, or the
	 * turn goes back to the first camel when none is left.
	 */
	private final void nextEnemy() {
		animCounter = 0;
		compactCaravan();
		if (caravan[0][2] <= 0) {
			showMessage("\u6211\u4eec\u592a\u5ae9\u4e86\uff0c\u88ab\u51f6\u608d\u7684\u5f3a\u76d7\u5168\u6b7c\u4e86\uff01");
			scene = sceneDefeat;
			return;
		}
		int next;
		for (next = activeUnit + 1; next < 5; next++) {
			if (enemies[next][4] > 0) {
				activeUnit = next;
				break;
			}
		}
		if (next < 5) {
			scene = sceneEnemyTurn;
			enemyThink();
			cursorX = enemies[activeUnit][0];
			cursorY = enemies[activeUnit][1];
		} else {
			activeUnit = 0;
			scene = sceneCommand;
			checkEnemyInRange();
			cursorX = allies[activeUnit][0];
			cursorY = allies[activeUnit][1];
		}
	}

	/**
	 * The month sets the band: 3 robbers in months 1 to 4, 4 in month 5 and 5 later, with types
	 * rising over the year and an even chance between two mixes. They stand at x 144 in distinct
	 * rows; unused rows get type -1 and health 0.
	 */
	private final void placeEnemies() {
		int count;
		if (month == 1) {
			count = 3;
			if (random(100, System.currentTimeMillis() + frame) < 50) {
				setEnemies(0, 3, 0);
			} else {
				setEnemies(0, 2, 0);
				setEnemies(2, 1, 1);
			}
		} else if (month == 2) {
			count = 3;
			if (random(100, System.currentTimeMillis() + frame) < 50) {
				setEnemies(0, 3, 0);
			} else {
				setEnemies(0, 1, 0);
				setEnemies(1, 2, 1);
			}
		} else if (month == 3) {
			count = 3;
			if (random(100, System.currentTimeMillis() + frame) < 50) {
				setEnemies(0, 3, 1);
			} else {
				setEnemies(0, 2, 1);
				setEnemies(2, 1, 2);
			}
		} else if (month == 4) {
			count = 3;
			if (random(100, System.currentTimeMillis() + frame) < 50) {
				setEnemies(0, 3, 1);
			} else {
				setEnemies(0, 1, 1);
				setEnemies(1, 2, 2);
			}
		} else if (month == 5) {
			count = 4;
			if (random(100, System.currentTimeMillis() + frame) < 50) {
				setEnemies(0, 4, 2);
			} else {
				setEnemies(0, 2, 2);
				setEnemies(2, 2, 3);
			}
		} else {
			count = 5;
			if (random(100, System.currentTimeMillis() + frame) < 50) {
				setEnemies(0, 3, 3);
				setEnemies(3, 2, 4);
			} else {
				setEnemies(0, 2, 3);
				setEnemies(2, 3, 4);
			}
		}
		int placed = 0;
		while (placed < count) {
			// pick a formation row not yet taken
			while (true) {
				int pick = random(count - 1, System.currentTimeMillis() + frame);
				// The +1 puts each robber row one tile lower than the matching ally formation row.
				enemies[placed][1] = formationRow(count - 1, pick) + 1;
				int other;
				for (other = 0; other < placed && enemies[other][1] != enemies[placed][1]; other++) {}
				if (other == placed) {
					placed++;
					break;
				}
			}
		}
		for (int i = 0; i < count; i++) {
			enemies[i][0] = 144;
			enemies[i][1] = enemies[i][1] * 16 - 160 + 208;
			enemies[i][2] = 20;
		}
		for (int i = count; i < 5; i++) {
			enemies[i][3] = -1;
			enemies[i][4] = 0;
		}
	}

	/**
	 * Shows the attack range once targets were found, otherwise the move range.
	 */
	private final void drawEnemyRange() {
		if (engaged) {
			drawRange(camelStats[enemies[activeUnit][3]][statAttackRange], 0, enemies[activeUnit][0], enemies[activeUnit][1]);
		} else {
			drawRange(camelStats[enemies[activeUnit][3]][statMoveRange], 1, enemies[activeUnit][0], enemies[activeUnit][1]);
		}
	}

	/**
	 * Runs for 10 ticks: on tick 1 it searches for targets, and on tick 10 an engaged robber uses
	 * its skill or duels, while one with no target plans a move.
	 */
	private final void enemyThink() {
		animCounter++;
		if (animCounter == 1) {
			findTargetsForEnemy();
		}
		if (animCounter == 10) {
			if (engaged) {
				// Values 0 to 29 out of 0 to 100 choose the skill, about 30% of the time.
				if (random(100, frame + 100000) < 30) {
					scene = sceneEnemySkill;
				} else {
					scene = sceneEnemyDuel;
				}
			} else {
				planEnemyMove();
				scene = sceneEnemyMove;
			}
			animCounter = 0;
		}
	}

	// Steps the enemy toward the nearest ally, sidestepping occupied squares
	private final void planEnemyMove() {
		int nearest = 9999;
		int step = 0;
		for (int i = 0; i < 5 && caravan[i][2] > 0; i++) {
			step = Math.abs(enemies[activeUnit][0] - allies[i][0]) + Math.abs(enemies[activeUnit][1] - allies[i][1]);
			if (step < nearest) {
				targetIndex = i;
				nearest = step;
			}
		}
		// The target starts at the robber and moves one tile at a time, alternating an x step and
		// a y step, until it reaches the move range or lies next to the chosen camel.
		targetX = enemies[activeUnit][0];
		targetY = enemies[activeUnit][1];
		boolean detourVertical = false;
		boolean detourHorizontal = false;
		boolean upTried = false;
		boolean downTried = false;
		boolean leftTried = false;
		boolean rightTried = false;
		// animCounter counts passes here and stops the search after 30; enemyThink zeroes it
		// afterwards, so other exits may leave it at any value.
		while (true) {
			animCounter++;
			if (animCounter == 30) {
				animCounter = 0;
				return;
			}
			if (detourHorizontal) {
				if (!leftTried) {
					targetX -= 16;
					step = 16;
				} else {
					if (rightTried) {
						return;
					}
					targetX += 16;
					step = -16;
				}
			} else if (targetX > allies[targetIndex][0]) {
				targetX -= 16;
				step = 16;
			} else if (targetX < allies[targetIndex][0]) {
				targetX += 16;
				step = -16;
			}
			// If the new tile holds another living robber the step is undone and a vertical detour
			// starts, or the current horizontal detour direction is marked tried. compactEnemies
			// has moved the living robbers first, so the scan stops at the first dead one.
			int enemyHit = 0;
			while (enemyHit < 5) {
				if (enemies[enemyHit][4] <= 0) {
					enemyHit = 5;
					break;
				}
				if (enemyHit == activeUnit || enemies[enemyHit][0] != targetX || enemies[enemyHit][1] != targetY) {
					enemyHit++;
					continue;
				}
				if (detourHorizontal && !leftTried) {
					leftTried = true;
				} else if (detourHorizontal) {
					rightTried = true;
				} else {
					detourVertical = true;
				}
				targetX += step;
				break;
			}
			int allyHit = 0;
			while (allyHit < 5) {
				if (caravan[allyHit][0] == 0) {
					allyHit = 5;
					break;
				}
				if (allies[allyHit][0] != targetX || allies[allyHit][1] != targetY) {
					allyHit++;
					continue;
				}
				if (detourHorizontal && !leftTried) {
					leftTried = true;
				} else if (detourHorizontal) {
					rightTried = true;
				} else {
					detourVertical = true;
				}
				targetX += step;
				break;
			}
			// A free tile inside the field ends any vertical detour; one outside x -176 to 159 is
			// undone like an occupied tile.
			if (enemyHit == 5 && allyHit == 5) {
				if (-176 <= targetX && targetX < 160) {
					detourVertical = false;
					upTried = false;
					downTried = false;
				} else {
					if (detourHorizontal && !leftTried) {
						leftTried = true;
					} else if (detourHorizontal) {
						rightTried = true;
					}
					targetX += step;
				}
			}
			// Stop once the target is at the robber's move range or exactly one tile from the
			// camel.
			if (Math.abs(targetX - enemies[activeUnit][0]) + Math.abs(targetY - enemies[activeUnit][1]) >= camelStats[enemies[activeUnit][3]][statMoveRange] * 16
					|| Math.abs(targetX - allies[targetIndex][0]) + Math.abs(targetY - allies[targetIndex][1]) == 16) {
				break;
			}
			// The vertical half mirrors the horizontal one, trying up before down and keeping y
			// between 45 and 207.
			if (detourVertical) {
				if (!upTried) {
					targetY -= 16;
					step = 16;
				} else {
					if (downTried) {
						return;
					}
					targetY += 16;
					step = -16;
				}
			} else if (targetY > allies[targetIndex][1]) {
				targetY -= 16;
				step = 16;
			} else if (targetY < allies[targetIndex][1]) {
				targetY += 16;
				step = -16;
			}
			int enemyHitY = 0;
			while (enemyHitY < 5) {
				if (enemies[enemyHitY][4] <= 0) {
					enemyHitY = 5;
					break;
				}
				if (enemyHitY == activeUnit || enemies[enemyHitY][0] != targetX || enemies[enemyHitY][1] != targetY) {
					enemyHitY++;
					continue;
				}
				if (detourVertical && !upTried) {
					upTried = true;
				} else if (detourVertical) {
					downTried = true;
				} else {
					detourHorizontal = true;
				}
				targetY += step;
				break;
			}
			int allyHitY = 0;
			while (allyHitY < 5) {
				if (caravan[allyHitY][0] == 0) {
					allyHitY = 5;
					break;
				}
				if (allies[allyHitY][0] != targetX || allies[allyHitY][1] != targetY) {
					allyHitY++;
					continue;
				}
				if (detourVertical && !upTried) {
					upTried = true;
				} else if (detourVertical) {
					downTried = true;
				} else {
					detourHorizontal = true;
				}
				targetY += step;
				break;
			}
			if (enemyHitY == 5 && allyHitY == 5) {
				if (44 < targetY && targetY < 208) {
					detourHorizontal = false;
					leftTried = false;
					rightTried = false;
				} else {
					if (detourVertical && !upTried) {
						upTried = true;
					} else if (detourVertical) {
						downTried = true;
					}
					targetY += step;
				}
			}
			if (Math.abs(targetX - enemies[activeUnit][0]) + Math.abs(targetY - enemies[activeUnit][1]) >= camelStats[enemies[activeUnit][3]][statMoveRange] * 16
					|| Math.abs(targetX - allies[targetIndex][0]) + Math.abs(targetY - allies[targetIndex][1]) == 16) {
				return;
			}
		}
	}

	/**
	 * After the message, a roll above 50 returns to the map and trims cargo to what the remaining
	 * camels can carry; otherwise the camel's turn is spent.
	 */
	private final void updateFlee() {
		inputMode = inputMessage;
		nextMessagePage();
		if (messageDone) {
			messageDone = false;
			nextPage = true;
			messageLine = "";
			if (pendingChoice > 50) {
				mode = modeMap;
				// mode is set to the map first so that switchMode frees the battle data and loads
				// the map.
				switchMode(modeBattle);
				dropExcessCargo();
				cursorX = mapX;
				cursorY = mapY;
				scene = sceneWalk;
				updateMap();
			} else {
				nextAlly();
			}
			pendingChoice = 0;
		}
	}

	/**
	 * Rolls 0 to 100 into pendingChoice so updateFlee can read the result after the message;
	 * values above 50 succeed, about half the time.
	 */
	private final void flee() {
		scene = sceneFleeResult;
		pendingChoice = random(100, frame + 9999999);
		if (pendingChoice > 50) {
			showMessage("\u9003\u8dd1\u6210\u529f\uff01\u770b\u770b\u6709\u6ca1\u6709\u6389\u4e1c\u897f\uff01");
			engaged = false;
		} else {
			showMessage("\u9003\u8dd1\u5931\u8d25\uff01");
		}
	}

	/**
	 * After the defeat message stops the music and switches from battle to the game-over scroll
	 * with keys locked.
	 */
	private final void updateDefeat() {
		inputMode = inputMessage;
		nextMessagePage();
		if (messageDone) {
			messageDone = false;
			nextPage = true;
			message = "";
			game.stopMusic();
			mode = modeGameOver;
			switchMode(modeBattle);
			inputMode = inputNone;
			engaged = false;
		}
	}

	/**
	 * Skips a 32-pixel effect tile that lies entirely within the top band.
	 */
	private final void drawEffectTile(int x, int y, int tileFrame) {
		if (!reachesField(y, 32)) {
			return;
		}
		graphics.setClip(x, y, 32, 32);
		graphics.drawImage(effectImage, x - tileFrame * 32, y, 0);
	}

	// Draws a window frame from the 16x16 pieces of the frame image
	private void drawFrame(int x, int y, int width, int height) {
		// Tiles 0-8 of the frame strip are the corners, edges and centre; edges repeat width/16 -
		// 1 times from x+16, and the right and bottom pieces are pinned to the far edge. Example:
		// width 41 has one top tile at x+16 and its right corner at x+25, overlapping it.
		int columns = width / 16;
		int rows = height / 16;
		int topLeft = 0;
		int top = 1;
		int topRight = 2;
		int left = 6;
		int middle = 7;
		int right = 8;
		int bottomLeft = 3;
		int bottom = 4;
		int bottomRight = 5;
		graphics.setClip(x, y, 16, 16);
		graphics.drawImage(frameImage, x - topLeft * 16, y, Graphics.LEFT | Graphics.TOP);
		if (width > 32) {
			for (int i = 0; i < columns - 1; i++) {
				graphics.setClip(x + 16 + i * 16, y, 16, 16);
				graphics.drawImage(frameImage, x + 16 + i * 16 - top * 16, y, Graphics.LEFT | Graphics.TOP);
			}
		}
		graphics.setClip(x + width - 16, y, 16, 16);
		graphics.drawImage(frameImage, x + width - 16 - topRight * 16, y, Graphics.LEFT | Graphics.TOP);
		if (height > 32) {
			for (int i = 0; i < rows - 1; i++) {
				graphics.setClip(x, y + 16 + i * 16, 16, 16);
				graphics.drawImage(frameImage, x - left * 16, y + 16 + i * 16, Graphics.LEFT | Graphics.TOP);
				if (width > 32) {
					for (int j = 0; j < columns - 1; j++) {
						graphics.setClip(x + 16 + j * 16, y + 16 + i * 16, 16, 16);
						graphics.drawImage(frameImage, x + 16 + j * 16 - middle * 16, y + 16 + i * 16,
								Graphics.LEFT | Graphics.TOP);
					}
				}
				graphics.setClip(x + width - 16, y + 16 + i * 16, 16, 16);
				graphics.drawImage(frameImage, x + width - 16 - right * 16, y + 16 + i * 16, Graphics.LEFT | Graphics.TOP);
			}
		}
		graphics.setClip(x, y + height - 16, 16, 16);
		graphics.drawImage(frameImage, x - bottomLeft * 16, y + height - 16, Graphics.LEFT | Graphics.TOP);
		if (width > 32) {
			for (int i = 0; i < columns - 1; i++) {
				graphics.setClip(x + 16 + i * 16, y + height - 16, 16, 16);
				graphics.drawImage(frameImage, x + 16 + i * 16 - bottom * 16, y + height - 16, Graphics.LEFT | Graphics.TOP);
			}
		}
		graphics.setClip(x + width - 16, y + height - 16, 16, 16);
		graphics.drawImage(frameImage, x + width - 16 - bottomRight * 16, y + height - 16, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * After the final message, mode becomes 13 for sceneDefeat or 14 for sceneVictory by their
	 * offset from sceneDefeat, and switchMode frees the old mode's resources.
	 */
	private final void finishOutcome() {
		inputMode = inputMessage;
		nextMessagePage();
		if (messageDone) {
			messageDone = false;
			nextPage = true;
			message = "";
			int oldMode = mode;
			mode = modeGameOver + (scene - sceneDefeat);
			switchMode(oldMode);
		}
	}

	/**
	 * Clears the screen and scrolls the closing text.
	 */
	private final void paintEnding() {
		graphics.setColor(0);
		graphics.setClip(0, 0, 176, 208);
		graphics.fillRect(0, 0, 176, 208);
		drawScrollText();
	}

	private final void loadEndingText() {
		showMessage("\u4f60\u5c31\u662f\u65e0\u6570\u5546\u4eba\u5fc3\u4e2d\u7684\u76ee\u6807\uff0c\u6bcf\u4e00\u4e2a\u60f3\u6210\u4e3a\u5546\u4eba\u7684\u5c11\u5e74\u5fc3\u4e2d\u7684\u76ee\u6807\u5c31\u662f\u6210\u4e3a\u8d85\u8d8a\u8d85\u8d8a\u4f60\u7684\u5546\u754c\u795e\u8bdd\u2026\u2026\u867d\u7136\u90a3\u770b\u8d77\u6765\u4e0d\u592a\u53ef\u80fd\u3002");
	}

	/**
	 * When the text has scrolled away, mode becomes 256, which nothing here handles, and scene is
	 * set to 9.
	 */
	private final void updateEnding() {
		if (scrollFinished(256)) {
			scene = 9;
		}
	}

	private final void paintGameOver() {
		graphics.setColor(0);
		graphics.setClip(0, 0, 176, 208);
		graphics.fillRect(0, 0, 176, 208);
		drawScrollText();
	}

	/**
	 * Sets the text for the game-over scroll.
	 */
	private final void loadGameOverText() {
		showMessage("\u8fd9\u5c31\u662f\u5145\u6ee1\u94dc\u81ed\u5473\u9053\u7684\u5546\u4eba\u7684\u4e0b\u573a\u3002");
	}

	private final void updateGameOver() {
		if (scrollFinished(256)) {
			scene = 9;
		}
	}

	/**
	 * At 23:30 picks an hour for the next day; at that hour on the hour, a roll below 10 out of 0
	 * to 100 stops the caravan and opens the robbers event, which leads to battle.
	 */
	private final void checkRobbery() {
		if (engaged) {
			return;
		}
		if (hour == 23 && minute == 30) {
			robberyHour = random(23, 100000000 + frame);
		}
		if (hour == robberyHour && minute == 0 && random(100, 10000000 + frame) < 10) {
			eventType = eventRobbers;
			showMessage(eventText(eventType));
			messageDone = false;
			textOffset = 0;
			nextPage = true;
			nextMessagePage();
			scene = sceneMapEvent;
			stopWalking();
		}
	}

	/**
	 * Chooses the tile columns and rows the map view can show, with a spare tile at the edges.
	 * When the view is shifted the window starts 6 columns left of the caravan; otherwise it ends
	 * 6 columns right of it and starts 11 earlier, clipped to the map. Example: mapX 112 gives end
	 * min(71 + 6, 75) = 75 and start 64.
	 */
	private final void computeVisibleTiles(int x, int y, int width, int height) {
		if (viewOffsetX > 0) {
			tileStartX = (x + (width - 176)) / 16 - 5 - 1 > 0 ? (x + (width - 176)) / 16 - 5 - 1 : 0;
			tileEndX = tileStartX + 11 + 2 < width / 16 ? tileStartX + 11 + 2 : width / 16;
		} else {
			tileEndX = (x + (width - 176)) / 16 + 5 + 1 < width / 16 ? (x + (width - 176)) / 16 + 5 + 1 : width / 16;
			tileStartX = tileEndX - 11 > 0 ? tileEndX - 11 : 0;
		}
		if (viewOffsetY > 0) {
			tileStartY = (y + (height - 208)) / 16 - 6 - 1 > 0 ? (y + (height - 208)) / 16 - 6 - 1 : 0;
			tileEndY = tileStartY + 13 + 1 < height / 16 ? tileStartY + 13 + 1 : height / 16;
		} else {
			tileEndY = (y + (height - 208)) / 16 + 6 + 1 < height / 16 ? (y + (height - 208)) / 16 + 6 + 1 : height / 16;
			tileStartY = tileEndY - 13 > 0 ? tileEndY - 13 : 0;
		}
	}

	/**
	 * Offset that keeps the point at the screen centre (88, 104) unless that would show beyond the
	 * map edge: x at or right of 88 needs no shift, and x at or below 264 - width gets the full
	 * shift width - 176. Example on the 1200-pixel map: mapX -500 gives 588, drawing the caravan
	 * at 88.
	 */
	private final void computeViewOffset(int x, int y, int width, int height) {
		if (x >= 88) {
			viewOffsetX = 0;
		} else if (x < 88 && x > 264 - width) {
			viewOffsetX = 88 - x;
		} else if (x <= 264 - width) {
			viewOffsetX = width - 176;
		}
		if (y >= 104) {
			viewOffsetY = 0;
		} else if (y < 104 && y > 312 - height) {
			viewOffsetY = 104 - y;
		} else if (y <= 312 - height) {
			viewOffsetY = height - 208;
		}
	}

	/**
	 * Returns 0 to max from a fresh generator, so equal seeds always give equal values; callers
	 * add frame or the clock to vary them.
	 */
	private final int random(int max, long seed) {
		return Math.abs(new Random(seed).nextInt() % (max + 1));
	}

	/**
	 * Clears the walking flags when the canvas is hidden, since the key releases might not arrive.
	 */
	protected void hideNotify() {
		stopWalking();
	}

	/**
	 * Pages the current message. When it ends, an income notice returns to the scene saved in
	 * pendingChoice and clears incomePending, while any other message returns to the city menu or
	 * walking.
	 */
	private final void finishMessage() {
		inputMode = inputMessage;
		nextMessagePage();
		if (messageDone) {
			messageDone = false;
			nextPage = true;
			messageLine = "";
			if (scene == sceneIncome) {
				scene = pendingChoice;
				pendingChoice = 0;
				inputMode = 0;
				incomePending = false;
			} else {
				scene = mode == modeCity ? sceneCityMenu : sceneWalk;
			}
		}
	}

	/**
	 * Clears the screen and scrolls the intro text.
	 */
	private final void paintIntro() {
		graphics.setColor(0);
		graphics.setClip(0, 0, 176, 208);
		graphics.fillRect(0, 0, 176, 208);
		drawScrollText();
	}

	/**
	 * nextPage false means no skip yet; a confirm during the scroll sets it.
	 */
	private final void loadIntroText() {
		message = " \u516c\u5143\u524d\u540e\u7684\u51e0\u4e2a\u4e16\u7eaa\uff0c\u5728\u4e9a\u6d32\u3001\u5317\u975e\u3001\u6b27\u6d32\u66fe\u5148\u540e\u5b58\u5728\u8fc7\u6c49\u4ee3\u4e2d\u56fd\u3001\u5b89\u606f\u3001\u8d35\u971c\u3001\u8428\u73ca\u671d\u6ce2\u65af\u3001\u7b08\u591a\u671d\u5370\u5ea6\u548c\u7f57\u9a6c\u7b49\u5f3a\u5927\u56fd\u5bb6\u3002\u5f53\u65f6\u6709\u4e00\u6761\u6a2a\u8d2f\u4e2d\u4e9a\u3001\u8054\u7cfb\u6b27\u4e9a\u4e24\u6d32\u7684\u4ea4\u901a\u5927\u9053\u3002\u5b83\u5bf9\u8fd9\u4e9b\u56fd\u5bb6\u4e4b\u95f4\u7684\u653f\u6cbb\u3001\u7ecf\u6d4e\u548c\u6587\u5316\u4ea4\u6d41\u8d77\u4e86\u91cd\u5927\u4f5c\u7528\u3002\u56e0\u4e3a\u5927\u91cf\u7684\u4e2d\u56fd\u4e1d\u548c\u4e1d\u7ec7\u54c1\u7531\u6b64\u9053\u897f\u8fd0\uff0c\u6240\u4ee5\u8fd9\u6761\u4ea4\u901a\u5927\u9053\u88ab\u4e16\u4eba\u79f0\u4e3a\u201c\u4e1d\u7ef8\u4e4b\u8def\u201d\u3002";
		messageLength = message.length();
		nextPage = false;
	}

	/**
	 * A confirm skips the scroll; either way the game moves to city 0's menu, with switchMode told
	 * that the intro is the old mode.
	 */
	private final void updateIntro() {
		if (nextPage) {
			mode = modeCity;
			cityIndex = 0;
			scene = sceneCityMenu;
			switchMode(modeIntro);
			textOffset = 0;
			scrollLines = 0;
			scrollY = 0;
			messageLine = "";
		} else if (scrollFinished(modeCity)) {
			cityIndex = 0;
			scene = sceneCityMenu;
			switchMode(modeIntro);
		}
	}

	/**
	 * Two invest entries and the back entry, laid out like the buy menu.
	 */
	private final void drawInvestMenu() {
		drawFrame(30, 30, 65, 57);
		for (int i = 0; i < 2; i++) {
			graphics.setClip(39, 39 + i * 14, 48, 16);
			graphics.drawImage(investMenuImage, 39, 39 + i * 14 - i * 16, 0);
		}
		graphics.setClip(51, 67, 24, 16);
		graphics.drawImage(backImage, 51, 67, 0);
		graphics.setColor(255, 255, 0);
		graphics.setClip(0, 0, 176, 208);
		graphics.drawRect(37, 37 + selection * 14, 50, 15);
	}

	/**
	 * Shows the amount invested in this city and what remains up to the 500000 cap.
	 */
	private final void drawInvestStatus() {
		drawShopFrame();
		drawBackIcon();
		graphics.setClip(76, 9, 24, 11);
		graphics.drawImage(investMenuImage, 76, -7, 0);
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(255, 255, 255);
		graphics.drawString("\u672c\u57ce\u5e02\u5df2\u6295\u8d44:", 28, 40, Graphics.LEFT | Graphics.TOP);
		graphics.drawString("\u8fd8\u53ef\u4ee5\u6295\u8d44:", 28, 87, Graphics.LEFT | Graphics.TOP);
		drawDigits(144, 69, investments[cityIndex], 0);
		drawDigits(144, 116, 500000 - investments[cityIndex], 0);
	}

	/**
	 * Shows the income notice once a month has paid out, unless a message or a scene numbered 199
	 * or above is running; the interrupted scene is kept in pendingChoice for finishMessage.
	 */
	private final void checkIncome() {
		if (engaged) {
			return;
		}
		if (incomePending && inputMode != inputMessage && scene < sceneIncome) {
			showMessage("\u6536\u5230\u57ce\u5e02\u6295\u8d44\u6536\u76ca,\u91d1\u989d:" + investmentIncome() + ".");
			pendingChoice = scene;
			scene = sceneIncome;
			inputMode = inputMessage;
		}
	}

	/**
	 * Lists the four fixed investment amounts and the back entry, boxed at selection.
	 */
	private final void drawInvestOptions() {
		drawShopFrame();
		drawBackIcon();
		graphics.setClip(76, 9, 24, 11);
		graphics.drawImage(investMenuImage, 52, 9, 0);
		drawDigits(100, 54, 10000, 0);
		drawDigits(100, 70, 20000, 0);
		drawDigits(100, 86, 50000, 0);
		drawDigits(100, 102, 100000, 0);
		graphics.setClip(76, 116, 24, 11);
		graphics.drawImage(backImage, 76, 116, 0);
		graphics.setColor(255, 255, 0);
		graphics.setClip(0, 0, 176, 208);
		graphics.drawRect(61, 49 + selection * 16, 54, 16);
	}

	/**
	 * Confirmed choices 31 to 34 invest 10000, 20000, 50000 or 100000; the deal is refused when it
	 * would push the city above 500000 or exceeds the gold.
	 */
	private final void invest() {
		inputMode = sceneInvest;
		if (pendingChoice > 0) {
			int amount = 0;
			switch (pendingChoice) {
				case 31:
					amount = 10000;
					break;
				case 32:
					amount = 20000;
					break;
				case 33:
					amount = 50000;
					break;
				case 34:
					amount = 100000;
					break;
				default:
					break;
			}
			if (investments[cityIndex] + amount > 500000) {
				showMessage("\u5bf9\u672c\u57ce\u5e02\u7684\u6295\u8d44\u5c06\u8d85\u8fc7\u6700\u5927\u9650\u989d\uff0c\u672c\u6b21\u6295\u8d44\u4e0d\u6210\u529f\uff01");
			} else if (gold >= amount) {
				showMessage("\u60a8\u5df2\u6210\u529f\u6295\u8d44,\u6295\u8d44\u989d:" + amount
						+ ",\u5c06\u6bcf\u6708\u83b7\u5f97\u672c\u57ce\u5e02\u7684\u4e00\u7b14\u6295\u8d44\u56de\u62a5.");
				gold -= amount;
				investments[cityIndex] += amount;
			} else {
				showMessage("\u60a8\u7684\u8d44\u91d1\u4e0d\u8db3,\u6b22\u8fce\u60a8\u5c06\u6765\u6295\u8d44,\u6700\u8fd1\u65e5\u672c\u9644\u8fd1\u5f3a\u76d7\u6df7\u7684\u4e0d\u9519,\u8bf4\u53e5\u6ca1\u6709\u6280\u672f\u542b\u91cf\u7684\u8bdd:\u5144\u5f1f,\u6295\u5954\u4ed6\u4eec\u5427");
			}
			scene = sceneInvested;
			pendingChoice = 0;
		}
	}

	// Shrinks the cargo to what the remaining camels can carry
	private final void dropExcessCargo() {
		int capacity = 0;
		int load = 0;
		for (int i = 0; i < 5 && caravan[i][0] != 0; i++) {
			capacity += camelStats[caravan[i][1]][statCapacity];
		}
		for (int i = 0; i < 16; i++) {
			load += cargo[i];
		}
		if (capacity < load) {
			for (int i = 0; i < 16; i++) {
				// Each good shrinks in proportion, minus one unit, floored at 0: with capacity 50
				// and load 100, 30 units become 30 x 50/100 - 1 = 14.
				int kept = cargo[i] * capacity / load - 1;
				cargo[i] = kept < 0 ? 0 : kept;
			}
		}
	}

	// Three goods sold in the city and its specialty
	private final int[] goodsForCity() {
		return (new int[][] {{0, 1, 2, 0}, {1, 2, 3, 1}, {2, 3, 4, 2}, {3, 4, 5, 3}, {4, 5, 6, 4}, {5, 6, 7, 5},
				{6, 7, 8, 6}, {7, 8, 9, 7}, {8, 9, 10, 8}, {9, 10, 11, 9}, {10, 11, 12, 10}, {11, 12, 13, 11},
				{12, 13, 14, 12}, {13, 14, 15, 13}, {13, 14, 15, 14}, {13, 14, 15, 13}, {11, 14, 15, 15}})[cityIndex];
	}

	/**
	 * Name of the city's specialty, cityGoods slot 3, used in the purchase message.
	 */
	private final String specialtyName() {
		return (new String[] {"\u7389\u5668", "\u94dc\u955c", "\u4e1d\u7ef8", "\u5929\u5c71\u96ea\u83b2",
				"\u54c8\u5bc6\u74dc", "\u6307\u5357\u9488", "\u9676\u74f7", "\u8461\u8404\u5e72", "\u80e1\u9ebb",
				"\u68c9\u82b1", "\u8336\u53f6", "\u9ec4\u91d1", "\u7d2b\u7f94\u7f8a\u76ae", "\u67a3\u6930",
				"\u6ce2\u65af\u5730\u6bef", "\u6a44\u6984\u6cb9"})[cityGoods[3]];
	}

	/**
	 * List prices of the 16 goods in city cityIndex; priceRate scales them.
	 */
	private final int[] pricesForCity() {
		return (new int[][] {{140, 54, 146, 116, 52, 28, 174, 40, 103, 140, 59, 450, 323, 151, 297, 300},
				{147, 50, 138, 110, 49, 26, 166, 38, 98, 133, 55, 407, 308, 144, 283, 249},
				{154, 54, 130, 105, 46, 25, 158, 35, 94, 127, 52, 388, 293, 137, 269, 238},
				{162, 57, 138, 100, 43, 23, 150, 33, 89, 121, 48, 369, 279, 130, 257, 226},
				{170, 61, 146, 105, 40, 21, 143, 31, 85, 115, 45, 352, 266, 124, 244, 216},
				{179, 66, 155, 110, 43, 20, 137, 29, 81, 109, 42, 335, 253, 118, 233, 205},
				{188, 70, 164, 116, 46, 21, 130, 27, 77, 104, 39, 319, 241, 113, 222, 195},
				{197, 75, 174, 122, 49, 23, 137, 25, 74, 99, 37, 304, 230, 107, 211, 186},
				{207, 80, 184, 128, 52, 25, 143, 27, 70, 95, 34, 289, 219, 102, 201, 177},
				{217, 86, 195, 134, 56, 26, 150, 29, 74, 90, 32, 276, 208, 97, 191, 169},
				{228, 92, 207, 141, 60, 28, 158, 31, 77, 95, 30, 263, 198, 93, 182, 161},
				{239, 98, 220, 148, 64, 30, 166, 33, 81, 99, 32, 250, 189, 88, 174, 153},
				{251, 105, 233, 155, 69, 32, 174, 35, 85, 104, 34, 263, 180, 84, 165, 146},
				{264, 113, 247, 163, 74, 34, 183, 38, 89, 109, 37, 276, 189, 80, 158, 139},
				{277, 120, 262, 171, 79, 37, 192, 40, 94, 115, 39, 289, 198, 85, 150, 132},
				{291, 129, 300, 180, 84, 39, 202, 43, 98, 121, 42, 304, 208, 82, 158, 126},
				{306, 138, 300, 189, 90, 42, 212, 46, 103, 127, 45, 319, 219, 85, 165, 120}})[cityIndex];
	}

	/**
	 * Sets engaged when any living robber lies within the acting camel's attack range, measured as
	 * Manhattan distance in pixels (range x 16).
	 */
	private final void checkEnemyInRange() {
		int i;
		for (i = 0; i < 5 && (enemies[i][4] <= 0
				|| Math.abs(allies[activeUnit][0] - enemies[i][0]) + Math.abs(allies[activeUnit][1] - enemies[i][1]) > camelStats[caravan[activeUnit][1]][statAttackRange] * 16); i++) {}
		if (i == 5) {
			engaged = false;
		} else {
			engaged = true;
		}
	}

	/**
	 * Starts the duel only when the cursor is within attack range and on a living robber;
	 * otherwise the cursor stays up for another try.
	 */
	private final void confirmAttack() {
		if (Math.abs(cursorX - allies[activeUnit][0]) + Math.abs(cursorY - allies[activeUnit][1]) > camelStats[caravan[activeUnit][1]][statAttackRange] * 16) {
			scene = sceneAttackCursor;
			return;
		}
		if (enemyAtCursor()) {
			scene = sceneDuel;
			inputMode = inputNone;
		} else {
			scene = sceneAttackCursor;
		}
	}

	/**
	 * Sets targetIndex to the living robber under the cursor and reports whether one was found.
	 */
	private final boolean enemyAtCursor() {
		int i;
		for (i = 0; i < 5 && (enemies[i][4] <= 0 || cursorX != enemies[i][0] || cursorY != enemies[i][1]); i++) {}
		if (i == 5) {
			return false;
		}
		targetIndex = i;
		return true;
	}

	/**
	 * True when something of this height reaches below the 48-pixel top band.
	 */
	private final boolean reachesField(int y, int height) {
		if (y + height < 48 + viewOffsetY) {
			return false;
		}
		return true;
	}

	/**
	 * Decides the game at the year change: 10,000,000 gold wins. The first line is cut at once,
	 * and engaged freezes events while the message runs.
	 */
	private final void endOfYear() {
		if (gold >= 10000000) {
			showMessage("\u5df2\u7ecf\u5230\u4e86\u7ea6\u5b9a\u7684\u4e00\u5e74\uff0c\u4f60\u8d5a\u5230\u4e86\u592a\u591a\u7684\u94b1\uff0c\u4f60\u6210\u529f\u4e86\uff01");
			scene = sceneVictory;
		} else {
			showMessage("\u5df2\u7ecf\u5230\u4e86\u7ea6\u5b9a\u7684\u4e00\u5e74\uff0c\u4f60\u6ca1\u6709\u8d5a\u5230\u8db3\u591f\u7684\u94b1\uff01");
			scene = sceneDefeat;
		}
		messageDone = false;
		nextPage = true;
		textOffset = 0;
		nextMessagePage();
		engaged = true;
	}

	/**
	 * Range tiles are drawn only within x 0 to 167 and below the 48-pixel top band.
	 */
	private final boolean insideField(int x, int y) {
		int left = 0;
		int top = 48 + viewOffsetY;
		if (left <= x && x < 168 && top <= y && y < 208) {
			return true;
		}
		return false;
	}

	/**
	 * Accepts the cursor tile when it is within move range and free of robbers and other camels,
	 * then hands control to moveAlly with keys locked while the camel walks.
	 */
	private final void confirmMove() {
		if (Math.abs(cursorX - allies[activeUnit][0]) + Math.abs(cursorY - allies[activeUnit][1]) > camelStats[caravan[activeUnit][1]][statMoveRange] * 16) {
			scene = sceneMoveCursor;
			return;
		}
		if (enemyAtCursor()) {
			scene = sceneMoveCursor;
			return;
		}
		int i;
		for (i = 0; i < 5 && (caravan[i][0] == 0 || cursorX != allies[i][0] || cursorY != allies[i][1]); i++) {}
		if (i == 5) {
			scene = sceneAllyMove;
			targetX = cursorX;
			targetY = cursorY;
			inputMode = inputNone;
			cursorX = allies[activeUnit][0];
			cursorY = allies[activeUnit][1];
		} else {
			scene = sceneMoveCursor;
		}
	}

	/**
	 * Ignores keys while a mode is loading; otherwise stores the game action and raw code for the
	 * handlers.
	 */
	protected void keyPressed(int keyCode) {
		if (loading) {
			return;
		}
		gameAction = getGameAction(keyCode);
		this.keyCode = keyCode;
		handleKey();
	}

	/**
	 * Only stops walking directions during the walk scene; everywhere else each press counts once.
	 */
	protected void keyReleased(int keyCode) {
		if (scene == sceneWalk) {
			switch (getGameAction(keyCode)) {
				case Canvas.UP:
					movingUp = false;
					break;
				case Canvas.LEFT:
					movingLeft = false;
					break;
				case Canvas.RIGHT:
					movingRight = false;
					break;
				case Canvas.DOWN:
					movingDown = false;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Reads record 2 in exactly the order saveGame writes it. On any failure the stack trace is
	 * printed and the store closed, keeping whatever fields were read before the failure.
	 */
	public void loadGame() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("brarito", false);
			ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(2));
			DataInputStream in = new DataInputStream(bytes);
			mode = in.readInt();
			scene = in.readInt();
			cityIndex = in.readInt();
			month = in.readInt();
			day = in.readInt();
			hour = in.readInt();
			minute = in.readInt();
			priceRate = in.readInt();
			gold = in.readInt();
			foodDays = in.readInt();
			mapX = in.readInt();
			mapY = in.readInt();
			targetX = in.readInt();
			targetY = in.readInt();
			for (int i = 0; i < 16; i++) {
				cargo[i] = in.readInt();
			}
			for (int i = 0; i < 17; i++) {
				for (int j = 0; j < 3; j++) {
					cityStock[i][j] = in.readInt();
				}
				investments[i] = in.readInt();
			}
			for (int i = 0; i < 5; i++) {
				for (int j = 0; j < 3; j++) {
					caravan[i][j] = in.readInt();
				}
			}
			bytes.close();
			in.close();
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			closeStore(store);
		}
	}

	// Effects drawn above the units; side 0 is the caravan, 1 the robbers
	private final void drawSkillFront(int side, int type, int x, int y) {
		// type is the unit's camel type, which picks the skill: type 0 shows growing bolt
		// diamonds, types 2 and 4 drop an effect from above the user or each target, and every
		// type shows damage numbers in its own tick window, 25 to 31 for most and 37 to 43 for
		// type 3.
		if (type == 0) {
			if (animCounter < 12) {
				drawBoltDiamond(1, x, y);
			} else if (animCounter < 24) {
				drawBoltDiamond(2, x, y);
			}
			if (24 < animCounter && animCounter < 32) {
				if (side == 0) {
					drawDamageOnEnemies(32);
				} else {
					drawDamageOnAllies(32);
				}
			}
		} else if (type == 1) {
			if (24 < animCounter && animCounter < 32) {
				if (side == 0) {
					drawDamageOnEnemies(40);
				} else {
					drawDamageOnAllies(40);
				}
			}
		} else if (type == 2) {
			if (animCounter < 9) {
				graphics.setClip(x + 3 + viewOffsetX,
						y - 32 - 30 + viewOffsetY + animCounter / 2 * 8, 11, 30);
				graphics.drawImage(effectImages[0], x + 3 + viewOffsetX - animCounter % 3 * 11,
						y - 32 - 30 + viewOffsetY + animCounter / 2 * 8, 0);
			} else if (24 < animCounter && animCounter < 32) {
				if (side == 0) {
					drawDamageOnEnemies(40);
				} else {
					drawDamageOnAllies(40);
				}
			}
		} else if (type == 3) {
			if (36 < animCounter && animCounter < 44) {
				if (side == 0) {
					drawDamageOnEnemies(32);
				} else {
					drawDamageOnAllies(32);
				}
			}
		} else if (type == 4) {
			if (animCounter < 9) {
				for (int i = 0; i < 5 && targets[i] >= 0; i++) {
					if (side == 0) {
						graphics.setClip(enemies[targets[i]][0] + 3 + viewOffsetX,
								enemies[targets[i]][1] - 32 - 30 + viewOffsetY + animCounter / 2 * 8, 11, 30);
						graphics.drawImage(effectImages[0], enemies[targets[i]][0] + 3 + viewOffsetX - animCounter % 3 * 11,
								enemies[targets[i]][1] - 32 - 30 + viewOffsetY + animCounter / 2 * 8, 0);
					} else {
						graphics.setClip(allies[targets[i]][0] + 3 + viewOffsetX,
								allies[targets[i]][1] - 32 - 30 + viewOffsetY + animCounter / 2 * 8, 11, 30);
						graphics.drawImage(effectImages[0], allies[targets[i]][0] + 3 + viewOffsetX - animCounter % 3 * 11,
								allies[targets[i]][1] - 32 - 30 + viewOffsetY + animCounter / 2 * 8, 0);
					}
				}
				return;
			}
			if (24 < animCounter && animCounter < 32) {
				if (side == 0) {
					drawDamageOnEnemies(40);
				} else {
					drawDamageOnAllies(40);
				}
			}
		}
	}

	// Effects drawn below the units
	private final void drawSkillGround(int type, int x, int y) {
		// Type 1 shows effect tiles on the four diagonal neighbours for 12 ticks, then a diamond
		// of its attack range; type 3 flashes the screen every 8 ticks and grows its diamond from
		// radius 1 to 3.
		if (type == 1) {
			if (animCounter < 12) {
				int direction = 1;
				for (int i = 0; i < 2; i++) {
					drawEffectTile(x + viewOffsetX + direction * 16 - 8, y + viewOffsetY - 16 - 16, animCounter % 3);
					drawEffectTile(x + viewOffsetX + direction * 16 - 8, y + viewOffsetY + 16 - 16, animCounter % 3);
					direction = -1;
				}
				return;
			}
			if (animCounter < 24) {
				drawEffectDiamond(camelStats[type][statAttackRange], x, y);
			}
		} else if (type == 3) {
			if (animCounter % 8 < 4 && animCounter < 36) {
				graphics.setClip(0, 0, 176, 208);
				graphics.fillRect(0, 0, 176, 208);
			}
			if (animCounter < 12) {
				drawEffectDiamond(1, x, y);
			} else if (animCounter < 24) {
				drawEffectDiamond(2, x, y);
			} else if (animCounter < 36) {
				drawEffectDiamond(3, x, y);
			}
		}
	}

	/**
	 * Tiles every cell within Manhattan distance radius: row r has 2r+1 cells up to the middle row
	 * and then shrinks, so radius 2 gives 1, 3, 5, 3, 1 cells; the frame shifts with the row to
	 * make a ripple.
	 */
	private final void drawEffectDiamond(int radius, int x, int y) {
		int left = x - radius * 16 + viewOffsetX - 8;
		int top = y - radius * 16 + viewOffsetY - 16;
		for (int row = 0; row < radius * 2 + 1; row++) {
			int start;
			int width;
			if (row <= radius) {
				start = radius - row;
				width = row * 2 + 1;
			} else {
				start = row - radius;
				width = (radius * 2 - row) * 2 + 1;
			}
			for (int col = start; col < start + width; col++) {
				drawEffectTile(left + col * 16, top + row * 16, (animCounter + row) % 3);
			}
		}
	}

	// Skill animation; frames above 100 and 10000 encode overlay effects
	private final void updateSkill(int side, int type, int x, int y) {
		if (type == 0) {
			animCounter++;
			if (animCounter > 32) {
				if (side == 0) {
					applyAllySkillDamage();
				} else {
					applyEnemySkillDamage();
				}
				animCounter = 0;
			}
		} else if (type == 1) {
			animCounter++;
			if (12 < animCounter && animCounter < 32) {
				if (side == 0) {
					if (animCounter == 13) {
						animFrame = allies[activeUnit][2];
					}
					// Frames 24 and 25 face right and 26 and 27 face left: the saved frame/4 picks
					// the facing and the tick's parity picks the pose.
					allies[activeUnit][2] = animFrame / 4 * 2 + (animCounter - 12) % 2 + 24;
				} else {
					if (animCounter == 13) {
						animFrame = enemies[activeUnit][2];
					}
					enemies[activeUnit][2] = (animFrame - 16) / 4 * 2 + (animCounter - 12) % 2 + 24;
				}
			} else if (animCounter > 32) {
				if (side == 0) {
					allies[activeUnit][2] = animFrame;
					applyAllySkillDamage();
				} else {
					enemies[activeUnit][2] = animFrame;
					applyEnemySkillDamage();
				}
				animCounter = 0;
			}
		} else if (type == 2) {
			animCounter++;
			if (animCounter == 4) {
				if (side == 0) {
					animFrame = allies[activeUnit][2];
					// Encodes sprite frame 25 or 27 times 100 plus the saved frame, so a
					// right-facing frame 2 becomes 2502, which drawUnits shows with the overlay.
					allies[activeUnit][2] = (animFrame / 4 * 2 + 1 + 24) * 100 + animFrame;
				} else {
					animFrame = enemies[activeUnit][2];
					enemies[activeUnit][2] = ((animFrame - 16) / 4 * 2 + 1 + 24) * 100 + animFrame;
				}
			} else if (animCounter == 17) {
				if (side == 0) {
					animFrame = allies[activeUnit][2] % 100;
					// Adding 10000 or more moves drawUnits to the effect-only branch: 2502 becomes
					// 12502.
					allies[activeUnit][2] += (animFrame / 4 * 2 + 1) * 10000;
				} else {
					animFrame = enemies[activeUnit][2] % 100;
					enemies[activeUnit][2] += ((animFrame - 16 + 1) / 4 * 2 + 1) * 10000;
				}
			} else if (animCounter == 25) {
				if (side == 0) {
					// Tick 25 restores the plain walking frame kept in the last two digits.
					allies[activeUnit][2] = allies[activeUnit][2] % 100;
				} else {
					enemies[activeUnit][2] = enemies[activeUnit][2] % 100;
				}
			} else if (animCounter > 32) {
				if (side == 0) {
					applyAllySkillDamage();
				} else {
					applyEnemySkillDamage();
				}
				animCounter = 0;
			}
		} else if (type == 3) {
			animCounter++;
			if (side == 0) {
				if (animCounter == 1) {
					animFrame = allies[activeUnit][2];
				}
				allies[activeUnit][2] = animFrame / 4 * 2 + animCounter % 2 + 24;
			} else {
				if (animCounter == 1) {
					animFrame = enemies[activeUnit][2];
				}
				enemies[activeUnit][2] = (animFrame - 16) / 4 * 2 + animCounter % 2 + 24;
			}
			if (animCounter > 44) {
				if (side == 0) {
					allies[activeUnit][2] = animFrame;
					applyAllySkillDamage();
				} else {
					enemies[activeUnit][2] = animFrame;
					applyEnemySkillDamage();
				}
				animCounter = 0;
			}
		} else if (type == 4) {
			animCounter++;
			if (animCounter == 4) {
				// Type 4 applies the same encoding to every target instead of to the user.
				for (int i = 0; i < 5 && targets[i] >= 0; i++) {
					if (side == 0) {
						animFrame = enemies[targets[i]][2];
						enemies[targets[i]][2] = ((animFrame - 16) / 4 * 2 + 1 + 24) * 100 + animFrame;
					} else {
						animFrame = allies[targets[i]][2];
						allies[targets[i]][2] = (animFrame / 4 * 2 + 1 + 24) * 100 + animFrame;
					}
				}
				return;
			}
			if (animCounter == 17) {
				for (int i = 0; i < 5 && targets[i] >= 0; i++) {
					if (side == 0) {
						animFrame = enemies[targets[i]][2] % 100;
						enemies[targets[i]][2] += ((animFrame - 16) / 4 * 2 + 1) * 10000;
					} else {
						animFrame = allies[targets[i]][2] % 100;
						allies[targets[i]][2] += (animFrame / 4 * 2 + 1) * 10000;
					}
				}
				return;
			}
			if (animCounter == 25) {
				for (int i = 0; i < 5 && targets[i] >= 0; i++) {
					if (side == 0) {
						enemies[targets[i]][2] = enemies[targets[i]][2] % 100;
					} else {
						allies[targets[i]][2] = allies[targets[i]][2] % 100;
					}
				}
				return;
			}
			if (animCounter > 32) {
				if (side == 0) {
					applyAllySkillDamage();
				} else {
					applyEnemySkillDamage();
				}
				animCounter = 0;
			}
		}
	}

	/**
	 * Same diamond as drawEffectDiamond, with 25x42 bolt frames raised 26 pixels above each cell.
	 */
	private final void drawBoltDiamond(int radius, int x, int y) {
		int left = x - radius * 16 + viewOffsetX;
		int top = y - radius * 16 + viewOffsetY - 42 + 16;
		for (int row = 0; row < radius * 2 + 1; row++) {
			int start;
			int width;
			if (row <= radius) {
				start = radius - row;
				width = row * 2 + 1;
			} else {
				start = row - radius;
				width = (radius * 2 - row) * 2 + 1;
			}
			for (int col = start; col < start + width; col++) {
				drawBolt(left + col * 16, top + row * 16, (animCounter + row) % 3);
			}
		}
	}

	/**
	 * Pixel position of each city on the overview map image.
	 */
	private final void initMapMarkers() {
		mapMarkers = new int[][] {{108, 37}, {99, 16}, {94, 46}, {65, 20}, {89, 36}, {83, 55}, {72, 26}, {83, 46},
				{73, 56}, {46, 26}, {58, 35}, {48, 38}, {53, 45}, {43, 54}, {31, 38}, {12, 47}, {13, 20}};
	}

	/**
	 * Three market entries and the back entry, laid out like the other small menus.
	 */
	private final void drawMarketMenu() {
		drawFrame(30, 30, 41, 71);
		for (int i = 0; i < 3; i++) {
			graphics.setClip(39, 39 + i * 14, 24, 16);
			graphics.drawImage(marketMenuImage, 39, 39 + i * 14 - i * 16, 0);
		}
		graphics.setClip(39, 81, 24, 16);
		graphics.drawImage(backImage, 39, 81, 0);
		graphics.setColor(255, 255, 0);
		graphics.setClip(0, 0, 176, 208);
		graphics.drawRect(37, 37 + selection * 14, 26, 15);
	}

	/**
	 * Name box sized to the speaker's name plus 12 pixels of border.
	 */
	private final void drawSpeaker(int x) {
		drawFrame(x, 146, speakerWidth + 12, 31);
		graphics.setColor(255, 255, 255);
		graphics.setClip(0, 0, 176, 208);
		graphics.drawString(speakerName, 6 + x, 152, 0);
	}

	/**
	 * Compacts the robbers; if the first has no health, so none has, the band pays 20% of its
	 * camel list prices and the battle is won (three type-0 robbers pay 9000 x 20/100 = 1800).
	 * Otherwise the next owned camel acts, or the robbers' turn starts with the first.
	 */
	private final void nextAlly() {
		compactEnemies();
		if (enemies[0][4] <= 0) {
			cost = 0;
			// Dead robbers keep their type and unused rows have type -1, so this counts every
			// robber placed.
			for (int i = 0; i < 5 && enemies[i][3] >= 0; i++) {
				cost += camelStats[enemies[i][3]][statPrice];
			}
			cost = cost * 20 / 100;
			gold += cost;
			showMessage("\u6211\u4eec\u592a\u5a01\u731b\u4e86\uff0c\u5c06\u4ed6\u4eec\u5168\u90e8\u5e72\u6389\uff0c\u83b7\u5f97\u91d1\u94b1\uff1a"
					+ cost + ".\u770b\u770b\u6709\u6ca1\u6709\u6389\u4e1c\u897f\uff01");
			scene = sceneVictory;
			return;
		}
		int next;
		for (next = activeUnit + 1; next < 5; next++) {
			if (caravan[next][0] != 0) {
				activeUnit = next;
				break;
			}
		}
		if (next < 5) {
			scene = sceneCommand;
			checkEnemyInRange();
			cursorX = allies[activeUnit][0];
			cursorY = allies[activeUnit][1];
		} else {
			scene = sceneEnemyTurn;
			activeUnit = 0;
			cursorX = enemies[activeUnit][0];
			cursorY = enemies[activeUnit][1];
			enemyThink();
			inputMode = inputNone;
		}
	}

	/**
	 * After the starvation message stops the music and switches from the map to the game-over
	 * scroll.
	 */
	private final void updateStarved() {
		inputMode = inputMessage;
		nextMessagePage();
		if (messageDone) {
			messageDone = false;
			nextPage = true;
			message = "";
			game.stopMusic();
			mode = modeGameOver;
			switchMode(modeMap);
		}
	}

	// Draws a number right-aligned from small digit glyphs, with an optional sign glyph
	private final void drawNumber(int value, int x, int y, int width, int height, int gap, int sign) {
		int digits = 0;
		// Digits are drawn right to left, width + gap apart, so 35 puts 5 at x and 3 at x - 7 with
		// width 6 and gap 1; 0 still shows one digit. Glyph 10 or 11 of the strip is then drawn
		// left of the digits for sign 2 or 1.
		do {
			graphics.setClip(x - digits * (width + gap) + viewOffsetX, y + viewOffsetY, width, height);
			graphics.drawImage(smallDigitsImage, x - value % 10 * width - digits * (width + gap) + viewOffsetX, y + viewOffsetY, 0);
			digits++;
			value /= 10;
		} while (value != 0);
		if (sign == 1) {
			graphics.setClip(x - digits * width + viewOffsetX, y + viewOffsetY, width, height);
			graphics.drawImage(smallDigitsImage, x - width * 11 - digits * width + viewOffsetX, y + viewOffsetY, 0);
		} else if (sign == 2) {
			graphics.setClip(x - digits * width + viewOffsetX, y + viewOffsetY, width, height);
			graphics.drawImage(smallDigitsImage, x - width * 10 - digits * width + viewOffsetX, y + viewOffsetY, 0);
		}
	}

	/**
	 * Shows the remaining food days and the two entries; without a camel only the refusal message
	 * appears.
	 */
	private final void drawDepart() {
		if (caravan[0][0] == 0) {
			drawMessage();
			return;
		}
		drawShopFrame();
		drawBackIcon();
		graphics.setClip(76, 9, 24, 11);
		graphics.setColor(255, 255, 255);
		graphics.drawImage(gateMenuImage, 76, -7, 0);
		graphics.setClip(0, 0, 176, 208);
		graphics.drawString("\u4f60\u8fd8\u80fd\u51fa\u884c:", 45, 40, Graphics.LEFT | Graphics.TOP);
		graphics.drawString(foodDays + "\u5929", (176 - font.stringWidth(foodDays + "\u5929")) / 2, 60, 0);
		graphics.drawString("\u786e\u5b9a", 71, 90, Graphics.LEFT | Graphics.TOP);
		graphics.drawString("\u79bb\u5f00", 71, 120, Graphics.LEFT | Graphics.TOP);
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(163, 144, 118);
		graphics.drawRect(31, 88 + selection * 31, 114, 22);
	}

	/**
	 * After the farewell, switches from the city to the map in the walking scene.
	 */
	private final void updateDeparted() {
		inputMode = inputMessage;
		nextMessagePage();
		if (messageDone) {
			messageDone = false;
			nextPage = true;
			messageLine = "";
			mode = modeMap;
			scene = sceneWalk;
			switchMode(modeCity);
		}
	}

	/**
	 * Refuses to leave without a camel; a confirmed departure shows the farewell, and
	 * updateDeparted then switches to the map.
	 */
	private final void depart() {
		if (caravan[0][0] == 0) {
			showMessage("\u6ca1\u6709\u9a86\u9a7c\u8fd8\u60f3\u51fa\u57ce,\u4f60\u60f3\u4f5c\u5f3a\u76d7\u7684\u70b9\u5fc3\u5417!");
			finishMessage();
			return;
		}
		inputMode = sceneDepart;
		if (pendingChoice > 0) {
			pendingChoice = 0;
			showMessage("\u6b22\u8fce\u518d\u5ea6\u5149\u4e34\uff01");
			scene = sceneDeparted;
		}
	}

	/**
	 * Stores g for the draw helpers and sets the default font, the same font whose character
	 * widths nextMessagePage uses to cut lines.
	 */
	protected void paint(Graphics g) {
		graphics = g;
		g.setFont(font);
		render();
	}

	/**
	 * One game tick: state changes first, then a repaint request.
	 */
	protected void tick() {
		update();
		repaint();
	}

	/**
	 * Draws the current mode; modes without a case draw nothing.
	 */
	protected void render() {
		switch (mode) {
			case modeIntro:
				paintIntro();
				break;
			case modeCity:
				paintCity();
				break;
			case modeMap:
				paintMap();
				break;
			case modeBattle:
				paintBattle();
				break;
			case modeGameOver:
				paintGameOver();
				break;
			case modeEnding:
				paintEnding();
				break;
			default:
				break;
		}
	}

	/**
	 * Game over and ending ignore keys; the intro only accepts a confirm, which skips the scroll.
	 */
	protected final void handleKey() {
		switch (mode) {
			case modeIntro:
				confirmKey();
				break;
			case modeCity:
				cityKey();
				break;
			case modeMap:
				mapKey();
				break;
			case modeBattle:
				battleKey();
				break;
			default:
				break;
		}
	}

	/**
	 * Does nothing while paused, so the frame counter and the clock stop too.
	 */
	protected void update() {
		if (paused) {
			return;
		}
		frame = frame < 99999 ? frame + 1 : 0;
		switch (mode) {
			case modeIntro:
				updateIntro();
				break;
			case modeCity:
				updateCity();
				break;
			case modeMap:
				updateMap();
				break;
			case modeBattle:
				updateBattle();
				break;
			case modeGameOver:
				updateGameOver();
				break;
			case modeEnding:
				updateEnding();
				break;
			default:
				break;
		}
	}

	// Releases the resources of the old mode and loads those of the current one
	public final void switchMode(int oldMode) {
		// Keys are dropped for the whole switch, including the one-second pause.
		loading = true;
		try {
			Thread.sleep(1000L);
		} catch (Exception e) {}
		switch (oldMode) {
			case modeIntro:
				nextPage = true;
				break;
			case modeCity:
				releaseCity();
				break;
			case modeMap:
				releaseMap();
				break;
			case modeBattle:
				releaseBattle();
				break;
			default:
				break;
		}
		// The new mode is read from the field, so callers set mode before calling.
		switch (mode) {
			case modeIntro:
				loadIntroText();
				break;
			case modeCity:
				loadCity();
				break;
			case modeMap:
				loadMap();
				break;
			case modeBattle:
				loadBattle();
				break;
			case modeGameOver:
				loadGameOverText();
				break;
			case modeEnding:
				loadEndingText();
				break;
			default:
				break;
		}
		loading = false;
	}

	/**
	 * An event fires whenever the Manhattan distance from the last event point leaves remainder
	 * 156 modulo 160, e.g. after 39 four-pixel steps in a straight line. random(6) picks it: 0 and
	 * 1 cut camel health to 90% or 80%, 2 and 3 change food by 10%, 4 cuts every cargo by 10%, 5
	 * gives 20 units of good 11 when they fit, and 6 is the robbers, which updateMapEvent turns
	 * into a battle.
	 */
	private final void checkMapEvent() {
		if (engaged) {
			return;
		}
		if ((Math.abs(mapX - targetX) + Math.abs(mapY - targetY)) % 160 == 156) {
			stopWalking();
			eventType = random(6, 10000000 + frame);
			switch (eventType) {
				case 0:
					for (int i = 0; i < 5 && caravan[i][0] != 0; i++) {
						caravan[i][2] = caravan[i][2] * 90 / 100;
						// A camel worn down to 0 is removed and the later camels shift up, so the
						// owned camels stay packed.
						if (caravan[i][2] <= 0 && caravan[i][0] != 0) {
							caravan[i][0] = 0;
							selection = i;
							removeCamel();
						}
					}
					break;
				case 1:
					for (int i = 0; i < 5 && caravan[i][0] != 0; i++) {
						caravan[i][2] = caravan[i][2] * 80 / 100;
						if (caravan[i][2] <= 0 && caravan[i][0] != 0) {
							caravan[i][0] = 0;
							selection = i;
							removeCamel();
						}
					}
					break;
				case 2:
					foodDays = foodDays * 110 / 100;
					break;
				case 3:
					foodDays = foodDays * 90 / 100;
					break;
				case 4:
					for (int i = 0; i < 16; i++) {
						cargo[i] = cargo[i] * 90 / 100;
					}
					break;
				default:
					break;
			}
			// The next event counts from this point.
			targetX = mapX;
			targetY = mapY;
			// Event 5 adds goods only when 20 units fit; otherwise text 7 is shown and nothing is
			// added.
			if (eventType != 5) {
				showMessage(eventText(eventType));
			} else if (freeCapacity() >= 20) {
				showMessage(eventText(eventType));
				cargo[11] += 20;
			} else {
				showMessage(eventText(eventGoldTooHeavy));
			}
			scene = sceneMapEvent;
		}
	}

	/**
	 * Message for each event index; 6 is the robbers and 7 the variant of 5 used when the find
	 * does not fit.
	 */
	private final String eventText(int event) {
		return (new String[] {"\u7a81\u7136\u522e\u8d77\u5927\u98ce\uff0c\u9a86\u9a7c\u7684\u8010\u4e45\u5ea6\u51cf\u5c1110\uff05",
				"\u9047\u4e0a\u6c99\u5c18\u66b4\u5929\u6c14\uff0c\u9a86\u9a7c\u7684\u8010\u4e45\u5ea6\u51cf\u5c1120\uff05",
				"\u53d1\u73b0\u6c99\u6f20\u7eff\u6d32\uff0c\u7cae\u6c34\u589e\u52a010\uff05",
				"\u90e8\u5206\u6c34\u888b\u635f\u574f\uff0c\u7cae\u6c34\u51cf\u5c1110\uff05",
				"\u4e0d\u614e\u9057\u5931\u90e8\u5206\u5546\u54c1\uff0c\u5546\u54c1\u51cf\u5c1110\uff05\t",
				"\u5730\u4e0a\u6709\u95ea\u5149\u7269\u54c1\uff0c\u53d1\u73b0\u9ec4\u91d120",
				"\u6709\u5f3a\u76d7\u5411\u6211\u4eec\u653b\u51fb\u4e86",
				"\u5730\u4e0a\u6709\u95ea\u5149\u7269\u54c1\uff0c\u53d1\u73b0\u9ec4\u91d120,\u4f46\u662f\u4f60\u7684\u7269\u54c1\u592a\u591a\u4e86,\u4e0d\u80fd\u5f97\u5230"})[event];
	}

	/**
	 * After the message, the robbers event switches to battle mode, while a weather event that
	 * left no camel ends in starvation.
	 */
	private final void updateMapEvent() {
		inputMode = inputMessage;
		nextMessagePage();
		if (messageDone) {
			messageDone = false;
			nextPage = true;
			messageLine = "";
			if (eventType == eventRobbers) {
				game.stopMusic();
				mode = modeBattle;
				scene = sceneCommand;
				switchMode(modeMap);
				checkEnemyInRange();
				// One battle update runs at once so the command scene and view are set before the
				// first battle paint.
				updateBattle();
				cursorX = allies[0][0];
				cursorY = allies[0][1];
			} else if (eventType < 2 && caravan[0][0] == 0) {
				showMessage("\u7ecf\u8fc7\u51e0\u6b21\u98ce\u6c99\u7684\u6467\u6b8b\uff0c\u6211\u4eec\u672a\u80fd\u9003\u8fc7\u6c99\u6f20\u7684\u9b54\u722a\uff0c\u88ab\u65e0\u60c5\u7684\u8e42\u8e8f\u800c\u6b7b\uff01");
				scene = sceneStarved;
			} else {
				scene = sceneWalk;
			}
		}
	}

	/**
	 * Puts every city's three goods back to 300 units; advanceClock calls it each month.
	 */
	private final void restock() {
		for (int i = 0; i < 17; i++) {
			for (int j = 0; j < 3; j++) {
				cityStock[i][j] = 300;
			}
		}
	}

	private void drawBackIcon() {
		graphics.setClip(0, 172, 32, 32);
		graphics.drawImage(iconsImage, -64, 172, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Portrait for cities 1 to 16, indexed by cityIndex - 1 like the talk texts.
	 */
	private final int portraitForCity() {
		return (new int[] {1, 1, 3, 0, 0, 1, 4, 1, 1, 0, 4, 0, 4, 3, 3, 0})[cityIndex - 1];
	}

	// Camel list for selling (1) or repairing (2)
	private final void drawCamelList(int purpose) {
		drawShopFrame();
		graphics.setClip(76, 9, 24, 11);
		graphics.drawImage(marketMenuImage, 76, 9 - purpose * 16, 0);
		for (int i = 0; i < caravan.length && caravan[i][0] != 0; i++) {
			graphics.setClip(32, 30 + i * 21, 60, 11);
			graphics.drawImage(camelNamesImage, 32, 30 + i * 21 - caravan[i][1] * 16, 0);
			if (purpose == 1) {
				// Sale value is health x unit value, repair cost is missing health x unit value,
				// both shown before priceRate.
				drawDigits(136, 34 + i * 21, camelStats[caravan[i][1]][statUnitValue] * caravan[i][2], 0);
			} else {
				drawDigits(136, 34 + i * 21, camelStats[caravan[i][1]][statUnitValue] * (camelStats[caravan[i][1]][statMaxHealth] - caravan[i][2]), 0);
			}
			drawDigits(136, 41 + i * 21, camelStats[caravan[i][1]][statMaxHealth], 0);
			drawDigits(96, 41 + i * 21, caravan[i][2], 2);
		}
		if (selection < listLimit) {
			drawCamelIcon();
		} else {
			drawBackIcon();
		}
		graphics.setClip(76, 30 + listLimit * 21, 60, 11);
		graphics.drawImage(backImage, 76, 30 + listLimit * 21, 0);
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(163, 144, 118);
		if (selection < listLimit) {
			graphics.drawRect(31, 29 + selection * 21, 114, 21);
		} else {
			graphics.drawRect(31, 29 + selection * 21, 114, 13);
		}
	}

	/**
	 * Refuses the sale when the remaining camels could not carry the cargo. Otherwise it pays
	 * health x unit value at the current rate less 10% (a full type-0 camel brings 50 x 30 x
	 * 90/100 = 1350 at rate 1000), removes the camel and lowers the rate.
	 */
	private final void sellCamel() {
		inputMode = sceneSellCamel;
		int count;
		for (count = 0; count < caravan.length && caravan[count][0] != 0; count++) {}
		listLimit = count;
		if (pendingChoice > 0) {
			cargoTotal = freeCapacity() - camelStats[caravan[selection][1]][statCapacity];
			if (cargoTotal >= 0) {
				cost = caravan[selection][2] * camelStats[caravan[selection][1]][statUnitValue];
				cost = cost * priceRate / 1000 * 90 / 100;
				showMessage("\u5171\u83b7\u5f97\u91d1\u989d:" + cost
						+ ".\u5df2\u6536\u53d6\u6210\u4ea4\u989d\u768410%\u4e3a\u57ce\u5e02\u5efa\u8bbe\u8d39.");
				gold += cost;
				caravan[selection][0] = 0;
				caravan[selection][2] = 0;
				removeCamel();
				adjustPriceRate(1);
			} else {
				showMessage("\u5356\u6389\u6b64\u9a86\u9a7c\u4f1a\u5c31\u8d85\u8f7d\u4e86,\u5356\u6389\u4e9b\u4e1c\u897f\u5148.");
			}
			scene = sceneCamelSold;
			pendingChoice = 0;
			selection = 0;
		}
	}

	/**
	 * Two sell entries and the back entry, laid out like the buy menu.
	 */
	private final void drawSellMenu() {
		drawFrame(30, 30, 65, 57);
		for (int i = 0; i < 2; i++) {
			graphics.setClip(39, 39 + i * 14, 48, 16);
			graphics.drawImage(sellMenuImage, 39, 39 + i * 14 - i * 16, 0);
		}
		graphics.setClip(51, 67, 24, 16);
		graphics.drawImage(backImage, 51, 67, 0);
		graphics.setColor(255, 255, 0);
		graphics.setClip(0, 0, 176, 208);
		graphics.drawRect(37, 37 + selection * 14, 50, 15);
	}

	/**
	 * Packs the ids of goods with cargo into sellableGoods. sellableCount starts at -1 and ends at
	 * the last filled index, the wrap limit for sellGoodsKey, and becomes 0 when nothing is
	 * carried.
	 */
	private final void collectSellable() {
		int count = 0;
		for (int i = 0; i < cargo.length; i++) {
			if (cargo[i] > 0) {
				sellableCount++;
				sellableGoods[count] = i;
				count++;
			}
		}
		if (sellableCount == -1) {
			sellableCount = 0;
		}
	}

	/**
	 * Shows the page of five sellable goods that contains selection: selection 7 shows entries 5
	 * to 9 with the box on the third row.
	 */
	private final void drawSellGoods() {
		drawShopFrame();
		graphics.setClip(76, 9, 24, 11);
		graphics.drawImage(marketMenuImage, 76, -7, 0);
		if (sellableGoods[0] < 0) {
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(0, 254, 255);
			graphics.drawString("\u6ca1\u6709\u4e1c\u897f\u53ef\u5356\uff01", 38, 176, Graphics.LEFT | Graphics.TOP);
			return;
		}
		for (int i = 0; i < 5 && (selection / 5 * 5 + i <= 15 && sellableGoods[selection / 5 * 5 + i] >= 0); i++) {
			graphics.setClip(28, 53 + i * 19, 48, 11);
			graphics.drawImage(goodsNamesImage, 28 - sellableGoods[selection / 5 * 5 + i] / 8 * 48,
					53 + i * 19 - sellableGoods[selection / 5 * 5 + i] % 8 * 16, 0);
			drawDigits(99, 56 + i * 19, sellQuantities[sellableGoods[selection / 5 * 5 + i]], 1);
			drawDigits(136, 56 + i * 19, prices[sellableGoods[selection / 5 * 5 + i]] * priceRate / 1000, 0);
		}
		if (sellableGoods[selection] > -1) {
			graphics.setClip(8, 184, 16, 16);
			graphics.drawImage(goodsIconsImage, 8 - sellableGoods[selection] * 16, 184, 0);
		}
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(163, 144, 118);
		graphics.drawRect(26, 49 + selection % 5 * 19, 120, 19);
	}

	/**
	 * Left and right change the amount for the highlighted good between 0 and what is carried,
	 * wrapping; up and down move through the list. Key -7 goes back and sets sellableCount to -1
	 * so the list is rebuilt on the next visit.
	 */
	protected final void sellGoodsKey(int last, int choice, int backScene) {
		if (sellableGoods[0] > -1) {
			if (gameAction == Canvas.RIGHT) {
				if (sellQuantities[sellableGoods[selection]] == cargo[sellableGoods[selection]]) {
					sellQuantities[sellableGoods[selection]] = 0;
				} else {
					sellQuantities[sellableGoods[selection]]++;
				}
			} else if (gameAction == Canvas.LEFT) {
				if (sellQuantities[sellableGoods[selection]] == 0) {
					sellQuantities[sellableGoods[selection]] = cargo[sellableGoods[selection]];
				} else {
					sellQuantities[sellableGoods[selection]]--;
				}
			}
		}
		if (gameAction == Canvas.DOWN) {
			if (selection == last) {
				selection = 0;
			} else {
				selection++;
			}
		} else if (gameAction == Canvas.UP) {
			if (selection == 0) {
				selection = last;
			} else {
				selection--;
			}
		} else if (gameAction != Canvas.FIRE && keyCode != -6) {
			if (keyCode == -7) {
				scene = backScene;
				selection = 0;
				sellableCount = -1;
			}
		} else {
			pendingChoice = choice;
			selection = 0;
		}
	}

	/**
	 * Rebuilds the sellable list when needed. A confirmed sale pays the 90% price, returns the
	 * city's own goods to its stock, removes the sold cargo and lowers the price rate; a sale of
	 * nothing goes back to the sell menu.
	 */
	private final void sellGoods() {
		inputMode = sceneSellGoods;
		if (sellableCount < 0) {
			collectSellable();
		}
		if (pendingChoice > 0) {
			computeTrade(sellQuantities, 1);
			if (cost > 0) {
				showMessage("\u5171\u83b7\u5f97\u91d1\u989d:" + cost
						+ ".\u5df2\u6536\u53d6\u6210\u4ea4\u989d\u768410%\u4e3a\u57ce\u5e02\u5efa\u8bbe\u8d39.");
				gold += cost;
				for (int i = 0; i < 3; i++) {
					cityStock[cityIndex][i] += sellQuantities[cityGoods[i]];
				}
				for (int i = 0; i < sellQuantities.length; i++) {
					cargo[i] -= sellQuantities[i];
					sellQuantities[i] = 0;
					sellableGoods[i] = -1;
				}
				adjustPriceRate(1);
				scene = sceneGoodsSold;
			} else {
				scene = sceneSellMenu;
			}
			sellableCount = -1;
			pendingChoice = 0;
		}
	}

	/**
	 * Writes the shared state to record 2; the scene written is 20 in a city and 100 elsewhere, so
	 * a loaded game resumes in the city menu or walking.
	 */
	private boolean saveGame() {
		RecordStore store = null;
		try {
			// With false the store must already exist; otherwise openRecordStore throws, and the
			// outer catch reports the save as failed.
			store = RecordStore.openRecordStore("brarito", false);
			byte[] data = null;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeInt(mode);
				if (mode == modeCity) {
					out.writeInt(20);
				} else {
					out.writeInt(100);
				}
				out.writeInt(cityIndex);
				out.writeInt(month);
				out.writeInt(day);
				out.writeInt(hour);
				out.writeInt(minute);
				out.writeInt(priceRate);
				out.writeInt(gold);
				out.writeInt(foodDays);
				out.writeInt(mapX);
				out.writeInt(mapY);
				out.writeInt(targetX);
				out.writeInt(targetY);
				for (int i = 0; i < 16; i++) {
					out.writeInt(cargo[i]);
				}
				for (int i = 0; i < 17; i++) {
					for (int j = 0; j < 3; j++) {
						out.writeInt(cityStock[i][j]);
					}
					out.writeInt(investments[i]);
				}
				for (int i = 0; i < 5; i++) {
					for (int j = 0; j < 3; j++) {
						out.writeInt(caravan[i][j]);
					}
				}
				data = bytes.toByteArray();
				bytes.close();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Record ids start at 1, so adding to a store with one record yields record 2; with
			// exactly two records the existing one is overwritten.
			if (store.getNumRecords() == 2) {
				store.setRecord(2, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			closeStore(store);
			return false;
		}
	}

	/**
	 * Closes the store if it was opened, ignoring any error from the close.
	 */
	private void closeStore(RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {}
	}

	/**
	 * On even frames scrolls up 5 pixels and, while text remains, adds one more line; every paint
	 * re-cuts all lines from the start and draws them 20 pixels apart from y 208 - scrollY.
	 */
	private final void drawScrollText() {
		if (frame % 2 == 0) {
			scrollY += 5;
			if (textOffset < messageLength) {
				scrollLines++;
			}
		}
		textOffset = 0;
		for (int line = 0; line < scrollLines; line++) {
			int width = 0;
			int count = 0;
			while (true) {
				if (textOffset + count == messageLength) {
					messageLine = message.substring(textOffset, textOffset + count);
					textOffset = messageLength;
					break;
				}
				width += font.charWidth(message.charAt(textOffset + count));
				if (width > 164) {
					messageLine = message.substring(textOffset, textOffset + count);
					textOffset += count;
					break;
				}
				count++;
			}
			graphics.setColor(255, 255, 255);
			graphics.drawString(messageLine, 6, 208 - scrollY + line * 20, 0);
		}
	}

	/**
	 * Finished when the last line is above the top edge; then it resets the scroll state and sets
	 * mode to nextMode.
	 */
	private final boolean scrollFinished(int nextMode) {
		if (208 - scrollY + scrollLines * 20 < 0) {
			textOffset = 0;
			scrollLines = 0;
			scrollY = 0;
			mode = nextMode;
			return true;
		}
		return false;
	}

	/**
	 * Draws the acting camel's marker and the cursor, which blinks between two marker frames every
	 * 2 ticks.
	 */
	private final void drawCursor() {
		drawActiveMarker(allies[activeUnit][0], allies[activeUnit][1]);
		graphics.setClip(cursorX + viewOffsetX, cursorY + viewOffsetY, 16, 16);
		graphics.drawImage(markerImage, cursorX + viewOffsetX - frame / 2 % 2 * 16, cursorY + viewOffsetY, 0);
	}

	/**
	 * Without a robber in range the choice is dropped and the command menu comes back.
	 */
	private final void openAttack() {
		if (!engaged) {
			scene = pendingChoice;
			return;
		}
		inputMode = sceneAttackCursor;
	}

	/**
	 * Needs a robber in range and a skill use left: it collects every living robber within attack
	 * range into targets, spends one use and starts the skill animation.
	 */
	private final void useSkill() {
		if (engaged && allies[activeUnit][3] != 0) {
			int found = 0;
			for (int i = 0; i < 5; i++) {
				if (enemies[i][4] > 0
						&& Math.abs(allies[activeUnit][0] - enemies[i][0]) + Math.abs(allies[activeUnit][1] - enemies[i][1]) <= camelStats[caravan[activeUnit][1]][statAttackRange] * 16) {
					targets[found] = i;
					found++;
				}
			}
			for (int i = found; i < 5; i++) {
				targets[i] = -1;
			}
			scene = sceneAllySkill;
			allies[activeUnit][3]--;
			return;
		}
		scene = pendingChoice;
	}

	/**
	 * Sound menu image with its cursor on selection, 17 pixels per entry.
	 */
	private final void drawSoundMenu() {
		graphics.setClip(0, 0, 176, 208);
		graphics.drawImage(soundMenuImage, 62, 128, 0);
		graphics.drawImage(soundCursorImage, 71, 154 + selection * 17, 0);
	}

	/**
	 * 253 turns sound on and starts the /res/peace.out track, 254 turns it off; both save the
	 * setting and return to the mode's main scene.
	 */
	private final void soundOption() {
		inputMode = sceneSound;
		switch (pendingChoice) {
			case 253:
				if (!game.soundEnabled) {
					game.soundEnabled = true;
					game.playMusic("/res/peace.out", -1);
				}
				pendingChoice = 0;
				scene = mode == modeCity ? sceneCityMenu : sceneWalk;
				game.saveSettings();
				break;
			case 254:
				if (game.soundEnabled) {
					game.soundEnabled = false;
					game.stopMusic();
				}
				pendingChoice = 0;
				scene = mode == modeCity ? sceneCityMenu : sceneWalk;
				game.saveSettings();
				break;
			default:
				break;
		}
	}

	/**
	 * 8-pixel digits right-aligned at x; sign 1 draws glyph 11 left of the number and sign 2 draws
	 * glyph 10 right of it.
	 */
	private final void drawDigits(int x, int y, int value, int sign) {
		int digits = 0;
		do {
			graphics.setClip(x - digits * 8, y, 8, 8);
			graphics.drawImage(digitsImage, x - value % 10 * 8 - digits * 8, y, Graphics.LEFT | Graphics.TOP);
			digits++;
			value /= 10;
		} while (value != 0);
		if (sign == 1) {
			graphics.setClip(x - digits * 8, y, 8, 8);
			graphics.drawImage(digitsImage, x - 88 - digits * 8, y, Graphics.LEFT | Graphics.TOP);
		} else if (sign == 2) {
			graphics.setClip(x + 8, y, 8, 8);
			graphics.drawImage(digitsImage, x - 80 + 8, y, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Like drawDigits, but both signs sit right of the number: glyph 10 for 1 and glyph 11 for 2.
	 */
	private void drawStatusDigits(int x, int y, int value, int sign) {
		int digits = 0;
		do {
			graphics.setClip(x - digits * 8, y, 8, 8);
			graphics.drawImage(statusDigitsImage, x - value % 10 * 8 - digits * 8, y, Graphics.LEFT | Graphics.TOP);
			digits++;
			value /= 10;
		} while (value != 0);
		if (sign == 1) {
			graphics.setClip(x + 8, y, 8, 8);
			graphics.drawImage(statusDigitsImage, x - 80 + 8, y, Graphics.LEFT | Graphics.TOP);
		} else if (sign == 2) {
			graphics.setClip(x + 8, y, 8, 8);
			graphics.drawImage(statusDigitsImage, x - 88 + 8, y, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Draws one 16-pixel range tile when it lies inside the field.
	 */
	private final void drawRangeTile(int x, int y, int tileFrame) {
		if (!insideField(x, y)) {
			return;
		}
		graphics.setClip(x, y, 16, 16);
		graphics.drawImage(rangeTileImage, x - tileFrame * 16, y, 0);
	}

	// Moves dead camels behind the living ones
	private final void compactCaravan() {
		for (int i = 0; i < 5; i++) {
			if (caravan[i][2] <= 0) {
				caravan[i][0] = 0;
				// Each later living camel is swapped into the dead slot, and the allies row moves
				// with it so positions stay with their camel.
				for (int j = i + 1; j < 5; j++) {
					if (caravan[j][2] > 0) {
						for (int k = 0; k < 3; k++) {
							int temp = caravan[i][k];
							caravan[i][k] = caravan[j][k];
							caravan[j][k] = temp;
						}
						for (int k = 0; k < 4; k++) {
							int temp = allies[i][k];
							allies[i][k] = allies[j][k];
							allies[j][k] = temp;
						}
					}
				}
			}
		}
	}

	/**
	 * Moves living robbers ahead of dead ones, whole rows at a time, so loops can stop at the
	 * first dead robber.
	 */
	private final void compactEnemies() {
		for (int i = 0; i < 5; i++) {
			if (enemies[i][4] <= 0) {
				for (int j = i + 1; j < 5; j++) {
					if (enemies[j][4] > 0) {
						for (int k = 0; k < 5; k++) {
							int temp = enemies[i][k];
							enemies[i][k] = enemies[j][k];
							enemies[j][k] = temp;
						}
					}
				}
			}
		}
	}

	// Closes the gap left by the camel at the current selection
	private final void removeCamel() {
		// Stops at the first unowned slot; the last moved slot is cleared, so the owned camels
		// stay packed.
		for (int slot = selection; slot < caravan.length - 1 && caravan[slot + 1][0] != 0; slot++) {
			for (int i = 0; i < caravan[slot].length; i++) {
				caravan[slot][i] = caravan[slot + 1][i];
			}
			caravan[slot + 1][0] = 0;
			caravan[slot + 1][2] = 0;
		}
	}

	/**
	 * Shows the camel at selection with its stats and the total cargo; listLimit becomes the last
	 * camel index for menuKey's wraparound.
	 */
	private final void drawCamelStatus() {
		drawShopFrame();
		graphics.setClip(76, 9, 24, 11);
		graphics.drawImage(caravanMenuImage, 76, -7, 0);
		int count = 0;
		for (int i = 0; i < caravan.length && caravan[i][0] != 0; i++) {
			count++;
		}
		if (count > 0) {
			listLimit = count - 1;
		} else {
			listLimit = 0;
		}
		if (count > 0) {
			drawCamelIcon();
			drawDigits(136, 20, selection + 1, 0);
			graphics.setClip(58, 35, 60, 11);
			graphics.drawImage(camelNamesImage, 58, 35 - caravan[selection][1] * 16, 0);
			for (int i = 0; i < 5; i++) {
				graphics.setClip(32, 60 + i * 16, 36, 11);
				graphics.drawImage(statLabelsImage, 32, 60, 0);
			}
			cargoTotal = 0;
			for (int i = 0; i < cargo.length; i++) {
				cargoTotal += cargo[i];
			}
			drawDigits(136, 64, camelStats[caravan[selection][1]][statMoveRange], 0);
			drawDigits(136, 80, camelStats[caravan[selection][1]][statAttack], 0);
			drawDigits(112, 80, camelStats[caravan[selection][1]][statAttackRange], 2);
			drawDigits(136, 96, camelStats[caravan[selection][1]][statMaxHealth], 0);
			drawDigits(104, 96, caravan[selection][2], 2);
			drawDigits(136, 112, camelStats[caravan[selection][1]][statCapacity], 0);
			drawDigits(136, 128, cargoTotal, 0);
			return;
		}
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(255, 255, 255);
		graphics.drawString("\u9a86\u9a7c\u5f04\u54ea\u91cc\u53bb\u4e86!", 32, 185, Graphics.LEFT | Graphics.TOP);
		drawBackIcon();
	}

	/**
	 * Two caravan entries and the back entry, laid out like the other small menus.
	 */
	private final void drawCaravanMenu() {
		drawFrame(30, 30, 41, 57);
		for (int i = 0; i < 2; i++) {
			graphics.setClip(39, 39 + i * 14, 24, 16);
			graphics.drawImage(caravanMenuImage, 39, 39 + i * 14 - i * 16, 0);
		}
		graphics.setClip(39, 67, 24, 16);
		graphics.drawImage(backImage, 39, 67, 0);
		graphics.setColor(255, 255, 0);
		graphics.setClip(0, 0, 176, 208);
		graphics.drawRect(37, 37 + selection * 14, 26, 15);
	}

	/**
	 * Red dots mark other cities with investments; the current city blinks between a 2- and a
	 * 4-pixel square.
	 */
	private final void drawWorldMap() {
		drawShopFrame();
		graphics.setClip(76, 9, 24, 11);
		graphics.drawImage(caravanMenuImage, 76, 9, 0);
		drawBackIcon();
		graphics.setClip(0, 0, 176, 208);
		graphics.drawImage(mapImage, 31, 51, 0);
		int blink = frame % 2;
		graphics.setColor(0xFF0000);
		for (int i = 0; i < 17; i++) {
			if (cityIndex != i && investments[i] >= 1) {
				graphics.fillRect(31 + mapMarkers[i][0], 51 + mapMarkers[i][1], 2, 2);
			}
		}
		graphics.setColor(0x00FFFF);
		graphics.fillRect(31 + mapMarkers[cityIndex][0] - blink, 51 + mapMarkers[cityIndex][1] - blink, 2 + blink * 2,
				2 + blink * 2);
	}

	/**
	 * Sets only the text and its length; callers reset textOffset or nextPage when they need a
	 * fresh start.
	 */
	private final void showMessage(String text) {
		message = text;
		messageLength = message.length();
	}

	/**
	 * Common frame for shop screens, with the gold total at the bottom.
	 */
	private final void drawShopFrame() {
		drawFrame(16, 12, 144, 144);
		drawFrame(64, 0, 48, 28);
		drawFrame(0, 172, 32, 32);
		drawFrame(32, 172, 144, 32);
		graphics.setClip(32, 156, 32, 16);
		graphics.drawImage(frameImage, -112, 156, 0);
		for (int i = 0; i < 4; i++) {
			graphics.setClip(64 + i * 16, 156, 16, 16);
			graphics.drawImage(frameImage, 64 + i * 16 - 176, 156, 0);
		}
		graphics.setClip(128, 156, 16, 16);
		graphics.drawImage(frameImage, -64, 156, 0);
		drawDigits(128, 160, gold, 0);
	}

	/**
	 * Cycles through 16 caravan frames, one every 5 ticks.
	 */
	private final void drawCamelIcon() {
		graphics.setClip(0, 176, 32, 32);
		graphics.drawImage(spriteSheet, 0 - frame / 5 % 16 * 32, 176, 0);
	}

	/**
	 * selection is the number of days to buy, shown above the days left.
	 */
	private final void drawSupply() {
		if (caravan[0][0] == 0) {
			drawMessage();
			return;
		}
		drawShopFrame();
		drawBackIcon();
		graphics.setClip(76, 9, 24, 11);
		graphics.setColor(255, 255, 255);
		graphics.drawImage(gateMenuImage, 76, 9, 0);
		graphics.setClip(0, 0, 176, 208);
		graphics.drawString("\u8865\u7ed9\u5929\u6570:", 61, 40, 0);
		graphics.drawString("\u5269\u4f59\u5929\u6570:", 61, 90, 0);
		drawDigits(136, 70, selection, 1);
		drawDigits(136, 120, foodDays, 1);
	}

	/**
	 * pendingChoice - sceneSupplied is the number of days. Each day costs the sum of the camels'
	 * supply costs (one type-0 camel: 50 a day), and stocks may not exceed 100 days; 0 days
	 * returns to the gate menu.
	 */
	private final void supply() {
		if (caravan[0][0] == 0) {
			showMessage("\u6ca1\u6709\u9a86\u9a7c\u4f60\u8865\u7ed9\u6709\u4ec0\u4e48\u9e1f\u7528\uff01");
			finishMessage();
			return;
		}
		inputMode = sceneSupply;
		if (pendingChoice > 0) {
			if (pendingChoice - sceneSupplied > 0) {
				cost = 0;
				for (int i = 0; i < caravan.length && caravan[i][0] != 0; i++) {
					cost += camelStats[caravan[i][1]][statSupplyCost];
				}
				cost *= pendingChoice - sceneSupplied;
				if (gold >= cost) {
					if (foodDays + pendingChoice - sceneSupplied <= 100) {
						showMessage("\u5171\u82b1\u8d39\u91d1\u989d:" + cost
								+ "\u8865\u7ed9\u5df2\u88c5\u8f7d,\u6b22\u8fce\u518d\u5ea6\u5149\u4e34!");
						gold -= cost;
						foodDays += pendingChoice - sceneSupplied;
						adjustPriceRate(0);
					} else {
						showMessage("\u6b64\u6b21\u8865\u7ed9\u5c06\u8d85\u8fc7\u6700\u5927\u8865\u7ed9\u5929\u6570,\u8bf7\u91cd\u65b0\u9009\u62e9!");
					}
				} else {
					showMessage("\u5c31\u8fd9\u4e48\u70b9\u94b1!\u4f60\u60f3\u5403\u9738\u738b\u9910\u5417!\u672c\u5e97\u4e0d\u6b22\u8fce\u4f60!");
				}
				scene = sceneSupplied;
				pendingChoice = 0;
				return;
			}
			scene = sceneGateMenu;
			inputMode = sceneGateMenu;
			pendingChoice = 0;
		}
	}

	/**
	 * System menu image with the yellow box on selection, 16 pixels per entry.
	 */
	private final void drawSystemMenu() {
		graphics.setClip(0, 0, 176, 208);
		graphics.drawImage(systemMenuImage, 0, 0, 0);
		graphics.setColor(255, 255, 0);
		graphics.drawRect(8, 5 + selection * 16, 49, 14);
	}

	/**
	 * Handles the five system entries from pendingChoice: 251 resume, 252 save, 253 sound, 254
	 * (sceneHelp) stops the music, stores the city-menu or walk scene in game.resumeState and sets
	 * scene 10, and 255 quit frees the current mode's resources and leaves mode at 256.
	 */
	private final void systemMenu() {
		inputMode = sceneSystemMenu;
		switch (pendingChoice) {
			case sceneResume:
				scene = mode == modeCity ? sceneCityMenu : sceneWalk;
				pendingChoice = 0;
				break;
			case sceneSaved:
				inputMode = inputNone;
				if (saveGame()) {
					showMessage("\u6e38\u620f\u6210\u529f\u4fdd\u5b58\uff01");
				} else {
					showMessage("\u6e38\u620f\u4fdd\u5b58\u5931\u8d25\uff01");
				}
				pendingChoice = 0;
				scene = sceneSaved;
				break;
			case sceneSound:
				scene = sceneSound;
				selection = game.soundEnabled ? 0 : 1;
				pendingChoice = 0;
				break;
			case sceneHelp: {
				if (game.soundEnabled) {
					game.stopMusic();
				}
				game.resumeState = mode == modeCity ? sceneCityMenu : sceneWalk;
				scene = 10;
				pendingChoice = 0;
				break;
			}
			case sceneQuit: {
				scene = 9;
				int oldMode = mode;
				mode = 256;
				inputMode = inputNone;
				switchMode(oldMode);
				game.stopMusic();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * City talk: portrait, speaker name box and the current message line.
	 */
	private final void drawTalk() {
		graphics.setClip(0, 145, 32, 32);
		graphics.drawImage(iconsImage, 0 - portraitForCity() * 32, 145, 0);
		drawSpeaker(32);
		drawMessage();
	}

	/**
	 * Fire, key -6 or key -7 advance a paged message.
	 */
	protected final void confirmKey() {
		if (gameAction == Canvas.FIRE || keyCode == -6 || keyCode == -7) {
			nextPage = true;
		}
	}

	/**
	 * Sets speaker, text and length; the name width sizes the speaker box.
	 */
	private final void showSpeech(String name, String text) {
		speakerName = name;
		speakerWidth = font.stringWidth(speakerName);
		message = text;
		messageLength = message.length();
	}

	/**
	 * Picks the speaker and line for cities 1 to 16.
	 */
	private final void loadTalk() {
		String[][] talks = {{"\u8001\u4eba",
				"\u51fa\u57ce\u4e4b\u524d\uff0c\u4e00\u5b9a\u8981\u8bb0\u5f97\u51c6\u5907\u5145\u8db3\u7cae\u6c34"},
				{"\u8001\u4eba", "\u6c99\u5c18\u66b4\u662f\u6700\u53ef\u6015\u7684\u5929\u6c14"},
				{"\u5546\u4eba",
				"\u5929\u5c71\u96ea\u83b2\u8981\u5c5e\u6211\u4eec\u5410\u9c81\u756a\u7684\u6700\u597d\u4e86"},
				{"\u5e74\u8f7b\u4eba",
				"\u5982\u679c\u78b0\u5230\u5f3a\u76d7\u7684\u8bdd\uff0c\u8fd8\u662f\u9003\u8dd1\u6bd4\u8f83\u597d"},
				{"\u5e74\u8f7b\u4eba", "\u4e1d\u7ef8\u4e4b\u8def\u542c\u8bf4\u8981\u7a7f\u8d8a\u6c99\u6f20"},
				{"\u5b66\u8005",
				"\u201c\u9f50\u7eb3\u201d\u4ee3\u8868\u9676\u74f7\uff0c\u4e5f\u4ee3\u8868\u4e2d\u56fd\u7684\u610f\u601d"},
				{"\u5987\u4eba",
				"\u60f3\u8981\u7a7f\u8d8a\u6c99\u6f20\uff0c\u6ca1\u6709\u575a\u5f3a\u7684\u610f\u5fd7\u662f\u4e0d\u884c\u7684"},
				{"\u8001\u4eba",
				"\u628a\u5f53\u5730\u7684\u7279\u4ea7\u4e70\u4e0b\u6765\uff0c\u5230\u5176\u5b83\u5730\u65b9\u4e00\u5b9a\u53ef\u4ee5\u5356\u4e00\u4e2a\u597d\u4ef7\u94b1"},
				{"\u8001\u4eba",
				"\u73b0\u5728\u5f3a\u76d7\u771f\u591a\uff0c\u5982\u679c\u6211\u5e74\u8f7b\u5341\u5e74\uff0c\u6211\u4e00\u5b9a\u66ff\u5929\u884c\u9053\u89e3\u51b3\u4ed6\u4eec"},
				{"\u65c5\u884c\u8005",
				"\u6c99\u6f20\u662f\u6211\u65c5\u884c\u751f\u6daf\u7684\u4e00\u4e2a\u68a6\u60f3\uff0c\u6211\u4e00\u5b9a\u8981\u53bb"},
				{"\u5987\u4eba",
				"\u6211\u559c\u6b22\u4e2d\u56fd\u7684\u4e1d\u7ef8\uff0c\u7a7f\u8d77\u6765\u5f88\u8212\u670d"},
				{"\u65c5\u884c\u8005",
				"\u542c\u8bf4\u4e2d\u56fd\u662f\u4e2a\u597d\u5730\u65b9\uff0c\u597d\u60f3\u53bb\u770b\u770b"},
				{"\u5987\u4eba",
				"\u771f\u5389\u5bb3\uff0c\u4f60\u7a7f\u8d8a\u6c99\u6f20\u5c45\u7136\u6765\u5230\u4e86\u8fd9\u91cc"},
				{"\u5546\u4eba", "\u505a\u5546\u4eba\u4e00\u5b9a\u8981\u6709\u654f\u9510\u7684\u6d1e\u5bdf\u529b"},
				{"\u5546\u4eba", "\u8981\u5b66\u505a\u751f\u610f\uff0c\u8981\u5148\u5b66\u4f1a\u505a\u4eba"},
				{"\u5e74\u8f7b\u4eba", "\u8fd9\u91cc\u662f\u4e00\u4e2a\u7f8e\u4e3d\u7e41\u534e\u7684\u57ce\u5e02"}};
		showSpeech(talks[cityIndex - 1][0], talks[cityIndex - 1][1]);
	}

	/**
	 * Date on the top row and time below; a minute below 10 gets a leading 0, which with 10-minute
	 * steps only happens at 0.
	 */
	private void drawClock() {
		drawStatusDigits(168, 0, year, 0);
		drawStatusDigits(128, 0, month, 2);
		drawStatusDigits(104, 0, day, 2);
		drawStatusDigits(168, 10, minute, 0);
		if (minute < 10) {
			drawStatusDigits(160, 10, 0, 0);
		}
		drawStatusDigits(144, 10, hour, 1);
	}

	/**
	 * Adds 10 minutes per tick (frame % 1 is always 0), so an hour takes 6 ticks and a day 144,
	 * except in the system menu and scenes above 250. A new day uses food on the map; a new month
	 * pays investment income, resets priceRate and restocks cities, and month 13 rolls the year
	 * and runs endOfYear.
	 */
	private void advanceClock() {
		if (scene <= sceneMapMenu && scene != sceneSystemMenu) {
			if (frame % 1 == 0) {
				minute += 10;
				if (minute >= 60) {
					minute = 0;
					hour++;
					if (hour == 24) {
						hour = 0;
						day++;
						if (mode == modeMap) {
							consumeFood();
						}
						if (day == daysInMonth[month] + 1) {
							day = 1;
							month++;
							gold += investmentIncome();
							if (investmentIncome() > 0) {
								incomePending = true;
							}
							priceRate = 1000;
							restock();
							if (month == 13) {
								month = 1;
								year++;
								endOfYear();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * After the message, enters the city only when mapMenu marked a city with sceneEnterCity;
	 * otherwise walking resumes.
	 */
	private final void updateMapMessage() {
		inputMode = inputMessage;
		nextMessagePage();
		if (messageDone) {
			messageDone = false;
			nextPage = true;
			messageLine = "";
			if (pendingChoice == sceneEnterCity) {
				mode = modeCity;
				scene = sceneCityMenu;
				switchMode(modeMap);
				pendingChoice = 0;
			} else {
				scene = sceneWalk;
			}
		}
	}

	/**
	 * Up and down wrap over entries 0 to last; confirming the last entry goes back, any other
	 * stores base + selection in pendingChoice.
	 */
	protected final void listKey(int last, int base, int backScene) {
		if (gameAction == Canvas.DOWN) {
			if (selection == last) {
				selection = 0;
			} else {
				selection++;
			}
		} else if (gameAction == Canvas.UP) {
			if (selection == 0) {
				selection = last;
			} else {
				selection--;
			}
		} else if (gameAction != Canvas.FIRE && keyCode != -6) {
			if (keyCode == -7) {
				scene = backScene;
				selection = 0;
			}
		} else if (selection == last) {
			scene = backScene;
			selection = 0;
		} else {
			pendingChoice = base + selection;
		}
	}

	/**
	 * Direction keys set flags that keep the caravan moving until released; -7 opens the map menu
	 * and -6 the system menu.
	 */
	protected void walkKey() {
		if (gameAction == Canvas.UP) {
			movingUp = true;
		} else if (gameAction == Canvas.DOWN) {
			movingDown = true;
		} else if (gameAction == Canvas.LEFT) {
			movingLeft = true;
		} else if (gameAction == Canvas.RIGHT) {
			movingRight = true;
		} else if (keyCode == -7) {
			scene = sceneMapMenu;
		} else if (keyCode == -6) {
			scene = sceneSystemMenu;
		}
	}

	/**
	 * Two-entry map menu in the bottom-right corner, boxed at selection.
	 */
	private final void drawMapMenu() {
		drawFrame(128, 165, 48, 43);
		graphics.setClip(141, 174, 48, 11);
		graphics.drawImage(mapMenuImage, 141, 174, 0);
		graphics.setClip(141, 188, 48, 11);
		graphics.drawImage(mapMenuImage, 141, 172, 0);
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(163, 144, 118);
		graphics.drawRect(136, 172 + selection * 14, 32, 14);
	}

	/**
	 * A confirmed search finds the first city whose entrance is within 24 pixels of the caravan
	 * (Manhattan distance, with a 16-pixel vertical shift) and prepares the welcome and city
	 * entry; elsewhere it shows a refusal.
	 */
	private final void mapMenu() {
		inputMode = sceneMapMenu;
		if (pendingChoice > 0) {
			int city;
			for (city = 0; city < 17 && Math.abs(mapX - cityEntrances[city][0]) + Math.abs(mapY - cityEntrances[city][1] + 16) >= 24; city++) {}
			if (city < 17) {
				cityIndex = city;
				showMessage(cityName() + ",\u6b22\u8fce\u60a8\uff01");
				pendingChoice = sceneEnterCity;
			} else {
				showMessage("\u8352\u90ca\u91ce\u5cad\u7684\uff0c\u54ea\u91cc\u6709\u57ce\u9547\uff01\u518d\u8d70\u8d70\u770b\u3002");
				pendingChoice = 0;
			}
			scene = sceneMapMessage;
		}
	}

	// Marks the diamond-shaped range around a unit
	private final void drawRange(int radius, int tileFrame, int x, int y) {
		// Covers every cell within radius tiles in Manhattan distance, row by row as in
		// drawEffectDiamond.
		int left = x - radius * 16 + viewOffsetX;
		int top = y - radius * 16 + viewOffsetY;
		for (int row = 0; row < radius * 2 + 1; row++) {
			int start;
			int width;
			if (row <= radius) {
				start = radius - row;
				width = row * 2 + 1;
			} else {
				start = row - radius;
				width = (radius * 2 - row) * 2 + 1;
			}
			for (int col = start; col < start + width; col++) {
				drawRangeTile(left + col * 16, top + row * 16, tileFrame);
			}
		}
	}

	/**
	 * After the victory message, leaves battle for the map, trims cargo to the surviving camels'
	 * capacity and makes the next map event count from here.
	 */
	private final void updateVictory() {
		inputMode = inputMessage;
		nextMessagePage();
		if (messageDone) {
			messageDone = false;
			nextPage = true;
			message = "";
			game.stopMusic();
			dropExcessCargo();
			mode = modeMap;
			switchMode(modeBattle);
			scene = sceneWalk;
			engaged = false;
			targetX = mapX;
			targetY = mapY;
		}
	}

	/**
	 * Draws one 25x42 bolt frame unless it lies entirely within the top band.
	 */
	private final void drawBolt(int x, int y, int tileFrame) {
		if (!reachesField(y, 42)) {
			return;
		}
		graphics.setClip(x, y, 25, 42);
		graphics.drawImage(boltImage, x - tileFrame * 25, y, 0);
	}
}
