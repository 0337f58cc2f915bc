/*
 * Checked exception for a failure to read BDI data; it keeps the file involved, returned by
 * getFile, and an optional cause.
 */
package com.dalrelor.bdi.exception;

import java.io.File;

public class BDIDataReadException extends java.lang.Exception
{
    private static final long serialVersionUID = 4001504988868707959L;

    private final File file;

    public BDIDataReadException(String message, File file)
    {
        super(message);
        this.file = file;
    }

    public BDIDataReadException(String message, File file, Exception cause)
    {
        super(message, cause);
        this.file = file;
    }

    public File getFile()
    {
        return this.file;
    }
}
