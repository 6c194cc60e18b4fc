package base;

/**
 * Encodage Base64 des donnees binaires
 */
public class Base64
{
	/**
	 * Encode des donnees DER au format PEM (lignes de 64 caracteres) sous l'etiquette type
	 */
	public static String der2pem(byte [] der, String type)
	{
		String corps = java.util.Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der);
		return "-----BEGIN " + type + "-----\n" + corps + "\n-----END " + type + "-----\n";
	}
}
