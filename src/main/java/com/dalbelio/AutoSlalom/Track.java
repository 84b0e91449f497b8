/*
 * Runs the scrolling tile road of the game. loadLevel turns a text map into a Vector of int rows.
 * updateAndDraw, called once per frame, scrolls 2 pixels, tests the car and the player's shot
 * against nearby rows, asks GameScreen to spawn gun shots and blits a pre-rendered frame buffer at
 * a sub-row offset. frameBuffer is the image on show, while overlayBuffer is filled a few rows per
 * frame with the layout one row further on and is copied over at each row boundary. The expected
 * order of calls is the constructor, then reset(car), then loadLevel, then updateAndDraw each
 * frame.
 */
package com.dalbelio.AutoSlalom;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the level rows, the scroll position and all road images; GameScreen supplies the object
 * list, fuel, bullets and round ending that the collision code calls into.
 */
public class Track
{

	/**
	 * Cells per row: every map line carries exactly 12 cell characters after its repeat digit, and
	 * the buffers are columns * cellWidth + 4 = 76 pixels wide.
	 */
	public final int columns = 12;
	public final int visibleRows = 7;
	/**
	 * Cell size of 6 x 10 pixels, the same size as each icon slice cut from elements.png in the
	 * constructor.
	 */
	public int cellWidth = 6;
	/**
	 * The slideOffset switch in updateAndDraw lists -10, -8, -6, -4 and -2, so it assumes a
	 * 10-pixel row and the 2-pixel scroll step.
	 */
	public int rowHeight = 10;
	/**
	 * Length of the gun and barrier fade frame arrays: frame 0 copies the source, the last is
	 * solid black, and each frame between adds random black dots to the one before.
	 */
	public int frameCount = 5;

	/**
	 * Tile codes live in the low 16 bits of a cell. Switches cast cells to short, which drops the
	 * group ID of barrier and gun cells, while direct == tests compare the whole int.
	 */
	private final byte TILE_EMPTY = 1;
	private final byte TILE_BLOT = 2;
	private final byte TILE_FUEL = 3;
	private final byte TILE_SHOT = 4;
	private final byte TILE_START = 5;
	private final byte TILE_FINISH = 6;
	private final byte TILE_BARRIER = 7;
	private final byte TILE_RESERVED_8 = 8;
	private final byte TILE_RESERVED_9 = 9;	
	private final byte TILE_LGUN = 10;
	private final byte TILE_LGUN_ANIM = 11;
	private final byte TILE_RGUN = 12;
	private final byte TILE_RGUN_ANIM = 13;
	private final byte TILE_ICON_A = 14;
	private final byte TILE_ICON_B = 15;
	private final byte TILE_ICON_C = 16;
	private final byte TILE_ICON_D = 17;
	private final byte TILE_ICON_E = 18;
	private final byte TILE_ICON_F = 19;
	private final byte TILE_ICON_G = 20;
	private final byte TILE_ICON_H = 21;
	private final byte TILE_ICON_I = 22;
		
	private int spareCounterA;
	
	private int scrollBase;	
	private	int blotWidth;
	private	int blotHeight;
	private	int gunWidth;	
	private	int gunHeight;
	private	int shotWidth;
	private	int shotHeight;
	private	int fuelWidth;
	private	int fuelHeight;	
	private	int startWidth;
	private	int startHeight;
	private	int finishWidth;
	private	int finishHeight;
	private int barrierWidth; 
	private int barrierHeight; 
	
	public static final int MODE_IDLE = 1;
	public static final int MODE_SLOW = 2;
	public static final int MODE_WIDE = 4;
	
	/**
	 * Road area starting at x = 2, just past the two border columns that drawTrackLines paints; it
	 * is 72 pixels wide.
	 */
	private Bounds playfield;
	/**
	 * Car rectangle copied from the car each moving frame and raised 1 pixel; resolveCollision
	 * refreshes it after moving the car.
	 */
	private Bounds hitBox;
	/**
	 * Area of the player's shot set by setShotBounds; it is zeroed after the shot hits a barrier,
	 * gun or icon.
	 */
	private Bounds shotBox;
	private Car car;
	/**
	 * Vector of int[columns] rows. Index 0 holds the last line of the map text, and higher indices
	 * lie further along the road.
	 */
	private Vector rows;
	
	/**
	 * Pixels scrolled, raised by 2 per moving frame; each multiple of rowHeight is a row boundary.
	 */
	private int scrollOffset;
	private int prevScrollOffset;
	/**
	 * scrollOffset + rowHeight recorded when a new overlay pass starts; rows drawn into
	 * overlayBuffer use it, so they sit where frameBuffer needs them after the next copy.
	 */
	private int pendingOffset;
	/**
	 * Frames of blot recovery left: set to 10 on a blot hit and cleared by resolveCollision.
	 */
	private int hitTimer;
	/**
	 * Y at which frameBuffer is blitted, from -rowHeight to -2 while scrolling. Subtracting it
	 * turns a screen y into a frameBuffer y.
	 */
	private int slideOffset;
	/**
	 * Runs 0 to 25 and then wraps; guns fire when it reads 25, once every 26 frames.
	 */
	private int gunTimer;
	
	private int gunFrame;
	/**
	 * Cycles 0, 1, 2 once per frame; drawRow picks barrierFrames[2 - barrierFrame].
	 */
	private int barrierFrame;
	
	private Image[] barrierFrames;
	private Image[] barrierFadeFrames;
	
	private Image blotImage;
	private Image shotImage;
	private Image fuelImage;
	private Image startImage;
	private Image finishImage;
	
	private Image[] leftGunFrames;
	private Image[] rightGunFrames;

	private Image iconImageA;
	private Image iconImageB;
	private Image iconImageC;
	private Image iconImageD;
	private Image iconImageE;
	private Image iconImageF;
	private Image iconImageG;
	private Image iconImageH;
	private Image iconImageI;

	/**
	 * Count of 4-pixel slices in the screen height, plus one; drawTrackLines uses it to lay dashes
	 * past both ends.
	 */
	private int scanLines;
	private Random random;
	
	/**
	 * Set while the car sits on the start line: scrolling, collisions, gun spawns and the road
	 * phase are frozen until leaveStart.
	 */
	private boolean stoppedAtStart;
	/**
	 * Once true, the start line no longer stops the car.
	 */
	private boolean startPassed;
	private boolean restartPending;
	private boolean gunFiredThisFrame;
	
	/**
	 * Index of the row passed at the last row boundary. Car collisions test rows currentRow + 1
	 * and + 2, and the render loops span currentRow to currentRow + 8. It is static, so all Track
	 * instances share it.
	 */
	public static int currentRow;
	/**
	 * Which of the four road phase images drawScroll shows next.
	 */
	private int scrollFrame;
	/**
	 * Image blitted to the screen each frame, 76 x 90 pixels: (visibleRows + 2) rows tall.
	 */
	private Image frameBuffer;
	/**
	 * Same size as frameBuffer; filled over the five frames of a row and copied into frameBuffer
	 * at each row boundary.
	 */
	private Image overlayBuffer;
	
	private final GameScreen game;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Counts of 'S' and 'F' cells added by loadLevel; only reset zeroes them, so calling loadLevel
	 * twice without reset sums two maps.
	 */
	private int shotSpawns;
	private int fuelTiles;
	private Image[] scrollFrames;
	
