/*
 * Two pipe-entry modes, each carrying a fixed integer code that getValue returns: STANDARD is 1
 * and CUSTOM is 2.
 */
package com.dalrelor.bdi.objects;

public enum PipeInputMode {
	
	STANDARD(1), CUSTOM(2);

	private final int value;

	private PipeInputMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

}
