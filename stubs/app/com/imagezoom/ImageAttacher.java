/*
 * Stand-in for the com.imagezoom image zoom library, which no registry serves. It holds only what
 * Certificate calls and hands the pinch zoom on to PhotoView's PhotoViewAttacher, whose
 * OnMatrixChangedListener, OnPhotoTapListener and listener setters it inherits.
 */
package com.imagezoom;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageAttacher extends PhotoViewAttacher {

    /** Zoom bounds shared by every attacher; read again at the start of each touch. */
    public static float MAX_ZOOM = 3.0f;
    public static float MIN_ZOOM = 1.0f;

    public ImageAttacher(ImageView imageView) {
        super(imageView);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            setScaleLevels(MIN_ZOOM, (MIN_ZOOM + MAX_ZOOM) / 2, MAX_ZOOM);
        }
        return super.onTouch(view, event);
    }
}
