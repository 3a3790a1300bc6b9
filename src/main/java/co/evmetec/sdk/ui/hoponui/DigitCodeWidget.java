/*
 * Builds a left-to-right row of one-digit numeric EditTexts from styled attributes, each with its
 * own DigitTextWatcher and sharing this widget's key listener. Typing a digit moves focus to the
 * next box, and filling the last box reports the joined code through onCodeEntered. Delete clears
 * the current box and moves focus back. getNextView and getPreviousView locate neighbours by child
 * index. setError swaps every box between two background resources.
 */
package co.evmetec.sdk.ui.hoponui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import co.evmetec.sdk.R;

public class DigitCodeWidget extends LinearLayoutCompat implements View.OnKeyListener {


    private DigitCodeListener listener;
    /**
     * A value of 0 means the attribute was not set, and setError then does nothing.
     */
    @DrawableRes private int errorBackgroundRes;
    @DrawableRes private int backgroundRes;

    public DigitCodeWidget(Context context) {
        super(context);
        init(null, 0);
    }

    public DigitCodeWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public DigitCodeWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    /**
     * The loop stops before the last child, so the last box has no next view. The watcher reads
     * that null as a complete code. For example, with 4 boxes, current at index 3 never matches
     * and null is returned.
     */
    @Nullable
    private View getNextView(View current){
        for(int i=0;i<this.getChildCount()-1;i++){
            if(current.equals(this.getChildAt(i))){
                return this.getChildAt(i+1);
            }
        }
        return null;
    }

    /**
     * Starting at 1 means the first box has no previous view, so delete in it keeps focus there.
     */
    @Nullable
    private View getPreviousView(View current){
        for(int i=1;i<this.getChildCount();i++){
            if(current.equals(this.getChildAt(i))){
                return this.getChildAt(i-1);
            }
        }
        return null;
    }

    /**
     * Forcing LTR keeps box i at digit position i even in right-to-left locales, which getCode
     * relies on.
     */
    private void init(AttributeSet attrs, int defStyle) {
        //Force LTR
        this.setLayoutDirection(LAYOUT_DIRECTION_LTR);

        // Load attributes
        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.DigitCodeWidget, defStyle, 0);

        // A size of 0 keeps the EditText's default text size. The digit count defaults to 1, and 0
        // creates no boxes.
        float textSize = typedArray.getDimension(R.styleable.DigitCodeWidget_dcw_text_size, 0);
        String typeFaceName = typedArray.getString(R.styleable.DigitCodeWidget_dcw_type_face);
        int countDigit = typedArray.getInteger(R.styleable.DigitCodeWidget_dcw_digit_count, 1);
        backgroundRes = typedArray.getResourceId(R.styleable.DigitCodeWidget_dcw_edit_text_background, 0);
        errorBackgroundRes = typedArray.getResourceId(R.styleable.DigitCodeWidget_dcw_edit_text_background_error, 0);

        // The TypedArray must not be read after recycle, so every attribute is copied out first.
        typedArray.recycle();

        // Init TypeFace
        Typeface typeface = null;
        if(typeFaceName != null){
            typeface = TypefaceLoader.load(typeFaceName, getContext());
        }



