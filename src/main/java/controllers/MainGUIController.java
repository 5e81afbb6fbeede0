package controllers;

import com.jcraft.jsch.SftpException;
import com.jfoenix.controls.JFXButton;

import exceptions.JsonParsingException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Duration;

import models.AdminParameters;
import models.LocalUser;
import models.RemoteUser;
import models.SignApp;
import models.VerifyApp;
import models.XAdESConfiguration;
import models.rules.Rule;
import models.rules.RuleGroup;
import models.rules.RuleUser;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import util.JSONParser;

/**
 * Controlador para la vista principal.
 */
public class MainGUIController {

	// FXID
	@FXML
	private Text titleText;
	@FXML
	private JFXButton verifyAppsBtn;
	@FXML
	private JFXButton signAppsBtn;
	@FXML
	private JFXButton remoteUsersBtn;
	@FXML
	private JFXButton localUsersBtn;
	@FXML
	private AnchorPane sharedPane;
	@FXML
	private JFXButton settingsBtn;
	@FXML
	private JFXButton aboutBtn;
	@FXML
	private Button saveBtn;
	@FXML
	private Text saveStatus;
	
	// Constantes
	private static final Logger LOGGER = LogManager.getLogger();
	private static final String ICON = "resources/indra32x32.png";
	
	/**
	 * A shared singleton holding the apps, users and SSH connection used by the save and the
	 * checks.
	 */
	private AdminParameters config = AdminParameters.getInstance();	// Clase donde se almacenan los valores y aplicaciones
	private Alert aboutDialog;		// Cuadro de dialogo Acerca de
	private Alert saveErrorDialog;	// Cuadro de dialogo de errores al guardar
	
	/**
	 * Inicializador de la clase. Inicializa todos los comonentes a su estado por defecto.
	 */
	public void initialize() {
		// This changes a static Tooltip setting shared by every tooltip in the application,
		// including those in views loaded later.
		hackTooltipStartTiming();
		createDialogs();
		// On first load the XAdES settings view opens instead of the verification apps.
		if (config.isFirstLoad())
			loadSettings(null);
		else
			loadVerifyApps(null);
		
		if (config.hasMigrated()) {
			Alert migrationDialog = new Alert(AlertType.INFORMATION);
			migrationDialog.setTitle("Migración realizada");
			migrationDialog.setHeaderText("Migración realizada con éxito");
			migrationDialog.setContentText("Se ha encontrado configuración de una versión anterior y se ha actualizado a la nueva. "
					+ "Por favor, revise que la configuración se ha migrado correctamente y, una vez comprobado, guarde los datos "
					+ "y mueva o borre los ficheros users.xml y apps.xml de la carpeta conf.");
			// showAndWait blocks initialize until the user closes the dialog. The first view is
			// already loaded behind it.
			migrationDialog.showAndWait();
		}
	}
		
	/**
	 * Crea los cuadros de diálogo iniciales.
	 */
	private void createDialogs() {
		aboutDialog = new Alert(AlertType.INFORMATION);
		// The dialog's window is fetched only to set its icon.
		Stage stage = (Stage) aboutDialog.getDialogPane().getScene().getWindow();
		Date compilationDate = null;
		
		/* Cuando el programa es exportado a un JAR el getResource tiene un formato distinto, debido a esto se comprueba
			si el resultado es de tipo fichero o JAR. */
		try {
			// This resolves this class's own file, e.g. "controllers/MainGUIController.class".
			// With a "file" URL the date is that .class file's last-modified time.
			URL resource = getClass().getClassLoader().getResource(getClass().getCanonicalName().replace('.', '/') + ".class");
			if (resource.getProtocol().equals("file"))
				compilationDate = new Date(new File(resource.toURI()).lastModified());
			else { // JAR
				// For a JAR the path looks like
				// "file:/opt/app.jar!/controllers/MainGUIController.class". Cutting at '!' leaves
				// the URI "file:/opt/app.jar", whose escaped characters the File decodes, so the
				// date shown is the JAR's last-modified time.
				compilationDate = new Date(new File(new URI(resource.getPath().substring(0, resource.getPath().indexOf('!')))).lastModified());
			}
		}catch (Exception e) {
			LOGGER.info("Error al obtener la fecha de compilacion");
		}
		
		stage.getIcons().add(new Image(ICON));
		aboutDialog.setTitle("Acerca de...");
		aboutDialog.setGraphic(new ImageView(ICON));
		aboutDialog.setHeaderText("Administrdor de Editran/FF Versión 1.0");
		if(compilationDate == null)
			aboutDialog.setContentText("CopyRight (C) 2019 ACME");
		else
			aboutDialog.setContentText("CopyRight (C) 2019 ACME\nFecha de compilación: " + 
					DateFormat.getDateInstance(DateFormat.SHORT).format(compilationDate));
		
		// This single error dialog is reused by all checks, and its header and content are
		// overwritten each time.
		saveErrorDialog = new Alert(AlertType.ERROR);
		((Stage) saveErrorDialog.getDialogPane().getScene().getWindow()).getIcons().add(new Image(ICON));
		saveErrorDialog.setTitle("Error");
		saveErrorDialog.setResizable(true);
	}
	
