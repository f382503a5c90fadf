/*
 * Callback interface with onPre and onPos; onPos delivers a SourceContent plus an isNull flag.
 */
package com.nordero.chat.CustomLinkPreview;

public interface LinkPreviewCallback {
    void onPre();
    void onPos(SourceContent sourceContent, boolean isNull);
}
