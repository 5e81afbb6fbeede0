package util;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

/**
 * Conexión SFTP con el sistema operativo donde está desplegada la VPeTSI.
 */
public class SshConnection {

    private Session session;
    private ChannelSftp channel;
    private String server;
    private String port;
    private String user;
    private String password;
    private String path;

    private static final String SEPARATOR = "/";
    private static final String APPS_XML = "apps.xml";
    private static final String APPS_JSON = "apps.json";
    private static final String USERS_XML = "users.xml";
    private static final String USERS_JSON = "users.json";
    private static final String XADES_CONF = "xades.properties";

    private static final String KEYSTORES_FILE = "FicheroKeyStores.txt";
    private static final String HSM_FILE = "FicheroHSM.txt";

    private static final String ESS_DIRECTORY = "SignatureServices";
    private static final String PATH_TO_CONF = SEPARATOR + "conf" + SEPARATOR;
    private static final String PATH_TO_OLD_RULES = SEPARATOR + "reglas" + SEPARATOR;
    private static final String PATH_TO_ESS_CONF = SEPARATOR + ".." + SEPARATOR + ESS_DIRECTORY + SEPARATOR +
            "conf" + SEPARATOR;

    /**
     * Keys are connection.url, connection.port, connection.user, connection.password and
     * connection.path. A missing key leaves its field null; the port is parsed only in connect.
     */
    public SshConnection(Properties props) {
        server = props.getProperty("connection.url");
        port = props.getProperty("connection.port");
        user = props.getProperty("connection.user");
        password = props.getProperty("connection.password");
        path = props.getProperty("connection.path");
    }

    /**
     * Crea una conexión con los parámetros configurados
     * @param server IP o nombre del servidor
     * @param port Puerto SSH del servidor
     * @param user Nombre de usuario
     * @param password Contraseña del usuario
     * @param path Ruta de despliegue de la VPeTSI en el servidor
     */
    public SshConnection(String server, String port, String user, String password, String path) {
        this.server = server;
        this.port = port;
        this.user = user;
        this.password = password;
        this.path = path;
    }

    public ChannelSftp getChannel() {
        return channel;
    }

    public String getPath() {
        return path;
    }

