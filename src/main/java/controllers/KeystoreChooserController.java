package controllers;

import java.util.List;

import javafx.stage.Stage;

import models.LocalUser;

/**
 * Controlador de la vista de selección de almacenes de la configuración.
 */
public class KeystoreChooserController {

	private LocalUser localUser;
	private List<LocalUser> localUserList;
	private Stage stage;

	public void setLocalUser(LocalUser localUser) {
		this.localUser = localUser;
	}

	public void setLocalUserList(List<LocalUser> localUserList) {
		this.localUserList = localUserList;
	}

	public void initData() {
	}

	public void setStage(Stage stage) {
		this.stage = stage;
	}
}
