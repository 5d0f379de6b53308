/*
 * Places entities beside the bodies of entity 0, runs one SpriteUpdater.checkCollisions pass and
 * checks the contact matrix, the score, and what bombs and special kinds do. Positions are in
 * 16.16 fixed point, set through Game.moveEntityTo.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Level 0 has entity 0 with bodies of kinds 1, 1, 2 at cells (0, 0), (1, 0), (1, 1), at 60, 100 px. */
class CollisionTest {

    private Entity holder;

    @BeforeEach
    void load() {
        Fixture.load(0, 0);
        holder = Game.entities[0];
    }

    /** Moves entity i so that its first body sits 16 px right of holder's body at cell (1, row). */
    private static void touch(int i, int row) {
        // The shift binds after the addition, so row 1 gives (100 + 16) << 16, level with the
        // holder's body at 116 px. x 92 px is 16 px right of that cell's 76 px.
        Game.moveEntityTo(i, 92 << 16, 100 + 16 * row << 16);
    }

    @Test
    void bodiesOfOneColourTouchingScoreTheirChainLessTwoToEachOwner() {
        // Entity 5: a kind 1 body and its child, which counts as kind 1.
        touch(5, 0);
        SpriteUpdater.checkCollisions();
        // Bit 1 of contacts[5][0] marks the contact, and the popup shows the same 4 points that
        // are added to baseScore.
        assertEquals(1, Game.contacts[5][0] & 1);
        assertEquals(4, Sprite.popupValue);
        assertEquals(4, Game.baseScore);
        assertEquals(5, Game.lastContactA);
        assertEquals(0, Game.lastContactB);
    }

    @Test
    void aChainOfTwoScoresNothingAndKindsSevenToNineResetBothRoots() {
        Entity bomb = Game.entities[6];
        // With zero charge the bomb does not go off, so this contact tests scoring only.
        bomb.charge = 0;
        touch(6, 1);
        SpriteUpdater.checkCollisions();
        assertEquals(0, Game.baseScore);

        Body special = bomb.bodies[0];
        // With kind 7 and state 1 on both sides, one more pass clears both states and adds 6
        // points.
        special.kind = 7;
        special.state = 1;
        holder.bodies[2].state = 1;
        SpriteUpdater.checkCollisions();
        assertEquals(0, special.state);
        assertEquals(0, holder.bodies[2].state);
        assertEquals(6, Game.baseScore);
    }

    @Test
    void aChargedBombDetonatesAndFreesTheBodiesNearTheContact() {
        Entity bomb = Game.entities[6];
        Body hit = holder.bodies[2];
        touch(6, 1);
        SpriteUpdater.checkCollisions();
        // Detonation uses up the charge, frees two of the holder's three bodies and scores
        // nothing.
        assertEquals(0, bomb.charge);
        assertEquals(1, holder.bodyCount);
        assertSame(Body.live[0], holder.bodies[0]);
        assertEquals(-1, hit.ownerIndex);
        assertEquals(0, Game.baseScore);
    }

    @Test
    void entitiesFarApartMarkNoContact() {
        SpriteUpdater.checkCollisions();
        for (byte[] row : Game.contacts) {
            for (byte contact : row) {
                assertEquals(0, contact);
            }
        }
    }
}
