package controllers;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXPasswordField;
import com.jfoenix.controls.JFXTextField;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import models.AdminParameters;
import models.SignMode;
import models.XAdESConfiguration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import remoteExplorer.DirectoryBuilder;

/**
 *  Controlador de la vista de configuración de parámetros relativos a XAdES.<br>
 *  Las funcionalidades incluidas son:
 *  <ul>
 *  	<li>Búsqueda local/remota de keystores, truststores y librerías PKCS11 que se quiera usar.</li>
 *  	<li>Modo de firma que incluya XAdES.</li>
 *  	<li>Plantilla para formatear BES/EPES.</li>
 *  	<li>Selección del modo en el que está preparado el backend.</li>
 *  	<li>Estado de OCSP.</li>
 *  	<li>Configuración de proxy.</li>
 *  </ul>
 *
 */
public class XAdESConfigurationController implements UseRemoteFilesExplorerController {

	@FXML private JFXComboBox<String> storeSystemCombo;

	@FXML private HBox libraryPathBox;
	@FXML private JFXTextField libraryPath;
	@FXML private JFXButton searchLibraryBtn;

	@FXML private Text truststoreTitle, truststorePathLabel;
	@FXML private JFXTextField tStorePath;
	@FXML private JFXButton searchTruststoreBtn;
	@FXML private JFXPasswordField tStorePass;

	@FXML private Text defaultKeystoreLabel;
	@FXML private JFXTextField keystorePath;
	@FXML private JFXButton searchKeystoreBtn;

	@FXML private JFXTextField ipOCSP;

	@FXML private JFXTextField portOCSP;

	@FXML private JFXTextField ipProxy;

	@FXML private JFXTextField portProxy;

	@FXML private JFXTextField userProxy;

	@FXML private JFXPasswordField passProxy;

	@FXML private JFXComboBox<String> signModeCombo;

	@FXML private JFXTextField xadesSchemaTextField;
	@FXML private JFXButton searchXadesSchemeBtn;

	@FXML private JFXCheckBox verifyCheck;

	@FXML private JFXButton byDefaultBtn;

	/** Expresión regular para comprobar que el host y puerto indicados sean válidos. */
	final static Pattern HOST_PORT_PATTERN = Pattern.compile("^(((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}|localhost|([A-Za-z]{1,63})|(([0-9]{1,3}\\.){3})[0-9]{1,3}):[0-9]{1,5}$");

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Shared configuration instance. Every field below is bound to it both ways, so edits in the
	 * form change this object as soon as they are made.
	 */
	private XAdESConfiguration xadesConfig = XAdESConfiguration.getInstance();

	/**
	 * Filled through setPath while the remote explorer dialog is open. Each search method reads it
	 * after the dialog closes, then sets it back to null. Null means nothing was chosen.
	 */
	private String path;

	private Alert changeModeDialog;

