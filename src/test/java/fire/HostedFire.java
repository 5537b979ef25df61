package fire;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;

import host.AppletHost;

/**
 * Opens Fire in the stand-in host, as a page would, and reads what a user would see of it.
 */
abstract class HostedFire {
	static final int BLACK = 0x000000;
	static final int BLUE = 0x0000FF;
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	final ByteArrayOutputStream err = new ByteArrayOutputStream();
	final PrintStream stdout = System.out;
	final PrintStream stderr = System.err;
	final List<Fire> opened = new ArrayList<>();
	final List<String> events = new ArrayList<>();

	@Before
	public void capture() {
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
	}

	@After
	public void close() {
		System.setOut(stdout);
		System.setErr(stderr);
		for (Fire fire : opened) {
			fire.stop();
			SwingUtilities.getWindowAncestor(fire).dispose();
		}
	}

	/** The host sizes the applet, hands it the parameters and calls init(). */
	Fire open(String... params) {
		Fire fire = new Fire();
		new AppletHost(fire, params);
		opened.add(fire);
		return fire;
	}

	/** Starts the render thread as start() does; the deadline keeps start() itself from it. */
	static void run(Fire fire) {
		fire._thread = new Thread(fire);
		fire.stopFlag = false;
		fire._thread.start();
	}

	/** Records, as "start 0" or "stop 1", each FadeEvent the applet sends. */
	void listen(Fire fire) {
		fire.listeners.addElement(new FadeListener() {
			public void start(FadeEvent e) {
				events.add("start " + e.getValue());
			}

			public void stop(FadeEvent e) {
				events.add("stop " + e.getValue());
			}
		});
	}

	static <T> T onEdt(Supplier<T> work) {
		List<T> result = new ArrayList<>();
		try {
			EventQueue.invokeAndWait(() -> result.add(work.get()));
		}
		catch (Exception e) {
			throw new AssertionError(e);
		}
		return result.get(0);
	}

	/** The whole frame as paint() shows it. */
	static BufferedImage frame(Fire fire) {
		return onEdt(() -> copy((BufferedImage) fire.renderFrame(fire.new_image)));
	}

	/** Only the text, as printText draws it onto a black image. */
	static BufferedImage text(Fire fire) {
		return onEdt(() -> {
			BufferedImage image = new BufferedImage(fire.getWidth(), fire.getHeight(), BufferedImage.TYPE_INT_RGB);
			fire.printText(image.getGraphics());
			return image;
		});
	}

	static BufferedImage copy(BufferedImage image) {
		BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(image, 0, 0, null);
		return copy;
	}

	static void mouse(Fire fire, int id) {
		onEdt(() -> {
			fire.dispatchEvent(new MouseEvent(fire, id, System.currentTimeMillis(), 0, 20, 20, 1, false));
			return null;
		});
	}

	static boolean await(BooleanSupplier condition) {
		return await(condition, 6000);
	}

	/** Whether the condition comes true within the given milliseconds. */
	static boolean await(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(30);
			}
			catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	/** How many pixels in rows y0..y1-1 and columns x0..x1-1 pass the test on their RGB. */
	static int count(BufferedImage image, int x0, int y0, int x1, int y1, IntPredicate rgb) {
		int n = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				n += rgb.test(image.getRGB(x, y) & 0xFFFFFF) ? 1 : 0;
			}
		}
		return n;
	}

	/** Whether the fire is lit in the bottom rows right of the emblem. */
	static boolean lit(Fire fire) {
		BufferedImage image = frame(fire);
		return count(image, 150, image.getHeight() - 40, image.getWidth(), image.getHeight(), rgb -> rgb != BLACK) > 0;
	}

	/**
	 * The blue inset of a centred box (drawCenteredString) is 4 pixels wider than its string:
	 * returns the string width the box was drawn for, or -1 when no box is centred there.
	 */
	static int boxedWidth(Fire fire, BufferedImage image) {
		FontMetrics fm = fire.getFontMetrics(new Font("dialog", Font.BOLD, 15));
		int y = fm.getAscent() + (image.getHeight() - (fm.getAscent() + fm.getDescent())) / 2;
		int row = y - fm.getAscent() - 2;
		int blue = count(image, 0, row, image.getWidth(), row + 1, rgb -> rgb == BLUE);
		boolean centred = blue > 0 && image.getRGB((image.getWidth() - blue) / 2, row) == new Color(BLUE).getRGB();
		return centred ? blue - 4 : -1;
	}

	static int stringWidth(Fire fire, String str) {
		return fire.getFontMetrics(new Font("dialog", Font.BOLD, 15)).stringWidth(str);
	}

	static Object get(Object object, String name) {
		try {
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(object);
		}
		catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object object, String name, Object value) {
		try {
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(object, value);
		}
		catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
