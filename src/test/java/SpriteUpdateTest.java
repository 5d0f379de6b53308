/*
 * Runs SpriteUpdater.updateSprites on a loaded level and checks how each entity type moves and how
 * its sprite and bodies follow it. Positions and velocities are 16.16 fixed point, and angles use
 * Engine's 92160-step turn with 0 hanging straight down.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SpriteUpdateTest {

    /**
     * This gives the distance from hanging in either direction. For example, normalizeAngle(-100)
     * is 92060, and min(92060, 100) gives 100.
     */
    private static int fromHanging(int angle) {
        int wrapped = Engine.normalizeAngle(angle);
        return Math.min(wrapped, 92160 - wrapped);
    }

    @Test
    void aLoadedLevelMovesItsEntitiesAndKeepsTheirSpritesOnThem() {
        Fixture.load(0, 0);
        Fixture.frames(50, SpriteUpdater::updateSprites);
        Entity loaded = Game.entities[1];
        Entity pendulum = Game.entities[3];
        Entity swing = Game.entities[4];
        assertTrue(loaded.y > 150 << 16);
        // The sprite sits 8 px above the entity's whole-pixel y.
        assertEquals((loaded.y >> 16) - 8, loaded.sprite.y);
        // The pendulum stays at 90 px while it swings, and its body keeps the same y.
        assertEquals(90 << 16, pendulum.y);
        assertEquals(pendulum.y, pendulum.bodies[0].y);
        assertEquals(60, pendulum.sprite.y);
        assertTrue(swing.y > 80 << 16);
        assertEquals(swing.y, swing.bodies[0].y);
        Entity floating = Game.entities[5];
        assertEquals(floating.x >> 16, floating.sprite.x);
        // The bomb's charge drops by the 20 ms frame time on each update: 3000 - 50 * 20 = 2000.
        assertEquals(3000 - 50 * 20, Game.entities[6].charge);
    }

    @Test
    void aTypeZeroEntityGainingBodiesSpringsTowardItsTargetAndResetsEveryInterval() {
        Fixture.load(0, 0);
        Entity entity = Game.entities[0];
        Body gained = Body.obtain();
        Game.registerBody(gained);
        // Attaching a new body in slot 1 of the first body gives this entity more bodies than
        // before.
        Game.attachBody(gained, entity.bodies[0], 1);
        SpriteUpdater.updateSprites();
        // Its bottom lies in the second depth band: 4 px a body.
        assertEquals((100 << 16) + 262144, entity.targetY);
        Fixture.frames(20, SpriteUpdater::updateSprites);
        assertTrue(entity.y > 100 << 16);
        int target = entity.targetY;
        entity.step = 2;
        SpriteUpdater.updateSprites();
        assertEquals(3, entity.extraSprites[0].animation.getFrame());
        entity.step = 3;
        SpriteUpdater.updateSprites();
        // At step 3 the target moves down a further 1310720, which is 20 px, and the sprite
        // switches to animation 4.
        assertEquals(target + 1310720, entity.targetY);
        assertEquals(4, Sprite.getAnimation(entity.sprite));
    }

    @Test
    void aDriftingTypeZeroEntityWithoutBodiesStillMoves() {
        Fixture.load(0, 0);
        Entity entity = Game.entities[0];
        // With no extra sprites and no bodies, the update must still place the sprite at the
        // entity's x.
        entity.extraCount = 0;
        entity.canDrift = true;
        entity.bodyCount = 0;
        entity.prevBodyCount = 0;
        SpriteUpdater.updateSprites();
        assertEquals(entity.x >> 16, entity.sprite.x);
    }

    @Test
    void aTypeOnePairSendsTheLoadedSideDownAndStopsAtTheSurface() {
        Fixture.load(0, 0);
        Entity loaded = Game.entities[1];
        Entity light = Game.entities[2];
        Fixture.frames(50, SpriteUpdater::updateSprites);
        assertTrue(loaded.y > 150 << 16);
        assertTrue(light.y < 150 << 16);
        loaded.y = 59 << 16;
        light.y = 41 << 16;
        // A velocity of -262144 moves the light side up 4 px a frame from 41 px, toward the
        // surface.
        light.velY = -262144;
        SpriteUpdater.updateSprites();
        assertEquals(Game.surfaceLevel, light.y);
        assertEquals(0, light.velY);
        assertEquals(0, loaded.velY);
        // Adding half a pixel (32768) before the shift rounds the sum, and the pair still totals
        // 59 + 41 = 100 px.
        assertEquals(100, loaded.y + light.y + 32768 >> 16);
    }

    @Test
    void aPendulumAndASwingComeBackTowardHangingStraightDown() {
        Fixture.load(0, 0);
        Entity pendulum = Game.entities[3];
        Entity swing = Game.entities[4];
        pendulum.angle = Engine.toAngle(40);
        swing.x = 70 << 16;
        // 400 frames let the motion settle before the bounds are checked on each of the next 100.
        Fixture.frames(400, SpriteUpdater::updateSprites);
        for (int frame = 0; frame < 100; frame++) {
            SpriteUpdater.updateSprites();
            // toAngle(15) is 3840 steps.
            assertTrue(fromHanging(pendulum.angle) < Engine.toAngle(15));
            assertTrue(Math.abs((swing.x >> 16) - 40) < 12);
            assertTrue(swing.y > 85 << 16);
        }
        assertTrue(fromHanging(swing.angle) < Engine.toAngle(10));
    }

    @Test
    void aFloatingEntityBouncesOffASideEdge() {
        Fixture.load(0, 0);
        Entity floating = Game.entities[5];
        floating.x = 225 << 16;
        floating.velX = 50 << 16;
        // dragX is one sixtieth of the velocity with the same sign, and the bounce must flip both.
        floating.dragX = floating.velX / 60;
        SpriteUpdater.updateSprites();
        assertTrue(floating.velX < 0);
        assertTrue(floating.dragX < 0);
    }

    @Test
    void anEntityLeavesPlayWhenItsLastBodyGoes() {
        Fixture.load(0, 0);
        Entity bomb = Game.entities[6];
        Game.detachBody(bomb.bodies[0]);
        // updateEntityLinks runs after the detach so that the next update sees no bodies.
        Game.updateEntityLinks(6, false);
        SpriteUpdater.updateSprites();
        assertFalse(bomb.active);
        // An entity that never held bodies stays.
        assertTrue(Game.entities[7].active);
    }

    @Test
    void nothingMovesWhilePaused() {
        Fixture.load(0, 0);
        Game.paused = true;
        Fixture.frames(10, SpriteUpdater::updateSprites);
        // These are the loaded positions: the swing at 60 px and the loaded side at 150 px.
        assertEquals(60 << 16, Game.entities[4].y);
        assertEquals(150 << 16, Game.entities[1].y);
    }
}
