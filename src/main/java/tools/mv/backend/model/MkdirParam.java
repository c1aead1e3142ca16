package tools.mv.backend.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 创建目录 参数
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MkdirParam {
    /**
     * 节点
     */
    private Node node;

    /**
     * 新目录名称
     */
    private String name;

}
