package controllers;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.util.StringConverter;

import models.AdminParameters;
import models.RemoteUser;
import models.VerifyApp;
import models.rules.Rule;
import models.rules.RuleGroup;
import models.rules.RuleUser;

import util.CustomTableCell;
import util.LimitedTextField;

/**
 * Controlador de la vista de reglas de una aplicación de verificación.
 */
public class VerifyRulesController {

    @FXML
    private JFXButton addRuleBtn;

    @FXML
    private JFXButton delRuleBtn;

    @FXML
    private JFXButton addUserBtn;

    @FXML
    private JFXButton delUserBtn;

    @FXML
    private JFXButton addGroupBtn;

    @FXML
    private JFXButton delGroupBtn;

    @FXML
    private TableView<Rule> rulesTable;

    @FXML
    private TableColumn<Rule, Number> ruleIdColumn;

    @FXML
    private TableColumn<Rule, String> standardColumn;

    @FXML
    private TableColumn<Rule, String> nifColumn;

    @FXML
    private TableColumn<Rule, String> suffixColumn;

    @FXML
    private TableColumn<Rule, Number> userSignsColumn;

    @FXML
    private TableColumn<Rule, Number> groupSignsColumn;

    @FXML
    private TableView<RuleUser> usersTable;

    @FXML
    private TableColumn<RuleUser, RemoteUser> userColumn;

    @FXML
    private TableColumn<RuleUser, String> valueTypeColumn;

    @FXML
    private TableColumn<RuleUser, Number> valueColumn;

    @FXML
    private TableColumn<RuleUser, Boolean> mandatoryColumn;

    @FXML
    private TableColumn<RuleUser, RemoteUser> counterSignerColumn;

    @FXML
    private TableColumn<RuleUser, RuleGroup> groupColumn;

    @FXML
    private TableView<RuleGroup> groupsTable;

    @FXML
    private TableColumn<RuleGroup, Number> groupIdColumn;

    @FXML
    private TableColumn<RuleGroup, Number> groupMandatorySignsColumn;

    AdminParameters config = AdminParameters.getInstance();

    /** Aplicación cuyas reglas se editan. */
    private VerifyApp app;

    /** Regla seleccionada, cuyos usuarios y grupos se muestran. */
    private Rule selectedRule;

    /** Opciones del combo de grupo: "Ninguno" seguido de los grupos de la regla seleccionada. */
    private final ObservableList<RuleGroup> groupChoices = FXCollections.observableArrayList();

    /**
     * Activo mientras los combos cambian de selección por código (al pintar una celda o al rehacer las opciones de
     * grupo), para que esos cambios no se escriban en el usuario.
     */
    private boolean updatingCombos;

    /** Opción "Ninguno" del combo de contrafirmante. */
    private static final RemoteUser NO_USER = new RemoteUser("Ninguno", "", "");

    /** Opción "Ninguno" del combo de grupo. */
    private static final RuleGroup NO_GROUP = new RuleGroup(0);

