package models.rules;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonSerializable;
import com.esotericsoftware.jsonbeans.JsonValue;
import com.esotericsoftware.jsonbeans.OutputType;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Lista de reglas de una aplicación de verificación.
 */
public class RuleList implements JsonSerializable {

	/** Identificador de la lista: el nombre de la aplicación. */
	private String id;
	/** Reglas de la aplicación. */
	private ObservableList<Rule> rules;

	/** Constructor usado en la lectura del JSON. */
	public RuleList() {
		this("");
	}

	/**
	 * Constructor de la clase.
	 * 
	 * @param id
	 *            Nombre de la aplicación.
	 */
	public RuleList(String id) {
		this.id = id;
		this.rules = FXCollections.observableArrayList();
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ObservableList<Rule> getRules() {
		return this.rules;
	}

	@Override
	public void write(Json json) {
		json.writeValue("aplicacion", this.id);
		json.writeArrayStart("reglas");
		this.rules.forEach(json::writeValue);
		json.writeArrayEnd();
	}

	@Override
	public void read(Json json, JsonValue jsonData) {
		this.id = jsonData.getString("aplicacion", "");
		if (jsonData.get("reglas") != null) {
			for (JsonValue rule : jsonData.get("reglas")) {
				this.rules.add(json.fromJson(Rule.class, rule.prettyPrint(OutputType.json, 1)));
			}
		}
	}
}
