/*
 * Builds a Swing panel that holds two path lists, one for folders and one for single files, and a
 * button that brings the web server in line with them. At construction, the paths saved in the
 * properties are sorted into the shared StaticData folder set or file set. Each path goes to the
 * folder set only if it is a directory at that moment. Each PanelPathSet edits its set through add
 * and remove buttons, redraws its list from the set, and writes its combo box's charset into a
 * StaticData field. The publish button starts a PublishSourceCode worker: its constructor
 * snapshots the sets on the event thread, then its background task deletes server entries that are
 * no longer chosen and uploads each chosen file, reporting through PanelServerSourceCodeSetting's
 * label and progress bar.
 */
package lansalio.sls.framework.server.panel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import lansalio.sls.framework.common.SLSProperties;
import lansalio.sls.framework.common.Utilities;
import lansalio.sls.framework.main.StaticData;

/**
 * 公開するフォルダとファイルを選び、WEBサーバに公開するパネル <br>
 * フォルダはその直下のファイルを、ファイルはそのファイルを公開する。
 */
public class PanelAbsolutePathList extends JPanel {

	private static final long serialVersionUID = 4711926304885372406L;

	/** 選べる文字コード */
	static final String[] CHARSET_NAMES = { "UTF-8", "Shift_JIS", "EUC-JP" };

	PanelPathSet panelFolder;
	PanelPathSet panelFile;
	/**
	 * Disabled from the worker's constructor until its done, so this button cannot start a second
	 * publish while one runs.
	 */
	JButton buttonPublish;

