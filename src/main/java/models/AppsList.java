package models;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonSerializable;
import com.esotericsoftware.jsonbeans.JsonValue;
import com.esotericsoftware.jsonbeans.OutputType;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Clase AppsList. Lista con las aplicaciones de firma y de verificación de la configuración,
 * junto con los valores genéricos que comparten.
 */
public class AppsList implements JsonSerializable {

	/** Modo de firma genérico. */
	private String genericMode;
	/** Esquema de validación XAdES. */
	private String xadesSchema;
	/** Indicador de validación de revocación. */
	private boolean verifyRev;
	/** Lista con las aplicaciones de firma. */
	private ObservableList<SignApp> signApps;
	/** Lista con las aplicaciones de verificación. */
	private ObservableList<VerifyApp> verifyApps;

	/** Empieza con las listas vacías, el modo y el esquema vacíos y sin revocación. */
	public AppsList() {
		this.genericMode = "";
		this.xadesSchema = "";
		this.verifyRev = false;
		this.signApps = FXCollections.observableArrayList();
		this.verifyApps = FXCollections.observableArrayList();
	}

	/** @return Lista con las aplicaciones de firma. */
	public ObservableList<SignApp> getSignApps() {
		return this.signApps;
	}

	/** @return Lista con las aplicaciones de verificación. */
	public ObservableList<VerifyApp> getVerifyApps() {
		return this.verifyApps;
	}

	/**
	 * Añade una aplicación de firma.
	 * 
	 * @param app
	 *            Aplicación a añadir.
	 */
	public void addApp(SignApp app) {
		this.signApps.add(app);
	}

	/**
	 * Añade una aplicación de verificación.
	 * 
	 * @param app
	 *            Aplicación a añadir.
	 */
	public void addApp(VerifyApp app) {
		this.verifyApps.add(app);
	}

	/**
	 * Borra una aplicación de firma.
	 * 
	 * @param index
	 *            Posición de la aplicación en la lista.
	 */
	public void deleteSignApp(int index) {
		this.signApps.remove(index);
	}

	/**
	 * Borra una aplicación de verificación.
	 * 
	 * @param index
	 *            Posición de la aplicación en la lista.
	 */
	public void deleteVerifyApp(int index) {
		this.verifyApps.remove(index);
	}

	/** @return El modo de firma genérico. */
	public String getGenericMode() {
		return this.genericMode;
	}

	public void setGenericMode(String genericMode) {
		this.genericMode = genericMode;
	}

	/** @return El esquema de validación XAdES. */
	public String getXadesSchema() {
		return this.xadesSchema;
	}

	public void setXadesSchema(String xadesSchema) {
		this.xadesSchema = xadesSchema;
	}

	/** @return El indicador de validación de revocación. */
	public boolean isVerifyRev() {
		return this.verifyRev;
	}

	public void setVerifyRev(boolean verifyRev) {
		this.verifyRev = verifyRev;
	}

	@Override
	public void write(Json json) {
		json.writeValue("genericMode", this.genericMode);
		json.writeValue("xadesSchema", this.xadesSchema);
		json.writeValue("verifyRevoked", this.verifyRev);
		json.writeArrayStart("signApps");
		this.signApps.forEach(json::writeValue);
		json.writeArrayEnd();
		json.writeArrayStart("verifyApps");
		this.verifyApps.forEach(json::writeValue);
		json.writeArrayEnd();
	}

	@Override
	public void read(Json json, JsonValue jsonData) {
		this.genericMode = jsonData.getString("genericMode", "");
		this.xadesSchema = jsonData.getString("xadesSchema", "");
		this.verifyRev = jsonData.getBoolean("verifyRevoked", false);
		// Cada elemento se vuelve a convertir en texto JSON y se lee como la clase destino.
		jsonData.get("signApps")
				.forEach(app -> this.signApps.add(json.fromJson(SignApp.class, app.prettyPrint(OutputType.json, 1))));
		jsonData.get("verifyApps")
				.forEach(app -> this.verifyApps.add(json.fromJson(VerifyApp.class, app.prettyPrint(OutputType.json, 1))));
	}
}
