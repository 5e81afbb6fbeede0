package util;

import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;

/**
 * Celda de tabla cuyos controles se crean en {@link #initCell()}, llamado desde el constructor.
 *
 * @param <S> Tipo de los elementos de la tabla.
 * @param <T> Tipo del valor de la celda.
 */
public abstract class CustomTableCell<S, T> extends TableCell<S, T> {

	/** Constructor de la clase. Inicializa los controles de la celda. */
	public CustomTableCell() {
		super();
		initCell();
	}

	/** Crea los controles de la celda. */
	protected abstract void initCell();

	/**
	 * Indica si el valor ha cambiado mientras se escribe en el campo de la celda, que lo guarda en
	 * cada pulsación en el elemento de su fila: la celda no debe rehacerse para no cortar la escritura.
	 *
	 * @param field Campo de la celda.
	 * @param rowItem Elemento en el que escribe el campo.
	 * @return Si la celda sigue en la misma fila y su campo tiene el foco.
	 */
	protected boolean isTypingIn(TextField field, S rowItem) {
		return !isEmpty() && field.isFocused() && getTableView().getItems().get(getIndex()) == rowItem;
	}
}
