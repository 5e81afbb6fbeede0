package models;

/**
 * Modos de firma que admiten las aplicaciones.
 */
public enum SignMode {
	PKCS7_ATTACHED, PKCS7_DETACHED, XADES_ENVELOPED, XADES_ENVELOPING, XADES_DETACHED
}
