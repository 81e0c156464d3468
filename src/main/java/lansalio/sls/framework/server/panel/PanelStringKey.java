/*
 * Shows the value of StaticData.criptedString in a read-only text field beside a button that
 * copies that value to the system clipboard. The field reads the value once at construction, while
 * the button reads it on every click. So a later change to the value reaches the clipboard but not
 * the field.
 */
package lansalio.sls.framework.server.panel;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import lansalio.sls.framework.main.StaticData;

public class PanelStringKey extends JPanel{

	private static final long serialVersionUID = -4031853358742316254L;

	public PanelStringKey() {
		setBorder(new TitledBorder(new EtchedBorder(), "文字列鍵をコピーしてクライアントに公開してください"));

		setLayout(new BorderLayout());

		JButton button=new JButton("文字列鍵をクリップボードにコピー");
		button.setToolTipText("ボタンを押すと文字列鍵をクリップボードにコピーすることができます");
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
		        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		        StringSelection selection = new StringSelection(StaticData.criptedString);
		        // StringSelection also implements ClipboardOwner, so the same object serves as
		        // both contents and owner.
		        clipboard.setContents(selection, selection);
			}
		});

		JTextField textField=new JTextField(StaticData.criptedString);
		textField.setToolTipText("文字列鍵は起動の度に新しく更新されますので、使いまわすことは基本的にできません");
		// Not editable, but the text can still be selected and copied by hand.
		textField.setEditable(false);

		add(button,BorderLayout.WEST);
		add(textField,BorderLayout.CENTER);
	}
}
