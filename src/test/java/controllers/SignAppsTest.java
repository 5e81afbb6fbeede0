/*
 * Tests the sign applications screen over users ana and luis, with an apps.json whose content
 * depends on the test method's name. The constructor reads that name before any instance method
 * runs, so prepare can use the flags it sets. Tests starting with pkcs7 begin from the saved app
 * firma1, where ana is counter-signed by luis; the pkcs7AppShown test also has firma7, a copy in
 * PKCS7_ATTACHED mode. Together the tests cover adding and saving an app, how a PKCS7 mode clears
 * counter-signers, and that a mode cell reused after a deletion shows the right app's value.
 */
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
import javafx.scene.control.TableRow;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

import models.AdminParameters;
import models.AppUser;
import models.LocalUser;
import models.SignApp;
import models.SignMode;
import support.MainWindowTest;
import util.JSONParser;

class SignAppsTest extends MainWindowTest {

	private static final String USERS = "{\"localUsers\":[{\"id\":\"ana\",\"keystore\":\"ks.p12\",\"alias\":\"a\"},"
			+ "{\"id\":\"luis\",\"keystore\":\"ks.p12\",\"alias\":\"l\"}],\"remoteUsers\":[]}";
	private static final String APP = "{\"name\":\"firma1\",\"signMode\":\"XADES_ENVELOPED\",\"dataDirectory\":\"/d\","
			+ "\"signDirectory\":\"/f\",\"verifyRevoked\":false,\"associated\":false,\"template\":\"p.xml\","
			+ "\"users\":[{\"user\":\"ana\",\"counterSigner\":\"luis\"}]}";

	/** The PKCS7 tests start from a saved app with its users, so they also cover reading them back. */
	private boolean withApp;

	/** A second saved app is already in a PKCS7 mode. */
	private boolean savedPkcs7;

	SignAppsTest(TestInfo info) {
		// pkcs7ModeClearsCounterSignersAndSaves sets only withApp,
		// pkcs7AppShownWithoutNoticeKeepsItsUsers sets both flags, and the other tests set
		// neither.
		withApp = info.getTestMethod().get().getName().startsWith("pkcs7");
		savedPkcs7 = info.getTestMethod().get().getName().startsWith("pkcs7AppShown");
	}

	@Override
	protected void prepare() throws Exception {
		Files.write(CONF.resolve("users.json"), USERS.getBytes());
		// firma7 is built by replacing text across the whole JSON; this works because "firma1" and
		// "XADES_ENVELOPED" each occur once in APP.
		String app = savedPkcs7 ? APP + "," + APP.replace("firma1", "firma7").replace("XADES_ENVELOPED", "PKCS7_ATTACHED") : APP;
		Files.write(CONF.resolve("apps.json"), ("{\"signApps\":[" + (withApp ? app : "") + "],\"verifyApps\":[]}").getBytes());
	}

