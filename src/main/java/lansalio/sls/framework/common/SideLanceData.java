/*
 * Plain record of one note's identity, file path, bounds, text, RGB color and delete, append and
 * send flags.
 */
package lansalio.sls.framework.common;

public class SideLanceData {
	public String key;
	public String absolutePath;
	public String name;
	public String serialNumber;
	int x;
	int y;
	int width;
	int height;
	public String contents;
	public int color;

	public boolean isDelete;
	public boolean isAppend;
	public boolean isSend;

	public SideLanceData() {

	}

}