	/**
	 * Loads every image first, because loadBarrierFrames, buildBarrierFadeFrames and
	 * buildGunFrames need the sizes and first frames read here. An IOException is printed and
	 * construction goes on, so images after the failing load stay null.
	 */
	public Track(GameScreen game, int screenWidth, int screenHeight)
	{
		this.game = game;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		
		random = new Random();
		
		rows = new Vector();		
		playfield = new Bounds();
		hitBox = new Bounds();
		shotBox = new Bounds();		
		try
		{
			blotImage = Image.createImage("/blot.png");
			blotWidth = blotImage.getWidth();
			blotHeight = blotImage.getHeight();
			
			shotImage = Image.createImage("/shot.png");
			shotWidth = shotImage.getWidth();
			shotHeight = shotImage.getHeight();
			
			fuelImage = Image.createImage("/fuel.png");
			fuelWidth = fuelImage.getWidth();
			fuelHeight = fuelImage.getHeight();
			
			startImage = Image.createImage("/start.png");
			startWidth = startImage.getWidth();
			startHeight = startImage.getHeight();
			
			finishImage = Image.createImage("/finish.png");
			finishWidth = finishImage.getWidth();
			finishHeight = finishImage.getHeight();
			
			// Only slot 0 is loaded here; buildGunFrames fills the rest from it. gunWidth and
			// gunHeight come from the left image and are used for both sides.
			leftGunFrames = new Image[frameCount];
			leftGunFrames[0] = Image.createImage("/lgun.png");		
			gunWidth = leftGunFrames[0].getWidth();
			gunHeight = leftGunFrames[0].getHeight();
			
			rightGunFrames = new Image[frameCount];
			rightGunFrames[0] = Image.createImage("/rgun.png");

			// elements.png is a vertical strip of 6 x 10 tiles. Drawing it at y = -10 * n copies
			// the n-th tile into a 6 x 10 image. The strip order is A, B, C, G, H, I, D, E, F.
			Image elementsImage = Image.createImage("/elements.png");
			
			iconImageA = Image.createImage(6,10);
			iconImageA.getGraphics().drawImage(elementsImage, 0, 0 , Graphics.TOP | Graphics.LEFT);	
			iconImageB = Image.createImage(6,10);
			iconImageB.getGraphics().drawImage(elementsImage, 0, -10 , Graphics.TOP | Graphics.LEFT);	
			iconImageC = Image.createImage(6,10);
			iconImageC.getGraphics().drawImage(elementsImage, 0, -20 , Graphics.TOP | Graphics.LEFT);	
			iconImageG = Image.createImage(6,10);
			iconImageG.getGraphics().drawImage(elementsImage, 0, -30 , Graphics.TOP | Graphics.LEFT);	
			iconImageH = Image.createImage(6,10);
			iconImageH.getGraphics().drawImage(elementsImage, 0, -40 , Graphics.TOP | Graphics.LEFT);	
			iconImageI = Image.createImage(6,10);
			iconImageI.getGraphics().drawImage(elementsImage, 0, -50 , Graphics.TOP | Graphics.LEFT);	
			iconImageD = Image.createImage(6,10);
			iconImageD.getGraphics().drawImage(elementsImage, 0, -60 , Graphics.TOP | Graphics.LEFT);	
			iconImageE = Image.createImage(6,10);
			iconImageE.getGraphics().drawImage(elementsImage, 0, -70 , Graphics.TOP | Graphics.LEFT);	
			iconImageF = Image.createImage(6,10);
			iconImageF.getGraphics().drawImage(elementsImage, 0, -80 , Graphics.TOP | Graphics.LEFT);	
			
			// Create frame buffers
			frameBuffer = Image.createImage(columns * cellWidth + 4, (visibleRows + 2) * rowHeight);
			// Example: with the defaults, frameBuffer is 12 * 6 + 4 = 76 wide and (7 + 2) * 10 =
			// 90 high, and this buffer matches it.
			overlayBuffer = Image.createImage(frameBuffer.getWidth(), frameBuffer.getHeight());
		}
		catch (IOException e)
		{
			System.out.println(e.toString());
		}
		
		loadBarrierFrames();
		
		// Example: a 128-pixel screen gives 128 / 4 + 1 = 33.
		scanLines = this.screenHeight/4 + 1;

		scrollFrames = new Image[5];		
		// Each road image is one row taller than the screen, so a shift of up to one row still
		// covers it.
		scrollFrames[0] = Image.createImage(columns * cellWidth + 4, this.screenHeight + rowHeight);
		scrollFrames[1] = Image.createImage(columns * cellWidth + 4, this.screenHeight + rowHeight);
		scrollFrames[2] = Image.createImage(columns * cellWidth + 4, this.screenHeight + rowHeight);
		scrollFrames[3] = Image.createImage(columns * cellWidth + 4, this.screenHeight + rowHeight);
		// The dash pattern repeats every 8 pixels, so four phases 2 pixels apart step through one
		// full period, one phase per row.
		drawTrackLines(scrollFrames[0], -2);
		drawTrackLines(scrollFrames[1], 0);
		drawTrackLines(scrollFrames[2], 2);
		drawTrackLines(scrollFrames[3], 4);
		
		// Must follow loadBarrierFrames, which sets barrierWidth, barrierHeight and
		// barrierFrames[0].
		buildBarrierFadeFrames();
		buildGunFrames();
	}
	
	/**
	 * Prepares a new run for the given car. Rows are emptied here, so loadLevel must come next.
	 */
	public void reset(Car car)
	{
		this.car = car;
				
		// Reset track state
		scrollOffset = -2;
		prevScrollOffset = -1;
		pendingOffset = 0;
		currentRow = 0;
		gunFrame = 0;
		barrierFrame = 0;
		hitTimer = 0;
		shotSpawns = 0;
		fuelTiles = 0;
		scrollFrame = 0;
		gunTimer = 0;
		
		stoppedAtStart = false;
		startPassed = false;
		restartPending = false;
		
		// Clear level rows
		rows.removeAllElements();	
		
		// x = 2 leaves the two border pixels; the width is 6 * 12 = 72 and the height is the whole
		// screen.
		playfield.setBounds(2, 0, cellWidth * columns, screenHeight);
	}
	
