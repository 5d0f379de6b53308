/*
 * Builds the aiming trail with SpriteUpdater.updateTrail from the pressed keys and the raw aim,
 * and checks the points and where they stop. It also tests the shield hit check in checkHit. Here
 * key 43 leaves aimMode at 1 and key 42 leaves it at 0.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Level 0 launches from 120, 300 px; a held body of entity 5 sits at 120, 200 px. */
class TrailTest {

    @BeforeEach
    void load() {
        Fixture.load(0, 0);
        // Keys and trail phase are cleared here because Fixture.load does not reset them.
        Game.pressedKeys.clear();
        Game.trailPhase = 0;
    }

    @Test
    void theTrailRunsFromTheLaunchPointAlongTheAimAndReflectsOffASideEdge() {
        Game.pressedKeys.add(43);
        Game.aimRaw = 200 << 16;
        SpriteUpdater.updateTrail();
        assertEquals(1, Game.aimMode);
        assertTrue(Game.settingsChanged);
        // 30 px along the aim from 20 px above the launch point, then 15 px apart.
        assertArrayEquals(new short[] {91, 269}, Game.trailPoints[0]);
        assertArrayEquals(new short[] {77, 264}, Game.trailPoints[1]);
        // At points 6 and 7, x falls to 8 px (the side edge, where Body.minX is 8 px) and then
        // rises to 23 px after the reflection.
        assertArrayEquals(new short[] {8, 239}, Game.trailPoints[6]);
        assertArrayEquals(new short[] {23, 234}, Game.trailPoints[7]);
        assertTrue(Game.trailVisible[9]);
    }

    @Test
    void theTrailEndsAtAHeldBodyOrAtTheReachLimit() {
        Game.aimMode = 1;
        Game.pressedKeys.add(42);
        Game.aimRaw = 0;
        SpriteUpdater.updateTrail();
        assertEquals(0, Game.aimMode);
        // Straight up, the points step down from 250 px by 15: 250, 235, 220. The trail stops at
        // point 2, 20 px below the held body at 200 px.
        assertArrayEquals(new short[] {120, 220}, Game.trailPoints[2]);
        assertFalse(Game.trailVisible[3]);

        Game.detachBody(Game.entities[5].bodies[0]);
        SpriteUpdater.updateTrail();
        // Mode 0 reaches 40% of trailScale above the launch point: 172 px.
        assertArrayEquals(new short[] {120, 175}, Game.trailPoints[5]);
        assertFalse(Game.trailVisible[6]);
    }

    @Test
    void aBodyInsideTheShieldsCurrentFrameBouncesBack() {
        Engine.openArchive("/11");
        FrameSet set = Game.loadResource(0, 1, true);
        Engine.closeArchive();
        Game.shieldSprite = Sprite.create(set, 0, 120, 200, 0, 0, 30, 0);
        Body body = Body.obtain();
        // 129 px is 9 px right of the shield's centre at 120 px.
        body.x = 129 << 16;
        body.y = 200 << 16;
        body.speedX = 10;
        body.speedY = 5;
        Game.powerUpType = 1;
        // Animation 0's frame reaches 127 px, animation 1's 129.
        SpriteUpdater.checkHit(body);
        assertEquals(10, body.speedX);
        Sprite.setAnimation(Game.shieldSprite, 1, 30);
        Game.powerUpType = -1;
        SpriteUpdater.checkHit(body);
        assertEquals(10, body.speedX);
        Game.powerUpType = 1;
        SpriteUpdater.checkHit(body);
        // The hit counts only with animation 1 and a power-up: speedX becomes -5, speedY 0 and the
        // owner -2, and bit 0x80000 is set.
        assertEquals(-5, body.speedX);
        assertEquals(0, body.speedY);
        assertEquals(-2, body.ownerIndex);
        assertEquals(0x80000, body.flags & 0x80000);
    }
}
