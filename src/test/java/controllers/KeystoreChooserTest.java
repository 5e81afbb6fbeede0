/*
 * Switches the copied XAdES settings to an HSM store type, then opens the keystore chooser for two
 * local users. The chooser's associations table must offer only the token and alias pairs not
 * already taken by another user, and must be empty once FicheroHSM.txt is deleted. The first
 * choice is accepted and the second chooser is cancelled, so the save carries only luis's new
 * association.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import javafx.scene.control.TableView;
import javafx.util.Pair;

import org.junit.jupiter.api.Test;

import models.LocalUser;
import util.JSONParser;

class KeystoreChooserTest extends UsersTestSupport {

	@Override
	protected void prepare() throws Exception {
		// Rewrites the store type in place, leaving the rest of xades.properties as it was.
		Files.writeString(ESS_CONF.resolve("xades.properties"),
				read(ESS_CONF.resolve("xades.properties")).replace("tipoAlmacen=FICHERO", "tipoAlmacen=HSM"));
		// ana already holds firmanteHSM1 on TOKEN_FIRMA, and luis at row 1 starts with an empty
		// keystore and alias.
		write("users.json", "{\"localUsers\":[{\"id\":\"ana\",\"keystore\":\"TOKEN_FIRMA\",\"alias\":\"firmanteHSM1\"},"
				+ "{\"id\":\"luis\",\"keystore\":\"\",\"alias\":\"\"}],\"remoteUsers\":[]}");
	}

	@Test
	void hsmAssociationsLeaveOutThoseOfOtherUsers() throws Exception {
		clickOn("Usuarios locales");
		clickOn(button(1, "ksPathColumn", "Leer de la configuración"));
		TableView<Pair<String, String>> table = lookup("#associationsTable").query();
		// ana's pair is left out, so firmanteHSM2 is the only row offered to luis.
		assertEquals(List.of(new Pair<>("TOKEN_FIRMA", "firmanteHSM2")), table.getItems());
		clickOn("firmanteHSM2");
		clickOn("Aceptar");

		// Sin fichero de asociaciones la tabla queda vacía.
		Files.delete(ESS_CONF.resolve("FicheroHSM.txt"));
		clickOn(button(0, "ksPathColumn", "Leer de la configuración"));
		assertTrue(lookup("#associationsTable").queryTableView().getItems().isEmpty());
		// Cancel leaves ana's row as it was loaded.
		clickOn("Cancelar");
		clickOn("Guardar");

		LocalUser luis = JSONParser.getUsers().getLocalUsers().get(1);
		assertEquals("TOKEN_FIRMA", luis.getKeystorePath());
		assertEquals("firmanteHSM2", luis.getCertificateAlias());
	}
}
