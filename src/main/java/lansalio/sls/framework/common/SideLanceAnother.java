/*
 * Shows a read-only note whose title combines name and serial number, with a faint tint of the
 * note color. An inner focus listener makes the focused note white, full-color and frontmost in
 * the layered pane. When focus leaves, it restores the tint and the dimmed text.
 */
package lansalio.sls.framework.common;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JLayeredPane;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

public class SideLanceAnother extends SideLanceBase {
	private static final long serialVersionUID = 643216725877099839L;

	JLayeredPane layeredPane;

	/**
	 * @param data
	 * @param layeredPane
	 */
	public SideLanceAnother(SideLanceData data, JLayeredPane layeredPane) {
		this(data);
		this.layeredPane = layeredPane;
	}

	/**
	 * @param data
	 */
	public SideLanceAnother(SideLanceData data) {
		super(data);

		setBorder(new TitledBorder(BorderFactory.createLineBorder(baseColor, 3),
				name + ":" + serialNumberString));
		// An alpha of 25 out of 255 keeps the fill mostly transparent.
		setBackground(new Color(baseColor.getRed(), baseColor.getGreen(),
				baseColor.getBlue(), 25));
		setEditable(false);
		setText(data.contents);

		addFocusListener(new SLFocusListener());

	}

	class SLFocusListener implements FocusListener {

		public SLFocusListener() {
			// Field initializers run before this body, so INACTIVE_COLOR is already set.
			SideLanceAnother.this.setForeground(INACTIVE_COLOR);
		}

		Color INACTIVE_COLOR = UIManager
				.getColor("TextField.inactiveForeground");
		Color ORIGINAL_COLOR = UIManager.getColor("TextField.foreground");

		public void focusGained(FocusEvent e) {
			SideLanceAnother.this.setForeground(this.ORIGINAL_COLOR);
			SideLanceAnother.this.setBackground(Color.WHITE);
			// Relies on the two-argument constructor; the one-argument form leaves layeredPane
			// null.
			SideLanceAnother.this.layeredPane
					.moveToFront(SideLanceAnother.this);
			// The parent is repainted so the area behind the translucent fill is redrawn.
			SideLanceAnother.this.getParent().repaint();
		}

		public void focusLost(FocusEvent e) {
			SideLanceAnother.this.setForeground(this.INACTIVE_COLOR);
			SideLanceAnother.this.setBackground(new Color(
					SideLanceAnother.this.baseColor.getRed(),
					SideLanceAnother.this.baseColor.getGreen(),
					SideLanceAnother.this.baseColor.getBlue(), 25));
			SideLanceAnother.this.getParent().repaint();
		}
	}

}
