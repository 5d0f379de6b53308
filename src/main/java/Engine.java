import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Random;

/**
 * The engine's side of the game: fixed-point math, archives and the device's state. There is no
 * device here: frame time, screen size and the pointer are plain state that the game's loop (or a
 * test) sets. Archives are resource folders: entry k of archive "/12" is the file 12/k on the
 * class path.
 */
public final class Engine {

    /** Milliseconds the current frame lasts. */
    static int frameTime;
    /** sin and cos results are scaled by unit: sin(64) == unit. */
    static final int unit = 256;
    /** The atan2 index of straight down (0, +y). */
    static final int angleOffset = 64;

    static int width = 240;
    static int height = 320;
    static boolean pointerDown;
    static int pointerX;
    static int pointerY;

    private static final int[] SINES = new int[256];
    private static final Random RANDOM = new Random();
    private static String archive;

    static {
        for (int k = 0; k < 256; k++) {
            SINES[k] = (int) Math.round(Math.sin(k * Math.PI / 128) * unit);
        }
    }

    private Engine() {
    }

    static void openArchive(String path) {
        archive = path;
    }

    /** Returns the bytes of entry k of the open archive; a missing entry throws. */
    static byte[] readEntry(int k) {
        // With no archive open the name begins with "null".
        String name = archive + "/" + k;
        try (InputStream in = Engine.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException("no archive entry " + name);
            }
            return in.readAllBytes();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    static void closeArchive() {
        archive = null;
    }

    static int abs(int value) {
        // Integer.MIN_VALUE comes back negative.
        return value < 0 ? -value : value;
    }

    /** Sine of index i (256 a turn), scaled by unit. */
    static int sin(int i) {
        return SINES[i & 255];
    }

    static int cos(int i) {
        // This parses as (i + 64) & 255: a quarter turn ahead of sin. Any int, negative too, wraps
        // into the table.
        return SINES[i + 64 & 255];
    }

    static int sqrt(int value) {
        return (int) Math.sqrt(value);
    }

    /** The index (0..255 a turn) of the direction (x, y); (1, 0) is 0 and (0, 1) is 64. */
    static int atan2(int x, int y) {
        // Math.atan2 takes y first. The result is rounded and wrapped, so (0, -1) gives -64, that
        // is 192, and (-1, 0) gives 128.
        return (int) Math.round(Math.atan2(y, x) * 128 / Math.PI) & 255;
    }

    /** Entity angles run 256 a degree. */
    static int toAngle(int degrees) {
        return degrees * 256;
    }

    static int normalizeAngle(int angle) {
        // 92160 is 360 * 256. floorMod keeps negatives in range, so -256 becomes 91904.
        return Math.floorMod(angle, 92160);
    }

    static boolean sameSign(int a, int b) {
        return (a ^ b) >= 0;
    }

    /** A random number in min..max-1. */
    static int random(int min, int max) {
        // max must exceed min, since Random.nextInt throws on a bound of 0 or less.
        return min + RANDOM.nextInt(max - min);
    }

    static boolean isPointerDown() {
        return pointerDown;
    }

    static boolean isPointerIn(int x, int y, int w, int h) {
        return pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h;
    }

    static int screenWidth() {
        return width;
    }

    static int screenHeight() {
        return height;
    }
}
