/*
 * Adapts Box storage to BaseDrive using the Box Java SDK. It keeps one BoxAPIConnection built from
 * the current access token; the constructor, callback, refresh and newAuth all rebuild it when the
 * token changes, and close clears it. Folders are addressed by Box id, with the root used when no
 * node is given. Downloads skip the SDK and fetch the content endpoint with a bearer token through
 * DriveParent. Uploads wrap the source stream in ProgInputStream so progress is reported as the
 * SDK reads it. Exceptions are sorted into expiry, limits and warnings by matching fragments of
 * their message text.
 */
package tools.mv.backend.drive;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIResponseException;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxItem;
import com.box.sdk.BoxUser;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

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
import tools.mv.backend.util.ProgInputStream;
import tools.mv.backend.util.StringUtil;

public class Box extends DriveParent implements BaseDrive {

    // 根目录的ID就是0
    private static final String ROOT_ID = "0";

    /**
     * Supplies the key, secret and callback used for the authorisation URL, the code exchange and
     * the token refresh.
     */
    private final AppInfo app;

    /**
     * Stays null until the drive is authorised, and client stays null with it, so API calls only
     * work once a stored auth, callback or newAuth has supplied tokens.
     */
    private DriveAuth auth;

    private BoxAPIConnection client;

    // 初始化一个Box对象
    public Box(AppDrive appDrive) {
        super(appDrive);
        this.app = appDrive.getInfo();
        this.auth = appDrive.getAuth();
        if (auth != null) {
            this.client = createClient(auth.getAccess());
        }
    }

    /**
     * Every connection gets the shared DriveParent limits: 6000 ms to connect and 60000 ms to
     * read.
     */
    private BoxAPIConnection createClient(String access) {
        BoxAPIConnection conn = new BoxAPIConnection(access);
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(SOCKET_TIMEOUT);
        return conn;
    }

    @Override
    public String auth(AuthParam param) {
        // The caller's state is put into the URL as given, without encoding, and the app's
        // callback is sent as the redirect URI.
        return "https://account.box.com/api/oauth2/authorize?response_type=code&prompt=consent&state=" + param.getState() + "&client_id=" + app.getKey() + "&redirect_uri=" + app.getCallback();
    }

    @Override
    public DriveAuth callback(AuthParam param) throws Exception {
        // Constructing the connection with the code exchanges it for access and refresh tokens.
        // The current user's id becomes uuid, identifying the account.
        BoxAPIConnection api = new BoxAPIConnection(app.getKey(), app.getSecret(), param.getCode());
        String access = api.getAccessToken();
        String refresh = api.getRefreshToken();
        BoxUser user = BoxUser.getCurrentUser(api);
        String userId = user.getID();
        auth = DriveAuth.builder().uuid(userId).access(access).refresh(refresh).build();
        // 重新创建client
        client = createClient(access);
        return auth;
    }

    @Override
    public DriveInfo info() throws Exception {
        BoxUser user = BoxUser.getCurrentUser(client);
        // Only these four fields are fetched; used and total map to space_used and space_amount.
        BoxUser.Info info = user.getInfo("login", "name", "space_amount", "space_used");
        return DriveInfo.builder().email(info.getLogin()).name(info.getName()).used(info.getSpaceUsed()).total(info.getSpaceAmount()).build();
    }

    @Override
    public ListResult list(ListParam param) throws Exception {
        String id = folderId(ROOT_ID, param.getNode());
        BoxFolder folder = new BoxFolder(client, id);
        List<Node> nodes = new ArrayList<>();
        // toNode reads exactly the fields requested here (id, type, name, size, modified_at). Any
        // new field used there must also be added to this list.
        folder.getChildren("id", "type", "name", "size", "modified_at").forEach(item -> nodes.add(toNode(item)));
        return ListResult.builder().nodes(nodes).build();
    }

    private Node toNode(BoxItem.Info info) {
        // Any type other than folder is treated as a file.
        boolean isDir = info.getType().equals("folder");
        Node node = new Node();
        node.setId(info.getID());
        node.setType(isDir ? "folder" : "file");
        node.setName(info.getName());
        node.setDir(isDir);
        // Folders get no size, so their Node keeps its default size.
        if (!isDir) {
            node.setSize(info.getSize());
        }
        // The time is stored as epoch milliseconds from modified_at.
        node.setTime(info.getModifiedAt().getTime());
        return node;
    }

    @Override
    public Node mkdir(MkdirParam param) throws Exception {
        String id = folderId(ROOT_ID, param.getNode());
        String name = param.getName();
        BoxFolder.Info info = new BoxFolder(client, id).createFolder(name);
        return toNode(info);
    }

