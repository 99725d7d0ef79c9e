package com.ixdenia.timetrainer.app.utils;

public class Utils {


    /**
     * Calculates the length of the bar buffer, rounded up to an even number of bytes.
     * @param BYTES_PER_SECOND audio bytes per second
     * @param bpm beats per minute
     * @return length of one beat in bytes
     */
    public static int calculateBarLength(final int BYTES_PER_SECOND, int bpm) {
        // This is bytes per second times seconds per beat: 88200 at 130 BPM gives 40707.7, floored
        // to 40707.
        int res = (int) Math.floor(BYTES_PER_SECOND * 60.0f / bpm);
        // An odd 40707 becomes 40708, so a beat never ends halfway through a 2-byte sample.
        if(res % 2 != 0) return res + 1;
        return res;
    }

    /**
     * Scales 16-bit little-endian PCM in place, a whole sample at a time, so 0.5 halves each
     * sample instead of each byte.
     */
    public static void scaleSamples(byte[] data, float volume) {
        for (int i = 0; i + 1 < data.length; i += 2) {
            int sample = (int) ((short) ((data[i + 1] << 8) | (data[i] & 0xff)) * volume);
            data[i] = (byte) sample;
            data[i + 1] = (byte) (sample >> 8);
        }
    }

    public static void  log(String msg) {
    }
}
