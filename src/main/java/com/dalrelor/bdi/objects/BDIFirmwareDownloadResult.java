/*
 * Serializable holder pairing a downloaded firmware string with its hash string, both as public
 * fields.
 */
package com.dalrelor.bdi.objects;

import java.io.Serializable;

public class BDIFirmwareDownloadResult implements Serializable {
    private static final long serialVersionUID = -7635573052464640576L;

    public String Firmware;

    public String Hash;
}
