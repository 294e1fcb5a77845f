// Stand-in for the ad SDK: a purchase that content offers or that the game reports.
package com.playhaven.android.data;

import org.json.JSONObject;

public class Purchase extends JsonData {

    public enum Result { Bought, Cancelled, Failed, Owned }

    public Purchase() {
        super(new JSONObject());
    }

    public Purchase(JSONObject json) {
        super(json);
    }

    public String getPlacementTag() {
        return _json.optString("placement");
    }

    public String getSKU() {
        return _json.optString("sku");
    }

    public void setSKU(String sku) {
        set("sku", sku);
    }

    public String getTitle() {
        return _json.optString("title");
    }

    public double getPrice() {
        return _json.optDouble("price", 0);
    }

    public void setPrice(double price) {
        set("price", price);
    }

    public int getQuantity() {
        return _json.optInt("quantity");
    }

    public void setQuantity(int quantity) {
        set("quantity", quantity);
    }

    public String getStore() {
        return _json.optString("store");
    }

    public void setStore(String store) {
        set("store", store);
    }

    public String getReceipt() {
        return _json.optString("receipt");
    }

    public void setOrderId(String orderId) {
        set("order_id", orderId);
    }

    public void setResult(Result result) {
        set("result", result.name());
    }
}
