/*
 * Wraps one drive backend, chosen by its type string, with retry and credential handling shared by
 * every operation. A call that fails with an error the backend reports as expired refreshes the
 * auth once and is retried once. listAll pages through a folder with doubling back-off on rate
 * limits, then fixes duplicate names, sets parents and sorts. download and upload take a lock that
 * only finish releases, on the same thread, so other threads block on this instance between those
 * calls. Refreshed auth is written back to the stored drive record when the instance was built
 * from one.
 */
package tools.mv.backend.util;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.mv.backend.drive.BaseDrive;
import tools.mv.backend.drive.Box;
import tools.mv.backend.drive.Dropbox;
import tools.mv.backend.drive.FTP;
import tools.mv.backend.drive.GoogleDrive;
import tools.mv.backend.drive.LocalDrive;
import tools.mv.backend.drive.MediaFire;
import tools.mv.backend.drive.OneDrive;
import tools.mv.backend.drive.PCloud;
import tools.mv.backend.drive.SFTP;
import tools.mv.backend.drive.WebDAV;
import tools.mv.backend.entity.Drive;
import tools.mv.backend.exception.BusinessException;
import tools.mv.backend.exception.DriveLimitException;
import tools.mv.backend.model.AppDrive;
import tools.mv.backend.model.AppInfo;
import tools.mv.backend.model.AuthParam;
import tools.mv.backend.model.DeleteParam;
import tools.mv.backend.model.DownloadParam;
import tools.mv.backend.model.DownloadResult;
import tools.mv.backend.model.DriveAuth;
import tools.mv.backend.model.DriveInfo;
import tools.mv.backend.model.ListParam;
import tools.mv.backend.model.ListResult;
import tools.mv.backend.model.MkdirParam;
import tools.mv.backend.model.Node;
import tools.mv.backend.model.RenameParam;
import tools.mv.backend.model.UploadParam;
import tools.mv.backend.run.BaseTask;
import tools.mv.backend.service.AppService;
import tools.mv.backend.service.DriveService;
import tools.mv.backend.task.ListAllError;
import tools.mv.backend.task.TaskProgress;

public class DriveUtil implements AutoCloseable {

    private final AppService appService;
    private final DriveService driveService;
    private final String id;
    private final String type;
    private final AppInfo info;
    /**
     * Not final because refreshAuth and updateAuth replace it as tokens change.
     */
    private DriveAuth auth;
    private final BaseDrive baseDrive;
    private final TaskProgress progress;
    /**
     * Taken by download or upload and held until finish; neither method releases it.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final static Logger logger = LoggerFactory.getLogger(DriveUtil.class);

    /**
     * Builds from a stored drive. The info column is parsed from JSON and the drive id is kept,
     * which makes refreshed credentials persist to that record.
     */
    public DriveUtil(AppService appService, DriveService driveService, Drive drive, TaskProgress progress) throws Exception {
        this.appService = appService;
        this.driveService = driveService;
        this.id = drive.getId();
        this.type = drive.getType();
        String infoJson = drive.getInfo();
        this.info = new Gson().fromJson(infoJson, AppInfo.class);
        this.auth = drive.getDriveAuth();
        this.baseDrive = createBaseDrive(type, AppDrive.builder().info(info).auth(auth).progress(progress).build());
        this.progress = progress;
    }

    public DriveUtil(AppService appService, DriveService driveService, Drive drive) throws Exception {
        this(appService, driveService, drive, null);
    }

    /**
     * Builds from a ready AppDrive with no id, so refreshed auth stays in memory and is never
     * saved.
     */
    public DriveUtil(AppService appService, DriveService driveService, String type, AppDrive appDrive) throws Exception {
        this.appService = appService;
        this.driveService = driveService;
        this.id = null;
        this.type = type;
        this.info = appDrive.getInfo();
        this.auth = appDrive.getAuth();
        this.baseDrive = createBaseDrive(type, appDrive);
        this.progress = appDrive.getProgress();
    }

    /**
     * Matches the type string exactly and case-sensitively. Any other value raises
     * BusinessException("Drive not implemented").
     */
    private static BaseDrive createBaseDrive(String type, AppDrive appDrive) throws Exception {
        switch (type) {
            case "LocalDrive":
                return new LocalDrive(appDrive);
            case "FTP":
                return new FTP(appDrive);
            case "SFTP":
                return new SFTP(appDrive);
            case "WebDAV":
                return new WebDAV(appDrive);
            case "GoogleDrive":
                return new GoogleDrive(appDrive);
            case "OneDrive":
                return new OneDrive(appDrive);
            case "Dropbox":
                return new Dropbox(appDrive);
            case "PCloud":
                return new PCloud(appDrive);
            case "Box":
                return new Box(appDrive);
            case "MediaFire":
                return new MediaFire(appDrive);
            default:
                throw new BusinessException("Drive not implemented");
        }
    }

