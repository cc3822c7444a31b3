/*
 * Wraps one image origin (a resource id, a Uri, a CanvasDecoderDrawable class, a video source, or
 * a list of per-state sources) and works out its format, decoder, size, rotation and drawable only
 * when first asked, caching each in a field. getImageFormat picks an ImageFileFormat, which then
 * builds the Decoder that getDecoder caches. Size, rotation, vector checks and most bitmap calls
 * go through that decoder. STATE_SET sources instead build a fresh decoder for the matching state
 * on each state-aware call. Instances are Parcelable: writeToParcel and the Parcel constructor
 * must keep the same field order, and the Parcel constructor re-applies the EXIF rotation fix to
 * the new decoder.
 */
package ly.img.android.pesdk.backend.decoder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Arrays;

import ly.img.android.IMGLY;
import ly.img.android.PESDK;
import ly.img.android.pesdk.backend.decoder.vector.CanvasDecoder;
import ly.img.android.pesdk.backend.decoder.vector.CanvasDecoderDrawable;
import ly.img.android.pesdk.backend.model.ImageSize;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.constant.DrawableState;
import ly.img.android.pesdk.backend.model.constant.FileSignature;
import ly.img.android.pesdk.utils.BitmapFactoryUtils;
import ly.img.android.pesdk.utils.ThreadUtils;
import ly.img.android.pesdk.utils.UriHelper;

/**
 * This is the main file source class for the SDK
 * You can add android resources, external files or render CanvasVectors
 */

@SuppressWarnings("UnusedReturnValue")
@SuppressLint("ParcelClassLoader")
public class ImageSource implements Parcelable {
    /**
     * Set once by the constructor that was used; every lazy switch below branches on it. Its
     * ordinal is what gets parcelled, and it is read back by index into values().
     */
    public enum SOURCE_TYPE {
        STATE_SET,
        RESOURCE,
        CANVAS,
        VIDEO,
        URI,
        NONE,
    }

    /**
     * Fallback context. Each constructor seeds its weak context reference with it, getContext
     * returns it once that reference is cleared, and the static getResources always uses it.
     */
    public static Context defaultThemeContext = PESDK.getAppContext();
    public final static Parcelable.Creator<ImageSource>
            CREATOR
            = new Parcelable.Creator<ImageSource>() {
        public ImageSource createFromParcel(Parcel in) {
            return new ImageSource(in);
        }

        public ImageSource[] newArray(int size) {
            return new ImageSource[size];
        }
    };

    /**
     * Replaces only the static fallback. Existing instances keep the context they already hold
     * until it is collected.
     */
    public static void setContextThemeWrapper(ContextThemeWrapper contextThemeWrapper) {
        ImageSource.defaultThemeContext = contextThemeWrapper;
    }

    /**
     * Parallel arrays, null for every type except STATE_SET. stateList[i] is always
     * stateSourceList[i].drawableState, so an index found in one selects the source in the other.
     */
    private final StateSource[] stateSourceList;
    private final DrawableState[] stateList;

    public final SOURCE_TYPE sourceType;
    /**
     * A resource id of 0 gives a NONE source instead of RESOURCE.
     */
    private int resourceId = 0;
    private Uri uri = null;
    private VideoSource videoSource;
    private Class<? extends CanvasDecoderDrawable> canvasClass = null;
    private String providerName;

    private ImageFileFormat imageFormat;
    /**
     * A null size and a rotation of -1 mean "not yet read from the decoder".
     */
    private ImageSize imageSize = null;
    private int rotation = -1;

    /**
     * Three-state caches: null means not yet computed. They are parcelled as 2, while true and
     * false become 1 and 0.
     */
    private Boolean isVector = null;
    private Boolean isStaticBitmap = null;
    private boolean fixExifRotation;
    /**
     * Held weakly so a cached source does not keep an Activity alive.
     */
    private WeakReference<Context> context;

    /**
     * Default is one variant. CANVAS reads a count from the drawable class, and VIDEO uses
     * Integer.MAX_VALUE as an unbounded frame count. A null variant is reported as index 0 by
     * getVariantIndex.
     */
    private int variantCount = 1;
    private Integer variant = null;

