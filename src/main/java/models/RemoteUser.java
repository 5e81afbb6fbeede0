package models;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonValue;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Modelo de los usuarios que se encuentran registrados en otra máquina.
 *
 */
public class RemoteUser extends User {

	/** El DN (distinguished name) del certificado. */
	private StringProperty dn;

	/**
	 * El CER es la codificación en base64 del certificado completo.
	 */
	private StringProperty cer;

	/**
	 * dn and cer start empty. The empty string is the value that write leaves out of the JSON.
	 */
	public RemoteUser() {
		super();
		this.dn = new SimpleStringProperty("");
		this.cer = new SimpleStringProperty("");
	}

	/**
	 * Constructor parametrizado.
	 * 
	 * @param alias
	 * 	Alias del usuario remoto. 
	 * @param dn
	 * 	El DN (distinguished name) del certificado.
	 * @param cer
	 * 	El certificado del usuario en formato base64.
	 */
	public RemoteUser(String alias, String dn, String cer) {
		super(alias);
		this.dn = new SimpleStringProperty(dn);
		this.cer = new SimpleStringProperty(cer);
	}

	public String getDN() {
		return this.dn.getValue();
	}

	public StringProperty getDNProperty() {
		return this.dn;
	}

	public void setDN(String dn) {
		this.dn = new SimpleStringProperty(dn);
	}

	public String getCer() {
		return this.cer.getValue();
	}

	public StringProperty getCerProperty() {
		return this.cer;
	}

	public void setCer(String cer) {
		this.cer = new SimpleStringProperty(cer);
	}

	@Override
	public void write(Json json) {
		super.write(json);
		// Empty values are not written. read brings them back as empty strings through its
		// defaults, so a round trip never produces null.
		if(!this.dn.getValue().isEmpty())
			json.writeValue("dn", this.dn.getValue());
		if(!this.cer.getValue().isEmpty())
			json.writeValue("cer", this.cer.getValue());
	}

	@Override
	public void read(Json json, JsonValue jsonData) {
		super.read(json, jsonData);
		this.dn.setValue(jsonData.getString("dn", ""));
		this.cer.setValue(jsonData.getString("cer", ""));
	}
}
