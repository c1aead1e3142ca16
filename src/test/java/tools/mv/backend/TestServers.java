package tools.mv.backend;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * FTP, SFTP and WebDAV servers on loopback, each serving one folder, for the drive tests.
 * User "user", password "pass".
 */
public class TestServers {
    public static final String USER = "user";
    public static final String PASS = "pass";

    /**
     * Returns the port; the server runs until the JVM ends. It lets in the 26 sessions that a run of
     * a folder between two FTP drives opens (13 a drive), where Apache FtpServer's default is 10.
     */
    public static int ftp(Path root) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ConnectionConfigFactory connections = new ConnectionConfigFactory();
        connections.setMaxLogins(26);
        factory.setConnectionConfig(connections.createConnectionConfig());
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASS);
        user.setHomeDirectory(root.toString());
        user.setAuthorities(List.of(new WritePermission()));
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        return factory.getListener("default").getPort();
    }

    public static int sftp(Path root) throws Exception {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        // One host key kept under target/, so the known_hosts entries of earlier runs stay valid.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Path.of("target", "test-sftp-host.key")));
        server.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASS.equals(password));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.start();
        return server.getPort();
    }

    /**
     * Tomcat's own WebdavServlet, writable, at the root of a context on its own port.
     */
    public static int webdav(Path root) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(root.resolveSibling(root.getFileName() + "-tomcat").toString());
        tomcat.setHostname("127.0.0.1");
        tomcat.setPort(0);
        Context context = tomcat.addContext("", root.toString());
        Wrapper servlet = Tomcat.addServlet(context, "webdav", new WebdavServlet());
        servlet.addInitParameter("readonly", "false");
        servlet.addInitParameter("listings", "true");
        context.addServletMappingDecoded("/*", "webdav");
        tomcat.getConnector();
        tomcat.start();
        return tomcat.getConnector().getLocalPort();
    }

    /**
     * Starts all three on folders under /tmp and prints their ports, for trying the API by hand.
     */
    public static void main(String[] args) throws Exception {
        for (String name : new String[]{"ftp", "sftp", "webdav"}) {
            new File("/tmp/mv-" + name).mkdirs();
        }
        System.out.println("ftp " + ftp(Path.of("/tmp/mv-ftp")));
        System.out.println("sftp " + sftp(Path.of("/tmp/mv-sftp")));
        System.out.println("webdav " + webdav(Path.of("/tmp/mv-webdav")));
    }
}
