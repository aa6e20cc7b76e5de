/*
 * Extracts pulse-shape features from a window of integer samples. detectPeaks splits the samples
 * into alternating local minima and maxima. It then picks the highest maximum, the lowest minimum
 * before it, a second maximum after it and a third maximum after that, and turns their sample
 * positions into a PulseBeat whose flag comes from isValidPeak. Results stay in instance fields,
 * so getPeakValue and getMinValue describe the last window, and one instance carries state from
 * one window to the next.
 */
package com.velvetia.goodhealthbpm;

import com.velvetia.ble.CommonUtils;

import java.util.ArrayList;

public class PeakDetector {
    private enum PeakState {
        FINDING_UPWARD_START ,
        FINDING_UPWARD_MINIMUM ,
        FINDING_PEAK ,
        FINDING_SECOND_PEAK_WAIT ,
        FINDING_SECOND_PEAK ,
        FINDING_SECOND_BOTTOM ,
        FINDING_THIRD_PEAK ,
        FINDING_THIRD_BOTTOM ,
        WAIT_STABLE ;
    }

    private static final String TAG = PeakDetector.class.getSimpleName();
    private int minSample  = Integer.MAX_VALUE;
    private int maxSample  = Integer.MIN_VALUE;
    private int secondPeakValue  = Integer.MIN_VALUE;
    private int secondPeakIndex  = 0;
    private int referenceValue  = Integer.MAX_VALUE;
    private int midIndex  = 0;
    private int peakValue  = Integer.MIN_VALUE;
    private int peakIndex  = 0;
    private int valleyValue  = Integer.MAX_VALUE;
    private int valleyIndex  = 0;
    private int recentMax  = Integer.MIN_VALUE;
    private int sampleCount  = 0;
    /**
     * Sample index of the third peak accepted by an earlier call; it is never reset, so it links
     * successive windows.
     */
    private int lastThirdPeakIndex  = 0;
    /**
     * Lowest local minimum of the last window that had at least one maximum; getMinValue returns
     * it.
     */
    private int troughMinimum  = Integer.MAX_VALUE;

    public int getPeakValue() {
        return peakValue;
    }

