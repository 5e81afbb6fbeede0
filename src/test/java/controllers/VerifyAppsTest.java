/*
 * Starts from empty users and apps, adds two verify apps, names one sobra and deletes it, then
 * fills the remaining row, saves and reads apps.json back. A listener on the save status text must
 * see the text cleared on the FX application thread within ten seconds of the save.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.text.Text;

import org.junit.jupiter.api.Test;

import models.AppsList;
import models.VerifyApp;
import support.MainWindowTest;
import util.JSONParser;

class VerifyAppsTest extends MainWindowTest {

	@Override
	protected void prepare() throws Exception {
		Files.write(CONF.resolve("users.json"), "{\"localUsers\":[],\"remoteUsers\":[]}".getBytes());
		Files.write(CONF.resolve("apps.json"), "{\"signApps\":[],\"verifyApps\":[]}".getBytes());
	}

	@Test
	void addDeleteFillAndSave() throws Exception {
		clickOn("Añadir aplicación").clickOn("Añadir aplicación");
		// fields(0).get(0) is the name field of row 0, so sobra is the first app.
		clickOn(fields(0).get(0)).write("sobra").type(KeyCode.ENTER);
		// La celda del modo pasa a la fila que queda, sin modo: no debe mostrar el de la borrada.
		clickOn(from(row(0)).lookup(".combo-box").queryAs(Node.class)).clickOn("XADES_DETACHED");
		clickOn("sobra").clickOn("Borrar aplicación");
		List<TextField> fields = fields(0);
		// The fields map to name, sign directory, data directory and policy, matching the getters
		// in the assertion.
		String[] values = { "verif1", "/tmp/firmas", "/tmp/datos", "politica.xml" };
		for (int i = 0; i < values.length; i++)
			clickOn(fields.get(i)).write(values[i]).type(KeyCode.ENTER);
		clickOn(from(row(0)).lookup(".combo-box").queryAs(Node.class)).clickOn("XADES_DETACHED");
		// Both check boxes are ticked, which gives the isVerify and isTxRelated values checked
		// below.
		from(row(0)).lookup(".check-box").queryAll().forEach(this::clickOn);
		// El aviso de guardado se borra a los 4 s, en el hilo de JavaFX.
		Text status = lookup("#saveStatus").queryAs(Text.class);
		CompletableFuture<Boolean> clearedOnFxThread = new CompletableFuture<>();
		// The listener is added before the save click so it cannot miss the clear; it records
		// whether the clear ran on the FX thread.
		status.textProperty().addListener((observable, old, text) -> {
			if (text.isEmpty()) clearedOnFxThread.complete(Platform.isFxApplicationThread());
		});
		clickOn("Guardar");
		// get throws a TimeoutException if the text is not cleared within ten seconds.
		assertTrue(clearedOnFxThread.get(10, TimeUnit.SECONDS));

		AppsList apps = JSONParser.getApps();
		// Exactly one app remains, showing that the deleted sobra was not saved.
		assertEquals(1, apps.getVerifyApps().size());
		VerifyApp app = apps.getVerifyApps().get(0);
		assertEquals("verif1|XADES_DETACHED|/tmp/firmas|/tmp/datos|politica.xml", String.join("|", app.getName(),
				app.getSignMode(), app.getSignDir(), app.getDataDir(), app.getXadesPolicy()));
		assertTrue(app.isVerify() && app.isTxRelated());
	}

	private Node row(int index) {
		return lookup("#appsTable .table-row-cell").nth(index).query();
	}

	private List<TextField> fields(int index) {
		return new ArrayList<>(from(row(index)).lookup(".text-field").queryAllAs(TextField.class));
	}
}
