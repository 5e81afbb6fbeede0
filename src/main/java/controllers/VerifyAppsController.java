/*
 * Edits the verification applications held in the shared AdminParameters configuration, through a
 * table whose items are the config's verify-app list itself. initialize installs a row factory and
 * one cell factory per column, and the cells write each edit straight into the VerifyApp of their
 * row. The sign directory, data directory and XAdES policy cells have a '...' button. It opens a
 * local chooser when there is no SSH connection and otherwise the modal remote explorer, which
 * reports its choice through setPath into the shared path field. setMainController must be called
 * before any rules button is used.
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
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import models.AdminParameters;
import models.SignMode;
import models.VerifyApp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import remoteExplorer.DirectoryBuilder;

import util.CustomTableCell;
import util.LimitedTextField;

/**
 * FXML Controller class
 *
 */
public class VerifyAppsController implements UseRemoteFilesExplorerController {

    @FXML
    private JFXButton addAppBtn;

    @FXML
    private JFXButton delAppBtn;

    @FXML
    private JFXButton saveAppBtn;

    /**
     * Its items are set at the end of initialize to the config's verify-app list, so rows and the
     * configuration hold the very same VerifyApp objects.
     */
    @FXML
    private TableView<VerifyApp> appsTable;

    @FXML
    private TableColumn<VerifyApp, String> appNameColumn;

    @FXML
    private TableColumn<VerifyApp, String> signModeColumn;

    @FXML
    private TableColumn<VerifyApp, String> signDirColumn;

    @FXML
    private TableColumn<VerifyApp, String> dataDirColumn;

    @FXML
    private TableColumn<VerifyApp, String> xadesPolicyColumn;

    /**
     * Both boolean columns are drawn as checkboxes bound to each app's boolean properties.
     */
    @FXML
    private TableColumn<VerifyApp, Boolean> verifyColumn;

    @FXML
    private TableColumn<VerifyApp, Boolean> associatedTxColumn;

    @FXML
    private TableColumn<VerifyApp, String> rulesColumn;

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Singleton configuration; its SSH connection is checked at each browse click to choose
     * between local choosers and the remote explorer.
     */
    AdminParameters config = AdminParameters.getInstance();

    /**
     * Hand-off slot for the remote explorer. setPath fills it while the modal dialog is open, and
     * the browse handler that opened the dialog reads it and resets it to null. A dialog after
     * which setPath was not called therefore leaves the row unchanged.
     */
    private String path;

    /**
     * Filled by setMainController; the rules buttons call it, so it has to be set before any of
     * them is clicked.
     */
    private MainGUIController mainController;

    /**
     * Relative path: resolved against the working directory by the local file chooser, and passed
     * as is to the remote explorer's loadDir.
     */
    private static final String POLICIES_DIR = "../SignatureServices/politicas";

