/*
 * Connects the signed-in user's drive on Microsoft Graph (/me/drive) to the BaseDrive operations:
 * OAuth sign-in and token refresh, account info, paged listing, folder creation, download, upload,
 * rename and delete. postAuth handles both the authorization-code and the refresh-token exchange.
 * Each new access token gets a fresh GraphServiceClient from createClient, which all SDK calls
 * use, while uploads go through Apache HttpClient directly. uploadFile picks one of three upload
 * paths from the file size and the curIsLimited flag; uploadSmallFile sets that flag on a limited
 * error and finish clears it. uploadLargeFile uses expire and isLimited to decide how to retry
 * each failed chunk.
 */
package tools.mv.backend.drive;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.gson.JsonPrimitive;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphFatalServiceException;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.Folder;
import com.microsoft.graph.models.Quota;
import com.microsoft.graph.models.User;
import com.microsoft.graph.requests.DriveItemCollectionPage;
import com.microsoft.graph.requests.DriveItemCollectionRequestBuilder;
import com.microsoft.graph.requests.DriveItemCollectionResponse;
import com.microsoft.graph.requests.GraphServiceClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.fluent.Form;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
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
import tools.mv.backend.run.BaseTask;
import tools.mv.backend.util.DriveUtil;
import tools.mv.backend.util.ProgInputStreamEntity;
import tools.mv.backend.util.StringUtil;

/**
 * The worker thread in uploadLargeFile may call refresh, so auth, client and refreshedFlag can
 * change while an upload is still running on the caller's thread.
 */
public class OneDrive extends DriveParent implements BaseDrive {
    /**
     * offline_access is what makes the token endpoint return the refresh_token that callback and
     * refresh read; the same string is sent in the authorize URL and in both token requests.
     */
    private static final String SCOPE = "openid profile email offline_access Files.ReadWrite.All User.Read";
    /**
     * 104857600 bytes is 100 MiB. Files up to this size take a small-file path, and larger ones
     * are cut into pieces of this size, one PUT each.
     */
    private static final long CHUNK_SIZE = 104857600L;
    /**
     * Graph accepts "root" as an item id for the drive's top folder. It is handed to folderId
     * alongside the param's node.
     */
    private static final String ROOT_ID = "root";
    private final AppInfo app;

    private DriveAuth auth;

    /**
     * Built around one fixed access token, so it is replaced whenever the token changes: in the
     * constructor, callback, refresh and newAuth.
     */
    private GraphServiceClient<okhttp3.Request> client;
    /**
     * Set only after a chunk retry in uploadLargeFile has refreshed the token, and reported by
     * refreshed(). It stays true until close.
     */
    private boolean refreshedFlag = false;
    /**
     * When true, non-empty small files go through an upload session instead of a single PUT. Set
     * in uploadSmallFile, cleared by finish and close.
     */
    private boolean curIsLimited = false;
    /**
     * If the stored auth is null, no client is built, and every Graph call fails until callback or
     * newAuth supplies one.
     */
    public OneDrive(AppDrive appDrive) {
        super(appDrive);
        this.app = appDrive.getInfo();
        this.auth = appDrive.getAuth();
        if (auth != null) {
            client = createClient(auth.getAccess());
        }
    }

