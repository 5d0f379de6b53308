import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The game's shared state and the helpers of its per-frame jobs. Positions are 16.16 fixed point
 * unless a name says px. The device's parts have no device here: the keys, like Engine's pointer
 * and frame time, are plain state that the game's loop sets, and sound, messages and saving only
 * record what they would hand the device.
 */
public abstract class Game {

    static final int phaseFirst = 1;
    static final int phaseSecond = 2;
    static final int phaseThird = 3;
    static final int phaseComplete = 4;
    static final int phaseBonus = 5;
    static final int phaseTally = 6;
    static final int phaseFinished = 7;
    /** How long bonus 3 runs, in ms. */
    static final int BONUS_TIME = 10000;
    static final int STAR_SOUND = 22;
    /** The columns of the screen items table. */
    private static final int VISIBLE = 0;
    private static final int STATE = 1;
    private static final int TEXT = 2;
    private static final int VALUE = 3;

    // The level
    static Entity[] entities = new Entity[0];
    static int entityCount;
    /**
     * contacts[a][b] for each pair of entities, sized at load.
     */
    static byte[][] contacts = new byte[0][0];
    /** [0] steps between resets, [13..15] star scores. */
    static short[] levelParams;
    static int gameMode;
    static int gameType;
    static int worldIndex;
    static int levelIndex;
    static int difficulty;
    static boolean paused;
    static int depthThreshold1;
    static int depthThreshold2;
    static int depthThreshold3;
    static int surfaceLevel;
    /** In px. */
    static int topBound;
    static int lastContactA;
    static int lastContactB;
    static int baseScore;
    static int bonusScore;

    // Loaded data
    static int readPos;
    static short[] levelOrder;
    static short[] levelTableA;
    static short[] levelTableB;
    static short[] levelTableC;
    static short[][][] extraBlock;
    static short[][] extraTable;
    static byte[] tableCol0;
    static byte[] tableCol1;
    static byte[] tableCol2;
    /**
     * 107 slots, indexed by resource number; a level's sprite numbers must be below 107.
     */
    static final FrameSet[] resources = new FrameSet[107];
    static boolean[] resourceFlags;
    static int[] resourceScale;
    static Sprite[] decorations;
    static Sprite[] overlays;
    /**
     * Room for one x, y, w, h rect, as FrameSet writes it.
     */
    static final int[] rectBuffer = new int[4];

    // Aiming trail; the launch point is in px
    static final Set<Integer> pressedKeys = new HashSet<>();
    static int aimMode;
    static boolean settingsChanged;
    static int aimRaw;
    static int aimAngle;
    static int trailLength;
    static int powerLevel;
    static int launchX;
    static int launchY;
    static int altLaunchActive;
    static int altLaunchY;
    static int trailScale = 320;
    static int trailPhase;
    static boolean trailEnabled = true;
    /**
     * x and y as shorts; trailVisible says which of the ten show.
     */
    static final short[][] trailPoints = new short[10][2];
    static final boolean[] trailVisible = new boolean[10];

    // Carriers, in px
    static final int[] carrierState = new int[4];
    static final int[] carrierTimer = new int[4];
    static final int[] carrierDuration = new int[4];
    static final int[] carrierX = new int[4];
    static final int[] carrierY = new int[4];
    static final int[] carrierStartX = new int[4];
    static final int[] carrierStartY = new int[4];
    static final int[] carrierDestX = new int[4];
    static final int[] carrierDestY = new int[4];
    static final Body[] carrierTarget = new Body[4];
    static final Body[] carrierHost = new Body[4];
    static final int[] carrierSlot = new int[4];
    static final boolean[] carrierForced = new boolean[4];
    static final boolean[] carrierFromLeft = new boolean[4];
    static final int[] cargoType = new int[4];
    static final Sprite[] carrierSprites = new Sprite[4];
    static final Sprite[] cargoSprites = new Sprite[4];
    static int viewHeight = 320;

