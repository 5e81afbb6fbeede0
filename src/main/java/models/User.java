package models;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonSerializable;
import com.esotericsoftware.jsonbeans.JsonValue;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Modelo base de los usuarios de la configuración, locales o remotos.
 */
public abstract class User implements JsonSerializable {

	/** Alias del usuario. */
	private StringProperty alias;

	/** El alias empieza vacío. */
	public User() {
		this.alias = new SimpleStringProperty("");
	}

	/**
	 * Constructor de la clase.
	 * 
	 * @param alias
	 *            Alias del usuario.
	 */
	public User(String alias) {
		this.alias = new SimpleStringProperty(alias);
	}

	public String getAlias() {
		return this.alias.getValue();
	}

	public StringProperty getAliasProperty() {
		return this.alias;
	}

	public void setAlias(String alias) {
		// Se sustituye la propiedad, como en los demás modelos, para que la celda que se está
		// editando no se redibuje (y pierda el campo de texto) con cada pulsación.
		this.alias = new SimpleStringProperty(alias);
	}

	@Override
	public String toString() {
		return getAlias();
	}

	@Override
	public void write(Json json) {
		json.writeValue("id", this.alias.getValue());
	}

	@Override
	public void read(Json json, JsonValue jsonData) {
		this.alias.setValue(jsonData.getString("id"));
	}
}
