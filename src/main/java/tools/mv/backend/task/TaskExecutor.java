/*
 * Runs one transfer task in the background. It builds a listing pool and a file-worker pool sized
 * from the task parameters, hands both to a BaseTask together with a progress callback, waits for
 * the workers to drain, and then records Success, Warning, Failed, Canceled or Error on the task
 * entity. The callback wrapped into the TaskRun is the control point: it throws
 * CancelTaskException to abort, checks the servlet-context cancel flag and the error count, and
 * publishes progress into the servlet context. When execute exits, the progress and cancel
 * attributes are always removed and both pools are force-stopped.
 */
package tools.mv.backend.task;

import com.google.gson.Gson;

import jakarta.servlet.ServletContext;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

import tools.mv.backend.entity.Task;
import tools.mv.backend.exception.CancelTaskException;
import tools.mv.backend.exception.StopTaskException;
import tools.mv.backend.model.ExecTaskParam;
import tools.mv.backend.model.Node;
import tools.mv.backend.model.TaskParam;
import tools.mv.backend.model.TaskResult;
import tools.mv.backend.model.TaskRun;
import tools.mv.backend.run.BaseTask;
import tools.mv.backend.service.AppService;
import tools.mv.backend.service.DriveService;
import tools.mv.backend.service.TaskService;
import tools.mv.backend.util.StringUtil;

@Service
public class TaskExecutor {

    @Autowired
    private AppService appService;

    @Autowired
    private DriveService driveService;

    @Autowired
    private TaskService taskService;

    @Autowired
    private ServletContext application;

    // 一次最多允许100个文件未完成
    private final static int MAX_ERROR_FILE_COUNT = 100;

    /**
     * Upper bound on silence while waiting for workers. The wait loop below uses this value minus
     * ten seconds: 5*60*1000-10000 = 290000 ms.
     */
    public final static int MAX_WAIT_MINUTE = 5;

    private final static Logger logger = LoggerFactory.getLogger(TaskExecutor.class);

