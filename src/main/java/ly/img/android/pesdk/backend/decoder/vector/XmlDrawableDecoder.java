/*
 * Decodes an XML drawable, given as a resource id or a URI, into a size, a list of drawable states
 * and rendered bitmaps. getDrawable loads the drawable lazily and caches it, reloading when night
 * mode changes. If loading fails it substitutes a transparent no-op drawable, so it never returns
 * null. A fair reentrant lock guards the shared drawable: methods that already hold it can still
 * call getDrawable, which takes it again. The state list is parsed once from the resource XML's
 * item tags. The compat loading path registers sub-drawables referenced by item tags in the
 * framework's preload cache through reflection before inflating again.
 */
package ly.img.android.pesdk.backend.decoder.vector;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.TypedValue;
import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.PESDK;
import ly.img.android.R;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.decoder.VectorDecoder;
import ly.img.android.pesdk.backend.model.ImageSize;
import ly.img.android.pesdk.backend.model.constant.DrawableState;
import ly.img.android.pesdk.utils.Trace;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressWarnings("TryFinallyCanBeTryWithResources")
public class XmlDrawableDecoder extends VectorDecoder {
    /**
     * Read once at class load from the app's display metrics and shared by all instances.
     */
    private static float density = PESDK.getAppResource().getDisplayMetrics().density;
    /**
     * Pixel-count threshold for releasing a vector's internal bitmap cache after drawing; at
     * density 2 it is 64*256*4 = 65536, at density 3 it is 147456.
     */
    private static int maxCacheSize = (int) Math.ceil(64 * 256 * density * density);
    /**
     * Reflective handles are resolved on first use and then reused across all instances.
     */
    private static Field stateField = null;
    private static Field bitmapCacheField = null;
    /**
     * Set by getDrawable and cleared by recycle; written only while the lock is held.
     */
    private Drawable cachedDrawable;
    private Lock lock = new ReentrantLock(true); // Fair lock
    /**
     * Volatile so getStateList can read it without the lock once it has been published.
     */
    private volatile DrawableState[] stateList = null;
    /**
     * Night-mode flag the cached drawable was loaded under; getDrawable compares it with the
     * current configuration.
     */
    private boolean isDrawableDarkMode;

    public XmlDrawableDecoder(Resources resources, int resId) {
        super(resources, resId);
    }

    public XmlDrawableDecoder(Resources resources, Uri uri) {
        super(resources, uri);
    }

