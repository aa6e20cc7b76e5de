/*
 * Holds copied runs of samples and their two moving averages, aligned by position.
 */
package com.velvetia.goodhealthbpm;

import java.util.ArrayList;

public class SampleWindow {
	public ArrayList<Integer> samples;
	public ArrayList<Double> shortAverages;
	public ArrayList<Double> longAverages;
}
