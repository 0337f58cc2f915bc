/*
 * Mutable holder that pairs a bead UUID with a bead number and a machine ID. The no-arg
 * constructor leaves the fields null or zero, and the three-argument constructor chains to it
 * before assigning all three.
 */
package com.dalrelor.bdi.objects;

import java.util.UUID;

public class IssuedBeadData {
	
	UUID beadUUID;
	int beadNumber;
	String machineID;
	
	public IssuedBeadData() {
		
	}
	
	public IssuedBeadData(UUID beadUUID, int beadNumber, String machineID) {
		this();
		this.beadUUID = beadUUID;
		this.beadNumber = beadNumber;
		this.machineID = machineID;
	}
	
	public UUID getBeadUUID() {
		return beadUUID;
	}

	public void setBeadUUID(UUID beadUUID) {
		this.beadUUID = beadUUID;
	}

	public int getBeadNumber() {
		return beadNumber;
	}

	public void setBeadNumber(int beadNumber) {
		this.beadNumber = beadNumber;
	}

	public String getMachineID() {
		return machineID;
	}

	public void setMachineID(String machineID) {
		this.machineID = machineID;
	}
	
}
