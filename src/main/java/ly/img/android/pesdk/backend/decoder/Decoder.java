package ly.img.android.pesdk.backend.decoder;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import ly.img.android.PESDK;
import ly.img.android.pesdk.backend.model.ImageSize;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.constant.DrawableState;

/**
 * Decodes one image source (a resource, a uri, a canvas drawing or a video frame) into bitmaps of
 * any requested size. Subclasses decode the size and the pixels; scaling, cropping and the EXIF
 * rotation are done here.
 */
public abstract class Decoder {
    private static final String ASSET_PATH = "/android_asset/";

    protected final ImageSource.SOURCE_TYPE sourceType;
    protected final int resourceId;
    protected final Uri uri;
    private final Resources resources;

    private ImageSize size = null;
    private boolean fixExifRotation = false;

    protected Decoder(Resources resources, int resourceId) {
        this.resources = resources;
        this.resourceId = resourceId;
        this.uri = null;
        this.sourceType = resourceId == 0 ? ImageSource.SOURCE_TYPE.NONE : ImageSource.SOURCE_TYPE.RESOURCE;
    }

    protected Decoder(Resources resources, Uri uri) {
        this.resources = resources;
        this.resourceId = 0;
        this.uri = uri;
        this.sourceType = ImageSource.SOURCE_TYPE.URI;
    }

    /** For sources that are neither a resource nor a uri, like canvas drawings and videos. */
    protected Decoder(Resources resources, ImageSource.SOURCE_TYPE sourceType) {
        this.resources = resources;
        this.resourceId = 0;
        this.uri = null;
        this.sourceType = sourceType;
    }

    /** The size of the undecoded image, not rotated by its EXIF data. */
    protected abstract ImageSize decodeSize();

    /**
     * The image drawn at width x height; with a cropRect (in that scaled space) only the part inside
     * it, of the crop's size.
     */
    protected abstract Bitmap decodeAsBitmap(int width, int height, RectF cropRect, DrawableState shapeState);

    public Resources getResources() {
        return resources;
    }

    public Uri getUri() {
        switch (sourceType) {
            case RESOURCE:
                return resourceToUri(resources, resourceId);
            case URI:
                return uri;
            default:
                return null;
        }
    }

    public InputStream getInputStream() throws FileNotFoundException {
        if (sourceType == ImageSource.SOURCE_TYPE.RESOURCE) {
            try {
                return resources.openRawResource(resourceId);
            } catch (Resources.NotFoundException e) {
                throw new FileNotFoundException("Resource not found: " + resourceId);
            }
        }
        return getInputStream(getUri());
    }

    /** Clockwise rotation, in degrees, that the image needs to be shown upright. */
    public int getRotation() {
        return 0;
    }

    /** From now on bitmaps and size are rotated upright. */
    public void fixExifRotation() {
        if (!fixExifRotation) {
            fixExifRotation = true;
            size = null;
        }
    }

    /** Forgets the cached size, for sources whose drawing changed. */
    protected synchronized void resetSize() {
        size = null;
    }

    private int appliedRotation() {
        return fixExifRotation ? ((getRotation() % 360) + 360) % 360 : 0;
    }

    /** The image size, as it is shown (upright if the EXIF rotation is fixed). */
    public synchronized ImageSize getSize() {
        if (size == null) {
            ImageSize decoded = decodeSize();
            if (decoded == null) decoded = ImageSize.ZERO;
            size = appliedRotation() % 180 != 0 ? new ImageSize(decoded.height, decoded.width) : decoded;
        }
        return size;
    }

    public boolean isVector() {
        return false;
    }

    public boolean isStateful() {
        return false;
    }

    public DrawableState[] getStateList() {
        return new DrawableState[0];
    }

    public Drawable getDrawable() {
        Bitmap bitmap = getBitmap(getSize().width, getSize().height, true, null);
        return bitmap != null ? new BitmapDrawable(resources, bitmap) : null;
    }

    /** Frees cached decoding data; the decoder stays usable. */
    public void recycle() {
    }

