/*
 * Runs the same walk over each drive type that needs no provider: a local folder and FTP, SFTP and
 * WebDAV servers. The servers start once per class, with roots under a shared temp folder. Each
 * test puts files on disk directly, works them through the HTTP API, and checks both the JSON
 * answers and the disk. Further tests cover refused connections, the free tier's one drive per
 * type, rename clashes, and paging of long folders.
 */
package tools.mv.backend;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The drive and file jobs of the four drive types that need no provider, against real servers on
 * loopback. Each test works in a fresh folder of its server.
 */
class DriveApiTest extends ApiTestBase {
    /**
     * Static, so JUnit makes one folder for the whole class and the server roots outlive single
     * tests.
     */
    @TempDir
    static Path servers;
    static Path ftpRoot, sftpRoot, davRoot;
    static int ftpPort, sftpPort, davPort;

    /**
     * A new folder for each test, used as the local drive's root.
     */
    @TempDir
    Path local;

    /**
     * The servers start once before all tests; the returned ports go into the auth JSON.
     */
    @BeforeAll
    static void startServers() throws Exception {
        ftpRoot = Files.createDirectory(servers.resolve("ftp"));
        sftpRoot = Files.createDirectory(servers.resolve("sftp"));
        davRoot = Files.createDirectory(servers.resolve("dav"));
        ftpPort = TestServers.ftp(ftpRoot);
        sftpPort = TestServers.sftp(sftpRoot);
        davPort = TestServers.webdav(davRoot);
    }

    private static String ftpAuth(String path, String password) {
        // Asks for passive mode on top of the common fields.
        return serverAuth("FTP", ftpPort, path, password, ",\"passive\":true");
    }

    private static String sftpAuth(String path, String password) {
        return serverAuth("SFTP", sftpPort, path, password, "");
    }

    /**
     * WebDAV takes its root as a url whose path is the folder under the server root, with no
     * leading slash in folder.
     */
    private static String davAuth(String folder) {
        return "{\"type\":\"WebDAV\",\"webdav\":{\"url\":\"http://127.0.0.1:" + davPort + "/" + folder
                + "\",\"username\":\"user\",\"password\":\"pass\"}}";
    }

    @Test
    void localDrive() throws Exception {
        walk("LocalDrive", addLocalDrive(local.toString()), local, "local");
    }

    @Test
    void ftp() throws Exception {
        // Each server test makes its own folder under the server root, so tests that share a
        // server do not see each other's files.
        Path root = Files.createDirectory(ftpRoot.resolve("walk"));
        walk("FTP", addDrive(ftpAuth("/walk", "pass")), root, "ftp");
    }

    @Test
    void sftp() throws Exception {
        Path root = Files.createDirectory(sftpRoot.resolve("walk"));
        walk("SFTP", addDrive(sftpAuth("/walk", "pass")), root, "sftp");
    }

    @Test
    void webdav() throws Exception {
        Path root = Files.createDirectory(davRoot.resolve("walk"));
        walk("WebDAV", addDrive(davAuth("walk")), root, "webdav");
    }

    /**
     * list, space, open, mkdir, rename and delete of files, then rename and delete of the drive.
     */
    private void walk(String type, String id, Path disk, String section) throws Exception {
        Files.writeString(disk.resolve("a.txt"), "hello");
        // A JSON fragment reused in every request body of the walk.
        String drive = "\"id\":\"" + id + "\"";

        JsonNode drives = data(apiGet("/api/drive/list"));
        // Only this drive exists, since the base deletes all drives before each test.
        assertEquals(1, drives.size());
        assertEquals(type, drives.get(0).get("type").asText());

        // base true asks for the drive's connection section, which must come back without a
        // password value.
        JsonNode base = data(apiPost("/api/drive/space", "{" + drive + ",\"base\":true}"));
        assertTrue(base.get(section).isObject());
        assertFalse(base.get(section).hasNonNull("password"));
        // Without base the same section is still returned.
        assertTrue(data(apiPost("/api/drive/space", "{" + drive + "}")).get(section).isObject());

        JsonNode docs = data(apiPost("/api/file/mkdir", "{" + drive + ",\"param\":{\"name\":\"docs\"}}"));
        assertTrue(Files.isDirectory(disk.resolve("docs")));
        Files.writeString(disk.resolve("docs/in.txt"), "inside");

        // An empty param lists the root. Folders sort before files, giving docs and then a.txt.
        JsonNode root = data(apiPost("/api/file/open", "{" + drive + ",\"param\":{}}")).get("nodes");
        assertEquals(List.of("docs", "a.txt"), names(root));
        // a.txt holds "hello", five bytes.
        assertEquals(5, root.get(1).get("size").asLong());
        // The node returned by mkdir is sent back as it is to open that folder.
        JsonNode inside = data(apiPost("/api/file/open", "{" + drive + ",\"param\":{\"node\":" + json(docs) + "}}")).get("nodes");
        assertEquals(List.of("in.txt"), names(inside));

        // The rename returns the new node and keeps the file's contents.
        JsonNode renamed = data(apiPost("/api/file/rename", "{" + drive + ",\"param\":{\"node\":" + json(root.get(1)) + ",\"name\":\"b.txt\"}}"));
        assertEquals("b.txt", renamed.get("name").asText());
        assertFalse(renamed.get("dir").asBoolean());
        assertEquals("hello", Files.readString(disk.resolve("b.txt")));

        // Deleting docs also removes in.txt inside it, so deleting a folder takes its contents
        // too.
        data(apiPost("/api/file/delete", "{" + drive + ",\"param\":{\"node\":" + json(renamed) + "}}"));
        data(apiPost("/api/file/delete", "{" + drive + ",\"param\":{\"node\":" + json(root.get(0)) + "}}"));
        assertEquals(0, data(apiPost("/api/file/open", "{" + drive + ",\"param\":{}}")).get("nodes").size());
        assertFalse(Files.exists(disk.resolve("docs")));

        // Renaming the drive changes its display name only; the answer carries the new name.
        assertEquals("Mine", data(apiPost("/api/drive/rename", "{" + drive + ",\"name\":\"Mine\"}")).get("name").asText());
        data(apiPost("/api/drive/delete", "{" + drive + "}"));
        assertEquals(0, data(apiGet("/api/drive/list")).size());
    }

