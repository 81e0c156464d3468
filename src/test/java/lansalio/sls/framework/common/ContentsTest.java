/*
 * Tests the contents tab end to end against the web server that TestSupport starts. Each test
 * signs up a fresh key, points the folder set at a temporary directory, and builds the source-code
 * setting panel and the contents panel in a visible frame. Helpers write files and press the
 * publish button, press download and wait for a given status, and post notes straight to the
 * server to act as other writers. The tests then check tab titles and text, the marks the source
 * monitor puts on changed files, how notes are made, moved, resized, coloured, sent and deleted,
 * and how notes on the server appear and disappear.
 */
package lansalio.sls.framework.common;

import static lansalio.sls.framework.TestSupport.button;
import static lansalio.sls.framework.TestSupport.click;
import static lansalio.sls.framework.TestSupport.edt;
import static lansalio.sls.framework.TestSupport.find;
import static lansalio.sls.framework.TestSupport.post;
import static lansalio.sls.framework.TestSupport.run;
import static lansalio.sls.framework.TestSupport.serverKey;
import static lansalio.sls.framework.TestSupport.showing;
import static lansalio.sls.framework.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lansalio.sls.framework.main.StaticData;
import lansalio.sls.framework.server.panel.PanelServerSourceCodeSetting;

/**
 * The files of a folder are published through PanelAbsolutePathList's own worker under a fresh
 * key, then read, watched and annotated through PanelServerAndCliantContents.
 */
class ContentsTest {
	/**
	 * Downloaded text ends each line with the platform separator, so expected text is built with
	 * it rather than with a bare newline.
	 */
	static final String CRLF = System.getProperty("line.separator");

	/**
	 * A fresh empty folder for each test, so a publish only sees that test's files.
	 */
	@TempDir
	Path dir;
	String key;
	PanelServerSourceCodeSetting setting;
	PanelServerAndCliantContents contents;
	JFrame frame;

	@BeforeEach
	void aServerWithItsFolderAndAContentsTab() throws Exception {
		// A new name per test gives a new key, so each test reads back only the sources and notes
		// sent under its own key.
		key = serverKey("owner" + System.nanoTime());
		StaticData.criptedString = key;
		StaticData.actor = StaticData.Actor.CLIANT;
		SLSProperties.getInstance().userName = "reader";
		// The StaticData set outlives a test within this JVM, so it is cleared before the new
		// folder is added.
		StaticData.treeSetFolderAbsolutePath.clear();
		StaticData.treeSetFolderAbsolutePath.add(dir.toString());
		// Built on the event thread; the publish button and the worker's status label are found
		// under this panel.
		setting = edt(PanelServerSourceCodeSetting::new);
		contents = edt(PanelServerAndCliantContents::new);
		frame = edt(() -> {
			JFrame frame = new JFrame();
			frame.add(contents);
			frame.setSize(1000, 700);
			frame.setVisible(true);
			return frame;
		});
	}

	@AfterEach
	void closeTheWindow() throws Exception {
		run(frame::dispose);
	}

	/**
	 * Arguments alternate between file name and text. The files are written before the click
	 * because the worker's constructor lists the folder.
	 */
	void publish(String... namesAndTexts) throws Exception {
		for (int index = 0; index < namesAndTexts.length; index += 2) {
			Files.writeString(dir.resolve(namesAndTexts[index]), namesAndTexts[index + 1]);
		}
		click(setting, "公開する");
		// The button stays disabled from the worker's constructor until done, so once it is
		// enabled again the publish has finished, successfully or not.
		waitFor("the publishing", () -> button(setting, "公開する").isEnabled());
	}

	void download(String status) throws Exception {
		click(contents, "オールクリア＆ダウンロード");
		// Both the button and the exact status are required, because the label shows passing
		// messages before the final one.
		waitFor(status, () -> contents.buttonAllSourceCodeDownLoad.isEnabled()
				&& PanelServerAndCliantContents.labelStatus.getText().equals(status));
	}

