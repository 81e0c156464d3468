/*
 * A single shared panel, reached only through the static out field, whose print and println
 * methods append text to an embedded AWT TextArea; println adds the platform line separator.
 */
package lansalio.sls.framework.server.panel;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.TextArea;

import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class Log extends JPanel{

	private static final long serialVersionUID = 2481523342656539528L;

	/**
	 * Read once when the class loads, so println breaks lines the way the host platform expects.
	 */
	private static String crlf = System.getProperty("line.separator");

	public static final Log out = new Log();

	TextArea textArea;

	/**
	 * Private, so the out instance is the only Log that can exist.
	 */
	private Log(){
        setBorder(new TitledBorder(new EtchedBorder(), "ログ"));
        setToolTipText("ログを出力します");


        textArea=new TextArea();
        textArea.setFont(new Font("", Font.PLAIN, 12));

		setLayout(new BorderLayout());
		add(textArea);
	}

	public void print(String string) {
		textArea.append(string);
	}

	public void print(Object object) {
		// Calls toString directly, so a null argument throws NullPointerException; println(Object)
		// behaves the same.
		textArea.append(object.toString());
	}

	public void println(String string) {
		textArea.append(string + crlf);
	}

	public void println(Object object) {
		textArea.append(object.toString() + crlf);
	}
}
