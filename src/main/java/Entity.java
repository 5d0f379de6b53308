/**
 * One moving part of a level, made by the level loader. Positions are 16.16 fixed point and the
 * bounds are relative to x and y; angles run 0..92159 a turn.
 */
public final class Entity {

    boolean active;
    boolean resetPending;
    boolean canDrift;
    boolean held;
    boolean stacked;
    int type;
    int x;
    int y;
    int velX;
    int velY;
    int targetX;
    int targetY;
    int minTargetY;
    int timeAccum;
    int left;
    int right;
    int top;
    int bottom;
    int bodyCount;
    /**
     * refreshEntity takes the entity out of play only when this was above 0.
     */
    int prevBodyCount;
    int facing;
    int extraCount;
    /** Index of the other side of a type 1 pair. */
    int partner;
    int angle;
    int angularVel;
    int heldTime;
    int period;
    int direction;
    int orbitAngle;
    /** In px. */
    int orbitRadius;
    int centerX;
    int centerY;
    /** In px. */
    int length;
    int stretch;
    int dragX;
    int dragY;
    int charge;
    int sinAngle;
    /**
     * Scaled by Engine.unit. The loader leaves them at angle 0, sin 0 and cos 256, and
     * computePosition reads them when asked for the cached angle.
     */
    int cosAngle;
    short step;
    short prevStep;
    Body[] bodies = new Body[0];
    Sprite sprite;
    Sprite[] extraSprites;
    /** In 16 px steps from x. */
    int[] extraOffsets;
    /** The body in cell (0, 0). */
    Body anchor;
}
