/*
 * Builds a titled settings panel for one monitored item: a period combo box, ON/OFF radio buttons,
 * and a card-switched slot that shows either an update or a cancel button. Selecting ON locks the
 * period and the update button, and OFF unlocks them. The panel starts fully disabled with OFF
 * chosen. Subclasses reach the buttons through protected fields and flip the slot through the
 * public layout and panel, using the card names "update" and "cancel".
 */
package lansalio.sls.framework.common;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class PanelBaseSurveillance extends JPanel {
	private static final long serialVersionUID = -5278258632022049355L;
	/** 監視周期用コンボボックス */
	public JComboBox comboBox;
	/** パネル切り替えレイアウト */
	public CardLayout layout;
	/** 更新・キャンセルボタンを切り替えるパネル */
	public JPanel panel;
	/** 更新ボタン */
	protected JButton buttonUpdate;
	/** キャンセルボタン */
	protected JButton buttonCancel;
	/** ONラジオボタン */
	protected JRadioButton radioButtonOn;
	/** OFFラジオボタン */
	protected JRadioButton radioButtonOff;

	/**
	 * @param title 監視対象の名前
	 */
	protected PanelBaseSurveillance(String title) {

		setBorder(new TitledBorder(new EtchedBorder(), title + "監視設定"));
		setToolTipText("ONにするとサーバの" + title + "を監視するデーモンが起動します");

		// コンボボックスを宣言
		comboBox = new JComboBox(new String[] { "1秒", "15秒", "30秒", "45秒", "60秒" });

		// コンボボックスにツールチップを設置
		comboBox.setToolTipText("監視周期");

		// コンボボックスの大きさを決める。
		comboBox.setPreferredSize(new Dimension(50, 20));

		// ONラジオボタンを設置
		radioButtonOn = new JRadioButton("ON");
		// This listener runs only after construction ends, so buttonUpdate, which is assigned
		// further down, is already set when a click arrives.
		radioButtonOn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				comboBox.setEnabled(false);
				buttonUpdate.setEnabled(false);
			}
		});

		// OFFにすると監視周期と更新ボタンを操作できるようにする。
		radioButtonOff = new JRadioButton("OFF");
		radioButtonOff.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				comboBox.setEnabled(true);
				buttonUpdate.setEnabled(true);
			}
		});

		// ON,OFF同時に選択できなくなる。
		ButtonGroup bg = new ButtonGroup();
		bg.add(radioButtonOn);
		bg.add(radioButtonOff);

		// デフォルトでOFFにしておく
		radioButtonOff.setSelected(true);

		// <更新>ボタン
		buttonUpdate = new JButton("更新");

		// <キャンセル>ボタン
		buttonCancel = new JButton("キャンセル");

		// Cards are added in order, so "update" is the card shown first.
		layout = new CardLayout();
		panel = new JPanel();
		panel.setLayout(layout);
		panel.add(buttonUpdate, "update");
		panel.add(buttonCancel, "cancel");

		setLayout(new FlowLayout());
		add(comboBox);
		add(radioButtonOn);
		add(radioButtonOff);
		add(panel);
		// Leaves every control disabled until a caller enables the panel.
		setAllEnabled(false);
	}

	/**
	 * パネルの状態をセットする。
	 * 
	 * @param b 有効にするならtrue
	 */
	public void setAllEnabled(boolean b) {
		Component[] components = getComponents();
		for (int index = 0; index < components.length; index++) {
			components[index].setEnabled(b);
		}
		buttonUpdate.setEnabled(b);
		buttonCancel.setEnabled(b);
		// setSelected does not fire action events, so forcing OFF here does not re-enable the
		// combo box or the update button.
		if (!b) {
			radioButtonOff.setSelected(true);
			comboBox.requestFocus(false);
		}
	}
}
