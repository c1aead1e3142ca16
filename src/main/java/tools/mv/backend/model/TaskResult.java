/*
 * Keeps the running tallies and state of one task run. The counters are AtomicLong and the
 * collections are concurrent, so worker threads update them without locking. toTaskResultLess
 * takes a snapshot of the counters and the current item for progress polling. It leaves out
 * errorFiles, runningFilesMap and the cancel fields.
 */
package tools.mv.backend.model;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Task result: filled by the worker threads of one run, and stored as JSON on the task.
 */
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TaskResult {
    private long startTime;
    private long endTime;
    @Builder.Default
    private AtomicLong countSkip = new AtomicLong();
    @Builder.Default
    private AtomicLong countWarn = new AtomicLong();
    @Builder.Default
    private AtomicLong countError = new AtomicLong();
    @Builder.Default
    private AtomicLong countSuccess = new AtomicLong();
    @Builder.Default
    private AtomicLong countSum = new AtomicLong();
    @Builder.Default
    private AtomicLong sizeCur = new AtomicLong();
    @Builder.Default
    private AtomicLong sizeSum = new AtomicLong();
    private String curMsg;
    private Node curNode;
    private boolean isListDone;
    /**
     * Files and folders that failed, each with its message and trace.
     */
    @Builder.Default
    private List<Node> errorFiles = new CopyOnWriteArrayList<>();
    /**
     * Files being transferred now, by node id.
     */
    @Builder.Default
    private Map<String, Node> runningFilesMap = new ConcurrentHashMap<>();
    private boolean cancel;
    private String cancelMsg;

    public TaskResultLess toTaskResultLess() {
        // Each counter is read on its own, so while workers run the snapshot can mix values from
        // slightly different moments.
        return TaskResultLess.builder().startTime(startTime).endTime(endTime)
                .countSkip(countSkip.get()).countWarn(countWarn.get()).countError(countError.get())
                .countSuccess(countSuccess.get()).countSum(countSum.get())
                .sizeCur(sizeCur.get()).sizeSum(sizeSum.get())
                .curMsg(curMsg).curNode(curNode).isListDone(isListDone).build();
    }
}