    /**
     * Inicia el controlador de clase.
     */
    public void initialize() {

        // Rows are reused for different apps, so every branch sets a style, empty rows included;
        // otherwise a highlight would stay on a row that now shows a complete app or nothing.
        this.appsTable.setRowFactory((TableView<VerifyApp> tableView) -> new TableRow<VerifyApp>() {
            @Override
            protected void updateItem(VerifyApp app, boolean empty) {

                super.updateItem(app, empty);

                if (app != null) {
                    // Taken together the test is true when any of name, data dir or sign dir is
                    // empty. For example, name "A", sign dir "/x" and data dir "" is highlighted,
                    // and only all three non-empty gives the default style.
                    if (app.getName().isEmpty() || (!app.getName().isEmpty()
                            && (app.getDataDir().isEmpty() || app.getSignDir().isEmpty()))) {
                        this.setStyle(HIGHLIGHTED_CONTROL_INNER_BACKGROUND);
                    } else {
                        this.setStyle(DEFAULT_CONTROL_INNER_BACKGROUND);
                    }

                } else {
                    this.setStyle(DEFAULT_CONTROL_INNER_BACKGROUND);
                }
            }
        });

        // Widths are fractions of the table width: 1/11, 1/5.3, 1/6.3 twice, 1/6.5, 1/12 twice and
        // 1/12.6, about 99.7% in all. On a 1260 px table that gives 114.5, 237.7, 200, 200, 193.8,
        // 105, 105 and 100 px, about 1256 px.
        this.appNameColumn.prefWidthProperty().bind(this.appsTable.widthProperty().divide(11));
        // Name cell: a label when the name is set and a text field when it is empty, so a newly
        // added app opens ready for typing.
        this.appNameColumn.setCellFactory(column -> {
            return new CustomTableCell<VerifyApp, String>() {
                LimitedTextField field;
                Label label;
                // Row app, refreshed at the end of each updateItem that shows a value; the field
                // handlers write into it, so they act on whichever app the reused cell showed
                // last.
                VerifyApp selectedItem;

                @Override
                protected void initCell() {
                    this.field = new LimitedTextField(50);
                    this.label = new Label();

                    this.setEditable(true);
                    // Replaces the field's default editing menu with one that has no items.
                    this.field.setContextMenu(new ContextMenu());
                    // Each key release copies the text into the app, so the model follows the
                    // typing without Enter; the label keeps the old text until Enter.
                    this.field.setOnKeyReleased(event -> {
                        this.selectedItem.setName(this.field.getText());
                    });

                    // Enter keeps the typed name and switches the cell back from the field to the
                    // label.
                    this.field.setOnAction(event -> {
                        this.selectedItem.setName(this.field.getText());
                        this.label.setText(this.field.getText());
                        this.setGraphic(this.label);
                    });
                }

                @Override
                public void startEdit() {
                    // Shows the field in place of the label; the field already holds the current
                    // name from updateItem.
                    this.setGraphic(this.field);
                }

                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    // A key release in the field changed the name: the field stays while typing.
                    if (this.isTypingIn(this.field, this.selectedItem)) {
                        return;
                    }

                    if (item != null && empty == false) {
                        this.label.setText(item);
                        this.field.setText(item);

                        // An empty name shows the field, a non-empty one the label.
                        if (item.isEmpty()) {
                            this.setGraphic(this.field);

                        } else {
                            this.setGraphic(this.label);
                        }

                        // Looked up by index in the table items, because item is only the name
                        // string and not the app the handlers must write into.
                        this.selectedItem = this.getTableView().getItems().get(this.getIndex());

                    } else {
                        // Empty rows show neither text nor graphic, or a reused cell would keep
                        // the previous app's label or field.
                        this.setText(null);
                        this.setGraphic(null);
                    }
                }
            };
        });

        this.appNameColumn.setCellValueFactory(
                cellData -> cellData.getValue().getNameProperty());

        // Commits through the table's standard edit path also end in setName.
        this.appNameColumn.setOnEditCommit((TableColumn.CellEditEvent<VerifyApp, String> data) -> {
            data.getRowValue().setName(data.getNewValue());
        });
        this.appNameColumn.setStyle(PADDING_10 + CENTER_ALIGNMENT);

