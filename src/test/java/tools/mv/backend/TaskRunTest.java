/*
 * Runs copy, tran, sync and backup directly through BaseTask, building pools the same way
 * TaskExecutor.execute does, and compares the resulting file trees. sourceTree writes four files
 * of 3+2+1+4 = 10 bytes under two folders, sub and sub/deep, and puts a local drive on the temp
 * dir. task builds a Task from src to a chosen drive and folder, and run drives it to the end,
 * returning the TaskResult counters. tree flattens a folder into sorted path-to-content pairs so
 * two sides can be compared whole. Remote targets come from TestServers on loopback.
 */
package tools.mv.backend;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

import tools.mv.backend.entity.Task;
import tools.mv.backend.model.ExecTaskParam;
import tools.mv.backend.model.Node;
import tools.mv.backend.model.TaskOptions;
import tools.mv.backend.model.TaskParam;
import tools.mv.backend.model.TaskResult;
import tools.mv.backend.run.BaseTask;
import tools.mv.backend.service.AppService;
import tools.mv.backend.service.DriveService;
import tools.mv.backend.service.TaskService;
import tools.mv.backend.util.StringUtil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The four runs, started behind the licence check the way TaskExecutor.execute starts them.
 */
class TaskRunTest extends ApiTestBase {
    @TempDir
    Path dir;
    Path src, dst;
    String driveId;

    @Autowired
    AppService appService;
    @Autowired
    DriveService driveService;
    @Autowired
    TaskService taskService;

    @BeforeEach
    void sourceTree() throws Exception {
        // dst starts empty, apart from what a test writes into it.
        src = Files.createDirectories(dir.resolve("src"));
        dst = Files.createDirectories(dir.resolve("dst"));
        Files.createDirectories(src.resolve("sub/deep"));
        Files.writeString(src.resolve("a.txt"), "aaa");
        Files.writeString(src.resolve("b.log"), "bb");
        Files.writeString(src.resolve("sub/c.txt"), "c");
        Files.writeString(src.resolve("sub/deep/d.txt"), "dddd");
        // The drive root is dir itself, so src, dst and any folder a test adds are all on one
        // drive.
        driveId = addLocalDrive(dir.toString());
    }

    private static Node folder(Path path) {
        // The node id is the absolute path, which is how this local drive addresses a folder.
        return Node.builder().id(path.toString()).name(path.getFileName().toString()).type("folder").dir(true).build();
    }

    private Task task(String type, String tdid, Node to, TaskOptions options) {
        TaskParam param = TaskParam.builder().from(folder(src)).to(to).options(options).build();
        // The source is always src on the local drive; tdid picks the target drive. The tests on
        // remote drives pass a null target folder and then find the result at that drive's root.
        return taskService.create(type, param, driveService.get(driveId), driveService.get(tdid));
    }

    /**
     * As TaskExecutor.execute: the run's own pools, BaseTask.create, traversal, then the workers.
     */
    private TaskResult run(Task task) throws Exception {
        TaskParam param = task.getTaskParam();
        // Each run gets its own pools, sized from the task's parameters, so a run never shares
        // threads with another test.
        ExecutorService workerPool = Executors.newFixedThreadPool(param.loadRunThread());
        ExecutorService listPool = Executors.newFixedThreadPool(param.loadListThread());
        TaskResult result = new TaskResult();
        BaseTask baseTask = BaseTask.create(ExecTaskParam.builder().appService(appService).driveService(driveService)
                .taskRun(task.toTaskRun(result, () -> {})).workerPool(workerPool).listPool(listPool).build());
        try {
            baseTask.run();
            // Shutdown comes only after baseTask.run has returned, so every queued copy job still
            // finishes. awaitTermination then fails the test if that takes more than a minute.
            workerPool.shutdown();
            assertTrue(workerPool.awaitTermination(1, TimeUnit.MINUTES));
        } finally {
            // In finally, so connections and the list pool are released even when the run throws;
            // shutdownNow interrupts anything still waiting in the list pool.
            baseTask.closeAll();
            listPool.shutdownNow();
        }
        return result;
    }

    private TaskResult run(String type, TaskOptions options) throws Exception {
        return run(task(type, driveId, folder(dst), options));
    }

