/*
 * Draws the text twice when an outline width is set: first as a round-joined stroke in the fixed
 * outline color, then as the normal fill on top. While drawing, a flag swallows the invalidate()
 * calls that swapping text colors would trigger.
 */
package tv.norladex.qttv;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.widget.TextView;

/// A TextView that draws an outline in a fixed color around its text.
final class OutlinedTextView extends TextView {
    private final int mOutlineColor;
    private float mOutlineWidth;  // 0 = no outline (normal draw)
    private boolean mDrawingOutline;

    OutlinedTextView(Context c, int outlineColor) {
        super(c);
        mOutlineColor = outlineColor;
    }

    void setOutlineWidth(float px) {
        mOutlineWidth = px;
        invalidate();
    }

    // setTextColor() inside onDraw would otherwise request another frame
    @Override
    public void invalidate() {
        if (!mDrawingOutline) super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A width of zero or less skips the outline setup entirely and draws exactly as a plain
        // TextView.
        if (mOutlineWidth <= 0) {
            super.onDraw(canvas);
            return;
        }
        TextPaint p = getPaint();
        // Saved before setTextColor overwrites it, so the fill pass restores the view's own
        // colors, state-dependent ones included.
        ColorStateList fill = getTextColors();
        mDrawingOutline = true;
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeWidth(mOutlineWidth);
        setTextColor(mOutlineColor);
        super.onDraw(canvas);
        p.setStyle(Paint.Style.FILL);
        setTextColor(fill);
        super.onDraw(canvas);
        mDrawingOutline = false;
    }
}
