package spry.ui;

/**
 * Anchor of the program's user preferences: Preferences.userNodeForPackage(QuickEditApp.class).
 */
public class QuickEditApp {
}
