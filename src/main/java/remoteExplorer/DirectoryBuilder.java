package remoteExplorer;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import util.SshConnection;

/**
 * Recorre las carpetas del servidor a través del canal SFTP de la conexión SSH.
 */
public class DirectoryBuilder {

	/** Qué entradas se muestran: todas o solo las carpetas. */
	public enum VISIBILITY {
		ALL, FOLDERS_ONLY
	}

	private static final String SEPARATOR = "/";

	/** Conexión con el servidor. */
	private SshConnection connection;
	/** Entradas que se muestran. */
	private VISIBILITY visibility;
	/** Carpeta actual. */
	private String currentPath;

	/**
	 * Constructor de la clase.
	 * 
	 * @param connection
	 *            Conexión SSH ya conectada.
	 * @param visibility
	 *            Entradas que se muestran.
	 */
	public DirectoryBuilder(SshConnection connection, VISIBILITY visibility) {
		this.connection = connection;
		this.visibility = visibility;
	}

	/**
	 * Va a la carpeta de despliegue de la aplicación en el servidor.
	 * 
	 * @throws SftpException
	 *             Si hay algún error
	 */
	public void goToHomeDir() throws SftpException {
		changeTo(this.connection.getPath());
	}

	/**
	 * Va a la carpeta indicada. Una ruta relativa se resuelve desde la carpeta de despliegue.
	 * 
	 * @param dir
	 *            Carpeta destino.
	 * @throws SftpException
	 *             Si hay algún error
	 */
	public void goToDir(String dir) throws SftpException {
		this.connection.getChannel().cd(this.connection.getPath());
		changeTo(dir);
	}

	/**
	 * Entra en una carpeta de la carpeta actual.
	 * 
	 * @param dir
	 *            Nombre de la carpeta.
	 * @throws SftpException
	 *             Si hay algún error
	 */
	public void changeDirectory(String dir) throws SftpException {
		this.connection.getChannel().cd(this.currentPath);
		changeTo(dir);
	}

	/**
	 * Sube a la carpeta padre de la actual.
	 * 
	 * @throws SftpException
	 *             Si hay algún error
	 */
	public void goBack() throws SftpException {
		this.connection.getChannel().cd(this.currentPath);
		changeTo("..");
	}

	/** @return La ruta de la carpeta actual. */
	public String getCurrentPath() {
		return this.currentPath;
	}

	/**
	 * Obtiene las entradas de la carpeta actual, sin "." ni "..".
	 * 
	 * @return Entradas de la carpeta; solo las carpetas en el modo FOLDERS_ONLY.
	 * @throws SftpException
	 *             Si hay algún error
	 */
	@SuppressWarnings("unchecked")
	public List<RemoteFileAttrs> getDirectoryStructure() throws SftpException {
		List<RemoteFileAttrs> structure = new ArrayList<>();
		String parent = this.currentPath.endsWith(SEPARATOR) ? this.currentPath : this.currentPath + SEPARATOR;
		for (ChannelSftp.LsEntry entry : (List<ChannelSftp.LsEntry>) this.connection.getChannel().ls(this.currentPath)) {
			String name = entry.getFilename();
			boolean isDir = entry.getAttrs().isDir();
			if (name.equals(".") || name.equals("..") || (this.visibility == VISIBILITY.FOLDERS_ONLY && !isDir))
				continue;
			structure.add(new RemoteFileAttrs(name, parent + name, new Date(entry.getAttrs().getMTime() * 1000L), isDir));
		}
		return structure;
	}

	/** Cambia de carpeta en el canal y guarda la ruta resultante. */
	private void changeTo(String dir) throws SftpException {
		ChannelSftp channel = this.connection.getChannel();
		channel.cd(dir);
		this.currentPath = channel.pwd();
	}
}
