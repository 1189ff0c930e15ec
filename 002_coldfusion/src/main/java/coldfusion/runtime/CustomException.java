package coldfusion.runtime;

/**
 * An exception that CFML code throws itself (cfthrow), with the type, message, detail and
 * error code it was given.
 */
public class CustomException extends ApplicationException {

    private String type;

    private String message;

    private String errorCode;

    public CustomException() {
    }

    public CustomException(String type, String message, String detail, String errorCode) {
        this.type = type;
        this.message = message;
        this.detail = detail;
        this.errorCode = errorCode;
    }

    /** The type it was thrown with; without one, Application. */
    public String getType() {
        return type != null ? type : super.getType();
    }

    public String getMessage() {
        return message != null ? message : super.getMessage();
    }

    public String getErrorCode() {
        return errorCode != null ? errorCode : super.getErrorCode();
    }
}
