import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Puts a module on the COM3 pty link, as the README's start does, and drives the tools' windows as
 * their users do: buttons clicked, fields typed, texts read.
 */
public class StandIn {
	private static Process socat;

	/** The module stand-in in stubs/ on the far end of COM3. */
	public static void start() throws Exception {
		start("EXEC:java stubs/DtuModule.java");
	}

	/** Another far end of COM3, such as a second pty that a test answers itself. */
	public static void start(String farEnd) throws Exception {
		unplug(false);
		new File("COM3").delete();
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=COM3", farEnd).inheritIO().start();
		waitFor(() -> new File("COM3").exists(), 10);
		if (farEnd.equals(PEER)) {
			waitFor(() -> new File("PEER").exists(), 10);
			peerIn = new FileInputStream("PEER");
			peerOut = new FileOutputStream("PEER");
		}
	}

	public static void stop() throws Exception {
		socat.destroy();
		socat.waitFor();
		unplug(false);
	}

	/** Takes the module out (on) or puts the next one in (off). */
	public static void unplug(boolean on) throws IOException {
		File f = new File("UNPLUGGED");
		if (on) {
			f.createNewFile();
		} else {
			f.delete();
		}
	}

	public static void waitFor(BooleanSupplier done, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("not reached within " + seconds + " s");
			}
			sleep(50);
		}
	}

	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** A component or other field of a window, by the name the code gives it. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public static <T> T onEdt(Callable<T> read) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(read.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}

	/** Waits until the event thread has handled what was queued before. */
	public static void idle() throws Exception {
		onEdt(() -> null);
	}

	/** Queued like a mouse click, so a handler that opens a modal dialog does not hold the test. */
	public static void click(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	public static AbstractButton button(Container root, String text) {
		AbstractButton b = find(root, AbstractButton.class, text);
		if (b == null) {
			fail("no button " + text);
		}
		return b;
	}

	public static void type(JTextField field, String text) throws Exception {
		onEdt(() -> {
			field.setText(text);
			return null;
		});
	}

	/** Types the text and the Enter that a scanner ends a code with. */
	public static void scan(JTextField field, String text) throws Exception {
		type(field, text);
		onEdt(() -> {
			field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '\n'));
			return null;
		});
	}

	/** The showing dialog with this title. */
	public static JDialog dialog(String title, int seconds) {
		return window(JDialog.class, w -> title.equals(w.getTitle()), seconds);
	}

	/** The showing window of this type that passes the check. */
	public static <T extends Window> T window(Class<T> type, Predicate<T> check, int seconds) {
		AtomicReference<T> found = new AtomicReference<>();
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing() && check.test(type.cast(w))) {
					found.set(type.cast(w));
					return true;
				}
			}
			return false;
		}, seconds);
		// The event thread built the window: once it has run a task for this thread, the fields it set are seen here too.
		try {
			idle();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return found.get();
	}

	/** Waits for the alert with this title, reads its text and closes it with 确定. */
	public static String alert(String title, int seconds) {
		JDialog dlg = dialog(title, seconds);
		String text = find(dlg, JLabel.class, null).getText();
		click(button(dlg, "确定"));
		waitFor(() -> !dlg.isShowing(), 5);
		return text;
	}

	/** The first component of the type whose text is the given one (any text for null). */
	public static <T extends Component> T find(Container root, Class<T> type, String text) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				if (text == null || text.equals(c instanceof AbstractButton ? ((AbstractButton) c).getText() : ((JLabel) c).getText())) {
					return type.cast(c);
				}
			}
			if (c instanceof Container) {
				T inner = find((Container) c, type, text);
				if (inner != null) {
					return inner;
				}
			}
		}
		return null;
	}

	/** The far end of a COM3 link started with start(PEER): a module that the test plays. */
	public static final String PEER = "pty,raw,echo=0,link=PEER";
	private static FileInputStream peerIn;
	private static FileOutputStream peerOut;

	/** What the PC sent next: the bytes that come until the line is quiet for 50 ms. */
	public static byte[] peerRead(int seconds) throws IOException {
		waitFor(() -> available() > 0, seconds);
		java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
		do {
			byte[] b = new byte[available()];
			got.write(b, 0, peerIn.read(b));
			sleep(50);
		} while (available() > 0);
		return got.toByteArray();
	}

	private static int available() {
		try {
			return peerIn.available();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void peerWrite(String data) throws IOException {
		peerOut.write(data.getBytes("ISO-8859-1"));
	}
}
