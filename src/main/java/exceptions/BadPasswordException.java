package exceptions;

/**
 * Excepción lanzada cuando la contraseña del administrador no es correcta.
 */
public class BadPasswordException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor de la clase. */
	public BadPasswordException() {
		super("Contraseña incorrecta");
	}
}
