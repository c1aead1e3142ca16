/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package tools.mv.backend.exception;

public class CancelTaskException extends RuntimeException {
    public CancelTaskException(String msg) {
        super(msg);
    }
}
