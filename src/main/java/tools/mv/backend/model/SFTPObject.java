package tools.mv.backend.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.sftp.SFTPClient;

/**
 * SFTP 对象
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SFTPObject {
    /**
     * SSH 客户端
     */
    private SSHClient sshClient;

    /**
     * SFTP 客户端
     */
    private SFTPClient sftpClient;

}
