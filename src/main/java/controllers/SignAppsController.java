/*
 * Runs an editable table of signing applications held in the shared AdminParameters configuration,
 * with a side pane that shows the users of the selected application. initialize gives each text
 * column its own cell. Each cell writes edits straight into its row's SignApp on every key release
 * or Enter. The path columns add a "..." button that opens a local chooser, or a modal remote
 * explorer when an SSH connection is configured. A remote choice arrives through setPath into a
 * shared field that the button handlers read and then clear once the dialog returns; clicking the
 * table or choosing a PKCS7 mode rebuilds the users pane.
 */
package controllers;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;

import java.io.File;
import java.io.IOException;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import models.AdminParameters;
import models.SignApp;
import models.SignMode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import remoteExplorer.DirectoryBuilder;

import util.CustomTableCell;
import util.LimitedTextField;

/**
 * Implementing UseRemoteFilesExplorerController lets loadRemoteExplorer hand this controller to
 * the remote explorer as its parent.
 */
public class SignAppsController implements UseRemoteFilesExplorerController{
	
	@FXML private JFXButton addAppBtn;
	@FXML private JFXButton delAppBtn;
	@FXML private JFXButton saveAppBtn;

	@FXML private TableView<SignApp> appsTable;
	@FXML private AnchorPane groupPane;
	@FXML private TableColumn<SignApp, String> appNameColumn;
	@FXML private TableColumn<SignApp, String> signModeColumn;
	@FXML private TableColumn<SignApp, String> signDirColumn;
	@FXML private TableColumn<SignApp, String> dataDirColumn;
	@FXML private TableColumn<SignApp, String> xadesTemplateColumn;
	@FXML private TableColumn<SignApp, Boolean> verifyColumn;
	@FXML private TableColumn<SignApp, Boolean> associatedTxColumn;
	
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Inline CSS fragments; the column styles join padding with an alignment, as in PADDING_10 +
	 * CENTER_ALIGNMENT.
	 */
	private static final String HIGHLIGHTED_CONTROL_INNER_BACKGROUND = "-fx-control-inner-background: derive(palegreen, 30%);"; 
	private static final String DEFAULT_CONTROL_INNER_BACKGROUND = "-fx-control-inner-background: derive(-fx-base,80%);";
	private static final String CENTER_ALIGNMENT = "-fx-alignment: CENTER;";
	private static final String GREY_BACKGROUND_CELL = "-fx-background-color: #7f7f7f;";
	private static final String RIGHT_ALIGNMENT = "-fx-alignment:baseline-right;";
	private static final String PADDING_10 = "-fx-padding: 10 10 10 10;";
	
	
	/**
	 * Shared configuration instance: it supplies the table's item list, the apps list used by add
	 * and delete, and the SSH connection that decides between local and remote browsing.
	 */
	AdminParameters config = AdminParameters.getInstance();
	
	
	@SuppressWarnings("restriction")
	public void initialize() {
		// Rows missing a name, data directory or signature directory are highlighted
		appsTable.setRowFactory(param -> new TableRow<SignApp>() {
			@Override
			protected void updateItem(SignApp app, boolean empty) {
				super.updateItem(app, empty);
				// Rows are reused as the table scrolls, so every branch sets a style explicitly;
				// an empty row (null app) must drop a highlight that an earlier app left on it.
				if(app != null) {
					if(app.getName().isEmpty() || app.getDataDir().isEmpty()  || app.getSignDir().isEmpty()) {
						setStyle(HIGHLIGHTED_CONTROL_INNER_BACKGROUND);
					} else {
						setStyle(DEFAULT_CONTROL_INNER_BACKGROUND);
					}
				} else {
					setStyle(DEFAULT_CONTROL_INNER_BACKGROUND);
				}
			}
		});
		
		
		// Column widths are fractions of the table width: 1/11, 1/5.3, 1/6.3 twice, 1/6.5, 1/7 and
		// 1/9.6 add up to about 99.8%. On a 1100 px table that gives about 100, 207, 175, 175,
		// 169, 157 and 115 px.
		appNameColumn.prefWidthProperty().bind(appsTable.widthProperty().divide(11));
		appNameColumn.setCellFactory(param -> {
			return new CustomTableCell<SignApp, String>() {	
				LimitedTextField field; 
				Label label;	
				SignApp selectedItem;
				@SuppressWarnings("restriction")
				@Override
				protected void initCell() {
					// A label shows the value and the text field takes its place while editing;
					// the name field is built with 50, the path fields with 1024.
					field  = new LimitedTextField(50);
					label = new Label();
					this.setEditable(true);
					// An empty context menu takes the place of the text field's default one.
					this.field.setContextMenu(new ContextMenu());
					// Each key release writes the text into the SignApp captured by the last
					// updateItem, so the model follows the field without waiting for Enter.
					this.field.setOnKeyReleased(e->{
						selectedItem.setName(field.getText());
					});
					// Enter stores the name and switches the cell back to the label showing it.
					this.field.setOnAction(e->{
						selectedItem.setName(field.getText());
						label.setText(field.getText());
						this.setGraphic(label);

					});


				}
				@Override
				public void startEdit()
				{
				    // Only swaps in the text field; the name is saved by the field's own handlers,
				    // not by an edit commit.
				    setGraphic(this.field);
				}

				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					// A key release in the field changed the name: the field stays while typing.
					if(isTypingIn(field, selectedItem)) return;
			
						if(item != null && !empty) {
							label.setText(item);
							field.setText(item);
							// An empty name opens straight in the text field so it can be filled
							// in at once; any other name is shown as a label.
							if(item.isEmpty()) {
								this.setGraphic(this.field);
							}
							else {
								this.setGraphic(label);	
							}
							// The row object is looked up by index on every update because cells
							// are recycled across rows; the key handlers write to whatever this
							// holds.
							selectedItem = this.getTableView().getItems().get(this.getIndex());
							

						}else {
							this.setText(null);
							this.setGraphic(null);
						}
				}




			};	
		});
				
