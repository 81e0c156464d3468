/*
 * Modal startup dialog that asks for a published string key and checks it against a remote
 * service. A key listener enables the check button while the text field is not empty. Each click
 * starts a CheckCrypt worker, which posts the key over HTTP and reports its progress in the
 * progress bar. When the reply passes, done() stores the key in StaticData.criptedString and hides
 * the dialog. Closing the window from its frame exits the application.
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
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * 起動時の暗号化文字列照合ダイアログ。
 * <p>公開された暗号化文字列を入力し、照合する。</p>
 */
public class DialogCheckCrypt extends JDialog{
	private static final long serialVersionUID = -4292153173130737075L;
	/**
	 * The button, text field and progress bar are shared by the constructor, the input panel and
	 * the worker.
	 */
	JButton button;
	JTextField textField;
	JProgressBar progressBar;

	/**
	 * Swingワーカースレッドクラス
	 * <p>暗号化文字列の照合を処理する</p>
	 */
	class CheckCrypt extends SwingWorker<String, String>{
		private String cryptString;
		CheckCrypt(String cryptString){
			this.cryptString = cryptString;
		}
		@Override
		protected String doInBackground() throws Exception {
			// The result becomes "error" only when a reply line is exactly "error". An empty
			// reply, or any other text, leaves it as "ok".
			String result = "ok";
			// 接続先
			URL url = new URL("http://crypt-check.example/CheckCrypt.php");
			// 接続を開く
			URLConnection uc = url.openConnection();
			// 出力(POST)を可能に
			uc.setDoOutput(true);
			// 表示更新
			publish("照合しています");
			// The body is form-encoded as crypt=<UTF-8 percent-encoded key>. Closing the stream
			// finishes the request body before the response is read.
			PrintStream ps = new PrintStream(uc.getOutputStream());
			ps.print("crypt=" + URLEncoder.encode(cryptString, "UTF-8"));
			ps.close();
			// サーバからの返答
			String s;
			final String ERROR = "error";
			// try-with-resources closes the reader even if reading throws.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(uc.getInputStream(), "UTF-8"))) {
				// Stops at the first exact "error" line. Lines that differ only in case or spacing
				// do not count.
				while((s = reader.readLine()) != null){
					if(s.equals(ERROR)){
						result = ERROR;
						break;
					}
				}
			}
			// 照合結果を表示
			if(result.equals(ERROR)){
				publish("照合できませんでした。使われていない文字列鍵の可能性があります");
			}else{
				publish("照合に成功しました");
			}
			// This value reaches done() through get().
			return result;
		}
		/**
		 * doInBackgroundによる中間処理の経過状況を表示する。
		 */
		@Override
		public void process(List<String> chunks) {
			// process runs on the event thread with batched publish calls; the last string in a
			// batch is the one left visible.
			for (final String string : chunks) {
				progressBar.setString(string);
			}
		}
		@Override
		public void done(){
			try {
				// get() rethrows any exception from doInBackground, such as a failed connection,
				// wrapped in ExecutionException.
				String result = this.get();
				// On "error" the dialog stays open, showing the failure message published by the
				// worker, and the user can retry.
				if(result.equals("ok")){
					// 暗号化文字列を保持
					StaticData.criptedString = cryptString;
					// ダイアログを閉じる
					setVisible(false);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
				// A failed request or read ends up here, and the dialog remains open with this
				// message.
				progressBar.setString("通信エラーのため照合できませんでした");
			}
			// ボタンを使用可能に
			button.setEnabled(true);
		}
	}

	/**
	 * Lays out the key input, the check button and the progress bar in one column. The button
	 * starts disabled until text is typed.
	 */
	DialogCheckCrypt(){
		// ルックアンドフィールの設定
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// タイトル
		setTitle("SLS起動準備");
		// サイズ
		setPreferredSize(new Dimension(300, 200));
		// サイズ変更不可
		setResizable(false);
		// モーダル
		setModal(true);
		// ウィンドウリスナー
		addWindowListener(new WindowAdapter(){
			// ウィンドウが閉じられている最中
			public void windowClosing(WindowEvent e){
				System.exit(0);
			}
			// ウィンドウが閉じられた
			public void windowClosed(WindowEvent e){
				System.exit(0);
			}
		});

		// 処理パネル作成
		JPanel panel = new JPanel();
		// 文字列鍵入力パネル
		JPanel panelInputConnection = new PanelInputConnection();
		// ボタン(照合)
		button = new JButton("照合");
		// アクションリスナー
		button.addActionListener(new ActionListener(){
			// Every click starts a new, independent worker with the field's current text.
			@Override
			public void actionPerformed(ActionEvent e){
				// 入力された文字列を取得
				String crypt = textField.getText();
				// ワーカースレッド起動
				new CheckCrypt(crypt).execute();
			}
		});
		// プログレスバー
		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		// レイアウト
		GridBagLayout layout = new GridBagLayout();
		panel.setLayout(layout);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		// With weightx set and fill HORIZONTAL kept in the reused gbc, all three rows stretch to
		// the column's width.
		gbc.weightx = 100;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		layout.setConstraints(panelInputConnection, gbc);
		gbc.gridx = 0;
		gbc.gridy = 1;
		layout.setConstraints(button, gbc);
		gbc.gridx = 0;
		gbc.gridy = 2;
		layout.setConstraints(progressBar, gbc);
		// 処理パネルに格納
		panel.add(panelInputConnection);
		panel.add(button);
		panel.add(progressBar);
		// ダイアログに処理パネルを格納
		add(panel);
		// フレームサイズを整える
		pack();
		// 画面中央に表示される
		setLocationRelativeTo(null);
		// ボタンを使用不可に
		button.setEnabled(false);
	}

	/**
	 * 暗号化文字列入力パネルクラス
	 * <p>照合する、暗号化文字列の入力を促す</p>
	 */
	class PanelInputConnection extends JPanel{
		private static final long serialVersionUID = 2058830913525843317L;
		PanelInputConnection(){
			setBorder(new TitledBorder(new EtchedBorder(), "公開された文字列鍵を入力し、[照合]ボタンを押下してください"));
			setLayout(new BorderLayout());
			// The field is 60 columns wide and is assigned to the outer field so the button
			// listener can read it.
			textField = new JTextField(60);
			textField.addKeyListener(new KeyAdapter(){
				public void keyReleased(KeyEvent e){
					// Checked on every key release, so the button follows whether the field is
					// empty after typing or deleting.
					if(textField.getText().length() > 0){
						button.setEnabled(true);
					}else{
						button.setEnabled(false);
					}
				}
			});
			add(textField, BorderLayout.CENTER);
		}
	}
}
