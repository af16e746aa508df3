package com.dranevel.assplus.activity.other;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Brings the address found by getAdressGeocode back to the main thread. The message carries the
 * one-line address under "address" in its data and the SaveEvent.GeoCallback to answer in obj.
 */
public class GeocoderHandler extends Handler {

    public static final int MSG_ADDRESS = 1;
    public static final String KEY_ADDRESS = "address";

    public GeocoderHandler() {
        // Built on the main looper, so handleMessage always runs on the main thread, whatever
        // thread creates or posts to this handler.
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message message) {
        // Defaults to "" when the data holds no address.
        String locationAddress = message.getData().getString(KEY_ADDRESS, "");
        // Other messages are ignored, and so is a message whose obj is not a GeoCallback.
        if (message.what == MSG_ADDRESS && message.obj instanceof SaveEvent.GeoCallback) {
            ((SaveEvent.GeoCallback) message.obj).onAddressFinded(locationAddress);
        }
    }
}
