package co.evmetec.sdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

/**
 * Provide drawables for bullet or "dot" holding a traffic ring number.
 */
public class DotDrawables {

    /** Retrieve the bullet drawable matching the number, if any.
     * @param context - The context of the requestor (host app).
     * @param number - The traffic ring number for which a dot is to be drawn, including
     *               the operator digit (first digit).
     * @return A drawable; a bullet-shaped number or null if unknown operator.
     */
    public static Drawable getDotDrawable(Context context, int number) {

        int resource = 0;
        final int operator = 100;
        final int ring = 10;

        // Example: 123 has hundreds digit 1 and tens digit 2, so it gets rk_dot_ring_2. 703 gets
        // rk_dot_other_area.
        final int hundreds = (number / operator) % 10;
        // Only the hundreds digit is read, so 1123 and 123 give the same dot. Negative input gives
        // negative digits, matches no case and returns null.
        switch(hundreds) {
            case 1:
            case 4:
            case 5:
            case 6: {
                // A tens digit of 0 maps to ring 1, and 2 and 3 to their own rings. Any other tens
                // digit leaves no drawable.
                final int ringNumber = (number / ring) % 10;
                switch (ringNumber) {
                    case 0:
                        resource = R.drawable.rk_dot_ring_1;
                        break;
                    case 2:
                        resource = R.drawable.rk_dot_ring_2;
                        break;
                    case 3:
                        resource = R.drawable.rk_dot_ring_3;
                        break;
                }
                break;
            }
            case 7:
            case 8: {
                resource = R.drawable.rk_dot_other_area;
                break;
            }
        }

        Drawable drawable = null;
        // Zero means nothing matched, so the method returns null rather than throwing.
        if (resource != 0) {
            drawable = ResourcesCompat.getDrawable(context.getResources(), resource, null);
        }
        return drawable;
    }
}