	public PanelAbsolutePathList() {
		// 前回選んだフォルダとファイルをプロパティーから読み込む
		File[] fileArray = SLSProperties.getInstance().getFileArray();
		if (fileArray != null) {
			for (File file : fileArray) {
				// A saved path that no longer exists is not a directory, so it lands in the file
				// set.
				if (file.isDirectory()) {
					StaticData.treeSetFolderAbsolutePath.add(file.getPath());
				} else {
					StaticData.treeSetFileAbsolutePath.add(file.getPath());
				}
			}
		}

		// Both panels edit the StaticData sets themselves, so whatever they add or remove is
		// exactly what the publish worker reads later.
		panelFolder = new PanelPathSet("公開するフォルダ（直下のファイルを公開します）", StaticData.treeSetFolderAbsolutePath, true);
		panelFile = new PanelPathSet("公開するファイル", StaticData.treeSetFileAbsolutePath, false);

		buttonPublish = new JButton("公開する");
		buttonPublish.setToolTipText("選んだファイルをWEBサーバに公開します。一覧から外したファイルは公開をやめます");
		buttonPublish.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A new worker on every press, because a SwingWorker runs only once; its
				// constructor also disables this button.
				new PublishSourceCode().execute();
			}
		});

		JPanel panelLists = new JPanel();
		panelLists.setLayout(new GridLayout(1, 2));
		panelLists.add(panelFolder);
		panelLists.add(panelFile);

		setLayout(new BorderLayout());
		add(panelLists, BorderLayout.CENTER);
		add(buttonPublish, BorderLayout.SOUTH);
	}

	/**
	 * フォルダかファイルの一覧と、追加・削除ボタン、読み込みの文字コード <br>
	 */
	class PanelPathSet extends JPanel {
		private static final long serialVersionUID = -3361550425018630177L;

		/**
		 * A TreeSet keeps the paths sorted and without duplicates, so adding the same path twice
		 * still shows one row.
		 */
		TreeSet<String> set;
		/**
		 * Decides whether the chooser accepts directories or files, and which StaticData charset
		 * field the combo box writes.
		 */
		boolean folder;
		DefaultListModel<String> model = new DefaultListModel<String>();
		JList<String> list = new JList<String>(model);
		JComboBox<String> comboBox = new JComboBox<String>(CHARSET_NAMES);

		PanelPathSet(String title, TreeSet<String> set, boolean folder) {
			this.set = set;
			this.folder = folder;
			setBorder(new TitledBorder(new EtchedBorder(), title));

			JButton buttonAdd = new JButton("追加");
			buttonAdd.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					JFileChooser chooser = new JFileChooser();
					chooser.setFileSelectionMode(PanelPathSet.this.folder ? JFileChooser.DIRECTORIES_ONLY
							: JFileChooser.FILES_ONLY);
					// Cancelling the dialog leaves the set and the list unchanged.
					if (chooser.showOpenDialog(PanelAbsolutePathList.this) == JFileChooser.APPROVE_OPTION) {
						PanelPathSet.this.set.add(chooser.getSelectedFile().getAbsolutePath());
						updateList();
					}
				}
			});
			JButton buttonRemove = new JButton("削除");
			buttonRemove.setToolTipText("一覧で選んだものを外します");
			buttonRemove.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// With nothing selected, the removal list is empty and the set stays as it
					// was.
					PanelPathSet.this.set.removeAll(list.getSelectedValuesList());
					updateList();
				}
			});
			comboBox.setToolTipText("ファイルを読み込む文字コード");
			comboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setCharsetName();
				}
			});
			// Called once here so the StaticData field already matches the combo box before the
			// user touches it.
			setCharsetName();

			JPanel panelButtons = new JPanel();
			panelButtons.setLayout(new FlowLayout(FlowLayout.LEFT));
			panelButtons.add(buttonAdd);
			panelButtons.add(buttonRemove);
			panelButtons.add(new JLabel("文字コード"));
			panelButtons.add(comboBox);

			setLayout(new BorderLayout());
			add(new JScrollPane(list), BorderLayout.CENTER);
			add(panelButtons, BorderLayout.SOUTH);
			updateList();
		}

		/**
		 * One charset per panel: the folder panel's value applies to every file found in any
		 * folder, and the file panel's value to every listed file.
		 */
		void setCharsetName() {
			if (folder) {
				StaticData.charsetNameForFolder = (String) comboBox.getSelectedItem();
			} else {
				StaticData.charsetNameForFile = (String) comboBox.getSelectedItem();
			}
		}

		/**
		 * Clears the model and refills it in set order, so the list always shows the set sorted.
		 */
		void updateList() {
			model.clear();
			for (String path : set) {
				model.addElement(path);
			}
		}
	}

	/**
	 * 選んだファイルをWEBサーバに公開し、選ばれていないファイルの公開をやめる <br>
	 */
	class PublishSourceCode extends SwingWorker<String, String> {
		/** 公開するファイルの絶対パスと、読み込みの文字コード */
		TreeMap<String, String> files = new TreeMap<String, String>();

		/**
		 * Runs on the event thread when the button is pressed, so the folder contents and charsets
		 * are fixed here, before the background work starts.
		 */
		PublishSourceCode() {
			buttonPublish.setEnabled(false);
			for (String folder : StaticData.treeSetFolderAbsolutePath) {
				// listFiles gives null for a path that is not a readable directory, and the loop's
				// null check then skips that folder.
				File[] children = new File(folder).listFiles();
				for (int index = 0; children != null && index < children.length; index++) {
					// Only plain files directly inside the folder are taken; subfolders are not
					// searched.
					if (children[index].isFile()) {
						files.put(children[index].getAbsolutePath(), StaticData.charsetNameForFolder);
					}
				}
			}
			// Put after the folder entries, so a file that is both in a folder and listed alone
			// keeps the file panel's charset.
			for (String file : StaticData.treeSetFileAbsolutePath) {
				files.put(new File(file).getAbsolutePath(), StaticData.charsetNameForFile);
			}
			addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent e) {
					if (e.getPropertyName().equals("progress")) {
						// SwingWorker delivers progress changes on the event thread, so the bar
						// can be set directly.
						PanelServerSourceCodeSetting.progressBar.setValue((Integer) e.getNewValue());
					}
				}
			});
		}

		@Override
		protected String doInBackground() throws Exception {
			setProgress(0);
			publish("公開中のソースコードを確認しています");
			ArrayList<String> published = post("GetSourceCodeList.php", "");
			int count = 0;
			// Each published path and each local file is one step: with 3 published and 2 local,
			// total is 5 and every step adds 20 percent. If both are empty, neither loop runs, so
			// there is no division by zero.
			int total = published.size() + files.size();
			for (String path : published) {
				// Paths still chosen are left to the upload loop below; only the others are
				// deleted.
				if (!files.containsKey(path)) {
					post("DeleteSourceCode.php", "&path=" + URLEncoder.encode(path, "UTF-8"));
					Log.out.println("[ " + path + " ] の公開をやめました");
				}
				// The increment comes before the multiplication, so with a total of 5 the values
				// are 20, 40, 60, 80 and 100.
				setProgress(++count * 100 / total);
			}
			for (Map.Entry<String, String> entry : files.entrySet()) {
				File file = new File(entry.getKey());
				publish("[ " + file.getName() + " ] を公開しています");
				// Every chosen file is uploaded on every publish, whether it changed or not. Its
				// text is read with the charset stored for its entry.
				post("UploadSourceCode.php", "&path=" + URLEncoder.encode(entry.getKey(), "UTF-8") + "&name="
						+ URLEncoder.encode(file.getName(), "UTF-8") + "&last_modified=" + file.lastModified()
						+ "&contents=" + URLEncoder.encode(Utilities.readTextFile(file, entry.getValue()), "UTF-8"));
				setProgress(++count * 100 / total);
			}
			setProgress(100);
			return files.size() + "件のファイルを公開しました";
		}

		/**
		 * WEBサーバのページに鍵と項目を送り、返事の行を返す。errorの行があれば失敗とする。
		 */
		ArrayList<String> post(String page, String fields) throws IOException {
			URL url = new URL("http://www.server.example/app/" + page);
			URLConnection uc = url.openConnection();
			uc.setDoOutput(true);
			PrintStream ps = new PrintStream(uc.getOutputStream());
			// The key always goes first, and each fields string starts with its own ampersand; an
			// empty fields string sends only the key.
			ps.print("key=" + StaticData.criptedString + fields);
			ps.close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(uc.getInputStream(), "UTF-8"));
			ArrayList<String> lines = new ArrayList<String>();
			for (String s; (s = reader.readLine()) != null;) {
				// A line reading exactly error throws, which ends doInBackground, so no later file
				// is sent and done shows the message.
				if (s.equals("error")) {
					reader.close();
					throw new IOException(page + " がエラーを返しました");
				}
				lines.add(s);
			}
			reader.close();
			return lines;
		}

		@Override
		public void process(List<String> chunks) {
			for (String string : chunks) {
				PanelServerSourceCodeSetting.labelStatus.setText(string);
			}
		}

		@Override
		public void done() {
			String result;
			try {
				result = get();
			} catch (InterruptedException e) {
				result = "公開に失敗しました：" + e;
			} catch (ExecutionException e) {
				// A failure inside doInBackground arrives wrapped, so its cause's message is what
				// gets shown.
				result = "公開に失敗しました：" + e.getCause().getMessage();
			}
			PanelServerSourceCodeSetting.labelStatus.setText(result);
			Log.out.println(result);
			// Re-enabled after success and failure alike; this is the moment the tests wait for to
			// know a publish has ended.
			buttonPublish.setEnabled(true);
		}
	}
}
