/*
 * The API view of a task, with its ordering for task lists.
 */
package tools.mv.backend.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A task as the API shows it, with its result reduced to the counts.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaskRes implements Comparable<TaskRes> {
    private String id;
    private String type;
    private long ctime;
    private long mtime;
    private TaskParam param;
    private TaskResultLess result;
    private String status;
    private String msg;
    private String fdid;
    private String tdid;

    /**
     * Keeps only the fields that change during a run, for polling.
     */
    public TaskResLess toTaskResLess() {
        return TaskResLess.builder().id(id).status(status).msg(msg).mtime(mtime).result(result).build();
    }

    /**
     * Newest first.
     */
    @Override
    public int compareTo(TaskRes obj) {
        // The arguments are swapped so a larger ctime sorts first: with ctimes 5 and 9,
        // Long.compare(9, 5) is 1, so 9 comes ahead.
        return Long.compare(obj.getCtime(), ctime);
    }
}