    // Power-ups and bonuses
    static int powerUpType = -1;
    static Sprite shieldSprite;
    static final int[] pickupCounts = new int[8];
    static final int[] bonusFlags = new int[8];
    static int stageType;
    static int stageTimer;
    static boolean bonus3Active;
    static boolean bonus4Active;
    static int bonusTimer;
    static boolean effectsPaused;
    static int effectTimer;
    static int effectId = -1;
    static int spawnRate = 1;
    static int speedLevel = 1;

    // Result screen
    static long stageTime;
    static long completeTime;
    static long bonusTime;
    static long lastTouchTime;
    static int resultPhase;
    static int displayedScore;
    static int tallyProgress;
    static int tallyStart;
    static int tallyScore;
    static int tickCounter;
    /** The scores of the first and second count phases. */
    static final int[] starThresholds = new int[2];
    static boolean bonusAvailable;
    static Sprite starSprite1;
    static Sprite starSprite2;
    static Sprite starSprite3;
    static int panelOffset;
    static int nextScreen;
    static boolean retrySelected;
    static boolean nextSelected;
    static boolean menuSelected;
    static boolean exitSelected;
    static boolean inputLocked;
    static boolean screenLeft;
    /** Per screen and item: visible, state, text id and value. */
    static final int[][][] items = new int[32][40][4];
    static int shownScreen;
    static int lastSound = -1;
    static int messageId = -1;
    /** World, level and score of the last result saved. */
    static int[] savedResult;

    // Readers: big-endian, at readPos

    static byte readByte(byte[] data) {
        return data[readPos++];
    }

    static short readShort(byte[] data) {
        // The high byte's sign carries into the short and the low byte is masked. So 0xFF 0x38
        // reads as -200, and readCount makes it 65336.
        short value = (short) (data[readPos] << 8 | data[readPos + 1] & 0xff);
        readPos += 2;
        return value;
    }

    /** An unsigned short. */
    static int readCount(byte[] data) {
        return readShort(data) & 0xffff;
    }

    /** A count, then that many shorts. */
    static short[] readShortArray(byte[] data) {
        short[] array = new short[readCount(data)];
        // The count is unsigned, up to 65535.
        for (int k = 0; k < array.length; k++) {
            array[k] = readShort(data);
        }
        return array;
    }

    /** A count, then that many short arrays. */
    static short[][] readTable(byte[] data) {
        short[][] table = new short[readCount(data)][];
        for (int k = 0; k < table.length; k++) {
            table[k] = readShortArray(data);
        }
        return table;
    }

    /** A count, then that many tables. */
    static short[][][] readBlock(byte[] data) {
        short[][][] block = new short[readCount(data)][][];
        for (int k = 0; k < block.length; k++) {
            block[k] = readTable(data);
        }
        return block;
    }

    static short readParam(int table, int row, int col) {
        return extraBlock[table][row][col];
    }

    static String levelPath(int world) {
        // World 0 is archive "/20".
        return "/" + (20 + world);
    }

