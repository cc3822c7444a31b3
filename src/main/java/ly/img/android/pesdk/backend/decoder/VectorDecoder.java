package ly.img.android.pesdk.backend.decoder;

import android.content.res.Resources;
import android.net.Uri;

/**
 * A decoder of drawings that have no pixel size of their own (vector drawables, canvas drawings):
 * they are drawn sharp at any requested size.
 */
public abstract class VectorDecoder extends Decoder {

    protected VectorDecoder(Resources resources, int resourceId) {
        super(resources, resourceId);
    }

    protected VectorDecoder(Resources resources, Uri uri) {
        super(resources, uri);
    }

    protected VectorDecoder(Resources resources, ImageSource.SOURCE_TYPE sourceType) {
        super(resources, sourceType);
    }

    @Override
    public boolean isVector() {
        return true;
    }
}
