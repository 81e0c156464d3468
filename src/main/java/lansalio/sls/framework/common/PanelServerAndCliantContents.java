/*
 * Builds a Swing content panel that fetches source files and 横槍 records from a server by HTTP
 * POST, keeps them in the shared StaticData maps and shows them in the tab pane. The download
 * button starts DownLoadSourceCodeAll, which clears both maps, fetches the list of paths, then
 * fetches each file and adds its tab on the event thread. The two surveillance panels start
 * GetSourceCodeDataList or GetAllSideLanceData, either from a manual update button or from a
 * polling daemon. Each of those workers, on success, chains into a diff worker that flags local
 * entries as updated, deleted or new and then refreshes the tabs. Every worker publishes progress
 * strings that its process method writes into the one shared status label.
 */
package lansalio.sls.framework.common;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import lansalio.sls.framework.main.StaticData;
import lansalio.sls.framework.server.panel.Log;

/**
 * Top-level content panel: a vertical split with the four control parts on top, the source tabs
 * below, and the status line at the bottom.
 */
public class PanelServerAndCliantContents extends JPanel{
	private static final long serialVersionUID = 8198598902153463262L;

	//----- フィールド・プロパティ -----//
	TabbedPaneContents tabbedPaneContents;			//	ソースコードタブ表示パネル
	/**
	 * Static, so every worker's process method writes to the same label; the constructor reassigns
	 * it, so the label of the most recently built panel is the one that receives the text.
	 */
	static JLabel labelStatus;		//	ステータス表示ラベル
	ButtonAllSourceCodeDownLoad buttonAllSourceCodeDownLoad;		//	全てのソースコードを開くボタン
	PanelServerSourceCodeListSurveillance panelServerSourceCodeListSurveillance;		//	サーバ上のソースコードリスト監視パネル
	PanelServerSideLanceListSurveillance panelServerSideLanceListSurveillance;	//	サーバ上の横槍リスト監視パネル
	ButtonSideLanceModeSelecting buttonSideLanceModeSelecting;		//	横槍モード選択ボタン

	//----- コンストラクタ -----//
	/**
	 * コンストラクタ
	 */
	public PanelServerAndCliantContents() {
		setBorder(new TitledBorder(new EtchedBorder(), "コンテンツ"));

		//	各部品インスタンス化
		this.tabbedPaneContents = new TabbedPaneContents();
		this.buttonAllSourceCodeDownLoad = new ButtonAllSourceCodeDownLoad();
		this.panelServerSourceCodeListSurveillance = new PanelServerSourceCodeListSurveillance();
		this.panelServerSideLanceListSurveillance = new PanelServerSideLanceListSurveillance();
		this.buttonSideLanceModeSelecting = new ButtonSideLanceModeSelecting();
		// Starts empty and is filled only by the workers' published progress messages.
		this.labelStatus = new JLabel("");
		this.labelStatus.setHorizontalAlignment(SwingConstants.TRAILING);

		//	ソースコードとサーバ監視パネル配置
		JPanel panelUpper = new JPanel();
		// A GridLayout with no arguments puts every added component in one row, each in an
		// equal-width column.
		panelUpper.setLayout(new GridLayout());
		panelUpper.add(this.buttonAllSourceCodeDownLoad);
		panelUpper.add(this.panelServerSourceCodeListSurveillance);
		panelUpper.add(this.panelServerSideLanceListSurveillance);
		panelUpper.add(this.buttonSideLanceModeSelecting);

		//	ソースコードタブ表示パネル配置
		JPanel panelMiddle = new JPanel();
		panelMiddle.setLayout(new GridLayout());
		panelMiddle.add(this.tabbedPaneContents);

		//	上下分割パネル
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerSize(10);
		// JSplitPane.add with no constraint fills the top slot first and then the bottom slot, so
		// the order of these two calls decides which pane sits above.
		splitPane.add(panelUpper);
		splitPane.add(panelMiddle);

		//	配置
		this.setLayout(new BorderLayout());
		this.add(splitPane, BorderLayout.CENTER);
		this.add(this.labelStatus, BorderLayout.SOUTH);

	}

	//----- 内部クラス：サーバ上の全てのソースコードをコンテンツとして開きダウンロードする。-----//
	/**
	 * サーバ上の全てのソースコードをコンテンツとして開きダウンロードするクラス
	 */
	class DownLoadSourceCodeAll extends SwingWorker<String,String> {

		/**
		 * Appended after every content line, so the stored contents always end with a separator
		 * and blank lines survive as empty lines.
		 */
		private String crlf = System.getProperty("line.separator");
		/**
		 * Filled on the worker thread in doInBackground and read only in done, after get has
		 * returned.
		 */
		ArrayList<SourceCordData> sourceCodeDataList = new ArrayList<SourceCordData>();	//	ソースコードデータリスト

		//	コンストラクタ
		/**
		 * コンストラクタ
		 */
		DownLoadSourceCodeAll() {
			//	全てのコントロールを不可に
			buttonAllSourceCodeDownLoad.setEnabled(false);
			// Runs on the thread that creates the worker (the button's event thread), so the old
			// tabs and maps are gone before any background request starts.
			tabbedPaneContents.removeAll();
			panelServerSourceCodeListSurveillance.setAllEnabled(false);
			panelServerSideLanceListSurveillance.setAllEnabled(false);

			//	ソースコードリストと横槍リストをクリア
			StaticData.treeMapSourceCodeData.clear();
			// Both maps are emptied, so the 横槍 poller's next diff flags nothing as deleted and
			// treats every server record as new.
			StaticData.treeMapSideLanceData.clear();
		}

