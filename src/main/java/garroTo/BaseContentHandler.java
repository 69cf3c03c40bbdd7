/*
 * Constructor passes its content to an overridable init hook, which does nothing here.
 */
package garroTo;

public class BaseContentHandler {

    public BaseContentHandler(Object content) {
        initWithContent(content);
    }
    
    protected void initWithContent(Object content) {
        
    }
    

    
}
