/*
 * Stand-in for com.facebook.share.model.ShareLinkContent (Facebook SDK).
 * It is a stand-in because the served SDK needs support libraries newer than the ones this app
 * builds with.
 */
package com.facebook.share.model;

import android.net.Uri;

/**
 * A link to share.
 */
public final class ShareLinkContent {

    private final Uri contentUrl;

    private ShareLinkContent(Builder builder) {
        this.contentUrl = builder.contentUrl;
    }

    public static final class Builder {

        private Uri contentUrl;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
