package controllers;

import com.jfoenix.controls.JFXButton;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import models.AdminParameters;
import models.LocalUser;
import models.SignApp;
import models.XAdESConfiguration;

import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import remoteExplorer.DirectoryBuilder;

import util.CustomTableCell;
import util.LimitedTextField;
import util.PasswordDialog;
import util.Rijndael;

/**
 * Controlador para la pestaña de usuarios locales.
 */
public class LocalUsersController implements UseRemoteFilesExplorerController {
	
	/** Elemento Tabla que contiene los usuarios locales. */
	@FXML private TableView<LocalUser> localUsersTable;
	
	/** Columna con el nombre del usuario local. */
	@FXML private TableColumn<LocalUser, String> nameColumn;
	
	/** Columna con el keystore o el token del usuario local.*/
	@FXML private TableColumn<LocalUser, String> ksPathColumn;
	
	/** Columna con el alias del certificado usado. */
	@FXML private TableColumn<LocalUser, String> certColumn;
	
	/** Columna con el flag de administrador. */
	@FXML private TableColumn<LocalUser, Boolean> adminColumn;
	
	/** Botón de alta de usuario local. */
	@FXML private JFXButton addLocalUserBtn;
	
	/** Botón de baja de usuario local. */
	@FXML private JFXButton delLocalUserBtn;
	
	/** Botón para guardar cambios de los usuarios. */
	@FXML private JFXButton saveLocalUsersBtn;
	
	/** Resalta las celdas que no cumplen las condiciones mínimas. **/
	private static final String HIGHLIGHTED_CONTROL_INNER_BACKGROUND = "-fx-control-inner-background: derive(palegreen, 30%);";
	
	/** Establece el color base por defecto. **/
	private static final String DEFAULT_CONTROL_INNER_BACKGROUND = "-fx-control-inner-background: derive(-fx-base,80%);";
	
	/** Alineación a la derecha. **/
	private static final String RIGHT_ALIGNMENT = "-fx-alignment:baseline-right;";
	
	/** Agrega un padding de 10 px. **/
	private static final String PADDING_10 ="-fx-padding: 10 10 10 10;";
	
	/** Objeto que encapsula todos los parámetros de administración. */
	private final AdminParameters config = AdminParameters.getInstance();
	
	/** Tipo de almacenamiento de las claves. Se carga desde configuración. */
	private String storeType;
	
	/** Variable en la que se recoje la ruta remota cargada. */
	private String path;
	
	/** Diálogo para solicitar la contraseña de administrador. */
	private PasswordDialog dialog;
	
