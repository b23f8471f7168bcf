// Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's speaker is a
// device: this keeps the tone's data and whether it plays, and makes no sound.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    private final byte[] data;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loops) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
