/*
 * Extends the read-only note with a delete button pinned at its top-right corner that removes the
 * note on the server. A click snapshots the note and starts a SwingWorker that posts it and
 * streams status text to the shared status label. The note is hidden once every line of the server
 * reply is "ok".
 */
package lansalio.sls.framework.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JLayeredPane;
import javax.swing.SpringLayout;
import javax.swing.SwingWorker;

public class SideLanceMine extends SideLanceAnother {
	private static final long serialVersionUID = -821762452959291531L;

	class DeleteSideLance extends SwingWorker<String, String> {

		SideLanceData data;

		DeleteSideLance(SideLanceData data) {
			this.data = data;
		}

		@Override
		public String doInBackground() throws Exception {

			URL url = new URL("http://sidelance.example/api/DeleteSideLance.php");

			URLConnection uc = url.openConnection();
			uc.setDoOutput(true);
			// publish hands the text to process on the event thread, where it updates the status
			// label.
			publish("[ " + this.data.name + this.data.serialNumber
					+ " ] 横槍を削除しています");
			PrintStream ps = new PrintStream(uc.getOutputStream());
			// Only the name is URL-encoded; key and serial number are sent as they stand.
			ps.print("key=" + this.data.key + "&name="
					+ URLEncoder.encode(this.data.name, "UTF-8")
					+ "&serial_number=" + this.data.serialNumber);

			ps.close();

			// DBサーバからの返事
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					uc.getInputStream(), "UTF-8"));
			String s;
			// Each reply line must be "ok". A single line "ok" publishes success and returns "ok",
			// while the first other line publishes failure and returns "error". An empty reply
			// also returns "ok".
			while ((s = reader.readLine()) != null) {
				if (s.equals("ok")) {
					publish("[ " + this.data.name + this.data.serialNumber
							+ " ] 横槍の削除に成功しました！");
				} else {
					publish("[ " + this.data.name + this.data.serialNumber
							+ " ] 横槍の削除に失敗しました！");
					reader.close();
					return "error";
				}
			}
			reader.close();

			return "ok";
		}

		@Override
		public void process(List<String> chunks) {
			for (String string : chunks) {
				// Chunks arrive in order, so the last one stays on the label.
				PanelServerAndCliantContents.labelStatus.setText(string);
			}
		}

		@Override
		public void done() {
			String result;

			try {
				result = get();

				if (!result.equals("ok")) {
					return;
				}

				// The note is hidden, not removed from its parent.
				SideLanceMine.this.setVisible(false);
				SideLanceMine.this.buttonDelete.setVisible(false);
				SideLanceMine.this.getParent().repaint();
			} catch (CancellationException e) {
			} catch (InterruptedException e) { // 非同期での例外は無視する
			} catch (ExecutionException e) {
				// Network or HTTP errors thrown in doInBackground arrive here wrapped, and show as
				// a failed delete.
				PanelServerAndCliantContents.labelStatus.setText("[ " + data.name + data.serialNumber
						+ " ] 横槍の削除に失敗しました！");
			}
		}

	}

	/**
	 * @param data
	 * @param layeredPane
	 */
	public SideLanceMine(SideLanceData data, JLayeredPane layeredPane) {
		super(data, layeredPane);

		SpringLayout layout = new SpringLayout();
		setLayout(layout);

		// 削除ボタン
		layout.putConstraint(SpringLayout.SOUTH, this.buttonDelete, 6,
				SpringLayout.NORTH, this);
		// With the constraint above, the button's bottom edge sits 6 pixels below the note's top
		// and its right edge 8 pixels past the note's right, so it straddles the top-right corner.
		layout.putConstraint(SpringLayout.EAST, this.buttonDelete, 8,
				SpringLayout.EAST, this);
		add(this.buttonDelete);

		// 画面上だけで消す既定の動作を外し、サーバ側で削除する動作に差し替える
		ActionListener[] actionListener = buttonDelete.getActionListeners();
		for (int index = 0; index < actionListener.length; index++) {
			buttonDelete.removeActionListener(actionListener[index]);
		}

		this.buttonDelete.addActionListener(new DeleteSideLanceListener());
	}

	class DeleteSideLanceListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			new DeleteSideLance(getSideLanceData()).execute();
		}

	}

}
