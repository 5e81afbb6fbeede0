package controllers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableCell;

import support.MainWindowTest;

/** Búsquedas comunes de las pruebas de las pantallas de usuarios. */
abstract class UsersTestSupport extends MainWindowTest {

	/** El nodo de tipo type dentro de la celda (fila row, columna de id column) que cumple filter. */
	protected <T extends Node> T cell(int row, String column, Class<T> type, Predicate<T> filter) {
		return lookup((Node n) -> {
			Node c = n;
			while (c != null && !(c instanceof TableCell)) c = c.getParent();
			return c != null && c.isVisible() && type.isInstance(n) && ((TableCell<?, ?>) c).getIndex() == row
					&& column.equals(((TableCell<?, ?>) c).getTableColumn().getId()) && filter.test(type.cast(n));
		}).query();
	}

	protected <T extends Node> T cell(int row, String column, Class<T> type) {
		return cell(row, column, type, n -> true);
	}

	protected Button button(int row, String column, String tooltip) {
		return cell(row, column, Button.class, b -> b.getTooltip() != null && tooltip.equals(b.getTooltip().getText()));
	}

	protected DialogPane dialog() {
		return lookup(".dialog-pane").query();
	}

	protected void close(ButtonType type) {
		clickOn(dialog().lookupButton(type));
	}

	protected static void write(String file, String json) throws Exception {
		Files.write(CONF.resolve(file), json.getBytes("UTF-8"));
	}

	/** Genera con keytool un certificado que empieza a valer en start (p. ej. "-10d") y dura days días. */
	protected static Path certificate(Path dir, String name, String start, int days) throws Exception {
		String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		Path store = dir.resolve(name + ".p12"), cer = dir.resolve(name + ".cer");
		keytool(keytool, "-genkeypair", "-alias", name, "-keyalg", "EC", "-dname", "CN=" + name, "-startdate", start,
				"-validity", "" + days, "-keystore", store.toString(), "-storepass", "secreto", "-storetype", "PKCS12");
		keytool(keytool, "-exportcert", "-rfc", "-alias", name, "-keystore", store.toString(), "-storepass", "secreto",
				"-file", cer.toString());
		return cer;
	}

	private static void keytool(String... command) throws Exception {
		if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IllegalStateException("keytool");
	}
}
