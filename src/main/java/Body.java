/**
 * One bubble-like piece, held in a grid cell of an entity or free. Positions are 16.16 fixed point;
 * cells are 16 px apart, and slot k of a body is the cell at col + slotOffsetX(k), row +
 * slotOffsetY(k).
 */
public final class Body {

    /** The flag that countChain marks a counted body with. */
    static final int MARK = 0x1;
    /** The popup text id of a combo. */
    static final int COMBO_TEXT = 680;
    /**
     * Slot 0 is right, 1 below, 2 left and 3 above. Slot k and slot (k + 2) & 3 always face each
     * other, and linking and unlinking rely on that.
     */
    private static final int[] SLOT_X = {1, 0, -1, 0};
    private static final int[] SLOT_Y = {0, 1, 0, -1};

    /** The playfield's side edges. */
    static int minX;
    static int maxX;
    /** computePosition's result. */
    static int outX;
    static int outY;
    static short[][] tableA;
    static short[][] tableB;
    static short[][] tableC;
    /** The live bodies of the level, held or free. */
    static Body[] live = new Body[0];
    static int liveCount;

    int x;
    int y;
    int flags;
    int kind;
    int state;
    /** The holding entity's index; below 0 free, -2 bounced off the shield. */
    int ownerIndex = -1;
    int speedX;
    int speedY;
    /** Below 0 while held. */
    int releaseTime;
    int col;
    int row;
    /** The position in px. */
    int screenX;
    int screenY;
    /** A child counts as its parent's kind. */
    Body parent;
    Body[] slots = new Body[4];

    static Body obtain() {
        return new Body();
    }

    static int slotOffsetX(int slot) {
        return SLOT_X[slot];
    }

    static int slotOffsetY(int slot) {
        return SLOT_Y[slot];
    }

    /** Puts the position of cell (col, row) of entity owner, turned by its angle, in outX/outY. */
    static void computePosition(int owner, int col, int row, boolean cachedAngle) {
        Entity entity = Game.entities[owner];
        // 92160 a turn divided by 360 gives the 0..255 sine index; 90 degrees, 23040, is index 64.
        int index = Engine.normalizeAngle(entity.angle) / 360;
        int sin = cachedAngle ? entity.sinAngle : Engine.sin(index);
        int cos = cachedAngle ? entity.cosAngle : Engine.cos(index);
        int dx = col * 16;
        int dy = row * 16;
        // The shift applies to the whole difference. px times the 256 scale of cos, shifted 8
        // more, is 16.16: col 1 at angle 0 gives 16 * 256 << 8, which is 16 px.
        outX = entity.x + (dx * cos - dy * sin << 8);
        outY = entity.y + (dx * sin + dy * cos << 8);
    }

    /** Reads mode 0's bodies: a count, then owner, host, slot, kind and parent for each. */
    static void parseData(byte[] data) {
        int count = Game.readCount(data);
        Body[] read = new Body[count];
        for (int k = 0; k < count; k++) {
            int owner = Game.readShort(data);
            int host = Game.readShort(data);
            int slot = Game.readShort(data);
            Body body = read[k] = obtain();
            body.kind = Game.readShort(data);
            int parent = Game.readShort(data);
            // parent and host must index a body read earlier; a later one is still null.
            body.parent = parent < 0 ? null : read[parent];
            // Registered before holding, because holdBody finds neighbours and updateEntityLinks
            // collects the entity's bodies from the live list.
            Game.registerBody(body);
            // The first body of an entity sits in its cell (0, 0), the others in a slot of a body
            // read before them.
            if (host < 0) {
                Game.holdBody(body, owner);
            } else {
                Game.attachBody(body, read[host], slot);
            }
        }
        // A level starts at rest: its bodies are not gained in play.
        for (Entity entity : Game.entities) {
            entity.prevBodyCount = entity.bodyCount;
        }
    }

    /** The distance of a and b in 16.16. */
    static int distance(Body a, Body b) {
        return span(a.x - b.x, a.y - b.y);
    }

    private static int span(long dx, long dy) {
        // The products are long because 100 px is 6553600 in 16.16, and its square no longer fits
        // an int.
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /** Whether a held body lies within radius px of (x, y). */
    static boolean isOccupied(int x, int y, int radius) {
        // x and y are 16.16 like the bodies; only radius is in px.
        for (int k = 0; k < liveCount; k++) {
            Body body = live[k];
            if (body.ownerIndex >= 0 && body.releaseTime < 0 && span(body.x - x, body.y - y) < radius << 16) {
                return true;
            }
        }
        return false;
    }

    /**
     * Run this before countChain, which skips marked bodies.
     */
    static void clearMarks() {
        for (int k = 0; k < liveCount; k++) {
            live[k].flags &= ~MARK;
        }
    }

    /**
     * Only direct children follow, not their children.
     */
    static void setState(Body body, int state, boolean withChildren) {
        body.state = state;
        for (int k = 0; withChildren && k < liveCount; k++) {
            if (live[k].parent == body) {
                live[k].state = state;
            }
        }
    }

    static void showCombo(int chain) {
        Sprite.showPopup(COMBO_TEXT, 3, chain, 120, 130, 1, true, 50);
    }

    boolean isMatchable() {
        return Game.isCarriableType(kind);
    }

    /** Whether the body's px position lies in the rectangle. */
    boolean intersects(int rectX, int rectY, int w, int h) {
        int px = x >> 16;
        int py = y >> 16;
        return px >= rectX && px < rectX + w && py >= rectY && py < rectY + h;
    }
}
