/**
 * A loaded frame set: the rectangle (x, y, w, h) of each frame of each animation, scaled. The art
 * itself is not kept here: nothing draws the frames.
 */
public final class FrameSet {

    private final short[][][] rects;
    private final int scale;

    FrameSet(short[][][] rects, int scale) {
        this.rects = rects;
        this.scale = scale;
    }

    /** Writes x, y, w, h of the frame into out from offset on. */
    void getFrameRect(int animation, int frame, int[] out, int offset) {
        for (int k = 0; k < 4; k++) {
            // All four values scale, x and y too: scale 2 turns 3, 4, 5, 6 into 6, 8, 10, 12.
            out[offset + k] = rects[animation][frame][k] * scale;
        }
    }

    /** The frame's bounds, x, y, w, h relative to the sprite, written into out from offset on. */
    void getBounds(int frame, int animation, int offset, int[] out) {
        getFrameRect(animation, frame, out, offset);
    }
}
