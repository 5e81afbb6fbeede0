/*
 * Loads one local and one remote user, then blanks one required field at a time and presses save.
 * Each time it checks the header of the refusal dialog and restores the field before the next
 * case, so exactly one field is missing per case. At the end users.json must equal its original
 * text, showing that none of the refused saves rewrote it.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.scene.control.ButtonType;

import org.junit.jupiter.api.Test;

import models.AdminParameters;
import models.LocalUser;
import models.RemoteUser;

class CheckUsersTest extends UsersTestSupport {

	private static final String USERS = "{ \"localUsers\":[{\"id\":\"ana\",\"keystore\":\"k.p12\",\"alias\":\"a\"}],"
			+ "\"remoteUsers\":[{\"id\":\"banco\",\"dn\":\"CN=B\"}]}";

	@Override
	protected void prepare() throws Exception {
		write("users.json", USERS);
	}

	@Test
	void incompleteUsersStopTheSave() throws Exception {
		LocalUser ana = AdminParameters.getInstance().getUsers().getLocalUsers().get(0);
		RemoteUser banco = AdminParameters.getInstance().getUsers().getRemoteUsers().get(0);
		// The three local cases blank, in turn, the id, the keystore and the certificate alias,
		// and all share one header.
		refused(() -> ana.setAlias(""), () -> ana.setAlias("ana"), "Usuario local sin definir");
		refused(() -> ana.setKeystorePath(""), () -> ana.setKeystorePath("k.p12"), "Usuario local sin definir");
		refused(() -> ana.setCertificateAlias(""), () -> ana.setCertificateAlias("a"), "Usuario local sin definir");
		refused(() -> banco.setAlias(""), () -> banco.setAlias("banco"), "Usuario remoto sin definir");
		refused(() -> banco.setDN(""), () -> banco.setDN("CN=B"), "Usuario remoto sin definir");
		// The comparison is on the raw text, so even a rewrite with identical data but different
		// formatting would fail.
		assertEquals(USERS, read(CONF.resolve("users.json")));
	}

	/** Guarda con un campo vaciado, comprueba el diálogo y lo cierra; después restaura el campo. */
	private void refused(Runnable empty, Runnable restore, String header) {
		// Both the blanking and the restore run through interact, so the model change is applied
		// on the FX thread before the click.
		interact(empty);
		clickOn("Guardar");
		assertEquals(header, dialog().getHeaderText());
		close(ButtonType.OK);
		interact(restore);
	}
}
