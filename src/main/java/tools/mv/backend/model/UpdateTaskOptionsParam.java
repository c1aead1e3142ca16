/*
 * Pairs a task id with the replacement options for that task, as a Lombok bean.
 */
package tools.mv.backend.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 更新任务选项参数
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpdateTaskOptionsParam {
    private String id;
    private TaskOptions options;
}
