/*
 * Runs one transfer job between two drives and holds the shared state that concrete task types
 * build on. The constructor reads the task run, loads the name and extension filters, looks up
 * both drives and fills four pools of DriveUtil instances: transfer and listing pools for the
 * source and for the target. A subclass's run lists folders with listAll, creates folders with
 * createDirectoryWithRetry and queues each file through copyFileWithRetry, which copies on the
 * worker pool with a borrowed pair of transfer instances. All counters and sizes live in the
 * shared TaskResult and are changed from many threads through its atomic values. The isLeftToRight
 * flag picks the direction: true writes from source to target, false swaps the two roles.
 */
package tools.mv.backend.run;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.mv.backend.entity.Drive;
import tools.mv.backend.exception.BusinessException;
import tools.mv.backend.exception.CancelTaskException;
import tools.mv.backend.exception.NotRetryException;
import tools.mv.backend.exception.StopTaskException;
import tools.mv.backend.model.CreateFolderResult;
import tools.mv.backend.model.DownloadParam;
import tools.mv.backend.model.DownloadResult;
import tools.mv.backend.model.DriveInfo;
import tools.mv.backend.model.ExecTaskParam;
import tools.mv.backend.model.ListParam;
import tools.mv.backend.model.MkdirParam;
import tools.mv.backend.model.Node;
import tools.mv.backend.model.TaskOptions;
import tools.mv.backend.model.TaskParam;
import tools.mv.backend.model.TaskResult;
import tools.mv.backend.model.TaskRun;
import tools.mv.backend.model.UploadParam;
import tools.mv.backend.service.AppService;
import tools.mv.backend.service.DriveService;
import tools.mv.backend.task.ListAllError;
import tools.mv.backend.task.TaskProgress;
import tools.mv.backend.util.DriveMsg;
import tools.mv.backend.util.DriveUtil;
import tools.mv.backend.util.DriveUtilPool;
import tools.mv.backend.util.StringUtil;

public abstract class BaseTask {
    /**
     * Id of the source drive, taken from the task run; checkNode compares it with tdid to detect a
     * copy within a single drive.
     */
    private String fdid;

    private String tdid;
    /**
     * 源（目录/文件）
     */
    public Node nodeFrom;

    /**
     * 目标（目录）
     */
    public Node nodeTo;

    /**
     * Set in the constructor from the source drive's type and passed to listAll whenever the
     * source side is listed; toNodeHasSameName does the same for the target side.
     */
    public Boolean fromNodeHasSameName = false;

    public Boolean toNodeHasSameName = false;

    /**
     * 任务结果（内存）
     */
    public final TaskResult result;

    /**
     * 任务进度（数据库）
     */
    private final TaskProgress progress;

    /**
     * 不复制的文件名称
     */
    private Set<String> excludeNames = new HashSet<>(0);

    /**
     * 要复制的文件扩展名
     */
    private Set<String> allowedExtensions = new HashSet<>(0);


    // 最大重试次数
    private static final int MAX_RETRY = 1;

    /**
     * Upper bound for rate-limit backoff: the wait starts at 1 and is doubled before each pause,
     * so the waits run 2, 3, 3, … seconds.
     */
    public static final int MAX_SLEEP_SECOND = 3;

    /**
     * Runs the copy jobs queued by copyFileWithRetry; each job borrows one instance from srcPool
     * and one from dstPool, which each hold runThread instances.
     */
    private final ExecutorService workerPool;
    private final DriveUtilPool srcPool;
    private final DriveUtilPool dstPool;
    /**
     * The listing executor and its two pools of listThread instances; instances taken from the
     * list pools go back through releaseDrive, not through the transfer pools.
     */
    public final ExecutorService listPool;
    public final DriveUtilPool srcPoolList;
    public final DriveUtilPool dstPoolList;
    /**
     * Once true, listing errors reported by listAll no longer overwrite the current node and
     * message.
     */
    public boolean isListDone;

    public String tid;


    public static final Logger logger = LoggerFactory.getLogger(BaseTask.class);


