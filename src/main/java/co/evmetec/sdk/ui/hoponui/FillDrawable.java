/*
 * Drawable that paints a single-colour rectangle across its full width, rising from the bottom
 * edge by a fraction of its height. FILL_PROGRESS exposes that fraction as a Property, so an
 * animator can drive it.
 */
package co.evmetec.sdk.ui.hoponui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.util.Property;

/**
 * Fills its bounds with one colour from the bottom up to the fill progress (0 empty, 1 full).
 */
public class FillDrawable extends Drawable {

    public static final Property<FillDrawable, Float> FILL_PROGRESS = new Property<FillDrawable, Float>(Float.class, "fillProgress") {
        @Override
        public Float get(FillDrawable drawable) {
            return drawable.progress;
        }

        @Override
        public void set(FillDrawable drawable, Float value) {
            // Every change requests a redraw, so each animation frame shows the new level.
            drawable.progress = value;
            drawable.invalidateSelf();
        }
    };

    private final Paint paint = new Paint();
    private float progress;

    public FillDrawable(@ColorInt int color) {
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The top edge is bottom minus height times progress. With bounds from 0 to 200 and
        // progress 0.25, the top edge is 200 - 200 × 0.25 = 150, so the rectangle covers 150 to
        // 200.
        canvas.drawRect(bounds.left, bounds.bottom - bounds.height() * progress, bounds.right, bounds.bottom, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
