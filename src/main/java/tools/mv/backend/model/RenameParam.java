package tools.mv.backend.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 重命名 参数
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RenameParam {
    /**
     * 节点
     */
    private Node node;

    /**
     * 新名称
     */
    private String name;

}