		// The cell value is the name property itself, so setName calls from the handlers are seen
		// by this column.
		appNameColumn.setCellValueFactory(v -> v.getValue().getNameProperty());
		appNameColumn.setOnEditCommit(data -> data.getRowValue().setName(data.getNewValue()));
		appNameColumn.setStyle(PADDING_10 + CENTER_ALIGNMENT);

		signModeColumn.prefWidthProperty().bind(appsTable.widthProperty().divide(5.3));
		signModeColumn.setCellFactory(param ->  new CustomTableCell<SignApp, String>() {
			Tooltip tooltip;
			JFXComboBox<SignMode> combo;
			// Set while updateItem shows the stored mode, so only the user's own choice runs the handler.
			boolean updating;
			@SuppressWarnings("restriction")
			@Override
			protected void initCell() {
				combo = new JFXComboBox<>();
				tooltip = new Tooltip();
				// Offers every SignMode constant; the chosen constant's name() is what gets stored
				// on the row.
				combo.setItems(FXCollections.observableArrayList(SignMode.values()));				
				combo.setTooltip(tooltip);
				combo.setOnAction(e-> {
					SignMode selection = combo.getSelectionModel().getSelectedItem();
					if(selection != null && !updating) {
						// The app is fetched from the cell's current index when the choice is made
						// rather than cached, so a recycled cell updates the row it shows now.
						SignApp app = this.getTableView().getItems().get(this.getIndex());
						app.setSignMode(selection.name());
						tooltip.setText(selection.name());
						// The notice says counter-signing is not available for PKCS7 signatures.
						// After it closes, each user of this app loses its counter signer and the
						// users pane is rebuilt to show that.
						if (selection.equals(SignMode.PKCS7_ATTACHED) || selection.equals(SignMode.PKCS7_DETACHED)) {
 							Alert alert = new Alert(Alert.AlertType.INFORMATION);
 							alert.setTitle("Alerta");
 							alert.setHeaderText("Funcionalidad no disponible");
 			 				alert.setContentText("Actualmente no se encuentra disponible la contrafirma para firmas PKCS7.\n"
 			 									+ "Si hay algún usuario con contrafirmante, este se desvinculará.\n"
 			 									+ "Sentimos las molestias.");
 			 				alert.showAndWait();
 			 				app.getUsers().forEach(user->user.setCounterSigner(null));
 			 				// loadUsersTable rebuilds for the table's selected row and does
 			 				// nothing when no row is selected.
 			 				loadUsersTable();
						}
					}
					

				});
				
			}
			
			
			@Override
			 protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if(item != null && !empty) {				
					updating = true;
					if(!item.isEmpty()) {
						// The stored mode must be the exact name of a SignMode constant, as
						// written by selection.name(); any other non-empty text makes valueOf
						// throw. An empty mode clears the selection the cell had for another row.
						combo.getSelectionModel().select(SignMode.valueOf(item));
					} else {
						combo.getSelectionModel().clearSelection();
					}
					updating = false;
					// The tooltip shows the stored mode name, which may be cut off in a narrow
					// combo.
					tooltip.setText(item);
					this.setGraphic(combo);
				} else {
					setGraphic(null);
					setText(null);
				}
			}
		});
		signModeColumn.setCellValueFactory(v -> v.getValue().getSignModeProperty());
		signModeColumn.setOnEditCommit(data -> data.getRowValue().setSignMode(data.getNewValue()));
		signModeColumn.setStyle(PADDING_10 + CENTER_ALIGNMENT);
	
		signDirColumn.prefWidthProperty().bind(appsTable.widthProperty().divide(6.3));
		signDirColumn.setCellValueFactory(v -> v.getValue().getSignDirProperty());
		signDirColumn.setCellFactory(param -> {
			TableCell<SignApp, String> cell = new CustomTableCell<SignApp, String>() {
				JFXButton searchBtn;
				Label label;
				LimitedTextField field;
				HBox hbox;
				Tooltip tooltip;
				Separator separator;
				DirectoryChooser dirChooser;
				SignApp selectedItem;
				@SuppressWarnings("restriction")
				@Override
				protected void initCell() {
					// One HBox holds two layouts. Edit mode has the field and the search button.
					// Display mode has the label, an invisible growing separator and the button,
					// which keeps the button at the right.
					hbox = new HBox();
					searchBtn = new JFXButton("...");
					label = new Label();
					field  = new LimitedTextField(1024);
					tooltip = new Tooltip();
					separator = new Separator();
					dirChooser = new DirectoryChooser();
					this.setEditable(true);
					label.setTooltip(tooltip);
					field.setTooltip(tooltip);
					field.setContextMenu(new ContextMenu());
					hbox.setSpacing(10);
					hbox.setAlignment(Pos.BASELINE_RIGHT);
					searchBtn.setStyle(GREY_BACKGROUND_CELL);
					// The separator can shrink to zero and is never drawn; it only fills space
					// beside the label.
					separator.setMinWidth(0.0);
					separator.setVisible(false);
					dirChooser.setTitle("Selector del directorio de firmas");
					HBox.setHgrow(field, Priority.ALWAYS);
					HBox.setHgrow(label, Priority.ALWAYS);
					HBox.setHgrow(separator, Priority.ALWAYS);

					// Same live update as the name column; the tooltip also follows, showing the
					// full path when it does not fit.
					field.setOnKeyReleased(e->{		
						selectedItem.setSignDir(field.getText());
						tooltip.setText(field.getText());
					});
					
					// Enter removes the field and inserts the label at 0 and the separator at 1,
					// giving label, separator, button: the same order updateItem builds for a
					// non-empty path.
					field.setOnAction(e->{
						selectedItem.setSignDir(field.getText());
						label.setText(field.getText());
						tooltip.setText(field.getText());
						hbox.getChildren().remove(field);
						hbox.getChildren().add(0, label);
						hbox.getChildren().add(1, separator);
					});
					searchBtn.setOnAction(e->{
						// With no SSH connection the local directory chooser is used; showDialog
						// returns null on cancel, which leaves the row unchanged. With one, the
						// remote explorer lists folders only.
						if(config.getSshConnection() == null) {
							File signDir = dirChooser.showDialog(appsTable.getParent().getScene().getWindow());
							if (signDir != null) {
								String signDirPath = signDir.getAbsolutePath();
								selectedItem.setSignDir(signDirPath);
								label.setText(signDirPath);
								field.setText(signDirPath);
								tooltip.setText(signDirPath);
							}
						} else {
							loadRemoteExplorer(DirectoryBuilder.VISIBILITY.FOLDERS_ONLY, false, false);
							// loadRemoteExplorer blocks in showAndWait, so path already holds the
							// explorer's answer here. Resetting it to null stops a later cancelled
							// browse from reusing this one.
							if (path != null) {
								selectedItem.setSignDir(path);
								label.setText(path);
								field.setText(path);
								tooltip.setText(path);
								path = null;
							}
						}
					});
					
					
				}
				@Override
				public void startEdit()
				{
				    // Switches to field plus button, but only when the field is not already shown,
				    // so repeated edits don't rebuild the children.
				    if(!hbox.getChildren().contains(field)) {
				    	hbox.getChildren().clear();
					    hbox.getChildren().addAll(field, searchBtn); 
				    }
				}
				
				
				@Override
				public  void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					// A key release in the field changed the path: the field stays while typing.
					if(isTypingIn(field, selectedItem)) return;
					if(item != null && !empty) {
						label.setText(item);
						field.setText(item);
						tooltip.setText(item);
						// An empty path opens in the edit layout and a non-empty one in the
						// display layout; the contains checks skip rebuilding when the layout is
						// already right.
						if(item.isEmpty()) {
							if(!hbox.getChildren().contains(field)) {
								hbox.getChildren().clear();
								hbox.getChildren().addAll(field, searchBtn); 
							}					
						}else {
							if(!hbox.getChildren().contains(label)) {
								hbox.getChildren().clear();
								hbox.getChildren().addAll(label, separator, searchBtn);
							}	
						}
						this.setGraphic(hbox);
						// Captured after each refresh for the key, Enter and button handlers,
						// since this cell may now show a different row.
						selectedItem = this.getTableView().getItems().get(this.getIndex());
					}else {
						this.setGraphic(null);
						this.setText(null);
					}
				}				
			};
			cell.setGraphicTextGap(10);
			cell.setContentDisplay(ContentDisplay.RIGHT);
			return cell;
		});
		signDirColumn.setStyle(PADDING_10 + RIGHT_ALIGNMENT);
		
		
		// Same cell as the signature directory column, but it reads and writes the data directory.
		dataDirColumn.prefWidthProperty().bind(appsTable.widthProperty().divide(6.3));
		dataDirColumn.setCellFactory(param -> {
			TableCell<SignApp, String> cell = new CustomTableCell<SignApp, String>() {
				JFXButton searchBtn;
				Label label;
				LimitedTextField field;
				HBox hbox;
				Tooltip tooltip;
				Separator separator;
				DirectoryChooser dirChooser;
				SignApp selectedItem;
				@SuppressWarnings("restriction")
				@Override
				protected void initCell() {
					hbox = new HBox();
					searchBtn = new JFXButton("...");
					label = new Label();
					field  = new LimitedTextField(1024);
					tooltip = new Tooltip();
					separator = new Separator();
					dirChooser = new DirectoryChooser();
					this.setEditable(true);
					label.setTooltip(tooltip);
					field.setTooltip(tooltip);
					field.setContextMenu(new ContextMenu());
					hbox.setSpacing(10);
					hbox.setAlignment(Pos.BASELINE_RIGHT);
					searchBtn.setStyle(GREY_BACKGROUND_CELL);
					separator.setMinWidth(0.0);
					separator.setVisible(false);
					dirChooser.setTitle("Selector del directorio de datos");
					HBox.setHgrow(field, Priority.ALWAYS);
					HBox.setHgrow(label, Priority.ALWAYS);
					HBox.setHgrow(separator, Priority.ALWAYS);
					
					field.setOnKeyReleased(e->{		
						selectedItem.setDataDir(field.getText());
						tooltip.setText(field.getText());
					});
					
					field.setOnAction(e->{
						selectedItem.setDataDir(field.getText());
						label.setText(field.getText());
						tooltip.setText(field.getText());
						hbox.getChildren().remove(field);
						hbox.getChildren().add(0, label);
						hbox.getChildren().add(1, separator);
					});
					searchBtn.setOnAction(e->{
						if(config.getSshConnection() == null) {
							File dataDir = dirChooser.showDialog(appsTable.getParent().getScene().getWindow());
							if (dataDir != null) {
								String dataDirPath = dataDir.getAbsolutePath();
								selectedItem.setDataDir(dataDirPath);
								label.setText(dataDirPath);
								field.setText(dataDirPath);
								tooltip.setText(dataDirPath);
							}
						} else {
							// The remote branch works as in the signature directory cell: folders
							// only, then path is read and cleared once the modal explorer closes.
							loadRemoteExplorer(DirectoryBuilder.VISIBILITY.FOLDERS_ONLY, false, false);
							if (path != null) {
								selectedItem.setDataDir(path);
								label.setText(path);
								field.setText(path);
								tooltip.setText(path);
								path = null;
							}
						}
					});
				}
				@Override
				public void startEdit()
				{
				    if(!hbox.getChildren().contains(field)) {
				    	hbox.getChildren().clear();
					    hbox.getChildren().addAll(field, searchBtn); 
				    }
				}
				@Override
				public  void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					// A key release in the field changed the path: the field stays while typing.
					if(isTypingIn(field, selectedItem)) return;
					if(item != null && !empty) {
						label.setText(item);
						field.setText(item);
						tooltip.setText(item);
						if(item.isEmpty()) {
							if(!hbox.getChildren().contains(field)) {
								hbox.getChildren().clear();
								hbox.getChildren().addAll(field, searchBtn); 
							}					
						}else {
							if(!hbox.getChildren().contains(label)) {
								hbox.getChildren().clear();
								hbox.getChildren().addAll(label, separator, searchBtn);
							}	
						}
						this.setGraphic(hbox);
						selectedItem = this.getTableView().getItems().get(this.getIndex());
					}else {
						this.setGraphic(null);
						this.setText(null);
					}
				}	
			};
			cell.setGraphicTextGap(10);
			cell.setContentDisplay(ContentDisplay.RIGHT);
			return cell;
		});
		dataDirColumn.setCellValueFactory(v -> v.getValue().getDataDirProperty());
		// Writes a committed value back to the row's data directory.
		dataDirColumn.setOnEditCommit(data -> data.getRowValue().setDataDir(data.getNewValue()));
		dataDirColumn.setStyle(PADDING_10 + RIGHT_ALIGNMENT);		

		
		// Same layout as the directory cells, but the button picks a file instead of a folder.
		xadesTemplateColumn.prefWidthProperty().bind(appsTable.widthProperty().divide(6.5));
		xadesTemplateColumn.setCellValueFactory(v -> v.getValue().getXadesTemplateProperty());
		xadesTemplateColumn.setCellFactory(param -> {
			TableCell<SignApp, String> cell = new CustomTableCell<SignApp, String>() {
				JFXButton searchBtn;
				Label label;
				LimitedTextField field;
				HBox hbox;
				Tooltip tooltip;
				FileChooser fileChooser;
				Separator separator;
				SignApp selectedItem;
				@SuppressWarnings("restriction")
				@Override
				protected void initCell() {
					hbox = new HBox();
					searchBtn = new JFXButton("...");
					label = new Label();
					field  = new LimitedTextField(1024);
					tooltip = new Tooltip();
					fileChooser = new FileChooser();
					separator = new Separator();
					this.setEditable(true);
					label.setTooltip(tooltip);
					field.setTooltip(tooltip);
  					field.setContextMenu(new ContextMenu());
  					hbox.setSpacing(10);
					hbox.setAlignment(Pos.BASELINE_RIGHT);
					fileChooser.setTitle("Selector de plantilla XAdES");
					// TEMPLATES_DIR is relative, so the chooser opens it against the process
					// working directory.
					fileChooser.setInitialDirectory(new File(TEMPLATES_DIR));
					searchBtn.setStyle(GREY_BACKGROUND_CELL);
					separator.setMinWidth(0.0);
					separator.setVisible(false);
					HBox.setHgrow(field, Priority.ALWAYS);
					HBox.setHgrow(label, Priority.ALWAYS);
					HBox.setHgrow(separator, Priority.ALWAYS);
					field.setOnKeyReleased(e->{		
						selectedItem.setXadesTemplate(field.getText());
						tooltip.setText(field.getText());
					});
					
					field.setOnAction(e-> {
						selectedItem.setXadesTemplate(field.getText());
						label.setText(field.getText());
						tooltip.setText(field.getText());
						hbox.getChildren().remove(field);
						hbox.getChildren().add(0, label);
						hbox.getChildren().add(1, separator);
					});
					searchBtn.setOnAction(e->{
						if(config.getSshConnection() == null) {
							// showOpenDialog returns null on cancel, leaving the template
							// unchanged.
							File templateFile = fileChooser.showOpenDialog(appsTable.getParent().getScene().getWindow());
							if (templateFile != null) {
								String templateFilePath = templateFile.getAbsolutePath();
								selectedItem.setXadesTemplate(templateFilePath);
								label.setText(templateFilePath);
								field.setText(templateFilePath);
								tooltip.setText(templateFilePath);
							}
						} else {
							// ALL shows files as well as folders; passing true for xadesTemplate
							// makes the explorer open TEMPLATES_DIR first.
							loadRemoteExplorer(DirectoryBuilder.VISIBILITY.ALL, true, false);
							if (path != null) {
								selectedItem.setXadesTemplate(path);
								label.setText(path);
								field.setText(path);
								tooltip.setText(path);
								path = null;
							}

						}
					});
				}
				@Override
				public void startEdit()
				{
				    if(!hbox.getChildren().contains(field)) {
				    	hbox.getChildren().clear();
					    hbox.getChildren().addAll(field, searchBtn); 
				    }
				}
				@Override
				public  void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					// A key release in the field changed the path: the field stays while typing.
					if(isTypingIn(field, selectedItem)) return;
					if(item != null && !empty) {
						label.setText(item);
						field.setText(item);
						tooltip.setText(item);
						if(item.isEmpty()) {
							if(!hbox.getChildren().contains(field)) {
								hbox.getChildren().clear();
								hbox.getChildren().addAll(field, searchBtn); 
							}					
						}else {
							if(!hbox.getChildren().contains(label)) {
								hbox.getChildren().clear();
								hbox.getChildren().addAll(label, separator, searchBtn);
							}	
						}
						this.setGraphic(hbox);
						selectedItem = this.getTableView().getItems().get(this.getIndex());
					}else {
						this.setGraphic(null);
						this.setText(null);
					}
				}				
			};
			cell.setGraphicTextGap(10);
			cell.setContentDisplay(ContentDisplay.RIGHT);
			return cell;
		});
		xadesTemplateColumn.setStyle(PADDING_10 + RIGHT_ALIGNMENT);	
		 
		verifyColumn.prefWidthProperty().bind(appsTable.widthProperty().divide(7));
		// The check box cell toggles the boolean property from isVerifyProperty directly, so a
		// click changes the row without further handling.
		verifyColumn.setCellFactory(CheckBoxTableCell.forTableColumn(verifyColumn));
		verifyColumn.setCellValueFactory(v -> v.getValue().isVerifyProperty());
		verifyColumn.setOnEditCommit(data -> data.getRowValue().setVerify(data.getNewValue()));
		verifyColumn.setStyle(CENTER_ALIGNMENT);
		
		associatedTxColumn.prefWidthProperty().bind(appsTable.widthProperty().divide(9.6));
		associatedTxColumn.setCellFactory(CheckBoxTableCell.forTableColumn(associatedTxColumn));
		// Same as the verify column, bound to the row's tx-related property.
		associatedTxColumn.setCellValueFactory(v -> v.getValue().isTxRelatedProperty());
		associatedTxColumn.setOnEditCommit(data -> data.getRowValue().setTxRelated(data.getNewValue()));
		associatedTxColumn.setStyle(CENTER_ALIGNMENT);
		
		// The table shows the list held by the shared configuration; addApp and delApp change rows
		// through its apps list, not through the table.
		appsTable.setItems(config.getAppsList().getSignApps());
	}


    /**
     * Opens the remote explorer as a window-modal dialog over the table and returns only after it
     * closes, which is when callers read path.
     */
    private void loadRemoteExplorer(DirectoryBuilder.VISIBILITY visibility, boolean xadesTemplate, boolean keystore) {
		try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/views/RemoteFilesExplorerView.fxml"));
            AnchorPane remoteExplorer = loader.load();
            Stage dialogStage = new Stage();
            dialogStage.setTitle("Explorador remoto");
            dialogStage.initModality(Modality.WINDOW_MODAL);
            dialogStage.initOwner(appsTable.getScene().getWindow());
            Scene scene = new Scene(remoteExplorer);
            dialogStage.setScene(scene);
            // The explorer controller gets this controller as its parent, the route by which a
            // chosen path comes back to setPath.
            RemoteFilesExplorerController controller = loader.getController();
            controller.setDialogStage(dialogStage);
            controller.setParentController(this);
            controller.setView(visibility);
            // The flags pick the starting directory; if both were true, the keystore directory
            // would be loaded last.
            if (xadesTemplate) {
            	controller.loadDir(TEMPLATES_DIR);
            }
            if (keystore) {
            	controller.loadDir(KEYSTORE_DIR);
            }
            dialogStage.showAndWait();
		} catch (IOException e) {
			LOGGER.error("Error en la carga del explorador remoto.", e);
		}

    }
    
    /**
     * Filled by setPath while the remote explorer is open, read by the search button that opened
     * it, then set back to null.
     */
    private String path;
    /**
     * Relative paths: the local chooser resolves them against the working directory, and the
     * remote explorer gets them as written.
     */
    private static final String TEMPLATES_DIR = "../SignatureServices/plantillas";
    private static final String KEYSTORE_DIR = "../SignatureServices/rsc/keystore";
    
    @Override
    public void setPath(String path) {
    	// Only stores the value; the search button handler that opened the explorer applies it to
    	// the row.
    	this.path = path;
    }
	

	
	@SuppressWarnings("restriction")
	void loadUsersTable(){
		// With no selected row the pane keeps whatever it showed before.
		if(appsTable.getSelectionModel().getSelectedItem() != null) {
			try {
				// The previous users view is removed before the new one is added, so the pane
				// holds at most one.
				groupPane.getChildren().clear();
				FXMLLoader loader = new FXMLLoader(getClass().getResource("/views/AppUsersView.fxml"));
				AnchorPane selectedOption = loader.load();
				groupPane.getChildren().add(selectedOption);
				// Anchoring all four sides at 0 makes the loaded view fill groupPane.
				AnchorPane.setLeftAnchor(selectedOption, 0.0);
				AnchorPane.setRightAnchor(selectedOption, 0.0);
				AnchorPane.setBottomAnchor(selectedOption, 0.0);
				AnchorPane.setTopAnchor(selectedOption, 0.0);
				groupPane.toFront();
				AppUsersController appUsersController = loader.getController();
				// The app is passed after load() so the users controller's FXML fields already
				// exist when it receives the data.
				appUsersController.setApp(appsTable.getSelectionModel().getSelectedItem());
			} catch (IOException e) {
				LOGGER.error("Error al cargar la vista de los usuarios asociados a la aplicación.", e);
			}
		}

	}
	
	@FXML
	@SuppressWarnings("restriction")
	void addApp(ActionEvent event) {
		// Adds a new SignApp to the shared apps list; the table shows it through the list bound in
		// initialize.
		config.getAppsList().addApp(new SignApp());
	}
    
	@FXML
	@SuppressWarnings("restriction")
	void delApp(ActionEvent event) {
		if(appsTable.getSelectionModel().getSelectedItem() != null) {
			// Deletes by the selected index in the shared list, which only lines up with the table
			// row while the table shows that list unsorted and unfiltered.
			config.getAppsList().deleteSignApp(appsTable.getSelectionModel().getSelectedIndex());
			// Clears the users pane so it no longer shows the users of the deleted app.
			groupPane.getChildren().clear();
		}
	}
	
    @FXML
    @SuppressWarnings("restriction")
    void clickOnTable(MouseEvent event) {
    	// Every click rebuilds the users view, even on the row already shown; clicks on an empty
    	// area change nothing when no row is selected.
    	loadUsersTable();
    }
    

}
