/*
 * Stand-in for the Nokia UI API's Sound (the phone's speaker), which no registry serves. It keeps
 * its state and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {

    private byte[] data;
    private int type;
    private int gain = 255;
    private int loops;
    private boolean playing;

    public Sound(int freq, long duration) {
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
        playing = false;
    }

    public void setGain(int gain) {
        this.gain = Math.max(0, Math.min(255, gain));
    }

    /**
     * playing stays true until stop or init; Nokia's Sound stops by itself when the tone ends.
     */
    public void play(int loops) {
        this.loops = loops;
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
