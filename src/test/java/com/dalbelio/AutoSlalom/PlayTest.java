/*
 * Plays short hand-written maps on a fresh GameScreen2 built for the running MIDlet, with the
 * MIDlet itself parked in its menu so its own loop paints nothing. play puts a map in level 1's
 * slot and starts it. Each paint into an off-screen image advances the game one frame, so the
 * tests step it frame by frame with no game thread. Helpers read the car's position, the track's
 * rows and the fuel.
 */
package com.dalbelio.AutoSlalom;

import static com.dalbelio.AutoSlalom.Emulator.*;
import static org.junit.Assert.*;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 3 to 7 and 9: a level played through a GameScreen2 as the MIDlet builds it, on a map put in
 * the first level's place, one frame a paint.
 */
public class PlayTest {

    /**
     * A map line starts with its repeat count and holds twelve cells, and # ends the map. The
     * first line is the far end, so in BARRIER rows 0 to 5 are empty and row 6 is the barrier.
     */
    private static final String EMPTY = "9............\n9............\n#\n";
    private static final String BARRIER = "9............\n1BBBBBBBBBBBB\n6............\n#\n";

    private GameScreen2 canvas;
    private GameScreen game;
    private Track track;
    private final Image screen = Image.createImage(96, 65);

    @BeforeClass
    public static void quietTheMidlet() {
        startInTheMenu();
    }

