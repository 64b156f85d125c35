package com.zennorel.aweclock.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

/**
 * Analog clock of the main screen: a dial bitmap fitted to the view, with the hour, minute and
 * second hands drawn over it. The same view is also drawn off-screen, without measure or layout,
 * to make the widget image and the gallery thumbnail.
 */
public class AnalogClockEdit extends View {
    private Bitmap bg_image;
    private String hand_style = "1";
    private int hand_size = 1;
    /**
     * Size used while the view has not been laid out, for example when it is drawn straight into
     * a Canvas over a bitmap.
     */
    private int width_c, height_c;
    /**
     * Null while the clock follows the current time; setTime fixes it for a still picture.
     */
    private Calendar fixed_time;
    private Paint bitmap_paint, dial_paint;
    private RectF dst = new RectF();

    public AnalogClockEdit(Context context) {
        super(context);
        init();
    }

    public AnalogClockEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        bitmap_paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        dial_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Dial drawn under the hands. Null gives the plain dial: a white disc with a dark ring and 12
     * tick marks.
     */
    public void setBackgroundBitmap(Bitmap bitmap) {
        bg_image = bitmap;
        invalidate();
    }

    /**
     * "1" thin lines, "2" thick rounded bars, "3" tapered arrows. Any other value draws as "1".
     */
    public void setHandStyle(String style) {
        hand_style = style;
        invalidate();
    }

    /**
     * 1 is the thinnest; 2 and 3 draw thicker hands. Values below 1 draw as 1 and above 5 as 5.
     */
    public void setHandSize(int size) {
        hand_size = size;
        invalidate();
    }

    /**
     * Size in pixels used by onDraw while getWidth() is 0, that is before any layout.
     */
    public void setWidthHeightC(int w, int h) {
        width_c = w;
        height_c = h;
    }

    /**
     * Fixes the hands at the current moment. After this the clock no longer moves.
     */
    public void setTime() {
        fixed_time = Calendar.getInstance();
        invalidate();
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
        float w, h, left = 0, top = 0;
        if (getWidth() == 0) {
            w = width_c;
            h = height_c;
        } else {
            left = getPaddingLeft();
            top = getPaddingTop();
            w = getWidth() - left - getPaddingRight();
            h = getHeight() - top - getPaddingBottom();
        }
        float side = Math.min(w, h);
        if (side <= 0) return;
        float cx = left + w / 2f;
        float cy = top + h / 2f;
        float radius = side / 2f;

        if (bg_image != null) {
            // The whole bitmap fits in the square; a square bitmap fills it.
            float scale = side / Math.max(bg_image.getWidth(), bg_image.getHeight());
            float bw = bg_image.getWidth() * scale / 2f;
            float bh = bg_image.getHeight() * scale / 2f;
            dst.set(cx - bw, cy - bh, cx + bw, cy + bh);
            canvas.drawBitmap(bg_image, null, dst, bitmap_paint);
        } else {
            drawPlainDial(canvas, cx, cy, radius);
        }

        Calendar time = fixed_time;
        if (time == null) {
            time = Calendar.getInstance();
            // Redraws at the start of the next second, only while on screen.
            if (isAttachedToWindow())
                postInvalidateDelayed(1000 - time.get(Calendar.MILLISECOND));
        }
        drawHands(canvas, cx, cy, radius, hand_style, hand_size, time);
    }

    private void drawPlainDial(Canvas canvas, float cx, float cy, float radius) {
        float ring = radius * 0.04f;
        dial_paint.setStyle(Paint.Style.FILL);
        dial_paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius, dial_paint);

        dial_paint.setStyle(Paint.Style.STROKE);
        dial_paint.setColor(0xFF333333);
        dial_paint.setStrokeWidth(ring);
        canvas.drawCircle(cx, cy, radius - ring / 2f, dial_paint);

