/*
 * Starts the application by building and showing the main window, then runs setup dialogs in turn:
 * a role choice, then a user-name dialog for a server, or a key check followed by a user-name
 * dialog for a client. After they return, it fills a tabbed pane according to StaticData.actor and
 * logs the settings. Closing the window sends a cleanup POST on the calling thread and saves the
 * window bounds into SLSProperties, plus the selected paths for a server. It then writes the
 * properties and exits.
 */
package lansalio.sls.framework.main;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import lansalio.sls.framework.common.PanelServerAndCliantContents;
import lansalio.sls.framework.common.SLSProperties;
import lansalio.sls.framework.server.panel.Log;
import lansalio.sls.framework.server.panel.PanelServerCliantList;
import lansalio.sls.framework.server.panel.PanelServerSourceCodeSetting;
import lansalio.sls.framework.server.panel.PanelStringKey;

/**
 * メインとなるフレーム <br>
 * 
 */
public class MainFrame extends JFrame {
	private static final long serialVersionUID = -2537458566143087365L;

	/**
	 * 公開ファイルを全消しするのに必要なプロセス（サーバー終了処理用） <br>
	 * 
	 */
	static class DeleteAllSourceCodeStatic extends SwingWorker<String, String> {
		/**
		 * Posts the key and the encoded user name; any reply line other than "ok" gives "error",
		 * and an empty reply gives "ok".
		 */
		@Override
		public String doInBackground() throws Exception {
			// 接続するページのURLを設定
			String address = "http://sls-server.example/DeleteServerAllData.php";
			URL url = new URL(address);
			// HTTPコネクション作成
			URLConnection uc = url.openConnection();
			// HTTP POSTの許可設定
			uc.setDoOutput(true);

			// データ送信
			PrintStream ps = new PrintStream(uc.getOutputStream());
			// URLEncoder.encode needs a non-null name, so this relies on the user name set during
			// startup.
			ps.print("key=" + StaticData.criptedString + "&name=" + URLEncoder.encode(SLSProperties.getInstance().userName, "UTF-8"));
			ps.close();
			// 結果受け取り（ok以外の行があればエラー）
			BufferedReader reader = new BufferedReader(new InputStreamReader(uc.getInputStream(), "UTF-8"));
			String s;
			while ((s = reader.readLine()) != null) {
				if (!s.equals("ok")) {
					reader.close();
					return "error";
				}
			}
			reader.close();
			return "ok";
		}
	}

	/**
	 * クライアント終了時の処理 <br>
	 * 
	 */
	static class destructorForCliant extends SwingWorker<String, String> {
		/**
		 * Same request body and result rule as the server cleanup, for a closing client.
		 */
		@Override
		public String doInBackground() throws Exception {
			// 接続するページのURLを設定
			String address = "http://sls-server.example/DeleteCliantAllData.php";
			URL url = new URL(address);
			// HTTPコネクション作成
			URLConnection uc = url.openConnection();
			// HTTP POSTの許可設定
			uc.setDoOutput(true);

			// データ送信
			PrintStream ps = new PrintStream(uc.getOutputStream());
			ps.print("key=" + StaticData.criptedString + "&name=" + URLEncoder.encode(SLSProperties.getInstance().userName, "UTF-8"));
			ps.close();
			// 結果受け取り（ok以外の行があればエラー）
			BufferedReader reader = new BufferedReader(new InputStreamReader(uc.getInputStream(), "UTF-8"));
			String s;
			while ((s = reader.readLine()) != null) {
				if (!s.equals("ok")) {
					reader.close();
					return "error";
				}
			}
			reader.close();
			return "ok";
		}
	}