    /**
     * Establece la conexión con el servidor
     * @throws JSchException Si hay algún error durante la conexión
     */
    public void connect() throws JSchException {
        JSch jsch = new JSch();
        // session.connect checks the server's host key against the known_hosts file in the user's
        // home directory.
        jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator
                + "known_hosts");
        // Integer.parseInt throws NumberFormatException for a null or non-numeric port, before any
        // network activity.
        session = jsch.getSession(user, server, Integer.parseInt(port));
        session.setPassword(password);
        session.connect();
        // The SFTP channel can only be opened on a session that is already connected, hence this
        // order.
        channel = (ChannelSftp) session.openChannel("sftp");
        channel.connect();
    }

    /**
     * Comprueba si existe el directorio donde se almacenan los ficheros de configuración
     * @return Verdadero si existe, falso en otro caso
     */
    public boolean checkConfDir() {
        try {
            // The path is used as given plus "/conf/", e.g. "/opt/vpetsi" -> "/opt/vpetsi/conf/".
            // Any SftpException, including a permission error, is reported as absent.
            channel.ls(path + PATH_TO_CONF);
            return true;
        } catch(SftpException ex) {
            return false;
        }
    }

    /**
     * Crea el directorio donde se almacenan los ficheros de configuración
     * @throws SftpException Si hay algún error
     */
    public void createConfDir() throws SftpException {
        // mkdir creates a single level, so the deployment path itself must already exist.
        channel.mkdir(path + PATH_TO_CONF);
    }

    /**
     * Obtiene acceso al fichero de usuarios antiguo para lectura
     * @return Fichero de usuarios
     * @throws SftpException Si hay algún error
     */
    public InputStream getUsersXML() throws SftpException {
        // The caller owns the returned stream and must close it.
        return channel.get(path + PATH_TO_CONF + USERS_XML);
    }

    /**
     * Obtiene acceso al fichero de usuarios en formato JSON para lectura
     * @return Fichero de usuarios
     * @throws SftpException Si hay algún error
     */
    public InputStream getUsersJSON() throws SftpException {
        return channel.get(path + PATH_TO_CONF + USERS_JSON);
    }

    /**
     * Crea el fichero de usuarios en formato antiguo y obtiene acceso a él para escritura
     * @return Fichero de usuarios
     * @throws SftpException Si hay algún error
     */
    public OutputStream setUsersXML() throws SftpException {
        // put opens the remote file in overwrite mode, replacing any existing content.
        return channel.put(path + PATH_TO_CONF + USERS_XML);
    }

    /**
     * Crea el fichero de usuarios en formato JSON y obtiene acceso a él para escritura
     * @return Fichero de usuarios
     * @throws SftpException Si hay algún error
     */
    public OutputStream setUsersJSON() throws SftpException {
        return channel.put(path + PATH_TO_CONF + USERS_JSON);
    }

    /**
     * Obtiene acceso al fichero de aplicaciones antiguo para lectura
     * @return Fichero de aplicaciones
     * @throws SftpException Si hay algún error
     */
    public InputStream getAppsXML() throws SftpException {
        return channel.get(path + PATH_TO_CONF + APPS_XML);
    }

    /**
     * Obtiene acceso al fichero de aplicaciones en formato JSON para lectura
     * @return Fichero de aplicaciones
     * @throws SftpException Si hay algún error
     */
    public InputStream getAppsJSON() throws SftpException {
        return channel.get(path + PATH_TO_CONF + APPS_JSON);
    }

    /**
     * Crea el fichero de aplicaciones en formato antiguo y obtiene acceso a él para escritura
     * @return Fichero de aplicaciones
     * @throws SftpException Si hay algún error
     */
    public OutputStream setAppsXML() throws SftpException {
        return channel.put(path + PATH_TO_CONF + APPS_XML);
    }

    /**
     * Crea el fichero de aplicaciones en formato JSON y obtiene acceso a él para escritura
     * @return Fichero de aplicaciones
     * @throws SftpException Si hay algún error
     */
    public OutputStream setAppsJSON() throws SftpException {
        return channel.put(path + PATH_TO_CONF + APPS_JSON);
    }

    /**
     * Comprueba si existe el directorio donde se almacena la configuración de la ESS integrada con la VPeTSI
     * @return Verdadero si existe, falso en otro caso
     */
    public boolean checkXadesDir() {
        try {
            // PATH_TO_ESS_CONF climbs one level. "/opt/vpetsi" gives
            // "/opt/vpetsi/../SignatureServices/conf/", a sibling of the deployment directory.
            channel.ls(path + PATH_TO_ESS_CONF);
            return true;
        } catch(SftpException ex) {
            return false;
        }
    }

    /**
     * Crea el directorio donde se almacena la configuración de la ESS integrada con la VPeTSI
     * @throws SftpException Si hay algún error
     */
    public void createXadesDir() throws SftpException {
        // Changes the channel's working directory, which stays in SignatureServices afterwards.
        // mkdir fails with SftpException if SignatureServices already exists, and conf is then not
        // created.
        channel.cd(path);
        channel.cd("..");
        channel.mkdir(ESS_DIRECTORY);
        channel.cd(ESS_DIRECTORY);
        channel.mkdir("conf");
    }

    /**
     * Obtiene acceso al fichero de configuración de la ESS para lectura
     * @return Fichero de configuración de la ESS
     * @throws SftpException Si hay algún error
     */
    public InputStream getXadesConfiguration() throws SftpException {
        return channel.get(path + PATH_TO_ESS_CONF + XADES_CONF);
    }

    /**
     * Crea el fichero de configuración de la ESS y obtiene acceso a él para escritura
     * @return Fichero de configuración de la ESS
     * @throws SftpException Si hay algún error
     */
    public OutputStream setXadesConfiguration() throws SftpException {
        return channel.put(path + PATH_TO_ESS_CONF + XADES_CONF);
    }

    /**
     * Obtiene acceso al fichero de configuración de los almacenes de claves, en caso de existir
     * @return Fichero de configuración de los almacenes de claves
     * @throws SftpException Si hay algún error
     */
    public InputStream getKeystoresFile() throws SftpException {
        return channel.get(path + PATH_TO_ESS_CONF + KEYSTORES_FILE);
    }

    /**
     * Obtiene acceso al fichero de configuración de las HSM, en caso de existir
     * @return Fichero de configuración del HSM
     * @throws SftpException Si hay algún error
    */
    public InputStream getHsmFile() throws SftpException {
        return channel.get(path + PATH_TO_ESS_CONF + HSM_FILE);
    }

    /**
     * Obtiene el fichero de reglas de una aplicación
     * @param appName Nombre de la aplicación
     * @return Fichero de reglas
     * @throws SftpException Si hay algún error
     */
    public InputStream getRules(String appName) throws SftpException {
        // The app name plus ".json" inside the conf directory, e.g. "facturas" ->
        // <path>/conf/facturas.json.
        return channel.get(path + PATH_TO_CONF + appName + ".json");
    }

    /**
     * Crea el fichero de reglas para una aplicación
     * @param appName Nombre de la aplicación
     * @return El fichero de reglas para una aplicación
     * @throws SftpException Si hay algún error
     */
    public OutputStream setRules(String appName) throws SftpException {
        return channel.put(path + PATH_TO_CONF + appName + ".json");
    }

    /**
     * Obtiene los contenidos del directorio de reglas
     * @return Contenidos del directorio de reglas
     * @throws SftpException Si hay algún error
     */
    @SuppressWarnings("unchecked")
    public List<ChannelSftp.LsEntry> getRulesDirContent() throws SftpException {
        // ls returns a raw Vector, hence the unchecked cast. The entries include "." and "..".
        return channel.ls(path + PATH_TO_CONF);
    }

    /**
     * Borra un fichero de reglas
     * @param filename Nombre del fichero de reglas
     * @throws SftpException Si hay algún error
     */
    public void deleteRule(String filename) throws SftpException {
        channel.rm(path + PATH_TO_CONF + filename);
    }

    /**
     * Comprueba si existe el directorio de reglas con el formato antiguo
     * @return Verdadero si existe, falso en otro caso
     */
    public boolean checkOldRulesDir() {
        try {
            channel.ls(path + PATH_TO_OLD_RULES);
            return true;
        } catch(SftpException ex) {
            return false;
        }
    }

    /**
     * Obtiene el contenido del directorio de reglas con el formato antiguo
     * @return Contenidos del directorio de reglas con el formato antiguo
     * @throws SftpException Si hay algún error
     */
    @SuppressWarnings("unchecked")
    public List<ChannelSftp.LsEntry> getOldRulesDirContent() throws SftpException {
        return channel.ls(path + PATH_TO_OLD_RULES);
    }

    /**
     * Copia el fichero de reglas del directorio antiguo al directorio nuevo
     * @param filename Nombre del fichero de reglas
     * @throws SftpException Si hay algún error
     */
    public void copyOldRule(String filename) throws SftpException {
        // La copia se hace en el servidor: se lee el fichero antiguo y se escribe en la carpeta nueva
        ByteArrayOutputStream rule = new ByteArrayOutputStream();
        channel.get(path + PATH_TO_OLD_RULES + filename, rule);
        channel.put(new ByteArrayInputStream(rule.toByteArray()), path + PATH_TO_CONF + filename);
    }

    /**
     * Borra el fichero de reglas del directorio antiguo
     * @param filename Nombre del fichero de reglas
     * @throws SftpException Si hay algún error
     */
    public void deleteOldRule(String filename) throws SftpException {
        channel.rm(path + PATH_TO_OLD_RULES + filename);
    }

    /**
     * Borra el directorio de reglas del formato antiguo
     * @throws SftpException Si hay algún error
     */
    public void deleteOldRuleDirectory() throws SftpException {
        channel.rmdir(path + PATH_TO_OLD_RULES);
    }

    /**
     * Finaliza la conexión SFTP y la conexión SSH
     */
    public void disconnect() {
        // The channel is closed before its session. Calling this before connect throws
        // NullPointerException, since both fields are still null.
        channel.disconnect();
        session.disconnect();
    }
}
