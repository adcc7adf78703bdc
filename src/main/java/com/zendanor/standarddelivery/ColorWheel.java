/*
 * Draws a square hue and saturation disc, with a marker at the current color, and lets the user
 * pick a color by dragging or with the D-pad. All state lives in the hsv array: hue is the angle
 * around the center and saturation is the distance from it as a fraction of the radius. Touch and
 * key input change hue and saturation, then report the full color through the IntConsumer.
 * setColor and setBrightness update the array without reporting. onSizeChanged must run before
 * drawing or touch handling is useful, because it sets the center, the radius and both shaders.
 */
package com.zendanor.standarddelivery;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.IntConsumer;

final class ColorWheel extends View {
    /**
     * Red appears at both ends so the sweep gradient meets itself without a seam at 360 degrees.
     */
    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
    private final IntConsumer changed;
    private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint saturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index 0 is hue in degrees from 0 to 360, index 1 is saturation from 0 to 1, and index 2 is
     * value; drawing, touch and keys all read and write this one array.
     */
    private final float[] hsv = new float[3];
    /**
     * Pixel margin between the view edge and the disc, also used to size the marker rings and to
     * widen the touch target.
     */
    private final int inset;
    private final int targetSize;
    private float centerX;
    private float centerY;
    private float radius;
    private boolean dragging;

    ColorWheel(SettingsActivity context, ScreenStyle style, IntConsumer changed) {
        super(context);
        this.changed = changed;
        inset = style.dp(11);
        targetSize = style.dp(208);
        setContentDescription(style.text("Color wheel"));
        setFocusable(true);
        setClickable(true);
        setTooltipText(style.text("Color wheel"));
    }

    void setColor(int color) {
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    /**
     * Changes only the value component and does not call the listener; the caller receives the
     * resulting color directly.
     */
    int setBrightness(float brightness) {
        hsv[2] = brightness;
        invalidate();
        return Color.HSVToColor(hsv);
    }

    float brightness() {
        return hsv[2];
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int requestedWidth = resolveSize(targetSize, widthSpec);
        int requestedHeight = resolveSize(targetSize, heightSpec);
        // Taking the smaller side keeps the view square where the specs allow. For example, width
        // at most 300 and height exactly 150 resolve to 208 and 150, so both sides become 150.
        int size = Math.min(requestedWidth, requestedHeight);
        setMeasuredDimension(resolveSize(size, widthSpec), resolveSize(size, heightSpec));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        centerX = width / 2f;
        centerY = height / 2f;
        // For example, a 208 by 208 pixel view with an inset of 11 gives a center of 104 and a
        // radius of 93.
        radius = Math.min(centerX, centerY) - inset;
        // A view too small to hold the inset gets no shaders, and onDraw and touch handling both
        // check the radius before doing anything.
        if (radius <= 0) return;
        huePaint.setShader(new SweepGradient(centerX, centerY, HUES, null));
        saturationPaint.setShader(new RadialGradient(centerX, centerY, radius,
                Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (radius <= 0) return;
        canvas.drawCircle(centerX, centerY, radius, huePaint);
        canvas.drawCircle(centerX, centerY, radius, saturationPaint);
        // SweepGradient spreads the colors evenly clockwise from the positive x axis, so hue 60
        // (yellow) sits at 60 degrees. Since screen y grows downward, cos and sin of the hue put
        // the marker on that same spot.
        double angle = Math.toRadians(hsv[0]);
        float offset = hsv[1] * radius;
        float markerX = centerX + (float) Math.cos(angle) * offset;
        float markerY = centerY + (float) Math.sin(angle) * offset;
        // The marker is three concentric circles, black then white then the picked color, so it
        // stays visible on any part of the disc.
        marker.setColor(Color.BLACK);
        canvas.drawCircle(markerX, markerY, inset * 0.82f, marker);
        marker.setColor(Color.WHITE);
        canvas.drawCircle(markerX, markerY, inset * 0.67f, marker);
        marker.setColor(Color.HSVToColor(hsv));
        canvas.drawCircle(markerX, markerY, inset * 0.48f, marker);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() - centerX;
        float y = event.getY() - centerY;
        double distance = Math.hypot(x, y);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touches up to one inset beyond the disc edge are still accepted; select clamps
                // them to full saturation.
                if (radius <= 0 || distance > radius + inset) return false;
                dragging = true;
                // Stops scrolling parents from taking over the gesture while the user drags.
                getParent().requestDisallowInterceptTouchEvent(true);
                select(x, y, distance);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) select(x, y, distance);
                return dragging;
            case MotionEvent.ACTION_UP:
                if (!dragging) return false;
                select(x, y, distance);
                // ACTION_UP falls through into the cancel branch, so the drag ends and the parent
                // may intercept again in both cases.
                performClick();
                //noinspection fallthrough
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return dragging;
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Adding 355 instead of subtracting 5 keeps the result non-negative; for example, hue
            // 2 becomes 357.
            case KeyEvent.KEYCODE_DPAD_LEFT: hsv[0] = (hsv[0] + 355f) % 360f; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: hsv[0] = (hsv[0] + 5f) % 360f; break;
            case KeyEvent.KEYCODE_DPAD_UP: hsv[1] = Math.min(1f, hsv[1] + 0.05f); break;
            case KeyEvent.KEYCODE_DPAD_DOWN: hsv[1] = Math.max(0f, hsv[1] - 0.05f); break;
            default: return super.onKeyDown(keyCode, event);
        }
        notifyColor();
        return true;
    }

    private void select(float x, float y, double distance) {
        // At the exact center the angle means nothing, so the old hue is kept. For example, a
        // touch straight above the center gives atan2(-r, 0) = -90 degrees, which normalizes to
        // 270.
        if (distance > 0) hsv[0] = (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
        // Distance is divided by the radius and capped at 1, so touches in the outer margin select
        // full saturation.
        hsv[1] = (float) Math.min(1, distance / radius);
        notifyColor();
    }

    private void notifyColor() {
        // With a value of 0 every hue and saturation would give black, so the first pick raises
        // the value to full brightness.
        if (hsv[2] == 0f) hsv[2] = 1f;
        changed.accept(Color.HSVToColor(hsv));
        invalidate();
    }
}
