/*
 * Binds the shared color panel to the brush: the current color is read from and written to
 * BrushSettings, and the palette comes from UiConfigBrush, while ColorOptionToolPanel does the
 * list and selection handling.
 */
package ly.img.android.pesdk.ui.panels;

import java.util.ArrayList;

import ly.img.android.pesdk.backend.model.state.BrushSettings;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.model.state.UiConfigBrush;
import ly.img.android.pesdk.ui.panels.item.ColorItem;

/**
 * The color panel of the brush tool: picks the color of the strokes painted next.
 */
public class ColorOptionBrushToolPanel extends ColorOptionToolPanel {
    public static final String TOOL_ID = "imgly_tool_brush_color";

    private final BrushSettings brushSettings;
    private final UiConfigBrush uiConfig;

    public ColorOptionBrushToolPanel(StateHandler stateHandler) {
        super(stateHandler);
        brushSettings = stateHandler.getSettingsModel(BrushSettings.class);
        uiConfig = stateHandler.getStateModel(UiConfigBrush.class);
    }

    @Override
    public int getColor() {
        return brushSettings.getBrushColor();
    }

    @Override
    public ArrayList<ColorItem> getColorList() {
        return uiConfig.getBrushColorList();
    }

    @Override
    public void setColor(int color) {
        // Writes straight into BrushSettings; unlike the sticker and text color panels, there is
        // no selected layer to check first.
        brushSettings.setBrushColor(color);
    }

    @Override
    protected Class<? extends Settings>[] getHistorySettings() {
        // The undo history of this panel covers only BrushSettings, the one model setColor writes
        // to.
        return new Class[]{BrushSettings.class};
    }
}
