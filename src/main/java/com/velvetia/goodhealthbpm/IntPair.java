package com.velvetia.goodhealthbpm;

/**
 * Mutable pair of ints; both fields are public.
 */
public class IntPair {
	public int first=0, second=0;
	public IntPair(int f, int s) {
		this.first = f;
		this.second = s;
	}
}
