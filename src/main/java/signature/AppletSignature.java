/*
 * Lets a user sign a list of files with a key held in a PKCS12 file. init reads the paths from the
 * applet parameters fichier1, fichier2 and so on, and builds the file list, the certificate path
 * field and the password field. The two button listeners share that state with the applet: one
 * fills the certificate path, and the other reads the list and both fields and calls sign for each
 * file. sign loads the keystore, builds a detached SHA-256 CMS signature and writes it in PEM form
 * to the file path plus ".sig".
 */
package signature;

import base.Base64;
import base.EDDOSException;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;

/**
 * Cette classe permet de signer un ou plusieurs documents à partir d'une applet
 *
 *
 * Usage :
 *			<applet code="AppletSignature" width=600 height=500>
 *				<PARAM NAME="fichier1" VALUE="xxx"/>
 *				[...]
 *				<PARAM NAME="fichierN" VALUE="xxx"/>
 *			</applet>
 *
 *
 * Les fichiers signés seront ajoutés le même répertoire que les fichiers la signature étant complétée par .sig
 *
 */

public class AppletSignature extends JApplet
{
	private static final long serialVersionUID = -2862529201188524713L;

	/**
	 * Police par defaut
	 */
	Font police = new Font("Times New Roman", Font.BOLD, 14);
	
	/**
	 * Fichiers contenus dans l'applet
	 */
	Vector<File> fichiers = new Vector<File>();
	
	/**
	 * Certificat choisi par l'utilisateur
	 */
	File certificat = null;
	
	/**
	 * Mot de passe entre par l'utilisateur
	 */
	String password = null;
	
	/**
	 * Holds the certificate path, set by the chooser or typed by hand since the field is editable;
	 * the signer treats an empty string as no certificate chosen.
	 */
	JTextField nom_certificat = new JTextField("");
	/**
	 * The signer listener clears this field on every exit path, both errors and success, so the
	 * password never stays on screen.
	 */
	JPasswordField zone_password = new JPasswordField("");
	
	public void init()
	{
		// Configuration de l'applet
		UIManager.put ("Label.font", police);
		UIManager.put ("Button.font", police);
		
		// Disposition des elements de l'applet
		int n = 1;
		// Two equal rows with a 20 pixel gap: the file list on top and the certificate form below.
		GridLayout gl = new GridLayout(2,1);
		gl.setVgap(20);
		setLayout(gl);
		
		JPanel haut = new JPanel();
		JLabel label_liste = new JLabel("Voici la liste des fichiers \u00c3\u00a0 signer : ");
		label_liste.setFont( new Font("Times New Roman", Font.BOLD, 16));
		haut.add(label_liste);
		
		// Chargement des fichiers
		
		String param;
		// Parameters are read from index 1 upward and stop at the first missing one, so with
		// fichier1, fichier2 and fichier4 only two files are loaded.
		while ((param = getParameter("fichier"+n)) != null)
		{
			fichiers.add(new File(param));
			n++;
		}
		
		// The list shows the Vector as it is after the loop; fichiers is not changed afterwards,
		// so the list and the signer see the same files.
		JList<File> liste_fichiers = new JList<File>(fichiers);
		liste_fichiers.setFont(police);
		JScrollPane fichiers_scrollPane = new JScrollPane(liste_fichiers);
		haut.add(fichiers_scrollPane);
		
		add(haut);
		
		// Tout le reste
		JLabel label_certificat = new JLabel("Nom du certificat utilis\u00c3\u00a9 :", SwingConstants.RIGHT);
		JButton bouton_certificat = new JButton("Choisir un certificat");
		bouton_certificat.addActionListener(new Bouton_Certificat_Listener(this));
		
		JLabel label_password = new JLabel("Mot de passe du certificat :", SwingConstants.RIGHT);
		
		JButton bouton_signer = new JButton("Signer");
		bouton_signer.addActionListener(new Bouton_Signer_Listener(this));
		
		JPanel panel_central = new JPanel();
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(10, 2, 0, 2);
		// GridBagLayout stores a copy of the constraints on each setConstraints call, so gbc can
		// be changed between calls; the labels keep the default width and share a row with the
		// next component.
		gbl.setConstraints(label_certificat, gbc);
		gbl.setConstraints(label_password, gbc);
		// REMAINDER ends the row, so with the add order below each button gets a row of its own,
		// and each field ends its label's row.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.BOTH;
		// Gives the fields the spare width; NONE below keeps the buttons at their preferred size.
		gbc.weightx = 1.0;
		gbl.setConstraints(zone_password, gbc);
		gbc.fill = GridBagConstraints.NONE;
		gbl.setConstraints(bouton_certificat, gbc);
		gbl.setConstraints(bouton_signer, gbc);
		gbc.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(nom_certificat, gbc);
		panel_central.setLayout(gbl);
		
		panel_central.add(label_certificat);
		panel_central.add(nom_certificat);
		panel_central.add(bouton_certificat);
		panel_central.add(label_password);
		panel_central.add(zone_password);
		panel_central.add(bouton_signer);
		
		add(panel_central);
	}
	
	class Bouton_Certificat_Listener implements ActionListener
	{
		JApplet applet = null;
		
		public Bouton_Certificat_Listener(AppletSignature applet)
		{
			this.applet = applet;
		}
		
		public void actionPerformed(ActionEvent e)
		{
			// Ouverture dialog de choix de fichier
			JFileChooser choix_certificat = new JFileChooser();
			// Only APPROVE_OPTION changes the path; cancelling the dialog leaves any earlier path
			// in place.
			int retour_choix_certificat = choix_certificat.showDialog(applet, "Utiliser ce certificat");
			
			if (retour_choix_certificat == JFileChooser.APPROVE_OPTION)
				nom_certificat.setText(choix_certificat.getSelectedFile().getAbsolutePath());
		}
	}
	
