package com.syvavia.api.dto;

/**
 * The connection data's upgradeInfo {available, required, link, message}, read by Gson.
 */
public class ForceUpdateResult {
    /** What a connection without upgradeInfo stores: no upgrade. */
    public static final ForceUpdateResult NO_UPDATE = new ForceUpdateResult();

    private boolean available;
    private boolean required;
    private String link;
    private String message;

    public boolean isAvailable() {
        return available;
    }

    public boolean isRequired() {
        return required;
    }

    public String getLink() {
        return link;
    }

    public String getMessage() {
        return message;
    }

    /**
     * True when the server offers or demands an upgrade.
     */
    public boolean isValid() {
        return available || required;
    }
}
