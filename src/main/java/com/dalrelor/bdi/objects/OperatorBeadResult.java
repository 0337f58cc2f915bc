/*
 * Serializable, immutable wrapper around a single integer id that is fixed by the constructor.
 */
package com.dalrelor.bdi.objects;

import java.io.Serializable;

public class OperatorBeadResult implements Serializable {
	
	private final int id;
	
	public OperatorBeadResult(int id) {
		this.id = id;
	}
	
	public int getId() {
		return this.id;		
	}
}
