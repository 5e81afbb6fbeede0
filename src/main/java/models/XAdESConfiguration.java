package models;

import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import util.Rijndael;

/**
 * Clase XAdESConfiguration. Configuración de la aplicación según el fichero de
 * propiedades xades.properties. Esta carga la información del fichero al
 * archivo AdminParameters para su utilización a lo largo del programa.
 */
public class XAdESConfiguration {

	/** Logger de la clase. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Ruta de configuración de XAdES. */
	private static final String DIR_CONF_XADES = ".." + File.separator + "SignatureServices" + File.separator + "conf" + File.separator;
	/** Nombre del fichero de configuración de XAdES. */
	private static final String FICHERO_CONF_XADES = "xades.properties";

	/** Instancia del objeto. */
	private static XAdESConfiguration instance = new XAdESConfiguration();

	/** Claves de los datos para el parseo. */
	private static final String IP = "ipEditranXades";
	private static final String PORT = "puertoEditranXades";
	private static final String STORE_TYPE = "tipoAlmacen";
	private static final String LIBRARY_PATH = "pathLibreria";
	private static final String PATH_TRUST_STORE = "pathTrustStore";
	private static final String PASS_TRUST_STORE = "passTrustStore";
	private static final String PATH_KEYSTORE = "pathKeyStore";
	private static final String TOKEN_CA = "tokenCA";
	private static final String PASS_TOKEN_CA = "passTokenCA";
	private static final String DEFAULT_TOKEN = "tokenDefecto";
	private static final String IP_OCSP = "ipEditranOcsp";
	private static final String PORT_OCSP = "puertoEditranOcsp";
	private static final String IP_PROXY = "ipProxy";
	private static final String PORT_PROXY = "puertoProxy";
	private static final String USER_PROXY = "userProxy";
	private static final String PASS_PROXY = "passProxy";
	private static final String ZOS = "zOS";

	/** Dirección IP del servidor de servicios de firma (EDITRAN). */
	private StringProperty ip;
	/** Puerto de conexión del servidor de servicios de firma. */
	private StringProperty port;
	/**
	 * Tipo de almacén del que se extraen los certificados (FICHERO o HSM).
	 */
	private StringProperty storeType;
	/** Ruta a la librería nativa del HSM. */
	private StringProperty libraryPath;
	/**
	 * Ruta del trustStore o el token de las CAs, dependiendo del tipo de fichero
	 * de configuración.
	 */
	private StringProperty pathTrustStore;
	/**
	 * Contraseña del trustStore o el token de las CAs, dependiendo del tipo de
	 * fichero de configuración.
	 */
	private StringProperty passTrustStore;
	/** Ruta al KeyStore, o el token de firma por defecto. */
	private StringProperty pathKeystore;
	/** IP del servidor de OCSP. */
	private StringProperty ipOcsp;
	/** Puerto del servidor de OCSP. */
	private StringProperty portOcsp;
	/** Direccion IP del proxy de la conexion a Internet. */
	private StringProperty ipProxy;
	/** Puerto de conexion del proxy de la conexion a Internet. */
	private StringProperty portProxy;
	/** Nombre de usuario del proxy de la conexion a Internet. */
	private StringProperty userProxy;
	/** Contraseña del proxy de la conexion a Internet. */
	private StringProperty passProxy;
	/** Modo de firma de la aplicación. */
	private StringProperty signMode;
	/** Esquema de validación XAdES. */
	private StringProperty xadesSchema;
	/** Indicador de validación de revocación. */
	private BooleanProperty verifyRev;

	/** Constructor privado de la clase. */
	private XAdESConfiguration() {
	}

