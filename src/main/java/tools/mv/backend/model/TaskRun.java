package tools.mv.backend.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import tools.mv.backend.task.TaskProgress;

/**
 * One run of a stored task: its ids and parameters, the in-memory result the run fills, and the
 * callback it reports progress through.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaskRun {
    private String id;
    private String type;
    private String fdid;
    private String tdid;
    private TaskParam param;
    private TaskResult result;
    private TaskProgress progress;
}
