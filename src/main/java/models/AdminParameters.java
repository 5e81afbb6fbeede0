package models;

import util.SshConnection;

/**
 * Clase AdminParameters. Almacena los datos cargados al arrancar la aplicación y que
 * comparten todas las vistas: usuarios, aplicaciones y conexión SSH.
 */
public class AdminParameters {

	/** Instancia del objeto. */
	private static AdminParameters instance = new AdminParameters();

	/** Lista de usuarios de la configuración. */
	private UsersList users;
	/** Lista de aplicaciones de la configuración. */
	private AppsList appsList;
	/** Conexión SSH con el servidor, null en modo local. */
	private SshConnection sshConnection;
	/** Indica si es la primera carga (no existían ficheros de configuración). */
	private boolean firstLoad;
	/** Indica si se ha migrado la configuración de una versión anterior. */
	private boolean migrated;

	/** Constructor privado de la clase. */
	private AdminParameters() {
	}

	/** @return La instancia del objeto. */
	public static AdminParameters getInstance() {
		return instance;
	}

	/** @return La lista de usuarios de la configuración. */
	public UsersList getUsers() {
		return this.users;
	}

	/**
	 * Establece la lista de usuarios de la configuración.
	 * 
	 * @param users
	 *            Lista de usuarios a establecer.
	 */
	public void setUsers(UsersList users) {
		this.users = users;
	}

	/** @return La lista de aplicaciones de la configuración. */
	public AppsList getAppsList() {
		return this.appsList;
	}

	/**
	 * Establece la lista de aplicaciones de la configuración.
	 * 
	 * @param appsList
	 *            Lista de aplicaciones a establecer.
	 */
	public void setAppsList(AppsList appsList) {
		this.appsList = appsList;
	}

	/** @return La conexión SSH, o null si se trabaja en local. */
	public SshConnection getSshConnection() {
		return this.sshConnection;
	}

	/**
	 * Establece la conexión SSH con el servidor.
	 * 
	 * @param sshConnection
	 *            Conexión a establecer.
	 */
	public void setSshConnection(SshConnection sshConnection) {
		this.sshConnection = sshConnection;
	}

	/** @return Si es la primera carga de la aplicación. */
	public boolean isFirstLoad() {
		return this.firstLoad;
	}

	/**
	 * Indica si es la primera carga de la aplicación.
	 * 
	 * @param firstLoad
	 *            Valor a establecer.
	 */
	public void setFirstLoad(boolean firstLoad) {
		this.firstLoad = firstLoad;
	}

	/** @return Si se ha migrado la configuración de una versión anterior. */
	public boolean hasMigrated() {
		return this.migrated;
	}

	/**
	 * Indica si se ha migrado la configuración de una versión anterior.
	 * 
	 * @param migrated
	 *            Valor a establecer.
	 */
	public void setMigrated(boolean migrated) {
		this.migrated = migrated;
	}
}