	/** Carga de la información respecto al archivo al arranque del programa. */
	public void firstLoad() {
		// Every property is created here rather than in the constructor, so firstLoad must run
		// before any getter, setter, load or export. These empty defaults remain for any field
		// that loading does not reach.
		this.ip = new SimpleStringProperty("");
		this.port = new SimpleStringProperty("");
		this.storeType = new SimpleStringProperty("");
		this.libraryPath = new SimpleStringProperty("");
		this.pathTrustStore = new SimpleStringProperty("");
		this.passTrustStore = new SimpleStringProperty("");
		this.pathKeystore = new SimpleStringProperty("");
		this.ipOcsp = new SimpleStringProperty("");
		this.portOcsp = new SimpleStringProperty("");
		this.ipProxy = new SimpleStringProperty("");
		this.portProxy = new SimpleStringProperty("");
		this.userProxy = new SimpleStringProperty("");
		this.passProxy = new SimpleStringProperty("");
		this.signMode = new SimpleStringProperty("");
		this.xadesSchema = new SimpleStringProperty("");
		this.verifyRev = new SimpleBooleanProperty(false);

		// Any loading failure is only logged. Startup goes on with whatever values were set before
		// the failure.
		try {
			this.loadProperties();
		} catch (Exception e) {
			LOGGER.error("Error en la carga del fichero de configuración", e);
		}
	}

	/**
	 * Carga el fichero de configuración de propiedades xades.properties. Si no
	 * hay conexión SSH se lee el fichero local; en caso contrario se obtiene a
	 * través de la conexión SSH, creando antes la carpeta si no existe.
	 * 
	 * @param desDir
	 *            Ruta de configuración de EDITRAN del lugar al que se quiere
	 *            conectar la ruta.
	 * @throws Exception
	 *             Cuando ocurre un error durante la carga de la configuración.
	 */
	public void loadProperties(String desDir) throws Exception {
		AdminParameters params = AdminParameters.getInstance();
		// A null directory falls back to the default one, relative to the working directory. The
		// directory is concatenated as is, so it must end with a separator. For example,
		// ../SignatureServices/conf/ gives ../SignatureServices/conf/xades.properties.
		if (desDir == null) {
			desDir = XAdESConfiguration.DIR_CONF_XADES;
		}
		String confFile = desDir + XAdESConfiguration.FICHERO_CONF_XADES;
		Properties props = new Properties();
		
		
		// Without an SSH connection the file is read locally. A read error is only logged, which
		// leaves props empty for the parsing below.
		if (params.getSshConnection() == null) {
			try (FileInputStream inFile = new FileInputStream(confFile)) {
				props.load(inFile);
			} catch (IOException e) {
				LOGGER.error("Error en la lectura del fichero de configuración.", e);
			}
		} else {
			// Over SSH, the remote XAdES directory is created first if missing, then the file is
			// read from the stream the connection returns. SftpException is only logged while
			// other errors propagate. The stream is closed in either case.
			InputStream stream = null;
			try {
				if (!params.getSshConnection().checkXadesDir()) {
					params.getSshConnection().createXadesDir();
				}
				stream = params.getSshConnection().getXadesConfiguration();
				props.load(stream);
			} catch (SftpException e) {
				LOGGER.error("Error en la lectura del fichero de configuración.", e);
			} finally {
				if (stream != null)
					stream.close();
			}
		}

		// A key missing from the file sets its property to null, so getters can return null. A
		// missing store type reads as empty, which matches neither store type.
		this.ip.set(props.getProperty(XAdESConfiguration.IP));
		this.port.set(props.getProperty(XAdESConfiguration.PORT));
		this.storeType.set(props.getProperty(XAdESConfiguration.STORE_TYPE, ""));
		// The store type decides which keys fill the shared trust store, password and keystore
		// fields. FICHERO reads pathTrustStore, passTrustStore and pathKeyStore. HSM reads
		// tokenCA, passTokenCA and tokenDefecto, and also pathLibreria. Any other type, such as
		// RACF, leaves those fields unchanged.
		if (this.storeType.getValue().equals("FICHERO")) {
			this.pathTrustStore.set(props.getProperty(XAdESConfiguration.PATH_TRUST_STORE));
			// Passwords are stored as hex text of Rijndael-encrypted bytes, the form
			// exportProperties writes. An empty value or a missing key means no password and stays
			// empty without decrypting. The decrypted bytes become a String in the platform charset,
			// matching getBytes in exportProperties.
			if (props.getProperty(XAdESConfiguration.PASS_TRUST_STORE, "").isEmpty())
				this.passTrustStore.set("");
			else
				this.passTrustStore.set(
						new String(Rijndael.decrypt(Hex.decodeHex(props.getProperty(XAdESConfiguration.PASS_TRUST_STORE).toCharArray()))));
			this.pathKeystore.set(props.getProperty(XAdESConfiguration.PATH_KEYSTORE));
		} else if (this.storeType.getValue().equals("HSM")) {
			this.libraryPath.setValue(props.getProperty(XAdESConfiguration.LIBRARY_PATH));
			this.pathTrustStore.set(props.getProperty(XAdESConfiguration.TOKEN_CA));
			// Same decoding as the FICHERO password, applied here to the CA token password.
			if (props.getProperty(XAdESConfiguration.PASS_TOKEN_CA, "").isEmpty())
				this.passTrustStore.set("");
			else
				this.passTrustStore.set(
						new String(Rijndael.decrypt(Hex.decodeHex(props.getProperty(XAdESConfiguration.PASS_TOKEN_CA).toCharArray()))));
			this.pathKeystore.set(props.getProperty(XAdESConfiguration.DEFAULT_TOKEN));
		}
		this.ipOcsp.set(props.getProperty(XAdESConfiguration.IP_OCSP));
		this.portOcsp.set(props.getProperty(XAdESConfiguration.PORT_OCSP));
		this.ipProxy.set(props.getProperty(XAdESConfiguration.IP_PROXY));
		this.portProxy.set(props.getProperty(XAdESConfiguration.PORT_PROXY));
		this.userProxy.set(props.getProperty(XAdESConfiguration.USER_PROXY));
		// The proxy password uses the same hex and Rijndael decoding, whatever the store type.
		if (props.getProperty(XAdESConfiguration.PASS_PROXY, "").isEmpty())
			this.passProxy.set("");
		else
			this.passProxy.set(
					new String(Rijndael.decrypt(Hex.decodeHex(props.getProperty(XAdESConfiguration.PASS_PROXY).toCharArray()))));

		// These three values do not come from the file. They are copied from the application list
		// in AdminParameters, and exportProperties writes them back there.
		this.signMode.set(params.getAppsList().getGenericMode());
		this.xadesSchema.set(params.getAppsList().getXadesSchema());
		this.verifyRev.set(params.getAppsList().isVerifyRev());
	}