    protected ImageSource(int resourceId) {
        this.context = new WeakReference<>(defaultThemeContext);
        // A resource id of 0 makes a NONE source, which decodes through NullDecoder and draws
        // nothing.
        this.sourceType = resourceId == 0 ? SOURCE_TYPE.NONE : SOURCE_TYPE.RESOURCE;
        this.stateSourceList = null;
        this.stateList = null;
        this.resourceId = resourceId;
        runInfoPreCache();
    }

    protected ImageSource(Uri uri) {
        this.context = new WeakReference<>(defaultThemeContext);
        this.sourceType = SOURCE_TYPE.URI;
        this.stateSourceList = null;
        this.stateList = null;
        this.uri = uri;
        runInfoPreCache();
    }

    /**
     * getDeclaredField checks only canvasClass itself, so VARIANT_COUNT must be a static int
     * declared there. If it is missing, variantCount stays 1.
     */
    protected ImageSource(Class<? extends CanvasDecoderDrawable> canvasClass, Integer variant) {
        this.context = new WeakReference<>(defaultThemeContext);
        this.variant = variant;

        try {
            variantCount = canvasClass.getDeclaredField("VARIANT_COUNT").getInt(null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException ignored) {
        }

        // Unlike VARIANT_COUNT, the provider name is inherited: the search climbs superclasses.
        providerName = searchProviderField(canvasClass);

        this.sourceType = SOURCE_TYPE.CANVAS;
        this.stateSourceList = null;
        this.stateList = null;
        this.canvasClass = canvasClass;
        runInfoPreCache();
    }

    /**
     * Builds no decoder and runs no pre-cache step. All work waits for the first getter call.
     */
    protected ImageSource(VideoSource videoSource, int variant) {
        this.context = new WeakReference<>(defaultThemeContext);
        this.sourceType = SOURCE_TYPE.VIDEO;
        this.variant = variant;
        this.variantCount = Integer.MAX_VALUE;
        this.videoSource = videoSource;

        this.stateSourceList = null;
        this.stateList = null;
    }

    /**
     * Only copies each state into stateList. Per-state decoders are created later, on demand.
     */
    protected ImageSource(StateSource... stateSourceList) {
        this.context = new WeakReference<>(defaultThemeContext);
        this.sourceType = SOURCE_TYPE.STATE_SET;
        this.stateSourceList = stateSourceList;
        this.stateList = new DrawableState[stateSourceList.length];
        for (int i = 0; i < stateSourceList.length; i++) {
            stateList[i] = stateSourceList[i].drawableState;
        }
    }

    /**
     * The flag is stored so that a parcelled copy can re-apply the fix. The call also forces the
     * decoder to be created right away.
     */
    public void fixExifRotation() {
        fixExifRotation = true;
        getDecoder().fixExifRotation();
    }

    /**
     * providerName is null for non-canvas sources, so the result is false there. The name argument
     * must not be null.
     */
    public boolean hasProvider(String name) {
        return name.equals(providerName);
    }

    /**
     * Reads static PROVIDER_NAME from the class, and on a missing or inaccessible field retries
     * with each superclass in turn. It returns null once it climbs past the top of the hierarchy
     * without a match. For example, a drawable subclass that does not declare the field gets its
     * parent's value.
     */
    public String searchProviderField(Class<?> canvasClass) {
        try {
            Field declaredField = canvasClass.getDeclaredField("PROVIDER_NAME");
            return (String) declaredField.get(null);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            Class superclass = canvasClass.getSuperclass();
            if (superclass != null) {
                return searchProviderField(superclass);
            }
            return null;
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing either side alone
     * shifts every later value.
     */
    protected ImageSource(Parcel in) {
        this.context = new WeakReference<>(defaultThemeContext);
        {
            int tmpSourceType = in.readInt();
            // -1 is the marker writeToParcel uses for a null type.
            this.sourceType = tmpSourceType == -1 ? null : SOURCE_TYPE.values()[tmpSourceType];
        }
        // The Uri is restored through UriHelper so that any access permission saved with it is
        // reclaimed.
        this.uri = UriHelper.restoreWithPermission(in.<Uri>readParcelable(Uri.class.getClassLoader()));
        this.resourceId = in.readInt();
        this.imageSize = in.readParcelable(ImageSize.class.getClassLoader());
        this.imageFormat = (ImageFileFormat) in.readSerializable();
        this.rotation = in.readInt();
        this.fixExifRotation = in.readInt() != 0;
        {
            int tmpIsVector = in.readInt();
            // 2 becomes null (not computed), 1 becomes true, and any other value becomes false.
            this.isVector = tmpIsVector == 2 ? null : tmpIsVector == 1;
        }
        {
            int tmpIsStaticBitmap = in.readInt();
            this.isStaticBitmap = tmpIsStaticBitmap == 2 ? null : tmpIsStaticBitmap == 1;
        }
        this.canvasClass = (Class<CanvasDecoderDrawable>) in.readSerializable();
        providerName = in.readString();
        Parcelable[] tmpStateSources = in.readParcelableArray(StateSource.class.getClassLoader());
        // readParcelableArray returns Parcelable[]. Arrays.copyOf with StateSource[].class copies
        // it into a properly typed array.
        this.stateSourceList = tmpStateSources == null ? null : Arrays.copyOf(tmpStateSources, tmpStateSources.length, StateSource[].class);
        if (stateSourceList != null) {
            this.stateList = new DrawableState[stateSourceList.length];
            for (int i = 0; i < stateSourceList.length; i++) {
                stateList[i] = stateSourceList[i].drawableState;
            }
        } else {
            this.stateList = null;
        }
        this.videoSource = in.readParcelable(VideoSource.class.getClassLoader());

        // The decoder is not parcelled, so the EXIF setting has to be pushed onto the new one.
        // This forces decoder creation during unparcelling.
        if (fixExifRotation) {
            getDecoder().fixExifRotation();
        }
    }

    public void setContext(Context context) {
        this.context = new WeakReference<>(context);
    }

    /**
     * Falls back to the static theme context once the weakly held one has been collected.
     */
    public Context getContext() {
        Context context = this.context.get();
        if (context == null) {
            return defaultThemeContext;
        }
        return context;
    }

    @Override
    public boolean equals(Object o) {
        // Reference identity is the only way a CANVAS or STATE_SET source can be equal, since the
        // type checks below return false for both.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ImageSource imageFileSource = (ImageSource) o;

        // Compares only the key for each type: the video source by reference plus its variant, the
        // resource id, or the Uri by value. For example, two create(R.drawable.x) calls produce
        // equal instances.
        if (sourceType != imageFileSource.sourceType) return false;
        if (sourceType == SOURCE_TYPE.VIDEO) {
            return videoSource == imageFileSource.videoSource && (variant != null ? variant.equals(imageFileSource.variant) : imageFileSource.variant == null);
        } else if (sourceType == SOURCE_TYPE.RESOURCE) {
            return resourceId == imageFileSource.resourceId;
        } else if (sourceType == SOURCE_TYPE.URI) {
            return uri != null ? uri.equals(imageFileSource.uri) : imageFileSource.uri == null;
        } else if (sourceType == SOURCE_TYPE.CANVAS) {
            return false;
        } else if (sourceType == SOURCE_TYPE.STATE_SET) {
            return false;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Mixes all three keys. Fields that a type does not use stay 0 or null, so instances that
        // equals treats as the same hash the same.
        int result = resourceId;
        result = 31 * result + (videoSource != null ? videoSource.hashCode() : 0);
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        return result;
    }

    public static ImageSource createFromBase64String(String base64) {
        // The decoded string becomes a Uri, so the result behaves as a URI source.
        return new ImageSource(UriHelper.createFromBase64String(base64));
    }

    public static ImageSource create(File file) {
        return create(Uri.fromFile(file));
    }

    public static ImageSource create(int resourceId) {
        return new ImageSource(resourceId);
    }

    public static ImageSource create(int resourceId, boolean isStatic) {
        ImageSource imageSource = new ImageSource(resourceId);
        // Overrides the lazy detection in isStaticImage, including for XML or GIF resources.
        imageSource.isStaticBitmap = isStatic;
        return imageSource;
    }

    public static ImageSource create(StateSource... stateSources) {
        return new ImageSource(stateSources);
    }

    public static ImageSource create(VideoSource videoSource) {
        return new ImageSource(videoSource, 0);
    }

    public static ImageSource create(VideoSource videoSource, int variant) {
        return new ImageSource(videoSource, variant);
    }

    public static ImageSource create(Class<? extends CanvasDecoderDrawable> canvasClass) {
        // A null variant is reported as index 0.
        return new ImageSource(canvasClass, null);
    }

    public static ImageSource create(Class<? extends CanvasDecoderDrawable> canvasClass, int variant) {
        return new ImageSource(canvasClass, variant);
    }

    public static ImageSource create(Uri uri) {
        return new ImageSource(uri);
    }

    public void invalidate() {
        // Has an effect only when a canvas decoder already exists. Clearing imageSize makes the
        // next getSize measure the redrawn canvas again.
        if (decoder instanceof CanvasDecoder) {
            ((CanvasDecoder) decoder).invalidate();
            imageSize = null;
        }
    }

    public int getResourceId() {
        // Throws for every type other than RESOURCE, including NONE.
        if (!hasResourceId()) {
            throw new NonStaticResourceException();
        }

        return resourceId;
    }

    public boolean hasResourceId() {
        return sourceType == SOURCE_TYPE.RESOURCE;
    }

    public ImageSize getSize() {
        // Cached after the first read. On the UI thread the decoder is created and measured on a
        // new worker thread, but the caller still blocks in waitForJob until jobDone hands back
        // the size. startJob runs before the thread starts so that the job is already pending when
        // the worker finishes.
        if (imageSize == null) {
            if (ThreadUtils.thisIsUiThread()) {
                ThreadUtils.HotWaitThreadSync waitThreadSnyc = new ThreadUtils.HotWaitThreadSync();
                waitThreadSnyc.startJob();
                new Thread(() -> waitThreadSnyc.jobDone(getDecoder().getSize())).start();
                imageSize = (ImageSize) waitThreadSnyc.waitForJob();
            } else {
                imageSize = getDecoder().getSize();
            }
        }
        return imageSize;
    }

    public int getRotation() {
        // If the decoder itself reports -1, the value is not cached and the decoder is asked again
        // on the next call.
        if (rotation == -1) {
            rotation = getDecoder().getRotation();
        }
        return rotation;
    }

    public int getVariantIndex() {
        return variant == null ? 0 : variant;
    }

    public int getVariantCount() {
        return variantCount;
    }

    /**
     * Only CANVAS and VIDEO pass the requested variant on. Every other type returns a fresh copy
     * of itself. Each result is a new instance with empty caches and its own decoder.
     */
    public ImageSource getVariant(int variant) {
        switch (sourceType) {
            case STATE_SET:
                return create(stateSourceList);
            case RESOURCE:
                return create(resourceId);
            case CANVAS:
                return create(canvasClass, variant);
            case URI:
                return create(uri);
            case VIDEO:
                return create(videoSource, variant);
            case NONE:
                return create(0);
        }

        throw new RuntimeException("unhandled source");
    }

    /**
     * Created lazily by getDecoder and released by recycle.
     */
    private Decoder decoder;

    /**
     * Builds the decoder once: the format is resolved first, and that format constructs a decoder
     * suited to the source. STATE_SET uses the first state's Uri, and NONE bypasses the format
     * with a NullDecoder.
     */
    protected Decoder getDecoder() {
        Decoder decoder = this.decoder;
        if (decoder == null) {
            switch (sourceType) {
                case STATE_SET:
                    decoder = getImageFormat().getDecoder(getContext().getResources(), UriHelper.waitForAccessPermission(stateSourceList[0].uri));
                    break;
                case RESOURCE:
                    decoder = getImageFormat().getDecoder(getContext().getResources(), resourceId);
                    break;
                case CANVAS:
                    //noinspection ConstantConditions
                    decoder = getImageFormat().getDecoder(getContext(), canvasClass, variant);
                    break;
                case URI:
                    // The permission-checked Uri is written back, so later getUri and equality
                    // checks see the same value.
                    uri = UriHelper.waitForAccessPermission(uri);
                    decoder = getImageFormat().getDecoder(getContext().getResources(), uri);
                    break;
                case VIDEO:
                    decoder = getImageFormat().getDecoder(getContext(), videoSource, variant);
                    break;
                case NONE:
                    decoder = new NullDecoder(getContext().getResources(), 0);
                    break;
            }
            this.decoder = decoder;
        }

        return decoder;
    }

    /**
     * Not cached. Each call for a STATE_SET source builds a new decoder for that state's Uri.
     */
    protected Decoder getStateDecoder(StateSource stateSource) {
        if (sourceType == SOURCE_TYPE.STATE_SET) {
            return getImageFormat().getDecoder(getResources(), UriHelper.waitForAccessPermission(stateSource.uri));
        }

        return getDecoder();
    }

    /**
     * Encoded file formats are copied byte for byte from the decoder's Uri in 16 KiB chunks. Other
     * formats are rendered at full decoder size and compressed to lossless PNG, where the quality
     * argument has no effect. NO_WRAP gives a single line without breaks. Any IOException, and a
     * null bitmap, both give an empty string.
     */
    public String getAsBase64() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            switch (getImageFormat()) {
                case GIF:
                case JPEG:
                case PNG:
                case UNSUPPORTED:
                    //noinspection ConstantConditions
                    InputStream inputStream = Decoder.getInputStream(getDecoder().getUri());

                    // Copy input stream to output stream
                    try {
                        byte[] buffer = new byte[16384];
                        int read;
                        while ((read = inputStream.read(buffer, 0, buffer.length)) != -1) {
                            byteArrayOutputStream.write(buffer, 0, read);
                        }
                    } finally {
                        inputStream.close();
                    }
                    break;
                case BMP:
                case HEIC:
                case WEBP:
                case XML_DRAWABLE:
                default:
                    Bitmap bitmap = getBitmap();
                    if (bitmap != null) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);
                    }
                    break;
            }

            String encoded = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
            byteArrayOutputStream.close();
            return encoded;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    protected Decoder getStateDecoder(DrawableState drawableState) {
        // Sources that have no state list ignore the requested state and share the cached decoder.
        if (sourceType != SOURCE_TYPE.STATE_SET) {
            return getDecoder();
        }

        // The source of the best-matching state; without a match, the first source.
        DrawableState bestMatch = DrawableState.findBestMatch(drawableState, stateList);
        // indexOf returns the first entry equal to the match, which is the same position in
        // stateSourceList because the two arrays are filled in parallel.
        int index = bestMatch == null ? 0 : Arrays.asList(stateList).indexOf(bestMatch);
        return getImageFormat().getDecoder(getResources(), UriHelper.waitForAccessPermission(stateSourceList[index].uri));
    }

    public DrawableState[] getStateList() {
        // Non-state sources ask their decoder for its state list.
        return stateList == null ? getDecoder().getStateList() : stateList;
    }

    /**
     * One bitmap is rendered per state, bounded by maximalSize, and added in the order
     * getStateList returns. StateListDrawable picks the first state that matches, so that order
     * decides priority. Bitmaps are wrapped using the app resources for density.
     */
    public StateListDrawable createStateListDrawable(ImageSize maximalSize) {
        StateListDrawable out = new StateListDrawable();
        for (DrawableState drawableState : getStateList()) {
            out.addState(
                    drawableState.getStateList(),
                    new BitmapDrawable(
                            IMGLY.getAppResource(),
                            getBitmap(
                                    maximalSize.width,
                                    maximalSize.height,
                                    true,
                                    drawableState
                            )
                    )
            );
        }
        return out;
    }

    public ImageFileFormat getImageFormat() {
        // Detected once and cached. CANVAS and VIDEO are fixed. URI sniffs the file header, and a
        // read failure sets UNSUPPORTED instead of throwing.
        if (imageFormat == null) {
            try {
                //noinspection ConstantConditions
                switch (sourceType) {
                    case STATE_SET:
                        break;
                    case RESOURCE:
                        imageFormat = readFormat(resourceId);
                        break;
                    case CANVAS:
                        imageFormat = ImageFileFormat.CANVAS;
                        break;
                    case URI:
                        uri = UriHelper.waitForAccessPermission(uri);
                        imageFormat = readFormat(Decoder.getInputStream(uri));
                        break;
                    case VIDEO:
                        imageFormat = ImageFileFormat.VIDEO;
                        break;
                    case NONE:
                        imageFormat = ImageFileFormat.UNSUPPORTED;
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
                imageFormat = ImageFileFormat.UNSUPPORTED;
            }
        }
        return imageFormat;
    }

    public boolean isSupportedImage() {
        // A Uri with the scheme "VESDK" is rejected without decoding. Any other source counts as
        // supported when its size is non-zero, and reading that size may block the caller (see
        // getSize).
        if (uri != null && "VESDK".equals(uri.getScheme())) {
            return false;
        }

        //noinspection UnsafeReturn
        return !getSize().isZero();
    }

    /**
     * Wraps the stream when needed so that mark and reset are available. It then reads the first
     * 12 bytes and closes the stream, which also closes the caller's stream. A signature that
     * cannot be recognised is treated as JPEG, while one that is recognised but not mapped below
     * becomes UNSUPPORTED.
     */
    public static ImageFileFormat readFormat(InputStream inputStream) throws IOException {
        if (inputStream instanceof BufferedInputStream == false) {
            inputStream = new BufferedInputStream(inputStream);
        }

        inputStream.mark(Integer.MAX_VALUE);

        byte[] signature = new byte[12];
        inputStream.reset();
        //noinspection ResultOfMethodCallIgnored
        inputStream.read(signature, 0, 12);
        inputStream.reset();
        inputStream.close();
        FileSignature fileSignature = FileSignature.readSignature(signature);

        if (fileSignature == null) {
            // this a not supported file we asume it is jpeg
            return ImageFileFormat.JPEG;
        }

        switch (fileSignature) {
            case PNG:
                return ImageFileFormat.PNG;
            case WEBP:
                return ImageFileFormat.WEBP;
            case HEIC:
                return ImageFileFormat.HEIC;
            case BMP:
                return ImageFileFormat.BMP;
            case GIF87a:
            case GIF89a:
                return ImageFileFormat.GIF;
            case XML:
                return ImageFileFormat.XML_DRAWABLE;
            case JPEG_EXIF:
            case JPEG_JFIF:
            case JPEG_UNKNOWN:
            case JPEG_RAW:
                return ImageFileFormat.JPEG;
            default:
                return ImageFileFormat.UNSUPPORTED;
        }
    }

    /**
     * Resolves the resource's file path and picks the format from its lowercased extension. For
     * example, "res/drawable-nodpi/photo.JPG" gives "jpg" and so JPEG. Any other extension falls
     * back to sniffing the file header, and a missing resource gives UNSUPPORTED.
     */
    public static ImageFileFormat readFormat(int resourceId) throws IOException {
        try {
            Resources resources = PESDK.getAppResource();

            TypedValue typedValue = new TypedValue();
            //noinspection deprecation
            resources.getValue(resourceId, typedValue, true);
            String resourceName = typedValue.string.toString().toLowerCase();
            String substring = resourceName.substring(resourceName.lastIndexOf(".") + 1).toLowerCase();
            switch (substring) {
                case "xml":
                    return ImageFileFormat.XML_DRAWABLE;
                case "jpg":
                case "jpeg":
                    return ImageFileFormat.JPEG;
                case "bmp":
                    return ImageFileFormat.BMP;
                case "gif":
                    return ImageFileFormat.GIF;
                case "png":
                    return ImageFileFormat.PNG;
                case "webp":
                    return ImageFileFormat.WEBP;
            }
            return readFormat(Decoder.getInputStream(Decoder.resourceToUri(getResources(), resourceId)));
        } catch (Resources.NotFoundException ignored) {
            return ImageFileFormat.UNSUPPORTED;
        }
    }

    /**
     * Static, so it always uses the default theme context rather than an instance's own context.
     */
    public static Resources getResources() {
        return defaultThemeContext.getResources();
    }

    public static final class UnsupportedSourceException extends RuntimeException {
        public UnsupportedSourceException() {
            super("Unsupported Input-Source Type");
        }
    }

    @Deprecated
    public static final class UnsupportedFormatException extends RuntimeException {
        public UnsupportedFormatException() {
            super("Unsupported Format");
        }
    }

    /**
     * Thrown by getResourceId for any source that is not a resource.
     */
    public static final class NonStaticResourceException extends RuntimeException {
        public NonStaticResourceException() {
            super("Can't get resource id from a Non-Resource-ImageFile please check hasResourceId()");
        }
    }

    /**
     * A resource id is turned into a resource Uri. Canvas, video, state-set and NONE sources have
     * no Uri and return null.
     */
    public Uri getUri() {
        switch (sourceType) {
            case RESOURCE:
                return Decoder.resourceToUri(getResources(), resourceId);
            case URI:
                return uri;
        }

        return null;
    }

    /**
     * Waits for access permission before opening, and buffers the stream. The caller owns the
     * returned stream and must close it. The result is null when there is no Uri.
     */
    public InputStream getRawStream() throws FileNotFoundException {
        Uri uri = getUri();
        if (uri != null) {
            return new BufferedInputStream(Decoder.getInputStream(
                    UriHelper.waitForAccessPermission(uri)
            ));
        }

        return null;
    }

    /**
     * Renders at the decoder's full size with onlyBounds true and no state.
     */
    public Bitmap getBitmap() {
        Decoder decoder = getDecoder();
        ImageSize size = decoder.getSize();
        return decoder.getBitmap(size.width, size.height, true, null);
    }

    public Bitmap getBitmap(DrawableState stateRules) {
        Decoder decoder = getDecoder();
        ImageSize size = decoder.getSize();
        return decoder.getBitmap(size.width, size.height, true, stateRules);
    }

    public Bitmap getBitmap(int requestPixel, int requestHeight, boolean onlyBounds) {

        return getBitmap(requestPixel, requestHeight, onlyBounds, (DrawableState) null);
    }

    public Bitmap getBitmap(int requestPixel, int requestHeight, boolean onlyBounds, int[] stateSet) {
        return getBitmap(requestPixel, requestHeight, onlyBounds, new DrawableState(stateSet));
    }

    /**
     * Goes through getStateDecoder, so a STATE_SET source renders the source of its best-matching
     * state. A null state uses the first source.
     */
    public Bitmap getBitmap(int requestPixel, int requestHeight, boolean onlyBounds, DrawableState drawableState) {
        return getStateDecoder(drawableState).getBitmap(requestPixel, requestHeight, onlyBounds, drawableState);
    }

    public boolean isStateful() {
        // Static images are never stateful. isStaticImage is false for STATE_SET unless it was set
        // explicitly, so a state set is stateful without building a decoder. Other types leave the
        // answer to their decoder.
        return !isStaticImage() && (sourceType == SOURCE_TYPE.STATE_SET || getDecoder().isStateful());
    }

    /**
     * Cropping
     */
    public Bitmap getBitmap(RectF sourceRect, RectF targetRect) {
        return getDecoder().getBitmap(sourceRect, targetRect);
    }

    public Bitmap getBitmap(Rect sourceRect, Rect targetRect) {
        return getDecoder().getBitmap(new RectF(sourceRect), new RectF(targetRect));
    }

    public Bitmap getBitmap(RectF sourceRect, Rect targetRect) {
        return getDecoder().getBitmap(sourceRect, new RectF(targetRect));
    }

    /**
     * The crop rectangle and rotation go to the decoder unchanged.
     */
    public Bitmap getBitmap(MultiRect safeCropRect, int rotation) {
        return getDecoder().getBitmap(safeCropRect, rotation);
    }

    public Bitmap getBitmap(Rect sourceRect, RectF targetRect) {
        return getDecoder().getBitmap(new RectF(sourceRect), targetRect);
    }

    /**
     * Empty. It is still called by the resource, Uri and canvas constructors.
     */
    private void runInfoPreCache() {
    }

    /**
     * Only for resources. It logs when the file sits in a density-scaled drawable folder and is
     * not XML. For example, "res/drawable-xhdpi/a.png" logs, while "res/drawable-nodpi/a.png" and
     * "res/raw/a.png" do not. Any exception while resolving the path is swallowed.
     */
    public void logErrorIfScaledResource() {
        if (sourceType == SOURCE_TYPE.RESOURCE) {
            try {
                TypedValue typedValue = new TypedValue();
                //noinspection deprecation
                getResources().getValue(
                        resourceId,
                        typedValue,
                        true
                );

                String resourceName = typedValue.string.toString();
                if (!resourceName.contains("/drawable-nodpi") &&
                        !resourceName.contains("/raw") &&
                        resourceName.contains("/drawable") &&
                        !resourceName.endsWith(".xml")) {
                    android.util.Log.e("ImageSource", "Critical Warning: Please put your image resource \"" + resourceName + "\" into the \"res/drawable-nodpi/\" folder! https://developer.android.com/guide/practices/screens_support.html#DensityConsiderations");
                }
            } catch (Exception ignore) {
            }
        }
    }


    /**
     * Cached once built, and handed out as the same instance on every later call.
     */
    private Drawable drawable;

    public Drawable getDrawable() {
        Drawable drawable = this.drawable;
        // CANVAS and VIDEO have no case here, so for them the result stays null and is rebuilt on
        // each call. STATE_SET builds one decoder per state, and NONE gets an empty transparent
        // drawable.
        if (drawable == null) {
            //noinspection ConstantConditions
            switch (sourceType) {
                case STATE_SET:
                    StateListDrawable stateListDrawable = new StateListDrawable();
                    drawable = stateListDrawable;
                    for (StateSource stateSource : stateSourceList) {
                        stateListDrawable.addState(
                                stateSource.drawableState.getStateList(),
                                getStateDecoder(stateSource).getDrawable()
                        );
                    }
                    break;
                case URI:
                case RESOURCE:
                    drawable = getDecoder().getDrawable();
                    break;
                case NONE:
                    drawable = new Drawable() {
                        @Override
                        public void draw(Canvas canvas) {
                            // Do nothing
                        }

                        @Override
                        public void setAlpha(int alpha) {
                        }

                        @Override
                        public void setColorFilter(ColorFilter colorFilter) {
                        }

                        @Override
                        public int getOpacity() {
                            return PixelFormat.TRANSPARENT;
                        }
                    };
                    break;
            }

            this.drawable = drawable;
        }

        return drawable;
    }

    public void recycle() {
        // Does nothing if no decoder has been built yet.
        if (decoder != null) {
            decoder.recycle();
        }
    }

    public boolean isStaticImage() {
        // An explicit value from create(int, boolean) or from a parcel wins. Otherwise only a
        // RESOURCE that is not XML counts as static, and a GIF resource also counts unless a GIF
        // decoder is available. For example, a PNG resource is static, and a GIF with
        // hasGifDecoder true is not. The result is cached.
        Boolean check = isStaticBitmap;

        if (check == null) {
            check = sourceType == SOURCE_TYPE.RESOURCE
                    && !BitmapFactoryUtils.checkIsXMLResource(resourceId)
                    && (!ImageFileFormat.hasGifDecoder || !BitmapFactoryUtils.checkIsGifResource(resourceId));
            isStaticBitmap = check;
        }

        return check;
    }

    public boolean isVector() {
        Boolean check = isVector;

        if (check == null) {
            // Decided by the decoder, so the first call builds it. The result is cached and
            // parcelled.
            check = getDecoder().isVector();
            isVector = check;
        }
        return check;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor exactly. A null type is written as -1.
        // The decoder, drawable and context are not written, so a restored copy rebuilds them
        // lazily.
        dest.writeInt(this.sourceType == null ? -1 : this.sourceType.ordinal());
        dest.writeParcelable(UriHelper.savePermission(this.uri), flags);
        dest.writeInt(this.resourceId);
        dest.writeParcelable(this.imageSize, flags);
        dest.writeSerializable(this.imageFormat);
        dest.writeInt(this.rotation);
        dest.writeInt(fixExifRotation ? 1 : 0);
        // Booleans are written as 1 or 0, and 2 means not yet computed.
        dest.writeInt(this.isVector == null ? 2 : this.isVector ? 1 : 0);
        dest.writeInt(this.isStaticBitmap == null ? 2 : this.isStaticBitmap ? 1 : 0);
        dest.writeSerializable(this.canvasClass);
        dest.writeString(this.providerName);
        dest.writeParcelableArray(this.stateSourceList, flags);
        dest.writeParcelable(this.videoSource, flags);
    }

}
