/*
 * Drives the running MIDlet through its menu as a player would, and each test starts from the menu
 * that openMenu brings up. choose picks a list item and waits for the next screen, backToMenu
 * fires a command and waits for the menu, and startGame goes from the menu to the start line. The
 * tests read the game's private state through the canvas's renderer and check it against what
 * Settings saved. Settings keeps what tests change, so several tests restore or depend on it.
 */
package com.dalbelio.AutoSlalom;

import static com.dalbelio.AutoSlalom.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

/** Jobs 2, 8 to 15: the MIDlet as MicroEmulator runs it, driven by its keys and menu commands. */
public class MenuJobsTest {

    private GameScreen2 canvas;
    private GameScreen game;

    @Before
    public void openMenu() {
        canvas = (GameScreen2) get(start(), "gameScreen");
        game = (GameScreen) get(canvas, "renderer");
        // An earlier test may leave the MIDlet on the canvas, on the menu or on a sub-screen. The
        // soft key leaves the canvas, and a sub-screen is left by its Cancel, or by Back where it
        // has no Cancel.
        Displayable screen = current();
        if (screen instanceof GameScreen2) {
            key(-7);
        } else if (!(screen instanceof MenuScreen)) {
            command(findCommand(screen, "Cancel") != null ? "Cancel" : "Back");
        }
        await(() -> current() instanceof MenuScreen);
    }

    private Displayable choose(int item) {
        Displayable menu = current();
        ((List) menu).setSelectedIndex(item, true);
        command("Select");
        // This compares with the menu captured before the command, so it waits for any other
        // screen.
        await(() -> current() != menu);
        return current();
    }

    private void backToMenu(String label) {
        command(label);
        await(() -> current() instanceof MenuScreen);
    }

    private void startGame() {
        choose(0);
        await(() -> current() == canvas && GameScreen.isStartRequested());
        // The start request is set before the start-line message is up. Waiting for haveAMessage
        // means the game is sitting at the start line.
        await(() -> (Boolean) get(GameScreen.class, "haveAMessage"));
    }

    private int sidebarFuel() {
        // fuel is kept at 100 units a row of track, so dividing by trackLength gives the sidebar's
        // 0 to 100 scale; for example, 8500 units on a 100-row track shows 85.
        return getInt(game, "fuel") / getInt(game, "trackLength");
    }

    @Test
    public void startGameStartsTheSavedLevelAtTheStartLineAndAnyKeyDrivesOn() {
        startGame();
        assertEquals(Settings.getLevel(), getInt(game, "currentLevel"));
        assertEquals(3, getInt(game, "tries"));
        assertEquals(3, getInt(GameScreen.class, "bullets"));
        int row = Track.currentRow;
        assertTrue(sidebarFuel() > 0 && sidebarFuel() <= 100);

        // 49 is the 1 key. Any key clears the message, and the track must then advance past the
        // row it was at.
        key(49);
        await(() -> !(Boolean) get(GameScreen.class, "haveAMessage") && Track.currentRow > row);
    }

    @Test
    public void gameOverRestartsTheSameLevelWithThreeTriesAtAKeyRelease() {
        startGame();
        int level = getInt(game, "currentLevel");
        key(49);
        set(game, "fuel", 1);
        await(() -> game.gameOver);
        assertEquals(0, getInt(game, "tries"));

        // Each poll sends another release of the 1 key. The wait ends once the game has restarted
        // and no crash is in progress.
        await(() -> {
            display().keyReleased(49);
            return !game.gameOver && !GameScreen.isGameAbort();
        });
        assertEquals(level, getInt(game, "currentLevel"));
        assertEquals(3, getInt(game, "tries"));
    }

    @Test
    public void aFinishedLevelStartsTheNextOneAfterTheWinAnimation() {
        startGame();
        int level = getInt(game, "currentLevel");
        // The level is capped at 5, so on level 5 the next level is 5 again.
        int next = Math.min(level + 1, 5);
        key(49);
        // This ends the round as won directly, without driving to the finish line.
        GameScreen.endRound(true, 3);
        await(() -> getInt(game, "currentLevel") == next && !GameScreen.isEndOfGame());
        assertEquals(next, canvas.getLevel());
        assertEquals(next, Settings.getLevel());
        assertFalse(game.gameOverWin);
    }

