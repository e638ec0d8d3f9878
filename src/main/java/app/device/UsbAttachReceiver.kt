/*
 * Reacts to USB attach broadcasts by building a key from the product id and applying a voucher
 * through the store manager the first time that key is seen. onReceive keeps only attach actions
 * from three vendor ids before calling registerDevice. unregisterDevice removes a key, so a later
 * attach of that product applies the voucher again. The key set lives in the companion object and
 * is shared by every receiver instance.
 */
package app.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import app.billing3.StoreManager

class UsbAttachReceiver : BroadcastReceiver() {
    companion object {
        @JvmField
        val registry = AttachedDeviceRegistry

        @Volatile
        @JvmField
        var instance: UsbAttachReceiver? = null

        @Volatile
        @JvmField
        var attachedKeys = mutableSetOf<String>()
    }


    object AttachedDeviceRegistry {

        @JvmStatic
        fun unregisterDevice(keyOfDevice: String?){
            if(keyOfDevice != null && attachedKeys.contains(keyOfDevice)) {
                attachedKeys.remove(keyOfDevice)
            }
        }

        @JvmStatic
        fun registerDevice(context: Context, device: UsbDevice){
            // Four uppercase hex digits with zero padding, so product id 0x1A3 gives "01A3" and
            // the key "01A3PID_".
            val formattedNumber = String.format("%04X", device.productId)
            val pidPrefixed = "${formattedNumber}PID_"
            // A key already in the set skips the voucher, so repeated attaches of the same product
            // apply it once.
            if(!attachedKeys.contains(pidPrefixed)){
                attachedKeys.add(pidPrefixed)
                StoreManager.getInstance(context).applyVoucher(context, pidPrefixed, device.productName)
            }
        }
    }
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null) {
            // A missing "device" extra, or one that is not a UsbDevice, returns before the action
            // is even checked.
            val usbDevice = intent.extras?.get("device") as? UsbDevice ?: return
            if (intent.action == UsbManager.ACTION_USB_ACCESSORY_ATTACHED ||
                intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED
            ) {
                if (context != null) {
                    // Only these three vendor ids reach registration; any other vendor returns
                    // without effect.
                    if (
                        usbDevice.vendorId != 0x56A
                        && usbDevice.vendorId != 0x2D1F
                        && usbDevice.vendorId != 0x0531
                    ) {
                        return
                    }
                    registry.registerDevice(context, usbDevice)
                }
            }
        }
    }
}
