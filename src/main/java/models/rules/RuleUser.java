/*
 * Represents one user's entry in a signing rule: a remote user, an optional counter-signer, an
 * amount type and value, a mandatory flag and a link to its group, with mapping to and from JSON.
 * write identifies the user by alias and emits one-element DN and certificate arrays. read
 * resolves the alias and the counter-signer entries against the remote users held by the
 * AdminParameters singleton, so that list must be loaded before parsing.
 */
package models.rules;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonSerializable;
import com.esotericsoftware.jsonbeans.JsonValue;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import models.AdminParameters;
import models.RemoteUser;

public class RuleUser implements JsonSerializable {
	private ObjectProperty<RemoteUser> user;
	/**
	 * Plain field, not a property; Rule.deleteUser uses it to choose between removing from the
	 * group and removing from the rule's ungrouped list. read never sets it.
	 */
	private RuleGroup group;
	private StringProperty valueType;
	private LongProperty value;
	private BooleanProperty mandatory;
	private ObjectProperty<RemoteUser> counterSigner;
	
	public RuleUser() {
		this.user = new SimpleObjectProperty<RemoteUser>();
		this.valueType = new SimpleStringProperty("");
		this.value = new SimpleLongProperty(0L);
		this.mandatory = new SimpleBooleanProperty(false);
		this.counterSigner = new SimpleObjectProperty<RemoteUser>();
	}
	
	public RemoteUser getUser() { return user.getValue(); }
	public ObjectProperty<RemoteUser> getUserProperty() { return user; }
	/**
	 * Replaces the property object instead of setting its value, so a property taken earlier from
	 * getUserProperty keeps the old user; setValueType, setValue and setCounterSigner do the same,
	 * while setMandatory updates in place.
	 */
	public void setUser(RemoteUser user) {
		this.user = new SimpleObjectProperty<RemoteUser>(user);
	}

	public RuleGroup getGroup() { return this.group; }
	public void setGroup(RuleGroup group) { this.group = group; }

	public String getValueType() { return valueType.getValue(); }
	public StringProperty getValueTypeProperty() { return valueType; }
	public void setValueType(String valueType) { this.valueType = new SimpleStringProperty(valueType); }
	
	public Long getValue() { return value.getValue(); }
	public LongProperty getValueProperty() { return value; }
	public void setValue(Long value) { this.value = new SimpleLongProperty(value); }

	public Boolean getMandatory() { return mandatory.getValue(); }
	public BooleanProperty getMandatoryProperty() { return mandatory; }
	public void setMandatory(Boolean mandatory) { this.mandatory.setValue(mandatory); }
	
	public RemoteUser getCounterSigner() { return counterSigner.getValue(); }
	public ObjectProperty<RemoteUser> getCounterSignerProperty() { return counterSigner; }
	public void setCounterSigner(RemoteUser counterSigner) {
		this.counterSigner = new SimpleObjectProperty<RemoteUser>(counterSigner);
	}
	
	@Override
	public void write(Json json) {
		RemoteUser remoteUser = this.getUser();
		
		// The user must be set here, since its alias is read with no null check; the alias is also
		// what read matches on.
		json.writeValue("usuario_id", remoteUser.getAlias());
		
		// The DN and the certificate are each written as a one-element array of objects, and only
		// when non-empty.
		if (remoteUser.getDN().isEmpty() == false) {
			json.writeArrayStart("dns");
			json.writeObjectStart();
			json.writeValue("dn", this.user.getValue().getDN());
			json.writeObjectEnd();
			json.writeArrayEnd();
		}
		
		if (remoteUser.getCer().isEmpty() == false) {
			json.writeArrayStart("cers");
			json.writeObjectStart();
			json.writeValue("cer", this.user.getValue().getCer());
			json.writeObjectEnd();
			json.writeArrayEnd();
		}
		
		// Counter-signer arrays are written only when a counter-signer is set, each again holding
		// just one entry.
		if (this.counterSigner.getValue() != null) {
			if (this.counterSigner.getValue().getDN().isEmpty() == false) {
				json.writeArrayStart("dns_contrafirma");
				json.writeObjectStart();
				json.writeValue("dn", this.counterSigner.getValue().getDN());
				json.writeObjectEnd();
				json.writeArrayEnd();
			}
			
			if (this.counterSigner.getValue().getCer().isEmpty() == false) {
				json.writeArrayStart("cers_contrafirma");
				json.writeObjectStart();
				json.writeValue("cer", this.counterSigner.getValue().getCer());
				json.writeObjectEnd();
				json.writeArrayEnd();
			}
		}
		
		// The null check is needed because read stores null for a missing tipo_importe.
		if ((this.valueType.getValue() != null) && (this.valueType.getValue().isEmpty() == false)) json.writeValue("tipo_importe", this.valueType.getValue());
		// Zero counts as no amount: it is not written, and read turns a missing importe back into
		// 0.
		if (this.value.getValue() != 0L) json.writeValue("importe", this.value.getValue());
		
		// Always written, unlike the optional keys above.
		json.writeValue("firma_obligatoria", this.mandatory.getValue());
	}

	@Override
	public void read(Json json, JsonValue jsonData) {
		List<RemoteUser> users = AdminParameters.getInstance().getUsers().getRemoteUsers();
		
		String id = jsonData.getString("usuario_id");
		// The dns and cers written for the user are not read back; only the alias is matched, and
		// with no match user becomes null. If several remote users share the alias, findAny may
		// return any of them.
		RemoteUser foundUser = users.stream().filter(item -> item.getAlias().equals(id)).findAny().orElse(null);  
		this.user.setValue(foundUser);

		this.valueType.setValue(jsonData.getString("tipo_importe", null));
		this.value.setValue(jsonData.getLong("importe", 0));
		this.mandatory.setValue(jsonData.getBoolean("firma_obligatoria", false));
		
		if (jsonData.get("dns_contrafirma") != null) {
			// Only the first entry of the array is used; a missing dn gives null, which equals no
			// DN, so the counter-signer is then set to null.
			String counterDn = jsonData.get("dns_contrafirma").get(0).getString("dn", null);
			RemoteUser foundCounterUser = users.stream().filter(item -> item.getDN().equals(counterDn)).findAny().orElse(null);
			this.counterSigner.setValue(foundCounterUser);
		}
		
		// This runs after the DN lookup, so when both arrays are present a certificate match
		// replaces it; with no certificate match the DN match stays.
		if (jsonData.get("cers_contrafirma") != null) {
			String counterCer = jsonData.get("cers_contrafirma").get(0).getString("cer", null);
			RemoteUser foundCounterUser = users.stream().filter(item -> item.getCer().equals(counterCer)).findAny().orElse(this.counterSigner.getValue());
			this.counterSigner.setValue(foundCounterUser);		
		}
	}

}
