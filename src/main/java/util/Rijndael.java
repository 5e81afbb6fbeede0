package util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cifrado simétrico (AES/Rijndael) de las contraseñas que se guardan en la configuración.
 * <p>Usa el modo ECB con una clave fija de 128 bits, de modo que la misma contraseña da
 * siempre el mismo bloque cifrado y puede compararse con el valor almacenado.
 */
public class Rijndael {

	/** Algoritmo, modo y relleno del cifrado. */
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	/** Clave fija de 128 bits. */
	private static final byte[] KEY = { 0x3A, 0x71, 0x0C, 0x5E, 0x29, 0x64, 0x1F, 0x48,
			0x52, 0x0D, 0x77, 0x36, 0x6B, 0x13, 0x40, 0x25 };

	private Rijndael() {
		// Constructor para evitar la instanciación
	}

	/**
	 * Cifra los datos.
	 * 
	 * @param data
	 *            Datos en claro.
	 * @return Datos cifrados.
	 * @throws Exception
	 *             Si falla el cifrado.
	 */
	public static byte[] encrypt(byte[] data) throws Exception {
		return getCipher(Cipher.ENCRYPT_MODE).doFinal(data);
	}

	/**
	 * Descifra los datos.
	 * 
	 * @param data
	 *            Datos cifrados.
	 * @return Datos en claro.
	 * @throws Exception
	 *             Si los datos no son un cifrado válido.
	 */
	public static byte[] decrypt(byte[] data) throws Exception {
		return getCipher(Cipher.DECRYPT_MODE).doFinal(data);
	}

	private static Cipher getCipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(KEY, "AES"));
		return cipher;
	}
}
