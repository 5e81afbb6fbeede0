package support;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.List;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import com.jcraft.jsch.JSchException;

import models.AdminParameters;
import util.SshConnection;

/**
 * Embedded SFTP server (Apache MINA SSHD) on 127.0.0.1 for the remote mode tests: password login,
 * an EC host key written into the known_hosts of a temporary user.home, files under root/server.
 */
public final class SftpTestServer {

	public static final String PASSWORD = "secreto";

	private static SshServer sshd;
	private static String userHome;

	private SftpTestServer() {
	}

	/** Starts the server; the client sees root/server as "/". */
	public static Path start(Path root) throws IOException {
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(root.resolve("hostkey"));
		keys.setAlgorithm("EC");
		sshd.setKeyPairProvider(keys);
		sshd.setPasswordAuthenticator((user, password, session) -> "admin".equals(user) && PASSWORD.equals(password));
		Path files = Files.createDirectories(root.resolve("server"));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(files));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		sshd.start();
		PublicKey key = keys.loadKeys(null).iterator().next().getPublic();
		Path home = root.resolve("home");
		Files.createDirectories(home.resolve(".ssh"));
		Files.writeString(home.resolve(".ssh/known_hosts"),
				"[127.0.0.1]:" + sshd.getPort() + " " + PublicKeyEntry.toString(key) + "\n");
		userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		return files;
	}

	/** Connects as the program does, with /admin as the deployment folder. */
	public static SshConnection connect(String password) throws JSchException {
		SshConnection connection = new SshConnection("127.0.0.1", Integer.toString(sshd.getPort()), "admin",
				password, "/admin");
		connection.connect();
		return connection;
	}

	public static void stop() throws IOException {
		AdminParameters.getInstance().setSshConnection(null);
		System.setProperty("user.home", userHome);
		sshd.stop(true);
	}
}