	/**
	 * Carga la vista de verificaciones.
	 * @param event
	 */
	@FXML
	void loadVerifyApps(ActionEvent event) {
		try {
			FXMLLoader loader = loadView("/views/VerifyAppsView.fxml");
			titleText.setText("Aplicaciones para Verificar Firmas");
			// Only this view gets a reference back to the main controller, so it can ask for the
			// rules view.
			VerifyAppsController controller = loader.getController();
			controller.setMainController(this);
		}catch (IOException e) {
			LOGGER.error("No se ha podido cargar la vista de aplicaciones de verificación.", e);
		}
	}
	
	/**
	 * Carga la vista de firmas.
	 * @param event
	 */
	@FXML
	void loadSignApps(ActionEvent event) {
		try {
			loadView("/views/SignAppsView.fxml");
			titleText.setText("Aplicaciones para Firmar");
		}catch (IOException e) {
			LOGGER.error("No se ha podido cargar la vista de aplicaciones de firma.", e);
		}
	}
	
	/**
	 * Carga la vista de usuarios locales.
	 * @param event
	 */
	@FXML
	void loadLocalUser(ActionEvent event) {
		try {
			loadView("/views/LocalUsersView.fxml");
			titleText.setText("Usuarios locales");
		}catch (IOException e) {
			LOGGER.error("Error al cargar la vista de usuarios locales.", e);
		}
	}
	
	/**
	 * Carga la vista de usuarios remotos.
	 * @param event
	 */
	@FXML
	void loadRemoteUsers(ActionEvent event) {
		try {
			loadView("/views/RemoteUsersView.fxml");
			titleText.setText("Usuarios remotos");
		}catch (IOException e) {
			LOGGER.error("Error al cargar la vista de usuarios remotos.", e);
		}
	}

	/**
	 * Carga la vista de la configuración global. 
	 * @param event
	 */
	@FXML
	void loadSettings(ActionEvent event) {
		try {
			loadView("/views/XAdESConfigurationView.fxml");
			titleText.setText("Configuración de XAdES");
		}catch (IOException e) {
			LOGGER.error("Error al cargar la vista de configuracion general.", e);
		}
	}
	
	/**
	 * Carga la vista de reglas de una aplicación de verificación de firmas.
	 * @param app Aplicación de verificación a partir de la cual cargar las reglas.
	 */
	public void loadAppRules(VerifyApp app) {
		try {
			FXMLLoader loader = loadView("/views/VerifyRulesView.fxml");
			titleText.setText("Reglas de la aplicación " + app.getName());
			VerifyRulesController controller = loader.getController();
			// The controller is created by load(), so setApp runs after the view's own initialize.
			controller.setApp(app);
		} catch (IOException e) {
			LOGGER.error("Error al cargar la vista de reglas.", e);
		}
	}
	
