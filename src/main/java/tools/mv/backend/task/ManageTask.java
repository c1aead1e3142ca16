/*
 * Moves tasks between states and tracks their progress in ServletContext attributes. start marks a
 * task Pending, saves it and appends its id to TaskDeque for the scheduler. cancel either pulls a
 * pending id from the deque or sets the cancel flag for a running task. progress reads the
 * progress object and its "_time" timestamp, and treats a missing timestamp, or one older than
 * TaskExecutor.MAX_WAIT_MINUTE, as no progress.
 */
package tools.mv.backend.task;

import jakarta.servlet.ServletContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import tools.mv.backend.entity.Task;
import tools.mv.backend.model.TaskResultLess;
import tools.mv.backend.service.TaskService;
import tools.mv.backend.util.StringUtil;

@Service
public class ManageTask {

    @Autowired
    private TaskDeque taskDeque;

    @Autowired
    private TaskService taskService;

    @Autowired
    private ServletContext application;

    /**
     * Request threads poll progress at the same time, so the map is a concurrent one.
     */
    private final Map<String, Integer> noProgCount = new ConcurrentHashMap<>();

    public Task start(Task task) {
        String taskId = task.getId();
        String status = task.getStatus();
        if (StringUtil.taskIsRun(status)) {
            throw new RuntimeException("Task is running");
        }

        // A leftover cancel flag on a Canceled task means a run may still be winding down. While
        // its timestamp is within MAX_WAIT_MINUTE the restart is refused; otherwise all three
        // attributes are removed. For any other status only the flag is dropped below.
        Object cancelFlag = application.getAttribute(ApplicationKeys.cancelFlag(taskId));
        if (cancelFlag != null && status.equals("Canceled")) {
            Long time = (Long) application.getAttribute(ApplicationKeys.progress(taskId).concat("_time"));
            if (time != null && (System.currentTimeMillis() - time) <= (TaskExecutor.MAX_WAIT_MINUTE * 60 * 1000L)) {
                throw new RuntimeException("Waiting for task cancellation");
            } else {
                // remove
                application.removeAttribute(ApplicationKeys.progress(task.getId()));
                application.removeAttribute(ApplicationKeys.progress(task.getId()).concat("_time"));
                application.removeAttribute(ApplicationKeys.cancelFlag(task.getId()));
            }
        }
        if (cancelFlag != null) {
            application.removeAttribute(ApplicationKeys.cancelFlag(taskId));
        }
        // The status is saved before the id is queued, so when the scheduler checks the stored
        // status it finds Pending.
        StringUtil.changeTask(task, null, "Pending", "Waiting for task scheduling.");
        taskService.update(task);
        taskDeque.addLast(taskId);
        return task;
    }

    public TaskResultLess progress(String taskId) {
        TaskResultLess taskResultLess = (TaskResultLess) application.getAttribute(ApplicationKeys.progress(taskId));
        Long time = (Long) application.getAttribute(ApplicationKeys.progress(taskId).concat("_time"));
        // In the stale case an empty result is returned. For a task still running, each such poll
        // adds one to its count, and the tenth poll in a row saves the task as Error and removes
        // its attributes and count. Once the map holds over 1000 ids, it is emptied instead of
        // counted.
        if (time == null || (System.currentTimeMillis() - time) > (TaskExecutor.MAX_WAIT_MINUTE * 60 * 1000L)) {
            taskResultLess = new TaskResultLess();
            Task task = taskService.get(taskId);
            if (task != null && StringUtil.taskIsRunning(task.getStatus())) {
                // no prog
                if (noProgCount.size() > 1000) { // clear safe data
                    noProgCount.clear();
                } else {
                    Integer count = noProgCount.get(taskId);
                    if (count == null) {
                        count = 0;
                    }
                    count++;
                    if (count >= 10) {
                        StringUtil.changeTask(task, null, "Error", "Task unresponsive for a long time");
                        taskService.update(task);
                        // remove
                        application.removeAttribute(ApplicationKeys.progress(task.getId()));
                        application.removeAttribute(ApplicationKeys.progress(task.getId()).concat("_time"));
                        application.removeAttribute(ApplicationKeys.cancelFlag(task.getId()));
                        noProgCount.remove(taskId);
                    } else {
                        noProgCount.put(taskId, count);
                    }
                }
            }
        } else {
            // A fresh timestamp resets the task's stale-poll count.
            noProgCount.remove(taskId);
            // Seconds since the timestamp, e.g. 90000 ms gives 90.
            Long ttlInSeconds = (System.currentTimeMillis() - time) / 1000;
            taskResultLess.setTtl(ttlInSeconds);
        }
        return taskResultLess;
    }

    public Task cancel(Task task) {
        String taskId = task.getId();
        if (!StringUtil.taskIsRun(task.getStatus())) {
            throw new RuntimeException("Task is not running");
        }
        // A pending task only has to leave the deque. A running task gets the flag for its
        // executor to see. If that task's timestamp is missing or stale, its attributes are
        // cleared at once, as progress already treats them as dead.
        if (StringUtil.taskIsPending(task.getStatus())) {
            taskDeque.remove(taskId);
            StringUtil.changeTask(task, null, "Canceled", "Cancel pending task");
        } else {
            application.setAttribute(ApplicationKeys.cancelFlag(taskId), "1");
            StringUtil.changeTask(task, null, "Canceled", "Cancel running task");
            Long time = (Long) application.getAttribute(ApplicationKeys.progress(taskId).concat("_time"));
            if (time == null || (System.currentTimeMillis() - time) > (TaskExecutor.MAX_WAIT_MINUTE * 60 * 1000L)) {
                // remove
                application.removeAttribute(ApplicationKeys.progress(task.getId()));
                application.removeAttribute(ApplicationKeys.progress(task.getId()).concat("_time"));
                application.removeAttribute(ApplicationKeys.cancelFlag(task.getId()));
            }
        }
        taskService.update(task);
        return task;
    }
}