    /**
     * Reads a level's header: levelParams; the playfield in px (minX, maxX, topBound, surfaceLevel,
     * depthThreshold1..3, launchX, launchY); then the entities, one short array each: type, x, y,
     * left, right, top, bottom (px), sprite resource (-1 none), period, partner, length,
     * direction, orbitRadius, charge, minTargetY (px), canDrift, then the extra sprites' offsets.
     */
    static void parseLevelHeader(byte[] data) {
        levelParams = readShortArray(data);
        // The side edges and depths become 16.16; topBound, launchX and launchY stay in px.
        Body.minX = readShort(data) << 16;
        Body.maxX = readShort(data) << 16;
        topBound = readShort(data);
        surfaceLevel = readShort(data) << 16;
        depthThreshold1 = readShort(data) << 16;
        depthThreshold2 = readShort(data) << 16;
        depthThreshold3 = readShort(data) << 16;
        launchX = readShort(data);
        launchY = readShort(data);
        entityCount = readCount(data);
        entities = new Entity[entityCount];
        contacts = new byte[entityCount][entityCount];
        // Forgets the previous level's bodies; the live array is reused.
        Body.liveCount = 0;
        for (int i = 0; i < entityCount; i++) {
            // Each array holds 16 fixed values, then one extra sprite offset for each value left;
            // a shorter array throws.
            short[] values = readShortArray(data);
            Entity entity = entities[i] = new Entity();
            entity.active = true;
            entity.type = values[0];
            // The start is also the target and the centre, so the spring starts at rest.
            entity.x = entity.targetX = entity.centerX = values[1] << 16;
            entity.y = entity.targetY = entity.centerY = values[2] << 16;
            entity.left = values[3] << 16;
            entity.right = values[4] << 16;
            entity.top = values[5] << 16;
            entity.bottom = values[6] << 16;
            entity.period = values[8];
            entity.partner = values[9];
            entity.length = values[10];
            entity.direction = values[11];
            entity.orbitRadius = values[12];
            entity.charge = values[13];
            entity.minTargetY = values[14] << 16;
            entity.canDrift = values[15] != 0;
            // At angle 0 cos is unit and sin stays 0.
            entity.cosAngle = Engine.unit;
            // The resource must be loaded before the level. The extra sprites get a null set when
            // values[7] is below 0.
            FrameSet set = values[7] < 0 ? null : resources[values[7]];
            if (values[7] >= 0) {
                entity.sprite = Sprite.create(set, 0, values[1], values[2], 0, 0, 30, 0);
            }
            entity.extraCount = values.length - 16;
            entity.extraOffsets = new int[entity.extraCount];
            entity.extraSprites = new Sprite[entity.extraCount];
            for (int k = 0; k < entity.extraCount; k++) {
                entity.extraOffsets[k] = values[16 + k];
                // Each extra sprite sits 16 px times its offset right of the entity.
                entity.extraSprites[k] = Sprite.create(set, 0, values[1] + 16 * values[16 + k], values[2], 0, 0, 30, 0);
            }
        }
    }

    /** Mode 3's part: the stage type and the power-up the level starts with. */
    static void parseModeData(byte[] data) {
        stageType = readShort(data);
        powerUpType = readShort(data);
    }

    /**
     * Reads entry k of the open archive as a frame set: a block of one table an animation, one
     * x, y, w, h row a frame. The art is not kept here, so withArt changes nothing.
     */
    static FrameSet loadResource(int k, int scale, boolean withArt) {
        byte[] data = Engine.readEntry(k);
        // Resets the shared cursor so each entry is read from its start.
        readPos = 0;
        return new FrameSet(readBlock(data), scale);
    }

    // Entity motion

    static boolean isPaused() {
        return paused;
    }

    /** Shifts entity i's target, which its spring then follows. */
    static void applyImpulse(int i, int dx, int dy) {
        entities[i].targetX += dx;
        entities[i].targetY += dy;
    }

    static void handleOutOfBounds(Entity entity) {
        // The right edge is checked first, so an entity wider than the field ends against maxX.
        if (entity.x + entity.right > Body.maxX) {
            entity.x = Body.maxX - entity.right;
        } else if (entity.x + entity.left < Body.minX) {
            entity.x = Body.minX - entity.left;
        }
    }

    static void updateHeld(Entity entity) {
        entity.heldTime += Engine.frameTime;
        Sprite.setPosition(entity.sprite, entity.x >> 16, entity.y >> 16);
    }

