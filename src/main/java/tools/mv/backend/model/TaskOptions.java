package tools.mv.backend.model;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 任务配置
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaskOptions {
    /**
     * 排除的文件名
     */
    private Set<String> excludeNames;

    /**
     * 允许的文件拓展名
     */
    private Set<String> allowedExtensions;

    /**
     * 运行周期 Cron 表达式
     */
    private String cron;
}
