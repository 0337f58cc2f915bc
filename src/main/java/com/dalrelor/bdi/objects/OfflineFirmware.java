/*
 * Serializable bag of public fields that describe a firmware package: identifier, hash, date,
 * hardware versions, firmware content, version and change log.
 */
package com.dalrelor.bdi.objects;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class OfflineFirmware implements Serializable {

	public UUID Guid;
	public String Hash;
	public Date Date;
	public String HardwareVersions;
	public String Firmware;
	public String Version;
	public String ChangeLog;
	public String RequiredIfVersionBelow;

}
