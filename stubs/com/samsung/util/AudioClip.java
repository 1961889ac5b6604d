package com.samsung.util;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Stands in for the Samsung handset sound API (com.samsung.util.AudioClip), which only Samsung
 * phones carry. It keeps the members GameScreen calls and plays the clip's bytes through the MIDP
 * media API (javax.microedition.media). The content type is taken from the bytes themselves:
 * "RIFF" is WAV, "MThd" MIDI, "MMMD" SMAF, "ID3" or an MPEG frame sync MP3; anything else is
 * handed over as WAV. The type argument of the constructor is kept but not needed.
 */
public class AudioClip {
    private final Player player;

    public AudioClip(int type, byte[] audioData, int audioOffset, int audioLength) throws java.io.IOException {
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(audioData, audioOffset, audioLength),
                    contentType(audioData, audioOffset, audioLength));
            player.realize();
        } catch (javax.microedition.media.MediaException e) {
            throw new java.io.IOException(e.getMessage());
        } catch (IllegalArgumentException e) {
            // MicroEmulator's WAV player throws this when the machine has no sound device.
            throw new java.io.IOException(e.getMessage());
        }
    }

    private static String contentType(byte[] data, int offset, int length) {
        if (startsWith(data, offset, length, "RIFF")) {
            return "audio/x-wav";
        }
        if (startsWith(data, offset, length, "MThd")) {
            return "audio/midi";
        }
        if (startsWith(data, offset, length, "MMMD")) {
            return "application/vnd.smaf";
        }
        if (startsWith(data, offset, length, "ID3")
                || length >= 2 && (data[offset] & 0xff) == 0xff && (data[offset + 1] & 0xe0) == 0xe0) {
            return "audio/mpeg";
        }
        return "audio/x-wav";
    }

    private static boolean startsWith(byte[] data, int offset, int length, String magic) {
        if (length < magic.length()) {
            return false;
        }
        for (int i = 0; i < magic.length(); i++) {
            if (data[offset + i] != (byte) magic.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Plays from the start. loop is the number of times to play, 0 meaning without end; volume runs
     * from 0 to 5.
     */
    public void play(int loop, int volume) {
        try {
            player.stop();
            player.setMediaTime(0L);
            // MicroEmulator's setLoopCount(n) starts the sound and plays it n + 1 times, so the
            // default count of 1 (play once) is left as it is.
            if (loop != 1) {
                player.setLoopCount(loop > 0 ? loop : -1);
            }
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume * 20);
            }
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        try {
            player.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        player.close();
    }
}
