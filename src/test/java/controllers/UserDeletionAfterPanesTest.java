/*
 * Loads three local and three remote users, two sign apps that pair signers with counter-signers,
 * and a verify app whose rule groups luis and eva. Every pane with user combos is shown before
 * bruno and luis are deleted. The test then saves and reads back the result: bruno's
 * counter-signer slots must be null, luis must be gone from the group, and every other pairing
 * must be unchanged.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.ButtonType;
import javafx.scene.control.TableCell;

import org.junit.jupiter.api.Test;

import models.AppUser;
import models.AppsList;
import models.VerifyApp;
import models.rules.RuleUser;
import util.JSONParser;

class UserDeletionAfterPanesTest extends UsersTestSupport {

	private static final String SIGN_APP = "{\"name\":\"%s\",\"signMode\":\"XADES_ENVELOPED\",\"dataDirectory\":\"/d\","
			+ "\"signDirectory\":\"/f\",\"verifyRevoked\":false,\"associated\":false,\"template\":\"p.xml\",\"users\":[%s]}";

	@Override
	protected void prepare() throws Exception {
		write("users.json", "{\"localUsers\":[{\"id\":\"ana\",\"keystore\":\"k\",\"alias\":\"a\"},{\"id\":\"bruno\",\"keystore\":\"k\","
				+ "\"alias\":\"b\"},{\"id\":\"carla\",\"keystore\":\"k\",\"alias\":\"c\"}],\"remoteUsers\":[{\"id\":\"pedro\","
				+ "\"cer\":\"UA==\"},{\"id\":\"luis\",\"cer\":\"TA==\"},{\"id\":\"eva\",\"cer\":\"RQ==\"}]}");
		// bruno appears only as a counter-signer: for ana in facturas and for carla in otra.
		write("apps.json", "{\"signApps\":[" + String.format(SIGN_APP, "facturas", "{\"user\":\"ana\",\"counterSigner\":\"bruno\"},"
				+ "{\"user\":\"carla\",\"counterSigner\":\"ana\"}") + "," + String.format(SIGN_APP, "otra", "{\"user\":\"carla\","
				+ "\"counterSigner\":\"bruno\"}") + "],\"verifyApps\":[{\"name\":\"fact\",\"signMode\":\"XADES_ENVELOPED\",\"dataDirectory\":\"d\","
				+ "\"signDirectory\":\"s\",\"verifyRevoked\":false,\"associated\":false,\"policy\":\"\"}]}");
		write("fact.json", "{\"aplicacion\":\"fact\",\"reglas\":[{\"n_regla\":1,\"grupos\":[{\"n_grupo\":1,\"usuarios\":"
				+ "[{\"usuario_id\":\"luis\"},{\"usuario_id\":\"eva\"}]}]}]}");
	}

	/** Paneles de usuarios y reglas mostrados antes de la baja: sus combos no deben escribir en otros usuarios. */
	@Test
	void deletingUsersAfterTheirPanesWereShownKeepsTheOtherUsersRoles() throws Exception {
		// Clicking each app builds its users pane, so both panes hold combos before the deletions.
		clickOn("Aplicaciones de firma").clickOn("facturas").clickOn("otra");
		clickOn("Aplicaciones de verificación").clickOn("Ver reglas");
		// Clicking the rule's id cell shows the rule's users.
		clickOn(cell(0, "ruleIdColumn", TableCell.class));
		clickOn("Usuarios locales").clickOn("bruno").clickOn("Borrar usuario");
		close(ButtonType.OK);
		clickOn("Usuarios remotos").clickOn("luis").clickOn("Borrar usuario");
		close(ButtonType.OK);
		clickOn("Guardar");

		AppsList apps = JSONParser.getApps();
		// "ana-null" is bruno's cleared slot; "carla-ana" shows that clearing bruno did not push
		// another user into that role.
		assertEquals("ana-null carla-ana", roles(apps.getSignApps().get(0).getUsers()));
		assertEquals("carla-null", roles(apps.getSignApps().get(1).getUsers()));
		VerifyApp app = apps.getVerifyApps().get(0);
		// Rules are loaded separately from the app list, from the fact rule file.
		JSONParser.readRules(List.of(app));
		assertEquals("eva", app.getRuleList().getRules().get(0).getGroups().get(0).getUsers().stream()
				.map(RuleUser::getUser).map(user -> user.getAlias()).collect(Collectors.joining(" ")));
	}

	private static String roles(List<AppUser> users) {
		// Formats each user as alias-counterSigner, with "null" when there is none, joined by
		// spaces: for example "ana-null carla-ana".
		return users.stream().map(user -> user.getUser().getAlias() + "-"
				+ (user.getCounterSigner() == null ? null : user.getCounterSigner().getAlias())).collect(Collectors.joining(" "));
	}
}