	/**
	 * Sets barrierWidth and barrierHeight from barrier.png and makes three copies of that image.
	 */
	private void loadBarrierFrames()
	{
		// Load barrier frames
		barrierFrames = new Image[3];
		Image source = null;
		try
		{
			source = Image.createImage("/barrier.png");
			barrierWidth = source.getWidth();
			barrierHeight = source.getHeight();
		}
		catch (IOException e)
		{
			System.out.println(e.toString());
		}
		for (int i = 0; i < 3; i++)
		{		
			barrierFrames[i] = Image.createImage(barrierWidth, barrierHeight);
			barrierFrames[i].getGraphics().drawImage(source, 0, 0 , Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Fills the image black and paints the borders: column 0 black, column 1 white, width - 2
	 * white, width - 1 black. The centre column is black with white 4-pixel dashes every 8 pixels,
	 * shifted down by y.
	 */
	private void drawTrackLines(Image image, int y)
	{
		// Draw track background and centerline
		Graphics g = image.getGraphics();
		
		g.setColor(0x000000);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		
		g.setColor(0x000000);
		g.fillRect(0, 0, 1, screenHeight + rowHeight);
		
		g.setColor(0xffffff);
		g.fillRect(1, 0, 1, screenHeight + rowHeight);
		
		g.setColor(0xffffff);
		g.fillRect(image.getWidth() - 1 - 1, 0, 1, screenHeight + rowHeight);
		
		g.setColor(0x000000);
		g.fillRect(image.getWidth() - 1, 0, 1, screenHeight + rowHeight);
		
		
		g.setColor(0x000000);
		g.fillRect(image.getWidth()/2, 0, 1, screenHeight + rowHeight);
		g.setColor(0xffffff);		
		// i runs from -2 to past scanLines, so dashes start above the top and end below the bottom
		// for every phase. Example: y = 2 puts dashes at -6, 2, 10, and so on.
		for (int i = -2; i < scanLines + 2; i+=2)
		{
			g.fillRect(image.getWidth()/2, i * 4 + y, 1, 4);
		}
	}
	
	// Getters for track properties
	public Bounds getPlayfield()
	{
		return playfield;
	}
	
	public int getCellWidth()
	{
		return cellWidth;
	}	
	
	public int getRowHeight()
	{
		return rowHeight;
	}
	
	public int getScrollLimit()
	{
		// loadLevel appends visibleRows padding rows, so this equals the number of rows built from
		// the map text.
		return rows.size() - visibleRows;
	}
	
	public int getFrameStep()
	{
		// The same 2 pixels that updateAndDraw adds to scrollOffset each moving frame.
		return 2;
	}

	public int getShotSpawns()
	{
		return shotSpawns;
	}
	
	public int getFuelTiles()
	{
		return fuelTiles;
	}
	
	public void resetShotBox()
	{
		shotBox.setBounds(0, 0, 0, 0);
	}

	public boolean isHitTimerActive()
	{
		return hitTimer > 0;
	}

	public void leaveStart()
	{
		// Does nothing unless the car was stopped by the start line; setting startPassed keeps it
		// from stopping there again.
		if (stoppedAtStart)
		{
			stoppedAtStart = false;
			startPassed = true;
		}
	}

	// Built-in level maps
	private String[] levelMaps =
	{
		// Level 1
			"1EEEEEEEEEEEE\n" +
			"3............\n" +
			"1bbbbc..abbbb\n" +
			"1eehhi..geeee\n" +
			"1ef......deee\n" +
			"1ef......ghee\n" +
			"1hi.S......gh\n" +
			"1............\n" +
			"1.....ac.....\n" +
			"1.....df.....\n" +
			"1...abeebc...\n" +
			"1...gheehi...\n" +
			"1.....gi.....\n" +
			"3............\n" +
			"1BBBBBBBBBBBB\n" +
			"3............\n" +
			"1bbbcBBBBabbb\n" +
			"1eeef....deee\n" +
			"1eeei....geee\n" +
			"1eef..S...dee\n" +
			"1eef......dee\n" +
			"1eei..ac..gee\n" +
			"1ef...df...de\n" +
			"1ef...df...de\n" +
			"1ei...df...ge\n" +
			"1f....df....d\n" +
			"1fBBBBdf....d\n" +
			"4f....df....d\n" +
			"1i....giBBBBg\n" +
			"5............\n" +
			"1bbbc....abbb\n" +
			"1eeei....geee\n" +
			"1eef......dee\n" +
			"1eei......gee\n" +
			"1ef........de\n" +
			"1ei...ac...ge\n" +
			"2f....df....d\n" +
			"1ec...gi...ae\n" +
			"1ef........de\n" +
			"1eec......aee\n" +
			"1eef......dee\n" +
			"1eeecBBBBaeee\n" +
			"1hhhi....ghhh\n" +
			"3............\n" +
			"1..ac....ac..\n" +
			"1..gf....di..\n" +
			"1...dc..af...\n" +
			"2...df..df...\n" +
			"1...gi..gi...\n" +
			"5............\n" +
			"1bc...ac...ab\n" +
			"1hi...gi...gh\n" +
			"4............\n" +
			"1bbbc....abbb\n" +
			"1hhhi....ghhh\n" +
			"4............\n" +
			"1....abbc....\n" +
			"1....deef....\n" +
			"1....deef....\n" +
			"1....ghhi....\n" +
			"5............\n" +
			"1NNNNNNNNNNNN\n" +
			"6............\n" +
			"#\n", 
			
			//Level 2
			"1EEEEEEEEEEEE\n" +
			"2............\n" +
			"1.....ac.....\n" +
			"1.....df.....\n" +
			"1.....df...ab\n" +
			"1.....df...de\n" +
			"1bc...df...de\n" +
			"1ef...df...de\n" +
			"1hi...gi...gh\n" +
			"3............\n" +
			"1bbbbc..abbbb\n" +
			"1hhhef..dehhh\n" +
			"3...df..df...\n" +
			"1...gi..gi...\n" +
			"4............\n" +
			"1BBBBabbc....\n" +
			"1c...geei...a\n" +
			"1f....dfBBBBd\n" +
			"1f....df....d\n" +
			"1ec...gi...ae\n" +
			"1eec......aee\n" +
			"1eef......dee\n" +
			"1eeec....aeee\n" +
			"1eeef....deee\n" +
			"1eeeec..aeeee\n" +
			"1eeeei..geeee\n" +
			"1eeef....deee\n" +
			"1eeei....geee\n" +
			"1eef.S....dee\n" +
			"1eei......gee\n" +
			"1hi......S.gh\n" +
			"3............\n" +
			"1bbbc....abbb\n" +
			"1BBBBBBBBBBBB\n" +
			"1hhhi....ghhh\n" +
			"3............\n" +
			"1bbbc....abbb\n" +
			"1eeei....geee\n" +
			"1eef......dee\n" +
			"1eei......gee\n" +
			"1ef........de\n" +
			"1ei...ac...ge\n" +
			"1f....df....d\n" +
			"1f..F.df....d\n" +
			"1f....df....d\n" +
			"1f....df....d\n" +
			"1ec...gi...ae\n" +
			"1ef........de\n" +
			"1eec......aee\n" +
			"1eef......dee\n" +
			"1eeec....aeee\n" +
			"1hhhi....ghhh\n" +
			"4............\n" +
			"1..abbbbbbc..\n" +
			"1..dehhhhef..\n" +
			"4..df....df..\n" +
			"1..gi....gi..\n" +
			"4............\n" +
			"1........F...\n" +
			"2............\n" +
			"1....abbbbbbb\n" +
			"1....ghhhhhhh\n" +
			"4............\n" +
			"1bbbbbbc.....\n" +
			"1hhhhhhi.....\n" +
			"4............\n" +
			"1....abbc....\n" +
			"1BBBBdeef....\n" +
			"3....deef....\n" +
			"1....deefBBBB\n" +
			"1....ghhi....\n" +
			"5............\n" +
			"1NNNNNNNNNNNN\n" +
			"6............\n" +
			"#\n", 
			
			//Level 3
			"1EEEEEEEEEEEE\n" +
			"2............\n" +
			"1.....OO.....\n" +
			"1.OO......OO.\n" +
			"1............\n" +
			"1...abbbbc...\n" +
			"1...geeeei...\n" +
			"1....geei....\n" +
			"1.....gi.....\n" +
			"3............\n" +
			"1bbbcBBBBabbb\n" +
			"2eeeef..deeee\n" +
			"1hhhef..dehhh\n" +
			"1...df..df...\n" +
			"1...df..df...\n" +
			"1...gi..gi...\n" +
			"4............\n" +
			"1...abbbbc...\n" +
			"1...geeeei.S.\n" +
			"1..S.geei....\n" +
			"1.....gi.....\n" +
			"1............\n" +
			"1.....OO.....\n" +
			"1............\n" +
			"1bbbbc..abbbb\n" +
			"1eeeei..geeee\n" +
			"1eehiBBBBghee\n" +
			"1ef........de\n" +
			"1ei........ge\n" +
			"3f..........d\n" +
			"1i..........g\n" +
			"1.....ac.....\n" +
			"1....aeec...S\n" +
			"1...aeeeec...\n" +
			"1S.aeeeeeec..\n" +
			"1..geeeeeei..\n" +
			"1...geeeei...\n" +
			"1....geei....\n" +
			"1.....gi.....\n" +
			"4............\n" +
			"1bbbc....abbb\n" +
			"2eeef....deee\n" +
			"1hhhi....ghhh\n" +
			"1BBBBBBBBBBBB\n" +
			"5............\n" +
			"1............\n" +
			"1..F.....OO..\n" +
			"1bc..ac......\n" +
			"1ef..debc..ab\n" +
			"1hi..ghhi..gh\n" +
			"4............\n" +
			"1bbbc....abbb\n" +
			"1ehhiBBBBghhe\n" +
			"3f..........d\n" +
			"1f....ac....d\n" +
			"1f....gi....d\n" +
			"2f..........d\n" +
			"1i..........g\n" +
			"1............\n" +
			"1.....ac.....\n" +
			"1.....df.....\n" +
			"1...abeebc...\n" +
			"1...gheehi...\n" +
			"1c....gi....a\n" +
			"2f..........d\n" +
			"1f....OO....d\n" +
			"1f..........d\n" +
			"1ebbc....abbe\n" +
			"1hhhi....ghhh\n" +
			"5............\n" +
			"1BBBBabbcBBBB\n" +
			"3....deef....\n" +
			"1....ghhi....\n" +
			"2............\n" +
			"1.....OO.....\n" +
			"1............\n" +
			"1bbbc....abbb\n" +
			"2eeef....deee\n" +
			"1hhhi....ghhh\n" +
			"5............\n" +
			"1NNNNNNNNNNNN\n" +
			"6............\n" +
			"#\n",
			
			//Level 4
			"1EEEEEEEEEEEE\n" +
			"4............\n" +
			"1bbbcBBBBabbb\n" +
			"2eeef....deee\n" +
			"1eehi....geee\n" +
			"1hi.......gee\n" +
			"3..........de\n" +
			"1....abc...gh\n" +
			"1...aeeec....\n" +
			"1S..deeef....\n" +
			"1..aeeeeec...\n" +
			"4..deeeeef...\n" +
			"1..ghhhhhi...\n" +
			"2............\n" +
			"1..........RR\n" +
			"1..LL........\n" +
			"1............\n" +
			"1bc..........\n" +
			"1ef..abc..abb\n" +
			"4ef..def..dee\n" +
			"1hi..ghi..dee\n" +
			"1.........ghi\n" +
			"4............\n" +
			"1bbbcBBBBabbb\n" +
			"1eeei....geee\n" +
			"1eef......dee\n" +
			"1eef......dee\n" +
			"1eei......ghh\n" +
			"3ef..........\n" +
			"1ei.F.abc....\n" +
			"1f....deec...\n" +
			"2f....deef...\n" +
			"1ec...geef...\n" +
			"1ef....gef...\n" +
			"1eec....df...\n" +
			"1eef....df...\n" +
			"1eeec...df...\n" +
			"1eehi...gi...\n" +
			"1hiLL........\n" +
			"1.......S....\n" +
			"1............\n" +
			"1............\n" +
			"4............\n" +
			"1bbbcBBBBabbb\n" +
			"1ehhiBBBBghhe\n" +
			"4f..........d\n" +
			"1f....ac....d\n" +
			"1f....gi....d\n" +
			"1f..........d\n" +
			"1f....OO....d\n" +
			"1f..........d\n" +
			"1ebbc....abbe\n" +
			"1hhhi....ghhh\n" +
			"4............\n" +
			"1bbbbbc......\n" +
			"1eeeeef......\n" +
			"1hhhhhi......\n" +
			"3............\n" +
			"1......abbbbb\n" +
			"1......ghhhhe\n" +
			"1...........d\n" +
			"1....S......d\n" +
			"1...........d\n" +
			"1bbbbbc.....d\n" +
			"1eeeeef.....d\n" +
			"1hhhhef.....d\n" +
			"1....df.....d\n" +
			"2....df.....d\n" +
			"1....gi.....g\n" +
			"1............\n" +
			"3............\n" +
			"1..abbbbbbc..\n" +
			"1..ghhhhhhi..\n" +
			"1............\n" +
			"1....RRLL....\n" +
			"3............\n" +
			"1bbbbc..abbbb\n" +
			"1eeehi..gheee\n" +
			"1eei......gee\n" +
			"1hi........gh\n" +
			"1............\n" +
			"5............\n" +
			"1NNNNNNNNNNNN\n" +
			"6............\n" +
			"#\n",
			
			//Level 5
			"1EEEEEEEEEEEE\n" +
			"4............\n" +
			"1LL..........\n" +
			"1bc........RR\n" +
			"1ef..........\n" +
			"1ef...S......\n" +
			"1ef.......abb\n" +
			"1ef..abc..dee\n" +
			"4ef..def..dee\n" +
			"1hi..ghi..dee\n" +
			"1.........ghi\n" +
			"4............\n" +
			"1........S...\n" +
			"1...S........\n" +
			"1..........RR\n" +
			"1LL..........\n" +
			"1..........RR\n" +
			"1LL..........\n" +
			"4............\n" +
			"1.S...S...S..\n" +
			"1c..ac..ac..a\n" +
			"4f..df..df..d\n" +
			"1i..gi..gi..g\n" +
			"1..S.......S.\n" +
			"3............\n" +
			"1....RRLL....\n" +
			"2............\n" +
			"1...S....S...\n" +
			"1..........RR\n" +
			"1LL........ab\n" +
			"1bc........de\n" +
			"1hi........gh\n" +
			"4............\n" +
			"1bbbcBBBBabbb\n" +
			"1eeef....deee\n" +
			"1eehi....geee\n" +
			"1hiLL.....gee\n" +
			"3..........dh\n" +
			"1....abc...gh\n" +
			"1...aeeec....\n" +
			"1...deeef....\n" +
			"1..aeeeeec..a\n" +
			"4..deeeeef..d\n" +
			"1..ghhhhhi..g\n" +
			"4............\n" +
			"1bbbc....abbb\n" +
			"1eeeiBBBBgeee\n" +
			"1eef......dee\n" +
			"1eef......dee\n" +
			"1eei......ghh\n" +
			"2ef..........\n" +
			"1ef........S.\n" +
			"1ei...abbc...\n" +
			"1f....deef...\n" +
			"1f.F..deef...\n" +
			"1f....deef...\n" +
			"1ec...ghhi...\n" +
			"3ef..........\n" +
			"1eebbbbc.S.ab\n" +
			"1hhhhhhi...gh\n" +
			"3............\n" +
			"1BBBB....abbb\n" +
			"1BBBBBBBBghhh\n" +
			"1..........RR\n" +
			"3............\n" +
			"1..abc..abc..\n" +
			"1..deebbeef..\n" +
			"1..deeeeeef..\n" +
			"1..geehheei..\n" +
			"1...gi..gi..S\n" +
			"4............\n" +
			"1..S..ac.....\n" +
			"1...RRdfLL...\n" +
			"1.....gi.....\n" +
			"2............\n" +
			"1............\n" +
			"1bc.S..BBBBab\n" +
			"1ef....ac..de\n" +
			"1ef..abef..de\n" +
			"1ef..geef..de\n" +
			"1ef...gef..de\n" +
			"3ef....df..de\n" +
			"1hiBBBBgi..gh\n" +
			"5............\n" +
			"1NNNNNNNNNNNN\n" +
			"6............\n" +
			"#\n"
	};	
	
	public void setShotBounds(Bounds bounds)
	{
		// Copies the given box and moves it down by its own height before scaling. Barrier, gun
		// and icon tests use the result until a hit zeroes it.
		shotBox.copyFrom(bounds);
		shotBox.move(0, shotBox.height);
		shotBox.scale(1, 2); 
	}
	
	/**
	 * Steps run in this order: refresh hitBox and scroll, blot recovery, timers, the row-boundary
	 * render, shot and car collisions, the blit, then one phase of overlay drawing. Collision
	 * erasing writes into both buffers, so the order of render and collision steps matters.
	 */
	public void updateAndDraw(Graphics g)
	{	
		// While stopped at the start, hitBox is not refreshed and nothing moves.
		if (!stoppedAtStart)
		{			
			// Car collision box
			hitBox.copyFrom(car.getRect());
			hitBox.move(0, -1);
			
			// Track scrolling
			scrollOffset+=2;
			if (restartPending)
			{
				restartPending = false;
				// 4 * rowHeight matches the 4 rows taken off currentRow. This keeps
				// scrollOffset and currentRow in step and the offset a multiple of 2.
				scrollOffset -= 4 * rowHeight;
				currentRow -= 4;
			}
			
			// Moves GameScreen's objects by the same 2 pixels so they stay fixed on the road.
			game.scrollObjects(2);
		}
		
		// Car recovery after spin
		if (hitTimer > 0)
		{
			hitTimer--;
			car.moveLeft(false, 2);
			if (hitTimer == 0)
			{
				car.setMode(0);
			}
		}
		
		// Gun firing timer
		gunTimer++;
		// Example: 24 becomes 25 (a firing frame), then 26 wraps to 0, giving one shot per 26
		// calls.
		if (gunTimer > 25)
		{
			gunTimer = 0;
		}
		
		// Barrier cycling
		barrierFrame++;
		if (barrierFrame > 2)
		{
			barrierFrame = 0;
		}
		
		// Scrolled for one row?
		if (scrollOffset % rowHeight == 0)
		{ 
			game.updateFuel();
					
			currentRow++;		
					 
			// Reset scrolling
			if (currentRow > rows.size())
			{
				currentRow = 0;
				scrollOffset = 0;
			}
						
			Graphics gfxObj = frameBuffer.getGraphics();
			// Only the first boundary after reset reaches 1 here. It draws the road and the nine
			// rows currentRow to currentRow + 8 directly. Later boundaries copy the overlay that
			// the previous five frames built.
			if (currentRow == 1)
			{
				drawScroll(gfxObj);
									
				// Render all visible rows into the frame buffer
				for (int index = currentRow; index < currentRow + visibleRows + 2; index++)
				{
					drawRow(index, gfxObj, scrollOffset);
				}
			}
			else
			{
				gfxObj.drawImage(overlayBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
			}
		}
		
		// Example: scrollOffset 14 gives 4 - 10 = -6, so frameBuffer is drawn 6 pixels above the
		// screen top.
		slideOffset = scrollOffset % rowHeight - rowHeight;
		
		// Update fixed playfield elements
		Graphics gfxObj = frameBuffer.getGraphics();		

		// Cleared every frame; gunFrame advances only in frames that set it.
		gunFiredThisFrame = false;
		// No collision testing while stopped at the start line
		if (!stoppedAtStart)
		{
			checkBarrierCollisions(slideOffset);
			spawnGunShots();
			// Only the two rows just past currentRow are tested against the car.
			updateRowCollisions(currentRow + 1, gfxObj);
			updateRowCollisions(currentRow + 2, gfxObj);
		}
		
		if (gunFiredThisFrame)
		{
			gunFrame++;
		}

		// Render completed frame
		g.drawImage(frameBuffer, 0, slideOffset, Graphics.LEFT | Graphics.TOP);
		
		// Update off-screen buffer (row redrawing)
		gfxObj = overlayBuffer.getGraphics();
		
		// Each phase of a row does one fifth of the overlay work. -10 repaints the road image, and
		// each later phase adds two rows, eight rows by -2. At the next boundary the overlay is
		// complete and is copied.
		switch(slideOffset)
		{
			case -10:
			{
				drawScroll(gfxObj);
				// The overlay is laid out for the scroll position one row on, the offset at which
				// it will be copied into frameBuffer.
				pendingOffset = scrollOffset + rowHeight;
				break;
			}
			case -8:
			{
				// Example: with pendingOffset 10 and currentRow 1, row 2 lands at 10 * (7 - 2) +
				// 10 + 10 = 70. That is where a fresh render would put row 2 once currentRow is 2.
				drawRow(currentRow + 1 + 0, gfxObj, pendingOffset);
				drawRow(currentRow + 1 + 1, gfxObj, pendingOffset);
				break;
			}	
			case -6:
			{
				drawRow(currentRow + 1 + 2, gfxObj, pendingOffset);
				drawRow(currentRow + 1 + 3, gfxObj, pendingOffset);
				break;
			}
			case -4:
			{
				drawRow(currentRow + 1 + 4, gfxObj, pendingOffset);
				drawRow(currentRow + 1 + 5, gfxObj, pendingOffset);
				break;
			}
			case -2:
			{
				drawRow(currentRow + 1 + 6, gfxObj, pendingOffset);
				drawRow(currentRow + 1 + 7, gfxObj, pendingOffset);
				break;
			}
			default: break;
		}

		// Stores this frame's offset; nothing else in this class reads it.
		prevScrollOffset = scrollOffset;
	}
	
	// Check guns for shooting
	private void spawnGunShots()
	{
		Bounds testBox = new Bounds();

		for (int index = currentRow; index < currentRow + visibleRows + 2; index++)
		{
			// Screen y of the row: rows with higher indices sit higher. Example: row 3 at
			// scrollOffset 20 is at 10 * 4 + 20 = 60.
			int	positionY = rowHeight * (visibleRows - index) + scrollOffset;
			int[] rowCell = (int[])rows.elementAt(index);
			
			for (int index2 = 0; index2 < columns; index2++)
			{
				switch ((short)rowCell[index2])
				{
					case TILE_LGUN:
					{		
						testBox.setBounds(playfield.posX + index2 * cellWidth, positionY, gunWidth, gunHeight);
						
						// Fire when the gun timer wraps
						if (gunTimer == 25)
						{
							Bounds bounds = new Bounds();
							bounds.setBounds(testBox.posX + gunWidth/2, testBox.posY + gunHeight/2 - 2, 4, 4);
							
							game.spawnObject(bounds, true);
						}
						
						// Skips the gun's second cell so each two-cell gun fires once.
						index2++;
						break;
					}
					case TILE_RGUN:
					{
						testBox.setBounds(playfield.posX + index2 * cellWidth, positionY, gunWidth, gunHeight);
						
						// Fire when the gun timer wraps
						if (gunTimer == 25)
						{
							Bounds bounds = new Bounds();
							bounds.setBounds(testBox.posX + gunWidth/2, testBox.posY + gunHeight/2 - 2, 4, 4);
							
							game.spawnObject(bounds, false);
						}
						
						index2++;
						break;
					}
				}
			}
		}
	}
	
	// Check barriers and guns against player shots
	private void checkBarrierCollisions(int slideOffset)
	{
		Bounds testBox = new Bounds();
		
		// Cycle through all game objects
		for (int index = 0; index < GameScreen.objects.size(); index++)
		{
			GameScreen.GameObject object = (GameScreen.GameObject)GameScreen.objects.elementAt(index);
			
			if (object.kind == 1)
			{
				int cell = object.bounds.posX / cellWidth;
				
				for (int index2 = currentRow; index2 < currentRow + visibleRows + 2; index2++)
				{
					int	positionY = rowHeight * (visibleRows - index2) + scrollOffset;
					int[] rowCell = (int[])rows.elementAt(index2);
					
					switch ((short)rowCell[cell])
					{
						case TILE_BARRIER:
						{
							// The test box is widened by 1 pixel on each side so a shot grazing
							// the edge still counts.
							testBox.setBounds(playfield.posX + cell * cellWidth - 1, positionY, barrierWidth + 2, barrierHeight);
							
							if (shotBox.intersects(testBox))
							{
								// Clear all barrier pieces
								int target = rowCell[cell] >> 16;
								int capture = -1;
								
								for (int index3 = 0; index3 < columns; index3++)
								{
									if (rowCell[index3] >> 16 == target)
									{
										rowCell[index3] = TILE_EMPTY;
										if (capture == -1)
											capture = index3;
									}
								}
								
								// Re-insert modified row, destroy shot object
								rows.setElementAt(rowCell, index2);
								shotBox.setBounds(0, 0, 0, 0);
								
								GameScreen.requestClearShots();
								
								Graphics g = overlayBuffer.getGraphics();
								g.setColor(0x000000);
								// Blacks out the piece in overlayBuffer. Adding rowHeight and
								// subtracting slideOffset turns a screen y into an overlay y. The
								// width testBox.width - 2 gives back barrierWidth.
								g.fillRect(playfield.posX + capture * cellWidth, testBox.posY + rowHeight - slideOffset, testBox.width - 2, testBox.height);
							}
							break;
						}
						case TILE_LGUN:
						{
							testBox.setBounds(playfield.posX + cell * cellWidth - 1, positionY, gunWidth + 2, gunHeight);
							
							if (shotBox.intersects(testBox))
							{
								// Clear all gun pieces
								int capture = -1;
								int target = rowCell[cell] >> 16;
								for (int index3 = 0; index3 < columns; index3++)
								{
									if (rowCell[index3] >> 16 == target)
									{
										rowCell[index3] = TILE_EMPTY;
										if (capture == -1)
											capture = index3;
									}
								}
								
								// Re-insert modified row, destroy shot object
								rows.setElementAt(rowCell, index2);
								shotBox.setBounds(0, 0, 0, 0);
								
								GameScreen.requestClearShots();
								
								Graphics g = overlayBuffer.getGraphics();
								g.setColor(0x000000);
								// Same erase as for barriers; the width works out to gunWidth.
								g.fillRect(playfield.posX + capture * cellWidth, testBox.posY + rowHeight - slideOffset, testBox.width - 2, testBox.height);
							}
							break;
						}
						case TILE_RGUN:
						{
							testBox.setBounds(playfield.posX + cell * cellWidth - 1, positionY, gunWidth + 2, gunHeight);
							
							if (shotBox.intersects(testBox))
							{
								// Clear all gun pieces
								int target = rowCell[cell] >> 16;
								int capture = -1;
								
								for (int index3 = 0; index3 < columns; index3++)
								{
									if (rowCell[index3] >> 16 == target)
									{
										rowCell[index3] = TILE_EMPTY;
										if (capture == -1)
											capture = index3;
									}
								}
								
								// Re-insert modified row, destroy shot object
								rows.setElementAt(rowCell, index2);
								shotBox.setBounds(0, 0, 0, 0);
								
								GameScreen.requestClearShots();
								
								Graphics g = overlayBuffer.getGraphics();
								g.setColor(0x000000);
								g.fillRect(playfield.posX + capture * cellWidth, testBox.posY + rowHeight - slideOffset, testBox.width - 2, testBox.height);
							}
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * For a one-cell icon: a car hit goes to resolveCollision with a width of 1 cell. A shot hit
	 * zeroes shotBox and asks GameScreen to clear shots.
	 */
	private void checkCollisions(Bounds testBox, int index, int index2)
	{
		// Car collision testing
		if (hitBox.intersects(testBox))
		{
			resolveCollision(testBox, hitBox, index, index2, 1);
		}
		
		// Shots bounds testing
		if (shotBox.intersects(testBox))
		{
			shotBox.setBounds(0, 0, 0, 0);
			GameScreen.requestClearShots();
		}
	}
	
	/**
	 * Draws one row into g at y = rowHeight * (visibleRows - index) + scrollOffset + rowHeight.
	 * Multi-cell tiles advance the column so only their first cell is drawn: barriers skip 3,
	 * blots and guns skip 1, start and finish end the row.
	 */
	private void drawRow(int index, Graphics g, int scrollOffset)
	{
		// Indices past the end are clamped to the last row, so render loops near the finish draw
		// the last row again rather than fail.
		if (index > rows.size() - 1)
			index = rows.size() - 1;
		int	positionY = rowHeight * (visibleRows - index) + scrollOffset + rowHeight;
		int[] rowCell = (int[])rows.elementAt(index);
		
		for (int index2 = 0; index2 < columns; index2++)
		{
			switch ((short)rowCell[index2])
			{
				case TILE_BARRIER:
				{
					// barrierFrame counts up, so frames are shown in the order 2, 1, 0.
					g.drawImage(barrierFrames[2 - barrierFrame], playfield.posX + index2 * cellWidth, positionY, Graphics.TOP | Graphics.LEFT);
					index2 += 3;
					break;
				}
				case TILE_BLOT:
				{
					g.drawImage(blotImage, playfield.posX + index2 * cellWidth, positionY, Graphics.TOP | Graphics.LEFT);
					index2++;
					break;
				}
				case TILE_FUEL:
				{
					g.drawImage(fuelImage, playfield.posX + index2 * cellWidth, positionY, Graphics.TOP | Graphics.LEFT);
					break;
				}
				case TILE_SHOT:
				{
					g.drawImage(shotImage, playfield.posX + index2 * cellWidth, positionY, Graphics.TOP | Graphics.LEFT);
					break;
				}
				case TILE_START:
				{
					g.drawImage(startImage, playfield.posX + index2 * cellWidth, positionY, Graphics.TOP | Graphics.LEFT);
					// Start and finish images span the row, so the rest of the scan is skipped.
					index2 += columns - 1;
					break;
				}
				case TILE_FINISH:
				{	
					g.drawImage(finishImage, playfield.posX + index2 * cellWidth, positionY, Graphics.TOP | Graphics.LEFT);
					index2 += columns - 1;
					break;
				}
				case TILE_LGUN:
				{
					g.drawImage(leftGunFrames[0], playfield.posX + index2 * cellWidth, positionY, Graphics.TOP | Graphics.LEFT);
					index2++;
					break;
				}
				case TILE_LGUN_ANIM:
				{
					g.drawImage(leftGunFrames[gunFrame], playfield.posX + index2 * cellWidth, positionY, Graphics.TOP | Graphics.LEFT);
					index2++;
					break;
				}
				case TILE_RGUN:
				{
					g.drawImage(rightGunFrames[0], playfield.posX + index2 * cellWidth, positionY, Graphics.TOP | Graphics.LEFT);
					index2++;
					break;
				}
				case TILE_RGUN_ANIM:
				{
					g.drawImage(rightGunFrames[gunFrame], playfield.posX + index2 * cellWidth, positionY, Graphics.TOP | Graphics.LEFT);
					index2++;
					break;
				}
				case TILE_ICON_A:
				{
					g.drawImage(iconImageA, playfield.posX + index2 * cellWidth, positionY, Graphics.TOP | Graphics.LEFT);
					break;
				}
				case TILE_ICON_B:
				{
					g.drawImage(iconImageB, playfield.posX + index2 * cellWidth, positionY, Graphics.TOP | Graphics.LEFT);
					break;
				}
				case TILE_ICON_C:
				{
					g.drawImage(iconImageC, playfield.posX + index2 * cellWidth, positionY, Graphics.TOP | Graphics.LEFT);
					break;
				}
				case TILE_ICON_D:
				{
					g.drawImage(iconImageD, playfield.posX + index2 * cellWidth, positionY, Graphics.TOP | Graphics.LEFT);
					break;
				}
				case TILE_ICON_E:
				{
					g.drawImage(iconImageE, playfield.posX + index2 * cellWidth, positionY, Graphics.TOP | Graphics.LEFT);
					break;
				}
				case TILE_ICON_F:
				{
					g.drawImage(iconImageF, playfield.posX + index2 * cellWidth, positionY, Graphics.TOP | Graphics.LEFT);
					break;
				}
				case TILE_ICON_G:
				{
					g.drawImage(iconImageG, playfield.posX + index2 * cellWidth, positionY, Graphics.TOP | Graphics.LEFT);
					break;
				}
				case TILE_ICON_H:
				{
					g.drawImage(iconImageH, playfield.posX + index2 * cellWidth, positionY, Graphics.TOP | Graphics.LEFT);
					break;
				}
				case TILE_ICON_I:
				{
					g.drawImage(iconImageI, playfield.posX + index2 * cellWidth, positionY, Graphics.TOP | Graphics.LEFT);
					break;
				}
			}
		}
	}
	
	// Car collisions with the tiles of one row
	private void updateRowCollisions(int index, Graphics g)
	{
		Bounds testBox = new Bounds();
		
		// Screen y of the row, the same formula as in spawnGunShots.
		int	positionY = rowHeight * (visibleRows - index) + scrollOffset;
		int[] rowCell = (int[])rows.elementAt(index);
		
		// Equal to slideOffset this frame; used to turn screen y into buffer y when erasing.
		int pixelOffset = scrollOffset % rowHeight - rowHeight;
		
		//Check for game element collisions
		for (int index2 = 0; index2 < columns; index2++)
		{
			switch ((short)rowCell[index2])
			{
				case TILE_LGUN:
				{			
					testBox.setBounds(playfield.posX + index2 * cellWidth, positionY, gunWidth, gunHeight);
					
					if (hitBox.intersects(testBox))
					{
						// Guns are two cells wide, hence a width of 2.
						resolveCollision(testBox, hitBox, index2, index, 2);						
					}
					index2++;
					break;
				}
				
				case TILE_RGUN:
				{
					testBox.setBounds(playfield.posX + index2 * cellWidth, positionY, gunWidth, gunHeight);
					
					if (hitBox.intersects(testBox))
					{
						resolveCollision(testBox, hitBox, index2, index, 2);						
					}
					index2++;
					break;
				}
				
				case TILE_BARRIER:
				{
					testBox.setBounds(playfield.posX + index2 * cellWidth, positionY, barrierWidth, barrierHeight);
					
					if (hitBox.intersects(testBox))
					{
						// Driving into a barrier ends the round with a false result. The four
						// cells from this one are then cleared so it cannot fire again.
						GameScreen.endRound(false, 3);
						
						// Clear barrier
						for (int index3 = index2; index3 < index2 + 4; index3++)
						{
							rowCell[index3] = TILE_EMPTY;
						}
						rows.setElementAt(rowCell, index);
					}
					// Jumps to the last of the barrier's four cells; the loop's ++ moves past it.
					index2 += 3;
					break;
				}
				
				default:break;
			}
		}
		
		// Check nearby tile types
		int index2 = hitBox.posX / cellWidth;
		
		if (index2 < 1)
		{
			index2 = 1;
		}

		if (index2 > columns - 2)
		{
			index2 = columns - 2;
		}	
		
		// Check for game element collisions
		for (int index3 = index2 - 1; index3 <= index2 + 1; index3++)
		{
			switch ((short)rowCell[index3])
			{
				case TILE_BLOT:
				{
					// A blot spans two cells: when the scan starts on its second cell, step
					// back to its first.
					if (index3 > 0 && rowCell[index3 - 1] == TILE_BLOT)
					{
						index3--;
					}
					testBox.setBounds(playfield.posX + index3 * cellWidth, positionY, blotWidth, blotHeight);
					
					if (hitBox.intersects(testBox))
					{
						g.setColor(0x000000);
						// positionY minus slideOffset is the frameBuffer y; this removes the blot
						// from the image now on show.
						g.fillRect(playfield.posX + index3 * cellWidth, positionY - (scrollOffset % rowHeight - rowHeight), blotWidth, blotHeight);
						
						// Clear current block and following one (due to 2-cell size)
						rowCell[index3] = TILE_EMPTY;
						rows.setElementAt(rowCell, index);
						rowCell[index3 + 1] = TILE_EMPTY;
						rows.setElementAt(rowCell, index);
						
						// Starts the 10-frame recovery in updateAndDraw and sets the car to mode 1
						// or 2 at random.
						hitTimer = 10;
						car.setMode(randomInt(2) + 1);
	
						Graphics g3 = overlayBuffer.getGraphics();
						g3.setColor(0x000000);
						// Also erases it from overlayBuffer, which is one row lower, so it does
						// not come back at the next copy.
						g3.fillRect(testBox.posX, testBox.posY + rowHeight - pixelOffset, testBox.width, testBox.height);
					}
					// Skips the blot's second cell.
					index3++;
					break;
				}

				case TILE_FUEL:
				{
					testBox.setBounds(playfield.posX + index3 * cellWidth, positionY, fuelWidth, fuelHeight);
					
					if (hitBox.intersects(testBox))
					{
						g.setColor(0x000000);
						g.fillRect(playfield.posX + index3 * cellWidth, positionY - (scrollOffset % rowHeight - rowHeight), fuelWidth, fuelHeight);
						
						rowCell[index3] = TILE_EMPTY;
						rows.setElementAt(rowCell, index);
						
						// Each fuel cell refuels once, because it is set to empty right after the
						// hit.
						game.refuel();		
						
						Graphics g3 = overlayBuffer.getGraphics();
						g3.setColor(0x000000);
						g3.fillRect(testBox.posX, testBox.posY + rowHeight - pixelOffset, testBox.width, testBox.height);
					}
					break;
				}
				
				case TILE_SHOT:
				{
					testBox.setBounds(playfield.posX + index3 * cellWidth, positionY, shotWidth, shotHeight);
					
					if (hitBox.intersects(testBox))
					{
						g.setColor(0x000000);
						g.fillRect(playfield.posX + index3 * cellWidth, positionY - (scrollOffset % rowHeight - rowHeight), shotWidth, shotHeight);
						
						rowCell[index3] = TILE_EMPTY;
						rows.setElementAt(rowCell, index);
						
						// Each shot pickup adds one bullet before its cell is emptied.
						GameScreen.addBullet();	
						
						Graphics g3 = overlayBuffer.getGraphics();
						g3.setColor(0x000000);
						g3.fillRect(testBox.posX, testBox.posY + rowHeight - pixelOffset, testBox.width, testBox.height);
					}
					break;
				}
				
				case TILE_START:
				{
					testBox.setBounds(playfield.posX + index3 * cellWidth, positionY, startWidth, startHeight);
					
					// The start line stops the track only until leaveStart() sets startPassed.
					// After that it is ignored.
					if (!startPassed)
	                {
						if (hitBox.intersects(testBox))
						{
							// While stopped, scrolling, collision tests and the road animation are
							// frozen until leaveStart().
							stoppedAtStart = true;
							GameScreen.showReadyHint();
						}
	                }
					// The start line is one image across the row, so the scan ends here.
					index3 += columns - 1;
					break;				
				}
				
				case TILE_FINISH:
				{
					testBox.setBounds(playfield.posX + index3 * cellWidth, positionY, finishWidth, finishHeight);
					
					if (hitBox.intersects(testBox))
					{
						// Touching the finish ends the round with a true result.
						GameScreen.endRound(true, 3);
					}
					index3 += columns - 1;
					break;				
				}
				
				case TILE_ICON_A:
				{
					// Icon type A
					testBox.setBounds(playfield.posX + index3 * cellWidth, positionY, 6, 10);
					checkCollisions(testBox, index3, index);				
					break;				
				}
				case TILE_ICON_B:
				{
					// Icon type B
					testBox.setBounds(playfield.posX + index3 * cellWidth, positionY, 6, 10);
					checkCollisions(testBox, index3, index);				
					break;				
				}
				case TILE_ICON_C:
				{
					// Icon type C
					testBox.setBounds(playfield.posX + index3 * cellWidth, positionY, 6, 10);
					checkCollisions(testBox, index3, index);				
					break;				
				}
				case TILE_ICON_D:
				{
					// Icon type D
					testBox.setBounds(playfield.posX + index3 * cellWidth, positionY, 6, 10);
					checkCollisions(testBox, index3, index);				
					break;				
				}
				case TILE_ICON_E:
				{
					// Icon type E: no collision check
					testBox.setBounds(playfield.posX + index3 * cellWidth, positionY, 6, 10);
					break;				
				}
				case TILE_ICON_F:
				{
					// Icon type F
					testBox.setBounds(playfield.posX + index3 * cellWidth, positionY, 6, 10);
					checkCollisions(testBox, index3, index);				
					break;				
				}
				case TILE_ICON_G:
				{
					// Icon type G
					testBox.setBounds(playfield.posX + index3 * cellWidth, positionY, 6, 10);
					checkCollisions(testBox, index3, index);				
					break;				
				}
				case TILE_ICON_H:
				{
					// Icon type H
					testBox.setBounds(playfield.posX + index3 * cellWidth, positionY, 6, 10);
					checkCollisions(testBox, index3, index);				
					break;				
				}
				case TILE_ICON_I:
				{
					// Icon type I
					testBox.setBounds(playfield.posX + index3 * cellWidth, positionY, 6, 10);
					checkCollisions(testBox, index3, index);			
					break;				
				}
			}
		}
	}
	
	/**
	 * Pushes the car out of the obstacle at column index of row index2, then always ends the
	 * round. blocks is the obstacle's width in cells: 2 for guns, 1 for icons. Neighbour tests
	 * compare with TILE_EMPTY, which tagged barrier and gun cells never equal. It also reads
	 * row index2 - 1, the row just behind.
	 */
	private void resolveCollision(Bounds testBox, Bounds targetBox, int index, int index2, int blocks)
	{
		int[] rowCell = (int[])rows.elementAt(index2);
		int[] rowBehind = (int[])rows.elementAt(index2 - 1);
		
		// Clear car mode and recovery timer
		hitTimer = 0;
		car.setMode(0);
		
		// Attempt left-to-right resolution
		if ((targetBox.left <= testBox.right) && targetBox.right > testBox.right && rowCell[index + blocks] == TILE_EMPTY)
		{
			// The car overlaps the obstacle from its right side and the cell just past the
			// obstacle is empty. The car moves by the overlap plus one pixel; example: obstacle
			// right 40, car left 37 gives 4.
			car.moveBy(testBox.right - targetBox.left + 1);			
			
			targetBox.copyFrom(car.getRect());
			GameScreen.endRound(false, 3);
		}
		// Attempt right-to-left resolution
		else 			
		if (targetBox.right >= testBox.left && (targetBox.left < testBox.left && rowCell[index - 1] == TILE_EMPTY))
		{
			// Mirror of the case above: the car overlaps from the left and the cell before the
			// obstacle is empty, so it moves by the negative overlap plus one.
			car.moveBy(-(targetBox.right - testBox.left + 1));
			targetBox.copyFrom(car.getRect());
			GameScreen.endRound(false, 3);
		}
		// Resolve collision by discreet snap
		else 		
		{
			// Neither side is free, so the code searches for two adjacent empty cells. Each search
			// walks only while the matching cell in the row behind is empty. If both searches
			// fail, the car is not moved, but the round still ends.
			boolean resolved = false;

			// Attempt cell search to the left
			for (int index3 = index; index3 > 0 && rowBehind[index3] == TILE_EMPTY; index3--)
			{
				// The search starts at the obstacle's own column, which is not empty, so the first
				// cell it can match is one to the left.
				if (rowCell[index3] == TILE_EMPTY && rowCell[index3 - 1] == TILE_EMPTY)
				{
					// Example: car left 2 pixels past the obstacle's left edge, car width 6, gap
					// found one column left: the move is -(2 + 6 + 1) = -9. Each further column
					// adds cellWidth.
					car.moveBy(-(targetBox.left - testBox.left + targetBox.width + 1 + (index - index3 - 1) * cellWidth));
					resolved = true;
					break;
				}
			}
			
			// Attempt cell search to the right
			if (!resolved)
			{
				for (int index3 = index; index3 < columns - 1 && rowBehind[index3] == TILE_EMPTY; index3++)
				{
					if (rowCell[index3] == TILE_EMPTY && rowCell[index3 + 1] == TILE_EMPTY)
					{
						// blocks removes the obstacle's own width from the column distance.
						// Example: a one-cell icon with the gap two columns right moves by the
						// overlap + 1 + 6.
						car.moveBy(testBox.right - targetBox.left + 1 + (index3 - index - blocks) * cellWidth);
						break;
					}
				}
			}
			
			targetBox.copyFrom(car.getRect());
			GameScreen.endRound(false, 3);
		}
	}
	
	/**
	 * Paints the next road phase, one step per call (once per row). The phase holds while
	 * the car is stopped at the start line.
	 */
	private void drawScroll(Graphics g)
	{
		if (!stoppedAtStart)
			scrollFrame++;
		// Wraps over the four filled road images 0 to 3.
		if (scrollFrame > 3)
		{
			scrollFrame = 0;
		}
		
		g.drawImage(scrollFrames[scrollFrame], 0, 0, Graphics.LEFT | Graphics.TOP);
	}
	
	private	int randomInt(int max) 
	{ 
		// Treats the random int as unsigned 32 bits, multiplies by max and keeps the top 32 bits,
		// giving 0 to max - 1. Example: all bits set with max 2 gives 1.
		return (int) (((random.nextInt() & 0xFFFFFFFFL) * max) >> 32); 
	}
	
	/**
	 * Builds frameCount barrier images that fade to black. Each middle frame starts from the
	 * previous one, so the dots add up.
	 */
	private void buildBarrierFadeFrames()
	{
		barrierFadeFrames = new Image[frameCount];
		
		// First frame
		barrierFadeFrames[0] = Image.createImage(barrierWidth, barrierHeight);
		barrierFadeFrames[0].getGraphics().drawImage(barrierFrames[0], 0, 0, Graphics.TOP | Graphics.LEFT);
		
		// Middle frames
		for (int index = 1; index < frameCount - 1; index++)
		{
			barrierFadeFrames[index] = Image.createImage(barrierWidth, barrierHeight);
			Graphics g = barrierFadeFrames[index].getGraphics();
			g.drawImage(barrierFadeFrames[index-1], 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setColor(0x000000);
			for (int index2 = 0; index2 < 15; index2++)
			{
				// drawRect with size 1 outlines 2 x 2 pixels, so each call blacks out a small
				// square.
				g.drawRect(randomInt(barrierWidth), randomInt(barrierHeight), 1, 1);
			}
		}
		
		// Last frame: blank only
		barrierFadeFrames[frameCount - 1] = Image.createImage(barrierWidth, barrierHeight);
		// The last frame is fully black, whatever the frames before it hold.
		Graphics g = barrierFadeFrames[frameCount - 1].getGraphics();
		g.setColor(0x000000);
		g.fillRect(0, 0, barrierWidth, barrierHeight);
	}
	
	/**
	 * Fills gun frames 1 to frameCount - 1 for both sides from frame 0, which the constructor must
	 * have loaded. Five dots per frame are added, and the last frame is fully black.
	 */
	private void buildGunFrames()
	{
		// Middle frames
		for (int index = 1; index < frameCount - 1; index++)
		{
			// Fade-out left side
			leftGunFrames[index] = Image.createImage(gunWidth, gunHeight);
			Graphics g = leftGunFrames[index].getGraphics();
			g.drawImage(leftGunFrames[index-1], 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setColor(0x000000);
			for (int index2 = 0; index2 < 5; index2++)
			{
				g.drawRect(randomInt(gunWidth), randomInt(gunHeight), 1, 1);
			}
			
			rightGunFrames[index] = Image.createImage(gunWidth, gunHeight);
			Graphics g2 = rightGunFrames[index].getGraphics();
			g2.drawImage(rightGunFrames[index-1], 0, 0, Graphics.TOP | Graphics.LEFT);
			g2.setColor(0x000000);
			for (int index2 = 0; index2 < 5; index2++)
			{
				g2.drawRect(randomInt(gunWidth), randomInt(gunHeight), 1, 1);
			}
		}
		
		// Last frames: blank only
		leftGunFrames[frameCount - 1] = Image.createImage(gunWidth, gunHeight);
		Graphics g = leftGunFrames[frameCount - 1].getGraphics();
		g.setColor(0x000000);
		g.fillRect(0, 0, gunWidth, gunHeight);
		
		rightGunFrames[frameCount - 1] = Image.createImage(gunWidth, gunHeight);
		g = rightGunFrames[frameCount - 1].getGraphics();
		g.setColor(0x000000);
		g.fillRect(0, 0, gunWidth, gunHeight);
	}
	
	/**
	 * Each map line is a repeat digit then 12 cell characters, ending in '\n'; '#' ends the map.
	 * '.' is road, 'S' a shot pickup, 'F' fuel, 'B' a four-cell barrier, 'L' or 'R' a two-cell
	 * gun, 'O' a two-cell blot, 'N' start, 'E' finish, 'a' to 'i' icons and 'M' reserved. Unknown
	 * characters are ignored.
	 */
	public void loadLevel(int levelNumber)
	{
		// Parse level map into track rows
		int repeatCount = 1;
		int index2 = 0;
		int[] rowCell = new int[columns];
		int index3 = 0;
		// Upper 16 bits of barrier and gun cells hold a group ID
		int groupId = 1;
		// Rows are emptied here too, so the counts from reset are the only state carried in.
		rows.removeAllElements();
		
		parse:
		while(index2 < levelMaps[levelNumber].length() - 1)
		{
			char testChar = levelMaps[levelNumber].charAt(index2);
			index2++;
			
			// A digit is read as a count only at column 0; it falls through the switch without
			// writing a cell.
			if (index3 == 0 && Character.isDigit(testChar))
			{
				repeatCount = Character.digit(testChar, 10);
			}
			
			switch (testChar)
			{
				case '#':
				{
					// End of map
					break parse;
				}
					
				case '\n':
				{
					// Appends the line repeatCount times. Tags are ORed into rowCell itself, so
					// later copies no longer equal the bare tile codes. They keep the IDs of the
					// first copy.
					for (int repeat = 0; repeat < repeatCount; repeat++)
					{
						// Create new row of integers and copy-fill it
						int[] rowArray = new int[columns];
						
						// Cells in the current group
						int groupCells = 0;
						
						for (int index4 = 0; index4 < columns; index4++)
						{
							// A barrier spans four cells: start a new group
							if (rowCell[index4] == TILE_BARRIER && groupCells == 4)
							{
								groupCells = 0;
								groupId++;
							}
							
							// A gun spans two cells: start a new group
							if (rowCell[index4] == TILE_LGUN && groupCells == 2)
							{
								groupCells = 0;
								groupId++;
							}
							
							// A gun spans two cells: start a new group
							if (rowCell[index4] == TILE_RGUN && groupCells == 2)
							{
								groupCells = 0;
								groupId++;
							}
							
							if (rowCell[index4] == TILE_BARRIER || rowCell[index4] == TILE_LGUN || rowCell[index4] == TILE_RGUN)
							{
								// Puts the ID above bit 15. Switches cast to short and still see
								// the plain tile code, while checkBarrierCollisions reads the ID
								// back with >> 16.
								rowCell[index4] = rowCell[index4] | (groupId << 16);
								groupCells++;
							}
							rowArray[index4] = rowCell[index4];
						}
						// Inserting at index 0 reverses the text: the first line ('E', finish)
						// ends up at the highest index. The trailing empty lines and the 'N' start
						// line come first.
						rows.insertElementAt(rowArray, 0);
					}
					// rowCell is not cleared; each line's 12 characters overwrite all of it.
					index3 = 0;
					break;
				}
						
				case 'S':
				{
					// Shot pickup
					rowCell[index3++] = TILE_SHOT;
					shotSpawns++;
					break;
				}
				
				case 'F':
				{
					// Fuel
					rowCell[index3++] = TILE_FUEL;
					fuelTiles++;
					break;
				}
				
				case 'B':
				{
					// Barrier
					rowCell[index3++] = TILE_BARRIER;
					break;
				}
						
				case 'L':
				{
					// Left-pointing gun turret
					rowCell[index3++] = TILE_LGUN;
					break;
				}
				
				case 'R':
				{
					// Right-pointing gun turret
					rowCell[index3++] = TILE_RGUN;
					break;
				}
				
				case 'M':
				{
					// Reserved
					rowCell[index3++] = TILE_RESERVED_9;
					break;
				}
					
				case 'O':
				{
					// Blot
					rowCell[index3++] = TILE_BLOT;
					break;
				}
						
				case 'N':
				{
					// Start
					rowCell[index3++] = TILE_START;
					break;
				}
				
				case 'E':
				{
					// Finish
					rowCell[index3++] = TILE_FINISH;
					break;
				}
				
				case '.':
				{
					// Empty space (road)
					rowCell[index3++] = TILE_EMPTY;
					break;
				}
						
				case 'a':
				{
					// Icon type A
					rowCell[index3++] = TILE_ICON_A;
					break;
				}
				
				case 'b':
				{
					// Icon type B
					rowCell[index3++] = TILE_ICON_B;
					break;
				}	
				
				case 'c':
				{
					// Icon type C
					rowCell[index3++] = TILE_ICON_C;
					break;
				}	
				
				case 'd':
				{
					// Icon type D
					rowCell[index3++] = TILE_ICON_D;
					break;
				}
					
				case 'e':
				{
					// Icon type E
					rowCell[index3++] = TILE_ICON_E;
					break;
				}
				
				case 'f':
				{
					// Icon type F
					rowCell[index3++] = TILE_ICON_F;
					break;
				}
					
				case 'g':
				{
					// Icon type G
					rowCell[index3++] = TILE_ICON_G;
					break;
				}

				case 'h':
				{
					// Icon type H
					rowCell[index3++] = TILE_ICON_H;
					break;
				}
					
				case 'i':
				{
					// Icon type I
					rowCell[index3++] = TILE_ICON_I;
					break;
				}
				
				default: break;
			}
		}
		
		// Insert startup buffer
		for (int repeat = 0; repeat < visibleRows; repeat++)
		{
			// Create new row of integers and copy-fill it
			int[] rowArray = new int[columns];
			// Appends visibleRows empty rows after the finish. The nine-row loops in spawnGunShots
			// and checkBarrierCollisions read ahead of currentRow, and these rows are there when
			// the finish nears the top.
			for (int index4 = 0; index4 < columns; index4++)
			{
				rowArray[index4] = TILE_EMPTY;
			}
			rows.addElement(rowArray);
		}
	}
}
