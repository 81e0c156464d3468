/*
 * Checks that the string key tab shows StaticData.criptedString in its text field and that its
 * copy button puts the same text on the system clipboard.
 */
package lansalio.sls.framework.server.panel;

import static lansalio.sls.framework.TestSupport.click;
import static lansalio.sls.framework.TestSupport.edt;
import static lansalio.sls.framework.TestSupport.find;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import lansalio.sls.framework.main.StaticData;

/** The string key tab. */
class PanelStringKeyTest {

	@Test
	void showsTheKeyAndPutsItOnTheClipboard() throws Exception {
		// The key is set before the panel is built, because the field's text is checked straight
		// after construction.
		StaticData.criptedString = "5f0c2a9e81d4b7f3";
		PanelStringKey panel = edt(PanelStringKey::new);
		assertEquals("5f0c2a9e81d4b7f3", find(panel, JTextField.class, field -> true).getText());

		click(panel, "文字列鍵をクリップボードにコピー");
		assertEquals("5f0c2a9e81d4b7f3",
				Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}
}
