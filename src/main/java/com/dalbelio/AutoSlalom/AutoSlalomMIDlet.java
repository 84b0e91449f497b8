package com.dalbelio.AutoSlalom;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AutoSlalomMIDlet extends MIDlet {

    private GameScreen2 mf_GameScreen2;
    private SoundEffects sound = new SoundEffects();
    private Thread gameThread;

    /**
     * Restores the saved level into the game screen before startApp first shows it.
     */
    public AutoSlalomMIDlet() {
        mf_GameScreen2 = new GameScreen2(this);
        mf_GameScreen2.setLevel(Settings.getLevel());
    }

    public void showMenu() {
        MenuScreen ms = new MenuScreen(this);
        Display.getDisplay(this).setCurrent(ms);
        sound.playMusic(false);
    }

    public int getLevel() {
        return mf_GameScreen2.getLevel();
    }

    public void setLevel(int l) {
        mf_GameScreen2.setSteer(l);
    }

    public void startLevel(int level, boolean game) {
        Display.getDisplay(this).setCurrent(mf_GameScreen2);
        mf_GameScreen2.setActive(game);
        mf_GameScreen2.startLevel(level);
        // Music plays only when the level is started with game set to true.
        if (!game) {
            sound.playMusic(false);
        } else {
            sound.playMusic(true);
        }
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(mf_GameScreen2);
        sound.playMusic(true);
        try {
            // The game screen runs on its own thread, started once: a resume after pauseApp goes
            // on with it. If starting it throws an Error, the app shuts itself down.
            if (gameThread == null) {
                gameThread = new Thread(mf_GameScreen2);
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
