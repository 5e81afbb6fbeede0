/*
 * Tests the XAdES configuration singleton on its own: exportProperties writes
 * ../SignatureServices/conf/xades.properties, and firstLoad reads it back. Before each case, setUp
 * restores the run folder from stubs, clears the SSH connection, installs an empty AppsList and
 * reloads, so each case starts from the stub file. This is needed because the singleton keeps its
 * state between cases.
 */
package models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import support.MainWindowTest;

/** Ramas FICHERO y HSM de la carga y la exportación de xades.properties. */
class XAdESConfigurationTest {

	/**
	 * This is the one shared instance, so every case sees what the previous one left until setUp
	 * reloads it.
	 */
	private final XAdESConfiguration config = XAdESConfiguration.getInstance();

	@BeforeEach
	void setUp() throws Exception {
		MainWindowTest.resetRunFolder();
		AdminParameters.getInstance().setSshConnection(null);
		AdminParameters.getInstance().setAppsList(new AppsList());
		config.firstLoad();
	}

	/**
	 * Cada tipo de almacén escribe ruta, contraseña y almacén por defecto bajo sus claves, deja
	 * vacías las del otro tipo, y la carga los devuelve; las contraseñas van cifradas en hexadecimal.
	 */
	@ParameterizedTest
	@CsvSource({
		"FICHERO, pathTrustStore, passTrustStore, pathKeyStore, tokenCA, passTokenCA, tokenDefecto, secreto",
		"FICHERO, pathTrustStore, passTrustStore, pathKeyStore, tokenCA, passTokenCA, tokenDefecto, ''",
		"HSM, tokenCA, passTokenCA, tokenDefecto, pathTrustStore, passTrustStore, pathKeyStore, secreto",
		"HSM, tokenCA, passTokenCA, tokenDefecto, pathTrustStore, passTrustStore, pathKeyStore, ''" })
	void storeTypeKeysAndPasswordsRoundTrip(String type, String trustKey, String passKey, String storeKey,
			String otherTrust, String otherPass, String otherStore, String pass) throws Exception {
		// Each row gives the keys that the chosen store type must fill and those it must blank. In
		// an HSM row, the truststore path goes under tokenCA, its password under passTokenCA and
		// the keystore under tokenDefecto, while pathTrustStore, passTrustStore and pathKeyStore
		// are written as "".
		config.setStoreType(type);
		config.setLibraryPath("/opt/hsm/libpkcs11.so");
		config.setPathTrustStore("C:\\certs\\ca.jks");
		config.setPassTrustStore(pass);
		config.setPathKeystore("firma");
		config.setPassProxy(pass);
		// The non-ASCII user name checks that the characters survive the write and the reload.
		config.setUserProxy("Núñez");
		config.setSignMode("XADES_DETACHED");
		config.exportProperties();

		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream("../SignatureServices/conf/xades.properties")) {
			props.load(in);
		}
		assertEquals(type, props.getProperty("tipoAlmacen"));
		assertEquals("C:\\certs\\ca.jks", props.getProperty(trustKey));
		assertEquals("firma", props.getProperty(storeKey));
		// pathLibreria is written for both store types.
		assertEquals("/opt/hsm/libpkcs11.so", props.getProperty("pathLibreria"));
		for (String key : new String[] { otherTrust, otherPass, otherStore })
			assertEquals("", props.getProperty(key), key);
		for (String key : new String[] { passKey, "passProxy" })
			assertTrue(pass.isEmpty() ? props.getProperty(key).isEmpty() : props.getProperty(key).matches("([0-9A-F]{32})+"), key);
		// The sign mode is kept as the generic mode of the apps list, not in the properties file.
		assertEquals("XADES_DETACHED", AdminParameters.getInstance().getAppsList().getGenericMode());

		config.firstLoad();
		assertEquals(type, config.getStoreType());
		assertEquals("C:\\certs\\ca.jks", config.getPathTrustStore());
		assertEquals(pass, config.getPassTrustStore());
		assertEquals("firma", config.getPathKeystore());
		assertEquals(pass, config.getPassProxy());
		assertEquals("Núñez", config.getUserProxy());
		// After reloading, the library path survives only for HSM; FICHERO loads "" even though
		// the value was written above.
		assertEquals(type.equals("HSM") ? "/opt/hsm/libpkcs11.so" : "", config.getLibraryPath());
		assertEquals("XADES_DETACHED", config.getSignMode());
	}

	/** Sin tipo de almacén o sin las claves de contraseña, se cargan las demás propiedades. */
	@ParameterizedTest
	@ValueSource(strings = { "ipEditranOcsp=ocsp.local\n", "tipoAlmacen=FICHERO\nipEditranOcsp=ocsp.local\n" })
	void missingKeysLeaveTheRestLoaded(String file) throws Exception {
		// The file is overwritten with a bare file: the first value has no tipoAlmacen, and the
		// second has no password keys.
		Files.writeString(Paths.get("../SignatureServices/conf/xades.properties"), file);
		// The sign mode is read from the generic mode of the apps list, so it is set before
		// loading.
		AdminParameters.getInstance().getAppsList().setGenericMode("XADES_DETACHED");
		config.firstLoad();
		assertEquals("ocsp.local", config.getIpOcsp());
		// An absent passProxy key loads as an empty string.
		assertEquals("", config.getPassProxy());
		assertEquals("XADES_DETACHED", config.getSignMode());
	}
}
