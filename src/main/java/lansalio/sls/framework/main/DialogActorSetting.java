/*
 * Modal startup dialog in which the user picks the server or the client role with two radio
 * buttons. The inner panel's listener writes the choice to StaticData.actor and enables the decide
 * button. Pressing that button hides the dialog, which ends the blocking modal display. Closing
 * the window from its frame instead ends the whole application.
 */
package lansalio.sls.framework.main;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * 起動時のアクター設定ダイアログ。
 * <p>サーバ役かクライアント役かを選択し、決定ボタンでダイアログを閉じる。</p>
 * <p>サーバ役はソースコードを公開でき、クライアント役は</p>
 * <p>サーバ役が公開するソースコードを閲覧できる。</p>
 */
public class DialogActorSetting extends JDialog{
	private static final long serialVersionUID = -1024343821291675416L;
	/** ボタン(決定) */
	JButton button;

	/**
	 * Builds the dialog with the role panel above the decide button; the button starts disabled,
	 * so it cannot be pressed before a role is stored in StaticData.actor.
	 */
	DialogActorSetting(){
		// ルックアンドフィールの設定
		try {
			// If the system look and feel cannot be applied, the error is only printed and the
			// dialog keeps the default look.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// タイトル
		setTitle("SLS起動準備");
		// サイズ
		setPreferredSize(new Dimension(300, 200));
		// サイズ変更不可
		setResizable(false);
		// モーダル
		setModal(true);
		// ウィンドウリスナー
		addWindowListener(new WindowAdapter(){
			// ウィンドウが閉じられている最中
			public void windowClosing(WindowEvent e){
				// Closing from the title bar exits the JVM, so startup cannot continue without a
				// role.
				System.exit(0);
			}
			// ウィンドウが閉じられた
			public void windowClosed(WindowEvent e){
				// windowClosed fires only after a dispose, and the decide button only hides the
				// dialog, so that path does not reach this exit.
				System.exit(0);
			}
		});

		// 処理パネル作成
		JPanel panel = new JPanel();
		// アクター選択パネル
		JPanel panelActSelecter = new PanelActSelecter();
		// ボタン(決定)
		button = new JButton("決定");
		// アクションリスナー
		button.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				// Hiding without disposing lets the modal setVisible(true) call return to its
				// caller, and the JVM keeps running.
				setVisible(false);
			}
		});
		// レイアウト
		GridBagLayout layout = new GridBagLayout();
		// A single column: the role panel goes in row 1 and the button in row 2, both stretched
		// horizontally.
		panel.setLayout(layout);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 0;
		gbc.gridy = 1;
		// GridBagLayout keeps a copy of the constraints, so the same gbc can be changed and reused
		// for the button.
		layout.setConstraints(panelActSelecter, gbc);
		gbc.gridx = 0;
		gbc.gridy = 2;
		layout.setConstraints(button, gbc);
		// 処理パネルに格納
		panel.add(panelActSelecter);
		panel.add(button);
		// ダイアログに処理パネルを格納
		add(panel);
		// フレームサイズを整える
		pack();
		// 画面中央に表示される
		setLocationRelativeTo(null);
		// ボタンを使用不可に
		button.setEnabled(false);
	}

	/**
	 * アクター決定パネルクラス
	 * <p>ラジオボタンでの選択肢を設定する。</p>
	 */
	class PanelActSelecter extends JPanel implements ActionListener{
		private static final long serialVersionUID = -3920378446135152862L;
		/**
		 * rb1 selects the server role and rb2 selects the client role.
		 */
		JRadioButton rb1, rb2;
		PanelActSelecter(){
			setBorder(new TitledBorder(new EtchedBorder(), "どちらかを選択してください"));
			// ボタン
			rb1 = new JRadioButton("サーバ役");
			rb1.setToolTipText("ソースコードを公開することができます。横槍を入れられる側になります");
			rb2 = new JRadioButton("クライアント役");
			rb2.setToolTipText("サーバ役が公開するソースコードを閲覧することができます。横槍を入れる側になります");
			// ボタングループ作成
			ButtonGroup bg = new ButtonGroup();
			// ボタングループにrb1、rb2を格納
			bg.add(rb1);
			// Grouping makes the two choices mutually exclusive, so only one role can be selected
			// at a time.
			bg.add(rb2);
			// フローレイアウト
			setLayout(new FlowLayout());
			// パネルにボタンを格納
			add(rb1);
			add(rb2);
			// アクションリスナー
			rb1.addActionListener(this);
			rb2.addActionListener(this);
		}
		@Override
		public void actionPerformed(ActionEvent e){
			// Either choice overwrites StaticData.actor and then enables the decide button. A
			// later click replaces the earlier choice.
			if(e.getSource() == rb1){
				// サーバーにフラグを立てる
				StaticData.actor = StaticData.Actor.SERVER;
			}else if(e.getSource() == rb2){
				// クライアントにフラグを立てる
				StaticData.actor = StaticData.Actor.CLIANT;
			}
			// ボタンを使用可能に
			button.setEnabled(true);
		}
	}
}
