package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import ly.img.android.Feature;
import ly.img.android.IMGLYProduct;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings;

/**
 * The editor's settings as the host app hands them over: every settings model it names, created on
 * first use, written to and read from a {@link Parcel} as a whole. A new list runs the modules' init on
 * itself.
 */
public class SettingsList implements SettingsHolderInterface, Parcelable {
    private final IMGLYProduct product;
    private final LinkedHashMap<Class<?>, Settings<?>> models = new LinkedHashMap<>();

    public SettingsList() {
        this(IMGLYProduct.PESDK);
    }

    public SettingsList(IMGLYProduct product) {
        this.product = product;
        // A video editor saves with the encoding settings of a video, which stand for SaveSettings.
        if (product == IMGLYProduct.VESDK) getSettingsModel(VideoEditorSaveSettings.class);
        ImglyEventDispatcher.init(this);
    }

    /** A list of the settings models that {@code stateHandler} holds now, for a dump. */
    SettingsList(IMGLYProduct product, StateHandler stateHandler) {
        this.product = product;
        for (Settings<?> settings : stateHandler.getSettingsModels()) {
            models.put(settings.getClass(), settings);
        }
    }

    protected SettingsList(Parcel in) {
        product = IMGLYProduct.valueOf(in.readString());
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            Settings<?> settings = in.readParcelable(SettingsList.class.getClassLoader());
            models.put(settings.getClass(), settings);
        }
        for (Settings<?> settings : getSettingsModels()) {
            settings.bindTo(this);
        }
    }

    public IMGLYProduct getProduct() {
        return product;
    }

    @Override
    public boolean hasFeature(Feature feature) {
        return product.hasFeature(feature);
    }

    /** The asset configuration of this editor. */
    public AssetConfig getConfig() {
        return getSettingsModel(AssetConfig.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Settings<?>> T getSettingsModel(Class<T> modelClass) {
        synchronized (models) {
            T model = (T) models.get(modelClass);
            // A model of a subclass (VideoEditorSaveSettings for SaveSettings) stands for its base.
            for (Settings<?> settings : models.values()) {
                if (model == null && modelClass.isInstance(settings)) model = (T) settings;
            }
            if (model == null) {
                try {
                    model = modelClass.newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("Can't create " + modelClass.getName(), e);
                }
                models.put(modelClass, model);
                model.bindTo(this);
            }
            return model;
        }
    }

    /** The models created so far, in the order of creation. */
    List<Settings<?>> getSettingsModels() {
        synchronized (models) {
            return new ArrayList<>(models.values());
        }
    }

    /** Drops the models: after a {@link StateHandler} took them over, this list holds nothing more. */
    public void release() {
        synchronized (models) {
            models.clear();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        List<Settings<?>> settingsList = new ArrayList<>();
        for (Settings<?> settings : getSettingsModels()) {
            if (!(settings instanceof ImglyState)) settingsList.add(settings);
        }
        dest.writeString(product.name());
        dest.writeInt(settingsList.size());
        for (Settings<?> settings : settingsList) {
            dest.writeParcelable(settings, flags);
        }
    }

    public static final Creator<SettingsList> CREATOR = new Creator<SettingsList>() {
        @Override
        public SettingsList createFromParcel(Parcel in) {
            return new SettingsList(in);
        }

        @Override
        public SettingsList[] newArray(int size) {
            return new SettingsList[size];
        }
    };
}
