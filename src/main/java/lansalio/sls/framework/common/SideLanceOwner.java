/*
 * Builds the editable note panel that the local user places over a source view, adding color,
 * delete and send buttons along its top edge to what SideLanceBase provides. The color button
 * stores its pick in a static color that later notes start with, and focus gain and loss switch
 * the note between an opaque white and a faint tinted background. Mouse listeners choose a cursor
 * mode from where the pointer sits, and a later drag moves or resizes the note in that mode. The
 * send button hands the note's data to a SwingWorker that posts it as a form body, shows progress
 * on a shared status label and hides the note on success.
 */
package lansalio.sls.framework.common;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLayeredPane;
import javax.swing.SpringLayout;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class SideLanceOwner extends SideLanceBase {

    private static final long serialVersionUID = -4099951989509522724L;

    /**
     * Only the two-argument constructor sets this pane, and focusGained uses it to raise the note.
     */
    JLayeredPane layeredPane;

    JButton buttonColorSetting;

    JButton buttonSend;

    /**
     * mouseMoved picks one of these modes from the pointer position, and mouseDragged acts only on
     * MOVE and RESIZE.
     */
    enum CursorMode {
        DEFAULT, TEXT, MOVE, RESIZE
    }

    /**
     * Uploads one note: doInBackground runs off the event thread and publishes status text,
     * process shows that text on the event thread, and done updates the note and the counter once
     * the work ends. The result is "ok" or "error".
     */
    class UploadSideLance extends SwingWorker<String, String> {

        SideLanceData data;

        UploadSideLance(SideLanceData data) {
            this.data = data;
            // The serial number comes from a static counter shared by every owner note. It is
            // taken when the worker is built, so each send attempt gets the next number. done()
            // gives the number back when the upload does not succeed and no later send took one.
            data.serialNumber = Integer.toString(serialNumber++);
        }

        @Override
        public String doInBackground() throws Exception {

            URL url = new URL("http://uploads.example/UploadSideLance.php");
            URLConnection uc = url.openConnection();
            // Enabling output gives the request a body, which for an HTTP connection makes it a
            // POST.
            uc.setDoOutput(true);

            this.publish("[ " + data.name + data.serialNumber + " ] 横槍を入れています");
            PrintStream ps = new PrintStream(uc.getOutputStream());

            // Path, name and contents go through URLEncoder with UTF-8 because they may hold
            // spaces, '&' or non-ASCII text. Key, serial number, geometry and color are appended
            // as they are.
            ps.print("key=" + data.key + "&path=" + URLEncoder.encode(data.absolutePath, "UTF-8") + "&name=" +
                    URLEncoder.encode(data.name, "UTF-8") + "&serial_number=" + data.serialNumber + "&x=" +
                    data.x + "&y=" + data.y + "&width=" + data.width + "&height=" + data.height +
                    "&contents=" + URLEncoder.encode(data.contents, "UTF-8") + "&color=" + data.color);
            // Closing the stream completes the body before the response is read.
            ps.close();

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(uc.getInputStream(), "UTF-8"))) {
                // Every response line must be exactly "ok", and the first other line ends the
                // upload with "error". A response with no lines at all still returns "ok".
                for (String s; (s = reader.readLine()) != null;) {
                    if (s.equals("ok")) {
                        this.publish("横槍成功！");
                    } else {
                        this.publish("横槍失敗orz");
                        return "error";
                    }
                }
            }
            return "ok";
        }

        /**
         * Runs on the event thread with the published messages in order; each message overwrites
         * the label, so only the last one in a batch stays visible.
         */
        public void process(List<String> chunks) {
            for (final String string : chunks) {
                PanelServerAndCliantContents.labelStatus.setText(string);
            }
        }

        /**
         * Runs on the event thread after doInBackground ends. On "ok" it hides the note and its
         * delete and send buttons, repaints the parent and returns before the counter check.
         */
        @Override
        public void done() {
            try {
                // get() rethrows a failure from doInBackground, such as a network IOException,
                // wrapped in ExecutionException, and the catch turns it into a failure message.
                String result = this.get();
                if (result.equals("ok")) {
                    SideLanceOwner.this.setVisible(false);
                    SideLanceOwner.this.buttonDelete.setVisible(false);
                    SideLanceOwner.this.buttonSend.setVisible(false);
                    SideLanceOwner.this.getParent().repaint();
                    return;
                }
            } catch (CancellationException | InterruptedException | ExecutionException e) {
                PanelServerAndCliantContents.labelStatus.setText("横槍失敗orz");
            }
            // Reached when the result is not "ok" or when get() throws. When this number is still
            // the last one taken, it steps the shared counter back by one so that the next send
            // reuses the number.
            if (serialNumber == Integer.parseInt(data.serialNumber) + 1) {
                serialNumber = serialNumber - 1;
            }
        }
    }

    /**
     * Shared by every owner note in the process. The worker constructor post-increments it, so the
     * first send uses serial "0" and leaves the counter at 1.
     */
    private static int serialNumber = 0;

    /**
     * Starts as opaque black (RGB 0) and is replaced by each color picked, so notes built later
     * inherit the last pick while notes already shown keep their own color.
     */
    private static Color ownerColor = new Color(0);

    /**
     * Needed whenever the note sits in a JLayeredPane, because focus handling raises the note
     * through that pane.
     */
    public SideLanceOwner(SideLanceData data, JLayeredPane layeredPane) {

        this(data);
        this.layeredPane = layeredPane;
    }

    /**
     * The inherited name becomes the border title, and the border and tint both come from the
     * current ownerColor.
     */
    public SideLanceOwner(SideLanceData data) {

        super(data);

        /* 固有の変更を行う */
        setEditable(true);

        baseColor = ownerColor;
        setBorder(new TitledBorder(BorderFactory.createLineBorder(ownerColor, 3), this.name));
        // Same hue at alpha 25 of 255, so the text underneath shows through a faint tint while the
        // note is unfocused.
        setBackground(new Color(ownerColor.getRed(), ownerColor.getGreen(), ownerColor.getBlue(), 25));

        buttonColorSetting = new JButton("色");
        buttonColorSetting.addActionListener(new ColorSettingActionListener());
        buttonColorSetting.addMouseListener(new PressListener());

        buttonSend = new JButton("送信");
        buttonSend.addActionListener(new UploadSideLanceListener());
        buttonSend.addMouseListener(new PressListener());

        // The chain is anchored on the delete button: its bottom edge sits 6 px below the note's
        // top and its right edge 8 px past the note's right edge, and the send and color buttons
        // line up to its left along the same top.
        SpringLayout layout = new SpringLayout();
        this.setLayout(layout);

        layout.putConstraint(SpringLayout.SOUTH, buttonDelete,    6, SpringLayout.NORTH, this);
        layout.putConstraint(SpringLayout.EAST,  buttonDelete,    8, SpringLayout.EAST,  this);
        layout.putConstraint(SpringLayout.NORTH, buttonSend,      0, SpringLayout.NORTH, buttonDelete);
        layout.putConstraint(SpringLayout.EAST,  buttonSend,      0, SpringLayout.WEST,  buttonDelete);
        layout.putConstraint(SpringLayout.NORTH, buttonColorSetting, 0, SpringLayout.NORTH, buttonSend);
        layout.putConstraint(SpringLayout.EAST,  buttonColorSetting, 0, SpringLayout.WEST,  buttonSend);

        this.add(buttonColorSetting);
        this.add(buttonDelete);
        this.add(buttonSend);

        // 最初は非アクティブ
        this.addFocusListener(new SLFocusListener());
        ControlTargetListener li = new ControlTargetListener();
        this.addMouseListener(li);
        this.addMouseMotionListener(li);
        // Every caret move triggers a repaint of the whole note.
        this.addCaretListener(new CaretListener() {
            @Override
            public void caretUpdate(CaretEvent e) {
                SideLanceOwner.this.repaint();
            }
        });
    }

    /**
     * Cancelling the dialog returns null and changes nothing. A pick colors this note and becomes
     * ownerColor for notes created afterwards.
     */
    class ColorSettingActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {

            Color color = JColorChooser.showDialog(SideLanceOwner.this, "色の選択", Color.WHITE);

            if (color != null) {

                SideLanceOwner.this.baseColor = color;
                ownerColor = color;
                SideLanceOwner.this.setBorder(new TitledBorder(BorderFactory.createLineBorder(SideLanceOwner.this.baseColor, 3), SideLanceOwner.this.name));
                SideLanceOwner.this.setBackground(new Color(
                        SideLanceOwner.this.baseColor.getRed(),
                        SideLanceOwner.this.baseColor.getGreen(),
                        SideLanceOwner.this.baseColor.getBlue(), 25));
                SideLanceOwner.this.getParent().repaint();
            }
        }
    }

    /**
     * Gaining focus shows normal text on opaque white and raises the note, while losing focus
     * restores the translucent tint but leaves the foreground at the normal color. The inactive
     * foreground is set only once, when the listener is built.
     */
    class SLFocusListener implements FocusListener {

        /**
         * Both colors are read from the look and feel when the listener is constructed.
         */
        Color INACTIVE_COLOR = UIManager.getColor("TextField.inactiveForeground");
        Color ORIGINAL_COLOR = UIManager.getColor("TextField.foreground");

        public SLFocusListener() {

            SideLanceOwner.this.setForeground(INACTIVE_COLOR);
        }

        @Override
        public void focusGained(FocusEvent e) {

            SideLanceOwner.this.setForeground(ORIGINAL_COLOR);
            SideLanceOwner.this.setBackground(Color.WHITE);
            SideLanceOwner.this.layeredPane.moveToFront(SideLanceOwner.this);
            // Repainting the parent redraws the area behind the note, because its background
            // changed between translucent and opaque.
            SideLanceOwner.this.getParent().repaint();
        }

        @Override
        public void focusLost(FocusEvent e) {

            SideLanceOwner.this.setBackground(new Color(
                    SideLanceOwner.this.baseColor.getRed(),
                    SideLanceOwner.this.baseColor.getGreen(),
                    SideLanceOwner.this.baseColor.getBlue(), 25));
            SideLanceOwner.this.getParent().repaint();
            SideLanceOwner.this.repaint();
        }
    }

    /**
     * mouseMoved sets this mode and mouseDragged reads it. Swing sends no mouseMoved while a
     * button is held, so a drag keeps the mode chosen before the press.
     */
    CursorMode cursorMode = CursorMode.DEFAULT;

    /**
     * A press records the pointer position and the note size, and each drag then works from those
     * saved values.
     */
    class ControlTargetListener implements MouseListener, MouseMotionListener {

        Point origin;
        Dimension startD;
        final int gripWidth = 20;
        final int titleBarHeight = 20;
        /**
         * Used in mouseMoved as a y limit for the strip right of x = 150.
         */
        final int titleBarWidth = 30;

        Cursor cursorResize = new Cursor(Cursor.SE_RESIZE_CURSOR);
        Cursor cursorMove = new Cursor(Cursor.MOVE_CURSOR);
        Cursor cursorText = new Cursor(Cursor.TEXT_CURSOR);

        @Override
        public void mousePressed(MouseEvent e) {
            // Event coordinates are relative to the note itself.
            origin = new Point(e.getX(), e.getY());
            startD = SideLanceOwner.this.getSize();
        }

        @Override
        public void mouseDragged(MouseEvent e) {

            if (origin == null) {
                return;
            }

            if (cursorMode == CursorMode.RESIZE) {

                // Size follows the pointer offset from the press, added to the saved size and
                // clamped to the base limits. For example, a note 200 px wide dragged 50 px right
                // asks for 250 before clamping.
                double deltaX = e.getX() - origin.getX();
                double deltaY = e.getY() - origin.getY();
                int width = (int) Math.min(MAX_WIDTH, Math.max(MIN_WIDTH, startD.getWidth() + deltaX));
                int height = (int) Math.min(MAX_HEIGHT, Math.max(MIN_HEIGHT, startD.getHeight() + deltaY));
                SideLanceOwner.this.setSize(width, height);
            } else if (cursorMode == CursorMode.MOVE) {

                // origin is never updated, because the note moves under the pointer. Pressed at
                // (10,5), an event at (14,5) moves the note 4 px right, which puts the pointer
                // back at (10,5) in note coordinates.
                int dx = e.getX() - origin.x;
                int dy = e.getY() - origin.y;
                Point p = SideLanceOwner.this.getLocation();
                SideLanceOwner.this.setLocation(p.x + dx, p.y + dy);
            }
        }

        @Override
        public void mouseClicked(MouseEvent e) {
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {

            // TEXT falls back to DEFAULT on exit, but MOVE and RESIZE are kept so a fast drag that
            // lets the pointer slip outside the note carries on.
            if (!(cursorMode == CursorMode.MOVE || cursorMode == CursorMode.RESIZE)) {
                cursorMode = CursorMode.DEFAULT;
            }
            changeCursor(cursorMode);
        }

        @Override
        public void mouseReleased(MouseEvent e) {

            // Any release while the note holds focus switches to TEXT, even at the end of a move
            // or resize, until the next mouseMoved picks a mode again.
            if (SideLanceOwner.this.isFocusOwner()) {

                cursorMode = CursorMode.TEXT;
                changeCursor(cursorMode);
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {

            // left and top are the edges of the 20 px grip square in the bottom-right corner.
            int left = SideLanceOwner.this.getWidth() - gripWidth;
            int top = SideLanceOwner.this.getHeight() - gripWidth;

            // The comparisons are strict, so the square's edges fall outside it: with width 200
            // the grip covers x from 181 to 199.
            if (left < e.getPoint().getX() &&
                    e.getPoint().getX() < left + gripWidth &&
                    top < e.getPoint().getY() &&
                    e.getPoint().getY() < top + gripWidth) {

                cursorMode = CursorMode.RESIZE;
            } else if (e.getPoint().getX() < 150 && e.getPoint().getY() < titleBarHeight) {

                // The strip left of x = 150 and above y = 20 drags the note.
                cursorMode = CursorMode.MOVE;
            } else if (e.getPoint().getX() > 150 && e.getPoint().getY() < titleBarWidth) {

                // Right of x = 150 and above y = 30 the cursor stays default. x exactly 150
                // matches neither strip and gives TEXT.
                cursorMode = CursorMode.DEFAULT;
            } else {

                cursorMode = CursorMode.TEXT;
            }

            changeCursor(cursorMode);
        }

        /**
         * The parameter shadows the field of the same name.
         */
        void changeCursor(CursorMode cursorMode) {

            switch (cursorMode) {
            case DEFAULT:
                SideLanceOwner.this.setCursor(Cursor.getDefaultCursor());
                break;
            case MOVE:
                SideLanceOwner.this.setCursor(cursorMove);
                break;
            case TEXT:
                SideLanceOwner.this.setCursor(cursorText);
                break;
            case RESIZE:
                SideLanceOwner.this.setCursor(cursorResize);
                break;
            }
        }
    }

    /**
     * A null or empty text is refused with a status message and a beep. Otherwise each press
     * builds a new worker, which takes the next serial number.
     */
    class UploadSideLanceListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {

            SideLanceData data = SideLanceOwner.this.getSideLanceData();

            if (data.contents == null || data.contents.equals("")) {

                PanelServerAndCliantContents.labelStatus.setText("内容が無いよう？です");
                Toolkit.getDefaultToolkit().beep();
                return;
            }

            (new UploadSideLance(data)).execute();
        }
    }
}
