/*
 * Runs the end-of-level result screen through SpriteUpdater.updateGameState. It counts
 * displayedScore up through numbered phases, places star sprites, shows items and reads a press on
 * the item rects. Setup loads resource 60 from archive /11, clears all items and pickup counts,
 * and sets a base of 7000 plus a bonus of 3000, so each count here ends at 10000. The same class
 * also drives updateTimers for the timed bonuses and the stage-type 3 time limit.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Level 0's stars need 5000, 8000 and 9500 points; item 20 is chosen at 20, 260 px (60 by 30). */
class ResultTest {

    @BeforeEach
    void load() {
        Fixture.load(0, 0);
        Engine.openArchive("/11");
        // Resource 60 is read while the archive is open, so this line must come before
        // closeArchive.
        Game.resources[60] = Game.loadResource(60, 1, false);
        Engine.closeArchive();
        for (int[][] screen : Game.items) {
            for (int[] item : screen) {
                Arrays.fill(item, 0);
            }
        }
        Arrays.fill(Game.pickupCounts, 0);
        Engine.pointerDown = false;
        Game.resultPhase = 0;
        Game.displayedScore = 0;
        Game.panelOffset = 0;
        Game.starSprite1 = null;
        Game.nextSelected = false;
        Game.savedResult = null;
        Game.baseScore = 7000;
        Game.bonusScore = 3000;
        Game.starThresholds[0] = 7000;
        Game.starThresholds[1] = 3000;
    }

    private static void press(int x, int y) {
        // The pointer is down for exactly one update, so each call is one tap.
        Engine.pointerDown = true;
        Engine.pointerX = x;
        Engine.pointerY = y;
        SpriteUpdater.updateGameState();
        Engine.pointerDown = false;
    }

    @Test
    void theScoreCountsUpThroughThePhasesWithItsStarsAndItemTwentyGoesOn() {
        Game.lastTouchTime = System.currentTimeMillis() - 2000;
        Sprite panel = Sprite.create(null, 0, 0, 0, 0, 5, 30, 0);
        SpriteUpdater.updateGameState();
        // The first frame adds 57 points and enters phaseFirst.
        assertEquals(57, Game.displayedScore);
        assertEquals(Game.phaseFirst, Game.resultPhase);
        // 57 points a frame: the 88th frame passes 5000.
        Fixture.frames(86, SpriteUpdater::updateGameState);
        assertNull(Game.starSprite1);
        // After 1 + 86 = 87 frames the score is 4959; the 88th frame makes 5016, past the 5000
        // star.
        SpriteUpdater.updateGameState();
        assertNotNull(Game.starSprite1);
        assertEquals(Game.phaseFirst, Game.resultPhase);
        Fixture.frames(40, SpriteUpdater::updateGameState);
        assertEquals(Game.phaseSecond, Game.resultPhase);
        assertTrue(Game.isItemVisible(7));
        assertFalse(Game.isItemVisible(10));
        Fixture.frames(47, SpriteUpdater::updateGameState);
        assertEquals(Game.phaseSecond, Game.resultPhase);
        // 175 frames give 9975. The 176th would give 10032, which is held at 10000 and completes
        // the count.
        SpriteUpdater.updateGameState();
        assertEquals(Game.phaseComplete, Game.resultPhase);
        assertEquals(10000, Game.displayedScore);
        // Star 2 waits 3 s after the last touch.
        assertNull(Game.starSprite2);
        Fixture.frames(60, SpriteUpdater::updateGameState);
        assertTrue(Game.isItemVisible(11));
        // The panel sprite on layer 5 moves up by the same 240 px that panelOffset reaches.
        assertEquals(240, Game.panelOffset);
        assertEquals(-240, panel.y);

        // The point 30, 270 lies inside item 20's 60 by 30 rect at 20, 260.
        press(30, 270);
        assertTrue(Game.nextSelected);
        assertArrayEquals(new int[] {0, 0, 10000}, Game.savedResult);
        assertEquals(30, Game.nextScreen);
        assertNull(Game.starSprite1);
    }

    @Test
    void aPressCompletesTheCountAndInModeTwoItemTwentyRetries() {
        Game.gameMode = 2;
        Game.bonusAvailable = true;
        // A press anywhere during the count jumps straight to the full score.
        press(5, 5);
        assertEquals(10000, Game.displayedScore);
        assertEquals(Game.phaseComplete, Game.resultPhase);
        // Half a second later the bonus is shown, then the tally counts from the base score.
        Fixture.frames(26, SpriteUpdater::updateGameState);
        assertEquals(Game.phaseBonus, Game.resultPhase);
        Fixture.frames(11, SpriteUpdater::updateGameState);
        assertEquals(Game.phaseTally, Game.resultPhase);
        // In integer maths 3000 * 92 / 2000 is 138, so the tally stands at 7138.
        assertEquals(7000 + 3000 * 92 / 2000, Game.tallyScore);
        Fixture.frames(21, SpriteUpdater::updateGameState);
        assertEquals(Game.phaseFinished, Game.resultPhase);
        assertEquals(10000, Game.tallyScore);
        press(30, 270);
        // In mode 2 the same item retries instead of going on, and the result is still saved.
        assertTrue(Game.retrySelected);
        assertFalse(Game.nextSelected);
        assertNotNull(Game.savedResult);
    }

    @Test
    void aCountedPickupStartsBonusThreeOnceAndItEndsAfterItsTime() {
        Game.stageType = 3;
        Game.powerUpType = -1;
        SpriteUpdater.incrementCounter(3);
        // The counted pickup turns bonus 3 on at the next timer update, resets the count to 0 and
        // doubles spawnRate.
        SpriteUpdater.updateTimers();
        assertTrue(Game.bonus3Active);
        assertEquals(1, Game.bonusFlags[3]);
        assertEquals(0, Game.pickupCounts[3]);
        assertEquals(2, Game.spawnRate);
        assertEquals(681, Sprite.popupId);
        Sprite.popupId = -1;
        // Counting the starting update, that makes BONUS_TIME / 20 - 1 updates with the bonus
        // still active. The next update ends it and sets spawnRate back to 1.
        Fixture.frames(Game.BONUS_TIME / 20 - 2, SpriteUpdater::updateTimers);
        assertTrue(Game.bonus3Active);
        SpriteUpdater.updateTimers();
        assertFalse(Game.bonus3Active);
        assertEquals(1, Game.spawnRate);
        assertEquals(1, Game.speedLevel);
        SpriteUpdater.updateTimers();
        // The count was reset, so no popup starts a second bonus.
        assertEquals(-1, Sprite.popupId);
    }

    @Test
    void inStageTypeThreeWithAPowerUpTheTimeLimitExpiresOnce() {
        Fixture.load(3, 1);
        Game.stageTimer = 0;
        Game.messageId = -1;
        Game.bonus4Active = true;
        int bodies = Body.liveCount;
        Fixture.frames(499, SpriteUpdater::updateTimers);
        assertEquals(-1, Game.messageId);
        // Meanwhile bonus 4 drops a body on every frame that takes its timer past 300 ms.
        assertEquals(bodies + 499 / 16, Body.liveCount);
        SpriteUpdater.updateTimers();
        // The 500th update, 10000 ms at 20 ms a frame, shows message 643 and ends bonus 4.
        assertEquals(643, Game.messageId);
        assertFalse(Game.bonus4Active);
        Game.messageId = -1;
        Fixture.frames(10, SpriteUpdater::updateTimers);
        assertEquals(-1, Game.messageId);
    }
}