    /**
     * Requires both drive ids in the task run to resolve to stored drives, otherwise a
     * BusinessException is thrown before any DriveUtil is built.
     */
    public BaseTask(ExecTaskParam execTaskParam) {
        AppService appService = execTaskParam.getAppService();
        DriveService driveService = execTaskParam.getDriveService();
        //任务实例
        TaskRun taskRun = execTaskParam.getTaskRun();
        tid = taskRun.getId();
        //任务结果（内存）
        result = taskRun.getResult();
        //任务进度（数据库）
        progress = taskRun.getProgress();
        fdid = taskRun.getFdid();
        tdid = taskRun.getTdid();
        //任务参数
        TaskParam param = taskRun.getParam();
        //源文件路径
        nodeFrom = param.getFrom();
        //目标文件路径
        nodeTo = param.getTo();
        //运行线程数
        int runThread = param.loadRunThread();
        //列表线程数
        int listThread = param.loadListThread();
        TaskOptions options = param.getOptions();
        // Without options both sets stay empty, so nothing is excluded by name and shouldCopy
        // accepts every extension; null sets inside the options are replaced by empty ones for the
        // same effect.
        if (options != null) {
            //需要排除的文件名称
            this.excludeNames = options.getExcludeNames();
            //要复制的文件扩展名
            this.allowedExtensions = options.getAllowedExtensions();
            if (this.excludeNames == null) {
                this.excludeNames = new HashSet<>(0);
            }
            if (this.allowedExtensions == null) {
                this.allowedExtensions = new HashSet<>(0);
            }
        }
        //源驱动器
        Drive driveFrom = driveService.get(taskRun.getFdid());
        if (driveFrom == null) {
            throw new BusinessException("Source drive does not exist");
        }
        this.fromNodeHasSameName = this.driveHasSameName(driveFrom.getType());

        //目标驱动器
        Drive driveTo = driveService.get(taskRun.getTdid());
        if (driveTo == null) {
            throw new BusinessException("Target drive does not exist");
        }
        this.toNodeHasSameName = this.driveHasSameName(driveTo.getType());

        // Reported before the pools exist, so the user sees progress while the DriveUtil instances
        // are being created.
        this.setCurNodeAndMsg(null, "Initialize multithreading");
        List<DriveUtil> srcInstances = new ArrayList<>(runThread);
        List<DriveUtil> dstInstances = new ArrayList<>(runThread);
        List<DriveUtil> srcInstancesList = new ArrayList<>(listThread);
        List<DriveUtil> dstInstancesList = new ArrayList<>(listThread);
        // Each loop pass creates one source and one target instance, so paired pools always have
        // the same size; if any construction throws, every instance built so far is closed and the
        // failure becomes a StopTaskException.
        try {
            this.listPool = execTaskParam.getListPool();
            this.workerPool = execTaskParam.getWorkerPool();
            //初始化 runThread 个实例
            for (int i = 0; i < runThread; i++) {
                srcInstances.add(new DriveUtil(appService, driveService, driveFrom, taskRun.getProgress()));
                dstInstances.add(new DriveUtil(appService, driveService, driveTo, taskRun.getProgress()));


            }
            //初始化 listThread 个实例
            for (int i = 0; i < listThread; i++) {
                srcInstancesList.add(new DriveUtil(appService, driveService, driveFrom, taskRun.getProgress()));
                dstInstancesList.add(new DriveUtil(appService, driveService, driveTo, taskRun.getProgress()));
            }
            this.srcPool = new DriveUtilPool(srcInstances);
            this.dstPool = new DriveUtilPool(dstInstances);
            this.srcPoolList = new DriveUtilPool(srcInstancesList);
            this.dstPoolList = new DriveUtilPool(dstInstancesList);
        } catch (Exception e) {
            // 如果初始化失败，清理已创建的资源
            for (DriveUtil srcInstance : srcInstances) {
                srcInstance.close();
            }
            for (DriveUtil dstInstance : dstInstances) {
                dstInstance.close();
            }
            for (DriveUtil srcInstanceList : srcInstancesList) {
                srcInstanceList.close();
            }
            for (DriveUtil dstInstanceList : dstInstancesList) {
                dstInstanceList.close();
            }
            throw new StopTaskException("Failed to initialize multithreading: " + StringUtil.getMsgOrTrace(e));
        }
    }

    /**
     * Closes the list pools first, then the target and source transfer pools.
     */
    public void closeAll() {
        this.closeList();
        this.dstPool.close();
        this.srcPool.close();
    }

    public void closeList() {
        //释放目标驱动器
        this.dstPoolList.close();
        //释放源驱动器
        this.srcPoolList.close();
    }


