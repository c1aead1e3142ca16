/*
 * Runs file operations on a stored drive: list, mkdir, rename and delete. Each request looks up
 * the drive by id, opens a DriveUtil for it, calls the matching operation and closes it with
 * try-with-resources. Listing adds local paging for drive types that return a whole folder in one
 * call, with the next page's start index held in the next token.
 */
package tools.mv.backend.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import tools.mv.backend.entity.Drive;
import tools.mv.backend.exception.BusinessException;
import tools.mv.backend.model.DriveDeleteParam;
import tools.mv.backend.model.DriveListParam;
import tools.mv.backend.model.DriveMkdirParam;
import tools.mv.backend.model.DriveRenameParam;
import tools.mv.backend.model.ListParam;
import tools.mv.backend.model.ListResult;
import tools.mv.backend.model.Node;
import tools.mv.backend.model.ResData;
import tools.mv.backend.util.DriveUtil;

@RestController
@RequestMapping("/api/file")
public class FileController extends BaseController {

    /**
     * Returns result unchanged when the drive already gave a next token, the list has 1000 nodes
     * or fewer, or the type is not one of those named. Otherwise start is the first index to
     * return. For example, 2500 nodes with start "1000" give nodes 1000 to 1999 and next "2000";
     * start "2000" gives nodes 2000 to 2499 and next null.
     */
    private ListResult less(ListParam param, Drive drive, ListResult result) {
        String start = param.getStart();
        String type = drive.getType();
        List<Node> nodes = result.getNodes();

        String next = result.getNext();
        int limit = 1000;
        // Drives that list everything at once are paged here, limit nodes per page, starting at index "start".
        if (next == null && nodes.size() > limit && type.matches("(LocalDrive|FTP|SFTP|WebDAV|PCloud)")) {
            String nextNew = null;
            List<Node> nodesNew = new ArrayList<>();
            // A missing or empty start means the first page; a non-numeric start throws
            // NumberFormatException, which the base handler turns into an error response.
            int startIndex = start == null || start.isEmpty() ? 0 : Integer.parseInt(start);
            int endIndex = startIndex + limit;
            int sum = nodes.size();
            // At or past the end no next token is returned, which marks this as the last page.
            if (endIndex >= sum) {
                nextNew = null;
            } else {
                nextNew = String.valueOf(endIndex);
            }
            // Math.min keeps the last page inside the list, and a start beyond the size yields an
            // empty page.
            for (int i = startIndex, finalEndIndex = Math.min(endIndex, sum); i < finalEndIndex; ++i) {
                nodesNew.add(nodes.get(i));
            }
            return ListResult.builder().nodes(nodesNew).next(nextNew).build();
        } else {
            return result;
        }
    }

    @PostMapping("/open")
    public ResData open(@RequestBody DriveListParam param) throws Exception {
        Drive drive = getDriveNotNull(param.getId());
        try (DriveUtil driveUtil = new DriveUtil(appService, driveService, drive)) {
            ListParam listParam = param.getParam();
            ListResult result = driveUtil.list(listParam);
            result = less(listParam, drive, result);
            // Sorting happens after paging, so it orders nodes only within the current page, using
            // the natural ordering of Node.
            Collections.sort(result.getNodes());
            return ResData.success(result);
        }
    }

    @PostMapping("/mkdir")
    public ResData mkdir(@RequestBody DriveMkdirParam param) throws Exception {
        Drive drive = getDriveNotNull(param.getId());
        try (DriveUtil driveUtil = new DriveUtil(appService, driveService, drive)) {
            Node node = driveUtil.mkdir(param.getParam());
            // A null node from the drive becomes a BusinessException, which the base handler
            // answers with a warning.
            if (node == null) {
                throw new BusinessException("The result of creating the folder is empty.");
            }
            return ResData.success(node);
        }
    }

    @PostMapping("/rename")
    public ResData rename(@RequestBody DriveRenameParam param) throws Exception {
        Drive drive = getDriveNotNull(param.getId());
        try (DriveUtil driveUtil = new DriveUtil(appService, driveService, drive)) {
            Node node = driveUtil.rename(param.getParam());
            if (node == null) {
                throw new BusinessException("The result of renaming the file is empty.");
            }
            return ResData.success(node);
        }
    }

    @PostMapping("/delete")
    public ResData delete(@RequestBody DriveDeleteParam param) throws Exception {
        Drive drive = getDriveNotNull(param.getId());
        try (DriveUtil driveUtil = new DriveUtil(appService, driveService, drive)) {
            driveUtil.delete(param.getParam());
            // The response echoes the node the client sent, not anything returned from the drive.
            return ResData.success(param.getParam().getNode());
        }
    }

}
