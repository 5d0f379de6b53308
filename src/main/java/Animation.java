/**
 * The animation a sprite shows: its frame set, the animation's index in it and the current frame.
 */
public final class Animation {

    FrameSet frameSet;
    /**
     * The animation's place in frameSet's table; frame counts within that animation.
     */
    int index;
    int frame;

    FrameSet getFrameSet() {
        return frameSet;
    }

    int getFrame() {
        return frame;
    }

    int getIndex() {
        return index;
    }
}
