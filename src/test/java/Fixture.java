/** Loads the shipped tables and a level of world 0 as the game's loop does, at 20 ms a frame. */
final class Fixture {

    private Fixture() {
    }

    static void load(int mode, int level) {
        Game.gameMode = mode;
        Game.worldIndex = 0;
        Game.levelIndex = level;
        Game.paused = false;
        Game.baseScore = 0;
        // Tests count frames at 20 ms each, so 25 frames are 500 ms.
        Engine.frameTime = 20;
        SpriteUpdater.loadTables();
        SpriteUpdater.loadConfig();
    }

    static void frames(int count, Runnable job) {
        for (int k = 0; k < count; k++) {
            job.run();
        }
    }
}
