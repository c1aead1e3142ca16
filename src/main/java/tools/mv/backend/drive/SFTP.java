/*
 * Works with a remote file system over SSH using sshj. The connection details from auth open an
 * SSH session, check the host key against the user's known_hosts file, log in by private key or
 * password and open an SFTP channel. Node ids are absolute remote paths, so listing, download,
 * upload, rename and delete pass them straight to the SFTP client. The SSH client, SFTP client and
 * parameters are shared state that initAuth replaces together and that close, refresh and newAuth
 * tear down; refresh reconnects with the stored parameters after a socket error.
 */
package tools.mv.backend.drive;

import cn.hutool.crypto.digest.DigestUtil;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.KeyType;
import net.schmizz.sshj.sftp.OpenMode;
import net.schmizz.sshj.sftp.RemoteFile;
import net.schmizz.sshj.sftp.RemoteResourceInfo;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.sftp.SFTPException;
import net.schmizz.sshj.transport.verification.OpenSSHKnownHosts;
import net.schmizz.sshj.userauth.keyprovider.KeyProvider;
import net.schmizz.sshj.userauth.password.PasswordFinder;
import net.schmizz.sshj.userauth.password.PasswordUtils;

import tools.mv.backend.model.AppDrive;
import tools.mv.backend.model.AuthParam;
import tools.mv.backend.model.DeleteParam;
import tools.mv.backend.model.DownloadParam;
import tools.mv.backend.model.DownloadResult;
import tools.mv.backend.model.DriveAuth;
import tools.mv.backend.model.DriveInfo;
import tools.mv.backend.model.ListParam;
import tools.mv.backend.model.ListResult;
import tools.mv.backend.model.MkdirParam;
import tools.mv.backend.model.Node;
import tools.mv.backend.model.RenameParam;
import tools.mv.backend.model.SFTPObject;
import tools.mv.backend.model.SFTPParam;
import tools.mv.backend.model.UploadParam;
import tools.mv.backend.util.StringUtil;

public class SFTP extends DriveParent implements BaseDrive {

    /**
     * Connection details. getSSHClient rewrites their path to the canonical base directory, which
     * list, mkdir and upload use as the root.
     */
    private SFTPParam sftpParam;
    private SSHClient sshClient;
    private SFTPClient sftpClient;

    /**
     * Connecting happens in the constructor when an auth is saved, so a host that is down or
     * refuses login makes construction throw.
     */
    public SFTP(AppDrive appDrive) throws Exception {
        super(appDrive);
        DriveAuth auth = appDrive.getAuth();
        if (auth != null) {
            initAuth(auth.getSftp());
        }
    }

    @Override
    public DriveAuth callback(AuthParam param) throws Exception {
        initAuth(param.getSftp());
        // The drive id is the MD5 hex of host, port and username joined with nothing between them,
        // e.g. host "h", port 22 and user "u" hash "h22u".
        String uuid = DigestUtil.md5Hex(this.sftpParam.getHost() + this.sftpParam.getPort() + this.sftpParam.getUsername());
        return DriveAuth.builder().uuid(uuid).sftp(this.sftpParam).build();
    }

    @Override
    public DriveInfo info() {
        return DriveInfo.builder().sftp(this.sftpParam.toInfo()).build();
    }

    @Override
    public ListResult list(ListParam param) throws Exception {
        String id = folderId(this.sftpParam.getPath(), param.getNode());
        List<RemoteResourceInfo> files = this.sftpClient.ls(id);
        List<Node> nodes = new ArrayList<>();
        for (RemoteResourceInfo file : files) {
            nodes.add(toNode(file));
        }
        return ListResult.builder().nodes(nodes).build();
    }

    /**
     * Node ids are the full remote paths from the listing, so later calls need no path building.
     */
    private Node toNode(RemoteResourceInfo file) {
        boolean isDir = file.isDirectory();
        Node node = new Node();
        node.setId(file.getPath());
        node.setType(isDir ? "folder" : "file");
        node.setName(file.getName());
        node.setDir(isDir);
        if (!isDir) {
            node.setSize(file.getAttributes().getSize());
        }
        // SFTP reports mtime in seconds, so 1700000000 becomes 1700000000000 milliseconds.
        node.setTime(file.getAttributes().getMtime() * 1000L);
        return node;
    }

