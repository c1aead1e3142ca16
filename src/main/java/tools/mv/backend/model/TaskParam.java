package tools.mv.backend.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 创建任务 参数
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaskParam {
    /**
     * 开始节点
     */
    private Node from;

    /**
     * 结束节点
     */
    private Node to;

    /**
     * 任务选项
     */
    private TaskOptions options;

    /**
     * 开始是否 为文件
     *
     * @return true or false
     */
    public boolean fromIsFile() {
        // A null source counts as not a file, so the thread counts fall back to the directory
        // values.
        return from != null && !from.isDir();
    }

    /**
     * 加载 执行任务 线程 数
     *
     * @return int
     */
    public int loadRunThread() {
        // A single file runs on one thread; a directory gets 10.
        return fromIsFile() ? 1 : 10;
    }

    /**
     * 加载 列表 线程 数
     *
     * @return int
     */
    public int loadListThread() {
        return fromIsFile() ? 1 : 3;
    }
}