	@Test
	void addFillLinkUsersAndSave() throws Exception {
		clickOn("Aplicaciones de firma").clickOn("Añadir aplicación");
		// Row 0's text fields come in screen order: name, sign directory, data directory and
		// template, matching the order of values.
		List<TextField> fields = new ArrayList<>(from(row()).lookup(".text-field").queryAllAs(TextField.class));
		String[] values = { "firma1", "/tmp/firmas", "/tmp/datos", "plantilla.xml" };
		for (int i = 0; i < values.length; i++)
			clickOn(fields.get(i)).write(values[i]).type(KeyCode.ENTER);
		clickOn(from(row()).lookup(".combo-box").queryAs(Node.class)).clickOn("XADES_ENVELOPED");
		clickOn(from(row()).lookup(".check-box").queryAs(Node.class));
		// Selecting the firma1 row shows its users table, where the signer row is added.
		clickOn("firma1").clickOn("Añadir firmante");
		clickOn(userCombo(0)).clickOn("ana");
		clickOn(userCombo(1)).clickOn("luis");
		clickOn("Guardar");

		SignApp app = JSONParser.getApps().getSignApps().get(0);
		assertEquals("firma1|XADES_ENVELOPED|/tmp/firmas|/tmp/datos|plantilla.xml", String.join("|", app.getName(),
				app.getSignMode(), app.getSignDir(), app.getDataDir(), app.getXadesTemplate()));
		// isVerify reflects the row's check box ticked above.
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
		// Once the notice is closed, the counter-signer combo is disabled while a PKCS7 mode is
		// selected.
		assertTrue(userCombo(1).isDisabled());
		// Without a window manager, moving the pointer onto the popup after the notice hides it: use the keys.
		clickOn(from(row()).lookup(".combo-box").queryAs(Node.class)).type(KeyCode.DOWN, KeyCode.ENTER);
		// One step down from the current mode lands on XADES_ENVELOPED, as the saved mode below
		// shows, and re-enables the combo.
		assertFalse(userCombo(1).isDisabled());
		clickOn("Guardar");

		SignApp app = JSONParser.getApps().getSignApps().get(0);
		assertEquals("XADES_ENVELOPED ana", app.getSignMode() + " " + app.getUsers().get(0).getUser().getAlias());
		// luis does not come back: the PKCS7 switch cleared him, and the return to a XAdES mode
		// does not restore him.
		assertNull(app.getUsers().get(0).getCounterSigner());
	}

	@Test
	void deletedAppsModeIsNotShownForTheNextApp() {
		// Two rows are added; only row 0 is named sobra and given a mode.
		clickOn("Aplicaciones de firma").clickOn("Añadir aplicación").clickOn("Añadir aplicación");
		clickOn(from(row()).lookup(".text-field").queryAs(Node.class)).write("sobra").type(KeyCode.ENTER);
		clickOn(from(row()).lookup(".combo-box").queryAs(Node.class)).clickOn("XADES_ENVELOPED");
		// The mode cell of sobra moves to the other app, which has no mode.
		clickOn("sobra").clickOn("Borrar aplicación");
		// After the deletion, row 0 holds the app with no mode, so its combo must be empty.
		assertNull(from(row()).lookup(".combo-box").queryComboBox().getValue());
	}

	@Test
	void pkcs7AppShownWithoutNoticeKeepsItsUsers() {
		// Exceptions on the FX thread go to that thread's uncaught handler and never reach the
		// test, so they are collected in errors for the duration of the clicks. The handler is
		// held in an array so the lambdas can set it, and the old one is put back in finally.
		List<Throwable> errors = new ArrayList<>();
		Thread.UncaughtExceptionHandler[] previous = new Thread.UncaughtExceptionHandler[1];
		interact(() -> {
			previous[0] = Thread.currentThread().getUncaughtExceptionHandler();
			Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> errors.add(e));
		});
		try {
			// The mode cell that showed firma1 moves to firma7.
			clickOn("Aplicaciones de firma").clickOn("firma1").clickOn("Borrar aplicación");
		} finally {
			interact(() -> Thread.currentThread().setUncaughtExceptionHandler(previous[0]));
		}
		// Showing firma7's saved PKCS7_ATTACHED in the reused cell must raise no exception.
		assertEquals(List.of(), errors);
		assertEquals(SignMode.PKCS7_ATTACHED, from(row()).lookup(".combo-box").queryComboBox().getValue());
		// firma7 is the only app left, at index 0, and displaying its saved PKCS7 mode does not
		// clear luis.
		assertEquals("luis", AdminParameters.getInstance().getAppsList().getSignApps().get(0).getUsers().get(0).getCounterSigner().getAlias());
	}

	private Node row() {
		// Rows are matched by TableRow index, not by lookup position, because reused row nodes
		// need not come in display order.
		return lookup("#appsTable .table-row-cell").match((TableRow<?> row) -> row.getIndex() == 0).query();
	}

	@SuppressWarnings("unchecked")
	private ComboBox<LocalUser> userCombo(int column) {
		// With one users row, combo 0 is the user column and combo 1 the counter-signer column.
		return new ArrayList<>(lookup("#usersTable .combo-box").queryAllAs(ComboBox.class)).get(column);
	}
}
