/*
 * Drives modal dialogs from a helper thread while the code under test blocks inside them. Callers
 * queue steps with dialog and chooser, start the thread, run the code, then call answeredAll. For
 * each step, run polls the open windows for a showing dialog with that title. It sets the fields
 * on the event thread and confirms them, then waits for the window to close before the next step.
 * Each wait gives up after roughly thirty seconds, and a dialog that never appears clears done, so
 * answeredAll reports false.
 */
import ij.gui.GenericDialog;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

/**
 * Answers the modal dialogs of a run from a helper thread, in the order queued, as a user would:
 * it waits for the window of each title, fills it and presses OK or approves the choice.
 */
public class DialogAnswers extends Thread {

    /**
     * Each entry is an Object[] of {title, payload}: a String[][] for a GenericDialog, or a File
     * or null for a chooser.
     */
    private final ArrayList steps = new ArrayList();
    /**
     * Starts true; only a dialog that never shows up clears it.
     */
    private boolean done = true;

    /** A GenericDialog: choices, then numbers, then strings, in field order; null keeps them. */
    public DialogAnswers dialog(String title, String[] choices, String[] numbers, String[] strings) {
        // The inner order {choices, numbers, strings} is the index order that fill walks its field
        // groups in.
        steps.add(new Object[] {title, new String[][] {choices, numbers, strings}});
        return this;
    }

    /** A file chooser: selects the file (null approves the selection shown). */
    public DialogAnswers chooser(String title, File file) {
        steps.add(new Object[] {title, file});
        return this;
    }

    public void run() {
        for (int i = 0; i < steps.size(); i++) {
            final Object[] step = (Object[])steps.get(i);
            // Steps are taken strictly in queue order; a missing dialog ends the thread and leaves
            // the later steps unanswered.
            final Window w = waitFor((String)step[0]);
            if (w == null) return;
            try {
                // Fields and buttons are changed on the event thread, which keeps dispatching
                // while the modal dialog blocks its caller.
                EventQueue.invokeAndWait(new Runnable() {
                    public void run() {
                        // A null chooser payload is not a String[][], so it falls to the chooser
                        // branch and approves whatever is shown.
                        if (step[1] instanceof String[][]) {
                            fill((GenericDialog)w, (String[][])step[1]);
                        } else {
                            // The file chooser sits inside the dialog's content pane, so the
                            // search starts there.
                            JFileChooser fc = (JFileChooser)find(((JDialog)w).getContentPane(), JFileChooser.class);
                            if (step[1] != null) fc.setSelectedFile((File)step[1]);
                            fc.approveSelection();
                        }
                    }
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            while (w.isShowing()) pause();
        }
    }

    /** Waits until every queued dialog was answered; false when one never came. */
    public boolean answeredAll() throws InterruptedException {
        // Waits at most thirty seconds, about the span of one waitFor; a thread still alive counts
        // as unanswered.
        join(30000);
        return !isAlive() && done;
    }

    private Window waitFor(String title) {
        // 300 polls with a 100 ms pause between them give roughly thirty seconds.
        for (int n = 0; n < 300; n++) {
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++) {
                // Only dialogs are matched by title; a JDialog qualifies because it extends
                // java.awt.Dialog.
                String t = windows[i] instanceof java.awt.Dialog ? ((java.awt.Dialog)windows[i]).getTitle() : null;
                if (windows[i].isShowing() && title.equals(t)) return windows[i];
            }
            pause();
        }
        done = false;
        return null;
    }

    private static void fill(GenericDialog gd, String[][] values) {
        Vector[] fields = {gd.getChoices(), gd.getNumericFields(), gd.getStringFields()};
        for (int f = 0; f < fields.length; f++) {
            // A null group is skipped, and the i-th value goes to the i-th field of that kind, so
            // a group may hold fewer values than fields but not more.
            for (int i = 0; values[f] != null && i < values[f].length; i++) {
                Object field = fields[f].get(i);
                // A Choice is set by its item label, a text field by its text.
                if (field instanceof Choice) ((Choice)field).select(values[f][i]);
                else ((TextField)field).setText(values[f][i]);
            }
        }
        Button[] buttons = gd.getButtons();
        // Dispatching an action event on the first button acts as a click on it.
        buttons[0].dispatchEvent(new ActionEvent(buttons[0], ActionEvent.ACTION_PERFORMED, "OK"));
    }

    private static Component find(Container c, Class type) {
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++) {
            // Depth-first in component order, so the first matching component wins; null when
            // there is none.
            if (type.isInstance(children[i])) return children[i];
            if (children[i] instanceof Container) {
                Component found = find((Container)children[i], type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void pause() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // Restores the interrupt status instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }
}
