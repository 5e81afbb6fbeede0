package models;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonSerializable;
import com.esotericsoftware.jsonbeans.JsonValue;
import com.esotericsoftware.jsonbeans.OutputType;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Clase UsersList. Lista con los usuarios locales y remotos almacenados en la
 * configuración.
 */
public class UsersList implements JsonSerializable {

	/** Lista con los usuarios locales de la configuración. */
	private ObservableList<LocalUser> localUsers;
	/** Lista con los usuarios remotos de la configuración. */
	private ObservableList<RemoteUser> remoteUsers;

	/**
	 * Starts with empty lists, which read fills in place. The two-argument constructor instead
	 * keeps the caller's lists as given.
	 */
	public UsersList() {
		this.localUsers = FXCollections.observableArrayList();
		this.remoteUsers = FXCollections.observableArrayList();
	}

	/**
	 * Constructor de la clase.
	 * 
	 * @param localUsers
	 *            Lista con los usuarios locales de la aplicación.
	 * @param remoteUsers
	 *            Lista con los usuarios remotos de la aplicación.
	 */
	public UsersList(ObservableList<LocalUser> localUsers, ObservableList<RemoteUser> remoteUsers) {
		super();
		this.localUsers = localUsers;
		this.remoteUsers = remoteUsers;
	}

	/** @return Lista con los usuarios locales de la configuración. */
	public ObservableList<LocalUser> getLocalUsers() {
		return this.localUsers;
	}

	/**
	 * Establece la lista de usuarios locales de la configuración.
	 * 
	 * @param localUsers
	 *            Lista de usuarios locales a establecer.
	 */
	public void setLocalUsers(ObservableList<LocalUser> localUsers) {
		this.localUsers = localUsers;
	}

	/** @return La lista con los usuarios remotos de la configuración. */
	public ObservableList<RemoteUser> getRemoteUsers() {
		return this.remoteUsers;
	}

	/**
	 * Obtiene la lista de los usuarios con certificados si DN.
	 * 
	 * @return La lista con los usuarios remotos con certificados si DN de la
	 *         configuración.
	 */
	public ObservableList<RemoteUser> getCerRemoteUsers() {
		// Returns a live filtered view over remoteUsers. It keeps users with a certificate or with
		// no DN. A user with both set, or with neither, appears both in this view and in
		// getDNRemoteUsers.
		return this.remoteUsers.filtered(user -> !user.getCer().isEmpty() || user.getDN().isEmpty());
	}

	/**
	 * Obtiene la lista de los usuarios por DN.
	 * 
	 * @return La lista con los usuarios remotos por DN de la configuración.
	 */
	public ObservableList<RemoteUser> getDNRemoteUsers() {
		// Mirror of getCerRemoteUsers: keeps users with a DN or with no certificate.
		return this.remoteUsers.filtered(user -> !user.getDN().isEmpty() || user.getCer().isEmpty());
	}

	/**
	 * Establece la lista de usuarios remotos de la configuración.
	 * 
	 * @param remoteUser
	 *            Lista de usuarios remotos a establecer.
	 */
	public void setRemoteUsers(ObservableList<RemoteUser> remoteUser) {
		this.remoteUsers = remoteUser;
	}

	/**
	 * Añade un usuario local a la lista de usuarios locales.
	 * 
	 * @param localUser
	 *            Usuario local a añadir.
	 */
	public void addLocalUser(LocalUser localUser) {
		this.localUsers.add(localUser);
	}

	/**
	 * Añade un usuario remoto a la lista de usuarios remotos.
	 * 
	 * @param remoteUser
	 *            Usuario remoto a añadir.
	 */
	public void addRemoteUser(RemoteUser remoteUser) {
		this.remoteUsers.add(remoteUser);
	}

	@Override
	public void write(Json json) {
		// The array keys must match the ones read back in read.
		json.writeArrayStart("localUsers");
		this.localUsers.forEach(json::writeValue);
		json.writeArrayEnd();
		json.writeArrayStart("remoteUsers");
		this.remoteUsers.forEach(json::writeValue);
		json.writeArrayEnd();
	}

	@Override
	public void read(Json json, JsonValue jsonData) {
		// Appends to the current lists without clearing them, so reading twice duplicates users.
		// Each element is printed back to JSON text and then parsed again as the target class.
		jsonData.get("localUsers")
				.forEach((user) -> this.localUsers.add(json.fromJson(LocalUser.class, user.prettyPrint(OutputType.json, 1))));
		jsonData.get("remoteUsers")
				.forEach((user) -> this.remoteUsers.add(json.fromJson(RemoteUser.class, user.prettyPrint(OutputType.json, 1))));
	}
}
