package models;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonValue;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import models.rules.RuleList;

/**
 * Clase VerifyApp. Aplicación de verificación.
 */
public class VerifyApp extends App {

	/** Versión de la política. */
	private StringProperty xadesPolicy = new SimpleStringProperty("");
	/** RuleList a la que pertenece la aplicación. */
	private RuleList ruleList = new RuleList(this.getName());

	/** Constructor por defecto de la clase. */
	public VerifyApp() {
		super();
	}

	/**
	 * Constructor de la clase.
	 * 
	 * @param name
	 *            Nombre de la aplicación.
	 * @param txRelated
	 *            Indica si la aplicación es Tx Related o no.
	 * @param signDir
	 *            Directorio de entrada.
	 * @param dataDir
	 *            Directorio de datos.
	 */
	public VerifyApp(String name, boolean txRelated, String signDir, String dataDir) {
		super(name, txRelated, signDir, dataDir);
	}

	/**
	 * Modifica el nombre de la aplicación.
	 * 
	 * @param name
	 *            Nombre a establecer.
	 */
	@Override
	public void setName(String name) {
		super.setName(name);
		// Keeps the rule list id equal to the application name.
		this.ruleList.setId(name);
	}

	/**
	 * @return El valor de la propiedad version de la política.
	 */
	public String getXadesPolicy() {
		return this.xadesPolicy.getValue();
	}

	/**
	 * @return La propiedad de la versión de la política.
	 */
	public StringProperty getXadesPolicyProperty() {
		return this.xadesPolicy;
	}

	/**
	 * Modifica la versión de la política.
	 * 
	 * @param xadesPolicy
	 *            Versión de la política.
	 */
	public void setXadesPolicy(String xadesPolicy) {
		this.xadesPolicy.set(xadesPolicy);
	}

	/** @return La RuleList de la aplicación. */
	public RuleList getRuleList() {
		return this.ruleList;
	}

	/**
	 * Establece la RuleList de la aplicación.
	 * 
	 * @param ruleList
	 *            RuleList de la aplicación.
	 */
	public void setRuleList(RuleList ruleList) {
		this.ruleList = ruleList;
	}

	@Override
	public void write(Json json) {
		// The policy goes under the key policy, after the fields written by App.
		super.write(json);
		json.writeValue("policy", this.xadesPolicy.getValue());
	}

	@Override
	public void read(Json json, JsonValue jsonData) {
		super.read(json, jsonData);
		this.xadesPolicy.setValue(jsonData.getString("policy"));
		// El nombre se lee sin setName, así que la RuleList toma aquí el nombre como identificador.
		this.ruleList.setId(this.getName());
	}
}