    @Override
    public DownloadResult download(DownloadParam param) throws Exception {
        Node node = param.getNode();
        // Fetches the raw content endpoint with the bearer token. The stream is kept in the
        // inherited in field, so finish closes it together with the HTTP response and client.
        String url = "https://api.box.com/2.0/files/" + node.getId() + "/content";
        in = getInputStreamFromUrl(url, auth.getAccess());
        return DownloadResult.builder().node(node).in(in).build();
    }

    @Override
    public Node upload(UploadParam param) throws Exception {
        String id = folderId(ROOT_ID, param.getNode());
        String name = param.getName();
        BoxFolder folder = new BoxFolder(client, id);
        DownloadResult result = param.getResult();
        InputStream in = result.getIn();
        Node fromNode = result.getNode();
        // 封装一层，可以显示上传进度
        in = new ProgInputStream(in, fromNode, this);
        BoxFile.Info info = folder.uploadFile(in, name);
        return toNode(info);
    }

    @Override
    public Node rename(RenameParam param) throws Exception {
        Node node = param.getNode();
        String id = node.getId();
        String name = param.getName();
        // Box uses different SDK types for files and folders, so isDir picks one. The returned
        // node is the input with only its name changed; its time and other fields are not
        // refreshed.
        if (node.isDir()) {
            BoxFolder folder = new BoxFolder(client, id);
            folder.rename(name);
        } else {
            BoxFile file = new BoxFile(client, id);
            file.rename(name);
        }
        node.setName(name);
        return node;
    }

    @Override
    public void delete(DeleteParam param) throws Exception {
        Node node = param.getNode();
        String id = node.getId();
        if (node.isDir()) {
            BoxFolder folder = new BoxFolder(client, id);
            // Passing true deletes the folder recursively, even when it still has contents.
            folder.delete(true);
        } else {
            BoxFile file = new BoxFile(client, id);
            file.delete();
        }
    }

    @Override
    public boolean expire(Exception e) {
        // Expiry is detected from message text. SDK errors must carry the 401 error-code prefix.
        // Other exceptions match on "401 Unauthorized", which also covers a failed download whose
        // status line reads "HTTP/1.1 401 Unauthorized".
        if (e instanceof BoxAPIResponseException) {
            String msg = e.getMessage();
            return msg != null && msg.contains("The API returned an error code [401");
        }
        String msg = e.getMessage();
        return msg != null && msg.contains("401 Unauthorized");
    }

    @Override
    public DriveAuth refresh() throws Exception {
        // Uses the stored refresh token. Both new tokens are written back into the same auth
        // object and then returned, so anyone holding that object sees the new values.
        BoxAPIConnection api = new BoxAPIConnection(app.getKey(), app.getSecret(), auth.getAccess(), auth.getRefresh());
        api.refresh();
        auth.setAccess(api.getAccessToken());
        auth.setRefresh(api.getRefreshToken());
        // 重新创建client
        client = createClient(auth.getAccess());
        return auth;
    }

    @Override
    public void newAuth(DriveAuth auth) throws Exception {
        this.auth = auth;
        // 重新创建client
        client = createClient(auth.getAccess());
    }

    @Override
    public void close() {
        // After close, API calls have no client until callback or newAuth builds one again.
        auth = null;
        client = null;
    }

    @Override
    public boolean isLimited(Exception e) {
        String msg = StringUtil.getMsg(e);
        // For SDK errors, only 429, 500 and network failures count as limits. Any other SDK error
        // returns false here and never reaches the checks below.
        if (e instanceof BoxAPIResponseException) {
            // Too Many Requests
            if (msg.contains("The API returned an error code [429")) {
                return true;
            }
            // Internal Server Error
            if (msg.contains("The API returned an error code [500")) {
                return true;
            }
            // 网络错误
            if (msg.contains("connect to the Box API due to a network error")) {
                return true;
            }
            return false;
        }
        // 包装了IO异常的RuntimeException
        if (e instanceof RuntimeException) {
            return msg.contains("java.io.IOException");
        }
        // 读取超时
        if (e instanceof SocketTimeoutException) {
            return msg.contains("Read timed out");
        }
        return msg.contains("rate_limit_exceeded");
    }

    @Override
    public boolean isWarning(Exception e) {
        if (e instanceof BoxAPIResponseException) {
            String msg = e.getMessage();
            // A file too large for the account (file_size_limit_exceeded) is classed as a warning
            // rather than a failure.
            return msg != null && msg.contains("file_size_limit_exceeded");
        }
        return false;
    }

}
