// Stand-in for the ad SDK: reports a purchase, as its JSON object, to the API server.
package com.playhaven.android.req;

import com.playhaven.android.data.Purchase;

public class PurchaseTrackingRequest extends PlayHavenRequest {

    public PurchaseTrackingRequest(Purchase purchase) {
        super("purchase");
        put("purchase", purchase.toJson());
    }
}