	/** Carga la configuración actual y la muestra en pantalla.
	 * <p>Establece los elementos de la interfaz con sus atributos iniciales.<br> 
	 * El modo de configuración vendrá determinado por la opción por defecto. */
	public void initialize() {
		// Diálogo que aparecerá al cambiar el modo, indicando que hay que cambiar los almacenes a usar con el usuario y de certificados de confianza con el modo.
		this.changeModeDialog = new Alert(Alert.AlertType.INFORMATION);
		((Stage)this.changeModeDialog.getDialogPane().getScene().getWindow()).getIcons().add(new Image("resources/indra32x32.png"));
		this.changeModeDialog.setTitle("Cambio de modo");
		this.changeModeDialog.setHeaderText("Se ha cambiado el modo del almacén de certificados.");
		this.changeModeDialog.setContentText("Recuerde modificar los valores relativos al almacén de CAs,\n"
				+ "el almacén por defecto si lo usa y los certificados de los usuarios locales\n"
				+ "para que se correspondan con el modo seleccionado.");

		// Carga del contenido de los combos.
		signModeCombo.setItems(FXCollections.observableArrayList(Arrays.stream(SignMode.values()).map(Enum::name).collect(Collectors.toList())));
		// These two strings must match the literals tested in changeMode. Any other value leaves
		// the labels and visibility unchanged.
		storeSystemCombo.setItems(FXCollections.observableArrayList("FICHERO", "HSM"));

		// Configuración de la interfaz.
		storeSystemCombo.valueProperty().bindBidirectional(this.xadesConfig.getStoreTypeProperty());
		libraryPath.textProperty().bindBidirectional(this.xadesConfig.getLibraryPathProperty());
		// The tooltip gets the text loaded at this moment and is not bound to the field. Each
		// search method and the default reset update it themselves, so hand-typed edits do not
		// reach the tooltip.
		Tooltip libraryTooltip = new Tooltip(libraryPath.getText());
		libraryPath.setTooltip(libraryTooltip);
		tStorePath.textProperty().bindBidirectional(this.xadesConfig.getPathTrustStoreProperty());
		Tooltip tStoreTooltip = new Tooltip(tStorePath.getText());
		tStorePath.setTooltip(tStoreTooltip);
		tStorePass.textProperty().bindBidirectional(this.xadesConfig.getPassTrustStoreProperty());
		keystorePath.textProperty().bindBidirectional(this.xadesConfig.getPathKeystoreProperty());
		Tooltip keystoreTooltip = new Tooltip(keystorePath.getText());
		keystorePath.setTooltip(keystoreTooltip);
		ipOCSP.textProperty().bindBidirectional(this.xadesConfig.getIpOcspProperty());
		portOCSP.textProperty().bindBidirectional(this.xadesConfig.getPortOcspProperty());
		ipProxy.textProperty().bindBidirectional(this.xadesConfig.getIpProxyProperty());
		portProxy.textProperty().bindBidirectional(this.xadesConfig.getPortProxyProperty());
		userProxy.textProperty().bindBidirectional(this.xadesConfig.getUserProxyProperty());
		passProxy.textProperty().bindBidirectional(this.xadesConfig.getPassProxyProperty());
		signModeCombo.valueProperty().bindBidirectional(this.xadesConfig.getSignModeProperty());
		xadesSchemaTextField.textProperty().bindBidirectional(this.xadesConfig.getXadesSchemaProperty());
		Tooltip xadesSchemaTooltip = new Tooltip(xadesSchemaTextField.getText());
		xadesSchemaTextField.setTooltip(xadesSchemaTooltip);
		verifyCheck.selectedProperty().bindBidirectional(this.xadesConfig.isVerifyRevProperty());

		// Se muestra la interfaz acorde al modo de almacén seleccionado, vinculado con los certificados de CA.
		changeMode(storeSystemCombo.getValue());

		// Configuración del cambio de modo.
		storeSystemCombo.setOnAction(event -> {
			// The layout is switched before the blocking dialog, so the user reads the reminder
			// with the new mode's fields already showing.
			changeMode(storeSystemCombo.getValue());
			this.changeModeDialog.showAndWait();
		});
	}

	/** 
	 * Modifica la información mostrada en base al modo de certificados usados para la verificación de firmas.
	 * 
	 * @param mode
	 * 		El nombre del modo seleccionado. 
	 */
	private void changeMode(String mode) {
		// The mode must not be null because equals is called on it. This includes the first call
		// from initialize with the stored store type.
		if (mode.equals("FICHERO")) {
			this.libraryPathBox.setVisible(false);
			this.truststoreTitle.setText("Truststore de CA");
			this.truststorePathLabel.setText("Ruta");
			this.searchTruststoreBtn.setVisible(true);
			this.defaultKeystoreLabel.setText("Keystore");
			this.searchKeystoreBtn.setVisible(true);
		} else if (mode.equals("HSM")) {
			// In HSM mode the truststore and keystore fields hold token names, not file paths.
			// Their search buttons are hidden and the PKCS11 library row is shown.
			this.libraryPathBox.setVisible(true);
			this.truststoreTitle.setText("Token de CA");
			this.truststorePathLabel.setText("Nombre");
			this.searchTruststoreBtn.setVisible(false);
			this.defaultKeystoreLabel.setText("Token");
			this.searchKeystoreBtn.setVisible(false);
		}
	}

