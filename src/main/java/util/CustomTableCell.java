package util;

import javafx.scene.control.TableCell;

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
}
