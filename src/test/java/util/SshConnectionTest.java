/*
 * Runs remote mode end to end against the embedded SFTP server. The setup seeds the server with
 * users.json, apps.json, a rule file for app1, a rule in the old reglas folder and the stub
 * xades.properties. Once the connection is set in AdminParameters, the test migrates the old rule
 * and loads users, apps, rules and the XAdES settings from the server. It then edits one user and
 * the port, writes everything back and reads the resulting files straight from the server folder.
 * A second case checks that a wrong password is refused.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jcraft.jsch.JSchException;

import models.AdminParameters;
import models.XAdESConfiguration;
import support.SftpTestServer;

class SshConnectionTest {

	/**
	 * Static, because the server is started once in BeforeAll and both cases share it.
	 */
	@TempDir
	static Path root;
	static Path server;

	@BeforeAll
	static void start() throws Exception {
		server = SftpTestServer.start(root);
		Path conf = Files.createDirectories(server.resolve("admin/conf"));
		Files.writeString(conf.resolve("users.json"),
				"{\"localUsers\":[],\"remoteUsers\":[{\"id\":\"remoto1\",\"dn\":\"CN=Remoto 1\"}]}");
		Files.writeString(conf.resolve("apps.json"), "{\"signApps\":[],\"verifyApps\":[{\"name\":\"app1\","
				+ "\"signMode\":\"PKCS7_ATTACHED\",\"dataDirectory\":\"/d\",\"signDirectory\":\"/s\","
				+ "\"verifyRevoked\":false,\"associated\":false,\"policy\":\"\"}]}");
		Files.writeString(conf.resolve("app1.json"), "{\"aplicacion\":\"app1\",\"reglas\":[]}");
		Files.createDirectories(server.resolve("admin/reglas"));
		Files.writeString(server.resolve("admin/reglas/viejo.json"), "{\"aplicacion\":\"viejo\",\"reglas\":[]}");
		Files.createDirectories(server.resolve("SignatureServices/conf"));
		// Unlike MainWindowTest, this has no default for stubs.dir, so the property has to be set.
		Files.copy(Paths.get(System.getProperty("stubs.dir"), "SignatureServices/conf/xades.properties"),
				server.resolve("SignatureServices/conf/xades.properties"));
	}

	@AfterAll
	static void stop() throws Exception {
		SftpTestServer.stop();
	}

	@Test
	void loadsTheServerConfigurationAndSavesItBack() throws Exception {
		SshConnection connection = SftpTestServer.connect(SftpTestServer.PASSWORD);
		AdminParameters params = AdminParameters.getInstance();
		// With the connection set here, firstLoad and exportProperties work on the server's
		// xades.properties, as the port checks before and after show.
		params.setSshConnection(connection);
		// The old rules folder is migrated on the server itself.
		connection.copyOldRule("viejo.json");
		assertEquals("{\"aplicacion\":\"viejo\",\"reglas\":[]}", Files.readString(server.resolve("admin/conf/viejo.json")));

		params.setUsers(JSONParser.getUsersFromConnection(connection));
		params.setAppsList(JSONParser.getAppsFromConnection(connection));
		JSONParser.readRulesFromConnection(params.getAppsList().getVerifyApps(), connection);
		XAdESConfiguration xades = XAdESConfiguration.getInstance();
		xades.firstLoad();
		assertEquals("remoto1", params.getUsers().getRemoteUsers().get(0).getAlias());
		assertEquals("app1", params.getAppsList().getVerifyApps().get(0).getName());
		// 8443 comes from the stub xades.properties copied to the server.
		assertEquals("8443", xades.getPort());

		params.getUsers().getRemoteUsers().get(0).setAlias("remoto2");
		xades.setPort("9443");
		xades.exportProperties();
		JSONParser.writeUsersToConnection(params.getUsers(), connection);
		JSONParser.writeAppsToConnection(params.getAppsList(), connection);
		// Rules are written last, after the apps list they are matched against.
		JSONParser.writeRulesToConnection(params.getAppsList().getVerifyApps(), connection);
		connection.disconnect();

		assertTrue(Files.readString(server.resolve("admin/conf/users.json")).contains("\"id\":\"remoto2\""));
		assertTrue(Files.readString(server.resolve("admin/conf/apps.json")).contains("\"name\":\"app1\""));
		assertTrue(Files.readString(server.resolve("SignatureServices/conf/xades.properties"))
				.contains("puertoEditranXades=9443"));
		assertTrue(Files.exists(server.resolve("admin/conf/app1.json")));
		// A rule file without its application is removed from the server.
		assertFalse(Files.exists(server.resolve("admin/conf/viejo.json")));
	}

	@Test
	void aWrongPasswordIsRefused() {
		// "Auth fail" is the message JSch gives when the server rejects the password.
		JSchException e = assertThrows(JSchException.class, () -> SftpTestServer.connect("mala"));
		assertEquals("Auth fail", e.getMessage());
	}
}
