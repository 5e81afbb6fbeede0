/*
 * Drives a JavaFX dialog for browsing a remote file system over the shared SSH connection held by
 * AdminParameters and choosing a path. setView opens that connection, builds a DirectoryBuilder at
 * the home directory, fills the observable list shown by the table and sets up the name and date
 * cells. Clicks, home, back and loadDir each move the builder, then refresh the path text and
 * replace the table items. onOk hands the last chosen path to the parent controller, and both onOk
 * and onCancel disconnect and close the stage. setView must run after initialize, because it adds
 * to the list created there.
 */
package controllers;

import application.Main;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextArea;

import java.util.Date;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import models.AdminParameters;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import remoteExplorer.DirectoryBuilder;
import remoteExplorer.RemoteFileAttrs;

public class RemoteFilesExplorerController {

	@FXML
	private AnchorPane mainPane;

	@FXML
	private TableView<RemoteFileAttrs> explorerTable;

	@FXML
	private TableColumn<RemoteFileAttrs, String> namesColumn;

	@FXML
	private TableColumn<RemoteFileAttrs, Date> dateColumn;

	@FXML
	private JFXButton acceptBtn, cancelBtn;

	@FXML
	private JFXTextArea currentPathTextArea;

	@FXML
	private JFXButton goBackBtn;

	@FXML
	private JFXButton homeBtn;

	private Stage dialogStage;

	private UseRemoteFilesExplorerController parent;

	private ObservableList<RemoteFileAttrs> items;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Last path chosen by a click; onOk passes it to the parent, and it is still null if nothing
	 * was clicked.
	 */
	private String path;

	/**
	 * Used only in folder-only mode: true once a first click has selected a folder, so that a
	 * second click on the same path enters it.
	 */
	private boolean previousClicked = false;

	private DirectoryBuilder.VISIBILITY visibility;

	private DirectoryBuilder dirBuilder;

	public void initialize() {
		items = FXCollections.observableArrayList();
		explorerTable.setPlaceholder(new Label("Directorio vacío."));
	}

