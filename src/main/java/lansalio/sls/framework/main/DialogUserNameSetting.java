/*
 * Collects a user name in a modal dialog and registers it with a web server by HTTP POST.
 * LimitDocument caps the text field at 16 characters. Each edit updates the shared userName field,
 * a remaining-count label and the register button. The button starts one of two SwingWorkers,
 * chosen by StaticData.actor: the server worker sends the name and stores the reply in
 * StaticData.criptedString, while the client worker sends that stored key with the name. On "ok",
 * done() copies the field text into SLSProperties and hides the dialog; closing the window exits
 * the process.
 */
package lansalio.sls.framework.main;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.swing.text.StyleConstants;

import lansalio.sls.framework.common.SLSProperties;

/**
 * ユーザー名設定ダイアログ <br>
 * 2回目以降はユーザー名が設定ファイルからロードされている。<br>
 * 閉じるボタンと入力が無いと（登録ボタンがを押せないため）
 * 次の画面に進めない。<br>
 * 
 */
public class DialogUserNameSetting extends JDialog {
	private static final long serialVersionUID = 2269474236164066387L;

	/**
	 * クライアントユーザー名登録プログレスバー <br>
	 */
	class SetUserNameForCliant extends SwingWorker<String, String> {
		String name;

		/**
		 * Runs on the event thread inside the button handler, so the form is locked before
		 * execute() starts the request.
		 */
		public SetUserNameForCliant(String name) {
			this.name = name;
			progressBar.setIndeterminate(true);
			textField.setEnabled(false);
			button.setEnabled(false);
		}

		/**
		 * Runs off the event thread. A reply line equal to "error" or "error:1" returns "error" at
		 * once with a message; any other line, or an empty reply, leads to "ok". Connection or
		 * read failures reach done() as an ExecutionException.
		 */
		@Override
		protected String doInBackground() throws Exception {
			// 接続するページのURLを設定
			String address = "http://sls-server.example/SetUserNameForCliant.php";
			URL url = new URL(address);

			//
			// HTTPコネクション作成
			//
			URLConnection uc = url.openConnection();
			// HTTP POSTの許可設定
			uc.setDoOutput(true);

			//
			// 通信
			//
			publish("ユーザ名の登録中です");
			// データ送信
			PrintStream ps = new PrintStream(uc.getOutputStream());
			// Only the name is URL-encoded, so "a b" is sent as "a+b"; the key is
			// StaticData.criptedString, which this worker reads but never sets.
			ps.print("key=" + StaticData.criptedString + "&name=" + URLEncoder.encode(name, "UTF-8"));
			ps.close();
			// 結果受け取り
			BufferedReader reader = new BufferedReader(new InputStreamReader(uc.getInputStream(), "UTF-8"));
			String s;
			while ((s = reader.readLine()) != null) {
				if (s.equals("error")) {
					// 不明なエラー
					publish("登録に失敗しました。別の名前に変更してください");
					reader.close();
					return "error";
				} else if (s.equals("error:1")) {
					// 重複エラー
					publish("既に登録済みです。別の名前に変更してください");
					reader.close();
					return "error";
				} else {
					// Stores the outer userName field as it stood after the last edit; done()
					// writes the field text again on "ok".
					SLSProperties.getInstance().userName = userName;
				}
			}
			reader.close();

			publish("登録に成功しました");
			return "ok";
		}

		/**
		 * Runs on the event thread with batched publish() messages; only the last message of a
		 * batch stays on the bar.
		 */
		@Override
		public void process(List<String> chunks) {
			for (String string : chunks) {
				progressBar.setString(string);
			}
		}

		/**
		 * Only "ok" saves the name and hides the dialog, which lets the caller's modal
		 * setVisible(true) return; on "error" the dialog stays open with the message shown. The
		 * field is always re-enabled, but the button stays off until a key release with non-empty
		 * text.
		 */
		@Override
		public void done() {
			try {
				String s = get();
				if (s.equals("ok")) {
					SLSProperties.getInstance().userName = textField.getText();
					setVisible(false);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
				progressBar.setString("通信エラーのため登録に失敗しました");
			}

			progressBar.setIndeterminate(false);
			button.setEnabled(false);
			textField.setEnabled(true);
		}

	}

	/**
	 * サーバーユーザー名登録プログレスバー <br>
	 */
	class SetUserNameForServer extends SwingWorker<String, String> {
		String name;

		public SetUserNameForServer(String name) {
			this.name = name;
			progressBar.setIndeterminate(true);
			textField.setEnabled(false);
			button.setEnabled(false);
		}

