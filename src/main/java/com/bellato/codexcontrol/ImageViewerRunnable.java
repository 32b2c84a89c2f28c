/*
 * Deferred action that asks the page to display the viewer image selected by `counter`, using the
 * captured views, image list and records. It lets the display step run later through any
 * Runnable-based scheduler. It shares the array-held position with the click listener when both
 * are given the same array.
 */
package com.bellato.codexcontrol;

import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public final class ImageViewerRunnable implements Runnable {
    public final int[] counter;

    public final EcomStudioPage page;

    public final List<String> images;

    public final TextView titleView;

    public final ImageView view;

    public final TextView subtitleView;

    public final TextView captionView;

    public final List<EcomStudioStore.Record> allItems;

    public ImageViewerRunnable(EcomStudioPage page, int[] counter, List<String> images, ImageView view, TextView titleView, TextView subtitleView, TextView captionView, List<EcomStudioStore.Record> allItems) {
        this.page = page;
        this.counter = counter;
        this.images = images;
        this.view = view;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.captionView = captionView;
        this.allItems = allItems;
    }

    @Override
    public final void run() {
        this.page.showViewerImage(this.counter, this.images, this.view, this.titleView, this.subtitleView, this.captionView, this.allItems);
    }
}
