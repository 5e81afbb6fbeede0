/*
 * Creates a keytool certificate that began ten days ago and lasted two days, so it has already
 * expired, and adds a remote user from its path. The information dialog must show the file name,
 * the owner DN and the expiry notice. "Cambiar modo" then switches the entry to a DN, a second
 * user is added that way, and after saving both users are read back in order.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.Test;

import models.UsersList;
import util.JSONParser;

class RemoteUsersTest extends UsersTestSupport {

	@Test
	void usersWithCertificateAndDnAreSaved() throws Exception {
		Path cer = certificate(Files.createTempDirectory("cer"), "banco", "-10d", 2);
		clickOn("Usuarios remotos");
		clickOn("Añadir usuario");
		clickOn(cell(0, "nameColumn", TextField.class)).write("banco");
		// ENTER commits the path to the cell, so the info button has a certificate to read.
		clickOn(cell(0, "cerDnColumn", TextField.class)).write(cer.toString()).type(KeyCode.ENTER);
		clickOn(button(0, "cerDnColumn", "Información del certificado"));
		DialogPane info = dialog();
		assertEquals("banco.cer", info.getHeaderText());
		assertTrue(info.getContentText().contains("* DN Propietario: CN=banco"));
		assertTrue(info.getContentText().endsWith("Este certificado ha caducado."));
		close(ButtonType.OK);

		clickOn("Cambiar modo");
		clickOn("Añadir usuario");
		clickOn(cell(0, "nameColumn", TextField.class)).write("notaria");
		clickOn(cell(0, "cerDnColumn", TextField.class)).write("CN=Notaria");
		clickOn("Guardar");

		UsersList saved = JSONParser.getUsers();
		assertEquals("banco", saved.getRemoteUsers().get(0).getAlias());
		// The saved value is the path exactly as typed, not the certificate's contents.
		assertEquals(cer.toString(), saved.getRemoteUsers().get(0).getCer());
		assertEquals("notaria", saved.getRemoteUsers().get(1).getAlias());
		assertEquals("CN=Notaria", saved.getRemoteUsers().get(1).getDN());
	}
}
