/*
 * Holds the frame geometry, the comma-separated note file paths and the user name in one shared
 * instance, backed by SLS.properties in the working directory. loadProperties fills the public
 * fields from the file. On a missing file, a bad number or a read error it falls back to
 * newPropertiesFile, which writes the current field values with empty paths and user name.
 * writeProperties reloads the file before overwriting its six keys, so other keys survive, and
 * writes nothing if the file is absent.
 */
package lansalio.sls.framework.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

public class SLSProperties {
	// OSに依存しない改行コード
	private static String crlf = System.getProperty("line.separator");
	/**
	 * Created eagerly at class load, and the private constructor keeps this the only instance.
	 */
	private static SLSProperties instance = new SLSProperties();

	public static SLSProperties getInstance() {
		return instance;
	}

	/**
	 * Shared by all three file methods, so keys loaded once stay in memory for later writes.
	 */
	private Properties configuration = new Properties();

	/** フレームのＸ位置 */
	public int frameX;
	/** フレームのＹ位置 */
	public int frameY;
	/** フレームのＸサイズ */
	public int frameWidth;
	/** フレームのＹサイズ */
	public int frameHeight;

	/** 横槍ファイル絶対パス */
	public String absolutePaths;
	/** ユーザネーム */
	public String userName;

	private SLSProperties() {
		frameX = 0;
		frameY = 0;
		frameWidth = 0;
		frameHeight = 0;
		absolutePaths = null;
		userName = null;
	}

	/**
	 * プロパティの読み込み結果を文字列で返す
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("↓↓↓プロパティファイル読み込み結果↓↓↓" + crlf);
		buf.append("frameX:" + this.frameX + crlf);
		buf.append("frameY:" + this.frameY + crlf);
		buf.append("frameWidth:" + this.frameWidth + crlf);
		buf.append("frameHeight:" + this.frameHeight + crlf);
		buf.append("absolutePaths:" + crlf);
		// A null or empty path string prints the header with no entries below it.
		if (this.absolutePaths == null || this.absolutePaths.equals("")) {
		} else {
			File[] fileArray = this.getFileArray();
			for (int index = 0; index < fileArray.length; index++) {
				buf.append(fileArray[index] + crlf);
			}
		}
		buf.append("userName:" + userName + crlf);
		buf.append("↑↑↑プロパティファイル読み込み結果↑↑↑" + crlf);
		return buf.toString();
	}

	/**
	 * プロパティファイルから横槍ファイルのパスを配列で取得する。
	 * 
	 * @return 横槍ファイルの配列。パスが未設定ならnull
	 */
	public File[] getFileArray() {
		if (this.absolutePaths == null) {
			return null;
		}
		ArrayList<File> fileArrayList = new ArrayList<File>();
		// StringTokenizer skips empty tokens, so "a.txt,,b.txt" gives two files, and an empty
		// string gives an empty array rather than null.
		StringTokenizer st = new StringTokenizer(this.absolutePaths, ",");
		while (st.hasMoreTokens()) {
			fileArrayList.add(new File(st.nextToken()));
		}
		return fileArrayList.toArray(new File[0]);
	}

	/**
	 * プロパティファイルを読み込み
	 */
	public void loadProperties() {
		try (InputStream inputStream = new FileInputStream(new File(
				"SLS.properties"))) {
			configuration.load(inputStream);
			// A missing key makes getProperty return null, and parseInt(null) throws
			// NumberFormatException, which leads to the rebuild below. Fields set before the
			// failure keep their new values.
			this.frameX = Integer.parseInt(configuration.getProperty("frameX"));
			this.frameY = Integer.parseInt(configuration.getProperty("frameY"));
			this.frameWidth = Integer.parseInt(configuration
					.getProperty("frameWidth"));
			this.frameHeight = Integer.parseInt(configuration
					.getProperty("frameHeight"));
			this.absolutePaths = configuration.getProperty("absolutePaths");
			this.userName = configuration.getProperty("userName");

		} catch (FileNotFoundException e) {
			System.out.println("プロパティファイルがみつかりませんでした");
			newPropertiesFile();
		} catch (NumberFormatException e) {
			e.printStackTrace();
			newPropertiesFile();
		} catch (IOException e) {
			e.printStackTrace();
			newPropertiesFile();
		}
	}

	/**
	 * プロパティファイルの書き出し
	 */
	public void writeProperties() {
		// Loading first keeps entries not managed here. If the file does not exist, the
		// FileNotFoundException branch skips the write entirely.
		try (InputStream inputStream = new FileInputStream(new File(
				"SLS.properties"))) {
			configuration.load(inputStream);
			configuration.setProperty("frameX", Integer.toString(this.frameX));
			configuration.setProperty("frameY", Integer.toString(this.frameY));
			configuration.setProperty("frameWidth", Integer
					.toString(this.frameWidth));
			configuration.setProperty("frameHeight", Integer
					.toString(this.frameHeight));
			// Properties rejects null values: absolutePaths is at least the empty value of a new
			// file, and userName is set at sign-up, before the window can close.
			configuration.setProperty("absolutePaths", this.absolutePaths);
			configuration.setProperty("userName", this.userName);

			try (OutputStream outputStream = new FileOutputStream("SLS.properties")) {
				configuration.store(outputStream, "make SLS.properties");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * プロパティファイルの新規作成
	 */
	private void newPropertiesFile() {
		System.out.println("プロパティファイルを新規作成します");
		File newfile = new File("SLS.properties");
		try {
			// Returns false without error if the file already exists, so an existing file keeps
			// its other keys instead of being emptied.
			newfile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try (InputStream inputStream = new FileInputStream(new File(
				"SLS.properties"))) {
			configuration.load(inputStream);
			// Frame values come from the fields, so after a parse failure partway through, the
			// values read so far are written back.
			configuration.setProperty("frameX", Integer.toString(this.frameX));
			configuration.setProperty("frameY", Integer.toString(this.frameY));
			configuration.setProperty("frameWidth", Integer
					.toString(this.frameWidth));
			configuration.setProperty("frameHeight", Integer
					.toString(this.frameHeight));
			configuration.setProperty("absolutePaths", "");
			configuration.setProperty("userName", "");
			// Only absolutePaths is synced to the blank value; the userName field keeps whatever
			// it held.
			this.absolutePaths = "";

			try (OutputStream outputStream = new FileOutputStream("SLS.properties")) {
				configuration.store(outputStream, "make SLS.properties");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