    /**
     * The token is captured in both the authentication provider and the interceptor, which sets
     * the Authorization header on every request, so a token change needs a new client. The 20-hour
     * read timeout allows long downloads through content() streams.
     */
    public GraphServiceClient<okhttp3.Request> createClient(final String accessToken) {
        final IAuthenticationProvider authProvider = new IAuthenticationProvider() {
            @NotNull
            @Override
            @SuppressWarnings("NullableProblems")
            public CompletableFuture<String> getAuthorizationTokenAsync(@NotNull final URL url) {
                return CompletableFuture.completedFuture(accessToken);
            }
        };

        final OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(20, TimeUnit.HOURS)
                .writeTimeout(20, TimeUnit.MINUTES)
                .connectTimeout(1, TimeUnit.MINUTES)
                .addInterceptor(chain -> {
                    final okhttp3.Request original = chain.request();
                    final okhttp3.Request.Builder builder = original.newBuilder()
                            .header("Authorization", "Bearer " + accessToken);
                    return chain.proceed(builder.build());
                })
                .build();
        return GraphServiceClient
                .builder()
                .authenticationProvider(authProvider)
                .httpClient(okHttpClient)
                .buildClient();
    }
    @Override
    public String auth(AuthParam param) throws Exception {
        return "https://login.microsoftonline.com/common/oauth2/v2.0/authorize?client_id=" +
                app.getKey() +
                "&response_type=code&redirect_uri=" +
                app.getCallback() +
                "&response_mode=query&scope=" +
                SCOPE +
                "&state=" +
                param.getState() +
                "&prompt=consent";
    }

    /**
     * Posts a URL-encoded form to the common token endpoint and parses the JSON body. Non-2xx
     * responses surface as an exception from returnContent.
     */
    private JSONObject postAuth(Form form) throws Exception {
        String responseStr = org.apache.http.client.fluent.Request.Post("https://login.microsoftonline.com/common/oauth2/v2.0/token")
                .connectTimeout(CONNECT_TIMEOUT)
                .socketTimeout(SOCKET_TIMEOUT)
                .bodyForm(form.build(), StandardCharsets.UTF_8)
                .execute().returnContent().asString();
        return new JSONObject(responseStr);
    }

    @Override
    public DriveAuth callback(AuthParam param) throws Exception {
        Form form = Form.form().add("client_id", app.getKey())
                .add("scope", SCOPE)
                .add("code", param.getCode())
                .add("redirect_uri", app.getCallback())
                .add("grant_type", "authorization_code")
                .add("client_secret", app.getSecret());
        JSONObject json = postAuth(form);
        String access = json.getString("access_token");
        String refresh = json.getString("refresh_token");
        // JWT.decode only parses the token; the subject is read from its payload.
        DecodedJWT jwt = JWT.decode(json.getString("id_token"));
        String sub = jwt.getSubject();
        auth = DriveAuth.builder()
                .uuid(sub)
                .access(access)
                .refresh(refresh)
                .build();
        client = createClient(access);
        return auth;
    }

    @Override
    public DriveInfo info() throws Exception {
        DriveInfo info = new DriveInfo();
        User user = client.me().buildRequest().get();
        if (user != null) {
            info.setName(user.displayName);
            info.setEmail(user.mail);
        }
        Drive drive = client.me().drive().buildRequest().get();
        if (drive != null) {
            Quota quota = drive.quota;
            if (quota != null) {
                info.setUsed(quota.used);
                info.setTotal(quota.total);
            }
        }
        return info;
    }

    @Override
    public ListResult list(ListParam param) throws Exception {
        String id = folderId(ROOT_ID, param.getNode());
        String start = param.getStart();
        List<Node> nodes = new ArrayList<>();
        String next = null;
        if (start != null && !start.isEmpty()) {
            // customRequest resolves the relative path against the client's base URL. That is why
            // decodeNext strips the base beforehand.
            DriveItemCollectionResponse response = client.customRequest(start, DriveItemCollectionResponse.class)
                    .buildRequest()
                    .get();
            if (response != null) {
                // Wraps the raw response in a page object so addToList can treat both branches the
                // same way.
                DriveItemCollectionRequestBuilder builder = new DriveItemCollectionRequestBuilder(start, client, null);
                DriveItemCollectionPage result = new DriveItemCollectionPage(response, builder);
                addToList(result, nodes);
                String nextLink = response.nextLink;
                if (nextLink != null) {
                    next = decodeNext(nextLink);
                }
            }
        } else {
            DriveItemCollectionPage result = client.me().drive().items(id).children().buildRequest()
                    .top(1000)
                    .get();
            addToList(result, nodes);
            if (result != null) {
                DriveItemCollectionRequestBuilder nextPage = result.getNextPage();
                if (nextPage != null) {
                    next = decodeNext(nextPage.getRequestUrl());
                }
            }
        }
        return ListResult.builder().nodes(nodes).next(next).build();
    }