	/** Log4J para el registro de acciones. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Prepara la vista de la pestaña.
	 */
	public void initialize() {
	
		// Se carga el tipo de almacenamiento desde configuración.
		this.storeType = XAdESConfiguration.getInstance().getStoreType();
		
		// Carga el campo de texto para solicitar la contraseña.
		this.dialog = new PasswordDialog();
		
		this.dialog.setTitle("Administrador de EDITRAN/FF");
		this.dialog.setHeaderText("Contraseña de administrador");
		((Stage) this.dialog.getDialogPane().getScene().getWindow()).getIcons().add(new Image("resources/indra16x16.png"));
		
		
		
		// Resalta las filas que no cumplan la condición mínima.
 		localUsersTable.setRowFactory(table -> new TableRow<LocalUser>() {
 			  @Override
 			  protected void updateItem(LocalUser user, boolean empty) {
 			    super.updateItem(user, empty);
 			    if (user != null) {
 				    // A row is highlighted when any of alias, keystore path or certificate alias
 				    // is empty. These getters must not return null.
 				    if (!user.getAlias().isEmpty() && !user.getKeystorePath().isEmpty() && !user.getCertificateAlias().isEmpty()) {
 				    	setStyle(DEFAULT_CONTROL_INNER_BACKGROUND);
 				    } else {
 				    	setStyle(HIGHLIGHTED_CONTROL_INNER_BACKGROUND);
 				    }
 			    } else {
 			    	setStyle(DEFAULT_CONTROL_INNER_BACKGROUND);
 			    }
 			  }
 			});

		// The name column is slightly narrower than the others, at 1/4.2 of the table width. For
		// an 840 px table it gets 200 px and each other column 210 px.
		nameColumn.prefWidthProperty().bind(localUsersTable.widthProperty().divide(4.2));
		
		// Configura la celda para que cuando se edite se convierta en un TextField con máximo de caracteres.
		nameColumn.setCellFactory(column -> {
			return new CustomTableCell<LocalUser,String>() {
				
				LimitedTextField field;
				Label label;
				LocalUser selectedItem;
				
				@Override
				protected void initCell() {
					label = new Label();
					field = new LimitedTextField(50);
					// An empty menu replaces the text field's default context menu.
					field.setContextMenu(new ContextMenu());
					setEditable(true);
					
					// Every keystroke is written to the user, so the value is kept even if Enter
					// is never pressed. Enter also switches the cell back to the label.
					field.setOnKeyReleased(event -> {
						selectedItem.setAlias(field.getText());
					});
					
					field.setOnAction(event -> {
						selectedItem.setAlias(field.getText());
						label.setText(field.getText());
						setGraphic(label);
					});
				}
				
				@Override
				public void startEdit() {
					setGraphic(field);
				}
			
				@Override
				protected void updateItem(String item, boolean empty) {
					field.setText(item);
					label.setText(item);
					super.updateItem(item, empty);
					if (item == null || empty) {
						setText(null);
						setGraphic(null);
					} else {
						
						// An empty alias shows the text field directly, so a new row is ready for
						// typing.
						if (item.isEmpty()) {
							setGraphic(field);
						} else {
							setGraphic(label);
						}
						// Cells are reused for different rows. The user is therefore looked up
						// again by index on every update, so the handlers write to the user the
						// cell currently shows.
						selectedItem = this.getTableView().getItems().get(this.getIndex());
					}
		        }
			};
		});
		
		nameColumn.setCellValueFactory(cellData -> cellData.getValue().getAliasProperty());
		nameColumn.setStyle(PADDING_10);
		
		// El título de la columna depende del tipo de almacenamiento de las claves.
		if (this.storeType.equals("FICHERO")) {
			ksPathColumn.setText("Keystore");
		} else if (this.storeType.equals("HSM")) {
			ksPathColumn.setText("Token");
		}
		
		// Se añade una celda para seleccionar el keystore y/o token durante la edición.
		ksPathColumn.prefWidthProperty().bind(localUsersTable.widthProperty().divide(4));
		ksPathColumn.setCellFactory(column -> { 
			
			TableCell<LocalUser,String> cell = new CustomTableCell<LocalUser,String>() {
				
				// Atributos de las celdas.
				JFXButton searchBtn;
				Tooltip searchBtnTooltip;
				ImageView searchImage;
				
				JFXButton chooserBtn;
				Tooltip chooserBtnTooltip;
				ImageView chooserImage;
				
				Label label;
				LimitedTextField field;
				Tooltip labelTooltip;
				HBox hbox;
				Separator separator;
				
				FileChooser fileChooser;
				
				LocalUser selectedItem;
				
				@Override
				protected void initCell() {
					
					hbox = new HBox();
					label = new Label();
					labelTooltip = new Tooltip();
					field = new LimitedTextField(1024);
					
					// Solo si el almacenamiento es un fichero se cargan los componentes necesarios.
					if (storeType.equals("FICHERO")) {
						
						searchBtn = new JFXButton();
						searchBtnTooltip = new Tooltip("Buscar en la máquina");
						searchImage = new ImageView(new Image("resources/folder.png", 16 , 16, true, true));
						searchBtn.setTooltip(searchBtnTooltip);
						searchBtn.setGraphic(searchImage);
					    
						searchBtn.setOnAction(event -> {
							// Without an SSH connection the keystore is picked from the local
							// disk. Otherwise the remote explorer is used.
							if (LocalUsersController.this.config.getSshConnection() == null) {
								File keyStoreFile = fileChooser.showOpenDialog(localUsersTable.getParent().getScene().getWindow());
								if (keyStoreFile != null) {
									
									// Se establece la ruta en el usuario y en la celda.
									String keyStorePath = keyStoreFile.getAbsolutePath();
									selectedItem.setKeystorePath(keyStorePath);
									label.setText(keyStorePath);
									field.setText(keyStorePath);
									labelTooltip.setText(keyStorePath);
								}
							} else {
								// The explorer blocks until it closes, and it reports its choice
								// through setPath, so path is already set when this returns.
								loadRemoteExplorer();
								if (LocalUsersController.this.path != null) {
									
									// Se establece la ruta en el usuario y en la celda.
									selectedItem.setKeystorePath(LocalUsersController.this.path);
									label.setText(LocalUsersController.this.path);
									field.setText(LocalUsersController.this.path);
									labelTooltip.setText(LocalUsersController.this.path);
									// Path is reset after use so a later browse that is closed
									// without a choice does not reapply the old path.
									LocalUsersController.this.path = null;
								}
							}	
						});
					}
					
					chooserBtn = new JFXButton();
					chooserBtnTooltip = new Tooltip("Leer de la configuración");
					chooserImage = new ImageView(new Image("resources/file.png", 16, 16, true, true));
					
					fileChooser = new FileChooser();
					separator = new Separator();
					setEditable(true);
					hbox.setSpacing(10);
					hbox.setAlignment(Pos.BASELINE_LEFT);
					field.setContextMenu(new ContextMenu());
					label.setTooltip(labelTooltip);
					field.setTooltip(labelTooltip);
					chooserBtn.setTooltip(chooserBtnTooltip);
					chooserBtn.setGraphic(chooserImage);
					// The invisible separator grows to take the free width, which pushes the
					// buttons to the right edge. A minimum width of zero lets it shrink when the
					// column narrows.
					separator.setMinWidth(0);
					separator.setVisible(false);
					HBox.setHgrow(field, Priority.ALWAYS);
					HBox.setHgrow(label, Priority.ALWAYS);
					HBox.setHgrow(separator, Priority.ALWAYS);
					
					field.setOnKeyReleased(event -> {
						selectedItem.setKeystorePath(field.getText());
						labelTooltip.setText(field.getText());
					});
					
					field.setOnAction(event -> {
						selectedItem.setKeystorePath(field.getText());
						label.setText(field.getText());
						labelTooltip.setText(field.getText());
						// Enter swaps the text field for the label and separator at the front, and
						// the buttons keep their place after them.
						hbox.getChildren().remove(field);
						hbox.getChildren().add(0, label);
						hbox.getChildren().add(1, separator);
					});
					
					chooserBtn.setOnAction(event ->  {
						// The chooser window is modal and blocks, and the table is refreshed
						// afterwards to show whatever it changed.
						loadKeystoreChooser(selectedItem);
						refreshTable();
					});
				}

				@Override
				public void startEdit() {
					// The layout is rebuilt only when the field is not already showing, so a
					// repeated edit keeps the typed text.
					if (!hbox.getChildren().contains(field)) {
						hbox.getChildren().clear();
				    	if (storeType.equals("FICHERO")) {
				    		hbox.getChildren().addAll(field, searchBtn, chooserBtn);
				    	} else {
				    		hbox.getChildren().addAll(field, chooserBtn);
				    	}
				    }
				}

				@Override
		        public void updateItem(String item, boolean empty) {
		            super.updateItem(item, empty);
		            if (item == null || empty) {
		            	setGraphic(null);
		                setText(null);
		            } else {
		            	selectedItem = this.getTableView().getItems().get(getIndex());
		            	label.setText(item);
		            	field.setText(item);
		            	labelTooltip.setText(item);
		            	// An empty path shows the text field straight away so a new row can be
		            	// filled without starting an edit.
		            	if (item.isEmpty()) {
		            		if (!hbox.getChildren().contains(field)) {
		            			hbox.getChildren().clear();
		            	    	if (storeType.equals("FICHERO")) {
		            	    		hbox.getChildren().addAll(field, searchBtn, chooserBtn);
		            	    	} else {
		            	    		hbox.getChildren().addAll(field, chooserBtn);
		            	    	}
		            	    }
		            	} else {
		            		if (!hbox.getChildren().contains(label)) {
		            	    	hbox.getChildren().clear();
		            	    	if (storeType.equals("FICHERO")) {
		            	    		hbox.getChildren().addAll(label, separator, searchBtn, chooserBtn);
		            	    	} else {
		            	    		hbox.getChildren().addAll(label, separator, chooserBtn);
		            	    	}
		            		}
		            	}
		            	setGraphic(hbox);
		            }
		        }
			};
			cell.setGraphicTextGap(10);
			cell.setContentDisplay(ContentDisplay.RIGHT);
			return cell;
		});
		ksPathColumn.setCellValueFactory(cellData -> cellData.getValue().getKeystorePathProperty());
		ksPathColumn.setStyle(RIGHT_ALIGNMENT + PADDING_10);
		
		
		// Configura la celda para que cuando se edite se convierta en un TextField con máximo de caracteres.
		certColumn.prefWidthProperty().bind(localUsersTable.widthProperty().divide(4));
		certColumn.setCellFactory(column -> {
			return new CustomTableCell<LocalUser,String>() {
				
				LimitedTextField field;
				Label label;
				LocalUser selectedItem;
				
				@Override
				protected void initCell() {
					field = new LimitedTextField(1024);
					label = new Label();
					field.setContextMenu(new ContextMenu());
					setEditable(true);
					
					field.setOnKeyReleased(event -> {
						selectedItem.setCertificateAlias(field.getText());
					});
					
					field.setOnAction(event -> {
						selectedItem.setCertificateAlias(field.getText());
						label.setText(field.getText());
						setGraphic(label);
					});
				}
				
				@Override
				public void startEdit() {
					// Si el usuario es administrador no puede seleccionar el alias del certificado.
					if (!this.getTableView().getItems().get(getIndex()).isAdministrator()) {
						setGraphic(field);
					}
				}
			
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					field.setText(item);
					label.setText(item);
					if (item == null || empty) {
						setText(null);
						setGraphic(null);
					} else {
						selectedItem = this.getTableView().getItems().get(getIndex());
						if (item.isEmpty()) {
							setGraphic(field);
						} else {
							setGraphic(label);
						}
					}
		        }
			};
		});
		certColumn.setCellValueFactory(cellData -> cellData.getValue().getCertificateAliasProperty());
		certColumn.setStyle(PADDING_10);
		