    /**
     * Inicia el controlador de clase.
     */
    public void initialize() {
        // Tabla de reglas: el número no se edita; la norma es un entero, "0" si no hay norma.
        this.ruleIdColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getId()));
        this.ruleIdColumn.setStyle(CENTER_ALIGNMENT);
        this.standardColumn.setCellValueFactory(cellData -> cellData.getValue().getStandardProperty());
        this.standardColumn.setCellFactory(column -> fieldCell(9, true,
                (rule, text) -> rule.setStandard(text.isEmpty() ? "0" : Integer.toString(Integer.parseInt(text)))));
        this.nifColumn.setCellValueFactory(cellData -> cellData.getValue().getNifProperty());
        this.nifColumn.setCellFactory(column -> fieldCell(50, false, Rule::setNif));
        this.suffixColumn.setCellValueFactory(cellData -> cellData.getValue().getSuffixProperty());
        this.suffixColumn.setCellFactory(column -> fieldCell(50, false, Rule::setSuffix));
        this.userSignsColumn.setCellValueFactory(cellData -> cellData.getValue().getUserSignsProperty());
        this.userSignsColumn.setCellFactory(column -> fieldCell(9, true,
                (rule, text) -> rule.setUserSigns(text.isEmpty() ? 0 : Integer.parseInt(text))));
        this.groupSignsColumn.setCellValueFactory(cellData -> cellData.getValue().getGroupSignsProperty());
        this.groupSignsColumn.setCellFactory(column -> fieldCell(9, true,
                (rule, text) -> rule.setGroupSigns(text.isEmpty() ? 0 : Integer.parseInt(text))));

        // Al cambiar la regla seleccionada se muestran sus usuarios y sus grupos.
        this.rulesTable.getSelectionModel().selectedItemProperty()
                .addListener((observable, oldRule, newRule) -> loadRule(newRule));

        // Tabla de usuarios de la regla.
        this.userColumn.setCellValueFactory(cellData -> cellData.getValue().getUserProperty());
        this.userColumn.setCellFactory(column -> new CustomTableCell<RuleUser, RemoteUser>() {
            JFXComboBox<RemoteUser> combo;

            @Override
            protected void initCell() {
                this.combo = new JFXComboBox<>(config.getUsers().getRemoteUsers());
                this.combo.setMaxWidth(Double.MAX_VALUE);
                selectRowOnFocus(this, this.combo);
                this.combo.setOnAction(event -> {
                    RemoteUser selection = this.combo.getSelectionModel().getSelectedItem();
                    // Con el foco, el cambio es del usuario: el combo también cambia solo al quitarse un usuario
                    // remoto de la lista, aunque su vista ya no se muestre.
                    if (selection != null && !updatingCombos && this.combo.isFocused()) {
                        this.getTableView().getItems().get(this.getIndex()).setUser(selection);
                    }
                });
            }

            @Override
            protected void updateItem(RemoteUser item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty) {
                    updatingCombos = true;
                    this.combo.getSelectionModel().select(item);
                    updatingCombos = false;
                    this.setGraphic(this.combo);
                } else {
                    this.setGraphic(null);
                }
            }
        });

        this.valueTypeColumn.setCellValueFactory(cellData -> cellData.getValue().getValueTypeProperty());
        this.valueTypeColumn.setCellFactory(column -> fieldCell(50, false, RuleUser::setValueType));
        this.valueColumn.setCellValueFactory(cellData -> cellData.getValue().getValueProperty());
        this.valueColumn.setCellFactory(column -> fieldCell(18, true,
                (user, text) -> user.setValue(text.isEmpty() ? 0L : Long.parseLong(text))));

        // La casilla escribe directamente en la propiedad de firma obligatoria del usuario.
        this.mandatoryColumn.setCellValueFactory(cellData -> cellData.getValue().getMandatoryProperty());
        this.mandatoryColumn.setCellFactory(CheckBoxTableCell.forTableColumn(this.mandatoryColumn));
        this.mandatoryColumn.setStyle(CENTER_ALIGNMENT);

        this.counterSignerColumn.setCellValueFactory(cellData -> cellData.getValue().getCounterSignerProperty());
        this.counterSignerColumn.setCellFactory(column -> new CustomTableCell<RuleUser, RemoteUser>() {
            JFXComboBox<RemoteUser> combo;

            @Override
            protected void initCell() {
                // "Ninguno" deja al usuario sin contrafirmante.
                ObservableList<RemoteUser> choices = FXCollections.observableArrayList(NO_USER);
                choices.addAll(config.getUsers().getRemoteUsers());
                this.combo = new JFXComboBox<>(choices);
                this.combo.setMaxWidth(Double.MAX_VALUE);
                selectRowOnFocus(this, this.combo);
                this.combo.setOnAction(event -> {
                    RemoteUser selection = this.combo.getSelectionModel().getSelectedItem();
                    if (selection != null && !updatingCombos) {
                        this.getTableView().getItems().get(this.getIndex())
                                .setCounterSigner(selection == NO_USER ? null : selection);
                    }
                });
            }

            @Override
            protected void updateItem(RemoteUser item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty) {
                    updatingCombos = true;
                    this.combo.getSelectionModel().select(item == null ? NO_USER : item);
                    updatingCombos = false;
                    this.setGraphic(this.combo);
                } else {
                    this.setGraphic(null);
                }
            }
        });

        this.groupColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getGroup()));
        this.groupColumn.setCellFactory(column -> new CustomTableCell<RuleUser, RuleGroup>() {
            JFXComboBox<RuleGroup> combo;

            @Override
            protected void initCell() {
                this.combo = new JFXComboBox<>(groupChoices);
                this.combo.setMaxWidth(Double.MAX_VALUE);
                selectRowOnFocus(this, this.combo);
                this.combo.setConverter(new StringConverter<RuleGroup>() {
                    @Override
                    public String toString(RuleGroup group) {
                        return group == null ? "" : (group == NO_GROUP ? "Ninguno" : group.toString());
                    }

                    @Override
                    public RuleGroup fromString(String string) {
                        return null;
                    }
                });
                this.combo.setOnAction(event -> {
                    RuleGroup selection = this.combo.getSelectionModel().getSelectedItem();
                    if (selection != null && !updatingCombos) {
                        moveUser(this.getTableView().getItems().get(this.getIndex()),
                                selection == NO_GROUP ? null : selection);
                    }
                });
            }

            @Override
            protected void updateItem(RuleGroup item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty) {
                    updatingCombos = true;
                    this.combo.getSelectionModel().select(item == null ? NO_GROUP : item);
                    updatingCombos = false;
                    this.setGraphic(this.combo);
                } else {
                    this.setGraphic(null);
                }
            }
        });

        // Tabla de grupos de la regla.
        this.groupIdColumn.setCellValueFactory(cellData -> cellData.getValue().getIdProperty());
        this.groupIdColumn.setStyle(CENTER_ALIGNMENT);
        this.groupMandatorySignsColumn.setCellValueFactory(cellData -> cellData.getValue().getMandatorySignsProperty());
        this.groupMandatorySignsColumn.setCellFactory(column -> fieldCell(9, true,
                (group, text) -> group.setMandatorySigns(text.isEmpty() ? 0 : Integer.parseInt(text))));
    }

    /**
     * Crea una celda con un campo de texto que escribe su valor en el elemento de la fila en cada pulsación.
     *
     * @param maxLength Número máximo de caracteres.
     * @param digits Si el campo solo admite dígitos.
     * @param setter Escribe el texto del campo en el elemento de la fila.
     * @return La celda.
     */
    private <S, T> TableCell<S, T> fieldCell(int maxLength, boolean digits, BiConsumer<S, String> setter) {
        return new CustomTableCell<S, T>() {
            LimitedTextField field;
            S selectedItem;

            @Override
            protected void initCell() {
                this.field = new LimitedTextField(maxLength);
                if (digits) {
                    this.field.setTextFormatter(new TextFormatter<String>(change ->
                            change.getControlNewText().matches("\\d{0," + maxLength + "}") ? change : null));
                }
                this.field.setContextMenu(new ContextMenu());
                selectRowOnFocus(this, this.field);
                this.field.setOnKeyReleased(event -> setter.accept(this.selectedItem, this.field.getText()));
                this.field.setOnAction(event -> setter.accept(this.selectedItem, this.field.getText()));
            }

            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty) {
                    // Se toma el elemento de la fila en cada actualización porque las celdas se reutilizan. Mientras
                    // se escribe en el campo no se repinta su texto, para no mover el cursor.
                    S rowItem = this.getTableView().getItems().get(this.getIndex());
                    if (rowItem != this.selectedItem || !this.field.isFocused()) {
                        this.field.setText(item == null ? "" : item.toString());
                    }
                    this.selectedItem = rowItem;
                    this.setGraphic(this.field);
                } else {
                    this.setGraphic(null);
                }
            }
        };
    }

    /**
     * Selecciona la fila de la celda cuando su control recibe el foco, ya que los botones de la vista trabajan sobre
     * la fila seleccionada.
     *
     * @param cell Celda.
     * @param control Control de la celda.
     */
    private static void selectRowOnFocus(TableCell<?, ?> cell, Node control) {
        control.focusedProperty().addListener((observable, wasFocused, focused) -> {
            if (focused && !cell.isEmpty()) {
                cell.getTableView().getSelectionModel().select(cell.getIndex());
            }
        });
    }

    /**
     * Establece la aplicación cuyas reglas se muestran.
     *
     * @param app Aplicación de verificación.
     */
    public void setApp(VerifyApp app) {
        this.app = app;
        this.rulesTable.setItems(app.getRuleList().getRules());
        // La tabla de grupos, vacía, se prepara ya (estilo y disposición): si su cabecera se completa en el pulso
        // siguiente a mostrarse la vista, JavaFX no repinta la tabla al recibir los grupos de la primera regla.
        this.groupsTable.applyCss();
        this.groupsTable.layout();
    }

    /**
     * Muestra los usuarios y los grupos de una regla.
     *
     * @param rule Regla a mostrar, o null para vaciar las tablas.
     */
    private void loadRule(Rule rule) {
        this.selectedRule = rule;
        if (rule == null) {
            this.usersTable.setItems(FXCollections.observableArrayList());
            this.groupsTable.setItems(FXCollections.observableArrayList());
        } else {
            this.usersTable.setItems(rule.getAllUsers());
            this.groupsTable.setItems(rule.getGroups());
        }
        refreshGroupChoices();
    }

    /**
     * Rehace las opciones del combo de grupo con los grupos de la regla seleccionada y repinta los usuarios.
     */
    private void refreshGroupChoices() {
        this.updatingCombos = true;
        this.groupChoices.setAll(NO_GROUP);
        if (this.selectedRule != null) {
            this.groupChoices.addAll(this.selectedRule.getGroups());
        }
        this.updatingCombos = false;
        this.usersTable.refresh();
    }

    /**
     * Cambia el grupo de un usuario de la regla seleccionada. Fuera de grupo, el usuario está en la lista de usuarios
     * sin grupo de la regla.
     *
     * @param user Usuario a mover.
     * @param group Grupo de destino, o null para dejarlo sin grupo.
     */
    private void moveUser(RuleUser user, RuleGroup group) {
        if (user.getGroup() == group) {
            return;
        }
        if (user.getGroup() == null) {
            this.selectedRule.removeUser(user);
        } else {
            user.getGroup().removeUser(user);
        }
        if (group == null) {
            this.selectedRule.addUser(user);
        } else {
            group.addUser(user);
        }
        user.setGroup(group);
    }

    /**
     * Cuando se pulsa el botón de añadir regla. La nueva regla se numera tras la última.
     *
     * @param event
     */
    @FXML
    void addRule(ActionEvent event) {
        List<Rule> rules = this.app.getRuleList().getRules();
        rules.add(new Rule(rules.isEmpty() ? 1 : rules.get(rules.size() - 1).getId() + 1));
    }

    /**
     * Cuando se pulsa el botón de borrar regla.
     *
     * @param event
     */
    @FXML
    void delRule(ActionEvent event) {
        if (this.selectedRule != null) {
            this.app.getRuleList().getRules().remove(this.selectedRule);
        }
    }

    /**
     * Cuando se pulsa el botón de añadir usuario a la regla seleccionada.
     *
     * @param event
     */
    @FXML
    void addUser(ActionEvent event) {
        if (this.selectedRule != null) {
            this.selectedRule.createUser(new RuleUser());
        }
    }

    /**
     * Cuando se pulsa el botón de borrar usuario de la regla seleccionada.
     *
     * @param event
     */
    @FXML
    void delUser(ActionEvent event) {
        RuleUser user = this.usersTable.getSelectionModel().getSelectedItem();
        if (this.selectedRule != null && user != null) {
            this.selectedRule.deleteUser(user);
        }
    }

    /**
     * Cuando se pulsa el botón de añadir grupo a la regla seleccionada. El nuevo grupo se numera tras el último.
     *
     * @param event
     */
    @FXML
    void addGroup(ActionEvent event) {
        if (this.selectedRule != null) {
            List<RuleGroup> groups = this.selectedRule.getGroups();
            this.selectedRule.addGroup(new RuleGroup(groups.isEmpty() ? 1 : groups.get(groups.size() - 1).getId() + 1));
            refreshGroupChoices();
        }
    }

    /**
     * Cuando se pulsa el botón de borrar grupo. Sus usuarios vuelven a la lista de usuarios sin grupo de la regla.
     *
     * @param event
     */
    @FXML
    void delGroup(ActionEvent event) {
        RuleGroup group = this.groupsTable.getSelectionModel().getSelectedItem();
        if (this.selectedRule != null && group != null) {
            for (RuleUser user : new ArrayList<>(group.getUsers())) {
                moveUser(user, null);
            }
            this.selectedRule.removeGroup(group);
            refreshGroupChoices();
        }
    }

    private static final String CENTER_ALIGNMENT = "-fx-alignment: CENTER;";
}