		/**
		 * Like the client worker, but it sends only the name and also fails on "error:2". Each
		 * other line overwrites StaticData.criptedString, so the last one wins; that field is the
		 * key the other requests send.
		 */
		@Override
		protected String doInBackground() throws Exception {
			// 接続するページのURLを設定
			String address = "http://sls-server.example/SetUserNameForServer.php";
			URL url = new URL(address);

			//
			// HTTPコネクション作成
			//
			URLConnection uc = url.openConnection();
			// HTTP POSTの許可設定
			uc.setDoOutput(true);

			//
			// 通信
			//
			publish("ユーザ名の登録中です");
			// データ送信
			PrintStream ps = new PrintStream(uc.getOutputStream());
			ps.print("name=" + URLEncoder.encode(name, "UTF-8"));
			ps.close();
			// 結果受け取り
			BufferedReader reader = new BufferedReader(new InputStreamReader(uc.getInputStream(), "UTF-8"));
			String s;
			while ((s = reader.readLine()) != null) {
				if (s.equals("error")) {
					// 不明なエラー
					publish("登録に失敗しました。別の名前に変更してください");
					reader.close();
					return "error";
				} else if (s.equals("error:1")) {
					// 重複エラー
					publish("既に登録済みです。別の名前に変更してください");
					reader.close();
					return "error";
				} else if (s.equals("error:2")) {
					// 文字列鍵取得失敗
					publish("文字列鍵の取得に失敗しました");
					reader.close();
					return "error";
				} else {
					StaticData.criptedString = s;
				}
			}
			reader.close();
			publish("ユーザ名の登録と文字列鍵の取得に成功しました");
			return "ok";
		}

		@Override
		public void process(List<String> chunks) {
			for (String string : chunks) {
				progressBar.setString(string);
			}
		}

		@Override
		public void done() {
			try {
				String s = get();
				if (s.equals("ok")) {
					SLSProperties.getInstance().userName = textField.getText();
					setVisible(false);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
				progressBar.setString("通信エラーのため登録に失敗しました");
			}
			button.setEnabled(false);
			textField.setEnabled(true);
			progressBar.setIndeterminate(false);

		}

	}

	/**
	 * Set from SLSProperties when the panel is built and again on each edit; the constructor reads
	 * it to set the button's first state.
	 */
	String userName = null;
	JButton button;
	JTextField textField;
	JProgressBar progressBar;

	/**
	 * コンストラクター <br>
	 */
	DialogUserNameSetting() {
		// UIをシステムのルックアンドフィールに変更
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		setTitle("SLS起動準備");
		setPreferredSize(new Dimension(300, 200));
		setResizable(false);
		// Modal: the caller's setVisible(true) blocks until done() hides the dialog or the user
		// closes it.
		setModal(true);
		// ウィンドウが閉じられたらシステムを終了する
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing without a successful registration ends the program instead of continuing
				// without a name.
				System.exit(0);
			}

			@Override
			public void windowClosed(WindowEvent e) {
				System.exit(0);
			}

		});

