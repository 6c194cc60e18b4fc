/*
 * Tests AppletSignature.sign directly, without the screen. Next to the file it must write a .sig
 * holding a detached PKCS#7 signature in PEM form, which the certificate from the PKCS#12 store
 * can verify. The store is opened again here to get that certificate. signataire rebuilds the
 * signature around chosen content, so the test can check that it matches only the signed bytes.
 * The error test covers a wrong password and a missing file.
 */
package signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import base.EDDOSException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SignatureTest
{
	// Certificat RSA auto-signe, fait avec keytool (validite de 100 ans)
	static final File CERTIFICAT = new File("src/test/resources/certificat.p12");
	/**
	 * EcranTest types this same text into the password field.
	 */
	static final char [] MOT_DE_PASSE = "motdepasse".toCharArray();

	@Rule
	public TemporaryFolder dossier = new TemporaryFolder();

	@Test
	public void signe_en_pkcs7_detache() throws Exception
	{
		File fichier = dossier.newFile("document.txt");
		Files.writeString(fichier.toPath(), "contenu");
		AppletSignature.sign(fichier, CERTIFICAT, MOT_DE_PASSE);

		String pem = Files.readString(new File(fichier + ".sig").toPath());
		// The armour lines and the 64-character line limit match what base.Base64.der2pem produces
		// with the type PKCS7.
		assertTrue(pem.startsWith("-----BEGIN PKCS7-----\n") && pem.endsWith("\n-----END PKCS7-----\n"));
		assertTrue(pem.lines().allMatch(ligne -> ligne.length() <= 64));
		// The regex removes both armour lines, and the MIME decoder skips the newlines left
		// between the Base64 lines.
		byte [] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z0-9 ]+-----", ""));
		// No embedded content means the signature is detached.
		assertNull(new CMSSignedData(der).getSignedContent());

		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream flux_certificat = new FileInputStream(CERTIFICAT))
		{
			store.load(flux_certificat, MOT_DE_PASSE);
		}
		// The store is taken to hold a single entry, so its first alias names the signing
		// certificate.
		X509Certificate cert = (X509Certificate) store.getCertificate(store.aliases().nextElement());
		assertTrue(signataire(der, "contenu").verify(cert, "SunRsaSign"));
		// With different content the digest no longer matches, and the test expects verify to
		// throw CMSException instead of returning false.
		assertThrows(CMSException.class, () -> signataire(der, "autre").verify(cert, "SunRsaSign"));
	}

	@Test
	public void erreurs_de_signature() throws Exception
	{
		File fichier = dossier.newFile("document.txt");
		// A wrong store password must come out as EDDOSException.
		assertThrows(EDDOSException.class, () -> AppletSignature.sign(fichier, CERTIFICAT, "faux".toCharArray()));

		File absent = new File(dossier.getRoot(), "absent.txt");
		// A file that does not exist gives an IOException, and no .sig may be left behind.
		assertThrows(IOException.class, () -> AppletSignature.sign(absent, CERTIFICAT, MOT_DE_PASSE));
		assertFalse(new File(absent + ".sig").exists());
	}

	// Seul signataire de la signature detachee der, rapportee au contenu donne
	static SignerInformation signataire(byte [] der, String contenu) throws CMSException
	{
		// der does not contain the content, so it is supplied here. contenu is ASCII, so getBytes
		// with the platform charset gives the same bytes that Files.writeString wrote.
		CMSSignedData signature = new CMSSignedData(new CMSProcessableByteArray(contenu.getBytes()), der);
		// Exactly one signer is expected.
		assertEquals(1, signature.getSignerInfos().size());
		return (SignerInformation) signature.getSignerInfos().getSigners().iterator().next();
	}
}
