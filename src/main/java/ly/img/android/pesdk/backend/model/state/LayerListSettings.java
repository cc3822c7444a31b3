package ly.img.android.pesdk.backend.model.state;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ly.img.android.IMGLY;
import ly.img.android.PESDK;
import ly.img.android.R;
import ly.img.android.pesdk.backend.layer.base.LayerI;
import ly.img.android.pesdk.backend.model.constant.RevertStrategy;
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings;
import ly.img.android.pesdk.backend.model.state.manager.LayerList;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.model.state.UiConfigTheme;

/**
 * Holds the ordered layer stack, the selected and active layers, and the background color. Access
 * to the list is guarded by a read/write lock.
 */
public class LayerListSettings extends ImglySettings {
  /**
   * Creator that creates a new instance from a parcel.
   */
  public static final Parcelable.Creator<LayerListSettings> CREATOR =
      new Parcelable.Creator<LayerListSettings>() {
        public LayerListSettings createFromParcel(Parcel in) {
          return new LayerListSettings(in);
        }

        public LayerListSettings[] newArray(int size) {
          return new LayerListSettings[size];
        }
      };

  @Settings.RevertibleField(strategy = RevertStrategy.SETTINGS_LIST_REVERT)
  private LayerList layerSettingsList = null;

  private float[] backgroundColor = null;
  private boolean hasCustomBackgroundColor = false;
  private AbsUILayerState active;
  private AbsLayerSettings selected;
  private ReentrantReadWriteLock listLock = new ReentrantReadWriteLock();
  private Lock readLock = listLock.readLock();
  private Lock writeLock = listLock.writeLock();
  @SuppressWarnings("unused") private volatile boolean waitForUISnapshot = false;
  @SuppressWarnings("unused") private volatile boolean waitForGlSnapshot = false;
  @SuppressWarnings("unused") private Bitmap testSnapshot = null;

  public LayerListSettings() { }

  /**
   * Constructor that will usually be called from the Creator#createFromParcel(Parcel)
   *
   * @param in from which we should create our Settings
   */
  protected LayerListSettings(Parcel in) {
    super(in);
    layerSettingsList = new LayerList(this);
    // Reads in the same order writeToParcel writes: list, color array, flag byte.
    in.readList(layerSettingsList, AbsLayerSettings.class.getClassLoader());
    backgroundColor = in.createFloatArray();
    hasCustomBackgroundColor = in.readByte() == 1;
  }

  /**
   * Set background color RGB in system byte-order
   *
   * @param color to set sRGB in system byte-order
   * @return this
   */
  public LayerListSettings setBackgroundRGBColor(int color) {
    // Each channel is scaled to 0f..1f, so the opaque color 0xFF808080 becomes {0.502, 0.502,
    // 0.502, 1.0}.
    backgroundColor = new float[4];
    backgroundColor[0] = Color.red(color) / 255f;
    backgroundColor[1] = Color.green(color) / 255f;
    backgroundColor[2] = Color.blue(color) / 255f;
    backgroundColor[3] = Color.alpha(color) / 255f;
    hasCustomBackgroundColor = true;
    dispatchEvent(LayerListSettings.Event.BACKGROUND_COLOR);
    return this;
  }

  /**
   * Set background color RGB with range 0f - 1f.
   * Can also set alpha as 4th float, otherwise alpha is 1f.
   *
   * @param color with size 3 or 4
   * @return this
   */
  public LayerListSettings setBackgroundRGBColor(float[] color) {
    if (color.length != 3 && color.length != 4) {
      throw new IllegalArgumentException(
          "The color array must have size 3 for RGB or size 4 RGBA, " +
              "values are in range of 0f - 1f");
    }
    backgroundColor = new float[4];
    backgroundColor[0] = color[0];
    backgroundColor[1] = color[1];
    backgroundColor[2] = color[2];
    // Only the 3-element form defaults alpha to 1f. Like the int overload, this one marks the
    // color as custom, so initBackground does not replace it.
    backgroundColor[3] = color.length == 4 ? color[3] : 1f;
    hasCustomBackgroundColor = true;
    dispatchEvent(LayerListSettings.Event.BACKGROUND_COLOR);
    return this;
  }

