/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package tools.mv.backend.exception;

public class StopTaskException extends RuntimeException {
    public StopTaskException(String msg) {
        super(msg);
    }
}
