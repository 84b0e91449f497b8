/*
 * Stand-in for the phone's Nokia UI API class com.nokia.mid.sound.Sound, a device API that no
 * registry serves. There is no speaker here: it holds the tune it was given and whether it plays.
 */
package com.nokia.mid.sound;

public class Sound {

    private byte[] data;
    private int loops;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.loops = 0;
    }

    public void play(int loop) {
        this.loops = loop;
    }

    public void stop() {
        this.loops = 0;
    }
}
