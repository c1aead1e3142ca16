/*
 * Connects a Dropbox account to the BaseDrive operations. auth builds the OAuth authorize URL, and
 * the token endpoint then trades either the returned code or a refresh token for an access token.
 * The auth and client fields are shared by every call and are replaced together whenever a token
 * arrives, through callback, refresh or newAuth, and close clears them. Entries become Node
 * objects whose id is the lowercase Dropbox path, so later download, rename and delete calls pass
 * that id straight back as a path. Uploads choose a single request or a chunked session by size. A
 * download keeps its downloader until finish closes it.
 */
package tools.mv.backend.drive;

import com.dropbox.core.BadResponseCodeException;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RateLimitException;
import com.dropbox.core.RetryException;
import com.dropbox.core.ServerException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.CreateFolderResult;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadSessionAppendV2Uploader;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionFinishUploader;
import com.dropbox.core.v2.files.UploadSessionStartResult;
import com.dropbox.core.v2.files.UploadSessionStartUploader;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.DbxUserUsersRequests;
import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.v2.users.SpaceAllocation;
import com.dropbox.core.v2.users.SpaceUsage;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.fluent.Form;
import org.apache.http.client.fluent.Request;
import org.json.JSONObject;
import org.springframework.web.util.UriComponentsBuilder;

import tools.mv.backend.model.AppDrive;
import tools.mv.backend.model.AppInfo;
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
import tools.mv.backend.model.UploadParam;
import tools.mv.backend.util.DriveMsg;
import tools.mv.backend.util.ProgInputStream;
import tools.mv.backend.util.StringUtil;

public class Dropbox extends DriveParent implements BaseDrive {
  /**
   * These space-separated scopes are sent with the authorize URL and limit what the issued tokens
   * can read and write.
   */
  private static final String SCOPES =
      "files.metadata.read files.metadata.write files.content.read files.content.write account_info.read";

  /**
   * Files strictly larger than this (104,857,600 bytes) go through the upload session, while a
   * file of exactly this size is still sent in one request.
   */
  private static final int SMALL_FILE_SIZE = 100 * 1024 * 1024; // 100MB
  /**
   * Bytes sent per upload-session request, both for the first chunk and for each append.
   */
  private static final int CHUNK_SIZE = 4 * 1024 * 1024;
  /**
   * Base handed to folderId and fullPath in list, mkdir and upload.
   */
  private static final String ROOT_ID = "";

  private final AppInfo app;
  private DriveAuth auth;
  private DbxClientV2 client;
  /**
   * Holds the latest download so that finish can close it after the stream has been consumed.
   */
  private DbxDownloader<FileMetadata> download;

  public Dropbox(AppDrive appDrive) {
    super(appDrive);
    this.app = appDrive.getInfo();
    this.auth = appDrive.getAuth();
    // With no stored auth the client stays null, and operations that use it need callback or
    // newAuth first.
    if (auth != null) {
      this.client = createClient(auth.getAccess());
    }
  }

  private DbxClientV2 createClient(String access) {
    // Each token change builds a new client with this fixed client identifier, and the previous
    // client is no longer used.
    DbxRequestConfig config = DbxRequestConfig.newBuilder("MV Tools").build();
    return new DbxClientV2(config, access);
  }

  @Override
  public String auth(AuthParam param) throws Exception {
    // token_access_type=offline asks Dropbox to also issue the refresh token that callback reads,
    // force_reapprove shows the consent screen every time, and state is passed back to the
    // callback unchanged.
    return UriComponentsBuilder.fromUriString("https://www.dropbox.com/oauth2/authorize")
        .queryParam("client_id", app.getKey())
        .queryParam("response_type", "code")
        .queryParam("redirect_uri", app.getCallback())
        .queryParam("token_access_type", "offline")
        .queryParam("scope", SCOPES)
        .queryParam("state", param.getState())
        .queryParam("force_reapprove", true)
        .build()
        .toUriString();
  }

  private JSONObject postAuth(Form form) throws Exception {
    // The fluent returnContent throws on an error HTTP status, so only a successful body reaches
    // the JSON parse, and a non-JSON body makes the JSONObject constructor throw.
    String responseStr = Request.Post("https://api.dropboxapi.com/oauth2/token")
        .connectTimeout(CONNECT_TIMEOUT)
        .socketTimeout(SOCKET_TIMEOUT)
        .bodyForm(form.build(), StandardCharsets.UTF_8)
        .execute()
        .returnContent()
        .asString();
    return new JSONObject(responseStr);
  }