    /**
     * 更新任务进度
     */
    private void refreshProgress() {
        // Does nothing when the task run carries no progress object.
        if (this.progress != null) {
            this.progress.callback();
        }
    }

    /**
     * 设置当前节点和处理信息
     * @param node 节点
     * @param msg  信息
     */
    public void setCurNodeAndMsg(Node node, String msg) {
        // The lock keeps the node and its message paired when several threads report at once; the
        // progress callback runs after the lock is released.
        synchronized (this.result) {
            this.result.setCurNode(node);
            this.result.setCurMsg(msg);
        }
        this.refreshProgress();
    }


    /**
     * Null, zero and negative sizes are ignored, so unknown sizes never lower the transferred
     * total.
     */
    private void addCurSize(Long size) {
        if (size != null && size > 0L) {
            this.result.getSizeCur().addAndGet(size);
        }
    }

    public void addSumSize(Long size) {
        if (size != null && size > 0L) {
            this.result.getSizeSum().addAndGet(size);
        }
    }

    /**
     * Unlike addSumSize this accepts negative values, which size calibration and subNode rely on
     * to shrink the total.
     */
    private void changeSumSize(long gap) {
        if (gap != 0L) {
            this.result.getSizeSum().addAndGet(gap);
        }
    }


    /**
     * Every node counts toward the total, but only files add size: two files of 10 and 20 bytes
     * plus one folder add 3 to the count and 30 to the size.
     */
    public void addSumCountAndSumSize(List<Node> nodes) {
        this.addSum(nodes.size());
        for (Node node : nodes) {
            if (!node.isDir()) {
                this.addSumSize(node.getSize());
            }
        }
    }


    /**
     * Undoes the effect of addSumCountAndSumSize for a single node.
     */
    public void subNode(Node node) {
        this.addSum(-1);
        if (!node.isDir()) {
            Long size = node.getSize();
            if (size != null) {
                // addSumSize ignores non-positive values, so the size is taken off directly.
                this.changeSumSize(-size);
            }
        }
    }

    /**
     * @param isWarn 是否为警告
     */
    public void addError(Node node, boolean isWarn) {
        // Marks the node itself with the warning flag, so taskThrowable and the UI can later tell
        // a warning from an error.
        node.setWarn(isWarn);
        this.result.getErrorFiles().add(node);
        if (isWarn) {
            this.result.getCountWarn().incrementAndGet();
        } else {
            this.result.getCountError().incrementAndGet();
        }
    }

    private void addSkip() {
        this.result.getCountSkip().incrementAndGet();
    }

    private void addSuccess() {
        this.result.getCountSuccess().incrementAndGet();
    }

    public void addSum(int count) {
        this.result.getCountSum().addAndGet(count);
    }


    /**
     * 空间检查
     */
    public void checkTargetSpace(DriveUtil driveUtilToTemp) {
        // Fails the task only when both numbers are known and used has reached total, for example
        // used 100 of total 100; missing figures let the task go on.
        DriveInfo info;
        try {
            this.setCurNodeAndMsg(null, "Start retrieving target space information");
            info = driveUtilToTemp.info();
        } catch (Exception e) {
            throw new StopTaskException("Failed to retrieve target space information: " + StringUtil.getMsgOrTrace(e));
        }
        Long used = info.getUsed();
        Long total = info.getTotal();
        if (used != null && total != null && total >= 0L && used >= total) {
            throw new StopTaskException("Target drive is full");
        }
    }

    /**
     * 是否排除
     * @param node 节点
     * @return 真是排除
     */
    public boolean shouldExclude(Node node) {
        // An exact, case-sensitive match on the node name.
        return this.excludeNames.contains(node.getName());
    }

    /**
     * 复制
     * @param node 节点
     * @return 真是复制 否则排除
     */
    public boolean shouldCopy(Node node) {
        // Folders and excluded names are never copied as files; with an extension filter the last
        // suffix is lowercased, so "Photo.JPG" is checked as "jpg", while "readme" and "file."
        // have no suffix and are refused, and ".bashrc" is checked as "bashrc".
        if (node.isDir()) {
            return false;
        }
        if (this.shouldExclude(node)) {
            return false;
        }
        if (this.allowedExtensions.isEmpty()) {
            return true;
        }
        String name = node.getName().toLowerCase();
        int dot = name.lastIndexOf('.');
        if (dot != -1 && dot < name.length() - 1) {
            String ext = name.substring(dot + 1);
            return this.allowedExtensions.contains(ext);
        }
        return false;
    }

