/*
 * Runs the drive operations over FTP or FTPS with Apache Commons Net on one logged-in FTPClient,
 * together with the parameters used to build it. getFTPClient chooses a plain, explicit-TLS or
 * implicit-TLS client, logs in, sets binary and passive or active mode, and resolves the root
 * path. It stores that root back into the parameters as the base for list, mkdir and upload paths.
 * Node ids are full paths, so rename and delete use them directly. Download and upload open a data
 * transfer on the shared connection and set hasStream, and finish must then call
 * completePendingCommand before the connection is used again. Failed replies become exceptions
 * that carry the server reply text.
 */
package tools.mv.backend.drive;

import cn.hutool.crypto.digest.DigestUtil;

import java.net.BindException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

import tools.mv.backend.exception.DriveLimitException;
import tools.mv.backend.model.AppDrive;
import tools.mv.backend.model.AuthParam;
import tools.mv.backend.model.DeleteParam;
import tools.mv.backend.model.DownloadParam;
import tools.mv.backend.model.DownloadResult;
import tools.mv.backend.model.DriveAuth;
import tools.mv.backend.model.DriveInfo;
import tools.mv.backend.model.FTPParam;
import tools.mv.backend.model.ListParam;
import tools.mv.backend.model.ListResult;
import tools.mv.backend.model.MkdirParam;
import tools.mv.backend.model.Node;
import tools.mv.backend.model.RenameParam;
import tools.mv.backend.model.UploadParam;
import tools.mv.backend.util.StringUtil;

public class FTP extends DriveParent implements BaseDrive {

  private FTPParam ftpParam;
  private FTPClient ftpClient;

  /**
   * Set while a RETR or STOR transfer is open, so that finish knows the server still owes a
   * completion reply.
   */
  private boolean hasStream;

  /**
   * Connects and logs in at once when stored FTP parameters exist, so an unreachable server or bad
   * login throws from the constructor.
   */
  public FTP(AppDrive appDrive) throws Exception {
    super(appDrive);
    DriveAuth auth = appDrive.getAuth();
    if (auth != null) {
      initAuth(auth.getFtp());
    }
  }

  @Override
  public DriveAuth callback(AuthParam param) throws Exception {
    initAuth(param.getFtp());
    String uuid = DigestUtil.md5Hex(ftpParam.getHost() + ftpParam.getPort() + ftpParam.getUsername());
    return DriveAuth.builder()
        .uuid(uuid)
        .ftp(ftpParam)
        .build();
  }

  @Override
  public DriveInfo info() {
    return DriveInfo.builder().ftp(ftpParam.toInfo()).build();
  }

  @Override
  public ListResult list(ListParam param) throws Exception {
    String id = folderId(ftpParam.getPath(), param.getNode());
    boolean changed = ftpClient.changeWorkingDirectory(id);
    if (!changed) {
      throw new DriveLimitException(ftpClient.getReplyString());
    }
    FTPFile[] files = ftpClient.listFiles();
    if (files == null) {
      throw new Exception(ftpClient.getReplyString());
    }
    // 列表为空时检查响应码
    if (files.length == 0) {
      if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
        throw new DriveLimitException(ftpClient.getReplyString());
      }
    }