    /**
     * Places entity i's bodies at their cells and makes its bounds hold them, 8 px around each.
     * With noBodies, an entity that held bodies last frame has none left and leaves play; one that
     * never held any keeps its level bounds.
     */
    static void refreshEntity(int i, boolean noBodies) {
        Entity entity = entities[i];
        if (noBodies) {
            if (entity.prevBodyCount > 0) {
                entity.active = false;
            }
            return;
        }
        if (entity.bodyCount == 0) {
            return;
        }
        // Bounds are offsets from the entity's position, as Entity keeps them.
        int left = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (int k = 0; k < entity.bodyCount; k++) {
            Body body = entity.bodies[k];
            Body.computePosition(i, body.col, body.row, false);
            body.x = Body.outX;
            body.y = Body.outY;
            body.screenX = body.x >> 16;
            body.screenY = body.y >> 16;
            left = Math.min(left, body.x - entity.x);
            right = Math.max(right, body.x - entity.x);
            top = Math.min(top, body.y - entity.y);
            bottom = Math.max(bottom, body.y - entity.y);
        }
        // 524288 is 8 << 16, that is 8 px in 16.16.
        entity.left = left - 524288;
        entity.right = right + 524288;
        entity.top = top - 524288;
        entity.bottom = bottom + 524288;
    }

    /** The px x of the point at angle on the circle; angle 0 is straight below the centre. */
    static int orbitX(int centerX, int radius, int angle) {
        // sin is scaled by 256, so >> 8 leaves px. Radius 40 at angle 23040, index 64, gives
        // centerX - 40 and centerY.
        return centerX - (radius * Engine.sin(angle / 360) >> 8);
    }

    static int orbitY(int centerY, int radius, int angle) {
        return centerY + (radius * Engine.cos(angle / 360) >> 8);
    }

    /** Whether turning entity i by turn would put one of its bodies past a side edge. */
    static boolean isRotationBlocked(int i, int turn) {
        Entity entity = entities[i];
        // The angle is turned for the test only and put back before returning; computePosition
        // reads it from the entity.
        entity.angle += turn;
        boolean blocked = false;
        for (int k = 0; k < entity.bodyCount && !blocked; k++) {
            Body.computePosition(i, entity.bodies[k].col, entity.bodies[k].row, false);
            // Only x is tested against the side edges.
            blocked = Body.outX < Body.minX || Body.outX > Body.maxX;
        }
        entity.angle -= turn;
        return blocked;
    }

    /** Moves entity i and its bodies; its sprite is the pivot and stays. */
    static void moveEntityTo(int i, int x, int y) {
        entities[i].x = x;
        entities[i].y = y;
        refreshEntity(i, false);
    }

    /** Brings a swinging entity's bodies to its position and angle. */
    static void updateSwing(Entity entity) {
        // Arrays.asList finds the entity by equals, which Entity leaves as identity. An entity not
        // in entities gives index -1 and throws.
        refreshEntity(Arrays.asList(entities).indexOf(entity), false);
    }

    static boolean isFloatingType(int type) {
        return type == 2 || type == 3;
    }

    /** The charge of a type 18 entity runs down with time. */
    static void updateSpecial(Entity entity) {
        // Math.max stops it at 0.
        entity.charge = Math.max(0, entity.charge - Engine.frameTime);
    }

    /** The signed difference a - b of two 0..255 angle indices, the short way round. */
    static int angleDiff(int a, int b) {
        // + binds before &. From 250 to 10: (10 - 250 + 128) & 255 is 144, and less 128 is 16, a
        // short turn forward.
        return (a - b + 128 & 255) - 128;
    }

    // Contacts and scores

    static int countActive(boolean withBodies) {
        int count = 0;
        for (int i = 0; i < entityCount; i++) {
            if (entities[i].active && (!withBodies || entities[i].bodyCount > 0)) {
                count++;
            }
        }
        return count;
    }

    static boolean isStackType(int type) {
        return type == 15;
    }

    /** Inclusive overlap of two rectangles given as left, right, top, bottom. */
    static boolean rectsOverlap(int left, int right, int top, int bottom, int left2, int right2, int top2, int bottom2) {
        // Edges that only touch count as overlap.
        return left <= right2 && left2 <= right && top <= bottom2 && top2 <= bottom;
    }

