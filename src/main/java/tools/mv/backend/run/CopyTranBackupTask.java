/*
 * Base for CopyTask, TranTask and BackupTask. copyDirectory copies one source folder's children
 * into a target folder. Files are copied in the calling thread with the caller's drives. Each
 * subfolder instead becomes a separate listPool job that borrows its own drive pair, creates the
 * matching target folder and recurses into it, so a tree is walked by many concurrent jobs.
 */
package tools.mv.backend.run;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tools.mv.backend.model.CreateFolderResult;
import tools.mv.backend.model.ExecTaskParam;
import tools.mv.backend.model.MkdirParam;
import tools.mv.backend.model.Node;
import tools.mv.backend.util.DriveMsg;
import tools.mv.backend.util.DriveUtil;
import tools.mv.backend.util.StringUtil;

public abstract class CopyTranBackupTask extends BaseTask {

    public CopyTranBackupTask(ExecTaskParam execTaskParam) {
        super(execTaskParam);
    }

    public void copyDirectory(Node fromNodeParam, Node toNodeParam,
                              DriveUtil driveUtilToTemp, DriveUtil driveUtilFromTemp,
                              boolean toFolderIsNew) {
        try {
            // All source children are added to the totals up front; any child that is later
            // skipped goes through subNode.
            List<Node> fromNodes = listAll(fromNodeParam, false, driveUtilToTemp, driveUtilFromTemp, true);
            addSumCountAndSumSize(fromNodes);
            Map<String, Node> exists;
            // A just-created target folder is known to be empty, so listing it is skipped. The
            // resulting exists map is passed to every folder creation and file copy below.
            if (toFolderIsNew) {
                // new target folder, nothing to list
                exists = new HashMap<>(0);
            } else {
                // existing target folder
                List<Node> listAll = listAll(toNodeParam, true, driveUtilToTemp, driveUtilFromTemp, false);
                exists = nodesToMap(listAll);
            }
            for (Node fromNode : fromNodes) {
                if (shouldExclude(fromNode)) {
                    subNode(fromNode);
                    continue;
                }

                if (fromNode.isDir()) {
                    // each subfolder runs on the list pool with its own borrowed drives
                    listPool.submit(
                        () -> {
                            // result here is the inherited task field, so a job that starts after
                            // a cancel returns at once. The CreateFolderResult declared below is a
                            // separate local.
                            if (result.isCancel()) {
                                return;
                            }
                            DriveUtil driveUtilFromNew = null;
                            DriveUtil driveUtilToNew = null;
                            try {
                                // The job needs its own drives because the call that submitted it
                                // returns without waiting, and that caller's pair is released in
                                // its finally.
                                driveUtilFromNew = srcPoolList.borrow();
                                driveUtilToNew = dstPoolList.borrow();

                                MkdirParam param = MkdirParam.builder().node(toNodeParam).name(fromNode.getName()).build();
                                CreateFolderResult result =
                                        createDirectoryWithRetry(param, exists, true, driveUtilToNew, driveUtilFromNew);
                                Node node = result.getNode();
                                if (node != null) {
                                    // The recursive call only submits jobs for deeper folders, so
                                    // these drives are freed once this folder's files are done,
                                    // not after the whole subtree.
                                    copyDirectory(fromNode, node, driveUtilToNew, driveUtilFromNew, result.getIsNew());
                                }
                            } catch (Throwable e) {
                                checkTaskError(e);
                                fromNode.setMsg("Error to copy dir:" + fromNode.getName() + "," + StringUtil.getMsg(e));
                                fromNode.setTrace(StringUtil.getTrace(e));
                                addError(fromNode, false);
                            } finally {
                                if (driveUtilToNew != null) {
                                    boolean released = dstPoolList.release(driveUtilToNew);
                                    if (!released) {
                                        logger.error(StringUtil.nowDate() + "_" + tid + " Failed to release driveUtilToNew(dstPoolList)");
                                    }
                                }
                                if (driveUtilFromNew != null) {
                                    boolean released = srcPoolList.release(driveUtilFromNew);
                                    if (!released) {
                                        logger.error(StringUtil.nowDate() + "_" + tid + " Failed to release driveUtilFromNew(srcPoolList)");
                                    }
                                }
                            }
                        }
                );
                } else {
                    if (shouldCopy(fromNode)) {
                        // A throw from a file copy leaves the loop for the outer catch. The
                        // remaining children of this folder are then not processed, while already
                        // submitted folder jobs keep running.
                        copyFileWithRetry(fromNode, toNodeParam, exists, true, driveUtilToTemp, driveUtilFromTemp);
                    } else {
                        subNode(fromNode);
                    }
                }
            }
        } catch (Throwable e) {
            checkTaskError(e);
            // A null source is the drive root; a placeholder node named root is built only to
            // carry the message.
            if (fromNodeParam == null) {
                fromNodeParam = Node.builder().name("root").build();
            }
            fromNodeParam.setMsg("Failed to copy dir:" + fromNodeParam.getName() + "," + StringUtil.getMsg(e));
            fromNodeParam.setTrace(StringUtil.getTrace(e));
            // The failure becomes a warning if either node carries a warn flag or the message
            // contains DriveMsg.NO_SPACE.
            boolean isWarn = false;
            if (fromNodeParam.getWarn() != null && fromNodeParam.getWarn()) {
                isWarn = true;
            }
            if (toNodeParam != null && toNodeParam.getWarn() != null && toNodeParam.getWarn()) {
                isWarn = true;
            }
            if (!isWarn && fromNodeParam.getMsg().contains(DriveMsg.NO_SPACE)) {
                isWarn = true;
            }
            addError(fromNodeParam, isWarn);
        }
    }


}