    @Override
    public Node mkdir(MkdirParam param) throws Exception {
        String name = param.getName();
        String path = fullPath(this.sftpParam.getPath(), param.getNode(), name);
        this.sftpClient.mkdir(path);
        return createMkdirNode(path, name);
    }

    @Override
    public DownloadResult download(DownloadParam param) throws Exception {
        Node node = param.getNode();
        // The file is opened read-only and wrapped in a stream that reads from offset zero; the
        // stream is also kept in the in field.
        RemoteFile remoteFile = this.sftpClient.open(node.getId(), EnumSet.of(OpenMode.READ));
        in = remoteFile.new RemoteFileInputStream();
        return DownloadResult.builder().node(node).in(in).build();
    }

    @Override
    public Node upload(UploadParam param) throws Exception {
        String name = param.getName();
        String path = fullPath(this.sftpParam.getPath(), param.getNode(), name);
        // WRITE with CREAT and TRUNC creates a missing file and empties an existing one, so an
        // upload overwrites rather than appends.
        RemoteFile remoteFile = this.sftpClient.open(path, EnumSet.of(OpenMode.WRITE, OpenMode.CREAT, OpenMode.TRUNC));
        out = remoteFile.new RemoteFileOutputStream();
        DownloadResult result = param.getResult();
        // readAndWrite copies the source stream into the remote file and returns the byte count,
        // which becomes the new node's size.
        long sum = readAndWrite(result.getIn(), out, result.getNode());
        return createUploadNode(path, name, sum);
    }

    @Override
    public Node rename(RenameParam param) throws Exception {
        Node node = param.getNode();
        String name = param.getName();
        String oldPath = node.getId();
        // The new path keeps the old parent, so rename never moves a node to another directory.
        String parentPath = parentPath(oldPath);
        String newPath = createNewPath(parentPath, name);
        this.sftpClient.rename(oldPath, newPath);
        // The passed node is updated in place and returned, keeping its other fields.
        node.setId(newPath);
        node.setName(name);
        return node;
    }

    @Override
    public void delete(DeleteParam param) throws Exception {
        Node node = param.getNode();
        String path = node.getId();
        if (node.isDir()) {
            deleteDirectoryRecursive(path);
        } else {
            this.sftpClient.rm(path);
        }
    }

    /**
     * Removes a directory tree depth first, deleting files and subdirectories before the directory
     * itself, because SFTP rmdir only removes an empty directory.
     */
    private void deleteDirectoryRecursive(String dirPath) throws Exception {
        List<RemoteResourceInfo> entries = this.sftpClient.ls(dirPath);

        for (RemoteResourceInfo entry : entries) {
            String name = entry.getName();
            // Skipping these names stops the recursion from revisiting the directory itself or
            // climbing into its parent.
            if (".".equals(name) || "..".equals(name)) {
                continue;
            }

            String childPath = dirPath + "/" + name;

            if (entry.isDirectory()) {
                deleteDirectoryRecursive(childPath);
            } else {
                this.sftpClient.rm(childPath);
            }
        }

        // 删除空目录
        this.sftpClient.rmdir(dirPath);
    }

    @Override
    public boolean expire(Exception e) {
        // A SocketException marks the session as dropped, so refresh can reconnect with the same
        // parameters.
        return (e instanceof SocketException);
    }

    @Override
    public DriveAuth refresh() throws Exception {
        // Both clients are closed before reconnecting. null is returned because the credentials do
        // not change and no new DriveAuth is produced.
        closeSFTP(this.sftpClient);
        closeSSH(this.sshClient);

        // 重新初始化SFTP
        initAuth(this.sftpParam);
        return null;
    }

    @Override
    public void newAuth(DriveAuth auth) throws Exception {
        closeSFTP(this.sftpClient);
        closeSSH(this.sshClient);

        // 重新初始化SFTP
        initAuth(auth.getSftp());
    }

    /**
     * getSSHClient sets the canonical path on this same param object, so the stored sftpParam and
     * the DriveAuth built by callback both carry it.
     */
    private void initAuth(SFTPParam param) throws Exception {
        this.sftpParam = param;
        SFTPObject client = getSSHClient(param);
        this.sshClient = client.getSshClient();
        this.sftpClient = client.getSftpClient();
    }

