/*
 * Switches the display between a menu screen and one game canvas, and picks the music for each.
 * The canvas runs as a Runnable on its own thread, and later calls reconfigure that same canvas
 * instance.
 */
package com.dalbelio.AutoSlalom;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AutoSlalom extends MIDlet {
	
	
	private SoundEffects sound = new SoundEffects();
	private GameScreen2 canvas;
	private Thread gameThread;
	
	public AutoSlalom() {
		canvas = new GameScreen2(this);
		// The level comes from Settings before any screen is shown, so getState reports it from
		// the start.
		canvas.setLevel(Settings.getLevel());
	}
	
	public void showMenu() {
		MenuScreen menuIG = new MenuScreen(this);
		Display.getDisplay(this).setCurrent(menuIG);
		sound.playMusic(false);
	}
	
	public int getState() {
		return canvas.getLevel();
	}
	
	public void setValue(int value) {
		canvas.setCar(value);
	}
	
	public void show(int value, boolean title) {
		Display.getDisplay(this).setCurrent(canvas);
		canvas.setTitleShown(title);
		// The title flag is set before startLevel runs. The same flag then decides whether
		// playMusic gets true, as in startApp, or false, as in showMenu.
		canvas.startLevel(value);
		if(!title) {
			sound.playMusic(false);
		} else {
			sound.playMusic(true);
		}
	}
	
	public void startApp() {
		// startApp runs on first launch and again on each resume after pauseApp. The game thread
		// is started on the first launch only.
		Display.getDisplay(this).setCurrent(canvas);
		sound.playMusic(true);

		try {
			if (gameThread == null) {
				gameThread = new Thread(canvas);
				gameThread.start();
			}
		} catch (Error ex) {
			System.out.println(ex.toString());
			destroyApp(false);
			notifyDestroyed();
		}

	}

	public void pauseApp() {
	}

	public void destroyApp(boolean condition) {
		Display.getDisplay(this).setCurrent(null);
	}
			
}
