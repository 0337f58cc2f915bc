/*
 * Checked exception carrying only a message, with no cause or extra data.
 */
package com.dalrelor.bdi.exception;

public class BDIMethodNotAllowedException extends java.lang.Exception
{
    private static final long serialVersionUID = -3456579575673389143L;

    public BDIMethodNotAllowedException(String message)
    {
        super(message);
    }
}
