/*
 * Shared base for drive adapters. It holds the timeouts, the task progress callback, and the
 * streams and HTTP client of the current transfer. Adapters use its helpers to build paths and
 * placeholder nodes, copy streams while reporting progress, and open a URL as a stream. The client
 * and response from that download stay in fields until finish closes them, along with in and out.
 * Because this state lives in instance fields, one object carries one transfer at a time. It also
 * gives default answers for the optional BaseDrive hooks.
 */
package tools.mv.backend.drive;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.mv.backend.exception.DriveLimitException;
import tools.mv.backend.model.AppDrive;
import tools.mv.backend.model.AuthParam;
import tools.mv.backend.model.DriveAuth;
import tools.mv.backend.model.Node;
import tools.mv.backend.task.TaskProgress;
import tools.mv.backend.util.StringUtil;

public abstract class DriveParent {

    public static final Logger logger = LoggerFactory.getLogger(DriveParent.class);

    public static final int CONNECT_TIMEOUT = 6000;

    public static final int SOCKET_TIMEOUT = 60000;

    /**
     * Holds the stream of the current download; adapters assign it (Box.download does) and
     * closeInOut closes it.
     */
    public InputStream in;

    public OutputStream out;

    /**
     * Taken from AppDrive; when it is null, refreshProgress does nothing.
     */
    public TaskProgress progress;

    /**
     * Uses the same 60 s socket and 6 s connect limits as the Box connection, and also applies the
     * 6 s limit to waiting for a pooled connection.
     */
    public RequestConfig requestConfig = RequestConfig.custom()
            .setSocketTimeout(SOCKET_TIMEOUT).setConnectTimeout(CONNECT_TIMEOUT)
            .setConnectionRequestTimeout(CONNECT_TIMEOUT).build();

    // URL下载所需的属性
    private CloseableHttpClient downloadClient;
    private CloseableHttpResponse downloadResponse;

    public DriveParent(AppDrive appDrive) {
        this.progress = appDrive.getProgress();
    }

    // 关闭URL下载连接
    private void closeURLDownload() {
        // Each resource is closed on its own and nulled in finally. A failed close only prints to
        // stderr, never stops the other close, and never leaves a stale reference.
        if (downloadResponse != null) {
            try {
                downloadResponse.close();
            } catch (Exception e) {
                System.err.println("Error closing download response: " + e.getMessage());
            } finally {
                downloadResponse = null;
            }
        }
        if (downloadClient != null) {
            try {
                downloadClient.close();
            } catch (Exception e) {
                System.err.println("Error closing download client: " + e.getMessage());
            } finally {
                downloadClient = null;
            }
        }
    }

