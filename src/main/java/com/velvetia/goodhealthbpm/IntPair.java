/*
 * Mutable pair of ints, an index and a value.
 */
package com.velvetia.goodhealthbpm;

public class IntPair {
	public int index=0, value=0;
	public IntPair(int f, int s) {
		this.index = f;
		this.value = s;
	}
}