    @Override
    public void close() {
        closeSFTP(this.sftpClient);
        closeSSH(this.sshClient);
        this.sftpParam = null;
        this.sftpClient = null;
        this.sshClient = null;
    }

    @Override
    public boolean isLimited(Exception e) {
        // 超出上传限额
        if (e instanceof SFTPException) {
            String msg = StringUtil.getMsg(e);
            return msg.contains("Failure");
        }
        return false;
    }

    /**
     * Opens and authenticates a connection and resolves the base path. On any error, everything
     * opened so far is closed before the exception is rethrown.
     */
    private static SFTPObject getSSHClient(SFTPParam param) throws Exception {
        SSHClient ssh = new SSHClient();
        try {
            // Host keys are checked against ~/.ssh/known_hosts as OpenSSH does. A host not yet there
            // is added on first connect, and a host whose key has changed is refused.
            File knownHosts = new File(System.getProperty("user.home"), ".ssh/known_hosts");
            ssh.addHostKeyVerifier(new OpenSSHKnownHosts(knownHosts) {
                @Override
                protected boolean hostKeyUnverifiableAction(String hostname, PublicKey key) {
                    // Locking on the class keeps concurrent connections from writing the
                    // known_hosts file at the same moment. A write failure returns false, and the
                    // host is refused.
                    synchronized (SFTP.class) {
                        try {
                            // Creates the .ssh directory if it is absent so the first entry can be
                            // written.
                            knownHosts.getParentFile().mkdirs();
                            write(new HostEntry(null, hostname, KeyType.fromKey(key), key));
                            return true;
                        } catch (IOException e) {
                            return false;
                        }
                    }
                }
            });
            ssh.connect(param.getHost(), param.getPort());

            // A non-blank private key selects public key login; otherwise the password is used. A
            // passphrase is supplied only when non-empty.
            if (param.getPrivateKey() != null && !param.getPrivateKey().trim().isEmpty()) {
                KeyProvider keyProvider;
                if (param.getPassphrase() != null && !param.getPassphrase().isEmpty()) {
                    PasswordFinder passwordFinder = PasswordUtils.createOneOff(param.getPassphrase().toCharArray());

                    // loadKeys takes the key text itself, not a file path, with no separate public
                    // key; the one-off finder supplies the passphrase for this load.
                    keyProvider = ssh.loadKeys(
                            param.getPrivateKey().trim(),
                            null,
                            passwordFinder
                    );
                } else {
                    keyProvider = ssh.loadKeys(
                            param.getPrivateKey().trim(),
                            null,
                            null
                    );
                }
                ssh.authPublickey(param.getUsername(), keyProvider);
            } else {
                ssh.authPassword(param.getUsername(), param.getPassword());
            }

            SFTPClient sftp = ssh.newSFTPClient();

            try {
                if (param.getPath() == null || param.getPath().trim().isEmpty()) {
                    // With no path given, the base becomes the login directory, since "." resolves
                    // to where the session starts.
                    param.setPath(sftp.canonicalize("."));
                } else {
                    String path = param.getPath().trim();
                    String canonicalPath = sftp.canonicalize(path);

                    // Listing the canonical path proves it exists and is readable before it is
                    // saved. A failure closes the SFTP channel here and the SSH session in the
                    // outer catch.
                    sftp.ls(canonicalPath);
                    param.setPath(canonicalPath);
                }
            } catch (Exception e) {
                closeSFTP(sftp);
                throw e;
            }
            return new SFTPObject(ssh, sftp);
        } catch (Exception e) {
            closeSSH(ssh);
            throw e;
        }
    }

    private static void closeSSH(SSHClient sshClient) {
        // Only a connected client is disconnected. Errors are printed rather than thrown, so
        // cleanup never interrupts close, refresh or newAuth.
        if (sshClient != null && sshClient.isConnected()) {
            try {
                sshClient.disconnect();
            } catch (Exception e) {
                System.err.println("SSH disconnect error: " + e.getMessage());
            }
        }
    }

    private static void closeSFTP(SFTPClient sftpClient) {
        if (sftpClient != null) {
            try {
                sftpClient.close();
            } catch (Exception e) {
                System.err.println("SFTP close error: " + e.getMessage());
            }
        }
    }
}
