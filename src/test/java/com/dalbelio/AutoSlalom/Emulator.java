/*
 * Runs the AutoSlalom MIDlet in MicroEmulator's headless host and gives the tests ways to drive it
 * and read it. start launches the host once and keeps the MIDlet in a static field that every
 * other method relies on, so start must run first. Keys and commands go in through the host's
 * DisplayAccess. await polls a condition until it holds or 20 seconds pass. The reflection helpers
 * read and write private fields, static ones when given a Class, and call a declared no-argument
 * method.
 */
package com.dalbelio.AutoSlalom;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, once per test JVM, the way the README's start
 * command does, and reaches the state that the game keeps to itself.
 */
final class Emulator {

    static AutoSlalomMIDlet midlet;

    /**
     * It is synchronized and checks for null so that test classes calling it in turn share one
     * host and one MIDlet; later calls return the stored one.
     */
    static synchronized AutoSlalomMIDlet start() {
        if (midlet == null) {
            // The canvas size that the tests check, 96 by 65, comes from here. The system class
            // loader lets the tests load the same classes as the MIDlet, so the two share static
            // fields.
            Headless.main(new String[] {"--resizableDevice", "96", "65", "--appclassloader", "system",
                    AutoSlalomMIDlet.class.getName()});
            midlet = (AutoSlalomMIDlet) MIDletBridge.getCurrentMIDlet();
            // The host may not have set a current screen yet when main returns.
            await(() -> current() != null);
        }
        return midlet;
    }

    /** Leaves the MIDlet in its menu, where its game thread paints nothing. */
    static void startInTheMenu() {
        start();
        // -7 is FullCanvas.KEY_SOFTKEY2, the right soft key.
        key(-7);
        await(() -> current() instanceof MenuScreen);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static Displayable current() {
        DisplayAccess display = display();
        // This is null until the host has a display for the MIDlet.
        return display == null ? null : display.getCurrent();
    }

    /**
     * Both halves of a press are sent, since some of the game's actions, such as the pause, happen
     * on the release.
     */
    static void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
    }

    /**
     * Fires the current screen's command with this label, as its soft key does. The host fires it
     * outside its event thread, so the game thread waits at a lock meanwhile: a showNotify between
     * its reads of paused and menuPending would show the menu again.
     */
    static void command(String label) {
        Displayable screen = current();
        Command command = findCommand(screen, label);
        if (command == null) {
            fail("no command " + label + " on " + screen);
        }
        Thread gameThread = gameThread();
        Display display = Display.getDisplay(midlet);
        // Holding the game screen's monitor until the game thread is BLOCKED leaves that thread
        // parked at this lock when the command fires, not part way through a frame.
        synchronized (get(midlet, "gameScreen")) {
            await(() -> gameThread.getState() == Thread.State.BLOCKED);
            display().commandAction(command, screen);
            AtomicBoolean shown = new AtomicBoolean();
            // The flag is set only when the display runs this serial call, which is queued after
            // the command, so the lock is held until the display has got that far. The MIDlet
            // ending, as Exit does, also ends the wait, since the call may then never run.
            display.callSerially(() -> shown.set(true));
            await(() -> shown.get() || MIDletBridge.getCurrentMIDlet() != midlet);
        }
    }

    private static Thread gameThread() {
        Vector<Thread> threads = gameThreads();
        if (threads.isEmpty()) {
            throw new AssertionError("no game thread");
        }
        return threads.firstElement();
    }

    /** The threads inside GameScreen2.run. */
    static Vector<Thread> gameThreads() {
        Vector<Thread> threads = new Vector<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                // A thread counts if any frame of its stack is GameScreen2.run, so one that is
                // sleeping or blocked in a call made from run still counts. The break adds each
                // thread only once.
                if (frame.getClassName().equals(GameScreen2.class.getName()) && frame.getMethodName().equals("run")) {
                    threads.add(thread.getKey());
                    break;
                }
            }
        }
        return threads;
    }

    static Command findCommand(Displayable screen, String label) {
        // getCommands is reached by reflection on Displayable. The first command whose label
        // equals the given one is returned, and null means none matched.
        for (Object command : (Vector<?>) call(screen, Displayable.class, "getCommands")) {
            if (((Command) command).getLabel().equals(label)) {
                return (Command) command;
            }
        }
        return null;
    }

    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        // The condition is checked before the deadline, so one that already holds returns at once
        // without sleeping. Otherwise it is polled every 5 ms.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /** Reads a field, static when target is a Class. */
    static Object get(Object target, String name) {
        try {
            // For a Class target, the field is looked up on that class itself and read with a null
            // receiver.
            return field(target, name).get(target instanceof Class ? null : target);
        } catch (IllegalAccessException ex) {
            throw new AssertionError(ex);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (IllegalAccessException ex) {
            throw new AssertionError(ex);
        }
    }

    static int getInt(Object target, String name) {
        // Going through Number lets byte, short and int fields all come back as int, as Settings'
        // byte fields do in RulesTest.
        return ((Number) get(target, name)).intValue();
    }

    private static Field field(Object target, String name) {
        // The loop walks up through the superclasses, so inherited private fields are found too.
        // The nearest declaration of a name hides any further up.
        for (Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass(); type != null;
                type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ex) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    private static Object call(Object target, Class<?> type, String name) {
        try {
            // Only methods declared on the given type itself, taking no parameters, are found.
            Method method = type.getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }
}
