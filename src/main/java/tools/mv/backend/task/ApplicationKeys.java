/*
 * Builds the ServletContext attribute names for a task's progress and cancel flag.
 */
package tools.mv.backend.task;

public class ApplicationKeys {
    public static String progress(String taskId) {
        return "task:progress:" + taskId;
    }

    public static String cancelFlag(String taskId) {
        return "task:cancel:" + taskId;
    }
}
