/*
 * Checks the rules under the menu and play tests directly on the game's classes: saved settings,
 * Bounds, level loading, car modes, fuel, crashes and sound effects. The MIDlet is parked in its
 * menu first, so its own loop paints nothing while the tests build their own GameScreen, Track and
 * Car objects. DeviceControl and Sound only note what was asked of them, and the tests read those
 * notes by reflection.
 */
package com.dalbelio.AutoSlalom;

import static com.dalbelio.AutoSlalom.Emulator.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import com.nokia.mid.ui.DeviceControl;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 17, and the rules that the jobs rest on. */
public class RulesTest {

    @BeforeClass
    public static void quietTheMidlet() {
        startInTheMenu();
    }

    @Test
    public void progressLivesInTheRecordStoreAcrossStartsAndTheLevelNeverGoesDown() throws Exception {
        Settings.save(2, 4, true, false, true);
        // The second save, with a lower level, changes nothing: the record keeps the first save's
        // bytes, which are speed, level and the three checks as 1 or 0.
        Settings.save(1, 3, false, false, false);

        RecordStore store = RecordStore.openRecordStore("AutoSlalomParams", false);
        assertArrayEquals(new byte[] {2, 4, 1, 0, 1}, store.getRecord(1));
        store.closeRecordStore();

        // A new start: the class keeps nothing but what it reads back.
        set(Settings.class, "loaded", false);
        set(Settings.class, "level", (byte) 0);
        set(Settings.class, "speed", (byte) 0);
        assertEquals(2, Settings.getSpeed());
        assertEquals(4, Settings.getLevel());
        assertTrue(Settings.isMusicOn());
        assertFalse(Settings.isSoundOn());
        assertTrue(Settings.isVibrateOn());

        set(Settings.class, "level", (byte) 9);
        // With loaded now true, the cached level is used, and a stored 9 comes back capped at 5.
        assertEquals(5, Settings.getLevel());
    }

    @Test
    public void boundsThatOnlyShareAnEdgeDoNotIntersectAndEveryMoveKeepsTheEdges() {
        Bounds box = new Bounds(0, 0, 10, 10);
        // Boxes that only touch, a right edge of 10 against a left edge of 10, do not intersect;
        // boxes overlapping by one pixel, at 9, do.
        assertFalse(box.intersects(new Bounds(10, 0, 20, 10)));
        assertFalse(box.intersects(new Bounds(0, 10, 10, 20)));
        assertTrue(box.intersects(new Bounds(9, 9, 20, 20)));

        Bounds other = new Bounds();
        other.copyFrom(box);
        other.move(5, 3);
        // move shifts all four edges, turning (0,0,10,10) into (5,3,15,13). scale(1, 2) keeps left
        // and top and doubles the height of 10, so bottom becomes 3 + 20 = 23.
        other.scale(1, 2);
        assertEquals(5, other.left);
        assertEquals(15, other.right);
        assertEquals(3, other.top);
        assertEquals(23, other.bottom);
    }

    @Test
    public void loadLevelRepeatsLinesByTheirDigitAndGroupsBarriersAndGuns() {
        Track track = new Track(new GameScreen(96, 65), 96, 65);
        track.reset(new Car(2, 74));
        ((String[]) get(track, "levelMaps"))[0] = "2BBBBBBBB...F\n0SSSSSSSSSSSS\n1LLRR........\n#\n";
        track.loadLevel(0);

        Vector<?> rows = (Vector<?>) get(track, "rows");
        // Seven rows of empty cells, value 1, follow the three map rows.
        assertEquals(3 + 7, rows.size());
        assertEquals(3, track.getScrollLimit());
        assertEquals(12, track.getShotSpawns());
        assertEquals(1, track.getFuelTiles());
        int[] guns = (int[]) rows.elementAt(0);
        int[] barriers = (int[]) rows.elementAt(1);
        assertArrayEquals(barriers, (int[]) rows.elementAt(2));
        for (int cell = 0; cell < 8; cell++) {
            assertEquals(7, (short) barriers[cell]);
            // Each cell holds its type in the low 16 bits and a group in the high 16. Barriers
            // group in fours, cells 0 to 3 and cells 4 to 7.
            assertEquals(barriers[cell / 4 * 4] >> 16, barriers[cell] >> 16);
        }
        assertNotEquals(barriers[0] >> 16, barriers[4] >> 16);
        // L cells are type 10 and R cells type 12, and each pair forms a group of its own.
        assertEquals(10, (short) guns[0]);
        assertEquals(guns[0], guns[1]);
        assertEquals(12, (short) guns[2]);
        assertEquals(guns[2], guns[3]);
        assertNotEquals(guns[0] >> 16, guns[2] >> 16);
        for (int index = 3; index < rows.size(); index++) {
            for (int cell : (int[]) rows.elementAt(index)) {
                assertEquals(1, cell);
            }
        }
    }

