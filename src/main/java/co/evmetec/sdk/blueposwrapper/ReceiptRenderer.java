/*
 * Collects text lines, wraps each one at spaces to a width of 400 px, and draws them in bold black
 * 28 px text onto a white bitmap that is 400 px wide. The bitmap ends with a horizontal delimiter
 * line. measureHeight and drawTextLine both call wrapLines, so the bitmap height matches the
 * number of rows actually drawn. The yOffset field carries the text baseline from one drawTextLine
 * call to the next.
 */
package co.evmetec.sdk.blueposwrapper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;

public class ReceiptRenderer {

    private ArrayList<Line> lines = new ArrayList<>();
    private Paint paint;
    /**
     * Baseline of the last drawn row; it starts at zero and is never reset.
     */
    private float yOffset;

    public ReceiptRenderer() {
        paint = new Paint();
        paint.setTextSize(28);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setFakeBoldText(true);
    }

    private void drawTextLine(Canvas canvas, Line textLine) {
        Paint paint = new Paint(this.paint);
        paint.setTextAlign(textLine.align);

        ArrayList<String> lines = wrapLines(textLine);
        if (lines == null) return;

        for (String line : lines) {
            // Advanced before drawing because drawText takes the baseline, so the first row sits
            // at y 28.
            yOffset += paint.getTextSize();
            int xOffset = 0;
            // x is the anchor for the paint's alignment: 200 is the middle of the 400 px width and
            // 400 is its right edge.
            switch (textLine.align) {
                case CENTER:
                    xOffset = 200;
                    break;
                case LEFT:
                    xOffset = 0;
                    break;
                case RIGHT:
                    xOffset = 400;
                    break;
            }
            canvas.drawText(line, xOffset, yOffset, paint);
        }
    }

    private int measureHeight() {
        if (lines == null) return 0;
        int height = 0;

        for (Line line : lines) {
            ArrayList<String> wrappedLines = wrapLines(line);
            if (wrappedLines != null) {
                // 28 must stay equal to the text size set in the constructor, or the bitmap height
                // and the drawn rows will disagree.
                height += wrappedLines.size() * 28;
            }
        }

        return height;
    }

    // Splits the text at spaces into lines no wider than 400 px; returns null for empty text.
    private ArrayList<String> wrapLines(Line textLine) {
        Paint paint = new Paint(this.paint);
        paint.setTextAlign(textLine.align);

        ArrayList<String> wrappedLines = new ArrayList<>();

        String text = textLine.text;
        // Null text maps to -1 and empty text to 0; both return null, so the line adds no height
        // and draws nothing.
        int len = text != null ? text.length() : -1;
        if (len < 1) return null;

        // Looks for the last space whose prefix fits in 400 px. For "aaa bbb ccc" that is too
        // wide, it tries "aaa bbb"; if that fits, the prefix is kept and "ccc" is wrapped next. If
        // no such space exists, the rest stays as one over-wide row.
        while (text != null && paint.measureText(text) > 400) {
            int truncIndex = text.lastIndexOf(" ");
            while (truncIndex >= 1 && paint.measureText(text, 0, truncIndex) > 400) {
                int prevIndex = truncIndex - 1;
                truncIndex = text.lastIndexOf(" ", prevIndex);
                if (truncIndex < 1) {
                    break;
                }
            }
            if (truncIndex < 1) {
                break;
            }
            wrappedLines.add(text.substring(0, truncIndex));
            // Steps past the space, so the next row does not start with it.
            truncIndex++;
            if (text.length() > truncIndex) {
                text = text.substring(truncIndex);
            } else {
                text = null;
            }
        }
        if (text != null) {
            wrappedLines.add(text);
        }

        return wrappedLines;
    }

    public Bitmap render() {
        // Height is a 28 px top row, the wrapped rows and 64 px below; three rows give 28 + 84 +
        // 64 = 176.
        Bitmap bmp = Bitmap.createBitmap(400, 28 + measureHeight() + 64, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);

        canvas.drawColor(Color.WHITE);

        for (Line textLine : lines) {
            drawTextLine(canvas, textLine);
        }

        // Places the delimiter one row below the last text baseline.
        yOffset += 28;
        final Paint delimiterPaint = new Paint();
        delimiterPaint.setColor(Color.BLACK);
        delimiterPaint.setStrokeWidth(2);
        canvas.drawLine(0, yOffset, 400, yOffset, delimiterPaint);

        return bmp;
    }

    public void addLine(Line line) {
        lines.add(line);
    }

    public void addText(String text) {
        this.lines.add(new Line(text));
    }

    public void addPair(String leftText, String rightText) {
        this.lines.add(new Line(leftText + " " + rightText));
    }

    public static class Line {
        public String text;
        public Paint.Align align;

        public Line(String text) {
            this.text = text;
            // Text whose first non-blank character is in the Hebrew block aligns right; anything
            // else aligns left. For a pair, only the left text's first character decides.
            this.align = startsRightToLeft(text) ? Paint.Align.RIGHT : Paint.Align.LEFT;
        }

        public Line(String text, Paint.Align align) {
            this.text = text;
            this.align = align;
        }

        private static boolean startsRightToLeft(String text) {
            final String trimmed = text.trim();
            if (trimmed.length() == 0) return false;

            int codePoint = trimmed.charAt(0);
            Character.UnicodeBlock block = Character.UnicodeBlock.of(codePoint);
            return block == Character.UnicodeBlock.HEBREW;
        }
    }
}
