/*
 * Drives the sign-up and key-check dialogs and checks both what they show and what the web server
 * then holds. A dialog is created through edt, opened with show, filled in with type and click,
 * and then either closes on success or stays with an error on its progress bar, which staysWith
 * checks. The tests share static state (StaticData.actor, StaticData.criptedString and the
 * SLSProperties singleton), so each sets what it needs before building a dialog.
 */
package lansalio.sls.framework.main;

import static lansalio.sls.framework.TestSupport.click;
import static lansalio.sls.framework.TestSupport.edt;
import static lansalio.sls.framework.TestSupport.find;
import static lansalio.sls.framework.TestSupport.post;
import static lansalio.sls.framework.TestSupport.run;
import static lansalio.sls.framework.TestSupport.serverKey;
import static lansalio.sls.framework.TestSupport.type;
import static lansalio.sls.framework.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import lansalio.sls.framework.common.SLSProperties;

/** Server sign-up, client key check, client sign-up, and the error answers they branch on. */
class SignUpTest {

	/** Shows a modal dialog as the program does, without holding up the test. */
	static <D extends JDialog> D show(D dialog) throws Exception {
		// setVisible(true) on a modal dialog blocks until the dialog closes, so it is queued with
		// invokeLater and the test waits for isShowing instead.
		SwingUtilities.invokeLater(() -> dialog.setVisible(true));
		waitFor("the dialog", dialog::isShowing);
		return dialog;
	}

	/** Waits for the message on the dialog's bar and checks that the dialog stays. */
	static void staysWith(JDialog dialog, JProgressBar bar, String message) throws Exception {
		// The message is polled because it is set some time after the click; checking isShowing
		// afterwards proves the failure did not close the dialog.
		waitFor(message, () -> message.equals(bar.getString()));
		assertTrue(edt(dialog::isShowing));
	}

	@Test
	void theNameTakesSixteenCharactersCountsWhatIsLeftAndIsNeededFor登録() throws Exception {
		// With no stored name, 登録 must start disabled, so its state below depends only on what is
		// typed.
		SLSProperties.getInstance().userName = "";
		DialogUserNameSetting dialog = edt(DialogUserNameSetting::new);
		assertFalse(dialog.button.isEnabled());
		JLabel left = find(dialog, JLabel.class, label -> label.getText().startsWith("残り"));

		type(dialog.textField, "abc");
		assertTrue(edt(dialog.button::isEnabled));
		assertEquals("残り13文字", edt(left::getText));
		// Sixteen characters fill the field, so the extra insert at offset 16 is refused and the
		// counter reads 16 - 16 = 0; after "abc" it read 16 - 3 = 13.
		type(dialog.textField, "0123456789abcdef");
		run(() -> dialog.textField.getDocument().insertString(16, "g", null));
		assertEquals("0123456789abcdef", edt(dialog.textField::getText));
		assertEquals("残り0文字", edt(left::getText));
		type(dialog.textField, "");
		assertFalse(edt(dialog.button::isEnabled));

		// A stored name is copied into a new dialog, which then enables 登録 at once.
		SLSProperties.getInstance().userName = "hanako";
		DialogUserNameSetting again = edt(DialogUserNameSetting::new);
		assertEquals("hanako", again.textField.getText());
		assertTrue(again.button.isEnabled());
	}

	@Test
	void aServerSignsUpForAKeyAndANameInUseOrEmptyKeepsTheDialog() throws Exception {
		StaticData.actor = StaticData.Actor.SERVER;
		DialogUserNameSetting dialog = show(edt(DialogUserNameSetting::new));
		type(dialog.textField, "ichiro");
		click(dialog, "登録");
		waitFor("the dialog to close", () -> !dialog.isShowing());
		assertEquals("ichiro", SLSProperties.getInstance().userName);
		// CheckCrypt.php answering ok proves that the key kept in StaticData.criptedString is one
		// the web server issued.
		assertEquals(List.of("ok"), post("http://crypt-check.example/CheckCrypt.php", "crypt", StaticData.criptedString));

		DialogUserNameSetting second = show(edt(DialogUserNameSetting::new));
		type(second.textField, "ichiro");
		click(second, "登録");
		staysWith(second, second.progressBar, "既に登録済みです。別の名前に変更してください");

		// An empty name cannot get past the disabled button, so the request is run directly to
		// reach the server's other error answer.
		run(() -> second.new SetUserNameForServer("").execute());
		staysWith(second, second.progressBar, "登録に失敗しました。別の名前に変更してください");
	}

	@Test
	void onlyAKeyThatARunningServerHoldsPassesTheCheck() throws Exception {
		String key = serverKey("jiro");
		DialogCheckCrypt dialog = show(edt(DialogCheckCrypt::new));
		assertFalse(edt(dialog.button::isEnabled));
		// The key with one extra character is unknown, so 照合 fails and the dialog stays; only the
		// exact key closes it and is kept.
		type(dialog.textField, key + "0");
		click(dialog, "照合");
		staysWith(dialog, dialog.progressBar, "照合できませんでした。使われていない文字列鍵の可能性があります");

		type(dialog.textField, key);
		click(dialog, "照合");
		waitFor("the dialog to close", () -> !dialog.isShowing());
		assertEquals("照合に成功しました", dialog.progressBar.getString());
		assertEquals(key, StaticData.criptedString);
	}

	@Test
	void aClientSignsUpUnderTheKeyOnceAndNotUnderAnUnknownKey() throws Exception {
		StaticData.actor = StaticData.Actor.CLIANT;
		String key = serverKey("saburo");
		StaticData.criptedString = key;
		DialogUserNameSetting dialog = show(edt(DialogUserNameSetting::new));
		type(dialog.textField, "shiro");
		click(dialog, "登録");
		waitFor("the dialog to close", () -> !dialog.isShowing());
		assertEquals("shiro", SLSProperties.getInstance().userName);
		// The client's name is stored under the server's key, so the client list for that key
		// holds it.
		assertEquals(List.of("shiro"), post("http://server.example/UpdateCliantList.php", "key", key));

		DialogUserNameSetting second = show(edt(DialogUserNameSetting::new));
		type(second.textField, "shiro");
		click(second, "登録");
		staysWith(second, second.progressBar, "既に登録済みです。別の名前に変更してください");

		// An unknown key gives a different message from the duplicate name above.
		StaticData.criptedString = key + "0";
		type(second.textField, "goro");
		click(second, "登録");
		staysWith(second, second.progressBar, "登録に失敗しました。別の名前に変更してください");
	}
}