    @Test
    public void carModesReverseSteeringAndIgnoreThePlayerUntilANewPosition() {
        Car car = new Car(2, 74);
        car.setPosition(30, 0);
        set(GameScreen.class, "gameAbortInProgress", true);
        car.moveRight(false, 1);
        assertEquals("a crashed car stays put", 30, car.getRect().posX);
        set(GameScreen.class, "gameAbortInProgress", false);
        car.setMode(1);
        // In mode 1 a player move is ignored and any other move goes the opposite way, so left by
        // 3 takes 30 to 33. Mode 2 also reverses, so right by 5 takes 33 to 28.
        car.moveLeft(true, 3);
        assertEquals(30, car.getRect().posX);
        car.moveLeft(false, 3);
        assertEquals(33, car.getRect().posX);
        car.setMode(2);
        car.moveRight(false, 5);
        assertEquals(28, car.getRect().posX);

        // A new position clears the mode, so the player's move right goes right again.
        car.setPosition(30, 0);
        car.moveRight(true, 1);
        assertEquals(31, car.getRect().posX);
    }

    @Test
    public void fuelStopsAtAFullTankAndAnEmptyTankEndsTheGame() {
        GameScreen game = new GameScreen(96, 65);
        game.startLevel(1);
        Track track = (Track) get(game, "track");
        int length = track.getScrollLimit();
        // Each fuel tile takes 15 per row from the starting tank, giving 85 units a row with a
        // single tile.
        assertEquals(length * (100 - 15 * track.getFuelTiles()), getInt(game, "fuel"));
        for (int i = 0; i < 8; i++) {
            // Eight refuels would go past 100 units a row, and the tank stops at that full mark.
            game.refuel();
        }
        assertEquals(100 * length, getInt(game, "fuel"));

        // Each updateFuel takes one row's 100 units, so the abort starts, with tries at 0, only
        // after length calls.
        for (int row = 0; row < length; row++) {
            assertFalse(GameScreen.isGameAbort());
            game.updateFuel();
        }
        assertTrue(GameScreen.isGameAbort());
        assertEquals(0, getInt(game, "tries"));
    }

    @Test
    public void theThirdCrashLosesTheLevel() {
        GameScreen game = new GameScreen(96, 65);
        game.startLevel(1);
        game.requestStart();
        Image screen = Image.createImage(96, 65);
        for (int crash = 1; crash <= 3; crash++) {
            GameScreen.endRound(false, 3);
            // Each crash starts an abort, and rendering frames plays it out until it ends or the
            // game is over.
            while (GameScreen.isGameAbort() && !game.gameOver) {
                game.render(screen.getGraphics(), 1);
            }
            assertEquals(crash == 3, game.gameOver);
        }
        assertEquals(1, getInt(game, "tries"));
    }

    @Test
    public void soundEffectsFollowTheSoundsMelodyAndVibrateChecks() {
        SoundEffects effects = new SoundEffects();
        Object sound = get(effects, "sound");
        set(DeviceControl.class, "vibraEnd", 0L);
        // With music and sound off and vibrate on, the melody and the crash leave the player at 0
        // loops, and the crash starts the vibra.
        Settings.save(Settings.getSpeed(), Settings.getLevel(), false, false, true);
        effects.playMusic(true);
        effects.playCrash();
        assertEquals(0, getInt(sound, "loops"));
        assertNotEquals(0L, get(DeviceControl.class, "vibraEnd"));

        set(DeviceControl.class, "vibraEnd", 0L);
        // With sound and music on and vibrate off, the crash plays 3 loops without the vibra, and
        // the melody plays 100.
        Settings.save(Settings.getSpeed(), Settings.getLevel(), true, true, false);
        effects.playCrash();
        assertEquals(3, getInt(sound, "loops"));
        assertEquals(0L, get(DeviceControl.class, "vibraEnd"));
        effects.playMusic(true);
        assertEquals(100, getInt(sound, "loops"));

        Settings.save(Settings.getSpeed(), Settings.getLevel(), false, true, false);
        effects.playMusic(false);
        assertEquals("the melody stops though switched off while it played", 0, getInt(sound, "loops"));
    }
}
