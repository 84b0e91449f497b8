/*
 * Stand-in for the phone's Nokia UI API class com.nokia.mid.ui.DeviceControl, a device API that no
 * registry serves. There is no vibra motor here: a start is only noted.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    private static long vibraEnd;

    private DeviceControl() {
    }

    public static void startVibra(int freq, long duration) {
        vibraEnd = System.currentTimeMillis() + duration;
    }
}
