/*
 * Connects one MediaFire account to the shared drive interface through the service's JSON API:
 * session login, account info, paged listing, folder creation, download links, uploads, rename and
 * delete. Every request reads the session token from mediaFireParam, so that object must be set by
 * the constructor, callback or newAuth before any call, and close clears it. When a retry loop
 * sees an expired token it calls refresh, which logs in again and writes the new token into the
 * same object, then sets refreshedFlag so the caller can persist loadAuth. Uploads are chosen by
 * size: an empty file is created directly, files up to 100 MiB go in one request, and larger ones
 * go through a temp file, a check call, per-unit posts and polling.
 */
package tools.mv.backend.drive;

import cn.hutool.crypto.digest.DigestUtil;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.fluent.Form;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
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
import tools.mv.backend.model.MediaFireParam;
import tools.mv.backend.model.MediaFireResult;
import tools.mv.backend.model.MkdirParam;
import tools.mv.backend.model.Node;
import tools.mv.backend.model.RenameParam;
import tools.mv.backend.model.UploadParam;
import tools.mv.backend.run.BaseTask;
import tools.mv.backend.util.DriveUtil;
import tools.mv.backend.util.ProgInputStreamEntity;
import tools.mv.backend.util.StringUtil;
import tools.mv.backend.util.TempFileManager;

public class MediaFire extends DriveParent implements BaseDrive {
    /**
     * Application key and secret; both go into the login signature, and the key is also sent as
     * application_id.
     */
    private final AppInfo app;
    /**
     * Mutable credential holder; auth writes the ekey and session token into it in place, so
     * refreshed values reach every later request and loadAuth without replacing the object.
     */
    private MediaFireParam mediaFireParam;
    private static final String ROOT_ID = "myfiles";
    /**
     * Set true only by the retry loops after they call refresh; cleared only by close.
     */
    private boolean refreshedFlag = false;
    /**
     * Error text the server returns for a dead token; expire and the retry loops match it as a
     * substring of the message or raw body.
     */
    private static final String EXPIRED_MSG = "The supplied Session Token is expired or invalid";
    /**
     * Prefix added to zero-byte upload failures so isWarning can recognise them by message.
     */
    private static final String ZERO_MSG = "Failed to create 0-byte file";

    /**
     * Takes stored credentials when the drive already has auth; otherwise mediaFireParam stays
     * null until callback or newAuth.
     */
    public MediaFire(AppDrive appDrive) {
        super(appDrive);
        this.app = appDrive.getInfo();
        DriveAuth auth = appDrive.getAuth();
        if (auth != null) {
            mediaFireParam = auth.getMediafire();
        }
    }

    /**
     * Logs in and stores ekey and session_token on param. The signature is the SHA-1 hex of email,
     * password, app key and app secret joined with no separator. An HTTP error status throws from
     * returnContent before parsing; a body without these fields is rethrown with the raw body as
     * its message.
     */
    private void auth(MediaFireParam param) throws Exception {
        String requestResult = Request.Post("https://www.mediafire.com/api/1.5/user/get_session_token.php")
                .bodyForm(Form.form().add("token_version", "1").add("response_format", "json")
                        .add("email", param.getEmail()).add("password", param.getPassword())
                        .add("application_id", app.getKey()).add("signature", DigestUtil.sha1Hex(param.getEmail() + param.getPassword() + app.getKey() + app.getSecret()))
                        .build(), StandardCharsets.UTF_8).connectTimeout(CONNECT_TIMEOUT).socketTimeout(SOCKET_TIMEOUT).execute().returnContent().asString();
        try {
            JSONObject response = new JSONObject(requestResult).getJSONObject("response");
            param.setEkey(response.getString("ekey"));
            param.setToken(response.getString("session_token"));
        } catch (Exception e) {
            throw new Exception(requestResult, e);
        }
    }

    /**
     * Replaces the held credentials with the ones from the auth flow before logging in, so a
     * failed login still leaves them in place; the ekey returned by login serves as the auth uuid.
     */
    @Override
    public DriveAuth callback(AuthParam param) throws Exception {
        this.mediaFireParam = param.getMediafire();
        auth(this.mediaFireParam);
        return DriveAuth.builder().uuid(mediaFireParam.getEkey()).mediafire(mediaFireParam).build();
    }

