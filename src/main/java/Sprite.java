import java.util.ArrayList;
import java.util.List;

/**
 * A sprite's state: position (px), visibility, layer, animation, frame and frame time. Nothing
 * draws sprites here: the device's renderer would read this state. A popup only records the text
 * id and value it would show. Every static call does nothing for a null sprite.
 */
public final class Sprite {

    /** The sprites created and not removed yet. */
    static final List<Sprite> live = new ArrayList<>();
    /**
     * -1 until showPopup runs. Nothing here sets it back, so a caller that must see a later popup
     * resets it to -1 first.
     */
    static int popupId = -1;
    static int popupValue;

    /**
     * Whole pixels, not the 16.16 fixed point of entity and body coordinates.
     */
    int x;
    int y;
    int layer;
    int frameTime;
    boolean visible = true;
    /**
     * Final and built with the sprite, so create and the setters only fill its fields and never
     * find it null.
     */
    final Animation animation = new Animation();

    /** The draw group is the renderer's: it is not kept here. */
    static Sprite create(FrameSet set, int frame, int x, int y, int animation, int layer, int frameTime, int group) {
        Sprite sprite = new Sprite();
        sprite.animation.frameSet = set;
        sprite.animation.index = animation;
        sprite.animation.frame = frame;
        sprite.x = x;
        sprite.y = y;
        sprite.layer = layer;
        sprite.frameTime = frameTime;
        // Only listed sprites are moved by scrollLayer. A sprite stays listed until remove,
        // however long it is hidden.
        live.add(sprite);
        return sprite;
    }

    /** A sprite above the screen's items; the draw group and flags are the renderer's. */
    static Sprite createOverlay(FrameSet set, int frame, int x, int y, int animation, int layer, int frameTime, int group, int flags) {
        return create(set, frame, x, y, animation, layer, frameTime, group);
    }

    static void remove(Sprite sprite) {
        // A null or already removed sprite leaves the list unchanged.
        live.remove(sprite);
    }

    static int getAnimation(Sprite sprite) {
        // -1 for a null sprite, while getX and getY give 0.
        return sprite == null ? -1 : sprite.animation.index;
    }

    /** Starts animation from its first frame. */
    static void setAnimation(Sprite sprite, int animation, int frameTime) {
        if (sprite != null) {
            sprite.animation.index = animation;
            // The frame restarts at 0 even when the same animation is set again.
            sprite.animation.frame = 0;
            sprite.frameTime = frameTime;
        }
    }

    static void setFrameTime(Sprite sprite, int frameTime) {
        if (sprite != null) {
            sprite.frameTime = frameTime;
        }
    }

    static void setFrame(Sprite sprite, int frame) {
        if (sprite != null) {
            sprite.animation.frame = frame;
        }
    }

    static void setPosition(Sprite sprite, int x, int y) {
        if (sprite != null) {
            sprite.x = x;
            sprite.y = y;
        }
    }

    static int getX(Sprite sprite) {
        return sprite == null ? 0 : sprite.x;
    }

    static int getY(Sprite sprite) {
        return sprite == null ? 0 : sprite.y;
    }

    static void setVisible(Sprite sprite, boolean visible) {
        if (sprite != null) {
            sprite.visible = visible;
        }
    }

    /** Records the popup's text id and value; its place and timing are the renderer's. */
    static void showPopup(int textId, int style, int value, int x, int y, int count, boolean centred, int time) {
        // A later popup overwrites this one. Style, place, count, centring and time are dropped.
        popupId = textId;
        popupValue = value;
    }

    /** Moves every sprite on layer by dy px. */
    static void scrollLayer(int layer, int dy) {
        // Walks live directly, so nothing in the loop may create or remove a sprite. A negative dy
        // moves sprites up.
        for (Sprite sprite : live) {
            if (sprite.layer == layer) {
                sprite.y += dy;
            }
        }
    }
}