        for(int i = 0 ;i< countDigit;i++){
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Converts 4dp to pixels, for example 8px on each side at density 2.
            int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

            lp.setMargins(margin,0,margin,0);

            AppCompatEditText editText = new AppCompatEditText(getContext());
            editText.setLayoutParams(lp);

            if(typeface != null){
                editText.setTypeface(typeface);
            }

            // Every listed state maps to black, so the underline tint stays black whatever state
            // the box is in.
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{ android.R.attr.state_enabled}, // enabled
                            new int[]{-android.R.attr.state_enabled}, // disabled
                            new int[]{-android.R.attr.state_checked}, // unchecked
                            new int[]{ android.R.attr.state_pressed}  // pressed
                    },
                    new int[]{
                            Color.BLACK
                            ,Color.BLACK
                            ,Color.BLACK
                            ,Color.BLACK
                    }
            );

            ViewCompat.setBackgroundTintList(editText, colorStateList);

            // The layout editor preview shows "1" in each box.
            if(isInEditMode()){
                editText.setText("1");
            }

            if(textSize>0){
                editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }

            editText.setInputType(EditorInfo.TYPE_CLASS_NUMBER);

            editText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            // One em wide, which sizes the box for a single character.
            editText.setEms(1);

            // The last box keeps its default IME action, so only earlier boxes show a Next key.
            if(i<countDigit-1)
                editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);

            editText.setOnKeyListener(this);

            editText.addTextChangedListener(new DigitTextWatcher(editText));


            this.addView(editText);
        }
    }

    /**
     * setText(null) goes through each box's watcher, which reports onCleared to the listener.
     */
    public void clear(){
        for(int i=0;i<this.getChildCount();i++){
            View currentView = this.getChildAt(i);
            if (currentView instanceof EditText) {
                ((EditText) currentView).setText(null);
            }
        }
        focusFirst();
    }

    public void focusFirst(){
        View first = this.getChildAt(0);
        if(first != null){
            first.requestFocus();
        }
    }

    /**
     * Empty boxes add nothing, so the result can be shorter than the digit count, for example "1",
     * "", "3" gives "13".
     */
    public String getCode(){
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<this.getChildCount();i++){
            View currentView = this.getChildAt(i);
            if (currentView instanceof EditText) {
                sb.append(((EditText) currentView).getText().toString());
            }
        }
        return sb.toString();
    }

    /**
     * Returns null when there are no boxes, which happens with a digit count of 0.
     */
    public EditText getFirstDigitEditText(){
        View first = this.getChildAt(0);
        if(first instanceof EditText){
            return (EditText)first;
        }
        return null;
    }

    /**
     * Only the delete key is handled, and only on key-up. Key-down returns false so default
     * processing still sees it, and key-up is consumed. Clearing the box fires its watcher, which
     * reports onCleared, and focus then moves to the previous box if there is one.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if(keyCode != KeyEvent.KEYCODE_DEL){
            return false;
        }
        if(event.getAction() == KeyEvent.ACTION_UP){
            if(v instanceof EditText){
                final EditText editText = (EditText)v;
                //reset current
                editText.setText(null);

                //focus previous view
                View request = this.getPreviousView(v);

                if(request instanceof EditText){
                    EditText nextEdit = (EditText)request;
                    nextEdit.requestFocus();
                }

            }
            return true;
        }
        return false;
    }

    public interface DigitCodeListener{
        void onCodeEntered(String input);
        void onCleared();
    }

    public void setDigitCodeListener(DigitCodeListener listener) {
        this.listener = listener;
    }

    /**
     * Both resources must be set, or the call leaves all backgrounds unchanged.
     */
    public void setError(boolean hasError){
        if(errorBackgroundRes == 0 || backgroundRes == 0){
            return;
        }
        for(int i=0;i<this.getChildCount();i++){
            View currentView = this.getChildAt(i);
            if (currentView instanceof EditText) {
                currentView.setBackgroundResource(hasError ? errorBackgroundRes : backgroundRes);
            }
        }
    }

    /**
     * Keeps each box to one digit and drives focus and listener callbacks. One watcher is bound to
     * each EditText.
     */
    class DigitTextWatcher implements TextWatcher{

        private TextView v;

        /**
         * When a user will enter text in TextView then previous text need to be clear.
         */
        private String previousText;

        DigitTextWatcher(TextView v){
            this.v = v;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Records the text before the edit so a second typed digit can be told apart from the
            // old one.
            previousText = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Text that becomes empty, whether by delete or clear, reports onCleared and skips
            // focus handling.
            if(s.length() == 0){
                //User pressed delete.
                if(listener != null){
                    listener.onCleared();
                }
                return;
            }

            String text = v.getText().toString();

            boolean moved = false;
            //Ensure only one digit
            if(v.getText().length()>1){
                // Removes the old digit and keeps the new one. For example, old "3" and typed "7"
                // give "37", and replaceFirst("3", "") leaves "7". That setText runs this watcher
                // again with a length of 1, which then moves focus.
                String newText = s.toString().replaceFirst(previousText, "");
                v.setText(newText);
                return;
            }

            if(v.getText().length() == 1){

                //find next view and move focus to it
                View request = getNextView(v);

                // Reaching the last box reports the full code. With no listener set, nothing
                // happens in the last box.
                if(request == null && listener != null){
                    listener.onCodeEntered(getCode());
                    moved = true;
                }
                else if(request !=null){
                    request.requestFocus();
                }
            }

            //Listener on clear
            if(!moved && listener != null){
                // Any one-digit change that did not report a full code also reports onCleared,
                // including one that just moved focus to the next box.
                listener.onCleared();
            }
        }
    }
}
