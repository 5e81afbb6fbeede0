package util;

import javafx.application.Platform;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.VBox;

/**
 * Cuadro de diálogo que pide una contraseña. Aceptar devuelve el texto introducido y
 * Cancelar un resultado vacío.
 */
public class PasswordDialog extends Dialog<String> {

	/** Texto que acompaña al campo. */
	private Label label;
	/** Campo de la contraseña. */
	private PasswordField passwordField;

	/** Constructor de la clase. */
	public PasswordDialog() {
		this.label = new Label();
		this.passwordField = new PasswordField();
		this.passwordField.setId("passwordField");
		getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		getDialogPane().setContent(new VBox(5, this.label, this.passwordField));
		// Cada vez que se muestra el diálogo el campo aparece vacío y con el foco.
		setOnShowing(event -> {
			this.passwordField.clear();
			Platform.runLater(this.passwordField::requestFocus);
		});
		setResultConverter(button -> button != null && button.getButtonData() == ButtonData.OK_DONE
				? this.passwordField.getText() : null);
	}

	/**
	 * Establece el texto que acompaña al campo de la contraseña.
	 * 
	 * @param text
	 *            Texto a mostrar.
	 */
	public void setLabelText(String text) {
		this.label.setText(text);
	}
}
