/*
 * Runs DirectoryBuilder against the embedded SFTP server, logging in with /admin as the deployment
 * folder. Each builder keeps a current remote path, its navigation methods move it, and
 * getDirectoryStructure lists that directory as RemoteFileAttrs, filtered by the VISIBILITY given
 * to the constructor.
 */
package remoteExplorer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import support.SftpTestServer;
import util.SshConnection;

class DirectoryBuilderTest {

	/**
	 * The server files, host key and temporary user.home all go in this folder.
	 */
	@TempDir
	Path root;

	/**
	 * Stops the server and puts user.home back.
	 */
	@AfterAll
	static void stop() throws Exception {
		SftpTestServer.stop();
	}

	private static Set<String> names(DirectoryBuilder builder) throws Exception {
		// Names are compared as a set, so listing order does not matter.
		return builder.getDirectoryStructure().stream().map(RemoteFileAttrs::getFileName).collect(Collectors.toSet());
	}

	@Test
	void browsesFromTheDeploymentFolderAndShowsFoldersOnlyWhenAsked() throws Exception {
		Path server = SftpTestServer.start(root);
		Files.createDirectories(server.resolve("admin/conf"));
		Files.writeString(server.resolve("admin/notes.txt"), "x");
		Files.createDirectories(server.resolve("SignatureServices/politicas"));
		Files.writeString(server.resolve("SignatureServices/politicas/politica.xml"), "<p/>");
		SshConnection connection = SftpTestServer.connect(SftpTestServer.PASSWORD);

		DirectoryBuilder all = new DirectoryBuilder(connection, DirectoryBuilder.VISIBILITY.ALL);
		all.goToHomeDir();
		// The home directory is the deployment folder.
		assertEquals("/admin", all.getCurrentPath());
		assertEquals(Set.of("conf", "notes.txt"), names(all));
		all.changeDirectory("conf");
		assertEquals("/admin/conf", all.getCurrentPath());
		// From /admin/conf, the first goBack reaches /admin and the second reaches the server
		// root.
		all.goBack();
		all.goBack();
		assertEquals(Set.of("admin", "SignatureServices"), names(all));
		// A relative folder resolves from the deployment folder, wherever the explorer stands.
		all.goToDir("../SignatureServices/politicas");
		// politicas holds only one file, so index 0 is that file.
		RemoteFileAttrs policy = all.getDirectoryStructure().get(0);
		assertEquals("/SignatureServices/politicas/politica.xml", policy.getFullFilePath());
		assertEquals(false, policy.isDir());

		DirectoryBuilder folders = new DirectoryBuilder(connection, DirectoryBuilder.VISIBILITY.FOLDERS_ONLY);
		folders.goToHomeDir();
		// FOLDERS_ONLY hides notes.txt and keeps conf.
		assertEquals(Set.of("conf"), names(folders));
		connection.disconnect();
	}
}
