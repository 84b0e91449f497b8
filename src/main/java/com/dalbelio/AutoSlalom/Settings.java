/*
 * Caches the game options (speed, level, music, sound, vibration) in static fields backed by one
 * five-byte record in the RMS store AutoSlalomParams. load opens the store, writes defaults on
 * first run or else reads record 1, and marks the cache loaded. The getters load on first use and
 * close the store right away. save writes record 1 through the open store or briefly reopens it,
 * then updates the cache. writeDefaults, load and save all use the byte order speed, level, then
 * the three flags.
 */
package com.dalbelio.AutoSlalom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Settings 
{
    /**
     * Open between load and closeStore; null when closed, which save checks to decide whether to
     * reopen.
     */
    private static RecordStore store;
    private static byte level;
    private static byte speed;
    private static boolean musicOn;
    private static boolean soundOn;
    private static boolean vibrateOn;
    /**
     * Once true, load reopens the store without rereading it, and the getters skip loading.
     */
    private static boolean loaded;
    
    private Settings() {
    }
    
    /**
     * Called only when the store is empty, so addRecord creates record 1, the id that load and
     * save use.
     */
    private static void writeDefaults() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(out);
        try {
            byte[] byteArray;
            try {
                dataOutputStream.writeByte(0);
                dataOutputStream.writeByte(1);
                dataOutputStream.writeBoolean(true);
                dataOutputStream.writeBoolean(true);
                dataOutputStream.writeBoolean(true);
                byteArray = out.toByteArray();
                dataOutputStream.close();
            }
            catch (IOException ex) {
                // Rethrown so one catch handles both serialization and storage failures.
                throw new RecordStoreException();
            }
            // The cache is set only after the record is added; on failure the fields keep their
            // defaults of 0 and false and the store is closed.
            Settings.store.addRecord(byteArray, 0, byteArray.length);
            Settings.speed = 0;
            Settings.level = 1;
            Settings.musicOn = true;
            Settings.soundOn = true;
            Settings.vibrateOn = true;
        }
        catch (RecordStoreException ex2) {
            System.out.println(ex2.toString());
            closeStore();
        }
    }
    
    public static void load() {
        try {
            Settings.store = RecordStore.openRecordStore("AutoSlalomParams", true);
            // The store is opened before this check, so a repeat call leaves it open; the getters
            // and save pair load with closeStore.
            if (Settings.loaded) {
                return;
            }
            if (Settings.store.getNumRecords() == 0) {
                writeDefaults();
            }
            else {
                final byte[] record = Settings.store.getRecord(1);
                if (record != null) {
                    try {
                        final ByteArrayInputStream in = new ByteArrayInputStream(record);
                        final DataInputStream dataInputStream = new DataInputStream(in);
                        Settings.speed = dataInputStream.readByte();
                        Settings.level = dataInputStream.readByte();
                        Settings.musicOn = dataInputStream.readBoolean();
                        Settings.soundOn = dataInputStream.readBoolean();
                        // A record shorter than five bytes throws here: fields read before the
                        // failure keep their new values, the rest stay unchanged, and loaded is
                        // still set.
                        Settings.vibrateOn = dataInputStream.readBoolean();
                    }
                    catch (IOException ex) {}
                }
            }
            Settings.loaded = true;
        }
        catch (RecordStoreException ex2) {}
    }
    
    public static void closeStore() {
        if (Settings.store != null) {
            try {
                Settings.store.closeRecordStore();
            }
            catch (RecordStoreException ex) {}
            Settings.store = null;
        }
    }
    
    public static void save(final int speed, final int level, final boolean musicOn,
            final boolean soundOn, final boolean vibrateOn) {
        // A level below the cached one drops the whole call: with level 3 cached, save(s, 2, ...)
        // writes nothing and changes no option, so save never lowers the saved level.
        if (level < Settings.level) {
            return;
        }
        try {
            byte[] byteArray;
            try {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(out);
                dataOutputStream.writeByte(speed);
                dataOutputStream.writeByte(level);
                dataOutputStream.writeBoolean(musicOn);
                dataOutputStream.writeBoolean(soundOn);
                dataOutputStream.writeBoolean(vibrateOn);
                byteArray = out.toByteArray();
                dataOutputStream.close();
            }
            catch (IOException ex) {
                throw new RecordStoreException();
            }
            // An already open store stays open; otherwise load opens it and the finally block
            // closes it even if the write throws.
            if (Settings.store != null) {
                Settings.store.setRecord(1, byteArray, 0, byteArray.length);
            }
            else {
                load();
                try {
                    Settings.store.setRecord(1, byteArray, 0, byteArray.length);
                }
                finally {
                    closeStore();
                }
            }
        }
        catch (RecordStoreException ex2) {}
        // The cache is updated even when the write failed; the byte cast keeps the low 8 bits, as
        // writeByte does, so 130 reads back as -126.
        Settings.speed = (byte)speed;
        Settings.level = (byte)level;
        Settings.musicOn = musicOn;
        Settings.soundOn = soundOn;
        Settings.vibrateOn = vibrateOn;
    }
    
    public static short getSpeed() {
        if (!Settings.loaded) {
            load();
            closeStore();
        }
        return Settings.speed;
    }
    
    public static short getLevel() {
        if (!Settings.loaded) {
            load();
            closeStore();
        }
        // Clamps the level to 1..MAX_LEVELS and writes the result back to the cache, so a stored 0
        // returns 1.
        if (Settings.level < 1) {
            Settings.level = 1;
        }
        if (Settings.level > GameScreen.MAX_LEVELS) {
            Settings.level = GameScreen.MAX_LEVELS;
        }
        return Settings.level;
    }
    
    public static boolean isMusicOn() {
        if (!Settings.loaded) {
            load();
            closeStore();
        }
        return Settings.musicOn;
    }
    
    public static boolean isSoundOn() {
        if (!Settings.loaded) {
            load();
            closeStore();
        }
        return Settings.soundOn;
    }
    
    public static boolean isVibrateOn() {
        if (!Settings.loaded) {
            load();
            closeStore();
        }
        return Settings.vibrateOn;
    }
}