  @Override
  public DriveAuth callback(AuthParam param) throws Exception {
    Form form = Form.form()
        .add("code", param.getCode())
        .add("grant_type", "authorization_code")
        .add("client_id", app.getKey())
        .add("client_secret", app.getSecret())
        .add("redirect_uri", app.getCallback());
    // getString throws if uid, access_token or refresh_token is missing, which leaves the old auth
    // and client untouched.
    JSONObject json = postAuth(form);
    String uid = json.getString("uid");
    String access = json.getString("access_token");
    String refresh = json.getString("refresh_token");
    this.auth = DriveAuth.builder()
        .uuid(uid)
        .access(access)
        .refresh(refresh)
        .build();
    this.client = createClient(access);
    return auth;
  }

  @Override
  public DriveInfo info() throws Exception {
    DbxUserUsersRequests user = client.users();

    FullAccount account = user.getCurrentAccount();
    DriveInfo info = new DriveInfo();
    info.setEmail(account.getEmail());
    info.setName(account.getName().getDisplayName());

    SpaceUsage usage = user.getSpaceUsage();
    info.setUsed(usage.getUsed());

    SpaceAllocation allocation = usage.getAllocation();
    // Total is filled only for an individual allocation, so any other allocation type leaves it
    // unset while used is still reported.
    if (allocation.isIndividual()) {
      info.setTotal(allocation.getIndividualValue().getAllocated());
    }

    return info;
  }

  @Override
  public ListResult list(ListParam param) throws Exception {
    String id = folderId(ROOT_ID, param.getNode());
    String start = param.getStart();
    ListFolderResult result;
    // An empty or missing start reads the first page of the folder, and any other value is treated
    // as the cursor returned by an earlier page.
    if (start == null || start.isEmpty()) {
      result = client.files().listFolder(id);
    } else {
      result = client.files().listFolderContinue(start);
    }

    // next is the cursor only while Dropbox reports more entries, so a null next tells the caller
    // that this was the last page.
    String next = result.getHasMore() ? result.getCursor() : null;
    List<Node> nodes = new ArrayList<>();
    for (Metadata entry : result.getEntries()) {
      nodes.add(toNode(entry));
    }
    return ListResult.builder().nodes(nodes).next(next).build();
  }

  /**
   * Files get size and server-modified time in epoch milliseconds, folders get neither, and any
   * other metadata subtype makes the whole listing fail.
   */
  private Node toNode(Metadata entry) throws Exception {
    Node node = new Node();
    if (entry instanceof FileMetadata file) {
      node.setId(file.getPathLower());
      node.setType("file");
      node.setName(file.getName());
      node.setDir(false);
      node.setSize(file.getSize());
      node.setTime(file.getServerModified().getTime());
    } else if (entry instanceof FolderMetadata folder) {
      node.setId(folder.getPathLower());
      node.setType("folder");
      node.setName(folder.getName());
      node.setDir(true);
    } else {
      logger.warn("Unsupported metadata type: {}", entry);
      throw new Exception("Unsupported metadata type");
    }
    return node;
  }

  @Override
  public Node mkdir(MkdirParam param) throws Exception {
    String newFolderPath = fullPath(ROOT_ID, param.getNode(), param.getName());
    CreateFolderResult result = client.files().createFolderV2(newFolderPath);
    return toNode(result.getMetadata());
  }

  @Override
  public DownloadResult download(DownloadParam param) throws Exception {
    Node node = param.getNode();
    // node.getId() is the lowercase path set by toNode, and the inherited in field is set here so
    // that the parent class can reach the same stream.
    download = client.files().download(node.getId());
    in = download.getInputStream();
    return DownloadResult.builder().node(node).in(in).build();
  }

  @Override
  public Node upload(UploadParam param) throws Exception {
    String path = fullPath(ROOT_ID, param.getNode(), param.getName());
    DownloadResult downloadResult = param.getResult();
    Long size = downloadResult.getNode().getSize();
    // A null size falls through to the single-request path. For example, a 150 MiB file goes to
    // uploadLargeFile, while a 50 MiB or unknown-size file goes to uploadSmallFile.
    if (size != null && size > SMALL_FILE_SIZE) {
      return uploadLargeFile(path, downloadResult);
    } else {
      return uploadSmallFile(path, downloadResult);
    }
  }

  @Override
  public Node rename(RenameParam param) throws Exception {
    String oldPath = param.getNode().getId();
    // Only the last path segment changes, because the new path reuses the parent of the old id.
    String parentPath = parentPath(oldPath);
    String newPath = createNewPath(parentPath, param.getName());
    Metadata metadata = client.files().moveV2(oldPath, newPath).getMetadata();
    return toNode(metadata);
  }

  @Override
  public void delete(DeleteParam param) throws Exception {
    String id = param.getNode().getId();
    client.files().deleteV2(id);
  }

