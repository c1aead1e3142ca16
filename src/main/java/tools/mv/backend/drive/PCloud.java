/*
 * Connects a drive to the pCloud service. An OAuth authorize URL and a code exchange give an
 * access token, and that token drives both plain JSON calls to the HTTP API and a pCloud SDK
 * client used for uploads. Listing, folder creation, renaming, deletion and download links go
 * through GET requests whose JSON bodies become Node objects. Upload streams the source drive's
 * DownloadResult into the SDK and reports progress. The token and the SDK client are shared state:
 * the constructor or callback sets them and close clears them, so every remote call assumes one of
 * those ran first.
 */
package tools.mv.backend.drive;

import com.pcloud.sdk.ApiClient;
import com.pcloud.sdk.Authenticators;
import com.pcloud.sdk.PCloudSdk;
import com.pcloud.sdk.ProgressListener;
import com.pcloud.sdk.RemoteFile;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.fluent.Form;
import org.apache.http.client.fluent.Request;
import org.json.JSONArray;
import org.json.JSONObject;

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
import tools.mv.backend.util.InputStreamDataSource;
import tools.mv.backend.util.StringUtil;

public class PCloud extends DriveParent implements BaseDrive {

    /**
     * Folder id of the account root. It is the default handed to folderId, and upload parses the
     * resolved id as a long, so the root becomes folder 0.
     */
    private final static String ROOT_ID = "0";
    private final AppInfo app;
    /**
     * Holds the access token appended to every API URL. It stays null until a saved auth or the
     * callback supplies one.
     */
    private DriveAuth auth;
    /**
     * SDK client built from the same token; only upload uses it.
     */
    private ApiClient client;

    public PCloud(AppDrive appDrive) {
        super(appDrive);
        this.app = appDrive.getInfo();
        this.auth = appDrive.getAuth();
        // Without a saved auth no client is built here; callback builds it later.
        if (this.auth != null) {
            this.client = createClient(this.auth.getAccess());
        }
    }

    /**
     * Read and write timeouts of five minutes bound how long a single socket read or write may
     * stall during a transfer, with one minute allowed to open the connection.
     */
    public ApiClient createClient(String accessToken) {
        return PCloudSdk.newClientBuilder()
                .authenticator(Authenticators.newOAuthAuthenticator(accessToken))
                .readTimeout(5, TimeUnit.MINUTES)
                .writeTimeout(5, TimeUnit.MINUTES)
                .connectTimeout(1, TimeUnit.MINUTES)
                .create();
    }

    @Override
    public String auth(AuthParam param) {
        // pCloud echoes the caller's state value back to the redirect. The key and callback are
        // inserted as given, so they must already be URL-safe.
        return "https://my.pcloud.com/oauth2/authorize?client_id=" + this.app.getKey() + "&redirect_uri=" + this.app.getCallback()
                + "&response_type=code&state=" + param.getState() + "&force_reapprove=true";
    }

    @Override
    public DriveAuth callback(AuthParam param) throws Exception {
        String tokenUrl = "https://api.pcloud.com/oauth2_token";
        // Exchanges the authorization code for a token with a form POST, and the redirect_uri sent
        // here has to match the one used in auth.
        String responseStr = Request.Post(tokenUrl)
                .connectTimeout(CONNECT_TIMEOUT).socketTimeout(SOCKET_TIMEOUT)
                .bodyForm(Form.form()
                        .add("client_id", this.app.getKey())
                        .add("client_secret", this.app.getSecret())
                        .add("code", param.getCode())
                        .add("redirect_uri", this.app.getCallback())
                        .add("grant_type", "authorization_code")
                        .build(), StandardCharsets.UTF_8)
                .execute().returnContent().asString();
        JSONObject json = new JSONObject(responseStr);
        // The numeric userid serves as the account id, e.g. 12345 becomes "12345". A response
        // without userid or access_token throws a JSONException here.
        String uuid = String.valueOf(json.getLong("userid"));
        String access = json.getString("access_token");

        // Only the uuid and the access token are kept. refresh returns null and expire is false,
        // so no refresh token is tracked.
        this.auth = DriveAuth.builder()
                .uuid(uuid).access(access)
                .build();
        this.client = createClient(access);
        return this.auth;
    }

