/*
 * Shows and edits remote users in a JavaFX table: each user has an alias plus either a certificate
 * file path or a DN, and the cerMode flag picks which one. initialize installs row and cell
 * factories whose key handlers write typed text straight into the row's RemoteUser through
 * setAlias, setCer or setDN. It then binds the table to the certificate-user list of the shared
 * AdminParameters singleton. Certificate paths come from a local file chooser or, when an SSH
 * connection is configured, from a modal remote explorer that hands the chosen path back through
 * setPath before its showAndWait returns. Deleting a user first detaches it from the rules of
 * every verify app, then removes it from the user list.
 */
package controllers;

import com.jfoenix.controls.JFXButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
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
import models.RemoteUser;
import models.VerifyApp;
import models.rules.Rule;
import models.rules.RuleUser;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import remoteExplorer.DirectoryBuilder;

import util.CustomTableCell;
import util.LimitedTextField;
import util.OidMap;

/**
 * Implements the explorer callback interface so the remote files explorer can return the chosen
 * path to this controller.
 */
public class RemoteUsersController implements UseRemoteFilesExplorerController {

    @FXML
    private JFXButton addRemoteUserBtn;

    @FXML
    private JFXButton delRemoteUserBtn;

    @FXML
    private JFXButton saveRemoteUsersBtn;

    @FXML
    private JFXButton changeModeBtn;

    @FXML
    private Tooltip changeModeTooltip;

    @FXML
    private TableView<RemoteUser> remoteUsersTable;

    @FXML
    private TableColumn<RemoteUser, String> nameColumn, cerDnColumn;

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Inline style for rows that lack data; the row factory applies it and resets to the default
     * style otherwise.
     */
    private static final String HIGHLIGHTED_CONTROL_INNER_BACKGROUND =
            "-fx-control-inner-background: derive(palegreen, 30%);";
    private static final String DEFAULT_CONTROL_INNER_BACKGROUND =
            "-fx-control-inner-background: derive(-fx-base,80%);";
    private static final String PADDING_10 = "-fx-padding: 10 10 10 10;";
    private static final String GREY_BACKGROUND_CELL =
            "-fx-background-color: #7f7f7f;";

    /**
     * Shared configuration holding the remote users, the verify apps with their rules, and the
     * optional SSH connection.
     */
    private AdminParameters config = AdminParameters.getInstance();
    private OidMap oidMap = OidMap.getInstance();
    /**
     * True shows certificate paths in the second column, false shows DNs; the row factory, the
     * cell factory and changeMode all read it at the time they run.
     */
    private boolean cerMode = true;
    /**
     * Set by setPath while the remote explorer dialog is open and read after it closes; null means
     * nothing was chosen.
     */
    private String path;