	/**
	 * Carga una vista dentro de la AnchorPane.
	 * @param viewPath Dirección absoluta de la vista a cargar.
	 * @return FXMLLoader del nodo cargado.
	 * @throws IOException Si falla el acceso a alguno de los recursos necesarios.
	 */
	private FXMLLoader loadView(String viewPath) throws IOException {
		// The pane is cleared before loading. If load throws, the pane stays empty and callers
		// leave the title unchanged, since they set it only after loadView returns.
		sharedPane.getChildren().clear();
		
		// Carga la vista dentro del panel y se ajusta al ancho.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(viewPath));
		Parent parent = loader.load();
		sharedPane.getChildren().add(parent);
		// Zero anchors on all four sides make the loaded view fill the shared pane.
		AnchorPane.setLeftAnchor(parent, 0.0);
		AnchorPane.setRightAnchor(parent, 0.0);
		AnchorPane.setBottomAnchor(parent, 0.0);
		AnchorPane.setTopAnchor(parent, 0.0);
		
		sharedPane.toFront();
		return loader;
	}
	
	/**
	 * Muestra el diálogo Acerca de... con la información del programa.
	 * @param event
	 */
	@FXML
	void showAbout(ActionEvent event) {
		aboutDialog.showAndWait();
	}
	
	/**
	 * Guarda todas las propiedades en los ficheros deseados e informa del estado de la operación.
	 * @param event
	 */
	@FXML
	void save(ActionEvent event) {
		// Short-circuit order: apps are checked only if users pass, and rules only if apps pass.
		// Each check shows at most one dialog.
		if (checkUsers() && checkApps() && checkRules()) {
			
			try {
				// A null connection means writing to local files. Otherwise the connection is
				// opened before the writes and closed after them.
				if(config.getSshConnection() == null) {
					XAdESConfiguration.getInstance().exportProperties();
					JSONParser.writeApps(config.getAppsList());
					JSONParser.writeUsers(config.getUsers());
					JSONParser.writeRules(config.getAppsList().getVerifyApps());
				}else {
					config.getSshConnection().connect();
					// The properties export is the same call in both branches. Only apps, users
					// and rules go through the connection.
					XAdESConfiguration.getInstance().exportProperties();
					JSONParser.writeAppsToConnection(config.getAppsList(), config.getSshConnection());
					JSONParser.writeUsersToConnection(config.getUsers(), config.getSshConnection());
					JSONParser.writeRulesToConnection(config.getAppsList().getVerifyApps(), config.getSshConnection());
					
					config.getSshConnection().disconnect();
				}
				setSaveStatusText("Configuración guardada correctamente");
			} catch (JsonParsingException e) {
				LOGGER.error("Error durante el guardado de los datos.", e);
				setSaveStatusText("Error al guardar.");
			} catch (SftpException e) {
				LOGGER.error("Error en la conexion SSH.", e);
				setSaveStatusText("Error en la conexión SSH.");
			} catch (Exception e) {
				// Any exception other than the two caught above is reported as an encryption
				// error.
				LOGGER.error("Error al encriptar las contrasenas", e);
				setSaveStatusText("Ha ocurrido un error de encriptación.");
			}
		}
		
	}
	
