/*
 * Builds one shared render effect when the class loads. The effect darkens a view by scaling red,
 * green and blue to 60% and leaving alpha unchanged; for example, a channel value of 200 becomes
 * 120.
 */
package live.rtc;

import kotlin.jvm.internal.Intrinsics;


import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.RenderEffect;
import android.graphics.Shader;

public abstract class DimEffects {
    public static final RenderEffect dimEffect;

    static {
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setScale(0.6f, 0.6f, 0.6f, 1.0f);
        ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(colorMatrix);
        Shader.TileMode tileMode = Shader.TileMode.CLAMP;
        // RenderEffect exists only from API 31, which is why ViewDimmer checks the SDK level
        // before it touches this class.
        RenderEffect renderEffectCreateColorFilterEffect = RenderEffect.createColorFilterEffect(colorMatrixColorFilter);
        Intrinsics.checkNotNullExpressionValue(renderEffectCreateColorFilterEffect, "createColorFilterEffect(...)");
        dimEffect = renderEffectCreateColorFilterEffect;
    }
}
