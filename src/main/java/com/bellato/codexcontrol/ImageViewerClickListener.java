/*
 * Click handler for the image viewer's navigation controls. It captures the viewer's views, image
 * list, records and a step amount, and on each click delegates to the page's `stepImageViewer`.
 * Because `counter` is an array, the page can update the position in place, and every holder of
 * the same array sees the new value.
 */
package com.bellato.codexcontrol;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public final class ImageViewerClickListener implements View.OnClickListener {
    public final int[] counter;

    public final int step;

    public final EcomStudioPage page;

    public final List<String> images;

    public final TextView titleView;

    public final ImageView view;

    public final TextView subtitleView;

    public final TextView captionView;

    public final List<EcomStudioStore.Record> allItems;

    public ImageViewerClickListener(EcomStudioPage page, int[] counter, int step, List<String> images, ImageView view, TextView titleView, TextView subtitleView, TextView captionView, List<EcomStudioStore.Record> allItems) {
        this.page = page;
        this.counter = counter;
        this.step = step;
        this.images = images;
        this.view = view;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.captionView = captionView;
        this.allItems = allItems;
    }

    @Override
    public final void onClick(View view) {
        // Both the ImageView captured at construction and the view that was clicked are passed;
        // they are separate parameters.
        this.page.stepImageViewer(this.counter, this.step, this.images, this.view, this.titleView, this.subtitleView, this.captionView, this.allItems, view);
    }
}
