package tv.norladex.qttv;

import android.graphics.Rect;

/**
 * Pure layout + spatial-arrow math for the multi-cell layer.
 *
 * 1 cell → the full window. 2 cells → a horizontal row of 16:9 cards,
 * vertically centered. 3+ → a 2-column grid of half-width, half-height cells;
 * an odd last cell is centered on its row.
 */
final class MultiviewLayout {

    /** gap between cards, px. */
    static final int GAP = 4;

    private MultiviewLayout() {}

    /** Rect of cell {@code i} out of {@code count} in a {@code w}×{@code h} window. */
    static Rect rectFor(int i, int count, int w, int h) {
        if (count <= 1) return new Rect(0, 0, w, h);
        // Example with w=1920: cw=(1920-4)/2=958.
        int cw = (w - GAP) / 2; // card width = half the usable row
        int ch;
        int x, y;
        if (count == 2) {
            // 16:9 card from the half-width, vertically centered.
            ch = cw * 9 / 16;
            y = (h - ch) / 2;
            x = i * (cw + GAP);
        } else { // 3+: 2-column grid of half-height rows; an odd last cell
                 // is centered on its row.
            ch = (h - GAP) / 2;
            y = (i / 2) * (ch + GAP);
            // An even index that is also the last cell means count is odd. Example with count=3
            // and w=1920: cell 2 gets x=(1920-958)/2=481.
            x = (i == count - 1 && i % 2 == 0)
                ? (w - cw) / 2 // odd last → single centered
                : (i % 2) * (cw + GAP);
        }
        // i is not range-checked. Any i yields a rect from the same formulas.
        return new Rect(x, y, x + cw, y + ch);
    }

    /**
     * Nearest cell (by center distance) in the pressed D-pad direction. A
     * candidate must lie on that side, and its offset along the key's axis
     * must be at least half its cross-axis offset; ties keep the lowest
     * index. Returns {@code focused} when there is no candidate, the key is
     * not a D-pad arrow, or {@code focused} is out of range.
     */
    static int neighbour(Rect[] rects, int focused, int key) {
        // An out-of-range focus is returned unchanged.
        if (focused < 0 || focused >= rects.length) return focused;
        Rect fr = rects[focused];
        int fcx = fr.centerX(), fcy = fr.centerY();
        int best = focused;
        // Squared distances are taken as long, so large pixel offsets cannot overflow int.
        long bestD = Long.MAX_VALUE;
        for (int n = 0; n < rects.length; n++) {
            if (n == focused) continue;
            Rect r = rects[n];
            int dx = r.centerX() - fcx, dy = r.centerY() - fcy;
            boolean strict, weakOk;
            switch (key) {
            case android.view.KeyEvent.KEYCODE_DPAD_LEFT:
                strict = dx < 0;
                // Integer halving applies here. Example: dx=-100, dy=150 passes because 100 >= 75,
                // while dy=201 fails because 100 < 100 is false after 201/2=100... rather, 100 >=
                // 100 passes, and dy=202 fails because 100 < 101.
                weakOk = Math.abs(dx) >= Math.abs(dy) / 2;
                break;
            case android.view.KeyEvent.KEYCODE_DPAD_RIGHT:
                strict = dx > 0;
                weakOk = Math.abs(dx) >= Math.abs(dy) / 2;
                break;
            case android.view.KeyEvent.KEYCODE_DPAD_UP:
                strict = dy < 0;
                weakOk = Math.abs(dy) >= Math.abs(dx) / 2;
                break;
            case android.view.KeyEvent.KEYCODE_DPAD_DOWN:
                strict = dy > 0;
                weakOk = Math.abs(dy) >= Math.abs(dx) / 2;
                break;
            default:
                // A non-arrow key returns on the first candidate examined. With a single rect
                // there is no candidate, so focused is returned anyway.
                return focused;
            }
            if (!strict || !weakOk) continue;
            long d = (long) dx * dx + (long) dy * dy;
            // The strict < keeps the first, lowest index among equal distances.
            if (d < bestD) {
                bestD = d;
                best = n;
            }
        }
        return best; // no candidate → focus stays put
    }
}
