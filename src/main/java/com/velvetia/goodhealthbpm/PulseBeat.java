/*
 * A mutable record with public fields and no methods; a new instance starts unflagged, with all
 * four counts at zero.
 */
package com.velvetia.goodhealthbpm;

/**
 * One beat found by PeakDetector.detectPeaks and averaged by PulseRecorder. value is the window's
 * sample count (PP), rate the second peak offset (AS), tempo the midpoint offset (ST) and speed
 * the rise offset (SR); flag tells whether the beat's peaks are valid.
 */
public class PulseBeat {
    public boolean flag = false;
    public int value = 0, rate = 0, tempo = 0, speed = 0;
}
