package com.dalrelor.bdi.objects;

/**
 * Enumerates two operating modes: manual and assisted.
 */
public enum BDIMode {
    MANUAL,
    ASSISTED
}
