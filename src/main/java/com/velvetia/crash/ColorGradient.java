/*
 * Interpolates an opaque RGB color between a start and an end color over a number of steps,
 * computing each channel separately from the packed integer values.
 */
package com.velvetia.crash;

public class ColorGradient {
	private int startColor = 0;
	private int endColor = 0;
	private int startR, startG, startB;
	private int endR, endG, endB;
	private int deltaR, deltaG, deltaB;
	private int steps = 1;
	public ColorGradient(int s, int e, int step)
	{
		startColor = s;
		endColor = e;
		// Only negative counts become 1. A count of 0 stays 0, and colorAt then returns the start
		// color for lengths below 1 and the end color for the rest, so it never divides by zero.
		if (step < 0)
			step = 1;
		steps = step;
		startR = (startColor >> 16)  & 0xFF;
		startG = (startColor >> 8)  & 0xFF;
		startB = (startColor >> 0)  & 0xFF;
		endR = (endColor >> 16) & 0xFF;
		endG = (endColor >> 8) & 0xFF;
		endB = (endColor >> 0) & 0xFF;
		deltaR = endR - startR;
		deltaG = endG - startG;
		deltaB = endB - startB;	
	}
	public int colorAt(int length) {
		if (length < 1)
			return startColor | 0xFF000000;
		if (length >= steps)
			return endColor | 0xFF000000;
		// Integer division truncates. For example, with start 0x000000, end 0xFF0000 and 4 steps,
		// length 1 gives red 0 + 255 * 1 / 4 = 63.
		int progR = startR + (deltaR * length) / steps;
		if (progR < 0)
			progR = 0;
		else if (progR > 255)
			progR = 255;
		int progG = startG + (deltaG * length) / steps;
		if (progG < 0)
			progG = 0;
		else if (progG > 255)
			progG = 255;
		int progB = startB + (deltaB * length) / steps;
		if (progB < 0)
			progB = 0;
		else if (progB > 255)
			progB = 255;
		
		// Addition binds tighter than the OR, which is fine because the three channels occupy
		// separate bytes; the OR then forces alpha to 0xFF.
		return (0xFF000000) | (progR << 8 << 8) + (progG << 8) + progB;
	}
}