  /**
   * Returns the currently set background color as float array with 4 element
   *
   * @return use this
   */
  public float[] getBackgroundColor() {
    return backgroundColor;
  }

  /**
   * Returns the currently set background color in system byte-order sRGB
   *
   * @return use this
   */
  public int getBackgroundColorInt() {
    // This is the inverse of setBackgroundRGBColor(int): 0.502 * 255 rounds back to 128. A
    // NullPointerException is thrown if no color has been set or restored yet.
    return Color.argb(
        Math.round(backgroundColor[3] * 255),
        Math.round(backgroundColor[0] * 255),
        Math.round(backgroundColor[1] * 255),
        Math.round(backgroundColor[2] * 255));
  }

  /**
   * Dispatches the PREVIEW_DIRTY event of the LayerListSettings.
   */
  public void callPreviewDirty() {
    dispatchEvent(LayerListSettings.Event.PREVIEW_DIRTY);
  }

  @Override
  public void reset() {
    super.reset();
    // The list is cleared and rebuilt in onCreate under one write lock, so readers never see a
    // half-filled list between the two steps.
    writeLock.lock();
    try {
      layerSettingsList.clear();
      onCreate();
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  protected void onCreate() {
    super.onCreate();
    // crossBind the Layer to the Settings.
    SettingsHolderInterface settingsHolder = getSettingsHolder();

    if (layerSettingsList == null) {
      layerSettingsList = new LayerList(this);
    }

    StateHandler stateHandler = getSettingsHandler();
    if (stateHandler != null) {
      AbsLayerSettings[] topSettings = new AbsLayerSettings[]{
          stateHandler.getStateModel("ly.img.android.pesdk.backend.model.state.ColorPipetteState", AbsLayerSettings.class),
          stateHandler.getStateModel("ly.img.android.pesdk.backend.model.state.FocusSettings", AbsLayerSettings.class),
          stateHandler.getStateModel("ly.img.android.pesdk.backend.model.state.OverlaySettings", AbsLayerSettings.class),
          stateHandler.getStateModel("ly.img.android.pesdk.backend.model.state.TransformSettings", AbsLayerSettings.class),
      };
      AbsLayerSettings[] bottomSettings = new AbsLayerSettings[]{
          stateHandler.getStateModel("ly.img.android.pesdk.backend.model.state.FrameSettings", AbsLayerSettings.class),
          stateHandler.getStateModel("ly.img.android.pesdk.backend.model.state.BrushSettings", AbsLayerSettings.class),
      };
      boolean[] bottomSettingsAdded = new boolean[bottomSettings.length];

      int top = 0;
      for (int i = 0; i < topSettings.length; i++) {
        if (topSettings[i] != null) {
          addLayer(top++, topSettings[i]);
        }
      }

      List<AbsLayerSettings> localLayerSettingsList = getLayerSettingsList();
      // Top layers were already inserted at indices 0..top-1, so the scan starts after them;
      // restored entries that match a top layer are then removed so each appears only once.
      for (int i = top; i < localLayerSettingsList.size(); i++) {
        AbsLayerSettings absLayerSettings = localLayerSettingsList.get(i);
        // Parceled singletons come back as AbsStaticLayerReferance placeholders and are swapped in
        // place for the live instance held by the state handler before binding.
        if (absLayerSettings instanceof AbsStaticLayerReferance) {
          absLayerSettings = ((AbsStaticLayerReferance) absLayerSettings).getStatic(stateHandler);
          localLayerSettingsList.set(i, absLayerSettings);
        }
        absLayerSettings.crossBind(settingsHolder);
        // A bottom layer already present in the restored list is marked here so it is not appended
        // a second time below.
        for (int o = 0; o < bottomSettings.length; o++) {
          if (bottomSettings[o] == absLayerSettings) {
            bottomSettingsAdded[o] = true;
            break;
          }
        }
        for (int o = 0; o < topSettings.length; o++) {
          if (topSettings[o] == absLayerSettings) {
            // The index is stepped back after removal because the next element shifts into slot i.
            localLayerSettingsList.remove(i);
            i--;
            break;
          }
        }
      }

      // Bottom layers that were not restored are appended at the end of the list, behind any
      // restored layers.
      for (int i = 0; i < bottomSettings.length; i++) {
        if (!bottomSettingsAdded[i] && bottomSettings[i] != null) {
          addLayer(bottomSettings[i]);
        }
      }

      // The theme color is applied only when no color was set through setBackgroundRGBColor,
      // so a restored custom color survives onCreate.
      if ((backgroundColor == null) || !hasCustomBackgroundColor) {
        initBackground();
      }

      // Runs after the list and background are final, so the captured initial state includes the
      // top and bottom layers.
      saveInitState();
    } else {
      // Without a state handler there are no top or bottom layers to resolve; existing entries are
      // only rebound and attached.
      for (int i = 0; i < layerSettingsList.size(); i++) {
        rebindLayerAt(i);
      }
    }
  }

  public void initBackground() {
    if (hasCustomBackgroundColor) {
      return;
    }

    UiConfigTheme uiConfigTheme = getSettingsModel(UiConfigTheme.class);

    int theme = uiConfigTheme.getTheme();
    Context context = PESDK.getAppContext();
    int attr = R.attr.imgly_background_color;

    TypedArray typedArray = context.obtainStyledAttributes(theme, new int[]{attr});
    // Falls back to the library color resource when the theme does not define the attribute.
    int backgroundColor = typedArray.getColor(0, IMGLY.getAppResource().getColor(
            R.color.imgly_background_color));
    typedArray.recycle();

    setBackgroundRGBColor(backgroundColor);
    // setBackgroundRGBColor(int) sets the flag to true, so it is cleared again here; the theme
    // color counts as a default and may be replaced by a later call.
    hasCustomBackgroundColor = false;
  }

  /**
   * This allows us to lock this layerList for read.
   * Readers must lock this first.
   */
  public void acquireLayerReadLock() {
    readLock.lock();
  }

  public void releaseLayerReadLock() {
    readLock.unlock();
  }

  private void rebindLayerAt(int i) {
    AbsLayerSettings layerSettings;
    writeLock.lock();
    try {
      SettingsHolderInterface settingsHandler = getSettingsHolder();
      layerSettings = layerSettingsList.get(i);
      if (layerSettings instanceof AbsStaticLayerReferance) {
        layerSettings = ((AbsStaticLayerReferance) layerSettings).getStatic(settingsHandler);
        layerSettingsList.set(i, layerSettings);
      }
      layerSettings.crossBind(settingsHandler);
    } finally {
      writeLock.unlock();
    }
    // onAttached runs after the write lock is released, so the layer's callback does not run while
    // the list is locked.
    layerSettings.onAttached();
  }

  /**
   * This add a layer to the layer stack.
   * {@link LayerListSettings.Event#ADD_LAYER} will be dispatched to the settingsHandler event to
   * notify other
   * parts of the system.
   * If you want also to mark this settings as selected better use
   * {@link LayerListSettings#addAndSelectLayer(AbsLayerSettings)}.
   *
   * @param index where the settings will be added
   * @param layer the settings to add
   * @return this
   * @see #addAndSelectLayer(AbsLayerSettings)
   */
  public LayerListSettings addLayer(int index, AbsLayerSettings layer) {
    writeLock.lock();
    layerSettingsList.add(index, layer);
    layer.crossBind(getSettingsHolder());
    writeLock.unlock();
    // Attaching and dispatching happen outside the lock, so listeners reading the list under the
    // read lock do not deadlock against this writer.
    layer.onAttached();
    dispatchEvent(Event.ADD_LAYER);
    dispatchEvent(Event.LAYER_LIST);

    return this;
  }

  /**
   * This add a layer to the layer stack.
   * And sets the layer as selected.
   * {@link LayerListSettings.Event#ADD_LAYER} will be dispatched to the settingsHandler event to
   * notify other parts of the system.
   *
   * @param layer the settings to add
   * @return this
   * @see #addLayer(AbsLayerSettings)
   * @see #setSelected(AbsLayerSettings)
   */
  public LayerListSettings addAndSelectLayer(AbsLayerSettings layer) {
    addLayer(layer);
    setSelected(layer);
    return this;
  }

  /**
   * This add a layer to the layer stack.
   * {@link LayerListSettings.Event#ADD_LAYER} will be dispatched to the settingsHandler event to
   * notify other
   * parts of the system.
   * If you want also to mark this settings as selected better use
   * {@link LayerListSettings#addAndSelectLayer(AbsLayerSettings)}.
   *
   * @param layer the settings to add
   * @return this
   * @see #addAndSelectLayer(AbsLayerSettings)
   */
  public LayerListSettings addLayer(AbsLayerSettings layer) {
    writeLock.lock();
    layerSettingsList.add(layer);
    layer.crossBind(getSettingsHolder());
    writeLock.unlock();
    layer.onAttached();
    dispatchEvent(Event.ADD_LAYER);
    dispatchEvent(Event.LAYER_LIST);
    return this;
  }

  /**
   * Remove the given settings from this list.
   * You can readd the settings with
   * {@link LayerListSettings#addLayer(AbsLayerSettings)}
   * {@link LayerListSettings#addLayer(int, AbsLayerSettings)} or
   * {@link LayerListSettings#addAndSelectLayer(AbsLayerSettings)}.
   * The settings state will not be reseted.
   * {@link LayerListSettings.Event#REMOVE_LAYER} will be dispatched to the settingsHandler event
   * to notify other parts of the system.
   *
   * @param layer the settings to remove
   * @return the LayerListSettings itself to handle other actions directly or make the code more
   * compact
   * @see #addAndSelectLayer(AbsLayerSettings)
   * @see #addLayer(AbsLayerSettings)
   * @see #addLayer(int, AbsLayerSettings)
   */
  public LayerListSettings removeLayer(AbsLayerSettings layer) {
    // REMOVE_LAYER is dispatched while the layer is still in the list; LAYER_LIST follows only
    // after removal.
    dispatchEvent(Event.REMOVE_LAYER);
    // Deselection happens before removal so the edit-mode callback still runs while the layer is
    // in the list.
    if (selected == layer) {
      setSelected(null);
    }
    writeLock.lock();
    layerSettingsList.remove(layer);
    writeLock.unlock();
    // onDetached is called even when the layer was not in the list.
    layer.onDetached();
    dispatchEvent(Event.LAYER_LIST);
    return this;
  }

  public LayerListSettings setActive(AbsUILayerState layerSelectState) {
    if (active != layerSelectState) {
      if (active != null) {
        // The previous active layer leaves edit mode before the new one enters it, so two layers
        // are never in edit mode at once.
        active.internalSetInEditMode(false, false);
      }
      active = layerSelectState;
      if (active != null) {
        active.internalSetInEditMode(true, false);
      } else {
        // With no active layer, the canvas falls back to the default mode.
        EditorShowState editorShowState = getStateModel(EditorShowState.class);
        editorShowState.setCanvasMode(EditorShowState.DEFAULT_CANVAS_MODE);
      }

      dispatchEvent(LayerListSettings.Event.ACTIVE_LAYER);
    }
    return this;
  }

  public AbsLayerSettings getActive() {
    // An active UI layer takes priority over the selected layer.
    return active != null ? active : selected;
  }

  public AbsLayerSettings getSelected() {
    return selected;
  }

  public LayerListSettings setSelected(AbsLayerSettings layerSettings) {
    if (selected != layerSettings) {
      if (selected != null) {
        selected.internalSetInEditMode(false, false);
      }
      selected = layerSettings;
      if (selected != null) {
        selected.internalSetInEditMode(true, false);

      } else {
        EditorShowState editorShowState = getStateModel(EditorShowState.class);
        editorShowState.setCanvasMode(EditorShowState.DEFAULT_CANVAS_MODE);
      }
      dispatchEvent(LayerListSettings.Event.SELECTED_LAYER);
    } else if (selected != null) {
      Integer canvasMode = selected.layerCanvasMode();
      EditorShowState editorShowState = getStateModel(EditorShowState.class);
      editorShowState.setCanvasMode(
          canvasMode != null ? canvasMode : EditorShowState.DEFAULT_CANVAS_MODE);
      dispatchEvent(LayerListSettings.Event.RESELECTED_LAYER);
    }
    return this;
  }

  /**
   * Will check if the layer is the active or selected layer then deselect it and return true
   * Will return false if no deselection happen
   *
   * @param layer the layer to deselect
   * @return true if the given layer was selected
   */
  public boolean deselect(AbsLayerSettings layer) {
    if (active == layer) {
      active = null;
      dispatchEvent(LayerListSettings.Event.ACTIVE_LAYER);
      // we deactivate an active layer so check if selected is still selected
      setSelected(selected);
      return true;
    }
    if (selected == layer) {
      setSelected(null);
      dispatchEvent(LayerListSettings.Event.SELECTED_LAYER);
      return true;
    }
    return false;
  }

  public Boolean isLayerAtTop(AbsLayerSettings layerSettings) {
    readLock.lock();
    try {
      int topLayerIndex = layerSettingsList.topLayerIndex();
      // A negative index means there is no top layer, so the result is false rather than a lookup.
      return topLayerIndex >= 0 && layerSettingsList.get(topLayerIndex) == layerSettings;
    } finally {
      readLock.unlock();
    }
  }

  public LayerListSettings bringLayerToFront(AbsLayerSettings layerSettings) {
    if (layerSettings != null) {
      // BRING_TO_FRONT is dispatched before the move and also when nothing ends up moving;
      // LAYER_LIST follows only after a real move.
      dispatchEvent(LayerListSettings.Event.BRING_TO_FRONT);
      boolean change = false;

      writeLock.lock();
      try {
        int lastIndexOf = layerSettingsList.lastIndexOf(layerSettings);
        if (lastIndexOf < 0) {
          return this;
        }
        // A layer already at the top index is left in place and no list event is sent.
        if (lastIndexOf == layerSettingsList.topLayerIndex()) {
          return this;
        }
        // The layer is removed and appended at the end, so the end of the list is the front.
        layerSettingsList.remove(layerSettings);
        layerSettingsList.add(layerSettings);
        change = true;

      } finally {
        writeLock.unlock();
      }

      if (change) {
        dispatchEvent(LayerListSettings.Event.LAYER_LIST);
      }
    }
    return this;
  }

  public int getZIndexOf(final AbsLayerSettings layerSettings) {
    return layerSettingsList.indexOf(layerSettings);
  }

  /**
   * The copy is taken under the read lock, so callers can iterate it without holding the lock
   * while the original changes.
   */
  public List<AbsLayerSettings> cloneLayerSettingsList() {
    LayerList list = new LayerList(this);
    readLock.lock();
    try {
      list.addAll(layerSettingsList);
    } finally {
      readLock.unlock();
    }
    return list;
  }

  public List<AbsLayerSettings> getLayerSettingsList() {
    return layerSettingsList;
  }

  /**
   * Each layer's own creation lock is held while its layer is detached and cleared, so this cannot
   * interleave with code that holds that lock to create the layer.
   */
  public void releaseLayer() {
    writeLock.lock();
    try {
      for (AbsLayerSettings absLayerSettings : layerSettingsList) {
        absLayerSettings.layerCreationLock.lock();
        try {
          if (absLayerSettings.layerI != null) {
            absLayerSettings.layerI.onDetached();
          }
          absLayerSettings.layerI = null;
        } finally {
          absLayerSettings.layerCreationLock.unlock();
        }
      }
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if ((o == null) || (getClass() != o.getClass())) {
      return false;
    }

    if (!super.equals(o)) {
      return false;
    }

    LayerListSettings that = (LayerListSettings) o;

    try {
      readLock.lock();

      return layerSettingsList.equals(that.layerSettingsList);
    } finally {
      readLock.unlock();
    }
  }

  @Override
  public boolean hasNonDefaults() {
    for (AbsLayerSettings absLayerSettings : layerSettingsList) {
      if (absLayerSettings.hasNonDefaults()) {
        return true;
      }
    }
    return false;
  }

  void setImageRect(EditorShowState showState) {
    readLock.lock();
    try {
      Rect imageRect = showState.getImageRect();
      for (AbsLayerSettings absLayerSettings : layerSettingsList) {

        Rect realStageRect = showState.getRealStageRect();
        // The stage size is sent before the image rect, so each layer knows its size when the rect
        // is applied.
        LayerI layer = absLayerSettings.getLayer();
        layer.onSizeChanged(realStageRect.width(), realStageRect.height());
        layer.setImageRect(imageRect);
      }
    } finally {
      readLock.unlock();
    }
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + layerSettingsList.hashCode();
    return result;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    readLock.lock();
    try {
      List<AbsLayerSettings> list = new ArrayList<>(layerSettingsList.size());
      for (int i = 0; i < layerSettingsList.size(); i++) {
        AbsLayerSettings ls = layerSettingsList.get(i);
        // Entries marked as excluded are left out of the parcel, so they are not part of the
        // restored list.
        if (ls.excludeInParcel()) {
          continue;
        }

        // Singletons are written as AbsStaticLayerReferance placeholders; onCreate and
        // rebindLayerAt resolve them back to the live instance.
        if (ls.isSingleton()) {
          ls = new AbsStaticLayerReferance(ls);
        }

        list.add(ls);
      }
      dest.writeList(list);
      // The write order must match the parcel constructor: list, color array, then the flag byte.
      dest.writeFloatArray(backgroundColor);
      dest.writeByte((byte) (hasCustomBackgroundColor ? 1 : 0));

    } finally {
      readLock.unlock();
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * This class contains the strings to identify the settings events.
   * Just take care not to use the same name in other classes.
   */
  public static final class Event {
    private static final String CLASS = "LayerListSettings.";
    /**
     * Will be dispatched when the active layer is changed.
     * {@link LayerListSettings#setActive(AbsUILayerState)}
     */
    public static final String ACTIVE_LAYER = CLASS + "ACTIVE_LAYER";
    /**
     * Will be dispatched when the list of layers changes.
     * This means when a layer was added / removed.
     */
    public static final String LAYER_LIST = CLASS + "LAYER_LIST";
    /**
     * Will be dispatched when the selected layer is changed.
     */
    public static final String SELECTED_LAYER = CLASS + "SELECTED_LAYER";
    /**
     * Will be dispatched when an already selected layer is selected again.
     * When this event happens the canvas mode is already set corresponding to the layer settings.
     */
    public static final String RESELECTED_LAYER = CLASS + "RESELECTED_LAYER";
    /**
     * When a settings is added to the Layer Stack
     */
    public static final String ADD_LAYER = CLASS + "ADD_LAYER";
    /**
     * When a layer will be moved to the top
     */
    public static final String BRING_TO_FRONT = CLASS + "BRING_TO_FRONT";
    /**
     * When a layer will be removed from the Layer Stack
     */
    public static final String REMOVE_LAYER = CLASS + "REMOVE_LAYER";
    /**
     * If the state of this settings has been modified by Revert
     */
    public static final String STATE_REVERTED = CLASS + "STATE_REVERTED";
    /**
     * When the background color changes
     */
    public static final String BACKGROUND_COLOR = CLASS + "BACKGROUND_COLOR";
    /**
     * Use {@link LayerListSettings#callPreviewDirty()} to dispatch this event.
     */
    public static final String PREVIEW_DIRTY = CLASS + "PREVIEW_DIRTY";
  }
}
