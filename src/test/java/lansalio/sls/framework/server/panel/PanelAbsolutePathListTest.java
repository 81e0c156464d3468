/*
 * Tests the panel that lists chosen folders and files and publishes their sources to the web
 * server under the string key. The chosen paths live in StaticData's two tree sets and are seeded
 * from SLSProperties.absolutePaths, a comma-separated list, when the settings panel is built.
 * Publishing disables the publish button until it has finished, so publish waits for the button to
 * be enabled again before any result is read.
 */
package lansalio.sls.framework.server.panel;

import static lansalio.sls.framework.TestSupport.button;
import static lansalio.sls.framework.TestSupport.click;
import static lansalio.sls.framework.TestSupport.edt;
import static lansalio.sls.framework.TestSupport.find;
import static lansalio.sls.framework.TestSupport.post;
import static lansalio.sls.framework.TestSupport.run;
import static lansalio.sls.framework.TestSupport.serverKey;
import static lansalio.sls.framework.TestSupport.showing;
import static lansalio.sls.framework.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lansalio.sls.framework.common.SLSProperties;
import lansalio.sls.framework.main.StaticData;

/** Choosing folders and files, publishing them, and the choice kept in SLS.properties. */
class PanelAbsolutePathListTest {
	static final String SOURCES = "http://www.server.example/app/GetSourceCodeList.php";

	@TempDir
	Path dir;

	@BeforeEach
	void nothingChosenYet() {
		// The tree sets are static and shared by all tests, so entries left over from another test
		// would show up in the lists.
		StaticData.treeSetFolderAbsolutePath.clear();
		StaticData.treeSetFileAbsolutePath.clear();
	}

	void publish(PanelAbsolutePathList panel) throws Exception {
		click(panel, "公開する");
		waitFor("the publishing", panel.buttonPublish::isEnabled);
	}

	@Test
	void theLastChoiceIsListedAndPublishedWithItsCharsetsAndARemovedEntryLeavesTheWebServer() throws Exception {
		Path folder = Files.createDirectories(dir.resolve("src"));
		Files.writeString(folder.resolve("A.java"), "class A {\n}");
		Files.writeString(folder.resolve("B.java"), "class B {}");
		// X.java lies in a subfolder; the expected list of three files leaves it out, so only
		// files directly inside a chosen folder are published.
		Files.createDirectories(folder.resolve("inner")).resolve("X.java").toFile().createNewFile();
		Path single = Files.createDirectories(dir.resolve("other")).resolve("C.java");
		// C.java is written in Shift_JIS, so reading its first line back as "// 日本語" depends on
		// the file panel's charset being set to Shift_JIS before publishing.
		Files.write(single, "// 日本語\nclass C {}".getBytes(Charset.forName("Shift_JIS")));
		String key = serverKey("publisher");
		StaticData.criptedString = key;
		SLSProperties.getInstance().absolutePaths = folder + "," + single + ",";

		PanelServerSourceCodeSetting setting = edt(PanelServerSourceCodeSetting::new);
		PanelAbsolutePathList panel = find(setting, PanelAbsolutePathList.class, list -> true);
		assertEquals(List.of(folder.toString()), Collections.list(panel.panelFolder.model.elements()));
		assertEquals(List.of(single.toString()), Collections.list(panel.panelFile.model.elements()));
		run(() -> panel.panelFile.comboBox.setSelectedItem("Shift_JIS"));
		publish(panel);

		assertEquals("3件のファイルを公開しました", PanelServerSourceCodeSetting.labelStatus.getText());
		assertEquals(100, PanelServerSourceCodeSetting.progressBar.getValue());
		// The expected order, other/C.java before src/A.java and src/B.java, is path order, not
		// the order in which the paths were chosen.
		assertEquals(List.of(single.toString(), folder.resolve("A.java").toString(), folder.resolve("B.java").toString()),
				post(SOURCES, "key", key));
		// A download answers with a header line (file name, last-modified time and path, joined by
		// <>) followed by the contents, one line per element.
		assertEquals(List.of("A.java<>" + folder.resolve("A.java").toFile().lastModified() + "<>" + folder.resolve("A.java"),
				"class A {", "}"), post("http://www.server.example/app/DownLoadSourceCode.php", "key", key, "path",
						folder.resolve("A.java").toString()));
		assertEquals("// 日本語", post("http://www.server.example/app/DownLoadSourceCode.php", "key", key, "path",
				single.toString()).get(1));

		run(() -> panel.panelFile.list.setSelectedIndex(0));
		click(panel.panelFile, "削除");
		// Removing the file leaves only the folder, written back as "folder," with its trailing
		// comma; publishing again drops C.java from the web server's list.
		assertEquals(folder + ",", StaticData.getAbsolutePathFromTreeSetFolderAbsolutePathAndTreeSetFileAbsolutePath());
		publish(panel);
		assertEquals(List.of(folder.resolve("A.java").toString(), folder.resolve("B.java").toString()),
				post(SOURCES, "key", key));
	}

	@Test
	void aFolderIsAddedThroughTheFileChooser() throws Exception {
		PanelAbsolutePathList panel = edt(PanelAbsolutePathList::new);
		// The click opens a modal file chooser, so it is queued with invokeLater and the chooser
		// is looked up once it is showing.
		SwingUtilities.invokeLater(() -> button(panel.panelFolder, "追加").doClick());
		JFileChooser chooser = showing(JFileChooser.class, c -> true);
		File folder = dir.toFile();
		run(() -> {
			chooser.setSelectedFile(folder);
			chooser.approveSelection();
		});
		waitFor("the folder in the list", () -> panel.panelFolder.model.contains(folder.getAbsolutePath()));
		assertEquals(List.of(folder.getAbsolutePath()), List.copyOf(StaticData.treeSetFolderAbsolutePath));
	}
}