    private String decodeNext(String link) {
        return link.replace("https://graph.microsoft.com/v1.0", "");
    }

    private void addToList(DriveItemCollectionPage result, List<Node> nodes) {
        // A null page adds nothing, so the result gets an empty node list.
        if (result == null) {
            return ;
        }
        List<DriveItem> list = result.getCurrentPage();
        for (DriveItem item: list) {
            //Ignore items that do not have a webUrl property.
            if (item.webUrl != null) {
                nodes.add(toNode(item));
            }
        }
    }

    private Node toNode(DriveItem item) {
        // A non-null folder facet marks a directory. Size and time come straight from the item,
        // and time stays unset if Graph omits it.
        boolean isDir = item.folder != null;
        Node node = new Node();
        node.setId(item.id);
        node.setType(isDir ? "folder" : "file");
        node.setName(item.name);
        node.setDir(isDir);
        node.setSize(item.size);
        OffsetDateTime time = item.lastModifiedDateTime;
        if ( time != null ) {
            node.setTime(time.toInstant().toEpochMilli());
        }
        return node;
    }

    /**
     * Parses the item JSON returned by an upload. It is always a file, and getString and getLong
     * throw if id, name, size or lastModifiedDateTime is missing.
     */
    private Node toNode(JSONObject item) {
        Node node = new Node();
        node.setId(item.getString("id"));
        node.setType("file");
        node.setName(item.getString("name"));
        node.setDir(false);
        node.setSize(item.getLong("size"));
        // lastModifiedDateTime is parsed as an ISO-8601 instant and stored as epoch milliseconds.
        node.setTime(Instant.parse(item.getString("lastModifiedDateTime")).toEpochMilli());
        return node;
    }

    @Override
    public Node mkdir(MkdirParam param) throws Exception {
        String id = folderId(ROOT_ID, param.getNode());
        String name = param.getName();
        DriveItem newFolder = new DriveItem();
        newFolder.name = name;
        newFolder.folder = new Folder();
        // conflictBehavior "fail" makes Graph reject a name that already exists in the folder,
        // instead of renaming or replacing it.
        newFolder.additionalDataManager().put("@microsoft.graph.conflictBehavior", new JsonPrimitive("fail"));
        DriveItem item = client.me().drive().items(id).children().buildRequest().post(newFolder);
        return toNode(item);
    }

    @Override
    public DownloadResult download(DownloadParam param) throws Exception {
        Node node = param.getNode();
        InputStream in;
        // A known size of 0 returns an empty stream without a request. A null size still fetches
        // the content.
        if (node.getSize() != null && node.getSize() == 0) {
            in = new ByteArrayInputStream(new byte[0]);
        } else {
            in = client.me().drive().items(node.getId()).content().buildRequest().get();
        }
        return DownloadResult.builder().node(node).in(in).build();
    }

    @Override
    public Node upload(UploadParam param) throws Exception {
        String id = folderId(ROOT_ID, param.getNode());
        String name = param.getName();
        // param.getResult() supplies both the source stream and the source Node whose size decides
        // the upload path.
        return uploadFile(id, name, param.getResult());
    }

    @Override
    public Node rename(RenameParam param) throws Exception {
        Node node = param.getNode();
        String id = node.getId();
        String name = param.getName();
        DriveItem updateItem = new DriveItem();
        updateItem.name = name;
        // A PATCH with only name set changes the name and leaves the item's other fields as they
        // are.
        DriveItem updated = client.me().drive().items(id).buildRequest().patch(updateItem);
        if (updated == null) {
            throw new Exception("Failed to rename " + node.getName());
        }
        return toNode(updated);
    }

    @Override
    public void delete(DeleteParam param) throws Exception {
        Node node = param.getNode();
        String id = node.getId();
        // Errors from Graph, such as itemNotFound, propagate to the caller. isWarning classifies
        // that one.
        client.me().drive().items(id).buildRequest().delete();
    }