	/**
	 * Carga el fichero de configuración de propiedades xades.properties desde la
	 * ruta por defecto.
	 * 
	 * @throws Exception
	 *             Cuando ocurre un error durante la carga de la configuración.
	 */
	public void loadProperties() throws Exception {
		this.loadProperties(null);
	}

	/**
	 * Exporta las propiedades de la aplicación al fichero de configuración de
	 * propiedades xades.properties.
	 * 
	 * @param desDir
	 *            Ruta de configuración de EDITRAN de la máquina con la que se
	 *            quiere comunicar.
	 * @throws Exception
	 *             Cuando no se puede exportar la configuración.
	 */
	public void exportProperties(String desDir) throws Exception {
		AdminParameters params = AdminParameters.getInstance();

		// Stored in the application list before the file is built, so they are kept there even if
		// writing the file fails.
		params.getAppsList().setGenericMode(this.signMode.getValue());
		params.getAppsList().setXadesSchema(this.xadesSchema.getValue());
		params.getAppsList().setVerifyRev(this.verifyRev.getValue());

		// Same default directory and concatenation rule as loadProperties.
		if (desDir == null) {
			desDir = XAdESConfiguration.DIR_CONF_XADES;
		}
		String confFile = desDir + XAdESConfiguration.FICHERO_CONF_XADES;

		// The file always holds every key with its comment lines, so a later load finds all of
		// them. Keys this class does not manage are written empty or with a fixed value.
		StringBuilder builder = new StringBuilder(
				"#Parametros de conexion con el Servidor de Servicios de Firma (Obligatorio)\n");

		this.propertiesFormatter(builder, XAdESConfiguration.IP, this.ip.getValue());
		this.propertiesFormatter(builder, XAdESConfiguration.PORT, this.port.getValue());
		builder.append("#Tipo de almacen del que se extraen los certificados. Puede ser FICHERO para el sistema clasico de keystores,\n");
		builder.append("#HSM para tarjetas criptograficas o RACF para usar este sistema (solo en z/OS).\n");
		this.propertiesFormatter(builder, XAdESConfiguration.STORE_TYPE, this.storeType.getValue());
		builder.append("#Ruta a la carpeta con los certificados para la validacion con bastanteo. Si no se define, la ruta definida\n");
		builder.append("#en el certificado sera tratada como una ruta absoluta (Opcional).\n");
		// pathCertificados is always written empty.
		this.propertiesFormatter(builder, "pathCertificados", "");
		builder.append("#Conexion con EDITRAN/OCSP Remoto (Opcional, se rellena si se usa EDITRAN/OCSP de forma remota)\n");
		this.propertiesFormatter(builder, XAdESConfiguration.IP_OCSP, this.ipOcsp.getValue());
		this.propertiesFormatter(builder, XAdESConfiguration.PORT_OCSP, this.portOcsp.getValue());
		builder.append(
				"#Uso de proxy para la conexion a Internet. (Opcional, es necesario en el caso de querer usar OCSP o CRL\n#para verificar la revocacion de certificados o para el caso de querer firmar con TimeStamp\n");
		this.propertiesFormatter(builder, XAdESConfiguration.IP_PROXY, this.ipProxy.getValue());
		this.propertiesFormatter(builder, XAdESConfiguration.PORT_PROXY, this.portProxy.getValue());
		this.propertiesFormatter(builder, XAdESConfiguration.USER_PROXY, this.userProxy.getValue());
		// A non-empty proxy password is Rijndael-encrypted and written as upper-case hex, the form
		// loadProperties decodes. A null or empty password is written as an empty value.
		if (this.passProxy.getValue() != null && !this.passProxy.getValue().isEmpty())
			this.propertiesFormatter(builder, XAdESConfiguration.PASS_PROXY, Hex
					.encodeHexString(Rijndael.encrypt(this.passProxy.getValue().getBytes())).toUpperCase());
		else
			this.propertiesFormatter(builder, XAdESConfiguration.PASS_PROXY, this.passProxy.getValue());
		builder.append(
				"#Sistema Operativo donde se instala EDITRAN/XAdES. En el caso de Sistemas Operativos Windows, Unix o AS400, su valor debe ser N(No).\n#En el caso de Sistemas Operativos z/OS, su valor debe ser S(Si)\n");
		// zOS is always written as N.
		this.propertiesFormatter(builder, XAdESConfiguration.ZOS, "N");
		builder.append("#Propiedades del modo FICHERO\n");
		builder.append("#TrustStore de las CAs (Obligatorio)\n");
		// The shared trust store, password and keystore fields go under the FICHERO keys only in
		// FICHERO mode. Otherwise those keys are written empty.
		if (this.storeType.getValue().equals("FICHERO")) {
			this.propertiesFormatter(builder, XAdESConfiguration.PATH_TRUST_STORE, this.pathTrustStore.getValue());
			if (this.passTrustStore.getValue() != null && !this.passTrustStore.getValue().isEmpty())
				this.propertiesFormatter(builder, XAdESConfiguration.PASS_TRUST_STORE, Hex
						.encodeHexString(Rijndael.encrypt(this.passTrustStore.getValue().getBytes())).toUpperCase());
			else
				this.propertiesFormatter(builder, XAdESConfiguration.PASS_TRUST_STORE, this.passTrustStore.getValue());
			builder.append("#KeyStore por defecto (Opcional)\n");
			this.propertiesFormatter(builder, XAdESConfiguration.PATH_KEYSTORE, this.pathKeystore.getValue());
		} else {
			this.propertiesFormatter(builder, XAdESConfiguration.PATH_TRUST_STORE, "");
			this.propertiesFormatter(builder, XAdESConfiguration.PASS_TRUST_STORE, "");
			builder.append("#KeyStore por defecto (Opcional)\n");
			this.propertiesFormatter(builder, XAdESConfiguration.PATH_KEYSTORE, "");
		}
		builder.append("#Propiedades del modo HSM\n");
		builder.append("#Ruta a la libreria nativa del HSM (Obligatorio)\n");
		// The HSM library path is written whatever the store type.
		this.propertiesFormatter(builder, XAdESConfiguration.LIBRARY_PATH, this.libraryPath.getValue());
		builder.append("#Token de las CAs (Obligatorio)\n");
		// In HSM mode the shared fields go under tokenCA, passTokenCA and tokenDefecto, with the
		// password encrypted as for the proxy. Otherwise these keys are written empty.
		if (this.storeType.getValue().equals("HSM")) {
			this.propertiesFormatter(builder, XAdESConfiguration.TOKEN_CA, this.pathTrustStore.getValue());
			if (this.passTrustStore.getValue() != null && !this.passTrustStore.getValue().isEmpty())
				this.propertiesFormatter(builder, XAdESConfiguration.PASS_TOKEN_CA, Hex
						.encodeHexString(Rijndael.encrypt(this.passTrustStore.getValue().getBytes())).toUpperCase());
			else
				this.propertiesFormatter(builder, XAdESConfiguration.PASS_TOKEN_CA, this.passTrustStore.getValue());
			builder.append("#Token de certificados de firma por defecto (Opcional)\n");
			this.propertiesFormatter(builder, XAdESConfiguration.DEFAULT_TOKEN, this.pathKeystore.getValue());
		} else {
			this.propertiesFormatter(builder, XAdESConfiguration.TOKEN_CA, "");
			this.propertiesFormatter(builder, XAdESConfiguration.PASS_TOKEN_CA, "");
			builder.append("#Token de certificados de firma por defecto (Opcional)\n");
			this.propertiesFormatter(builder, XAdESConfiguration.DEFAULT_TOKEN, "");
		}
		// The RACF keys are always written empty.
		builder.append("#Propiedades del modo RACF\n");
		builder.append("#Nombre de usuario que accede a los anillos por defecto (Opcional)\n");
		builder.append("usuarioDefecto=\n");
		builder.append("#Nombre del anillo con los certificados de firma por defecto (Opcional)\n");
		builder.append("anilloDefecto=\n");

		// The target follows loadProperties: a local file when there is no SSH connection,
		// otherwise the stream from the SSH connection. Both write ISO-8859-1, the charset
		// Properties.load reads. FileWriter replaces any existing file, and its directory must
		// already exist; checkIfConfigDirExists can create it. Closing the OutputStreamWriter also
		// closes the SSH stream.
		if (params.getSshConnection() == null) {
			try (FileWriter writer = new FileWriter(confFile, StandardCharsets.ISO_8859_1)) {
				writer.write(builder.toString());
			}
		} else {
			try (OutputStreamWriter writer = new OutputStreamWriter(params.getSshConnection().setXadesConfiguration(), StandardCharsets.ISO_8859_1)) {
				writer.write(builder.toString());
			}
		}
	}

