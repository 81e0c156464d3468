/*
 * Keeps process-wide state in static fields: the role, the key string from the web server, the
 * source and side data maps, the selected folder and file paths, and client records. The private
 * singleton carries no state of its own, since every field here is static. Helper methods flatten
 * the maps and path sets into strings for logs and the properties file.
 */
package lansalio.sls.framework.main;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListMap;

import lansalio.sls.framework.common.SideLanceData;
import lansalio.sls.framework.common.SourceCordData;

/**
 * このアプリケーション内で使用するスタティックフィールド<br>
 * 読み込みと書き込みが行われる可能性が有る単一データ用。
 * 
 */
public class StaticData {
	// シングルトン
	private static StaticData instance = new StaticData();

	/**
	 * Private, so the only instance is the one created at class load.
	 */
	private StaticData() {
	};

	/**
	 * シングルトンインスタンス取得メソッド
	 * 
	 * @return instance
	 */
	public static StaticData getInstance() {
		return instance;
	}

	/**
	 * アプリケーション内の役割<br>
	 * クライアント用とサーバー用を用意<br>
	 * 
	 * @see Actor
	 */
	public static enum Actor {
		/**
		 * MainFrame and DialogUserNameSetting branch on which value is set.
		 */
		SERVER, CLIANT
	};

	/** アプリの動作分別用enum オブジェクト変数　 */
	public static Actor actor = null;
	/** サーバーのIPアドレス */
	static String ipAddress = null;
	/** ポート番号 */
	static int portNumber = 30000;
	/** 暗号化などに使う秘密鍵 */
	static String secretKey = "YOUR_SECRET_KEY";
	/** WEBサーバーから送信されてくるキー暗号文字列（暗号化キー） */
	public static String criptedString = null;

	// ソースコードデータのCOLLECTION
	public static ConcurrentSkipListMap<String, SourceCordData> treeMapSourceCodeData = new ConcurrentSkipListMap<String, SourceCordData>();
	// サイド情報
	public static ConcurrentSkipListMap<String, SideLanceData> treeMapSideLanceData = new ConcurrentSkipListMap<String, SideLanceData>();

	/**
	 * ソースコードデータの各要素を「[」「],」で囲んで連結した文字列を返す<br>
	 * 
	 * @see SourceCordData
	 * @return 連結した文字列
	 */
	public static String toStringTreeMapSourceCodeData() {
		Iterator<String> iterator = treeMapSourceCodeData.keySet().iterator();
		StringBuffer buffer = new StringBuffer();
		for (; iterator.hasNext();) {
			String absolutePath = iterator.next();
			// Keys come in sorted order from the skip-list map. Example: values printing as A and
			// B give "[A],[B],"; an empty map gives an empty string.
			buffer.append("[" + treeMapSourceCodeData.get(absolutePath) + "],");
		}
		return buffer.toString();
	}

	/**
	 * サイド情報の各要素を「[」「],」で囲んで連結した文字列を返す<br>
	 * 
	 * @see SideLanceData
	 * @return 連結した文字列
	 */
	public static String toStringTreeMapSideLanceData() {
		Iterator<String> iterator = treeMapSideLanceData.keySet().iterator();
		StringBuffer buffer = new StringBuffer();
		for (; iterator.hasNext();) {
			String absolutePath = iterator.next();
			// Same format as the source map string, applied to the side data.
			buffer.append("[" + treeMapSideLanceData.get(absolutePath) + "],");
		}
		return buffer.toString();
	}

	/**
	 * 選択されたフォルダの絶対パス格納用
	 */
	public static TreeSet<String> treeSetFolderAbsolutePath = new TreeSet<String>();
	/**
	 * 選択されたファイルの絶対パス格納用
	 */
	public static TreeSet<String> treeSetFileAbsolutePath = new TreeSet<String>();

	/** フォルダのキャラセット名設定用 */
	public static String charsetNameForFolder;
	/** ファイルのキャラセット名設定用 */
	public static String charsetNameForFile;

	/**
	 * フォルダとファイルの絶対パスをカンマ区切りで連結して返す（プロパティーファイルへの書き込み用） <br>
	 * 
	 * @return 連結した絶対パス
	 */
	public static String getAbsolutePathFromTreeSetFolderAbsolutePathAndTreeSetFileAbsolutePath() {
		// Folders come first, then files, each sorted by TreeSet order and followed by a comma.
		// Example: folder /a and file /b/c.txt give "/a,/b/c.txt,"; two empty sets give an empty
		// string.
		Iterator<String> iterator = treeSetFolderAbsolutePath.iterator();
		StringBuffer buffer = new StringBuffer();
		for (; iterator.hasNext();) {
			String absolutePath = iterator.next();
			buffer.append(absolutePath + ",");
		}
		for (iterator = treeSetFileAbsolutePath.iterator(); iterator.hasNext();) {
			String absolutePath = iterator.next();
			buffer.append(absolutePath + ",");
		}
		return buffer.toString();
	}

	/** クライアント情報 */
	static ArrayList<CliantData> cliantDataList = new ArrayList<>();
	static HashMap<String, Socket> cliantList = new HashMap<>();

	/**
	 * クライアントの情報を持っておくためだけに用意したクラス <br>
	 */
	class CliantData {
		/**
		 * Declared non-static, so an instance can only be created through a StaticData instance.
		 */
		String ipAddress = null;
		int portNumber = 0;
		String name = null;

		/**
		 * コンストラクター
		 * 
		 * @param ipAddress
		 * @param portNumber
		 * @param name
		 */
		CliantData(String ipAddress, int portNumber, String name) {
			this.ipAddress = ipAddress;
			this.portNumber = portNumber;
			this.name = name;
		}

		@Override
		public String toString() {
			// Example: host h, port 30000 and name u1 give "h:30000 名前=u1".
			return ipAddress + ":" + portNumber + " 名前=" + name;
		}
	}

	/**
	 * クライアント情報表示用関数
	 */
	static void printCliantData() {
		// Prints to standard output, not to Log.out.
		for (CliantData data : cliantDataList) {
			System.out.println(data);
		}
	}

}