    /**
     * With onlyBounds the bitmap fits into width x height, otherwise it covers it; the aspect ratio
     * is kept in both cases. Null if the image can't be decoded.
     */
    public Bitmap getBitmap(int width, int height, boolean onlyBounds, DrawableState state) {
        ImageSize size = getSize();
        if (size.width <= 0 || size.height <= 0 || width <= 0 || height <= 0) return null;
        float scaleX = width / (float) size.width;
        float scaleY = height / (float) size.height;
        float scale = onlyBounds ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
        int targetWidth = Math.max(1, Math.round(size.width * scale));
        int targetHeight = Math.max(1, Math.round(size.height * scale));
        return rotated(upright(targetWidth, targetHeight, null, state));
    }

    /** The part sourceRect (in image pixels) of the upright image, scaled to the size of targetRect. */
    public Bitmap getBitmap(RectF sourceRect, RectF targetRect) {
        ImageSize size = getSize();
        if (sourceRect.width() <= 0 || sourceRect.height() <= 0 || targetRect.width() <= 0 || targetRect.height() <= 0) {
            return null;
        }
        float scaleX = targetRect.width() / sourceRect.width();
        float scaleY = targetRect.height() / sourceRect.height();
        int width = Math.max(1, Math.round(size.width * scaleX));
        int height = Math.max(1, Math.round(size.height * scaleY));
        RectF crop = new RectF(sourceRect.left * scaleX, sourceRect.top * scaleY, sourceRect.right * scaleX, sourceRect.bottom * scaleY);
        return rotated(upright(width, height, crop, null));
    }

    /** The part safeCropRect of the upright image at its pixel size, turned by rotation degrees. */
    public Bitmap getBitmap(MultiRect safeCropRect, int rotation) {
        RectF crop = new RectF(safeCropRect);
        Bitmap bitmap = getBitmap(crop, crop);
        if (bitmap == null || rotation % 360 == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.setRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Decodes so that turning the result by the applied rotation gives the upright width x height. */
    private Bitmap upright(int width, int height, RectF crop, DrawableState state) {
        int rotation = appliedRotation();
        if (rotation == 0) return decodeAsBitmap(width, height, crop, state);
        // The crop is given in the upright image: map it back into the stored orientation.
        RectF rawCrop = null;
        if (crop != null) {
            Matrix toRaw = new Matrix();
            toRaw.setRotate(-rotation);
            RectF bounds = new RectF(0, 0, width, height);
            toRaw.mapRect(bounds);
            toRaw.postTranslate(-bounds.left, -bounds.top);
            rawCrop = new RectF(crop);
            toRaw.mapRect(rawCrop);
        }
        boolean swap = rotation % 180 != 0;
        return decodeAsBitmap(swap ? height : width, swap ? width : height, rawCrop, state);
    }

    private Bitmap rotated(Bitmap bitmap) {
        int rotation = appliedRotation();
        if (bitmap == null || rotation == 0) return bitmap;
        boolean swap = rotation % 180 != 0;
        Bitmap result = Bitmap.createBitmap(
                swap ? bitmap.getHeight() : bitmap.getWidth(),
                swap ? bitmap.getWidth() : bitmap.getHeight(),
                Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(result);
        canvas.translate(result.getWidth() / 2f, result.getHeight() / 2f);
        canvas.rotate(rotation);
        canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, new Paint(Paint.FILTER_BITMAP_FLAG));
        bitmap.recycle();
        return result;
    }

    /** Opens content, file, resource and asset ("file:///android_asset/...") uris. */
    public static InputStream getInputStream(Uri uri) throws FileNotFoundException {
        if (uri == null) throw new FileNotFoundException("No uri");
        String scheme = uri.getScheme();
        String path = uri.getPath();
        if (scheme == null || (ContentResolver.SCHEME_FILE.equals(scheme) && path != null && !path.startsWith(ASSET_PATH))) {
            return new FileInputStream(path);
        }
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            try {
                return PESDK.getAppContext().getAssets().open(path.substring(ASSET_PATH.length()));
            } catch (IOException e) {
                throw new FileNotFoundException(uri.toString());
            }
        }
        InputStream stream = PESDK.getAppContext().getContentResolver().openInputStream(uri);
        if (stream == null) throw new FileNotFoundException(uri.toString());
        return stream;
    }

    public static Uri resourceToUri(Resources resources, int resourceId) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(resources.getResourcePackageName(resourceId))
                .appendPath(resources.getResourceTypeName(resourceId))
                .appendPath(resources.getResourceEntryName(resourceId))
                .build();
    }
}
