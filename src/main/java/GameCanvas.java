/*
 * Runs a whole game on one 176x220 off-screen image: the thread in run calls flushFrame about
 * every 80 ms, and paint dispatches on screenState to one screen routine that draws into
 * screenImage and reads the edge-detected key bits. Screens move from one to the next only by
 * assigning screenState: splash, staged loading, title and help menus, side select, shop, round
 * setup, play and results. During play, stepUnit copies each unit's fields into the static working
 * fields (loadUnit), changes them through shared helpers such as setFlag and useAmmo, and writes
 * them back. Shots become effectTable entries that resolveShots tests on the next frame. The
 * isometric map is painted through a wrap-around buffer (mapImage) in which only the strips
 * uncovered by the last scroll are redrawn, and text screens are cut from a tagged resource and
 * laid out into lines and pages.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Back buffer for the 176x220 logical screen; paint copies it to the device at (32,50) at the
	 * end of every frame.
	 */
	public static Image screenImage = Image.createImage(176, 220);
	public static boolean running = true;
	/**
	 * Set by requestDisplay and consumed by resume, which only then makes this canvas current
	 * again.
	 */
	private static boolean displayPending;
	/**
	 * While true, paint returns at once. It starts true so nothing is drawn before initScreen
	 * clears it, and it is set again when the game is about to stop.
	 */
	public static boolean painting = true;
	public static boolean skipUpdate;
	/**
	 * Key bit of the most recent press or repeat; keyPressed replaces it rather than OR-ing, so
	 * only one key is tracked at a time.
	 */
	private static int keysDown;
	/**
	 * Bits released before any paint saw them as held; paint keeps them in keysDown for that one
	 * frame and then clears keysDown.
	 */
	private static int keysReleased;
	/**
	 * Keys that were down at the previous paint; the game loop reads it for held keys such as
	 * walking and automatic fire.
	 */
	private static int prevKeys;
	/**
	 * Keys that went down since the previous paint; menus and single-shot fire read only these, so
	 * holding a key acts once.
	 */
	private static int pressedKeys;
	/**
	 * Frames left during which keyPressed and keyRepeated are ignored; run decrements it once per
	 * loop.
	 */
	private static long inputLockTimer;
	/**
	 * Index of the current screen routine chosen in paint; it starts at 8, the splash screen.
	 */
	private static int screenState = 8;
	public static Graphics gfx;
	private static Font textFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static int animFrame;
	/**
	 * Menu cursors are 1-based; the screen routines compare them with the loop index plus one.
	 */
	private static int menuIndex = 1;
	private static int subMenuIndex = 1;
	private static int scrollIndex = 1;
	/**
	 * Number of pages in the currently laid-out text; drawScroll keeps scrollIndex within
	 * 1..scrollLimit.
	 */
	private static int scrollLimit;
	private static Image[] titleImages;
	public static Image[] images;
	/**
	 * Hashes of imageNames, parallel to images, so loadAnimations can turn a stored name hash back
	 * into an image index.
	 */
	private static int[] imageIds;
	/**
	 * Half the map height minus 6; colOffsetAt and rowOffsetAt subtract it so that tile numbers
	 * start at the map's top corner.
	 */
	private static int horizonY;
	/**
	 * True when drawMapSprite must write newly exposed strips into mapImage; drawMap clears it
	 * after blitting the buffer.
	 */
	private static boolean viewDirty;
	/**
	 * Two scratch triples filled by clipRangeX (0 source offset, 1 buffer position, 2 length) and
	 * clipRangeY (3, 4, 5 likewise).
	 */
	private static int[] clipRects = new int[6];
	/**
	 * Screen position of the map's pixel origin; it is 0 or negative once scrolled, and a unit's
	 * screen x is unit.x + mapOriginX.
	 */
	private static int mapOriginX;
	private static int mapOriginY;
	private static int mapWidthPx;
	private static int mapHeightPx;
	private static int mapCols;
	private static int mapRows;
	/**
	 * Which of the four scroll helpers ran last (0 scrollRight, 1 scrollLeft, 2 scrollDown, 3
	 * scrollUp); drawMapSprite uses it to know which buffer edges were uncovered.
	 */
	private static int drawMode;
	/**
	 * Horizontal shift that makes toScreenX(0,0) land in the middle of the map's pixel width.
	 */
	private static int mapPadX;
	private static int mapPadY;
	/**
	 * Indexed [layer][column][row]. Layer 0 holds ground image indices, layer 1 object image
	 * indices (-1 for none), layer 2 a collision kind and layer 3 a roof zone id in the low six
	 * bits plus 0x40 while that roof is hidden.
	 */
	public static byte[][][] mapLayers;
	/**
	 * One row per waypoint: [0] column and [1] row, then for each of four directions a pair at
	 * 2+2*dir holding the linked waypoint number (1-based, 0 for none) and its leg bits.
	 */
	public static byte[][] waypoints;
	/**
	 * One row per roof zone: 1-based top-left column and row in [0] and [1], and the block size in
	 * [2] and [3] as showRoof walks it.
	 */
	public static byte[][] roofZones;
	/**
	 * Roof zone currently hidden around the player, or -1; enterZone and drawRound restore it.
	 */
	public static int hiddenRoof = -1;
	public static int neutralCount;
	public static int teamSize = 5;
	/**
	 * Twice the sum of neutralCount and teamSize; fighters take indices 0 to 2*teamSize-1 and
	 * neutrals follow them.
	 */
	public static int unitCount;
	public static int selectedUnit;
	/**
	 * Living units per side for the current round; releaseUnit decrements them and checkRoundEnd
	 * compares them.
	 */
	public static int policeLeft;
	public static int brigandsLeft;
	/**
	 * 0 when the player chose police and 1 for brigands; drawRound fills the player's side first
	 * so that unit 0 joins it.
	 */
	public static byte teamSide;
	public static int frameCounter;
	/**
	 * Lowest pixel coordinates a walking unit may reach; the pan helpers clamp against them.
	 */
	private static int mapMinX = 7;
	private static int mapMinY = 31;
	/**
	 * Working copies of one unit's fields; loadUnit fills them and stepUnit writes them back, so
	 * every helper that reads them acts on the unit being stepped.
	 */
	private static int unitX;
	private static int unitY;
	private static int screenX;
	private static int screenY;
	private static int animState;
	private static byte facing;
	private static int state;
	private static int stateMask;
	private static int shotCooldown;
	private static boolean shotActive;
	private static byte weapon;
	private static byte ownedWeapons;
	private static int dyingTimer;
	private static int turnTimer;
	private static byte[] ammo;
	private static int bulletsLeft;
	private static int targetLock;
	private static boolean canMove;
	public static Unit[] units;
	/**
	 * Per-unit waypoint state: [0] nonzero once a start waypoint was chosen, [1] current waypoint
	 * (1-based), [2] target waypoint, [3] leg bits (1 walk along columns, 2 along rows, 4 column
	 * leg pending, 8 row leg pending).
	 */
	public static byte[][] unitState;
	public static byte[][] spawnPoints;
	/**
	 * Per side: [0] and [1] are the base of the first and second spawn coordinate, and [3] and [2]
	 * the ranges pickSpawnPoints draws them from.
	 */
	public static byte[][] teamSpawns;
	/**
	 * Pairs of (index, kind), kind 1 for a unit and 2 for an effectTable entry, sorted into
	 * painting order; -1 in the index ends the list.
	 */
	public static short[][] drawOrder;
	/**
	 * Number of drawOrder entries already painted this frame; drawUnitsAtCursor advances it.
	 */
	public static int drawCursor;
	public static int bulletCount;
	public static int effectTableCount;
	/**
	 * Weapon rows as read from the map file: [1] magazine size, [2] full ammo, [3] range in tiles,
	 * [5] damage and [6] the percent of armor that absorbs a hit.
	 */
	private static byte[][] weaponTable;
	/**
	 * Shot slots of seven bytes: [1] flags (8 in use, 1 to recycle), [2] weapon row, [3] facing,
	 * [4] shooter, [5] and [6] start tile.
	 */
	private static byte[][] bulletTable;
	/**
	 * Shot results of 13 shorts: [0] flags (4 awaiting a hit test, 1 showing the impact animation,
	 * 2 finished), [1],[2] impact pixel, [3],[4] animation frame and tick, [5] weapon row, [6]
	 * shooter, [7],[8] start pixel, [9] facing, [10] 1 when a wall stopped it, [11],[12] end tile.
	 */
	private static short[][] effectTable;
	/**
	 * One Unit reused to draw every impact animation; drawHitEffect loads an entry's frame into it
	 * and saves the frame back afterwards.
	 */
	private static Unit effectUnit;
	public static boolean friendlyFireOff = true;
	public static int totalRounds = 12;
	public static int roundNumber;
	public static int pointsPerKill;
	public static int score;
	public static int brigandWins;
	public static int policeWins;
	public static boolean roundOver;
	public static int roundOverTimer;
	public static boolean playerDied;
	public static int roundResult;
	/**
	 * Index into labels[1] shown under the shop; the value 3 draws sprite 17 instead of text.
	 */
	public static int shopMessage = 3;
	public static int hintTimer;
	/**
	 * Frames left in the round; drawTime shows it divided by 12, so the 3600 set at the start
	 * reads 300.
	 */
	public static int roundTimer;
	/**
	 * Kill marks queued by addKillMark: [0] the victim's state shifted right by 12, [1] the age
	 * that expires it, [2] a tick that adds an overlay after 10 frames.
	 */
	public static byte[][] effects;
	public static int effectCount;
	/**
	 * Sprite-sheet-2 frame and price for each of the six shop slots, in slot order.
	 */
	public static byte[] itemIcons = new byte[] {4,1,0,7,8,5};
	public static int[] prices = new int[] {3200,3200,5000,1000,200,6000};
	public static int messageTimer;
	public static boolean openedFromTitle;
	public static boolean openedFromShop;
	public static Image background;
	public static int statusBarTimer;
	public static boolean statusBarShown;
	public static int statusBarOffset;
	/**
	 * Screen strings grouped by screen; shopMessage and roundResult index into the second and
	 * first groups.
	 */
	private static String[][] labels = {
		{"Brigand Win", "Police Win"},
		{"Purchased OK", "Not enough money", "You've got it", "Purchase weapon", "Purchase weapon"},
		{"sets:", "", "total:", "Kill all enemies!"},
		{"1 for change weapon", "9 for status bar"},
		{"Press any key"},
		{""}
	};
	/**
	 * Frame numbers in sprite sheet 3 used as menu labels: title, help, game menu, results, about
	 * title and music on/off.
	 */
	private static byte[][] menuItems = {
		{0, 2, 3, 4, 5},
		{6, 7, 8, 10},
		{12, 3, 2, 11},
		{23, 13, 14, 15},
		{4},
		{19, 20}
	};
	/**
	 * Indexed [sheet][frame][x, y, width, height], loaded from the .sid files; sheet 0 goes with
	 * images[11], 1 with 12, 2 with 13 and 3 with 14.
	 */
	private static short[][][] spriteRects;
	/**
	 * Source rectangles in images[15] for the HUD icons and kill marks that drawEffect picks by
	 * index.
	 */
	public static final byte[][] iconRects = {
		{1, 1, 12, 12},
		{18, 2, 12, 11},
		{32, 1, 7, 8},
		{1, 14, 15, 15},
		{17, 14, 15, 15},
		{33, 10, 8, 9},
		{33, 20, 6, 9},
	};
	public static boolean[] unlocked;
	/**
	 * Resource names loaded in this order into images; the first ten are map tiles whose indices
	 * loadMapFile remaps to, and indices 10 to 15 are the sheets used by name elsewhere.
	 */
	public static String[] imageNames = {"1", "3", "4", "5", "6", "7", "8", "18", "26", "37", "renwu", "ui", "ui2", "ui3", "zi", "tishi"};
	public static Player musicPlayer;
	public static boolean musicEnabled;
	public static String[] musicFiles = {"/OP.mid", "/loading.mid", "/mg.mid", "/sg.mid"};
	public static Random random;
	/**
	 * Non-negative random value drawn once per stepUnit call, shared by all the AI helpers for
	 * that unit.
	 */
	public static int lastRandom;
	private static int loadTarget;
	private static int loadStep;
	public static Image titleImage;
	public static Image mapImage;
	public static Graphics mapGraphics;
	/**
	 * [0] and [1] give where the screen's origin sits inside the wrap-around mapImage, [2] and [3]
	 * their values before the last scroll.
	 */
	public static int[] viewOffset = new int[4];
	public static int[] cameraPos;
	private static int clipCount;
	public static boolean loadFailed = false;
	/**
	 * Closing-tag names selected by index in readTextFile; index 5 gets a suffix appended.
	 */
	public static final char[][] tagChars = {{'H'}, {'A'}, {'S'}, {'P'}, {'E'}, {'D'}, {'I'}, {'G'}, {'C'}, {'U'}};
	/**
	 * Letters after a backslash in text: 'n' ends a line and 'p' ends a page.
	 */
	public static final char[] escapeChars = {'n', 'p'};
	private static char[] textChars;
	private static int textLength;
	private static int pageCount;
	private static int lineCount;
	private static int textBlockHeight;
	private static int textWidth;
	private static int textHeight;
	/**
	 * Character offsets of each line's start and end in textChars; lines are numbered from 1 in
	 * pageStarts and drawTextLines.
	 */
	private static int[] lineStarts;
	private static int[] lineEnds;
	/**
	 * 1-based number of the first line on each page.
	 */
	private static int[] pageStarts;
	private static int[] sectionStarts;
	private static int lineSpacing;
	private static int textAlign;
	private static int scrollPos;
	private static int textMode;

	public final void paint(Graphics g) {
		// Also guards against re-entry: painting stays true for the whole frame.
		if(painting)return;
		painting = true;
		// Only bits that were not down at the previous paint survive; with prevKeys 4 and keysDown
		// 4 the result is 0, while keysDown 32 gives 32.
		pressedKeys = ~prevKeys & keysDown;
		prevKeys = keysDown;
		g.setFont(textFont);
		// The screen routines draw through the static gfx, which points into screenImage only
		// while paint runs and is nulled again below.
		gfx = screenImage.getGraphics();
		gfx.setFont(textFont);
		switch(screenState) {
			case 14:
				drawSidesHelp();
				break;
			case 0:
				loadStage();
				break;
			case 15:
				drawRound();
				break;
			case 1:
				drawGame();
				break;
			case 2:
				drawTitleMenu();
				break;
			case 3:
				drawHelpMenu();
				break;
			case 4:
				drawSideSelect();
				break;
			case 5:
				drawShop();
				break;
			case 6:
				drawGameMenu();
				break;
			case 7:
				drawResults();
				break;
			case 8:
				drawSplash();
				break;
			case 9:
				drawAbout();
				break;
			case 10:
				drawHelpPage();
				break;
			case 11:
				drawGoalHelp();
				break;
			case 12:
				drawShopHelp();
				break;
			case 13:
				drawCredits();
				break;
			case 16:
				drawOptions();
				break;
		}
		// The logical screen sits at (32,50); the fills below paint the 240x320 border black
		// around it on every screen except the splash.
		g.drawImage(screenImage, 32, 50, Graphics.TOP | Graphics.LEFT);
		if(screenState != 8) {
			g.setColor(0);
			g.setClip(0, 0, 240, 50);
			g.fillRect(0, 0, 240, 50);
			g.setClip(0, 0, 32, 320);
			g.fillRect(0, 0, 32, 320);
			g.setClip(208, 0, 32, 320);
			g.fillRect(208, 0, 32, 320);
			g.setClip(0, 270, 240, 50);
			g.fillRect(0, 270, 240, 50);
		}
		// A key tapped and released between frames was kept in keysDown for this one frame so it
		// still counted as pressed; it is dropped now.
		if(keysReleased != 0)keysDown = 0;
		keysReleased = 0;
		gfx = null;
		painting = false;
	}

	/**
	 * One-entry options screen whose label shows on or off from musicEnabled; it returns to the
	 * title or the game menu depending on openedFromTitle.
	 */
	private static void drawOptions() {
		int i;
		beginFrame(false);
		gfx.setClip(0, 0, 176, 220);
		gfx.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		int v = 160;
		// Repaints rows 160 to 209 with plain tiles, covering the banner row that buildBackground
		// placed at y 160.
		for(i = 0; i < 5; ++i) {
			fillBackgroundRow(gfx, 0, v);
			v += 10;
		}
		gfx.setClip(0, 0, 176, 220);
		int y = 30;
		for(i = 0; i < 1; ++i) {
			int n;
			if(musicEnabled) {
				n = 0;
			} else {
				n = 1;
			}
			drawMenuButton(38 + 1, y, subMenuIndex - 1 == i);
			drawLabel(38 + 1, y, 98, 13, menuItems[5][n], false);
			y += 23;
		}
		// With a single entry both up and down leave subMenuIndex at 1.
		if((pressedKeys & 4) != 0) {
			subMenuIndex = --subMenuIndex > 0 ? subMenuIndex : 1;
		} else if((pressedKeys & 256) != 0) {
			subMenuIndex = ++subMenuIndex > 1 ? 1 : subMenuIndex;
		} else if((pressedKeys & 32) != 0 || (pressedKeys & 8192) != 0) {
			if(subMenuIndex == 1) {
				musicEnabled = !musicEnabled;
				return;
			}
		} else if((pressedKeys & 4096) != 0) {
			if(openedFromTitle) {
				screenState = 2;
				return;
			} else {
				screenState = 6;
				return;
			}
		}
	}

	/**
	 * Shows the page of text laid out by the title menu's fourth item, scrolled with up and down;
	 * leaving frees the text buffers.
	 */
	private static void drawAbout() {
		beginFrame(false);
		gfx.setClip(0, 0, 176, 220);
		gfx.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		int v = 160;
		for(int i = 0; i < 5; ++i) {
			fillBackgroundRow(gfx, 0, v);
			v += 10;
		}
		gfx.setClip(0, 0, 176, 220);
		drawLabel(38 + 1, 5, 98, 13, menuItems[4][0], false);
		gfx.setClip(0, 0, 176, 220);
		drawScroll();
		drawTextLines(gfx, scrollIndex, 6, 32);
		if((pressedKeys & 4096) != 0) {
			clearText();
			screenState = 2;
		}
	}

	private static void beginFrame(boolean preserveBackground) {
		gfx.setClip(0, 0, 176, 220);
		gfx.setColor(0);
		if(!preserveBackground)gfx.fillRect(0, 0, 176, 220);
		gfx.setColor(16777215);
		gfx.setFont(textFont);
	}

	/**
	 * Clamps at both ends rather than wrapping, unlike the menu cursors.
	 */
	private static void drawScroll() {
		if((pressedKeys & 4) != 0) {
			scrollIndex = --scrollIndex < 1 ? 1 : scrollIndex;
		} else if((pressedKeys & 256) != 0) scrollIndex = ++scrollIndex > scrollLimit ? scrollLimit : scrollIndex;
	}

	/**
	 * Shows the first splash image for 18 frames, loading it and the title logo on frame 0, then
	 * hands over to loadStage.
	 */
	private static void drawSplash() {
		int i = 0;
		clearScreen();
		try {
			if(animFrame % 18 == 0) {
				if(titleImages == null) titleImages = new Image[3];
			}
			if(animFrame == 0) {
				titleImages[0] = loadImage("d");
				titleImage = loadImage("gamelogo");
			}
		} catch(Exception _ex) {}
		if(animFrame < 18) drawCenteredImage(titleImages[i]);
		// The post-increment means this runs on the 18th paint; it sets the 25-step loading bar,
		// drops the splash image and starts music file 0.
		if(animFrame++ == 17) {
			loadTarget = 25;
			titleImages = null;
			System.gc();
			animFrame = 0;
			screenState = 0;
			playMusicFile(0);
			musicEnabled = true;
			setMusicPlaying(true);
		}
	}

	/**
	 * Advances one step per paint so the progress bar moves between the heavy steps; only steps 3
	 * to 9 do work and the rest just fill the bar up to loadTarget (25).
	 */
	private static void loadStage() {
		loadStep++;
		if(loadStep == 3) {
			images = new Image[imageNames.length];
			imageIds = new int[imageNames.length];
		} else if(loadStep == 4) {
			for(int i = 0; i < imageNames.length; i++) {
				images[i] = loadImage(imageNames[i]);
				// Each image's name hash is recorded under its index so animation data can name
				// images by hash.
				setImageId(hashString(imageNames[i]), i);
			}
			random = new Random(System.currentTimeMillis());
		} else if(loadStep == 5) {
			// Fills mapLayers, waypoints, roofZones, weaponTable, teamSpawns and spawnPoints from
			// the resource.
			loadMapFile("tc");
			mapOriginX = mapOriginY = 0;
			mapCols = mapLayers[0].length;
			mapRows = mapLayers[0].length;
			// Each tile is a 24x12 diamond, so the pixel size is columns times 24 by rows times
			// 12; with 80 columns mapPadX is (1920-24)/2 = 948.
			mapWidthPx = mapCols * 24;
			mapHeightPx = mapRows * 12;
			mapPadX = (mapWidthPx - 24) / 2;
			mapPadY = 0;
			horizonY = mapHeightPx / 2 - 6;
		} else if(loadStep == 6) {
			cameraPos = new int[2];
			cameraPos[0] = mapWidthPx / 2 - 80;
			cameraPos[1] = mapHeightPx / 2 - 80;
			// A pan of the full width with drawMode 2 makes every visible tile count as newly
			// exposed, so the first drawMap fills the whole buffer.
			viewOffset[0] = 176;
			drawMode = 2;
			viewDirty = true;
			viewOffset[1] = 220 - 48;
		} else if(loadStep == 7) {
			neutralCount = spawnPoints.length;
			unitCount = (neutralCount + teamSize) << 1;
			// Units and animation data are built once; later loads reuse them.
			if(units == null) {
				loadAnimations(imageNames[10]);
				units = new Unit[unitCount];
				for(int i = 0; i < unitCount; i++) units[i] = new Unit();
				effectUnit = new Unit();
			}
		} else if(loadStep == 8) {
			unitState = new byte[unitCount][4];
			bulletTable = new byte[10][7];
			effectTable = new short[50][13];
			effects = new byte[teamSize << 1][3];
			spriteRects = new short[4][][];
			// Sprite tables come from /0.sid to /3.sid, one per sheet.
			for(int i = 0; i < spriteRects.length; i++) spriteRects[i] = loadSpriteTable(i);
		} else if(loadStep == 9) {
			setLineHeight(textFont.getHeight());
			drawOrder = new short[unitCount + effectTable.length][2];
			mapImage = Image.createImage(176, 220);
			mapGraphics = mapImage.getGraphics();
			mapGraphics.setColor(0);
			mapGraphics.setClip(0, 0, 176, 220);
			mapGraphics.fillRect(0, 0, 176, 220);
			buildBackground();
			// Opening the store creates it, so a first run sees no records and starts with every
			// item locked.
			if(!hasSaveData()) {
				unlocked = new boolean[6];
				for(int i = 0; i < unlocked.length; i++) unlocked[i] = false;
			} else {
				loadGame();
			}
		}
		gfx.setClip(0, 0, 176, 220);
		gfx.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		// Until the bar is full the title and progress are drawn; after that any new key goes to
		// the title menu and stops the loading music.
		if(loadStep < loadTarget) {
			drawProgress(loadTarget, loadStep);
		} else {
			gfx.setColor(15728566);
			gfx.drawString(labels[4][0], (176 - textFont.stringWidth(labels[4][0])) / 2, 180, Graphics.TOP | Graphics.LEFT);
			if(pressedKeys != 0) {
				screenState = 2;
				menuIndex = 1;
				titleImage = null;
				stopMusic();
			}
		}
	}

	/**
	 * Record 1 holds one byte per unlocked flag. An empty store first gets four placeholder
	 * records so that setRecord(1) has a record to overwrite; any failure is printed and ignored.
	 */
	private static void saveGame() {
		try {
			RecordStore rs = null;
			int n = 0;
			rs = RecordStore.openRecordStore("SicAlert", true);
			if((n = rs.getNumRecords()) <= 0) {
				byte tmp[] = new byte[2];
				tmp[0] = 1;
				tmp[1] = 2;
				for(int i = 0; i < 4; i++) {
					rs.addRecord(tmp, 0, tmp.length);
				}
			}
			byte tmp[] = new byte[unlocked.length];
			for(int i = 0; i < tmp.length; i++) {
				if(unlocked[i]) {
					tmp[i] = 1;
				} else {
					tmp[i] = 0;
				}
			}
			rs.setRecord(1, tmp, 0, tmp.length);
			rs.closeRecordStore();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On any failure unlocked keeps whatever value it had before the call.
	 */
	private static void loadGame() {
		try {
			RecordStore rs = RecordStore.openRecordStore("SicAlert", true);
			byte buf[] = rs.getRecord(1);
			rs.closeRecordStore();
			unlocked = new boolean[buf.length];
			for(int i = 0; i < buf.length; i++) {
				if(buf[i] == 0) {
					unlocked[i] = false;
				} else {
					unlocked[i] = true;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts records only; any failure leaves the count at 0 and reports no save.
	 */
	private static boolean hasSaveData() {
		int n = 0;
		try {
			RecordStore rs = RecordStore.openRecordStore("SicAlert", true);
			n = rs.getNumRecords();
			rs.closeRecordStore();
		} catch(Exception e) {
			e.printStackTrace();
		}
		if(n > 0) return true;
		return false;
	}

	private static void drawProgress(int total, int current) {
		if(current > total) current = total;
		// The bar is 58 px at most; 10 of 25 steps gives 58*10/25 = 23 px. current is capped first
		// so the bar never exceeds its outline.
		int x = 58 * current / total;
		int greenColor = 65280;
		int whiteColor = 16777215;
		gfx.setColor(greenColor);
		gfx.drawRect(59, 176, 58, 4);
		gfx.setColor(whiteColor);
		gfx.fillRect(60, 177, x, 3);
	}

	private static void drawCenteredImage(Image img) {
		gfx.drawImage(img, (176 - img.getWidth()) / 2, (220 - img.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
	}

	private static void clearScreen() {
		clearArea(0, 0, 176, 220);
	}

	/**
	 * Fills the whole 176x220 screen with white.
	 */
	private static void clearArea(int x1, int y1, int x2, int y2) {
		gfx.setColor(16777215);
		gfx.setClip(0, 0, 176, 220);
		gfx.fillRect(0, 0, 176, 220);
	}

	private static final void updateScore() {
		// Points per kill shrink with more units and rounds; with teamSize 5, three neutrals and
		// 12 rounds it is 2000/96 = 20, and integer division makes it 0 once the product passes
		// 2000.
		pointsPerKill = 2000 / ((teamSize + neutralCount) * totalRounds);
		// Each death costs 2 points and the result is floored at 0.
		score = (units[selectedUnit].kills + units[selectedUnit].neutralKills) * pointsPerKill - units[selectedUnit].deaths * 2;
		if(score < 0) score = 0;
	}

	/**
	 * Shows the player's kills, deaths and neutral kills and the derived score; confirm passes
	 * score to ScoreReporter.submit before returning to the title, while 4096 returns without it.
	 */
	private static final void drawResults() {
		int i;
		short h;
		gfx.setClip(0, 0, 176, 220);
		gfx.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		int v = 160;
		for(i = 0; i < 3; ++i) {
			fillBackgroundRow(gfx, 0, v);
			v += 10;
		}
		int y = 50;
		for(i = 0; i < 3; ++i) {
			gfx.setClip(0, 0, 176, 220);
			drawTileRun(0, y);
			drawLabel(10, y, 88, 13, menuItems[3][i], false);
			if(i == 0) {
				h = units[selectedUnit].kills;
			} else if(i == 1) {
				h = units[selectedUnit].deaths;
			} else {
				h = units[selectedUnit].neutralKills;
			}
			drawNumber(h, 126, y + 3, 2, 13, 2, true);
			y += 21;
		}
		gfx.setClip(0, 0, 176, 220);
		drawTileRun(0, 177);
		drawLabel(10, 177, 88, 13, menuItems[3][3], false);
		updateScore();
		drawNumber(score, 126, 180, 3, 13, 2, true);
		if((pressedKeys & 32) != 0 || (pressedKeys & 8192) != 0) {
			ScoreReporter la = new ScoreReporter(Display.getDisplay(GTSMIDlet.instance), GTSMIDlet.appContext);
			la.submit(108, score);
			menuIndex = 1;
			screenState = 2;
		} else if((pressedKeys & 4096) != 0) {
			menuIndex = 1;
			screenState = 2;
		}
	}

	private static final void drawTileRun(int x, int y) {
		// One extra copy covers the partial tile at the right edge; a 20 px frame gives 176/20+1 =
		// 9 copies, 180 px.
		int m = 176 / spriteRects[2][86][2] + 1;
		for(int i = 0; i < m; i++) {
			drawSprite(13, 2, 86, x, y);
			x += spriteRects[2][86][2];
		}
	}

	/**
	 * Items by position: resume, help, options, and a fourth that ends the game at the results
	 * screen with music stopped.
	 */
	private static final void drawGameMenu() {
		int i;
		int k = menuItems[2].length;
		int y = 20;
		gfx.setClip(0, 0, 176, 220);
		gfx.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		for(i = 0; i < k; i++) {
			drawMenuButton(38 + 1, y, menuIndex - 1 == i);
			drawLabel(38 + 1, y, 98, 13, menuItems[2][i], false);
			y += 23;
		}
		if((pressedKeys & 4) != 0) {
			// The cursor wraps: up from 1 goes to the last item and down from the last goes to 1.
			menuIndex = --menuIndex <= 0 ? k : menuIndex;
		} else if((pressedKeys & 256) != 0) {
			menuIndex = ++menuIndex > k ? 1 : menuIndex;
		} else if((pressedKeys & 32) != 0 || (pressedKeys & 8192) != 0) {
			if(menuIndex == 1) {
				// A menu opened from the shop resumes back into the shop, not into play.
				if(openedFromShop) {
					screenState = 5;
				} else {
					menuIndex = 1;
					screenState = 1;
				}
				return;
			}
			if(menuIndex == 2) {
				screenState = 3;
				subMenuIndex = 1;
				openedFromTitle = false;
				return;
			}
			if(menuIndex == 3) {
				screenState = 16;
				setInputDelay(2L);
				subMenuIndex = 1;
				openedFromTitle = false;
				return;
			}
			if(menuIndex == 4) {
				menuIndex = 1;
				screenState = 7;
				stopMusic();
				return;
			}
		} else if((pressedKeys & 4096) != 0) {
			if(openedFromShop) {
				screenState = 5;
				return;
			}
			menuIndex = 1;
			screenState = 1;
			return;
		}
	}

	/**
	 * A lead-in frame (107 selected, 47 not) followed by the digits 9 px to its right in the same
	 * highlight.
	 */
	private static final void drawPrice(boolean selected, int value, int x, int y) {
		int itemFrame = 0;
		if(selected) itemFrame = 107;
		else itemFrame = 47;
		drawRegionAt(images[13], spriteRects[2][itemFrame][0], spriteRects[2][itemFrame][1], spriteRects[2][itemFrame][2], spriteRects[2][itemFrame][3], x, y - 1, 0);
		drawNumber(value, x + 9, y - 1, 1, 13, 2, selected);
	}

	/**
	 * Six item slots in two rows of three with prices, plus the player's money at the bottom;
	 * confirm buys the slot, 8192 starts the next round and 4096 opens the game menu.
	 */
	private static final void drawShop() {
		gfx.setClip(0, 0, 176, 220);
		gfx.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawMenuButton(38 + 1, 220 - spriteRects[2][81][3], true);
		// Text width is estimated as 8 px per digit plus one lead-in; 5000 gives 40 px and x = 68.
		drawPrice(true, units[selectedUnit].money, (176 - (Integer.toString(units[selectedUnit].money).length() + 1) * 8) / 2, 220 - spriteRects[2][81][3] + 4);
		int i, m, n, y, x;
		n = y = 9;
		x = 20;
		for(i = 1; i < 7; ++i) {
			if(subMenuIndex == i) m = 7;
			else m = 6;
			drawSprite(11, 0, m, n, x);
			drawSprite(13, 2, itemIcons[i - 1], n + (spriteRects[0][m][2] - spriteRects[2][itemIcons[i - 1]][2]) / 2, x + (spriteRects[0][m][3] - spriteRects[2][itemIcons[i - 1]][3]) / 2);
			drawPrice(subMenuIndex == i, prices[i - 1], n + (spriteRects[0][m][2] - (Integer.toString(prices[i - 1]).length() + 1) * 8) / 2, x + 45);
			n += 2 + spriteRects[0][m][2];
			// After the third slot the next row starts back at the left edge, lower by the slot
			// height plus 5.
			if(i == 3) {
				n = y;
				x += 5 + spriteRects[0][m][3];
			}
		}
		byte state = -1;
		// Left and right skip the slot the other side uses: police never land on slot 2 and
		// brigands never on slot 1. Every navigation key resets the message to 3, the default
		// sprite.
		if((pressedKeys & 16) != 0) {
			if(subMenuIndex == 3 && teamSide == 0) {
				subMenuIndex -= 1;
			}
			if(subMenuIndex == 2 && teamSide == 1) {
				subMenuIndex -= 1;
			}
			subMenuIndex = --subMenuIndex <= 0 ? 6 : subMenuIndex;
			if(subMenuIndex == 3 && !unlocked[2] || subMenuIndex == 6 && !unlocked[1]) {
				state = 3;
			} else {
				state = 3;
			}
		} else if((pressedKeys & 64) != 0) {
			if(subMenuIndex == 1 && teamSide == 0) {
				subMenuIndex += 1;
			}
			subMenuIndex = ++subMenuIndex > 6 ? 1 : subMenuIndex;
			if(subMenuIndex == 1 && teamSide == 1) {
				subMenuIndex = 2;
			}
			if(subMenuIndex == 3 && !unlocked[2] || subMenuIndex == 6 && !unlocked[1]) {
				state = 3;
			} else {
				state = 3;
			}
		} else if((pressedKeys & 256) != 0 || (pressedKeys & 4) != 0) {
			// Up and down jump between rows: 1 and 4, 2 and 5, 3 and 6 swap. Police on 5 and
			// brigands on 4 stay put, because the jump would land on the other side's slot.
			if((subMenuIndex != 5 || teamSide != 0) && (subMenuIndex != 4 || teamSide != 1)) {
				subMenuIndex += 2;
				subMenuIndex = subMenuIndex % 6 + 1;
			}
			if(subMenuIndex == 3 && !unlocked[2] || subMenuIndex == 6 && !unlocked[1]) {
				state = 3;
			} else {
				state = 3;
			}
		} else if((pressedKeys & 32) != 0) {
			// Slots 1 and 2 both give the weapon-1 bit (2) and differ only in the weapon row their
			// ammo comes from, matching weaponRow's police and brigand mapping.
			if(subMenuIndex == 1) {
				if(units[selectedUnit].money >= prices[0] && (units[selectedUnit].ownedWeapons & 2) == 0) {
					units[selectedUnit].money -= prices[0];
					units[selectedUnit].ownedWeapons |= 2;
					units[selectedUnit].ammo[1] = weaponTable[1][1];
					state = 0;
				} else {
					// Failure reason: 1 when money is short, otherwise 2 because the item is
					// already owned; messageTimer makes the text blink.
					state = units[selectedUnit].money < prices[0] ? (byte) 1 : (byte) 2;
					messageTimer = 10;
				}
			} else if(subMenuIndex == 2) {
				if(units[selectedUnit].money >= prices[1] && (units[selectedUnit].ownedWeapons & 2) == 0) {
					units[selectedUnit].money -= prices[1];
					units[selectedUnit].ownedWeapons |= 2;
					units[selectedUnit].ammo[1] = weaponTable[2][1];
					state = 0;
				} else {
					state = units[selectedUnit].money < prices[1] ? (byte) 1 : (byte) 2;
					messageTimer = 10;
				}
			} else if(subMenuIndex == 3) {
				if(units[selectedUnit].money >= prices[2] && (units[selectedUnit].ownedWeapons & 8) == 0) {
					units[selectedUnit].money -= prices[2];
					units[selectedUnit].ownedWeapons |= 8;
					units[selectedUnit].ammo[3] = weaponTable[4][3];
					state = 0;
				} else {
					state = units[selectedUnit].money < prices[2] ? (byte) 1 : (byte) 2;
					messageTimer = 10;
				}
			} else if(subMenuIndex == 4) {
				if(units[selectedUnit].money >= prices[3] && units[selectedUnit].armor != 100) {
					units[selectedUnit].money -= prices[3];
					units[selectedUnit].armor = 100;
					state = 0;
				} else {
					state = units[selectedUnit].money < prices[3] ? (byte) 1 : (byte) 2;
					messageTimer = 10;
				}
			} else if(subMenuIndex == 5) {
				// Refills every ammo slot but charges once, and only if some slot was below full;
				// ammo index 2 and 3 map to weapon rows 3 and 4 as in weaponRow.
				if(units[selectedUnit].money >= prices[4]) {
					int ii = 0;
					for(int k1 = 0; k1 < units[selectedUnit].ammo.length; k1++) {
						if(units[selectedUnit].ammo[k1] != weaponTable[k1 >= 2 ? k1 + 1 : k1][2] && ii == 0) {
							units[selectedUnit].money -= prices[4];
							ii = 1;
						}
						units[selectedUnit].ammo[k1] = weaponTable[k1 >= 2 ? k1 + 1 : k1][2];
					}
					if(ii == 0) {
						messageTimer = 10;
						state = 2;
					} else {
						state = 0;
					}
				} else {
					state = units[selectedUnit].money < prices[0] ? (byte) 1 : (byte) 2;
					messageTimer = 10;
				}
			} else if(subMenuIndex == 6) {
				if(units[selectedUnit].money >= prices[5] && (units[selectedUnit].ownedWeapons & 4) == 0) {
					units[selectedUnit].money -= prices[5];
					units[selectedUnit].ownedWeapons |= 4;
					units[selectedUnit].ammo[2] = weaponTable[3][2];
					state = 0;
				} else {
					state = units[selectedUnit].money < prices[5] ? (byte) 1 : (byte) 2;
					messageTimer = 10;
				}
			}
		} else if((pressedKeys & 8192) != 0) {
			// Starts the round loader with a 15-step bar and counts the new round before it is set
			// up.
			messageTimer = 0;
			shopMessage = 3;
			screenState = 15;
			loadTarget = 15;
			loadStep = 0;
			roundNumber++;
		} else if((pressedKeys & 4096) != 0) {
			screenState = 6;
			menuIndex = 1;
			openedFromShop = true;
		}

		if(state >= 0) shopMessage = state;
		// Blinks the message: starting from 10 it shows at remaining values 9, 7, 5, 3 and 1,
		// hides in between, and stays shown once the timer is below zero.
		if(messageTimer-- <= 0 || (messageTimer > 0 && (messageTimer & 1) != 0)) {
			if(shopMessage == 3) {
				drawSprite(14, 3, 17, (176 - (spriteRects[3][17][2])) / 2, 167);
				return;
			}
			gfx.setClip(0, 0, 176, 220);
			gfx.setColor(15663030);
			gfx.setFont(textFont);
			gfx.drawString(labels[1][shopMessage], (176 - textFont.stringWidth(labels[1][shopMessage])) / 2, 165 + (18 - textFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Sets up a round over several paints like loadStage: step 1 places the fighters, 2 the
	 * neutrals, 3 clears shot tables, 4 refreshes positions and roofs, 5 resets the scroll buffer.
	 */
	private static final void drawRound() {
		int j = 0;
		loadStep++;
		if(loadStep == 1) {
			// Draws teamSize distinct spawn tiles for each side.
			byte[][] tmp = pickSpawnPoints(teamSpawns[0][0], teamSpawns[0][1], teamSpawns[0][3], teamSpawns[0][2], teamSize);
			byte[][] tmp2 = pickSpawnPoints(teamSpawns[1][0], teamSpawns[1][1], teamSpawns[1][3], teamSpawns[1][2], teamSize);
			byte dirX, dirY;
			int k, k2, i;
			short m, l;
			k2 = k = 0;
			dirX = dirY = 0;
			policeLeft = brigandsLeft = 0;
			for(i = 0; i < (teamSize << 1); i++) {
				units[i].state = units[i].aiState = 0;
				byte body = 0;
				// The player keeps purchases between rounds and receives basic ammo only in the
				// first round.
				if(i == 0) {
					units[i].setFlag(32768);
					units[i].weapon = 0;
					body = 16;
					units[i].setFlag(16);
					if(roundNumber == 1) units[i].ammo[0] = weaponTable[0][2];
				} else if(roundNumber > 1) {
					// From round 2 each AI fighter has a 5 percent chance of weapon 1 to 3 and a
					// 30 percent chance of full armor; absValue is needed because the truncated
					// long can be negative.
					if(absValue((int) random.nextLong() % 100) < 5) {
						units[i].weapon = (byte) (absValue((int) random.nextLong() % 3) + 1);
					} else {
						units[i].weapon = 0;
					}
					units[i].ownedWeapons = 0;
					// The weapon bit is 16 shifted by the weapon, so weapon 2 gives 64, ORed with
					// the basic weapon bit 16.
					body = (byte) (16 << units[i].weapon | 16);
					units[i].setFlag(16 << units[i].weapon);
					if(absValue((int) random.nextLong() % 10) < 3) {
						units[i].armor = 100;
					}
				} else {
					units[i].weapon = 0;
					body = 16;
					units[i].setFlag(16);
				}
				// The player's side is filled first, so unit 0 always joins teamSide and the
				// remaining fighters take the other side's tiles.
				if(teamSide == 0) {
					if(k < teamSize) {
						dirX = tmp[k][0];
						dirY = tmp[k][1];
						addPolice(i);
						k++;
					} else {
						dirX = tmp2[k2][0];
						dirY = tmp2[k2][1];
						addBrigand(i);
						k2++;
					}
				} else if(teamSide == 1) {
					if(k2 < teamSize) {
						dirX = tmp2[k2][0];
						dirY = tmp2[k2][1];
						addBrigand(i);
						k2++;
					} else {
						dirX = tmp[k][0];
						dirY = tmp[k][1];
						addPolice(i);
						k++;
					}
				}
				m = toScreenX(dirX, dirY);
				l = toScreenY(dirX, dirY);
				// The view is centered on the player's spawn, clamped to the map edges.
				if(i == 0) {
					mapOriginX = clampScroll(mapWidthPx, 176, mapOriginX, m);
					mapOriginY = clampScroll(mapHeightPx, 220, mapOriginY, l);
				}
				units[i].spawn(m, l, (byte) (random.nextLong() & 3L), true, body);
				screenX = m + mapOriginX;
				screenY = l + mapOriginY;
			}
		} else if(loadStep == 2) {
			int i = 0;
			for(int i1 = 0; i1 < neutralCount; i1++) {
				byte x = spawnPoints[i1][0];
				byte y = spawnPoints[i1][1];
				// Neutrals take the indices after the 2*teamSize fighters, carry the neutral bit
				// 8192 and get one of sprites 104 to 107.
				i = (teamSize << 1) + i1;
				units[i].state = units[i].aiState = 0;
				units[i].setFlag(8192);
				units[i].spawn(toScreenX(x, y), toScreenY(x, y), (byte) (random.nextLong() & 3L), true, 0);
				units[i].spriteId = 104 + (byte) (random.nextLong() & 3L);
			}
			effectUnit.spawn(0, 0, (byte) 0, true, 0);
			effectUnit.spriteId = 108;
		} else if(loadStep == 3) {
			for(int i1 = 0; i1 < unitCount; i1++) {
				unitState[i1][0] = 0;
			}
			// Shot tables go back to their initial sizes; sortDrawOrder grows drawOrder if the
			// effect table grows again.
			bulletTable = new byte[10][7];
			effectTable = null;
			effectTable = new short[50][13];
			bulletCount = effectTableCount = 0;
		} else if(loadStep == 4) {
			// Tile columns and rows must be current before the first frame sorts units for
			// drawing.
			refreshUnitPositions();
			int i;
			for(i = 0; i < effects.length; i++) {
				for(j = 0; j < effects[0].length; j++) {
					effects[i][j] = 0;
				}
			}
			effectCount = 0;
			playerDied = false;
			if(hiddenRoof >= 0) {
				showRoof(hiddenRoof, true);
				hiddenRoof = -1;
			}
		} else if(loadStep == 5) {
			// Same full-buffer redraw setup as loadStage step 6, since the view has jumped to a
			// new spawn.
			viewOffset[0] = 176;
			drawMode = 2;
			viewDirty = true;
			viewOffset[1] = 220 - 48;
			viewOffset[2] = viewOffset[3] = 0;
			int q;
			for(q = 0; q < clipRects.length; q++) {
				clipRects[q] = 0;
			}
		}
		if(loadStep < loadTarget) {
			gfx.setClip(0, 0, 176, 220);
			gfx.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
			int rowY = 160;
			for(j = 0; j < 5; ++j) {
				fillBackgroundRow(gfx, 0, rowY);
				rowY += 10;
			}
			int y = 40;
			int l = 0;
			gfx.setColor(15663030);
			gfx.setFont(textFont);
			for(int k = 0; k < 3; k++) {
				gfx.setClip(0, 0, 176, 220);
				if(k == 0) {
					// Centers the label, a digit field of about 25 px and the blank second label
					// on one line.
					l = (176 - textFont.stringWidth(labels[2][0]) - textFont.stringWidth(labels[2][1]) - 25) / 2;
					gfx.drawString(labels[2][0], l, y, Graphics.TOP | Graphics.LEFT);
					l += textFont.stringWidth(labels[2][0]) + 7;
					drawNumber(roundNumber, l, y + 8, 3, 13, 2, true);
					gfx.setClip(0, 0, 176, 220);
					l += 18;
					gfx.drawString(labels[2][1], l, y, Graphics.TOP | Graphics.LEFT);
				} else if(k == 1) {
					l = (176 - textFont.stringWidth(labels[2][2]) - textFont.stringWidth(labels[2][1]) - 25) / 2;
					gfx.drawString(labels[2][2], l, y, Graphics.TOP | Graphics.LEFT);
					l += textFont.stringWidth(labels[2][2]) + 7;
					drawNumber(totalRounds, l, y + 8, 3, 13, 2, true);
					gfx.setClip(0, 0, 176, 220);
					l += 18;
					gfx.drawString(labels[2][1], l, y, Graphics.TOP | Graphics.LEFT);
				} else {
					gfx.drawString(labels[2][3], (176 - textFont.stringWidth(labels[2][3])) / 2, y, Graphics.TOP | Graphics.LEFT);
				}
				y += 25;
			}
			gfx.setClip(0, 0, 176, 220);
			drawProgress(loadTarget, loadStep);
		} else {
			// Play begins with keys ignored for two frames and music file 2 loaded, which
			// setMusicPlaying starts when playerFire calls it.
			screenState = 1;
			setInputDelay(2L);
			menuIndex = 1;
			subMenuIndex = 1;
			stopMusic();
			playMusicFile(2);
		}
	}

	private static final void drawSideSelect() {
		gfx.setClip(0, 0, 176, 220);
		gfx.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawSprite(14, 3, 18, (176 - (spriteRects[3][18][2])) / 2, 167);
		drawPoliceButton(menuIndex == 1, 0 + 10, 20 + 10);
		drawBrigandButton(menuIndex == 2, 0 + 10, 20 + 10);
		// Left and right toggle between police (1) and brigands (2).
		if((pressedKeys & 16) != 0) {
			menuIndex = --menuIndex <= 0 ? 2 : menuIndex;
		} else if((pressedKeys & 64) != 0) {
			menuIndex = ++menuIndex > 2 ? 1 : menuIndex;
		} else if((pressedKeys & 32) != 0 || (pressedKeys & 8192) != 0) {
			screenState = 5;
			setInputDelay(2L);
			messageTimer = 0;
			if(menuIndex == 1) {
				teamSide = 0;
				// Each side opens the shop on the first slot it may select: 1 for police, 2 for
				// brigands.
				subMenuIndex = 1;
			} else if(menuIndex == 2) {
				teamSide = 1;
				subMenuIndex = 2;
			}
			resetUnits();
		} else if((pressedKeys & 4096) != 0) {
			screenState = 2;
			menuIndex = 1;
		}
	}

	/**
	 * Starts a new campaign: every fighter gets 5000 money and no weapons, armor or ammo; the
	 * round timer becomes 60*60 = 3600 frames.
	 */
	private static final void resetUnits() {
		for(int i = 0; i < (teamSize << 1); i++) {
			units[i].state = units[i].aiState = 0;
			units[i].ownedWeapons = 0;
			units[i].setFlag(16);
			units[i].weapon = 0;
			units[i].money = 5000;
			units[i].kills = 0;
			units[i].deaths = 0;
			units[i].neutralKills = 0;
			units[i].armor = 0;
			for(int k = 0; k < units[i].ammo.length; k++) units[i].ammo[k] = 0;
		}
		brigandWins = policeWins = 0;
		roundResult = -1;
		roundNumber = 0;
		hintTimer = 60;
		roundTimer = 60 * 60;
	}

	/**
	 * Draws the police panel to the left of the screen's center line x 88, its right edge x pixels
	 * from the center; drawBrigandButton mirrors it to the right.
	 */
	private static final void drawPoliceButton(boolean selected, int x, int y) {
		int i, j, k;
		i = selected ? 75 : 76;
		k = selected ? 5 : 4;
		j = selected ? 0 : 2;
		drawSprite(11, 0, k, 88 - spriteRects[0][k][2] - x, y);
		drawSprite(13, 2, i, 88 - spriteRects[0][k][2] - x + (spriteRects[0][k][2] - spriteRects[2][i][2]) / 2, y + spriteRects[0][k][2] + 20);
		drawRegionAt(images[11], spriteRects[0][j][0], spriteRects[0][j][1], spriteRects[0][j][2], spriteRects[0][j][3], 88 - spriteRects[0][j][2] - x - 8, y + 11, 0);
		drawLetter(selected, "c", 88 - spriteRects[0][k][2] - x + (spriteRects[0][k][2] - spriteRects[2][i][2]) / 2 + 15, y + spriteRects[0][k][2] + 25);
		drawLetter(selected, "t", 88 - spriteRects[0][k][2] - x + (spriteRects[0][k][2] - spriteRects[2][i][2]) / 2 + 23, y + spriteRects[0][k][2] + 25);
	}

	private static final void drawBrigandButton(boolean selected, int x, int y) {
		int i, j, k;
		i = selected ? 75 : 76;
		k = selected ? 5 : 4;
		j = selected ? 1 : 3;
		drawSprite(11, 0, k, 88 + x, y);
		drawSprite(13, 2, i, 88 + x + (spriteRects[0][k][2] - spriteRects[2][i][2]) / 2, y + spriteRects[0][k][2] + 20);
		drawRegionAt(images[11], spriteRects[0][j][0], spriteRects[0][j][1], spriteRects[0][j][2], spriteRects[0][j][3], 88 + x + 8, y + 11, 0);
		drawLetter(selected, "t", 88 + x + (spriteRects[0][k][2] - spriteRects[2][i][2]) / 2 + 17, y + spriteRects[0][k][2] + 25);
	}

	private final static void drawSprite(int index, int sheetRow, int col, int xOffset, int yOffset) {
		drawRegionAt(images[index], spriteRects[sheetRow][col][0], spriteRects[sheetRow][col][1], spriteRects[sheetRow][col][2], spriteRects[sheetRow][col][3], xOffset, yOffset, 0);
	}

	private static final void drawLetter(boolean selected, String text, int x, int y) {
		// Letter frames follow the alphabet: 'c' is 3, giving frame 50 when selected and 11
		// otherwise.
		int i = text.charAt(0) - 96;
		if(selected) i += 47;
		else i += 8;
		drawRegionAt(images[13], spriteRects[2][i][0], spriteRects[2][i][1], spriteRects[2][i][2], spriteRects[2][i][3], x, y, 0);
	}

	/**
	 * Returns count distinct points; the low bits of one random value pick the first coordinate
	 * and the bits from 4 upward pick the second. It needs rowRange*colRange of at least count,
	 * since a duplicate is redrawn by repeating the same i.
	 */
	private static final byte[][] pickSpawnPoints(int rowOffset, int colOffset, int rowRange, int colRange, int count) {
		byte[][] points = new byte[count][2];
		byte a, b;
		int i, j, k;
		pick: for(i = 0; i < count; i++) {
			a = (byte) ((j = absValue((int) random.nextLong())) % rowRange);
			b = (byte) ((j >> 4) % colRange);
			for(k = 0; k < i; k++) {
				if(a + rowOffset == points[k][0] && b + colOffset == points[k][1]) {
					i--;
					continue pick;
				}
			}
			points[i][0] = (byte) (a + rowOffset);
			points[i][1] = (byte) (b + colOffset);
		}
		return points;
	}

	/**
	 * Builds the shared menu background once: plain tile rows over the whole screen, four
	 * decorations at the bottom corners and a banner row at y 160.
	 */
	private static final void buildBackground() {
		int rowY;
		background = Image.createImage(176, 220);
		Graphics gfx = background.getGraphics();
		gfx.setColor(0);
		gfx.fillRect(0, 0, 176, 220);
		rowY = 0;
		do {
			fillBackgroundRow(gfx, 0, rowY);
			rowY += 10;
		} while(rowY < 220);
		drawSpriteToGraphics(gfx, images[13], spriteRects[2][83][0], spriteRects[2][83][1], spriteRects[2][83][2], spriteRects[2][83][3], 0, 220 - spriteRects[2][83][3], 0);
		drawSpriteToGraphics(gfx, images[13], spriteRects[2][84][0], spriteRects[2][84][1], spriteRects[2][84][2], spriteRects[2][84][3], 176 - spriteRects[2][84][2], 220 - spriteRects[2][84][3], 0);
		drawSpriteToGraphics(gfx, images[13], spriteRects[2][90][0], spriteRects[2][90][1], spriteRects[2][90][2], spriteRects[2][90][3], 176 - spriteRects[2][90][2] - 5, 220 - spriteRects[2][90][3] - 1, 0);
		drawSpriteToGraphics(gfx, images[13], spriteRects[2][91][0], spriteRects[2][91][1], spriteRects[2][91][2], spriteRects[2][91][3], 5, 220 - spriteRects[2][91][3] - 1, 0);
		drawBannerRow(gfx, 0, 160);
	}

	private static final void drawBannerRow(Graphics g, int x, int y) {
		for(int i = 0; i < 3; ++i) {
			// The row is frames 85, 89 and 95 from left to right.
			int m = i == 2 || i == 0 ? 85 : 89;
			if(i == 2) m = 95;
			drawSpriteToGraphics(g, images[13], spriteRects[2][m][0], spriteRects[2][m][1], spriteRects[2][m][2], spriteRects[2][m][3], x, y, 0);
			x += spriteRects[2][m][2];
		}
	}

	private static final void fillBackgroundRow(Graphics g, int x, int y) {
		int i, m;
		// Seven tiles: frame 78 as left cap, five of 77 and 79 as right cap.
		for(i = 0; i < 7; ++i) {
			if(i == 0) {
				m = 78;
			} else if(i == 6) {
				m = 79;
			} else {
				m = 77;
			}
			drawSpriteToGraphics(g, images[13], spriteRects[2][m][0], spriteRects[2][m][1], spriteRects[2][m][2], spriteRects[2][m][3], x, y, 0);
			x += spriteRects[2][m][2];
		}
	}

	private static final void addPolice(int i) {
		policeLeft++;
	}

	/**
	 * The brigand bit 0x1000 is what marks a side; police units are those without it.
	 */
	private static final void addBrigand(int i) {
		brigandsLeft++;
		units[i].setFlag(4096);
	}

	private static final void drawTitleMenu() {
		int i;
		int k = menuItems[0].length;
		int y = 20;
		gfx.setClip(0, 0, 176, 220);
		gfx.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		for(i = 0; i < k; i++) {
			drawMenuButton(38 + 1, y, menuIndex - 1 == i);
			drawLabel(38 + 1, y, 98, 13, menuItems[0][i], false);
			y += 23;
		}
		if((pressedKeys & 4) != 0) {
			menuIndex = --menuIndex <= 0 ? k : menuIndex;
		} else if((pressedKeys & 256) != 0) {
			menuIndex = ++menuIndex > k ? 1 : menuIndex;
		} else if((pressedKeys & 32) != 0 || (pressedKeys & 8192) != 0) {
			// Items by position: new game, options, help, about, and a fifth that saves and stops
			// the loop in run, which then calls destroyApp.
			if(menuIndex == 1) {
				screenState = 4;
				setInputDelay(2L);
				menuIndex = 1;
				return;
			}
			if(menuIndex == 2) {
				screenState = 16;
				setInputDelay(2L);
				subMenuIndex = 1;
				openedFromTitle = true;
				return;
			}
			if(menuIndex == 3) {
				subMenuIndex = 1;
				screenState = 3;
				openedFromTitle = true;
				return;
			}
			if(menuIndex == 4) {
				loadText("/word.txt", 1, textFont, 3, 164, 167);
				scrollLimit = textPageCount();
				scrollIndex = 1;
				screenState = 9;
				return;
			}
			if(menuIndex == 5) {
				saveGame();
				painting = true;
				running = false;
			}
		}
	}

	/**
	 * Each help topic loads a different tagged section of /word.txt; only the fourth is laid out
	 * centered.
	 */
	private static void drawHelpMenu() {
		int i;
		int k = menuItems[1].length;
		int y = 20;
		gfx.setClip(0, 0, 176, 220);
		gfx.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		for(i = 0; i < k; i++) {
			drawMenuButton(38 + 1, y, subMenuIndex - 1 == i);
			drawLabel(38 + 1, y, 98, 13, menuItems[1][i], false);
			y += 23;
		}
		if((pressedKeys & 4) != 0) {
			subMenuIndex = --subMenuIndex <= 0 ? k : subMenuIndex;
			return;
		}
		if((pressedKeys & 256) != 0) {
			subMenuIndex = ++subMenuIndex > k ? 1 : subMenuIndex;
			return;
		}
		// Without a confirm key only 4096 does anything, leaving to the title or the game menu.
		if((pressedKeys & 32) == 0 && (pressedKeys & 8192) == 0) {
			if((pressedKeys & 4096) != 0) {
				if(openedFromTitle) {
					returnToMenu();
					return;
				}
				screenState = 6;
			}
			return;
		}
		if(subMenuIndex == 1) {
			screenState = 10;
			loadText("/word.txt", 6, textFont, 1, 164, 208);
		} else if(subMenuIndex == 2) {
			screenState = 11;
			loadText("/word.txt", 7, textFont, 1, 164, 208);
		} else if(subMenuIndex == 3) {
			screenState = 12;
			loadText("/word.txt", 8, textFont, 1, 164, 208);
		} else if(subMenuIndex == 4) {
			screenState = 14;
			loadText("/word.txt", 2, textFont, 3, 164, 208);
		}
		scrollLimit = textPageCount();
		scrollIndex = 1;
	}

	/**
	 * Shared by the four help topics: draws the current page at (6,6) and returns to the help menu
	 * on 4096.
	 */
	private static void drawHelpPage() {
		beginFrame(false);
		gfx.setClip(0, 0, 176, 220);
		gfx.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		int v = 160;
		for(int i = 0; i < 5; ++i) {
			fillBackgroundRow(gfx, 0, v);
			v += 10;
		}
		gfx.setClip(0, 0, 176, 220);
		drawScroll();
		drawTextLines(gfx, scrollIndex, 6, 6);
		if((pressedKeys & 4096) != 0) {
			screenState = 3;
			clearText();
		}
	}

	private static void drawGoalHelp() {
		drawHelpPage();
	}

	private static void drawShopHelp() {
		drawHelpPage();
	}

	private static void drawCredits() {
		drawHelpPage();
	}

	private static void drawSidesHelp() {
		drawHelpPage();
	}

	private static void returnToMenu() {
		screenState = 2;
	}

	/**
	 * Centers the frame within the width by height box with shifts; a 60 px frame in a 98 px box
	 * is offset by 19.
	 */
	private static final void drawLabel(int x, int y, int width, int height, int frame, boolean highlight) {
		drawRegionAt(images[14], spriteRects[3][frame][0], spriteRects[3][frame][1], spriteRects[3][frame][2], spriteRects[3][frame][3], x + (width - spriteRects[3][frame][2] >> 1), y + (height - spriteRects[3][frame][3] >> 1), 0);
	}

	/**
	 * Four pieces: a left cap (81/82), two middles (86/87) and a right cap (92/93), the first of
	 * each pair when selected.
	 */
	private static final void drawMenuButton(int x, int y, boolean selected) {
		for(int i = 0; i < 4; i++) {
			int m;
			if(i != 3 && i != 0) {
				m = selected ? 86 : 87;
			} else {
				m = selected ? 81 : 82;
				if(i == 3) {
					m = selected ? 92 : 93;
				}
			}
			drawRegionAt(images[13], spriteRects[2][m][0], spriteRects[2][m][1], spriteRects[2][m][2], spriteRects[2][m][3], x, y, 0);
			x += spriteRects[2][m][2];
		}
	}

	/**
	 * One frame of play: update unless skipUpdate, then map with units, HUD, kill marks, hint and
	 * the end-of-round check.
	 */
	private static final void drawGame() {
		if(!skipUpdate) {
			updateGame();
		}
		Unit.setCamera(mapOriginX, mapOriginY);
		drawMap();
		drawHud();
		drawKillMarks();
		frameCounter++;
		// Halving on bit 3 makes the counter cycle through 5, 6, 7, 8, so the marker above unit 0
		// is drawn every fourth frame after the first eight.
		if((frameCounter & 8) != 0) {
			frameCounter >>= 1;
			drawEffect(units[0].x + mapOriginX - 3, units[0].y + mapOriginY - 50, 2);
		}
		drawHint();
		if(roundOver) {
			drawWinLose();
		} else {
			checkRoundEnd();
			// 4096 or the # key (2048) opens the game menu.
			if((pressedKeys & 4096) != 0 || (pressedKeys & 2048) != 0) {
				screenState = 6;
				openedFromShop = false;
			}
		}
	}

	private static final void drawHint() {
		// The two control hints appear only in the first round, for hintTimer frames.
		if(roundNumber == 1 && hintTimer-- > 0) {
			int y = 30;
			gfx.setColor(11543584);
			gfx.setFont(textFont);
			gfx.setClip(0, 0, 176, 220);
			for(int i = 0; i < 2; i++) {
				gfx.drawString(labels[3][i], 6, y, Graphics.TOP | Graphics.LEFT);
				y += 25;
			}
		}
	}

	private static final void drawKillMarks() {
		int i, k, r;
		k = 5;
		// Marks stack down the right edge, 18 px apart; only the first live mark ages, so they
		// expire one at a time after about 30 frames each.
		for(r = 1, i = 0; i < effectCount; i++) {
			if((effects[i][0] != 0)) {
				// Bit 0 comes from the brigand bit 0x1000 shifted down, choosing the brigand icon
				// (1) or the police icon (0).
				if((effects[i][0] & 1) != 0) {
					drawEffect(160, k + 4, 1);
				} else {
					drawEffect(160 - 2, k + 3, 0);
				}
				drawEffect(160 - 2, k, 3);
				if(effects[i][2]++ > 10) {
					drawEffect(160 - 2, k, 4);
				}
				if(r != 0 && effects[i][1]++ > 30) effects[i][0] = 0;
				r = 0;
				k += 15 + 3;
			}
		}
	}

	private static final void drawEffect(int x, int y, int i) {
		drawRegionAt(images[15], iconRects[i][0], iconRects[i][1], iconRects[i][2], iconRects[i][3], x, y, 0);
	}

	private static final void addKillMark(int i) {
		// killUnit has already set 0x10000, so the shifted value always has bit 4 set and stays
		// nonzero even for police victims.
		effects[effectCount++][0] = (byte) (i >> 0xC);
	}

	/**
	 * Shows the result text for roundOverTimer frames (48), then pays out and leaves through
	 * endRound.
	 */
	private static final void drawWinLose() {
		int y;
		if(roundOverTimer-- > 0) {
			y = roundResult == 1 ? 0 : 1;
			gfx.setClip(0, 0, 176, 220);
			gfx.setColor(11543584);
			gfx.setFont(textFont);
			gfx.drawString(labels[0][y], (176 - textFont.stringWidth(labels[0][y])) / 2, 98 + (23 - textFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		} else {
			roundOver = false;
			endRound();
		}
	}

	private static final void drawHitFlash(int i) {
		drawRegionAt(images[10], 47, 114, 16, 9, units[i].x + mapOriginX - 8, units[i].y + mapOriginY - 21, 0);
		drawRegionAt(images[10], 64, 112, 16, 12, units[i].x + mapOriginX - 8, units[i].y + mapOriginY - 12, 0);
	}

	private static final void drawHud() {
		drawEffect(3, 3, 0);
		drawNumber(policeLeft, 11 + 6, 9, 1, 12, 1, true);
		drawEffect(26, 5, 5);
		drawEffect(35, 5, 6);
		drawEffect(53, 3, 1);
		drawNumber(brigandsLeft, 45, 9, 1, 12, 1, true);
		// The status bar slides up 3 px per frame to 19 px, stays until the timer has counted 30
		// down past zero, which takes 32 frames, then slides down 1 px per frame.
		if(statusBarShown) {
			statusBarOffset = (statusBarOffset + 3 >= 19) ? 19 : statusBarOffset + 3;
			if(statusBarOffset >= 19) {
				if(statusBarTimer-- < 0)
					statusBarShown = false;
			}
		} else if(statusBarOffset > 0) {
			statusBarOffset--;
		}
		if(statusBarOffset > 0) {
			drawStatusBar(0, 220 - statusBarOffset);
		}
	}

	private static final void drawStatusBar(int x, int y) {
		drawRegionAt(images[12], spriteRects[1][19][0], spriteRects[1][19][1], spriteRects[1][19][2], spriteRects[1][19][3], x, y, 0);
		Unit a;
		a = units[selectedUnit];
		drawNumber(a.health, x + 12 + 24, y + 11, 2, 12, 1, true);
		drawNumber(a.armor, x + 36 + 30, y + 11, 2, 12, 1, true);
		drawTime(roundTimer, x + 49 + 48, y + 11);
		drawNumber(a.kills, x + 76 + 50, y + 11, 2, 12, 1, true);
		int b = 0;
		byte temp = a.weapon;
		// Weapon indices map to table rows as in the shop refill: 0 and 1 stay, 2 and 3 become 3
		// and 4.
		int z = temp > 1 ? temp + 1 : (int) temp;
		if(a.ammo[a.weapon] == 0) {
			b = 0;
		} else {
			// Rounds left in the current magazine: with magazine 30, 45 shots give 44%30+1 = 15
			// and exactly 30 gives 30.
			b = (a.ammo[a.weapon] - 1) % weaponTable[z][1] + 1;
		}
		drawNumber(b, x + 151 + 6, y + 3, 2, 12, 1, true);
		drawNumber(a.ammo[a.weapon], x + 175, y + 3, 2, 12, 1, true);
		drawWeaponIcon(131, y + 11);
	}

	private static void drawTime(int remain, int baseX, int baseY) {
		// 3600 frames show as 300.
		drawNumber(remain / 12, baseX, baseY, 2, 12, 1, true);
	}

	/**
	 * Picks the HUD weapon icon from the unit's weapon bit, with separate icons for the two sides
	 * on the first two weapons.
	 */
	private static final void drawWeaponIcon(int x, int y) {
		int w, s;
		if(((s = units[selectedUnit].state) & 0x10) != 0) {
			if((s & 0x1000) != 0) {
				w = 4;
			} else {
				w = 5;
			}
		} else if((s & 0x20) != 0) {
			if((s & 0x1000) != 0) {
				w = 3;
			} else {
				w = 2;
			}
		} else if((s & 0x40) != 0) {
			w = 6;
		} else {
			w = 1;
		}
		drawRegionAt(images[12], spriteRects[1][w][0], spriteRects[1][w][1], spriteRects[1][w][2], spriteRects[1][w][3], x + (40 - spriteRects[1][w][2]) / 2, y + (7 - spriteRects[1][w][3]) / 2, 0);
	}

	/**
	 * Digits are frames starting at base l ('0' is frame l). align 1 draws left to right from x, 2
	 * right to left ending at x, and above 2 centers on x at about 7 px per digit. Negative values
	 * show as 0.
	 */
	private static void drawNumber(int value, int x, int y, int align, int imageIndex, int sheet, boolean highlight) {
		int i, j, k, l;
		int w, h;
		if(value < 0) value = 0;
		String s = Integer.toString(value);
		j = s.length();
		if(imageIndex == 13) {
			l = highlight ? 96 : 36;
		} else {
			l = 7;
		}
		if(align > 2) {
			x -= (7 * j >> 1) - 1;
			align = 1;
		}
		if(align == 1) {
			for(i = 0; i < j; ++i) {
				k = ((int) s.charAt(i)) - 48 + l;
				w = spriteRects[sheet][k][2];
				h = spriteRects[sheet][k][3];
				drawRegionAt(images[imageIndex], spriteRects[sheet][k][0], spriteRects[sheet][k][1], w, h, x + i * (w + 1 + 1), y, 0);
			}
		} else if(align == 2) {
			for(i = 0; i < j; ++i) {
				k = ((int) s.charAt(j - 1 - i)) - 48 + l;
				w = spriteRects[sheet][k][2];
				h = spriteRects[sheet][k][3];
				// Right alignment: with 7 px digits, 25 at x 126 puts '5' at 117 and '2' at 108.
				drawRegionAt(images[imageIndex], spriteRects[sheet][k][0], spriteRects[sheet][k][1], w, h, x - (i + 1) * (w + 1 + 1), y, 0);
			}
		}
	}

	private static final void checkRoundEnd() {
		// The round ends when a side is empty, the player's death already set roundResult, or time
		// runs out.
		if(brigandsLeft <= 0 || policeLeft <= 0 || roundResult > 0 || roundTimer <= 0) {
			if(roundResult <= 0) {
				// Otherwise the side with more survivors wins and a tie goes to police; 3 against
				// 3 at time-out is a police win.
				if(brigandsLeft > policeLeft) {
					roundResult = 1;
					brigandWins++;
				} else {
					roundResult = 2;
					policeWins++;
				}
			}
			roundOver = true;
			roundOverTimer = 12 * 4;
		}
	}

	/**
	 * Pays out, resets the round state and goes to the shop, or to the results after the last
	 * round.
	 */
	private static final void endRound() {
		// A player who died this round loses armor and all bought weapons.
		if(playerDied) {
			units[selectedUnit].armor = 0;
			units[selectedUnit].ownedWeapons = 0;
		}
		if(roundResult == 1) {
			// The winning side earns 2750 and the losing side 1400.
			for(int i = 0; i < unitCount; i++) {
				if(units[i].isBrigand()) {
					units[i].addMoney(2750);
				} else if(units[i].isPolice()) {
					units[i].addMoney(1400);
				}
			}
		} else {
			for(int i = 0; i < unitCount; i++) {
				if(units[i].isBrigand()) {
					units[i].addMoney(1400);
				} else if(units[i].isPolice()) {
					units[i].addMoney(2750);
				}
			}
		}
		roundResult = -1;
		roundTimer = 3600;
		if(units[selectedUnit].isPolice()) {
			subMenuIndex = 1;
		} else {
			subMenuIndex = 2;
		}
		brigandsLeft = policeLeft = 0;
		if(roundNumber == totalRounds) {
			menuIndex = 1;
			screenState = 7;
			return;
		}
		screenState = 5;
	}

	/**
	 * Like tileColAt but maps the outside value -1 to column 0, for the draw range.
	 */
	private static final int clampedTileCol(int x, int y, int k, int l) {
		int i;
		i = tileColAt(x, y, k, l);
		if(i <= 0) return 0;
		return i;
	}

	private static final int stepTileCol(int i, int x, int y) {
		return stepTileAt(i, x, y, true);
	}

	/**
	 * Probes half a tile ahead in the facing direction (0 down-left, 1 up-right, 2 up-left, 3
	 * down-right, each 6 px across and 3 px down or up) and returns that point's tile column or
	 * row.
	 */
	private static final int stepTileAt(int i, int x, int y, boolean column) {
		if(i == 0) {
			x -= 6;
			y += 3;
		} else if(i == 1) {
			x += 6;
			y -= 3;
		} else if(i == 2) {
			x -= 6;
			y -= 3;
		} else {
			x += 6;
			y += 3;
		}
		if(column) {
			return tileColAt(mapOriginX, mapOriginY, x, y);
		}
		return tileRowAt(mapOriginX, mapOriginY, x, y);
	}

	private static final int tileColAt(int x1, int y1, int x2, int y2) {
		int i;
		i = colOffsetAt(x1, y1, x2, y2);
		// A positive offset lies before column 0 and gives -1; otherwise each 12 of offset is one
		// column.
		if(i > 0) {
			return -1;
		} else {
			return -i / 12;
		}
	}

	private static final int colOffsetAt(int x1, int y1, int x2, int y2) {
		// Moving one tile along a column shifts x by 12 and y by 6, which changes this value by
		// 12, so dividing by 12 gives the column.
		return horizonY - ((x2 - x1) >> 1) + 12 - y2 + y1;
	}

	private static final int stepTileRow(int i, int x, int y) {
		return stepTileAt(i, x, y, false);
	}

	private static final int tileRowAt(int x1, int y1, int x2, int y2) {
		int i;
		i = rowOffsetAt(x1, y1, x2, y2);
		if(i > 0) {
			return -1;
		} else {
			return -i / 12;
		}
	}

	private static final int rowOffsetAt(int x1, int y1, int x2, int y2) {
		// The row counterpart: one row step moves x by -12 and y by +6, lowering this value by 12.
		return ((x2 - x1) >> 1) - horizonY - y2 + y1;
	}

	private static final void drawMap() {
		byte tile = 0;
		clipCount = 0;
		// Columns whose tiles can touch the screen, from the top-left corner's column to five past
		// the bottom-right's, capped at mapCols.
		int start = clampedTileCol(mapOriginX, mapOriginY, 0, 0);
		int end = clampedTileCol(mapOriginX, mapOriginY, 176, 220) + 5;
		start = start > mapCols ? mapCols : start;
		end = end > mapCols ? mapCols : end;
		int layer, col, row, r, m, n;
		int x, y, colX, colY;
		// ground layer, redrawn into the scrolling buffer only when the view moved
		for(layer = 0; layer < 1 && viewDirty; layer++) {
			colX = x = mapOriginX + mapPadX + start * 12;
			colY = y = mapOriginY + mapPadY + start * 6;
			int w = images[tile].getWidth();
			int h = images[tile].getHeight();
			for(col = start; col < end; col++) {
				int rows = mapLayers[layer][col].length;
				r = -1;
				// The first row drawn is the later of the row whose bottom edge reaches the screen
				// top and the row whose left edge comes back inside the right edge.
				n = -(y + h) / 6;
				m = (x - 176) / 12;
				m = n > m ? n : m;
				m = m > 0 ? m : 0;
				int px = x - m * 12;
				int py = y + m * 6;
				for(row = m; row < rows; row++) {
					tile = mapLayers[layer][col][row];
					// r records that this column has drawn a tile, so the first off-screen tile
					// after that ends the column.
					if(px < 176 && py < 220 && px + w > 0 && py + h > 0) {
						drawMapSprite(mapGraphics, tile, drawMode, w, h, px, py, 0);
						r = 1;
					} else if(r == 1) {
						break;
					}
					px -= 12;
					py += 6;
				}
				colX += 12;
				x = colX;
				colY += 6;
				y = colY;
			}
		}
		// When unit 0 is within 14 tiles of a map edge, five lines of tile 9 are drawn past that
		// edge; this block and the three below cover the four edges.
		if(units[0].tileCol < 14) {
			colX = mapOriginX + mapPadX - 48;
			colY = mapOriginY + mapPadY - 24;
			x = colX;
			y = colY;
			for(col = 0; col < 5; col++) {
				r = -1;
				int rows = mapLayers[0][col].length;
				for(row = 0; row < rows; row++) {
					if(x < 176 && y < 220 && x + 24 > 0 && y + 11 > 0) {
						drawMapSprite(mapGraphics, 9, drawMode, 24, 11, x, y, 0);
						r = 1;
					} else if(r == 1) {
						break;
					}
					x -= 12;
					y += 6;
				}
				colX += 12;
				x = colX;
				colY += 6;
				y = colY;
			}
		}
		if(units[0].tileRow < 14) {
			colX = x = mapOriginX + mapPadX + (start * 12 + 60);
			colY = y = mapOriginY + mapPadY + (start * 6 - 30);
			for(col = start; col < end; col++) {
				r = -1;
				for(row = 0; row < 5; row++) {
					if(x < 176 && y < 220 && x + 24 > 0 && y + 11 > 0) {
						drawMapSprite(mapGraphics, 9, drawMode, 24, 11, x, y, 0);
						r = 1;
					} else if(r == 1) {
						break;
					}
					x -= 12;
					y += 6;
				}
				colX += 12;
				x = colX;
				colY += 6;
				y = colY;
			}
		}
		if(units[0].tileCol > 67) {
			colX = mapOriginX + mapPadX + 960;
			colY = mapOriginY + mapPadY + 480;
			x = colX;
			y = colY;
			for(col = 0; col < 5; col++) {
				r = -1;
				int rows = mapLayers[0][col].length;
				for(row = 0; row < rows; row++) {
					if(x < 176 && y < 220 && x + 24 > 0 && y + 11 > 0) {
						drawMapSprite(mapGraphics, 9, drawMode, 24, 11, x, y, 0);
						r = 1;
					} else if(r == 1) {
						break;
					}
					x -= 12;
					y += 6;
				}
				colX += 12;
				x = colX;
				colY += 6;
				y = colY;
			}
		}
		if(units[0].tileRow > 67) {
			colX = x = mapOriginX + mapPadX + (start * 12 - 960);
			colY = y = mapOriginY + mapPadY + (start * 6 + 480);
			for(col = start; col < end; col++) {
				r = -1;
				for(row = 0; row < 5; row++) {
					if(x < 176 && y < 220 && x + 24 > 0 && y + 11 > 0) {
						drawMapSprite(mapGraphics, 9, drawMode, 24, 11, x, y, 0);
						r = 1;
					} else if(r == 1) {
						break;
					}
					x -= 12;
					y += 6;
				}
				colX += 12;
				x = colX;
				colY += 6;
				y = colY;
			}
		}
		// mapImage wraps around: the screen origin sits at (i,j) in the buffer, so four blits
		// reassemble the view. With offsets (6,3), screen x 0 to 169 comes from buffer x 6 to 175
		// and screen x 170 to 175 from buffer x 0 to 5.
		int i = viewOffset[0];
		int j = viewOffset[1];
		m = 176 - i;
		n = 220 - j;
		gfx.setClip(0, 0, m, n);
		gfx.drawImage(mapImage, 0 - i, 0 - j, Graphics.TOP | Graphics.LEFT);
		gfx.setClip(0, n, m, j);
		gfx.drawImage(mapImage, 0 - i, n - 0, Graphics.TOP | Graphics.LEFT);
		gfx.setClip(m, 0, i, n);
		gfx.drawImage(mapImage, m, 0 - j, Graphics.TOP | Graphics.LEFT);
		gfx.setClip(m, n, i, j);
		gfx.drawImage(mapImage, m, n, Graphics.TOP | Graphics.LEFT);
		viewDirty = false;
		gfx.setClip(0, 0, 176, 220);
		// Units and impacts must be sorted before the object layer so they can be interleaved tile
		// by tile.
		sortDrawOrder();
		// object layer, interleaved with units and projectiles in depth order
		for(layer = 1; layer < 2; layer++) {
			colX = x = mapOriginX + mapPadX + start * 12;
			colY = y = mapOriginY + mapPadY + start * 6;
			int halfX = x;
			int drawY = y;
			for(col = start; col < end; col++) {
				int rows = mapLayers[layer][col].length;
				// Object images can be taller than a tile, so the first row is chosen with a fixed
				// 47 px allowance instead of the image height.
				m = -(y + 47) / 6;
				n = (x - 176) / 12;
				n = m > n ? m : n;
				n = n > 0 ? n : 0;
				int px = x - n * 12;
				int py = y + n * 6;
				for(row = n; row < rows; row++) {
					byte t;
					// Objects whose roof zone has bit 0x40 set are skipped, which hides the roof
					// of the building the player is in.
					if((t = mapLayers[layer][col][row]) >= 0 && ((mapLayers[3][col][row] & 0x40) == 0 && layer == 1 || layer == 0)) {
						int w = images[t].getWidth();
						int h;
						int halfH = h = images[t].getHeight();
						boolean split = false;
						if(layer == 1) {
							byte kind;
							// Objects sit on the tile's bottom edge, except kinds 5 and 6, which
							// use the fixed 47 px height.
							if((kind = mapLayers[2][col][row]) != 5 && kind != 6) {
								drawY = py - h + 11;
							} else {
								drawY = py - 47 + 11;
							}
							// Kinds 1 and 2 split the image into halves: kind 1 draws only the top
							// 12 px of the right half, kind 2 only the top 12 px of the left half,
							// with units due so far drawn before each half.
							if(kind == 1) {
								split = true;
								w >>= 1;
								halfH = 12;
								halfX += w;
							} else if(kind == 2) {
								split = true;
								w >>= 1;
								h = 12;
								halfX += w;
							}
							if(halfX < 176 && drawY < 220 && halfX + w > 0 && drawY + halfH > 0 && split) {
								drawUnitsAtCursor(col, row);
								drawRegionAt(images[t], w, 0, w, halfH, halfX, drawY, 0);
							}
						}
						if(px < 176 && drawY < 220 && px + w > 0 && drawY + h > 0) {
							drawUnitsAtCursor(col, row);
							drawRegionAt(images[t], 0, 0, w, h, px, drawY, 0);
						}
					}
					px -= 12;
					py += 6;
					halfX = px;
					drawY = py;
				}
				colX += 12;
				x = colX;
				colY += 6;
				y = colY;
				halfX = x;
				drawY = y;
			}
		}
		// Draws every sorted unit and impact that was not reached by a tile.
		drawUnitsAtCursor(mapCols, mapRows);
	}

	/**
	 * Lists every unit and each impact showing its animation, ends the list with -1, sorts it and
	 * rewinds the cursor; drawOrder is grown first if the effect table outgrew it.
	 */
	private static void sortDrawOrder() {
		int i, k;
		int b = effectTable.length;
		k = unitCount + b;
		if(drawOrder.length < k) {
			short[][] tmp = new short[k][2];
			System.arraycopy(drawOrder, 0, tmp, 0, drawOrder.length);
			drawOrder = tmp;
		}
		b = -unitCount;
		for(i = 0; i < k; i++, b++) {
			if(i >= unitCount) {
				while(b < effectTable.length) {
					if(effectTable[b][0] == 1) {
						break;
					}
					b++;
				}
				if(b >= effectTable.length) {
					drawOrder[i][0] = -1;
					break;
				} else {
					drawOrder[i][0] = (short) b;
					drawOrder[i][1] = (short) 2;
				}
			} else {
				drawOrder[i][0] = (short) i;
				drawOrder[i][1] = (short) 1;
			}
		}
		sortDrawOrderPass();
		drawCursor = 0;
	}

	/**
	 * Selection sort by tile column, then tile row, then pixel y, then pixel x, all ascending,
	 * which is back-to-front order on this grid.
	 */
	private static void sortDrawOrderPass() {
		int length = drawOrder.length;
		int i, j;
		short k1, k2, k3, k4, k5, k6, k7, k8;
		k1 = k2 = k3 = k4 = k5 = k6 = k7 = k8 = 0;
		int best = 0;
		for(i = 0; i < length - 1; i++) {
			if(drawOrder[i][0] == -1) {
				return;
			}
			best = i;
			if(drawOrder[best][1] == 1) {
				k1 = units[drawOrder[best][0]].tileCol;
				k2 = units[drawOrder[best][0]].tileRow;
				k5 = units[drawOrder[best][0]].x;
				k6 = units[drawOrder[best][0]].y;
			} else if(drawOrder[best][1] == 2) {
				k1 = effectTable[drawOrder[best][0]][11];
				k2 = effectTable[drawOrder[best][0]][12];
				k5 = effectTable[drawOrder[best][0]][1];
				k6 = effectTable[drawOrder[best][0]][2];
			}
			for(j = i + 1; j < length; j++) {
				if(drawOrder[j][0] == -1) break;
				if(drawOrder[j][1] == 1) {
					k3 = units[drawOrder[j][0]].tileCol;
					k4 = units[drawOrder[j][0]].tileRow;
					k7 = units[drawOrder[j][0]].x;
					k8 = units[drawOrder[j][0]].y;
				} else if(drawOrder[j][1] == 2) {
					k3 = effectTable[drawOrder[j][0]][11];
					k4 = effectTable[drawOrder[j][0]][12];
					k7 = effectTable[drawOrder[j][0]][1];
					k8 = effectTable[drawOrder[j][0]][2];
				}
				if(k3 < k1) {
					best = j;
					k1 = k3;
					k2 = k4;
					k5 = k7;
					k6 = k8;
				} else if(k3 == k1) {
					if(k4 < k2) {
						best = j;
						k1 = k3;
						k2 = k4;
						k5 = k7;
						k6 = k8;
					} else if(k4 == k2) {
						if(k8 < k6) {
							best = j;
							k1 = k3;
							k2 = k4;
							k5 = k7;
							k6 = k8;
						} else if(k8 == k6) {
							if(k7 < k5) {
								best = j;
								k1 = k3;
								k2 = k4;
								k5 = k7;
								k6 = k8;
							}
						}
					}
				}
			}
			short tmp = drawOrder[i][0];
			drawOrder[i][0] = drawOrder[best][0];
			drawOrder[best][0] = tmp;
			tmp = drawOrder[i][1];
			drawOrder[i][1] = drawOrder[best][1];
			drawOrder[best][1] = tmp;
		}
	}

	/**
	 * Draws sorted entries whose tile comes at or before (col,row) in column-major order and stops
	 * at the first later one, so each entry is painted just before the first tile that can cover
	 * it.
	 */
	private static void drawUnitsAtCursor(int col, int row) {
		int i;
		int j = 0;
		int length = drawOrder.length;
		for(i = drawCursor; i < length; i++) {
			if(drawOrder[i][0] == -1) return;
			if(drawOrder[i][1] == 1) {
				j = drawOrder[i][0];
				if(col > units[j].tileCol) {
					drawUnitSprite(j);
					drawCursor++;
				} else if(col == units[j].tileCol) {
					if(row >= units[j].tileRow) {
						drawUnitSprite(j);
						drawCursor++;
					} else {
						return;
					}
				} else {
					return;
				}
			} else if(drawOrder[i][1] == 2) {
				j = drawOrder[i][0];
				if(col > effectTable[j][11]) {
					drawHitEffect(j);
					drawCursor++;
				} else if(col == effectTable[j][11]) {
					if(row >= effectTable[j][12]) {
						drawHitEffect(j);
						drawCursor++;
					} else {
						return;
					}
				} else {
					return;
				}
			}
		}
	}

	/**
	 * Only impacts in state 1 are drawn; the entry is marked finished once
	 * effectUnit.frameReached(108) is true.
	 */
	private static void drawHitEffect(int i) {
		if(effectTable[i][0] == 1) {
			effectUnit.setAnimationState(108, effectTable[i][3], effectTable[i][4]);
			effectUnit.setPosition(effectTable[i][1], effectTable[i][2]);
			if(effectUnit.frameReached(108)) {
				effectTable[i][0] |= 2;
			}
			effectUnit.draw(gfx);
			effectTable[i][3] = effectUnit.getFrame(108);
			effectTable[i][4] = effectUnit.getFrameTick(108);
		}
	}

	private static void drawUnitSprite(int i) {
		if(units[i].isActive()) {
			units[i].draw(gfx);
			if((units[i].state & 0x200) != 0) {
				// The post-decrement blinks the flash: from 8 it shows when the count is 7, 5, 3
				// and 1, then bit 0x200 is cleared.
				if((units[i].hitFlash-- & 1) != 0) {
					drawHitFlash(i);
				}
				if(units[i].hitFlash <= 0) {
					units[i].clearFlag(512);
				}
			}
		}
	}

	/**
	 * Writes a tile into the wrap-around buffer only along the strips uncovered by the last
	 * scroll; each mode checks one horizontal band and one vertical band and passes the clipped
	 * pieces on.
	 */
	private static void drawMapSprite(Graphics g, int index, int mode, int width, int height, int x, int y, int transform) {
		if(!viewDirty) return;
		int panX, panY, prevX, prevY, screenW, screenH, edge, limit, delta, srcPos, skip, overflow, visible;
		panX = viewOffset[0];
		prevX = viewOffset[2];
		panY = viewOffset[1];
		prevY = viewOffset[3];
		screenW = 176 - panX;
		screenH = 220 - panY;
		switch(mode) {
			case 0:
				if(panY > prevY) {
					// edge and limit bound the uncovered band in buffer coordinates; skip is how
					// many sprite rows lie before the band and visible how many fall inside it.
					edge = screenH + prevY;
					limit = 220;
				} else {
					edge = prevY - panY;
					limit = prevY;
				}
				if(y < edge) {
					clipCount++;
					delta = y;
					srcPos = y > 0 ? panY + delta : panY;
					skip = delta > 0 ? 0 : -delta;
					overflow = srcPos + height - skip - limit;
					visible = height - (overflow > 0 ? skip + overflow : skip);
					drawClippedX(g, index, mode, width, height, x, y, transform, panX, panY, prevX, prevY, screenW, screenH, edge, limit, delta, overflow, srcPos, skip, visible, panY > prevY && y + height > screenH);
				}
				if(panX < prevX) {
					edge = 176 - prevX + panX;
					limit = 176;
				} else {
					edge = panX - prevX;
					limit = panX;
				}
				if(x + width > 176 - edge) {
					clipCount++;
					delta = x - (176 - edge);
					srcPos = delta > 0 ? prevX + delta : prevX;
					skip = delta > 0 ? 0 : -delta;
					overflow = srcPos + width - skip - limit;
					visible = width - (overflow > 0 ? skip + overflow : skip);
					drawClippedY(g, index, mode, width, height, x, y, transform, panX, panY, prevX, prevY, screenW, screenH, edge, limit, delta, overflow, srcPos, skip, visible, panX < prevX && x + width > screenW);
					return;
				}
				break;
			case 1:
				if(panY < prevY) {
					edge = 220 - prevY + panY;
					limit = 220;
				} else {
					edge = panY - prevY;
					limit = panY;
				}
				if(y + height > 220 - edge) {
					clipCount++;
					delta = y - (220 - edge);
					srcPos = delta > 0 ? prevY + delta : prevY;
					skip = delta > 0 ? 0 : -delta;
					overflow = srcPos + height - skip - limit;
					visible = height - (overflow > 0 ? skip + overflow : skip);
					drawClippedX(g, index, mode, width, height, x, y, transform, panX, panY, prevX, prevY, screenW, screenH, edge, limit, delta, overflow, srcPos, skip, visible, panY < prevY && y + height > screenH);
				}
				if(panX > prevX) {
					edge = screenW + prevX;
					limit = 176;
				} else {
					edge = prevX - panX;
					limit = prevX;
				}
				if(x < edge) {
					clipCount++;
					delta = x;
					srcPos = x > 0 ? panX + delta : panX;
					skip = delta > 0 ? 0 : -delta;
					overflow = srcPos + width - skip - limit;
					visible = width - (overflow > 0 ? skip + overflow : skip);
					drawClippedY(g, index, mode, width, height, x, y, transform, panX, panY, prevX, prevY, screenW, screenH, edge, limit, delta, overflow, srcPos, skip, visible, panX > prevX && x + width > screenW);
					return;
				}
				break;
			case 2:
				if(panY < prevY) {
					edge = 220 - prevY + panY;
					limit = 220;
				} else {
					edge = panY - prevY;
					limit = panY;
				}
				// A worked case: scrolling down from buffer y 0 to 3 gives edge 3 and limit 3; a
				// tile at y 215 has delta -2, so skip 2, srcPos 0 and visible 3, which fills
				// buffer rows 0 to 2, the rows shown at screen 217 to 219.
				if(y + height > 220 - edge) {
					clipCount++;
					delta = y - (220 - edge);
					srcPos = delta > 0 ? prevY + delta : prevY;
					skip = delta > 0 ? 0 : -delta;
					overflow = srcPos + height - skip - limit;
					visible = height - (overflow > 0 ? skip + overflow : skip);
					drawClippedX(g, index, mode, width, height, x, y, transform, panX, panY, prevX, prevY, screenW, screenH, edge, limit, delta, overflow, srcPos, skip, visible, panY < prevY && y + height > screenH);
				}
				if(panX < prevX) {
					edge = 176 - prevX + panX;
					limit = 176;
				} else {
					edge = panX - prevX;
					limit = panX;
				}
				if(x + width > 176 - edge) {
					clipCount++;
					delta = x - (176 - edge);
					srcPos = delta > 0 ? prevX + delta : prevX;
					skip = delta > 0 ? 0 : -delta;
					overflow = srcPos + width - skip - limit;
					visible = width - (overflow > 0 ? skip + overflow : skip);
					drawClippedY(g, index, mode, width, height, x, y, transform, panX, panY, prevX, prevY, screenW, screenH, edge, limit, delta, overflow, srcPos, skip, visible, panX < prevX && x + width > screenW);
					return;
				}
				break;
			case 3:
				if(panY > prevY) {
					edge = screenH + prevY;
					limit = 220;
				} else {
					edge = prevY - panY;
					limit = prevY;
				}
				if(y < edge) {
					clipCount++;
					delta = y;
					srcPos = y > 0 ? panY + delta : panY;
					skip = delta > 0 ? 0 : -delta;
					overflow = srcPos + height - skip - limit;
					visible = height - (overflow > 0 ? skip + overflow : skip);
					drawClippedX(g, index, mode, width, height, x, y, transform, panX, panY, prevX, prevY, screenW, screenH, edge, limit, delta, overflow, srcPos, skip, visible, panY > prevY && y + height > screenH);
				}
				if(panX > prevX) {
					edge = screenW + prevX;
					limit = 176;
				} else {
					edge = prevX - panX;
					limit = prevX;
				}
				if(x < edge) {
					clipCount++;
					delta = x;
					srcPos = x > 0 ? panX + delta : panX;
					skip = delta > 0 ? 0 : -delta;
					overflow = srcPos + width - skip - limit;
					visible = width - (overflow > 0 ? skip + overflow : skip);
					drawClippedY(g, index, mode, width, height, x, y, transform, panX, panY, prevX, prevY, screenW, screenH, edge, limit, delta, overflow, srcPos, skip, visible, panX > prevX && x + width > screenW);
				}
				break;
		}
	}

	/**
	 * Writes a horizontal band, splitting it where the buffer wraps in x; when wrap is set the
	 * part of the sprite below screenH also goes to the top rows of the buffer.
	 */
	private static void drawClippedX(Graphics gfx, int index, int mode, int width, int height, int x, int y, int transform, int panX, int panY, int prevX, int prevY, int screenW, int screenH, int edge, int limit, int delta, int overflow, int srcPos, int skip, int visible, boolean wrap) {
		boolean e = clipRangeX(x, panX, screenW, 0, 0, width);
		drawSpriteToGraphics(gfx, images[index], clipRects[0], skip, clipRects[2], visible, clipRects[1], srcPos, transform);
		if(e) {
			clipRects[0] = clipRects[2];
			// The second piece starts where the first ended and is at most panX wide, the width of
			// the wrapped part.
			clipRects[2] = width - clipRects[2] > panX ? panX : width - clipRects[2];
			clipRects[1] = 0;
			drawSpriteToGraphics(gfx, images[index], clipRects[0], skip, clipRects[2], visible, clipRects[1], srcPos, transform);
		}
		if(wrap) {
			int k = y - screenH;
			int j = k > 0 ? k : 0;
			int hOffset = k > 0 ? 0 : -k;
			int over = j + height - hOffset - panY;
			int i = height - (over > 0 ? hOffset + over : hOffset);
			clipRangeX(x, panX, screenW, 0, 0, width);
			drawSpriteToGraphics(gfx, images[index], clipRects[0], hOffset, clipRects[2], i, clipRects[1], j, transform);
			if(e) {
				clipRects[0] = clipRects[2];
				clipRects[2] = width - clipRects[2] > panX ? panX : width - clipRects[2];
				clipRects[1] = 0;
				drawSpriteToGraphics(gfx, images[index], clipRects[0], hOffset, clipRects[2], i, clipRects[1], j, transform);
			}
		}
	}

	/**
	 * The vertical-band counterpart of drawClippedX, splitting where the buffer wraps in y.
	 */
	private static void drawClippedY(Graphics gfx, int index, int mode, int width, int height, int x, int y, int transform, int panX, int panY, int prevX, int prevY, int screenW, int screenH, int edge, int limit, int delta, int overflow, int srcPos, int skip, int visible, boolean wrap) {
		boolean e = clipRangeY(y, panY, screenH, 0, 0, height);
		drawSpriteToGraphics(gfx, images[index], skip, clipRects[3], visible, clipRects[5], srcPos, clipRects[4], transform);
		if(e) {
			clipRects[3] = clipRects[5];
			clipRects[5] = height - clipRects[5] > panY ? panY : height - clipRects[5];
			clipRects[4] = 0;
			drawSpriteToGraphics(gfx, images[index], skip, clipRects[3], visible, clipRects[5], srcPos, clipRects[4], transform);
		}
		if(wrap) {
			int k = x - screenW;
			int j = k > 0 ? k : 0;
			int hOffset = k > 0 ? 0 : -k;
			int over = j + width - hOffset - panX;
			int i = width - (over > 0 ? hOffset + over : hOffset);
			clipRangeY(y, panY, screenH, 0, 0, height);
			drawSpriteToGraphics(gfx, images[index], hOffset, clipRects[3], i, clipRects[5], j, clipRects[4], transform);
			if(e) {
				clipRects[3] = clipRects[5];
				clipRects[5] = height - clipRects[5] > panY ? panY : height - clipRects[5];
				clipRects[4] = 0;
				drawSpriteToGraphics(gfx, images[index], hOffset, clipRects[3], i, clipRects[5], j, clipRects[4], transform);
			}
		}
	}

	/**
	 * Maps a screen span to buffer x. Left of split it shifts by the pan, right of it it moves
	 * back by split, and a straddling span returns only the left piece with true so the caller
	 * draws the rest at buffer x 0. With pan 6, split 170 and a 24 px sprite at 160, the first
	 * piece is 10 px at 166 and the second 6 px at 0.
	 */
	private static boolean clipRangeX(int src, int dst, int split, int srcOffset, int dstOffset, int dstSize) {
		int i;
		int len = dstSize;
		boolean partial = false;
		if(src + dstSize <= split) {
			i = src < 0 ? dst : dst + src;
			srcOffset = src < 0 ? -src : 0;
		} else if(src > split) {
			i = src - split;
			int over = src + dstSize - 176;
			len = over > 0 ? dstSize - over : dstSize;
		} else {
			i = src + dst;
			len = split - src;
			if(dst != 0) partial = true;
		}
		clipRects[0] = srcOffset;
		clipRects[1] = i;
		clipRects[2] = len;
		return partial;
	}

	private static boolean clipRangeY(int src, int dst, int split, int srcOffset, int dstOffset, int dstSize) {
		int i;
		int len = dstSize;
		boolean partial = false;
		if(src + dstSize <= split) {
			i = src < 0 ? dst : dst + src;
			srcOffset = src < 0 ? -src : 0;
		} else if(src > split) {
			i = src - split;
			int over = src + dstSize - 220;
			len = over > 0 ? dstSize - over : dstSize;
		} else {
			i = src + dst;
			len = split - src;
			if(dst != 0) partial = true;
		}
		clipRects[3] = srcOffset;
		clipRects[4] = i;
		clipRects[5] = len;
		return partial;
	}

	/**
	 * Shots fired last frame are resolved before units move, so a hit uses positions from the
	 * frame the shot was drawn.
	 */
	private static final void updateGame() {
		int j;
		roundTimer--;
		resolveShots();
		for(j = 0; j < unitCount; j++) {
			if(units[j].isActive()) {
				stepUnit(units[j], j);
			}
		}
		refreshUnitPositions();
	}

	/**
	 * Caches each active unit's offsets and tile; a positive offset means outside the map and
	 * gives -1.
	 */
	private static final void refreshUnitPositions() {
		int i = 0;
		for(i = 0; i < unitCount; i++) {
			if(units[i].isActive()) {
				units[i].colOffset = colOffsetAt(mapOriginX, mapOriginY, units[i].x + mapOriginX, units[i].y + mapOriginY);
				units[i].rowOffset = rowOffsetAt(mapOriginX, mapOriginY, units[i].x + mapOriginX, units[i].y + mapOriginY);
				if(units[i].colOffset > 0) {
					units[i].tileCol = -1;
				} else {
					units[i].tileCol = (short) (-units[i].colOffset / 12);
				}
				if(units[i].rowOffset > 0) {
					units[i].tileRow = -1;
				} else {
					units[i].tileRow = (short) (-units[i].rowOffset / 12);
				}
			}
		}
	}

	private static final void resolveShots() {
		int i, j, m, x, y;
		// Only new shots (flag 4) are tested, each exactly once.
		for(i = 0; i < effectTable.length; i++) {
			if(effectTable[i][0] == 4) {
				int target = -1;
				for(j = 0; j < unitCount; j++) {
					Unit ub;
					// Candidates are live units other than the shooter that are enemies, any unit
					// with friendly fire on, or neutrals.
					if((units[j].state & 0x30000) == 0 && effectTable[i][6] != j && (!(ub = units[j]).isSameTeam(units[effectTable[i][6]].state) || !friendlyFireOff || ub.isNeutral())) {
						byte bb = (byte) effectTable[i][9];
						short cx = ub.x;
						short cy = ub.y;
						short minX, minY, maxX, maxY;
						// The box spans the start and impact pixels, with corners ordered by
						// facing so min is below max.
						if(bb == 0) {
							minX = effectTable[i][1];
							minY = effectTable[i][8];
							maxX = effectTable[i][7];
							maxY = effectTable[i][2];
						} else if(bb == 1) {
							minX = effectTable[i][7];
							minY = effectTable[i][2];
							maxX = effectTable[i][1];
							maxY = effectTable[i][8];
						} else if(bb == 2) {
							minX = effectTable[i][1];
							minY = effectTable[i][2];
							maxX = effectTable[i][7];
							maxY = effectTable[i][8];
						} else {
							minX = effectTable[i][7];
							minY = effectTable[i][8];
							maxX = effectTable[i][1];
							maxY = effectTable[i][2];
						}
						if(cx >= minX && cx <= maxX && cy >= minY && cy <= maxY) {
							byte dir = (byte) effectTable[i][9];
							if(dir <= 1) {
								// The unit must also lie within half a tile of the shot's line
								// across its direction.
								if(absValue(-units[j].colOffset % 12 - -colOffsetAt(mapOriginX, mapOriginY, effectTable[i][1] + mapOriginX, effectTable[i][2] + mapOriginY) % 12) <= 6) {
									if(target >= 0) {
										// Among candidates the one nearest the shooter wins:
										// facing 0 travels toward smaller x, so the largest x is
										// nearest, with smaller y breaking ties.
										if(dir == 0) {
											if(cx == units[target].x) {
												if(cy < units[target].y) {
													target = j;
												}
											} else if(cx > units[target].x) {
												target = j;
											}
										} else {
											if(cx == units[target].x) {
												if(cy > units[target].y) {
													target = j;
												}
											} else if(cx < units[target].x) {
												target = j;
											}
										}
									} else {
										target = j;
									}
								}
							} else if(absValue(-units[j].rowOffset % 12 - -rowOffsetAt(mapOriginX, mapOriginY, effectTable[i][1] + mapOriginX, effectTable[i][2] + mapOriginY) % 12) <= 6) {
								if(target >= 0) {
									if(dir == 2) {
										if(cx == units[target].x) {
											if(cy > units[target].y) {
												target = j;
											}
										} else if(cx > units[target].x) {
											target = j;
										}
									} else {
										if(cx == units[target].x) {
											if(cy < units[target].y) {
												target = j;
											}
										} else if(cx < units[target].x) {
											target = j;
										}
									}
								} else {
									target = j;
								}
							}
						}
					}
				}
				if(target >= 0) {
					// Armor absorbs its percent column of the hit: with armor 100, column 6 at 20
					// and damage 30, m is 20, health drops by 10 and armor falls to 80.
					m = units[target].armor * (weaponTable[effectTable[i][5]][6] * 10000) / 1000000;
					units[target].health -= weaponTable[effectTable[i][5]][5] - m;
					units[target].armor -= m;
					if(units[target].armor < 0) {
						units[target].armor = 0;
					}
					// Weapon row 4 pushes the target one tile along the shot if the tile is free;
					// knockedBack keeps several pellets from pushing twice in one frame.
					if(effectTable[i][5] == 4 && !units[target].knockedBack) {
						x = y = 0;
						switch(effectTable[i][9]) {
							case 0:
								x = units[target].x - 12;
								y = units[target].y + 6;
								break;
							case 1:
								x = units[target].x + 12;
								y = units[target].y - 6;
								break;
							case 2:
								x = units[target].x - 12;
								y = units[target].y - 6;
								break;
							case 3:
								x = units[target].x + 12;
								y = units[target].y + 6;
								break;
						}
						if(canMoveTo(facing, x + mapOriginX, y + mapOriginY, target)) {
							units[target].setPosition(x, y);
						}
						units[target].knockedBack = true;
					}
					if(units[target].health <= 0) {
						killUnit(target);
						// The player's death settles the round in favor of the other side.
						if(target == 0) {
							playerDied = true;
							if(units[target].isPolice()) {
								roundResult = 1;
								brigandWins++;
							} else {
								roundResult = 2;
								policeWins++;
							}
						}
						// Neutral kills only count; other kills also pay 300 and queue a kill
						// mark.
						if((units[target].state & 0x2000) != 0) {
							units[effectTable[i][6]].neutralKills++;
						} else {
							units[effectTable[i][6]].kills++;
							units[effectTable[i][6]].addMoney(300);
							addKillMark(units[target].state);
						}
					} else {
						// The flash count is restarted only when the unit is not already flashing.
						if((units[target].state & 0x200) == 0) {
							units[target].hitFlash = 8;
						}
						units[target].setFlag(512);
					}
					effectTable[i][0] |= 2;
				} else {
					// A shot that missed and ran its full range turns into a visible impact (state
					// 1); one stopped by a wall is simply finished.
					if(effectTable[i][10] == 0) {
						effectTable[i][0] = 1;
						continue;
					}
					effectTable[i][0] |= 2;
				}
			}
		}
		for(j = 0; j < unitCount; j++) {
			units[j].knockedBack = false;
		}
	}

	/**
	 * stepUnit and all its helpers work on these statics, so this must run before them and the
	 * write-back must follow.
	 */
	private static final void loadUnit(Unit unit) {
		unitX = unit.x;
		unitY = unit.y;
		screenX = unitX + mapOriginX;
		screenY = unitY + mapOriginY;
		animState = unit.spriteId;
		facing = unit.facing;
		shotCooldown = unit.shotTimer;
		shotActive = unit.shotFired;
		weapon = unit.weapon;
		ownedWeapons = unit.ownedWeapons;
		dyingTimer = unit.dyingTimer;
		turnTimer = unit.turnTimer;
		state = unit.state;
		stateMask = unit.aiState;
		ammo = unit.ammo;
		bulletsLeft = unit.burstCount;
		targetLock = unit.idleTime;
		canMove = unit.canMove;
	}

	private static final void killUnit(int t) {
		// 65792 is 0x10000 (dying) plus 0x100 (the pose animFor uses for dying).
		units[t].setFlag(65792);
		units[t].dyingTimer = 20;
		units[t].deaths++;
	}

	/**
	 * Called once the dying animation ends: a fighter leaves its side's count, and the unit moves
	 * from dying (0x10000) to released (0x20000).
	 */
	private static final void releaseUnit(int mask) {
		if((mask & 0x2000) == 0) {
			if((mask & 0x1000) != 0) {
				brigandsLeft--;
			} else {
				policeLeft--;
			}
		}
		clearFlag(65536);
		setFlag(131072);
	}

	private static final void stepUnit(Unit unit, int index) {
		loadUnit(unit);
		boolean allowStep = true;
		byte temp = facing;
		lastRandom = absValue((int) random.nextLong());
		if(selectedUnit == index) {
			// Held direction keys turn and walk the player; facing codes follow stepTileAt.
			if((prevKeys & 16) != 0) {
				temp = 2;
				setWalkState();
			} else if((prevKeys & 64) != 0) {
				temp = 3;
				setWalkState();
			} else if((prevKeys & 4) != 0) {
				temp = 1;
				setWalkState();
			} else if((prevKeys & 256) != 0) {
				temp = 0;
				setWalkState();
			} else if((state & 3) == 0) {
				setIdleState();
			}
			// Weapon 1 (0x20) fires while fire is held; the other weapons need a new press for
			// each shot.
			if((state & 0x10) != 0) {
				if((pressedKeys & 32) != 0) {
					playerFire();
				}
			} else if((state & 0x20) != 0) {
				if((prevKeys & 32) != 0) {
					playerFire();
				}
			} else if((state & 0x40) != 0) {
				if((pressedKeys & 32) != 0) {
					playerFire();
				}
			} else if((state & 0x80) != 0 && (pressedKeys & 32) != 0) {
				playerFire();
			}
			// The '1' key bit (2) switches weapon and the '9' key bit (512) shows the status bar.
			if((pressedKeys & 2) != 0) {
				switchWeapon();
			} else if((pressedKeys & 512) != 0) {
				statusBarShown = true;
				statusBarTimer = 30;
			}
		} else if((state & 0x30000) == 0) {
			temp = steerUnit(index);
		}
		facing = temp;
		animState = animFor(facing, state);
		// Dying units only count down; once dyingTimer is spent and the animation has ended the
		// unit is released.
		if((state & 0x10000) != 0) {
			dyingTimer--;
			if(dyingTimer <= 0 && unit.animationEnded(animState)) {
				releaseUnit(state);
			}
		} else if((state & 8) == 0) {
			if((state & 4) != 0) {
				// setFacing returns false on a turn, so turning costs one frame before walking;
				// canMove is kept for the AI's blocked check.
				if(setFacing(facing) && (canMove = canMoveTo(facing, screenX, screenY, index))) {
					walk(index, facing);
				}
			} else if((state & 3) != 0) {
				// A shot lasts 20 frames; the bullet spawns once, when the animation reaches its
				// firing frame, and the animation then holds until the cooldown ends and the unit
				// goes back to walking (low bit 1) or standing.
				shotCooldown--;
				if(shotCooldown <= 0) {
					if((state & 1) != 0) {
						setWalkState();
					} else {
						setIdleState();
					}
				} else if(shotActive) {
					allowStep = false;
				} else if(unit.frameReached(animState)) {
					shotActive = true;
					spawnBullet(facing, weaponRow(weapon, state), state, (short) unitX, (short) unitY, index);
				}
			}
		}
		animState = animFor(facing, state);
		unit.state = state;
		unit.aiState = stateMask;
		unit.setAnimation(animState, allowStep);
		unit.setPosition(unitX, unitY);
		unit.facing = facing;
		unit.shotTimer = shotCooldown;
		unit.shotFired = shotActive;
		unit.weapon = weapon;
		unit.ownedWeapons = ownedWeapons;
		unit.dyingTimer = dyingTimer;
		unit.turnTimer = turnTimer;
		unit.burstCount = bulletsLeft;
		unit.idleTime = targetLock;
		unit.canMove = canMove;
	}

	/**
	 * Police map weapons 0 to 3 to rows 0, 1, 3 and 4; brigands map them to 0, 2, 3 and 4, so each
	 * side's weapon 1 has its own row.
	 */
	private static final byte weaponRow(byte weapon, int state) {
		byte temp = weapon;
		if((state & 0x1000) == 0) {
			if(temp >= 2) temp++;
		} else if((state & 0x1000) != 0 && temp >= 1) {
			temp++;
		}
		return temp;
	}

	/**
	 * Picks the AI's facing for this frame from its behaviour bits in stateMask, in priority
	 * order: 512 random walk, 256 follow, 128 seek, 64 wander, then waypoints.
	 */
	private static final byte steerUnit(int index) {
		byte temp = facing;
		if(units[index].isNeutral()) {
			return temp;
		}
		boolean searched = false;
		// With no target and searchDelay spent, a search runs 95 percent of the time; otherwise,
		// or when targetLock passes 5, every behaviour is dropped and half the time random walking
		// starts.
		if(targetLock <= 5 && lastRandom % 100 >= 5) {
			if(units[index].targetIndex < 0 && units[index].searchDelay-- < 0) {
				temp = seekTarget(index, temp);
				// The next search is 0 or 16 frames away, from bit 3 of the random value.
				units[index].searchDelay = (lastRandom & 8) << 1;
				searched = true;
			}
		} else {
			clearStateFlag(4095);
			if(lastRandom % 10 < 5) {
				addStateFlag(512);
			}
			targetLock = 0;
			units[index].targetIndex = -1;
		}
		// A random walker turns randomly when blocked and stops with 30 percent chance per frame.
		if((stateMask & 0x200) != 0) {
			if(!canMove) {
				temp = (byte) rotateFacing(temp);
			}
			setWalkState();
			if(lastRandom % 100 < 30) clearStateFlag(512);
		} else if((stateMask & 0x100) != 0) {
			temp = followTarget(index, temp);
		} else if((stateMask & 0x80) != 0) {
			if(!searched) {
				temp = seekTarget(index, temp);
			}
		} else if((stateMask & 0x40) != 0) {
			temp = wander(temp);
		} else if((stateMask & 0x20) == 0 && (stateMask & 0x10) == 0) {
			if((stateMask & 8) != 0) {
				if(!canMove) {
					clearStateFlag(8);
					addStateFlag(512);
					unitState[index][0] = 0;
				} else {
					temp = walkToWaypoint(index, temp);
				}
			} else if((stateMask & 4) == 0 && (stateMask & 2) == 0 && (stateMask & 1) == 0) {
				// One time in ten the unit wanders for 30 frames, reusing dyingTimer as the wander
				// countdown; otherwise it heads for a waypoint.
				int r = lastRandom;
				if(r % 10 == 0) {
					addStateFlag(64);
					dyingTimer = 30;
				} else {
					boolean c = findWaypoint(index);
					if((stateMask & 0x200) == 0) {
						temp = chooseWaypoint(index, r, c);
					}
					setWalkState();
				}
			}
		}
		return temp;
	}

	/**
	 * Fires when the target shares its row or column line within half a tile and is in weapon
	 * range, steps to line up when within 120 px, and gives up beyond that; an untargetable target
	 * ends the chase with 30 frames of wandering.
	 */
	private static final byte followTarget(int index, byte temp) {
		Unit unit, target;
		unit = units[index];
		if(!(target = units[unit.targetIndex]).isTargetable()) {
			clearStateFlag(511);
			unit.targetIndex = -1;
			unitState[index][0] = 0;
			addStateFlag(64);
			dyingTimer = 30;
			return temp;
		}
		int bx = -unit.rowOffset - -target.rowOffset;
		int by = -unit.colOffset - -target.colOffset;
		if(absValue(bx) <= 6 && absValue(unit.tileCol - target.tileCol) < weaponTable[unit.weapon][3]) {
			if(unit.tileCol > target.tileCol) {
				temp = 2;
			} else {
				temp = 3;
			}
			useAmmo(index);
		} else if(absValue(by) <= 6 && absValue(unit.tileRow - target.tileRow) < weaponTable[unit.weapon][3]) {
			if(unit.tileRow > target.tileRow) {
				temp = 1;
			} else {
				temp = 0;
			}
			useAmmo(index);
		} else {
			int dx = absValue(unit.x - target.x);
			int dy = absValue(unit.y - target.y);
			if(dx <= 120 && dy <= 120) {
				if(absValue(unit.tileRow - target.tileRow) > absValue(unit.tileCol - target.tileCol)) {
					if(absValue(by) <= 6) {
						if(unit.tileRow > target.tileRow) {
							temp = 1;
						} else {
							temp = 0;
						}
					} else if(unit.tileCol > target.tileCol) {
						temp = 2;
						setWalkState();
					} else {
						temp = 3;
						setWalkState();
					}
				} else if(absValue(bx) <= 6) {
					if(unit.tileCol > target.tileCol) {
						temp = 2;
						setWalkState();
					} else {
						temp = 3;
						setWalkState();
					}
				} else if(unit.tileRow > target.tileRow) {
					temp = 1;
					setWalkState();
				} else {
					temp = 0;
					setWalkState();
				}
			} else {
				clearStateFlag(511);
				unit.targetIndex = -1;
				unitState[index][0] = 0;
			}
		}
		return temp;
	}

	/**
	 * Chooses the nearest visible enemy within 120 px on both axes, by the sum of the distances.
	 * If already lined up and in range it fires; otherwise, if both are in the same roof zone, it
	 * locks on and switches to following.
	 */
	private static final byte seekTarget(int index, byte temp) {
		int bestX = 120;
		int bestY = 120;
		int best = -1;
		for(int i = 0; i < unitCount; i++) {
			Unit other;
			if(!(other = units[i]).isSameTeam(units[index].state) && other.isActive() && !other.isNeutral()) {
				int dx = absValue(other.x - units[index].x);
				int dy = absValue(other.y - units[index].y);
				if(dx <= 120 && dy <= 120 && canSee(units[index], other)) {
					if(best >= 0) {
						if(dx + dy < bestX + bestY) {
							best = i;
							bestX = dx;
							bestY = dy;
						}
					} else {
						best = i;
						bestX = dx;
						bestY = dy;
					}
				}
			}
		}
		if(best >= 0) {
			clearStateFlag(8);
			addStateFlag(128);
			if(absValue(units[index].rowOffset - units[best].rowOffset) <= 6 && absValue(units[index].tileCol - units[best].tileCol) < weaponTable[units[index].weapon][3]) {
				useAmmo(index);
				if(units[index].tileCol < units[best].tileCol) {
					temp = 3;
				} else if(units[index].tileCol > units[best].tileCol) {
					temp = 2;
				} else if(units[index].rowOffset < units[best].rowOffset) {
					temp = 0;
				} else if(units[index].rowOffset > units[best].rowOffset) {
					temp = 1;
				} else if(units[index].y < units[best].y) {
					temp = 3;
				} else if(units[index].y > units[best].y) {
					temp = 2;
				}
			} else if(absValue(units[index].colOffset - units[best].colOffset) <= 6 && absValue(units[index].tileRow - units[best].tileRow) < weaponTable[units[index].weapon][3]) {
				clearStateFlag(8);
				addStateFlag(128);
				useAmmo(index);
				if(units[index].tileRow < units[best].tileRow) {
					temp = 0;
				} else if(units[index].tileRow > units[best].tileRow) {
					temp = 1;
				} else if(units[index].colOffset < units[best].colOffset) {
					temp = 3;
				} else if(units[index].colOffset > units[best].colOffset) {
					temp = 2;
				} else if(units[index].x < units[best].x) {
					temp = 1;
				} else if(units[index].x > units[best].x) {
					temp = 0;
				}
			} else if(units[best].zone == units[index].zone) {
				units[index].targetIndex = (byte) best;
				clearStateFlag(128);
				addStateFlag(256);
			}
		} else {
			clearStateFlag(128);
		}
		return temp;
	}

	private static final int rotateFacing(int dir) {
		// Adds a random 0 to 3, so a quarter of the time the facing does not change.
		return dir + (lastRandom & 3) & 3;
	}

	/**
	 * Codes 4 to 7 are straight steps (column -1, column +1, row -1, row +1) and 0 to 3 diagonals;
	 * equal tiles give 6.
	 */
	private static final int directionBetween(int col1, int row1, int col2, int row2) {
		if(col1 == col2) {
			if(row1 < row2) {
				return 7;
			}
			return 6;
		}
		if(col1 < col2) {
			if(row1 == row2) {
				return 5;
			}
			if(row1 < row2) {
				return 1;
			}
			return 2;
		}
		if(row1 == row2) {
			return 4;
		}
		if(row1 < row2) {
			return 3;
		}
		return 0;
	}

	private static final int oppositeDirection(int dir) {
		// Pairs 0 with 1, 2 with 3, 4 with 5 and 6 with 7, each pair being opposite steps.
		if((dir & 1) == 0) {
			return dir + 1;
		}
		return dir - 1;
	}

	/**
	 * 2 when a is larger, 0 when b is larger and 1 when equal; pathExists uses it to tell which
	 * axis dominates.
	 */
	private static final int compareSteps(int a, int b) {
		if(a > b) {
			return 2;
		}
		if(a < b) {
			return 0;
		}
		return 1;
	}

	private static final boolean hasLineOfSight(Unit from, Unit to) {
		return pathExists(from.tileCol, from.tileRow, to.tileCol, to.tileRow);
	}

	// walks from both ends towards each other and fails on the first blocked tile
	private static final boolean pathExists(int col1, int row1, int col2, int row2) {
		int dir1;
		int dir2 = oppositeDirection(dir1 = directionBetween(col1, row1, col2, row2));
		// From (0,0) to (5,0): dc is 4 and dr -1, so steps is 4; four rounds test columns 1 to 4
		// from the start and 4 down to 1 from the end.
		int dc = absValue(col1 - col2) - 1;
		int dr = absValue(row1 - row2) - 1;
		int steps = dc < dr ? dr : dc;
		int axis = compareSteps(dc, dr);
		int sideCol = 0;
		int sideRow = 0;
		int stepIndex = 0;
		int blocked;
		do {
			blocked = 0;
			int acc = 0;
			int diagonal = 0;
			for(int side = 0; side < 2; side++) {
				int c;
				int r;
				int d;
				if(side == 0) {
					c = col1;
					r = row1;
					d = dir1;
					if(dc != 0) {
						acc++;
						if(acc * dr / dc >= 1) {
							acc -= dc;
							diagonal = 1;
						} else {
							diagonal = 0;
						}
					}
				} else {
					c = col2;
					r = row2;
					d = dir2;
				}
				// A diagonal moves both coordinates on the first step and then along the dominant
				// axis with an occasional extra step; sideCol and sideRow name the neighbour that
				// must also be clear so a diagonal cannot cut a corner.
				if(d == 0) {
					if(stepIndex != 0 && axis != 1) {
						if(axis < 1) {
							r--;
							if(diagonal != 0) {
								c--;
							}
						} else {
							c--;
							if(diagonal != 0) {
								r--;
							}
						}
					} else {
						c--;
						r--;
					}
					if(axis < 1) {
						sideCol = 1;
						sideRow = 0;
					} else {
						sideCol = 0;
						sideRow = 1;
					}
				} else if(d == 1) {
					if(stepIndex != 0 && axis != 1) {
						if(axis < 1) {
							r++;
							if(diagonal != 0) {
								c++;
							}
						} else {
							c++;
							if(diagonal != 0) {
								r++;
							}
						}
					} else {
						c++;
						r++;
					}
					if(axis < 1) {
						sideCol = -1;
						sideRow = 0;
					} else {
						sideCol = 0;
						sideRow = -1;
					}
				} else if(d == 2) {
					if(stepIndex != 0 && axis != 1) {
						if(axis < 1) {
							r--;
							if(diagonal != 0) {
								c++;
							}
						} else {
							c++;
							if(diagonal != 0) {
								r--;
							}
						}
					} else {
						c++;
						r--;
					}
					if(axis < 1) {
						sideCol = -1;
						sideRow = 0;
					} else {
						sideCol = 0;
						sideRow = 1;
					}
				} else if(d == 3) {
					if(stepIndex != 0 && axis != 1) {
						if(axis < 1) {
							r++;
							if(diagonal != 0) {
								c--;
							}
						} else {
							c--;
							if(diagonal != 0) {
								r++;
							}
						}
					} else {
						c--;
						r++;
					}
					if(axis < 1) {
						sideCol = 1;
						sideRow = 0;
					} else {
						sideCol = 0;
						sideRow = 1;
					}
				} else if(d == 4) {
					c--;
				} else if(d == 5) {
					c++;
				} else if(d == 6) {
					r--;
				} else if(d == 7) {
					r++;
				}
				blocked |= isClear(c, r) && (axis == 1 || d >= 4 || isClear(c + sideCol, r + sideRow)) ? 0 : 1;
				if(side == 0) {
					col1 = c;
					row1 = r;
				} else {
					col2 = c;
					row2 = r;
				}
			}
			stepIndex++;
		} while(--steps > 0 && blocked == 0);
		if(blocked != 0) {
			return false;
		}
		return true;
	}

	/**
	 * Units on the same tile always see each other.
	 */
	private static final boolean canSee(Unit from, Unit to) {
		if(from.tileCol == to.tileCol && from.tileRow == to.tileRow) {
			return true;
		}
		return hasLineOfSight(from, to);
	}

	/**
	 * Counts down the wander time in dyingTimer; a quarter of the frames, once turnTimer runs out,
	 * it picks a new direction different from the current one and pauses.
	 */
	private static final byte wander(byte dir) {
		dyingTimer--;
		if(dyingTimer <= 0) {
			clearStateFlag(64);
		} else {
			int r = lastRandom;
			if((r & 3) == 0 && --turnTimer < 0) {
				int nd = r >> 4 & 3;
				if(nd == dir) nd = nd + 1 & 3;
				dir = (byte) nd;
				turnTimer = 5;
				setIdleState();
			}
		}
		return dir;
	}

	/**
	 * Walks one leg at a time: bit 1 means moving along columns and 2 along rows. From 13 (1|4|8),
	 * reaching the column gives 10 (row leg), reaching the row gives 1, and with no pending bits
	 * left the trip ends.
	 */
	private static final byte walkToWaypoint(int index, byte temp) {
		byte b;
		if((unitState[index][3] & 12) == 0) {
			unitState[index][0] = 0;
			clearStateFlag(8);
		} else if((unitState[index][3] & 1) != 0) {
			b = waypoints[unitState[index][2] - 1][0];
			int x = units[index].tileCol - b;
			if(x == 0) {
				unitState[index][3] ^= 3;
				unitState[index][3] &= ~4;
				setIdleState();
			} else if(x < 0) {
				temp = 3;
				setWalkState();
			} else {
				temp = 2;
				setWalkState();
			}
		} else if((unitState[index][3] & 2) != 0) {
			b = waypoints[unitState[index][2] - 1][1];
			int y = units[index].tileRow - b;
			if(y == 0) {
				unitState[index][3] ^= 3;
				unitState[index][3] &= ~8;
				setIdleState();
			} else if(y < 0) {
				temp = 0;
				setWalkState();
			} else {
				temp = 1;
				setWalkState();
			}
		}
		return temp;
	}

	/**
	 * Standing on a waypoint, it tries the four links starting at a random direction and takes the
	 * first that exists. Otherwise it heads for the nearest waypoint, first along columns when the
	 * column gap is smaller and else along rows.
	 */
	private static final byte chooseWaypoint(int index, int r4, boolean c) {
		byte temp;
		short cb, cc;
		cb = units[index].tileCol;
		cc = units[index].tileRow;
		if(c) {
			temp = (byte) (r4 & 3);
			for(int k = 0; k < 4; k++) {
				int off = (temp << 1) + 2;
				unitState[index][2] = waypoints[unitState[index][1] - 1][off];
				if(unitState[index][2] > 0) {
					unitState[index][3] = waypoints[unitState[index][1] - 1][off + 1];
					unitState[index][3] |= 12;
					break;
				}
				temp = (byte) ((temp + 1) & 3);
			}
			addStateFlag(8);
			return temp;
		}
		byte tb, tc;
		unitState[index][2] = unitState[index][1];
		tb = waypoints[unitState[index][2] - 1][0];
		tc = waypoints[unitState[index][2] - 1][1];
		int dir;
		if(absValue(cb - tb) < absValue(cc - tc)) {
			if(cb < tb) {
				dir = 3;
			} else {
				dir = 2;
			}
			unitState[index][3] = 1;
		} else {
			if(cc < tc) {
				dir = 0;
			} else {
				dir = 1;
			}
			unitState[index][3] = 2;
		}
		unitState[index][3] |= 12;
		addStateFlag(8);
		return (byte) dir;
	}

	/**
	 * Returns true when the unit already has a waypoint or stands on one. Otherwise it picks the
	 * nearest waypoint if a clear path leads there, else the one that was nearest before it, else
	 * starts random walking.
	 */
	private static final boolean findWaypoint(int index) {
		if(unitState[index][0] != 0 && unitState[index][1] >= 1) {
			return true;
		}
		unitState[index][0] = 1;
		int a5 = 100;
		int k = 0;
		int k1 = 0;
		int i = 0;
		while(i < waypoints.length) {
			int r7 = absValue(units[index].tileCol - waypoints[i][0]);
			int r8 = absValue(units[index].tileRow - waypoints[i][1]);
			int sum;
			if((sum = r7 + r8) < a5) {
				a5 = sum;
				k1 = k;
				k = i + 1;
			}
			if(r7 >= 1 || r8 >= 1) {
				i++;
				continue;
			}
			unitState[index][1] = (byte) (i + 1);
			if(r7 == 0 && r8 == 0) {
				return true;
			}
			break;
		}
		if(pathExists(units[index].tileCol, units[index].tileRow, waypoints[k - 1][0], waypoints[k - 1][1])) {
			unitState[index][1] = (byte) k;
		} else if(k1 != 0) {
			if(pathExists(units[index].tileCol, units[index].tileRow, waypoints[k1 - 1][0], waypoints[k1 - 1][1])) {
				unitState[index][1] = (byte) k1;
			} else {
				addStateFlag(512);
			}
		} else {
			addStateFlag(512);
		}
		return false;
	}

	private static final int absValue(int i) {
		if(i < 0) return -i;
		return i;
	}

	private static final void spawnBullet(byte facing, byte flag, int mask, short sx, short sy, int who) {
		// Grows the slot table by 20 when every slot is counted as used.
		if(bulletCount == bulletTable.length) {
			byte[][] tmp = new byte[bulletCount + 20][7];
			System.arraycopy(bulletTable, 0, tmp, 0, bulletCount);
			bulletTable = tmp;
		}
		short bb, bc;
		bb = units[who].tileCol;
		bc = units[who].tileRow;
		for(int i = 0; i < bulletTable.length; i++) {
			// Slots marked for recycling are freed during the scan and the first free slot is
			// taken.
			if((bulletTable[i][1] & 1) != 0) {
				bulletCount--;
				bulletTable[i][1] = 0;
			}
			if(bulletTable[i][1] == 0) {
				bulletTable[i][0] = 1;
				bulletTable[i][1] |= 8;
				bulletTable[i][2] = flag;
				bulletTable[i][3] = facing;
				bulletTable[i][4] = (byte) who;
				bulletTable[i][5] = (byte) bb;
				bulletTable[i][6] = (byte) bc;
				bulletCount++;
				int bg = bb;
				int bf = bc;
				short screenX = sx;
				short screenY = sy;
				boolean bbb = false;
				int n;
				// trace the shot tile by tile until range ends or a wall is hit
				if(facing == 0) {
					// Facings 0 and 3 keep the blocked tile as the end tile, while 1 and 2 step
					// back to the last clear one.
					for(n = 0; n < weaponTable[flag][3]; n++) {
						bf++;
						if(!isClearAt(bg, bf)) {
							bbb = true;
							break;
						}
					}
				} else if(facing == 1) {
					for(n = 0; n < weaponTable[flag][3]; n++) {
						bf--;
						if(!isClearAt(bg, bf)) {
							bf++;
							bbb = true;
							break;
						}
					}
				} else if(facing == 2) {
					for(n = 0; n < weaponTable[flag][3]; n++) {
						bg--;
						if(!isClearAt(bg, bf)) {
							bg++;
							bbb = true;
							break;
						}
					}
				} else if(facing == 3) {
					for(n = 0; n < weaponTable[flag][3]; n++) {
						bg++;
						if(!isClearAt(bg, bf)) {
							bbb = true;
							break;
						}
					}
				}
				short x, y;
				// Without a wall the impact is the start pixel moved 12 by 6 px per tile; facing 3
				// with range 5 gives sx+60 and sy+30.
				if(facing <= 1) {
					if(bbb) {
						int off = -units[who].colOffset % 12;
						int ox = 18;
						int oy = 3;
						if(off != 0) {
							ox += 6;
							oy += 3;
						}
						x = (short) (toScreenX(bg, bf) + ox);
						y = (short) (toScreenY(bg, bf) + oy);
					} else {
						int bnb = bf - bc;
						x = (short) (sx - 12 * bnb);
						y = (short) (sy + 6 * bnb);
					}
				} else if(bbb) {
					int off = -units[who].rowOffset % 12;
					int ox = 6;
					int oy = 3;
					if(off != 0) {
						ox -= 6;
						oy += 3;
					}
					x = (short) (toScreenX(bg, bf) + ox);
					y = (short) (toScreenY(bg, bf) + oy);
				} else {
					int bnb = bg - bb;
					x = (short) (sx + 12 * bnb);
					y = (short) (sy + 6 * bnb);
				}
				if(flag == 4) {
					// shotgun: five pellets scattered by bits of one random value
					long nextLong = random.nextLong();
					for(int k = 0; k < 5; k++) {
						// Each pellet takes two 3-bit fields of one random value, turning each
						// into a signed spread of up to 7 px, and the value shifts by 3 bits per
						// pellet so the fields differ.
						long a5 = nextLong & 7L;
						long scatter = (a5 & 1L) == 0L ? a5 : -a5;
						long b5 = nextLong >> 8 & 7L;
						long nextScatterL = (b5 & 1L) != 0L ? b5 : -b5;
						long l1, l2;
						if(facing == 0) {
							if((l1 = scatter + x) < 0L && nextScatterL > 0L) nextScatterL = -nextScatterL;
							l2 = nextScatterL + y;
						} else if(facing == 1) {
							if((l1 = scatter + x) > 0L && nextScatterL < 0L) nextScatterL = -nextScatterL;
							l2 = nextScatterL + y;
						} else if(facing == 2) {
							if((l1 = scatter + x) < 0L && nextScatterL < 0L) nextScatterL = -nextScatterL;
							l2 = nextScatterL + y;
						} else {
							if((l1 = scatter + x) > 0L && nextScatterL > 0L) nextScatterL = -nextScatterL;
							l2 = nextScatterL + y;
						}
						addEffectEntry((short) (int) l1, (short) (int) l2, bulletTable[i][2], bulletTable[i][4], screenX, screenY, facing, bbb, bg, bf);
						nextLong >>>= 3;
					}
				} else {
					addEffectEntry(x, y, bulletTable[i][2], bulletTable[i][4], screenX, screenY, facing, bbb, bg, bf);
				}
				bulletTable[0][1] |= 1;
				return;
			}
		}
	}

	public static final short toScreenX(int col, int row) {
		// Isometric projection: column 2, row 1 gives x 12 plus mapPadX, and with toScreenY y 18
		// plus mapPadY.
		return (short) ((col - row) * 12 + mapPadX);
	}

	public static final short toScreenY(int col, int row) {
		return (short) ((col + row) * 6 + mapPadY);
	}

	/**
	 * Grows by 20 when every slot is counted as used, recycles finished entries during the scan,
	 * and stores the new one as state 4 so resolveShots tests it next frame.
	 */
	private static final void addEffectEntry(short x, short y, byte b, byte a, short sx, short sy, byte facing, boolean bbb, int bg, int bf) {
		if(effectTableCount == effectTable.length) {
			short[][] tmp = new short[effectTableCount + 20][13];
			System.arraycopy(effectTable, 0, tmp, 0, effectTableCount);
			effectTable = tmp;
		}
		for(int i = 0; i < effectTable.length; i++) {
			if((effectTable[i][0] & 2) != 0) {
				effectTableCount--;
				effectTable[i][0] = 0;
			}
			if(effectTable[i][0] == 0) {
				effectTable[i][0] |= 4;
				effectTable[i][1] = x;
				effectTable[i][2] = y;
				effectTable[i][3] = (short) 0;
				effectTable[i][4] = (short) 0;
				effectTable[i][5] = (short) b;
				effectTable[i][6] = (short) a;
				effectTable[i][7] = sx;
				effectTable[i][8] = sy;
				effectTable[i][9] = (short) facing;
				effectTable[i][10] = (short) (bbb ? 1 : 0);
				effectTable[i][11] = (short) bg;
				effectTable[i][12] = (short) bf;
				effectTableCount++;
				return;
			}
		}
	}

	/**
	 * Returns a frame index into the loaded animations. Each direction has a 13-frame block:
	 * weapon stance 0, 3, 6 or 9 plus 0 idle, 1 walk or 2 shooting while walking. Brigands start
	 * at 52 and neutrals at 104 with one frame per direction.
	 */
	private static final int animFor(int facing, int mask) {
		int base, prone, dir, stance, anim;
		prone = stance = anim = 0;
		if((mask & 0x2000) != 0) {
			base = 104;
		} else if((mask & 0x1000) != 0) {
			base = 52;
			prone = 16;
		} else {
			base = 0;
		}
		// Facings 0, 1, 2 and 3 map to blocks 0, 3, 1 and 2.
		if(facing == 0) {
			dir = 0;
		} else if(facing == 1) {
			dir = 3;
		} else if(facing == 2) {
			dir = 1;
		} else {
			dir = 2;
		}
		if((mask & 0x100) != 0) {
			// The dying pose takes the last frame of the direction's block: base + (dir+1)*13 - 1.
			dir += 1;
			anim -= 1;
		} else {
			if((mask & 0x10) != 0) {
				stance = 0;
			} else if((mask & 0x20) != 0) {
				stance = 3;
			} else if((mask & 0x40) != 0) {
				stance = 6;
			} else if((mask & 0x80) != 0) {
				stance = 9;
			}
			if((mask & 1) != 0) {
				anim = 2;
			} else {
				if((mask & 2) != 0) {
					// Standing shots use a separate table from 109, four frames per direction and
					// 16 further for brigands: a brigand facing 0 with weapon 2 gets 127.
					return dir * 4 + stance / 3 + (109 + prone);
				}
				if((mask & 4) != 0) {
					anim = 1;
				} else if((mask & 8) != 0) {
					anim = 0;
				}
			}
		}
		if((mask & 0x2000) != 0) {
			return base + dir;
		}
		return base + dir * 13 + stance + anim;
	}

	/**
	 * Checks the tile half a step ahead; besides the bounds test, tryOccupy updates the unit's
	 * zone as a side effect.
	 */
	private static final boolean canMoveTo(int facing, int i2, int j2, int index) {
		int x, y;
		x = stepTileCol(facing, i2, j2);
		if((y = stepTileRow(facing, i2, j2)) >= 0 && y < mapRows && x >= 0 && x < mapCols) {
			return tryOccupy(x, y, index);
		}
		return false;
	}

	private static final boolean tryOccupy(int x, int y, int index) {
		byte u;
		// Kinds 0, 3 and 5 can be walked on.
		if((u = mapLayers[2][x][y]) != 0 && u != 5 && u != 3) {
			return false;
		}
		enterZone(mapLayers[3][x][y], index, x, y);
		return true;
	}

	private static final boolean isClearAt(int i, int j) {
		if(j >= 0 && j < mapRows && i >= 0 && i < mapCols) {
			return isClear(i, j);
		}
		return false;
	}

	private static final boolean isClear(int x, int y) {
		byte u;
		// Kind 7 also lets shots through, although tryOccupy does not let units stand on it.
		if((u = mapLayers[2][x][y]) != 0 && u != 7 && u != 3 && u != 5) {
			return false;
		}
		return true;
	}

	/**
	 * For the player, entering a roof zone hides that roof and leaving it restores the previous
	 * one. A unit counts as in a zone only when it is at or past the zone's top-left tile.
	 */
	private static final void enterZone(int mask, int who, int col, int row) {
		int tile = mask & 0x3f;
		if(selectedUnit == who) {
			if(tile == 0) {
				if(hiddenRoof >= 0) {
					showRoof(hiddenRoof, true);
					hiddenRoof = -1;
				}
			} else {
				if(hiddenRoof > 0) {
					showRoof(hiddenRoof, true);
					hiddenRoof = -1;
				}
				if(hiddenRoof != tile) {
					hiddenRoof = tile;
					showRoof(tile, false);
				}
			}
		}
		if(tile > 0 && col > roofZones[tile - 1][0] - 1 && row > roofZones[tile - 1][1] - 1) {
			units[who].zone = (byte) (tile - 1);
			return;
		}
		units[who].zone = -1;
	}

	/**
	 * Ids are 1-based; sets or clears bit 0x40 over the zone's block so drawMap skips or shows
	 * those objects.
	 */
	private static final void showRoof(int id, boolean on) {
		id--;
		int col = roofZones[id][0] - 1;
		int row = roofZones[id][1] - 1;
		byte rows = roofZones[id][3];
		byte cols = roofZones[id][2];
		int k3 = row;
		for(int c = 0; c < rows; c++) {
			for(int r = 0; r < cols; r++) {
				if(on) {
					mapLayers[3][col][row] &= ~0x40;
				} else {
					mapLayers[3][col][row] |= 0x40;
				}
				row++;
			}
			row = k3;
			col++;
		}
	}

	private static final void walk(int i, int j) {
		switch(j) {
			case 0:
				panDownLeft(i);
				return;
			case 1:
				panUpRight(i);
				return;
			case 2:
				panUpLeft(i);
				return;
			default:
				panDownRight(i);
				return;
		}
	}

	/**
	 * Moves the unit 6 px across and 3 px along the screen with clamping; the player's own moves
	 * also scroll the view.
	 */
	private static final void panUpLeft(int i) {
		if(selectedUnit == i) scrollUp(false);
		unitX = unitX - 6 < mapMinX ? mapMinX : unitX - 6;
		unitY = unitY - 3 < mapMinY ? mapMinY : unitY - 3;
	}

	private static final void panDownRight(int i) {
		if(selectedUnit == i) scrollDown(false);
		unitX = unitX + 6 > mapWidthPx - mapMinX ? mapWidthPx - mapMinX : unitX + 6;
		unitY = unitY + 3 > mapHeightPx ? mapHeightPx : unitY + 3;
	}

	private static final void panUpRight(int i) {
		if(selectedUnit == i) scrollRight(false);
		unitX = unitX + 6 > mapWidthPx - mapMinX ? mapWidthPx - mapMinX : unitX + 6;
		unitY = unitY - 3 < mapMinY ? mapMinY : unitY - 3;
	}

	private static final void panDownLeft(int i) {
		if(selectedUnit == i) scrollLeft(false);
		unitX = unitX - 6 < mapMinX ? mapMinX : unitX - 6;
		unitY = unitY + 3 > mapHeightPx ? mapHeightPx : unitY + 3;
	}

	/**
	 * Turning takes the whole frame in the standing state, so walking starts on the next frame.
	 */
	private static final boolean setFacing(byte nextFacing) {
		if(facing != nextFacing) {
			facing = nextFacing;
			setIdleState();
			return false;
		}
		setWalkState();
		return true;
	}

	/**
	 * The low four bits are exclusive: 1 shooting while walking, 2 shooting while standing, 4
	 * walking and 8 standing.
	 */
	private static final void setIdleState() {
		clearFlag(15);
		setFlag(8);
	}

	private static final void setWalkState() {
		clearFlag(15);
		setFlag(4);
	}

	/**
	 * Act on the working copy of the unit being stepped, not on a Unit object.
	 */
	public static final void setFlag(int mask) {
		state |= mask;
	}

	public static final void clearFlag(int mask) {
		state &= ~mask;
	}

	public static final void addStateFlag(int mask) {
		stateMask |= mask;
	}

	public static final void clearStateFlag(int mask) {
		stateMask &= ~mask;
	}

	private static final void playerFire() {
		// Only the player checks ammo before firing.
		if(units[0].ammo[units[0].weapon] > 0) {
			useAmmo(0);
			setMusicPlaying(true);
		}
	}

	private static final void useAmmo(int i) {
		// The player always fires; an AI unit fires once its burst counter drops below zero, so
		// after a shot (counter 3) it fires on the fifth following call.
		if((bulletsLeft--) < 0 || i == 0) {
			bulletsLeft = 3;
			if((state & 4) != 0) {
				clearFlag(15);
				setFlag(1);
			} else {
				clearFlag(15);
				setFlag(2);
			}
			shotCooldown = 20;
			shotActive = false;
			ammo[weapon]--;
		}
	}

	private static final void switchWeapon() {
		int i;
		// Cycles to the next weapon whose bit is set in ownedWeapons; with no bits set the four
		// increments bring weapon back to where it was.
		for(i = 0; i < 4; i++) {
			weapon++;
			weapon &= 3;
			if((ownedWeapons >> weapon & 1) != 0) {
				clearFlag(240);
				setFlag(16 << (weapon &= 3));
				return;
			}
		}
	}

	private static final void scrollUp(boolean b) {
		int dx = mapOriginX;
		// The view only follows when the player is in the upper or left half of the screen; the
		// origin is clamped at 0.
		if(screenX <= 88 || screenY <= 110 || b) {
			mapOriginX = mapOriginX + 6 > 0 ? 0 : mapOriginX + 6;
			mapOriginY = mapOriginY + 3 > 0 ? 0 : mapOriginY + 3;
		}
		if(dx != mapOriginX) {
			viewOffset[2] = viewOffset[0];
			// The buffer offsets shift the opposite way and wrap: x at 2 becomes -4 and then 172.
			viewOffset[0] = (viewOffset[0] -= 6) < 0 ? 176 + viewOffset[0] : viewOffset[0];
			viewOffset[3] = viewOffset[1];
			viewOffset[1] = (viewOffset[1] -= 3) < 0 ? 220 + viewOffset[1] : viewOffset[1];
			viewDirty = true;
		}
		drawMode = 3;
	}

	private static final void scrollDown(boolean b) {
		if(mapWidthPx < 176) {
			return;
		}
		int dx = mapOriginX;
		if(screenX >= 88 || screenY >= 110 || b) {
			mapOriginX = mapOriginX - 6 < 176 - mapWidthPx ? 176 - mapWidthPx : mapOriginX - 6;
			mapOriginY = mapOriginY - 3 < 220 - mapHeightPx ? 220 - mapHeightPx : mapOriginY - 3;
		}
		if(dx != mapOriginX) {
			viewOffset[2] = viewOffset[0];
			viewOffset[0] = (viewOffset[0] + 6) % 176;
			viewOffset[3] = viewOffset[1];
			viewOffset[1] = (viewOffset[1] + 3) % 220;
			viewDirty = true;
		}
		drawMode = 2;
	}

	private static final void scrollRight(boolean b) {
		int dy = mapOriginY;
		if(screenX <= 88 || screenY <= 110 || b) {
			mapOriginX = mapOriginX - 6 < 176 - mapWidthPx ? 176 - mapWidthPx : mapOriginX - 6;
			mapOriginY = mapOriginY + 3 > 0 ? 0 : mapOriginY + 3;
		}
		if(dy != mapOriginY) {
			viewOffset[2] = viewOffset[0];
			viewOffset[0] = (viewOffset[0] + 6) % 176;
			viewOffset[3] = viewOffset[1];
			viewOffset[1] = (viewOffset[1] -= 3) < 0 ? 220 + viewOffset[1] : viewOffset[1];
			viewDirty = true;
		}
		drawMode = 0;
	}

	private static final void scrollLeft(boolean b) {
		if(mapHeightPx < 220) {
			return;
		}
		int dy = mapOriginY;
		if(screenX >= 88 || screenY >= 110 || b) {
			mapOriginX = mapOriginX + 6 > 0 ? 0 : mapOriginX + 6;
			mapOriginY = mapOriginY - 3 < 220 - mapHeightPx ? 220 - mapHeightPx : mapOriginY - 3;
		}
		if(dy != mapOriginY) {
			viewOffset[2] = viewOffset[0];
			viewOffset[0] = (viewOffset[0] -= 6) < 0 ? 176 + viewOffset[0] : viewOffset[0];
			viewOffset[3] = viewOffset[1];
			viewOffset[1] = (viewOffset[1] + 3) % 220;
			viewDirty = true;
		}
		drawMode = 1;
	}

	/**
	 * Returns the origin that centers size on screen, clamped to [screenLength-length, 0]; map
	 * length 1920, screen 176 and position 1000 give 88-1000 = -912.
	 */
	public static final int clampScroll(int length, int screenLength, int scroll, int size) {
		int variable = 0;
		if(length > screenLength) {
			if((variable = screenLength / 2 - size) > 0) {
				scroll = 0;
			} else if(variable < screenLength - length) {
				scroll = screenLength - length;
			} else {
				scroll = variable;
			}
		}
		return scroll;
	}

	public static final void setImageId(int value, int index) {
		imageIds[index] = value;
	}

	private static final int findImageIndex(int nameHash) {
		for(int i = 0; i < imageIds.length; i++) if(imageIds[i] == nameHash) return i;
		// A hash with no loaded image throws.
		throw new IndexOutOfBoundsException();
	}

	/**
	 * Reads the .sfb animation file: after a 9-byte header, an origin, an image register table of
	 * name hashes, block rectangles, frame layers and animation paths, all little-endian. Path
	 * points are stored relative to the origin and the result goes to Unit.setAnimationData.
	 */
	public static final Unit loadAnimations(String mapPath) {
		int cols;
		int j, k, l, y;
		try {
			DataInputStream dis = new DataInputStream(Object.class.getResourceAsStream("/" + mapPath + ".sfb"));
			dis.skip(9);
			short dx = readShort(dis);
			short dy = readShort(dis);
			readShort(dis);
			readShort(dis);
			int[][] regs = new int[cols = readShort(dis)][2];
			for(k = 0; k < cols; k++) {
				regs[k][0] = dis.readByte();
				regs[k][1] = readInt(dis);
			}
			short[][] blocks2 = new short[cols = readShort(dis)][4];
			for(k = 0; k < cols; k++) for(j = 0; j < 4; j++) blocks2[k][j] = readShort(dis);
			short[][][] layers = new short[cols = readShort(dis)][][];
			short[][] layers2 = new short[cols][3];
			for(k = 0; k < cols; k++) {
				short j2 = readShort(dis);
				short k2 = readShort(dis);
				short l2 = readShort(dis);
				y = j2;
				short[][] items = new short[y][6];
				for(j = 0; j < y; j++) {
					items[j][0] = dis.readByte();
					byte b = dis.readByte();
					for(l = 0; l < regs.length; l++) if(regs[l][0] == b) items[j][1] = (short) findImageIndex(regs[l][1]);
					items[j][2] = readShort(dis);
					items[j][3] = (short) (readShort(dis) & 3);
					items[j][4] = readShort(dis);
					items[j][5] = readShort(dis);
				}
				layers[k] = items;
				layers2[k][0] = j2;
				layers2[k][1] = k2;
				layers2[k][2] = l2;
			}
			short[][][] paths = new short[cols = readShort(dis)][][];
			short[][] paths2 = new short[cols][2];
			for(k = 0; k < cols; k++) {
				short j2 = readShort(dis);
				short k2 = (short) (readShort(dis) & 3);
				y = j2;
				short[][] points = new short[y][5];
				for(j = 0; j < y; j++) {
					points[j][0] = (short) (readShort(dis) - dx);
					points[j][1] = (short) (readShort(dis) - dy);
					points[j][2] = readShort(dis);
					points[j][3] = (short) (readShort(dis) & 3);
					points[j][4] = readShort(dis);
				}
				paths[k] = points;
				paths2[k][0] = j2;
				paths2[k][1] = k2;
			}
			dis.close();
			Unit.setAnimationData(paths, paths2, layers, layers2, blocks2);
			System.gc();
			return null;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static final int hashString(String a) {
		int j = 0;
		for(int i = 0; i < a.length(); i++) {
			// j*33 plus the character code; "ui" gives 117*33 + 105 = 3966.
			j = (j << 5) + j + (a.charAt(i) & 65535);
		}
		return j;
	}

	public final void run() {
		Thread.yield();
		initScreen();
		// Each frame takes at least 80 ms; the loop yields until the time has passed, then repeats
		// until running is cleared.
		while(running) {
			long a = System.currentTimeMillis();
			if(inputLockTimer > 0) --inputLockTimer;
			flushFrame();
			if(loadFailed) {
				painting = true;
				running = false;
			}
			while(System.currentTimeMillis() - a < 80) Thread.yield();
		}
		GTSMIDlet.instance.destroyApp(true);
	}

	public final void initScreen() {
		// Clearing painting is what allows paint to draw at all.
		setFullScreenMode(true);
		painting = false;
	}

	/**
	 * Shows the canvas and starts the game thread at once, so GTSMIDlet.instance must already be
	 * set.
	 */
	public GameCanvas() {
		Display.getDisplay(GTSMIDlet.instance).setCurrent(this);
		new Thread(this).start();
	}

	public final void resume() {
		if(displayPending) {
			displayPending = false;
			Display.getDisplay(GTSMIDlet.instance).setCurrent(this);
		}
		repaint();
	}

	public final void pause() {
		Display.getDisplay(GTSMIDlet.instance).setCurrent(null);
	}

	public final void requestDisplay() {
		displayPending = true;
	}

	/**
	 * Dropping the keys avoids stuck input; leaving during play opens the game menu.
	 */
	public final void hideNotify() {
		prevKeys = keysDown = pressedKeys = 0;
		if(screenState == 1) {
			screenState = 6;
			openedFromShop = false;
		}
	}

	public final void showNotify() {}

	/**
	 * Loads the MIDI file at volume 60, set to play once, but does not start it; any failure is
	 * ignored.
	 */
	private static void playMusicFile(int p) {
		try {
			musicPlayer = Manager.createPlayer(Object.class.getResourceAsStream(musicFiles[p]), "audio/midi");
			musicPlayer.realize();
			musicPlayer.prefetch();
			((VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl")).setLevel(60);
			musicPlayer.setLoopCount(1);
		} catch(Exception _ex) {}
	}

	private static void stopMusic() {
		if(musicPlayer != null) {
			try {
				musicPlayer.close();
				musicPlayer = null;
			} catch(Exception ex) {
			}
		}
	}

	private static void setMusicPlaying(boolean a) {
		if(musicPlayer != null) {
			try {
				if(a && musicEnabled) {
					musicPlayer.start();
					return;
				}
				musicPlayer.stop();
			} catch(MediaException me) {
			}
		}
	}

	public final void flushFrame() {
		// serviceRepaints blocks until paint has finished, so the frame time in run includes
		// drawing.
		repaint();
		serviceRepaints();
	}

	/**
	 * Game actions are checked first, then raw key codes; every key maps to a single bit.
	 */
	private final int mapKeyCode(int keyCode) {
		int key = 0;
		if(getGameAction(keyCode) == UP) return 4;
		if(getGameAction(keyCode) == DOWN) return 256;
		if(getGameAction(keyCode) == LEFT) return 16;
		if(getGameAction(keyCode) == RIGHT) return 64;
		if(getGameAction(keyCode) == FIRE) return 32;
		switch(keyCode) {
			case -7:
			case 7:
				key = 8192;
				break;
			case -6:
			case 6:
				key = 4096;
				break;
			case -5:
			case 5:
			case 53:
				key = 32;
				break;
			case -4:
			case 4:
			case 54:
				key = 64;
				break;
			case -3:
			case 3:
			case 52:
				key = 16;
				break;
			case -2:
			case 2:
			case 56:
				key = 256;
				break;
			case -1:
			case 1:
			case 50:
				key = 4;
				break;
			case 35:
				key = 2048;
				break;
			case 42:
				key = 1024;
				break;
			case 48:
				key = 1;
				break;
			case 49:
				key = 2;
				break;
			case 51:
				key = 8;
				break;
			case 55:
				key = 128;
				break;
			case 57:
				key = 512;
				break;
		}
		return key;
	}

	public final void keyPressed(int a) {
		if(inputLockTimer > 0) return;
		keysDown = mapKeyCode(a);
	}

	public final void keyRepeated(int a) {
		if(inputLockTimer > 0) return;
		keysDown = mapKeyCode(a);
	}

	/**
	 * A key already seen as held is cleared at once; one released too early is kept for one frame
	 * through keysReleased.
	 */
	public final void keyReleased(int a) {
		int b = mapKeyCode(a);
		if((prevKeys & b) != 0)
			keysDown &= ~b;
		else
			keysReleased |= b;
	}

	/**
	 * Keys are ignored for a frames and all key state is cleared, so the key that changed screens
	 * does not act again.
	 */
	public static final void setInputDelay(long a) {
		inputLockTimer = a;
		prevKeys = pressedKeys = keysDown = 0;
	}

	/**
	 * Draws through gfx, so it only works while paint is running.
	 */
	public static final void drawRegionAt(Image image, int srcX, int srcY, int width, int height, int x, int y, int transform) {
		gfx.drawRegion(image, srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static final void drawSpriteToGraphics(Graphics g, Image image, int srcX, int srcY, int width, int height, int x, int y, int transform) {
		// Copies a region by clipping and offsetting the whole image; the clip stays set, so
		// callers reset it afterwards.
		g.setClip(x, y, width, height);
		g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
	}

	public static final Image loadImage(String name) {
		try {
			// A missing image gives null instead of an exception.
			return Image.createImage("/" + name + ".png");
		} catch(Exception _ex) {
		}
		return null;
	}

	private static final short[][] loadSpriteTable(int index) {
		int j, k, l;
		short[][] s = null;
		try {
			// The .sid format is a count byte, then per entry one unused byte and four
			// little-endian shorts x, y, width and height; a read failure returns whatever was
			// filled.
			DataInputStream d = new DataInputStream(Object.class.getResourceAsStream("/" + index + ".sid"));
			s = new short[k = d.readByte()][4];
			for(j = 0; j < k; j++) {
				d.readByte();
				for(l = 0; l < 4; l++) s[j][l] = readShort(d);
			}
			d.close();
		} catch(Exception _ex) {
			return s;
		}
		return s;
	}

	private static final void loadMapFile(String path) {
		int i, j, k, l, x, y;
		try {
			System.gc();
			InputStream s = Object.class.getResourceAsStream("/" + path);
			if(s == null) return;
			DataInputStream d = new DataInputStream(s);
			// Sizes are little-endian 16-bit values; the four layers follow column by column, then
			// five tables, each with its own two sizes.
			int w = (d.read() & 0xFF) + ((d.read() & 0xFF) << 8);
			int h = (d.read() & 0xFF) + ((d.read() & 0xFF) << 8);
			mapLayers = new byte[4][w][h];
			for(i = 0; i < mapLayers.length; i++)
				for(j = 0; j < w; j++)
					for(k = 0; k < h; k++) {
						l = (byte) (d.read() & 0xFF);
						// the two tile layers index the image list, which skips unused tile numbers
						if(i == 0 || i == 1) {
							// Raw tile numbers become indices into imageNames: raw 18 becomes 8
							// and then 7, the index of "18", while raw 0 becomes -1, meaning no
							// tile.
							if(l >= 3 && l <= 8) l -= 1;
							else if(l == 18) l = 8;
							else if(l == 26) l = 9;
							else if(l == 37) l = 10;
							l--;
						}
						mapLayers[i][j][k] = (byte) l;
					}
			x = (d.read() & 0xFF) + ((d.read() & 0xFF) << 8);
			y = (d.read() & 0xFF) + ((d.read() & 0xFF) << 8);
			waypoints = new byte[x][y];
			for(j = 0; j < x; j++)
				for(k = 0; k < y; k++)
					waypoints[j][k] = (byte) (d.read() & 0xFF);
			x = (d.read() & 0xFF) + ((d.read() & 0xFF) << 8);
			y = (d.read() & 0xFF) + ((d.read() & 0xFF) << 8);
			roofZones = new byte[x][y];
			for(j = 0; j < x; j++)
				for(k = 0; k < y; k++)
					roofZones[j][k] = (byte) (d.read() & 0xFF);
			x = (d.read() & 0xFF) + ((d.read() & 0xFF) << 8);
			y = (d.read() & 0xFF) + ((d.read() & 0xFF) << 8);
			weaponTable = new byte[x][y];
			for(j = 0; j < x; j++)
				for(k = 0; k < y; k++)
					weaponTable[j][k] = (byte) (d.read() & 0xFF);
			x = (d.read() & 0xFF) + ((d.read() & 0xFF) << 8);
			y = (d.read() & 0xFF) + ((d.read() & 0xFF) << 8);
			teamSpawns = new byte[x][y];
			for(j = 0; j < x; j++)
				for(k = 0; k < y; k++)
					teamSpawns[j][k] = (byte) (d.read() & 0xFF);
			x = (d.read() & 0xFF) + ((d.read() & 0xFF) << 8);
			y = (d.read() & 0xFF) + ((d.read() & 0xFF) << 8);
			spawnPoints = new byte[x][y];
			for(j = 0; j < x; j++)
				for(k = 0; k < y; k++)
					spawnPoints[j][k] = (byte) (d.read() & 0xFF);
			d.close();
			System.gc();
		} catch(Exception e) {
			return;
		}
	}

	public static final short readShort(DataInputStream a) throws IOException {
		int i, j;
		i = a.read();
		j = a.read();
		if((i | j) < 0) {
			throw new EOFException();
		}
		// Little-endian, unlike DataInputStream.readShort: bytes 0x34 then 0x12 give 0x1234.
		return (short) ((j << 8) + (i << 0));
	}

	public static final int readInt(DataInputStream a) throws IOException {
		int i, j, k, l;
		i = a.read();
		j = a.read();
		k = a.read();
		l = a.read();
		if((i | j | k | l) < 0) {
			throw new EOFException();
		}
		return (l << 24) + (k << 16) + (j << 8) + (i << 0);
	}

	public static final char readChar(DataInputStream a) throws IOException {
		int i, j;
		i = a.read();
		j = a.read();
		if((i | j) < 0) {
			throw new EOFException();
		}
		return (char) ((j << 8) + (i << 0));
	}

	public static final void setLineHeight(int rows) {
		setTextStyle(rows, 1);
	}

	public static final void setTextStyle(int height, int mode) {
		// Lines are spaced three pixels more than the font height; mode 0 wraps by character and
		// any other value by word.
		lineSpacing = height + 3;
		textMode = mode;
	}

	public static final void clearText() {
		textLength = 0;
		textChars = null;
		lineStarts = null;
		pageStarts = null;
		scrollPos = -1;
	}

	public static final int textPageCount() {
		return pageCount;
	}

	/**
	 * Page numbers are 1-based. Align 3 centers each line, align 4 scrolls the whole text upward
	 * one pixel per call through the clip box and restarts once it has passed, and other values
	 * draw left-aligned.
	 */
	public static final void drawTextLines(Graphics g, int page, int x, int y) {
		int i, j, k, l;
		int a = y;
		char[] q = textChars;
		i = pageStarts[page - 1];
		j = page < pageCount ? pageStarts[page] - 1 : lineCount;
		Font font = g.getFont();
		switch(textAlign) {
			case 3:
				do {
					k = lineStarts[i - 1];
					l = lineEnds[i - 1] - k;
					if(l != 0) g.drawChars(q, k, l, x + (textWidth - font.charsWidth(q, k, l)) / 2, a, Graphics.TOP | Graphics.LEFT);
					a += lineSpacing;
				} while(i++ < j);
				return;
			case 4: {
				int line = pageStarts[0];
				int last = lineCount;
				int bottom = y + textHeight;
				scrollPos = scrollPos >= 0 && scrollPos <= textBlockHeight + textHeight ? ++scrollPos : lineSpacing;
				a = bottom - scrollPos;
				g.setClip(x, y, textWidth, textHeight);
				do {
					k = lineStarts[line - 1];
					l = lineEnds[line - 1] - k;
					if(l != 0 && a > y - lineSpacing && a < bottom) g.drawChars(q, k, l, x + (textWidth - font.charsWidth(q, k, l)) / 2, a, Graphics.TOP | Graphics.LEFT);
					a += lineSpacing;
				} while(line++ < last);
				return;
			}
			default:
				do {
					k = lineStarts[i - 1];
					l = lineEnds[i - 1] - k;
					if(l != 0) g.drawChars(q, k, l, x, a, Graphics.TOP | Graphics.LEFT);
					a += lineSpacing;
				} while(i++ < j);
				return;
		}
	}

	/**
	 * Splits textChars into lines no wider than the width and pages no taller than the height. A
	 * page break comes when the running height reaches the height: if lineSpacing were 15, a 208
	 * px page holds 14 lines. \p forces a new page and section; the tables hold up to 100 lines
	 * and 30 pages.
	 */
	public static final void layoutText(Font font, int align, int width2, int height2) {
		if(textChars == null) {
			throw new NullPointerException();
		}
		textWidth = width2;
		textHeight = height2;
		char[] l1 = textChars;
		textAlign = align;
		int[] lo = new int[100];
		int[] lo2 = new int[100];
		int[] lo3 = new int[30];
		int[] lo4 = new int[100];
		int y = 0;
		int end = 0;
		int i = 0;
		int brk = 0;
		int lineWidth = 0;
		int j = textHeight;
		int len = textLength;
		boolean b0 = false;
		boolean b3 = true;
		char c0, c1;
		if(textMode == 0) {
			while(i < len) {
				lo[y++] = i;
				if(j >= textHeight) {
					lo3[end++] = y;
					j = lineSpacing - 3;
					if(b3) {
						lo4[brk++] = end;
						b3 = false;
					}
				}
				for(int w = font.charWidth(l1[i]); w < textWidth && i < len; w += font.charWidth(l1[i < len ? i : len - 1])) {
					if((c0 = l1[i++]) == '\\') {
						if((c1 = l1[i]) == escapeChars[0]) {
							i++;
							b0 = true;
							break;
						}
						if(c1 == escapeChars[1]) {
							i++;
							b0 = true;
							j = textHeight;
							b3 = true;
							break;
						}
					}
				}
				// A line ended by an escape stops before the two escape characters.
				lo2[y - 1] = b0 ? i - 2 : i;
				b0 = false;
				j += lineSpacing;
			}
		} else {
			// word wrapping: a line ends at the last space that still fits
			int start = 0;
			int stop = 0;
			int wordWidth = 0;
			while(i < len) {
				lo[y++] = start;
				if(j >= textHeight) {
					lo3[end++] = y;
					j = lineSpacing - 3;
					if(b3) {
						lo4[brk++] = end;
						b3 = false;
					}
				}
				while(i < len) {
					if((c0 = l1[i++]) == '\\') {
						// An escape reached while the pending word no longer fits first breaks the
						// line before that word and is handled again on the next line.
						if(((c1 = l1[i]) == escapeChars[0] || c1 == escapeChars[1]) && lineWidth + wordWidth > textWidth) {
							lineWidth = wordWidth;
							wordWidth = 0;
							i--;
							break;
						}
						if(c1 == escapeChars[0]) {
							i++;
							b0 = true;
							start = i;
							stop = i - 2;
							lineWidth = 0;
							wordWidth = 0;
							break;
						}
						if(c1 == escapeChars[1]) {
							i++;
							j = textHeight;
							b0 = true;
							b3 = true;
							start = i;
							stop = i - 2;
							lineWidth = 0;
							wordWidth = 0;
							break;
						}
					} else if(c0 == ' ' || i >= len) {
						if(lineWidth + wordWidth > textWidth) {
							lineWidth = wordWidth;
							wordWidth = 0;
							i--;
							break;
						}
						lineWidth += wordWidth;
						wordWidth = 0;
						start = i;
						stop = i - 1;
					}
					wordWidth += font.charWidth(l1[i < len ? i : len - 1]);
				}
				if(i >= len && !b0) {
					stop = len;
				}
				b0 = false;
				lo2[y - 1] = stop;
				j += lineSpacing;
			}
		}
		lineStarts = new int[y];
		System.arraycopy(lo, 0, lineStarts, 0, y);
		lineEnds = new int[y];
		System.arraycopy(lo2, 0, lineEnds, 0, y);
		pageStarts = new int[end];
		System.arraycopy(lo3, 0, pageStarts, 0, end);
		sectionStarts = new int[brk];
		System.arraycopy(lo4, 0, sectionStarts, 0, brk);
		lineCount = y;
		pageCount = end;
		// Total pixel height of all lines plus 10, used by align 4 to know when the scroll has
		// passed.
		textBlockHeight = lineSpacing * y + 10;
	}

	public static final void loadText(String name, int index, Font font, int align, int width, int height) {
		readTextFile(name, index, null);
		layoutText(font, align, width, height);
	}

	// collects the text between the first and second closing tag named by tagIndex
	public static final void readTextFile(String path, int tagIndex, String suffix) {
		try {
			DataInputStream dis = new DataInputStream(Object.class.getResourceAsStream(path));
			int len1 = tagChars[tagIndex].length;
			char[] tag;
			if(tagIndex == 5) {
				int len0 = len1;
				tag = new char[len1 += suffix.length()];
				System.arraycopy(tagChars[tagIndex], 0, tag, 0, len0);
				char[] extra = suffix.toCharArray();
				System.arraycopy(extra, 0, tag, len0, extra.length);
			} else {
				tag = new char[len1];
				System.arraycopy(tagChars[tagIndex], 0, tag, 0, len1);
			}
			char[] tmp = new char[10];
			char[] l3 = new char[1024];
			int n = 0;
			int count = 0;
			boolean inside = false;
			boolean done = false;
			boolean started = false;
			// The first 16-bit unit is discarded; the rest is read as little-endian 16-bit
			// characters until the end of the stream.
			readChar(dis);
			try {
				while(true) {
					char c;
					if((c = readChar(dis)) != '\n' && c != '\r') {
						if(c == '<') {
							// The characters of a closing tag are gathered up to '>' and compared
							// with the wanted tag; the first match starts collecting and the
							// second stops it.
							if((c = readChar(dis)) == '/') {
								do {
									tmp[n++] = readChar(dis);
								} while(tmp[n - 1] != '>');
								if(--n == len1) {
									for(int k = 0; k < n; k++) {
										if(tmp[k] != tag[k]) {
											n = 0;
											break;
										}
									}
									if(n != 0) {
										if(inside) {
											done = true;
										} else {
											inside = true;
										}
									}
								}
								n = 0;
							}
						} else if(inside) {
							started = true;
						}
						if(inside && started) {
							if(done) {
								break;
							}
							// Collected text skips line breaks and is held in a 1024-character
							// buffer.
							l3[count++] = c;
						}
					}
				}
			} catch(EOFException exc) {}
			dis.close();
			textChars = null;
			textLength = count;
			textChars = new char[textLength];
			System.arraycopy(l3, 0, textChars, 0, textLength);
			System.gc();
		} catch(IOException ioException) {
			// Read errors surface as IllegalArgumentException.
			throw new IllegalArgumentException();
		}
	}
}
