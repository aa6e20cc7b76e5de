/*
 * Holds the results of one measurement pass: parallel lists of sample indexes and values filled by
 * addSample, a spare extras list, and summary counters kept as public fields for callers to set.
 * reset returns everything to its starting state so the object can be reused. copy makes an
 * independent snapshot.
 */
package com.velvetia.goodhealthbpm;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;

public class  PeakMeasurement {
    public ArrayList<Integer> indexes,values = null,extras = null;
    /**
     * maxValue and minValue start at the opposite extremes, so the first sample compared replaces
     * them; peakIndex starts at -1.
     */
    public int  maxValue = Integer.MIN_VALUE, minValue = Integer.MAX_VALUE, peakIndex = -1;
    public int minCount = 0, maxCount = 0, risingCount = 0, fallingCount = 0, firstIndex = 0, lastIndex = 0;
    public int sumValue = 0;
    public int averageValue = 0;
    public int statusCode = 0;

    public PeakMeasurement(){
        // The constructor replaces the null initial values, so all three lists exist on every
        // instance.
        indexes = new ArrayList<Integer>();
        values = new ArrayList<Integer>();
        extras = new ArrayList<Integer>();
    }

    @JsonIgnore
    public void reset() {
        indexes.clear();
        values.clear();
        extras.clear();

        maxValue = Integer.MIN_VALUE;
        minValue = Integer.MAX_VALUE;
        peakIndex = -1;

        minCount = 0;
        maxCount = 0;
        risingCount = 0;
        fallingCount = 0;

        firstIndex = 0;
        lastIndex = 0;
        sumValue = 0;
        averageValue = 0;
        statusCode = 0;
    }

    @JsonIgnore
    public void addSample(int index, int value) {
        indexes.add(index);
        values.add(value);
    }

    @JsonIgnore
    public PeakMeasurement copy() {
        PeakMeasurement cache = new PeakMeasurement();
        cache.maxValue = maxValue;
        cache.minValue = minValue;
        cache.peakIndex = peakIndex;
        cache.minCount = minCount;
        cache.maxCount = maxCount;
        cache.risingCount = risingCount;
        cache.fallingCount = fallingCount;
        cache.firstIndex = firstIndex;
        cache.lastIndex = lastIndex;
        cache.sumValue = sumValue;
        cache.averageValue = averageValue;
        cache.statusCode = statusCode;

        // copy builds new lists with the same elements, so adding to or clearing the copy's lists
        // leaves this object unchanged.
        for (int value: indexes){
            cache.indexes.add(value);
        }

        for (int value: values){
            cache.values.add(value);
        }

        for (int value: extras){
            cache.extras.add(value);
        }

        return cache;
    }

}
