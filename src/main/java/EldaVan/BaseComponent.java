/*
 * Base for components that hold a settings map and an integer state. config wraps its text in a
 * PropertyRequest and hands it to getProperty, which subclasses override; here it throws
 * ApiException 201 for every name. initialize empties the settings and sets the state back to 0,
 * and the event callbacks do nothing unless overridden.
 */
package EldaVan;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the components: their owner, their state, their settings and the properties read and
 * set by name, and the events they report.
 */
public class BaseComponent {
    private final Object owner;
    private final Map<String, String> settings = new HashMap<String, String>();
    /**
     * Starts at 0 and changes only through setState or initialize.
     */
    private int state;

    public BaseComponent(Object owner, Object home) {
        this.owner = owner;
    }

    /**
     * Reads or sets a property by name; this base knows none (error 201).
     */
    protected String getProperty(PropertyRequest request) throws ApiException {
        throw new ApiException(201, "Unknown setting: " + request.getName());
    }

    /**
     * Sets ("Name=Value") or reads ("Name") a property.
     */
    public String config(String setting) {
        return getProperty(new PropertyRequest(setting));
    }

    /**
     * Puts the component back in its first state.
     */
    public void initialize() throws ApiException {
        settings.clear();
        state = 0;
    }

    protected void setState(int state) {
        this.state = state;
    }

    /**
     * Returns the live map, so a caller's changes are seen by the component and are cleared by
     * initialize.
     */
    protected Map<String, String> getSettings() {
        return settings;
    }

    public void onProgress(int current, String description) {
    }

    public void onMessage(String message) {
    }

    public void onData(long bytes, int rows, int columns, boolean[] nullFlags) {
    }
}
