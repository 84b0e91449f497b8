/*
 * Runs and draws one level of the game. startLevel resets the counters, loads the track and fills
 * the fuel; after that, render is called once per frame and picks one state from the flags:
 * waiting for start, win animation, crash blink, pause or normal play. In play it draws the track,
 * the car, the objects in the shared static vector and the sidebar. Many flags and counters are
 * static, so static methods such as endRound, addBullet and requestClearShots change them without
 * an instance; they use the soundEffects built by the constructor, so an instance must exist
 * first.
 */
package com.dalbelio.AutoSlalom;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {

    public static final int MAX_LEVELS = 5;
    public static final int MAX_TRIES = 3;
    public static final int SPEED_SLOW = 2;
    public static final int SPEED_FAST = 4;
    public static final int SIDEBAR_WIDTH = 20;
    private final int MAX_WAYS = 5;
    private final int WHIRL_TIME = 1000;
    private final int SPRITE_DELTA = 30;
    private final int SPEED_FACTOR = 2;
    private final int DROWN_FACTOR = 3;
    private int trackLength = 0;
    private int fuel = 0;
    private int tries = MAX_TRIES;
    public boolean gameOver;
    public boolean gameOverWin;
    private boolean levelStarted;
    private boolean statusChanged;
    private static boolean haveAMessage;
    private static boolean requestRedraw;
    private static boolean requestStart;
    private static boolean gameAbortInProgress;
    private static boolean endWaysAnimation;
    private static boolean needShotRect;
    public boolean pause;
    private static int frameCounter;
    private static int animationCounter;
    private int borderInset;
    private int fuelPerRow;
    private int screenWidth;
    private int gameBottom;
    private int textWidth;
    private int textHeight;
    private int currentLevel;
    private int prevPosition;
    private int prevBullets;
    private int currentTimeSlot;
    private int speed;
    private static int bullets;
    private static int endFrame;
    private Image GSBorder;
    private Image ShotLive;
    private Font fontGS;
    private Image TLives_image;
    private Image fuel_image;
    private Image image;
    private Image image1;
    private Image image2;
    private Image image3;
    private Image image4;
    private Image pauseImage;
    private Image levelImage;
    private final Track track;
    private final Car car;
    private static SoundEffects soundEffects;
    public static Vector objects;

    /**
     * The rightmost SIDEBAR_WIDTH pixels of the screen are the HUD column, so the play column is
     * width minus 20. An image that fails to load is reported and its field stays null.
     */
    public GameScreen(int width, int height) {
        screenWidth = width;
        gameBottom = height;
        fontGS = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        car = new Car(2, screenWidth - 2 - SIDEBAR_WIDTH);
        track = new Track(this, screenWidth, gameBottom);
        soundEffects = new SoundEffects();
        objects = new Vector<>();


        try {
            GSBorder = Image.createImage("/menu.png");
            Image tmp = Image.createImage("/screens.png");
            // screens.png holds five 96x65 frames at a 65-pixel pitch, starting 1 pixel down. In
            // strip order they are image, image3, image2, image1 and image4. image is the
            // pre-start screen; image1 to image4 are the end frames chosen by endFrame.
            image = Image.createImage(96, 65);

            image.getGraphics().drawImage(tmp, 0, -1, Graphics.TOP | Graphics.LEFT);
            image3 = Image.createImage(96, 65);
            image3.getGraphics().drawImage(tmp, 0, -66, Graphics.TOP | Graphics.LEFT);
            image2 = Image.createImage(96, 65);
            image2.getGraphics().drawImage(tmp, 0, -131, Graphics.TOP | Graphics.LEFT);
            image1 = Image.createImage(96, 65);
            image1.getGraphics().drawImage(tmp, 0, -196, Graphics.TOP | Graphics.LEFT);
            image4 = Image.createImage(96, 65);
            image4.getGraphics().drawImage(tmp, 0, -261, Graphics.TOP | Graphics.LEFT);
        } catch (IOException ex) {
            System.out.println(ex.toString());
        }
        loadTextImages();
    }

    /**
     * texts.png holds three labels of equal height stacked vertically: row 0 is the tries label,
     * row 1 fuel and row 2 shots. Each is copied out by drawing the strip shifted up by its row
     * times textHeight. If loading fails, tmp stays null and the sizes stay 0, so
     * Image.createImage(0, 0) throws IllegalArgumentException.
     */
    public void loadTextImages() {
        Image tmp = null;
        try {
            tmp = Image.createImage("/texts.png");
            textWidth = tmp.getWidth();
            textHeight = tmp.getHeight() / 3;
        } catch (IOException ex) {
            System.out.println(ex.toString());
        }

        ShotLive = Image.createImage(textWidth, textHeight);
        ShotLive.getGraphics().drawImage(tmp, 0, -textHeight * 2, Graphics.TOP | Graphics.LEFT);

        fuel_image = Image.createImage(textWidth, textHeight);
        fuel_image.getGraphics().drawImage(tmp, 0, -textHeight * 1, Graphics.TOP | Graphics.LEFT);

        TLives_image = Image.createImage(textWidth, textHeight);
        TLives_image.getGraphics().drawImage(tmp, 0, -textHeight * 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Builds two white, black-text images that render later blits. The level banner is measured
     * with trailing spaces to leave room for the number, and it is two font lines tall plus three
     * 2-pixel gaps. currentLevel must already be set, which is why startLevel calls this after
     * assigning it.
     */
    public void buildBanners() {
        int w1 = fontGS.stringWidth(" L E V E L -     ");
        int h = fontGS.getHeight();
        int spaceY = 2;

        levelImage = Image.createImage(w1 + 3, h + h + 3 * spaceY);
        Graphics g = levelImage.getGraphics();

        g.setColor(0xffffff);
        g.fillRect(0, 0, levelImage.getWidth(), levelImage.getHeight());

        g.setFont(fontGS);
        g.setColor(0);

        // build level banner
        g.drawString(" L E V E L - ".concat(String.valueOf(currentLevel)), 2, spaceY, Graphics.TOP | Graphics.LEFT);
        g.drawString("Press any key.", 2, spaceY + h + spaceY, Graphics.TOP | Graphics.LEFT);

        // build pause image
        w1 = fontGS.stringWidth(" P A U S E ");
        h = fontGS.getHeight();
        spaceY = 3;

        int dOffset = 4;
        pauseImage = Image.createImage(w1 + dOffset, h + 5);
        g = pauseImage.getGraphics();

        g.setColor(0xffffff);
        g.fillRect(0, 0, pauseImage.getWidth(), pauseImage.getHeight());

        g.setFont(fontGS);
        g.setColor(0);

        g.drawString(" P A U S E ", spaceY, spaceY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The order matters. track.reset(car) comes before the car is placed, because the placement
     * uses the playfield width. applyLevel loads the level before getScrollLimit and getFuelTiles
     * are read for the track length and the starting fuel.
     */
    public void startLevel(int level) {
        borderInset = 0;
        frameCounter = 1;
        animationCounter = 0;
        bullets = 3;
        prevBullets = 0;
        endFrame = 0;
        tries = MAX_TRIES;
        currentTimeSlot = 0;
        statusChanged = true;
        haveAMessage = false;
        requestStart = false;
        levelStarted = true;
        gameAbortInProgress = false;
        endWaysAnimation = false;
        needShotRect = false;
        pause = false;
        objects.removeAllElements();
        track.reset(car);
        // Centres the car in the playfield and puts it one pixel above the bottom. For example,
        // with a playfield width of 76 and a car width of 10, x = (4 + 76 - 10) / 2 - 5 + 3 = 33.
        car.setPosition((4 + track.getPlayfield().width - car.getRect().width) / 2
                - (car.getRect().width / 2) + 3, gameBottom - car.getRect().height - 1);

        applyLevel(level);

        this.currentLevel = level;
        buildBanners();

        trackLength = track.getScrollLimit();
        fuelPerRow = 100;
        // With a track length of 200 and 2 fuel ways, play starts at 200*(100-30)=14000, which is
        // 70%. Each refuel adds 15*200=3000 (15%), capped at 100%. Each updateFuel removes
        // fuelPerRow 100, so one percent lasts two calls.
        fuel = trackLength * (100 - track.getFuelTiles() * 15);

        prevPosition = 0;
    }

    /**
     * Turns the 1-based level into a 0-based track index clamped to 0..MAX_LEVELS-1: level 0 or 1
     * loads index 0, and level 7 loads index 4. It always returns true.
     */
    private boolean applyLevel(int level) {
        level--;
        if (level < 0) {
            level = 0;
        } else if (level > MAX_LEVELS - 1) {
            level = MAX_LEVELS - 1;
        }
        track.loadLevel(level);
        return true;
    }

    /**
     * No shot is fired during a crash or with zero bullets. The shot is a 2x4 kind-1 object whose
     * x is the car's centre minus 1 and whose top sits one pixel above the car: car posX 30 and
     * width 10 give x 34, covering pixels 34 and 35.
     */
    public void fireShot() {
        if (!isGameAbort() && bullets != 0) {
            soundEffects.playCoin();
            GameObject tmp = new GameObject();

            tmp.bounds.setPosition((car.getRect().posX + car.getRect().width / 2) - 1, car.getRect().posY - 1);
            tmp.kind = 1;

            objects.addElement(tmp);
            bullets--;
        }
    }

    public static void showReadyHint() {
        haveAMessage = true;
    }

    /**
     * Resets both counters, because the crash blink and the border animation count from zero. A
     * loss stores status as endFrame, which picks the end picture; the callers here pass 1 for
     * empty fuel and 2 for a hit. A win starts the win animation and saves the next level to
     * Settings, but only while the saved level is below MAX_LEVELS.
     */
    public static void endRound(boolean win, int status) {
        frameCounter = 0;
        animationCounter = 0;

        if (!win) {
            gameAbortInProgress = true;
            endFrame = status;
            soundEffects.playCrash();
        } else {
            endWaysAnimation = true;

            short level = Settings.getLevel();
            if (level < MAX_LEVELS) {
                Settings.save(Settings.getSpeed(), (level + 1), Settings.isMusicOn(),
                        Settings.isSoundOn(), Settings.isVibrateOn());
            }
        }
    }

    public void setCar(int frame) {
        car.loadFrame(frame);
    }

    public Bounds getCarBounds() {
        return car.getRect();
    }

    public void requestStart() {
        requestStart = true;
    }

    public void requestRedraw() {
        requestRedraw = true;
    }

    public static boolean isStartRequested() {
        return requestStart;
    }

    public static boolean isGameAbort() {
        return gameAbortInProgress;
    }

    public static boolean isEndOfGame() {
        return endWaysAnimation;
    }

    public boolean isSpinning() {
        return track.isHitTimerActive();
    }

    public void steerCar(int i) {
        car.moveLeft(true, i);
    }

    public void shiftCar(int i) {
        car.moveRight(true, i);
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void dismissHint() {
        haveAMessage = false;
        track.leaveStart();
    }

    public static void requestClearShots() {
        needShotRect = true;
    }

    /**
     * Setting tries to 0 makes render run the lose animation after the blink instead of resuming.
     * Starting from 14000 with fuelPerRow 100, fuel runs out on the 140th call.
     */
    public void updateFuel() {
        fuel -= fuelPerRow;
        if (fuel <= 0) {
            endRound(false, 1);
            tries = 0;
        }
    }

    /**
     * Objects are not spawned during a crash. A box from the left becomes kind 2, which moves
     * right; otherwise it becomes kind 3, which moves left. The caller's Bounds object itself is
     * stored, so later moves also change the caller's instance.
     */
    public void spawnObject(Bounds p, boolean isLeft) {
        if (isGameAbort()) {
            return;
        }
        GameObject tmp = new GameObject();

        tmp.bounds = p;
        if (isLeft) {
            tmp.kind = 2;
        } else {
            tmp.kind = 3;
        }
        objects.addElement(tmp);
    }

    /**
     * Only kinds 2 and 3 scroll down with the track; shots (kind 1) keep their own upward motion.
     */
    public void scrollObjects(int step) {
        for (int i = 0; i < objects.size(); i++) {
            GameObject tmp = (GameObject) objects.elementAt(i);
            if (tmp.kind > 1) {
                tmp.bounds.move(0, step);
                objects.setElementAt(tmp, i);
            }
        }
    }

    public void refuel() {
        soundEffects.playClick();
        fuel += 15 * trackLength;
        if (fuel > 100 * trackLength) {
            fuel = (100 * trackLength);
        }
    }

    /**
     * Bullets have no upper limit here; drawHud only clamps negative values.
     */
    public static void addBullet() {
        soundEffects.playClick();
        bullets++;
    }

    /**
     * Returns frameCounter during play and pause, and 0 in the other states. Before a start is
     * requested, the pre-start picture is drawn only once per requestRedraw call, so a redraw
     * request is needed to show it again.
     */
    public int render(Graphics g, int step) {
        if (!isStartRequested()) {
            if (requestRedraw) {
                g.drawImage(this.image, 0, 0, Graphics.TOP | Graphics.LEFT);
                requestRedraw = false;
            }
            return 0;
        }

        if (isEndOfGame()) {
            drawWin(g);
            return 0;
        }

        frameCounter++;
        // The crash blink runs until the counter reaches WHIRL_TIME. The counter grows by
        // step each frame plus 240 after each blink phase, and each phase also blocks this
        // thread for 240 ms. Afterwards one try is used and play resumes; on the last try the lose
        // animation runs each frame until gameOver.
        if (isGameAbort()) {
            animationCounter += step;
            if (animationCounter >= WHIRL_TIME) {
                // A try is used only when more than one remains; on the last one the lose
                // animation runs instead, so tries never drops below 1 here.
                if (tries > 1) {
                    tries--;
                    gameAbortInProgress = false;
                } else {
                    drawLose(g);
                    try {
                        Thread.sleep(15);
                    } catch (Exception ie) {
                    }
                }
            } else {
                if (animationCounter % step == 0) {
                    car.drawOrErase(g, true);
                    try {
                        Thread.sleep(240);
                    } catch (Exception ie) {
                    }
                    animationCounter += 240;
                }
                if (animationCounter % (2 * step) == 0) {
                    car.drawOrErase(g, false);
                    try {
                        Thread.sleep(240);
                    } catch (Exception ie) {
                    }
                    animationCounter += 240;
                }
            }
            return (0);
        } else if (pause) {
            g.drawImage(pauseImage, (screenWidth - SIDEBAR_WIDTH - pauseImage.getWidth()) / 2, 25, Graphics.TOP | Graphics.LEFT);
            return (frameCounter);
        } else {
            track.updateAndDraw(g);
            car.draw(g);

            updateObjects(g);

            drawHud(g);

            // The banner shows while the counter is 1 to 7 and is hidden from 8 to 17, when the
            // counter resets. That makes a 17-frame blink cycle with the banner visible for 7
            // frames.
            if (haveAMessage) {
                if (frameCounter < 8) {
                    // blink the level banner
                    g.drawImage(levelImage, (screenWidth - SIDEBAR_WIDTH - this.levelImage.getWidth()) / 2, (10), Graphics.TOP | Graphics.LEFT);
                }
                if (frameCounter > 16) {
                    frameCounter = 0;
                }
            }
        }
        return (frameCounter);
    }

    /**
     * Moves each object 2 pixels per call in its direction and draws it as a white box. A shot is
     * dropped when it leaves the top or when a clear has been requested. Otherwise its box is
     * passed to the track each frame, so the track can test it against obstacles.
     */
    private void updateObjects(Graphics g) {
        for (int i = 0; i < objects.size(); i++) {
            GameObject tmp = (GameObject) objects.elementAt(i);
            if (tmp.kind == 1) {
                // move up
                tmp.bounds.move(0, -SPEED_FACTOR);
                objects.setElementAt(tmp, i);

                if (needShotRect || tmp.bounds.posY < 0) {
                    needShotRect = false;
                    // Decrementing i after removal makes the next pass read the element that
                    // shifted into this slot, so no object is skipped.
                    objects.removeElementAt(i--);
                    track.resetShotBox();
                    continue;
                } else {
                    track.setShotBounds(tmp.bounds);
                }
            } else if (tmp.kind == 2) {
                // move right
                tmp.bounds.move(SPEED_FACTOR, 0);

                // Contact with a sideways object ends the whole level, because tries is set to 0
                // whatever tries remain. The test runs before the off-screen removal, so an object
                // still collides on its last frame.
                if (tmp.bounds.intersects(car.getRect())) {
                    endRound(false, 2);
                    tries = 0;
                }
                objects.setElementAt(tmp, i);

                if (tmp.bounds.posX + 3 > screenWidth - SIDEBAR_WIDTH) {
                    objects.removeElementAt(i--);
                    continue;
                }
            } else if (tmp.kind == 3) {
                // move left
                tmp.bounds.move(-SPEED_FACTOR, 0);

                if (tmp.bounds.intersects(car.getRect())) {
                    endRound(false, 2);
                    tries = 0;
                }
                objects.setElementAt(tmp, i);

                if (tmp.bounds.posX - 3 < 0) {
                    objects.removeElementAt(i--);
                    continue;
                }
            } else {
                // Kind 0 and any other kind are neither moved nor drawn.
                continue;
            }
            g.setColor(0xffffff);
            g.fillRect(tmp.bounds.posX, tmp.bounds.posY, tmp.bounds.width, tmp.bounds.height);
        }
    }

    private void drawWin(Graphics g) {
        endFrame = 4;
        if (animateBorder(g)) {
            gameOverWin = true;
        }
    }

    private void drawLose(Graphics g) {
        if (animateBorder(g)) {
            gameOver = true;
        }
    }

    /**
     * Uses borderInset as a step counter. Until it reaches gameBottom/2, each call draws a black
     * then a white outline, moving inward 2 pixels. After that, each call adds 2, and finalCoord =
     * gameBottom - delta + 1 moves back outward, widening a clip window through which the end
     * picture shows. With gameBottom 64 there are 16 inward calls (0 to 32), then 18 more (34 to
     * 68) before 68 >= 64 + 4 returns true.
     */
    private boolean animateBorder(Graphics g) {
        int delta = borderInset;

        if (delta < (gameBottom / 2)) { // draw shrinking frames until the middle is reached
            g.setColor(0);
            g.drawRect(delta, delta, screenWidth - 2 * delta - 1, gameBottom - 2 * delta - 1);
            delta++; // shrink beginning dimension by 1 pixel (from each side)
            g.setColor(0xffffff);
            g.drawRect(delta, delta, screenWidth - 2 * delta - 1, gameBottom - 2 * delta - 1);
            delta++; // shrink beginning dimension by 1 pixel (from each side)
        } else { // final stage is to draw border
            delta += 2;

            int finalCoord = gameBottom - delta + 1;
            g.setColor(0xffffff);
            g.drawRect(finalCoord, finalCoord, screenWidth - 2 * finalCoord - 1, gameBottom - 2 * finalCoord - 1);

            // now reset the clip rectangle to only copy the image contents
            g.setClip(finalCoord + 1, finalCoord + 1, screenWidth - 2 * finalCoord - 2, gameBottom - 2 * finalCoord - 2);
            if (endFrame == 1) {
                g.drawImage(this.image1, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            if (endFrame == 2) {
                g.drawImage(this.image2, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            if (endFrame == 3) {
                g.drawImage(this.image3, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            if (endFrame == 4) {
                g.drawImage(this.image4, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

        }
        g.setColor(0x000000);

        borderInset = delta;

        if (borderInset >= (gameBottom + 4)) {
            return (true); // done animating the banner
        }
        return (false);
    }

    /**
     * Fills the sidebar white, then stacks three label images, each followed by its value: tries,
     * fuel percent and bullets. menu.png is drawn below them. Every row is drawn again on every
     * call.
     */
    private void drawHud(Graphics g) {
        int left = screenWidth - SIDEBAR_WIDTH;
        int draw_pos = 0;

        g.setFont(fontGS);
        int fontHeight = fontGS.getHeight();

        g.setColor(0xffffff);
        g.fillRect(screenWidth - SIDEBAR_WIDTH, 0, SIDEBAR_WIDTH, gameBottom);

        g.drawImage(TLives_image, left, draw_pos, Graphics.TOP | Graphics.LEFT);
        draw_pos += (TLives_image.getHeight() + 2);
        drawSpacedText(g, Integer.toString(tries), draw_pos);
        draw_pos += fontHeight + 1;

        g.drawImage(fuel_image, left, draw_pos, Graphics.TOP | Graphics.LEFT);
        draw_pos += (fuel_image.getHeight() + 2);
        // Converts fuel units to a percent clamped to 0..100; for example, 14000 / 200 = 70.
        int disp_fuel = fuel / trackLength;
        if (disp_fuel < 0) {
            disp_fuel = 0;
        }
        if (disp_fuel > 100) {
            disp_fuel = 100;
        }

        drawSpacedText(g, Integer.toString(disp_fuel), draw_pos);
        draw_pos += fontHeight + 1;

        g.drawImage(ShotLive, left, draw_pos, Graphics.TOP | Graphics.LEFT);
        draw_pos += (ShotLive.getHeight() + 2);

        // Writes the clamp back to the field, so a negative count is stored as 0.
        if (bullets < 0) {
            bullets = 0;
        }
        drawSpacedText(g, Integer.toString(bullets), draw_pos);
        draw_pos += fontHeight + 1;

        g.drawImage(GSBorder, left, draw_pos, Graphics.TOP | Graphics.LEFT);


        // reset the previous values
        prevBullets = bullets;
        prevPosition = fuel;

        statusChanged = false;
    }

    /**
     * Centres the text in the sidebar, counting a 3-pixel gap between characters, and then draws
     * it one character at a time. For "70" with 5-pixel digits, the total is 10 + 3 = 13, so
     * drawing starts at (width - 20) + 3.
     */
    private void drawSpacedText(Graphics g, String text, int y_coord) {
        int l1 = fontGS.stringWidth(text);
        int l1Pos = (screenWidth - SIDEBAR_WIDTH) + (SIDEBAR_WIDTH - (l1 + ((text.length() - 1) * 3))) / 2;
        g.setColor(0x000000);
        for (int i = 0; i < text.length(); i++) {
            String tmpChar = text.substring(i, i + 1);
            g.drawString(tmpChar, l1Pos, y_coord, Graphics.TOP | Graphics.LEFT);
            l1Pos += fontGS.stringWidth(tmpChar);
            l1Pos += 3;
        }
    }

    /**
     * kind 1 is a shot, 2 moves right, 3 moves left, and 0 (the default) is ignored by
     * updateObjects; every new object starts as a 2x4 box at the origin.
     */
    class GameObject {

        public Bounds bounds = new Bounds();
        public int kind;

        public GameObject() {
            bounds.setBounds(0, 0, 2, 4);
            kind = 0;
        }
    }
}
