/*
 * Stand-in applet host: it is not a browser plug-in or an applet viewer (Java 17 has neither), only
 * the host's part for one applet. The page's size and <param> tags come as name=value arguments
 * (width and height give the size), a Frame holds the applet, and what the applet asks the host to
 * show (the status line, documents) is printed on standard output, as there is no browser here.
 */
package host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("removal")
public class AppletHost implements AppletStub, AppletContext {
	final Applet applet;
	final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	final Frame frame;

	/**
	 * Sizes the applet, calls init() and shows it, as a browser does before start(). The window
	 * is packed first, so that init() can make its images, and shown after, so that no paint
	 * comes before init().
	 */
	public AppletHost(Applet applet, String... args) {
		this.applet = applet;
		for (String arg : args) {
			int eq = arg.indexOf('=');
			params.put(arg.substring(0, eq), arg.substring(eq + 1));
		}
		frame = new Frame(applet.getClass().getName());
		applet.setStub(this);
		frame.add(applet);
		appletResize(Integer.parseInt(params.getOrDefault("width", "235")), Integer.parseInt(params.getOrDefault("height", "200")));
		applet.init();
		frame.setVisible(true);
	}

	public static void main(String[] args) {
		Applet applet = new fire.Fire();
		AppletHost host = new AppletHost(applet, args);
		host.frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
		applet.start();
		// The first paint may have come before start(); paint again with what start() has set.
		applet.repaint();
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		try {
			return new File("").getAbsoluteFile().toURI().toURL();
		}
		catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	public URL getCodeBase() {
		return getDocumentBase();
	}

	public String getParameter(String name) {
		return params.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
		applet.setPreferredSize(new Dimension(width, height));
		frame.pack();
	}

	public void showStatus(String status) {
		System.out.println("status: " + status);
	}

	public void showDocument(URL url) {
		System.out.println("showDocument: " + url);
	}

	public void showDocument(URL url, String target) {
		System.out.println("showDocument: " + url + " " + target);
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.emptyEnumeration();
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.emptyIterator();
	}
}
