package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

import models.AppUser;
import models.LocalUser;
import models.SignApp;
import support.MainWindowTest;
import util.JSONParser;

class SignAppsTest extends MainWindowTest {

	private static final String USERS = "{\"localUsers\":[{\"id\":\"ana\",\"keystore\":\"ks.p12\",\"alias\":\"a\"},"
			+ "{\"id\":\"luis\",\"keystore\":\"ks.p12\",\"alias\":\"l\"}],\"remoteUsers\":[]}";
	private static final String APP = "{\"name\":\"firma1\",\"signMode\":\"XADES_ENVELOPED\",\"dataDirectory\":\"/d\","
			+ "\"signDirectory\":\"/f\",\"verifyRevoked\":false,\"associated\":false,\"template\":\"p.xml\","
			+ "\"users\":[{\"user\":\"ana\",\"counterSigner\":\"luis\"}]}";

	/** The PKCS7 test starts from a saved app with its users, so it also covers reading them back. */
	private boolean withApp;

	SignAppsTest(TestInfo info) {
		withApp = info.getTestMethod().get().getName().startsWith("pkcs7");
	}

	@Override
	protected void prepare() throws Exception {
		Files.write(CONF.resolve("users.json"), USERS.getBytes());
		Files.write(CONF.resolve("apps.json"), ("{\"signApps\":[" + (withApp ? APP : "") + "],\"verifyApps\":[]}").getBytes());
	}

	@Test
	void addFillLinkUsersAndSave() throws Exception {
		clickOn("Aplicaciones de firma").clickOn("Añadir aplicación");
		List<TextField> fields = new ArrayList<>(from(row()).lookup(".text-field").queryAllAs(TextField.class));
		String[] values = { "firma1", "/tmp/firmas", "/tmp/datos", "plantilla.xml" };
		for (int i = 0; i < values.length; i++)
			clickOn(fields.get(i)).write(values[i]).type(KeyCode.ENTER);
		clickOn(from(row()).lookup(".combo-box").queryAs(Node.class)).clickOn("XADES_ENVELOPED");
		clickOn(from(row()).lookup(".check-box").queryAs(Node.class));
		clickOn("firma1").clickOn("Añadir firmante");
		clickOn(userCombo(0)).clickOn("ana");
		clickOn(userCombo(1)).clickOn("luis");
		clickOn("Guardar");

		SignApp app = JSONParser.getApps().getSignApps().get(0);
		assertEquals("firma1|XADES_ENVELOPED|/tmp/firmas|/tmp/datos|plantilla.xml", String.join("|", app.getName(),
				app.getSignMode(), app.getSignDir(), app.getDataDir(), app.getXadesTemplate()));
		assertTrue(app.isVerify());
		AppUser user = app.getUsers().get(0);
		assertEquals("ana luis", user.getUser().getAlias() + " " + user.getCounterSigner().getAlias());
	}

	@Test
	void pkcs7ModeClearsCounterSignersAndSaves() throws Exception {
		clickOn("Aplicaciones de firma").clickOn("firma1");
		assertEquals("luis", userCombo(1).getValue().getAlias());
		clickOn(from(row()).lookup(".combo-box").queryAs(Node.class)).clickOn("PKCS7_DETACHED");
		DialogPane notice = lookup(".dialog-pane").queryAs(DialogPane.class);
		assertEquals("Funcionalidad no disponible", notice.getHeaderText());
		clickOn(from(notice).lookup(".button").queryButton());
		assertTrue(userCombo(1).isDisabled());
		// Without a window manager, moving the pointer onto the popup after the notice hides it: use the keys.
		clickOn(from(row()).lookup(".combo-box").queryAs(Node.class)).type(KeyCode.DOWN, KeyCode.ENTER);
		assertFalse(userCombo(1).isDisabled());
		clickOn("Guardar");

		SignApp app = JSONParser.getApps().getSignApps().get(0);
		assertEquals("XADES_ENVELOPED ana", app.getSignMode() + " " + app.getUsers().get(0).getUser().getAlias());
		assertNull(app.getUsers().get(0).getCounterSigner());
	}

	private Node row() {
		return lookup("#appsTable .table-row-cell").query();
	}

	@SuppressWarnings("unchecked")
	private ComboBox<LocalUser> userCombo(int column) {
		return new ArrayList<>(lookup("#usersTable .combo-box").queryAllAs(ComboBox.class)).get(column);
	}
}
