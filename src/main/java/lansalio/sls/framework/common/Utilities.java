/*
 * Static helper that reads a whole text file, in the given charset, into one string.
 */
package lansalio.sls.framework.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class Utilities {

    /**
     * テキストファイルを読み込む。
     *
     * @param inputFile     読み込むファイル
     * @param charsetName   読み込みの文字コード
     * @return              読み込んだファイルの内容を示す文字列
     *
     */
    public static String readTextFile(File inputFile, String charsetName) throws IOException {

        BufferedReader reader = null;
        StringBuffer buffer = new StringBuffer();

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile), charsetName));
            // Lines are joined with '\n' between them and without a trailing newline, so
            // "a\r\nb\n" gives "a\nb". An empty file gives an empty string.
            if (reader.ready()) {
                buffer.append(reader.readLine());
            }
            // The loop ends when ready() reports that no more input is available.
            while (reader.ready()) {
                buffer.append('\n');
                buffer.append(reader.readLine());
            }
        } catch (IOException e) {

            // The exception is rethrown unchanged, and the finally block still closes the reader.
            throw e;

        } finally {

            if (reader != null) {
                reader.close();
            }
        }
        return buffer.toString();
    }

}
