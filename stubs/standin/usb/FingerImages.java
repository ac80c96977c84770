// Stand-in for real fingers on the scanners: grey ridge patterns that a run picks by number.
package standin.usb;

/** The same number always gives the same finger; different numbers give unrelated patterns. */
public final class FingerImages {
    private FingerImages() {
    }

    /** Row-major grey levels around 100 (ridges 40, valleys 160). */
    public static byte[] finger(int number, int width, int height) {
        java.util.Random random = new java.util.Random(number * 7919L + 17);
        double coreX = width * (0.2 + 0.6 * random.nextDouble());
        double coreY = height * (0.2 + 0.6 * random.nextDouble());
        double period = 10 + 6 * random.nextDouble();
        double angle = Math.PI * random.nextDouble();
        double twist = 0.5 + random.nextDouble();
        byte[] image = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double dx = x - coreX, dy = y - coreY;
                double r = Math.sqrt(dx * dx + dy * dy);
                double phase = 2 * Math.PI * r / period + twist * Math.sin(Math.atan2(dy, dx) + angle);
                image[y * width + x] = (byte) (100 + 60 * Math.sin(phase));
            }
        }
        return image;
    }
}
