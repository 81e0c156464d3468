/*
 * Shows each source file as a tab holding a read-only Java syntax area, with a layered pane laid
 * over it where notes sit. Double-clicking that pane creates a SideLanceOwner at the click point.
 * updateSideLance adds or removes notes and updateTabAndContents updates, clears or adds tabs, and
 * both find a tab by absolute path in StaticData.treeMapSourceCodeData, which removeAll also
 * empties.
 */
package lansalio.sls.framework.common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLayeredPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;

import lansalio.sls.framework.main.StaticData;

public class TabbedPaneContents extends JTabbedPane {

    private static final long serialVersionUID = 6636952032204663903L;

    /**
     * Last tab component seen by the change listener; setLayeredPaneSetVisible reads it.
     */
    Component selectedComponent;

    public TabbedPaneContents() {
        super();

        this.setTabLayoutPolicy(WRAP_TAB_LAYOUT);

        this.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {

                int index = TabbedPaneContents.this.getSelectedIndex();
                // The index is -1 when no tab is selected, for example after the last tab is
                // removed.
                if (index == -1) {
                    return;
                }

                Component component = TabbedPaneContents.this.getSelectedComponent();
                if (component == null) {
                    return;
                }

                selectedComponent = component;
                // The tab title becomes the component's name, which OriginalContents sets to the
                // file name.
                TabbedPaneContents.this.setTitleAt(index ,component.getName());
            }
        });
    }

    /**
     * Toggles the layered pane of the selected tab, which shows or hides all its notes at once.
     * Does nothing while selectedComponent is null.
     */
    public void setLayeredPaneSetVisible(boolean b) {

        if (selectedComponent != null && selectedComponent instanceof OriginalContents) {
            OriginalContents scrollPane = (OriginalContents)selectedComponent;
            scrollPane.originalRSyntaxTextArea.layeredPane.setVisible(b);
        }
    }

    /**
     * The layered pane fills the text area through BorderLayout, so notes can be placed anywhere
     * over the text.
     */
    class OriginalRSyntaxTextArea extends RSyntaxTextArea{

        private static final long serialVersionUID = 4584377699672783538L;

        JLayeredPane layeredPane;

        OriginalRSyntaxTextArea(String absolutePath, String contents) {
            super();

            this.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_JAVA);
            this.setAntiAliasingEnabled(true);
            this.setEditable(false);
            this.setEnabled(true);
            this.setFont(new Font("ＭＳ ゴシック", Font.PLAIN, 12));
            // The name holds the absolute path, which the double-click handler copies into each
            // new note.
            this.setName(absolutePath);
            this.setText(contents);
            this.layeredPane = new JLayeredPane();
            // With a null layout, each note keeps the bounds it sets for itself.
            layeredPane.setLayout(null);
            layeredPane.addMouseListener(new LayeredPaneBaseListener());

            this.setLayout(new BorderLayout());
            this.add(layeredPane);
        }

        class LayeredPaneBaseListener extends MouseAdapter {
            @Override
            public void mouseClicked(MouseEvent e) {

                // The layered pane lies over the text and receives the clicks, and only a double
                // click creates a note.
                if (e.getClickCount() == 2) {

                    SideLanceData data = new SideLanceData();
                    data.key = StaticData.criptedString;
                    data.absolutePath = OriginalRSyntaxTextArea.this.getName();
                    data.name = SLSProperties.getInstance().userName;
                    // The serial starts as "100". UploadSideLance replaces it with the shared
                    // counter when the note is sent.
                    data.serialNumber = "100";
                    data.x = e.getX();
                    data.y = e.getY();
                    // The note starts at minimum size with empty contents, and the send button
                    // refuses it until text is typed.
                    data.width = SideLanceBase.MIN_WIDTH;
                    data.height = SideLanceBase.MIN_HEIGHT;
                    data.contents = "";
                    data.color = 0;

                    // The note gets the layered pane so that focus can raise it.
                    SideLanceOwner sl = new SideLanceOwner(data, OriginalRSyntaxTextArea.this.layeredPane);
                    OriginalRSyntaxTextArea.this.layeredPane.add(sl);
                    OriginalRSyntaxTextArea.this.layeredPane.moveToFront(sl);
                    // Gaining focus fires SLFocusListener, which turns the note white and moves it
                    // to the front.
                    sl.requestFocus(false);
                    OriginalRSyntaxTextArea.this.revalidate();
                    OriginalRSyntaxTextArea.this.repaint();
                }
            }
        }
    }

    /**
     * Passing true turns on line numbers drawn in black. The name is the file name, which the
     * change listener uses as the tab title.
     */
    class OriginalContents extends RTextScrollPane {

        private static final long serialVersionUID = -468627696356020900L;

        OriginalRSyntaxTextArea originalRSyntaxTextArea;

        OriginalContents(String fileName, OriginalRSyntaxTextArea originalRSyntaxTextArea) {

            super(originalRSyntaxTextArea, true, Color.BLACK);

            this.originalRSyntaxTextArea = originalRSyntaxTextArea;

            this.setName(fileName);
            this.setVerticalScrollBarPolicy(RTextScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            this.setHorizontalScrollBarPolicy(RTextScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

        }
    }

    @Override
    public void removeAll() {
        super.removeAll();
        StaticData.treeMapSourceCodeData.clear();
    }

    /**
     * Handles one note event on the tab for data.absolutePath, which must already be a key in
     * treeMapSourceCodeData. Delete is checked before append, and each flag is cleared before it
     * acts.
     */
    public void updateSideLance(SideLanceData data) {

                if (data.isDelete) {

                    data.isDelete = false;
                    OriginalContents old = StaticData.treeMapSourceCodeData.get(data.absolutePath).component;
                    OriginalRSyntaxTextArea textArea = (OriginalRSyntaxTextArea)old.getTextArea();
                    Component[] components = textArea.layeredPane.getComponents();
                    // Removes every component whose name equals the user name followed by the
                    // serial; for example, name "user" and serial "3" match "user3".
                    for (int index = 0; index < components.length; index++) {
                        if (components[index].getName()
                                .equals(data.name + data.serialNumber)) {
                            textArea.layeredPane.remove(components[index]);
                            textArea.repaint();
                        }
                    }
                    return;
                }

                if (data.isAppend) {

                    data.isAppend = false;
                    OriginalContents old = StaticData.treeMapSourceCodeData.get(data.absolutePath).component;
                    OriginalRSyntaxTextArea textArea = (OriginalRSyntaxTextArea)old.getTextArea();

                    // The user's own notes become SideLanceMine. Other users' notes become
                    // SideLanceMine on the server and SideLanceAnother everywhere else.
                    if (SLSProperties.getInstance().userName.equals(data.name)) {

                        textArea.layeredPane.add(new SideLanceMine(data, textArea.layeredPane));
                        textArea.repaint();

                    } else {

                        if (StaticData.actor == StaticData.Actor.SERVER) {
                            textArea.layeredPane.add(new SideLanceMine(data, textArea.layeredPane));
                            textArea.repaint();
                        } else {
                            textArea.layeredPane.add(new SideLanceAnother(data, textArea.layeredPane));
                            textArea.repaint();
                        }
                        return;
                    }
                }
    }

    /**
     * Checks update, then delete, then append, so only the first set flag acts, and clears all
     * three flags afterwards. Update and delete find the tab by path and retitle it; delete
     * empties the text but keeps the tab. Append builds a new tab and stores it in data.component,
     * and later path lookups need the record in treeMapSourceCodeData.
     */
    public void updateTabAndContents(SourceCordData data) {

        if (data.isUpdate) {

            OriginalContents old = StaticData.treeMapSourceCodeData.get(data.absolutePath).component;
            int tabindex = indexOfComponent(old);
            setTitleAt(tabindex, data.title);
            old.originalRSyntaxTextArea.setText(data.contents);
        } else if (data.isDelete) {

            OriginalContents old = StaticData.treeMapSourceCodeData.get(data.absolutePath).component;
            int tabindex = indexOfComponent(old);
            setTitleAt(tabindex, data.title);
            old.originalRSyntaxTextArea.setText("");
        } else if (data.isAppend) {

            data.component = new OriginalContents(data.fileName, new OriginalRSyntaxTextArea(data.absolutePath, data.contents));
            addTab(data.title, data.component);
        }
        data.setAllFlg(false);
    }

    /**
     * Builds a tab the same way as the append branch, but without checking or clearing any flags.
     */
    public void addInitializeNewTabAndContents(SourceCordData data) {

        data.component = new OriginalContents(data.fileName, new OriginalRSyntaxTextArea(data.absolutePath, data.contents));
        addTab(data.title, data.component);
    }
}
