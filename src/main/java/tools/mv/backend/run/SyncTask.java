/*
 * Syncs two folder trees in both directions. syncDirectory first walks the target's children and
 * brings folders and files into the source, then walks the source's children and brings them into
 * the target. Files are copied in the calling thread. Each subfolder becomes a listPool job with
 * its own borrowed drive pair, which creates the counterpart folder and recurses. The two isNew
 * flags tell a call which side was just created and needs no listing; run starts from nodeFrom and
 * nodeTo with both sides listed.
 */
package tools.mv.backend.run;

import java.util.ArrayList;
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

public class SyncTask extends BaseTask {

    public SyncTask(ExecTaskParam execTaskParam) {
        super(execTaskParam);
    }

    @Override
    public void run() {
        DriveUtil driveUtilFromTemp = null;
        DriveUtil driveUtilToTemp = null;
        try {
            driveUtilFromTemp = srcPoolList.borrow();
            driveUtilToTemp = dstPoolList.borrow();

            checkNode(nodeFrom, nodeTo);

            syncDirectory(nodeFrom, nodeTo, driveUtilToTemp, driveUtilFromTemp, false, false);
        } catch (Throwable e) {
            taskThrowable(e);
        } finally {
            releaseDrive(driveUtilToTemp, driveUtilFromTemp);
        }
        waitListDone();
    }

