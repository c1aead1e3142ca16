/*
 * Maps one row of the task table: a stored job with its type, times, parameters and last result as
 * JSON text, its status and message, and the ids of its source and target drives in fdid and tdid.
 * Each getter parses its column again with Gson. toTaskRes gives the API view with the result cut
 * down to counts. toTaskRun does not read the stored result; it takes the live one that a run
 * fills.
 */
package tools.mv.backend.entity;

import com.google.gson.Gson;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import tools.mv.backend.model.TaskParam;
import tools.mv.backend.model.TaskRes;
import tools.mv.backend.model.TaskResult;
import tools.mv.backend.model.TaskRun;
import tools.mv.backend.task.TaskProgress;

@Entity
@Table(name = "task")
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class Task {
    @Id
    private String id;

    @Column(nullable = false)
    private String type;

    private long ctime;

    private long mtime;

    @Column(nullable = false, columnDefinition = "TEXT")
    private String param; // gson string of TaskParam

    @Column(columnDefinition = "TEXT")
    private String result; // gson string of TaskResult

    private String status;

    @Column(columnDefinition = "TEXT")
    private String msg;

    private String fdid;

    private String tdid;

    public TaskParam getTaskParam() {
        return new Gson().fromJson(param, TaskParam.class);
    }

    public TaskResult getTaskResult() {
        return new Gson().fromJson(result, TaskResult.class);
    }

    public TaskRes toTaskRes() {
        // Expects the result column to be filled, because getTaskResult gives null for a null
        // column, as Gson does for null input.
        return TaskRes.builder().id(id).type(type).ctime(ctime).mtime(mtime).param(getTaskParam())
                .result(getTaskResult().toTaskResultLess()).status(status).msg(msg).fdid(fdid).tdid(tdid).build();
    }

    /**
     * The run works on the given in-memory result, and reports through progress.
     */
    public TaskRun toTaskRun(TaskResult taskResult, TaskProgress progress) {
        return TaskRun.builder().id(id).type(type).fdid(fdid).tdid(tdid).param(getTaskParam())
                .result(taskResult).progress(progress).build();
    }
}
