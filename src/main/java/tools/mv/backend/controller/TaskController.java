/*
 * Exposes task management under /api/task as a REST controller. Each handler resolves a task by id
 * and checks the paid-tier rules where a task type or options are involved. It then hands the work
 * to taskService for stored tasks or to manageTask for execution, and wraps the outcome in
 * ResData.success. Those two collaborators and getDriveNotNull come from BaseController. The two
 * listing endpoints build response objects from stored tasks, then overlay live progress only on
 * tasks whose status counts as running, so stored and running state are merged when read.
 */
package tools.mv.backend.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import tools.mv.backend.entity.Drive;
import tools.mv.backend.entity.Task;
import tools.mv.backend.exception.BusinessException;
import tools.mv.backend.model.CreateTaskParam;
import tools.mv.backend.model.EntityParam;
import tools.mv.backend.model.Node;
import tools.mv.backend.model.ResData;
import tools.mv.backend.model.TaskParam;
import tools.mv.backend.model.TaskRes;
import tools.mv.backend.model.TaskResLess;
import tools.mv.backend.model.UpdateTaskOptionsParam;
import tools.mv.backend.util.StringUtil;

@RestController
@RequestMapping("/api/task")
public class TaskController extends BaseController {

    /**
     * Rejects a null or empty id before calling taskService, and a lookup that returns null
     * afterwards. Both cases raise the same BusinessException message, so a caller cannot tell a
     * blank id from an unknown one.
     */
    private Task getTaskNotNull(String id) {
        if (id == null || id.isEmpty()) {
            throw new BusinessException("Task does not exist");
        }
        Task task = taskService.get(id);
        if (task == null) {
            throw new BusinessException("Task does not exist");
        }
        return task;
    }

    @PostMapping("/errors")
    public ResData errors(@RequestBody EntityParam param) {
        Task task = getTaskNotNull(param.getId());
        List<Node> errorFiles = task.getTaskResult().getErrorFiles();
        return ResData.success(errorFiles);
    }

    @PostMapping("/cancel")
    public ResData cancel(@RequestBody EntityParam param) {
        Task task = getTaskNotNull(param.getId());
        // The task returned by manageTask.cancel is what gets serialised, so the reply shows the
        // state after cancelling, not the copy loaded just before.
        task = manageTask.cancel(task);
        return ResData.success(task.toTaskRes());
    }

    @GetMapping("/progress")
    public ResData progress() {
        // Builds the lighter TaskResLess form of every task; unlike /list, this result is not
        // sorted.
        List<Task> tasks = taskService.listAll();
        List<TaskRes> list = tasks.stream().map(Task::toTaskRes).toList();
        List<TaskResLess> listLess = list.stream().map(TaskRes::toTaskResLess).collect(Collectors.toList());
        // 只给可以获取进度的任务设置进度情况
        for (TaskResLess taskResLess : listLess) {
            // Only running tasks query manageTask.progress; every other task keeps whatever result
            // toTaskRes produced.
            if (StringUtil.taskIsRunning(taskResLess.getStatus())) {
                taskResLess.setResult(manageTask.progress(taskResLess.getId()));
            }
        }
        return ResData.success(listLess);
    }

    @PostMapping("/start")
    public ResData start(@RequestBody EntityParam param) {
        Task task = getTaskNotNull(param.getId());
        // The copy-only rule is checked again at start, not just at creation, so a non-copy task
        // created under VIP cannot run once StringUtil.isVip() returns false.
        if (!"copy".equals(task.getType()) && !StringUtil.isVip()) {
            throw new BusinessException("The free version can only execute Copy type tasks. Please upgrade and try again.");
        }
        task = manageTask.start(task);
        return ResData.success(task.toTaskRes());
    }

    @GetMapping("/list")
    public ResData listTask() {
        List<Task> tasks = taskService.listAll();
        List<TaskRes> list = new ArrayList<>();
        for (Task task : tasks) {
            list.add(task.toTaskRes());
        }
        // 只给可以获取进度的任务设置进度情况
        for (TaskRes taskRes : list) {
            if (StringUtil.taskIsRunning(taskRes.getStatus())) {
                taskRes.setResult(manageTask.progress(taskRes.getId()));
            }
        }
        // Uses the natural ordering of TaskRes, so TaskRes must be Comparable and the display
        // order is defined there.
        Collections.sort(list);
        return ResData.success(list);
    }

    @PostMapping("/options")
    public ResData options(@RequestBody UpdateTaskOptionsParam param) {
        // Only the VIP status is checked here; unlike the other task endpoints there is no
        // getTaskNotNull lookup, so resolving the id is left to taskService.options.
        if (!StringUtil.isVip()) {
            throw new BusinessException("The free version does not allow configuring schedules or filters. Please upgrade and try again.");
        }
        Task task = taskService.options(param.getId(), param.getOptions());
        return ResData.success(task.toTaskRes());
    }

    @PostMapping("/delete")
    public ResData deleteTask(@RequestBody EntityParam param) {
        // Looking the task up first turns a blank or unknown id into a BusinessException before
        // delete is called.
        Task task = getTaskNotNull(param.getId());
        taskService.delete(task.getId());
        return ResData.success(null);
    }

    @PostMapping("/create")
    public ResData create(@RequestBody CreateTaskParam param) throws Exception {
        // The value returned by checkTaskType, not the raw request field, is what both the copy
        // check and taskService.create use.
        String type = StringUtil.checkTaskType(param.getType());
        if (!"copy".equals(type) && !StringUtil.isVip()) {
            throw new BusinessException("The free version can only create Copy type tasks. Please upgrade and try again.");
        }
        TaskParam taskParam = param.getParam();
        // The source (fdid) and target (tdid) drives are resolved before taskService.create runs,
        // so creation only happens after both lookups return.
        Drive driveFrom = getDriveNotNull(param.getFdid());
        Drive driveTo = getDriveNotNull(param.getTdid());
        // 创建任务
        Task task = taskService.create(type, taskParam, driveFrom, driveTo);
        return ResData.success(task.toTaskRes());
    }

}
