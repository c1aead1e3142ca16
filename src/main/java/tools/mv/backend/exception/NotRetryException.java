/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package tools.mv.backend.exception;

public class NotRetryException extends RuntimeException {
    public NotRetryException(String msg) {
        super(msg);
    }
}
