/*
 * JavaFX entry point that, before showing the main window, fills the shared AdminParameters
 * singleton with users and applications, read either from local files or over SSH depending on
 * conf/connection.properties. Each data set is read from XML when it exists, which marks the data
 * as migrated; otherwise it is read from JSON, and a null JSON result marks a first load and uses
 * an empty list. A legacy rules folder is moved into the conf folder after the users load and
 * before the apps and their rules are read. Connection, authentication, migration and parse
 * failures show an alert and end the process.
 */
package application;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

import exceptions.BadPasswordException;
import exceptions.JsonParsingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import models.AdminParameters;
import models.AppsList;
import models.LocalUser;
import models.UsersList;
import models.XAdESConfiguration;

import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import util.JSONParser;
import util.PasswordDialog;
import util.Rijndael;
import util.SshConnection;
import util.XMLParsers;

/* Clase principal	
   La aplicacion es iniciada desde aqui, cargando la vista principal y el fichero de icono.
*/
public class Main extends Application {
	
	private static final Logger LOGGER = LogManager.getLogger();
	
	private static final String APP_TITLE = "Administrador de Editran/FF";
    private static final String ICON = "/resources/indra32x32.png";
    /**
     * Both paths are relative to the working directory; migration moves each file from the first
     * folder into the second.
     */
    private static final String OLD_RULES_FOLDER = "." + File.separator + "reglas" + File.separator;
    private static final String CONF_FOLDER = "." + File.separator + "conf" + File.separator;


	// Metodo que lanza la aplicacion con sus configuraciones iniciales
	@Override
	public void start(Stage primaryStage) {
		// Data loads first, on the JavaFX thread, so its password dialogs and error alerts block
		// before the main window exists; a fatal error there exits without ever building the view.
		loadData();
		
		try {
			Application.setUserAgentStylesheet("MODENA");
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/views/MainGUI.fxml"));
			Parent root = loader.load();
			Scene scene = new Scene(root);
			primaryStage.setTitle(APP_TITLE);
			primaryStage.setScene(scene);
			primaryStage.getIcons().add(new Image(ICON));
			primaryStage.setMaximized(true);
			// On close, any SSH connection stored in AdminParameters is disconnected and then the
			// JVM exits with status 0.
			primaryStage.setOnCloseRequest((WindowEvent event) -> {
                Platform.runLater(() -> { 
                    if (AdminParameters.getInstance().getSshConnection() != null) {
                        AdminParameters.getInstance().getSshConnection().disconnect();
                    }
                    System.exit(0);
                });
            });
			primaryStage.show();			
		} catch(Exception e) {
			LOGGER.error("Error cargando la vista principal.", e);
			Platform.exit();
		}
	}
	
	
	
	/*
	 * Carga los archivos de configuracion del equipo
	 */
	private void loadData() {
		AdminParameters params = AdminParameters.getInstance();
		
		boolean sshConnection;
		Properties props = new Properties();
		try(InputStream propertiesFile = new FileInputStream("./conf/connection.properties")) {
			props.load(propertiesFile);
			// Boolean.parseBoolean yields true only for "true" in any case, so a missing property
			// or a value such as "yes" means local mode.
			sshConnection = Boolean.parseBoolean(props.getProperty("connection.usessh"));
		} catch (FileNotFoundException e) {
			LOGGER.warn("Fichero de configuracion de conexi\u00f3n no encontrado. Se supondr\u00e1 conexion local");
			sshConnection = false;
		} catch (IOException e) {
			LOGGER.warn("Error en la carga del fichero de configuraci\u00f3n de conexion. Se supondr\u00e1 conexion local", e);
			sshConnection = false;
		}
		
		// Only JsonParsingException is caught here; it shows the data-load alert and exits.
		try {
			if(sshConnection) {
				loadRemoteData(params, props);
			} else {
				loadLocalData(params);
			}
		} catch(JsonParsingException e) {
			LOGGER.error("Error durante la carga de datos", e);
			loadDataError(e);
		}
		
	}
	
