/*
 * Checks the client list tab's 更新 against the clients signed up under the server's string key.
 * With no clients it shows a message and no boxes; signed-up names become selected check boxes in
 * sign-up order; an unknown key gives an error and clears the boxes.
 */
package lansalio.sls.framework.server.panel;

import static lansalio.sls.framework.TestSupport.click;
import static lansalio.sls.framework.TestSupport.edt;
import static lansalio.sls.framework.TestSupport.post;
import static lansalio.sls.framework.TestSupport.serverKey;
import static lansalio.sls.framework.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;

import lansalio.sls.framework.main.StaticData;

/** The client list tab's 更新. */
class PanelServerCliantListTest {

	void update(PanelServerCliantList panel, String message) throws Exception {
		click(panel, "更新");
		// Waiting for both the enabled button and the exact message keeps the test from reading
		// the message left by the previous update.
		waitFor(message, () -> panel.button.isEnabled() && message.equals(panel.progressBar.getString()));
	}

	/** The names on the selected check boxes. */
	List<String> checkBoxes(PanelServerCliantList panel) throws Exception {
		// Every child of box is cast to JCheckBox, so any other kind of component there would make
		// the cast throw.
		return edt(() -> Arrays.stream(panel.box.getComponents()).map(JCheckBox.class::cast)
				.filter(JCheckBox::isSelected).map(JCheckBox::getText).collect(Collectors.toList()));
	}

	@Test
	void listsTheSignedUpClientsSaysWhenThereAreNoneAndReportsAnError() throws Exception {
		String key = serverKey("list-owner");
		StaticData.criptedString = key;
		PanelServerCliantList panel = edt(PanelServerCliantList::new);
		update(panel, "現在、閲覧中のクライアントはいません");
		assertEquals(List.of(), checkBoxes(panel));

		post("http://sls-server.example/SetUserNameForCliant.php", "key", key, "name", "bob");
		post("http://sls-server.example/SetUserNameForCliant.php", "key", key, "name", "キャロル");
		update(panel, "クライアントリストを更新しました");
		assertEquals(List.of("bob", "キャロル"), checkBoxes(panel));

		StaticData.criptedString = key + "0";
		update(panel, "クライアントリストの更新に失敗しました");
		assertTrue(checkBoxes(panel).isEmpty());
	}
}
