/*
 * Turns a SideLanceData record into a wrapping text area placed at the record's bounds, titled and
 * tinted with its color. It also builds a red-cross delete button that removes the note from its
 * container. getSideLanceData reverses this, reading position, size and text back from the live
 * component. The delete button is created here but placed by subclasses.
 */
package lansalio.sls.framework.common;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

public class SideLanceBase extends JTextArea {
	private static final long serialVersionUID = -2153658932550601211L;

	/** 横槍の最小の長さ */
	public final static int MIN_WIDTH = 300;

	/** 横槍の最小の高さ */
	public final static int MIN_HEIGHT = 150;

	/** 横槍の最大の長さ */
	public final static int MAX_WIDTH = 400;

	/** 横槍の最大の高さ */
	public final static int MAX_HEIGHT = 400;

	String key;
	String absolutePath;
	String name;
	String serialNumberString;
	String contents;
	protected Color baseColor;

	JButton buttonDelete;

	/**
	 * @param data
	 */
	public SideLanceBase(SideLanceData data) {
		this.key = data.key;
		this.absolutePath = data.absolutePath;
		this.name = data.name;
		this.serialNumberString = data.serialNumber;
		this.contents = data.contents;
		// The int is read as 0xRRGGBB with no alpha, so the stored color is always opaque; the
		// tint alpha is applied separately below.
		this.baseColor = new Color(data.color);

		// The component name is the name and serial joined, so "memo" and "3" give "memo3".
		this.setName(this.name + this.serialNumberString);

		this.setFont(new Font("ＭＳ ゴシック", Font.PLAIN, 12));
		this.setBounds(data.x, data.y, data.width, data.height);
		this.setBorder(new TitledBorder(BorderFactory.createLineBorder(
				baseColor, 3), this.name));
		this.setBackground(new Color(this.baseColor.getRed(),
				this.baseColor.getGreen(), this.baseColor.getBlue(), 25));

		this.setOpaque(true);
		this.setWrapStyleWord(true);
		this.setInheritsPopupMenu(true);
		this.setTabSize(2);
		this.setLineWrap(true);

		CloseIcon closeIcon = new CloseIcon();
		buttonDelete = new JButton(closeIcon);
		// The button is sized to the icon, 20 by 20.
		this.buttonDelete.setPreferredSize(new Dimension(closeIcon.getIconWidth(),		closeIcon.getIconHeight()));
		this.buttonDelete.setFocusable(true);
		this.buttonDelete.addActionListener(new RemoveActionListener());
		this.buttonDelete.addMouseListener(new PressListener());

		requestFocus();
	}

	/**
	 * Builds a fresh record on each call. Geometry and text come from the component, the rest from
	 * the constructor copies, and the three flags stay false.
	 */
	public SideLanceData getSideLanceData() {
		SideLanceData data = new SideLanceData();
		data.key = this.key;
		data.absolutePath = this.absolutePath;
		data.name = this.name;
		data.serialNumber = this.serialNumberString;
		data.x = this.getX();
		data.y = this.getY();
		data.width = this.getWidth();
		data.height = this.getHeight();
		data.contents = this.getText();
		data.color = this.baseColor.getRGB();

		return data;
	}

	class PressListener extends MouseAdapter {
		public void mousePressed(MouseEvent e) {
			SideLanceBase.this.revalidate();
			SideLanceBase.this.getParent().repaint();
		}
	}

	/**
	 * Detaches the note from its parent, then hides and disables it, so it stops showing and
	 * taking input.
	 */
	class RemoveActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {

			Container container = SideLanceBase.this.getParent();
			container.remove(SideLanceBase.this);

			SideLanceBase.this.setVisible(false);
			SideLanceBase.this.setEnabled(false);
			container.repaint();
		}
	}

	class CloseIcon implements Icon {

		/**
		 * Three parallel lines per diagonal, from 2 to 17 on each axis, draw a thick cross within
		 * the 20-by-20 icon.
		 */
		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(Color.RED);
			g.drawLine(2, 2, 17, 17);
			g.drawLine(2, 3, 16, 17);
			g.drawLine(3, 2, 17, 16);
			g.drawLine(17, 2, 2, 17);
			g.drawLine(17, 3, 3, 17);
			g.drawLine(16, 2, 2, 16);
		}

		public int getIconWidth() {
			return 20;
		}

		public int getIconHeight() {
			return 20;
		}
	}

}
