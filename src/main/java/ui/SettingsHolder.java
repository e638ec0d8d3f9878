package ui;

/**
 * The object that keeps the app's settings, served by the application as "IPrefsManager".
 */
public interface SettingsHolder {
}
