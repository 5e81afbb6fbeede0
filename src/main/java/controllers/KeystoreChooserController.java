package controllers;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.util.Pair;

import models.AdminParameters;
import models.LocalUser;
import models.XAdESConfiguration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import util.SshConnection;

/**
 * Controlador de la vista de selección de las asociaciones (keystore o token y alias del
 * certificado) definidas en la configuración de los servicios de firma.
 */
public class KeystoreChooserController {

	/** Tabla con las asociaciones leídas de la configuración. */
	@FXML private TableView<Pair<String, String>> associationsTable;

	/** Columna con el keystore o el token de la asociación. */
	@FXML private TableColumn<Pair<String, String>, String> keystoreColumn;

	/** Columna con el alias del certificado de la asociación. */
	@FXML private TableColumn<Pair<String, String>, String> aliasColumn;

	/** Ruta local de la configuración de los servicios de firma. */
	private static final String DIR_CONF = ".." + File.separator + "SignatureServices" + File.separator + "conf" + File.separator;

	/** Fichero de asociaciones cuando el almacenamiento es un fichero. */
	private static final String KEYSTORES_FILE = "FicheroKeyStores.txt";

	/** Fichero de asociaciones cuando el almacenamiento es un HSM. */
	private static final String HSM_FILE = "FicheroHSM.txt";

	/** Log4J para el registro de acciones. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Usuario local al que se asigna la asociación elegida. */
	private LocalUser localUser;

	/** Usuarios locales de la configuración, para descartar las asociaciones ya usadas. */
	private List<LocalUser> localUserList;

	/** Ventana de la vista. */
	private Stage stage;

	/**
	 * Prepara las columnas de la tabla.
	 */
	public void initialize() {
		// El título de la columna depende del tipo de almacenamiento de las claves.
		if ("HSM".equals(XAdESConfiguration.getInstance().getStoreType())) {
			keystoreColumn.setText("Token");
		}
		keystoreColumn.prefWidthProperty().bind(associationsTable.widthProperty().divide(2));
		keystoreColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getKey()));
		aliasColumn.prefWidthProperty().bind(associationsTable.widthProperty().divide(2).subtract(2));
		aliasColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getValue()));
	}

	public void setLocalUser(LocalUser localUser) {
		this.localUser = localUser;
	}

	public void setLocalUserList(List<LocalUser> localUserList) {
		this.localUserList = localUserList;
	}

	public void setStage(Stage stage) {
		this.stage = stage;
	}

	/**
	 * Carga en la tabla las asociaciones de la configuración que no tiene ya otro usuario local.
	 * Debe llamarse tras establecer el usuario y la lista de usuarios.
	 */
	public void initData() {
		for (String line : readAssociations()) {
			// Se descartan las líneas vacías, los comentarios y las líneas sin separador.
			String association = line.trim();
			if (association.isEmpty() || association.startsWith("#") || !association.contains(";")) {
				continue;
			}
			String keystore = association.substring(0, association.indexOf(';')).trim();
			String alias = association.substring(association.indexOf(';') + 1).trim();

			// Se descartan las asociaciones que ya tiene otro usuario local.
			boolean used = localUserList.stream().anyMatch(user -> user != localUser
					&& keystore.equals(user.getKeystorePath()) && alias.equals(user.getCertificateAlias()));
			if (!used) {
				associationsTable.getItems().add(new Pair<>(keystore, alias));
			}
		}
	}

	/**
	 * Lee las líneas del fichero de asociaciones según el tipo de almacenamiento, en local o a
	 * través de la conexión SSH.
	 * 
	 * @return Líneas del fichero; vacío si no existe o no se puede leer.
	 */
	private List<String> readAssociations() {
		String storeType = XAdESConfiguration.getInstance().getStoreType();
		boolean hsm = "HSM".equals(storeType);
		// Solo los almacenamientos FICHERO y HSM tienen fichero de asociaciones.
		if (!hsm && !"FICHERO".equals(storeType)) {
			return List.of();
		}
		SshConnection connection = AdminParameters.getInstance().getSshConnection();
		try {
			if (connection == null) {
				return Files.readAllLines(Paths.get(DIR_CONF + (hsm ? HSM_FILE : KEYSTORES_FILE)), StandardCharsets.UTF_8);
			}
			// La conexión se abre para la lectura y se cierra al terminar.
			connection.connect();
			try (InputStream stream = hsm ? connection.getHsmFile() : connection.getKeystoresFile();
					BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
				return reader.lines().collect(Collectors.toList());
			} finally {
				connection.disconnect();
			}
		} catch (NoSuchFileException | SftpException e) {
			LOGGER.info("No existe fichero de asociaciones de la configuración");
		} catch (IOException | JSchException e) {
			LOGGER.error("Error al leer el fichero de asociaciones de la configuración.", e);
		}
		return List.of();
	}

	/**
	 * Asigna al usuario local el keystore o token y el alias seleccionados y cierra la ventana.
	 * @param event Evento de Javafx.
	 */
	@FXML
	void accept(ActionEvent event) {
		// No ocurre nada si no hay ninguna fila seleccionada.
		Pair<String, String> selected = associationsTable.getSelectionModel().getSelectedItem();
		if (selected != null) {
			localUser.setKeystorePath(selected.getKey());
			localUser.setCertificateAlias(selected.getValue());
			stage.close();
		}
	}

	/**
	 * Cierra la ventana sin cambios.
	 * @param event Evento de Javafx.
	 */
	@FXML
	void cancel(ActionEvent event) {
		stage.close();
	}
}
