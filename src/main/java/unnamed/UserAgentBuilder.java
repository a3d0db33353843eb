/*
 * Builds a User-Agent of the form "app (os; package; language) device", leaving out null parts and
 * dropping the parentheses when no part inside them is set.
 */
package unnamed;

public class UserAgentBuilder {
    private String appVersion;
    private String osVersion;
    private String appPackage;
    private String language;
    private String device;
    private boolean parenOpen = false;

    public UserAgentBuilder(String appVersion, String osVersion, String appPackage, String language, String device) {
        this.device = device;
        this.osVersion = osVersion;
        this.appPackage = appPackage;
        this.language = language;
        this.appVersion = appVersion;
    }

    /**
     * parenOpen makes " (" appear once, whichever optional part comes first.
     */
    private void appendOpenParen(StringBuilder sb) {
        if (!parenOpen) {
            sb.append(" (");
            parenOpen = true;
        }

    }

    /**
     * Example: "App/1.0", "Android 9", "pkg/2", "en" and "Maker D1" give "App/1.0 (Android 9;
     * pkg/2; en) Maker D1"; with only appVersion set, the result is just "App/1.0".
     */
    public String build() {
        StringBuilder sb = new StringBuilder();
        sb.append(appVersion);
        if (osVersion != null) {
            appendOpenParen(sb);
            sb.append(osVersion).append("; ");
        }

        if (appPackage != null) {
            appendOpenParen(sb);
            sb.append(appPackage).append("; ");
        }

        if (language != null) {
            appendOpenParen(sb);
            sb.append(language);
        }

        if (parenOpen)
            sb.append(")");

        if (device != null)
            sb.append(" ").append(device).append("");

        return sb.toString();
    }
}
