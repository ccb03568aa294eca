// Stand-in for Google Play Billing (not rebuilt here).
package com.android.billingclient.api;

public class BillingFlowParams {
    final SkuDetails skuDetails;
    final String accountId;
    final String profileId;

    private BillingFlowParams(Builder b) {
        skuDetails = b.skuDetails;
        accountId = b.accountId;
        profileId = b.profileId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails skuDetails;
        private String accountId;
        private String profileId;

        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public Builder setObfuscatedAccountId(String accountId) {
            this.accountId = accountId;
            return this;
        }

        public Builder setObfuscatedProfileId(String profileId) {
            this.profileId = profileId;
            return this;
        }

        /**
         * Accepts a missing SkuDetails; Play's builder throws when no product is set.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(this);
        }
    }
}