    /**
     * Relative path to content ("/" for a folder).
     */
    private static TreeMap<String, String> tree(Path root) throws IOException {
        // A TreeMap keeps the keys sorted, so two trees compare equal whatever order Files.walk
        // visits them in; the root itself is left out.
        TreeMap<String, String> tree = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.filter(p -> !p.equals(root)).toList()) {
                tree.put(root.relativize(path).toString(), Files.isDirectory(path) ? "/" : Files.readString(path));
            }
        }
        return tree;
    }

    @Test
    void copyPutsTheSourceFolderInsideTheTarget() throws Exception {
        TaskResult result = run("copy", new TaskOptions());
        assertEquals(tree(src), tree(dst.resolve("src")));
        // Only the src folder appears at the top of dst; nothing is spilled beside it.
        assertEquals(1, tree(dst).keySet().stream().filter(p -> !p.contains("/")).count());
        // 7 = the src folder + a.txt, b.log, sub, sub/c.txt, sub/deep and sub/deep/d.txt.
        assertEquals(7, result.getCountSuccess().get());
        assertEquals(7, result.getCountSum().get());
        // 10 bytes = 3 (a.txt) + 2 (b.log) + 1 (c.txt) + 4 (d.txt); folders add nothing to the
        // size.
        assertEquals(10, result.getSizeSum().get());
        assertEquals(10, result.getSizeCur().get());
        assertTrue(result.getErrorFiles().isEmpty());
    }

    @Test
    void copyOfTheDriveRootMakesAFolderNamedRoot(@TempDir Path ftpRoot) throws Exception {
        String ftpId = addDrive(serverAuth("FTP", TestServers.ftp(ftpRoot), "/", "pass", ",\"passive\":true"));
        // The options are the only parameter, so the source is the root of the local drive. The
        // copy lands in a folder named "root" that holds all of dir, src and dst included.
        TaskParam param = TaskParam.builder().options(new TaskOptions()).build();
        TaskResult result = run(taskService.create("copy", param, driveService.get(driveId), driveService.get(ftpId)));
        assertEquals(tree(dir), tree(ftpRoot.resolve("root")));
        assertTrue(result.getErrorFiles().isEmpty());
    }

    @Test
    void tranMergesTheContentsIntoTheTarget() throws Exception {
        // x.txt exists only in the target and has to survive the merge.
        Files.writeString(dst.resolve("x.txt"), "x");
        // A target file of the same size is kept; one of another size that is older is replaced.
        Files.writeString(dst.resolve("a.txt"), "old");
        Files.writeString(dst.resolve("b.log"), "older and longer");
        // 1000 ms after the epoch makes this b.log older than the source file, so "bb" replaces
        // it.
        Files.setLastModifiedTime(dst.resolve("b.log"), FileTime.fromMillis(1000));
        TaskResult result = run("tran", new TaskOptions());
        TreeMap<String, String> expected = tree(src);
        expected.put("x.txt", "x");
        expected.put("a.txt", "old");
        assertEquals(expected, tree(dst));
        // Only a.txt is skipped: "old" and "aaa" are both 3 bytes long.
        assertEquals(1, result.getCountSkip().get());
    }

    @Test
    void syncLeavesTheUnionOnBothSides() throws Exception {
        // y.txt and only/there/z.txt exist only in dst and have to be copied back into src.
        Files.writeString(dst.resolve("y.txt"), "y");
        Files.createDirectories(dst.resolve("only/there"));
        Files.writeString(dst.resolve("only/there/z.txt"), "z");
        // a.txt already has the same content on both sides.
        Files.writeString(dst.resolve("a.txt"), "aaa");
        TaskResult result = run("sync", new TaskOptions());
        assertEquals(tree(src), tree(dst));
        assertEquals("z", Files.readString(src.resolve("only/there/z.txt")));
        // The two skips expected here are counted from a tree in which a.txt already matches.
        assertEquals(2, result.getCountSkip().get());
        assertTrue(result.getErrorFiles().isEmpty());
    }

    @Test
    void backupCopiesIntoANewTimestampedFolder() throws Exception {
        run("backup", new TaskOptions());
        try (Stream<Path> made = Files.list(dst)) {
            // dst was empty before the run, so the first entry is the backup folder.
            Path backup = made.toList().get(0);
            // The time part of the name uses underscores instead of colons.
            assertTrue(backup.getFileName().toString().matches("MV_Tools_Backup_\\d{4}-\\d\\d-\\d\\d \\d\\d_\\d\\d_\\d\\d"));
            assertEquals(tree(src), tree(backup));
        }
    }

    @Test
    void excludedNamesAndOtherExtensionsStayBehind() throws Exception {
        // Excluding "sub" drops its whole subtree, and allowing only "txt" drops b.log.
        TaskResult result = run("copy", TaskOptions.builder().excludeNames(Set.of("sub")).allowedExtensions(Set.of("txt")).build());
        assertEquals(Set.of("a.txt"), tree(dst.resolve("src")).keySet());
        // 2 = the src folder + a.txt.
        assertEquals(2, result.getCountSum().get());
    }

    @Test
    void aFailedFileIsCountedAndListedAsAnError() throws Exception {
        // A link to a file that doesn't exist can't be read, so this entry fails while the rest
        // are still copied.
        Files.createSymbolicLink(src.resolve("gone.txt"), dir.resolve("missing"));
        Task task = task("copy", driveId, folder(dst), new TaskOptions());
        TaskResult result = run(task);
        assertEquals(1, result.getCountError().get());
        assertEquals("aaa", Files.readString(dst.resolve("src/a.txt")));

        // The task and its result are saved, so the errors and list endpoints can report the
        // failed file.
        StringUtil.changeTask(task, result, "Failed", "Task execution failed");
        taskService.update(task);
        JsonNode errors = data(apiPost("/api/task/errors", "{\"id\":\"" + task.getId() + "\"}"));
        assertEquals(1, errors.size());
        // The message names the file by its path relative to the source folder.
        assertEquals("Failed to copy file:gone.txt,File does not exist", errors.get(0).get("msg").asText());
        assertEquals(1, data(apiGet("/api/task/list")).get(0).get("result").get("countError").asInt());
    }

    @Test
    void copyToAWebDavDrive() throws Exception {
        Path davRoot = Files.createDirectories(dir.resolve("dav"));
        int port = TestServers.webdav(davRoot);
        String davId = addDrive("{\"type\":\"WebDAV\",\"webdav\":{\"url\":\"http://127.0.0.1:" + port
                + "/\",\"username\":\"user\",\"password\":\"pass\"}}");
        // A null target folder puts the copy at the WebDAV root, in a new src folder.
        TaskResult result = run(task("copy", davId, null, new TaskOptions()));
        assertEquals(tree(src), tree(davRoot.resolve("src")));
        // All 10 source bytes reach the remote side.
        assertEquals(10, result.getSizeCur().get());
    }

    @Test
    void syncWithAnFtpDrive() throws Exception {
        Path ftpRoot = Files.createDirectories(dir.resolve("ftp"));
        // f.txt exists only on the FTP side and has to come back to src.
        Files.writeString(ftpRoot.resolve("f.txt"), "ftp");
        String ftpId = addDrive(serverAuth("FTP", TestServers.ftp(ftpRoot), "/", "pass", ",\"passive\":true"));
        TaskResult result = run(task("sync", ftpId, null, new TaskOptions()));
        assertEquals(tree(src), tree(ftpRoot));
        assertEquals("ftp", Files.readString(src.resolve("f.txt")));
        assertTrue(result.getErrorFiles().isEmpty());
    }

    @Test
    void tranToAnSftpDrive() throws Exception {
        Path sftpRoot = Files.createDirectories(dir.resolve("sftp"));
        // x.txt is already on the SFTP side and has to survive the merge.
        Files.writeString(sftpRoot.resolve("x.txt"), "x");
        String sftpId = addDrive(serverAuth("SFTP", TestServers.sftp(sftpRoot), "/", "pass", ""));
        TaskResult result = run(task("tran", sftpId, null, new TaskOptions()));
        TreeMap<String, String> expected = tree(src);
        expected.put("x.txt", "x");
        assertEquals(expected, tree(sftpRoot));
        assertEquals(10, result.getSizeCur().get());
    }
}
