/*
 * A TextView that paints a pill-shaped GradientDrawable behind its text. Styled attributes set the
 * fill color and an optional border. onSizeChanged keeps the corner radius at half the height.
 * Setting this view as the drawable's callback, and accepting it in verifyDrawable, lets color and
 * stroke changes redraw the view.
 */
package co.evmetec.sdk.ui.hoponui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import co.evmetec.sdk.R;

public class RoundedTextView extends AppCompatTextView {

    private GradientDrawable background;
    private float borderWidth;

    public RoundedTextView(Context context) {
        super(context);
        init(null, 0);
    }

    public RoundedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public RoundedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.RoundedTextView, defStyle, 0);

        // The fill defaults to 0, which is transparent. The border color defaults to black, and a
        // width of 0 means no stroke.
        int roundedColor = typedArray.getColor(R.styleable.RoundedTextView_roundedColor, 0);
        int borderColor = typedArray.getColor(R.styleable.RoundedTextView_borderColor, Color.BLACK);

        borderWidth = typedArray.getDimension(R.styleable.RoundedTextView_hui_borderWidth, 0);

        typedArray.recycle();

        //Add background
        background = new GradientDrawable();
        background.setCallback(this);
        background.setColor(roundedColor);
        if (borderWidth > 0) {
            background.setStroke((int) borderWidth, borderColor);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The background is drawn before super, so the text is painted on top.
        background.draw(canvas);
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // h / 2 is integer division, so a height of 45 gives a radius of 22. A radius of half the
        // height makes both ends semicircles.
        float radius = h / 2;
        background.setCornerRadius(radius);
        background.setBounds(0, 0, w, h);
    }

    /**
     * Uses the width read from attributes, so with a width of 0 a new border color shows no
     * stroke.
     */
    public void setBorderColor(int borderColor) {
        background.setStroke((int) borderWidth, borderColor);
    }

    public void setRoundedBackgroundColor(int roundedColor) {
        background.setColor(roundedColor);
    }

    /**
     * Accepting the background lets its invalidations reach this view and redraw it.
     */
    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who) || background == who;
    }
}
