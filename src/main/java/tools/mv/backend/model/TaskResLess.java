package tools.mv.backend.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The part of a task that changes while it runs, for the progress poll.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaskResLess {
    private String id;
    private String status;
    private String msg;
    private long mtime;
    private TaskResultLess result;
}
