package coldfusion.runtime;

/**
 * The request ran longer than its time limit.
 */
public class RequestTimedOutException extends ApplicationException {
    public String tagName;

    public RequestTimedOutException(String tagName) {
        this.tagName = tagName;
    }
}
