/*
 * Connects a drive to a WebDAV server through the Sardine client, using a base URL, username and
 * password. Node ids are absolute URLs: listings join the server's scheme, host and port to each
 * resource href, and new folders and files are built by appending an encoded name to the parent
 * folder URL. Folder URLs end in a slash. The WebDAVParam and the client are shared state that
 * initClient sets and close clears.
 */
package tools.mv.backend.drive;

import cn.hutool.crypto.digest.DigestUtil;

import com.github.sardine.DavQuota;
import com.github.sardine.DavResource;
import com.github.sardine.Sardine;
import com.github.sardine.SardineFactory;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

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
import tools.mv.backend.model.UploadParam;
import tools.mv.backend.model.WebDAVParam;
import tools.mv.backend.util.ProgInputStream;

public class WebDAV extends DriveParent implements BaseDrive {

    private WebDAVParam webDAVParam;
    private Sardine client;

    public WebDAV(AppDrive appDrive) {
        super(appDrive);
        DriveAuth auth = appDrive.getAuth();
        if (auth != null) {
            initClient(auth.getWebdav());
        }
    }

    /**
     * Only builds the client with the credentials; no request is sent until a later call.
     */
    private void initClient(WebDAVParam webdav) {
        this.webDAVParam = webdav;
        this.client = SardineFactory.begin(webdav.getUsername(), webdav.getPassword());

    }

    @Override
    public DriveAuth callback(AuthParam param) throws Exception {
        WebDAVParam webdav = param.getWebdav();
        String url = webdav.getUrl();
        // The trailing slash makes later joins such as base plus name land inside the folder. The
        // fixed URL is written back so the DriveAuth saves it.
        if (!url.endsWith("/")) {
            url += "/";
            webdav.setUrl(url);
        }
        initClient(webdav);
        this.client.exists(url); // 验证登录
        // The drive id is the MD5 hex of the normalized URL directly followed by the username.
        String uuid = DigestUtil.md5Hex(url + webdav.getUsername());
        return DriveAuth.builder().uuid(uuid).webdav(webdav).build();
    }

    @Override
    public DriveInfo info() throws Exception {
        DriveInfo info = new DriveInfo();
        DavQuota quota = this.client.getQuota(this.webDAVParam.getUrl());
        // Servers without quota support give null. A total is set only when available space is
        // positive, e.g. 3 used and 7 available give 10; otherwise total stays unset.
        if (quota != null) {
            long used = quota.getQuotaUsedBytes();
            long available = quota.getQuotaAvailableBytes();
            info.setUsed(used);
            if (available > 0) {
                info.setTotal(used + available);
            }
        }
        info.setWebdav(this.webDAVParam.toInfo());
        return info;
    }

    private String getPrefix(String fullUrl) throws Exception {
        URL url = new URL(fullUrl);
        return url.getProtocol() + "://" + url.getHost() + (url.getPort() != -1 ? ":" + url.getPort() : "");
    }

    @Override
    public ListResult list(ListParam param) throws Exception {
        String url = folderId(this.webDAVParam.getUrl(), param.getNode());
        String prefix = getPrefix(url);
        List<Node> nodes = new ArrayList<>();
        List<DavResource> list = this.client.list(url);
        // 第一项是当前目录本身
        for (int i = 1; i < list.size(); i++) {
            DavResource resource = list.get(i);
            boolean isDir = resource.isDirectory();
            Node node = new Node();
            // hrefs are server paths, so prefixing them gives absolute URLs that get, move and
            // delete can use directly.
            node.setId(prefix + resource.getHref().toString());
            node.setType(isDir ? "folder" : "file");
            node.setName(resource.getName());
            node.setDir(isDir);
            if (!isDir) {
                node.setSize(resource.getContentLength());
            }
            node.setTime(resource.getModified().getTime());
            nodes.add(node);
        }
        return ListResult.builder().nodes(nodes).build();
    }

    /**
     * URLEncoder turns spaces into "+", which a URL path reads as a literal plus, so they are
     * replaced: "a b" becomes "a%20b".
     */
    private String encode(String name) throws UnsupportedEncodingException {
        return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
    }

    @Override
    public Node mkdir(MkdirParam param) throws Exception {
        String url = folderId(this.webDAVParam.getUrl(), param.getNode());
        String name = param.getName();
        // Folder ids end in a slash to match the form that rename expects for directories.
        String id = url + encode(name) + "/";
        this.client.createDirectory(id);
        return createMkdirNode(id, name);
    }

    @Override
    public DownloadResult download(DownloadParam param) throws Exception {
        Node node = param.getNode();
        in = this.client.get(node.getId());
        return DownloadResult.builder().node(node).in(in).build();
    }

    @Override
    public Node upload(UploadParam param) throws Exception {
        String url = folderId(this.webDAVParam.getUrl(), param.getNode());
        String name = param.getName();
        String id = url + encode(name);
        DownloadResult result = param.getResult();
        InputStream in = result.getIn();
        Node fromNode = result.getNode();
        // The wrapper reports progress for the source node and counts the bytes read, so getSum
        // after put gives the size stored in the new node.
        ProgInputStream stream = new ProgInputStream(in, fromNode, this);
        this.client.put(id, stream);
        return createUploadNode(id, name, stream.getSum());
    }

    @Override
    public Node rename(RenameParam param) throws Exception {
        Node node = param.getNode();
        String url = node.getId();
        String name = param.getName();
        String newUrl;
        // For a folder the trailing slash is dropped first so the last segment can be replaced:
        // "x/old/" with name "new" gives "x/new/". A file "x/f.txt" gives "x/" plus the encoded
        // name.
        if (node.isDir() && url.endsWith("/")) {
            String temp = url.substring(0, url.length() - 1);
            newUrl = temp.substring(0, temp.lastIndexOf("/") + 1) + encode(name) + "/";
        } else {
            newUrl = url.substring(0, url.lastIndexOf("/") + 1) + encode(name);
        }
        // Checking first refuses the rename when the target name is taken, instead of letting the
        // move replace the existing entry.
        if (this.client.exists(newUrl)) {
            throw new Exception("Name already exists: " + name);
        }
        this.client.move(url, newUrl);
        node.setId(newUrl);
        node.setName(name);
        return node;
    }

    @Override
    public void delete(DeleteParam param) throws Exception {
        Node node = param.getNode();
        String url = node.getId();
        // Checking first gives an error naming the node when it is already gone.
        if (!this.client.exists(url)) {
            throw new Exception("Resource to delete does not exist: " + node.getName());
        }
        this.client.delete(url);
    }

    @Override
    public boolean expire(Exception e) {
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
        if (this.client != null) {
            try {
                // Shutdown errors are ignored and the client is always nulled, so close never
                // throws.
                this.client.shutdown();
            } catch (Exception e) {
                // ignore
            } finally {
                this.client = null;
            }
        }
        this.webDAVParam = null;
    }

    /**
     * Sardine reports failed HTTP statuses as ClientProtocolException subclasses, so any failed
     * status counts as a limit here.
     */
    @Override
    public boolean isLimited(Exception e) {
        // 超出上传限额
        return e instanceof ClientProtocolException;
    }
}
