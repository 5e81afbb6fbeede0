package util;

import com.jfoenix.controls.JFXTextField;

import javafx.scene.control.TextFormatter;

/**
 * Campo de texto que admite como máximo el número de caracteres indicado.
 */
public class LimitedTextField extends JFXTextField {

	/**
	 * Constructor de la clase.
	 * 
	 * @param maxLength
	 *            Número máximo de caracteres.
	 */
	public LimitedTextField(int maxLength) {
		super();
		setTextFormatter(new TextFormatter<String>(change ->
				change.getControlNewText().length() <= maxLength ? change : null));
	}
}