	@Override
	public void setPath(String path) {
		// Called by the remote explorer, which receives this controller through
		// setParentController, to hand back the selected path.
		this.path = path;
	}

	/**
	 * Se carga la ventana para la funcionalidad de explorador remoto para poder seleccionar alguno de los ficheros de interés.<br>
	 * Puede ser un truststore de CA, un fichero de una plantilla XAdES.
	 * <p>Se abre una nueva ventana modal y se muestran los elementos de la máquina remota para que se pueda seleccionar alguno.
	 */
	private void loadRemoteExplorer() {
		FXMLLoader loader;
		try {
			// The leading slash resolves the view from the classpath root, not from this class's
			// package.
			loader = new FXMLLoader(getClass().getResource("/views/RemoteFilesExplorerView.fxml"));
			AnchorPane remoteExplorerPane = loader.load();

			// Creación y configuración del diálogo.
			Stage dialogStage = new Stage();
			dialogStage.setTitle("Explorador remoto");
			dialogStage.initModality(Modality.WINDOW_MODAL);
			dialogStage.initOwner(storeSystemCombo.getScene().getWindow());
			Scene scene = new Scene(remoteExplorerPane);
			dialogStage.setScene(scene);

			// Configuración del diálogo en el controlador.
			RemoteFilesExplorerController controller = loader.getController();
			controller.setDialogStage(dialogStage);
			// Lets the explorer write the selection back through setPath before the dialog closes.
			controller.setParentController(this);
			controller.setView(DirectoryBuilder.VISIBILITY.ALL);

			// Diálogo modal, se espera una respuesta.
			dialogStage.showAndWait();
		} catch (IOException e) {
			// If loading fails, no dialog is shown and path stays null, so the calling search
			// method leaves its field unchanged.
			LOGGER.error("Error al cargar el explorador remoto.", e);
		}
	}

	/**
	 * Se lanza alguno de los exploradores para poder seleccionar un keystore de la máquina para usarlo.
	 * 
	 * @param event
	 * 	Evento de pulsación del botón. 
	 */
	@FXML
	void searchKeystore(ActionEvent event) {
		// Without an SSH connection the files are on this machine. With one, they are picked on
		// the remote host through the remote explorer.
		if (AdminParameters.getInstance().getSshConnection() == null) {
			// Exploración de ficheros local.
			FileChooser keyStoreExplorer = new FileChooser();
			keyStoreExplorer.setTitle("Explorador de keystores");
			File keyStore = keyStoreExplorer.showOpenDialog(searchKeystoreBtn.getParent().getScene().getWindow());
			// showOpenDialog returns null when the user cancels, and the field then keeps its
			// value.
			if(keyStore != null) {
				keystorePath.setText(keyStore.getAbsolutePath());
				keystorePath.getTooltip().setText(keyStore.getAbsolutePath());
			}

		} else {
			// Exploración remota.
			// Carga el diálogo con el explorador de ficheros remoto.
			loadRemoteExplorer();
			if(this.path != null) {
				keystorePath.setText(this.path);
				keystorePath.getTooltip().setText(this.path);
				// Cleared so that a later search that closes without a selection does not reuse
				// this path.
				this.path = null;
			}
		}

	}

