/*
 * Recognizes the target hardware, a USB device by one product and vendor id pair or an accessory
 * by exact manufacturer and model strings; a null argument returns false.
 */
package util;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;

import com.selrevio.imagetransmission.log.Logcat;

/**
 * Usb设备的相关匹配工具
 *
 */
public class UsbDeviceMatcher {
    /**
     * 判断该usb设备是否是接入的目标设备
     */
    public static boolean isTargetDevice(UsbDevice device) {
        if (device == null) return false;
        int productId = device.getProductId();
        int vendorId = device.getVendorId();

        if (productId == 0x5742 && vendorId == 0x0485) {
            return true;
        }else{
            // Only device mismatches are logged; accessory mismatches return false silently.
            Logcat.e("DriverUtil","not match device: " + device);
        }
        return false;
    }

    /**
     * 判断该accessory设备是否是接入的目标设备
     */
    public static boolean isTargetAccessory(UsbAccessory accessory){
        if (accessory == null) return false;
        String manufacturer = accessory.getManufacturer();
        String model = accessory.getModel();
        // The string literals come first, so a null manufacturer or model returns false instead of
        // throwing.
        return "SIYI".equals(manufacturer) && "android.usbaoa".equals(model);
    }
}