    /**
     * Returns null for a null or empty window. Fields are rewritten only for the features found in
     * this window, so a missing feature keeps the previous call's value, and the PulseBeat is
     * still built from it.
     */
    public PulseBeat detectPeaks(SampleWindow window) {
        if (window != null && window.samples != null && window.samples.size() > 0) {
            int size = window.samples.size();
            PeakState mTestState = PeakState.WAIT_STABLE;

            int prev = window.samples.get(0);
            ArrayList<IntPair> upLocation = new ArrayList<>();
            ArrayList<IntPair> downLocation = new ArrayList<>();

            int currentMax = prev;
            int currentMin = prev;
            int maxIdx = 0;
            int minIdx = 0;
            // Starting in the falling state makes the lists alternate minimum, maximum, minimum
            // and so on, so downLocation[i] lies just before upLocation[i] and downLocation is
            // never the shorter list. Flat steps never switch direction, and the run still open at
            // the end of the window is not recorded.
            boolean isUpward = false;

            // split the samples into local maxima (upLocation) and local minima (downLocation)
            for (int idx = 0; idx < size; ++idx) {
                int val = window.samples.get(idx);
                int diff = val - prev;
                if (isUpward) {
                    if (currentMax < val) {
                        currentMax = val;
                        maxIdx = idx;
                    }

                    if (diff < 0) {
                        upLocation.add(new IntPair(maxIdx, currentMax));
                        isUpward = false;
                        currentMin = Integer.MAX_VALUE;
                    }
                } else {
                    if (currentMin > val) {
                        currentMin = val;
                        minIdx = idx;
                    }

                    if (diff > 0) {
                        downLocation.add(new IntPair(minIdx, currentMin));
                        isUpward = true;
                        currentMax = Integer.MIN_VALUE;
                    }
                }

                prev = val;
            }

            // With at least one maximum, the alternation guarantees at least one minimum, so
            // downLocation.get(0) below cannot fail.
            if (upLocation.size() > 0) {
                IntPair highestPeak = upLocation.get(0);
                CommonUtils.logDebug(TAG, String.format("Measure Count Max: %d, Min:%d", upLocation.size(), downLocation.size()));
                int startIndex = 0;
                int n1 = upLocation.size();
                int total = downLocation.size();

                for (int i = 0; i < upLocation.size(); i++) {
                    IntPair pair = upLocation.get(i);
                    if (pair.value > highestPeak.value) {
                        startIndex = i;
                        highestPeak = upLocation.get(i);
                    }
                }

                this.troughMinimum = (downLocation.get(0)).value;
                for (IntPair down : downLocation) {
                    if (this.troughMinimum > down.value) {
                        this.troughMinimum = down.value;
                    }
                }

                this.peakValue = highestPeak.value;
                this.peakIndex = highestPeak.index;

                this.valleyValue = Integer.MAX_VALUE;

                // walk back from the highest peak to find the lowest preceding minimum
                int sampleThreshold = this.peakIndex;
                // downLocation[startIndex] is the minimum just before the highest peak. The walk
                // moves back through earlier minima and stops after the first one that lies before
                // half the peak's index. Example: a peak at sample 40 with minima at 35, 28 and 15
                // checks all three and stops at 15.
                for (int i = startIndex; total > i && i >= 0; i--) {
                    IntPair bottom = downLocation.get(i);
                    if (bottom.value < this.valleyValue) {
                        this.valleyValue = bottom.value;
                        this.valleyIndex = bottom.index;
                    }

                    if (bottom.index < sampleThreshold / 2) {
                        break;
                    }
                }

                // second peak: first maximum after the highest one that rises more than 8 above the following minima
                sampleThreshold = startIndex + 1;
                // sp is the offset in upLocation from the highest peak to the maximum being
                // tested. The two minima right after the highest peak stay fixed as references;
                // for example, a maximum of 110 after a minimum of 100 passes, since 10 > 8.
                int sp = 1;
                if (total > sampleThreshold) {
                    IntPair valleyTemp = downLocation.get(sampleThreshold);
                    IntPair valleyTemp1 = null;
                    if (total > (sp + startIndex + 1)) {
                        valleyTemp1 = downLocation.get(sp + startIndex + 1);
                    }

                    while (n1 > sampleThreshold) {
                        IntPair topTemp = upLocation.get(sampleThreshold);
                        if (topTemp.value - valleyTemp.value > 8 || (valleyTemp1 != null && topTemp.value - valleyTemp1.value > 8)) {
                            this.secondPeakValue = topTemp.value;
                            this.secondPeakIndex = topTemp.index;
                            break;
                        }

                        sampleThreshold = startIndex + ++sp;
                    }
                }

                // third peak, searched after the second one
                IntPair peakTemp = null;
                // The search starts at the maximum after the second peak. If no second peak was
                // found, sampleThreshold here is at least the size of downLocation, so the search
                // is skipped.
                sampleThreshold = startIndex + sp + 1;
                if (total > sampleThreshold) {
                    IntPair tempBottom = downLocation.get(sampleThreshold);
                    while (n1 > sampleThreshold) {
                        IntPair candidate = upLocation.get(sampleThreshold);

                        if (total > (sampleThreshold)) {
                            IntPair bottomCache = downLocation.get(sampleThreshold);
                            if (bottomCache.value < tempBottom.value) {
                                tempBottom = bottomCache;
                            }

                        }

                        // tempBottom is the lowest minimum since the second peak. A candidate
                        // whose rise over tempBottom plus its excess over the second peak is at
                        // most 25 counts as weak. A weak candidate is skipped unless it lies
                        // within 10 samples of a positive lastThirdPeakIndex. Example: bottom 90,
                        // second peak 105 and candidate 110 give 20 + 5 = 25, which is weak; a
                        // candidate of 112 gives 29 and is accepted.
                        if ((candidate.value - tempBottom.value) + (candidate.value - this.secondPeakValue) <= 25) {
                            int diff = Math.abs(this.lastThirdPeakIndex - candidate.index);
                            if (this.lastThirdPeakIndex <= 0 || diff > 10) {
                                sampleThreshold ++;
                                continue;
                            }
                        }

                        this.lastThirdPeakIndex = candidate.index;
                        peakTemp = candidate;
                        break;
                    }
                }

                if (peakTemp != null) {
                    // Integer division rounds down: a second peak at 30 and a third at 51 give 40.
                    this.midIndex = (this.secondPeakIndex + peakTemp.index) / 2;
                    this.referenceValue = window.samples.get(this.midIndex);
                }
            }

            PulseBeat range = new PulseBeat();
            range.flag = isValidPeak();
            // speed is half the distance from valley to peak, floored at 0. rate and tempo
            // subtract speed from the valley-to-second-peak and valley-to-midIndex distances, and
            // are set only when the flag is set. Valley 10, peak 20, second peak 30 and mid 40
            // give 5, 15 and 25.
            range.speed = this.peakIndex - this.valleyIndex;
            if (range.speed < 0) range.speed = 0;
            range.speed = range.speed / 2;
            if (range.flag) {
                if (this.secondPeakIndex != -1)
                    range.rate = this.secondPeakIndex - this.valleyIndex - range.speed;

                if (this.midIndex != -1)
                    range.tempo = this.midIndex - this.valleyIndex - range.speed;
            }
            range.value = window.samples.size();
            CommonUtils.logDebug(TAG, String.format("max1:%d, min1:%d, max2:%d, min2:%d",
                    this.peakIndex, this.valleyIndex, this.secondPeakIndex, this.midIndex));
            CommonUtils.logDebug(TAG, String.format("PP:%d, SR:%d, ST:%d, AS:%d",
                    range.value, range.speed, range.tempo, range.rate));
            return range;
        }
        return null;
    }

    public int getMinValue() {
        return troughMinimum;
    }

    /**
     * Requires all four positions to be above zero, so a feature at sample 0 counts as missing.
     * The highest peak must be more than 5 above the second (120 and 112 pass), the peak must come
     * before the second peak, and the valley must come before midIndex.
     */
    public boolean isValidPeak() {
        int max = this.peakValue - this.secondPeakValue;

        int count = 0;
        if (this.peakIndex > 0) count++;
        if (this.secondPeakIndex > 0) count++;
        if (this.valleyIndex > 0) count++;
        if (this.midIndex > 0) count++;

        String s = String.format("C: %d, Max:%d, Min:%d, D1:%d, D2:%d",
                count, max, this.valleyValue - this.referenceValue, this.peakValue - this.valleyValue, this.secondPeakValue - this.referenceValue);

        CommonUtils.logDebug(TAG, s);

        int peakPositionR1 = this.peakIndex;
        int peakPositionR2 = this.secondPeakIndex;

        int bottomPositionR1 = this.valleyIndex;
        int bottomPositionR2 = this.midIndex;

        int countCondition = 4;
        int maxCondition = 5;
        return count == countCondition && max > maxCondition && peakPositionR1 < peakPositionR2 && bottomPositionR1 < bottomPositionR2;
    }
}
