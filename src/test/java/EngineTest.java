/*
 * Checks the angle, trigonometry, square root and archive helpers of Engine and Game against fixed
 * numbers.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class EngineTest {

    @Test
    void anglesAndFixedPointFollowTheConventions() {
        assertEquals(0, Engine.sin(0));
        // Engine.sin(64) equals unit, so Engine.sin takes a 256-step turn. Game.sinFixed(256) is
        // 65536, which is a 1024-step turn in 16.16.
        assertEquals(Engine.unit, Engine.sin(64));
        assertEquals(-Engine.unit, Engine.sin(192));
        assertEquals(Engine.unit, Engine.cos(0));
        assertEquals(-Engine.unit, Engine.cos(128));
        // Straight down is angle 0, and a pendulum's direction at angle a gives a back.
        assertEquals(0, Engine.atan2(0, 10) - Engine.angleOffset);
        assertEquals(20, Engine.atan2(-Engine.sin(20), Engine.cos(20)) - Engine.angleOffset);
        // toAngle gives 256 steps per degree, so 180 degrees is 46080 and a full turn is 92160.
        // normalizeAngle(-100) adds one turn to give 92060.
        assertEquals(46080, Engine.toAngle(180));
        assertEquals(92060, Engine.normalizeAngle(-100));
        // The root is truncated: 12 squared is 144 and 13 squared is 169.
        assertEquals(12, Engine.sqrt(150));
        assertEquals(0, Game.sinFixed(0));
        assertEquals(65536, Game.sinFixed(256));
        assertEquals(-65536, Game.cosFixed(512));
    }

    @Test
    void archiveEntriesAreReadBackAndAMissingOneRaises() {
        Engine.openArchive("/31");
        assertArrayEquals(new byte[] {0, 3, 1, 2, 3, 4, 5, 6, 7, 8, 9}, Engine.readEntry(0));
        // Reading an entry the archive does not hold raises IllegalStateException.
        assertThrows(IllegalStateException.class, () -> Engine.readEntry(1));
        Engine.closeArchive();
    }
}
