/*
 * Serializable record pairing a file name and a timestamp with the file's text content; all three
 * fields start null.
 */
package lansalio.sls.framework.main;

import java.io.Serializable;
import java.util.Date;

/**
 * データ転送に使用するオブジェクト。
 * <p>シリアライズ可能。</p>
 */
class DataSource implements Serializable{
	private static final long serialVersionUID = -3085170145373640236L;
	/** ファイル名 */
	public String fileName = null;
	/** 日時 */
	public Date date = null;
	/** 内容 */
	public String content = null;
}
