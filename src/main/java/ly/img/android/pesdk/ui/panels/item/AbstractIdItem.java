package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.config.AbstractAsset;
import ly.img.android.pesdk.linker.ConfigMap;

/**
 * A list item with a string id, which also names the asset it stands for. Items of the same class
 * with the same id are equal. Written in Java so that subclasses may return the asset of
 * {@link #getData} as nullable or not.
 */
public abstract class AbstractIdItem extends AbstractItem {
    @NonNull
    private final String id;

    public AbstractIdItem(@NonNull String id, @StringRes int name, @Nullable ImageSource thumbnailSource) {
        super(name, thumbnailSource);
        this.id = id;
    }

    public AbstractIdItem(@NonNull String id, @Nullable String name, @Nullable ImageSource thumbnailSource) {
        super(name, thumbnailSource);
        this.id = id;
    }

    protected AbstractIdItem(Parcel parcel) {
        super(parcel);
        id = parcel.readString();
    }

    @NonNull
    public String getId() {
        return id;
    }

    /**
     * The asset with this item's id in the given map, or null.
     */
    public <T extends AbstractAsset> T getData(ConfigMap<T> configMap) {
        return configMap.get(id);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(id);
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && id.equals(((AbstractIdItem) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
