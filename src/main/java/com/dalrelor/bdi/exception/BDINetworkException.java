/*
 * Checked exception for a network failure, always wrapping the underlying cause with a message.
 */
package com.dalrelor.bdi.exception;

public class BDINetworkException extends java.lang.Exception
{
    private static final long serialVersionUID = -5967027814129456414L;

    public BDINetworkException(String message, Exception cause)
    {
        super(message, cause);
    }
}
