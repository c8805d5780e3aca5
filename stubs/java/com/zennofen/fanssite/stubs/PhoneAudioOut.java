package com.zennofen.fanssite.stubs;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;

/**
 * Stand-in for the phone's audio output: Robolectric's AudioTrack takes sound as fast as the player
 * writes it; this one takes it at the pace of the phone's clock, and none while stalled.
 */
@Implements(AudioTrack.class)
public class PhoneAudioOut extends ShadowAudioTrack {
    /** While set, the audio output takes no sound: the player stalls, still playing. */
    public static volatile boolean stalled;
    @RealObject private AudioTrack track;
    private double playedMs;
    private long base = -1;

    @Implementation
    @Override
    protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
        long now = SystemClock.uptimeMillis();
        if (base < 0 || now - base > playedMs + 100) base = now - (long) playedMs; // no credit for silence
        if (stalled || playedMs > now - base + 100) return 0;
        int written = super.native_write_native_bytes(data, position, size, format, blocking);
        playedMs += written * 1000.0 / (track.getSampleRate() * track.getFormat().getFrameSizeInBytes());
        return written;
    }
}
