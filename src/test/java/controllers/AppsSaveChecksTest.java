/*
 * Drives the save button through three refusals of one sign application. After each refusal it
 * reads the alert header, dismisses the alert and checks that apps.json was never written. Between
 * steps the app gets just enough data to pass the previous check, always inside interact so the
 * model changes on the FX thread.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;

import javafx.scene.control.DialogPane;

import org.junit.jupiter.api.Test;

import models.AdminParameters;
import models.AppUser;
import models.SignApp;
import models.SignMode;
import support.MainWindowTest;

class AppsSaveChecksTest extends MainWindowTest {

	@Override
	protected void prepare() throws Exception {
		// Empty user lists, so the only data on screen is the app this test adds.
		Files.write(CONF.resolve("users.json"), "{\"localUsers\":[],\"remoteUsers\":[]}".getBytes());
	}

	@Test
	void eachFailingCheckShowsItsDialogAndWritesNothing() {
		SignApp app = new SignApp();
		interact(() -> {
			app.setName("firma1");
			AdminParameters.getInstance().getAppsList().addApp(app);
		});
		// An app with only a name, and no mode or directories, is refused first.
		assertSaveFails("Aplicaciones incompletas");
		interact(() -> {
			app.setSignMode(SignMode.PKCS7_ATTACHED.name());
			app.setSignDir("/f");
			app.setDataDir("/d");
		});
		assertSaveFails("Aplicaciones sin usuarios");
		// A default AppUser with no user set moves the failure from the no-users check to the
		// empty-users check.
		interact(() -> app.addUser(new AppUser()));
		assertSaveFails("Aplicaciones con usuarios vacíos");
	}

	private void assertSaveFails(String header) {
		clickOn("Guardar");
		DialogPane dialog = lookup(".dialog-pane").queryAs(DialogPane.class);
		assertEquals(header, dialog.getHeaderText());
		clickOn(from(dialog).lookup(".button").queryButton());
		// The file must still be absent after every refusal, so a rejected save writes nothing to
		// CONF.
		assertFalse(Files.exists(CONF.resolve("apps.json")));
	}
}
