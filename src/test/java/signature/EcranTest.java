/*
 * Drives the signing applet through its three screen uses: listing the page's files, choosing a
 * certificate and signing. Each test writes an HTML page into a temporary folder with ouvrir and
 * opens it through AppletViewer. It then finds components by walking the Swing tree with
 * composants and bouton. Buttons are pressed with cliquer, which waits for the modal dialog they
 * open. fermer and message close that dialog on the event thread.
 */
package signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import appletviewer.AppletViewer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Les trois usages de l'applet, ouverte par le stand-in du visualiseur d'applets
 */
public class EcranTest
{
	@Rule
	public TemporaryFolder dossier = new TemporaryFolder();

	/**
	 * cliquer returns any showing JDialog, so a dialog left open by one test would be picked up by
	 * the next one without this.
	 */
	@After
	public void fermer_les_fenetres()
	{
		for (Window fenetre : Window.getWindows())
			fenetre.dispose();
	}

	@Test
	public void liste_les_fichiers_de_la_page() throws Exception
	{
		// The third entry is null, so the page holds fichier1, fichier2 and fichier4. The test
		// expects only a and b to be listed, so reading stops at the first missing fichierN.
		AppletSignature applet = ouvrir("a", "b", null, "d");
		JList<?> liste = (JList<?>) composants(applet).filter(c -> c instanceof JList).findFirst().get();
		assertEquals(2, liste.getModel().getSize());
		assertEquals(new File("b"), liste.getModel().getElementAt(1));
		assertTrue(applet.nom_certificat.isShowing() && applet.zone_password.isShowing());
		assertTrue(bouton(applet, "Choisir un certificat").isShowing() && bouton(applet, "Signer").isShowing());
	}

	@Test
	public void choisit_un_certificat() throws Exception
	{
		AppletSignature applet = ouvrir();
		JFileChooser choix = (JFileChooser) composants(cliquer(applet, "Choisir un certificat")).filter(c -> c instanceof JFileChooser).findFirst().get();
		// The chooser is changed and approved on the event thread, as Swing requires.
		SwingUtilities.invokeAndWait(() -> {
			choix.setSelectedFile(SignatureTest.CERTIFICAT);
			choix.approveSelection();
		});
		// An empty task queued behind the approval lets the events it posted run before the label
		// is read.
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(SignatureTest.CERTIFICAT.getAbsolutePath(), applet.nom_certificat.getText());
	}

	@Test
	public void signe_les_fichiers() throws Exception
	{
		File fichier = dossier.newFile("a.txt");
		AppletSignature applet = ouvrir(fichier.getPath());
		// The fields are filled directly, without going through the chooser.
		applet.nom_certificat.setText(SignatureTest.CERTIFICAT.getPath());
		applet.zone_password.setText("motdepasse");
		// Only the start of the title is matched.
		assertTrue(fermer(cliquer(applet, "Signer")).getTitle().startsWith("Signatures termin"));
		assertTrue(new File(fichier + ".sig").exists());
		// The password field is expected to be emptied once signing is done.
		assertEquals(0, applet.zone_password.getPassword().length);
	}

	@Test
	public void signer_refuse_sans_fichier_ou_sans_certificat() throws Exception
	{
		assertTrue(message(cliquer(ouvrir(), "Signer")).startsWith("Pas de fichiers"));
		assertTrue(message(cliquer(ouvrir("a"), "Signer")).startsWith("Pas de certificat"));
	}

	// Ecrit une page dont les parametres fichier1, fichier2... valent les fichiers donnes (null : absent) et l'ouvre
	AppletSignature ouvrir(String... fichiers) throws Exception
	{
		// Width and height are required, because AppletViewer reads them with Integer.parseInt to
		// set the applet's preferred size.
		StringBuilder page = new StringBuilder("<applet code=\"signature.AppletSignature\" width=600 height=500>");
		// A null entry writes nothing but still uses up its number, so the files after it keep
		// their positions.
		for (int n = 0; n < fichiers.length; n++)
			if (fichiers[n] != null)
				page.append("<PARAM NAME=\"fichier" + (n + 1) + "\" VALUE=\"" + fichiers[n] + "\"/>");
		File fichier_page = dossier.newFile();
		Files.writeString(fichier_page.toPath(), page + "</applet>");
		return (AppletSignature) AppletViewer.ouvrir(fichier_page.getPath());
	}

	static Stream<Component> composants(Container conteneur)
	{
		// This walks the tree depth first, giving each component before its children. The cast to
		// Container holds for Swing components, which all extend it.
		return Stream.of(conteneur.getComponents()).flatMap(c -> Stream.concat(Stream.of(c), composants((Container) c)));
	}

	static JButton bouton(Container conteneur, String texte)
	{
		return (JButton) composants(conteneur).filter(c -> c instanceof JButton && ((JButton) c).getText().equals(texte)).findFirst().get();
	}

	// Clique sur le bouton et attend le dialogue modal qu'il ouvre
	static JDialog cliquer(Container conteneur, String texte) throws Exception
	{
		// invokeLater is used, not invokeAndWait, because doClick opens a modal dialog that keeps
		// the event-thread task from returning, which would block the test thread.
		SwingUtilities.invokeLater(bouton(conteneur, texte)::doClick);
		// The first check is immediate. After that come up to 100 tries 100 ms apart, about ten
		// seconds in all, before failing.
		for (int essai = 0; essai < 100; essai++, Thread.sleep(100))
			for (Window fenetre : Window.getWindows())
				if (fenetre instanceof JDialog && fenetre.isShowing())
					return (JDialog) fenetre;
		throw new AssertionError("Aucun dialogue ouvert par " + texte);
	}

	static JDialog fermer(JDialog dialogue) throws Exception
	{
		// Waiting for dispose on the event thread means the dialog is closed when the caller goes
		// on. The dialog is returned so its title can still be read.
		SwingUtilities.invokeAndWait(dialogue::dispose);
		return dialogue;
	}

	static String message(JDialog dialogue) throws Exception
	{
		// The content pane's first component is taken to be the JOptionPane, with a String
		// message. The message is read before the dialog is closed.
		String message = (String) ((JOptionPane) dialogue.getContentPane().getComponent(0)).getMessage();
		fermer(dialogue);
		return message;
	}
}
