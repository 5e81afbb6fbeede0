/*
 * Works on the verify app facturas with three remote users: ana with a DN, luis with a
 * certificate, and eva with both. The first test builds two rules on screen, leaves the view and
 * comes back, saves, and reads the rule file into a fresh VerifyApp to check every field. The
 * second test builds each invalid rule directly in the model and expects the save to refuse it
 * with its dialog header and write no rule file. Helpers find a cell by column id and row, replace
 * its text, or pick from its popup list.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.scene.Node;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListCell;
import javafx.scene.control.TableCell;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.Test;

import models.AdminParameters;
import models.RemoteUser;
import models.VerifyApp;
import models.rules.Rule;
import models.rules.RuleGroup;
import models.rules.RuleList;
import models.rules.RuleUser;
import support.MainWindowTest;
import util.JSONParser;

class VerifyRulesTest extends MainWindowTest {

	@Override
	protected void prepare() throws Exception {
		Files.writeString(CONF.resolve("users.json"), "{\"localUsers\":[],\"remoteUsers\":[{\"id\":\"ana\",\"dn\":\"CN=Ana\"},"
				+ "{\"id\":\"luis\",\"cer\":\"Q0VS\"},{\"id\":\"eva\",\"dn\":\"CN=Eva\",\"cer\":\"RVZB\"}]}");
		Files.writeString(CONF.resolve("apps.json"), "{\"signApps\":[],\"verifyApps\":[{\"name\":\"facturas\",\"signMode\":\"XADES_ENVELOPED\","
				+ "\"dataDirectory\":\"d\",\"signDirectory\":\"s\",\"verifyRevoked\":false,\"associated\":false,\"policy\":\"\"}]}");
	}

	/** Control de la celda de la columna y fila dadas. */
	private Node cell(String column, int row) {
		// Empty or hidden cells can share a row index with the visible one, so they are excluded;
		// the graphic is the editing control inside the cell.
		TableCell<?, ?> cell = lookup((TableCell<?, ?> c) -> c.getTableColumn() != null && column.equals(c.getTableColumn().getId())
				&& c.getIndex() == row && !c.isEmpty() && c.isVisible()).query();
		return cell.getGraphic();
	}

	private void edit(String column, int row, String text) {
		// CTRL+A selects the current text so that write replaces it instead of appending.
		clickOn(cell(column, row)).push(KeyCode.CONTROL, KeyCode.A).write(text).type(KeyCode.ENTER);
	}

	private void choose(String column, int row, String option) {
		clickOn(cell(column, row));
		// Popup list cells live in their own scene, so excluding the stage's scene skips same-text
		// cells in the main window.
		Node item = lookup((ListCell<?> c) -> option.equals(c.getText()) && c.getScene() != stage.getScene()).query();
		clickOn(item);
	}

	@Test
	void rulesEditedOnScreenAreSavedAndReadBack() throws Exception {
		clickOn("Ver reglas").clickOn("Añadir regla").clickOn("Añadir regla");
		edit("standardColumn", 0, "12");
		edit("nifColumn", 0, "B12345678");
		// userSigns is typed as text and read back as the number 2.
		edit("userSignsColumn", 0, "2");
		clickOn("Añadir usuario").clickOn("Añadir usuario").clickOn("Añadir grupo");
		choose("userColumn", 0, "ana");
		choose("counterSignerColumn", 0, "eva");
		choose("userColumn", 1, "luis");
		// Setting row 1's group moves luis into the group just added.
		choose("groupColumn", 1, "Grupo 1");
		// Editing row 1 of the rules table selects the second rule, so the next user is added to
		// it.
		edit("standardColumn", 1, "7");
		clickOn("Añadir usuario");
		choose("userColumn", 0, "eva");
		// Otra vista y vuelta: las reglas siguen en la aplicación.
		clickOn("Configuración XAdES").clickOn("Aplicaciones de verificación").clickOn("Ver reglas");
		// Both rules survive leaving and re-entering the view, because they live in the app model.
		assertEquals(2, lookup("#rulesTable").queryTableView().getItems().size());
		clickOn("Guardar");

		// A fresh app has no rules in memory, so everything checked comes from the saved file.
		VerifyApp app = new VerifyApp("facturas", false, "s", "d");
		JSONParser.readRules(List.of(app));
		RuleList rules = app.getRuleList();
		assertEquals("facturas", rules.getId());
		Rule first = rules.getRules().get(0);
		assertEquals("12", first.getStandard());
		assertEquals("B12345678", first.getNif());
		assertEquals(2, first.getUserSigns());
		assertEquals("ana", first.getUsersWithoutGroup().get(0).getUser().getAlias());
		assertEquals("eva", first.getUsersWithoutGroup().get(0).getCounterSigner().getAlias());
		RuleUser grouped = first.getGroups().get(0).getUsers().get(0);
		assertEquals("luis", grouped.getUser().getAlias());
		// The grouped user's group link is rebuilt when the rules are read back.
		assertEquals(first.getGroups().get(0), grouped.getGroup());
		assertNull(grouped.getCounterSigner());
		Rule second = rules.getRules().get(1);
		// The second rule gets id 2, numbered in the order the rules were added.
		assertEquals(2, second.getId());
		assertEquals("7", second.getStandard());
		assertEquals("eva", second.getAllUsers().get(0).getUser().getAlias());
	}

	/** Crea un usuario de la regla y, si se indica grupo, lo pasa a él como hace la vista. */
	private static RuleUser user(Rule rule, String alias, RuleGroup group) {
		RuleUser user = new RuleUser();
		// An unknown alias leaves the rule user with a null user.
		RemoteUser remote = AdminParameters.getInstance().getUsers().getRemoteUsers().stream()
				.filter(item -> item.getAlias().equals(alias)).findAny().orElse(null);
		user.setUser(remote);
		// The user is created in the rule first and only then moved into the group, so its state
		// matches what the view would produce.
		rule.createUser(user);
		if (group != null) {
			rule.removeUser(user);
			group.addUser(user);
			user.setGroup(group);
		}
		return user;
	}

	private static RuleGroup group(Rule rule, int signs) {
		// Groups are numbered from the current count plus one, so the first group in a rule is 1.
		RuleGroup group = new RuleGroup(rule.getGroups().size() + 1);
		group.setMandatorySigns(signs);
		rule.addGroup(group);
		return group;
	}

	@Test
	void eachRuleCheckStopsTheSaveWithItsDialog() {
		// LinkedHashMap runs the cases in the listed order. Each case replaces the rules with a
		// single fresh rule 1, so earlier cases do not leak into later ones.
		Map<String, Consumer<Rule>> cases = new LinkedHashMap<>();
		cases.put("Reglas sin usuarios", rule -> { });
		cases.put("Reglas con usuarios vacíos", rule -> rule.createUser(new RuleUser()));
		// One user while two signatures are required.
		cases.put("Reglas sin usuarios suficientes", rule -> { user(rule, "ana", null); rule.setUserSigns(2); });
		cases.put("Reglas con usuarios repetidos", rule -> { user(rule, "ana", null); user(rule, "ana", null); });
		// One group signature is required, but the rule has no groups.
		cases.put("Reglas sin grupos suficientes", rule -> { user(rule, "ana", null); rule.setGroupSigns(1); });
		cases.put("Reglas con grupos sin usuarios", rule -> { user(rule, "ana", null); group(rule, 0); });
		// The group needs two signatures but holds only luis.
		cases.put("Grupos sin usuarios suficientes", rule -> user(rule, "luis", group(rule, 2)));
		// ana is both outside and inside a group.
		cases.put("Reglas con usuarios dentro y fuera de grupos", rule -> { user(rule, "ana", null); user(rule, "ana", group(rule, 1)); });
		VerifyApp app = AdminParameters.getInstance().getAppsList().getVerifyApps().get(0);
		cases.forEach((header, setUp) -> {
			interact(() -> {
				// The rule list is changed inside interact so the model is updated on the FX
				// thread.
				app.getRuleList().getRules().clear();
				Rule rule = new Rule(1);
				setUp.accept(rule);
				app.getRuleList().getRules().add(rule);
			});
			clickOn("Guardar");
			DialogPane dialog = lookup(".dialog-pane").query();
			assertEquals(header, dialog.getHeaderText());
			clickOn(from(dialog).lookup(".button").queryButton());
			// The header is passed as the message, so a failure names the case that wrote the
			// file.
			assertFalse(Files.exists(CONF.resolve("facturas.json")), header);
		});
	}
}
