/*
 * Plain mutable holder of three url strings. Nothing is checked or parsed here, and each getter
 * returns null until its setter has been called.
 */
package app.client;

/**
 * Wireless link settings: the primary and secondary video urls and the rc "host:port".
 */
public class WirelessConfig {
    private String primaryUrl;
    private String secondaryUrl;
    private String rcUrl;

    public String getPrimaryUrl() {
        return primaryUrl;
    }

    public void setPrimaryUrl(String primaryUrl) {
        this.primaryUrl = primaryUrl;
    }

    public String getSecondaryUrl() {
        return secondaryUrl;
    }

    public void setSecondaryUrl(String secondaryUrl) {
        this.secondaryUrl = secondaryUrl;
    }

    public String getRcUrl() {
        return rcUrl;
    }

    public void setRcUrl(String rcUrl) {
        this.rcUrl = rcUrl;
    }
}
