package com.dalrelor.bdi.objects;

/**
 * Immutable wrapper around a single integer id.
 */
public class OperatorBeadResult {
	
	private final int id;
	
	public OperatorBeadResult(int id) {
		this.id = id;
	}
	
	public int getId() {
		return this.id;		
	}
}
