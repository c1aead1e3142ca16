/*
 * Copies the source node into the target node. A folder, or the drive root, is recreated by name
 * under the target, reusing a matching folder if one exists, and its contents are copied through
 * copyDirectory. A single file is copied straight into the target folder. Both paths use one
 * borrowed source/destination DriveUtil pair, which is released in finally before waitListDone.
 */
package tools.mv.backend.run;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tools.mv.backend.model.CreateFolderResult;
import tools.mv.backend.model.ExecTaskParam;
import tools.mv.backend.model.MkdirParam;
import tools.mv.backend.model.Node;
import tools.mv.backend.util.DriveUtil;

public class CopyTask extends CopyTranBackupTask {

    public CopyTask(ExecTaskParam execTaskParam) {
        super(execTaskParam);
    }

    @Override
    public void run() {
        DriveUtil driveUtilFromTemp = null;
        DriveUtil driveUtilToTemp = null;
        try {
            driveUtilFromTemp = srcPoolList.borrow();
            driveUtilToTemp = dstPoolList.borrow();

            // A null nodeFrom, the drive root, is treated as a folder named "root".
            if (nodeFrom == null || nodeFrom.isDir()) {
                // folder
                Node existFolder = null;
                boolean toFolderIsNew = true;
                String folderName = nodeFrom == null ? "root" : nodeFrom.getName();
                folderName = driveUtilToTemp.supportName(folderName);
                List<Node> listAll = listAll(nodeTo, true, driveUtilToTemp, driveUtilFromTemp, false);
                // Looks for a same-named folder among the target's children, ignoring case and
                // skipping non-folder entries. For example, a source folder Photos matches an
                // existing photos, so that folder is reused and toFolderIsNew stays false, which
                // makes copyDirectory list its contents.
                for (int i=0; i<listAll.size(); i++) {
                    Node node = listAll.get(i);
                    if (node.isDir() && node.getName().equalsIgnoreCase(folderName)) {
                        existFolder = node;
                        toFolderIsNew = false;
                        break;
                    }
                }
                if (existFolder == null) {
                    MkdirParam param = MkdirParam.builder().node(nodeTo).name(folderName).build();
                    CreateFolderResult result = createDirectoryWithRetry(param, new HashMap<>(0), true, driveUtilToTemp, driveUtilFromTemp);
                    existFolder = result.getNode();
                    if (existFolder != null) {
                        toFolderIsNew = result.getIsNew();
                    }
                }
                // If creation yields no node, the folder is neither counted nor copied, and no
                // error is added here.
                if (existFolder != null) {
                    addSum(1);

                    checkNode(nodeFrom, existFolder);

                    copyDirectory(nodeFrom, existFolder, driveUtilToTemp, driveUtilFromTemp, toFolderIsNew);
                }
            } else {
                // Unlike copyDirectory, which adds every child to the totals first and calls
                // subNode for the ones it skips, this branch adds the file to the totals only once
                // it is going to be copied. So an excluded or skipped file needs no correction.
                if (shouldExclude(nodeFrom)) {
                    // nothing
                } else {
                    if (shouldCopy(nodeFrom)) {
                        addSum(1);
                        addSumSize(nodeFrom.getSize());
                        // The target listing is turned into the same existing-entries map that
                        // copyDirectory builds, for copyFileWithRetry to match against.
                        List<Node> listAll = listAll(nodeTo, true, driveUtilToTemp, driveUtilFromTemp, false);
                        Map<String, Node> nodesToMap = nodesToMap(listAll);
                        copyFileWithRetry(nodeFrom, nodeTo, nodesToMap, true, driveUtilToTemp, driveUtilFromTemp);
                    } else {
                        // nothing
                    }
                }
            }
        } catch (Throwable e) {
            taskThrowable(e);
        } finally {
            releaseDrive(driveUtilToTemp, driveUtilFromTemp);
        }
        waitListDone();
    }


}