    /**
     * Unwraps the API envelope: a null or empty body throws, and any result other than "Success"
     * throws with the response JSON as its message, so callers can wrap it with the raw body.
     */
    private JSONObject getResponseObj(String requestResult) throws Exception {
        if (requestResult == null || requestResult.isEmpty()) {
            throw new Exception("requestResult result is null.");
        } else {
            JSONObject response = new JSONObject(requestResult).getJSONObject("response");
            if ("Success".equals(response.getString("result"))) {
                return response;
            } else {
                throw new Exception(response.toString());
            }
        }
    }

    @Override
    public DriveInfo info() throws Exception {
        // The token goes in the query string; a non-2xx status throws here, outside the wrapping
        // try.
        String requestResult = Request.Get("https://www.mediafire.com/api/1.5/user/get_info.php?response_format=json&session_token=" + mediaFireParam.getToken()).connectTimeout(CONNECT_TIMEOUT).socketTimeout(SOCKET_TIMEOUT).execute().returnContent().asString();
        try {
            DriveInfo info = new DriveInfo();
            JSONObject userInfo = getResponseObj(requestResult).getJSONObject("user_info");
            // Each field is optional; the sizes arrive as strings and are parsed to long, and a
            // malformed number is caught below and rethrown with the raw body.
            if (userInfo.has("email")) {
                info.setEmail(userInfo.getString("email"));
            }
            if (userInfo.has("display_name")) {
                info.setName(userInfo.getString("display_name"));
            }
            if (userInfo.has("used_storage_size")) {
                info.setUsed(Long.parseLong(userInfo.getString("used_storage_size")));
            }
            if (userInfo.has("base_storage")) {
                info.setTotal(Long.parseLong(userInfo.getString("base_storage")));
            }
            info.setMediafire(mediaFireParam.toInfo());
            return info;
        } catch (Exception e) {
            throw new Exception(requestResult, e);
        }
    }

    @Override
    public ListResult list(ListParam param) throws Exception {
        // Cursor-based paging: start is the cursor from the previous ListResult, and an empty or
        // null one starts at the first folder chunk.
        String id = folderId(ROOT_ID, param.getNode());
        String start = param.getStart();
        if (start == null || start.isEmpty()) {
            start = "folders:1";
        }
        // cursor format is "<content_type>:<chunk>"; folders are listed first, then files
        String[] split = start.split(":");
        // The cursor must contain a colon, or reading split[1] throws.
        String type = split[0];
        String chunk = split[1];
        String requestResult = Request.Get("https://www.mediafire.com/api/1.5/folder/get_content.php?response_format=json&content_type=" + type + "&chunk=" + chunk + "&chunk_size=1000&folder_key=" + id + "&session_token=" + mediaFireParam.getToken()).connectTimeout(CONNECT_TIMEOUT).socketTimeout(SOCKET_TIMEOUT).execute().returnContent().asString();
        String next = null;
        List<Node> nodes = new ArrayList<>();
        try {
            JSONObject content = getResponseObj(requestResult).getJSONObject("folder_content");
            // Any value of more_chunks other than "no" means another chunk of the same content
            // type exists.
            boolean hasMore = !content.getString("more_chunks").equals("no");
            if (hasMore) {
                String curType = content.getString("content_type");
                String curChunk = content.getString("chunk_number");
                // Example: cursor "folders:3" with more chunks left gives next "folders:4";
                // chunk_size is fixed at 1000 per request.
                next = curType + ":" + (Long.parseLong(curChunk) + 1);
            }
            if (content.has("folders")) {
                addNodes(nodes, content.getJSONArray("folders"));
                // When the last folder chunk is reached the cursor switches to "files:1"; after
                // the last file chunk next stays null, which ends paging.
                if (!hasMore) {
                    next = "files:1";
                }
            } else if (content.has("files")) {
                addNodes(nodes, content.getJSONArray("files"));
            }
        } catch (Exception e) {
            throw new Exception(requestResult, e);
        }
        return ListResult.builder().nodes(nodes).next(next).build();
    }

    /**
     * Appends in server order, converting each entry with toNode.
     */
    private void addNodes(List<Node> nodes, JSONArray arr) {
        for (int i = 0; i < arr.length(); i++) {
            nodes.add(toNode(arr.getJSONObject(i)));
        }
    }

