package tools.mv.backend.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 上传参数
 */
@Data
@Builder  // 使用 @Builder 生成建造者
@NoArgsConstructor // 一个无参数的构造函数
@AllArgsConstructor // 带所有参数的构造函数
public class UploadParam {
    /**
     * Fields are all nullable references; Lombok's builder leaves any unset field null.
     */
    private Node node; // 上传到哪个节点
    private String name; // 文件名
    private DownloadResult result; // 下载后的文件
}
