/*
 * Full-screen canvas that runs the game loop on its own thread and turns key events into calls on
 * a GameScreen renderer. run repaints about every 60 ms, and paint applies the held steering keys
 * before rendering, while keyPressed and keyReleased mostly set flags. When the renderer raises
 * gameOver or gameOverWin, the loop waits for a key release or about 2.5 s, then advanceLevel
 * flags a restart that the next pass carries out through startLevel. Level and restart state are
 * static, so advanceLevel works without an instance.
 */
package com.dalbelio.AutoSlalom;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameScreen2 extends FullCanvas implements Runnable 
{
	public static final int WHITE = 0xffffff;
	public static final int BLACK = 0;
	public static final int FLAG_ON = 1;
	private AutoSlalomMIDlet midlet;
	private GameScreen renderer;
	private boolean keyToggle;
	private static boolean needsRestart;
	private static boolean titleShown;
	private boolean paused;
	private boolean leftHeld;
	private boolean rightHeld;
	private boolean menuPending;
	/**
	 * Set by any key release, even while paused; the game-over wait in run polls it to end early.
	 */
	private boolean inputReleased;
	private static int level;
	
	public GameScreen2(final AutoSlalomMIDlet midlet) {
		this.midlet = midlet;
		this.renderer = new GameScreen(this.getWidth(), this.getHeight());
		this.rightHeld = false;
		this.leftHeld = false;
		this.menuPending = true;
		GameScreen2.needsRestart = false;
		this.inputReleased = false;
		this.paused = false;
		this.keyToggle = false;
		GameScreen2.titleShown = true;
		GameScreen2.level = 1;
	}
	
	public void setLevel(final int level) {
		GameScreen2.level = level;
		this.renderer.startLevel(GameScreen2.level);
	}
	
	/**
	 * Unlike setLevel, also asks the renderer for a plain redraw while the title is up or a fresh
	 * start otherwise, and drops held steering so a key held across the restart stops steering.
	 */
	public void startLevel(final int level) {
		GameScreen2.level = level;
		this.renderer.startLevel(GameScreen2.level);
		if (GameScreen2.titleShown) {
			this.renderer.requestRedraw();
		}
		else {
			this.renderer.requestStart();
		}
		this.leftHeld = false;
		this.rightHeld = false;
		System.gc();
	}
	
	public void setCar(final int frame) {
		this.renderer.setCar(frame);
	}
	
	public void setTitleShown(final boolean titleShown) {
		GameScreen2.titleShown = titleShown;
	}
	
	public static void advanceLevel(final boolean won) {
		GameScreen2.needsRestart = true;
		// Only a win moves on; a win at MAX_LEVELS steps past it and is pulled back, so the last
		// level repeats, and a loss just restarts the current level.
		if (won && ++GameScreen2.level > GameScreen.MAX_LEVELS) {
			GameScreen2.level = GameScreen.MAX_LEVELS;
		}
	}
	
	public int getLevel() {
		return GameScreen2.level;
	}
	
	@Override
	public void run() {
		try {
			while (true) {
				if (GameScreen2.needsRestart) {
					this.startLevel(GameScreen2.level);
					GameScreen2.needsRestart = false;
				}
				if (!GameScreen2.needsRestart) {
					if (!this.paused) {
						this.repaint(0, 0, this.getWidth(), this.getHeight());
					}
					else {
						// While paused, the menu is shown once per pause; showNotify sets
						// menuPending again when the canvas comes back.
						if (this.menuPending) {
							this.midlet.showMenu();
						}
						this.menuPending = false;
					}
					this.serviceRepaints();
					// wait must be called while holding this object's monitor.
					synchronized (this) {
						if (this.renderer.gameOver) {
							// wait up to about 2.5 s or until a key is released
							this.inputReleased = false;
							// inputReleased was cleared just before, so only a release after the
							// game ended cuts this pause short.
							for (int i = 0; i < 2500; ++i) {
								if (this.inputReleased) {
									break;
								}
								this.wait(1L);
							}
							this.renderer.gameOver = false;
							advanceLevel(false);
						}
						else {
							if (this.renderer.gameOverWin) {
								this.inputReleased = false;
								for (int j = 0; j < 2500; ++j) {
									if (this.inputReleased) {
										break;
									}
									this.wait(1L);
								}
								this.renderer.gameOverWin = false;
								advanceLevel(true);
								// Skips the wait so the restart happens at the top of the next
								// pass.
								continue;
							}
							try {
								// Paces the loop at roughly one frame per 60 ms plus render time.
								Thread.sleep(60L);
							}
							catch (Exception ex) {}
						}
					}
				}
			}
		}
		catch (InterruptedException ex2) {
			System.out.println(ex2.toString());
		}
	}
	
	@Override
	protected void keyPressed(int keyCode) {
		if (this.paused) {
			return;
		}
		this.renderer.dismissHint();
		switch (keyCode) {
			// On the title screen the left softkey hands off to the midlet to start the saved
			// level; otherwise it does nothing.
			case KEY_SOFTKEY1:
				if (GameScreen2.titleShown) {
					GameScreen2.titleShown = false;
					this.midlet.startLevel(Settings.getLevel(), false);
					break;
				}
			break;
				case KEY_SOFTKEY2:
				// Only sets the flag; run shows the menu on its next pass.
				this.paused = true;
				break;
				case KEY_NUM5:
				if (!this.renderer.pause) {
					renderer.fireShot();
				}
				break;
				case KEY_NUM4:
				if (!this.renderer.pause) {
					// The press steers once with 1; while leftHeld stays set, every paint steers
					// again with 3.
					this.leftHeld = true;
					this.renderer.steerCar(1);
				}
				break;
				case KEY_NUM6:
				if (!this.renderer.pause) {
					this.rightHeld = true;
					this.renderer.shiftCar(1);
				}
				break;
		}
		this.keyToggle = !this.keyToggle;
	}
	
	@Override
	protected void keyReleased(final int keyCode) {
		this.inputReleased = true;
		if (this.paused) {
			return;
		}
		switch (keyCode) {
			case KEY_NUM0:
				// Key 0 toggles the renderer's pause on release, and keyPressed then blocks firing
				// and steering.
				this.renderer.pause = !this.renderer.pause;
				break;
			case KEY_SOFTKEY1:
			case KEY_SOFTKEY2:
			case KEY_NUM5:
			default:
				break;
			case KEY_NUM4:
				this.leftHeld = false;
				break;
			case KEY_NUM6:
				this.rightHeld = false;
				break;
		}
	}
	
	@Override
	protected void hideNotify() {
		this.paused = true;
	}
	
	@Override
	protected void showNotify() {
		this.menuPending = true;
		this.paused = false;
		// Held flags are cleared because a key release during the hidden period may never have
		// been delivered.
		this.leftHeld = false;
		this.rightHeld = false;
	}
	
	@Override
	public void paint(final Graphics graphics) {
		if (GameScreen2.titleShown) {
			this.renderer.requestRedraw();
		}
		if (this.leftHeld) {
			this.renderer.steerCar(3);
		}
		if (this.rightHeld) {
			this.renderer.shiftCar(3);
		}
		// Steering is applied here, once per frame, so a held key moves the car at the repaint
		// rate.
		this.renderer.render(graphics, 1);
		this.keyToggle = false;
	}
}