	/**
	 * Exporta las propiedades de la aplicación al fichero de configuración de
	 * propiedades xades.properties.
	 * 
	 * @throws Exception
	 *             Cuando no se puede exportar la configuración.
	 */
	public void exportProperties() throws Exception {
		this.exportProperties(null);
	}

	/**
	 * Formatea el contenido de las propiedades que se exportarán al fichero.
	 * 
	 * @param builder
	 *            StringBuilder con el contenido.
	 * @param key
	 *            Clave de la propiedad.
	 * @param value
	 *            Valor de la propiedad.
	 */
	private void propertiesFormatter(StringBuilder builder, String key, String value) {
		// Only backslashes are escaped, since Properties.load reads a backslash as an escape. For
		// example, C:\certs\ca.jks is written as C:\\certs\\ca.jks and loads back unchanged. A
		// null value is written as empty.
		if (value != null && value.contains("\\")) {
			StringBuilder formattedValue = new StringBuilder();
			for (int i = 0; i < value.length(); i++) {
				formattedValue.append(value.charAt(i));
				if (value.substring(i, i + 1).equals("\\")) {
					formattedValue.append("\\");
				}
			}
			value = formattedValue.toString();
		} else if (value == null) {
			value = "";
		}
		// Each entry ends with a line feed whatever the platform.
		builder.append(key + "=" + value + "\n");
	}

