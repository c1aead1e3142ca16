/*
 * Wraps the Google Drive v3 API and the OAuth 2.0 endpoints for a drive backend. It builds
 * authorized Drive clients, produces the consent URL, and exchanges or refreshes tokens. It maps
 * Drive files to Node objects for listing, folder creation, download, upload, rename and trash.
 * Subclasses own the client and pass it into each operation, running the matching check method
 * first where one exists. A virtual top level with three fixed ids sits above real folders, and
 * writes to some of those ids are refused. Failures are sorted by isLimited into transient or
 * rate-limit errors and by isWarning into known per-file errors.
 */
package tools.mv.backend.drive;

import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleIdToken;
import com.google.api.client.googleapis.auth.oauth2.GoogleRefreshTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.DriveList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.GoogleCredentials;

import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tools.mv.backend.model.AppDrive;
import tools.mv.backend.model.AppInfo;
import tools.mv.backend.model.DeleteParam;
import tools.mv.backend.model.DownloadParam;
import tools.mv.backend.model.DownloadResult;
import tools.mv.backend.model.GoogleExport;
import tools.mv.backend.model.ListParam;
import tools.mv.backend.model.ListResult;
import tools.mv.backend.model.MkdirParam;
import tools.mv.backend.model.Node;
import tools.mv.backend.model.RenameParam;
import tools.mv.backend.model.UploadParam;
import tools.mv.backend.util.DriveMsg;
import tools.mv.backend.util.ProgMediaHttpUploaderProgressListener;
import tools.mv.backend.util.StringUtil;

public abstract class Google extends DriveParent {

    // Global instance of the JSON factory.
    private static final JsonFactory JSON_FACTORY;
    // Global instance of the HTTP transport.
    private static final NetHttpTransport HTTP_TRANSPORT;
    /**
     * Maps each native editor mime type to the format it is exported as and the suffix added to
     * its name; for example, a document is exported as Word XML with ".docx". Native types missing
     * from this table cannot be downloaded.
     */
    private static final Map<String, GoogleExport> MIME = new HashMap<>();
    /**
     * Field mask sent with every get, list, create and update, so toNode always has the fields it
     * reads; shortcutDetails lets shortcuts be resolved to their target.
     */
    private static final String NODE_FIELDS = "id, name, size, mimeType, modifiedTime, shortcutDetails(targetId,targetMimeType)";
    /**
     * Drive's alias for the user's My Drive, so it works directly as a parent id in queries and as
     * a create parent.
     */
    private static final String MY_DRIVE = "root";
    /**
     * Virtual ids, not real Drive ids; listFiles recognises them and answers them with special
     * queries.
     */
    private static final String SHARED_DRIVES = "sharedDrives";
    private static final String SHARED_WITH_ME = "sharedWithMe";
    /**
     * Ids beginning with this prefix are refused by the mkdir, upload, rename and delete checks.
     */
    public static final String CUSTOMER_PREFIX = "customer_";
    private static final String APP_NAME = "MV Tools";
    /**
     * Supplies the client key, secret and callback URL used by auth, callback and refresh.
     */
    private final AppInfo app;

    static {
        try {
            JSON_FACTORY = GsonFactory.getDefaultInstance();
            // newTrustedTransport throws checked exceptions, so failures are rethrown unchecked
            // and the class cannot finish loading.
            HTTP_TRANSPORT = GoogleNetHttpTransport.newTrustedTransport();
            MIME.put("application/vnd.google-apps.presentation", new GoogleExport("application/vnd.openxmlformats-officedocument.presentationml.presentation", ".pptx"));
            MIME.put("application/vnd.google-apps.document", new GoogleExport("application/vnd.openxmlformats-officedocument.wordprocessingml.document", ".docx"));
            MIME.put("application/vnd.google-apps.spreadsheet", new GoogleExport("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", ".xlsx"));
            MIME.put("application/vnd.google-apps.script", new GoogleExport("application/vnd.google-apps.script+json", ".json"));
            MIME.put("application/vnd.google-apps.mail-layout", new GoogleExport("text/plain", ".txt"));
            MIME.put("application/vnd.google-apps.form", new GoogleExport("application/zip", ".zip"));
            MIME.put("application/vnd.google-apps.jam", new GoogleExport("application/pdf", ".pdf"));
            MIME.put("application/vnd.google-apps.drawing", new GoogleExport("image/png", ".png"));
            MIME.put("application/vnd.google-apps.site", new GoogleExport("text/plain", ".txt"));
        } catch (Exception e) {
            throw new RuntimeException("Google Drive initialization error", e);
        }
    }

