/*
 * Drives the XAdES configuration screen of the main window through TestFX. It picks an enveloping
 * sign mode, switches the store system to HSM and dismisses the reminder dialog, then fills the
 * library path, applies the defaults, types a proxy password, ticks the revocation check and
 * saves. The result is checked three ways: in xades.properties under the SignatureServices conf
 * folder, in apps.json under ./conf, and by reloading the XAdES configuration singleton.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.util.Properties;

import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.text.Text;

import org.junit.jupiter.api.Test;

import models.XAdESConfiguration;
import support.MainWindowTest;

/** Vista de configuración XAdES: cambio a HSM, valores por defecto y guardado. */
class XAdESConfigurationViewTest extends MainWindowTest {

	@Test
	void switchToHsmFillDefaultsAndSave() throws Exception {
		// Sin gestor de ventanas, tras cerrar el diálogo el desplegable no recibe el clic: el modo va antes.
		clickOn("#signModeCombo").clickOn("XADES_ENVELOPING");
		clickOn("#storeSystemCombo").clickOn("HSM");
		// Choosing HSM opens a reminder dialog, and its OK button has to be pressed before later
		// clicks reach the window.
		DialogPane reminder = lookup(".dialog-pane").query();
		clickOn(reminder.lookupButton(ButtonType.OK));
		// With HSM chosen, the library path box shows, the truststore search button hides and the
		// title becomes the CA token one.
		assertTrue(lookup("#libraryPathBox").query().isVisible());
		assertFalse(lookup("#searchTruststoreBtn").query().isVisible());
		assertEquals("Token de CA", lookup("#truststoreTitle").<Text>query().getText());

		clickOn("#libraryPath").write("/opt/hsm/lib.so");
		// The defaults button is what fills the two store paths checked below under tokenCA and
		// tokenDefecto.
		clickOn("#byDefaultBtn");
		clickOn("#passProxy").write("proxy");
		clickOn("#verifyCheck");
		clickOn("Guardar");

		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(ESS_CONF.resolve("xades.properties").toFile())) {
			props.load(in);
		}
		assertEquals("HSM", props.getProperty("tipoAlmacen"));
		assertEquals("/opt/hsm/lib.so", props.getProperty("pathLibreria"));
		assertEquals("rsc/truststore/trustStore.pfx", props.getProperty("tokenCA"));
		assertEquals("rsc/keystore/keyStore.pfx", props.getProperty("tokenDefecto"));
		// The CA token password is saved as 32 uppercase hex characters rather than as typed, yet
		// reloading gives back "password".
		assertTrue(props.getProperty("passTokenCA").matches("[0-9A-F]{32}"));
		// Under HSM the file-store keys are written but left empty.
		assertEquals("", props.getProperty("pathTrustStore"));
		String apps = read(CONF.resolve("apps.json"));
		// The sign mode and the revocation flag go to apps.json rather than to xades.properties;
		// the file's text doubles as the failure message.
		assertTrue(apps.contains("XADES_ENVELOPING") && apps.contains("\"verifyRevoked\":true"), apps);

		XAdESConfiguration config = XAdESConfiguration.getInstance();
		config.firstLoad();
		assertEquals("HSM", config.getStoreType());
		assertEquals("/opt/hsm/lib.so", config.getLibraryPath());
		assertEquals("password", config.getPassTrustStore());
		assertEquals("proxy", config.getPassProxy());
	}
}