	/**
	 * Comprueba si existe la carpeta pasada como argumento, y si no existe la
	 * crea.
	 * 
	 * @param configPath
	 *            Ruta donde debe encontrarse el fichero de propiedades de
	 *            configuración de XAdES.
	 * @throws IOException
	 *             Cuando ocurra algún error al intentar crear la carpeta
	 *             requerida.
	 */
	public void checkIfConfigDirExists(String configPath) throws IOException {
		// Missing parent directories are created too. A file already at that path counts as
		// existing, so nothing is done.
		File configDir = new File(configPath);
		if (!configDir.exists()) {
			Files.createDirectories(Paths.get(configDir.getAbsolutePath()));
		}
	}

	/** @return La instancia del objeto. */
	public static XAdESConfiguration getInstance() {
		// The single instance is created when the class loads, and its properties stay null until
		// firstLoad runs.
		return XAdESConfiguration.instance;
	}

	/** @return El valor de la IP del equipo que ejecuta el servicio de firma. */
	public String getIp() {
		return this.ip.getValue();
	}

	/**
	 * @return La propiedad de la IP del equipo que ejecuta el servicio de firma.
	 */
	public StringProperty getIpProperty() {
		return this.ip;
	}

	/**
	 * Modifica la IP del equipo que ejecuta el servicio de firma.
	 * 
	 * @param ip
	 *            IP a establecer.
	 */
	public void setIp(String ip) {
		// Setters change the value of the existing property, so anything bound to it sees the
		// change.
		this.ip.setValue(ip);
	}