    private static List<String> names(JsonNode nodes) {
        List<String> names = new ArrayList<>();
        nodes.forEach(node -> names.add(node.get("name").asText()));
        return names;
    }

    @Test
    void badConnectionsSaveNoDrive() throws Exception {
        // A plain file, to point a local drive at something that is not a folder.
        Files.writeString(local.resolve("file"), "x");
        assertEquals("Path does not exist", apiPost("/api/drive/auth", "{\"type\":\"LocalDrive\",\"local\":{\"path\":" + json(local.resolve("none").toString()) + "}}").get("msg").asText());
        assertEquals("Path is not a folder", apiPost("/api/drive/auth", "{\"type\":\"LocalDrive\",\"local\":{\"path\":" + json(local.resolve("file").toString()) + "}}").get("msg").asText());
        // The FTP reply code comes through in the message; 530 is the standard code for a failed
        // login.
        assertTrue(apiPost("/api/drive/auth", ftpAuth("", "wrong")).get("msg").asText().startsWith("530"));
        assertEquals("error", apiPost("/api/drive/auth", sftpAuth("", "wrong")).get("status").asText());
        // A root that does not exist is refused at auth time, not on first use.
        assertEquals("error", apiPost("/api/drive/auth", sftpAuth("/none", "pass")).get("status").asText());
        assertEquals("Drive type does not exist", apiPost("/api/drive/auth", "{\"type\":\"Disk\"}").get("msg").asText());
        assertEquals(0, data(apiGet("/api/drive/list")).size());
    }

    @Test
    void freeTierKeepsOneDrivePerType() throws Exception {
        addLocalDrive(local.toString());
        // A second drive of the same type is refused with a warn, even though it points at another
        // folder.
        JsonNode second = apiPost("/api/drive/auth", "{\"type\":\"LocalDrive\",\"local\":{\"path\":" + json(servers.toString()) + "}}");
        assertEquals("warn", second.get("status").asText());
        assertTrue(second.get("msg").asText().startsWith("The free version allows only one drive"));
    }

    @Test
    void renameOntoAnExistingNameIsRefused() throws Exception {
        Files.writeString(local.resolve("a.txt"), "a");
        Files.writeString(local.resolve("b.txt"), "b");
        String localId = addLocalDrive(local.toString());
        // Only the node id, here the local path, is sent; the clash with b.txt is found on the
        // drive side.
        JsonNode res = apiPost("/api/file/rename", "{\"id\":\"" + localId + "\",\"param\":{\"node\":{\"id\":" + json(local.resolve("a.txt").toString()) + "},\"name\":\"b.txt\"}}");
        assertEquals("The item already exists", res.get("msg").asText());

        Path dav = Files.createDirectory(davRoot.resolve("rename"));
        Files.writeString(dav.resolve("a.txt"), "a");
        Files.writeString(dav.resolve("b.txt"), "b");
        String davId = addDrive(davAuth("rename"));
        String url = "http://127.0.0.1:" + davPort + "/rename/a.txt";
        // For WebDAV the node id is the file's full url.
        res = apiPost("/api/file/rename", "{\"id\":\"" + davId + "\",\"param\":{\"node\":{\"id\":\"" + url + "\"},\"name\":\"b.txt\"}}");
        assertEquals("Name already exists: b.txt", res.get("msg").asText());
        // The refused rename leaves a.txt with its contents.
        assertEquals("a", Files.readString(dav.resolve("a.txt")));
    }

    @Test
    void longListingsArePagedByAThousand() throws Exception {
        // 1500 files make the listing span two pages.
        for (int i = 0; i < 1500; i++) {
            Files.createFile(local.resolve("f" + i));
        }
        String drive = "\"id\":\"" + addLocalDrive(local.toString()) + "\"";
        JsonNode first = data(apiPost("/api/file/open", "{" + drive + ",\"param\":{}}"));
        assertEquals(1000, first.get("nodes").size());
        // next is the start offset of the following page, as text. Here the first page holds 0 to
        // 999, so next is "1000", and the last page has next null.
        assertEquals("1000", first.get("next").asText());
        JsonNode last = data(apiPost("/api/file/open", "{" + drive + ",\"param\":{\"start\":\"1000\"}}"));
        assertEquals(500, last.get("nodes").size());
        assertTrue(last.get("next").isNull());
    }
}
