/*
 * Backs up the source node into a new folder under the target node, then copies the source tree
 * into that folder through the shared copyDirectory logic. run borrows one source and one
 * destination DriveUtil and calls checkTargetSpace. It then creates the folder and hands the drive
 * pair and the folder's isNew state to copyDirectory. Errors go to taskThrowable, and the pair is
 * released in finally before waitListDone.
 */
package tools.mv.backend.run;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import tools.mv.backend.model.CreateFolderResult;
import tools.mv.backend.model.ExecTaskParam;
import tools.mv.backend.model.MkdirParam;
import tools.mv.backend.model.Node;
import tools.mv.backend.util.DriveUtil;

public class BackupTask extends CopyTranBackupTask {

    public BackupTask(ExecTaskParam execTaskParam) {
        super(execTaskParam);
    }

    @Override
    public void run() {
        DriveUtil driveUtilFromTemp = null;
        DriveUtil driveUtilToTemp = null;
        try {
            driveUtilFromTemp = srcPoolList.borrow();
            driveUtilToTemp = dstPoolList.borrow();

            checkTargetSpace(driveUtilToTemp);


            // backup folder named after the current date and time
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
            // The name resolves only to the second, so two backups started within the same second
            // ask for the same folder name.
            MkdirParam param = MkdirParam.builder().node(nodeTo)
                    .name("MV_Tools_Backup_" + sdf.format(new Date()))
                    .build();
            CreateFolderResult result = createDirectoryWithRetry(param, new HashMap<>(0), true, driveUtilToTemp, driveUtilFromTemp);
            Node backupFolder = result.getNode();
            if (backupFolder != null) {
                addSum(1);

                checkNode(nodeFrom, backupFolder);

                copyDirectory(nodeFrom, backupFolder, driveUtilToTemp, driveUtilFromTemp, result.getIsNew());
            }

        } catch (Throwable e) {
            taskThrowable(e);
        } finally {
            releaseDrive(driveUtilToTemp, driveUtilFromTemp);
        }
        waitListDone();
    }



}
