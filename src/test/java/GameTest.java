/*
 * JUnit tests run the whole game in the emulator and check it screen by screen. Each test reaches
 * a starting point with toTitle or toRound, presses keys, waits with until, and reads or writes
 * GameCanvas and Unit fields by name. The game thread keeps running during these reads, so any
 * check that depends on a later frame is wrapped in until. Wherever a test places units or sets
 * their fields, freeze stops the fighters first. screenState values recur throughout: 2 title
 * menu, 4 side choice, 5 shop, 1 round, 6 in-game menu, 7 results, 3 help menu, 16 options, 9
 * about.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameTest extends Phone {

	/**
	 * Right after start, screenState is 8. FIRE is pressed only once it shows 0 and loadStep has
	 * reached 25. Eighteen units are expected: fighters 0 to 9 plus the figures from index 10 up.
	 */
	@Test
	public void startLoadsTheDataAndAnyKeyOpensTheTitleMenu() throws Exception {
		start();
		assertEquals(8, num("screenState"));
		until(() -> num("screenState") == 0 && num("loadStep") >= 25);
		for(Object image : (Object[]) get("images")) assertNotNull(image);
		assertEquals(80, ((byte[][][]) get("mapLayers"))[0].length);
		assertEquals(108, ((short[][][]) get("spriteRects"))[2].length);
		assertEquals(18, ((Object[]) get("units")).length);
		press(FIRE);
		until(() -> num("screenState") == 2);
		// titleImage is let go once the title menu shows.
		assertNull(get("titleImage"));
	}

	/**
	 * The expected indices fit a menu that starts on entry 1 and wraps between 1 and 5: UP gives
	 * 5, DOWN then 1, and one more DOWN reaches options, screen 16.
	 */
	@Test
	public void titleMenuWrapsAndChooses() throws Exception {
		toTitle();
		press(UP);
		assertEquals(5, num("menuIndex"));
		press(DOWN);
		assertEquals(1, num("menuIndex"));
		press(DOWN);
		press(OK);
		until(() -> num("screenState") == 16);
	}

	/**
	 * Fields are filled with other values before the side is chosen, so the check shows the reset.
	 * Each of the ten fighters comes back with 5000 money, no kills and no weapons, and the shop
	 * opens on entry 2.
	 */
	@Test
	public void choosingASideResetsEveryFighterAndOpensTheShop() throws Exception {
		toTitle();
		press(FIRE);
		until(() -> num("screenState") == 4);
		// BACK from the side choice returns to the title menu.
		press(BACK);
		until(() -> num("screenState") == 2);
		press(FIRE);
		until(() -> num("screenState") == 4);
		for(int i = 0; i < 10; i++) {
			set(unit(i), "money", 1);
			set(unit(i), "kills", (short) 3);
			set(unit(i), "ownedWeapons", (byte) 2);
		}
		// RIGHT selects side 1, the brigands.
		press(RIGHT);
		press(OK);
		until(() -> num("screenState") == 5);
		assertEquals(1, num("teamSide"));
		assertEquals(2, num("subMenuIndex"));
		for(int i = 0; i < 10; i++) {
			assertEquals(5000, num(unit(i), "money"));
			assertEquals(0, num(unit(i), "kills"));
			assertEquals(0, num(unit(i), "ownedWeapons"));
		}
	}

	/**
	 * Money is set to 9000 so the first buy fits: entry 2 costs 3200 (9000 - 5800), sets
	 * ownedWeapons value 2 and loads 30 rounds into ammo[1]. Buying it again only sets shopMessage
	 * 2. Entry 6 is refused with shopMessage 1, and money stays 5800.
	 */
	@Test
	public void shopSellsWhatThePlayerCanPayForAndHasNot() throws Exception {
		toTitle();
		press(FIRE);
		press(OK);
		until(() -> num("screenState") == 5);
		Object p = unit(0);
		set(p, "money", 9000);
		press(FIRE);
		assertEquals(5800, num(p, "money"));
		assertEquals(2, num(p, "ownedWeapons"));
		assertEquals(30, ((byte[]) get(p, "ammo"))[1]);
		press(FIRE);
		assertEquals(2, num("shopMessage"));
		press(RIGHT);
		assertEquals(3, num("subMenuIndex"));
		press(LEFT);
		assertEquals(1, num("subMenuIndex"));
		press(RIGHT);
		press(DOWN);
		assertEquals(6, num("subMenuIndex"));
		press(FIRE);
		assertEquals(1, num("shopMessage"));
		assertEquals(5800, num(p, "money"));
		// BACK from the shop opens the in-game menu, whose first entry returns to the shop. OK
		// then leaves the shop for screen 15.
		press(BACK);
		until(() -> num("screenState") == 6);
		press(FIRE);
		until(() -> num("screenState") == 5);
		press(OK);
		until(() -> num("screenState") == 15);
	}

	@Test
	public void roundStartPlacesBothTeamsInTheirSpawnAreasAndTheNeutralFigures() throws Exception {
		toRound(0);
		assertEquals(1, num("roundNumber"));
		assertEquals(5, num("policeLeft"));
		assertEquals(5, num("brigandsLeft"));
		byte[][] areas = (byte[][]) get("teamSpawns");
		for(int i = 0; i < 10; i++) {
			int side = i < 5 ? 0 : 1;
			assertEquals(side == 1, (num(unit(i), "state") & 0x1000) != 0);
			// This inverts the tile projection. With x 1020 and y 90, X is 6 and Y 15, so col
			// (6+15)/2 is 10 and row (15-6)/2 is 4 in integer division.
			int x = (num(unit(i), "x") - 948) / 12;
			int y = num(unit(i), "y") / 6;
			int col = (x + y) / 2;
			int row = (y - x) / 2;
			// Each teamSpawns row holds start column, start row, row count and column count, in
			// that order.
			assertTrue(col >= areas[side][0] && col < areas[side][0] + areas[side][3]);
			assertTrue(row >= areas[side][1] && row < areas[side][1] + areas[side][2]);
		}
		byte[][] points = (byte[][]) get("spawnPoints");
		for(int i = 0; i < points.length; i++) {
			Object u = unit(10 + i);
			assertTrue((num(u, "state") & 0x2000) != 0);
			// Each figure's x comes from its spawn point: column minus row, times 12, plus 948.
			assertEquals((points[i][0] - points[i][1]) * 12 + 948, num(u, "x"));
		}
		// from the second round on a fighter takes a special weapon one time in twenty, on a negative draw too
		set("brigandsLeft", 0);
		// Emptying brigandsLeft ends round 1 and leads to the shop, from which OK starts round 2.
		until(() -> num("screenState") == 5);
		set("random", new Random() {
			// Every draw comes out zero or negative. With fighters 1 to 9 at one in twenty, fewer
			// than five with a nonzero weapon is expected.
			public long nextLong() {
				return -Math.abs(super.nextLong());
			}
		});
		press(OK);
		until(() -> num("screenState") == 1);
		int special = 0;
		for(int i = 1; i < 10; i++) if(num(unit(i), "weapon") != 0) special++;
		assertTrue(special < 5);
	}

	/**
	 * The player starts facing 0. Holding RIGHT turns it to 3 and raises x while lowering
	 * mapOriginX, so the map scrolls against the walk.
	 */
	@Test
	public void directionKeysTurnAndWalkThePlayerAndScrollTheView() throws Exception {
		toRound(0);
		// freeze stops updates while the test sets up; setting skipUpdate back to false resumes
		// them.
		freeze();
		only(0);
		Object p = unit(0);
		set(p, "facing", (byte) 0);
		set("skipUpdate", false);
		int x = num(p, "x");
		int originX = num("mapOriginX");
		hold(RIGHT, 800);
		assertEquals(3, num(p, "facing"));
		assertTrue(num(p, "x") > x);
		assertTrue(num("mapOriginX") < originX);
	}

	/**
	 * The same wall stops the shot in wallsStopShots, whose effect ends at column 29.
	 */
	@Test
	public void wallsStopWalking() throws Exception {
		toRound(0);
		freeze();
		only(0);
		place(0, 31, 20);
		set("skipUpdate", false);
		hold(LEFT, 1500);
		assertEquals(29, num(unit(0), "tileCol"));
	}

	@Test
	public void walkingIntoABuildingHidesItsRoofAndLeavingShowsIt() throws Exception {
		toRound(0);
		freeze();
		only(0);
		place(0, 31, 23);
		set("skipUpdate", false);
		// Layer 3 carries per-tile flags. Bit 0x40 at [20][20] is expected set while the player
		// stands inside the building and clear again after it walks out.
		byte[][] zone = ((byte[][][]) get("mapLayers"))[3];
		hold(LEFT, () -> num(unit(0), "tileCol") <= 26);
		assertTrue((zone[20][20] & 0x40) != 0);
		hold(RIGHT, () -> num(unit(0), "tileCol") >= 30);
		assertEquals(0, zone[20][20] & 0x40);
	}

	/**
	 * With armour 100, a hit of 15 comes off health in full and 10 comes off the armour. Health is
	 * set to 1000 so the target survives. The hit also sets bit 0x200 in the target's state.
	 */
	@Test
	public void fireShootsAndArmourTakesPartOfTheDamage() throws Exception {
		toRound(0);
		freeze();
		only(0, 5);
		place(0, 32, 35);
		place(5, 35, 35);
		set(unit(0), "facing", (byte) 3);
		set(unit(5), "armor", 100);
		set(unit(5), "health", 1000);
		set("skipUpdate", false);
		press(FIRE);
		until(() -> num(unit(5), "health") < 1000);
		// 47 rounds remain in ammo[0] when the first hit lands.
		assertEquals(47, ((byte[]) get(unit(0), "ammo"))[0]);
		assertEquals(1000 - 15, num(unit(5), "health"));
		assertEquals(90, num(unit(5), "armor"));
		assertTrue((num(unit(5), "state") & 0x200) != 0);
	}

	@Test
	public void wallsStopShots() throws Exception {
		toRound(0);
		freeze();
		only(0, 5);
		place(0, 31, 20);
		place(5, 26, 20);
		set(unit(0), "facing", (byte) 2);
		set("skipUpdate", false);
		press(FIRE);
		// The test waits for bit 2 in the first cell of effectTable row 0. Cell 11 then reads 29,
		// the column where the wall stopped the shot, while the brigand at 26 keeps 100 health.
		until(() -> (((short[][]) get("effectTable"))[0][0] & 2) != 0);
		assertEquals(29, ((short[][]) get("effectTable"))[0][11]);
		assertEquals(100, num(unit(5), "health"));
	}

	@Test
	public void theShotgunThrowsFivePellets() throws Exception {
		toRound(0);
		freeze();
		only(0);
		Object p = unit(0);
		set(p, "ownedWeapons", (byte) 8);
		((byte[]) get(p, "ammo"))[3] = 10;
		set("skipUpdate", false);
		// ONE switches to weapon 3 once ownedWeapons has value 8 and ammo[3] is loaded, and sets
		// state bit 0x80. One FIRE then fills five effectTable entries while using a single round.
		press(ONE);
		assertEquals(3, num(p, "weapon"));
		assertTrue((num(p, "state") & 0x80) != 0);
		press(FIRE);
		until(() -> num("effectTableCount") == 5);
		assertEquals(9, ((byte[]) get(p, "ammo"))[3]);
	}

	@Test
	public void nineSlidesUpTheStatusBar() throws Exception {
		toRound(0);
		press(NINE);
		until(() -> num("statusBarOffset") == 19);
	}

	/**
	 * After four seconds of play, more than three of fighters 1 to 9 must have moved, counting
	 * only those whose unitState[i][1] is above 0.
	 */
	@Test
	public void computerFightersPatrolTheWaypoints() throws Exception {
		toRound(0);
		int[] x = new int[10];
		for(int i = 1; i < 10; i++) x[i] = num(unit(i), "x");
		Thread.sleep(4000);
		int moved = 0;
		byte[][] path = (byte[][]) get("unitState");
		for(int i = 1; i < 10; i++) if(num(unit(i), "x") != x[i] && path[i][1] > 0) moved++;
		assertTrue(moved > 3);
	}

	/**
	 * Health 1 makes the first hit fatal. The kill sets 0x10000 at once, which fails isTargetable,
	 * and pays the shooter 300 (5300). brigandsLeft drops from 5 to 4 only once 0x20000 follows
	 * and isActive turns false.
	 */
	@Test
	public void aKilledFighterPlaysItsDeathAndLeavesTheCount() throws Exception {
		toRound(0);
		freeze();
		only(0, 5);
		place(0, 32, 35);
		place(5, 35, 35);
		set(unit(0), "facing", (byte) 3);
		set(unit(5), "health", 1);
		set("skipUpdate", false);
		press(FIRE);
		until(() -> (num(unit(5), "state") & 0x10000) != 0);
		assertEquals(1, num(unit(0), "kills"));
		assertEquals(5300, num(unit(0), "money"));
		assertEquals(5, num("brigandsLeft"));
		until(() -> (num(unit(5), "state") & 0x20000) != 0);
		assertEquals(4, num("brigandsLeft"));
	}

	/**
	 * canSee is a static GameCanvas method taking two units, called here directly. The brigand
	 * then stands four columns from a player with 1 health, so the brigands win (roundResult 1).
	 * The shooter gets 5000 + 2750 + 300, and police unit 1 gets 5000 + 1400.
	 */
	@Test
	public void aBrigandShootsThePlayerInSightAndTheBrigandsWin() throws Exception {
		toRound(0);
		freeze();
		only(0, 1, 5);
		// the walk from the brigand's end meets the post at 55,33 on the way to the player at 59,35
		place(0, 59, 35);
		place(5, 52, 32);
		Method canSee = game.getDeclaredMethod("canSee", unit(0).getClass(), unit(0).getClass());
		canSee.setAccessible(true);
		assertEquals(false, canSee.invoke(null, unit(5), unit(0)));
		place(0, 32, 35);
		place(5, 36, 35);
		place(1, 60, 35);
		set(unit(0), "health", 1);
		set("skipUpdate", false);
		until(() -> num("roundResult") == 1);
		until(() -> num("screenState") == 5);
		assertEquals(5000 + 2750 + 300, num(unit(5), "money"));
		assertEquals(5000 + 1400, num(unit(1), "money"));
	}

	/**
	 * With side 1 the player, unit 0, is on the losing side, so it gets 1400 and unit 9 gets the
	 * winner's 2750.
	 */
	@Test
	public void thePoliceWinWhenNoBrigandIsLeft() throws Exception {
		toRound(1);
		set("brigandsLeft", 0);
		until(() -> num("screenState") == 5);
		assertEquals(5000 + 1400, num(unit(0), "money"));
		assertEquals(5000 + 2750, num(unit(9), "money"));
	}

	/**
	 * Three police face five brigands when the timer runs out, so the brigands win and the police
	 * player gets 1400.
	 */
	@Test
	public void whenTheTimerRunsOutTheSideWithMoreLeftWins() throws Exception {
		toRound(0);
		set("policeLeft", 3);
		set("roundTimer", 1);
		until(() -> num("screenState") == 5);
		assertEquals(5000 + 1400, num(unit(0), "money"));
	}

	/**
	 * When round 12 ends, the game goes to the results, screen 7, rather than the shop.
	 */
	@Test
	public void afterTheLastRoundTheResultsShow() throws Exception {
		toRound(0);
		set("roundNumber", 12);
		set("brigandsLeft", 0);
		until(() -> num("screenState") == 7);
	}

	/**
	 * The menu cursor keeps its place between visits. After two DOWNs reach options, one UP
	 * reaches help and two UPs reach the entry that ends the game. BACK both resumes play from the
	 * menu and opens the menu in play.
	 */
	@Test
	public void theInGameMenuContinuesShowsHelpAndOptionsAndLeavesToTheResults() throws Exception {
		toRound(0);
		press(HASH);
		until(() -> num("screenState") == 6);
		press(BACK);
		until(() -> num("screenState") == 1);
		press(BACK);
		until(() -> num("screenState") == 6);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		until(() -> num("screenState") == 16);
		press(BACK);
		until(() -> num("screenState") == 6);
		press(UP);
		press(FIRE);
		until(() -> num("screenState") == 3);
		press(BACK);
		until(() -> num("screenState") == 6);
		press(UP);
		press(UP);
		press(FIRE);
		until(() -> num("screenState") == 7);
	}

	/**
	 * With 4 kills, the score is 4 * (2000 / 108) = 4 * 18 = 72 by integer division.
	 */
	@Test
	public void theResultsSubmitTheScoreAndReturnToTheTitleMenu() throws Exception {
		toRound(0);
		set(unit(0), "kills", (short) 4);
		press(HASH);
		until(() -> num("screenState") == 6);
		press(UP);
		press(FIRE);
		until(() -> num("screenState") == 7);
		// keyPressed and keyReleased are called directly instead of through press, which waits on
		// prevKeys. The release is sent only once the score Alert has replaced the canvas.
		// ScoreReporter gives that Alert a 2000 ms timeout, after which the canvas is current
		// again.
		call("keyPressed", FIRE);
		until(() -> num("screenState") == 2 && Display.getDisplay(midlet).getCurrent() instanceof Alert);
		call("keyReleased", FIRE);
		assertEquals(4 * (2000 / (9 * 12)), num("score"));
		// The best score is kept as one four-byte record in store score108.
		RecordStore rs = RecordStore.openRecordStore("score108", false);
		assertEquals(1, rs.getNumRecords());
		rs.closeRecordStore();
		until(() -> Display.getDisplay(midlet).getCurrent() == canvas);
	}

	/**
	 * Help pages are screens 10, 11, 12 and 14, reached by moving DOWN through the help menu. Each
	 * must lay out within textWidth, and when scrollLimit is above 1, one DOWN brings scrollIndex
	 * to 2.
	 */
	@Test
	public void helpShowsFourPagesFromTheTextsAndScrolls() throws Exception {
		toTitle();
		press(DOWN);
		press(DOWN);
		press(FIRE);
		until(() -> num("screenState") == 3);
		int[] screens = {10, 11, 12, 14};
		String[] starts = {"Keys", "The goal", "The shop", "The sides"};
		for(int i = 0; i < 4; i++) {
			final int screen = screens[i];
			press(FIRE);
			until(() -> num("screenState") == screen);
			String text = new String((char[]) get("textChars"));
			assertTrue(text.startsWith(starts[i]));
			assertLinesFit();
			if(i == 0) // after a \n the line starts empty: "9 shows the status bar." stands whole on one line
				assertEquals(text.indexOf("bar.") + 4, ((int[]) get("lineEnds"))[Arrays.binarySearch((int[]) get("lineStarts"), text.indexOf("9 shows"))]);
			if(num("scrollLimit") > 1) {
				press(DOWN);
				assertEquals(2, num("scrollIndex"));
			}
			press(BACK);
			until(() -> num("screenState") == 3);
			press(DOWN);
		}
		press(BACK);
		until(() -> num("screenState") == 2);
	}

	/**
	 * About uses textAlign 3 and exactly two scroll positions.
	 */
	@Test
	public void aboutShowsTheCentredTextAndScrolls() throws Exception {
		toTitle();
		press(UP);
		press(UP);
		press(FIRE);
		until(() -> num("screenState") == 9);
		assertTrue(new String((char[]) get("textChars")).startsWith("Police and Brigands"));
		assertEquals(3, num("textAlign"));
		assertEquals(2, num("scrollLimit"));
		assertLinesFit();
		press(DOWN);
		assertEquals(2, num("scrollIndex"));
		press(BACK);
		until(() -> num("screenState") == 2);
	}

	// every laid-out line of the page, the last one before a \n or \p too, is at most textWidth wide in the game's text font
	private static void assertLinesFit() {
		char[] text = (char[]) get("textChars");
		int[] starts = (int[]) get("lineStarts"), ends = (int[]) get("lineEnds");
		Font font = (Font) get("textFont");
		for(int i = 0; i < starts.length; i++) {
			int length = ends[i] - starts[i];
			// The line's own text is the failure message, so a failure shows the line that
			// overflows.
			assertTrue(new String(text, starts[i], length), font.charsWidth(text, starts[i], length) <= num("textWidth"));
		}
	}

	/**
	 * Each FIRE on options flips musicEnabled.
	 */
	@Test
	public void optionsTurnTheMusicOffAndOn() throws Exception {
		toTitle();
		press(DOWN);
		press(FIRE);
		until(() -> num("screenState") == 16);
		press(FIRE);
		assertEquals(false, get("musicEnabled"));
		press(FIRE);
		assertEquals(true, get("musicEnabled"));
		press(BACK);
		until(() -> num("screenState") == 2);
	}

	/**
	 * Exit saves four records in SicAlert. Record 1 is then overwritten with six bytes, and the
	 * next start's unlocked array must follow them: bytes 0 and 5 set, byte 1 clear.
	 */
	@Test
	public void exitSavesTheProgressAndTheNextStartLoadsIt() throws Exception {
		toTitle();
		press(UP);
		press(FIRE);
		until(() -> MIDletBridge.getCurrentMIDlet() != midlet);
		// Clearing midlet makes stop skip shutting down a MIDlet that has already ended.
		midlet = null;
		RecordStore rs = RecordStore.openRecordStore("SicAlert", false);
		assertEquals(4, rs.getNumRecords());
		rs.setRecord(1, new byte[] {1, 0, 0, 0, 0, 1}, 0, 6);
		rs.closeRecordStore();
		toTitle();
		boolean[] unlocked = (boolean[]) get("unlocked");
		assertTrue(unlocked[0] && !unlocked[1] && unlocked[5]);
	}

	/**
	 * Showing another Displayable in play opens the in-game menu. pauseApp runs GTSMIDlet's pause
	 * and requestDisplay, leaving displayPending true. startApp then resumes the same canvas,
	 * which must become current again.
	 */
	@Test
	public void hidingTheGameInPlayOpensTheMenuAndThePhonePausesAndResumesIt() throws Exception {
		toRound(0);
		Display.getDisplay(midlet).setCurrent(new Alert("call"));
		until(() -> num("screenState") == 6);
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		assertEquals(true, get("displayPending"));
		MIDletBridge.getMIDletAccess(midlet).startApp();
		until(() -> Display.getDisplay(midlet).getCurrent() == canvas);
	}
}