  /**
   * The stream wrapper reports progress against the source node, and OVERWRITE replaces any file
   * already at the target path.
   */
  private Node uploadSmallFile(String path, DownloadResult downloadResult) throws Exception {
    // 小于等于 100M
    ProgInputStream stream = new ProgInputStream(downloadResult.getIn(), downloadResult.getNode(), this);
    FileMetadata metadata = client
        .files()
        .uploadBuilder(path)
        .withMode(WriteMode.OVERWRITE)
        .uploadAndFinish(stream);
    return toNode(metadata);
  }

  /**
   * For example, with a 105 MiB file the start request sends 4 MiB, appends run while more than 4
   * MiB remains and carry the total to 104 MiB, and the finish request sends the last 1 MiB
   * together with the commit.
   */
  private Node uploadLargeFile(String path, DownloadResult downloadResult) throws Exception {
    // 大于 100M 文件的上传
    InputStream stream = downloadResult.getIn();
    Node fromNode = downloadResult.getNode();
    Long size = fromNode.getSize();
    long uploaded = 0L;
    String sessionId;
    try (UploadSessionStartUploader uploader = client.files().uploadSessionStart()) {
      // On this path size is always above 100 MiB, so the first chunk is the full 4 MiB.
      long chunkSize = Math.min(CHUNK_SIZE, size);
      UploadSessionStartResult uploadSessionStartResult = uploader.uploadAndFinish(stream, chunkSize);
      uploaded += chunkSize;
      setUploadMsg(fromNode, uploaded);
      sessionId = uploadSessionStartResult.getSessionId();
    }

    // The cursor offset must equal the bytes the session has already received, which is why a new
    // cursor is built after each append.
    UploadSessionCursor cursor = new UploadSessionCursor(sessionId, uploaded);
    // The strict comparison leaves between 1 byte and 4 MiB for the finish request, so the commit
    // always carries data. For a 108 MiB file the loop stops at 104 MiB and the finish request
    // sends 4 MiB.
    while (size - uploaded > CHUNK_SIZE) {
      try (UploadSessionAppendV2Uploader uploader = client.files().uploadSessionAppendV2(cursor)) {
        uploader.uploadAndFinish(stream, CHUNK_SIZE);
      }
      uploaded += CHUNK_SIZE;
      setUploadMsg(fromNode, uploaded);
      cursor = new UploadSessionCursor(cursor.getSessionId(), uploaded);
    }

    long finishUploadSize = size - uploaded;
    try (UploadSessionFinishUploader uploader = client
        .files()
        .uploadSessionFinish(cursor, CommitInfo.newBuilder(path).withMode(WriteMode.OVERWRITE).build())) {
      FileMetadata metadata = uploader.uploadAndFinish(stream, finishUploadSize);
      return toNode(metadata);
    }
  }

  @Override
  public boolean expire(Exception e) {
    // Only an invalid access token counts as expiry, which lets the caller run refresh and retry.
    return e instanceof InvalidAccessTokenException;
  }

  @Override
  public DriveAuth refresh() throws Exception {
    // Requires a prior auth with a refresh token. Only the access token is replaced, and the
    // refresh token and uuid are kept.
    Form form = Form.form()
        .add("grant_type", "refresh_token")
        .add("refresh_token", auth.getRefresh())
        .add("client_id", app.getKey())
        .add("client_secret", app.getSecret());
    JSONObject json = postAuth(form);
    String access = json.getString("access_token");
    auth.setAccess(access);
    this.client = createClient(access);
    return auth;
  }

  @Override
  public void newAuth(DriveAuth auth) throws Exception {
    this.auth = auth;
    this.client = createClient(auth.getAccess());
  }

  @Override
  public void finish() throws Exception {
    // The parent finish runs first, and the open downloader is closed afterwards.
    super.finish();
    if (download != null) {
      download.close();
    }
  }

  @Override
  public void close() {
    // Only the references are dropped, so any further call needs newAuth to build a client again.
    this.auth = null;
    this.client = null;
  }

  @Override
  public boolean isWarning(Exception e) {
    String msg = StringUtil.getMsg(e);
    if (msg.contains("not_found")) {
      return true;
    }
    if (msg.contains("unsupported_file")) {
      return true;
    }
    // 空间不足
    if (msg.contains("insufficient_space")) {
      return true;
    }
    // 驱动器容量不足
    if (msg.contains(DriveMsg.NO_SPACE)) {
      return true;
    }
    return false;
  }

  @Override
  public boolean isLimited(Exception e) {
    // 服务器问题和网络问题，很可能是限流
    if (e instanceof ServerException) {
      return true;
    }
    if (e instanceof RateLimitException) {
      return true;
    }
    if (e instanceof RetryException) {
      return true;
    }
    if (e instanceof NetworkIOException) {
      return true;
    }
    if (e instanceof BadResponseCodeException bad) {
      return bad.getStatusCode() == 504;
    }
    return false;
  }
}