	public void setView(DirectoryBuilder.VISIBILITY visibility) {
		this.visibility = visibility;

		// If connecting or listing fails, the error is only logged and the table starts empty,
		// while the column setup below still runs.
		try {
			AdminParameters.getInstance().getSshConnection().connect();
			dirBuilder = new DirectoryBuilder(AdminParameters.getInstance().getSshConnection(), visibility);
			dirBuilder.goToHomeDir();
			currentPathTextArea.setText(dirBuilder.getCurrentPath());
			items.addAll(dirBuilder.getDirectoryStructure());
		} catch (JSchException | SftpException e) {
			LOGGER.error("Error en la conexion SSH.", e);
		}

		/* namesColumn data binding */
		namesColumn.prefWidthProperty().bind(explorerTable.widthProperty().divide(2)); // w * 1/2
		namesColumn.setCellValueFactory(
				cellData -> new SimpleStringProperty(cellData.getValue().getFileName()));

		namesColumn.setCellFactory(column -> {
			return new TableCell<RemoteFileAttrs, String>() {
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);

					// The icon comes from the row's item rather than the cell value, and reused
					// cells for empty rows are cleared so old text and icons do not linger.
					if ((item != null) && !empty) {
						if (getTableRow().getItem() != null) {
							RemoteFileAttrs rowItem = getTableRow().getItem();

							setText(item);
							if (rowItem.isDir()) {
								setGraphic(new ImageView("resources/folder.png"));
							} else
								setGraphic(new ImageView("resources/file.png"));
						}
					} else {
						setText(null);
						setGraphic(null);
					}
				}
			};
		});

		/* dateColumn data binding */
		dateColumn.prefWidthProperty().bind(explorerTable.widthProperty().divide(3)); // w * 1/3
		dateColumn.setStyle("-fx-alignment: CENTER;");
		dateColumn.setCellValueFactory(
				cellData -> new SimpleObjectProperty<Date>(cellData.getValue().getDate()));

		dateColumn.setCellFactory(column -> {
			return new TableCell<RemoteFileAttrs, Date>() {
				@Override
				protected void updateItem(Date item, boolean empty) {
					super.updateItem(item, empty);

					if ((item != null) && !empty) {
						setText(item.toString());
						setGraphic(null);
					} else {
						setText(null);
						setGraphic(null);
					}
				}
			};
		});

		explorerTable.setItems(items);
	}

	@FXML
	void onClick(MouseEvent event) {
		try {
			// In folder-only mode two clicks separate selecting from entering; in the other mode
			// one click on a directory enters it and one click on a file chooses it.
			if (visibility.equals(DirectoryBuilder.VISIBILITY.FOLDERS_ONLY)) {

				/*
				 * The first click on a folder selects it; a second click on the same folder enters it
				 */
				if (previousClicked
						&& explorerTable.getSelectionModel().getSelectedItem().getFullFilePath().equals(path)) {
					try {
						dirBuilder.changeDirectory(explorerTable.getSelectionModel().getSelectedItem().getFileName());
						currentPathTextArea.setText(dirBuilder.getCurrentPath());

						items.setAll(dirBuilder.getDirectoryStructure());

						// Reset so that the first click in the new listing only selects.
						previousClicked = false;
					} catch (SftpException e) {
						LOGGER.error("Error en la conexion SSH.", e);
					}

				} else {
					// Stored on the first click, so OK returns a selected folder even if it was
					// never entered.
					path = explorerTable.getSelectionModel().getSelectedItem().getFullFilePath();
					previousClicked = true;
				}
			} else {
				// Si se selecciona un directorio hacemos un cd a ese directorio
				if (explorerTable.getSelectionModel().getSelectedItem().isDir()) {
					try {
						dirBuilder.changeDirectory(explorerTable.getSelectionModel().getSelectedItem().getFileName());
						currentPathTextArea.setText(dirBuilder.getCurrentPath());

						items.setAll(dirBuilder.getDirectoryStructure());

					} catch (SftpException e) {
						LOGGER.error("Error en la conexion SSH.", e);
					}
				} else {// Si no cogemos la ruta completa y la metemos en path
					path = explorerTable.getSelectionModel().getSelectedItem().getFullFilePath();
				}
			}
		} catch (NullPointerException e) {
			// Si no hay nada seleccionado no hacer nada
		}
	}

	@FXML
	void onHome(ActionEvent event) {
		try {
			dirBuilder.goToHomeDir();
			currentPathTextArea.setText(dirBuilder.getCurrentPath());
			items.setAll(dirBuilder.getDirectoryStructure());
		} catch (SftpException e) {
			LOGGER.error("Error en la conexion SSH.", e);
		}
	}

	@FXML
	void onBack(ActionEvent event) {
		try {
			dirBuilder.goBack();
			currentPathTextArea.setText(dirBuilder.getCurrentPath());
			items.setAll(dirBuilder.getDirectoryStructure());
		} catch (SftpException e) {
			LOGGER.error("Error en la conexion SSH.", e);
		}
	}

	@FXML
	void onOk(ActionEvent event) {
		// In folder-only mode, path holds the last folder selected or entered; in the other mode,
		// the last file clicked.
		parent.setPath(path);

		// Pairs with the connect call in setView.
		AdminParameters.getInstance().getSshConnection().disconnect();
		dialogStage.close();
	}

	@FXML
	void onCancel(ActionEvent event) {
		AdminParameters.getInstance().getSshConnection().disconnect();
		dialogStage.close();
	}

	public void setDialogStage(Stage dialogStage) {
		this.dialogStage = dialogStage;

		this.dialogStage.getIcons().add(new Image(Main.class.getResourceAsStream("/resources/indra16x16.png")));
		this.dialogStage.getIcons().add(new Image(Main.class.getResourceAsStream("/resources/indra32x32.png")));

		/*
		 * Make that if click on the cross icon the dialog is closed
		 */
		this.dialogStage.setOnCloseRequest(event -> {
			dialogStage.close();
		});
	}

	/* Load arbitrary directory */
	public void loadDir(String baseDir) {
		try {
			// Uses the builder created in setView, so this must be called after setView.
			dirBuilder.goToDir(baseDir);
			currentPathTextArea.setText(dirBuilder.getCurrentPath());
			items.setAll(dirBuilder.getDirectoryStructure());
		} catch (SftpException e) {
			LOGGER.error("Error en la conexion SSH.", e);
		}
	}

	/* Setter para el controller de UseRemoteFilesExplorerController */
	public void setParentController(UseRemoteFilesExplorerController parent) {
		// onOk calls setPath on this parent, so it must be set before OK is pressed.
		this.parent = parent;
	}

}