    id = prefix(id);
    List<Node> nodes = new ArrayList<>();
    for (FTPFile file : files) {
      // 有些服务器会返回 . .. ，过滤掉
      if (isDotDir(file)) {
        continue;
      }
      nodes.add(toNode(id, file));
    }
    return ListResult.builder().nodes(nodes).build();
  }

  private static boolean isDotDir(FTPFile file) {
    return file.isDirectory() && (file.getName().equals(".") || file.getName().equals(".."));
  }

  /**
   * The id is the parent plus "/" plus the name. For example, "/data" and "a.txt" give
   * "/data/a.txt", and rename and delete later send that string to the server.
   */
  private Node toNode(String id, FTPFile file) {
    boolean isDir = file.isDirectory();
    Node node = new Node();
    node.setId(id + "/" + file.getName());
    node.setType(isDir ? "folder" : "file");
    node.setName(file.getName());
    node.setDir(isDir);
    if (!isDir) {
      node.setSize(file.getSize());
    }
    // getTimestamp 如果没有时间，是会返回null的
    Calendar calendar = file.getTimestamp();
    if (calendar != null) {
      node.setTime(calendar.getTimeInMillis());
    }
    return node;
  }

  @Override
  public Node mkdir(MkdirParam param) throws Exception {
    String name = param.getName();
    String path = fullPath(ftpParam.getPath(), param.getNode(), name);
    boolean created = ftpClient.makeDirectory(path);
    if (created) {
      return createMkdirNode(path, name);
    } else {
      throw new DriveLimitException(ftpClient.getReplyString());
    }
  }

  @Override
  public DownloadResult download(DownloadParam param) throws Exception {
    Node node = param.getNode();
    in = ftpClient.retrieveFileStream(node.getId());
    if (in == null) {
      throw new DriveLimitException(ftpClient.getReplyString());
    }
    hasStream = true;
    return DownloadResult.builder().node(node).in(in).build();
  }

  @Override
  public Node upload(UploadParam param) throws Exception {
    String name = param.getName();
    String path = fullPath(ftpParam.getPath(), param.getNode(), name);
    out = ftpClient.storeFileStream(path);
    if (out == null) {
      throw new DriveLimitException(ftpClient.getReplyString());
    }
    hasStream = true;
    DownloadResult result = param.getResult();
    long sum = readAndWrite(result.getIn(), out, result.getNode());
    return createUploadNode(path, name, sum);
  }

  @Override
  public Node rename(RenameParam param) throws Exception {
    Node node = param.getNode();
    String name = param.getName();
    String oldPath = node.getId();
    String parentPath = parentPath(oldPath);
    String newPath = createNewPath(parentPath, name);
    boolean renamed = ftpClient.rename(oldPath, newPath);
    if (renamed) {
      node.setId(newPath);
      node.setName(name);
      return node;
    } else {
      throw new DriveLimitException(ftpClient.getReplyString());
    }
  }

  @Override
  public void delete(DeleteParam param) throws Exception {
    Node node = param.getNode();
    String path = node.getId();
    if (node.isDir()) {
      deleteDirectoryRecursive(path);
    } else {
      boolean deleted = ftpClient.deleteFile(path);
      if (!deleted) {
        throw new DriveLimitException(ftpClient.getReplyString());
      }
    }
  }

  /**
   * Failing to delete any entry stops the walk with the reply text, and entries removed before
   * that stay removed. A null listing still tries removeDirectory.
   */
  private void deleteDirectoryRecursive(String dirPath) throws Exception {
    FTPFile[] files = ftpClient.listFiles(dirPath);
    if (files != null) {
      for (FTPFile file : files) {
        // The children of each directory are deleted before that directory, because
        // removeDirectory fails on a non-empty directory. Entries "." and ".." are skipped, as in
        // list.
        String childPath = dirPath + "/" + file.getName();
        if (isDotDir(file)) {
          continue;
        }
        if (file.isDirectory()) {
          deleteDirectoryRecursive(childPath);
        } else {
          if (!ftpClient.deleteFile(childPath)) {
            throw new Exception(ftpClient.getReplyString());
          }
        }
      }
    }
    boolean removed = ftpClient.removeDirectory(dirPath);
    if (!removed) {
      throw new Exception(ftpClient.getReplyString());
    }
  }

  @Override
  public boolean expire(Exception e) {
    // BindException is a subclass of SocketException, so it is checked first to keep it from
    // counting as expiry, and isLimited treats it as throttling instead.
    if (e instanceof BindException) {
      return false;
    }
    // Software caused connection abort: recv failed
    if (e instanceof SocketException) {
      return true;
    }
    // 控制连接被意外关闭
    if (e instanceof FTPConnectionClosedException) {
      return true;
    }
    return false;
  }

  @Override
  public DriveAuth refresh() throws Exception {
    closeRes(ftpClient);
    initAuth(ftpParam);
    return null;
  }

  @Override
  public void newAuth(DriveAuth auth) throws Exception {
    closeRes(ftpClient);
    initAuth(auth.getFtp());
  }

  @Override
  public void finish() throws Exception {
    super.finish();
    if (ftpClient != null && ftpClient.isConnected()) {
      if (hasStream) {
        hasStream = false;
        if (!ftpClient.completePendingCommand()) {
          throw new Exception(ftpClient.getReplyString());
        }
      }
    }
  }

  /**
   * ftpParam is assigned before connecting, and getFTPClient rewrites its path field.
   */
  private void initAuth(FTPParam param) throws Exception {
    this.ftpParam = param;
    this.ftpClient = getFTPClient(param);
  }

  @Override
  public void close() {
    closeRes(ftpClient);
    this.ftpParam = null;
    this.ftpClient = null;
  }

  @Override
  public boolean isLimited(Exception e) {
    String msg = StringUtil.getMsg(e);
    // java.net.SocketTimeoutException: Timed out waiting for initial connect reply
    if (msg.contains("Timed out waiting for initial connect reply")) {
      return true;
    }
    // java.lang.NullPointerException: Cannot invoke "java.net.Socket.getInetAddress()" because "this._socket_" is null
    if (msg.contains("java.net.Socket.getInetAddress()")) {
      return true;
    }
    return e instanceof BindException || e instanceof SocketTimeoutException;
  }

  private FTPClient getFTPClient(FTPParam param) throws Exception {
    FTPClient client;
    // The protocol match ignores case, explicit FTPS starts plain and upgrades with AUTH TLS,
    // implicit FTPS uses TLS from the first byte, and any other value gives plain FTP.
    if ("ftps-explicit".equalsIgnoreCase(param.getProtocol())) {
      client = new FTPSClient(false);
    } else if ("ftps-implicit".equalsIgnoreCase(param.getProtocol())) {
      client = new FTPSClient(true);
    } else {
      client = new FTPClient();
    }

    try {
      if (param.getEncoding() != null) {
        client.setControlEncoding(param.getEncoding());
      }
      // 30000 ms bounds the TCP connect, while the inherited SOCKET_TIMEOUT set after the greeting
      // bounds each later read.
      client.setConnectTimeout(30000);
      client.connect(param.getHost(), param.getPort());
      // This checks the server's greeting reply before any login is attempted.
      int replyCode = client.getReplyCode();
      if (!FTPReply.isPositiveCompletion(replyCode)) {
        throw new Exception(client.getReplyString());
      }
      client.setSoTimeout(SOCKET_TIMEOUT);
      boolean success = client.login(param.getUsername(), param.getPassword());
      if (!success) {
        throw new Exception(client.getReplyString());
      }
      // During transfers the client sends a keep-alive on the control connection every 30 seconds
      // and waits up to 30 seconds for the reply, so long transfers do not idle out the control
      // session.
      client.setControlKeepAliveTimeout(Duration.ofSeconds(30));
      client.setControlKeepAliveReplyTimeout(Duration.ofSeconds(30));
      client.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
      if (param.isPassive()) {
        client.enterLocalPassiveMode();
      } else {
        client.enterLocalActiveMode();
      }
      // A configured path is trimmed and must exist. Without one, the directory the server starts
      // the session in after login becomes the root, and later paths are built from that absolute
      // value.
      if (param.getPath() != null && !param.getPath().trim().isEmpty()) {
        // 以指定目录为根，其他节点都在该目录下
        String path = param.getPath().trim();
        boolean changed = client.changeWorkingDirectory(path);
        if (!changed) {
          // 必须存在该目录
          throw new Exception(client.getReplyString());
        }
        // 使用相对路径
        param.setPath(path);
      } else {
        // 使用绝对路径
        param.setPath(client.printWorkingDirectory());
      }
      // 先尝试列举隐藏文件，服务器不支持时关闭该选项
      client.setListHiddenFiles(true);
      // This probe LIST runs with hidden files enabled, and a non-success reply turns hidden
      // listing off for every later list.
      client.listFiles();
      int code = client.getReplyCode();
      if (!FTPReply.isPositiveCompletion(code)) {
        client.setListHiddenFiles(false);
      }
      return client;
    } catch (Exception e) {
      // The half-open connection is closed before rethrowing, so a failed setup does not leave a
      // socket open.
      closeRes(client);
      throw e;
    }
  }

  /**
   * logout and disconnect are each guarded on their own, so disconnect still runs when logout
   * fails on a broken connection.
   */
  private void closeRes(FTPClient ftpClient) {
    if (ftpClient != null && ftpClient.isConnected()) {
      try {
        ftpClient.logout();
      } catch (Exception e) {
        // ignore
      }
      try {
        ftpClient.disconnect();
      } catch (Exception e) {
        // ignore
      }
    }
  }
}
