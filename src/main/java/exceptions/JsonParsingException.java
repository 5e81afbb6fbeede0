package exceptions;

/**
 * Excepción lanzada cuando falla la lectura o escritura de los ficheros de configuración.
 */
public class JsonParsingException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor de la clase.
	 * 
	 * @param message
	 *            Mensaje de error.
	 * @param cause
	 *            Causa del error.
	 */
	public JsonParsingException(String message, Throwable cause) {
		super(message, cause);
	}
}