	/**
	 * Se lanza alguno de los exploradores para poder seleccionar un truststore de la máquina para usarlo.
	 * 
	 * @param event
	 * 	Evento de pulsación del botón. 
	 */
	@FXML
	void searchTruststore(ActionEvent event) {
		if (AdminParameters.getInstance().getSshConnection() == null) {
			// Exploración de ficheros local.
			FileChooser truststoreExplorer = new FileChooser();
			truststoreExplorer.setTitle("Explorador de truststores");
			File truststore = truststoreExplorer.showOpenDialog(searchTruststoreBtn.getParent().getScene().getWindow());
			if(truststore != null) {
				tStorePath.setText(truststore.getAbsolutePath());
				tStorePath.getTooltip().setText(truststore.getAbsolutePath());
			}

		} else {
			// Exploración remota.
			// Carga el diálogo con el explorador de ficheros remoto.
			loadRemoteExplorer();
			if(this.path != null) {
				tStorePath.setText(this.path);
				tStorePath.getTooltip().setText(this.path);
				// Cleared for the same reason as in searchKeystore, because all search methods
				// share the one path field.
				this.path = null;
			}
		}
	}

	/**
	 * Se lanza alguno de los exploradores para poder seleccionar un fichero XML para usarlo como plantilla XAdES.
	 * 
	 * @param event
	 * 	Evento de pulsación del botón. 
	 */
	@FXML
	void searchXadesSchema(ActionEvent event) {
		if (AdminParameters.getInstance().getSshConnection() == null) {
			// Exploración de ficheros local.
			FileChooser xadesSchemaExplorer = new FileChooser();
			xadesSchemaExplorer.setTitle("Explorador de plantillas XAdES");
			File xadesSchema = xadesSchemaExplorer.showOpenDialog(searchKeystoreBtn.getParent().getScene().getWindow());
			if(xadesSchema != null) {
				xadesSchemaTextField.setText(xadesSchema.getAbsolutePath());
				xadesSchemaTextField.getTooltip().setText(xadesSchema.getAbsolutePath());
			}

		} else {
			// Exploración remota.
			// Carga el diálogo con el explorador de ficheros remoto.
			loadRemoteExplorer();
			if(this.path != null) {
				xadesSchemaTextField.setText(this.path);
				xadesSchemaTextField.getTooltip().setText(this.path);
				this.path = null;
			}
		}
	}

	/**
	 * Se lanza alguno de los exploradores para poder seleccionar una librería PKCS11 de la máquina para usarla.
	 * 
	 * @param event
	 * 	Evento de pulsación del botón. 
	 */
	@FXML
	void searchLibrary(ActionEvent event) {
		if (AdminParameters.getInstance().getSshConnection() == null) {
			// Exploración de ficheros local.
			FileChooser libraryExplorer = new FileChooser();
			libraryExplorer.setTitle("Seleccione la librería PKCS11 de su HSM");
			File library = libraryExplorer.showOpenDialog(searchLibraryBtn.getParent().getScene().getWindow());
			if(library != null) {
				libraryPath.setText(library.getAbsolutePath());
				libraryPath.getTooltip().setText(library.getAbsolutePath());
			}

		} else {
			// Exploración remota.
			// Carga el diálogo con el explorador de ficheros remoto.
			loadRemoteExplorer();
			if(this.path != null) {
				libraryPath.setText(this.path);
				libraryPath.getTooltip().setText(this.path);
				this.path = null;
			}
		}
	}

	/**
	 * Se carga la configuración por defecto en la interfaz.
	 * 
	 * @param event
	 * 	Evento de pulsación del botón. 
	 */
	@FXML
	void setDefaultConfiguration(ActionEvent event) {
		// The relative paths resolve against the working directory of the process. Only the
		// truststore and keystore fields are reset. Store type, library, OCSP, proxy, sign mode
		// and verification keep their current values.
		this.tStorePath.setText("rsc/truststore/trustStore.pfx");
		this.tStorePath.getTooltip().setText(this.tStorePath.getText());
		this.tStorePass.setText("password");
		this.keystorePath.setText("rsc/keystore/keyStore.pfx");
		this.keystorePath.getTooltip().setText(this.keystorePath.getText());
	}
}
