/*
 * Places a PanelAbsolutePathList in the center, above a bottom row that splits space evenly
 * between a 0–100 progress bar and a right-aligned status label.
 */
package lansalio.sls.framework.server.panel;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class PanelServerSourceCodeSetting extends JPanel{

	private static final long serialVersionUID = 2710779725706682208L;
	/**
	 * Static, so each new panel replaces these, and class-level access reaches the most recently
	 * built panel's components.
	 */
	static JProgressBar progressBar;
	static JLabel labelStatus;

	public PanelServerSourceCodeSetting() {
		progressBar=new JProgressBar();
		progressBar.setMinimum(0);
		progressBar.setMaximum(100);

		labelStatus=new JLabel("");
		labelStatus.setHorizontalAlignment(JLabel.TRAILING);

		JPanel bottomPanel=new JPanel();
		bottomPanel.setLayout(new GridLayout());
		bottomPanel.add(progressBar);
		bottomPanel.add(labelStatus);

		setLayout(new BorderLayout());
		add(new PanelAbsolutePathList(),BorderLayout.CENTER);
		add(bottomPanel,BorderLayout.SOUTH);
	}
}