    /**
     * Turns an interrupt into a StopTaskException, so a sleeping retry ends the whole job instead
     * of looping on.
     */
    public void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The pools are shut down with interrupts, so the interrupt is kept and the work stops.
            Thread.currentThread().interrupt();
            throw new StopTaskException(e.toString());
        }
    }


    /**
     * 检查是否跳过
     * 目标已存在同名文件时，相同文件不再复制
     * @param param     上传参数
     * @param thisNode  当前文件
     * @param exists    目标已存在的文件 key:文件名小写
     * @return true-跳过复制；false-需要复制
     */
    private boolean isSkipFile(UploadParam param, Node thisNode, Map<String, Node> exists) throws Exception {
        // The lowercase key matches how nodesToMap builds the map. With a same-named target file,
        // equal or unknown sizes skip it; with different sizes the file is copied only when both
        // times are known and the source is newer, e.g. sizes 10 and 12 with times 200 against 100
        // copy, times 100 against 200 skip.
        boolean isSkip = false;
        Node existNode = exists.get(param.getName().toLowerCase());
        //目标存在同名节点
        if (existNode != null) {
            if (existNode.isDir()) {
                throw new Exception("Name is already in use: " + param.getName() + "→" + existNode.getName());
            } else {
                Long thisSize = thisNode.getSize();
                Long existSize = existNode.getSize();
                //文件大小为null
                if (thisSize == null || existSize == null) {
                    isSkip = true;
                } else if (thisSize.longValue() == existSize.longValue()) {
                    isSkip = true;
                } else {
                    //文件大小不同
                    //再比较源文件时间和目标文件时间
                    Long thisTime = thisNode.getTime();
                    Long existTime = existNode.getTime();
                    if (thisTime == null || existTime == null) {
                        isSkip = true;
                    } else if (thisTime.longValue() <= existTime.longValue()) {
                        isSkip = true;
                    }
                }
            }
        }
        return isSkip;
    }

    /**
     * 复制单个文件，带重试机制
     * @param file 需要复制的文件
     */
    public void copyFileWithRetry(Node file, Node folder, Map<String, Node> exists, boolean isLeftToRight, DriveUtil driveUtilToTempParam, DriveUtil driveUtilFromTempParam) {
        // The name is adapted by the receiving side's supportName before lookup, so the skip check
        // compares the name that would really be written.
        UploadParam param = UploadParam.builder()
                .node(folder)
                .name(file.getName())
                .build();
        if (isLeftToRight) {
            param.setName(driveUtilToTempParam.supportName(param.getName()));
        } else {
            param.setName(driveUtilFromTempParam.supportName(param.getName()));
        }
        try {
            // Skip decisions and name clashes are settled on the calling thread, so such files
            // never take a worker slot; a clash with a folder is recorded as a warning.
            if (this.isSkipFile(param, file, exists)) {
                this.addSkip();
                return;
            }
        } catch (Exception e) {
            file.setMsg(StringUtil.getMsg(e));
            file.setTrace(StringUtil.getTrace(e));
            this.addError(file, true);
            return;
        }

        // The copy runs asynchronously, so this method returns before the file is transferred; a
        // job that starts after cancellation does nothing.
        this.workerPool.submit(() -> {
            if (this.result.isCancel()) {
                return;
            }
            boolean isWarn = false;
            DriveUtil driveUtilFromTemp = null;
            DriveUtil driveUtilToTemp = null;
            try {
                file.setMsg("Ready copy");
                // Shown in the running list until the finally block removes it, whatever the
                // outcome.
                this.result.getRunningFilesMap().put(file.getId(), file);
                // Borrowing may block when all runThread pairs are busy; both instances go back to
                // their pools in the finally block.
                driveUtilFromTemp = this.srcPool.borrow();
                driveUtilToTemp = this.dstPool.borrow();
                Exception ex = null;
                // The listed size, kept to calibrate the totals against the size the upload
                // reports.
                Long firstSize = file.getSize();
                int sleepSeconds = 1;
                // MAX_RETRY is 1, so only one real attempt runs; the loop repeats only when
                // attempt is decremented below on a rate limit, and those repeats are unbounded.
                for (int attempt = 1; attempt <= MAX_RETRY; attempt++) {
                    try {
                        Node uploadResNode = null;
                        Exception fex = null;
                        //源驱动器是否关闭流
                        boolean driveUtilFromTempClosed = false;
                        //目标驱动器是否关闭流
                        boolean driveUtilToTempClosed = false;
                        try {
                            // 从源驱动器下载文件
                            if (isLeftToRight) {
                                file.setMsg("Ready download →");
                                // The download result carries its DriveUtil; if the upload clears
                                // it, the downloading side counts as already closed and its finish
                                // call is skipped below.
                                DownloadResult result = driveUtilFromTemp.download(DownloadParam.builder().node(file).build());
                                result.setDriveUtil(driveUtilFromTemp);
                                param.setResult(result);
                                // 上传下载的文件到目标驱动器
                                file.setMsg("Ready upload →");
                                uploadResNode = driveUtilToTemp.upload(param);
                                driveUtilFromTempClosed = result.getDriveUtil() == null;
                            } else {
                                file.setMsg("Ready download ←");
                                DownloadResult result = driveUtilToTemp.download(DownloadParam.builder().node(file).build());
                                result.setDriveUtil(driveUtilToTemp);
                                param.setResult(result);
                                // 上传下载的文件到目标驱动器
                                file.setMsg("Ready upload ←");
                                uploadResNode = driveUtilFromTemp.upload(param);
                                driveUtilToTempClosed = result.getDriveUtil() == null;
                            }
                            // A null upload result counts as a failed transfer even though no
                            // exception was thrown.
                            if (uploadResNode == null) {
                                throw new Exception("Upload result is null:" + param.getName());
                            }
                        } finally {
                            // Both sides are finished even when download or upload threw; if both
                            // finish calls fail, the later one's exception is kept.
                            if (!driveUtilToTempClosed) {
                                try {
                                    driveUtilToTemp.finish();
                                } catch (Exception e) {
                                    fex = e;
                                }
                            }
                            if (!driveUtilFromTempClosed) {
                                try {
                                    driveUtilFromTemp.finish();
                                } catch (Exception e) {
                                    fex = e;
                                }
                            }
                        }
                        // Reached only when download and upload both returned, since an exception
                        // from them leaves through the finally block to the catch clauses.
                        if (fex != null) {
                            file.setMsg("Failed to finish:" + StringUtil.getMsg(fex));
                            // A failed finish counts as a failed attempt.
                            ex = fex;
                        } else {
                            //文件传输成功
                            this.addSuccess();
                            // Calibration example: listed 100 and uploaded 120 adds 120 to the
                            // current size and 20 to the total; listed unknown and uploaded 50
                            // adds 50 to both; if both are unknown neither changes.
                            Long lastSize = uploadResNode.getSize();
                            //假如源文件大小不为空，并且上传文件大小不为空，文件大小校准逻辑
                            if (firstSize != null && lastSize != null) {
                                //更新进行中大小
                                this.addCurSize(lastSize);
                                //校准总大小
                                this.changeSumSize(lastSize - firstSize);
                            }
                            //源文件大小为null，但是上传文件大小不为空，就更新总文件大小
                            if (firstSize == null && lastSize != null) {
                                this.addSumSize(lastSize);
                                this.addCurSize(lastSize);
                            }
                            //源文件大小不为null，但是上传文件大小为空，就更新进行中文件大小
                            if (firstSize != null && lastSize == null) {
                                this.addCurSize(firstSize);
                            }
                            //退出重试逻辑
                            ex = null;
                            break;
                        }
                    } catch (NotRetryException | CancelTaskException | StopTaskException e) {
                        // These exceptions are recorded as warnings; attempt then passes
                        // MAX_RETRY, so there is no second try.
                        ex = e;
                        isWarn = true;
                    } catch (Exception e) {
                        logger.error(StringUtil.nowDate() + "_" + this.tid + " File transfer error: " + param.getName() + "，" + e.toString());
                        ex = e;
                        // A warning from either side ends the loop at once and is reported as a
                        // warning, not an error.
                        isWarn = driveUtilToTemp.isWarning(e) || driveUtilFromTemp.isWarning(e);
                        if (isWarn) {
                            break;
                        }
                        // On a rate limit the wait is spent in one-second steps so an interrupt or
                        // the progress refresh (at step 0, since the wait never exceeds three
                        // steps) can happen in between.
                        boolean isLimited = driveUtilToTemp.isLimited(e) || driveUtilFromTemp.isLimited(e);
                        if (isLimited) {
                            sleepSeconds = Math.min(sleepSeconds * 2, MAX_SLEEP_SECOND);
                            file.setMsg("attempt:" + attempt + ",sleepSeconds:" + sleepSeconds + ":" + StringUtil.getMsg(e));
                            for (int i = 0; i < sleepSeconds; i++) {
                                if (i % 3 == 0) {
                                    this.refreshProgress();
                                }
                                this.sleep(1000);
                            }
                            //回退到重试前的尝试次数
                            attempt--;
                        } else {
                            //正常就睡眠300毫秒
                            this.sleep(300);
                        }
                    }
                }
                // Hands the last failure to the outer handler, which records it on the file.
                if (ex != null) {
                    throw ex;
                }
            } catch (Throwable e) {
                // Throwable is caught so errors other than exceptions are still recorded;
                // checkTaskError may set the task's cancel message first.
                this.checkTaskError(e);
                //记录失败文件信息
                file.setMsg("Failed to copy file:" + param.getName() + "," + StringUtil.getMsg(e));
                file.setTrace(StringUtil.getTrace(e));
                this.addError(file, isWarn);
            } finally {
                // Release failures are only logged, so the outcome already recorded for the file
                // stands.
                this.result.getRunningFilesMap().remove(file.getId());
                //释放目标驱动器
                if (driveUtilToTemp != null) {
                    boolean released = this.dstPool.release(driveUtilToTemp);
                    if (!released) {
                        logger.error(StringUtil.nowDate() + "_" + this.tid + " Failed to release driveUtilToTemp(dstPool)");
                    }
                }
                //释放源驱动器
                if (driveUtilFromTemp != null) {
                    boolean released = this.srcPool.release(driveUtilFromTemp);
                    if (!released) {
                        logger.error(StringUtil.nowDate() + "_" + this.tid + " Failed to release driveUtilFromTemp(srcPool)");
                    }
                }
            }
        });
    }


    /**
     * Exceptions set the cancel message only when their message contains one of the two
     * out-of-space markers; any other Throwable always sets it to its own message.
     */
    public void checkTaskError(Throwable t) {
        String msg = StringUtil.getMsg(t);
        if (t instanceof Exception) {
            if (msg.contains("storageQuotaExceeded")) {
                this.result.setCancelMsg(DriveMsg.NO_SPACE);
            } else if (msg.contains("insufficient_space")) {
                this.result.setCancelMsg(DriveMsg.NO_SPACE);
            }
        } else {
            this.result.setCancelMsg(msg);
        }
    }

    /**
     * 创建目录，带重试机制
     * @return 创建结果，节点为空表示目录创建失败
     */
    public CreateFolderResult createDirectoryWithRetry(MkdirParam param, Map<String, Node> exists, boolean isLeftToRight, DriveUtil driveUtilToTemp, DriveUtil driveUtilFromTemp) {
        // Returns the existing folder with false, a new folder with true, or null for both on
        // failure; a file already holding the name is recorded as a warning on the parent.
        Node newNode;
        Node parentNode = param.getNode();
        this.setCurNodeAndMsg(parentNode, "Creating folder:" + param.getName());

        if (isLeftToRight) {
            param.setName(driveUtilToTemp.supportName(param.getName()));
        } else {
            param.setName(driveUtilFromTemp.supportName(param.getName()));
        }

        // Looks up the adapted name in lowercase, the same key form that nodesToMap uses.
        Node existNode = exists.get(param.getName().toLowerCase());
        // 文件夹已存在
        if (existNode != null) {
            if (existNode.isDir()) {
                this.addSkip();
                existNode.setParent(parentNode);
                return new CreateFolderResult(existNode, false);
            } else {
                String msg = "Name is already in use: " + param.getName() + "→" + existNode.getName();
                // A placeholder named "root" stands in when the folder is created at the top, so
                // the error always has a node to carry it.
                if (parentNode == null) {
                    parentNode = Node.builder().name("root").build();
                }
                parentNode.setMsg(msg);
                parentNode.setTrace(new Gson().toJson(existNode));
                this.addError(parentNode, true);
                return new CreateFolderResult(null, null);
            }
        } else {
            Throwable ex = null;
            boolean isWarn = false;
            int sleepSeconds = 1;
            // Same retry shape as file copying: mkdir runs on the receiving side, warnings stop at
            // once and rate limits wait and repeat the attempt; a Throwable that is not an
            // Exception skips these checks and is recorded directly.
            for (int attempt = 1; attempt <= MAX_RETRY; attempt++) {
                DriveUtil curDriveUtil = null;
                try {
                    //指定目录创建文件夹
                    if (isLeftToRight) {
                        curDriveUtil = driveUtilToTemp;
                        newNode = driveUtilToTemp.mkdir(param);
                    } else {
                        curDriveUtil = driveUtilFromTemp;
                        newNode = driveUtilFromTemp.mkdir(param);
                    }
                    //文件夹不为空，退出重试逻辑
                    if (newNode != null) {
                        this.addSuccess();
                        newNode.setParent(parentNode);
                        return new CreateFolderResult(newNode, true);
                    } else {
                        throw new Exception("The folder creation result is empty.");
                    }
                } catch (NotRetryException | CancelTaskException | StopTaskException e) {
                    ex = e;
                    break;
                } catch (Throwable e) {
                    logger.error(StringUtil.nowDate() + "_" + this.tid + " Folder creation error: " + param.getName() + "，" + e.toString());
                    ex = e;
                    if (e instanceof Exception ee) {
                        isWarn = curDriveUtil.isWarning(ee);
                        if (isWarn) {
                            break;
                        }
                        if (curDriveUtil.isLimited(ee)) {
                            sleepSeconds = Math.min(sleepSeconds * 2, MAX_SLEEP_SECOND);
                            if (parentNode != null) {
                                parentNode.setMsg("attempt:" + attempt + ",sleepSeconds:" + sleepSeconds + ":" + StringUtil.getMsg(ee));
                            }
                            for (int i = 0; i < sleepSeconds; i++) {
                                if (i % 3 == 0) {
                                    this.refreshProgress();
                                }
                                this.sleep(1000);
                            }
                            //回退到重试前的尝试次数
                            attempt--;
                        } else {
                            //正常就睡眠300毫秒
                            this.sleep(300);
                        }
                    }
                }
            }
            // Reached only on failure, since every success path returns from inside the loop.
            if (parentNode == null) {
                parentNode = Node.builder().name("root").build();
            }
            this.checkTaskError(ex);
            parentNode.setMsg("Failed to create folder:" + param.getName() + "," + StringUtil.getMsg(ex));
            parentNode.setTrace(StringUtil.getTrace(ex));
            this.addError(parentNode, isWarn);
            return new CreateFolderResult(null, null);
        }
    }

    /**
     * 节点列表转为 Map，key:文件名小写，重名时保留第一个
     */
    public Map<String, Node> nodesToMap(List<Node> nodes) {
        // Keys are lowercased and the merge keeps the first node, so "A.txt" and "a.TXT" collapse
        // to key "a.txt" mapped to whichever came first in the list.
        return nodes.stream().collect(Collectors.toMap(node -> node.getName().toLowerCase(), node -> node, (existing, replacement) -> existing));
    }

    /**
     * 获取路径下所有文件，包含目录
     */
    public List<Node> listAll(Node node, boolean isLeftToRight, DriveUtil driveUtilToTemp, DriveUtil driveUtilFromTemp, boolean needSort) throws Exception {
        // Lists the receiving side's drive util when isLeftToRight is true and the source side's
        // otherwise, passing that side's same-name flag; listing errors are shown as the current
        // message while listing is still running.
        String msg = "Listing all";
        this.setCurNodeAndMsg(node, msg);
        ListParam param = ListParam.builder().node(node).build();
        ListAllError listAllError = errorMsg -> {
            if (!this.isListDone) {
                this.setCurNodeAndMsg(node, msg + ":" + errorMsg);
            }
        };
        if (isLeftToRight) {
            return driveUtilToTemp.listAll(param, this.toNodeHasSameName, needSort, listAllError).getNodes();
        } else {
            return driveUtilFromTemp.listAll(param, this.fromNodeHasSameName, needSort, listAllError).getNodes();

        }
    }


    /**
     * Implemented by each task type; called after construction, with closeAll and waitListDone
     * available for cleanup.
     */
    public abstract void run() throws Exception;


    /**
     * Picks the task class from the run's type string; any other string stops the task before
     * anything runs.
     */
    public static BaseTask create(ExecTaskParam execTaskParam) throws Exception {
        switch (execTaskParam.getTaskRun().getType()) {
            case "copy": {
                return new CopyTask(execTaskParam);
            }
            case "tran": {
                return new TranTask(execTaskParam);
            }
            case "sync": {
                return new SyncTask(execTaskParam);
            }
            case "backup": {
                return new BackupTask(execTaskParam);
            }
            default:
                throw new StopTaskException("Task type error.");
        }
    }

    /**
     * 是否支持重名文件夹
     */
    private boolean driveHasSameName(String type) {
        // Only this one drive type is treated as allowing same-named folders.
        if ("GoogleDrive".equals(type)) {
            return true;
        }
        return false;
    }

    /**
     * Records a task-level failure against the source node, or a "root" placeholder when there is
     * none; it counts as a warning when either endpoint node is flagged as a warning or the
     * message contains the " conflicts with " text that checkNode throws.
     */
    public void taskThrowable(Throwable e) {
        this.checkTaskError(e);
        Node tempNode;
        if (this.nodeFrom == null) {
            tempNode = Node.builder().name("root").build();
        } else {
            tempNode = this.nodeFrom;
        }
        tempNode.setMsg("Error to copy:" + tempNode.getName() + "," + StringUtil.getMsg(e));
        tempNode.setTrace(StringUtil.getTrace(e));
        boolean isWarn = false;
        if (this.nodeFrom != null) {
            if (this.nodeFrom.getWarn() != null && this.nodeFrom.getWarn()) {
                isWarn = true;
            }
        }
        if (this.nodeTo != null) {
            if (this.nodeTo.getWarn() != null && this.nodeTo.getWarn()) {
                isWarn = true;
            }
        }
        if (!isWarn && StringUtil.getMsg(e).contains(" conflicts with ")) {
            isWarn = true;
        }
        this.addError(tempNode, isWarn);
    }

    /**
     * Returns instances to the list pools, not the transfer pools; a null argument is skipped, so
     * callers may release just one side.
     */
    public void releaseDrive(DriveUtil driveUtilToTemp, DriveUtil driveUtilFromTemp) {
        //释放目标驱动器
        if (driveUtilToTemp != null) {
            boolean released = this.dstPoolList.release(driveUtilToTemp);
            if (!released) {
                logger.error(StringUtil.nowDate() + "_" + this.tid + " Failed to release driveUtilToTemp(dstPoolList)");
            }
        }
        //释放源驱动器
        if (driveUtilFromTemp != null) {
            boolean released = this.srcPoolList.release(driveUtilFromTemp);
            if (!released) {
                logger.error(StringUtil.nowDate() + "_" + this.tid + " Failed to release driveUtilFromTemp(srcPoolList)");
            }
        }
    }

    /**
     * Polls once a second until the executor's completed count equals its submitted count, then
     * shuts the list executor down and closes the list pools; any other executor type is left
     * running and open.
     */
    public void waitListDone() {
        if (this.listPool instanceof ThreadPoolExecutor tpe) {
            while (tpe.getCompletedTaskCount() != tpe.getTaskCount()) {
                this.sleep(1000);
            }
            this.listPool.shutdown();
            this.closeList();
        }
    }


    /**
     * Builds the path from the root down by walking parents: a node "c" under "b" under "a" gives
     * "/a/b/c".
     */
    private String getNodeFullPath(Node node) {
        String path = "";
        while (node != null) {
            path = "/" + node.getName() + path;
            node = node.getParent();
        }
        return path;
    }

    /**
     * Checked only within a single drive: the job is cancelled when the target equals the source
     * or lies beneath it, e.g. from "/a/b" to "/a/b/c" conflicts, while "/a/bc" passes because the
     * remaining text does not start with "/".
     */
    public void checkNode(Node from, Node to) {
        if (this.fdid.equals(this.tdid)) {
            String fromPath = getNodeFullPath(from);
            String toPath = getNodeFullPath(to);
            if (toPath.startsWith(fromPath)) {
                String sub = toPath.substring(fromPath.length());
                if (sub.startsWith("/") || toPath.equals(fromPath)) {
                    throw new CancelTaskException(fromPath + " conflicts with " + toPath);
                }
            }
        }
    }
}
