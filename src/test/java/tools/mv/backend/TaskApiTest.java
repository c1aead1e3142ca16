/*
 * Drives the task endpoints against one local drive that holds both the src and the dst folder of
 * a fresh temp dir. Requests are built by create and call. setStatus writes states straight into
 * the repository, to reach Pending, Running or Error without a real run. On the free tier with no
 * licence, a run that is started ends Canceled with "The subscription has expired", and awaitDone
 * polls the repository for that. The plan test reads PlanService's private crons map by reflection
 * to follow a cron through recovery and deletion.
 */
package tools.mv.backend;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import tools.mv.backend.entity.Plan;
import tools.mv.backend.entity.Task;
import tools.mv.backend.model.TaskOptions;
import tools.mv.backend.service.PlanService;
import tools.mv.backend.service.TaskService;
import tools.mv.backend.task.MyTaskScheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The task jobs through the API on the free tier; the runs themselves are in TaskRunTest.
 */
class TaskApiTest extends ApiTestBase {
    /**
     * JUnit gives each test a new directory, so tasks and files never carry over from one test to
     * the next.
     */
    @TempDir
    Path dir;
    String driveId;

    @Autowired
    PlanService planService;
    @Autowired
    MyTaskScheduler scheduler;
    @Autowired
    TaskService taskService;

    @BeforeEach
    void oneDrive() throws Exception {
        Files.createDirectories(dir.resolve("src"));
        Files.createDirectories(dir.resolve("dst"));
        // The drive is rooted at dir, so the absolute paths of src and dst serve as node ids on
        // it.
        driveId = addLocalDrive(dir.toString());
    }

    /**
     * Source and target are the same drive, and options is spliced in as raw JSON; the paths go
     * through json so they arrive as quoted JSON strings.
     */
    private JsonNode create(String type, String options) throws Exception {
        return apiPost("/api/task/create", "{\"type\":\"" + type + "\",\"fdid\":\"" + driveId + "\",\"tdid\":\"" + driveId
                + "\",\"param\":{\"from\":{\"id\":" + json(dir.resolve("src").toString()) + ",\"name\":\"src\",\"dir\":true},"
                + "\"to\":{\"id\":" + json(dir.resolve("dst").toString()) + ",\"name\":\"dst\",\"dir\":true},\"options\":" + options + "}}");
    }

    private String createCopy() throws Exception {
        JsonNode task = data(create("copy", "{}"));
        // A task that was just made is in the Created state, before any start.
        assertEquals("Created", task.get("status").asText());
        return task.get("id").asText();
    }

    private JsonNode call(String path, String id) throws Exception {
        return apiPost(path, "{\"id\":\"" + id + "\"}");
    }

    /**
     * Sets the state directly in the repository, the only way these tests reach Pending, Running
     * or Error without a run.
     */
    private void setStatus(String id, String status) {
        Task task = taskRepository.findById(id).orElseThrow();
        task.setStatus(status);
        taskRepository.save(task);
    }

