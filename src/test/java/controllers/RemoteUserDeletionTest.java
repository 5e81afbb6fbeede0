/*
 * Loads a verify app whose single rule has banco as a signer and also as the counter-signer
 * certificate of otro, then deletes banco from the remote users screen. The in-memory rule must
 * keep only otro, with otro's counter-signer cleared, so one deletion removes both roles.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javafx.scene.control.ButtonType;

import org.junit.jupiter.api.Test;

import models.AdminParameters;
import models.rules.Rule;

class RemoteUserDeletionTest extends UsersTestSupport {

	@Override
	protected void prepare() throws Exception {
		// banco is known by the certificate file b.cer, which the rule file names under
		// cers_contrafirma.
		write("users.json", "{\"localUsers\":[],\"remoteUsers\":[{\"id\":\"banco\",\"cer\":\"b.cer\"},{\"id\":\"otro\",\"dn\":\"CN=O\"}]}");
		write("apps.json", "{\"signApps\":[],\"verifyApps\":[{\"name\":\"fact\",\"signMode\":\"\",\"dataDirectory\":\"\","
				+ "\"signDirectory\":\"\",\"verifyRevoked\":false,\"associated\":false,\"policy\":\"\"}]}");
		// En la misma regla, banco firma y además contrafirma por otro.
		write("fact.json", "{\"aplicacion\":\"fact\",\"reglas\":[{\"n_regla\":1,\"usuarios\":[{\"usuario_id\":\"banco\"},"
				+ "{\"usuario_id\":\"otro\",\"cers_contrafirma\":[{\"cer\":\"b.cer\"}]}]}]}");
	}

	@Test
	void deletedUserLeavesTheRuleWhereItSignsAndCounterSigns() {
		clickOn("Usuarios remotos");
		clickOn("banco");
		clickOn("Borrar usuario");
		// OK confirms the deletion; nothing is saved, so the checks read AdminParameters instead
		// of the disk.
		close(ButtonType.OK);

		Rule rule = AdminParameters.getInstance().getAppsList().getVerifyApps().get(0).getRuleList().getRules().get(0);
		assertEquals(1, rule.getAllUsers().size());
		assertEquals("otro", rule.getAllUsers().get(0).getUser().getAlias());
		assertNull(rule.getAllUsers().get(0).getCounterSigner());
	}
}
