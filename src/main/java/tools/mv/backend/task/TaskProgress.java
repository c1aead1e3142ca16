/*
 * Callback invoked by DriveUtil to report progress during downloads and back-off waits.
 */
package tools.mv.backend.task;

public interface TaskProgress {

    void callback();

}