    /** Pushes entities a and b apart along (dx, dy), the offset from a to b. */
    static void onContact(int a, int b, int dx, int dy) {
        // a moves against the offset and b along it, by the same amount.
        push(entities[a], -dx, -dy);
        push(entities[b], dx, dy);
    }

    private static void push(Entity entity, int velX, int velY) {
        entity.velX += velX;
        entity.velY += velY;
        // A drag of a sixtieth of the speed stops the motion in a second.
        entity.dragX = entity.velX / 60;
        // Division truncates toward zero, so speeds below 60 give no drag at all.
        entity.dragY = entity.velY / 60;
    }

    /** Spends the bomb's charge and frees the other entity's bodies within a cell of body. */
    static void detonate(int bomb, int other, Body body) {
        entities[bomb].charge = 0;
        Entity entity = entities[other];
        // detachBody leaves entity.bodies as it is, so the loop walks the old list;
        // updateEntityLinks rebuilds it afterwards.
        for (int k = 0; k < entity.bodyCount; k++) {
            // 1048576 is 16 << 16, one cell.
            if (Body.distance(entity.bodies[k], body) <= 1048576) {
                detachBody(entity.bodies[k]);
            }
        }
        updateEntityLinks(other, true);
    }

    static void addScore(int owner, int points) {
        // Points for a free body, owner below 0, are dropped.
        if (owner >= 0) {
            baseScore += points;
        }
    }

    /**
     * Counts the bodies joined to body through slots that have body's root kind, marking each;
     * body itself counts n.
     */
    static int countChain(Body body, int n) {
        // Marked first so the way back is not counted again; the marks stay until Body.clearMarks.
        // A body with two unmarked neighbours of its kind, each alone, returns n + 2.
        body.flags |= Body.MARK;
        int kind = root(body).kind;
        for (Body next : body.slots) {
            if (next != null && (next.flags & Body.MARK) == 0 && root(next).kind == kind) {
                n += countChain(next, 1);
            }
        }
        return n;
    }

    private static Body root(Body body) {
        return body.parent != null ? body.parent : body;
    }

    // Bodies

    static void registerBody(Body body) {
        if (Body.liveCount == Body.live.length) {
            // Capacity runs 0, 16, 48, 112: twice the count plus 16.
            Body.live = Arrays.copyOf(Body.live, Body.liveCount * 2 + 16);
        }
        Body.live[Body.liveCount++] = body;
    }

    /** Puts body in host's slot: the cell beside host in host's entity. */
    static void attachBody(Body body, Body host, int slot) {
        // host must be held, since body joins host's entity and grid.
        body.col = host.col + Body.slotOffsetX(slot);
        body.row = host.row + Body.slotOffsetY(slot);
        holdBody(body, host.ownerIndex);
    }

    /** Holds body in its cell of entity owner, linked with the bodies in the cells beside it. */
    static void holdBody(Body body, int owner) {
        body.ownerIndex = owner;
        // A releaseTime below 0 marks the body held for isOccupied and canCarry.
        body.releaseTime = -1;
        for (int n = 0; n < Body.liveCount; n++) {
            Body other = Body.live[n];
            for (int k = 0; k < 4; k++) {
                if (other != body && other.ownerIndex == owner && other.col == body.col + Body.slotOffsetX(k)
                        && other.row == body.row + Body.slotOffsetY(k)) {
                    // Both sides link. A neighbour found through slot k gets body in its opposite
                    // slot, so one to the right (slot 0) holds body in its slot 2.
                    body.slots[k] = other;
                    other.slots[k + 2 & 3] = body;
                }
            }
        }
        updateEntityLinks(owner, true);
    }

    /** Takes body out of its entity and its neighbours' slots, and releases it. */
    static void detachBody(Body body) {
        for (int k = 0; k < 4; k++) {
            if (body.slots[k] != null) {
                // Clears the neighbour's opposite slot first, while the link is still known.
                body.slots[k].slots[k + 2 & 3] = null;
                body.slots[k] = null;
            }
        }
        // The entity's bodies array still holds the body until updateEntityLinks runs for it.
        body.ownerIndex = -1;
        body.releaseTime = 0;
    }

