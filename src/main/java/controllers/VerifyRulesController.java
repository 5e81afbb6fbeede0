package controllers;

import models.VerifyApp;

/**
 * Controlador de la vista de reglas de una aplicación de verificación.
 */
public class VerifyRulesController {

	private VerifyApp app;

	public void setApp(VerifyApp app) {
		this.app = app;
	}
}
