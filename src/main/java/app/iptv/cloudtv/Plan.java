package app.iptv.cloudtv;

/**
 * The subscription plan that the server reports as current for this device.
 */
public class Plan {
    private final String description;

    Plan(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