    @Test
    public void theMenuListsItsItemsAndBackReturnsToTheTitleWithTheMelody() {
        List menu = (List) current();
        String[] items = {"Start game", "Replay level", "Change car", "Settings", "Help", "About", "Exit"};
        assertEquals(items.length, menu.size());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], menu.getString(i));
        }

        // Back from the menu goes to the title on the canvas, not to a game, and the melody loops
        // 100 times again.
        command("Back");
        await(() -> current() == canvas);
        assertFalse(GameScreen.isStartRequested());
        assertEquals(Settings.getLevel(), canvas.getLevel());
        assertEquals(100, getInt(get(get(midlet, "sound"), "sound"), "loops"));
    }

    @Test
    public void replayListsTheUnlockedLevelsAndStartsTheChosenOne() {
        // This saves a level of at least 3, so the replay list has a second entry to pick, and
        // every check stays on.
        Settings.save(Settings.getSpeed(), Math.max(3, Settings.getLevel()), true, true, true);
        List replay = (List) choose(1);
        assertEquals(Settings.getLevel(), replay.size());
        assertEquals(" Level 2", replay.getString(1));
        backToMenu("Cancel");

        ((List) choose(1)).setSelectedIndex(1, true);
        command("OK");
        await(() -> current() == canvas && GameScreen.isStartRequested());
        assertEquals(2, getInt(game, "currentLevel"));
    }

    @Test
    public void changeCarSavesTheChoiceAndPutsItOnTheRoad() {
        List cars = (List) choose(2);
        assertEquals(3, cars.size());
        for (int i = 0; i < 3; i++) {
            assertNotNull(cars.getImage(i));
        }
        // The selected car is the one whose index equals the saved speed.
        assertEquals(Settings.getSpeed(), cars.getSelectedIndex());
        Object car = get(game, "car");
        Object image = get(car, "image");

        cars.setSelectedIndex(2, true);
        backToMenu("OK");
        assertEquals(2, Settings.getSpeed());
        // The car on the road keeps its object but gets a new image.
        assertNotSame(image, get(car, "image"));
    }

    @Test
    public void settingsBackSavesTheChecksAndTheMelodyFollowsThem() {
        List settings = (List) choose(3);
        boolean[] flags = new boolean[3];
        settings.getSelectedFlags(flags);
        // The three checks are music, sound and vibrate, in that order.
        assertArrayEquals(new boolean[] {Settings.isMusicOn(), Settings.isSoundOn(), Settings.isVibrateOn()}, flags);

        try {
            settings.setSelectedFlags(new boolean[] {false, true, false});
            backToMenu("Back");
            assertFalse(Settings.isMusicOn());
            assertTrue(Settings.isSoundOn());
            assertFalse(Settings.isVibrateOn());

            // Back goes from the menu to the title again, where the melody stays silent with music
            // off.
            command("Back");
            await(() -> current() == canvas);
            assertEquals(0, getInt(get(get(midlet, "sound"), "sound"), "loops"));
        } finally {
            // This turns every check back on for the tests that follow, whether or not a check
            // above failed.
            Settings.save(Settings.getSpeed(), Settings.getLevel(), true, true, true);
        }
    }

    @Test
    public void helpShowsTheControlsAndBackGoesBack() {
        Form help = (Form) choose(4);
        assertEquals("Help", help.getTitle());
        assertTrue(((StringItem) help.get(0)).getText().startsWith("Controls:"));
        backToMenu("Back");
    }

    @Test
    public void aboutAppendsTheCreditsOnceAndBackGoesBack() {
        Form about = (Form) choose(5);
        assertEquals("About", about.getTitle());
        assertEquals(1, about.size());
        // The command with an empty label appends the credits and is then removed, so the credits
        // appear only once.
        command("");
        assertEquals(2, about.size());
        assertNull(findCommand(about, ""));
        backToMenu("Back");
    }
}