	List<String> titles() throws Exception {
		return edt(() -> {
			List<String> titles = new ArrayList<>();
			for (int index = 0; index < contents.tabbedPaneContents.getTabCount(); index++) {
				titles.add(contents.tabbedPaneContents.getTitleAt(index));
			}
			return titles;
		});
	}

	TabbedPaneContents.OriginalRSyntaxTextArea area(int index) {
		return ((TabbedPaneContents.OriginalContents) contents.tabbedPaneContents.getComponentAt(index))
				.originalRSyntaxTextArea;
	}

	/** The notes in the first tab, by component name. */
	List<String> notes(Class<? extends Component> type) throws Exception {
		// Names are sorted so the comparisons do not depend on the order of the layer.
		return edt(() -> Arrays.stream(area(0).layeredPane.getComponents()).filter(type::isInstance)
				.map(Component::getName).sorted().collect(Collectors.toList()));
	}

	void updateNotes(Callable<Boolean> until) throws Exception {
		// One press of the note monitor's update button, then polling until the layer matches the
		// condition.
		run(contents.panelServerSideLanceListSurveillance.buttonUpdate::doClick);
		waitFor("the side lances", until);
	}

	/** Publishes A.java, downloads it, and shows two notes by that name, serials 1 and 2, from the web server. */
	void twoNotesBy(String name) throws Exception {
		publish("A.java", "class A {}");
		download("[ A.java ] 展開しました");
		// Sent as another writer straight to the server, without going through the interface.
		upload(name, "1");
		upload(name, "2");
		updateNotes(() -> notes(SideLanceBase.class).size() == 2);
	}

	void upload(String name, String serial) throws Exception {
		// The serial also sets y: serial 1 gives y 10 and serial 2 gives y 20, while x, width and
		// height stay at 10, 320 and 160.
		post("http://uploads.example/UploadSideLance.php", "key", key, "path", dir.resolve("A.java").toString(),
				"name", name, "serial_number", serial, "x", "10", "y", serial + "0", "width", "320", "height", "160",
				"contents", "note " + serial, "color", "-65536");
	}

	void deleteOnTheWebServer(String name, String serial) throws Exception {
		post("http://sidelance.example/api/DeleteSideLance.php", "key", key, "name", name, "serial_number", serial);
	}

	List<String> notesOnTheWebServer() throws Exception {
		// Each note comes back as a header line of fields split by <>, then its text lines, then a
		// line that is just <>.
		return post("http://www.server.example/app/GetSideLanceDataList.php", "key", key);
	}

	SideLanceOwner doubleClick(int x, int y) throws Exception {
		JLayeredPane layer = area(0).layeredPane;
		// A click event with a click count of 2 at the point. The new note is then found by its
		// top-left corner matching that point.
		run(() -> layer.dispatchEvent(new MouseEvent(layer, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 2, false)));
		return edt(() -> find(layer, SideLanceOwner.class, owner -> owner.getX() == x && owner.getY() == y));
	}

	/** Hands a mouse event to the note's own move and resize listener. */
	void mouse(SideLanceOwner owner, int id, int x, int y) throws Exception {
		// Only the note's ControlTargetListener gets the event, called directly, so the move and
		// resize logic runs without a real mouse.
		MouseEvent event = new MouseEvent(owner, id, 0, 0, x, y, 0, false);
		for (MouseMotionListener listener : owner.getMouseMotionListeners()) {
			if (listener instanceof SideLanceOwner.ControlTargetListener) {
				SideLanceOwner.ControlTargetListener control = (SideLanceOwner.ControlTargetListener) listener;
				run(() -> {
					if (id == MouseEvent.MOUSE_MOVED) {
						control.mouseMoved(event);
					} else if (id == MouseEvent.MOUSE_PRESSED) {
						control.mousePressed(event);
					} else {
						control.mouseDragged(event);
					}
				});
			}
		}
	}

