/*
 * Stand-in du visualiseur d'applets (appletviewer), que le JDK 17 ne fournit plus et qu'aucun
 * navigateur ne remplace : il lit la balise <applet> d'une page HTML et ses <PARAM>, cree
 * l'applet, la place dans une fenetre de la taille donnee, puis appelle init() et start().
 * Aucune autre fonction d'un AppletContext n'est fournie.
 */
package appletviewer;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;

public class AppletViewer implements AppletStub
{
	// Attribut nom=valeur d'une balise, valeur entre guillemets ou non
	static final Pattern ATTRIBUT = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^\\s>\"]+))");
	static final Pattern BALISE = Pattern.compile("<(applet|param)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);

	Map<String, String> parametres = new HashMap<String, String>();
	URL page;

	public static void main(String [] args) throws Exception
	{
		ouvrir(args[0]);
	}

	/**
	 * Ouvre l'applet de la page dans une fenetre et la renvoie
	 */
	public static Applet ouvrir(String chemin_page) throws Exception
	{
		AppletViewer stub = new AppletViewer();
		File fichier_page = new File(chemin_page);
		stub.page = fichier_page.toURI().toURL();
		Map<String, String> applet = new HashMap<String, String>();

		// Lecture de la balise <applet> et de ses parametres
		Matcher balise = BALISE.matcher(Files.readString(fichier_page.toPath()));
		while (balise.find())
		{
			boolean est_applet = balise.group(1).equalsIgnoreCase("applet");
			Map<String, String> attributs = est_applet ? applet : new HashMap<String, String>();
			Matcher attribut = ATTRIBUT.matcher(balise.group(2));
			while (attribut.find())
				attributs.put(attribut.group(1).toLowerCase(), attribut.group(2) != null ? attribut.group(2) : attribut.group(3));
			if (!est_applet)
				stub.parametres.put(attributs.get("name"), attributs.get("value"));
		}

		// Creation de l'applet
		String classe = applet.get("code").replaceAll("\\.class$", "").replace('/', '.');
		Applet instance = (Applet) Class.forName(classe).getDeclaredConstructor().newInstance();
		instance.setStub(stub);
		instance.setPreferredSize(new Dimension(Integer.parseInt(applet.get("width")), Integer.parseInt(applet.get("height"))));

		JFrame fenetre = new JFrame(classe);
		fenetre.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		fenetre.add(instance);
		instance.init();
		instance.start();
		fenetre.pack();
		fenetre.setVisible(true);
		return instance;
	}

	public String getParameter(String nom)
	{
		return parametres.get(nom);
	}

	public boolean isActive()
	{
		return true;
	}

	public URL getDocumentBase()
	{
		return page;
	}

	public URL getCodeBase()
	{
		return page;
	}

	public AppletContext getAppletContext()
	{
		return null;
	}

	public void appletResize(int largeur, int hauteur)
	{
	}
}
