package lansalio.sls.framework;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import lansalio.sls.framework.main.MainFrame;

/**
 * Test helpers: the web server stand-in from stubs/ in a process of its own, with this JVM's HTTP pointed at
 * it through the proxy settings; Swing lookups and clicks on the event thread; the program's start driven
 * through its dialogs.
 */
public final class TestSupport {
	private static Process standIn;

	public interface Action {
		void run() throws Exception;
	}

	/**
	 * Starts the stand-in once for this JVM, points http.proxyHost/Port at it and returns its port; a JVM
	 * started with those settings uses the stand-in they name.
	 */
	public static synchronized int standIn() throws Exception {
		if (standIn == null && System.getProperty("http.proxyPort") == null) {
			int port;
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			standIn = new ProcessBuilder(java, System.getProperty("stubs.dir") + "/WebServerStandIn.java",
					String.valueOf(port)).redirectErrorStream(true).start();
			Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
			BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
			String first = out.readLine();
			if (first == null || !first.contains("port " + port)) {
				throw new IllegalStateException("stand-in did not start: " + first);
			}
			Thread drain = new Thread(() -> out.lines().forEach(System.out::println));
			drain.setDaemon(true);
			drain.start();
			System.setProperty("http.proxyHost", "localhost");
			System.setProperty("http.proxyPort", String.valueOf(port));
		}
		return Integer.parseInt(System.getProperty("http.proxyPort"));
	}

	/** POSTs form fields (name, value, ...) to a page through the stand-in and returns the answer's lines. */
	public static List<String> post(String url, String... fields) throws Exception {
		standIn();
		StringBuilder body = new StringBuilder();
		for (int index = 0; index < fields.length; index += 2) {
			body.append(index == 0 ? "" : "&").append(fields[index]).append('=')
					.append(URLEncoder.encode(fields[index + 1], StandardCharsets.UTF_8));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (BufferedReader in = new BufferedReader(
				new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
			return in.lines().collect(Collectors.toList());
		}
	}

	/** Signs a server up on the stand-in and returns its string key. */
	public static String serverKey(String name) throws Exception {
		return post("http://sls-server.example/SetUserNameForServer.php", "name", name).get(0);
	}

	public static <T> T edt(Callable<T> callable) throws Exception {
		if (SwingUtilities.isEventDispatchThread()) {
			return callable.call();
		}
		Object[] result = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = callable.call();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	public static void run(Action action) throws Exception {
		edt(() -> {
			action.run();
			return null;
		});
	}

	/** Waits up to 15 seconds for the condition, tested on the event thread. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; !edt(condition);) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/** The first component of the type under root (depth first) that the test accepts. */
	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component child : root.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static AbstractButton button(Container root, String text) {
		return find(root, AbstractButton.class, button -> text.equals(button.getText()));
	}

	/** Clicks the button with that text under root, on the event thread. */
	public static void click(Container root, String text) throws Exception {
		run(() -> button(root, text).doClick());
	}

	/** Types the text into the field as a user would: its content, then a key release. */
	public static void type(JTextField field, String text) throws Exception {
		run(() -> {
			field.setText(text);
			KeyEvent release = new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
					KeyEvent.VK_A, 'a');
			for (KeyListener listener : field.getKeyListeners()) {
				listener.keyReleased(release);
			}
		});
	}

	/** Waits for a showing window that holds a component of the type that the test accepts, and returns it. */
	public static <T extends Component> T showing(Class<T> type, Predicate<T> test) throws Exception {
		List<T> found = new ArrayList<>();
		waitFor("a window with a " + type.getSimpleName(), () -> {
			for (Window window : Window.getWindows()) {
				T component = window.isShowing() ? find(window, type, test) : null;
				if (component != null) {
					return found.add(component);
				}
			}
			return false;
		});
		return found.get(0);
	}

	/** Waits for a showing window that holds a button with that text. */
	public static Window windowWith(String buttonText) throws Exception {
		return SwingUtilities.getWindowAncestor(showing(AbstractButton.class, b -> buttonText.equals(b.getText())));
	}

	/**
	 * Starts the program as its main does, on a thread of its own, and answers its dialogs: the role
	 * (サーバ役 or クライアント役), for a client the string key, then the user name. Returns the main window once
	 * main has returned.
	 */
	public static JFrame start(String role, String key, String name) throws Exception {
		standIn();
		Thread program = new Thread(() -> MainFrame.main(new String[0]));
		program.start();
		Window dialog = windowWith(role);
		click(dialog, role);
		click(dialog, "決定");
		if (key != null) {
			dialog = windowWith("照合");
			type(find(dialog, JTextField.class, field -> true), key);
			click(dialog, "照合");
		}
		dialog = windowWith("登録");
		type(find(dialog, JTextField.class, field -> true), name);
		click(dialog, "登録");
		program.join(15000);
		for (Window window : Window.getWindows()) {
			if (window instanceof MainFrame && !program.isAlive()) {
				return (JFrame) window;
			}
		}
		throw new AssertionError("the main window did not come up");
	}
}
