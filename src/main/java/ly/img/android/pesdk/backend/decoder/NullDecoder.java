/*
 * Reports a zero size, so getBitmap by width and height returns null before any decoding and
 * getDrawable gives null; the crop overload still reaches decodeAsBitmap at a 1 x 1 size, which
 * also gives null.
 */
package ly.img.android.pesdk.backend.decoder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;

import ly.img.android.pesdk.backend.model.ImageSize;
import ly.img.android.pesdk.backend.model.constant.DrawableState;

/**
 * The decoder of sources without an image (no source, unsupported formats): zero sized, no bitmap.
 */
public class NullDecoder extends Decoder {

    public NullDecoder(Resources resources, int resourceId) {
        // A resourceId of 0 gives the source type NONE.
        super(resources, resourceId);
    }

    public NullDecoder(Resources resources, Uri uri) {
        super(resources, uri);
    }

    @Override
    protected ImageSize decodeSize() {
        return ImageSize.ZERO;
    }

    @Override
    protected Bitmap decodeAsBitmap(int width, int height, RectF cropRect, DrawableState shapeState) {
        return null;
    }
}
