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
		// La longitud resultante se calcula sin getControlNewText, que lanza una excepción cuando se
		// asigna null al campo (como hacen las celdas de las tablas al quedar vacías).
		setTextFormatter(new TextFormatter<String>(change -> change.getControlText().length()
				- (change.getRangeEnd() - change.getRangeStart()) + change.getText().length() <= maxLength ? change : null));
	}
}
