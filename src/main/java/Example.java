/**
 * The game's loop in short: it loads the shipped tables, index, a level and its decorations, runs
 * some frames of the jobs with one carrier sent, then the result screen until it finishes, and
 * prints what they computed.
 */
public final class Example {

    private Example() {
    }

    public static void main(String[] args) {
        // 150 frames at 20 ms are three seconds of play.
        Engine.frameTime = 20;
        SpriteUpdater.loadTables();
        SpriteUpdater.loadIndex();
        SpriteUpdater.loadConfig();
        SpriteUpdater.loadLevel(false, 0);
        Engine.openArchive("/11");
        // Entry 60 of archive "/11" is the class path file 11/60.
        Game.resources[60] = Game.loadResource(60, 1, false);
        Engine.closeArchive();

        // A carrier from the left brings a body of entity 1's kind to entity 0's first body.
        Body target = Game.entities[1].bodies[1];
        Game.carrierState[0] = 1;
        // 500 ms is 25 frames at 20 ms a frame.
        Game.carrierTimer[0] = Game.carrierDuration[0] = 500;
        Game.carrierStartX[0] = -50;
        Game.carrierStartY[0] = 160;
        Game.carrierTarget[0] = target;
        Game.carrierHost[0] = Game.entities[0].bodies[0];
        // Slot 1 is the cell below the host.
        Game.carrierSlot[0] = 1;
        Game.carrierFromLeft[0] = true;
        Game.cargoType[0] = target.kind;
        Game.carrierSprites[0] = Sprite.create(null, 0, -50, 160, 0, 0, 20, 0);
        Game.cargoSprites[0] = Sprite.create(null, 0, -50, 160, 0, 0, 20, 0);
        // 200 px in 16.16.
        Game.aimRaw = 200 << 16;
        Game.pressedKeys.add(43);

        for (int frame = 1; frame <= 150; frame++) {
            // The player drags entity 5 against entity 0 for one frame.
            if (frame == 100) {
                // moveEntityTo takes 16.16 and places the bodies at once; the next frame moves
                // entity 5 away again.
                Game.moveEntityTo(5, 92 << 16, 100 << 16);
            } else if (frame == 101) {
                Game.moveEntityTo(5, 120 << 16, 200 << 16);
            }
            SpriteUpdater.updateTimers();
            SpriteUpdater.updateTrail();
            SpriteUpdater.updateSprites();
            SpriteUpdater.checkCollisions();
            SpriteUpdater.updateAnimation(0);
            // Prints at frames 50, 100 and 150.
            if (frame % 50 == 0) {
                System.out.println("frame " + frame + ": carrier state " + Game.carrierState[0] + " at " + Game.carrierX[0] + ", "
                        + Game.carrierY[0] + "; contact " + Game.lastContactA + "-" + Game.lastContactB + (Game.contacts[5][0] != 0 ? " now" : "")
                        + "; score " + Game.baseScore);
                for (int i = 0; i < Game.entityCount; i++) {
                    Entity entity = Game.entities[i];
                    System.out.println("  entity " + i + " type " + entity.type + " at " + (entity.x >> 16) + ", " + (entity.y >> 16) + " with "
                            + entity.bodyCount + " bodies" + (entity.active ? "" : ", out of play"));
                }
            }
        }
        StringBuilder trail = new StringBuilder("trail:");
        // Stops at the first hidden point.
        for (int k = 0; k < 10 && Game.trailVisible[k]; k++) {
            trail.append(' ').append(Game.trailPoints[k][0]).append(',').append(Game.trailPoints[k][1]);
        }
        System.out.println(trail);

        Game.bonusScore = 1000;
        Game.starThresholds[0] = Game.baseScore;
        Game.starThresholds[1] = Game.bonusScore;
        Game.bonusAvailable = true;
        int phase = -1;
        while (Game.resultPhase != Game.phaseFinished) {
            SpriteUpdater.updateGameState();
            // Prints once for each phase.
            if (Game.resultPhase != phase) {
                phase = Game.resultPhase;
                System.out.println("result phase " + phase + ": score " + Game.displayedScore + ", tally " + Game.tallyScore);
            }
        }
    }
}
