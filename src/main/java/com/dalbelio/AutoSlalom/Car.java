/*
 * Models the player's car as an 8x12 sprite cut from an image sheet, placed by a Bounds rectangle
 * that horizontal moves keep inside [minX, maxX]. The constructor picks the sprite frame from the
 * saved speed setting and then sizes the rectangle from that frame. moveLeft and moveRight both
 * end in moveBy, which does the clamping. A nonzero mode locks out key steering and forces drift
 * in one direction until setPosition resets it to 0. Drawing either blits the sprite at the
 * rectangle's corner or fills that area black to erase it.
 */
package com.dalbelio.AutoSlalom;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Car 
{
    private Bounds rect;
    private Image image;
    private int minX;
    private int maxX;
    /**
     * 0 lets keys steer normally; 1 turns every non-key move rightward, 2 turns every non-key move
     * leftward, and any value above 0 ignores key moves.
     */
    private int mode;
    private int width;
    private int height;
    
    public Car(int minX, int maxX) {
        this.minX = minX;
        this.maxX = maxX;
        // Speed 0 selects frame 1; this must run before the Bounds are sized, because it sets
        // width and height.
        this.loadFrame(Settings.getSpeed() + 1);
        this.rect = new Bounds();
        this.rect.setBounds(0, 0, this.width, this.height);
    }
    
    public void loadFrame(final int frame) {
        try {
            final Image image = Image.createImage("/cars.png");
            this.image = Image.createImage(8, 12);
            // cars.png is a vertical strip of 12-pixel frames. Frame n starts at y = 12*(n-1), so
            // n = 3 draws the sheet shifted up 24.
            this.image.getGraphics().drawImage(image, 0, -12 * (frame - 1), Graphics.LEFT | Graphics.TOP);
            this.width = this.image.getWidth();
            this.height = this.image.getHeight();
        }
        catch (IOException ex) {
            System.out.println(ex.toString());
        }
    }
    
    public void setPosition(final int x, final int y) {
        this.rect.setPosition(x, y);
        this.mode = 0;
    }
    
    public Bounds getRect() {
        return this.rect;
    }
    
    public void setMode(final int mode) {
        this.mode = mode;
    }
    
    public void moveBy(final int distance) {
        this.rect.move(distance, 0);
        // Keeps the car within [minX, maxX - width]: with minX 10, maxX 100 and width 8, a move to
        // posX 95 is clamped to 92.
        if (this.rect.posX < this.minX) {
            this.rect.setPosition(this.minX, this.rect.posY);
        }
        if (this.rect.posX + this.rect.width > this.maxX) {
            this.rect.setPosition(this.maxX - this.rect.width, this.rect.posY);
        }
    }
    
    public void moveLeft(final boolean fromKey, final int distance) {
        if (GameScreen.isGameAbort()) {
            return;
        }
        if (this.mode > 0 && fromKey) {
            return;
        }
        // The redirected call passes fromKey false so it is not blocked, and moveRight does not
        // redirect in mode 1, so the two calls cannot loop.
        if (this.mode == 1) {
            this.moveRight(false, distance);
            return;
        }
        this.moveBy(-distance);
    }
    
    public void moveRight(final boolean fromKey, final int distance) {
        if (GameScreen.isGameAbort()) {
            return;
        }
        if (this.mode > 0 && fromKey) {
            return;
        }
        if (this.mode == 2) {
            this.moveLeft(false, distance);
            return;
        }
        this.moveBy(distance);
    }
    
    public void draw(final Graphics graphics) {
        graphics.drawImage(this.image, this.rect.posX, this.rect.posY, Graphics.LEFT | Graphics.TOP);
    }
    
    public void drawOrErase(final Graphics graphics, final boolean erase) {
        if (!erase) {
            graphics.drawImage(this.image, this.rect.posX, this.rect.posY, Graphics.LEFT | Graphics.TOP);
        }
        else {
            // Erasing fills the car's rectangle with color 0 (black) instead of restoring what was
            // underneath.
            graphics.setColor(0);
            graphics.fillRect(this.rect.posX, this.rect.posY, this.rect.width, this.rect.height);
        }
    }
}
