/*
 * Extends the common user model with a keystore path, a certificate alias, an administrator flag
 * and a password for administrators. The JSON form adds these to whatever the superclass writes.
 * The administrator entries appear only for administrators, so reading a non-administrator back
 * yields false and a null password.
 */
package models;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonValue;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Modelo de los usuarios que se encuentran en la máquina actual (local).
 *
 */
public class LocalUser extends User {

	/** La ruta del almacén al que pertenece este usuario. */
	private StringProperty keystorePath;

	/** El alias del certificado del usuario dentro del almacén. */
	private StringProperty certificateAlias;

	/** Indica si es un administrador. */
	private BooleanProperty administrator;

	/** Contraseña si es administrador, null en caso contrario. */
	private String password;

	/**
	 * Starts with an empty path and alias and the administrator flag off; the password field stays
	 * null.
	 */
	public LocalUser() {
		super();
		this.keystorePath = new SimpleStringProperty("");
		this.certificateAlias = new SimpleStringProperty("");
		this.administrator = new SimpleBooleanProperty(false);
	}

	public LocalUser(String alias, String keyStorePath, String certificateAlias, boolean administrator) {
		super(alias);
		this.keystorePath = new SimpleStringProperty(keyStorePath);
		this.certificateAlias = new SimpleStringProperty(certificateAlias);
		this.administrator = new SimpleBooleanProperty(administrator);

	}

	public String getKeystorePath() {
		return keystorePath.getValue();
	}

	public StringProperty getKeystorePathProperty() {
		return keystorePath;
	}

	/**
	 * Assigns a new property object instead of setting the current one, so getKeystorePathProperty
	 * returns a different object after this call.
	 */
	public void setKeystorePath(String keystore) {
		this.keystorePath = new SimpleStringProperty(keystore);
	}

	public String getCertificateAlias() {
		return this.certificateAlias.getValue();
	}

	public StringProperty getCertificateAliasProperty() {
		return this.certificateAlias;
	}

	public void setCertificateAlias(String certificateAlias) {
		this.certificateAlias = new SimpleStringProperty(certificateAlias);
	}

	public boolean isAdministrator() {
		return this.administrator.getValue();
	}

	public BooleanProperty isAdministratorProperty() {
		return this.administrator;
	}

	public void setAdministrator(boolean administrator) {
		this.administrator = new SimpleBooleanProperty(administrator);
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public void write(Json json) {
		super.write(json);
		json.writeValue("keystore", this.keystorePath.getValue());
		json.writeValue("alias", this.certificateAlias.getValue());
		// The administrator flag and password are written only when the flag is true, so a
		// non-administrator's entry carries just the superclass fields plus keystore and alias.
		if(isAdministrator()) {
			json.writeValue("administrator", this.administrator.getValue());
			json.writeValue("password", this.password);
		}
	}

	@Override
	public void read(Json json, JsonValue jsonData) {
		super.read(json, jsonData);
		this.keystorePath.setValue(jsonData.getString("keystore"));
		this.certificateAlias.setValue(jsonData.getString("alias"));
		// Absent keys fall back to false and null, which is exactly what a non-administrator's
		// JSON produces, since write omits both entries for it.
		this.administrator.setValue(jsonData.getBoolean("administrator", false));
		this.password = jsonData.getString("password", null);
	}
}