	@Test
	void theDownloadOpensAHighlightedTabPerPublishedFileAndEnablesTheMonitors() throws Exception {
		publish("A.java", "class A {\n}", "B.java", "class B {}");
		// The wait targets B.java's message, the last status of this download.
		download("[ B.java ] 展開しました");
		assertEquals(List.of("A.java", "B.java"), titles());
		// Each newline in the file comes back as the platform separator, and a final separator is
		// added.
		assertEquals("class A {" + CRLF + "}" + CRLF, area(0).getText());
		assertEquals(SyntaxConstants.SYNTAX_STYLE_JAVA, area(0).getSyntaxEditingStyle());
		assertTrue(contents.panelServerSourceCodeListSurveillance.buttonUpdate.isEnabled());
		assertTrue(contents.panelServerSideLanceListSurveillance.buttonUpdate.isEnabled());
		assertTrue(contents.buttonSideLanceModeSelecting.isEnabled());
	}

	@Test
	void withNothingPublishedTheDownloadSaysSoAndTheMonitorsStayOff() throws Exception {
		// The folder is empty and nothing was published under this key.
		download("公開されているソースコードはありませんでした");
		assertEquals(List.of(), titles());
		assertFalse(contents.panelServerSourceCodeListSurveillance.buttonUpdate.isEnabled());
		assertFalse(contents.buttonSideLanceModeSelecting.isEnabled());
	}

	@Test
	void theSourceMonitorMarksChangedRemovedAndNewFilesOnDemandAndWhileOn() throws Exception {
		publish("A.java", "class A {}", "B.java", "class B {}", "C.java", "class C {}");
		download("[ C.java ] 展開しました");
		Files.delete(dir.resolve("A.java"));
		Files.writeString(dir.resolve("B.java"), "class B { int changed; }");
		// Setting the modified time a minute ahead makes B count as changed; the publish that
		// follows makes the server match the folder again.
		dir.resolve("B.java").toFile().setLastModified(System.currentTimeMillis() + 60000);
		publish("D.java", "class D {}");

		run(contents.panelServerSourceCodeListSurveillance.buttonUpdate::doClick);
		waitFor("the changes", () -> titles().contains("NEW) D.java"));
		// The marks are: × for removed, * for changed, NEW) for added, and no mark for unchanged
		// C. The removed tab's text is emptied and the changed tab is reloaded.
		assertEquals(List.of("×A.java", "*B.java", "C.java", "NEW) D.java"), titles());
		assertEquals("", area(0).getText());
		assertEquals("class B { int changed; }" + CRLF, area(1).getText());

		// While the monitor is on, the manual button is disabled and new files appear without
		// pressing it.
		run(contents.panelServerSourceCodeListSurveillance.radioButtonOn::doClick);
		assertFalse(contents.panelServerSourceCodeListSurveillance.buttonUpdate.isEnabled());
		publish("E.java", "class E {}");
		waitFor("the monitor", () -> titles().contains("NEW) E.java"));
		run(contents.panelServerSourceCodeListSurveillance.radioButtonOff::doClick);
		assertTrue(contents.panelServerSourceCodeListSurveillance.buttonUpdate.isEnabled());
	}

	@Test
	void aDoubleClickedNoteIsSentUnlessEmptyAndComesBackAsTheWritersOwn() throws Exception {
		SLSProperties.getInstance().userName = "writer";
		publish("A.java", "class A {}");
		download("[ A.java ] 展開しました");
		SideLanceOwner owner = doubleClick(40, 60);
		// A double-click makes a 300 by 150 note at the point, owned by the current user name.
		assertEquals(new Rectangle(40, 60, 300, 150), owner.getBounds());
		assertEquals("writer", owner.name);

		// Sending an empty note only shows a message, and nothing reaches the server.
		click(owner, "送信");
		assertEquals("内容が無いよう？です", PanelServerAndCliantContents.labelStatus.getText());
		assertEquals(List.of(), notesOnTheWebServer());

		run(() -> owner.setText("遅いループ"));
		// Pointing the proxy at a port that was just closed makes the send fail and leaves the
		// note open; finally restores the port so later requests work.
		String proxyPort = System.getProperty("http.proxyPort");
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			click(owner, "送信");
			waitFor("the failure", () -> PanelServerAndCliantContents.labelStatus.getText().equals("横槍失敗orz"));
		} finally {
			System.setProperty("http.proxyPort", proxyPort);
		}
		assertTrue(owner.isVisible());
		click(owner, "送信");
		waitFor("the note to be sent", () -> !owner.isVisible());
		List<String> sent = notesOnTheWebServer();
		// Header fields: path, writer, serial at index 2, then x, y, width and height.
		String[] fields = sent.get(0).split("<>");
		assertEquals(List.of(dir.resolve("A.java").toString(), "writer"), List.of(fields[0], fields[1]));
		assertEquals(List.of("40", "60", "300", "150"), Arrays.asList(fields).subList(3, 7));
		assertEquals(List.of("遅いループ", "<>"), sent.subList(1, 3));

