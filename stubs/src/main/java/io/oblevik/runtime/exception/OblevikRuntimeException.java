// Stand-in for the io.oblevik runtime engine: base unchecked exception.
package io.oblevik.runtime.exception;

public class OblevikRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OblevikRuntimeException(String message) {
        super(message);
    }

    public OblevikRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