    /**
     * Waits for the scheduler and TaskExecutor to end the task.
     */
    private Task awaitDone(String id) throws Exception {
        // Polls 100 times at 200 ms, about 20 s in all, and stops only on Canceled, the end state
        // of every run these tests start; any other end state runs into the timeout.
        for (int i = 0; i < 100; i++) {
            Task task = taskRepository.findById(id).orElseThrow();
            if ("Canceled".equals(task.getStatus())) {
                return task;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("task did not end");
    }

    @Test
    void createRefusesWhatTheRulesForbid() throws Exception {
        // "move" is no known type, while "sync" is a known type that the free tier refuses; "0 * *
        // * * *" has six fields, seconds first, fires every minute and is refused as too short.
        assertEquals("Task type error", create("move", "{}").get("msg").asText());
        assertTrue(create("sync", "{}").get("msg").asText().startsWith("The free version can only create Copy"));
        assertEquals("Cron expression format error", create("copy", "{\"cron\":\"every day\"}").get("msg").asText());
        assertEquals("Cron expression interval too short", create("copy", "{\"cron\":\"0 * * * * *\"}").get("msg").asText());
        // "nope" names no drive, and the from and to nodes are missing altogether.
        JsonNode unknown = apiPost("/api/task/create", "{\"type\":\"copy\",\"fdid\":\"" + driveId + "\",\"tdid\":\"nope\",\"param\":{\"options\":{}}}");
        assertEquals("Drive does not exist", unknown.get("msg").asText());
        // None of the refused requests may leave a task behind.
        assertEquals(0, taskRepository.count());
    }

    @Test
    void listShowsTheNewestFirst() throws Exception {
        String first = createCopy();
        // The 5 ms pause gives the two tasks different creation times, so the newest-first order
        // can be checked.
        Thread.sleep(5);
        String second = createCopy();
        JsonNode list = data(apiGet("/api/task/list"));
        assertEquals(second, list.get(0).get("id").asText());
        assertEquals(first, list.get(1).get("id").asText());
        assertEquals(2, data(apiGet("/api/task/progress")).size());
    }

    @Test
    void aStartedRunIsCancelledForTheExpiredSubscription() throws Exception {
        String id = createCopy();
        // Start answers Pending at once; the run itself happens later on the scheduler's threads.
        assertEquals("Pending", data(call("/api/task/start", id)).get("status").asText());
        assertEquals("The subscription has expired", awaitDone(id).getMsg());
        JsonNode progress = data(apiGet("/api/task/progress")).get(0);
        assertEquals("Canceled", progress.get("status").asText());
        assertEquals(0, data(call("/api/task/errors", id)).size());
        // Nothing is written to the target, because the run is canceled before it copies anything.
        assertTrue(Files.notExists(dir.resolve("dst/src")));
    }

    @Test
    void cancelPendingAndRunningTasks() throws Exception {
        String id = createCopy();
        // A task that is only Created can't be canceled.
        assertEquals("Task is not running", call("/api/task/cancel", id).get("msg").asText());
        setStatus(id, "Pending");
        assertEquals("Cancel pending task", data(call("/api/task/cancel", id)).get("msg").asText());
        setStatus(id, "Running");
        // Delete refuses a task in the Running state, while cancel accepts it.
        assertEquals("Task is running", call("/api/task/delete", id).get("msg").asText());
        assertEquals("Cancel running task", data(call("/api/task/cancel", id)).get("msg").asText());
        // With no live progress the cancel clears its flag at once, so the task may start again.
        assertEquals("Pending", data(call("/api/task/start", id)).get("status").asText());
    }

    @Test
    void optionsAreRefusedOnTheFreeTier() throws Exception {
        String id = createCopy();
        // Any options request on the free tier is refused, here one that carries a daily cron.
        JsonNode res = apiPost("/api/task/options", "{\"id\":\"" + id + "\",\"options\":{\"cron\":\"0 0 3 * * *\"}}");
        assertTrue(res.get("msg").asText().startsWith("The free version does not allow"));
        // Behind that check, a task made with no cron takes options with none.
        taskService.options(id, TaskOptions.builder().allowedExtensions(Set.of("txt")).build());
        assertEquals(Set.of("txt"), taskService.get(id).getTaskParam().getOptions().getAllowedExtensions());
    }

    @Test
    void aCronRegistersAPlanThatOutlivesARestartAndGoesWithItsTask() throws Exception {
        // "0 0 3 * * *" fires daily at 03:00, which is long enough to pass the interval check; the
        // plan stores the task id in val.
        String id = data(create("copy", "{\"cron\":\"0 0 3 * * *\"}")).get("id").asText();
        Plan plan = planRepository.findAll().get(0);
        assertEquals(id, plan.getVal());
        assertEquals("0 0 3 * * *", plan.getCron());

        @SuppressWarnings("unchecked")
        Map<String, String> crons = (Map<String, String>) ReflectionTestUtils.getField(planService, "crons");
        crons.clear();
        planService.recover();
        assertEquals("0 0 3 * * *", crons.get(plan.getId()));

        // Deleting the task removes both the stored plan and its entry in the map.
        data(call("/api/task/delete", id));
        assertEquals(0, planRepository.count());
        assertTrue(crons.isEmpty());
    }

    @Test
    void deletingADriveDeletesItsTasks() throws Exception {
        createCopy();
        // The drive is both source and target of the task, and its deletion takes the task with
        // it.
        data(call("/api/drive/delete", driveId));
        assertEquals(0, taskRepository.count());
    }

    @Test
    void sweepsStartErrorAndStaleRunningTasksAgain() throws Exception {
        String failed = createCopy();
        setStatus(failed, "Error");
        // recoverTasks picks up the task marked Error and runs it again, so it ends Canceled like
        // any other run here.
        scheduler.recoverTasks();
        assertEquals("The subscription has expired", awaitDone(failed).getMsg());

        String stale = createCopy();
        setStatus(stale, "Running");
        // This task is marked Running but has no live run behind it, and checkRunningTasks starts
        // it again.
        scheduler.checkRunningTasks();
        assertEquals("The subscription has expired", awaitDone(stale).getMsg());
    }
}