    /**
     * The AppDrive must carry app info, since the OAuth methods read key, secret and callback from
     * it.
     */
    public Google(AppDrive appDrive) {
        super(appDrive);
        this.app = appDrive.getInfo();
    }

    /**
     * The credential holds only an access token with no expiry and no refresh token, so it cannot
     * renew itself. After expiry, calls fail until a subclass refreshes and builds a new client.
     */
    public Drive buildDriveByToken(String accessToken) {
        GoogleCredentials credential = GoogleCredentials.create(new AccessToken(accessToken, null));
        return buildDrive(credential);
    }

    private Drive buildDrive(GoogleCredentials credential) {
        HttpCredentialsAdapter httpRequestInitializer = new HttpCredentialsAdapter(credential);
        return new Drive.Builder(HTTP_TRANSPORT, JSON_FACTORY, httpRequestInitializer)
                .setApplicationName(APP_NAME)
                .setHttpRequestInitializer(request -> {
                    httpRequestInitializer.initialize(request);
                    configTimeOut(request);
                })
                .build();
    }

    /**
     * The timeout constants come from DriveParent and apply to every request made through the
     * client.
     */
    private void configTimeOut(HttpRequest request) {
        request.setReadTimeout(SOCKET_TIMEOUT);
        request.setWriteTimeout(SOCKET_TIMEOUT);
        request.setConnectTimeout(CONNECT_TIMEOUT);
    }

    /**
     * access_type=offline combined with prompt=consent asks Google to return a refresh token on
     * each consent, which refresh later needs. isAuthDrive adds the full drive scope to the
     * identity scopes. state is echoed back to the redirect for the caller to match.
     */
    public String auth(String state, boolean isAuthDrive) {
        return "https://accounts.google.com/o/oauth2/v2/auth" +
                "?scope=openid email profile" + (isAuthDrive ? " https://www.googleapis.com/auth/drive" : "") +
                "&access_type=offline" +
                "&include_granted_scopes=true" +
                "&response_type=code" +
                "&prompt=consent" +
                "&state=" + state +
                "&redirect_uri=" + app.getCallback() +
                "&client_id=" + app.getKey();
    }

    /**
     * Exchanges the code received at the redirect. The redirect URI sent here must equal the one
     * in auth, and both take it from app.getCallback().
     */
    public GoogleTokenResponse callback(String code) throws Exception {
        return new GoogleAuthorizationCodeTokenRequest(HTTP_TRANSPORT, JSON_FACTORY
                , "https://oauth2.googleapis.com/token"
                , app.getKey(), app.getSecret(), code, app.getCallback())
                .execute();
    }

    /**
     * The response may carry no new refresh token; GoogleDrive.refresh keeps the old one in that
     * case.
     */
    public GoogleTokenResponse refresh(String refreshToken) throws Exception {
        return new GoogleRefreshTokenRequest(HTTP_TRANSPORT, JSON_FACTORY
                , refreshToken , app.getKey(), app.getSecret())
                .execute();
    }

    /**
     * Decodes the payload of the ID token returned with the token response, from which callers
     * read the account subject.
     */
    public GoogleIdToken.Payload decodeIdToken(String idTokenStr) throws Exception {
        return GoogleIdToken.parse(JSON_FACTORY, idTokenStr).getPayload();
    }

    /**
     * The top level shown when no node is selected: three folder nodes with fixed ids and no
     * next-page token.
     */
    public ListResult virtualFolder() {
        List<Node> nodes = new ArrayList<>();
        nodes.add(createMkdirNode(MY_DRIVE, "My Drive"));
        nodes.add(createMkdirNode(SHARED_DRIVES, "Shared drives"));
        nodes.add(createMkdirNode(SHARED_WITH_ME, "Shared with me"));
        return ListResult.builder().nodes(nodes).build();
    }