	/**
	 * Asks for the SSH password, connects, stores the connection in params and creates the remote
	 * conf directory if it is missing. Every error path ends in System.exit, so the loading below
	 * never runs with a null connection.
	 */
	private void loadRemoteData(AdminParameters params, Properties props) throws JsonParsingException {
		SshConnection connection = null;
		try {
			askPassword(props);
			connection = new SshConnection(props);
			connection.connect();
			params.setSshConnection(connection);
			if(! connection.checkConfDir()) connection.createConfDir();
		} catch(JSchException e) {
			// The JSch message "Auth fail" separates a wrong password, which gets the
			// authentication alert, from any other connection error.
			if(e.getMessage().equals("Auth fail")) {
				connectionAuthError();
			} else {
				LOGGER.error("Error en la conexi\u00f3n.", e);
				connectionError();
			}
		} catch(SftpException e) {
			LOGGER.error("Error en la conexi\u00f3n SFTP.", e);
			connectionError();
		}
		
		// Load Users
		if(XMLParsers.existsUsersXML(connection)) {
			params.setUsers(XMLParsers.getUsersListFromXML(connection));
			params.setMigrated(true);
		} else {
			UsersList users = JSONParser.getUsersFromConnection(connection);
			if (users == null) {
				params.setFirstLoad(true);
				params.setUsers(new UsersList());
			} else {
				params.setUsers(users);
			}
		}
		
		// Check old rules folder
		checkRemoteOldRulesFolder(connection);
		
		// Load Apps
		if(XMLParsers.existsAppsXML(connection)) {
			params.setAppsList(XMLParsers.getAppsListFromXML(connection));
			// Rules are read only for the verify apps of the loaded list.
			JSONParser.readRulesFromConnection(params.getAppsList().getVerifyApps(), connection);
			params.setMigrated(true);
		} else {
			AppsList apps = JSONParser.getAppsFromConnection(connection);
			if (apps == null) {
				params.setFirstLoad(true);
				params.setAppsList(new AppsList());
			} else {
				params.setAppsList(apps);
				JSONParser.readRulesFromConnection(params.getAppsList().getVerifyApps(), connection);
			}	
		}

		XAdESConfiguration.getInstance().firstLoad();
	
		// The connection is closed here but stays stored in params, so the close handler in start
		// calls disconnect on it again.
		connection.disconnect();
	}
	
	private void checkRemoteOldRulesFolder(SshConnection connection) {
		// Moves every entry of the legacy remote folder except "." and "..": each file is copied,
		// then deleted, then the folder itself is deleted. An SFTP error part way leaves the files
		// already moved in place, shows an alert and exits with status 1.
		if(connection.checkOldRulesDir()) {
			try {
				LOGGER.info("Se ha encontrado una carpeta de reglas antigua. Se procede a migrarla.");
				List<ChannelSftp.LsEntry> directory = connection.getOldRulesDirContent();
				for(ChannelSftp.LsEntry file : directory) {
					if(!file.getFilename().equals(".") && !file.getFilename().equals("..")) {
						LOGGER.info("Copiando fichero {}", file.getFilename());
						connection.copyOldRule(file.getFilename());
						LOGGER.info("Fichero {} copiado satisfactoriamente", file.getFilename());
						connection.deleteOldRule(file.getFilename());
						LOGGER.info("Fichero {} borrado satisfactoriamente", file.getFilename());
					}
				}
				connection.deleteOldRuleDirectory();
				LOGGER.info("Carpeta de reglas antigua borrada satisfactoriamente");
			} catch (SftpException e) {
				LOGGER.error("Error al copiar los ficheros de reglas antiguos", e);
				Alert migrationErrorDialog = new Alert(Alert.AlertType.ERROR);
				migrationErrorDialog.setTitle("Error");
				migrationErrorDialog.setHeaderText("Error durante la migración de la carpeta de reglas");
				migrationErrorDialog.setContentText("Ha ocurrido un error durante la migración de los ficheros de reglas a la nueva ubicación."
						+ " Por favor, consulte el log para más información. La aplicación se cerrará.");
				migrationErrorDialog.showAndWait();
				System.exit(1);
			}
		}
	}
	
