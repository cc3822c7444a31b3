/*
 * Registers the text design layouts as assets. When init runs, it gets the AssetConfig model from
 * the given settings holder and adds one new instance of each of the sixteen layout classes to the
 * map that AssetConfig keeps for TextDesign. This file needs no panel or title registration, so it
 * has no static block. The holder must already be able to supply AssetConfig, because that call
 * comes first.
 */
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.backend.text_design.layout.TextDesign;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignBlocks;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignBlocksCondensed;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignBlocksLight;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignCelebrate;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignCelebrateSimple;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignEqualWidth;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignEqualWidthFat;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignMasked;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignMaskedBadge;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignMaskedSpeechBubble;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignMaskedSpeechBubbleComic;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignMultiline;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignParticles;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignRotated;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignSunshine;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignWatercolor;

/**
 * The text design layouts.
 */
final class InitBackendTextDesign {
    /**
     * Adds every text design layout to the TextDesign map, under the ids that UiConfigTextDesign names.
     */
    static void init(SettingsHolderInterface modelHolder) {
        // The layouts go into the AssetConfig that this particular holder returns, so they are
        // available only through that holder's settings. Each settings holder needs its own init
        // call.
        AssetConfig assetConfig = modelHolder.getSettingsModel(AssetConfig.class);
        // Every layout is constructed here on each call, so two init calls never hand out the same
        // layout objects. A new layout class must be imported above and listed in this single
        // varargs call.
        assetConfig.getAssetMap(TextDesign.class).add(
                new TextDesignBlocks(),
                new TextDesignBlocksCondensed(),
                new TextDesignBlocksLight(),
                new TextDesignCelebrate(),
                new TextDesignCelebrateSimple(),
                new TextDesignEqualWidth(),
                new TextDesignEqualWidthFat(),
                new TextDesignMasked(),
                new TextDesignMaskedBadge(),
                new TextDesignMaskedSpeechBubble(),
                new TextDesignMaskedSpeechBubbleComic(),
                new TextDesignMultiline(),
                new TextDesignParticles(),
                new TextDesignRotated(),
                new TextDesignSunshine(),
                new TextDesignWatercolor()
        );
    }

}