    /** Rebuilds entity k's bodies and anchor from the live bodies; with place, places them too. */
    static void updateEntityLinks(int k, boolean place) {
        Entity entity = entities[k];
        // Sized for the worst case, every live body, then cut to the count.
        Body[] held = new Body[Body.liveCount];
        int count = 0;
        entity.anchor = null;
        for (int n = 0; n < Body.liveCount; n++) {
            Body body = Body.live[n];
            if (body.ownerIndex == k) {
                held[count++] = body;
                if (body.col == 0 && body.row == 0) {
                    // With more than one body at (0, 0), the last in live order wins; with none,
                    // anchor stays null.
                    entity.anchor = body;
                }
            }
        }
        entity.bodies = Arrays.copyOf(held, count);
        entity.bodyCount = count;
        if (place) {
            refreshEntity(k, false);
        }
    }

    // Aiming trail

    static boolean isKeyPressed(int key) {
        return pressedKeys.contains(key);
    }

    /** Sine of angle (1024 a turn) in 16.16. */
    static int sinFixed(int angle) {
        return (int) Math.round(Math.sin(angle * Math.PI / 512) * 65536);
    }

    static int cosFixed(int angle) {
        // 256 is a quarter turn of 1024; sinFixed(256) is 65536, 1.0 in 16.16.
        return sinFixed(angle + 256);
    }

    /** Whether the point lies inside an active entity that holds no bodies. */
    static boolean hitsObstacle(int x, int y) {
        for (int i = 0; i < entityCount; i++) {
            Entity entity = entities[i];
            // x and y are 16.16. Only entities without bodies block, edges included.
            if (entity.active && entity.bodyCount == 0
                    && rectsOverlap(x, x, y, y, entity.x + entity.left, entity.x + entity.right, entity.y + entity.top, entity.y + entity.bottom)) {
                return true;
            }
        }
        return false;
    }

    // Carriers

    /** Turns carrier i away: it leaves from where it is, as after a miss. */
    static void cancelCarrier(int i, boolean flag) {
        carrierState[i] = 5;
        carrierDestX[i] = carrierX[i];
        carrierDestY[i] = carrierY[i];
        // This point lies 50 px past the side the carrier did not come from: screen width + 50 for
        // one from the left.
        carrierStartX[i] = !carrierFromLeft[i] ? -50 : Engine.screenWidth() + 50;
        // Half the view height, 160 with 320.
        carrierStartY[i] = viewHeight >> 1;
        // The time is the distance at 192 px a second (16 * 12). At x 120 with the far point 290
        // on a 240 px screen, 170 * 1000 / 16 / 12 is 885 ms.
        carrierTimer[i] = carrierDuration[i] = Engine.abs(carrierX[i] - carrierStartX[i]) * 1000 / 16 / 12;
        Sprite.setAnimation(carrierSprites[i], carrierFromLeft[i] ? 6 : 5, 20);
    }

    static void finishCarrier(int i) {
        carrierState[i] = 0;
        Sprite.setVisible(carrierSprites[i], false);
        Sprite.setVisible(cargoSprites[i], false);
    }

    /** Whether carrier i's host is still held and its slot free. */
    static boolean canCarry(int i) {
        Body host = carrierHost[i];
        return host.ownerIndex >= 0 && host.releaseTime < 0 && host.slots[carrierSlot[i]] == null;
    }

    /** Whether a body hangs from body's slots. */
    static boolean isBlocked(Body body) {
        for (Body next : body.slots) {
            // Only a neighbour in a greater row counts; side and upper neighbours don't.
            if (next != null && next.row > body.row) {
                return true;
            }
        }
        return false;
    }

