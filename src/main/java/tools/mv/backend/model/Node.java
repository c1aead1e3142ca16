package tools.mv.backend.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A file or folder on a drive. id is what the drive needs to reach it again (a path, url or
 * provider id); type is "folder" or "file", or the provider's mime type.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Node implements Comparable<Node> {
    private String id;
    private String type;
    private String name;
    private boolean dir;
    private Long size;
    private Long time;
    /**
     * Progress or failure message while a task handles this node, and the failure's stack trace.
     */
    private String msg;
    private String trace;
    private Boolean warn;
    /**
     * The listed folder, set by DriveUtil.listAll so a task can build the node's full path.
     */
    private Node parent;

    /**
     * Folders first, then by name ignoring case.
     */
    @Override
    public int compareTo(Node obj) {
        if (dir != obj.isDir()) {
            return dir ? -1 : 1;
        }
        return String.CASE_INSENSITIVE_ORDER.compare(name, obj.getName());
    }
}
