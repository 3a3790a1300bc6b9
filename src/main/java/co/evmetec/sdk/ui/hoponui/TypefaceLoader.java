package co.evmetec.sdk.ui.hoponui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;

/**
 * Loads a font of res/font by its resource name; null when there is none of that name.
 */
public class TypefaceLoader {

    public static Typeface load(String name, Context context) {
        int font = context.getResources().getIdentifier(name, "font", context.getPackageName());
        return font == 0 ? null : ResourcesCompat.getFont(context, font);
    }
}
