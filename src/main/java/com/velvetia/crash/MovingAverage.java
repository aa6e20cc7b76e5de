/*
 * Keeps a running sum over the last windowSize values and reports 0 until the window is full.
 */
package com.velvetia.crash;

import java.util.ArrayList;

public class MovingAverage {
	private ArrayList<Integer> values;
	private int windowSize = 5;
	private double sum = 0.0;
	public MovingAverage(int size)
	{
		this.windowSize = size;
		values = new ArrayList<Integer>();
	}
	public void clear()
	{
		sum = 0;
		values.clear();
	}
	public void add(int value)
	{
		values.add(value);
		sum += value;
		if (values.size() > windowSize)
		{
			int head = values.remove(0);
			sum -= head;
		}
	}
	public double average()
	{
		// With window 3, adding 2, 4 and 6 gives 4.0; adding 8 drops the 2 and gives 6.0.
		if (values.size() < windowSize)
			return 0;
		else
			return sum / values.size();
	}
}