    /**
     * Reaches VectorDrawableCompat's private mVectorState and then its mCachedBitmap, and drops
     * any other drawable type untouched. Reflection failures are printed and swallowed, so callers
     * continue normally.
     */
    protected static void freeUpDrawableCache(Drawable drawable) {
        if (drawable instanceof VectorDrawableCompat) {

            try {
                VectorDrawableCompat vObject = ((VectorDrawableCompat) drawable);
                if (stateField == null) {
                    stateField = vObject.getClass().getDeclaredField("mVectorState");
                    stateField.setAccessible(true);
                }
                Object state = stateField.get(drawable);

                if (state != null) {
                    if (bitmapCacheField == null) {
                        bitmapCacheField = state.getClass().getDeclaredField("mCachedBitmap");
                        bitmapCacheField.setAccessible(true);
                    }
                    Bitmap cache = (Bitmap) bitmapCacheField.get(state);
                    if (cache != null) {
                        // The field is cleared before recycling so the drawable cannot reuse a
                        // recycled bitmap and will allocate a fresh one on its next draw.
                        bitmapCacheField.set(state, null);
                        cache.recycle();
                    }
                }

            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected ImageSize decodeSize() {
        lock.lock();
        try {
            Drawable drawable = getDrawable();
            if (drawable == null) {
                return ImageSize.ZERO;
            }
            // Forces the enabled state before measuring, so state-dependent drawables report the
            // size of that state.
            drawable.setState(new int[]{android.R.attr.state_enabled});

            return new ImageSize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void recycle() {
        lock.lock();
        try {
            // Only the drawable reference is dropped; the next getDrawable reloads it, while the
            // parsed stateList is kept.
            cachedDrawable = null;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isStateful() {
        lock.lock();
        try {
            Drawable drawable = getDrawable();
            return drawable != null && drawable.isStateful();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public DrawableState[] getStateList() {
        // Double-checked lazy initialisation: the volatile field is read once, and the lock is
        // taken only while no list has been published.
        DrawableState[] stateListLocal = stateList;
        if (stateListLocal == null) {
            lock.lock();
            try {
                stateListLocal = stateList;
                if (stateListLocal == null) {
                    // Stateful drawables are parsed from the resource XML through resourceId; a
                    // non-stateful one gets an empty array, which is cached so the check is not
                    // repeated.
                    if (getDrawable().isStateful()) {
                        XmlResourceParser parser = getResources().getXml(resourceId);
                        try {
                            stateList = stateListLocal = parseStatesFromXml(parser);
                        } finally {
                            // The parser is closed even when parsing throws.
                            parser.close();
                        }
                    } else {
                        stateList = stateListLocal = new DrawableState[0];
                    }
                }
            } finally {
                lock.unlock();
            }
        }
        return stateListLocal;
    }

    @Override
    protected Bitmap decodeAsBitmap(int width, int height, RectF cropRect, DrawableState shapeState) {
        // Fetched before the lock is taken; getDrawable acquires the lock on its own.
        Drawable drawable = getDrawable();
        if (drawable != null) {
            Canvas canvas;
            Bitmap bitmap;
            // With a crop, the bitmap is only the crop's rounded-up size, while the drawable is
            // still laid out at width by height. For example, crop (10,20)-(60,70) of a 100x100
            // render gives a 50x50 bitmap showing that region.
            if (cropRect != null) {
                bitmap = Bitmap.createBitmap((int) Math.ceil(cropRect.width()), (int) Math.ceil(cropRect.height()), Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
                canvas.translate(-cropRect.left, -cropRect.top);
            } else {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
            }

            // Serialises setState, setBounds and draw, because all callers share one drawable
            // instance.
            lock.lock();
            if (shapeState != null) {
                try {
                    // A malformed selector can throw here; the error is logged and drawing
                    // continues with the previous state.
                    drawable.setState(shapeState.getStateList());
                } catch (NullPointerException e) {
                    Log.e("PESDK", "Vector drawable xml is not well formed", e);
                }
            }
            drawable.setBounds(0, 0, width, height);
            drawable.setFilterBitmap(true);
            drawable.draw(canvas);

            // Large renders release the internal cache; at density 2, a 300x300 render (90000
            // pixels) exceeds 65536 and is freed.
            if (width * height > maxCacheSize) {
                freeUpDrawableCache(drawable);
            }
            lock.unlock();

            // Detaches the bitmap from the canvas before returning it to the caller.
            canvas.setBitmap(null);
            return bitmap;
        }
        return null;
    }

    protected Drawable compatGetDrawable(int resId) {
        Drawable vectorDraw;

        // Load vector category if its not allredy loaded
        try {
            // On API 21 only, sub-drawables are registered before the first load attempt.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                tryToFixVectorDrawableResourceLink(getResources().getXml(resId));
            }

            vectorDraw = ContextCompat.getDrawable(ImageSource.defaultThemeContext, resId);
        } catch (Exception e) {
            // Any failure triggers one retry after sub-drawables are registered; if the resource
            // is still not found, the broken-or-missing placeholder is loaded instead.
            tryToFixVectorDrawableResourceLink(getResources().getXml(resId));
            try {
                vectorDraw = ContextCompat.getDrawable(ImageSource.defaultThemeContext, resId);
            } catch (Resources.NotFoundException e1) {
                e1.printStackTrace();
                vectorDraw = ContextCompat.getDrawable(ImageSource.defaultThemeContext, R.drawable.imgly_broken_or_missing_file);
            }
        }

        return vectorDraw;
    }

    @Override
    public Drawable getDrawable() {
        // Read before locking; the value is only used and replaced inside the locked section.
        Drawable drawable = cachedDrawable;

        lock.lock();
        try {
        Configuration configuration = ImageSource.defaultThemeContext.getResources().getConfiguration();
        // Night mode is taken from the theme context's uiMode night bits.
        boolean darkModeActive = (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // Reloads when nothing is cached or when night mode differs from the mode recorded at load
        // time, so night-qualified resources are picked up.
        if (drawable == null || darkModeActive != isDrawableDarkMode) {
            switch (sourceType) {
                case RESOURCE:
                    isDrawableDarkMode = darkModeActive;
                    drawable = AppCompatResources.getDrawable(ImageSource.defaultThemeContext, resourceId);
                    break;
                case URI:
                    try {
                        // A namespace-aware parser is needed so android: attributes resolve while
                        // the URI content is inflated as a VectorDrawableCompat. Every exception
                        // is printed, and the drawable keeps its earlier value.
                        XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                        xmlFactoryObject.setNamespaceAware(true);
                        XmlPullParser xmlPullParser = xmlFactoryObject.newPullParser();
                        InputStream is = getInputStream();
                        try {
                            // A null encoding lets the parser detect the encoding from the stream.
                            xmlPullParser.setInput(is, null);

                            drawable = VectorDrawableCompat.createFromXmlInner(getResources(), xmlPullParser, Xml.asAttributeSet(xmlPullParser));
                        } finally {
                            // The stream is closed once inflation has finished.
                            is.close();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        // To not crash if we try broken xml.
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }

            // Reached when loading produced nothing. The transparent no-op drawable keeps callers
            // from getting null and makes renders come out blank.
            if (drawable == null) {
                drawable = new Drawable() {
                    @Override
                    public void draw(@NonNull Canvas canvas) {
                        // Broken drawable do nothing
                    }

                    @Override
                    public void setAlpha(int alpha) {
                        // Broken drawable do nothing
                    }

                    @Override
                    public void setColorFilter(ColorFilter colorFilter) {
                        // Broken drawable do nothing
                    }

                    @Override
                    @SuppressWarnings("deprecation")
                    public int getOpacity() {
                        return PixelFormat.TRANSPARENT;
                    }
                };
            }

            // The result is cached even when it is the fallback, so a failed load is not retried
            // until recycle or a night-mode change.
            cachedDrawable = drawable;
        }
        } finally {
            lock.unlock();
        }
        return drawable;
    }

    @SuppressWarnings({"JavaReflectionMemberAccess", "rawtypes", "unchecked"})
    private void inflateDrawable(int resId) {

        // The key follows the framework's drawable cache keys: color values use their data, and
        // others put assetCookie in the high 32 bits, OR'd with data. For example, cookie 2 and
        // data 0x7f080010 give 0x27f080010.
        TypedValue value = new TypedValue();
        getResources().getValue(resId, value, true);
        long cacheKey;
        boolean isColorDrawable = value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
        if (isColorDrawable) {
            cacheKey = value.data;
        } else {
            cacheKey = (long) value.assetCookie << 32 | value.data;
        }

        // Can recurse, because compatGetDrawable may call tryToFixVectorDrawableResourceLink,
        // which calls back into this method for nested items.
        Drawable drawable = compatGetDrawable(resId);

        Drawable.ConstantState cs = drawable.getConstantState();

        try {
            // The static preload cache is either an array of LongSparseArray or a single one,
            // depending on the platform; the constant state is appended to each. Any other shape
            // throws, and that is logged and ignored.
            Field f = Resources.class.getDeclaredField("sPreloadedDrawables");
            f.setAccessible(true);
            Object cache = f.get(null);

            if (cache instanceof LongSparseArray[]) {
                LongSparseArray[] preloadCaches = (LongSparseArray[]) cache;
                for (int i = 0; i < preloadCaches.length; i++) {
                    preloadCaches[i].append(cacheKey, cs);
                }
            } else if (cache instanceof LongSparseArray) {
                ((LongSparseArray) cache).append(cacheKey, cs);
            } else {
                Object unknown = cache;
                throw new Exception("Unknown type of the field: " + (unknown == null ? "null" : unknown.getClass()));
            }
        } catch (Exception e) {
            Trace.out("ImageSource", "Unable to intercept VectorDrawable...");
            e.printStackTrace();
        }
    }

    /**
     * Parsing all states of the given XmlResourceParser
     *
     * @param xml The XmlResourceParser to retrieve the potential states.
     */
    private DrawableState[] parseStatesFromXml(XmlPullParser xml) {
        // A null parser yields an empty array; a parse error stops the scan and returns the states
        // gathered so far.
        ArrayList<DrawableState> stateList = new ArrayList<>();
        if (xml != null) {
            int eventType;
            try {
                for (eventType = xml.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xml.next()) {
                    if (eventType == XmlPullParser.START_TAG) {
                        String tag = xml.getName();
                        // A new flag list is built for each start tag but is used only for item
                        // tags, so each item yields exactly one DrawableState.
                        List<Integer> flags = new ArrayList<Integer>();
                        if (tag.equals("item")) {
                            for (int i = 0; i < xml.getAttributeCount(); i++) {
                                String key = xml.getAttributeName(i);
                                // Only attributes named in DrawableState.androidStates count. A
                                // true value adds the state id, and any other value adds its
                                // negation; for example, state_pressed="false" adds minus that id.
                                Integer flag = DrawableState.androidStates.get(key);
                                if (flag != null) {
                                    if (Boolean.parseBoolean(xml.getAttributeValue(i))) {
                                        flags.add(flag);
                                    } else {
                                        flags.add(-flag);
                                    }
                                }
                            }
                            if (flags.size() > 0) {
                                stateList.add(new DrawableState(flags.toArray(new Integer[0])));
                            } else {
                                // An item without recognised state attributes becomes the
                                // catch-all empty state.
                                stateList.add(new DrawableState(new int[]{android.R.attr.state_empty}));
                            }
                        }
                    }
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return stateList.toArray(new DrawableState[0]);
    }

    /**
     * Scans item tags for a drawable attribute and preloads each referenced drawable. Errors are
     * printed and end the scan.
     */
    private void tryToFixVectorDrawableResourceLink(XmlPullParser xml) {
        if (xml != null) {
            int eventType;
            try {
                for (eventType = xml.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xml.next()) {
                    if (eventType == XmlPullParser.START_TAG && xml.getName().equals("item")) {
                        for (int i = 0; i < xml.getAttributeCount(); i++) {
                            String key = xml.getAttributeName(i);
                            if (key.equals("drawable")) {
                                String path = xml.getAttributeValue(i);
                                // The first character is stripped for the lookup (turning
                                // "@drawable/x" into "drawable/x") within the app's package; if
                                // that finds nothing, the full string is tried.
                                int subRessId = PESDK.getAppResource().getIdentifier(path.substring(1), null, PESDK.getAppContext().getPackageName());
                                if (subRessId == 0) {
                                    subRessId = PESDK.getAppResource().getIdentifier(path, null, PESDK.getAppContext().getPackageName());
                                }
                                inflateDrawable(subRessId);
                            }
                        }
                    }
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