    private void play(String map) {
        canvas = new GameScreen2(midlet);
        game = (GameScreen) get(canvas, "renderer");
        track = (Track) get(game, "track");
        ((String[]) get(track, "levelMaps"))[0] = map;
        canvas.setTitleShown(false);
        canvas.startLevel(1);
    }

    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.paint(screen.getGraphics());
        }
    }

    private void framesUntil(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // A wait is capped at 200 frames, so a condition that never comes fails the test
            // instead of looping forever.
            assertTrue("too many frames", i < 200);
            frames(1);
        }
    }

    private int carX() {
        return game.getCarBounds().posX;
    }

    private int[] row(int index) {
        return (int[]) ((Vector<?>) get(track, "rows")).elementAt(index);
    }

    private int fuel() {
        return getInt(game, "fuel");
    }

    @Test
    public void keysFourAndSixSteerOnePixelAPressThreeAFrameHeldAndStayOnTheRoad() {
        play(EMPTY);
        int x = carX();
        // 52 is the 4 key. A press moves the car one pixel at once and each held frame three more,
        // so after one frame it is four pixels left.
        canvas.keyPressed(52);
        assertEquals(x - 1, carX());
        frames(1);
        assertEquals(x - 4, carX());
        canvas.keyReleased(52);
        frames(1);
        assertEquals(x - 4, carX());

        canvas.keyPressed(54);
        // Thirty frames at three pixels is 90 pixels, more than the 64 between the two stops, so
        // the car ends at the edge: 66 on the right and 2 on the left.
        frames(30);
        assertEquals(2 + 72 - 8, carX());
        canvas.keyReleased(54);
        canvas.keyPressed(52);
        frames(30);
        assertEquals(2, carX());
    }

    @Test
    public void keyFiveShootsWhileShotsRemainAHitClearsTheWholeBarrierAndAWallAbsorbsIt() {
        play(BARRIER);
        // 53 is the 5 key; the shot count drops from the three a level starts with to two.
        canvas.keyPressed(53);
        assertEquals(2, getInt(GameScreen.class, "bullets"));
        // Cell 5 turning to 1 marks the hit. The whole group of four, cells 4 to 7, clears, while
        // the other barrier cells keep type 7.
        framesUntil(() -> row(6)[5] == 1);
        for (int cell = 0; cell < 12; cell++) {
            assertEquals("cell " + cell, cell >= 4 && cell < 8 ? 1 : 7, (short) row(6)[cell]);
        }
        assertFalse(GameScreen.isGameAbort());

        canvas.keyPressed(53);
        canvas.keyPressed(53);
        int shots = GameScreen.objects.size();
        // With no shots left, this press adds nothing to the objects in flight.
        canvas.keyPressed(53);
        assertEquals(0, getInt(GameScreen.class, "bullets"));
        assertEquals(shots, GameScreen.objects.size());

        // The b cell in row 6 is a wall. After the shot reaches it, the object list is empty and
        // the cell still holds type 15.
        play("9............\n1.....b......\n6............\n#\n");
        frames(11);
        canvas.keyPressed(53);
        frames(6);
        assertTrue("the wall absorbed the shot", GameScreen.objects.isEmpty());
        assertEquals(15, (short) row(6)[5]);
    }

    @Test
    public void keyZeroPausesOnReleaseAndAgainGoesOn() {
        play(EMPTY);
        frames(3);
        // 48 is the 0 key, and the pause takes hold on its release.
        canvas.keyPressed(48);
        canvas.keyReleased(48);
        int offset = getInt(track, "scrollOffset");
        int x = carX();
        canvas.keyPressed(52);
        frames(5);
        assertEquals(offset, getInt(track, "scrollOffset"));
        assertEquals(x, carX());
        // Pixel (20, 27) lies in the white pause banner.
        assertEquals("the pause banner", 0xffffff, pixel(20, 27));

        canvas.keyReleased(52);
        // A second release of 0 resumes play, and one frame then scrolls the track by 2.
        canvas.keyReleased(48);
        frames(1);
        assertEquals(offset + 2, getInt(track, "scrollOffset"));
    }

    private int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped so the pixel compares as plain RGB.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void pickupsAddAShotAndFuelAndOilTurnsTheSteeringForTenFrames() {
        // Read from the far end, this map has S at row 6, F at row 9 and oil (OO) at row 12.
        play("9............\n1.....OO.....\n2............\n1.....F......\n2............\n1.....S......\n6............\n#\n");
        int length = track.getScrollLimit();
        // One fuel tile takes 15 from each row's 100, so the tank starts at 85 units a row.
        assertEquals(85 * length, fuel());
        framesUntil(() -> row(6)[5] == 1);
        assertEquals(4, getInt(GameScreen.class, "bullets"));
        // The S pickup gives a fourth shot, and each row passed costs 100 units.
        assertEquals("a row costs fuel", 85 * length - 100 * Track.currentRow, fuel());

        framesUntil(() -> row(9)[5] == 1);
        // The fuel tile fills the tank to 100 units a row, less the rows already passed.
        assertEquals(100 * length - 100 * Track.currentRow, fuel());

        framesUntil(() -> row(12)[5] == 1);
        Object car = get(game, "car");
        // Oil puts the car in a nonzero mode, which ends with the hit timer after ten frames: the
        // timer is still active after nine and clear after the tenth.
        assertNotEquals(0, getInt(car, "mode"));
        frames(9);
        assertTrue(track.isHitTimerActive());
        frames(1);
        assertFalse(track.isHitTimerActive());
        assertEquals(0, getInt(car, "mode"));

        play("9............\n1...OO.......\n6............\n#\n");
        framesUntil(() -> Track.currentRow > 8);
        assertEquals("the car passed right of the blot", 2, row(6)[3]);
        assertEquals(2, row(6)[4]);
    }

    @Test
    public void aBarrierCostsATryAndPlayGoesOnButAShellEndsTheGame() {
        play(BARRIER);
        // The barrier crash plays out its abort. With two tries left, play goes on and the rows
        // advance again.
        framesUntil(GameScreen::isGameAbort);
        framesUntil(() -> !GameScreen.isGameAbort());
        assertEquals(2, getInt(game, "tries"));
        int row = Track.currentRow;
        frames(10);
        assertTrue(Track.currentRow > row);

        // The L cells are the gun type that RulesTest groups, and here their hit ends the game
        // outright with tries at 0.
        play("9LL..........\n6............\n#\n");
        framesUntil(GameScreen::isGameAbort);
        assertEquals(0, getInt(game, "tries"));
        framesUntil(() -> game.gameOver);
    }

    @Test
    public void crossingTheFinishLineUnlocksTheNextLevelAndShowsTheWin() {
        int level = Settings.getLevel();
        // A single finish row: crossing it saves the next level, capped at 5, and then shows the
        // win with endFrame at 4.
        play("1EEEEEEEEEEEE\n6............\n#\n");
        framesUntil(GameScreen::isEndOfGame);
        assertEquals(Math.min(level + 1, 5), Settings.getLevel());
        framesUntil(() -> game.gameOverWin);
        assertEquals(4, getInt(GameScreen.class, "endFrame"));
    }
}
