/*
 * Drives the task lifecycle on fixed delays. scheduleTasks drains TaskDeque every 3 seconds,
 * rechecks that each task is still pending, records fresh progress attributes, marks it Running
 * and hands it to TaskExecutor. Once a minute, checkRunningTasks restarts Running tasks whose
 * progress has gone stale, recoverTasks restarts every Error task, and checkAuth refreshes user
 * info for the active profile. The two restart jobs lock on this bean so they do not interleave.
 */
package tools.mv.backend.task;

import jakarta.servlet.ServletContext;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import tools.mv.backend.config.InitRunner;
import tools.mv.backend.entity.Task;
import tools.mv.backend.model.TaskResultLess;
import tools.mv.backend.service.TaskService;
import tools.mv.backend.util.StringUtil;

@Component
public class MyTaskScheduler {

    @Autowired
    private TaskService taskService;

    @Autowired
    private ServletContext application;

    @Autowired
    private TaskDeque taskDeque;

    @Autowired
    private TaskExecutor taskExecutor;

    @Autowired
    private ManageTask manageTask;

    @Value("${spring.profiles.active}")
    private String profile;

    private static final Logger logger = LoggerFactory.getLogger(MyTaskScheduler.class);

    /**
     * Periodic inspection of certification
     */
    @Scheduled(fixedDelay = 60 * 1000)
    public void checkAuth() {
        InitRunner.refreshUserInfo(profile);
    }

    /**
     * Periodic checking of running tasks
     */
    @Scheduled(fixedDelay = 60 * 1000)
    public void checkRunningTasks() {
        synchronized (this) {
            List<Task> runningTasks = taskService.loadRunningTasks();
            if (!runningTasks.isEmpty()) {
                outerLoop:
                for (Task task : runningTasks) {
                    try {
                        int count = 0;
                        // Up to three checks run one second apart. A fresh timestamp, or a status
                        // no longer Running, skips the task. Only after three failed checks is it
                        // canceled, which clears its stale attributes, and then started again,
                        // which requeues it as Pending.
                        do {
                            Long time = (Long) application.getAttribute(ApplicationKeys.progress(task.getId()).concat("_time"));
                            if (time != null && (System.currentTimeMillis() - time) <= (TaskExecutor.MAX_WAIT_MINUTE * 60 * 1000L)) {
                                continue outerLoop;
                            }
                            Thread.sleep(1000);
                            task = taskService.get(task.getId());
                            if (!"Running".equals(task.getStatus())) {
                                continue outerLoop;
                            }
                        } while (++count < 3);
                        task = manageTask.cancel(task);
                        manageTask.start(task);
                        logger.info(StringUtil.nowDate() + " Resume Running Task: " + task.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Recovery of error tasks
     */
    @Scheduled(fixedDelay = 60 * 1000)
    public void recoverTasks() {
        synchronized (this) {
            List<Task> errorTasks = taskService.loadErrorTasks();
            if (!errorTasks.isEmpty()) {
                for (Task task : errorTasks) {
                    // Every task in Error is requeued as Pending on each run, with no limit on
                    // attempts.
                    manageTask.start(task);
                    logger.info(StringUtil.nowDate() + " Resume Error Task: " + task.getId());
                }
            }
        }
    }

    /**
     * Task scheduling
     */
    @Scheduled(fixedDelay = 3000)
    public void scheduleTasks() {
        // Loops until the deque is empty. Ids whose task is gone or no longer pending are dropped,
        // such as one canceled after it was queued.
        while (true) {
            String taskId = taskDeque.pollFirst();
            if (taskId == null) {
                break;
            }
            Task task = taskService.get(taskId);
            if (task == null || !StringUtil.taskIsPending(task.getStatus())) {
                continue;
            }
            task = taskService.get(taskId);
            if (task == null || !StringUtil.taskIsPending(task.getStatus())) {
                continue;
            }
            // progress
            application.setAttribute(ApplicationKeys.progress(taskId), new TaskResultLess());
            application.setAttribute(ApplicationKeys.progress(taskId).concat("_time"), System.currentTimeMillis());
            StringUtil.changeTask(task, null, "Running", "Start task");
            taskService.update(task);
            taskExecutor.execute(task);
        }
    }
}