	/** @return El valor del puerto por el que se accede al servicio de firma. */
	public String getPort() {
		return this.port.getValue();
	}

	/**
	 * @return La propiedad del puerto por el que se accede al servicio de firma.
	 */
	public StringProperty getPortProperty() {
		return this.port;
	}

	/**
	 * Modifica el puerto por el que se accede al servicio de firma.
	 * 
	 * @param port
	 *            Puerto a establecer.
	 */
	public void setPort(String port) {
		this.port.setValue(port);
	}

	/** @return El valor del tipo de almacén del que se obtienen los certificados. */
	public String getStoreType() {
		return this.storeType.getValue();
	}

	/**
	 * @return La propiedad del tipo de almacén del que se obtienen los
	 *         certificados.
	 */
	public StringProperty getStoreTypeProperty() {
		return this.storeType;
	}

	/**
	 * Modifica el tipo de almacén del que se obtienen los certificados.
	 * 
	 * @param storeType
	 *            Tipo de almacén a establecer.
	 */
	public void setStoreType(String storeType) {
		this.storeType.setValue(storeType);
	}

	/** @return El valor de la ruta a la librería nativa del HSM. */
	public String getLibraryPath() {
		return this.libraryPath.getValue();
	}

	/** @return La propiedad de la ruta a la librería nativa del HSM. */
	public StringProperty getLibraryPathProperty() {
		return this.libraryPath;
	}

