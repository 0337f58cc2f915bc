/*
 * Checked exception for a failure to read downloaded firmware data; it keeps the file involved,
 * returned by getFile, and an optional cause.
 */
package com.dalrelor.bdi.exception;

import java.io.File;

public class DownloadedFirmwareDataReadException extends java.lang.Exception
{
    private final File file;

    public DownloadedFirmwareDataReadException(String message, File file)
    {
        super(message);
        this.file = file;
    }

    public DownloadedFirmwareDataReadException(String message, File file, Exception cause)
    {
        super(message, cause);
        this.file = file;
    }

    public File getFile()
    {
        return this.file;
    }
}
