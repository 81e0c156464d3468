/*
 * Serializable container bundling a header value, an input-error flag and two lists of DataSL
 * entries: the pre-conversion script and the SL script.
 */
package lansalio.sls.framework.main;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * データ転送に使用するオブジェクト。
 * <p>シリアライズ可能。</p>
 *
 */
class DataObj implements Serializable{
	private static final long serialVersionUID = -2226486350226240592L;
	/** HEADER */
	public int header;
	/** 入力に不具合あり */
	public boolean isNG = false;
	/** 変換前スクリプト情報 */
	public ArrayList<DataSL> listSource = null;
	/** SLスクリプト情報 */
	public ArrayList<DataSL> listSL = null;
}