		// Se añade un checkbox para marcar al usuario administrador.
		adminColumn.prefWidthProperty().bind(localUsersTable.widthProperty().divide(4));
		adminColumn.setCellFactory(column -> {
			return new CustomTableCell<LocalUser,Boolean>() {
				
				CheckBox checkBox;
				LocalUser selectedItem;
				
				@Override
				protected void initCell() {
					checkBox = new CheckBox();
					checkBox.setOnAction(event ->  {
						if (checkBox.isSelected()) {
							// The password is asked for before the flag is set. A cancelled dialog
							// leaves the password null, so the box is cleared and the user is
							// stored as a non-administrator.
							askPassword(selectedItem);
							if (selectedItem.getPassword() == null) {
								checkBox.setSelected(false);
							}
						} else {
							// Unchecking drops the password, so an administrator password never
							// outlives the flag.
							selectedItem.setPassword(null);
						}
						selectedItem.setAdministrator(checkBox.isSelected());
						// Other rows must be redrawn so their checkboxes pick up the new disabled
						// state from checkAdminUser.
						refreshTable();
					});
				}
			
				@Override
		        protected void updateItem(Boolean item, boolean empty) {
					super.updateItem(item, empty);
					// El usuario administrador sólo puede existir en local.
					if (item == null || empty || LocalUsersController.this.config.getSshConnection() != null) {
						setGraphic(null);
		            } else {
		            	
		            	checkBox.setSelected(item);
		            	selectedItem = this.getTableView().getItems().get(getIndex());
		            	// The box is disabled while any other user is administrator, so this view
		            	// lets at most one user hold the flag at a time.
		            	checkBox.setDisable(checkAdminUser(LocalUsersController.this.config.getUsers().getLocalUsers(), selectedItem));
		            	setGraphic(checkBox);
		            }
		        }
		    };
		});
		adminColumn.setCellValueFactory(cellData -> cellData.getValue().isAdministratorProperty());
		adminColumn.setStyle(PADDING_10);

		
				