	/**
	 * Same order as the remote load, but the existence checks receive a null connection and the
	 * readers take no connection.
	 */
	private void loadLocalData(AdminParameters params) throws JsonParsingException {
		// Load Users
		if(XMLParsers.existsUsersXML(null)) {
			params.setUsers(XMLParsers.getUsersListFromXML());
			params.setMigrated(true);
		} else {
			UsersList users = JSONParser.getUsers();
			if (users == null) {
				params.setFirstLoad(true);
				params.setUsers(new UsersList());
			} else {
				params.setUsers(users);
			}	
		}
		
		checkLocalOldRulesFolder();
		
		// Load Apps
		if(XMLParsers.existsAppsXML(null)) {
			params.setAppsList(XMLParsers.getAppsListFromXML());
			JSONParser.readRules(params.getAppsList().getVerifyApps());
			params.setMigrated(true);
		} else {
			AppsList apps = JSONParser.getApps();
			if (apps == null) {
				params.setFirstLoad(true);
				params.setAppsList(new AppsList());
			} else {
				params.setAppsList(apps);
				JSONParser.readRules(params.getAppsList().getVerifyApps());
			}	
		}
			
		// Authentication
		LocalUser adminUser = checkAdminUser(params.getUsers().getLocalUsers());
		if(adminUser != null) {
			try {
				askPassword(adminUser);
			} catch(Exception e) {
				LOGGER.error("Error en la autenticaci\u00f3n");
				connectionAuthError();
			}
		}

		XAdESConfiguration.getInstance().firstLoad();
	}
	
	private void checkLocalOldRulesFolder() {
		Path oldRulesPath = Paths.get(OLD_RULES_FOLDER);
		if(Files.isDirectory(oldRulesPath)) {
			LOGGER.info("Se ha encontrado una carpeta de reglas antigua. Se procede a migrarla.");
			// The directory stream does not list "." or "..", so no filter is needed. Files.copy
			// without options throws when the target already exists, and deleting the folder fails
			// if it is not empty; either case reaches the error alert and exit with status 1.
			try (DirectoryStream<Path> directory = Files.newDirectoryStream(oldRulesPath)){
				for(Path file: directory) {
					LOGGER.info("Copiando fichero {}", file.getFileName());
					Files.copy(file, Paths.get(CONF_FOLDER, file.getFileName().toString()));
					LOGGER.info("Fichero {} copiado satisfactoriamente", file.getFileName());
					Files.delete(file);
					LOGGER.info("Fichero {} borrado satisfactoriamente", file.getFileName());
				}
				Files.delete(oldRulesPath);
				LOGGER.info("Carpeta de reglas antigua borrada satisfactoriamente");
			} catch (IOException e) {
				LOGGER.error("Error al copiar los ficheros de reglas antiguos", e);
				Alert migrationErrorDialog = new Alert(Alert.AlertType.ERROR);
				migrationErrorDialog.setTitle("Error");
				migrationErrorDialog.setHeaderText("Error durante la migración de la carpeta de reglas");
				migrationErrorDialog.setContentText("Ha ocurrido un error durante la migración de los ficheros de reglas a la nueva ubicación."
						+ " Por favor, consulte el log para más información. La aplicación se cerrará.");
				migrationErrorDialog.showAndWait();
				System.exit(1);
			}
		}
	}

	
	

