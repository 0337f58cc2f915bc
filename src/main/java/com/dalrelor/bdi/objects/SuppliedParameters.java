/*
 * Plain bean that groups the values into sections: caller app identity and version, machine
 * identity, job fields, bead fields and welder identifiers. No setter validates or converts its
 * input. Object fields start null and numeric fields start at 0, so a stored 0 cannot be told
 * apart from a value that was never supplied.
 */
package com.dalrelor.bdi.objects;

import java.io.Serializable;
import java.util.UUID;

/**
 * Holds parameters supplied by a caller app when initiating our app.
 */

public class SuppliedParameters implements Serializable {

	/**
	 * A fixed UID keeps serialized instances compatible across builds while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 931742131746076202L;
	private UUID callerApp;
	private UUID callerAppReference;
	/**
	 * Version implements Serializable, and serializing this object depends on that.
	 */
	private Version callerAppVersion;
	
	/**
	 * The machine type and serial are plain strings. Unlike PipeDetails, machineSerialNumber has
	 * no "" default.
	 */
	private UUID bdiUUID;
	private String machineType;
	private String machineSerialNumber;

	/**
	 * These hold the same five values as JobDetails (project, job reference, location reference,
	 * optional data 1 and 2). Unlike JobDetails, they default to null, not "".
	 */
	private String jobProject;
	private String jobRef;
	private String jobLocationRef;
	private String jobOptionalData1;
	private String jobOptionalData2;
	
	/**
	 * Primitive ints and a double, so each defaults to 0 and cannot be null. The pipe material is
	 * kept as an integer ID rather than a Material object.
	 */
	private int beadWeldNumber;
	private int beadWeldingStandard;
	private int beadPipeMaterialID;
	private int beadPipeSize;
	private double beadPipeSDR;
	
	/**
	 * Both welder identifiers are UUIDs and stay null until they are set.
	 */
	private UUID welderReference;
	private UUID welderProfile;
	
	public UUID getCallerApp() {
		return this.callerApp;
	}

	public void setCallerApp(UUID callerApp) {
		this.callerApp = callerApp;
	}

	public UUID getCallerAppReference() {
		return this.callerAppReference;
	}

	public void setCallerAppReference(UUID callerAppReference) {
		this.callerAppReference = callerAppReference;
	}

	public Version getCallerAppVersion() {
		return this.callerAppVersion;
	}

	public void setCallerAppVersion(Version callerAppVersion) {
		this.callerAppVersion = callerAppVersion;
	}
	
	
	public String getMachineType() {
		return this.machineType;
	}

	public void setMachineType(String machineType) {
		this.machineType = machineType;
	}

	
	public String getJobProject() {
		return this.jobProject;
	}

	public void setJobProject(String jobProject) {
		this.jobProject = jobProject;
	}

	public String getJobRef() {
		return this.jobRef;
	}

	public void setJobRef(String jobRef) {
		this.jobRef = jobRef;
	}

	public String getJobLocationRef() {
		return this.jobLocationRef;
	}

	public void setJobLocationRef(String jobLocationRef) {
		this.jobLocationRef = jobLocationRef;
	}

	public String getJobOptionalData1() {
		return this.jobOptionalData1;
	}

	public void setJobOptionalData1(String jobOptionalData1) {
		this.jobOptionalData1 = jobOptionalData1;
	}

	public String getJobOptionalData2() {
		return this.jobOptionalData2;
	}

	public void setJobOptionalData2(String jobOptionalData2) {
		this.jobOptionalData2 = jobOptionalData2;
	}
	
	
	public UUID getBdiUUID() {
		return this.bdiUUID;
	}

	public void setBdiUUID(UUID bdiUUID) {
		this.bdiUUID = bdiUUID;
	}

	public String getMachineSerialNumber() {
		return this.machineSerialNumber;
	}

	public void setMachineSerialNumber(String machineSerialNumber) {
		this.machineSerialNumber = machineSerialNumber;
	}
	
	
	public int getBeadWeldNumber() {
		return this.beadWeldNumber;
	}

	public void setBeadWeldNumber(int beadWeldNumber) {
		this.beadWeldNumber = beadWeldNumber;
	}

	public int getBeadWeldingStandard() {
		return this.beadWeldingStandard;
	}

	public void setBeadWeldingStandard(int beadWeldingStandard) {
		this.beadWeldingStandard = beadWeldingStandard;
	}

	public int getBeadPipeMaterialID() {
		return this.beadPipeMaterialID;
	}

	public void setBeadPipeMaterialID(int beadPipeMaterialID) {
		this.beadPipeMaterialID = beadPipeMaterialID;
	}
	
	public int getBeadPipeSize() {
		return this.beadPipeSize;
	}

	public void setBeadPipeSize(int beadPipeSize) {
		this.beadPipeSize = beadPipeSize;
	}
	
	
	public double getBeadPipeSDR() {
		return this.beadPipeSDR;
	}

	public void setBeadPipeSDR(double beadPipeSDR) {
		this.beadPipeSDR = beadPipeSDR;
	}
	
	public UUID getWelderReference() {
		return this.welderReference;
	}

	public void setWelderReference(UUID welderReference) {
		this.welderReference = welderReference;
	}

	public UUID getWelderProfile() {
		return this.welderProfile;
	}

	public void setWelderProfile(UUID welderProfile) {
		this.welderProfile = welderProfile;
	}
	
}