	/**
	 * Modifica la ruta a la librería nativa del HSM.
	 * 
	 * @param libraryPath
	 *            Ruta a la librería a establecer.
	 */
	public void setLibraryPath(String libraryPath) {
		this.libraryPath.setValue(libraryPath);
	}

	/**
	 * @return El valor de la ruta al TrustStore o el token de las CAs,
	 *         dependiendo del tipo de almacén.
	 */
	public String getPathTrustStore() {
		return this.pathTrustStore.getValue();
	}

	/**
	 * @return La propiedad de la ruta al TrustStore o el token de las CAs,
	 *         dependiendo del tipo de almacén.
	 */
	public StringProperty getPathTrustStoreProperty() {
		return this.pathTrustStore;
	}

	/**
	 * Modifica la ruta al TrustStore o el token de las CAs, dependiendo del tipo de
	 * almacén.
	 * 
	 * @param pathTrustStore
	 *            Ruta al TrustStore o el token de las CAs a establecer.
	 */
	public void setPathTrustStore(String pathTrustStore) {
		this.pathTrustStore.setValue(pathTrustStore);
	}

	/**
	 * @return El valor de la contraseña del TrustStore o el token de las CAs,
	 *         dependiendo del tipo de almacén.
	 */
	public String getPassTrustStore() {
		return this.passTrustStore.getValue();
	}

	/**
	 * @return La propiedad de la contraseña del TrustStore o el token de las CAs,
	 *         dependiendo del tipo de almacén.
	 */
	public StringProperty getPassTrustStoreProperty() {
		return this.passTrustStore;
	}

	/**
	 * Modifica la contraseña del TrustStore o el token de las CAs, dependiendo del
	 * tipo de almacén.
	 * 
	 * @param passTrustStore
	 *            Contraseña del TrustStore o el token de las CAs a establecer.
	 */
	public void setPassTrustStore(String passTrustStore) {
		this.passTrustStore.setValue(passTrustStore);
	}

	/** @return El valor de la ruta al Keystore o el token de firma por defecto. */
	public String getPathKeystore() {
		return this.pathKeystore.getValue();
	}

	/**
	 * @return La propiedad de la ruta al Keystore o el token de firma por defecto.
	 */
	public StringProperty getPathKeystoreProperty() {
		return this.pathKeystore;
	}

	/**
	 * Modifica la ruta al Keystore o el token de firma por defecto.
	 * 
	 * @param pathKeystore
	 *            Ruta al Keystore o el token de firma por defecto a establecer.
	 */
	public void setPathKeystore(String pathKeystore) {
		this.pathKeystore.setValue(pathKeystore);
	}

	/** @return El valor de la IP del servidor de OCSP. */
	public String getIpOcsp() {
		return this.ipOcsp.getValue();
	}

	/** @return La propiedad de la IP del servidor de OCSP. */
	public StringProperty getIpOcspProperty() {
		return this.ipOcsp;
	}

	/**
	 * Modifica la IP del servidor de OCSP.
	 * 
	 * @param ipOcsp
	 *            IP del servidor de OCSP a establecer.
	 */
	public void setIpOcsp(String ipOcsp) {
		this.ipOcsp.setValue(ipOcsp);
	}

	/** @return El valor del puerto del servidor de OCSP. */
	public String getPortOcsp() {
		return this.portOcsp.getValue();
	}

	/** @return La propiedad del puerto del servidor de OCSP. */
	public StringProperty getPortOcspProperty() {
		return this.portOcsp;
	}

	/**
	 * Modifica el puerto del servidor de OCSP.
	 * 
	 * @param portOcsp
	 *            Puerto del servidor de OCSP a establecer.
	 */
	public void setPortOcsp(String portOcsp) {
		this.portOcsp.setValue(portOcsp);
	}

