/*
 * Shared message texts for drive errors about space and export support.
 */
package tools.mv.backend.util;

public class DriveMsg {

    // 磁盘空间不足
    public static final String NO_SPACE = "Insufficient drive space";

    // 文件不支持导出
    public static final String NO_EXPORT = "The file does not support exporting.";

}