    private void syncDirectory(Node fromNodeParam, Node toNodeParam,
                                DriveUtil driveUtilToTemp, DriveUtil driveUtilFromTemp, boolean toFolderIsNew, boolean fromFolderIsNew) {
        try {
            List<Node> fromNodes;
            Map<String, Node> fromExists;
            // A source folder created by the target-side pass is empty, so it is neither listed
            // nor counted, and the source-side loop below has nothing to do.
            if (fromFolderIsNew) {
                // do not list fromNode Childs
                fromNodes = new ArrayList<>(0);
                fromExists = new HashMap<>(0);
            } else {
                fromNodes = listAll(fromNodeParam, false, driveUtilToTemp, driveUtilFromTemp, true);
                fromExists = nodesToMap(fromNodes);
                addSumCountAndSumSize(fromNodes);
            }
            List<Node> toNodes;
            Map<String, Node> toExists;
            if (toFolderIsNew) {
                // do not list toNode Childs
                toNodes = new ArrayList<>(0);
                toExists = new HashMap<>(0);
            } else {
                // existing target folder
                toNodes = listAll(toNodeParam, true, driveUtilToTemp, driveUtilFromTemp, true);
                toExists = nodesToMap(toNodes);
                // Both sides' children go to the totals. For example, a folder with 3 source
                // children and 2 target children adds 5 nodes.
                addSumCountAndSumSize(toNodes);
            }

            // Target-side pass: items found in the target are carried into the source folder. The
            // false flag is used where writes go into the source tree, and true where they go into
            // the target tree.
            for (Node toNode : toNodes) {
                if (shouldExclude(toNode)) {
                    subNode(toNode);
                    continue;
                }

                if (toNode.isDir()) {
                    // each subfolder runs on the list pool with its own borrowed drives
                    listPool.submit(
                            () -> {
                                // result here is the inherited task field, so a job that starts
                                // after a cancel returns at once. The CreateFolderResult declared
                                // below is a separate local.
                                if (result.isCancel()) {
                                    return;
                                }
                                DriveUtil driveUtilFromNew = null;
                                DriveUtil driveUtilToNew = null;
                                try {
                                    // The job borrows its own drives because the submitting call
                                    // returns without waiting, and that call's pair is released in
                                    // its finally.
                                    driveUtilFromNew = srcPoolList.borrow();
                                    driveUtilToNew = dstPoolList.borrow();

                                    // The counterpart folder is created inside the source folder
                                    // and matched against fromExists.
                                    MkdirParam param = MkdirParam.builder().node(fromNodeParam).name(toNode.getName()).build();
                                    CreateFolderResult result =
                                            createDirectoryWithRetry(param, fromExists, false, driveUtilToNew, driveUtilFromNew);
                                    Node fromNewFolder = result.getNode();
                                    // Recursion happens only when the source folder is new, and
                                    // then with fromFolderIsNew true, so only the target side is
                                    // listed and all of it flows back into the source. A source
                                    // folder that already existed is in fromNodes, so the
                                    // source-side loop handles it, and the same pair is not walked
                                    // twice.
                                    if (fromNewFolder != null && result.getIsNew()) {
                                        syncDirectory(fromNewFolder, toNode, driveUtilToNew, driveUtilFromNew, false, true);
                                    }
                                } catch (Throwable e) {
                                    checkTaskError(e);
                                    toNode.setMsg("Error to copy dir:" + toNode.getName() + "," + StringUtil.getMsg(e));
                                    toNode.setTrace(StringUtil.getTrace(e));
                                    addError(toNode, false);
                                } finally {
                                    if (driveUtilToNew != null) {
                                        boolean released = dstPoolList.release(driveUtilToNew);
                                        if (!released) {
                                            logger.error("Failed to release driveUtilToNew(dstPoolList)");
                                        }
                                    }
                                    if (driveUtilFromNew != null) {
                                        boolean released = srcPoolList.release(driveUtilFromNew);
                                        if (!released) {
                                            logger.error("Failed to release driveUtilFromNew(srcPoolList)");
                                        }
                                    }
                                }
                            }
                    );
                } else {
                    if (shouldCopy(toNode)) {
                        // Target files are copied into the source folder and matched against
                        // fromExists.
                        copyFileWithRetry(toNode, fromNodeParam, fromExists, false, driveUtilToTemp, driveUtilFromTemp);
                    } else {
                        subNode(toNode);
                    }
                }
            }

            // Source-side pass, with the same steps as copyDirectory: folders are created in the
            // target and recursed into with their isNew state, and files are copied into the
            // target.
            for (Node fromNode : fromNodes) {
                if (shouldExclude(fromNode)) {
                    subNode(fromNode);
                    continue;
                }

                if (fromNode.isDir()) {
                    listPool.submit(
                            () -> {
                                if (result.isCancel()) {
                                    return;
                                }
                                DriveUtil driveUtilFromNew = null;
                                DriveUtil driveUtilToNew = null;
                                try {
                                    driveUtilFromNew = srcPoolList.borrow();
                                    driveUtilToNew = dstPoolList.borrow();

                                    MkdirParam param = MkdirParam.builder().node(toNodeParam).name(fromNode.getName()).build();
                                    CreateFolderResult result =
                                            createDirectoryWithRetry(param, toExists, true, driveUtilToNew, driveUtilFromNew);
                                    Node toNewFolder = result.getNode();
                                    if (toNewFolder != null) {
                                        // fromFolderIsNew is false here, so when both folders
                                        // already existed, the child call lists both sides and
                                        // also pulls target-only entries back into the source.
                                        syncDirectory(fromNode, toNewFolder, driveUtilToNew, driveUtilFromNew, result.getIsNew(), false);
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
                                            logger.error("Failed to release driveUtilToNew(dstPoolList)");
                                        }
                                    }
                                    if (driveUtilFromNew != null) {
                                        boolean released = srcPoolList.release(driveUtilFromNew);
                                        if (!released) {
                                            logger.error("Failed to release driveUtilFromNew(srcPoolList)");
                                        }
                                    }
                                }
                            }
                    );
                } else {
                    if (shouldCopy(fromNode)) {
                        copyFileWithRetry(fromNode, toNodeParam, toExists, true, driveUtilToTemp, driveUtilFromTemp);
                    } else {
                        subNode(fromNode);
                    }
                }
            }
        } catch (Throwable e) {
            checkTaskError(e);
            // A separate variable is used because fromNodeParam is captured by the lambdas above
            // and must stay effectively final. A null source, the drive root, gets a placeholder
            // named root to carry the message.
            Node tempNode = fromNodeParam;
            if (tempNode == null) {
                tempNode = Node.builder().name("root").build();
            }
            tempNode.setMsg("Failed to copy dir:" + tempNode.getName() + "," + StringUtil.getMsg(e));
            tempNode.setTrace(StringUtil.getTrace(e));
            // A warn flag on either node, or a message containing DriveMsg.NO_SPACE, turns the
            // entry into a warning instead of an error.
            boolean isWarn = false;
            if (tempNode.getWarn() != null && tempNode.getWarn()) {
                isWarn = true;
            }
            if (toNodeParam != null && toNodeParam.getWarn() != null && toNodeParam.getWarn()) {
                isWarn = true;
            }
            if (!isWarn && tempNode.getMsg().contains(DriveMsg.NO_SPACE)) {
                isWarn = true;
            }
            addError(tempNode, isWarn);
        }
    }


}