		// 大元となるパネル
		JPanel panel = new JPanel();
		// メインパネル
		JPanel panelUserNameSetter = new PanelUserNameSetter();
		// 登録ボタン
		button = new JButton("登録");
		// If actor is neither value, pressing does nothing.
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				// サーバーユーザ名登録プログレスバー開始
				if (StaticData.actor == StaticData.Actor.SERVER) {
					new SetUserNameForServer(textField.getText()).execute();
				}
				// クライアントユーザ名登録プログレスバー開始
				else if (StaticData.actor == StaticData.Actor.CLIANT) {
					new SetUserNameForCliant(textField.getText()).execute();
				}

			}
		});

		// プログレスバー
		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);

		// 大元となるパネルにレイアウトマネージャを設定
		GridBagLayout layout = new GridBagLayout();
		panel.setLayout(layout);
		// One constraints object is reused; only gridy changes, which stacks the panel, button and
		// bar in a single column.
		GridBagConstraints gbc = new GridBagConstraints();
		// ボタン幅調整
		gbc.fill = GridBagConstraints.HORIZONTAL;

		// 設定したいコンポーネント(パネル)をセットする
		gbc.gridx = 0;
		gbc.gridy = 0;
		layout.setConstraints(panelUserNameSetter, gbc);
		// ボタンをセットする
		gbc.gridx = 0;
		gbc.gridy = 1;
		layout.setConstraints(button, gbc);
		// プログレスバーをセットする
		gbc.gridx = 0;
		gbc.gridy = 2;
		layout.setConstraints(progressBar, gbc);

		// 部品を配置
		panel.add(panelUserNameSetter);
		panel.add(button);
		panel.add(progressBar);
		add(panel);
		// コンポーネントの大きさを最小化する
		pack();
		// フレームを中央表示
		setLocationRelativeTo(null);

		// ユーザー名が無いと登録ボタンは押せない
		if (userName != null && userName.length() > 0) {
			// userName was loaded by the panel built above, so a saved name lets a returning user
			// register at once.
			button.setEnabled(true);
		} else {
			button.setEnabled(false);
		}

	}

	/**
	 * ユーザー名入力パネル <br>
	 * <p>
	 * 入力されたユーザー名はテキストフィールドの変更イベントを受けて
	 * <b>DialogUserNameSetting内のuserName</b>に保存する。<br>
	 * 保存されたユーザー名は以降の登録ボタンが押されたときに<br>
	 * サーバー、クライアントにそれぞれ送信され、登録処理が終わると<br>
	 * SLSPropertiesのuserNameに保存される。
	 * </p>
	 * 
	 * 
	 */
	class PanelUserNameSetter extends JPanel implements CaretListener {
		private static final long serialVersionUID = 2234122821349224150L;
		JLabel labelStringLimit;
		LimitDocument doc;

		/**
		 * コンストラクター <br>
		 * 登録されているユーザー名が存在する場合は表示する。
		 */
		PanelUserNameSetter() {
			// 枠線を設置
			setBorder(new TitledBorder(new EtchedBorder(), "※ユーザ名を入力してください（16文字まで）"));
			// レイアウトマネージャ設置
			setLayout(new BorderLayout(4, 0));

			// テキストフィールドを設置
			textField = new JTextField(24);
			doc = new LimitDocument(16);
			textField.setDocument(doc);
			// Caret events keep the counter current and disable the button when the field is
			// empty; only the key listener below enables it.
			textField.addCaretListener(this);
			textField.addKeyListener(new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					userName = textField.getText();
					if (userName.length() > 0) {
						button.setEnabled(true);
					} else {
						button.setEnabled(false);
					}
				}

			});

			// 制限文字数を表示を設置
			labelStringLimit = new JLabel("残り16文字");

			// 各パーツを配置
			add(textField, BorderLayout.CENTER);
			add(labelStringLimit, BorderLayout.EAST);

			// テキストフィールドにフォーカスを当てる
			textField.requestFocus();

			// ユーザー名が登録されていたら表示する。
			userName = SLSProperties.getInstance().userName;
			// null means no saved name. setText passes through LimitDocument, so a saved name over
			// 16 characters is refused and the field stays empty.
			if (userName != null) {
				textField.setText(userName);
				int length = doc.getMaxLength() - textField.getText().length();
				labelStringLimit.setText("残り" + ((length < 0) ? 0 : length) + "文字");
			}
		}

		/**
		 * テキストフィールド変更時に反応 <br>
		 */
		@Override
		public void caretUpdate(CaretEvent e) {
			// 残り文字数表示を更新
			int length = doc.getMaxLength() - textField.getText().length();
			// Example: 10 characters leave 6 (16 - 10); the clamp keeps the label from going below
			// 0.
			labelStringLimit.setText("残り" + ((length < 0) ? 0 : length) + "文字");

			if ((userName = textField.getText()).length() == 0) {
				button.setEnabled(false);
			}

		}

		/**
		 * 文字数制限クラス <br>
		 * コンストラクタに入力の最大文字数を設定する。
		 * 
		 */
		class LimitDocument extends PlainDocument {
			private static final long serialVersionUID = -7129509874720855134L;
			protected Integer max = null;

			LimitDocument(Integer max) {
				this.max = max;
			}

			/**
			 * Null strings are dropped; input-method composed text is inserted without the limit
			 * check.
			 */
			@Override
			public void insertString(int offs, String str, AttributeSet attr) throws BadLocationException {
				if (str == null)
					return;
				if (attr != null && attr.isDefined(StyleConstants.ComposedTextAttribute)) {
					super.insertString(offs, str, attr);
					return;
				}
				if (!canInsertString(str))
					return;
				super.insertString(offs, str, attr);
			}

			/**
			 * An insert that would exceed max is refused whole, not truncated: with 14 characters,
			 * "abc" makes 17 > 16 and adds nothing, while "ab" makes exactly 16 and is accepted. A
			 * null or negative max means no limit.
			 */
			private boolean canInsertString(String str) {
				if (max == null) {
					return true;
				} else if (max < 0) {
					return true;
				} else if ((textField.getText().length() + str.length()) > max) {
					return false;
				} else {
					return true;
				}
			}

			public Integer getMaxLength() {
				return max;
			}

			public void setMaxLength(Integer max) {
				this.max = max;
			}
		}
	}
}