	/** @return El valor de la IP del proxy de la conexión a Internet. */
	public String getIpProxy() {
		return this.ipProxy.getValue();
	}

	/** @return La propiedad de la IP del proxy de la conexión a Internet. */
	public StringProperty getIpProxyProperty() {
		return this.ipProxy;
	}

	/**
	 * Modifica la IP del proxy de la conexión a Internet.
	 * 
	 * @param ipProxy
	 *            IP del proxy de la conexión a Internet a establecer.
	 */
	public void setIpProxy(String ipProxy) {
		this.ipProxy.setValue(ipProxy);
	}

	/** @return El valor del puerto para la conexión al proxy. */
	public String getPortProxy() {
		return this.portProxy.getValue();
	}

	/** @return La propiedad del puerto para la conexión al proxy. */
	public StringProperty getPortProxyProperty() {
		return this.portProxy;
	}

	/**
	 * Modifica el puerto para la conexión al proxy.
	 * 
	 * @param portProxy
	 *            Puerto de conexión al proxy a establecer.
	 */
	public void setPortProxy(String portProxy) {
		this.portProxy.setValue(portProxy);
	}

	/** @return El valor del usuario para la conexión al proxy. */
	public String getUserProxy() {
		return this.userProxy.getValue();
	}

	/** @return La propiedad del usuario para la conexión al proxy. */
	public StringProperty getUserProxyProperty() {
		return this.userProxy;
	}

	/**
	 * Modifica el usuario para la conexión al proxy.
	 * 
	 * @param userProxy
	 *            Usuario de conexión al proxy a establecer.
	 */
	public void setUserProxy(String userProxy) {
		this.userProxy.setValue(userProxy);
	}

	/** @return El valor de la contraseña para la conexión al proxy. */
	public String getPassProxy() {
		return this.passProxy.getValue();
	}

	/** @return La propiedad de la contraseña para la conexión al proxy. */
	public StringProperty getPassProxyProperty() {
		return this.passProxy;
	}

	/**
	 * Modifica la contraseña para la conexión al proxy.
	 * 
	 * @param passProxy
	 *            Contraseña de conexión al proxy a establecer.
	 */
	public void setPassProxy(String passProxy) {
		this.passProxy.setValue(passProxy);
	}

	/** @return El valor del modo de firma. */
	public String getSignMode() {
		return this.signMode.getValue();
	}

	/** @return La propiedad del modo de firma. */
	public StringProperty getSignModeProperty() {
		return this.signMode;
	}

	/**
	 * Modifica el modo de firma.
	 * 
	 * @param signMode
	 *            Modo de firma a establecer.
	 */
	public void setSignMode(String signMode) {
		this.signMode.setValue(signMode);
	}

	/** @return El valor del esquema de XAdES. */
	public String getXadesSchema() {
		return this.xadesSchema.getValue();
	}

	/** @return La propiedad del esquema de XAdES. */
	public StringProperty getXadesSchemaProperty() {
		return this.xadesSchema;
	}

	/**
	 * Modifica el esquema de XAdES.
	 * 
	 * @param xadesSchema
	 *            Esquema de XAdES a establecer.
	 */
	public void setXadesSchema(String xadesSchema) {
		this.xadesSchema.setValue(xadesSchema);
	}

	/** @return El valor del indicador de verificación de revocación. */
	public boolean isVerifyRev() {
		return this.verifyRev.getValue();
	}

	/**
	 * @return La propiedad del indicador de verificación de revocación en el
	 *         acceso.
	 */
	public BooleanProperty isVerifyRevProperty() {
		return this.verifyRev;
	}

	/**
	 * Modifica el indicador de verificación de revocación en el acceso.
	 * 
	 * @param verifyRev
	 *            Revocación a establecer.
	 */
	public void setVerifyRev(boolean verifyRev) {
		this.verifyRev.setValue(verifyRev);
	}
}