    /** The colour kinds. */
    static boolean isCarriableType(int kind) {
        return kind >= 0 && kind < 7;
    }

    // Result screen

    static void setItemVisible(int screen, int item, boolean visible) {
        items[screen][item][VISIBLE] = visible ? 1 : 0;
    }

    /** Whether item of the screen shown is visible. */
    static boolean isItemVisible(int item) {
        return items[shownScreen][item][VISIBLE] != 0;
    }

    static void setItemState(int screen, int item, int state) {
        items[screen][item][STATE] = state;
    }

    static void setItemText(int screen, int item, int textId, int value) {
        items[screen][item][TEXT] = textId;
        items[screen][item][VALUE] = value;
    }

    /**
     * The visible item under a pointer press, else -1. The screen's layout is the table of its
     * number in extraBlock, one row an item: item, frame, x, y, and w, h where it can be chosen.
     */
    static int getSelectedItem(int screen) {
        if (Engine.isPointerDown()) {
            for (short[] row : extraBlock[screen]) {
                // Rows shorter than 6 can't be chosen. The first row whose rectangle holds the
                // pointer wins, so table order settles overlaps.
                if (row.length >= 6 && items[screen][row[0]][VISIBLE] != 0 && Engine.isPointerIn(row[2], row[3], row[4], row[5])) {
                    return row[0];
                }
            }
        }
        return -1;
    }

    /** Makes screen the one shown. */
    static void layoutScreen(int screen) {
        shownScreen = screen;
    }

    /** Shows the items of the screen shown that can be chosen. */
    static void updateMenu() {
        for (short[] row : extraBlock[shownScreen]) {
            if (row.length >= 6) {
                // This only shows items; none is hidden here.
                setItemVisible(shownScreen, row[0], true);
            }
        }
    }

    /** Ends the count: a tally that follows counts on from the base score. */
    static void finishCount() {
        tallyStart = baseScore;
        tallyProgress = 0;
    }

    static void playSound(int id) {
        lastSound = id;
    }

    static void playStarSound() {
        playSound(STAR_SOUND);
    }

    static void saveProgress() {
        // Saves the displayed score, not baseScore.
        savedResult = new int[] {worldIndex, levelIndex, displayedScore};
    }

    /** Leaves the result screen; nextScreen tells where to. */
    static void showResults() {
        screenLeft = true;
    }

    /** Leaves the result screen for the finale, as showResults does. */
    static void showFinale() {
        showResults();
    }

    // Time limit and bonuses

    static void showMessage(int id) {
        messageId = id;
    }

    /** A bonus is running; a new one waits for it. */
    static boolean isBusy() {
        return bonus3Active || bonus4Active;
    }

    static void startEffect(int id, int value) {
        effectId = id;
    }

    /** Uses up one pickup of bonus n. */
    static void activateBonus(int n) {
        pickupCounts[n]--;
    }

    static void setSpawnRate(int rate) {
        spawnRate = rate;
    }

    static void setSpeedLevel(int level) {
        speedLevel = level;
    }

    /** A free body of kind falling from the top at 100 px a second. */
    static void spawnDrop(int kind) {
        Body drop = Body.obtain();
        drop.kind = kind;
        // A random whole px from minX up to maxX - 1, so maxX must exceed minX. topBound is px, so
        // it is shifted too.
        drop.x = Engine.random(Body.minX >> 16, Body.maxX >> 16) << 16;
        drop.y = topBound << 16;
        drop.speedY = 100 << 16;
        // Registered with ownerIndex -1, so it is free from the start.
        registerBody(drop);
    }

    /** Bonus 3 runs BONUS_TIME ms, then ends and puts spawn rate and speed back. */
    static void updateBonus() {
        bonusTimer += Engine.frameTime;
        // At 20 ms a frame this takes 500 frames.
        if (bonusTimer >= BONUS_TIME) {
            bonus3Active = false;
            setSpawnRate(1);
            setSpeedLevel(1);
        }
    }
}
