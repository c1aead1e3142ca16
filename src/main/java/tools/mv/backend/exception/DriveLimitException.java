/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package tools.mv.backend.exception;

public class DriveLimitException extends RuntimeException {
    public DriveLimitException(String msg) {
        super(msg);
    }
}
