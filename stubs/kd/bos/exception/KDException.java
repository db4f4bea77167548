/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.exception;

/**
 * The platform's runtime exception.
 */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
    }

    public KDException(ErrorCode code, Object... args) {
        super(code == null ? null : format(code.getMessage(), args));
        this.errorCode = code;
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(code == null ? null : format(code.getMessage(), args), cause);
        this.errorCode = code;
    }

    private static String format(String message, Object... args) {
        return message == null || args == null || args.length == 0 ? message : String.format(message, args);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
