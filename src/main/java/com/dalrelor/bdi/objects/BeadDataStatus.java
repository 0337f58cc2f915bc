/*
 * Enumerates five bead-data states: archive, complete, error, pending and temp.
 */
package com.dalrelor.bdi.objects;

public enum BeadDataStatus {
    Archive,
    Complete,
    Error,
    Pending,
    Temp
}