    /**
     * Runs on the executor bean named myTaskExecutor, so the caller returns at once. Exceptions
     * are caught and recorded on the task rather than rethrown.
     */
    @Async("myTaskExecutor")
    public void execute(Task task) {
        String taskId = task.getId();
        logger.info(StringUtil.nowDate() + " Start task: " + taskId);
        TaskParam taskParam = task.getTaskParam();
        int runThread = taskParam.loadRunThread();
        int listThread = taskParam.loadListThread();
        //文件运行线程
        ExecutorService workerPool = Executors.newFixedThreadPool(runThread);
        //目录列表线程
        ExecutorService listPool = Executors.newFixedThreadPool(listThread);
        TaskResult taskResult = new TaskResult();
        try {
            // A one-element array lets the lambda below update the time of the last check. endTime
            // starts one second after start, so the initial duration reads as one second.
            long[] lastTime = {System.currentTimeMillis()};
            taskResult.setStartTime(lastTime[0]);
            taskResult.setEndTime(lastTime[0] + 1000);
            // A lapsed subscription cancels before any work starts. cancelTask throws, so control
            // lands in the CancelTaskException handler.
            if (!StringUtil.isVip()) {
                cancelTask(taskResult, listPool, workerPool, "The subscription has expired");
            }
            // Every cancelling branch throws, so whoever invokes the callback stops. The heavier
            // checks run at most once every 3000 ms: calls at 1000 ms and 3500 ms after the last
            // check act only on the second.
            TaskRun taskRun = task.toTaskRun(taskResult, () -> {
                if (taskResult.isCancel()) {
                    throw new CancelTaskException(taskResult.getCancelMsg());
                }
                // A cancel message set elsewhere without the cancel flag is turned into a full
                // cancel here.
                if (taskResult.getCancelMsg() != null) {
                    cancelTask(taskResult, listPool, workerPool, taskResult.getCancelMsg());
                }
                long now = System.currentTimeMillis();
                if (now - lastTime[0] > 3000) {
                    lastTime[0] = now;
                    if (application.getAttribute(ApplicationKeys.cancelFlag(taskId)) != null) {
                        cancelTask(taskResult, listPool, workerPool, "Manually cancel task");
                    } else if (taskResult.getErrorFiles().size() - taskResult.getCountWarn().get() >= MAX_ERROR_FILE_COUNT) {
                        cancelTask(taskResult, listPool, workerPool, "Too many failed files");
                    } else {
                        // Advancing endTime here also feeds the unresponsiveness check in the wait
                        // loop below.
                        taskResult.setEndTime(now);
                        application.setAttribute(ApplicationKeys.progress(taskId), taskResult.toTaskResultLess());
                        application.setAttribute(ApplicationKeys.progress(taskId).concat("_time"), System.currentTimeMillis());
                    }
                }
            });
            ExecTaskParam execTaskParam = ExecTaskParam.builder().appService(appService).driveService(driveService)
                    .taskRun(taskRun).workerPool(workerPool).listPool(listPool).build();
            BaseTask baseTask = BaseTask.create(execTaskParam);
            try {
                //任务遍历
                baseTask.run();
                // Listing counts as done once run returns, and both the task and the result are
                // flagged.
                baseTask.isListDone = true;
                taskResult.setListDone(true);
                // Executors.newFixedThreadPool returns a ThreadPoolExecutor, so the casts here and
                // in cancelTask hold. The task counts are approximate snapshots.
                ThreadPoolExecutor tpeList = (ThreadPoolExecutor) listPool;
                baseTask.setCurNodeAndMsg(null, "List done. " + tpeList.getCompletedTaskCount() + "/" + tpeList.getTaskCount());
                logger.info(StringUtil.nowDate() + " Task traversal completed: " + taskId + "，" + tpeList.getCompletedTaskCount() + "/" + tpeList.getTaskCount());
                // shutdown refuses new submissions but lets queued file jobs finish. The loop
                // below polls once per second for termination.
                workerPool.shutdown();
                final long MAX_WAIT = MAX_WAIT_MINUTE * 60 * 1000L - 10_000L;
                while (!workerPool.isTerminated()) {
                    // endTime only advances when the callback publishes progress. So 290 s without
                    // progress aborts with StopTaskException, which is reported as Error.
                    if (System.currentTimeMillis() - taskResult.getEndTime() > MAX_WAIT) {
                        throw new StopTaskException("Task unresponsive for a long time " + MAX_WAIT);
                    }
                    Thread.sleep(1000);
                }
                ThreadPoolExecutor tpeWork = (ThreadPoolExecutor) workerPool;
                logger.info(StringUtil.nowDate() + " Task execution completed: " + taskId + "，" + tpeWork.getCompletedTaskCount() + "/" + tpeWork.getTaskCount());
                logger.info(StringUtil.nowDate() + " Task execution statistics: " + taskId + "，" + (tpeList.getCompletedTaskCount() + tpeWork.getCompletedTaskCount()));
            } finally {
                // Runs even when the wait throws, so drive resources are closed on every path out.
                baseTask.closeAll();
            }
            // A cancel triggered from another thread's callback sets the flag without unwinding
            // this thread. It is rechecked here so the task is reported as Canceled instead of
            // with a result.
            if (taskResult.isCancel()) {
                throw new CancelTaskException(taskResult.getCancelMsg());
            }
            List<Node> errorFiles = taskResult.getErrorFiles();
            if (errorFiles.isEmpty()) {
                logger.info(StringUtil.nowDate() + " Task ran successfully: " + taskId);
                StringUtil.changeTask(task, taskResult, "Success", "Task ran successfully");
            } else {
                long countWarn = taskResult.getCountWarn().get();
                long countError = taskResult.getCountError().get();
                logger.info(StringUtil.nowDate() + " Task failed: " + taskId + ", Warning:" + countWarn + ", Error:" + countError + ", Total:" + errorFiles.size());
                // Any real error makes the task Failed; warnings alone give Warning.
                if (countError > 0) {
                    StringUtil.changeTask(task, taskResult, "Failed", "Task execution failed");
                } else {
                    StringUtil.changeTask(task, taskResult, "Warning", "Task has warning files");
                }
            }
            this.updateTask(task, taskResult);
        } catch (CancelTaskException e) {
            logger.info(StringUtil.nowDate() + " Task has been fully cancelled: " + taskId);
            //任务前进行了取消设置
            Task tempTask = taskService.get(taskId);
            if (tempTask != null) {
                StringUtil.changeTask(tempTask, taskResult, "Canceled", StringUtil.getMsgOrTrace(e));
                this.updateTask(tempTask, taskResult);
            }
            return;
        } catch (Throwable e) {
            e.printStackTrace();
            logger.error(StringUtil.nowDate() + " Task running error: " + taskId + ", " + e.getMessage());
            StringUtil.changeTask(task, taskResult, "Error", StringUtil.getMsgOrTrace(e));
            this.updateTask(task, taskResult);
            return;
        } finally {
            application.removeAttribute(ApplicationKeys.progress(task.getId()));
            application.removeAttribute(ApplicationKeys.progress(task.getId()).concat("_time"));
            application.removeAttribute(ApplicationKeys.cancelFlag(task.getId()));
            // shutdownNow interrupts threads still running after a cancel or error, so no pool
            // work outlives this call.
            listPool.shutdownNow();
            workerPool.shutdownNow();
        }
    }

    /**
     * Sets the message, sets the cancel flag and clears both pool queues only on the first call,
     * so the first message is kept. It always throws, so no caller continues past it.
     */
    private static void cancelTask(TaskResult taskResult, ExecutorService listPool, ExecutorService workerPool, String cancelMsg) {
        if (!taskResult.isCancel()) {
            taskResult.setCancelMsg(cancelMsg);
            taskResult.setCancel(true);
            ((ThreadPoolExecutor) listPool).getQueue().clear();
            ((ThreadPoolExecutor) workerPool).getQueue().clear();
        }
        throw new CancelTaskException(cancelMsg);
    }

    /**
     * Stamps the end time and clears the per-run live state (running files, current node and
     * message). It then serializes the whole result to JSON on the task and saves it.
     */
    private void updateTask(Task task, TaskResult taskResult) {
        taskResult.setEndTime(System.currentTimeMillis());
        taskResult.getRunningFilesMap().clear();
        taskResult.setCurNode(null);
        taskResult.setCurMsg("");
        task.setResult(new Gson().toJson(taskResult));
        taskService.update(task);
    }

}
