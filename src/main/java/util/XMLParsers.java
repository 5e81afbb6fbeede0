package util;

import com.jcraft.jsch.SftpException;

import exceptions.JsonParsingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import models.AppUser;
import models.AppsList;
import models.AdminParameters;
import models.LocalUser;
import models.RemoteUser;
import models.SignApp;
import models.UsersList;
import models.VerifyApp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Lectura de los ficheros XML de usuarios y aplicaciones de la versión anterior, para su
 * migración a los ficheros JSON.
 */
public class XMLParsers {

	/** Fichero de usuarios de la versión anterior. */
	private static final String USERS_XML = JSONParser.DEFAULT_OUTPUT_DIR + "users.xml";
	/** Fichero de aplicaciones de la versión anterior. */
	private static final String APPS_XML = JSONParser.DEFAULT_OUTPUT_DIR + "apps.xml";

	private static final Logger LOGGER = LogManager.getLogger();

	private XMLParsers() {
		// Constructor para evitar la instanciación
	}

	/**
	 * Comprueba si existe el fichero de usuarios de la versión anterior.
	 * @param connection Conexión con el servidor, o null para el fichero local
	 * @return Verdadero si existe
	 */
	public static boolean existsUsersXML(SshConnection connection) {
		if (connection == null) return new File(USERS_XML).isFile();
		try (InputStream stream = connection.getUsersXML()) {
			return true;
		} catch (SftpException | IOException e) {
			return false;
		}
	}

	/**
	 * Comprueba si existe el fichero de aplicaciones de la versión anterior.
	 * @param connection Conexión con el servidor, o null para el fichero local
	 * @return Verdadero si existe
	 */
	public static boolean existsAppsXML(SshConnection connection) {
		if (connection == null) return new File(APPS_XML).isFile();
		try (InputStream stream = connection.getAppsXML()) {
			return true;
		} catch (SftpException | IOException e) {
			return false;
		}
	}

	/**
	 * Lee los usuarios del fichero local de la versión anterior.
	 * @return Lista de usuarios
	 * @throws JsonParsingException Si hay algún error
	 */
	public static UsersList getUsersListFromXML() throws JsonParsingException {
		try (InputStream stream = new FileInputStream(USERS_XML)) {
			return readUsers(parse(stream, "usuarios"));
		} catch (IOException e) {
			throw new JsonParsingException("Error de I/O en la lectura de los usuarios", e);
		}
	}

	/**
	 * Lee los usuarios del fichero remoto de la versión anterior.
	 * @param connection Conexión con el servidor
	 * @return Lista de usuarios
	 * @throws JsonParsingException Si hay algún error
	 */
	public static UsersList getUsersListFromXML(SshConnection connection) throws JsonParsingException {
		try (InputStream stream = connection.getUsersXML()) {
			return readUsers(parse(stream, "usuarios"));
		} catch (IOException e) {
			throw new JsonParsingException("Error de I/O en la lectura de los usuarios", e);
		} catch (SftpException e) {
			throw new JsonParsingException("Error en la conexión SFTP al leer los usuarios", e);
		}
	}

	/**
	 * Lee las aplicaciones del fichero local de la versión anterior.
	 * @return Lista de aplicaciones
	 * @throws JsonParsingException Si hay algún error
	 */
	public static AppsList getAppsListFromXML() throws JsonParsingException {
		try (InputStream stream = new FileInputStream(APPS_XML)) {
			return readApps(parse(stream, "aplicaciones"));
		} catch (IOException e) {
			throw new JsonParsingException("Error de I/O al leer las aplicaciones", e);
		}
	}

	/**
	 * Lee las aplicaciones del fichero remoto de la versión anterior.
	 * @param connection Conexión con el servidor
	 * @return Lista de aplicaciones
	 * @throws JsonParsingException Si hay algún error
	 */
	public static AppsList getAppsListFromXML(SshConnection connection) throws JsonParsingException {
		try (InputStream stream = connection.getAppsXML()) {
			return readApps(parse(stream, "aplicaciones"));
		} catch (IOException e) {
			throw new JsonParsingException("Error de I/O al leer las aplicaciones", e);
		} catch (SftpException e) {
			throw new JsonParsingException("Error en la conexión SFTP al leer las aplicaciones", e);
		}
	}

