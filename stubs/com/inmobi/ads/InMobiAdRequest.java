/*
 * Stand-in for the InMobi SDK: a banner ad request for one placement.
 */
package com.inmobi.ads;

public class InMobiAdRequest {
    final long placementId;

    private InMobiAdRequest(long placementId) {
        this.placementId = placementId;
    }

    public static class Builder {
        private final long placementId;

        public Builder(long placementId) {
            this.placementId = placementId;
        }

        /**
         * The size is ignored here; InMobi's builder records it.
         */
        public Builder setSlotSize(int width, int height) {
            return this;
        }

        public InMobiAdRequest build() {
            return new InMobiAdRequest(placementId);
        }
    }
}
