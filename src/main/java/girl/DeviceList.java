package girl;

import java.util.List;

/**
 * Returned by UsbDriverFactory.findDevice when a device is on the white list.
 */
public interface DeviceList {

    /**
     * Returns the channels of this device
     *
     * @return a list of {@link UsbChannel}
     */
    List<UsbChannel> getDevices();
}
