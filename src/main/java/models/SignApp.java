package models;

import java.util.ArrayList;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonValue;
import com.esotericsoftware.jsonbeans.OutputType;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Contiene las especificaciones de una aplicación de firma.<br>
 * Incluye todas las especificaciones que se pueden determinar para una aplicación del sistema.<br>
 *
 */
public class SignApp extends App {

	/**
	 * La plantilla que se usará para generar el XAdES.
	 */
	private StringProperty xadesTemplate;

	/**
	 * Lista de posibles firmantes del fichero.
	 * <p>Puede incluir relaciones de contrafirma.
	 */
	private ObservableList<AppUser> users;

	public SignApp() {
		super();
		this.xadesTemplate = new SimpleStringProperty("");
		this.users = FXCollections.observableArrayList();
	}

	public String getXadesTemplate() {
		return this.xadesTemplate.getValue();
	}

	public StringProperty getXadesTemplateProperty() {
		return this.xadesTemplate;
	}

	public void setXadesTemplate(String template) {
		this.xadesTemplate.set(template);
	}

	public ObservableList<AppUser> getUsers() {
		return this.users;
	}

	/**
	 * The given list is kept as is, so the caller and this application share it.
	 */
	public void setUsers(ObservableList<AppUser> users) {
		this.users = users;
	}

	public void addUser(AppUser user) {
		this.users.add(user);
	}

	/**
	 * Overload taking AppUser. Which removeUser runs depends on the static type of the argument.
	 */
	public void removeUser(AppUser user) {
		this.users.remove(user);
	}

	/**
	 * Elimina el usuario pasado tanto de las firmas como de las contrafirmas de los usuarios firmantes.
	 * 
	 * @param user
	 * 		El usuario a eliminar de las firmas de otros usuarios.
	 */
	public void removeUser(LocalUser user) {
		// Se recorre una copia porque la lista se modifica durante el recorrido.
		for (AppUser appUser : new ArrayList<>(this.users)) {
			// Entries where the user is the signer are removed. Entries where the user is only the
			// counter-signer stay, with the counter-signer cleared.
			if(user.equals(appUser.getUser()))
				removeUser(appUser);
			else if(user.equals(appUser.getCounterSigner()))
				appUser.setCounterSigner(null);
		}
	}

	/**
	 * Comprueba si este usuario ya lo ha usado como un firmante o como un contrafirmador.
	 * 
	 * @param user
	 * 		El usuario a comprobar.
	 * 
	 * @return
	 * 	Si se usa en la aplicación.
	 */
	public boolean hasUser(LocalUser user) {
		// user must not be null, because equals is called on it.
		return this.users.stream().anyMatch(appUser -> user.equals(appUser.getUser()) ||
				user.equals(appUser.getCounterSigner()));
	}

	/**
	 * Se comprueban los campos mínimos y, en los modos distintos de PKCS7, también la plantilla XAdES.
	 * 
	 * @return
	 * 	Si se puede crear la aplicación sin problemas en alguno de los modos o estará incompleto.
	 */
	@Override
	public boolean isMinimalComplete() {
		// Only the two PKCS7 modes work without a template. Every other mode also needs the XAdES
		// template.
		if(getSignMode().equals(SignMode.PKCS7_ATTACHED.name()) || getSignMode().equals(SignMode.PKCS7_DETACHED.name()))
			return super.isMinimalComplete();
		else
			return super.isMinimalComplete() && !this.xadesTemplate.getValue().isEmpty();
	}

	@Override
	public void write(Json json) {
		super.write(json);
		json.writeValue("template", this.xadesTemplate.getValue());
		json.writeArrayStart("users");
		// Each AppUser is written through its own serialization inside the "users" array.
		this.users.stream().forEach(json::writeValue);
		json.writeArrayEnd();
	}

	@Override
	public void read(Json json, JsonValue jsonData) {
		super.read(json, jsonData);
		this.xadesTemplate.setValue(jsonData.getString("template"));
		// Each element is printed back to JSON text and parsed again as an AppUser. The users are
		// appended, so any users already in the list are kept.
		jsonData.get("users").forEach(user -> this.users.add(json.fromJson(AppUser.class, user.prettyPrint(OutputType.json, 1))));
	}
}
