/*
 * Checks the migration of the older XML files by calling Main's private loadLocalData through
 * reflection. Each case resets the run folder, removes the old reglas folder next to ./conf and
 * clears the migrated flag. The main case writes users.xml and apps.xml into ./conf and one rule
 * into reglas, then checks the parsed users and apps. It also checks that references by alias
 * point to the very objects that were loaded, that the rule was moved into ./conf and reglas was
 * removed, and that the migrated flag is set. A truncated users.xml must fail with a load error.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import application.Main;
import exceptions.JsonParsingException;
import models.AdminParameters;
import models.LocalUser;
import models.SignApp;
import models.VerifyApp;
import support.MainWindowTest;

/** Migration of the older version's files, through Main's local load. */
class XMLParsersTest {

	private static final Path CONF = MainWindowTest.CONF;
	/**
	 * The old rules folder sits next to ./conf, in the run folder itself.
	 */
	private static final Path OLD_RULES = CONF.resolveSibling("reglas");

	@BeforeEach
	void layOut() throws Exception {
		MainWindowTest.resetRunFolder();
		// resetRunFolder does not touch reglas, so it is deleted here.
		MainWindowTest.deleteTree(OLD_RULES);
		// AdminParameters is a singleton, so the migrated flag would otherwise carry over from an
		// earlier run.
		AdminParameters.getInstance().setMigrated(false);
	}

	@Test
	void localMigrationReadsUsersAppsAndMovesTheRules() throws Throwable {
		// luis has no administrator or password attributes, so the missing administrator flag
		// should read as false.
		Files.write(CONF.resolve("users.xml"), ("<users>"
				+ "<localUser alias=\"ana\" keystore=\"ks.p12\" certificateAlias=\"a1\" administrator=\"false\" password=\"\"/>"
				+ "<localUser alias=\"luis\" keystore=\"ks.p12\" certificateAlias=\"l1\"/>"
				+ "<remoteUser alias=\"banco\" dn=\"CN=Banco\" cer=\"\"/></users>").getBytes());
		// The genericMode and verifyRevoked attributes go to the apps list, and associated becomes
		// isTxRelated on the sign app.
		Files.write(CONF.resolve("apps.xml"), ("<apps genericMode=\"XADES_ENVELOPED\" xadesSchema=\"s.xsd\" verifyRevoked=\"true\">"
				+ "<signApp name=\"nominas\" signMode=\"PKCS7_ATTACHED\" signDirectory=\"/f\" dataDirectory=\"/d\" associated=\"true\" template=\"\">"
				+ "<user id=\"ana\" counterSigner=\"luis\"/><user id=\"luis\"/></signApp>"
				+ "<verifyApp name=\"facturas\" signMode=\"XADES_DETACHED\" signDirectory=\"/f2\" dataDirectory=\"/d2\" policy=\"p.xml\"/>"
				+ "</apps>").getBytes());
		Files.createDirectories(OLD_RULES);
		// The rule names banco, the remote user from users.xml, by its alias.
		Files.write(OLD_RULES.resolve("facturas.json"), ("{\"aplicacion\":\"facturas\",\"reglas\":[{\"n_regla\":1,"
				+ "\"firmas_obligatorias\":1,\"grupos_obligatorios\":0,\"usuarios\":[{\"usuario_id\":\"banco\","
				+ "\"firma_obligatoria\":true}],\"grupos\":[]}]}").getBytes());

		loadLocalData();

		AdminParameters params = AdminParameters.getInstance();
		assertTrue(params.hasMigrated());
		LocalUser ana = params.getUsers().getLocalUsers().get(0);
		LocalUser luis = params.getUsers().getLocalUsers().get(1);
		assertEquals("a1", ana.getCertificateAlias());
		assertFalse(luis.isAdministrator());
		assertEquals("CN=Banco", params.getUsers().getRemoteUsers().get(0).getDN());
		assertEquals("XADES_ENVELOPED", params.getAppsList().getGenericMode());
		assertTrue(params.getAppsList().isVerifyRev());
		SignApp nominas = params.getAppsList().getSignApps().get(0);
		assertTrue(nominas.isTxRelated());
		// The users of an app are linked to the same LocalUser objects loaded from users.xml, not
		// to copies.
		assertSame(ana, nominas.getUsers().get(0).getUser());
		assertSame(luis, nominas.getUsers().get(0).getCounterSigner());
		// A user entry without a counterSigner gets null.
		assertNull(nominas.getUsers().get(1).getCounterSigner());
		VerifyApp facturas = params.getAppsList().getVerifyApps().get(0);
		assertEquals("p.xml", facturas.getXadesPolicy());
		assertTrue(Files.exists(CONF.resolve("facturas.json")));
		assertFalse(Files.exists(OLD_RULES));
		// The user in the migrated rule is the same RemoteUser object as in the users list.
		assertSame(params.getUsers().getRemoteUsers().get(0),
				facturas.getRuleList().getRules().get(0).getAllUsers().get(0).getUser());
	}

	@Test
	void malformedUsersFileIsALoadError() throws Exception {
		// The XML breaks off mid-element.
		Files.write(CONF.resolve("users.xml"), "<users><localUser alias=\"ana\"".getBytes());
		// The malformed XML is reported as a JsonParsingException.
		JsonParsingException error = assertThrows(JsonParsingException.class, this::loadLocalData);
		assertTrue(error.getMessage().contains("mal formado"), error.getMessage());
	}

	private void loadLocalData() throws Throwable {
		// loadLocalData is private and takes the AdminParameters instance.
		Method load = Main.class.getDeclaredMethod("loadLocalData", AdminParameters.class);
		load.setAccessible(true);
		try {
			load.invoke(new Main(), AdminParameters.getInstance());
		} catch (InvocationTargetException e) {
			// The reflective call wraps whatever the method throws, so the cause is rethrown to
			// let assertThrows see the real type.
			throw e.getCause();
		}
	}
}
