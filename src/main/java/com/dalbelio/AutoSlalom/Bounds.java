/*
 * Axis-aligned rectangle kept in two forms at once: corner plus size (posX, posY, width, height)
 * and edges (left, top, right, bottom). Each constructor and mutator writes one form and then
 * calls sync to rebuild the other, so after any method call both forms describe the same box.
 */
package com.dalbelio.AutoSlalom;

public class Bounds {

    public int posX, posY;             // top-left corner of object
    public int width, height;          // width and height of object
    public int left, top, right, bottom;

    public Bounds(int l, int t, int r, int b) {
        left = l;
        top = t;
        right = r;
        bottom = b;
        sync(true);
    }

    public Bounds() {
        right = left = bottom = top = 0; // set the bounds coordinates to 0
        sync(true);// synchronize
    }

    public void setBounds(int l, int t, int width, int height) // update to new values
    {
        left = l;
        top = t;
        right = left + width;
        bottom = top + height;
        sync(true);
    }

    public void copyFrom(Bounds src) {
        posX = src.posX;
        posY = src.posY;
        width = src.width;
        height = src.height;

        sync(false);
    }

    public void move(int deltaX, int deltaY) {
        posX += deltaX;
        posY += deltaY;
        sync(false);
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
        sync(false);
    }

    /**
     * Size grows about the fixed top-left corner; for example, width 2 scaled by 3 becomes 6, and
     * right moves to posX + 6.
     */
    public void scale(int factorX, int factorY) {
        width *= factorX;
        height *= factorY;

        sync(false);
    }

    /**
     * Builds the overlap from the larger left and top edges and the smaller right and bottom
     * edges. The overlap must have positive width and height, so boxes that only touch do not
     * count: spans 0..10 and 10..20 give right 10 and left 10, which returns false.
     */
    public boolean intersects(Bounds b) {
        Bounds temp = new Bounds();
        temp.left = Math.max(b.left, left);
        temp.top = Math.max(b.top, top);
        temp.right = Math.min(b.right, right);
        temp.bottom = Math.min(b.bottom, bottom);

        if ((temp.right <= temp.left) || (temp.bottom <= temp.top)) {
            return false;
        }
        return true;
    }

    private void sync(boolean fromBounds) {
        if (fromBounds) {
            posX = left;
            posY = top;
            width = right - left;
            height = bottom - top;
        } else {
            left = posX;
            top = posY;
            right = posX + width;
            bottom = posY + height;
        }
    }
}
