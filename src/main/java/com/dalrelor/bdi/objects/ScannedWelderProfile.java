/*
 * Serializable holder for three public credential strings. All three start as empty strings, not
 * null.
 */
package com.dalrelor.bdi.objects;

import java.io.Serializable;

public class ScannedWelderProfile implements Serializable {
	
	public String Username, Password, LocalPassword;
	
	public ScannedWelderProfile() {
		this.Username = "";
		this.Password = "";
		this.LocalPassword = "";
	}

}
