/*
 * An application-type CFML error whose detail can be set directly.
 */
package coldfusion.runtime;

/**
 * A CFML error of type application.
 */
public class ApplicationException extends NeoException {

    public ApplicationException() {
    }

    public ApplicationException(Throwable cause) {
        super(cause);
    }

    public String detail;

    /**
     * Falls back to the inherited detail while detail is null.
     */
    public String getDetail() {
        return detail != null ? detail : super.getDetail();
    }
}
