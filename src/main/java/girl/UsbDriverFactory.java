/*
 * A single shared factory that turns a UsbDevice into a DeviceList when its vendor and product ids
 * appear on SupportedDevice's whitelist.
 */
package girl;

import android.hardware.usb.UsbDevice;

import java.util.Map;

public class UsbDriverFactory {

    private UsbDriverFactory() {

    }

    public static UsbDriverFactory getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Checks the product ids listed for the matching vendor and returns a new SupportedDevice on
     * the first match. It returns null for any unlisted vendor or product.
     */
    public DeviceList findDevice(UsbDevice usbDevice) {
        int vendorId = usbDevice.getVendorId();
        int productId = usbDevice.getProductId();

        // vendor id -> supported product ids
        Map<Integer, int[]> allWhiteList = SupportedDevice.getWhiteList();
        for (Integer i : allWhiteList.keySet()) {
            if (vendorId == i) {
                int[] products = allWhiteList.get(i);
                for (int product : products) {
                    if (product == productId) {
                        return new SupportedDevice(usbDevice);
                    }
                }
            }
        }
        return null;
    }

    /**
     * The holder class initializes on the first getInstance call, which creates the instance
     * lazily.
     */
    private static class InstanceHolder {
        static final UsbDriverFactory INSTANCE = new UsbDriverFactory();
    }


}