	/**
	 * Cancelling the dialog stores an empty password, and the connection attempt still goes ahead
	 * with it.
	 */
	private void askPassword(Properties props) {
		PasswordDialog dialog = new PasswordDialog();
		((Stage)dialog.getDialogPane().getScene().getWindow()).getIcons().add(new Image(ICON));
		dialog.setTitle(APP_TITLE);
		dialog.setHeaderText("Conexi\u00f3n SSH con " + props.getProperty("connection.url"));
		dialog.setLabelText("Introduzca la contrase\u00f1a del usuario " + props.getProperty("connection.user") + "\n");
		Optional<String> optPass = dialog.showAndWait();
		props.setProperty("connection.password", optPass.orElse(""));
	}
	
	/**
	 * Returns the first administrator in list order, or null when there is none.
	 */
	private LocalUser checkAdminUser(List<LocalUser> users) {
		for(LocalUser user: users) {
			if(user.isAdministrator()) return user;
		}
		return null;
	}
	
	/**
	 * Cancelling exits with status 0. Otherwise the typed password's bytes, in the platform
	 * default charset, are encrypted with Rijndael and hex-encoded. Commons Codec emits lowercase
	 * hex, and the case-sensitive equals needs the stored password in exactly that form; any
	 * mismatch throws BadPasswordException.
	 */
	private void askPassword(LocalUser user) throws Exception {
		PasswordDialog dialog = new PasswordDialog();
		((Stage)dialog.getDialogPane().getScene().getWindow()).getIcons().add(new Image(ICON));
		dialog.setTitle(APP_TITLE);
		dialog.setHeaderText("Acceso a la aplicaci\u00f3n");
		dialog.setLabelText("Introduzca la contrase\u00f1a del usuario " + user.getAlias() + "\n");
		Optional<String> optPass = dialog.showAndWait();
		if(!optPass.isPresent()) System.exit(0);
		if(! Hex.encodeHexString(Rijndael.encrypt(optPass.orElse("").getBytes())).equals(user.getPassword())) {
			throw new BadPasswordException();
		}
	}
	
	/**
	 * Shown for a wrong SSH or application password; the process exits with status 0 once the
	 * alert is closed.
	 */
	private void connectionAuthError() {
		Alert alert = new Alert(Alert.AlertType.ERROR);
		((Stage)alert.getDialogPane().getScene().getWindow()).getIcons().add(new Image(ICON));
		alert.setHeaderText("Error de autenticaci\u00f3n");
		alert.setContentText("La contrase\u00f1a introducida no es correcta.\nLa aplicaci\u00f3n se cerrar\u00e1.");
		alert.showAndWait();
		System.exit(0);
	}
	
	/**
	 * Shown for SSH and SFTP failures other than authentication; the process exits with status 0
	 * after the alert.
	 */
	private void connectionError() {
		Alert alert = new Alert(Alert.AlertType.ERROR);
		((Stage)alert.getDialogPane().getScene().getWindow()).getIcons().add(new Image(ICON));
		alert.setHeaderText("Error de conexi\u00f3n");
		alert.setContentText("Ha habido un error durante la conexi\u00f3n.\nLa aplicaci\u00f3n se cerrar\u00e1.");
		alert.showAndWait();
		System.exit(0);
	}
	
	/**
	 * The alert text includes the parse exception's message before the process exits with status
	 * 0.
	 */
	private void loadDataError(JsonParsingException e) {
		Alert alert = new Alert(Alert.AlertType.ERROR);
		((Stage)alert.getDialogPane().getScene().getWindow()).getIcons().add(new Image(ICON));
		alert.setHeaderText("Error en la carga de datos");
		alert.setContentText("Ha ocurrido un error durante la carga de datos:\n" + e.getMessage()+
				"\nConsulte el log para m\u00e1s informaci\u00f3n.\nLa aplicaci\u00f3n se cerrar\u00e1.");
		alert.showAndWait();
		System.exit(0);
	}
	

	
	/**
	 * launch creates the JavaFX application and calls start on the application thread.
	 */
	public static void main(String[] args) {
		launch(args);
	}
}
