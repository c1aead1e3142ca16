/*
 * Exposes a folder on the local file system as a drive, with the folder's path taken from the
 * stored auth data or from the callback that checks it. Each operation resolves a target File from
 * a node id or a parent folder id plus a name, then passes it through within so that nothing
 * outside the root folder is touched. Node ids are absolute paths, so nodes returned by list,
 * mkdir and rename can be passed straight back to download, rename or delete.
 */
package tools.mv.backend.drive;

import cn.hutool.crypto.digest.DigestUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import tools.mv.backend.exception.BusinessException;
import tools.mv.backend.model.AppDrive;
import tools.mv.backend.model.AuthParam;
import tools.mv.backend.model.DeleteParam;
import tools.mv.backend.model.DownloadParam;
import tools.mv.backend.model.DownloadResult;
import tools.mv.backend.model.DriveAuth;
import tools.mv.backend.model.DriveInfo;
import tools.mv.backend.model.ListParam;
import tools.mv.backend.model.ListResult;
import tools.mv.backend.model.LocalParam;
import tools.mv.backend.model.MkdirParam;
import tools.mv.backend.model.Node;
import tools.mv.backend.model.RenameParam;
import tools.mv.backend.model.UploadParam;

public class LocalDrive extends DriveParent implements BaseDrive {

    /**
     * Both fields stay null when the drive is built without auth, until callback sets them.
     */
    private LocalParam local;
    private String path;

    public LocalDrive(AppDrive appDrive) {
        super(appDrive);
        DriveAuth auth = appDrive.getAuth();
        if (auth != null) {
            this.local = auth.getLocal();
            this.path = local.getPath();
        }
    }

    /**
     * A local folder has no token, so every error is reported as not being an expiry.
     */
    @Override
    public boolean expire(Exception e) {
        return false;
    }

    @Override
    public DriveAuth refresh() throws Exception {
        return null;
    }

    @Override
    public DriveAuth callback(AuthParam param) throws Exception {
        this.local = param.getLocal();
        this.path = local.getPath();
        File folder = new File(path);
        if (!folder.exists()) {
            throw new BusinessException("Path does not exist");
        }
        if (!folder.isDirectory()) {
            throw new BusinessException("Path is not a folder");
        }
        File[] files = folder.listFiles();
        if (files == null) {
            throw new BusinessException("Permission denied for the path");
        }
        // Hashing the absolute path gives the same uuid each time the same folder is added,
        // whatever relative form was typed.
        String uuid = DigestUtil.md5Hex(folder.getAbsolutePath());
        return DriveAuth.builder().uuid(uuid).local(local).build();
    }

    @Override
    public void newAuth(DriveAuth auth) throws Exception {}

    @Override
    public DriveInfo info() throws Exception {
        File folder = new File(path);
        long total = folder.getTotalSpace();
        // Usable space is what this process may write, so reserved blocks count as used; with a
        // total of 100 and 30 usable, used is 70.
        long used = total - folder.getUsableSpace();
        return DriveInfo.builder().used(used).total(total).local(local).build();
    }

    @Override
    public ListResult list(ListParam param) throws Exception {
        // folderId resolves the listed folder against the root, and within checks the result
        // before it is read.
        String id = folderId(path, param.getNode());
        File[] files = within(new File(id)).listFiles();
        if (files == null) {
            throw new BusinessException("Permission denied for the path");
        }
        List<Node> nodes = new ArrayList<>();
        for (File file : files) {
            nodes.add(toNode(file));
        }
        return ListResult.builder().nodes(nodes).build();
    }

    /**
     * Both paths are made absolute and normalized, so a segment such as ".." is collapsed before
     * the prefix test. Path.startsWith compares whole name elements, so a root of /data/a rejects
     * /data/ab as well as /data/a/../b.
     */
    private File within(File file) {
        Path root = new File(path).getAbsoluteFile().toPath().normalize();
        Path target = file.getAbsoluteFile().toPath().normalize();
        if (!target.startsWith(root)) {
            throw new BusinessException("Permission denied for the path");
        }
        return file;
    }

    private Node toNode(File file) {
        boolean isDir = file.isDirectory();
        Node node = new Node();
        node.setId(file.getAbsolutePath());
        node.setType(isDir ? "folder" : "file");
        node.setName(file.getName());
        node.setDir(isDir);
        if (!isDir) {
            node.setSize(file.length());
        }
        // lastModified gives 0 when the time cannot be read, and then the node keeps no time.
        long time = file.lastModified();
        if (time > 0) {
            node.setTime(time);
        }
        return node;
    }

    @Override
    public Node mkdir(MkdirParam param) throws Exception {
        String id = folderId(path, param.getNode());
        File folder = within(new File(id, param.getName()));
        if (folder.exists()) {
            throw new BusinessException("The folder already exists");
        }
        // mkdir makes only the last level, so it fails if the parent folder is missing.
        if (!folder.mkdir()) {
            throw new BusinessException("Failed to create folder");
        }
        return toNode(folder);
    }

    @Override
    public DownloadResult download(DownloadParam param) throws Exception {
        Node node = param.getNode();
        File file = within(new File(node.getId()));
        if (file.exists() && file.isFile()) {
            in = new FileInputStream(file);
            return DownloadResult.builder().node(node).in(in).build();
        }

        throw new BusinessException("File does not exist");
    }

    @Override
    public Node upload(UploadParam param) throws Exception {
        String name = param.getName();
        String id = folderId(path, param.getNode());
        File file = within(new File(id, name));
        // FileOutputStream replaces the content of any file that already has this name.
        out = new FileOutputStream(file);
        DownloadResult result = param.getResult();
        long sum = readAndWrite(result.getIn(), out, result.getNode());
        // The byte count from readAndWrite becomes the size of the node returned.
        return createUploadNode(file.getAbsolutePath(), name, sum);
    }

    @Override
    public Node rename(RenameParam param) throws Exception {
        String id = folderId(path, param.getNode());
        File file = within(new File(id));
        if (!file.exists()) {
            throw new BusinessException("Item does not exist");
        }
        // The new name is resolved in the same parent and checked again, so a name like ../x
        // cannot move the item out of the root.
        File newFile = within(new File(file.getParent(), param.getName()));
        if (newFile.exists()) {
            throw new BusinessException("The item already exists");
        }
        // renameTo reports failure only as false, so that is turned into an error here.
        if (!file.renameTo(newFile)) {
            throw new BusinessException("Failed to rename item");
        }
        return toNode(newFile);
    }

    @Override
    public void delete(DeleteParam param) throws Exception {
        Node node = param.getNode();
        File file = within(new File(node.getId()));
        if (!file.exists()) {
            throw new BusinessException("Item does not exist");
        }
        delete(file);
    }

    /**
     * Children are removed first, because File.delete fails on a folder that is not empty. If one
     * delete fails, items removed before it stay removed.
     */
    private void delete(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null) {
                throw new BusinessException("Permission denied for the path");
            }
            for (File f : files) {
                delete(f);
            }
        }
        if (!file.delete()) {
            throw new BusinessException("Failed to delete item");
        }
    }

    @Override
    public void close() {}

}