    /**
     * A folderkey field marks a folder; files use quickkey and filename instead of folderkey and
     * name, and only files carry a size. created_utc must be an ISO-8601 instant with an offset,
     * or Instant.parse throws.
     */
    private Node toNode(JSONObject json) {
        boolean isDir = json.has("folderkey");
        Node node = new Node();
        node.setId(isDir ? json.getString("folderkey") : json.getString("quickkey"));
        node.setType(isDir ? "folder" : "file");
        node.setName(isDir ? json.getString("name") : json.getString("filename"));
        node.setDir(isDir);
        if (!isDir) {
            node.setSize(Long.parseLong(json.getString("size")));
        }
        node.setTime(Instant.parse(json.getString("created_utc")).toEpochMilli());
        return node;
    }

    @Override
    public Node mkdir(MkdirParam param) throws Exception {
        String id = folderId(ROOT_ID, param.getNode());
        String name = param.getName();
        // action_on_duplicate is skip, so creating a name that already exists does not add a
        // second folder.
        String requestResult = Request.Post("https://www.mediafire.com/api/1.5/folder/create.php")
                .bodyForm(Form.form().add("response_format", "json").add("action_on_duplicate", "skip")
                        .add("foldername", name).add("parent_key", id).add("session_token", mediaFireParam.getToken()).build(), StandardCharsets.UTF_8)
                .connectTimeout(CONNECT_TIMEOUT).socketTimeout(SOCKET_TIMEOUT).execute().returnContent().asString();
        try {
            JSONObject response = getResponseObj(requestResult);
            // The create response names its key folder_key, so it is copied to folderkey to make
            // toNode treat the node as a folder; toNode still needs name and created_utc in this
            // response.
            response.put("folderkey", response.getString("folder_key"));
            return toNode(response);
        } catch (Exception e) {
            throw new Exception(requestResult, e);
        }
    }

    @Override
    public DownloadResult download(DownloadParam param) throws Exception {
        Node node = param.getNode();
        // Asks for a direct_download link for the file's quick key.
        String requestResult = Request.Get("https://www.mediafire.com/api/1.5/file/get_links.php?response_format=json&link_type=direct_download&quick_key=" + node.getId() + "&session_token=" + mediaFireParam.getToken()).connectTimeout(CONNECT_TIMEOUT).socketTimeout(SOCKET_TIMEOUT).execute().returnContent().asString();
        String url = null;
        try {
            JSONObject response = getResponseObj(requestResult);
            // Only the first entry of links is used.
            url = response.getJSONArray("links").getJSONObject(0).getString("direct_download");
        } catch (Exception e) {
            throw new Exception(requestResult, e);
        }
        in = getInputStreamFromUrl(url, null);
        return DownloadResult.builder().node(node).in(in).build();
    }

    @Override
    public Node upload(UploadParam param) throws Exception {
        // The size is unboxed here, so it must be present; needSize returns true for this reason.
        // Example: exactly 104857600 bytes (100 * 1024 * 1024) still takes uploadSmall, and one
        // byte more takes uploadLarge.
        Long size = param.getResult().getNode().getSize();
        if (size == 0) {
            return uploadZero(param);
        } else if (size <= 100 * 1024 * 1024) {
            return uploadSmall(param);
        } else {
            return uploadLarge(param);
        }
    }

    @Override
    public Node rename(RenameParam param) throws Exception {
        Node node = param.getNode();
        String id = node.getId();
        String name = param.getName();
        String apiUrl;
        Form form;
        // Folders and files use different endpoints and different key and name parameters.
        if (node.isDir()) {
            apiUrl = "https://www.mediafire.com/api/1.5/folder/update.php";
            form = Form.form().add("response_format", "json").add("session_token", mediaFireParam.getToken()).add("folder_key", id).add("foldername", name);
        } else {
            apiUrl = "https://www.mediafire.com/api/1.5/file/update.php";
            form = Form.form().add("response_format", "json").add("session_token", mediaFireParam.getToken()).add("quick_key", id).add("filename", name);
        }
        String requestResult = Request.Post(apiUrl).bodyForm(form.build(), StandardCharsets.UTF_8).connectTimeout(CONNECT_TIMEOUT).socketTimeout(SOCKET_TIMEOUT).execute().returnContent().asString();
        try {
            getResponseObj(requestResult);
            // The passed node is changed in place and returned only after the server reports
            // Success.
            node.setName(name);
            return node;
        } catch (Exception e) {
            throw new Exception(requestResult, e);
        }
    }

