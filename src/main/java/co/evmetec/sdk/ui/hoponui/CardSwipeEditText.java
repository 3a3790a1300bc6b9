/*
 * An EditText with a white background whose onDraw draws nothing, so its text, hint and cursor
 * stay invisible. The view still draws its background. Returning false from onCheckIsTextEditor
 * tells the input method framework that this view is not a text editor.
 */
package co.evmetec.sdk.ui.hoponui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class CardSwipeEditText extends AppCompatEditText {

    public CardSwipeEditText(Context context) {
        super(context);
        initBackground();
    }

    public CardSwipeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBackground();
    }

    public CardSwipeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBackground();
    }

    @Override
    protected void onDraw(Canvas canvas) {

    }

    @Override
    public boolean onCheckIsTextEditor() {
        return false;
    }

    private void initBackground(){
        this.setBackgroundColor(Color.WHITE);
    }
}