		//	doInBackground()
		@Override
		public String doInBackground() throws Exception {

			ArrayList<String> absolutePathList = new ArrayList<String>();
			// Progress runs 25, 50, 75, 100 for the list request, then restarts at 25 for every
			// file fetched below.
			setProgress(25);
			//	サーバにソースコードリスト取得要求送信
			URL url = new URL("http://www.server.example/app/GetSourceCodeList.php");
			URLConnection uc = url.openConnection();
			// Enabling output makes the connection send a request body, so the exchange becomes a
			// POST.
			uc.setDoOutput(true);
			setProgress(50);
			publish("サーバのソースコードリスト取得要求送信中");
			PrintStream ps = new PrintStream(uc.getOutputStream());
			ps.print("key=" + StaticData.criptedString);	//	送信データセット
			ps.close();
			setProgress(75);
			publish("サーバのソースコードリスト受信中");

			//	フルパスリスト受信
			BufferedReader in = new BufferedReader(new InputStreamReader(
					uc.getInputStream(),"UTF-8"));
			String s;
			// Each response line is one absolute path; a line that is exactly "error" aborts the
			// whole run before any file is fetched.
			while((s = in.readLine()) != null) {	//	受信
				if (s.equals("error")) {
					in.close(); return "error";
				}
				absolutePathList.add(s);
			}
			in.close();

			//	リストが空の場合
			if(absolutePathList.isEmpty()) {
				setProgress(0);
				publish("公開されているソースコードはありませんでした");
				return "isEmpty";
			}
			setProgress(100);
			publish("ソースコードリスト受信完了");

			//	フルパスリストを元にソースコードデータを取得
			for(String absolutePath : absolutePathList) {
				setProgress(25);
				//	サーバにソースコードデータ取得要求送信
				URL url2 = new URL("http://www.server.example/app/DownLoadSourceCode.php");
				URLConnection uc2 = url2.openConnection();
				uc2.setDoOutput(true);
				setProgress(50);
				publish("ソースコード受信要求送信中");
				PrintStream ps2 = new PrintStream(uc2.getOutputStream());
				ps2.print("key=" + StaticData.criptedString + "&path=" +
						URLEncoder.encode(absolutePath, "UTF-8"));
				ps2.close();
				setProgress(75);
				publish("ソースコード受信中");

				//	データ受信
				BufferedReader in2 = new BufferedReader(new InputStreamReader(
						uc2.getInputStream(),"UTF-8"));
				String s2;

				// The first response line is a header "fileName<>lastModified<>absolutePath".
				// StringTokenizer treats '<' and '>' each as a delimiter and merges runs of them,
				// so "A.java<>1700<>/p/A.java" yields exactly three tokens, while a name
				// containing '<' or '>' yields more and fails the format check.
				SourceCordData sourceCordData = null;
				StringBuffer buf = new StringBuffer();		//		コンテンツデータリスト
				while((s2 = in2.readLine()) != null) {	//	データ受信
					if (s2.equals("error")) {
						setProgress(0);
						publish("サーバエラー"); in2.close(); return "error";
					}
					//	ソースコードデータの取得
					if(sourceCordData == null) { //	初回
						sourceCordData = new SourceCordData();
						sourceCordData.key = StaticData.criptedString;
						StringTokenizer st = new StringTokenizer(s2, "<>");
						if (st.countTokens() == 3) {
							sourceCordData.fileName = st.nextToken(); 		//	Fileを保存
							sourceCordData.lastModified = st.nextToken();	//	最終更新時間を保存
							sourceCordData.absolutePath = st.nextToken();	//	フルパスを保存
							publish("[ " + sourceCordData.fileName + " ] ダウンロード中");
						}
						else {
							setProgress(0);
							publish("データがフォーマットに一致しないため、受信に失敗しました");
							in2.close();
							return "error";
						}
					}
					//	コンテンツ取得
					else {
						// Every line after the header is file content.
						buf.append(s2 + crlf);
					}
				}
				in2.close();

				//	コンテンツデータを保存
				if(sourceCordData != null) {
					sourceCordData.contents = buf.toString();
					sourceCordData.title = sourceCordData.fileName;
				}

				// A response with no lines leaves sourceCordData null; that file is reported and
				// skipped while the loop goes on with the remaining paths.
				if((sourceCordData == null) || (sourceCordData.key == null) ||
						(sourceCordData.fileName == null) || (sourceCordData.lastModified == null) ||
						(sourceCordData.absolutePath == null) || (sourceCordData.contents == null)) {
					setProgress(0);
					publish("ソースコードの取得中にエラーが発生しました");
				}
				//	データを統合してリストにセット
				else {
					sourceCodeDataList.add(sourceCordData);
				}
			}
			setProgress(100);
			publish("ソースコードのダウンロード完了");
			return "ok";
		}