		updateNotes(() -> !notes(SideLanceMine.class).isEmpty());
		SideLanceMine mine = find(area(0).layeredPane, SideLanceMine.class, note -> true);
		// The note comes back as the writer's own, named after the writer plus its serial.
		assertEquals("writer" + fields[2], mine.getName());
		assertEquals("遅いループ" + CRLF, mine.getText());
		assertEquals(new Rectangle(40, 60, 300, 150), mine.getBounds());
	}

	@Test
	void aNoteMovesByItsTitleResizesWithinItsBoundsTakesAColourAndIsDroppedByItsCross() throws Exception {
		publish("A.java", "class A {}");
		download("[ A.java ] 展開しました");
		SideLanceOwner owner = doubleClick(40, 60);
		// Pressing at 290,140, near the lower-right corner of the 300 by 150 note, starts a
		// resize. Dragging to 490,540 stops at 400 by 400, and dragging to 0,0 stops at 300 by
		// 150.
		mouse(owner, MouseEvent.MOUSE_MOVED, 290, 140);
		mouse(owner, MouseEvent.MOUSE_PRESSED, 290, 140);
		mouse(owner, MouseEvent.MOUSE_DRAGGED, 490, 540);
		assertEquals(new Rectangle(40, 60, 400, 400), owner.getBounds());
		mouse(owner, MouseEvent.MOUSE_DRAGGED, 0, 0);
		assertEquals(new Rectangle(40, 60, 300, 150), owner.getBounds());
		// Pressing at 10,5, in the title strip, starts a move; a drag of 20,20 shifts the note
		// from 40,60 to 60,80 and keeps its size.
		mouse(owner, MouseEvent.MOUSE_MOVED, 10, 5);
		mouse(owner, MouseEvent.MOUSE_PRESSED, 10, 5);
		mouse(owner, MouseEvent.MOUSE_DRAGGED, 30, 25);
		assertEquals(new Rectangle(60, 80, 300, 150), owner.getBounds());

		// invokeLater, because the colour button opens a dialog that would hold up this thread
		// until closed; the dialog is then awaited.
		SwingUtilities.invokeLater(() -> button(owner, "色").doClick());
		JColorChooser chooser = showing(JColorChooser.class, c -> true);
		run(() -> chooser.setColor(Color.RED));
		click(SwingUtilities.getWindowAncestor(chooser), UIManager.getString("ColorChooser.okText"));
		waitFor("the colour", () -> Color.RED.equals(owner.baseColor));
		run(() -> owner.setText("赤"));
		click(owner, "送信");
		waitFor("the note to be sent", () -> !owner.isVisible());
		assertTrue(notesOnTheWebServer().get(0).endsWith("<>" + Color.RED.getRGB()));

		SideLanceOwner dropped = doubleClick(100, 120);
		// The cross on an unsent note only removes it from the layer. The server still holds just
		// the one sent note, counted by its single <> end line.
		run(dropped.buttonDelete::doClick);
		assertNull(dropped.getParent());
		assertEquals(1, notesOnTheWebServer().stream().filter("<>"::equals).count());
	}

	@Test
	void anotherUsersNoteIsReadOnlyAndDimUntilFocusedOnAClientAndMineOnTheServer() throws Exception {
		twoNotesBy("other");
		assertEquals(List.of("other1", "other2"), notes(SideLanceAnother.class));
		assertEquals(List.of(), notes(SideLanceMine.class));
		SideLanceAnother note = find(area(0).layeredPane, SideLanceAnother.class, n -> n.getName().equals("other2"));
		assertFalse(note.isEditable());
		assertEquals("note 2" + CRLF, note.getText());
		assertEquals(new Rectangle(10, 20, 320, 160), note.getBounds());
		// Another writer's note is drawn in the inactive colour at layer position 1. Focus turns
		// it white, gives it the normal colour and moves it to position 0.
		assertEquals(UIManager.getColor("TextField.inactiveForeground"), note.getForeground());
		assertEquals(1, area(0).layeredPane.getPosition(note));

		for (FocusListener listener : note.getFocusListeners()) {
			if (listener instanceof SideLanceAnother.SLFocusListener) {
				run(() -> listener.focusGained(new FocusEvent(note, FocusEvent.FOCUS_GAINED)));
			}
		}
		assertEquals(Color.WHITE, note.getBackground());
		assertEquals(UIManager.getColor("TextField.foreground"), note.getForeground());
		assertEquals(0, area(0).layeredPane.getPosition(note));

		// Run as the server actor after a fresh download, the same notes show as the user's own.
		StaticData.actor = StaticData.Actor.SERVER;
		download("[ A.java ] 展開しました");
		updateNotes(() -> notes(SideLanceMine.class).size() == 2);
	}

	@Test
	void deletingOwnNoteTakesItOffTheWebServerAndSaysSoWhenItIsAlreadyGone() throws Exception {
		SLSProperties.getInstance().userName = "deleter";
		// The user name matches the writer, so both notes count as the user's own.
		twoNotesBy("deleter");
		assertEquals(List.of("deleter1", "deleter2"), notes(SideLanceMine.class));

		SideLanceMine first = find(area(0).layeredPane, SideLanceMine.class, n -> n.getName().equals("deleter1"));
		run(first.buttonDelete::doClick);
		waitFor("the deletion", () -> !first.isVisible());
		assertEquals("[ deleter1 ] 横槍の削除に成功しました！", PanelServerAndCliantContents.labelStatus.getText());
		// After the first delete, only serial 2 is left on the server.
		assertTrue(notesOnTheWebServer().get(0).contains("<>deleter<>2<>"));

		// Removed on the server first, so deleting it from the interface fails and the note stays
		// visible.
		deleteOnTheWebServer("deleter", "2");
		SideLanceMine second = find(area(0).layeredPane, SideLanceMine.class, n -> n.getName().equals("deleter2"));
		run(second.buttonDelete::doClick);
		waitFor("the failure", () -> PanelServerAndCliantContents.labelStatus.getText()
				.equals("[ deleter2 ] 横槍の削除に失敗しました！"));
		assertTrue(second.isVisible());
	}

	@Test
	void notesGoneFromTheWebServerDisappearUpToTheLastOne() throws Exception {
		twoNotesBy("other");
		// Each removal on the server shows up after one update, including removal of the last
		// remaining note.
		deleteOnTheWebServer("other", "1");
		updateNotes(() -> notes(SideLanceAnother.class).equals(List.of("other2")));
		deleteOnTheWebServer("other", "2");
		updateNotes(() -> notes(SideLanceAnother.class).isEmpty());

		// the writer comes back under the same name, and its new note takes the same serial again
		upload("other", "1");
		updateNotes(() -> notes(SideLanceAnother.class).equals(List.of("other1")));
	}

	@Test
	void sideLanceModeOffHidesTheNotesLayerOfTheSelectedTab() throws Exception {
		publish("A.java", "class A {}");
		download("[ A.java ] 展開しました");
		assertTrue(contents.buttonSideLanceModeSelecting.isSelected());
		// The toggle starts selected; turning it off hides the selected tab's notes layer, and
		// turning it back on shows it again.
		run(contents.buttonSideLanceModeSelecting::doClick);
		assertFalse(area(0).layeredPane.isVisible());
		run(contents.buttonSideLanceModeSelecting::doClick);
		assertTrue(area(0).layeredPane.isVisible());
	}
}
