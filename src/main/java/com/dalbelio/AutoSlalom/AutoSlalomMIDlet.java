package com.dalbelio.AutoSlalom;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AutoSlalomMIDlet extends MIDlet {

    private GameScreen2 gameScreen;
    private SoundEffects sound = new SoundEffects();
    private Thread gameThread;

    /**
     * Restores the saved level into the game screen before startApp first shows it.
     */
    public AutoSlalomMIDlet() {
        gameScreen = new GameScreen2(this);
        gameScreen.setLevel(Settings.getLevel());
    }

    public void showMenu() {
        MenuScreen ms = new MenuScreen(this);
        Display.getDisplay(this).setCurrent(ms);
        sound.playMusic(false);
    }

    public int getLevel() {
        return gameScreen.getLevel();
    }

    public void setCar(int car) {
        gameScreen.setCar(car);
    }

    public void startLevel(int level, boolean title) {
        Display.getDisplay(this).setCurrent(gameScreen);
        gameScreen.setTitleShown(title);
        gameScreen.startLevel(level);
        // Music plays only when the level starts on the title screen, with title set to true.
        if (!title) {
            sound.playMusic(false);
        } else {
            sound.playMusic(true);
        }
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(gameScreen);
        sound.playMusic(true);
        try {
            // The game screen runs on its own thread, started once: a resume after pauseApp goes
            // on with it. If starting it throws an Error, the app shuts itself down.
            if (gameThread == null) {
                gameThread = new Thread(gameScreen);
                gameThread.start();
            }
        } catch (Error err) {
            System.out.println(err.toString());
            destroyApp(false);
            notifyDestroyed();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean flag) {
        Display.getDisplay(this).setCurrent(null);
    }
}
