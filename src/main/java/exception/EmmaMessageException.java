/*
 * Checked exception that carries only a text message.
 */
package exception;

public class EmmaMessageException extends Exception{
    
    private static final long serialVersionUID = 1L;

    public EmmaMessageException(String message)
    {
        super(message);
    }
}