    /**
     * Chooses the source from the node id. For example, "sharedWithMe" runs the query
     * "sharedWithMe and trashed = false", "root" runs "'root' in parents and trashed = false", and
     * shared drives use the drives API. start is the page token from the previous result. next is
     * null on the last page, which getExistFile relies on to stop.
     */
    public ListResult listFiles(Drive client, ListParam param) throws Exception {
        Node node = param.getNode();
        String start = param.getStart();
        FileList fileList;
        List<Node> nodes = new ArrayList<>();
        String id = node.getId();
        // Shared drives are listed with the drives API rather than a file query, 100 per page.
        if (id.equals(SHARED_WITH_ME)) {
            fileList = getFileList(client, start, getSharedWithMeQuery());
        } else if (id.equals(SHARED_DRIVES)) {
            Drive.Drives.List request = client.drives().list()
                    .setFields("nextPageToken, drives(id, name, createdTime)")
                    .setPageSize(100)
                    .setPageToken(start);
            DriveList driveList = request.execute();
            for (com.google.api.services.drive.model.Drive drive : driveList.getDrives()) {
                // A drive node's time is its creation time, the only time field requested for
                // drives.
                nodes.add(createMkdirNode(drive.getId(), drive.getName(), drive.getCreatedTime().getValue()));
            }
            return ListResult.builder().nodes(nodes).next(driveList.getNextPageToken()).build();
        } else {
            fileList = getFileList(client, start, getFolderQuery(id));
        }
        // Shortcuts whose target cannot be read are dropped, so a page can hold fewer nodes than
        // files.
        addNodes(client, nodes, fileList);
        return ListResult.builder().nodes(nodes).next(fileList.getNextPageToken()).build();
    }

    private String getSharedWithMeQuery() {
        return "sharedWithMe and trashed = false";
    }

    /**
     * For example, id "abc" gives "'abc' in parents and trashed = false", so trashed children are
     * never listed.
     */
    private String getFolderQuery(String id) {
        return "'" + id + "' in parents and trashed = false";
    }

    /**
     * Returns up to 1000 items per page, with folders first and then by name. The all-drives flags
     * make items in shared drives appear. The page token is set only when start is non-empty, so a
     * null or empty start fetches the first page.
     */
    private FileList getFileList(Drive client, String start, String query) throws Exception {
        Drive.Files.List list = client.files().list()
                .setQ(query)
                .setSupportsAllDrives(true)
                .setIncludeItemsFromAllDrives(true)
                .setFields("nextPageToken, " + "files(" + NODE_FIELDS + ")")
                .setOrderBy("folder, name")
                .setPageSize(1000);
        if (start != null && !start.isEmpty()) {
            list.setPageToken(start);
        }
        return list.execute();
    }

    private void addNodes(Drive client, List<Node> nodes, FileList fileList) {
        List<File> files = fileList.getFiles();
        for (File file : files) {
            Node node = toNode(client, file);
            if (node == null) {
                // shortcut whose target could not be fetched
                continue;
            }
            // Native editor files are served as an exported copy, not stored bytes, so their size
            // is cleared. Exportable ones get the suffix, so "Report" becomes "Report.docx",
            // matching what downloadFile returns.
            if (isOnlineFile(node)) {
                GoogleExport export = getGoogleExport(node);
                if (export == null) {
                    node.setSize(null);
                } else {
                    node.setSize(null);
                    node.setName(node.getName() + export.getSuffix());
                }
            }
            nodes.add(node);
        }
    }

    /**
     * Folders are excluded explicitly, because the folder mime type also starts with the native
     * prefix.
     */
    private boolean isOnlineFile(Node node) {
        return !node.isDir() && node.getType().startsWith("application/vnd.google-apps.");
    }

    private GoogleExport getGoogleExport(Node node) {
        return MIME.get(node.getType());
    }

    /**
     * A shortcut becomes a node with its target's id and mime type but the shortcut's own name, so
     * download, rename and delete act on the target. A file shortcut costs one extra get to read
     * the target's size, and a failed get returns null. Folder shortcuts need no extra call.
     */
    public Node toNode(Drive client, File file) {
        boolean isShortcut = false;
        String mimeType = file.getMimeType();
        if ("application/vnd.google-apps.shortcut".equals(mimeType)) {
            mimeType = file.getShortcutDetails().getTargetMimeType();
            isShortcut = true;
        }
        boolean isDir = "application/vnd.google-apps.folder".equals(mimeType);
        Node node = new Node();
        node.setId(isShortcut ? file.getShortcutDetails().getTargetId() : file.getId());
        node.setType(mimeType);
        node.setName(file.getName());
        node.setDir(isDir);
        if (!isDir) {
            if (isShortcut) {
                try {
                    File target = client.files().get(file.getShortcutDetails().getTargetId())
                            .setFields(NODE_FIELDS)
                            .execute();
                    node.setSize(target.getSize());
                } catch (Exception e) {
                    return null;
                }
            } else {
                node.setSize(file.getSize());
            }
        }
        // modifiedTime is present because every caller fetched the file with NODE_FIELDS.
        node.setTime(file.getModifiedTime().getValue());
        return node;
    }