    public void initialize() {
        // Highlights a row whose alias is empty or whose value for the current mode is empty; for
        // example, in certificate mode a user with alias "a" and no certificate is highlighted.
        remoteUsersTable.setRowFactory(table -> new TableRow<RemoteUser>() {
            @Override
            protected void updateItem(RemoteUser user, boolean empty) {
                super.updateItem(user, empty);
                if (user != null) {
                    if (user.getAlias().isEmpty() ||
                            (cerMode && user.getCer().isEmpty()) ||
                            (!cerMode && user.getDN().isEmpty())) {
                        setStyle(HIGHLIGHTED_CONTROL_INNER_BACKGROUND);
                    } else {
                        setStyle(DEFAULT_CONTROL_INNER_BACKGROUND);
                    }
                } else {
                    // Rows are reused, so empty rows must drop any highlight left from a previous
                    // user.
                    setStyle(DEFAULT_CONTROL_INNER_BACKGROUND);
                }
            }
        });

        // Celda de nombre
        nameColumn.prefWidthProperty().bind(remoteUsersTable.widthProperty().divide(4));
        nameColumn.setCellFactory(param -> new CustomTableCell<RemoteUser, String>() {
            LimitedTextField field;
            Label label;
            // The RemoteUser of the row this cell currently shows; the key handlers write into it,
            // so it must be refreshed on every updateItem.
            RemoteUser selectedItem;
            @Override
            protected void initCell() {
                field = new LimitedTextField(50);
                label = new Label();
                // An empty context menu takes the place of the text field's default one, so
                // right-click shows no entries.
                field.setContextMenu(new ContextMenu());
                setEditable(true);
                // Each key release copies the text into the model, so the alias is stored even if
                // Enter is never pressed; Enter also swaps the field for the label.
                field.setOnKeyReleased(event -> selectedItem.setAlias(field.getText()));
                field.setOnAction(event -> {
                    selectedItem.setAlias(field.getText());
                    label.setText(field.getText());
                    setGraphic(label);
                });
            }

            @Override
            public void startEdit() {
                // Only swaps in the text field without calling super.startEdit, so the table's own
                // edit state is not entered and changes reach the model through the key handlers.
                setGraphic(field);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                // Both controls take the new value before the graphic is chosen, so whichever one
                // is shown is current.
                field.setText(item);
                label.setText(item);
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    // An empty alias shows the field at once for typing; a non-empty one shows the
                    // label until the cell is edited.
                    if (item.isEmpty())
                        setGraphic(field);
                    else
                        setGraphic(label);
                    // Cells are recycled across rows, so the user is looked up by the cell's
                    // current index in the table's items.
                    selectedItem = getTableView().getItems().get(getIndex());
                } else {
                    setText(null);
                    setGraphic(null);
                }
            }
        });
        nameColumn.setCellValueFactory(cellData -> cellData.getValue().getAliasProperty());
        nameColumn.setStyle(PADDING_10);
        // Celda de Certificado
        cerDnColumn.prefWidthProperty().bind(remoteUsersTable.widthProperty().divide(4).multiply(3).subtract(10));
        cerDnColumn.setCellFactory(param -> new CustomTableCell<RemoteUser, String>() {
            LimitedTextField field;
            Label label;
            FileChooser fileChooser;
            // searchBtn picks a certificate file; cerInfoBtn shows the parsed certificate details.
            JFXButton searchBtn, cerInfoBtn;
            ImageView cerInfoIcon;
            Tooltip cerInfoTooltip;
            Alert cerInfoDialog;
            HBox hbox;
            RemoteUser selectedItem;

            @Override
            protected void initCell() {
                hbox = new HBox();
                searchBtn = new JFXButton("...");
                label = new Label();
                field = new LimitedTextField(1024);
                fileChooser = new FileChooser();
                cerInfoBtn = new JFXButton();
                cerInfoIcon = new ImageView(
                        new Image("resources/cerInfo.png", 16, 16, true, true));
                cerInfoTooltip = new Tooltip("Información del certificado");
                cerInfoDialog = new Alert(Alert.AlertType.INFORMATION);

                setEditable(true);
                field.setContextMenu(new ContextMenu());
                hbox.setSpacing(10);
                hbox.setAlignment(Pos.BASELINE_LEFT);
                searchBtn.setStyle(GREY_BACKGROUND_CELL);
                fileChooser.setTitle("Selector del fichero de certificado");

                HBox.setHgrow(field, Priority.ALWAYS);
                HBox.setHgrow(label, Priority.ALWAYS);
                cerInfoBtn.setGraphic(cerInfoIcon);
                cerInfoBtn.setTooltip(cerInfoTooltip);
                cerInfoDialog.setTitle("Información del certificado");
                cerInfoDialog.setResizable(true);
                cerInfoDialog.getDialogPane().setPrefSize(800, 350);

                // Without an SSH connection the local file chooser is used; with one, the remote
                // explorer is opened instead. A cancelled choice in either case leaves the user
                // unchanged.
                searchBtn.setOnAction(event -> {
                    if (config.getSshConnection() == null) {
                        File cerFile = fileChooser.showOpenDialog(remoteUsersTable.getParent().getScene().getWindow());
                        if (cerFile != null) {
                            String cerFilePath = cerFile.getAbsolutePath();
                            selectedItem.setCer(cerFilePath);
                            label.setText(cerFilePath);
                            field.setText(cerFilePath);
                        }
                    } else {
                        // Blocks until the explorer dialog closes, so path is read only after the
                        // explorer has had the chance to call setPath.
                        loadRemoteExplorer();
                        if (path != null) {
                            selectedItem.setCer(path);
                            label.setText(path);
                            field.setText(path);
                            // Se vacía tras usarla, para que cancelar la siguiente búsqueda no
                            // aplique la ruta elegida para otro usuario.
                            path = null;
                        }
                    }
                });
                // The dialog is refilled from the current field text on each click before it is
                // shown.
                cerInfoBtn.setOnAction(event -> {
                    obtainCerInfo();
                    cerInfoDialog.showAndWait();
                });

                // Si el modo es de certificado
                if (cerMode) {
                    // Handlers are chosen by the mode when the cell is built; updateItem installs
                    // them again because the mode can change later.
                    setCerActions();
                } else {
                    setDNActions();
                }
            }

            @Override
            public void startEdit() {
                // In certificate mode editing shows the search button and the field inside the
                // hbox, which is already the graphic; in DN mode the field becomes the graphic
                // directly.
                if (cerMode) {
                    if (!hbox.getChildren().contains(field)) {
                        hbox.getChildren().clear();
                        hbox.getChildren().addAll(searchBtn, field);
                    }
                } else {
                    setGraphic(field);
                }
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                // Si el modo es de certificado
                if (cerMode) {
                    super.updateItem(item, empty);
                    if (item != null && !empty) {
                        label.setText(item);
                        field.setText(item);
                        // An empty path shows the search button and an editable field; a non-empty
                        // one shows the info button, the search button and the label. The contains
                        // checks skip rebuilding when the layout is already right.
                        if (item.isEmpty()) {
                            if (!hbox.getChildren().contains(field)) {
                                hbox.getChildren().clear();
                                hbox.getChildren().addAll(searchBtn, field);
                            }
                        } else {
                            if (!hbox.getChildren().contains(label)) {
                                hbox.getChildren().clear();
                                hbox.getChildren().addAll(cerInfoBtn, searchBtn, label);
                            }
                        }
                        setGraphic(hbox);
                        // Same index lookup as in the name column, since this cell is also
                        // recycled.
                        selectedItem = getTableView().getItems().get(getIndex());
                    } else {
                        setGraphic(null);
                        setText(null);
                    }
                    // Reinstalled on every update so the handlers write to the certificate even if
                    // the cell was built in DN mode.
                    setCerActions();
                } else {
                    // DN mode follows the name column: values are set before super.updateItem, and
                    // the field is shown only for an empty DN.
                    field.setText(item);
                    label.setText(item);
                    super.updateItem(item, empty);
                    if (item != null && !empty) {
                        if (item.isEmpty())
                            setGraphic(field);
                        else
                            setGraphic(label);
                        selectedItem = getTableView().getItems().get(getIndex());
                    } else {
                        setText(null);
                        setGraphic(null);
                    }
                    // Reinstalled so typing writes to the DN rather than the certificate after a
                    // mode switch.
                    setDNActions();
                }
            }

            // Enter stores the path and rebuilds the hbox in its label layout, with the info
            // button included.
            private void setCerActions() {
                field.setOnKeyReleased(event -> selectedItem.setCer(field.getText()));
                field.setOnAction(event -> {
                    selectedItem.setCer(field.getText());
                    label.setText(field.getText());
                    hbox.getChildren().clear();
                    hbox.getChildren().addAll(cerInfoBtn, searchBtn, label);
                });
            }

            private void setDNActions() {
                field.setOnKeyReleased(event -> selectedItem.setDN(field.getText()));
                field.setOnAction(event -> {
                    selectedItem.setDN(field.getText());
                    label.setText(field.getText());
                    setGraphic(label);
                });

            }

            // Parses the field text as an X.509 file and lists the subject and issuer DNs in RFC
            // 2253 form, using the OID keyword map, plus the serial number, the validity dates and
            // any validity error. The header is the text after the last backslash, or else after
            // the last slash: "C:\certs\a.cer" gives "a.cer" and "/home/u/b.pem" gives "b.pem";
            // with neither separator, lastIndexOf gives -1, plus one is 0, so the whole text is
            // used.
            private void obtainCerInfo() {
                try {
                    CertificateFactory factory = CertificateFactory.getInstance("X.509");
                    X509Certificate certificate = (X509Certificate)
                            factory.generateCertificate(
                                    new FileInputStream(field.getText()));
                    StringBuilder builder = new StringBuilder();
                    builder.append("* DN Propietario: " +
                            certificate.getSubjectX500Principal().getName("RFC2253", oidMap.getOids()));
                    builder.append("\n* DN Emisor: " +
                            certificate.getIssuerX500Principal().getName("RFC2253", oidMap.getOids()));
                    builder.append("\n* Numero de serie: " +
                            certificate.getSerialNumber());
                    builder.append("\n* Valido desde: " +
                            certificate.getNotBefore());
                    builder.append("\n* Valido hasta: " +
                            certificate.getNotAfter());
                    builder.append("\n* Errores:");
                    getCertificateErrors(certificate, builder);
                    // The dialog is reused, so its type is reset in case a previous call set it to
                    // ERROR.
                    cerInfoDialog.setAlertType(Alert.AlertType.INFORMATION);
                    if (field.getText().lastIndexOf("\\") != -1) {
                        cerInfoDialog.setHeaderText(
                                field.getText().
                                        substring(field.getText().
                                                lastIndexOf("\\") + 1));
                    } else {
                        cerInfoDialog.setHeaderText(
                                field.getText().
                                        substring(field.getText().
                                                lastIndexOf("/") + 1));
                    }
                    cerInfoDialog.setContentText(builder.toString());
                } catch (FileNotFoundException e) {
                    // A missing or unreadable path turns the dialog into an error asking the user
                    // to check the path.
                    cerInfoDialog.setAlertType(Alert.AlertType.ERROR);
                    cerInfoDialog.setHeaderText("Error al abrir el fichero");
                    cerInfoDialog.setContentText("Error al tratar de abrir el " +
                            "fichero de certificado.\nRevise que la ruta es correcta.");
                } catch (CertificateException e) {
                    // A file that opens but does not parse as a certificate gets its own error
                    // text.
                    cerInfoDialog.setAlertType(Alert.AlertType.ERROR);
                    cerInfoDialog.setHeaderText("Error al leer el certificado");
                    cerInfoDialog.setContentText("Error al tratar de leer el " +
                            "fichero de certificado.\nRevise que el fichero " +
                            "es un certificado válido.");
                }
            }

            // checkValidity compares against the current date; a not-yet-valid or expired
            // certificate adds one message after "Errores:", and a valid one adds nothing.
            private void getCertificateErrors(X509Certificate certificate,
                                              StringBuilder builder) {
                try {
                    certificate.checkValidity();
                } catch (CertificateNotYetValidException e) {
                    builder.append(" Este certificado aún no es válido.");
                } catch (CertificateExpiredException e) {
                    builder.append(" Este certificado ha caducado.");
                }
            }
        });
        // Starts with the certificate property, matching cerMode being true; changeMode swaps this
        // factory.
        cerDnColumn.setCellValueFactory(cellData -> cellData.getValue().getCerProperty());
        cerDnColumn.setStyle(PADDING_10);
        // The initial list is the certificate users, again matching the starting mode.
        remoteUsersTable.setItems(config.getUsers().getCerRemoteUsers());
    }

    @FXML
    void addRemoteUser(ActionEvent event) {
        // Adds a blank RemoteUser to the shared user list.
        config.getUsers().addRemoteUser(new RemoteUser());
    }

    @FXML
    void delRemoteUser(ActionEvent event) {
        // Does nothing without a selected row.
        if (remoteUsersTable.getSelectionModel().getSelectedItem() != null) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Administrador de EDITRAN/FF");
            ((Stage) alert.getDialogPane().getScene().getWindow()).
                    getIcons().add(new Image("resources/indra16x16.png"));
            alert.setHeaderText("Baja de usuario remoto");
            alert.setContentText("Se desvinculará al usuario de todas las "
                    + "reglas en las que aparezca. Revise las reglas por si "
                    + "alguna queda afectada.\n¿Desea continuar?");

            Optional<ButtonType> result = alert.showAndWait();
            // Only OK proceeds; closing the dialog gives an empty Optional, which maps to null and
            // fails the check.
            if (ButtonType.OK.equals(result.orElse(null))) {
                // Each affected RuleUser is keyed to its rule and collected first, then changed in
                // a second pass, so no rule's user list is modified while it is being iterated.
                Map<RuleUser, Rule> rulesWhereDeleteUser = new HashMap<>();

                RemoteUser user = remoteUsersTable.getSelectionModel().getSelectedItem();
                for (VerifyApp app : config.getAppsList().getVerifyApps()) {
                    for (Rule rule : app.getRuleList().getRules()) {
                        /*
                        Se almacena en un mapa cada usuario de regla afectado con su
                        regla (una regla puede tener varios) para, posteriormente,
                        eliminarlo y evitar problemas de concurrencia en el iterador.
                        */
                        for (RuleUser ruleUser : rule.getAllUsers()) {
                            // A rule user is affected when the deleted user is either its main
                            // user or its countersigner.
                            if (user.equals(ruleUser.getUser()) ||
                                    user.equals(ruleUser.getCounterSigner())) {
                                rulesWhereDeleteUser.put(ruleUser, rule);
                            }
                        }
                    }
                }
                // A main-user match removes the whole RuleUser from its rule; a countersigner-only
                // match just clears the countersigner. For example, deleting Y from an entry with
                // user X and countersigner Y leaves X in the rule without a countersigner.
                rulesWhereDeleteUser.forEach((ruleUser, rule) -> {
                    if (user.equals(ruleUser.getUser())) {
                        rule.deleteUser(ruleUser);
                    } else if (user.equals(ruleUser.getCounterSigner())) {
                        ruleUser.setCounterSigner(null);
                    }
                });
                /*
                Una vez borrada o actualizada la información del usuario remoto
                en las reglas de las aplicaciones, se elimina el mismo.
                */
                config.getUsers().getRemoteUsers().remove(user);
            }
        }
    }

    @FXML
    public void changeMode(ActionEvent actionEvent) {
        // Switches the header, the cell value, the item list and the tooltip together; the tooltip
        // names the mode the button switches to, not the current one.
        cerMode = !cerMode;
        if (cerMode) {
            cerDnColumn.setText("Certificados");
            cerDnColumn.setCellValueFactory(cellData -> cellData.getValue().getCerProperty());
            remoteUsersTable.setItems(config.getUsers().getCerRemoteUsers());
            changeModeTooltip.setText("Usuarios con DN");
        } else {
            cerDnColumn.setText("DN");
            cerDnColumn.setCellValueFactory(cellData -> cellData.getValue().getDNProperty());
            remoteUsersTable.setItems(config.getUsers().getDNRemoteUsers());
            changeModeTooltip.setText("Usuarios con certificados");
        }
    }

    @Override
    public void setPath(String path) {
        // Called by the remote explorer controller while its modal dialog is still open.
        this.path = path;
    }

    /**
     * Loads the explorer view into a window-modal stage owned by the table's window, gives its
     * controller the stage, this controller as parent and ALL visibility, then blocks until it
     * closes. On a load error the failure is only logged and path stays null, so the search does
     * nothing.
     */
    private void loadRemoteExplorer() {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/views/RemoteFilesExplorerView.fxml"));
            AnchorPane remoteExplorer = loader.load();

            Stage dialogStage = new Stage();
            dialogStage.setTitle("Explorador remoto");
            dialogStage.initModality(Modality.WINDOW_MODAL);
            dialogStage.initOwner(remoteUsersTable.getScene().getWindow());
            Scene scene = new Scene(remoteExplorer);
            dialogStage.setScene(scene);

            RemoteFilesExplorerController controller = loader.getController();
            controller.setDialogStage(dialogStage);
            controller.setParentController(this);
            controller.setView(DirectoryBuilder.VISIBILITY.ALL);
            dialogStage.showAndWait();
        } catch (IOException e) {
            LOGGER.error("Error en la carga del explorador remoto.", e);
        }
    }
}
