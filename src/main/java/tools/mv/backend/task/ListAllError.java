/*
 * Callback that receives an error message as a string.
 */
package tools.mv.backend.task;

public interface ListAllError {
    void callback(String err);
}