    private JSONObject getResponseJson(String url) throws Exception {
        // returnContent throws for HTTP error statuses, but pCloud reports most API errors inside
        // a normal response body, which is why callers inspect the JSON themselves.
        String responseStr = Request.Get(url)
                .connectTimeout(CONNECT_TIMEOUT).socketTimeout(SOCKET_TIMEOUT)
                .execute().returnContent().asString();
        return new JSONObject(responseStr);
    }

    @Override
    public DriveInfo info() throws Exception {
        String url = "https://api.pcloud.com/userinfo?access_token=" + this.auth.getAccess();
        JSONObject json = getResponseJson(url);
        // Missing fields make getString and getLong throw, so an error body surfaces as a
        // JSONException.
        String email = json.getString("email");
        Long used = json.getLong("usedquota");
        Long total = json.getLong("quota");
        return DriveInfo.builder()
                .email(email)
                .used(used)
                .total(total)
                .build();
    }

    @Override
    public ListResult list(ListParam param) throws Exception {
        String id = folderId(ROOT_ID, param.getNode());
        String url = "https://api.pcloud.com/listfolder?folderid=" + id + "&access_token=" + this.auth.getAccess();
        JSONObject json = getResponseJson(url);
        // Error responses carry no metadata object. Throwing the whole body keeps its result code
        // and error text in the message, which isWarning later inspects.
        if (!json.has("metadata")) {
            throw new Exception(json.toString());
        }
        JSONArray arr = json.getJSONObject("metadata").getJSONArray("contents");
        List<Node> nodes = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            nodes.add(toNode(arr.getJSONObject(i)));
        }
        return ListResult.builder().nodes(nodes).build();
    }

    /**
     * Builds a Node from a metadata object. Folders take their id from folderid and files from
     * fileid, and only files carry a size.
     */
    private Node toNode(JSONObject obj) {
        boolean isDir = obj.getBoolean("isfolder");
        Node node = new Node();
        if (isDir) {
            node.setId(String.valueOf(obj.getLong("folderid")));
        } else {
            node.setId(String.valueOf(obj.getLong("fileid")));
        }
        node.setType(isDir ? "folder" : "file");
        node.setName(obj.getString("name"));
        node.setDir(isDir);
        if (!isDir) {
            node.setSize(obj.getLong("size"));
        }
        node.setTime(getTime(obj.getString("modified")));
        return node;
    }

    /**
     * Same mapping for the SDK's RemoteFile returned by upload, with the id taken from the SDK and
     * the modification Date converted to epoch milliseconds.
     */
    private Node toNode(RemoteFile file) {
        boolean isDir = file.isFolder();
        Node node = new Node();
        node.setId(file.id());
        node.setType(isDir ? "folder" : "file");
        node.setName(file.name());
        node.setDir(isDir);
        if (!isDir) {
            node.setSize(file.size());
        }
        node.setTime(file.lastModified().toInstant().toEpochMilli());
        return node;
    }

    /**
     * Parses the RFC 1123 timestamps the JSON API returns (weekday, day, month, year, time and
     * zone offset) into epoch milliseconds; any other format throws DateTimeParseException.
     */
    private long getTime(String str) {
        ZonedDateTime zdt = ZonedDateTime.parse(str, DateTimeFormatter.RFC_1123_DATE_TIME);
        return zdt.toInstant().toEpochMilli();
    }

    @Override
    public Node mkdir(MkdirParam param) throws Exception {
        String id = folderId(ROOT_ID, param.getNode());
        String name = param.getName();
        // URLEncoder applies form encoding, so a name like "a b&c" is sent as "a+b%26c" and the
        // server decodes it back to the original.
        String encodeName = URLEncoder.encode(name, "UTF-8");
        String url = "https://api.pcloud.com/createfolder?access_token=" + this.auth.getAccess() + "&folderid=" + id + "&name=" + encodeName;
        JSONObject json = getResponseJson(url);
        if (json.has("metadata")) {
            return toNode(json.getJSONObject("metadata"));
        }
        throw new Exception(json.toString());
    }

    @Override
    public DownloadResult download(DownloadParam param) throws Exception {
        Node node = param.getNode();
        String url = "https://api.pcloud.com/getfilelink?fileid=" + node.getId() + "&access_token=" + this.auth.getAccess();
        // getfilelink returns a path plus a list of hosts serving it. The first host is joined to
        // the path under https to form the download address.
        JSONObject json = getResponseJson(url);
        String path = json.getString("path");
        String host = json.getJSONArray("hosts").getString(0);
        in = getInputStreamFromUrl("https://" + host + path, null);
        return DownloadResult.builder().node(node).in(in).build();
    }

    @Override
    public Node upload(UploadParam param) throws Exception {
        String id = folderId(ROOT_ID, param.getNode());
        String name = param.getName();
        DownloadResult result = param.getResult();
        InputStream in = result.getIn();
        Node fromNode = result.getNode();
        // A null time on the source node leaves the date null, and it is passed to createFile that
        // way.
        Long time = fromNode.getTime();
        Date date = null == time ? null : new Date(time);
        // Each progress callback reports the bytes sent so far for the source node through
        // setUploadMsg.
        ProgressListener listener = new ProgressListener() {
            @Override
            public void onProgress(long done, long total) {
                setUploadMsg(fromNode, done);
            }
        };
        // client must be non-null, so the constructor or callback must have run with a token. The
        // folder id must be numeric for Long.parseLong. The source size is given to the data
        // source, which is why needSize returns true.
        RemoteFile file = client.createFile(Long.parseLong(id), name, new InputStreamDataSource(in, fromNode.getSize()),
                date, listener).execute();
        return toNode(file);
    }

    @Override
    public Node rename(RenameParam param) throws Exception {
        Node node = param.getNode();
        String id = node.getId();
        String name = param.getName();
        String encodeName = URLEncoder.encode(name, "UTF-8");
        String url;
        // Folders and files use separate endpoints and id parameters, chosen by the node's isDir
        // flag.
        if (node.isDir()) {
            url = "https://api.pcloud.com/renamefolder?access_token=" + this.auth.getAccess() + "&folderid=" + id + "&toname=" + encodeName;
        } else {
            url = "https://api.pcloud.com/renamefile?access_token=" + this.auth.getAccess() + "&fileid=" + id + "&toname=" + encodeName;
        }
        JSONObject json = getResponseJson(url);
        if (json.has("metadata")) {
            return toNode(json.getJSONObject("metadata"));
        }
        throw new Exception("Rename failed: " + json);
    }

    @Override
    public void delete(DeleteParam param) throws Exception {
        Node node = param.getNode();
        String id = node.getId();
        String url;
        if (node.isDir()) {
            // Folders go through the recursive endpoint, so everything inside them is removed too.
            url = "https://api.pcloud.com/deletefolderrecursive?access_token=" + this.auth.getAccess() + "&folderid=" + id;
        } else {
            url = "https://api.pcloud.com/deletefile?access_token=" + this.auth.getAccess() + "&fileid=" + id;
        }
        JSONObject json = getResponseJson(url);
        // Result 0 means success; any other code throws with the full body, and a body without
        // result throws a JSONException.
        if (json.getInt("result") != 0) {
            throw new Exception("Delete failed: " + json);
        }
    }

    @Override
    public boolean needSize() {
        return true;
    }

    @Override
    public boolean expire(Exception e) {
        // No error is classed as an expired token here; refresh returns null and newAuth does
        // nothing.
        return false;
    }

    @Override
    public DriveAuth refresh() throws Exception {
        return null;
    }

    @Override
    public void newAuth(DriveAuth auth) throws Exception {
    }

    @Override
    public void close() {
        // After close both the token and the client are null, so further remote calls fail until a
        // new callback.
        if (this.client != null) {
            this.client.shutdown();
            this.client = null;
        }
        this.auth = null;
    }

    @Override
    public boolean isWarning(Exception e) {
        // 目录不存在的错误 (2005) 仅作为警告
        String msg = StringUtil.getMsg(e);
        // Both substrings must appear, matching the JSON text that list and the other calls put
        // into their exception messages.
        if (msg.contains("2005") && msg.contains("Directory does not exist")) {
            return true;
        }
        return false;
    }
}
