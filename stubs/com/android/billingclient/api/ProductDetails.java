// Stand-in for Play Billing's ProductDetails: a one-time (INAPP) product of the DeviceStore catalogue.
package com.android.billingclient.api;

public class ProductDetails {
    private final String productId;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String productId, OneTimePurchaseOfferDetails offer) {
        this.productId = productId;
        this.offer = offer;
    }

    public String getProductId() {
        return productId;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offer;
    }

    public static class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final String currencyCode;
        private final long amountMicros;

        OneTimePurchaseOfferDetails(String formattedPrice, String currencyCode, long amountMicros) {
            this.formattedPrice = formattedPrice;
            this.currencyCode = currencyCode;
            this.amountMicros = amountMicros;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getPriceCurrencyCode() {
            return currencyCode;
        }

        public long getPriceAmountMicros() {
            return amountMicros;
        }
    }
}
