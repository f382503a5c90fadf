package com.nordero.chat.CustomLinkPreview;

import java.util.ArrayList;
import java.util.List;

/**
 * What TextCrawler read from a page. Strings are never null; an empty finalUrl means the page
 * could not be fetched.
 */
public class SourceContent {

    private String url = "";
    private String finalUrl = "";
    private String cannonicalUrl = "";
    private String title = "";
    private String description = "";
    private List<String> images = new ArrayList<>();

    /**
     * The page's own address, absolute: its og:url when it names one, otherwise the address it
     * was loaded from.
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The address the page was loaded from after redirects.
     */
    public String getFinalUrl() {
        return finalUrl;
    }

    public void setFinalUrl(String finalUrl) {
        this.finalUrl = finalUrl;
    }

    /**
     * The site's host name, as shown under a preview (for example "www.example.com").
     */
    public String getCannonicalUrl() {
        return cannonicalUrl;
    }

    public void setCannonicalUrl(String cannonicalUrl) {
        this.cannonicalUrl = cannonicalUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Absolute image addresses, the page's og:image first, then its img tags in page order.
     */
    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }
}
