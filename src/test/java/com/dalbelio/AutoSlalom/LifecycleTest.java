/*
 * Runs the MIDlet's start and its exit in JUnit name order, a_ before b_, because the exit test
 * ends the MIDlet that every other step needs running. The first test checks the title screen, the
 * melody, and that a pause and resume keep one game loop. The second picks Exit from the menu.
 */
package com.dalbelio.AutoSlalom;

import static com.dalbelio.AutoSlalom.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1 and 16: the host starts the MIDlet on the title screen, and Exit ends it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest {

    @Test
    public void a_startShowsTheTitleFullScreenPlaysTheMelodyAndRunsTheGameThread() throws Exception {
        start();
        GameScreen2 canvas = (GameScreen2) current();
        assertEquals(96, canvas.getWidth());
        assertEquals(65, canvas.getHeight());

        Image screen = Image.createImage(96, 65);
        // Painting into an off-screen image of the screen's size lets every pixel be checked; all
        // white means the title is drawn.
        canvas.paint(screen.getGraphics());
        int[] pixels = new int[96 * 65];
        screen.getRGB(pixels, 0, 96, 0, 0, 96, 65);
        for (int pixel : pixels) {
            assertEquals("the title picture, not the road", 0xffffff, pixel & 0xffffff);
        }
        assertFalse(GameScreen.isStartRequested());

        Object sound = get(get(midlet, "sound"), "sound");
        // midlet.sound holds the effects, and their sound field is the player. Its tune must be
        // the music data, set to loop 100 times.
        assertSame(get(SoundEffects.class, "musicData"), get(sound, "data"));
        assertEquals(100, getInt(sound, "loops"));

        // The game thread is the one that shows the menu once the right soft key pauses the canvas.
        startInTheMenu();

        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        await(() -> current() instanceof GameScreen2);
        // This gives a second loop time to start if the resume made one, which the count of one
        // would then catch.
        Thread.sleep(200);
        assertEquals("a resume goes on with the one game loop", 1, gameThreads().size());
        startInTheMenu();
    }

    @Test
    public void b_exitEndsTheMidlet() {
        start();
        if (current() instanceof GameScreen2) {
            startInTheMenu();
        }
        ((List) current()).setSelectedIndex(6, true);
        command("Select");
        await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
