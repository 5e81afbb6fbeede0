package models;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonSerializable;
import com.esotericsoftware.jsonbeans.JsonValue;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Firmante de una aplicación de firma: un usuario local con un contrafirmante opcional.
 */
public class AppUser implements JsonSerializable {

	/** Usuario local firmante. */
	private ObjectProperty<LocalUser> user;
	/** Usuario local contrafirmante, null si no hay. */
	private ObjectProperty<LocalUser> counterSigner;

	/** El firmante y el contrafirmante empiezan sin asignar. */
	public AppUser() {
		this.user = new SimpleObjectProperty<LocalUser>();
		this.counterSigner = new SimpleObjectProperty<LocalUser>();
	}

	public LocalUser getUser() {
		return this.user.getValue();
	}

	public ObjectProperty<LocalUser> getUserProperty() {
		return this.user;
	}

	public void setUser(LocalUser user) {
		this.user.setValue(user);
	}

	public LocalUser getCounterSigner() {
		return this.counterSigner.getValue();
	}

	public ObjectProperty<LocalUser> getCounterSignerProperty() {
		return this.counterSigner;
	}

	public void setCounterSigner(LocalUser counterSigner) {
		this.counterSigner.setValue(counterSigner);
	}

	@Override
	public void write(Json json) {
		json.writeValue("user", getUser() == null ? null : getUser().getAlias());
		if (getCounterSigner() != null)
			json.writeValue("counterSigner", getCounterSigner().getAlias());
	}

	@Override
	public void read(Json json, JsonValue jsonData) {
		// Los usuarios se buscan por alias entre los usuarios locales ya cargados.
		List<LocalUser> users = AdminParameters.getInstance().getUsers().getLocalUsers();
		String id = jsonData.getString("user", null);
		String counterId = jsonData.getString("counterSigner", null);
		this.user.setValue(users.stream().filter(item -> item.getAlias().equals(id)).findAny().orElse(null));
		this.counterSigner.setValue(users.stream().filter(item -> item.getAlias().equals(counterId)).findAny().orElse(null));
	}
}