		// Se carga la lista de usuarios desde la configuración.
		localUsersTable.setItems(config.getUsers().getLocalUsers());
	}
	
	/**
	 * Refresca la tabla de usuarios locales.
	 */
	private void refreshTable() {
		// Copies the rows, then clears and re-adds them in the same order so every row and cell
		// runs updateItem again. This re-evaluates the row highlight and which admin checkboxes
		// are disabled. The list being cleared is the configuration's user list, because the table
		// was given that list in initialize.
		ObservableList<LocalUser> items = FXCollections.observableArrayList(localUsersTable.getItems());
		localUsersTable.getItems().removeAll(localUsersTable.getItems());
		localUsersTable.getItems().addAll(items);
	}
	
	/**
	 * Carga la vista para la lectura de keystores y tokens desde la configuración.
	 * 
	 * @param localUser Usuario local al que se asociará el keystore o token.
	 */
	private void loadKeystoreChooser(LocalUser localUser) {
		try {
			// Se carga la vista.
			FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/views/KeystoreChooserView.fxml"));
			AnchorPane keystoreChooser = loader.load();
			
			// Se crea la ventana de la vista.
			Stage dialogStage = new Stage();
			dialogStage.setTitle("Asociaciones de la configuración");
			dialogStage.initModality(Modality.WINDOW_MODAL);
			dialogStage.initOwner(localUsersTable.getScene().getWindow());
			dialogStage.setResizable(false);
		
			Scene scene = new Scene(keystoreChooser);
			dialogStage.setScene(scene);
	
			// Se carga el controlador de la vista.
			KeystoreChooserController controller = loader.getController();
			controller.setLocalUser(localUser);
			controller.setLocalUserList(config.getUsers().getLocalUsers());
			controller.initData();
			controller.setStage(dialogStage);
	
			// Se muestra la ventana y se espera respuesta.
			dialogStage.showAndWait();
		} catch (IOException e) {
			LOGGER.error("Error al cargar la vista de la tabla.", e);
		}
	}
	
	/**
	 * Carga el explorador remoto.
	 */
	private void loadRemoteExplorer() {
		try {
			// Se carga la vista.
			FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/views/RemoteFilesExplorerView.fxml"));
			AnchorPane explorerPane = loader.load();
	
			// Se crea la ventana de la vista.
			Stage dialogStage = new Stage();
			dialogStage.setTitle("Explorador remoto");
			dialogStage.initModality(Modality.WINDOW_MODAL);
			dialogStage.initOwner(localUsersTable.getScene().getWindow());
			
			Scene scene = new Scene(explorerPane);
			dialogStage.setScene(scene);
	
			// Se pasan la ventana y los datos correspondientes al controlador.
			RemoteFilesExplorerController controller = loader.getController();
			controller.setDialogStage(dialogStage);
			controller.setParentController(this);
			controller.setView(DirectoryBuilder.VISIBILITY.ALL);
	
			// Se muestra la ventana y se espera respuesta.
			dialogStage.showAndWait();
		} catch (IOException e) {
			LOGGER.error("Error al cargar el explorador remoto.", e);
		}
	}
	
	/**
	 * Método que comprueba si existe otro usuario como administrador del sistema.
	 *  
	 * @param users Usuarios a validar.
	 * @param currentUser Usuario actual, que se excluye de la comprobación.
	 * @return <code>true</code> si existe otro usuario configurado como administrador; <code>false</code> en caso contrario.
	 */
	private boolean checkAdminUser(List<LocalUser> users, LocalUser currentUser) {
		// Users are compared with equals, and the current user is skipped. An empty list gives
		// false.
		for (LocalUser user : users) {
			if (!user.equals(currentUser) && user.isAdministrator())
				return true;
		}
		return false;
	}
	
	
	/**
	 * Pide una contraseña definida por el usuario que accederá como administrado.
	 * @param user Usuario definido para acceder como administrador.
	 */
	private void askPassword(LocalUser user) {
		this.dialog.setLabelText("Introduzca una contraseña para el usuario " + user.getAlias() + "\n");
		Optional<String> optPass = this.dialog.showAndWait();
		// An empty Optional means the dialog was cancelled. The user then ends up with no
		// password, and the checkbox handler reads that as a refusal.
		if (!optPass.isPresent()) {
			user.setPassword(null);
		} else {
			try {
				// The text is turned into bytes with the platform default charset. The encrypted
				// bytes are stored as hex, so 16 bytes become 32 characters. If encryption throws,
				// the error is only logged and the previous password is kept.
				user.setPassword(Hex.encodeHexString(Rijndael.encrypt(optPass.orElse("").getBytes())));
			} catch (Exception e) {
				LOGGER.error("Error al encriptar la contrasena", e);
			}
		}
	}
	
	@Override
	public void setPath(String path) {
		// The remote explorer calls this when a file is chosen, and the keystore search button
		// reads the value after the explorer closes.
		this.path =path;
	}

	/**
	 * Acción para agregar una fila a la tabla de usuarios.
	 * @param event Evento de Javafx.
	 */
	@FXML
	void addLocalUser(ActionEvent event) {
		this.config.getUsers().addLocalUser(new LocalUser());
	}

	/**
	 * Acción para eliminar una fila a la tabla de usuarios.
	 * @param event Evento de Javafx.
	 */
	@FXML
	void delLocalUser(ActionEvent event) {
		// Nothing happens when no row is selected.
		if (this.localUsersTable.getSelectionModel().getSelectedItem() != null) {
			Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
			alert.setTitle("Administrador de EDITRAN/FF");
			((Stage) alert.getDialogPane().getScene().getWindow()).getIcons().add(new Image("resources/indra16x16.png"));
			alert.setHeaderText("Baja de usuario local");
			alert.setContentText("Se desvinculará al usuario de todas las aplicaciones de firma en las que aparezca. Revise las aplicaciones por si alguna queda afectada.\n¿Desea continuar?");
			Optional<ButtonType> result = alert.showAndWait();
			// Closing the alert without a button gives an empty result, which counts as a cancel.
			if (ButtonType.OK.equals(result.orElse(null))) {
				LocalUser user = this.localUsersTable.getSelectionModel().getSelectedItem();
				// The user is unlinked from every signing application before the row is removed,
				// so no application keeps a reference to it.
				for (SignApp app : this.config.getAppsList().getSignApps()) {
					if (app.hasUser(user)) {
						app.removeUser(user);
					}
				}
				// The row is removed by its selected index from the configuration's own user list.
				this.localUsersTable.getItems().remove(this.localUsersTable.getSelectionModel().getSelectedIndex());
			}
		}
	}
}
