package app.client;

/**
 * Wireless link settings: name is the primary video url, address the secondary video url and
 * version the rc "host:port".
 */
public class DeviceInfo2 {
    private String name;
    private String address;
    private String version;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
