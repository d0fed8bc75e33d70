/*
 * Checked exception raised by the reader, writer and converters, often wrapping an IOException or
 * reflection error as its cause.
 */
package de.bramezo.serializer.stext;

/**
 * This exception is used to indicate serialize errors  
 *
 */
public class STextException extends Exception
{
    public STextException()
    {
    }
    
    public STextException(String message)
    {
        super(message);
    }
    
    public STextException(Throwable cause)
    {
        super(cause);
    }
    
    public STextException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