	/**
	 * Analiza un documento XML.
	 * @param stream Contenido del fichero
	 * @param content Qué contiene el fichero, para el mensaje de error
	 * @return Documento leído
	 * @throws JsonParsingException Si el fichero está mal formado
	 */
	private static Document parse(InputStream stream, String content) throws JsonParsingException, IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
		} catch (SAXException | ParserConfigurationException e) {
			throw new JsonParsingException("Fichero XML de " + content + " mal formado", e);
		}
	}

	private static UsersList readUsers(Document document) {
		UsersList users = new UsersList();
		NodeList locals = document.getElementsByTagName("localUser");
		for (int i = 0; i < locals.getLength(); i++) {
			Element element = (Element) locals.item(i);
			LocalUser user = new LocalUser(element.getAttribute("alias"), element.getAttribute("keystore"),
					element.getAttribute("certificateAlias"), Boolean.parseBoolean(element.getAttribute("administrator")));
			if (user.isAdministrator()) user.setPassword(element.getAttribute("password"));
			users.addLocalUser(user);
		}
		NodeList remotes = document.getElementsByTagName("remoteUser");
		for (int i = 0; i < remotes.getLength(); i++) {
			Element element = (Element) remotes.item(i);
			users.addRemoteUser(new RemoteUser(element.getAttribute("alias"), element.getAttribute("dn"),
					element.getAttribute("cer")));
		}
		LOGGER.info("Leídos {} usuarios locales y {} remotos del XML", users.getLocalUsers().size(),
				users.getRemoteUsers().size());
		return users;
	}

	private static AppsList readApps(Document document) {
		AppsList apps = new AppsList();
		Element root = document.getDocumentElement();
		apps.setGenericMode(root.getAttribute("genericMode"));
		apps.setXadesSchema(root.getAttribute("xadesSchema"));
		apps.setVerifyRev(Boolean.parseBoolean(root.getAttribute("verifyRevoked")));
		// Los usuarios de las aplicaciones de firma se buscan por alias entre los usuarios locales.
		List<LocalUser> localUsers = AdminParameters.getInstance().getUsers().getLocalUsers();
		NodeList signApps = document.getElementsByTagName("signApp");
		for (int i = 0; i < signApps.getLength(); i++) {
			Element element = (Element) signApps.item(i);
			SignApp app = new SignApp();
			readApp(app, element);
			app.setXadesTemplate(element.getAttribute("template"));
			NodeList appUsers = element.getElementsByTagName("user");
			for (int j = 0; j < appUsers.getLength(); j++) {
				Element userElement = (Element) appUsers.item(j);
				AppUser appUser = new AppUser();
				appUser.setUser(findLocalUser(localUsers, userElement.getAttribute("id")));
				appUser.setCounterSigner(findLocalUser(localUsers, userElement.getAttribute("counterSigner")));
				app.addUser(appUser);
			}
			apps.addApp(app);
		}
		NodeList verifyApps = document.getElementsByTagName("verifyApp");
		for (int i = 0; i < verifyApps.getLength(); i++) {
			Element element = (Element) verifyApps.item(i);
			VerifyApp app = new VerifyApp();
			readApp(app, element);
			app.setXadesPolicy(element.getAttribute("policy"));
			apps.addApp(app);
		}
		return apps;
	}

	private static void readApp(models.App app, Element element) {
		app.setName(element.getAttribute("name"));
		app.setSignMode(element.getAttribute("signMode"));
		app.setSignDir(element.getAttribute("signDirectory"));
		app.setDataDir(element.getAttribute("dataDirectory"));
		app.setVerify(Boolean.parseBoolean(element.getAttribute("verifyRevoked")));
		app.setTxRelated(Boolean.parseBoolean(element.getAttribute("associated")));
	}

	private static LocalUser findLocalUser(List<LocalUser> users, String alias) {
		if (alias.isEmpty()) return null;
		return users.stream().filter(user -> user.getAlias().equals(alias)).findAny().orElse(null);
	}
}
