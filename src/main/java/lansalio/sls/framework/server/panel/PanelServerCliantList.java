/*
 * Shows a refresh button, a progress bar used as a status line, and a scrollable vertical box of
 * checkboxes. Pressing the button clears the box and starts an UpdateCliantList worker. The worker
 * posts a key parameter to a server script off the event thread and keeps one entry per response
 * line. It reports status through publish and process, and in done adds a checked box per entry
 * and re-enables the button. The button stays disabled from worker construction until done, so one
 * update runs at a time.
 */
package lansalio.sls.framework.server.panel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import lansalio.sls.framework.main.StaticData;

public class PanelServerCliantList extends JPanel{

	private static final long serialVersionUID = 6214910860556106855L;

	JButton button;
	JProgressBar progressBar;
	Box box;
	JCheckBox checkBox;
	public PanelServerCliantList() {
		setBorder(new TitledBorder(new EtchedBorder(), "クライアントリスト"));

		button = new JButton("更新");
		button.setToolTipText("サーバに問い合わせます。同時にNG設定をします(仮)");
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				removeAllItem();
				updateCliantList();
			}
		});

		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);

		box=Box.createVerticalBox();
		JScrollPane scrollPane=new JScrollPane(box);

		GridBagLayout layout=new GridBagLayout();
		setLayout(layout);
        GridBagConstraints gridBagConstraints=new GridBagConstraints();

        gridBagConstraints.gridx=0;
        gridBagConstraints.gridy=0;
        gridBagConstraints.weightx=0;
        gridBagConstraints.weighty=0;
        gridBagConstraints.fill=GridBagConstraints.NONE;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(button, gridBagConstraints);

        // The constraints object is reused, so fields not reset here carry over. The progress bar
        // keeps anchor WEST from the button. setConstraints copies the object, so later edits do
        // not change earlier components.
        gridBagConstraints.gridx=1;
        gridBagConstraints.gridy=0;
        gridBagConstraints.weightx=0;
        gridBagConstraints.weighty=0;
        gridBagConstraints.gridwidth=2;
        gridBagConstraints.fill=GridBagConstraints.HORIZONTAL;
        layout.setConstraints(progressBar, gridBagConstraints);

        gridBagConstraints.gridx=0;
        gridBagConstraints.gridy=1;
        // Only the scroll pane has nonzero weights, so it takes all extra space; gridwidth 3 spans
        // the button column plus the two progress bar columns.
        gridBagConstraints.weightx=100;
        gridBagConstraints.weighty=100;
        gridBagConstraints.gridwidth=3;
        gridBagConstraints.fill=GridBagConstraints.BOTH;
        gridBagConstraints.anchor=GridBagConstraints.CENTER;
        layout.setConstraints(scrollPane, gridBagConstraints);

		add(button);
		add(progressBar);
		add(scrollPane);
	}
	class UpdateCliantList extends SwingWorker<String,String>{
		/**
		 * Filled on the worker thread and read in done, which runs after doInBackground has
		 * returned.
		 */
		ArrayList<String> cliantList=new ArrayList<>();
		/**
		 * Runs on the calling thread, which is the event thread when triggered by the button, so
		 * the button is disabled before any background work begins.
		 */
		UpdateCliantList() {
			button.setEnabled(false);
			progressBar.setIndeterminate(true);
		}
		@Override
		protected String doInBackground() throws Exception {
			URL url=new URL("http://server.example/UpdateCliantList.php");
			URLConnection uc=url.openConnection();
			// Must be set before getOutputStream so the connection sends the printed text as the
			// request body.
			uc.setDoOutput(true);//書き込み許可

			publish("クライアントリストを更新しています");
			PrintStream ps=new PrintStream(uc.getOutputStream());
			ps.print("key="+StaticData.criptedString);
			// Closing the stream finishes the request body before the response is read.
			ps.close();

			try (BufferedReader reader=new BufferedReader(new InputStreamReader(uc.getInputStream(),"UTF-8"))) {
				String s;
				while ((s = reader.readLine()) != null) {
					// A line equal to error stops reading and returns error; lines already
					// collected stay in the list, but done ignores them.
					if(s.equals("error")){
						publish("クライアントリストの更新に失敗しました");
						return "error";
					}
					cliantList.add(s);
				}
			}

			// An empty response still returns ok, so done adds no boxes.
			if(cliantList.size()==0){
				publish("現在、閲覧中のクライアントはいません");
			}else{
				publish("クライアントリストを更新しました");
			}
			return "ok";
		}
		@Override
		public void process(List<String> chunks){
			// Runs on the event thread with a batch of published messages; each overwrites the
			// last, so only the final one stays visible.
			for(String string:chunks){
				progressBar.setString(string);
			}
		}
        @Override
        public void done() {
        	try {
				// An exception in doInBackground comes back here as ExecutionException; no items
				// are added, the bar says the update failed, and the button and bar are still reset
				// below.
				String result=get();
				if(result.equals("ok")){
					for(String string:cliantList){
						addItem(string, true);
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
				progressBar.setString("クライアントリストの更新に失敗しました");
			}
			// Reached after success, failure or interruption, so the button is always usable
			// again.
			button.setEnabled(true);
			progressBar.setIndeterminate(false);
        }
	}
	private void updateCliantList() {
		new UpdateCliantList().execute();
	}
	/**
	 * flag is the box's initial checked state; revalidate and repaint make the box show the new
	 * child at once.
	 */
	private void addItem(String string,boolean flag){
		JCheckBox checkBox=new JCheckBox(string,flag);
		checkBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		box.add(checkBox);
		box.revalidate();
		box.repaint();
	}
	private void removeAllItem(){
		box.removeAll();
		box.revalidate();
		box.repaint();
	}
}
