package controllers;

import models.SignApp;

/**
 * Controlador de la vista de usuarios de una aplicación de firma.
 */
public class AppUsersController {

	private SignApp app;

	public void setApp(SignApp app) {
		this.app = app;
	}
}
