/*
 * Copies the contents of the source into the target. A source folder, or the drive root when
 * nodeFrom is null, has its children copied directly into nodeTo through copyDirectory, with no
 * same-named folder created first. A single file is copied into nodeTo the same way CopyTask does
 * it. One borrowed drive pair serves the whole call and is released in finally before
 * waitListDone.
 */
package tools.mv.backend.run;

import java.util.List;
import java.util.Map;

import tools.mv.backend.model.ExecTaskParam;
import tools.mv.backend.model.Node;
import tools.mv.backend.util.DriveUtil;

public class TranTask extends CopyTranBackupTask {

    public TranTask(ExecTaskParam execTaskParam) {
        super(execTaskParam);
    }

    @Override
    public void run() {
        DriveUtil driveUtilFromTemp = null;
        DriveUtil driveUtilToTemp = null;
        try {
            driveUtilFromTemp = srcPoolList.borrow();
            driveUtilToTemp = dstPoolList.borrow();

            if (nodeFrom == null || nodeFrom.isDir()) {
                checkNode(nodeFrom, nodeTo);

                // false makes copyDirectory list nodeTo, because it is an existing folder that may
                // already hold entries.
                copyDirectory(nodeFrom, nodeTo, driveUtilToTemp, driveUtilFromTemp, false);

            } else {
                // file
                if (shouldExclude(nodeFrom)) {
                    // nothing
                } else {
                    if (shouldCopy(nodeFrom)) {
                        addSum(1);
                        addSumSize(nodeFrom.getSize());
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
