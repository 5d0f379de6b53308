/*
 * Drives one carrier through its numbered states by calling SpriteUpdater.updateAnimation once a
 * frame, and checks where it flies, what it does to the target body and what ends up in the host's
 * slot. The setup fills every per-carrier array at index 0 by hand, so each test starts in state 1
 * with a 500 ms flight from -50, 160 px. States 2 to 5 are reached only through the updates, and
 * state 0 ends the run.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Carrier 0 flies from the left at a body of entity 1 (150, 166 px) to entity 0's body at 60, 100. */
class CarrierTest {

    private Body target;
    private Body host;

    @BeforeEach
    void send() {
        Fixture.load(0, 0);
        Game.difficulty = 0;
        target = Game.entities[1].bodies[1];
        host = Game.entities[0].bodies[0];
        // State 1 with carrierTimer equal to carrierDuration is the start of the approach, so the
        // first update in the first test still leaves the carrier at x -50.
        Game.carrierState[0] = 1;
        Game.carrierTimer[0] = Game.carrierDuration[0] = 500;
        Game.carrierStartX[0] = -50;
        Game.carrierStartY[0] = 160;
        Game.carrierTarget[0] = target;
        Game.carrierHost[0] = host;
        Game.carrierSlot[0] = 1;
        Game.carrierForced[0] = false;
        Game.carrierFromLeft[0] = true;
        Game.cargoType[0] = target.kind;
        // Both sprites start at the carrier's start point; the tests only read their visibility.
        Game.carrierSprites[0] = Sprite.create(null, 0, -50, 160, 0, 0, 20, 0);
        Game.cargoSprites[0] = Sprite.create(null, 0, -50, 160, 0, 0, 20, 0);
    }

    /** Steps carrier 0 while it stays in state; returns the frames that took. */
    private static int framesIn(int state) {
        int frames = 0;
        // The 500-frame cap ends the loop if the carrier stays in state. A carrier that is not in
        // state on entry returns 0 without being stepped.
        while (Game.carrierState[0] == state && frames < 500) {
            SpriteUpdater.updateAnimation(0);
            frames++;
        }
        return frames;
    }

    @Test
    void aCarrierFliesToItsTargetHoversCarriesItToTheHostSlotAndLeaves() {
        SpriteUpdater.updateAnimation(0);
        assertEquals(-50, Game.carrierX[0]);
        // The first update plus these 24 make 25 frames, which at 20 ms a frame is the 500 ms put
        // in carrierTimer.
        assertEquals(24, framesIn(1));
        assertEquals(150, Game.carrierX[0]);
        assertEquals(166, Game.carrierY[0]);
        // Table 63 row 20: 300 ms.
        assertEquals(15, framesIn(2));
        // Once lifted, the target has no owner (-1) and carries flag bit 0x10000, and entity 1
        // keeps only one body.
        assertEquals(-1, target.ownerIndex);
        assertEquals(0x10000, target.flags & 0x10000);
        assertEquals(1, Game.entities[1].bodyCount);
        framesIn(3);
        framesIn(4);
        // After states 3 and 4, the host's slot 1 (the value in carrierSlot) holds a body of the
        // target's kind. That body is owned by entity 0 and links back to the host through its
        // slot 3.
        Body cargo = host.slots[1];
        assertEquals(target.kind, cargo.kind);
        assertEquals(0, cargo.ownerIndex);
        assertEquals(1, cargo.row);
        assertSame(host, cargo.slots[3]);
        assertTrue(Arrays.asList(Game.entities[0].bodies).contains(cargo));
        assertFalse(Game.cargoSprites[0].visible);
        framesIn(5);
        assertEquals(0, Game.carrierState[0]);
        assertFalse(Game.carrierSprites[0].visible);
    }

    @Test
    void aTargetReleasedWhileItApproachesTurnsTheCarrierAway() {
        Fixture.frames(5, () -> SpriteUpdater.updateAnimation(0));
        int x = Game.carrierX[0];
        // Releasing the target mid-flight sends the carrier to state 5 on the next update without
        // moving it further, and nothing is placed in the host's slot.
        Game.detachBody(target);
        SpriteUpdater.updateAnimation(0);
        assertEquals(5, Game.carrierState[0]);
        assertEquals(x, Game.carrierX[0]);
        framesIn(5);
        assertEquals(0, Game.carrierState[0]);
        assertNull(host.slots[1]);
    }

    @Test
    void aForcedCarrierTakesItsTargetAndLeavesWithIt() {
        // A forced carrier goes from hovering straight to state 5 with its cargo sprite still
        // shown, and the host's slot stays empty.
        Game.carrierForced[0] = true;
        framesIn(1);
        framesIn(2);
        assertEquals(5, Game.carrierState[0]);
        assertEquals(-1, target.ownerIndex);
        assertEquals(1, Game.entities[1].bodyCount);
        assertTrue(Game.cargoSprites[0].visible);
        framesIn(5);
        assertEquals(0, Game.carrierState[0]);
        assertNull(host.slots[1]);
    }
}