    @Override
    public boolean needSize() {
        // Returns true because uploadFile compares node.getSize() with CHUNK_SIZE and sends it in
        // Content-Range, so the size must be known before uploading.
        return true;
    }

    @Override
    public boolean expire(Exception e) {
        String msg = e.getMessage();
        return msg != null
                && ( msg.contains("InvalidAuthenticationToken") || msg.contains("Unauthenticated") );
    }

    /**
     * Mutates the existing auth object rather than building a new one, so auth must be non-null. A
     * rotated refresh token replaces the old one.
     */
    @Override
    public DriveAuth refresh() throws Exception {
        Form form = Form.form().add("client_id", app.getKey())
                .add("client_secret", app.getSecret())
                .add("refresh_token", auth.getRefresh())
                .add("grant_type", "refresh_token")
                .add("scope", SCOPE);
        JSONObject json = postAuth(form);
        String access = json.getString("access_token");
        String refresh = json.getString("refresh_token");
        auth.setAccess(access);
        auth.setRefresh(refresh);
        client = createClient(access);
        return auth;
    }

    @Override
    public void newAuth(DriveAuth auth) throws Exception {
        this.auth = auth;
        client = createClient(auth.getAccess());
    }

    @Override
    public void finish() throws Exception {
        super.finish();
        // The limited fallback for small files thus only lasts until the current run finishes.
        curIsLimited = false;
    }

    @Override
    public void close() {
        auth = null;
        client = null;
        refreshedFlag = false;
        curIsLimited = false;
    }

    @Override
    public boolean refreshed() {
        return refreshedFlag;
    }

    @Override
    public DriveAuth loadAuth() {
        return auth;
    }

    @Override
    public String supportName(String name) {
        name = super.supportName(name);
        // A trailing dot becomes an underscore: "report." turns into "report_". Only the last
        // character is changed, so "a.." becomes "a._".
        if (name.endsWith(".")) {
            name = name.substring(0 ,name.length()-1) + "_";
        } else { //xsn files get a .bak suffix, for example test.xsn will be saved as test.xsn.bak
            if (name.toLowerCase().endsWith(".xsn")) {
                name += ".bak";
            }
        }
        return name;
    }

