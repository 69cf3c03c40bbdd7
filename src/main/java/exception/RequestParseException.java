/*
 * Checked parse error; APGWHandleServlet.doPost answers it with status 400.
 */
package exception;

public class RequestParseException extends Exception{
    
    private static final long serialVersionUID = 1L;

    public RequestParseException(String message)
    {
        super(message);
    }

}