    public String getDriveId() {
        return id;
    }

    public String getDriveType() {
        return type;
    }

    /**
     * With an id, refresh is serialized on the interned id string, so all instances in this JVM
     * for the same drive wait for each other.
     */
    private void refreshAuth() throws Exception {
        if (id != null) {
            synchronized (id.intern()) {
                Drive drive = driveService.get(id);
                long now = System.currentTimeMillis();
                // 自己的前一个线程有可能刚刚进行了refresh
                if (now - drive.getMtime() < 1 * 60 * 1000) {
                    DriveAuth driveAuth = drive.getDriveAuth();
                    // If the record changed within the last 60000 ms and its auth differs from
                    // ours, that auth is adopted and pushed into the backend without a new
                    // refresh. An equal auth falls through to a real refresh.
                    if (!driveAuth.equals(this.auth)) {
                        this.auth = driveAuth;
                        // 手动触发的更新认证，需要刷新当前drive对象
                        this.baseDrive.newAuth(driveAuth);
                        return;
                    }
                }
                // The refresh result is saved to the record; a null result changes nothing.
                DriveAuth auth = this.baseDrive.refresh();
                this.updateAuth(auth);
            }
        } else {
            // Without an id, the backend refreshes its own state and the returned auth is dropped.
            this.baseDrive.refresh();
        }
    }

    /**
     * A null auth is ignored. With an id, the record is reread before its auth column is
     * overwritten and saved.
     */
    private void updateAuth(DriveAuth auth) {
        if (auth != null) {
            this.auth = auth;
            if (this.id != null) {
                Drive drive = driveService.get(this.id);
                drive.setAuth(new Gson().toJson(auth));
                driveService.update(drive);
            }
        }
    }

    public String auth(AuthParam param) throws Exception {
        return this.baseDrive.auth(param);
    }

    public DriveAuth callback(AuthParam param) throws Exception {
        return this.baseDrive.callback(param);
    }

