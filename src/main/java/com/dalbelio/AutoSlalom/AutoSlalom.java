package com.dalbelio.AutoSlalom;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AutoSlalom extends MIDlet {
	
	
	private h sound = new h();
	private e canvas;
	private Thread gameThread;
	
	public AutoSlalom() {
		canvas = new e(this);
		canvas.if_(g.a());
	}
	
	public void showMenu() {
		b menuIG = new b(this);
		Display.getDisplay(this).setCurrent(menuIG);
		sound.a(false);
	}
	
	public int getState() {
		return canvas.a();
	}
	
	public void setValue(int value) {
		canvas.do_(value);
	}
	
	public void show(int value, boolean isLoading) {
		Display.getDisplay(this).setCurrent(canvas);
		canvas.if__2(isLoading);
		canvas.a(value);
		if(!isLoading) {
			sound.a(false);
		} else {
			sound.a(true);
		}
	}
	
	public void startApp() {
		// startApp runs on first launch and again on each resume after pauseApp. The game thread
		// is started on the first launch only.
		Display.getDisplay(this).setCurrent(canvas);
		sound.a(true);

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
