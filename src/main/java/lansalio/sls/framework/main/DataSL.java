/*
 * Serializable record describing one script item: the connecting client's name, a serial number,
 * and its position, size, colour and text content, each null or zero until assigned.
 */
package lansalio.sls.framework.main;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.io.Serializable;

/**
 * データ転送に使用するオブジェクト。
 * <p>シリアライズ可能。</p>
 *
 */
class DataSL implements Serializable{
	private static final long serialVersionUID = -9205779179944917586L;
	/** 接続クライアント名 */
	public String cliantName = null;
	/** シリアルナンバー */
	public int serialNumber = 0;
	/** 座標 */
	public Point point = null;
	/** サイズ */
	public Dimension size = null;
	/** 色 */
	public Color color = null;
	/** 内容 */
	public String content = null;
}