    /**
     * Retries only rate-limit errors, sleeping one second each time. errorCount counts them, so
     * the tenth limited failure rethrows after its sleep. An expired auth gets one refresh and one
     * retry whose failure propagates; any other error is rethrown at once.
     */
    public DriveInfo info() throws Exception {
        int errorCount = 0;
        while (true) {
            try {
                return this.baseDrive.info();
            } catch (Exception e) {
                errorCount++;
                if (this.baseDrive.expire(e)) {
                    this.refreshAuth();
                    return this.baseDrive.info();
                } else if (this.baseDrive.isLimited(e)) {
                    logger.error("Error retrieving target space information: " + this.type + "，" + this.id + "，" + e);
                    Thread.sleep(1000);
                    if (errorCount == 10) {
                        throw e;
                    }
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Uses the same expire-refresh-retry-once pattern as mkdir, rename, delete and download; an
     * error from the retry propagates to the caller.
     */
    public ListResult list(ListParam param) throws Exception {
        try {
            return this.baseDrive.list(param);
        } catch (Exception e) {
            if (this.baseDrive.expire(e)) {
                this.refreshAuth();
                return this.baseDrive.list(param);
            } else {
                throw e;
            }
        }
    }

    /**
     * Loops page by page while the backend returns a next cursor. A rate-limited page is retried
     * after a back-off with no attempt cap. Any other error marks the folder node as warned if the
     * backend treats it as a warning, then rethrows.
     */
    public ListResult listAll(ListParam param, boolean hasSameName, boolean needSort, ListAllError listAllError) throws Exception {
        Node listNode = param.getNode();
        List<Node> nodes = new ArrayList<>(0);
        int sleepSeconds = 1;
        int attempt = 0;
        boolean isLimited = false;
        do {
            attempt++;
            try {
                ListResult list = this.list(param);
                nodes.addAll(list.getNodes());
                // param is advanced in place, so after a full listing its start is null.
                param.setStart(list.getNext());
                isLimited = false;
                // A success resets the attempt counter, so the message reports attempts per page.
                // sleepSeconds is not reset and keeps its last value.
                attempt = 0;
            } catch (Exception e) {
                logger.error(StringUtil.nowDate() + "_" + id + " Folder expansion error: " + listNode.getName() + "，" + e.toString());
                if (this.baseDrive.isLimited(e) || e instanceof DriveLimitException) {
                    isLimited = true;
                    // Doubling starts from 1, so successive limits sleep 2, 4, 8 and so on
                    // seconds, up to BaseTask.MAX_SLEEP_SECOND.
                    sleepSeconds = Math.min(sleepSeconds * 2, BaseTask.MAX_SLEEP_SECOND);
                    if (listAllError != null) {
                        listNode.setMsg("attempt:" + attempt + ",sleepSeconds:" + sleepSeconds + ":" + StringUtil.getMsg(e));
                        listAllError.callback(listNode.getMsg());
                    }
                    // Sleeps in one-second steps and calls the progress callback at seconds 0, 3,
                    // 6 and so on. An exception from the callback ends the wait and leaves
                    // listAll.
                    for (int i = 0; i < sleepSeconds; i++) {
                        if (i % 3 == 0) {
                            this.refreshProgress();
                        }
                        Thread.sleep(1000);
                    }
                } else {
                    if (this.baseDrive.isWarning(e)) {
                        listNode.setWarn(true);
                    }
                    throw e;
                }
            }
        } while (param.getStart() != null || isLimited);
        if (hasSameName) {
            // Renaming runs before parents are set and before sorting, so the order in which
            // entries arrive decides which one keeps its name.
            renameDuplicateNodes(nodes);
        }
        // node的父目录全是node实例
        Node parent = param.getNode();
        // Every listed node points at the same folder node object taken from param.
        for (Node node : nodes) {
            node.setParent(parent);
        }
        if (needSort) {
            // Orders by the natural order of type first, then by lowercased name, so case alone
            // does not separate names.
            nodes.sort((o1, o2) -> {
                int res = o1.getType().compareTo(o2.getType());
                if (res == 0) {
                    return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                }
                return res;
            });
        }
        return ListResult.builder().nodes(nodes).build();
    }

    // 处理同名
    private void renameDuplicateNodes(List<Node> nodes) {
        // Maps each lowercased name already taken to the next suffix number to try for it;
        // matching ignores case.
        Map<String, Integer> nameCountMap = new HashMap<>();

        for (Node node : nodes) {
            String originalName = node.getName();
            String nameKey = originalName.toLowerCase(); // 用于大小写不敏感的比较

            if (!nameCountMap.containsKey(nameKey)) {
                // 如果这个名字还没出现过
                nameCountMap.put(nameKey, 1);
            } else {
                // 如果名字已经重复了
                int count = nameCountMap.get(nameKey);

                // 分离文件名和扩展名
                String baseName;
                String extension;
                // The extension starts at the last dot, so archive.tar.gz becomes
                // archive.tar(1).gz and .env becomes (1).env.
                int dotIndex = originalName.lastIndexOf('.');

                if (dotIndex != -1) {
                    baseName = originalName.substring(0, dotIndex);
                    extension = originalName.substring(dotIndex);
                } else {
                    baseName = originalName;
                    extension = "";
                }

                // 按顺序递增计数器，直到找到未使用的名字
                String newName;
                // For example, a.txt, A.txt, a.txt become a.txt, A(1).txt, a(2).txt. A later
                // literal a(1).txt finds its key taken and becomes a(1)(1).txt.
                do {
                    newName = baseName + "(" + count + ")" + extension;
                    count++;
                } while (nameCountMap.containsKey(newName.toLowerCase()));

                // 更新节点名字
                node.setName(newName);

                // 更新Map
                nameCountMap.put(nameKey, count);
                // The generated name is registered too, so a later node with that name is also
                // renamed.
                nameCountMap.put(newName.toLowerCase(), 1);
            }
        }
    }

    public Node mkdir(MkdirParam param) throws Exception {
        try {
            return this.baseDrive.mkdir(param);
        } catch (Exception e) {
            if (this.baseDrive.expire(e)) {
                this.refreshAuth();
                return this.baseDrive.mkdir(param);
            } else {
                throw e;
            }
        }
    }

    public Node rename(RenameParam param) throws Exception {
        try {
            return this.baseDrive.rename(param);
        } catch (Exception e) {
            if (this.baseDrive.expire(e)) {
                this.refreshAuth();
                return this.baseDrive.rename(param);
            } else {
                throw e;
            }
        }
    }

    public void delete(DeleteParam param) throws Exception {
        try {
            this.baseDrive.delete(param);
        } catch (Exception e) {
            if (this.baseDrive.expire(e)) {
                this.refreshAuth();
                this.baseDrive.delete(param);
            } else {
                throw e;
            }
        }
    }

    /**
     * Takes the lock and keeps it after returning or throwing; the caller must call finish on the
     * same thread to release it.
     */
    public DownloadResult download(DownloadParam param) throws Exception {
        this.lock.lock();
        try {
            return this.baseDrive.download(param);
        } catch (Exception e) {
            if (this.baseDrive.expire(e)) {
                this.refreshAuth();
                return this.baseDrive.download(param);
            } else {
                throw e;
            }
        }
    }

    /**
     * Shows the bytes read so far, plus the total when the node size is known, then triggers the
     * progress callback.
     */
    private void setDownloadMsg(Node node, long cur) {
        Long size = node.getSize();
        if (size == null) {
            node.setMsg("Download " + StringUtil.formatBytes(cur));
        } else {
            node.setMsg("Download " + StringUtil.formatBytes(cur) + " / " + StringUtil.formatBytes(size));
        }
        this.refreshProgress();
    }

    private void refreshProgress() {
        if (this.progress != null) {
            this.progress.callback();
        }
    }

    /**
     * Spools the stream to a temp file, updating the node message after each chunk of up to 8192
     * bytes. On failure the file is deleted and the error rethrown. The input stream is not closed
     * here.
     */
    private File createTempFile(InputStream in, Node node) throws Exception {
        File tempFile = File.createTempFile("file_no_size_", ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tempFile)) {
            byte[] buffer = new byte[8192]; // 8KB buffer
            int len = -1;
            long cur = 0;
            while ((len = in.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
                cur += len;
                this.setDownloadMsg(node, cur);
            }
            fos.flush();
        } catch (Exception e) {
            Files.delete(tempFile.toPath());
            throw e;
        }
        return tempFile;
    }

    /**
     * Takes the same lock as download. When the source size is unknown and the backend needs one,
     * the data is first spooled to disk to learn its length.
     */
    public Node upload(UploadParam param) throws Exception {
        this.lock.lock();
        DownloadResult result = param.getResult();
        Node fromNode = result.getNode();
        FileInputStream in = null;
        File file = null;
        if (fromNode.getSize() == null && this.baseDrive.needSize()) {
            file = createTempFile(result.getIn(), fromNode);
            file.deleteOnExit();
            fromNode.setSize(file.length());
            // 改为FileInputStream防止上传重试时stream会被消耗
            result.setIn(in = new FileInputStream(file));
            // With the data on disk the source is no longer needed. Its finish releases the source
            // side's lock and backend, and the result stops referring to it.
            DriveUtil driveUtil = result.getDriveUtil();
            if (driveUtil != null) {
                driveUtil.finish();
                result.setDriveUtil(null);
            }
        }
        try {
            return this.uploadAndDealAuth(param);
        } catch (Exception e) {
            if (this.baseDrive.expire(e)) {
                this.refreshAuth();
                // A spooled file can be reopened, so the retry gets a fresh stream from the start.
                if (in != null) {
                    in.close();
                    result.setIn(in = new FileInputStream(file));
                }
                return this.uploadAndDealAuth(param);
            } else {
                throw e;
            }
        } finally {
            // Closes the spool stream and deletes the temp file on every path; deleteOnExit covers
            // only a file left behind here.
            if (in != null) {
                in.close();
            }
            if (file != null && file.exists()) {
                Files.delete(file.toPath());
            }
        }
    }

    /**
     * The backend may refresh credentials itself during an upload; when it reports doing so, the
     * new auth is saved like any other refresh.
     */
    private Node uploadAndDealAuth(UploadParam param) throws Exception {
        // 上传过程中若刷新了认证，则保存新的认证
        Node upload = this.baseDrive.upload(param);
        if (this.baseDrive.refreshed()) {
            DriveAuth auth = this.baseDrive.loadAuth();
            this.updateAuth(auth);
        }
        return upload;
    }

    public String supportName(String name) {
        return this.baseDrive.supportName(name);
    }

    /**
     * Unlocks only if this thread holds the lock, so finish without a prior download or upload
     * does not throw IllegalMonitorStateException. The unlock runs even if the backend finish
     * fails.
     */
    public void finish() throws Exception {
        try {
            this.baseDrive.finish();
        } finally {
            if (this.lock.isHeldByCurrentThread()) {
                this.lock.unlock();
            }
        }
    }

    @Override
    public void close() {
        this.baseDrive.close();
    }

    /**
     * Same limit test that listAll uses, exposed for callers outside this class.
     */
    public boolean isLimited(Exception e) {
        return this.baseDrive.isLimited(e) || e instanceof DriveLimitException;
    }

    public boolean isWarning(Exception e) {
        return this.baseDrive.isWarning(e);
    }
}
