/*
 * Plain data holder filled by its constructor. togglesHidden and isVirtual are not set there and
 * start false.
 */
package app.ui;

/**
 * One installed app, or a uid without a package. kind 1 marks a system app; icon 0 means none.
 */
public final class AppInfo {
    public String packageName;
    public String label;
    public int uid;
    public int kind;
    public boolean hasInternet;
    public int icon;
    public boolean togglesHidden;
    public boolean isVirtual;

    public AppInfo(String packageName, String label, int uid, int kind, boolean hasInternet, int icon) {
        this.packageName = packageName;
        this.label = label;
        this.uid = uid;
        this.kind = kind;
        this.hasInternet = hasInternet;
        this.icon = icon;
    }

    /**
     * Returns label unchanged, so it is null if the constructor was given null.
     */
    public String displayName() {
        return label;
    }

    // Name shown for a uid that no package owns.
    public static String labelForUid(int uid) {
        // For example, labelForUid(1013) gives "uid 1013".
        return "uid " + uid;
    }
}
