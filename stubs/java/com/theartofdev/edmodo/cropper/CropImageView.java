package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for the image cropper's view (no served cropper links here): shows the bitmap, and its
 * crop window is the whole image, as it has no handles.
 */
public class CropImageView extends ImageView {

    private Bitmap bitmap;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    /**
     * A new bitmap of what lies in the crop window, or null when no image is set.
     */
    public Bitmap getCroppedImage() {
        return bitmap == null ? null : bitmap.copy(bitmap.getConfig(), false);
    }
}
