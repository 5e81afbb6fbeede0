package remoteExplorer;

import java.util.Date;

/**
 * Datos de un fichero o carpeta del servidor que muestra el explorador remoto.
 */
public class RemoteFileAttrs {

	/** Nombre del fichero. */
	private String fileName;
	/** Ruta completa del fichero en el servidor. */
	private String fullFilePath;
	/** Fecha de la última modificación. */
	private Date date;
	/** Indica si es una carpeta. */
	private boolean dir;

	/**
	 * Constructor de la clase.
	 * 
	 * @param fileName
	 *            Nombre del fichero.
	 * @param fullFilePath
	 *            Ruta completa del fichero en el servidor.
	 * @param date
	 *            Fecha de la última modificación.
	 * @param dir
	 *            Si es una carpeta.
	 */
	public RemoteFileAttrs(String fileName, String fullFilePath, Date date, boolean dir) {
		this.fileName = fileName;
		this.fullFilePath = fullFilePath;
		this.date = date;
		this.dir = dir;
	}

	public String getFileName() {
		return this.fileName;
	}

	public String getFullFilePath() {
		return this.fullFilePath;
	}

	public Date getDate() {
		return this.date;
	}

	public boolean isDir() {
		return this.dir;
	}
}
