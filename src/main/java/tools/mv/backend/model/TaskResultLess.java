/*
 * Holds a task's progress as a mutable Lombok bean, built by builder or either constructor:
 * timing, per-outcome counts, sizes, and the current message and node.
 */
package tools.mv.backend.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 任务结果
 */
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TaskResultLess  {
    private long startTime;
    private long endTime;
    private long countSkip; // 跳过的数量
    private long countWarn; // 警告数量
    private long countError; // 错误数量
    private long countSuccess; // 传输成功文件数量
    private long countSum; // 总文件数量
    private long sizeCur; // 当前大小
    private long sizeSum; // 总大小
    private String curMsg; // 信息
    private Node curNode;
    /**
     * Lombok names this field's accessors isListDone() and setListDone().
     */
    private boolean isListDone;
    /**
     * Boxed, so unlike the long fields it can be null when unset.
     */
    private Long ttl;
}