    // 关闭输入输出流
    public void closeInOut() {
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
                System.err.println("Error closing download stream: " + e.getMessage());
            } finally {
                in = null;
            }
        }
        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
                System.err.println("Error closing upload stream: " + e.getMessage());
            } finally {
                out = null;
            }
        }
    }

    public String parentPath(String path) {
        // 返回最后一次出现正斜杠的索引
        int idx = path.lastIndexOf('/');
        return idx > 0 ? path.substring(0, idx) : "";
    }

    public String createNewPath(String path, String name) {
        return path + "/" + name;
    }

    public String folderId(String path, Node node) {
        // With no node, the given path is used, such as Box's root id; otherwise the node's id is
        // used.
        return node == null ? path : node.getId();
    }

    public String fullPath(String path, Node node, String name) {
        String id = folderId(path, node);
        // For example, folder "/docs/" and name "a.txt" give "/docs/a.txt", and a root of "/"
        // gives "/a.txt".
        return prefix(id) + "/" + name;
    }

    public String prefix(String id) {
        // Only one trailing slash is removed, so "a//" becomes "a/".
        if (id.endsWith("/")) {
            id = id.substring(0, id.length() - 1);
        }
        return id;
    }

    public Node createMkdirNode(String path, String name) {
        return createMkdirNode(path, name, System.currentTimeMillis());
    }

    public Node createMkdirNode(String path, String name, long time) {
        Node temp = new Node();
        // Placeholder nodes use the path as their id.
        temp.setId(path);
        temp.setType("folder");
        temp.setName(name);
        temp.setDir(true);
        temp.setTime(time);
        return temp;
    }

    public Node createUploadNode(String path, String name, long size) {
        Node temp = new Node();
        temp.setId(path);
        temp.setType("file");
        temp.setName(name);
        temp.setDir(false);
        temp.setSize(size);
        temp.setTime(System.currentTimeMillis());
        return temp;
    }

    // 将输入流写入到输出流，每写入一块会回调更新进度
    public long readAndWrite(InputStream in, OutputStream out, Node node) throws Exception {
        long cur = 0L;
        // Copies in 1024-byte chunks and refreshes progress after each chunk. It returns the total
        // bytes copied; out is flushed but left open for the caller.
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
            cur += len;
            setUploadMsg(node, cur);
        }
        out.flush();
        return cur;
    }

    public void setUploadMsg(Node node, long cur) {
        setCustomMsg(node, cur, "Upload");
    }

    public void setCustomMsg(Node node, long cur, String type) {
        Long size = node.getSize();
        // The message is the type plus the formatted bytes so far, with " / " and the formatted
        // total added only when the node's size is known.
        if (size == null) {
            node.setMsg(type + " " + StringUtil.formatBytes(cur));
        } else {
            node.setMsg(type + " " + StringUtil.formatBytes(cur) + " / " + StringUtil.formatBytes(size));
        }
        refreshProgress();
    }

    // 刷新当前任务的进度
    public void refreshProgress() {
        if (progress != null) {
            progress.callback();
        }
    }

    // 当前网盘授权时的链接
    public String auth(AuthParam param) throws Exception {
        return null;
    }

    // 上传文件是否需要知道本文件大小
    public boolean needSize() {
        return false;
    }

    // 当前网盘是否已经刷新过access
    public boolean refreshed() {
        return false;
    }

    // 获取授权数据
    public DriveAuth loadAuth() {
        return null;
    }

    // 接口调用次数已超出限制
    public boolean isLimited(Exception e) {
        return false;
    }

    // 当前异常是否可以不用管
    public boolean isWarning(Exception e) {
        return false;
    }

    // 不支持的字符自动替换
    public String supportName(String name) {
        if (name == null) {
            throw new RuntimeException("Name does not exist");
        }
        // 替换文件名中的非法字符
        name = name.trim().replaceAll("\\r\\n|\\r|\\n", " ")
                .replaceAll("[\\\\/:*?\"<>|]", "_");
        if (name.isEmpty()) {
            throw new RuntimeException("Name cannot be blank");
        }
        return name;
    }

    // 下载指定URL的文件，token不为空时带上Bearer认证
    public InputStream getInputStreamFromUrl(String url, String token) throws Exception {
        // A new client is made on each call and kept in the field so finish can close it; on any
        // failure the outer catch closes it at once.
        downloadClient = HttpClients.createDefault();
        try {
            HttpGet httpGet = new HttpGet(url);
            httpGet.setConfig(requestConfig);
            // With a null token, no Authorization header is sent.
            if (token != null) {
                httpGet.setHeader("Authorization", "Bearer " + token);
            }
            downloadResponse = downloadClient.execute(httpGet);
            try {
                StatusLine statusLine = downloadResponse.getStatusLine();
                HttpEntity entity = downloadResponse.getEntity();
                // On a status other than 200, the response body becomes the exception message when
                // it is non-empty. Otherwise the status line is used, e.g. "Failed to download
                // file: HTTP/1.1 404 Not Found".
                if (statusLine.getStatusCode() != 200) {
                    String result = EntityUtils.toString(entity);
                    if (result != null && !result.isEmpty()) {
                        throw new Exception(result);
                    }
                    throw new Exception("Failed to download file: " + statusLine);
                }
                // The returned stream reads from downloadResponse, so the response is left open
                // here and only closed by finish or by a failure.
                return entity.getContent();
            } catch (SSLHandshakeException | SocketTimeoutException e) {
                throw new DriveLimitException(e.toString());
            }
        } catch (Exception e) {
            closeURLDownload();
            throw e;
        }
    }

    // 完成本次转换
    public void finish() throws Exception {
        // Closes the streams first, then the HTTP response and client from the last URL download.
        closeInOut();
        closeURLDownload();
    }

}