	class Bouton_Signer_Listener implements ActionListener
	{
		// Applet actuel ()
		JApplet applet = null;
		
		// Initialisation
		public Bouton_Signer_Listener(AppletSignature applet)
		{
			this.applet = applet;
		}
		
		// Lancement des signatures
		public void actionPerformed(ActionEvent e)
		{
			// Verification des donnees
			if (fichiers.size() < 1) // Aucun fichier a signer
			{
				zone_password.setText("");
				JOptionPane.showMessageDialog(applet,"Pas de fichiers \u00c3\u00a0 signer...","Erreur...",JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Only emptiness is checked here; a wrong path fails later inside sign when the
			// keystore is opened, so it shows the signature error dialog, not the file error
			// dialog.
			if (nom_certificat.getText().equals("")) // Certificat non choisi
			{
				zone_password.setText("");
				JOptionPane.showMessageDialog(applet,"Pas de certificat s\u00c3\u00a9lectionn\u00c3\u00a9...","Erreur...",JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// Signature des documents
			for (File fichier : fichiers)
			{
				// Files are signed in list order and the loop stops at the first failure; ".sig"
				// files already written for earlier files remain.
				try
				{
					// getPassword returns the current password as a char array, and the same array
					// is used both to open the keystore and to read the key.
					sign(fichier, new File(nom_certificat.getText()), zone_password.getPassword());
				}
				catch (IOException e1)
				{
					zone_password.setText("");
					JOptionPane.showMessageDialog(applet,"Impossible de charger ou d'\u00c3\u00a9crire un fichier : \n"+e1.getMessage(),"Erreur...",JOptionPane.ERROR_MESSAGE);
					return;
				}
				catch (EDDOSException e1)
				{
					zone_password.setText("");
					JOptionPane.showMessageDialog(applet,"Erreur lors d'une signature...\nVotre mot de passe ou votre certificat est invalide :\n"+e1.getMessage(),"Erreur...",JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			
			// Affichage message de reussite
			zone_password.setText("");
			// Reached only when every file in the list was signed without error.
			StringBuffer signatures_terminees = new StringBuffer("L'op\u00c3\u00a9ration est termin\u00c3\u00a9e :\n");
			signatures_terminees.append("Les signatures ont \u00c3\u00a9t\u00c3\u00a9 cr\u00c3\u00a9es dans le m\u00c3\u00aame r\u00c3\u00a9pertoire que les fichiers sign\u00c3\u00a9s.\n");
			signatures_terminees.append("Elles portent le m\u00c3\u00aame nom que les fichiers sign\u00c3\u00a9s suivi de '.sig'.");
			JOptionPane.showMessageDialog(applet,signatures_terminees.toString(),"Signatures termin\u00c3\u00a9es...",JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	/** 
	 * Sign the contents of the passed file using the passed
	 * PKCS12 file to get the signature certificate and key.
	 */
	static void sign(File file_to_sign, File p12, char [] password) throws IOException, EDDOSException
	{
		// Lecture du fichier a signer
		byte [] buffer = new byte[(int) file_to_sign.length()]; // Convertion long->int... Est-ce bien correct ???
		// The whole file is read into memory, because the CMS generator takes the content as a
		// byte array.
		DataInputStream in = new DataInputStream(new FileInputStream(file_to_sign)); 
		in.readFully(buffer);
		in.close();
		
		// Ajout des certificats a utilise...
		ArrayList<X509Certificate> certList = new ArrayList<X509Certificate>();
		
		// Every failure from here on, including reading the PKCS12 file and writing the ".sig", is
		// turned into an EDDOSException; only reading file_to_sign throws IOException directly.
		try
		{
			// Chargement des certificats
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (FileInputStream flux_certificat = new FileInputStream(p12))
			{
				store.load(flux_certificat, password);
			}
			// Only the first alias is used, for both the certificate and the key; an empty
			// keystore makes nextElement throw, which ends as an EDDOSException.
			String alias = store.aliases().nextElement();
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// The keystore certificate is parsed again with an X.509 factory so that it can be
			// used with the X509Certificate type.
			X509Certificate cert = (X509Certificate) cf.generateCertificate(
					new ByteArrayInputStream(store.getCertificate(alias).getEncoded()));
			certList.add(cert);
			
			// Creation signature
			CertStore certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList));
			CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
			// The key is read with the keystore password, so the two passwords must be the same.
			PrivateKey privatekey = (PrivateKey) store.getKey(store.aliases().nextElement(), password);
			signGen.addSigner(privatekey, cert, CMSSignedDataGenerator.DIGEST_SHA256);
			signGen.addCertificatesAndCRLs(certs);
			
			// Signature des donnees
			CMSProcessable content = new CMSProcessableByteArray(buffer);
			// false means the content is not embedded: the signature is detached, and the original
			// file is needed to check it.
			CMSSignedData signedData = signGen.generate(content, false, "SunRsaSign");
			
			// Encodage DER de la signature
			byte [] signeddata = signedData.getEncoded();
			
			// Enregistrement signature (PEM) dans fichier
			FileOutputStream flux_signature = new FileOutputStream(file_to_sign.getAbsolutePath() + ".sig");
			// For report.pdf the output is report.pdf.sig in the same directory, and any file
			// already at that path is overwritten.
			flux_signature.write(Base64.der2pem(signeddata, "PKCS7").getBytes());
			flux_signature.close();
		}
		catch (Exception e) // Erreur pendant creation signature
		{
			// The cause is kept, and its message is added to the text shown to the user by the
			// signer listener.
			throw new EDDOSException("Erreur pendant la cr\u00c3\u00a9ation de la signature : " + e.getMessage(), e);
		}
		
	}
}
