/*
 * Logs any throwable with its stack trace to the spry.ui logger at WARNING and, when a display is
 * available, also shows its text in an error dialog; one shared instance is reached through
 * getInstance.
 */
package spry.ui;

import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Logs unexpected errors and, unless headless, shows them to the user.
 */
public class QuickEditExceptionHandler {
    private static final QuickEditExceptionHandler instance = new QuickEditExceptionHandler();

    public static QuickEditExceptionHandler getInstance() {
        return instance;
    }

    public void handleException(Throwable t) {
        Logger.getLogger("spry.ui").log(Level.WARNING, t.toString(), t);
        if (!GraphicsEnvironment.isHeadless()) {
            // The dialog is modal, so this call returns only after the user closes it.
            JOptionPane.showMessageDialog(null, t.toString(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
