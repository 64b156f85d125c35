package com.zennorel.aweclock.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

/**
 * Preview of the clock being edited. The dial (background, border ring and numbers) is laid out
 * on a 500 px square and scaled to the view; the hands show the current time. getBitmap gives the
 * dial alone at 500x500, which is saved and later drawn under the hands by AnalogClockEdit.
 */
public class CompClock extends View {
    /**
     * Side of the dial in getBitmap. Stroke size, number size and number space are given in
     * pixels of this size.
     */
    private static final int DIAL = 500;
    private static final String[] ROMAN = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X", "XI", "XII"};

    private Bitmap bg_image;
    private String bg_type = "c";
    private String stroke_color = "#000000";
    private int stroke_style = 0;
    private int stroke_size = 10;
    private String number_style = "1";
    private int number_size = 40;
    private String number_color = "#000000";
    private int number_space = 50;
    private String hand_style = "1";
    private int hand_size = 1;

    private Paint bg_paint, stroke_paint, number_paint;
    private Path ring = new Path();

    public CompClock(Context context) {
        super(context);
        init();
    }

    public CompClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        bg_paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        stroke_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke_paint.setStyle(Paint.Style.STROKE);
        number_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        number_paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Image shown in the disc, centre-cropped to a square. Null gives a plain white disc.
     */
    public void setBackGround(Bitmap bitmap) {
        bg_image = bitmap;
        if (bitmap == null) {
            bg_paint.setShader(null);
        } else {
            float scale = (float) DIAL / Math.min(bitmap.getWidth(), bitmap.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate((DIAL - bitmap.getWidth() * scale) / 2f, (DIAL - bitmap.getHeight() * scale) / 2f);
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(matrix);
            bg_paint.setShader(shader);
        }
        invalidate();
    }

    /**
     * Where the background came from: "g" for a gallery photo, "c" otherwise. Only recorded.
     */
    public void setBackGroundType(String type) {
        bg_type = type;
        invalidate();
    }

    public String getBackGroundType() {
        return bg_type;
    }

    /**
     * @param color "#RRGGBB"
     */
    public void setStrokeColor(String color) {
        stroke_color = color;
        invalidate();
    }

    public String getStrokeColor() {
        return stroke_color;
    }

    /**
     * 0 solid, 1 dashed, 2 dotted. Any other value draws solid.
     */
    public void setStrokeStyle(int style) {
        stroke_style = style;
        invalidate();
    }

    public int getStrokeStyle() {
        return stroke_style;
    }

    /**
     * Width of the border ring on the 500 px dial. 0 or less draws no border.
     */
    public void setStrokeSize(int size) {
        stroke_size = size;
        invalidate();
    }

    public int getStrokeSize() {
        return stroke_size;
    }

    /**
     * "0" no numbers, "1" Arabic 1 to 12, "2" Roman I to XII. Any other value draws none.
     */
    public void setNumberStyle(String style) {
        number_style = style;
        invalidate();
    }

    public String getNumberStyle() {
        return number_style;
    }

    /**
     * Text size of the numbers on the 500 px dial.
     */
    public void setNumberSize(int size) {
        number_size = size;
        invalidate();
    }

    public int getNumberSize() {
        return number_size;
    }

    /**
     * @param color "#RRGGBB"
     */
    public void setNumberColor(String color) {
        number_color = color;
        invalidate();
    }

    public String getNumberColor() {
        return number_color;
    }

    /**
     * Distance of the numbers' centres from the rim on the 500 px dial.
     */
    public void setNumberSpace(int space) {
        number_space = space;
        invalidate();
    }

    public int getNumberSpace() {
        return number_space;
    }

    /**
     * Same values as AnalogClockEdit.setHandStyle.
     */
    public void setHandStyle(String style) {
        hand_style = style;
        invalidate();
    }

    /**
     * Same values as AnalogClockEdit.setHandSize.
     */
    public void setHandSize(int size) {
        hand_size = size;
        invalidate();
    }

    public int getHandSize() {
        return hand_size;
    }

    /**
     * The dial alone, without hands, as a new 500x500 ARGB_8888 bitmap. Outside the disc it is
     * transparent.
     */
    public Bitmap getBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(DIAL, DIAL, Bitmap.Config.ARGB_8888);
        drawDial(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the ticking in onDraw, which stops while the view is detached.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft(), top = getPaddingTop();
        float w = getWidth() - left - getPaddingRight();
        float h = getHeight() - top - getPaddingBottom();
        float side = Math.min(w, h);
        if (side <= 0) return;
        float cx = left + w / 2f;
        float cy = top + h / 2f;

        // The dial is drawn in its 500 px coordinates through a scaled canvas.
        canvas.save();
        canvas.translate(cx - side / 2f, cy - side / 2f);
        canvas.scale(side / DIAL, side / DIAL);
        drawDial(canvas);
        canvas.restore();

        Calendar time = Calendar.getInstance();
        AnalogClockEdit.drawHands(canvas, cx, cy, side / 2f, hand_style, hand_size, time);
        // Redraws at the start of the next second, only while on screen.
        if (isAttachedToWindow())
            postInvalidateDelayed(1000 - time.get(Calendar.MILLISECOND));
    }

    /**
     * Draws the background, border ring and numbers in the square (0, 0) to (500, 500).
     */
    private void drawDial(Canvas canvas) {
        float c = DIAL / 2f;
        if (bg_image == null) {
            bg_paint.setColor(Color.WHITE);
        } else {
            // The shader paints the bitmap; an opaque colour keeps its pixels as they are.
            bg_paint.setColor(Color.BLACK);
        }
        canvas.drawCircle(c, c, c, bg_paint);

        if (stroke_size > 0) {
            // The ring lies inside the disc, its outer edge on the rim.
            float r = c - stroke_size / 2f;
            ring.reset();
            ring.addCircle(c, c, r, Path.Direction.CW);
            stroke_paint.setColor(Color.parseColor(stroke_color));
            stroke_paint.setStrokeWidth(stroke_size);
            stroke_paint.setPathEffect(null);
            // Dashes and dots are spaced so that a whole number of them closes the circle.
            double length = 2 * Math.PI * r;
            if (stroke_style == 1) {
                float step = (float) (length / Math.max(12, Math.round(length / (stroke_size * 5f))));
                stroke_paint.setPathEffect(new DashPathEffect(new float[]{step * 0.6f, step * 0.4f}, 0));
            } else if (stroke_style == 2) {
                float step = (float) (length / Math.max(12, Math.round(length / (stroke_size * 2f))));
                Path dot = new Path();
                dot.addCircle(0, 0, stroke_size / 2f, Path.Direction.CW);
                stroke_paint.setPathEffect(new PathDashPathEffect(dot, step, 0, PathDashPathEffect.Style.TRANSLATE));
            }
            canvas.drawPath(ring, stroke_paint);
        }

        boolean arabic = "1".equals(number_style);
        if ((arabic || "2".equals(number_style)) && number_size > 0) {
            number_paint.setColor(Color.parseColor(number_color));
            number_paint.setTextSize(number_size);
            Paint.FontMetrics fm = number_paint.getFontMetrics();
            // Moves the baseline so that the text is centred on its point vertically too.
            float shift = -(fm.ascent + fm.descent) / 2f;
            float r = c - number_space;
            for (int i = 1; i <= 12; i++) {
                double a = Math.toRadians(i * 30);
                float x = c + r * (float) Math.sin(a);
                float y = c - r * (float) Math.cos(a);
                String text = arabic ? String.valueOf(i) : ROMAN[i - 1];
                canvas.drawText(text, x, y + shift, number_paint);
            }
        }
    }
}
