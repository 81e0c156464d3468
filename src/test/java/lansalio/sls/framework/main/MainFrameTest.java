/*
 * Starts the whole program as a server user after deleting SLS.properties, then checks the result
 * end to end: the properties file is written again, the web server accepts the stored string key,
 * the main window holds five tabs with a real size, and the log tab records the welcome, user
 * name, role and properties load.
 */
package lansalio.sls.framework.main;

import static lansalio.sls.framework.TestSupport.find;
import static lansalio.sls.framework.TestSupport.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.TextArea;
import java.io.File;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

import lansalio.sls.framework.TestSupport;
import lansalio.sls.framework.server.panel.Log;

/** From the program's start: a server signs up and gets its main window and log. */
class MainFrameTest {

	@Test
	void aServerStartsSignsUpAndGetsFiveLaidOutTabsAndTheLog() throws Exception {
		// Deleting the file first makes this a first run, so the exists check below proves that
		// start-up wrote it.
		new File("SLS.properties").delete();
		JFrame frame = TestSupport.start("サーバ役", null, "hanako");

		assertTrue(new File("SLS.properties").exists());
		assertEquals(List.of("ok"), post("http://crypt-check.example/CheckCrypt.php", "crypt", StaticData.criptedString));
		JTabbedPane tabs = find(frame, JTabbedPane.class, pane -> true);
		assertEquals(5, tabs.getTabCount());
		assertEquals("文字列鍵を取得する", tabs.getTitleAt(0));
		assertEquals("ログ", tabs.getTitleAt(4));
		assertTrue(tabs.getWidth() > 0 && tabs.getHeight() > 0);

		String log = find(Log.out, TextArea.class, area -> true).getText();
		assertTrue(log.contains("へようこそ"), log);
		assertTrue(log.contains("ユーザ名：hanako"), log);
		assertTrue(log.contains("役：SERVER"), log);
		assertTrue(log.contains("プロパティファイル読み込み結果"), log);
	}
}
