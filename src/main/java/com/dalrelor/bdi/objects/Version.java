/*
 * Four-part numeric version parsed from a dotted string, where missing trailing parts stay 0.
 * equals compares all four parts, and hashCode hashes the formatted string, so equal versions
 * share a hash. compareTo orders by major, then minor, revision and build.
 */
package com.dalrelor.bdi.objects;

import java.io.Serializable;
import java.util.Locale;

/**
 * Represents a version of software, firmware etc.
 */

public class Version implements Serializable, Comparable<Version> {

	private static final long serialVersionUID = -990962304444966076L;
	private int major, minor, revision, build;

	/**
	 * Parsing happens in the constructor, so a malformed string fails creation with
	 * IllegalArgumentException. A null string throws NullPointerException from split.
	 */
	public Version(String versionString) {
		parseVersion(versionString);
	}

	public int getMajor() {
		return major;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public int getMinor() {
		return minor;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public int getRevision() {
		return revision;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

	public int getBuild() {
		return build;
	}

	public void setBuild(int build) {
		this.build = build;
	}

	@Override
	public String toString() {			
		return String.format(Locale.UK, "%d.%d.%d.%d", major, minor, revision, build);
	}

	@Override
	public boolean equals(Object object) {

		boolean sameSame = false;

		if (object == null) {
			return false;
		}

		if (object.getClass() != this.getClass()) {
			return false;
		}

		final Version other = (Version) object;

		if (this.major != other.major) {
			return false;
		}

		if (this.minor != other.minor) {
			return false;
		}

		if (this.revision != other.revision) {
			return false;
		}

		if (this.build != other.build) {
			return false;
		} else {
			sameSame = true;
		}

		return sameSame;
	}

	@Override
	public int compareTo(Version another) {

		if (this.major >= another.major
				&& (this.major != another.major || this.minor >= another.minor)
				&& (this.major != another.major || this.minor != another.minor || this.revision >= another.revision)
				&& (this.major != another.major || this.minor != another.minor || this.revision != another.revision
				|| this.build >= another.build)) {
			// The condition cannot tell equal from greater, so equals separates 0 from 1.
			if (this.equals(another)) {
				return 0;
			} else {
				return 1;
			}
		} else {
			return -1;
		}

	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	private void parseVersion(String versionString) throws IllegalArgumentException {
		// Splits on literal dots. Parts after the fourth are ignored, and a string made only of
		// dots yields no parts and hits the length check.
		String[] versionInts = versionString.split("\\.");

		if (versionInts.length == 0)
			throw new IllegalArgumentException("Invalid version string");

		try {
			this.major = Integer.valueOf(versionInts[0]);
			if (versionInts.length > 1)
				this.minor = Integer.valueOf(versionInts[1]);
			if (versionInts.length > 2)
				this.revision = Integer.valueOf(versionInts[2]);
			if (versionInts.length > 3)
				this.build = Integer.valueOf(versionInts[3]);
		} catch (NumberFormatException ex) {
			throw new IllegalArgumentException("Unable to parse version", ex);
		}
	}

}