    @Override
    public void delete(DeleteParam param) throws Exception {
        Node node = param.getNode();
        String id = node.getId();
        String apiUrl;
        Form form;
        if (node.isDir()) {
            apiUrl = "https://www.mediafire.com/api/1.5/folder/delete.php";
            // recursive=yes lets a non-empty folder be deleted together with its contents.
            form = Form.form().add("response_format", "json").add("session_token", mediaFireParam.getToken()).add("folder_key", id).add("recursive", "yes");
        } else {
            apiUrl = "https://www.mediafire.com/api/1.5/file/delete.php";
            form = Form.form().add("response_format", "json").add("session_token", mediaFireParam.getToken()).add("quick_key", id);
        }
        String requestResult = Request.Post(apiUrl).bodyForm(form.build(), StandardCharsets.UTF_8).connectTimeout(CONNECT_TIMEOUT).socketTimeout(SOCKET_TIMEOUT).execute().returnContent().asString();
        try {
            getResponseObj(requestResult);
        } catch (Exception e) {
            throw new Exception(requestResult, e);
        }
    }

    private Node uploadZero(UploadParam param) throws Exception {
        String id = folderId(ROOT_ID, param.getNode());
        String url = "https://www.mediafire.com/api/1.5/file/create.php";
        // Creates an empty file with no body upload; type is sent as an empty string.
        Form form = Form.form().add("session_token", mediaFireParam.getToken()).add("filename", param.getName())
                .add("response_format", "json").add("type", "").add("parent_key", id);
        String requestResult = null;
        try {
            // Only HTTP status errors get the ZERO_MSG prefix, which isWarning matches; connection
            // errors propagate unchanged.
            requestResult = Request.Post(url).bodyForm(form.build(), StandardCharsets.UTF_8).socketTimeout(SOCKET_TIMEOUT).connectTimeout(CONNECT_TIMEOUT).execute().returnContent().asString(StandardCharsets.UTF_8);
        } catch (HttpResponseException e) {
            throw new Exception(ZERO_MSG + " " + e.getMessage(), e);
        }
        try {
            JSONObject response = getResponseObj(requestResult);
            // fileinfo has no folderkey, so toNode builds a file node from it.
            JSONObject fileinfo = response.getJSONObject("fileinfo");
            return toNode(fileinfo);
        } catch (Exception e) {
            throw new Exception(requestResult, e);
        }
    }

