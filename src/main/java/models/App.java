/*
 * Holds one application's name, sign mode, data and signature directories and two flags as JavaFX
 * properties, so views can bind to them directly. The plain getters and setters read and write
 * those same property objects. isMinimalComplete checks the four text fields, and equality and
 * hashing rest only on the name field. write and read convert the object to and from JSON through
 * the jsonbeans JsonSerializable contract, using key names that differ from the field names.
 */
package models;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonSerializable;
import com.esotericsoftware.jsonbeans.JsonValue;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 *  Modelo de una aplicación generica para el sistema FIRe distribuido.
 *  <p>Es un modelo con información mínima aplicable a las aplicaciones existentes.<br>
 *  Las aplicaciones admisibles son las que generan y/o verifican firmas.
 *
 */
public class App implements JsonSerializable {
	
	private StringProperty name;
	
	private StringProperty signMode;
	
	private StringProperty signDir;
	
	private StringProperty dataDir;
	
	private BooleanProperty verify;
	
	/** Se utiliza para determinar si la aplicación tiene relación con las transacciones o no. */
	private BooleanProperty txRelated;
	
	/**
	 * Starts every text property as an empty string and both flags as false, so isMinimalComplete
	 * reports false until the four text fields are filled.
	 */
	public App() {
		this.name = new SimpleStringProperty("");
		this.signMode = new SimpleStringProperty("");
		this.signDir = new SimpleStringProperty("");
		this.dataDir = new SimpleStringProperty("");
		this.verify = new SimpleBooleanProperty(false);
		this.txRelated = new SimpleBooleanProperty(false);
	}
	
	/**
	 * Sign mode and the verify flag are not parameters here; they start as an empty string and
	 * false, so an app built this way stays incomplete until a sign mode is set.
	 */
	public App(String name, boolean txRelated, String signDir, String dataDir) {
		this.name = new SimpleStringProperty(name);
		this.signMode = new SimpleStringProperty("");
		this.verify = new SimpleBooleanProperty(false);
		this.txRelated = new SimpleBooleanProperty(txRelated);
		this.signDir = new SimpleStringProperty(signDir);
		this.dataDir = new SimpleStringProperty(dataDir);
	}
	
	public String getName() {
		return this.name.getValue();
	}
	
	public StringProperty getNameProperty() {
		return this.name;
	}
		
	public void setName(String name) {
		this.name.set(name);
	}
	
	public String getSignMode() {
		return this.signMode.getValue();
	}
	
	public StringProperty getSignModeProperty() {
		return this.signMode;
	}
	
	public void setSignMode(String signMode) {
		this.signMode.set(signMode);
	}
	
	public String getSignDir() {
		return this.signDir.getValue();
	}
	
	public StringProperty getSignDirProperty() {
		return this.signDir;
	}
	
	public void setSignDir(String signDir) {
		this.signDir.set(signDir);
	}
	
	public String getDataDir() {
		return this.dataDir.getValue();
	}
	
	public StringProperty getDataDirProperty() {
		return this.dataDir;
	}
	
	public void setDataDir(String dataDir) {
		this.dataDir.set(dataDir);
	}
	
	public boolean isVerify() {
		return this.verify.getValue();
	}
	
	public BooleanProperty isVerifyProperty() {
		return this.verify;
	}
	
	public void setVerify(boolean verify) {
		this.verify.set(verify);
	}
	
	public boolean isTxRelated() {
		return this.txRelated.getValue();
	}
	
	public BooleanProperty isTxRelatedProperty() {
		return this.txRelated;
	}
	
	public void setTxRelated(boolean txRelated) {
		this.txRelated.set(txRelated);
	}
	
	/** Comprobación de los elementos mínimos para que quede completado el formulario.
	 * 
	 * @return Si se han introducido todos los campos.
	 */
	public boolean isMinimalComplete() {
		// An empty string in any of the four values makes the result false; for example, name "A",
		// sign mode "B", sign directory "C" and an empty data directory gives false.
		return !(getName().isEmpty() || getSignMode().isEmpty() || 
				getSignDir().isEmpty() || getDataDir().isEmpty());
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the name field feeds the hash, matching equals, so two apps that equals reports as
		// equal also hash alike.
		result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
		return result;
	}

	/** Se determina la igualdad únicamente por la propiedad del nombre. */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		App other = (App) obj;
		if (this.name == null) {
			if (other.name != null)
				return false;
		} else if (!this.name.equals(other.name))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return getName();
	}
	
	@Override
	public void write(Json json) {
		json.writeValue("name", this.name.getValue());
		json.writeValue("signMode", this.signMode.getValue());
		json.writeValue("dataDirectory", this.dataDir.getValue());
		json.writeValue("signDirectory", this.signDir.getValue());
		json.writeValue("verifyRevoked", this.verify.getValue());
		json.writeValue("associated", this.txRelated.getValue());
	}

	@Override
	public void read(Json json, JsonValue jsonData) {
		// Values are set on the existing property objects rather than on new ones, so controls
		// already bound to them pick up the loaded values. The keys must match those written by
		// write: for example, dataDir is read from dataDirectory and txRelated from associated.
		this.name.set(jsonData.getString("name"));
		this.signMode.set(jsonData.getString("signMode"));
		this.dataDir.set(jsonData.getString("dataDirectory"));
		this.signDir.set(jsonData.getString("signDirectory"));
		this.verify.set(jsonData.getBoolean("verifyRevoked"));
		this.txRelated.set(jsonData.getBoolean("associated"));
	}
}