        // Sign mode cell: a combo over the SignMode constants, with the constant's name() string
        // being what the app stores.
        this.signModeColumn.prefWidthProperty().bind(this.appsTable.widthProperty().divide(5.3));
        this.signModeColumn.setCellFactory(column -> {
            return new CustomTableCell<VerifyApp, String>() {
                Tooltip tooltip;
                JFXComboBox<SignMode> combo;

                @Override
                protected void initCell() {
                    combo = new JFXComboBox<>();
                    tooltip = new Tooltip();

                    // Lists every SignMode constant, in declaration order.
                    combo.setItems(FXCollections.observableArrayList(SignMode.values()));
                    combo.setTooltip(tooltip);

                    // A null selection, as after clearSelection, is skipped, so clearing the combo
                    // never writes into the app.
                    combo.setOnAction(event -> {
                        SignMode selection = combo.getSelectionModel().getSelectedItem();
                        if (selection != null) {
                            // The row app is looked up by the cell's current index at selection
                            // time, since the cell is reused across rows.
                            VerifyApp app = this.getTableView().getItems().get(this.getIndex());
                            app.setSignMode(selection.name());
                            tooltip.setText(selection.name());
                        }
                    });
                }

                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item == null || empty) {
                        setGraphic(null);
                        setText(null);

                    } else {
                        // An empty sign mode clears the selection the cell had for another row.
                        if (!item.isEmpty()) {
                            // valueOf needs an exact constant name; a stored string that matches
                            // no SignMode throws IllegalArgumentException here.
                            this.combo.getSelectionModel().select(SignMode.valueOf(item));
                        } else {
                            this.combo.getSelectionModel().clearSelection();
                        }
                        // The tooltip shows the stored string, which is empty when no mode is set.
                        tooltip.setText(item);
                        setGraphic(this.combo);
                    }
                }
            };
        });

        this.signModeColumn.setCellValueFactory(
                cellData -> cellData.getValue().getSignModeProperty());

        this.signModeColumn
                .setOnEditCommit((TableColumn.CellEditEvent<VerifyApp, String> data) -> {
                    data.getRowValue().setSignMode(data.getNewValue());
                });
        this.signModeColumn.setStyle(PADDING_10 + CENTER_ALIGNMENT);

        // Sign directory cell. With a path set it shows label, invisible separator and the '...'
        // button. When the path is empty or being edited it shows field and button. A tooltip
        // holds the full path.
        this.signDirColumn.prefWidthProperty().bind(this.appsTable.widthProperty().divide(6.3));
        this.signDirColumn.setCellValueFactory(
                cellData -> cellData.getValue().getSignDirProperty());
        this.signDirColumn.setCellFactory(column -> {
            TableCell<VerifyApp, String> cell = new CustomTableCell<VerifyApp, String>() {
                JFXButton searchBtn;
                Label label;
                LimitedTextField field;
                HBox hbox;
                Tooltip tooltip;
                Separator separator;
                DirectoryChooser dirChooser;
                VerifyApp selectedItem;

                @Override
                protected void initCell() {
                    this.hbox = new HBox();
                    this.searchBtn = new JFXButton("...");
                    this.label = new Label();
                    this.field = new LimitedTextField(1024);
                    this.tooltip = new Tooltip();
                    this.separator = new Separator();
                    this.dirChooser = new DirectoryChooser();

                    this.setEditable(true);
                    this.label.setTooltip(tooltip);
                    this.field.setTooltip(tooltip);
                    this.field.setContextMenu(new ContextMenu());
                    this.hbox.setSpacing(10.0);
                    this.hbox.setAlignment(Pos.BASELINE_RIGHT);
                    this.searchBtn.setStyle(GREY_BACKGROUND_CELL);
                    // The separator can shrink to zero and stays invisible; with its hgrow it
                    // shares the spare width with the label and keeps the button at the right end.
                    this.separator.setMinWidth(0.0);
                    this.separator.setVisible(false);
                    this.dirChooser.setTitle("Selector del directorio de firmas");

                    // Field and label both fill the cell; only one of them is in the box at a
                    // time.
                    HBox.setHgrow(this.field, Priority.ALWAYS);
                    HBox.setHgrow(this.label, Priority.ALWAYS);
                    HBox.setHgrow(this.separator, Priority.ALWAYS);

                    // Typing writes the path into the app and the tooltip at once, so the model is
                    // current even if Enter is never pressed.
                    this.field.setOnKeyReleased(event -> {
                        this.selectedItem.setSignDir(this.field.getText());
                        this.tooltip.setText(this.field.getText());
                    });

                    // Enter commits. The field is removed, then label and separator are inserted
                    // at 0 and 1 ahead of the button still in the box, giving label, separator and
                    // button.
                    this.field.setOnAction(event -> {
                        this.selectedItem.setSignDir(this.field.getText());
                        this.label.setText(this.field.getText());
                        this.tooltip.setText(this.field.getText());

                        this.hbox.getChildren().remove(this.field);
                        this.hbox.getChildren().add(0, this.label);
                        this.hbox.getChildren().add(1, this.separator);
                    });

                    this.searchBtn.setOnAction(event -> {
                        // Without an SSH connection the directory is chosen on this machine; with
                        // one, through the remote explorer.
                        if (config.getSshConnection() == null) {
                            // The dialog is modal on the table's window and returns null when
                            // cancelled, in which case nothing changes.
                            File signDir = this.dirChooser.showDialog(appsTable.getParent().getScene().getWindow());

                            if (signDir != null) {
                                String signDirPath = signDir.getAbsolutePath();
                                // Model, label, field and tooltip are all set, so whichever of
                                // label or field the box shows is current; the box layout itself
                                // is not switched.
                                this.selectedItem.setSignDir(signDirPath);
                                this.label.setText(signDirPath);
                                this.field.setText(signDirPath);
                                this.tooltip.setText(signDirPath);
                            }

                        } else {
                            // Only folders are listed. loadRemoteExplorer blocks until the dialog
                            // closes, so path is read only after the choice is made.
                            loadRemoteExplorer(DirectoryBuilder.VISIBILITY.FOLDERS_ONLY, false);

                            if (path != null) {
                                this.selectedItem.setSignDir(path);
                                label.setText(path);
                                field.setText(path);
                                this.tooltip.setText(path);
                                // Reset so that a later explorer session ending without setPath
                                // cannot apply this choice again to another row.
                                path = null;
                            }
                        }
                    });
                }

                @Override
                public void startEdit() {
                    // Guarded so that starting an edit while the field is already shown does not
                    // clear and re-add the nodes.
                    if (!this.hbox.getChildren().contains(this.field)) {
                        this.hbox.getChildren().clear();
                        this.hbox.getChildren().addAll(this.field, this.searchBtn);
                    }
                }

                @Override
                public void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    // A key release in the field changed the path: the field stays while typing.
                    if (this.isTypingIn(this.field, this.selectedItem)) {
                        return;
                    }

                    if (item != null && empty == false) {
                        this.label.setText(item);
                        this.field.setText(item);
                        this.tooltip.setText(item);

                        // An empty path shows field and button so it can be typed or browsed; the
                        // contains checks skip rebuilding when the right nodes are already in the
                        // box.
                        if (item.isEmpty()) {
                            if (!this.hbox.getChildren().contains(this.field)) {
                                this.hbox.getChildren().clear();
                                this.hbox.getChildren().addAll(this.field, this.searchBtn);
                            }
                        } else {
                            if (!this.hbox.getChildren().contains(this.label)) {
                                this.hbox.getChildren().clear();
                                this.hbox.getChildren().addAll(this.label, this.separator, this.searchBtn);
                            }
                        }

                        this.setGraphic(hbox);

                        // Index lookup gives the row app that the key, Enter and browse handlers
                        // write into.
                        this.selectedItem = this.getTableView().getItems().get(this.getIndex());

                    } else {
                        setGraphic(null);
                        setText(null);
                    }
                }
            };

            cell.setGraphicTextGap(10.0);
            cell.setContentDisplay(ContentDisplay.RIGHT);
            return cell;
        });
        this.signDirColumn.setStyle(PADDING_10 + RIGHT_ALIGNMENT);

        // Data directory cell: same layout, handlers and local/SSH split as the sign directory
        // cell, writing through setDataDir instead of setSignDir.
        this.dataDirColumn.prefWidthProperty().bind(this.appsTable.widthProperty().divide(6.3));
        this.dataDirColumn.setCellFactory(column -> {
            TableCell<VerifyApp, String> cell = new CustomTableCell<VerifyApp, String>() {
                JFXButton searchBtn;
                Label label;
                LimitedTextField field;
                HBox hbox;
                Tooltip tooltip;
                Separator separator;
                DirectoryChooser dirChooser;
                VerifyApp selectedItem;

                @Override
                protected void initCell() {
                    this.hbox = new HBox();
                    this.searchBtn = new JFXButton("...");
                    this.label = new Label();
                    this.field = new LimitedTextField(1024);
                    this.tooltip = new Tooltip();
                    this.separator = new Separator();
                    this.dirChooser = new DirectoryChooser();

                    this.setEditable(true);
                    this.label.setTooltip(tooltip);
                    this.field.setTooltip(tooltip);
                    this.field.setContextMenu(new ContextMenu());
                    this.hbox.setSpacing(10.0);
                    this.hbox.setAlignment(Pos.BASELINE_RIGHT);
                    this.searchBtn.setStyle(GREY_BACKGROUND_CELL);
                    this.separator.setMinWidth(0.0);
                    this.separator.setVisible(false);
                    this.dirChooser.setTitle("Selector del directorio de datos");

                    HBox.setHgrow(this.field, Priority.ALWAYS);
                    HBox.setHgrow(this.label, Priority.ALWAYS);
                    HBox.setHgrow(this.separator, Priority.ALWAYS);

                    // As with the sign directory, each key release writes the data dir into the
                    // app before any Enter.
                    this.field.setOnKeyReleased(event -> {
                        this.selectedItem.setDataDir(this.field.getText());
                        this.tooltip.setText(this.field.getText());
                    });

                    this.field.setOnAction(event -> {
                        this.selectedItem.setDataDir(this.field.getText());
                        this.label.setText(this.field.getText());
                        this.tooltip.setText(this.field.getText());

                        this.hbox.getChildren().remove(this.field);
                        this.hbox.getChildren().add(0, this.label);
                        this.hbox.getChildren().add(1, this.separator);
                    });

                    this.searchBtn.setOnAction(event -> {
                        if (config.getSshConnection() == null) {
                            File dataDir = this.dirChooser.showDialog(appsTable.getParent().getScene().getWindow());

                            if (dataDir != null) {
                                String dataDirPath = dataDir.getAbsolutePath();
                                this.selectedItem.setDataDir(dataDirPath);
                                this.label.setText(dataDirPath);
                                this.field.setText(dataDirPath);
                                this.tooltip.setText(dataDirPath);
                            }

                        } else {
                            // The path field is shared by all three browse buttons. This works
                            // only because the explorer is modal and the field is read and reset
                            // right after it closes.
                            loadRemoteExplorer(DirectoryBuilder.VISIBILITY.FOLDERS_ONLY, false);

                            if (path != null) {
                                this.selectedItem.setDataDir(path);
                                label.setText(path);
                                field.setText(path);
                                this.tooltip.setText(path);
                                path = null;
                            }
                        }
                    });
                }

                @Override
                public void startEdit() {
                    if (!this.hbox.getChildren().contains(this.field)) {
                        this.hbox.getChildren().clear();
                        this.hbox.getChildren().addAll(this.field, this.searchBtn);
                    }
                }

                @Override
                public void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    // A key release in the field changed the path: the field stays while typing.
                    if (this.isTypingIn(this.field, this.selectedItem)) {
                        return;
                    }

                    if (item != null && empty == false) {
                        this.label.setText(item);
                        this.field.setText(item);
                        this.tooltip.setText(item);

                        if (item.isEmpty()) {
                            if (!this.hbox.getChildren().contains(this.field)) {
                                this.hbox.getChildren().clear();
                                this.hbox.getChildren().addAll(this.field, this.searchBtn);
                            }
                        } else {
                            if (!this.hbox.getChildren().contains(this.label)) {
                                this.hbox.getChildren().clear();
                                this.hbox.getChildren().addAll(this.label, this.separator, this.searchBtn);
                            }
                        }

                        this.setGraphic(hbox);

                        // Set last, after the layout is chosen, so the handlers target the app
                        // this cell now shows.
                        this.selectedItem = this.getTableView().getItems().get(this.getIndex());

                    } else {
                        setGraphic(null);
                        setText(null);
                    }
                }
            };

            cell.setGraphicTextGap(10.0);
            cell.setContentDisplay(ContentDisplay.RIGHT);
            return cell;
        });
        this.dataDirColumn.setCellValueFactory(
                cellData -> cellData.getValue().getDataDirProperty());
        // Commits through the standard edit path go to setDataDir as well.
        this.dataDirColumn
                .setOnEditCommit((TableColumn.CellEditEvent<VerifyApp, String> data) -> {
                    data.getRowValue().setDataDir(data.getNewValue());
                });
        this.dataDirColumn.setStyle(PADDING_10 + RIGHT_ALIGNMENT);

        this.xadesPolicyColumn.prefWidthProperty().bind(this.appsTable.widthProperty().divide(6.5));
        this.xadesPolicyColumn.setCellValueFactory(
                cellData -> cellData.getValue().getXadesPolicyProperty());

        this.xadesPolicyColumn.setCellFactory(column -> {
            // Same layout as the directory cells, but it picks a file and opens in POLICIES_DIR.
            final TableCell<VerifyApp, String> cell = new CustomTableCell<VerifyApp, String>() {
                JFXButton searchBtn;
                Label label;
                LimitedTextField field;
                HBox hbox;
                Tooltip tooltip;
                FileChooser fileChooser;
                Separator separator;
                VerifyApp selectedItem;

                @Override
                protected void initCell() {
                    this.hbox = new HBox();
                    this.searchBtn = new JFXButton("...");
                    this.label = new Label();
                    this.field = new LimitedTextField(1024);
                    this.tooltip = new Tooltip();
                    this.fileChooser = new FileChooser();
                    this.separator = new Separator();

                    this.setEditable(true);
                    this.label.setTooltip(tooltip);
                    this.field.setTooltip(tooltip);
                    this.field.setContextMenu(new ContextMenu());
                    this.hbox.setSpacing(10.0);
                    this.hbox.setAlignment(Pos.BASELINE_RIGHT);
                    this.fileChooser.setTitle("Selector de política XAdES");
                    // POLICIES_DIR is relative, so it resolves against the process working
                    // directory.
                    this.fileChooser.setInitialDirectory(new File(POLICIES_DIR));
                    this.searchBtn.setStyle(GREY_BACKGROUND_CELL);
                    this.separator.setMinWidth(0.0);
                    this.separator.setVisible(false);

                    HBox.setHgrow(this.field, Priority.ALWAYS);
                    HBox.setHgrow(this.label, Priority.ALWAYS);
                    HBox.setHgrow(this.separator, Priority.ALWAYS);

                    this.field.setOnKeyReleased(event -> {
                        this.selectedItem.setXadesPolicy(this.field.getText());
                        this.tooltip.setText(this.field.getText());
                    });

                    this.field.setOnAction(event -> {
                        // Enter stores the typed policy path in the app and switches the cell back
                        // to the label view.
                        this.selectedItem.setXadesPolicy(this.field.getText());
                        this.label.setText(this.field.getText());
                        this.tooltip.setText(this.field.getText());

                        this.hbox.getChildren().remove(this.field);
                        this.hbox.getChildren().add(0, this.label);
                        this.hbox.getChildren().add(1, this.separator);
                    });

                    this.searchBtn.setOnAction(event -> {
                        // Locally the file chooser returns a file, and its absolute path is what
                        // gets stored.
                        if (config.getSshConnection() == null) {
                            File policyFile
                                    = this.fileChooser.showOpenDialog(appsTable.getParent().getScene().getWindow());

                            if (policyFile != null) {
                                String policyFilePath = policyFile.getAbsolutePath();
                                this.selectedItem.setXadesPolicy(policyFilePath);
                                this.label.setText(policyFilePath);
                                this.field.setText(policyFilePath);
                                this.tooltip.setText(policyFilePath);
                            }

                        } else {
                            // A policy is a file rather than a folder, so all entries are listed.
                            // The flag makes the explorer open at POLICIES_DIR.
                            loadRemoteExplorer(DirectoryBuilder.VISIBILITY.ALL, true);

                            if (path != null) {
                                // A remote choice is stored as the explorer's path string, without
                                // the local absolute-path conversion.
                                this.selectedItem.setXadesPolicy(path);
                                label.setText(path);
                                field.setText(path);
                                this.tooltip.setText(path);
                                path = null;
                            }
                        }
                    });
                }

                @Override
                public void startEdit() {
                    // Same guard as the directory cells: the box is rebuilt only when the field is
                    // not already shown.
                    if (!this.hbox.getChildren().contains(this.field)) {
                        this.hbox.getChildren().clear();
                        this.hbox.getChildren().addAll(this.field, this.searchBtn);
                    }
                }

                @Override
                public void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    // A key release in the field changed the path: the field stays while typing.
                    if (this.isTypingIn(this.field, this.selectedItem)) {
                        return;
                    }

                    if (item != null && empty == false) {
                        this.label.setText(item);
                        this.field.setText(item);
                        this.tooltip.setText(item);

                        // An empty policy shows the field and the browse button, a non-empty one
                        // the label.
                        if (item.isEmpty()) {
                            if (!this.hbox.getChildren().contains(this.field)) {
                                this.hbox.getChildren().clear();
                                this.hbox.getChildren().addAll(this.field, this.searchBtn);
                            }
                        } else {
                            if (!this.hbox.getChildren().contains(this.label)) {
                                this.hbox.getChildren().clear();
                                this.hbox.getChildren().addAll(this.label, this.separator, this.searchBtn);
                            }
                        }

                        this.setGraphic(this.hbox);

                        // Index lookup of the app that the policy handlers write into.
                        this.selectedItem = this.getTableView().getItems().get(this.getIndex());

                    } else {
                        setGraphic(null);
                        setText(null);
                    }
                }

            };
            cell.setGraphicTextGap(10.0);
            cell.setContentDisplay(ContentDisplay.RIGHT);
            return cell;
        });
        this.xadesPolicyColumn.setStyle(PADDING_10 + RIGHT_ALIGNMENT);

        // Checkbox cells are bound to the boolean properties given by the value factories; the
        // commit handlers write the new value into the app.
        this.verifyColumn.prefWidthProperty().bind(this.appsTable.widthProperty().divide(12));
        this.verifyColumn.setCellFactory(CheckBoxTableCell.forTableColumn(this.verifyColumn));
        this.verifyColumn.setCellValueFactory(
                cellData -> cellData.getValue().isVerifyProperty());
        this.verifyColumn.setOnEditCommit((TableColumn.CellEditEvent<VerifyApp, Boolean> data) -> {
            data.getRowValue().setVerify(data.getNewValue());
        });
        this.verifyColumn.setStyle(CENTER_ALIGNMENT);

        this.associatedTxColumn.prefWidthProperty().bind(this.appsTable.widthProperty().divide(12));
        this.associatedTxColumn.setCellFactory(CheckBoxTableCell.forTableColumn(this.associatedTxColumn));
        this.associatedTxColumn.setCellValueFactory(
                cellData -> cellData.getValue().isTxRelatedProperty());
        this.associatedTxColumn
                .setOnEditCommit((TableColumn.CellEditEvent<VerifyApp, Boolean> data) -> {
                    data.getRowValue().setTxRelated(data.getNewValue());
                });
        this.associatedTxColumn.setStyle(CENTER_ALIGNMENT);

        // Rules cell: the cell ignores item and uses only empty to decide whether to show the
        // button.
        this.rulesColumn.prefWidthProperty().bind(this.appsTable.widthProperty().divide(12.6));
        this.rulesColumn.setCellFactory(column -> {
            TableCell<VerifyApp, String> cell = new CustomTableCell<VerifyApp, String>() {
                JFXButton seeRulesButton;

                @Override
                protected void initCell() {
                    this.seeRulesButton = new JFXButton("Ver reglas");
                    this.seeRulesButton.setStyle(GREY_BACKGROUND_CELL);
                    this.seeRulesButton.setOnAction(event -> {
                        // The app is looked up by the cell's index at click time and passed to the
                        // main controller, which must already be set through setMainController.
                        mainController.loadAppRules(this.getTableView().getItems().get(this.getIndex()));
                    });
                }

                @Override
                public void updateItem(String item, boolean empty) {

                    if (!empty) {
                        setGraphic(this.seeRulesButton);

                    } else {
                        setGraphic(null);
                    }
                }
            };
            cell.setContentDisplay(ContentDisplay.CENTER);
            return cell;
        });
        this.rulesColumn.setStyle(CENTER_ALIGNMENT);

        // Set after all factories are installed, so the first rows are built with them.
        this.appsTable.setItems(config.getAppsList().getVerifyApps());

    }

    /**
     * Carga el explorador remoto.
     *
     * @param visibility
     * @param xadesPolicy
     */
    private void loadRemoteExplorer(DirectoryBuilder.VISIBILITY visibility, boolean xadesPolicy) {
        // Builds the remote explorer dialog from its FXML and blocks until it closes; the callers
        // read the path field afterwards.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/views/RemoteFilesExplorerView.fxml"));
            AnchorPane remoteExplorer = loader.load();

            Stage dialogStage = new Stage();
            dialogStage.setTitle("Explorador remoto");
            // Window-modal with the table's window as owner, so the table cannot be edited while
            // browsing.
            dialogStage.initModality(Modality.WINDOW_MODAL);
            dialogStage.initOwner(this.appsTable.getScene().getWindow());
            Scene scene = new Scene(remoteExplorer);
            dialogStage.setScene(scene);

            // The controller exists only after load; it receives the stage, this controller as
            // parent and the visibility filter before the dialog is shown.
            RemoteFilesExplorerController controller = loader.getController();
            controller.setDialogStage(dialogStage);
            controller.setParentController(this);
            controller.setView(visibility);

            // Only policy browsing starts at POLICIES_DIR; directory browsing keeps the explorer's
            // own start folder.
            if (xadesPolicy) {
                controller.loadDir(POLICIES_DIR);
            }

            // Blocks until the dialog closes, which is what lets the callers read path right after
            // this call returns.
            dialogStage.showAndWait();

        } catch (IOException e) {
            // On a load failure the error is logged and no dialog appears; path keeps its value,
            // null after each use, so the caller changes nothing.
            LOGGER.error("Error en la carga del explorador remoto.", e);
        }
    }

    /**
     * Guarda el path de un archivo o directorio en el servidor SSH.
     *
     * @param path
     */
    @Override
    public void setPath(String path) {
        // Interface method reachable by the explorer through setParentController; the value waits
        // here until the browse handler that opened the explorer reads and clears it.
        this.path = path;
    }

    /**
     * Guarda el controlador.
     *
     * @param mainController
     */
    public void setMainController(MainGUIController mainController) {
        // Needed by the rules buttons; nothing else here uses it.
        this.mainController = mainController;
    }

    /**
     * Cuando se pulsa el botón de añadir aplicación.
     *
     * @param event
     */
    @FXML
    void addApp(ActionEvent event) {
        // Adds a VerifyApp built with its no-argument constructor through the shared app list; the
        // table shows that list's verify apps, so no row is added here directly.
        this.config.getAppsList().addApp(new VerifyApp());
    }

    /**
     * Cuando se pulsa el botón de eliminar aplicación.
     *
     * @param event
     */
    @FXML
    void delApp(ActionEvent event) {
        // With no selection nothing is deleted; otherwise the index passed is a position in the
        // table's items, which are the config's verify-app list.
        if (this.appsTable.getSelectionModel().getSelectedItem() != null) {
            this.config.getAppsList().deleteVerifyApp(this.appsTable.getSelectionModel().getSelectedIndex());
        }
    }

    /**
     * Row background for apps that lack a name, data dir or sign dir.
     */
    private static final String HIGHLIGHTED_CONTROL_INNER_BACKGROUND = "-fx-control-inner-background: derive(palegreen, 30%);";
    /**
     * Default row background, set again on every reused or empty row.
     */
    private static final String DEFAULT_CONTROL_INNER_BACKGROUND = "-fx-control-inner-background: derive(-fx-base,80%);";
    private static final String CENTER_ALIGNMENT = "-fx-alignment: CENTER;";
    private static final String GREY_BACKGROUND_CELL = "-fx-background-color: #7f7f7f;";
    private static final String RIGHT_ALIGNMENT = "-fx-alignment:baseline-right;";
    private static final String PADDING_10 = "-fx-padding: 10 10 10 10;";
}