    /**
     * Creates the folder under the selected node's id; createFolderCheck is run first by the
     * subclass.
     */
    public Node createFolder(Drive client, MkdirParam param) throws Exception {
        File folderMetadata = new File();
        folderMetadata.setName(param.getName());
        folderMetadata.setMimeType("application/vnd.google-apps.folder");
        folderMetadata.setParents(Collections.singletonList(param.getNode().getId()));
        File folder = client.files().create(folderMetadata)
                .setSupportsAllDrives(true)
                .setFields(NODE_FIELDS)
                .execute();
        return toNode(client, folder);
    }

    /**
     * Rejects the shared-drives and shared-with-me containers and customer-prefixed ids, checked
     * on the id from folderId with "root" as the first argument. My Drive itself is accepted.
     */
    public void createFolderCheck(MkdirParam param) throws Exception {
        Node node = param.getNode();
        String id = folderId(MY_DRIVE, node);
        if (node == null || isLimitedFolder(id)) {
            throw new Exception("Folder creation not allowed here");
        }
    }

    private boolean isLimitedFolder(String id) {
        return id.equals(SHARED_DRIVES) || id.equals(SHARED_WITH_ME) || id.startsWith(CUSTOMER_PREFIX);
    }

    /**
     * Native files are exported in the format from MIME and throw NO_EXPORT when no format is
     * listed. Other files are fetched as raw media with acknowledgeAbuse set, so files flagged as
     * abusive are still returned. The caller owns and must close the returned stream.
     */
    public DownloadResult downloadFile(Drive client, DownloadParam param) throws Exception {
        Node node = param.getNode();
        String id = node.getId();
        InputStream in;
        if (isOnlineFile(node)) {
            GoogleExport export = getGoogleExport(node);
            if (export == null) {
                throw new Exception(DriveMsg.NO_EXPORT);
            }
            in = client.files().export(id, export.getExport()).executeMediaAsInputStream();
        } else {
            in = client.files().get(id).setAcknowledgeAbuse(true).executeMediaAsInputStream();
        }
        return DownloadResult.builder().node(node).in(in).build();
    }

    public void uploadFileCheck(UploadParam param) throws Exception {
        Node node = param.getNode();
        String id = folderId(MY_DRIVE, node);
        if (node == null || isLimitedFolder(id)) {
            throw new Exception("File upload not allowed here");
        }
    }

    /**
     * Streams the source's download stream into a new file under the selected folder, typed as
     * octet-stream. The data is sent in 5 * 1024 * 1024 = 5,242,880-byte chunks, and progress is
     * reported against the source node.
     */
    public Node uploadFile(Drive client, UploadParam param) throws Exception {
        File fileMetadata = new File();
        fileMetadata.setName(param.getName());
        fileMetadata.setParents(Collections.singletonList(param.getNode().getId()));
        DownloadResult result = param.getResult();
        InputStream in = result.getIn();
        Node fromNode = result.getNode();
        InputStreamContent mediaContent = new InputStreamContent("application/octet-stream", in);
        Drive.Files.Create create = client.files().create(fileMetadata, mediaContent)
                .setSupportsAllDrives(true)
                .setFields(NODE_FIELDS);
        MediaHttpUploader uploader = create.getMediaHttpUploader();
        uploader.setChunkSize(5 * 1024 * 1024);
        uploader.setProgressListener(new ProgMediaHttpUploaderProgressListener(fromNode, this));
        try {
            File uploaded = create.execute();
            return toNode(client, uploaded);
        } catch (SocketTimeoutException | GoogleJsonResponseException e) {
            boolean maybeSuccess = false;
            if (e instanceof SocketTimeoutException) {
                maybeSuccess = true;
            } else if (e instanceof GoogleJsonResponseException json) {
                GoogleJsonError details = json.getDetails();
                if (details != null) {
                    int code = details.getCode();
                    if (code == 500) {
                        maybeSuccess = true;
                    }
                }
            }
            if (maybeSuccess) {
                logger.info("Google-like cloud drive, check if file exists successfully: " + result.getNode().getName());
                Thread.sleep(3000);
                Node existFile = getExistFile(client, param.getNode(), Node.builder().name(param.getName()).build());
                if (existFile != null) {
                    return existFile;
                }
                throw e;
            }
            throw e;
        }
    }

