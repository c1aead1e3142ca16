/*
 * Manages Task records, which hold their parameters and result as JSON text and name a source
 * drive (fdid) and a target drive (tdid). A task whose options carry a non-empty cron also owns a
 * PlanService plan of type "task" keyed by the task id. create adds that plan, delete removes it,
 * and options adds, replaces or removes it when the cron changes. The list methods load every task
 * and filter in memory.
 */
package tools.mv.backend.service;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.mv.backend.entity.Drive;
import tools.mv.backend.entity.Task;
import tools.mv.backend.exception.BusinessException;
import tools.mv.backend.model.TaskOptions;
import tools.mv.backend.model.TaskParam;
import tools.mv.backend.model.TaskResult;
import tools.mv.backend.repository.TaskRepository;
import tools.mv.backend.util.StringUtil;

@Service
public class TaskService {
    @Autowired
    private TaskRepository taskRepository;

    /**
     * The injected PlanService is a lazy proxy, because PlanService needs ManageTask, which needs
     * this service, closing a dependency cycle.
     */
    @Lazy
    @Autowired
    private PlanService planService;

    @Transactional
    public Task create(String type, TaskParam param, Drive driveFrom, Drive driveTo) {
        // The cron is validated before anything is saved, so an invalid expression throws with no
        // task stored. A null or empty cron means no plan is created.
        String cron = param.getOptions().getCron();
        if (cron != null && !cron.isEmpty()) {
            StringUtil.checkCron(cron);
        }
        long now = System.currentTimeMillis();
        // A new task starts in status Created with an empty TaskResult serialized to JSON and with
        // equal ctime and mtime.
        Task task = Task.builder().id(StringUtil.uuid()).type(type).ctime(now).mtime(now).param(new Gson().toJson(param)).result(new Gson().toJson(new TaskResult())).status("Created").msg("Task has been created").fdid(driveFrom.getId()).tdid(driveTo.getId()).build();
        taskRepository.save(task);
        if (cron != null && !cron.isEmpty()) {
            planService.add("task", task.getId(), cron);
        }
        return task;
    }

    public void update(Task task) {
        task.setMtime(System.currentTimeMillis());
        taskRepository.save(task);
    }

    @Transactional
    public void delete(String id) {
        Task task = get(id);
        if (task != null) {
            // A running task cannot be deleted, and an unknown id is ignored. The plan is removed
            // only when the stored options carry a cron.
            if (StringUtil.taskIsRun(task.getStatus())) {
                throw new BusinessException("Task is running");
            }
            taskRepository.deleteById(id);
            String cron = task.getTaskParam().getOptions().getCron();
            if (cron != null && !cron.isEmpty()) {
                planService.delete("task", task.getId());
            }
        }
    }

    @Transactional
    public Task options(String id, TaskOptions options) {
        Task task = get(id);
        if (task != null) {
            TaskParam taskParam = task.getTaskParam();
            // A null cron, as create() allows, counts as empty.
            String cronOld = Objects.toString(taskParam.getOptions().getCron(), "");
            String cronNew = Objects.toString(options.getCron(), "");
            // 更新选项
            taskParam.setOptions(options);
            task.setParam(new Gson().toJson(taskParam));
            update(task);
            // Non-empty to empty deletes the plan. Any other change validates the new cron and
            // replaces the plan through update, which deletes and re-adds. For example, "0 0 * * *
            // *" to "" deletes, while "" to "0 0 * * * *" adds a plan.
            if (!cronOld.equals(cronNew)) {
                if (!cronOld.isEmpty() && cronNew.isEmpty()) {
                    planService.delete("task", task.getId());
                } else {
                    StringUtil.checkCron(cronNew);
                    planService.update("task", task.getId(), cronNew);
                }
            }
            return task;
        } else {
            throw new BusinessException("Task does not exist");
        }
    }

    public Task get(String id) {
        return taskRepository.findById(id).orElse(null);
    }

    /**
     * listByFdid and listByTdid return new lists, empty when nothing matches. equals is called on
     * each stored drive id.
     */
    public List<Task> listByFdid(String fdid) {
        List<Task> list = new ArrayList<>();
        List<Task> tasks = taskRepository.findAll();
        for (Task task : tasks) {
            if (task.getFdid().equals(fdid)) {
                list.add(task);
            }
        }
        return list;
    }

    public List<Task> listByTdid(String tdid) {
        List<Task> list = new ArrayList<>();
        List<Task> tasks = taskRepository.findAll();
        for (Task task : tasks) {
            if (task.getTdid().equals(tdid)) {
                list.add(task);
            }
        }
        return list;
    }

    public List<Task> listAll() {
        return taskRepository.findAll();
    }

    /**
     * Status matching is exact: only "Error" here and only "Running" in loadRunningTasks, so a
     * Pending task appears in neither.
     */
    public List<Task> loadErrorTasks() {
        List<Task> list = new ArrayList<>();
        List<Task> tasks = taskRepository.findAll();
        for (Task task : tasks) {
            if (task.getStatus().equals("Error")) {
                list.add(task);
            }
        }
        return list;
    }

    public List<Task> loadRunningTasks() {
        List<Task> list = new ArrayList<>();
        List<Task> tasks = taskRepository.findAll();
        for (Task task : tasks) {
            if (task.getStatus().equals("Running")) {
                list.add(task);
            }
        }
        return list;
    }
}
