/*
 * Checks the measurement rules of the BLE code: the score tables and total of PulseRecorder, how
 * processPacket fills gaps in the wave stream, the frame builders and MotionRecord parser, and the
 * two peak detectors on a made-up pulse wave. The wave helper builds the 17-byte frame the parsers
 * read. Each test creates its own objects, so the tests need no set order, and Robolectric
 * supplies the Android classes they touch.
 */
package com.velvetia.goodhealthbpm;

import com.velvetia.ble.BlePacketBuilder;
import com.velvetia.ble.MotionRecord;
import com.velvetia.ble.PulseRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MeasureRulesTest {

    /**
     * Lays out seq at byte 3, pressure at byte 4 and six big-endian 16-bit samples from byte 5,
     * leaving bytes 0 to 2 zero. The casts keep only the low 8 bits of seq and pressure and the
     * low 16 of each sample; 300 becomes 0x01, 0x2C. Fewer than six samples throws
     * ArrayIndexOutOfBoundsException.
     */
    private static byte[] wave(int seq, int pressure, int... samples) {
        byte[] frame = new byte[17];
        frame[3] = (byte) seq;
        frame[4] = (byte) pressure;
        for (int i = 0; i < 6; i++) {
            frame[5 + 2 * i] = (byte) (samples[i] >> 8);
            frame[6 + 2 * i] = (byte) samples[i];
        }
        return frame;
    }

    @Test
    public void scoreTablesAndTotal() {
        PulseRecorder report = new PulseRecorder();
        // The systolic score steps from 1 to 3 between 129 and 130, and reaches 6 by 200.
        report.setSystolic(129);
        assertEquals(1, report.getSystolicScore());
        report.setSystolic(130);
        assertEquals(3, report.getSystolicScore());
        report.setSystolic(200);
        assertEquals(6, report.getSystolicScore());
        report.setSystolic(120);
        report.setDiastolic(80);
        report.setPulseRate(70);
        // With 120/80/70 the test expects a combined value of 93 and a first score sum of 5.
        assertEquals(93, report.getCombinedValue());
        assertEquals(5, report.getScoreSumA());
        // The level score reads I1 (lastIndex), not the inflation mark.
        report.measurement.peakIndex = 500;
        report.measurement.lastIndex = 4;
        assertEquals(6, report.getLevelScore());
        // The total asserted below depends on this average pulse as well as the three readings and
        // the level score.
        report.setAvgPulse(833);
        // A 5, B 1+1+1+4+1 = 8, C 6+1+1+1 = 9: 7.5 + 16 + 22.5 = 46.
        assertEquals(46, report.getTotalScore());
    }

    @Test
    public void sequenceGapsAreFilledWithTheLastSampleAcrossTheWrap() {
        PulseRecorder report = new PulseRecorder();
        report.processPacket(wave(177, 30, 1, 2, 3, 4, 5, 6));
        report.processPacket(wave(2, 31, 7, 8, 9, 10, 11, 12));
        // 178, 179, 0 and 1 are missing: 4 packets of 6 samples repeating 6.
        assertEquals(6 + 24 + 6, report.measurement.indexes.size());
        // Sample 29 is the last filler, repeating 6; sample 30 is the first sample of the packet
        // with sequence 2.
        assertEquals(6, (int) report.measurement.indexes.get(29));
        assertEquals(7, (int) report.measurement.indexes.get(30));
        // The filler also repeats the last pressure, 30, in the parallel values list.
        assertEquals(30, (int) report.measurement.values.get(29));
        // The jump from 2 to 60 skips 57 packets, yet the test expects only 60 filler samples (ten
        // packets' worth) plus the 6 new ones.
        report.processPacket(wave(60, 32, 1, 1, 1, 1, 1, 1));
        assertEquals(36 + 60 + 6, report.measurement.indexes.size());
        // A frame one byte short of 17 is refused with -1.
        assertEquals(-1, report.processPacket(new byte[16]));
    }

    @Test
    public void framesAreBuiltAndParsed() {
        // The OME frame is "OME", each argument as four digits, then a carriage return.
        assertArrayEquals("OME00020001\r".getBytes(StandardCharsets.US_ASCII),
                BlePacketBuilder.buildOmeFrame(2, 1));
        // After "OMM" and the payload come two bytes 0 and 7, which equal 1 + 2 + 4 as a
        // big-endian 16-bit sum, then 13.
        assertArrayEquals(new byte[] {'O', 'M', 'M', 1, 2, 4, 0, 7, 13},
                BlePacketBuilder.buildChecksumFrame(new byte[] {1, 2, 4}));
        Calendar date = Calendar.getInstance();
        date.set(2026, Calendar.DECEMBER, 16, 9, 5, 7);
        // Calendar.DECEMBER is 11, but the frame shows 12, so the month is one-based; the year
        // keeps only its last two digits.
        assertArrayEquals("OMS01261216\r".getBytes(StandardCharsets.US_ASCII),
                BlePacketBuilder.buildDateFrame(date.getTime()));
        assertArrayEquals("OMS02090507\r".getBytes(StandardCharsets.US_ASCII),
                BlePacketBuilder.buildTimeFrame(date.getTime()));

        // Byte 3 gives the type and byte 4 the status. Status 150 and sample 65535 come back
        // positive, so both are read unsigned.
        MotionRecord record = MotionRecord.parse(wave(9, 150, 300, 2, 3, 4, 5, 65535));
        assertEquals(9, record.type);
        assertEquals(150, record.status);
        assertEquals(300, (int) record.values.get(0));
        assertEquals(65535, (int) record.values.get(5));
        assertNull(MotionRecord.parse(new byte[16]));
    }

    @Test
    public void peakDetectorsFindTheBeatAndItsPeaks() {
        // One beat every 100 samples: a rise to a main peak, a notch, a second and a third wave.
        int[] beat = new int[100];
        // Main peak at sample 10 with height 100, a notch and second wave near 30, a broad third
        // wave near 55, on a baseline falling from 15 to 0.
        for (int i = 0; i < 100; i++) {
            beat[i] = 1000 + (int) (100 * Math.exp(-Math.pow((i - 10) / 4.0, 2))
                    + 15 * Math.exp(-Math.pow((i - 30) / 5.0, 2))
                    + 30 * Math.exp(-Math.pow((i - 55) / 10.0, 2)) + 15 * (100 - i) / 100.0);
        }
        PeakDetector2 stream = new PeakDetector2();
        int found = -1;
        // Feeds up to twelve beats, stopping at the first non-negative index that addSample
        // returns.
        for (int i = 0; i < 1200 && found < 0; i++) {
            found = stream.addSample(beat[i % 100]);
        }
        // The index falls on the main peak of a beat, and the measured beat length is the
        // 100-sample period.
        assertEquals(10, found % 100);
        assertEquals(100, stream.peakLength);
        // The window starts 120 samples before the found peak and runs for 100 samples, so it
        // holds the previous beat's main peak 20 samples in.
        SampleWindow window = stream.getWindow(found - 120, 100);
        PulseBeat pulse = new PeakDetector().detectPeaks(window);
        assertTrue(pulse.flag);
        assertEquals(100, pulse.value);
        // Both rate and tempo must come out positive, with tempo above rate.
        assertTrue(pulse.rate > 0 && pulse.tempo > pulse.rate);

        SampleWindow flat = new SampleWindow();
        flat.samples = new ArrayList<>();
        // A window with no samples gives null rather than a beat.
        assertNull(new PeakDetector().detectPeaks(flat));
    }
}