    /**
     * Pages through listFiles from the first page until a non-folder whose name equals the given
     * name exactly is found, or until no next token remains, in which case it returns null.
     */
    private Node getExistFile(Drive client, Node folder, Node file) throws Exception {
        ListParam param = new ListParam(folder, null);
        while (true) {
            ListResult result = listFiles(client, param);
            List<Node> nodes = result.getNodes();
            String next = result.getNext();
            for (Node node : nodes) {
                if (node.isDir()) {
                    continue;
                }
                if (node.getName().equals(file.getName())) {
                    logger.info("Google-like cloud drive, file detected: " + file.getName());
                    return node;
                }
            }
            if (next == null) {
                logger.info("Google-like cloud drive, file not detected: " + file.getName());
                return null;
            }
            param.setStart(next);
        }
    }

    /**
     * Unlike the upload and mkdir checks, this also refuses "root", since My Drive itself cannot
     * be renamed or trashed.
     */
    public void checkRenameDelete(String id) throws Exception {
        boolean isLimitId = id.equals(MY_DRIVE) || id.equals(SHARED_DRIVES) || id.equals(SHARED_WITH_ME) || id.startsWith(CUSTOMER_PREFIX);
        if (isLimitId) {
            throw new Exception("Renaming and deleting not allowed here");
        }
    }

    public Node rename(Drive client, RenameParam param) throws Exception {
        Node node = param.getNode();
        String id = node.getId();
        String name = param.getName();
        File metadata = new File();
        metadata.setName(name);
        File updated = client.files().update(id, metadata)
                .setSupportsAllDrives(true)
                .setFields(NODE_FIELDS)
                .execute();
        return toNode(client, updated);
    }

    /**
     * Sets trashed rather than deleting permanently, so the item is recoverable and drops out of
     * listings through the "trashed = false" filter.
     */
    public void delete(Drive client, DeleteParam param) throws Exception {
        Node node = param.getNode();
        String id = node.getId();
        File metadata = new File();
        metadata.setTrashed(true);
        client.files().update(id, metadata)
                .setSupportsAllDrives(true)
                .execute();
    }

    @Override
    public boolean isLimited(Exception e) {
        if (e instanceof SocketTimeoutException) {
            return true;
        }
        if (e instanceof GoogleJsonResponseException json) {
            GoogleJsonError details = json.getDetails();
            if (details != null) {
                int code = details.getCode();
                if (code == 500 || code == 503) {
                    return true;
                }
                List<GoogleJsonError.ErrorInfo> errors = details.getErrors();
                if (!errors.isEmpty()) {
                    String reason = errors.get(0).getReason();
                    return "userRateLimitExceeded".equals(reason);
                }
            }
        }
        String msg = StringUtil.getMsg(e);
        if (e instanceof SocketException && msg.contains("Unexpected end of file from server")) {
            return true;
        }
        if (e instanceof GoogleJsonResponseException && msg.contains("503 Service Unavailable")) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isWarning(Exception e) {
        if (e instanceof GoogleJsonResponseException json) {
            GoogleJsonError details = json.getDetails();
            if (details != null) {
                List<GoogleJsonError.ErrorInfo> errors = details.getErrors();
                if (!errors.isEmpty()) {
                    String reason = errors.get(0).getReason();
                    if ("insufficientParentPermissions".equals(reason)) {
                        return true;
                    }
                    if ("exportSizeLimitExceeded".equals(reason)) {
                        return true;
                    }
                    if ("insufficientPermissions".equals(reason)) {
                        return true;
                    }
                    if ("storageQuotaExceeded".equals(reason)) {
                        return true;
                    }
                    if ("myDriveHierarchyDepthLimitExceeded".equals(reason)) {
                        return true;
                    }
                    if ("downloadQuotaExceeded".equals(reason)) {
                        return true;
                    }
                    return "cannotDownloadAbusiveFile".equals(reason);
                }
            }
        } else {
            String msg = StringUtil.getMsg(e);
            if (msg.contains(DriveMsg.NO_EXPORT)) {
                return true;
            }
            if (msg.contains(DriveMsg.NO_SPACE)) {
                return true;
            }
        }
        return false;
    }
}