	/**
	 * コンストラクター <br>
	 * 
	 */
	public MainFrame() {
		// UIをシステムのルックアンドフィールに変更
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The closing listener added below calls System.exit itself after saving, so it runs
		// before this default action could apply.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setTitle("SideLanceSystem");
		setIgnoreRepaint(false);

		// プロパティーファイル読み込み
		SLSProperties.getInstance().loadProperties();
		// 初期ウィンドウサイズ設定
		setPreferredSize(new Dimension(800, 300));
		// ウィンドウ生成
		pack();
		// フレームを中央表示
		setLocationRelativeTo(null);
		// フレーム表示
		setVisible(true);

		// ログ挨拶
		Log.out.println("SideLanceSystemへようこそ");
		// サーバー、クライアント選択ダイアログ１
		DialogActorSetting dialog1 = new DialogActorSetting();
		// StaticData.actor is read right after this returns, so the role must be set by then.
		dialog1.setVisible(true);
		// サーバーの場合暗号チェック無しのダイアログ
		if (StaticData.actor == StaticData.Actor.SERVER) {
			// サーバーユーザー名設定ダイアログ２
			DialogUserNameSetting dialog2 = new DialogUserNameSetting();
			// DialogUserNameSetting is modal, so this returns only once registration succeeds;
			// closing it exits instead.
			dialog2.setVisible(true);
		}
		// クライアントの場合暗号チェック有りのダイアログ
		else if (StaticData.actor == StaticData.Actor.CLIANT) {
			// 暗号化キー設定ダイアログ２
			DialogCheckCrypt dialog2 = new DialogCheckCrypt();
			dialog2.setVisible(true);
			// クライアントユーザー名設定ダイアログ３
			DialogUserNameSetting dialog3 = new DialogUserNameSetting();
			dialog3.setVisible(true);
		}

		// レイアウトマネージャの設定（BorderLayout固定）
		setLayout(new BorderLayout());
		// The server gets five tabs and the client two; both end with the shared Log.out
		// component.
		if (StaticData.actor == StaticData.Actor.SERVER) {
			// タブパネル生成
			JTabbedPane tabbedPane = new JTabbedPane();
			// 文字列キータブ追加
			tabbedPane.add("文字列鍵を取得する", new PanelStringKey());
			// クライアントリスト（NG機能）タブ追加
			tabbedPane.add("クライアントリストを見る（NG機能未実装）", new PanelServerCliantList());
			// パス取得（サーバー専用）タブ追加
			tabbedPane.add("公開するファイルを選ぶ", new PanelServerSourceCodeSetting());
			// サーバー側ソース閲覧用タブ
			tabbedPane.add("公開されているソースコードを閲覧", new PanelServerAndCliantContents());
			// ログタブ追加
			tabbedPane.add("ログ", Log.out);
			// タブをフレームに配置
			add(tabbedPane);
		}
		// クライアントタイプタブ配置
		else if (StaticData.actor == StaticData.Actor.CLIANT) {
			// タブパネル生成
			JTabbedPane tabbedPane = new JTabbedPane();
			// クライアントソース閲覧用タブ
			tabbedPane.add("ソース", new PanelServerAndCliantContents());
			// ログタブ追加
			tabbedPane.add("ログ", Log.out);
			// タブをフレームに配置
			add(tabbedPane);
		}
		// 表示後に追加したタブを配置し直す
		validate();

		// システム情報表示
		Log.out.println("ユーザ名：" + SLSProperties.getInstance().userName);
		// Requires actor to be set by the setup dialogs.
		Log.out.println("役：" + StaticData.actor.name());
		Log.out.println(SLSProperties.getInstance().toString());

		// Registered after setup, since the cleanup requests use the key and user name set by the
		// dialogs.
		addWindowListener(new WindowClosingHandler());
	}

	/**
	 * ウィンドウが閉じる際に反応するメソッド <br>
	 * 
	 */
	class WindowClosingHandler extends WindowAdapter {
		/**
		 * Runs on the event thread and blocks it, because the cleanup POST runs synchronously and
		 * completes before System.exit. The bounds are then stored and server path selections are
		 * joined into one comma-separated string. writeProperties saves all of it before the exit.
		 */
		@Override
		public void windowClosing(WindowEvent e) {
			// ウィンドウが閉じたらサーバの場合は全データクリア
			if (StaticData.actor == StaticData.Actor.SERVER) {
				destructorForServer();
			}
			// ウィンドウが閉じたらクライアントの場合自身のことのみ削除
			else if (StaticData.actor == StaticData.Actor.CLIANT) {
				destructorForCliant();
			}
			// ウィンドウ座標保存
			SLSProperties.getInstance().frameX = getX();
			SLSProperties.getInstance().frameY = getY();
			// ウィンドウ幅保存
			SLSProperties.getInstance().frameWidth = getWidth();
			SLSProperties.getInstance().frameHeight = getHeight();

			// パスプロパティー保存（サーバー時専用機能）
			if (StaticData.actor == StaticData.Actor.SERVER) {
				SLSProperties.getInstance().absolutePaths = StaticData
						.getAbsolutePathFromTreeSetFolderAbsolutePathAndTreeSetFileAbsolutePath();
			}

			// プロパティーを保存してシステムを終了する
			SLSProperties.getInstance().writeProperties();
			System.exit(0);
		}

		/**
		 * Exits as well if the window is disposed rather than closed by the user.
		 */
		@Override
		public void windowClosed(WindowEvent e) {
			System.exit(0);
		}

	}

	/**
	 * 起動 <br>
	 * 
	 */
	public static void main(String[] args) {
		// Builds the UI on the thread that calls main, not on the event dispatch thread.
		new MainFrame();
	}

	/**
	 * サーバー終了時の処理 <br>
	 * 
	 */
	public static void destructorForServer() {
		// 終了する前に送り終えるよう、この場で実行する
		new DeleteAllSourceCodeStatic().run();
	}

	/**
	 * クライアント終了時の処理 <br>
	 * 
	 */
	public static void destructorForCliant() {
		// 終了する前に送り終えるよう、この場で実行する
		new destructorForCliant().run();
	}

}