    @Override
    public boolean isWarning(Exception e) {
        String msg = StringUtil.getMsg(e);
        if (msg.contains("itemNotFound")) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isLimited(Exception e) {
        String msg = StringUtil.getMsg(e);
        if (msg.contains("InvalidAuthenticationToken")) {
            return false;
        }
        if (msg.contains("itemNotFound")) {
            return false;
        }
        if (e instanceof SocketTimeoutException) {
            return true;
        }
        if (e instanceof ClientProtocolException) {
            return true;
        }
        if (e instanceof GraphFatalServiceException) {
            return true;
        }
        if (e instanceof ClientException) {
            return true;
        }
        if (msg.contains("activityLimitReached")) {
            return true;
        }
        if (msg.contains("serviceNotAvailable")) {
            return true;
        }
        if (msg.contains("UnknownError")) {
            return true;
        }
        if (msg.contains("accessDenied")) {
            return true;
        }
        return false;
    }

    /**
     * For a 250 MiB file, the size exceeds CHUNK_SIZE, so a session is created and uploadLargeFile
     * sends pieces of 100, 100 and 50 MiB. A 3 MiB file normally goes in one PUT, but after a
     * limited error it is sent through a session in 5 MiB steps. Every path returns the item JSON
     * that toNode parses.
     */
    public Node uploadFile(String folderId, String name, DownloadResult result) throws Exception {
        InputStream in = result.getIn();
        Node node = result.getNode();
        JSONObject json;
        // Check if the file size is at most 100MB.
        if (node.getSize() <= CHUNK_SIZE) {
            //After a limited error, non-empty small files go through an upload session in chunks.
            if (curIsLimited && node.getSize() > 0) {
                String uploadUrl = createUploadSession(folderId, name);
                json = uploadSmallFileUseChunkAPI(in, node, uploadUrl);
            } else {
                // The entity streams the source and reports progress through this drive as bytes
                // are written.
                ProgInputStreamEntity entity = new ProgInputStreamEntity(in, node, this);
                json = uploadSmallFile(folderId, name, entity);
            }
        } else {
            String uploadUrl = createUploadSession(folderId, name);
            json = uploadLargeFile(in, node, uploadUrl, result);
        }
        return toNode(json);
    }

    /**
     * URLEncoder encodes for forms, so its "+" for spaces is replaced by %20 for use in a path; a
     * literal "+" has already become %2B. For example, "a b+c" becomes "a%20b%2Bc".
     */
    private String encodeName(String name) throws UnsupportedEncodingException {
        return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
    }

    private JSONObject uploadSmallFile(String folderId, String name, ProgInputStreamEntity entity) throws Exception {
        // The items/{folderId}:/{name}:/content form addresses the file by name under the parent
        // folder and writes the body as its content in one request.
        String url = "https://graph.microsoft.com/v1.0/me/drive/items/" + folderId + ":/" + encodeName(name) + ":/content";
        // A new HttpClient is created per call and closed afterward. The token is read from auth
        // at call time, so a refreshed token is used.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPut put = new HttpPut(url);
            put.setConfig(requestConfig);
            put.setHeader("Authorization", "Bearer " + auth.getAccess());
            put.setHeader("Content-Type", "application/octet-stream");
            put.setEntity(entity);
            try (CloseableHttpResponse response = client.execute(put)) {
                int status = response.getStatusLine().getStatusCode();
                String result = EntityUtils.toString(response.getEntity());
                if (status < 200 || status >= 300) {
                    throw new Exception(result);
                }
                return new JSONObject(result);
            } catch (Exception e) {
                // Records a limited error so that later non-empty small files in this run switch
                // to the chunked session path. The exception is still rethrown.
                if (isLimited(e)) {
                    curIsLimited = true;
                }
                throw e;
            }
        }
    }