	/**
	 * Chequea que los usuarios tengan todos sus campos completos.
	 * @return Verdadero si todos los usuarios tienen los campos necesarios completos. Falso si falla en alguno.
	 */
	private boolean checkUsers() {
		for (LocalUser user : config.getUsers().getLocalUsers()) {
			// All three fields must be non-empty. The first failing user stops the check.
			if(user.getAlias().isEmpty() || user.getKeystorePath().isEmpty() || user.getCertificateAlias().isEmpty()) {
				saveErrorDialog.setHeaderText("Usuario local sin definir");
				saveErrorDialog.setContentText("Hay al menos un usuario local con campos vacíos.\n"
						   + "Por favor, borre o termine de definir dicho usuario.");
				saveErrorDialog.showAndWait();
				return false;
			}
		}
		for (RemoteUser user : config.getUsers().getRemoteUsers()) {
			// A remote user needs an alias and at least one of DN or certificate.
			if(user.getAlias().isEmpty() || (user.getDN().isEmpty() && user.getCer().isEmpty())) {
				saveErrorDialog.setHeaderText("Usuario remoto sin definir");
				saveErrorDialog.setContentText("Hay al menos un usuario remoto con campos vacíos.\n"
						   + "Por favor, borre o termine de definir dicho usuario.");
				saveErrorDialog.showAndWait();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Chequea que las aplicaciones tengan todos su campos completos y con usuarios asignados.
	 * @return Verdadero si todas las aplicaciones tienen sus campos correctos. Falso si falla en alguna.
	 */
	private boolean checkApps() {
		// HashSets hold each app name once, in no set order, and are printed straight into the
		// messages.
		Set<String> noUsersApps = new HashSet<String>();
		Set<String> emptyUserNameApps = new HashSet<String>();
		Set<String> incompleteApps = new HashSet<String>();
		
		for(SignApp app : config.getAppsList().getSignApps()) {
			if (!app.isMinimalComplete())	// Si la aplicación no tiene los campos mínimos obligatorios, se recoge.
				incompleteApps.add(app.getName());
			if (app.getUsers().isEmpty())	// Si la aplicación tiene la lista de usuarios vacía se recoge.
				noUsersApps.add(app.getName());
			else {
				// This runs only for non-empty user lists, so an app is never in both noUsersApps
				// and emptyUserNameApps.
				if (!app.getUsers().filtered(user -> user.getUser() == null).isEmpty())	// Si algún usuario de la aplicación no está asignado se recoge.
					emptyUserNameApps.add(app.getName());
			}
		}
		
		for(VerifyApp app : config.getAppsList().getVerifyApps()) {
			if(!app.isMinimalComplete())
				incompleteApps.add(app.getName());
			// No se repite la parte de comprobar usuarios porque la recogida de datos de las reglas ya se encarga de ello.
		}
		
		// Según los datos recogidos, genera los mensajes apropiados y falla.
		if(!incompleteApps.isEmpty()) {
			// Incomplete apps are reported first. The user checks below are shown only once every
			// app is complete.
			saveErrorDialog.setHeaderText("Aplicaciones incompletas");
			saveErrorDialog.setContentText("Las aplicaciones " + incompleteApps + " no tienen sus campos mínimos completos.\n"
					   + "Por favor, termine de definir dichas aplicaciones.");
			saveErrorDialog.showAndWait();
			return false;
		}
		
		if(!noUsersApps.isEmpty()) {
			saveErrorDialog.setHeaderText("Aplicaciones sin usuarios");
			saveErrorDialog.setContentText("Las aplicaciones " + noUsersApps + " no tienen usuarios asignados.\n"
					   + "Por favor, vincule usuarios a dichas aplicaciones.");
			saveErrorDialog.showAndWait();
			return false; 
		}
		
		if(!emptyUserNameApps.isEmpty()) {
			saveErrorDialog.setHeaderText("Aplicaciones con usuarios vacíos");
			saveErrorDialog.setContentText("Las aplicaciones " + emptyUserNameApps + " tienen algún usuario sin asignar.\n"
					   + "Por favor, asigne dichos usuarios o bórrelos.");
			saveErrorDialog.showAndWait();
			return false; 
		}
		
		return true;
	}
	
	/**
	 * Chequea que las reglas tengan al menos un usuario asignado, que no haya usuarios repetidos fuera de grupos y
	 * que los grupos tengan al menos un usuario.
	 * @return Verdadero si todas las reglas son correctas. Falso si falla en alguna.
	 */
	private boolean checkRules() {
		/* Listas de aplicaciones por cada regla incorrecta encontrada */
		Set<String> noUsers = new HashSet<String>();
		// Counts distinct aliases, so a rule with users A, A, B and 3 required signatures lands
		// here (2 < 3).
		Set<String> notEnoughUsers = new HashSet<String>();
		Set<String> emptyUserName = new HashSet<String>();
		// Uses distinct count against size, so ungrouped users A, B, A give 2 != 3 and the app
		// lands here.
		Set<String> repeatedUserName = new HashSet<String>();
		Set<String> notEnoughGroups = new HashSet<String>();
		Set<String> groupWithoutUsers = new HashSet<String>();
		// Same distinct-alias rule as for the whole rule, applied to each group against its
		// mandatory signatures.
		Set<String> notEnoughGroupUsers = new HashSet<String>();
		// An alias that is in a group and also among the rule's ungrouped users.
		Set<String> userWithAndWithoutGroup = new HashSet<String>();
		
		for(VerifyApp app : config.getAppsList().getVerifyApps()) {
			// emptyUserName collects across all apps, so once any rule has an unassigned user, the
			// later checks are skipped for every rule after it. Those checks call
			// getUser().getAlias() and need a non-null user.
			for(Rule rule : app.getRuleList().getRules()) {
				// Mirar si hay usuarios en la regla.
				if(rule.getAllUsers().isEmpty())
					noUsers.add(app.getName());
				
				// Mirar si hay usuarios con nombre vacío.
				for(RuleUser user : rule.getAllUsers())
					if(user.getUser() == null)
						emptyUserName.add(app.getName());
				
				/* Demás comprobaciones si no se ha precargado ningún nombre vacío (evita posibles errores).*/
				if(emptyUserName.isEmpty()) {
					// Al menos misma cantidad de usuarios que firmas obligatorias
					if(rule.getAllUsers().stream().map(item -> item.getUser().getAlias()).distinct().count() < rule.getUserSigns())
						notEnoughUsers.add(app.getName());
					
					// Usuarios fuera de grupo sin repetirse
					if(rule.getUsersWithoutGroup().stream().map(item -> item.getUser().getAlias()).distinct().count() != rule.getUsersWithoutGroup().size())
						repeatedUserName.add(app.getName());
					
					// Al menos misma cantidad de grupos que firmas obligatorias
					if(rule.getGroups().size() < rule.getGroupSigns()) {
						notEnoughGroups.add(app.getName());
					}
					
					// Para cada grupo...
					for (RuleGroup group : rule.getGroups()) {
						// Que tenga al menos un usuario
						if(group.getUsers().isEmpty()) {
							groupWithoutUsers.add(app.getName());
						}
						
						// Al menos la misma cantidad de usuarios que firmas obligatorias.
						if(group.getUsers().stream().map(item -> item.getUser().getAlias()).distinct().count() < group.getMandatorySigns())
							notEnoughGroupUsers.add(app.getName());
						
						// Que no haya en la regla usuarios fuera de grupos y dentro de grupos.
						for(RuleUser user : group.getUsers()) {
							// The list of ungrouped aliases is rebuilt for each group user.
							// Matching is by alias, not by object.
							if(rule.getUsersWithoutGroup().stream().map(item -> item.getUser().getAlias()).collect(Collectors.toList()).contains(user.getUser().getAlias())) {
								userWithAndWithoutGroup.add(app.getName());
							}
						}
					}
				}
			}
		}
		
		// Según los datos recogidos, genera los mensajes apropiados y falla.
		if(!noUsers.isEmpty()) {
			// Only the first non-empty set is reported, in this fixed order, and the method
			// returns false at once. The user sees one problem per save attempt.
			saveErrorDialog.setHeaderText("Reglas sin usuarios");
			saveErrorDialog.setContentText("En las aplicaciones " + noUsers + " hay reglas sin usuarios.\n"
					   + "Por favor, revise las reglas de las aplicaciones.");
			saveErrorDialog.showAndWait();
			return false; 
		}
		
		if(!emptyUserName.isEmpty()) {
			saveErrorDialog.setHeaderText("Reglas con usuarios vacíos");
			saveErrorDialog.setContentText("En las aplicaciones " + emptyUserName + " hay reglas con usuarios sin asignar.\n"
					   + "Por favor, asigne dichos usuarios o bórrelos.");
			saveErrorDialog.showAndWait();
			return false; 
		}
		
		if(!notEnoughUsers.isEmpty()) {
			saveErrorDialog.setHeaderText("Reglas sin usuarios suficientes");
			saveErrorDialog.setContentText("En las aplicaciones " + notEnoughUsers + " hay reglas con más firmas obligatorias que usuarios.\n"
					   + "Por favor, revise la configuración de dichas reglas.");
			saveErrorDialog.showAndWait();
			return false; 
		}
		
		if(!repeatedUserName.isEmpty()) {
			saveErrorDialog.setHeaderText("Reglas con usuarios repetidos");
			saveErrorDialog.setContentText("En las aplicaciones " + repeatedUserName + " hay reglas con usuarios fuera de grupo repetidos.\n"
					   + "Por favor, borre todos los usuarios repetidos");
			saveErrorDialog.showAndWait();
			return false; 
		}
		
		if(!notEnoughGroups.isEmpty()) {
			saveErrorDialog.setHeaderText("Reglas sin grupos suficientes");
			saveErrorDialog.setContentText("En las aplicaciones " + notEnoughGroups + " hay reglas con más grupos obligatorios que grupos creados.\n"
					   + "Por favor, revise la configuración de dichas reglas.");
			saveErrorDialog.showAndWait();
			return false; 
		}
		
		if(!groupWithoutUsers.isEmpty()) {
			saveErrorDialog.setHeaderText("Reglas con grupos sin usuarios");
			saveErrorDialog.setContentText("En las aplicaciones " + groupWithoutUsers + " hay reglas con grupos sin usuarios.\n"
					   + "Por favor, vincule usuarios a dichos grupos o elimínelos.");
			saveErrorDialog.showAndWait();
			return false; 
		}
		
		if(!notEnoughGroupUsers.isEmpty()) {
			saveErrorDialog.setHeaderText("Grupos sin usuarios suficientes");
			saveErrorDialog.setContentText("En las aplicaciones " + notEnoughGroupUsers + " hay grupos con más firmas obligatorias que usuarios.\n"
					   + "Por favor, revise la configuración de dichos grupos.");
			saveErrorDialog.showAndWait();
			return false; 
		}
		
		if(!userWithAndWithoutGroup.isEmpty()) {
			saveErrorDialog.setHeaderText("Reglas con usuarios dentro y fuera de grupos");
			saveErrorDialog.setContentText("En las aplicaciones " + userWithAndWithoutGroup + " hay reglas con algún usuario dentro y fuera de grupos.\n"
					   + "Por favor, vincule el usuario a otro grupo o desvincúlelo de todos los grupos.");
			saveErrorDialog.showAndWait();
			return false; 
		}
		
		return true;
	}
	
	/**
	 * Asigna el texto del campo saveStatus y lo elimina a los 4 segundos.
	 * @param text String con el texto a asignar
	 */
	private void setSaveStatusText(String text) {
		saveStatus.setText(text);
		// Clears the text 4000 ms (4 s) later, on the JavaFX thread. Each call creates its own
		// daemon Timer, which ends once the task has run.
		Timer timer = new Timer(true);
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				Platform.runLater(() -> saveStatus.setText(""));
				timer.cancel();
			}
		}, 4000);
	}
	
	/**
	 * Redefine los tiempos de espera y visualización de los Tooltips.
	 */
	public static void hackTooltipStartTiming() {
	    try {
	        // Uses reflection to reach Tooltip's private static BEHAVIOR and its activationTimer
	        // Timeline. Replacing its key frames with one 50 ms frame makes tooltips appear after
	        // 50 ms.
	        Field fieldBehavior = Tooltip.class.getDeclaredField("BEHAVIOR");
	        fieldBehavior.setAccessible(true);
	        Object objBehavior = fieldBehavior.get(Tooltip.class);

	        Field fieldTimer = objBehavior.getClass().getDeclaredField("activationTimer");
	        fieldTimer.setAccessible(true);
	        Timeline objTimer = (Timeline) fieldTimer.get(objBehavior);

	        objTimer.getKeyFrames().clear();
	        objTimer.getKeyFrames().add(new KeyFrame(new Duration(50)));
	    }
	    catch (Exception e) {
	    	// If the fields are absent or not accessible, only a warning is logged and tooltips
	    	// keep their default timing.
	    	LOGGER.warn("Error al tratar de reducir los tiempos de visualización de los tooltip", e);
	    }
	}
}
