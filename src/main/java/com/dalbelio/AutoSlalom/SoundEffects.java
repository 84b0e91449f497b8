/*
 * Plays the game's sound effects and looping melody through one Nokia Sound object and runs the
 * vibrator on crashes. Each play method reloads that object with its own tone data before playing,
 * so starting one clip replaces whatever was loaded. Each method checks the matching Settings flag
 * first, and those getters load the settings themselves on first use.
 */
package com.dalbelio.AutoSlalom;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

class SoundEffects 
{
    /**
     * Shared by every clip; the constructor loads the crash data into it so it is never null.
     */
    private final Sound sound;
    private static final byte[] crashSoundData = { 
        2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 21, 38, -60, -102, -126, 9, 
        -63, 37, -96, -126, -80, 73, 24, 0, 0 
    };
    private static final byte[] coinSoundData = { 
        2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 11, 36, -60, -107, -127, 56, 
        0, 0 
    };
    private static final byte[] uiSoundData = { 
        2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 9, 36, -59, 17, -128, 0 
    };
    private static final byte[] musicData = { 
        2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 100, 34, -11, 53, 21, 97, 8, 
        17, -127, 88, 24, -127, 8, 24, -127, -90, 24, 97, 88, 19, -127, 22, 19, 
        97, 8, 24, -127, -72, 19, -127, 8, 19, -127, 102, 24, 97, 102, 19, 97, 
        86, 16, -127, 24, 21, -127, -120, 16, -127, -120, 26, 97, -122, 21, 
        -127, 56, 17, 97, 54, 16, -127, -120, 27, -127, 56, 16, -127, 56, 22, 
        97, -122, 22, 97, -122, 0, 0 
    };
    
    public SoundEffects() {
        this.sound = new Sound(SoundEffects.crashSoundData, 1);
    }
    
    public void playCrash() {
        if (Settings.isSoundOn()) {
            this.sound.init(SoundEffects.crashSoundData, 1);
            // Plays the crash three times; the vibration below depends only on the vibration
            // setting, not on sound.
            this.sound.play(3);
        }
        vibrate(300);
    }
    
    public void playCoin() {
        if (Settings.isSoundOn()) {
            this.sound.init(SoundEffects.coinSoundData, 1);
            this.sound.play(1);
        }
    }
    
    public void playClick() {
        if (Settings.isSoundOn()) {
            this.sound.init(SoundEffects.uiSoundData, 1);
            this.sound.play(1);
        }
    }
    
    public void playMusic(final boolean play) {
        // Stopping doesn't wait for the melody check: the melody may have been switched off while
        // it played.
        if (!play || Settings.isMusicOn()) {
            if (play) {
                this.sound.init(SoundEffects.musicData, 1);
                // play(100) repeats the melody 100 times rather than endlessly.
                this.sound.play(100);
            }
            else {
                this.sound.stop();
            }
        }
    }
    
    private void vibrate(final int duration) {
        if (!Settings.isVibrateOn()) {
            return;
        }
        try {
            // Vibrates at frequency 100 for the given number of milliseconds; any exception is
            // ignored, so playCrash still returns normally.
            DeviceControl.startVibra(100, duration);
        }
        catch (Exception ex) {}
    }
}