		//	process()
		@Override
		public void process(List<String> chunks) {
			// Chunks are applied in order and each setText overwrites the last, so only the newest
			// message stays visible.
			for (String string : chunks) {
				labelStatus.setText(string);
			}
		}

		//	done()
		@Override
		public void done() {

			try {
				// get rethrows any exception from doInBackground, such as an IOException from the
				// connection, wrapped in ExecutionException.
				String s = get();

				// Only "ok" reaches the tab-building branch; "error" and "isEmpty" fall through to
				// the disabling code at the bottom.
				if(s.equals("ok")) {
					//	リストに従いコンテンツを一枚ずつテキストエリアに展開
					for (SourceCordData sourceCodeItem : sourceCodeDataList) {
						publish("[ " + sourceCodeItem.fileName + " ] 展開中");
						//	タブと中身を追加
						tabbedPaneContents.addInitializeNewTabAndContents(sourceCodeItem);
						//	ソースコードリストに追加
						StaticData.treeMapSourceCodeData.put(sourceCodeItem.absolutePath, sourceCodeItem);
						publish("[ " + sourceCodeItem.fileName + " ] 展開しました");
					}
					//	全てのコントロールを可に
					buttonAllSourceCodeDownLoad.setEnabled(true);
					buttonAllSourceCodeDownLoad.requestFocus();
					panelServerSourceCodeListSurveillance.setAllEnabled(true);
					panelServerSideLanceListSurveillance.setAllEnabled(true);
					buttonSideLanceModeSelecting.setEnabled(true);
					// The mode button is selected here and the layered pane is made visible just
					// below, so the two start out in agreement.
					buttonSideLanceModeSelecting.setSelected(true);
					//	タブド窓をセット可にする
					tabbedPaneContents.setLayeredPaneSetVisible(true);
					return;
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
				publish("割り込みエラー");
			} catch (ExecutionException e) {
				e.printStackTrace();
				publish("通信エラー");
			}

			//	ダウンロードボタン以外のコントロールを不可に
			buttonAllSourceCodeDownLoad.setEnabled(true);
			buttonAllSourceCodeDownLoad.requestFocus();
			panelServerSourceCodeListSurveillance.setAllEnabled(false);
			panelServerSideLanceListSurveillance.setAllEnabled(false);
			buttonSideLanceModeSelecting.setEnabled(false);
			tabbedPaneContents.removeAll();
		}
	}

