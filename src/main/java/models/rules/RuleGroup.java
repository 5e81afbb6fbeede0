/*
 * Keeps a numbered group of rule users and how many signatures the group requires, as JavaFX
 * properties that tables can bind to. The group and its users are written to JSON under Spanish
 * keys. On reading, each user object is rebuilt from its own JSON text and linked back to the
 * group that holds it.
 */
package models.rules;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonSerializable;
import com.esotericsoftware.jsonbeans.JsonValue;
import com.esotericsoftware.jsonbeans.OutputType;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Grupo numerado de usuarios de una regla, con sus firmas obligatorias.
 */
public class RuleGroup implements JsonSerializable {

	/** Número del grupo. */
	private IntegerProperty id;
	/** Firmas obligatorias del grupo. */
	private IntegerProperty mandatorySigns;
	/** Usuarios del grupo. */
	private ObservableList<RuleUser> users;

	/** Constructor usado en la lectura del JSON. */
	public RuleGroup() {
		// Starts with number 0; when the group is read from JSON, read overwrites it with the
		// value of "n_grupo".
		this(0);
	}

	/**
	 * Constructor de la clase.
	 * 
	 * @param id
	 *            Número del grupo.
	 */
	public RuleGroup(Integer id) {
		this.id = new SimpleIntegerProperty(id);
		this.mandatorySigns = new SimpleIntegerProperty(0);
		this.users = FXCollections.observableArrayList();
	}

	public Integer getId() {
		return this.id.getValue();
	}

	public IntegerProperty getIdProperty() {
		return this.id;
	}

	public Integer getMandatorySigns() {
		return this.mandatorySigns.getValue();
	}

	public IntegerProperty getMandatorySignsProperty() {
		return this.mandatorySigns;
	}

	public void setMandatorySigns(Integer mandatorySigns) {
		this.mandatorySigns.setValue(mandatorySigns);
	}

	public ObservableList<RuleUser> getUsers() {
		return this.users;
	}

	public void addUser(RuleUser user) {
		this.users.add(user);
	}

	public void removeUser(RuleUser user) {
		this.users.remove(user);
	}

	@Override
	public String toString() {
		return "Grupo " + getId();
	}

	@Override
	public void write(Json json) {
		json.writeValue("n_grupo", this.id.getValue());
		json.writeValue("firmas_obligatorias", this.mandatorySigns.getValue());
		json.writeArrayStart("usuarios");
		// Users are written in list order, so a read rebuilds them in the same order.
		for (RuleUser user : this.users) json.writeValue(user);
		json.writeArrayEnd();
	}

	@Override
	public void read(Json json, JsonValue jsonData) {
		// "n_grupo" has no default here, unlike "firmas_obligatorias", which falls back to 0 when
		// it is missing.
		this.id.setValue(jsonData.getInt("n_grupo"));
		this.mandatorySigns.setValue(jsonData.getInt("firmas_obligatorias", 0));
		// A group without a "usuarios" array is read with an empty user list.
		if (jsonData.get("usuarios") != null) {
			for (JsonValue user : jsonData.get("usuarios")) {
				// The element is printed back to JSON text and parsed as a RuleUser. setGroup then
				// links the new user to this group before it is added.
				RuleUser ruleUser = json.fromJson(RuleUser.class, user.prettyPrint(OutputType.json, 1));
				ruleUser.setGroup(this);
				this.users.add(ruleUser);
			}
		}
	}
}
