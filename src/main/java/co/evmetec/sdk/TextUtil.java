/*
 * Text helpers that strip non-digits from a string and mark every case-insensitive occurrence of a
 * search string in a TextView with a bold or colored span. They also filter a list by a predicate.
 */
package co.evmetec.sdk;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.Predicate;

public class TextUtil {

    /**
     * Works the same as Country.digitsOnly. s must not be null.
     */
    static public String digitsOnly(final String s) {
        return s.replaceAll("[^0-9]", "");
    }



    public static void highlight(TextView textView, String search) {
        applySpan(textView, search, new StyleSpan(android.graphics.Typeface.BOLD));
    }

    public static void highlight(TextView textView, String search, int color) {
        applySpan(textView, search, new ForegroundColorSpan(color));
    }
    private static void applySpan(TextView textView, String text, CharacterStyle style) {

        CharSequence sequence = textView.getText();
        Spannable spannable = new SpannableString(sequence);
        // Both the pattern and the text are lowercased, so matching ignores case. quote makes
        // characters such as "+" or "." match literally. For the text "Alpha  +12" and the search
        // "al", the span covers positions 0 to 2.
        Pattern pattern = Pattern.compile(Pattern.quote(text.toLowerCase()));
        String textLower = sequence.toString().toLowerCase();
        Matcher matcher = pattern.matcher(textLower);
        while (matcher.find()) {
            int startPos = matcher.start();
            int endPos = matcher.end();
            // wrap gives each match its own span object, because a single span instance can be
            // attached at only one place in a Spannable.
            spannable.setSpan(CharacterStyle.wrap(style), startPos, endPos,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(spannable);
    }


    public static class ListFilter<T> {

        private final Predicate<T> predicate;

        public ListFilter(Predicate<T> predicate) {
            this.predicate = predicate;
        }

        /**
         * Works like PredicateFilter.filter: it returns a new list in the original order and
         * leaves the input untouched.
         */
        public List<T> filter(List<T> collection) {
            List<T> result = new ArrayList<>();
            for(T item : collection) {
                if (predicate.evaluate(item))
                    result.add(item);
            }
            return result;
        }

    }
}
