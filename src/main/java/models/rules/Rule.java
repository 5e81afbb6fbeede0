/*
 * Holds one signing rule as JavaFX properties together with its users and groups, and converts it
 * to and from JSON through jsonbeans. Users outside any group sit in one list, groups in another,
 * and a third observable list gathers every user, grouped or not. The add, create, remove and
 * delete methods differ in which of these lists they touch. write emits the ungrouped users and
 * the groups, and read fills all three lists from the same keys.
 */
package models.rules;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonSerializable;
import com.esotericsoftware.jsonbeans.JsonValue;
import com.esotericsoftware.jsonbeans.OutputType;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Rule implements JsonSerializable {
	private IntegerProperty id;
	private StringProperty standard;
	private StringProperty nif;
	private StringProperty suffix;
	private IntegerProperty userSigns;
	private IntegerProperty groupSigns;
	
	/**
	 * Users held outside any group; only this list is written under "usuarios", while group
	 * members are written through their group.
	 */
	private List<RuleUser> users;
	private ObservableList<RuleGroup> groups;

	/**
	 * Flat list of every user. read fills it with the ungrouped users first and then each group's
	 * users in group order; createUser and deleteUser keep it in step, but addUser and removeUser
	 * leave it alone.
	 */
	private ObservableList<RuleUser> userList;
	
	public Rule() {
		this.id = new SimpleIntegerProperty(0);
		// The text "0" marks an unset standard: write skips norma, nif and sufijo while it holds,
		// and read restores "0" when norma is absent.
		this.standard = new SimpleStringProperty("0");
		this.nif = new SimpleStringProperty("");
		this.suffix = new SimpleStringProperty("");
		this.userSigns = new SimpleIntegerProperty(0);
		this.groupSigns = new SimpleIntegerProperty(0);

		this.users = new ArrayList<RuleUser>();
		this.groups = FXCollections.observableArrayList();
		
		this.userList = FXCollections.observableArrayList();
	}
	
	public Rule(Integer id) {
		this.id = new SimpleIntegerProperty(id);
		this.standard = new SimpleStringProperty("0");
		this.nif = new SimpleStringProperty("");
		this.suffix = new SimpleStringProperty("");
		this.userSigns = new SimpleIntegerProperty(0);
		this.groupSigns = new SimpleIntegerProperty(0);
		
		this.users = new ArrayList<RuleUser>();
		this.groups = FXCollections.observableArrayList();
		
		this.userList = FXCollections.observableArrayList();
	}
	
	public Integer getId() { return id.getValue(); }
	public void setId(Integer id) { this.id.setValue(id); }

	public String getStandard() { return standard.getValue(); }
	public StringProperty getStandardProperty() { return standard; }
	public void setStandard(String standard) { this.standard.setValue(standard); }

	public String getNif() { return nif.getValue(); }
	public StringProperty getNifProperty() { return nif; }
	public void setNif(String nif) { this.nif.setValue(nif); }

	public String getSuffix() { return suffix.getValue(); }
	public StringProperty getSuffixProperty() { return suffix; }
	public void setSuffix(String suffix) { this.suffix.setValue(suffix); }

	public Integer getUserSigns() { return userSigns.getValue(); }
	public IntegerProperty getUserSignsProperty() { return userSigns; }
	public void setUserSigns(Integer userSigns) { this.userSigns.setValue(userSigns); }

	public Integer getGroupSigns() { return groupSigns.getValue(); }
	public IntegerProperty getGroupSignsProperty() { return groupSigns; }
	public void setGroupSigns(Integer groupSigns) { this.groupSigns.setValue(groupSigns); }
	
	public List<RuleUser> getUsersWithoutGroup() {
		return users;
	}
	
	public ObservableList<RuleUser> getAllUsers() {
		return userList;
	}
	
	/**
	 * Touches only the ungrouped list, so the user does not appear in getAllUsers; createUser adds
	 * to both.
	 */
	public void addUser(RuleUser user) {
		this.users.add(user);
	}
	
	public void createUser(RuleUser user) {
		this.users.add(user);
		this.userList.add(user);
	}
	
	public void removeUser(RuleUser user) {
		this.users.remove(user);		
	}
	
	/**
	 * Removes the user from the flat list, then from its group if it has one, otherwise from the
	 * ungrouped list; a group member is not looked for in the ungrouped list.
	 */
	public void deleteUser(RuleUser user) {
		this.userList.remove(user);
		if (user.getGroup() != null) {
			user.getGroup().removeUser(user);
		} else this.users.remove(user);		
	}
	
	public ObservableList<RuleGroup> getGroups() {
		return groups;
	}
	
	public void addGroup(RuleGroup group) {
		this.groups.add(group);
	}
	
	public void removeGroup(RuleGroup group) {
		this.groups.remove(group);
	}

	@Override
	public void write(Json json) {
		json.writeValue("n_regla", this.id.getValue());
		
		if (!this.standard.getValue().equals("0")) {
			// Once standard is not "0" it must hold digits, since parseInt throws
			// NumberFormatException otherwise; for example "3" writes norma 3, and nif and sufijo
			// follow only when non-empty.
			json.writeValue("norma", Integer.parseInt(this.standard.getValue()));
			if (!this.nif.getValue().isEmpty()) json.writeValue("nif", this.nif.getValue());
			if (!this.suffix.getValue().isEmpty()) json.writeValue("sufijo", this.suffix.getValue());
		}
		
		json.writeValue("firmas_obligatorias", this.userSigns.getValue());
		json.writeValue("grupos_obligatorios", this.groupSigns.getValue());
		
		json.writeArrayStart("usuarios");
			// Each user and group is written as a nested object by its own write method.
			for (RuleUser user : users) json.writeValue(user);
		json.writeArrayEnd();
		
		json.writeArrayStart("grupos");
			for (RuleGroup group : groups) json.writeValue(group);
		json.writeArrayEnd();
	}

	@Override
	public void read(Json json, JsonValue jsonData) {
		// n_regla has no default, unlike the keys below, so it must be present in the input.
		this.id.setValue(jsonData.getInt("n_regla"));
		// norma is read as an int and stored as text, so a missing key gives "0" and the next
		// write omits norma again.
		this.standard.setValue(Integer.toString(jsonData.getInt("norma", 0)));
		this.nif.setValue(jsonData.getString("nif", ""));
		this.suffix.setValue(jsonData.getString("sufijo", ""));
		this.userSigns.setValue(jsonData.getInt("firmas_obligatorias", 0));
		this.groupSigns.setValue(jsonData.getInt("grupos_obligatorios", 0));
		
		// read appends to the existing lists without clearing them, so calling it twice on one
		// Rule doubles the entries.
		if (jsonData.get("usuarios") != null) {
			for (JsonValue user : jsonData.get("usuarios")) {
				// Each element is printed back to JSON text and parsed again, so RuleUser.read
				// builds a new object for it.
				this.users.add(json.fromJson(RuleUser.class, user.prettyPrint(OutputType.json, 1)));
			}
			this.userList.addAll(this.users);
		}
		
		if (jsonData.get("grupos") != null) {
			for (JsonValue group : jsonData.get("grupos")) {
				this.groups.add(json.fromJson(RuleGroup.class, group.prettyPrint(OutputType.json, 1)));
			}
			
			// Runs after all groups are parsed, so group members land in userList after the
			// ungrouped users.
			for (RuleGroup group : groups) {
				this.userList.addAll(group.getUsers());
			}
		}
	}

}