	//----- 内部クラス：サーバのソースコードリストとソースコードとをタブドペインに反映させる。-----//
	/**
	 * サーバのソースコードリストとソースコードとをタブドペインに反映させるクラス
	 */
	class SouceCodeDataCheckOfServerSourceCodeListAndDownLoadSourceCodeAndTabbedPaneUpdate
	extends SwingWorker<String,String> {

		/**
		 * The initial empty map is replaced by the constructor argument, which is the list
		 * GetSourceCodeDataList has just received.
		 */
		TreeMap<String, SourceCordData> treeMapSourceCodeDataServer = new TreeMap<String, SourceCordData>();
		String crlf = System.getProperty("line.separator");

		//	コンストラクタ
		SouceCodeDataCheckOfServerSourceCodeListAndDownLoadSourceCodeAndTabbedPaneUpdate(TreeMap<String, SourceCordData> treeMapSourceCodeDataServer) {
			this.treeMapSourceCodeDataServer = treeMapSourceCodeDataServer;
		}

		//	doInBackground()
		public String doInBackground() throws Exception {

			Set<String> keys;
			//	ローカルのキーをサーバのキーと照合
			keys = StaticData.treeMapSourceCodeData.keySet();
			// First pass over the local entries: a newer server timestamp triggers a re-download,
			// and a path missing on the server marks the entry as deleted.
			for(String key : keys){
				//	サーバ上に該当キーが有る場合
				if(treeMapSourceCodeDataServer.containsKey(key)){
					//	サーバデータとローカルデータとを比較
					SourceCordData localData = StaticData.treeMapSourceCodeData.get(key);
					SourceCordData serverData = treeMapSourceCodeDataServer.get(key);

					// Timestamps are stored as strings and parsed here; a non-numeric value throws
					// NumberFormatException, which done receives as ExecutionException and reports
					// as a communication error.
					long localLM = Long.parseLong(localData.lastModified);
					long serverLM = Long.parseLong(serverData.lastModified);
					//	ローカルデータのほうが古い場合、サーバからコンテンツを取得する
					if(localLM < serverLM){
						setProgress(25);
						publish("更新ファイルを発見");
						//	サーバにソースコードデータ取得要求送信
						URL url2 = new URL("http://www.server.example/app/DownLoadSourceCode.php");
						URLConnection uc2 = url2.openConnection();
						uc2.setDoOutput(true);
						setProgress(50);
						publish("ソースコード受信要求送信中");
						PrintStream ps2 = new PrintStream(uc2.getOutputStream());
						ps2.print("key=" + StaticData.criptedString + "&path=" +
								URLEncoder.encode(key, "UTF-8"));
						ps2.close();
						setProgress(75);
						publish("ソースコード受信中");

						//	データ受信
						BufferedReader in2 = new BufferedReader(new InputStreamReader(
								uc2.getInputStream(),"UTF-8"));
						String s2;

						SourceCordData sourceCordData;
						StringBuffer buf = new StringBuffer();		//		コンテンツデータ
						sourceCordData = new SourceCordData();
						sourceCordData.key = StaticData.criptedString;
						// Unlike the full download, a body line "error" is not checked separately;
						// as a header it yields one token and so also ends the run with "error".
						while((s2 = in2.readLine()) != null) {	//	データ受信
							//	ソースコードデータの取得
							if(sourceCordData.fileName == null) { //	初回
								StringTokenizer st = new StringTokenizer(s2, "<>");
								if (st.countTokens() == 3) {
									sourceCordData.fileName = st.nextToken(); 		//	Fileを保存
									sourceCordData.lastModified = st.nextToken();	//	最終更新時間を保存
									sourceCordData.absolutePath = st.nextToken();	//	フルパスを保存
									publish("[ " + sourceCordData.fileName + " ] ダウンロード中");
								}
								else {
									setProgress(0);
									in2.close();
									return "error";
								}
							}
							//	コンテンツ取得
							else {
								buf.append(s2 + crlf);
							}
						}

						//	コンテンツデータを保存
						sourceCordData.contents = buf.toString();
						//	自身のストリームを閉じる
						in2.close();

						//	更新日・コンテンツをローカルデータにセットする
						localData.lastModified = sourceCordData.lastModified;
						localData.contents = sourceCordData.contents;
						localData.title = "*" + localData.fileName;
						//	更新フラグを立てる。
						localData.isUpdate = true;
						setProgress(100);
					}
				}
				//	サーバ上に該当キーが無い場合、削除フラグをセット
				else {
					// The entry stays in the map with empty contents and a "×" title prefix, so
					// its tab can still be shown as removed.
					SourceCordData localData = StaticData.treeMapSourceCodeData.get(key);
					localData.contents = "";
					localData.title = "×" + localData.fileName;
					localData.isDelete = true;
				}
			}
			//	サーバ上に有るがローカルに無いキーを検索
			keys = treeMapSourceCodeDataServer.keySet();
			// Second pass: paths only the server has are downloaded in full and added to the local
			// map; the local map changes only after its own loop has ended.
			for(String key : keys){
				//	サーバ上に該当キーがありローカル上に無い場合、サーバからコンテンツを取得する
				if(!StaticData.treeMapSourceCodeData.containsKey(key)){
					setProgress(25);
					publish("更新ファイルを発見");
					//	サーバにソースコードデータ取得要求送信
					URL url2 = new URL("http://www.server.example/app/DownLoadSourceCode.php");
					URLConnection uc2 = url2.openConnection();
					uc2.setDoOutput(true);
					setProgress(50);
					publish("更新ファイル受信要求送信中");
					PrintStream ps2 = new PrintStream(uc2.getOutputStream());
					ps2.print("key=" + StaticData.criptedString + "&path=" +
							URLEncoder.encode(key, "UTF-8"));
					ps2.close();
					setProgress(75);
					publish("更新ファイル受信中");

					//	データ受信
					BufferedReader in2 = new BufferedReader(new InputStreamReader(
							uc2.getInputStream(),"UTF-8"));
					String s2;

					SourceCordData sourceCordData;
					StringBuffer buf = new StringBuffer();		//		コンテンツデータ
					sourceCordData = new SourceCordData();
					sourceCordData.key = StaticData.criptedString;
					while((s2 = in2.readLine()) != null) {	//	データ受信
						//	ソースコードデータの取得
						if(sourceCordData.fileName == null) { //	初回
							StringTokenizer st = new StringTokenizer(s2, "<>");
							if (st.countTokens() == 3) {
								sourceCordData.fileName = st.nextToken(); 		//	Fileを保存
								sourceCordData.lastModified = st.nextToken();	//	最終更新時間を保存
								sourceCordData.absolutePath = st.nextToken();	//	フルパスを保存
								publish("[ " + sourceCordData.fileName + " ] ダウンロード中");
							}
							else {
								setProgress(0);
								publish("フォーマットエラー");
								in2.close();
								return "error";
							}
						}
						//	コンテンツ取得
						else {
							buf.append(s2 + crlf);
						}
					}

					//	コンテンツデータを保存
					sourceCordData.contents = buf.toString();
					//	自身のストリームを閉じる
					in2.close();

					//	新規フラグをセットしてローカルに追加
					sourceCordData.title = "NEW) " + sourceCordData.fileName;
					sourceCordData.isAppend = true;
					StaticData.treeMapSourceCodeData.put(key, sourceCordData);
					setProgress(100);
				}
			}
			// The closing status carries the current time, so the user can see when the last check
			// finished.
			setProgress(100);
			publish("更新完了（" + Calendar.getInstance().getTime() + "）");
			return "ok";
		}

		//	process()
		@Override
		public void process(List<String> chunks) {
			for (String string : chunks) {
				labelStatus.setText(string);
			}
		}

		//	done()
		@Override
		public void done() {

			try {
				String s = get();
				// Every local entry, whether updated, deleted, new or unchanged, is passed to the
				// tab pane. On "error" nothing is refreshed, although entries changed before the
				// failure keep their new values and flags.
				if(s.equals("ok")) {
					//	ステータス更新再表示
					Set<String> keys = StaticData.treeMapSourceCodeData.keySet();
					for(String key : keys){
						SourceCordData sourceCordData = StaticData.treeMapSourceCodeData.get(key);

						//	チェックに従いタブ・コンテンツの状態更新
						tabbedPaneContents.updateTabAndContents(sourceCordData);
					}
					return;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
				publish("通信エラー");
			}
		}
	}

	//----- 内部クラス：サーバからリスト用ソースコードを取得するクラス -----//
	/**
	 * サーバのソースコードリストをtreeMapSourceCodeDataServerに取得するクラス
	 */
	class GetSourceCodeDataList extends SwingWorker<String,String> {

		//	フィールド
		TreeMap<String, SourceCordData> treeMapSourceCodeDataServer = new TreeMap<String, SourceCordData>();

		//	doInBackground()
		@Override
		public String doInBackground() throws Exception {

			setProgress(25);
			publish("接続開始");
			//	サーバにソースコードリスト取得要求を送信
			URL url = new URL("http://www.server.example/app/GetSourceCodeDataList.php");
			URLConnection uc = url.openConnection();
			uc.setDoOutput(true);
			setProgress(50);
			publish("ソースコードリスト取得要求送信中");
			PrintStream ps = new PrintStream(uc.getOutputStream());
			ps.print("key=" + StaticData.criptedString);	//	クリプテッドキー送信
			ps.close();
			setProgress(75);
			publish("ソースコードリスト受信中");

			//	サーバからソースコードデータリスト受信
			BufferedReader in = new BufferedReader(new InputStreamReader(
					uc.getInputStream(),"UTF-8"));
			String s;
			// Each line is a header only, with no file contents; entries are keyed by
			// absolutePath, and a repeated path keeps its last line.
			while((s = in.readLine()) != null) {	//	受信
				if (s.equals("error")) {
					in.close();
					return "error";
				}
				SourceCordData sourceCordData = new SourceCordData();
				StringTokenizer st = new StringTokenizer(s, "<>");
				if (st.countTokens() == 3) {
					sourceCordData.fileName = st.nextToken(); 		//	Fileを保存
					sourceCordData.lastModified = st.nextToken();	//	最終更新時間を保存
					sourceCordData.absolutePath = st.nextToken();	//	フルパスを保存
				}
				else{
					//	フォーマットエラーを返す
					setProgress(0);
					in.close();
					return "error";
				}
				treeMapSourceCodeDataServer.put(sourceCordData.absolutePath, sourceCordData);
			}
			in.close();
			setProgress(100);
			publish("ソースコードリスト受信完了");
			return "ok";
		}

		//	process()
		@Override
		public void process(List<String> chunks) {
			for (String string : chunks) {
				labelStatus.setText(string);
			}
		}

		//	done()
		@Override
		public void done() {
			String s;
			try {
				s = get();
				// Only an "ok" result leads to the diff step.
				if (s.equals("ok")) {
					publish("ソースコードリスト取得成功");
					//	サーバのソースコードリストが空の場合
					if(treeMapSourceCodeDataServer.isEmpty()) {
						//	受信ログ表示
						publish("公開されているソースコードはありませんでした");
						//	ソースコードリストとローカル上のソースコードリストをクリア
						StaticData.treeMapSourceCodeData.clear();
						tabbedPaneContents.removeAll();
						//	ダウンロードボタン以外のコントロールを不可に
						buttonAllSourceCodeDownLoad.setEnabled(true);
						buttonAllSourceCodeDownLoad.requestFocus();
						panelServerSourceCodeListSurveillance.setAllEnabled(false);
						panelServerSideLanceListSurveillance.setAllEnabled(false);
						buttonSideLanceModeSelecting.setEnabled(false);
						return;
					}
					//	リストを差分チェックして現在のソースコードリストと比較し、
					//	ローカルでの更新が必要なファイルを更新
					new SouceCodeDataCheckOfServerSourceCodeListAndDownLoadSourceCodeAndTabbedPaneUpdate(treeMapSourceCodeDataServer).execute();
				}
				else {
					//	ソースコードリストの受信に失敗
					publish("ソースコードリスト取得失敗");
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
				publish("通信エラー");
			}
		}
	}

	//----- 内部クラス：サーバの横槍リストとの差分で、横槍データリストを書き換えるクラス -----//
	/**
	 * サーバの横槍リストとの差分で、横槍データリストを書き換えるクラス
	 */
	class SideLanceDataCheckOfServerSideLanceListAndTextAreaUpdate extends SwingWorker<String,String> {

		//	フィールド
		TreeMap<String, SideLanceData> treeMapSideLanceDataServer = new TreeMap<String, SideLanceData>();

		//	コンストラクタ
		SideLanceDataCheckOfServerSideLanceListAndTextAreaUpdate(TreeMap<String, SideLanceData> treeMapSideLanceDataServer) {
			this.treeMapSideLanceDataServer = treeMapSideLanceDataServer;
		}

		//	doInBackground()
		@Override
		public String doInBackground() throws Exception {

			Set<String> keys;
			//	サーバ上に無いキーを検索
			keys = StaticData.treeMapSideLanceData.keySet();
			// Local keys absent from the server are only flagged here; they are taken out of the
			// map later, in done.
			for(String key : keys){
				//	サーバ上に該当キーが無い場合、削除フラグをセット
				if(!treeMapSideLanceDataServer.containsKey(key)){
					SideLanceData localData = StaticData.treeMapSideLanceData.get(key);
					localData.isDelete = true;
				}
			}
			//	サーバ上に有るがローカルに無いキーを検索
			keys = treeMapSideLanceDataServer.keySet();
			// A key found only on the server gets the server object itself, flagged isAppend; keys
			// present on both sides are left as they are.
			for(String key : keys){
				//	サーバ上に該当キーがありローカル上に無い場合
				if(!StaticData.treeMapSideLanceData.containsKey(key)){
					//	フラグをセット
					SideLanceData serverData = treeMapSideLanceDataServer.get(key);
					serverData.isAppend = true;
					//	サーバデータを新規追加
					StaticData.treeMapSideLanceData.put(key, serverData);
				}
			}
			publish("横槍の差分チェック完了（" + Calendar.getInstance().getTime() + "）");
			setProgress(100);
			return "ok";
		}

		//	process()
		@Override
		public void process(List<String> chunks) {
			for (String string : chunks) {
				labelStatus.setText(string);
			}
		}

		//	done()
		@Override
		public void done() {
			try {
				String s = get();
				// Every entry in the local map is passed to updateSideLance so the tab pane can
				// show the additions and deletions flagged above.
				if (s.equals("ok")) {
					//	横槍リスト再生成
					Set<String> keys;
					SideLanceData sideLanceData;
					keys = StaticData.treeMapSideLanceData.keySet();
					for(String key : keys){
						sideLanceData = StaticData.treeMapSideLanceData.get(key);
						//	サーバから消えた横槍はローカルの横槍リストからも外す
						if(sideLanceData.isDelete) {
							StaticData.treeMapSideLanceData.remove(key);
						}
						//	横槍更新
						tabbedPaneContents.updateSideLance(sideLanceData);
					}
					return;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
	}

	//----- 内部クラス：サーバから横槍全体のデータを取得するクラス(取得後、ローカルデータとデータチェック＞差分追加) -----//
	/**
	 * サーバの横槍データをtreeMapSideLanceDataServerに取得するクラス
	 */
	class GetAllSideLanceData extends SwingWorker<String,String> {

		//	フィールド
		String crlf = System.getProperty("line.separator");
		TreeMap<String, SideLanceData> treeMapSideLanceDataServer = new TreeMap<String, SideLanceData>();

		//	doInBackground()
		@Override
		public String doInBackground() throws Exception {

			setProgress(25);
			//	サーバに横槍取得要求を送信
			URL url = new URL("http://www.server.example/app/GetSideLanceDataList.php");
			URLConnection uc = url.openConnection();
			uc.setDoOutput(true);
			setProgress(50);
			publish("横槍取得要求送信中");
			PrintStream ps = new PrintStream(uc.getOutputStream());
			ps.print("key=" + StaticData.criptedString);	//	クリプテッドキー送信
			ps.close();
			setProgress(75);
			publish("横槍受信中");

			// The response is a sequence of records: an 8-field header, then content lines, then a
			// line that is exactly "<>".
			BufferedReader in = new BufferedReader(new InputStreamReader(
					uc.getInputStream(),"UTF-8"));
			String s;
			SideLanceData sideLanceData = null;
			StringBuffer buf = new StringBuffer();
			while((s = in.readLine()) != null) {	//	受信
				//	サーバがエラーを返した場合
				if (s.equals("error")){
					publish("サーバエラー"); in.close(); return "error";
				}
				if(sideLanceData == null) { //	初回
					sideLanceData = new SideLanceData();
					sideLanceData.key = StaticData.criptedString;
					StringTokenizer st = new StringTokenizer(s, "<>");
					// Header field order is absolutePath, name, serialNumber, x, y, width, height,
					// color; a non-integer in the last five throws NumberFormatException, which
					// done receives as ExecutionException.
					if (st.countTokens() == 8) {
						sideLanceData.absolutePath = st.nextToken();
						sideLanceData.name = st.nextToken();
						sideLanceData.serialNumber = st.nextToken();
						sideLanceData.x = Integer.parseInt(st.nextToken());
						sideLanceData.y = Integer.parseInt(st.nextToken());
						sideLanceData.width = Integer.parseInt(st.nextToken());
						sideLanceData.height = Integer.parseInt(st.nextToken());
						sideLanceData.color = Integer.parseInt(st.nextToken());
					}
					else {
						publish("フォーマットエラー");
						in.close();
						return "error";
					}
				}
				else {
					//	"<>" 行で横槍データ一件の終わり
					if(s.equals("<>")) {
						if(sideLanceData != null) {
							sideLanceData.contents = buf.toString();
						}
						if((sideLanceData != null) &&
								(sideLanceData.key != null) &&
								(sideLanceData.absolutePath != null) &&
								(sideLanceData.name != null) &&
								(sideLanceData.serialNumber != null)) {

							//	treeMapSideLanceDataServer に横槍データを保存
							treeMapSideLanceDataServer.put(sideLanceData.name + sideLanceData.serialNumber, sideLanceData);

							// Resetting both makes the next line be read as the header of the
							// following record.
							buf = new StringBuffer();
							sideLanceData = null;
						}
						else {
							setProgress(0);
							publish("データエラー");
							in.close();
							return "error";
						}
					}
					else {
						buf.append(s + crlf);
					}
				}
			}
			in.close();
			//	横槍が無い場合も、表示中の横槍を消すため差分チェックへ進む
			if(treeMapSideLanceDataServer.isEmpty()) {
				publish("サーバに横槍がありませんでした");
				return "ok";
			}

			setProgress(100);
			publish("サーバにある全ての横槍の受信に成功しました");
			return "ok";
		}

		//	process()
		@Override
		public void process(List<String> chunks) {
			for (String string : chunks) {
				labelStatus.setText(string);
			}
		}

		//	done()
		@Override
		public void done() {
			String s;
			try {
				s = get();
				if (s.equals("ok")) {
					//	横槍リストが空でも、リストチェック・コンテンツ更新
					new SideLanceDataCheckOfServerSideLanceListAndTextAreaUpdate(treeMapSideLanceDataServer).execute();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
				publish("通信エラー");
			}
		}
	}

	//----- 内部クラス：全ソースコードのダウンロードボタン -----//
	class ButtonAllSourceCodeDownLoad extends JButton implements ActionListener{
		private static final long serialVersionUID = 8915733520332820794L;

		//	コンストラクタ
		ButtonAllSourceCodeDownLoad(){
			super("オールクリア＆ダウンロード");
			setMinimumSize(new Dimension(100, 80));
			addActionListener(this);
		}

		//	actionPerformed()
		public void actionPerformed(ActionEvent e){
			// A SwingWorker can run only once, so each click creates a new one.
			new DownLoadSourceCodeAll().execute();
		}
	}

	//----- 内部クラス：サーバのソースコードリストを監視 -----//
	class PanelServerSourceCodeListSurveillance extends PanelBaseSurveillance {
		private static final long serialVersionUID = -7528783090587464576L;

		//	フィールド
		ThreadAutoServerSourceCodeChecker thread;

		//	setAllEnabled()
		@Override
		public void setAllEnabled(boolean b) {
			// Disabling (or enabling) the panel also ends any running poll, so a full download
			// never runs alongside an old polling thread.
			super.setAllEnabled(b);
			if(thread != null) {
				thread.stop();
				thread = null;
			}
		}

		//	コンストラクタ
		PanelServerSourceCodeListSurveillance() {
			super("ソースコード");
			//	有効ボタンリスナー
			radioButtonOn.addActionListener(new ActionListener() {
				//	actionPerformed()
				public void actionPerformed(ActionEvent e) {
					//	監視中なら、前の監視を止めてから始める
					if(thread != null) {
						thread.stop();
					}
					// The chosen combo item text is converted to a sleep period by the checker's
					// constructor.
					thread = new ThreadAutoServerSourceCodeChecker(comboBox.getSelectedItem().toString());
					thread.start();
				}
			});
			//	無効ボタンリスナー
			radioButtonOff.addActionListener(new ActionListener() {
				//	actionPerformed()
				public void actionPerformed(ActionEvent e) {
					if(thread != null) {
						thread.stop();
						thread = null;
					}
				}
			});
			//	更新ボタンリスナー
			buttonUpdate.addActionListener(new ActionListener() {
				//	actionPerformed()
				public void actionPerformed(ActionEvent e) {
					// A manual update runs the same list fetch and diff chain that the poller
					// starts on each tick.
					new GetSourceCodeDataList().execute();
				}
			});
		}
	}

	//	ソースコードリストを監視
	class ThreadAutoServerSourceCodeChecker {

		//	フィールド
		String crlf = System.getProperty("line.separator");
		/**
		 * volatile so that a stop set on the event thread is seen by the polling thread.
		 */
		protected volatile boolean fStop;
		protected Map<String, Long> fLastModifieds;
		private String interval;
		private long sleepTime;

		//	コンストラクタ
		ThreadAutoServerSourceCodeChecker(String interval) {
			this.interval = interval;
			// Only the five listed labels are recognised, for example "15秒" gives 15000 ms; any
			// other text falls back to 1000 ms.
			if(interval.equals("1秒")) this.sleepTime = 1000;
			else if(interval.equals("15秒")) this.sleepTime = 1000 * 15;
			else if(interval.equals("30秒")) this.sleepTime = 1000 * 30;
			else if(interval.equals("45秒")) this.sleepTime = 1000 * 45;
			else if(interval.equals("60秒")) this.sleepTime = 1000 * 60;
			else this.sleepTime = 1000;
		}

		//	簡易シングルスレッド
		protected class AutoChecker implements Runnable {
			public void run() {
				//	監視スレッド
				while (!fStop) {
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException ignored) {
					}

					//	監視
					checkModified();
				}
				//	監視終了
				Log.out.println("サーバ上のソースコード監視デーモンスレッドストップ ");
			}
		}

		//	監視開始
		public void start() {
			fStop = false;
			fLastModifieds = new HashMap<String, Long>();
			Thread thread = new Thread(new AutoChecker());
			// A daemon thread does not keep the JVM alive after the window closes.
			thread.setDaemon(true);
			thread.start();
			Log.out.println("サーバ上のソースコード監視デーモンスレッドスタート：周期 " + interval);
		}

		//	監視停止
		public void stop() {
			// Only sets the flag; the thread ends on its own after the current sleep.
			fStop = true;
		}

		//	監視実行
		protected void checkModified(){
			//	コンテンツマップが空の場合、監視停止
			if(StaticData.treeMapSourceCodeData.isEmpty()) {
				// An empty source code map ends polling; a later "on" click is needed to start it
				// again.
				fStop = true;
			}
			else{
				//	コンテンツマップが空ではない場合、
				//	サーバのソースコードリスト上のデータを取得
				new GetSourceCodeDataList().execute();
			}
		}
	}

	//----- 内部クラス：サーバの横槍リストを監視 -----//
	/**
	 * サーバの横槍リストを監視
	 */
	class PanelServerSideLanceListSurveillance extends PanelBaseSurveillance {
		private static final long serialVersionUID = -1823169579632000864L;

		//	フィールド
		ThreadAutoServerSideLanceChecker thread;

		//	横槍リストを監視
		class ThreadAutoServerSideLanceChecker {

			//	フィールド
			String crlf = System.getProperty("line.separator");
			/**
			 * volatile so that stop, called on the event thread, is seen by the polling thread.
			 */
			protected volatile boolean fStop;
			protected Map<String, Long> fLastModifieds;
			private String interval;
			private long sleepTime;

			//	コンストラクタ
			ThreadAutoServerSideLanceChecker(String interval) {
				this.interval = interval;
				// The same label-to-period table as the source code checker: "30秒" gives 30000 ms,
				// and unknown text gives 1000 ms.
				if(interval.equals("1秒")) this.sleepTime = 1000;
				else if(interval.equals("15秒")) this.sleepTime = 1000 * 15;
				else if(interval.equals("30秒")) this.sleepTime = 1000 * 30;
				else if(interval.equals("45秒")) this.sleepTime = 1000 * 45;
				else if(interval.equals("60秒")) this.sleepTime = 1000 * 60;
				else this.sleepTime = 1000;
			}

			//	簡易シングルスレッド
			protected class AutoChecker implements Runnable {
				public void run() {
					//	監視スレッド
					while (!fStop) {
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException ignored) {
						}

						//	監視
						checkModified();
					}
					//	監視終了
					Log.out.println("サーバの横槍監視デーモンスレッドストップ ");
				}
			}

			//	監視開始
			public void start() {
				fStop = false;
				fLastModifieds = new HashMap<String, Long>();
				Thread thread = new Thread(new AutoChecker());
				thread.setDaemon(true);
				thread.start();
				Log.out.println("サーバの横槍監視デーモンスレッドスタート：周期 " + interval);
			}

			//	監視停止
			public void stop() {
				fStop = true;
			}

			//	監視実行
			protected void checkModified(){
				//	コンテンツマップが空の場合、監視停止
				if(StaticData.treeMapSourceCodeData.isEmpty()) {
					fStop = true;
				}
				else{
					//	コンテンツマップが空ではない場合、
					//	サーバの横槍データを取得
					new GetAllSideLanceData().execute();

				}
			}
		}

		//	setAllEnabled()
		@Override
		public void setAllEnabled(boolean b) {
			// Stops 横槍 polling whenever the panel's enabled state is reset, the same way as the
			// source code panel.
			super.setAllEnabled(b);
			if(thread != null) {
				thread.stop();
				thread = null;
			}
		}

		//	コンストラクタ
		PanelServerSideLanceListSurveillance() {
			super("横槍");
			//	有効ボタンリスナー
			radioButtonOn.addActionListener(new ActionListener() {
				//	actionPerformed()
				public void actionPerformed(ActionEvent e) {
					//	監視中なら、前の監視を止めてから始める
					if(thread != null) {
						thread.stop();
					}
					// A previous checker is stopped first, so at most one loop per panel keeps
					// polling after it finishes its current sleep.
					thread = new ThreadAutoServerSideLanceChecker(comboBox.getSelectedItem().toString());
					thread.start();
				}
			});
			//	無効ボタンリスナー
			radioButtonOff.addActionListener(new ActionListener() {
				//	actionPerformed()
				public void actionPerformed(ActionEvent e) {
					if(thread != null) {
						thread.stop();
						thread = null;
					}
				}
			});
			//	更新ボタンリスナー
			buttonUpdate.addActionListener(new ActionListener() {
				//	actionPerformed()
				public void actionPerformed(ActionEvent e) {
					// A manual update fetches every 横槍 record and runs the diff.
					new GetAllSideLanceData().execute();
				}
			});
		}
	}

	//----- 内部クラス：横槍モード有効・無効 -----//
	/**
	 * 横槍モード有効・無効
	 */
	class ButtonSideLanceModeSelecting extends JRadioButton implements ActionListener{
		private static final long serialVersionUID = 3514659923956074819L;

		//	コンストラクタ
		ButtonSideLanceModeSelecting(){
			super("横槍モード (ON/OFF)");
			setToolTipText("横槍のモードが切り替えられます");
			setSelected(true);
			addActionListener(this);
			// Disabled until a full download succeeds, which enables and selects it.
			setEnabled(false);
		}

		//	actionPerformed()
		public void actionPerformed(ActionEvent e){
			// The selection state directly shows or hides the tab pane's layered pane.
			tabbedPaneContents.setLayeredPaneSetVisible(isSelected());
		}
	}
}
