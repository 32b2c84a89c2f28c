package com.bellato.codexcontrol;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Click handler for the image viewer that forwards its captured state to the page. counter is held
 * as an array, so element changes made through it are seen by every holder of the same array.
 */
public final class ImageViewerClickListener implements View.OnClickListener {
    public final int[] counter;

    public final int position;

    public final EcomStudioPage page;

    public final List images;

    public final TextView titleView;

    public final ImageView view;

    public final TextView subtitleView;

    public final TextView captionView;

    public final List allItems;

    public ImageViewerClickListener(EcomStudioPage page, int[] counter, int position, List images, ImageView view, TextView titleView, TextView subtitleView, TextView captionView, List allItems) {
        this.page = page;
        this.counter = counter;
        this.position = position;
        this.images = images;
        this.view = view;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.captionView = captionView;
        this.allItems = allItems;
    }

    /**
     * The parameter shadows the field. this.view is the stored ImageView, while the argument is
     * the view that was clicked; both are passed on.
     */
    @Override
    public final void onClick(View view) {
        this.page._lambda$showImageViewer$197$com_bellato_codexcontrol_EcomStudioPage(this.counter, this.position, this.images, this.view, this.titleView, this.subtitleView, this.captionView, this.allItems, view);
    }
}