        // Hour ticks are longer and thicker at 12, 3, 6 and 9.
        for (int i = 0; i < 12; i++) {
            boolean quarter = i % 3 == 0;
            dial_paint.setStrokeWidth(radius * (quarter ? 0.035f : 0.02f));
            double a = Math.toRadians(i * 30);
            float sin = (float) Math.sin(a), cos = (float) Math.cos(a);
            float r1 = radius * (quarter ? 0.76f : 0.82f), r2 = radius * 0.92f;
            canvas.drawLine(cx + r1 * sin, cy - r1 * cos, cx + r2 * sin, cy - r2 * cos, dial_paint);
        }
    }

    /**
     * Draws the three hands and the centre cap around (cx, cy) for a dial of the given radius.
     * The hands are dark with a thin white outline and the second hand is red, so they show on
     * light and dark dials alike. CompClock draws its hands through this method too.
     *
     * @param style "1", "2" or "3"; any other value draws as "1"
     * @param size  1 to 5, thicker as it grows; values outside are clamped
     * @param time  the time shown
     */
    static void drawHands(Canvas canvas, float cx, float cy, float radius, String style, int size, Calendar time) {
        int st = "2".equals(style) ? 2 : "3".equals(style) ? 3 : 1;
        float k = 1f + 0.4f * (Math.max(1, Math.min(size, 5)) - 1);
        float outline = Math.max(1f, radius * 0.012f);

        int hour = time.get(Calendar.HOUR);
        int minute = time.get(Calendar.MINUTE);
        int second = time.get(Calendar.SECOND);
        float a_hour = (hour + minute / 60f + second / 3600f) * 30f;
        float a_minute = (minute + second / 60f) * 6f;
        float a_second = second * 6f;

        // Widths per style, as fractions of the radius: hour, minute, second.
        float[] width;
        if (st == 2) width = new float[]{0.085f, 0.06f, 0.022f};
        else if (st == 3) width = new float[]{0.1f, 0.085f, 0.04f};
        else width = new float[]{0.03f, 0.02f, 0.01f};

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Path path = new Path();
        int dark = 0xFF212121, red = 0xFFE53935;
        drawHand(canvas, paint, path, cx, cy, a_hour, radius * 0.5f, radius * 0.08f,
                radius * width[0] * k, st, dark, outline);
        drawHand(canvas, paint, path, cx, cy, a_minute, radius * 0.72f, radius * 0.1f,
                radius * width[1] * k, st, dark, outline);
        drawHand(canvas, paint, path, cx, cy, a_second, radius * 0.82f, radius * 0.18f,
                radius * width[2] * k, st, red, outline);

        // Centre cap: dark disc with a red dot, both outlined.
        float cap = radius * Math.max(width[0] * k * 0.8f, 0.04f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, cap + outline, paint);
        paint.setColor(dark);
        canvas.drawCircle(cx, cy, cap, paint);
        paint.setColor(red);
        canvas.drawCircle(cx, cy, cap * 0.5f, paint);
    }

    /**
     * One hand, drawn pointing up and rotated by angle degrees: the white outline first, then
     * the hand over it.
     */
    private static void drawHand(Canvas canvas, Paint paint, Path path, float cx, float cy, float angle,
                                 float length, float tail, float width, int style, int color, float outline) {
        canvas.save();
        canvas.rotate(angle, cx, cy);
        if (style == 3) {
            // Tapered shaft ending in an arrow head with swept-back barbs; width is the full
            // width of the head.
            float half = width / 2f;
            path.reset();
            path.moveTo(cx, cy - length);
            path.lineTo(cx + half, cy - length * 0.7f);
            path.lineTo(cx + half * 0.3f, cy - length * 0.76f);
            path.lineTo(cx + half * 0.55f, cy + tail);
            path.lineTo(cx - half * 0.55f, cy + tail);
            path.lineTo(cx - half * 0.3f, cy - length * 0.76f);
            path.lineTo(cx - half, cy - length * 0.7f);
            path.close();
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(outline * 2f);
            paint.setColor(Color.WHITE);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            canvas.drawPath(path, paint);
        } else {
            // Style 1 has flat ends, so the outline is lengthened to show around them; style 2
            // has round ends, which the wider outline already surrounds.
            boolean round = style == 2;
            float ext = round ? 0 : outline;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(round ? Paint.Cap.ROUND : Paint.Cap.BUTT);
            paint.setStrokeWidth(width + outline * 2f);
            paint.setColor(Color.WHITE);
            canvas.drawLine(cx, cy + tail + ext, cx, cy - length - ext, paint);
            paint.setStrokeWidth(width);
            paint.setColor(color);
            canvas.drawLine(cx, cy + tail, cx, cy - length, paint);
        }
        canvas.restore();
    }
}
