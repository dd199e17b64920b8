/*
 * A download listener tied to one audio item: on completion it passes the result to
 * showTrackInfoDialog, and for response codes -3 or -1 it keeps the response text in lastBadHtml.
 */
package com.mivorio.dev711371.app835458;

final class Podcast33430$15 implements Downloader.DownloadListener {
    final Podcast33430 this$0;
    final AudioItem val$item;

    Podcast33430$15(Podcast33430 podcast, AudioItem item) {
        this.this$0 = podcast;
        this.val$item = item;
    }

    @Override
    public final void onComplete(DownloadResult result) {
        this$0.showTrackInfoDialog(this.val$item, result);
    }

    @Override
    public final void onResponse(String str, int i) {
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = str;
        }
    }
}
