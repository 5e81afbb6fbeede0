package controllers;

import com.jfoenix.controls.JFXComboBox;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import models.AdminParameters;
import models.AppUser;
import models.LocalUser;
import models.SignApp;
import models.SignMode;

import util.CustomTableCell;

/**
 * Controlador de la vista de usuarios de una aplicación de firma.
 */
public class AppUsersController {

	/** Tabla con los firmantes de la aplicación. */
	@FXML private TableView<AppUser> usersTable;

	/** Columna con el usuario local firmante. */
	@FXML private TableColumn<AppUser, LocalUser> userColumn;

	/** Columna con el usuario local contrafirmante. */
	@FXML private TableColumn<AppUser, LocalUser> counterSignerColumn;

	/** Agrega un padding de 10 px. **/
	private static final String PADDING_10 = "-fx-padding: 10 10 10 10;";

	/** Objeto que encapsula todos los parámetros de administración. */
	private final AdminParameters config = AdminParameters.getInstance();

	/** Aplicación de firma cuyos usuarios se muestran. */
	private SignApp app;

	/** Al cambiar el modo de firma se repintan las celdas para habilitar o no el contrafirmante. */
	private final ChangeListener<String> signModeListener = (observable, oldMode, newMode) -> usersTable.refresh();

	/**
	 * Prepara las columnas de la tabla: cada celda es un combo con los usuarios locales configurados.
	 */
	public void initialize() {
		userColumn.prefWidthProperty().bind(usersTable.widthProperty().divide(2.05));
		userColumn.setCellFactory(column -> createUserCell(false));
		userColumn.setCellValueFactory(cellData -> cellData.getValue().getUserProperty());
		userColumn.setStyle(PADDING_10);

		counterSignerColumn.prefWidthProperty().bind(usersTable.widthProperty().divide(2.05));
		counterSignerColumn.setCellFactory(column -> createUserCell(true));
		counterSignerColumn.setCellValueFactory(cellData -> cellData.getValue().getCounterSignerProperty());
		counterSignerColumn.setStyle(PADDING_10);
	}

	/**
	 * Crea una celda con un combo para elegir el firmante o el contrafirmante entre los usuarios locales.
	 * 
	 * @param counterSigner
	 *            Si la celda es del contrafirmante.
	 * @return La celda creada.
	 */
	private CustomTableCell<AppUser, LocalUser> createUserCell(boolean counterSigner) {
		return new CustomTableCell<AppUser, LocalUser>() {
			JFXComboBox<LocalUser> combo;

			@Override
			protected void initCell() {
				combo = new JFXComboBox<>();
				// La lista es la de la configuración, así que recoge los usuarios locales dados de alta.
				combo.setItems(config.getUsers().getLocalUsers());
				combo.setPromptText(counterSigner ? "Sin contrafirmante" : "Sin asignar");
				combo.setOnAction(event -> {
					LocalUser selection = combo.getValue();
					// Se ignoran los eventos sin selección, como al vaciar el combo de una fila sin usuario. Con el
					// foco, el cambio es del usuario: el combo también cambia solo al quitarse un usuario local de la
					// lista, aunque su panel ya no se muestre.
					if (selection != null && combo.isFocused()) {
						AppUser appUser = this.getTableView().getItems().get(this.getIndex());
						if (counterSigner)
							appUser.setCounterSigner(selection);
						else
							appUser.setUser(selection);
					}
				});
			}

			@Override
			protected void updateItem(LocalUser item, boolean empty) {
				super.updateItem(item, empty);
				// Una fila sin usuario asignado también muestra el combo, vacío.
				if (!empty) {
					combo.setValue(item);
					// En los modos PKCS7 no se puede elegir contrafirmante.
					combo.setDisable(counterSigner && isPkcs7());
					setGraphic(combo);
				} else {
					setText(null);
					setGraphic(null);
				}
			}
		};
	}

	/**
	 * @return Si la aplicación está en uno de los modos PKCS7.
	 */
	private boolean isPkcs7() {
		return app.getSignMode().equals(SignMode.PKCS7_ATTACHED.name())
				|| app.getSignMode().equals(SignMode.PKCS7_DETACHED.name());
	}

	/**
	 * Establece la aplicación de firma y muestra sus usuarios.
	 * 
	 * @param app
	 *            Aplicación de firma.
	 */
	public void setApp(SignApp app) {
		this.app = app;
		// La tabla muestra la lista de la propia aplicación, de modo que las altas y bajas se ven sin más.
		usersTable.setItems(app.getUsers());
		// Escucha débil: la vista se vuelve a cargar con cada selección y no debe quedar retenida por la aplicación.
		app.getSignModeProperty().addListener(new WeakChangeListener<>(signModeListener));
	}

	/**
	 * Acción para añadir un firmante sin asignar a la aplicación.
	 * 
	 * @param event
	 *            Evento de Javafx.
	 */
	@FXML
	void addUser(ActionEvent event) {
		app.addUser(new AppUser());
	}

	/**
	 * Acción para quitar de la aplicación el firmante seleccionado.
	 * 
	 * @param event
	 *            Evento de Javafx.
	 */
	@FXML
	void delUser(ActionEvent event) {
		// No se hace nada si no hay ninguna fila seleccionada.
		if (usersTable.getSelectionModel().getSelectedItem() != null) {
			app.removeUser(usersTable.getSelectionModel().getSelectedItem());
		}
	}
}
