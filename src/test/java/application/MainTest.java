/*
 * UI tests for Main's startup and login, built on the MainWindowTest support class. One test
 * checks that a first start opens the XAdES settings view. Another writes empty saved users and
 * apps files, restarts, and expects the verification apps view. The login test stores an
 * administrator password as hex of Rijndael-encrypted bytes. A helper then drives Main's private
 * password question and returns what it threw.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.DialogPane;
import javafx.scene.input.KeyCode;
import javafx.scene.text.Text;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

import exceptions.BadPasswordException;
import models.LocalUser;
import support.MainWindowTest;
import util.Rijndael;

class MainTest extends MainWindowTest {

	/**
	 * When true, prepare writes minimal users and apps files into CONF. Only the saved-data test
	 * sets it, before calling start again.
	 */
	private boolean savedData;

	@Override
	protected void prepare() throws Exception {
		if (savedData) {
			Files.write(CONF.resolve("users.json"), "{\"localUsers\":[],\"remoteUsers\":[]}".getBytes());
			// signApps and verifyApps must be present, because AppsList.read iterates both arrays
			// without checking for null.
			Files.write(CONF.resolve("apps.json"), ("{\"genericMode\":\"\",\"xadesSchema\":\"\",\"verifyRevoked\":false,"
					+ "\"signApps\":[],\"verifyApps\":[]}").getBytes());
		}
	}

	@Test
	void firstStartOpensTheSettingsView() {
		assertNotNull(lookup("#storeSystemCombo").query());
		assertEquals("Configuración de XAdES", lookup("#titleText").queryAs(Text.class).getText());
	}

	@Test
	void startWithSavedDataOpensTheVerificationApps() throws Exception {
		savedData = true;
		// start can throw checked exceptions, which the Runnable given to interact cannot, so they
		// are rethrown unchecked.
		interact(() -> {
			try {
				start(stage);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertNotNull(lookup("#rulesColumn").query());
		assertEquals("Aplicaciones para Verificar Firmas", lookup("#titleText").queryAs(Text.class).getText());
	}

	@Test
	void aboutShowsTheBuildDate() {
		clickOn("#aboutBtn");
		DialogPane about = lookup(".dialog-pane").queryAs(DialogPane.class);
		assertTrue(about.getContentText().contains("Fecha de compilación"), about.getContentText());
		interact(() -> about.getScene().getWindow().hide());
	}

	@Test
	void adminLoginAcceptsTheStoredPasswordAndRefusesAnother() throws Exception {
		LocalUser admin = new LocalUser("admin", "ks.p12", "alias", true);
		// The stored password is the hex form of the encrypted bytes, the same form that
		// askPassword checks the typed text against.
		admin.setPassword(Hex.encodeHexString(Rijndael.encrypt("secreto".getBytes())));
		assertNull(login(admin, "secreto"));
		assertTrue(login(admin, "otra") instanceof BadPasswordException);
	}

	/** Runs Main's password question for the user, types the password and returns what it threw. */
	private Throwable login(LocalUser user, String password) throws Exception {
		Method askPassword = Main.class.getDeclaredMethod("askPassword", LocalUser.class);
		askPassword.setAccessible(true);
		CompletableFuture<Throwable> result = new CompletableFuture<>();
		// The dialog is shown on the FX thread, which leaves the test thread free to type into it.
		// A null result means the password was accepted. Otherwise the result is the cause
		// askPassword threw. Any other reflection failure fails the future.
		Platform.runLater(() -> {
			try {
				askPassword.invoke(new Main(), user);
				result.complete(null);
			} catch (InvocationTargetException e) {
				result.complete(e.getCause());
			} catch (Exception e) {
				result.completeExceptionally(e);
			}
		});
		// Waits for the field with the id that PasswordDialog sets, then types the password and
		// presses ENTER to accept the dialog.
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> lookup("#passwordField").tryQuery().isPresent());
		clickOn("#passwordField").write(password).type(KeyCode.ENTER);
		return result.get(10, TimeUnit.SECONDS);
	}
}
