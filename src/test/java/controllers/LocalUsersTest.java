/*
 * Adds a local user through the table, picks a keystore association from the configuration chooser
 * and ticks the administrator box, which asks for a password. The saved users.json is read back to
 * check the alias, keystore path, certificate alias, admin flag and password. A second added row
 * must then show its admin box disabled.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.Test;

import models.LocalUser;
import util.JSONParser;
import util.Rijndael;

class LocalUsersTest extends UsersTestSupport {

	@Test
	void newUserIsSavedWithChosenAssociationAndAdministratorPassword() throws Exception {
		clickOn("Usuarios locales");
		clickOn("Añadir usuario");
		clickOn(cell(0, "nameColumn", TextField.class)).write("ana");
		clickOn(button(0, "ksPathColumn", "Leer de la configuración"));
		clickOn("firmante2");
		clickOn("Aceptar");
		assertEquals("firmante2", cell(0, "certColumn", Label.class).getText());

		// Cancelar la contraseña deja la casilla sin marcar.
		clickOn(cell(0, "adminColumn", CheckBox.class));
		// Cancelling the password prompt must undo the tick the click made.
		close(ButtonType.CANCEL);
		assertFalse(cell(0, "adminColumn", CheckBox.class).isSelected());
		// The second click reopens the prompt, and write types the password into its field.
		clickOn(cell(0, "adminColumn", CheckBox.class)).write("clave");
		close(ButtonType.OK);
		clickOn("Guardar");

		LocalUser saved = JSONParser.getUsers().getLocalUsers().get(0);
		assertEquals("ana", saved.getAlias());
		assertEquals("rsc/keystore/keyStore.pfx", saved.getKeystorePath());
		assertEquals("firmante2", saved.getCertificateAlias());
		assertTrue(saved.isAdministrator());
		// The expected value is computed with the same Rijndael.encrypt and hex encoding, so no
		// fixed ciphertext appears in the test.
		assertEquals(Hex.encodeHexString(Rijndael.encrypt("clave".getBytes())), saved.getPassword());

		// Solo puede haber un administrador.
		clickOn("Añadir usuario");
		assertTrue(cell(1, "adminColumn", CheckBox.class).isDisabled());
	}
}
