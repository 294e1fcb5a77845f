// Stand-in for the ad SDK: names the plugin that drives it, sent with every request.
package com.playhaven.android.compat;

public class VendorCompat {

    private final String _vendorId;

    public VendorCompat(String vendorId) {
        _vendorId = vendorId;
    }

    public String getVendorId() {
        return _vendorId;
    }
}
