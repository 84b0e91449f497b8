/*
 * Stand-in for the phone's Nokia UI API class com.nokia.mid.ui.FullCanvas, a device API that no
 * registry serves: a Canvas that takes the whole screen, with the soft keys sent to keyPressed.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
