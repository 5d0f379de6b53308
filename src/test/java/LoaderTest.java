/*
 * Loads the shipped tables, the level index and level records through SpriteUpdater, and checks
 * the arrays, entities, bodies and sprites they yield. Each test loads what it reads itself,
 * mostly through Fixture.load, so the tests do not depend on one another's state.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LoaderTest {

    @Test
    void tablesAndIndexAreReadBack() {
        SpriteUpdater.loadTables();
        assertArrayEquals(new short[] {1, 2}, Game.levelTableA);
        assertArrayEquals(new short[] {6, 7, 8}, Body.tableC[0]);
        assertArrayEquals(new short[] {10, 11}, Game.levelTableC);
        // readParam(63, 20, 5) is the 300 ms hover time that the carrier tests count as 15 frames.
        assertEquals(300, Game.readParam(63, 20, 5));
        assertEquals(60, Game.readParam(16, 21, 2));
        assertArrayEquals(new short[] {1, 2, 3}, Game.extraTable[0]);
        SpriteUpdater.loadIndex();
        assertArrayEquals(new byte[] {1, 4, 7}, Game.tableCol0);
        assertArrayEquals(new byte[] {3, 6, 9}, Game.tableCol2);
    }

    @Test
    void aModeZeroLevelGivesItsEntitiesAndItsBodiesAtTheirCells() {
        Fixture.load(0, 0);
        assertEquals(3, Game.levelParams[0]);
        assertEquals(8 << 16, Body.minX);
        assertEquals(8, Game.entityCount);
        // The contact matrix has one row per entity, 8 here.
        assertEquals(8, Game.contacts.length);
        assertEquals(2, Game.entities[1].partner);
        Entity entity = Game.entities[0];
        assertEquals(3, entity.bodyCount);
        assertEquals(entity.bodyCount, entity.prevBodyCount);
        Body cell = entity.bodies[2];
        assertEquals(1, cell.col);
        assertEquals(1, cell.row);
        // Cell (1, 1) lies 16 px right of and 16 px below the entity's 60, 100 px origin, which
        // gives 76 and 116 px in 16.16.
        assertEquals(76 << 16, cell.x);
        assertEquals(116 << 16, cell.y);
        // Vertical neighbours link both ways: the lower body's slot 3 holds the upper body, and
        // the upper body's slot 1 holds the lower one.
        assertSame(entity.bodies[1], cell.slots[3]);
        assertSame(cell, entity.bodies[1].slots[1]);
        assertSame(entity.bodies[0], entity.anchor);
        assertSame(Game.entities[5].bodies[0], Game.entities[5].bodies[1].parent);
        // Bounds hold the bodies, 8 px around each.
        assertEquals(24 << 16, entity.right);
        assertEquals(76, entity.extraSprites[0].x);
    }

    @Test
    void aModeThreeLevelReadsItsStageAndNoBodies() {
        Fixture.load(3, 1);
        assertEquals(2, Game.entityCount);
        assertEquals(0, Game.entities[0].bodyCount);
        assertEquals(3, Game.stageType);
        assertEquals(1, Game.powerUpType);
    }

    @Test
    void loadLevelCreatesDecorationsAndOverlaysAndDropsThePreviousLevelsResources() {
        // The level is loaded twice. The second load must drop the first level's sprites from
        // Sprite.live and release resource 79, which level 1 does not use, while keeping resource
        // 82.
        SpriteUpdater.loadLevel(false, 0);
        assertEquals(2, Game.decorations.length);
        assertEquals(30, Game.decorations[1].x);
        assertEquals(2, Game.overlays.length);
        assertEquals(60, Game.overlays[0].y);
        // Resource 8 is never loaded by a level record.
        assertNull(Game.overlays[1]);
        Sprite first = Game.decorations[0];
        // The scale exponent 1 doubles the rects.
        first.animation.getFrameSet().getFrameRect(0, 1, Game.rectBuffer, 0);
        // Halving these gives the stored rect: -8, -8, 16, 16.
        assertArrayEquals(new int[] {-16, -16, 32, 32}, Game.rectBuffer);
        Sprite overlay = Game.overlays[0];

        SpriteUpdater.loadLevel(false, 1);
        assertNull(Game.resources[79]);
        assertNotNull(Game.resources[82]);
        assertNotNull(Game.overlays[0]);
        assertFalse(Sprite.live.contains(first));
        assertFalse(Sprite.live.contains(overlay));
    }

    @Test
    void aMissingLevelEntryIsCaughtByLoadConfig() {
        Fixture.load(0, 0);
        Entity[] loaded = Game.entities;
        // Level 9 has no entry, and the failure leaves the level 0 entities in place and active.
        Fixture.load(0, 9);
        assertSame(loaded, Game.entities);
        assertTrue(Game.entities[0].active);
    }
}
