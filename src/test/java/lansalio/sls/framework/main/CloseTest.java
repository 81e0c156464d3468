/*
 * Checks what the program leaves behind when its main window closes. Each test runs this class's
 * main in a fresh JVM whose working directory is a temporary folder and whose HTTP goes through
 * the test's proxy settings. That main answers the sign-up dialogs, prints the key and tab titles,
 * and sends a window-closing event. The test then checks the exit status, the printed output, the
 * SLS.properties written in that folder, and the web server's answers.
 */
package lansalio.sls.framework.main;

import static lansalio.sls.framework.TestSupport.find;
import static lansalio.sls.framework.TestSupport.post;
import static lansalio.sls.framework.TestSupport.serverKey;
import static lansalio.sls.framework.TestSupport.standIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lansalio.sls.framework.TestSupport;

/**
 * Closing the main window. The program ends its JVM when its window closes, so each start runs in a
 * JVM of its own (Driver), in a working directory of its own.
 */
class CloseTest {

	/** Starts the program, signs up (role, name[, key]), prints the key and tab titles, and closes the window. */
	public static void main(String[] args) throws Exception {
		// Arguments are role, user name and, for a client, a key; a server run passes two and so
		// gets a null key.
		JFrame frame = TestSupport.start(args[0], args.length > 2 ? args[2] : null, args[1]);
		JTabbedPane tabs = find(frame, JTabbedPane.class, pane -> true);
		System.out.println("key=" + StaticData.criptedString);
		System.out.println("tabs=" + tabs.getTabCount() + " " + tabs.getTitleAt(0));
		// Sent on the event thread as WINDOW_CLOSING, the same event the title bar's close button
		// causes; the JVM must then exit by itself with status 0.
		SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
	}

	@TempDir
	Path dir;

	/** Runs the program in its own JVM in dir, and returns what it printed. */
	String runProgram(String... args) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The child gets this JVM's class path and proxy port, so it reaches the server already
		// started here instead of starting another.
		List<String> command = new java.util.ArrayList<>(List.of(java, "-cp", System.getProperty("java.class.path"),
				"-Dhttp.proxyHost=localhost", "-Dhttp.proxyPort=" + standIn(), "-Dstubs.dir=" + System.getProperty("stubs.dir"),
				CloseTest.class.getName()));
		command.addAll(List.of(args));
		File out = dir.resolve("output.txt").toFile();
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(out).start();
		// Waits up to a minute. destroyForcibly then ensures no child outlives the test, while
		// ended still reports whether it stopped on its own.
		boolean ended = process.waitFor(60, TimeUnit.SECONDS);
		process.destroyForcibly().waitFor();
		String output = Files.readString(out.toPath());
		assertTrue(ended, "the program ends: " + output);
		assertEquals(0, process.exitValue(), output);
		return output;
	}

	Properties properties() throws Exception {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(dir.resolve("SLS.properties").toFile())) {
			properties.load(in);
		}
		return properties;
	}

	@Test
	void aClientClosingOnItsFirstRunSavesItsNameAndFrameAndLeavesTheWebServer() throws Exception {
		String key = serverKey("closer");
		String output = runProgram("クライアント役", "kiyoshi", key);

		assertTrue(output.contains("tabs=2 ソース"), output);
		Properties properties = properties();
		assertEquals("kiyoshi", properties.getProperty("userName"));
		// 800 by 300 is the frame size a first run saves when no properties file exists.
		assertEquals("800", properties.getProperty("frameWidth"));
		assertEquals("300", properties.getProperty("frameHeight"));
		// An empty client list shows that the closing client signed off.
		assertEquals(List.of(), post("http://server.example/UpdateCliantList.php", "key", key));
	}

	@Test
	void aServerClosingDropsItsDataOnTheWebServerAndKeepsItsChoiceOfPaths() throws Exception {
		Path folder = Files.createDirectories(dir.resolve("src"));
		// The frame is zeroed, the name is empty, and the folder is the saved path. Backslashes
		// are doubled because the properties format reads them as escapes.
		Files.writeString(dir.resolve("SLS.properties"), "frameX=0\nframeY=0\nframeWidth=0\nframeHeight=0\nuserName=\n"
				+ "absolutePaths=" + folder.toString().replace("\\", "\\\\"));
		String output = runProgram("サーバ役", "masako");

		assertTrue(output.contains("tabs=5 文字列鍵を取得する"), output);
		// The key is whatever follows key= up to the end of that line.
		String key = output.substring(output.indexOf("key=") + 4).split("\\R")[0];
		// After closing, the server's key no longer passes the check, and the answer is error.
		assertEquals(List.of("error"), post("http://crypt-check.example/CheckCrypt.php", "crypt", key));
		assertEquals("masako", properties().getProperty("userName"));
		// The saved paths still hold the folder, written with a trailing comma.
		assertEquals(folder + ",", properties().getProperty("absolutePaths"));
	}
}