    private Node uploadSmall(UploadParam param) throws Exception {
        String id = folderId(ROOT_ID, param.getNode());
        String name = param.getName();
        DownloadResult result = param.getResult();
        InputStream in = result.getIn();
        Node node = result.getNode();
        Long size = node.getSize();
        // action_on_duplicate is replace, so an existing file with the same name in the folder is
        // overwritten.
        String url = "https://www.mediafire.com/api/1.5/upload/simple.php?session_token=" + mediaFireParam.getToken() + "&folder_key=" + id + "&action_on_duplicate=replace&response_format=json";
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPost httpPost = new HttpPost(url);
            httpPost.setConfig(requestConfig);
            httpPost.setHeader("Content-Type", "application/octet-stream");
            // The file name is percent-encoded because it travels in a header, and x-filesize must
            // match the number of bytes the entity sends.
            httpPost.setHeader("x-filename", URLEncoder.encode(name, "UTF-8"));
            httpPost.setHeader("x-filesize", String.valueOf(size));
            // The body is streamed from the source input through a ProgInputStreamEntity built
            // with the node and this drive, so the file is not held in memory.
            ProgInputStreamEntity requestEntity = new ProgInputStreamEntity(in, node, this);
            httpPost.setEntity(requestEntity);
            // The handler returns the body whatever the HTTP status, so server errors reach
            // getResponseObj as JSON rather than as exceptions.
            String requestResult = httpClient.execute(httpPost, httpResponse -> {
                HttpEntity entity = httpResponse.getEntity();
                return entity != null ? EntityUtils.toString(entity) : null;
            });
            try {
                JSONObject response = getResponseObj(requestResult);
                // A Success response with an empty upload key is still treated as a failure.
                String key = response.getJSONObject("doupload").getString("key");
                if (key == null || key.isEmpty()) {
                    throw new Exception(response.toString());
                }
                return createUploadNode(key, name, size);
            } catch (Exception e) {
                throw new Exception(requestResult, e);
            }
        }
    }

    private Node uploadLarge(UploadParam param) throws Exception {
        String id = folderId(ROOT_ID, param.getNode());
        String name = param.getName();
        DownloadResult result = param.getResult();
        Node node = result.getNode();
        Long size = node.getSize();
        // The whole source is written to a temp file first because check.php needs the full-file
        // hash before any unit is sent.
        TempFileManager tempFileManager = new TempFileManager(result.getIn(), node, this);
        String fileHash = tempFileManager.saveToTempAndHash();
        try {
            DriveUtil driveUtil = result.getDriveUtil();
            // The source has been read in full by now, so its helper is finished and detached from
            // the result before the long upload starts.
            if (driveUtil != null) {
                driveUtil.finish();
                result.setDriveUtil(null);
            }
            MediaFireResult chunkInfo = getChunkInfo(name, size, fileHash, id, node);
            String uploadKey = null;
            // The client and the temp-file stream close after the loop; the finally below deletes
            // the temp file on success or failure.
            try (
                    CloseableHttpClient httpClient = HttpClients.createDefault();
                    InputStream in = tempFileManager.getInputStream();
            ) {
                // Units are sized by the server, and one buffer is reused for every unit.
                byte[] buffer = new byte[chunkInfo.getUnitSize()];
                long uploaded = 0;
                for (int unitId = 0; unitId < chunkInfo.getNumberOfUnits(); unitId++) {
                    int read = 0;
                    int total = 0;
                    // read may return fewer bytes than asked, so this fills the buffer until a
                    // full unit or end of stream. Example: unit 4194304 and file 10000000 bytes
                    // give units of 4194304, 4194304 and 1611392 bytes.
                    while (total < chunkInfo.getUnitSize()
                        && (read = in.read(buffer, total, chunkInfo.getUnitSize() - total)) != -1) {
                        total += read;
                    }
                    // The stream ended before the server's unit count, so no empty unit is sent.
                    if (total <= 0) {
                        break;
                    }
                    // Trims the buffer to the bytes read so that the unit hash and the posted body
                    // cover exactly this unit.
                    byte[] unitData = Arrays.copyOf(buffer, total);
                    String unitHash = DigestUtil.sha256Hex(unitData);
                    String uploadKeyTemp = chunkUpload(httpClient, node, name, size, unitHash, fileHash, total, id, unitId, unitData);
                    // Only the first non-empty key is kept; keys from later units are ignored.
                    if (uploadKey == null && uploadKeyTemp != null && !uploadKeyTemp.isEmpty()) {
                        uploadKey = uploadKeyTemp;
                    }
                    uploaded += total;
                    // Progress counts bytes only after the server has accepted each unit.
                    setUploadMsg(node, uploaded);
                }
            }
            return pollUpload(uploadKey, node);
        } finally {
            tempFileManager.deleteTempFile();
        }
    }

    private MediaFireResult getChunkInfo(String name, Long size, String fileHash, String id, Node node) throws Exception {
        // Retries without limit: an expired token refreshes and retries at once, a rate limit or
        // transport error backs off, and any other failure sets the node message and rethrows.
        int sleepSeconds = 1;
        int attempt = 0;
        while (true) {
            attempt += 1;
            // The URL is rebuilt on each attempt so a token renewed by refresh is used.
            String checkUrl = "https://www.mediafire.com/api/1.5/upload/check.php?session_token=" + mediaFireParam.getToken() + "&filename=" + URLEncoder.encode(name, "UTF-8") + "&size=" + size + "&hash=" + fileHash + "&folder_key=" + id + "&resumable=yes&response_format=json";
            String requestResult = null;
            try {
                requestResult = Request.Get(checkUrl).connectTimeout(CONNECT_TIMEOUT).socketTimeout(SOCKET_TIMEOUT).execute().returnContent().asString();
            } catch (Exception e) {
                logger.error("MediaFire block info retrieval error: " + name + "，" + e.toString());
                if (expire(e)) {
                    refresh();
                    refreshedFlag = true;
                } else if (isLimited(e)) {
                    // Doubling runs before the first wait, so waits are 2, 4, 8 seconds and so on,
                    // capped at BaseTask.MAX_SLEEP_SECOND.
                    sleepSeconds = Math.min(sleepSeconds * 2, BaseTask.MAX_SLEEP_SECOND);
                    node.setMsg("attempt:" + attempt + ",sleepSeconds:" + sleepSeconds + ":" + StringUtil.getMsg(e));
                    for (int i = 0; i < sleepSeconds; i++) {
                        // Progress is refreshed every third second (i = 0, 3, 6…) so a long wait
                        // still shows activity.
                        if (i % 3 == 0) {
                            refreshProgress();
                        }
                        Thread.sleep(1000L);
                    }
                } else {
                    node.setMsg(StringUtil.getMsg(e));
                    throw e;
                }
                continue;
            }
            try {
                // A body-level expired token also triggers refresh and another attempt; any other
                // non-Success result throws and is wrapped with the raw body.
                JSONObject response = new JSONObject(requestResult).getJSONObject("response");
                if (!"Success".equals(response.getString("result"))) {
                    if (requestResult.contains(EXPIRED_MSG)) {
                        refresh();
                        refreshedFlag = true;
                    } else {
                        throw new Exception(response.toString());
                    }
                } else {
                    // resumable_upload gives the unit size and unit count that drive the loop in
                    // uploadLarge.
                    JSONObject resumable = response.getJSONObject("resumable_upload");
                    int unitSize = resumable.getInt("unit_size");
                    int numberOfUnits = resumable.getInt("number_of_units");
                    return new MediaFireResult(unitSize, numberOfUnits);
                }
            } catch (Exception e) {
                throw new Exception(requestResult, e);
            }
        }
    }

    /**
     * Posts one unit with the same retry policy as getChunkInfo; the byte array entity can be sent
     * again on each attempt. x-unit-size carries the bytes actually read, which is smaller than
     * the server unit only for the last unit.
     */
    private String chunkUpload(CloseableHttpClient httpClient, Node node, String name, Long size, String unitHash, String fileHash, int total, String id, int unitId, byte[] unitData) throws Exception {
        int sleepSeconds = 1;
        int attempt = 0;
        while (true) {
            attempt += 1;
            String requestResult = null;
            try {
                // Rebuilt per attempt so the current token is used after a refresh.
                String url = "https://www.mediafire.com/api/1.5/upload/resumable.php?session_token=" + mediaFireParam.getToken() + "&folder_key=" + id + "&action_on_duplicate=replace&response_format=json";
                HttpPost httpPost = new HttpPost(url);
                httpPost.setConfig(requestConfig);
                httpPost.setHeader("Content-Type", "application/octet-stream");
                httpPost.setHeader("x-filename", URLEncoder.encode(name, "UTF-8"));
                httpPost.setHeader("x-filesize", String.valueOf(size));
                httpPost.setHeader("x-filehash", fileHash);
                httpPost.setHeader("x-unit-id", String.valueOf(unitId));
                httpPost.setHeader("x-unit-size", String.valueOf(total));
                httpPost.setHeader("x-unit-hash", unitHash);
                httpPost.setEntity(new ByteArrayEntity(unitData));
                requestResult = httpClient.execute(httpPost, httpResponse -> {
                    HttpEntity entity = httpResponse.getEntity();
                    return entity != null ? EntityUtils.toString(entity) : null;
                });
            } catch (Exception e) {
                logger.error("MediaFire上传分块异常：" + name + "，" + e.toString());
                if (expire(e)) {
                    refresh();
                    refreshedFlag = true;
                } else if (isLimited(e)) {
                    sleepSeconds = Math.min(sleepSeconds * 2, BaseTask.MAX_SLEEP_SECOND);
                    node.setMsg("attempt:" + attempt + ",sleepSeconds:" + sleepSeconds + ":" + StringUtil.getMsg(e));
                    for (int i = 0; i < sleepSeconds; i++) {
                        if (i % 3 == 0) {
                            refreshProgress();
                        }
                        Thread.sleep(1000L);
                    }
                } else {
                    node.setMsg(StringUtil.getMsg(e));
                    throw e;
                }
                continue;
            }
            try {
                JSONObject response = new JSONObject(requestResult).getJSONObject("response");
                if (!"Success".equals(response.getString("result"))) {
                    if (requestResult.contains(EXPIRED_MSG)) {
                        refresh();
                        refreshedFlag = true;
                    } else {
                        throw new Exception(response.toString());
                    }
                } else {
                    // Returns the doupload key, which uploadLarge keeps from the first unit that
                    // yields a non-empty one.
                    return response.getJSONObject("doupload").getString("key");
                }
            } catch (Exception e) {
                throw new Exception(requestResult, e);
            }
        }
    }

    /**
     * Polls by upload key alone, with no session token, until the server reports the upload is
     * finished; there is no attempt limit.
     */
    private Node pollUpload(String uploadKey, Node node) throws Exception {
        int sleepSeconds = 1;
        int attempt = 0;
        while (true) {
            attempt += 1;
            String pollUrl = "https://www.mediafire.com/api/1.5/upload/poll_upload.php?key=" + uploadKey + "&response_format=json";
            String requestResult = null;
            try {
                requestResult = Request.Get(pollUrl).connectTimeout(CONNECT_TIMEOUT).socketTimeout(SOCKET_TIMEOUT).execute().returnContent().asString();
            } catch (Exception e) {
                logger.error("MediaFire block check error: " + node.getName() + "，" + e.toString());
                if (expire(e)) {
                    refresh();
                    refreshedFlag = true;
                } else if (isLimited(e)) {
                    sleepSeconds = Math.min(sleepSeconds * 2, BaseTask.MAX_SLEEP_SECOND);
                    node.setMsg("attempt:" + attempt + ",sleepSeconds:" + sleepSeconds + ":" + StringUtil.getMsg(e));
                    for (int i = 0; i < sleepSeconds; i++) {
                        if (i % 3 == 0) {
                            refreshProgress();
                        }
                        Thread.sleep(1000L);
                    }
                } else {
                    node.setMsg(StringUtil.getMsg(e) + ", uploadKey:" + uploadKey);
                    throw e;
                }
                continue;
            }
            try {
                JSONObject response = getResponseObj(requestResult);
                JSONObject doupload = response.getJSONObject("doupload");
                // status 99 means the upload has been processed
                if (doupload.getInt("status") != 99 || !doupload.has("quickkey")) {
                    // Not finished yet or no quickkey: shows the response on the node and waits 2
                    // seconds before polling again.
                    node.setMsg("Wait poll upload: " + response);
                    refreshProgress();
                    Thread.sleep(2000L);
                } else {
                    // doupload has no folderkey, so toNode builds a file node and needs filename,
                    // size and created_utc in it.
                    return toNode(doupload);
                }
            }  catch (Exception e) {
                throw new Exception(requestResult, e);
            }
        }
    }

    @Override
    public boolean needSize() {
        return true;
    }

    @Override
    public boolean expire(Exception e) {
        // Counts as expired if the message has both "403" and "Forbidden", or the server's
        // expired-token text.
        String msg = StringUtil.getMsg(e);
        return (msg.contains("403") && msg.contains("Forbidden")) || msg.contains(EXPIRED_MSG);
    }

    /**
     * Transport and protocol failures that are not status errors count as limited, so the retry
     * loops back off instead of failing.
     */
    @Override
    public boolean isLimited(Exception e) {
        // HttpResponseException, which fluent returnContent throws for error statuses, is a
        // ClientProtocolException; of those statuses only 429 counts as a rate limit, below.
        if (e instanceof ClientProtocolException && !(e instanceof HttpResponseException)) {
            return true;
        }
        String msg = StringUtil.getMsg(e);
        return msg.contains("429") && msg.contains("Too Many Requests");
    }

    @Override
    public DriveAuth refresh() throws Exception {
        auth(this.mediaFireParam);
        return DriveAuth.builder().uuid(mediaFireParam.getEkey()).mediafire(mediaFireParam).build();
    }

    @Override
    public void newAuth(DriveAuth auth) throws Exception {
        mediaFireParam = auth.getMediafire();
    }

    @Override
    public void close() {
        mediaFireParam =  null;
        refreshedFlag = false;
    }

    @Override
    public boolean refreshed() {
        return refreshedFlag;
    }

    @Override
    public DriveAuth loadAuth() {
        return DriveAuth.builder().uuid(mediaFireParam.getEkey()).mediafire(mediaFireParam).build();
    }

    @Override
    public boolean isWarning(Exception e) {
        String msg = StringUtil.getMsg(e);
        return msg.contains(ZERO_MSG);
    }
}