    private String createUploadSession(String folderId, String name) throws Exception {
        // The session URL uses the same parent:/name: addressing as the small upload.
        // conflictBehavior "replace" overwrites an existing file with that name.
        String url = "https://graph.microsoft.com/v1.0/me/drive/items/" + folderId + ":/" + encodeName(name) + ":/createUploadSession";
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(url);
            post.setConfig(requestConfig);
            post.setHeader("Authorization", "Bearer " + auth.getAccess());
            post.setHeader("Content-Type", "application/json");
            JSONObject param = new JSONObject();
            param.put("@microsoft.graph.conflictBehavior", "replace");
            param.put("name", name);
            post.setEntity(new StringEntity(param.toString()));
            try (CloseableHttpResponse response = client.execute(post)) {
                int status = response.getStatusLine().getStatusCode();
                String result = EntityUtils.toString(response.getEntity());
                if (status < 200 || status >= 300) {
                    throw new Exception(result);
                }
                // Only uploadUrl is kept. Later chunk PUTs go to it with no Authorization header.
                return new JSONObject(result).getString("uploadUrl");
            }
        }
    }

    /**
     * Sends the stream in 5 MiB (5242880 byte) pieces through one session. For a 12 MiB file, the
     * ranges are 0-5242879, 5242880-10485759 and 10485760-12582911, all out of 12582912. The body
     * of the last successful PUT is returned as the item JSON.
     */
    private JSONObject uploadSmallFileUseChunkAPI(InputStream in, Node node, String uploadUrl) throws Exception {
        String result = null;
        int chunkSize = 5242880;
        long uploaded = 0L;
        // One buffer is reused for every chunk. This works because each PUT finishes before the
        // next read overwrites it.
        byte[] buffer = new byte[chunkSize];
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            while (uploaded < node.getSize()) {
                int totalRead = 0;
                int bytesRead;
                // Continue to read until the buffer is full or the end of the stream is reached.
                while (totalRead < chunkSize && (bytesRead = in.read(buffer, totalRead, chunkSize - totalRead)) != -1) {
                    totalRead += bytesRead;
                }

                // A stream that ends before the declared size stops the loop early. If no chunk
                // was sent at all, result is still null and the call fails.
                if (totalRead <= 0) {
                    break;
                }
                long start = uploaded;
                // The range end is inclusive, hence the -1: 5242880 bytes from offset 0 end at
                // 5242879.
                long end = uploaded + totalRead - 1;

                HttpPut put = new HttpPut(uploadUrl);
                put.setConfig(requestConfig);
                put.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + node.getSize());
                put.setEntity(new ByteArrayEntity(buffer, 0, totalRead));
                try (CloseableHttpResponse response = client.execute(put)) {
                    int status = response.getStatusLine().getStatusCode();
                    result = EntityUtils.toString(response.getEntity());

                    if (status < 200 || status >= 300) {
                        throw new Exception("Upload failed: " + result);
                    }
                }
                uploaded += totalRead;
                setUploadMsg(node, uploaded);
            }
        }
        if (result == null) {
            throw new Exception("Failed to upload the file.");
        }
        return new JSONObject(result);
    }

    /**
     * The single-thread pool uploads pieces one at a time in submission order. Meanwhile the
     * calling thread keeps copying the next piece into a temp file, so it can run ahead and
     * several temp files may exist at once. A chunk task that fails for good shuts the pool down,
     * and the loop then stops with node's message.
     */
    private JSONObject uploadLargeFile(InputStream in, Node node, String uploadUrl, DownloadResult downloadResult) throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(1);
        List<Future<String>> futures = new ArrayList<>();
        long downloaded = 0L;
        try {
            while (downloaded < node.getSize()) {
                if (pool.isShutdown()) {
                    throw new Exception(node.getMsg());
                }
                long remaining = node.getSize() - downloaded;
                // The last piece takes only the remainder. For 250 MiB, the starts are 0,
                // 104857600 and 209715200, and the last piece is 52428800 bytes.
                long currentChunkSize = Math.min(CHUNK_SIZE, remaining); // Upload up to CHUNK_SIZE in each request
                File tempFile = createTempFile(in, currentChunkSize);
                // The offset is copied into a local before the submitted lambda captures it,
                // because downloaded changes on each pass.
                long start = downloaded;
                // A second check is made after the possibly slow temp-file copy. This avoids
                // submitting to a pool that a failing chunk shut down in the meantime, which would
                // be rejected, and deletes the unused file.
                if (pool.isShutdown()) {
                    deleteTempFile(tempFile);
                    throw new Exception(node.getMsg());
                }
                Future<String> future = pool.submit(() -> {
                    try {
                        // Backoff starts at 1 and doubles before each wait, giving 2, 4, 8 seconds
                        // and so on, capped at BaseTask.MAX_SLEEP_SECOND. There is no retry count
                        // limit while errors stay in the limited category.
                        int sleepSeconds = 1;
                        int attempt = 0;
                        while (true) {
                            attempt ++;
                            if (pool.isShutdown()) {
                                throw new Exception(node.getMsg());
                            }
                            try {
                                String result = uploadChunk(node, uploadUrl, start, currentChunkSize, tempFile);
                                setUploadMsg(node, start + currentChunkSize);
                                return result;
                            } catch (Exception e) {
                                logger.error("OneDrive chunked upload error: " + node.getName() + "，" + e.toString());
                                // After a token refresh, the chunk is retried exactly once. A
                                // failure of that retry leaves the catch block directly, without
                                // further backoff or shutting the pool.
                                if (expire(e)) {
                                    refresh();
                                    refreshedFlag = true;
                                    String result = uploadChunk(node, uploadUrl, start, currentChunkSize, tempFile);
                                    setUploadMsg(node, start + currentChunkSize);
                                    return result;
                                }
                                if (isLimited(e)) {
                                    sleepSeconds = Math.min(sleepSeconds * 2, BaseTask.MAX_SLEEP_SECOND);
                                    node.setMsg("attempt:" + attempt + ",sleepSeconds:" + sleepSeconds + ":" + StringUtil.getMsg(e));
                                    // The wait sleeps in one-second steps and calls
                                    // refreshProgress at seconds 0, 3, 6 and so on, so progress
                                    // keeps updating during long waits.
                                    for (int i = 0; i < sleepSeconds; i ++) {
                                        if (i % 3 == 0) {
                                            refreshProgress();
                                        }
                                        Thread.sleep(1000);
                                    }
                                    continue;
                                }
                                node.setMsg(StringUtil.getMsg(e));
                                if (!pool.isShutdown()) {
                                    // Any other error ends the whole upload. The main loop and
                                    // tasks still queued see the shutdown and fail with node's
                                    // message.
                                    pool.shutdown();
                                }
                                throw e;
                            }
                        }
                    } finally {
                        // Each piece's temp file is removed when its task ends, whether it
                        // succeeded, failed or was skipped.
                        deleteTempFile(tempFile);
                    }
                });
                futures.add(future);
                downloaded += currentChunkSize;
            }
        } finally {
            // The source's DriveUtil is finished and detached once reading is done or has failed,
            // before waiting for the uploads.
            DriveUtil driveUtil = downloadResult.getDriveUtil();
            if (driveUtil != null) {
                driveUtil.finish();
                downloadResult.setDriveUtil(null);
            }
            if (pool instanceof ThreadPoolExecutor tpe) {
                // Waits until every submitted chunk task has ended, because tasks run on after the
                // reading loop exits.
                while (tpe.getCompletedTaskCount() != tpe.getTaskCount()) {
                    Thread.sleep(1000);
                }
                pool.shutdown();
            }
        }
        if (futures.isEmpty()) {
            throw new Exception("Failed to upload the file.");
        }
        // Only the last piece's response carries the finished item. get() rethrows that task's
        // failure wrapped in an ExecutionException.
        String result = futures.get(futures.size() - 1).get();
        return new JSONObject(result);
    }

    @NotNull
    private File createTempFile(InputStream in, long currentChunkSize) throws Exception {
        File tempFile = File.createTempFile("upload_chunk_", ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tempFile)) {
            byte[] buffer = new byte[8192];
            long bytesWritten = 0;
            while (bytesWritten < currentChunkSize) {
                int maxRead = (int) Math.min(buffer.length, currentChunkSize - bytesWritten);
                int read = in.read(buffer, 0, maxRead);
                if (read == -1) {
                    break;
                }
                fos.write(buffer, 0, read);
                bytesWritten += read;
            }
            fos.flush();
            return tempFile;
        } catch (Exception e) {
            // Removes a partly written file before rethrowing, so a failed copy leaves no temp
            // file.
            deleteTempFile(tempFile);
            throw e;
        }
    }

    /**
     * The range comes from start and currentChunkSize, for example "bytes
     * 104857600-209715199/262144000" for the second 100 MiB piece of a 250 MiB file. The file body
     * is streamed from disk rather than held in memory.
     */
    private String uploadChunk(Node node, String uploadUrl, long start, long currentChunkSize, File tempFile) throws Exception {
        HttpPut put = new HttpPut(uploadUrl);
        put.setConfig(requestConfig);
        put.setHeader("Content-Range", "bytes " + start + "-" + (start + currentChunkSize - 1) + "/" + node.getSize());
        put.setEntity(new FileEntity(tempFile));
        String result;
        // Uses a fresh HttpClient for each attempt, so a retry after backoff does not reuse the
        // earlier connection.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(put)) {
            int status = response.getStatusLine().getStatusCode();
            result = EntityUtils.toString(response.getEntity());
            if (status < 200 || status >= 300) {
                throw new Exception("Upload failed: " + result);
            }
        }
        return result;
    }

    private void deleteTempFile(File tempFile) {
        // If immediate deletion fails, deleteOnExit is the fallback, so the file is removed at the
        // latest when the JVM exits normally.
        if (tempFile != null && !tempFile.delete()) {
            tempFile.deleteOnExit();
        }
    }


}
