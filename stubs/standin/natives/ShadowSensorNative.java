// Stand-in for the fpc1080_jni library: enrols and verifies swipes by comparing the swiped images.
package standin.natives;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ralvatra.fpc1080Mobile.SensorNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;

/**
 * A swipe arrives as 128-pixel rows. Its template is the grey mean of every 4x4 block; two
 * templates match when their blocks correlate at MATCH or more over the rows both cover.
 */
@Implements(value = SensorNative.class, isInAndroidSdk = false)
public class ShadowSensorNative {
    private static final int WIDTH = 128, BLOCK = 4, MIN_ROWS = 32;
    private static final double MATCH = 0.8;
    private static volatile boolean shouldExit;
    private static Object[] loadedTemplates = new Object[0];
    /** The swipe-by-swipe enrolment (EnrolReset, Enrol, GetTemplate): its first template and the sum of the agreeing ones. */
    private static byte[] enrolFirst;
    private static int[] enrolSum;
    private static int enrolGood;

    @Implementation
    protected static void Init() {
    }

    @Implementation
    protected static void SetShouldExit(boolean exit) {
        shouldExit = exit;
    }

    /** Swipes until swipeCount of them agree with the first; returns their mean template. */
    @Implementation
    protected static byte[] EnrolNative(int swipeCount) {
        call("notifyStartToEnrol");
        EnrolReset();
        while (enrolGood < swipeCount) {
            byte[] image = SensorNative.waitForFingerPresent();
            if (image == null || shouldExit) {
                call("notifyStopEnrol");
                return null;
            }
            call("notifyProcessing");
            if (agrees(template(image)))
                call("notifyGoodSwipe", enrolGood * 100 / swipeCount, length(), image.length, time());
            else
                call("notifyQuestionalbeSwipe", length(), image.length, time());
        }
        call("notifyFinishEnrol");
        return GetTemplate();
    }

    /** One swipe against the templates (index = finger number); -1 asks for another swipe. */
    @Implementation
    protected static int VerifyNative(Object[] templateList, boolean loadTemplates) {
        if (loadTemplates)
            loadedTemplates = templateList;
        byte[] image = SensorNative.waitForFingerPresent();
        if (image == null || shouldExit)
            return 0;
        call("notifyProcessing");
        double[] best = best(template(image));
        int score = (int) Math.round(best[1] * 100);
        if (best[1] >= MATCH) {
            call("notifyGrant", (int) best[0], length(), image.length, time(), score);
            return (int) best[0];
        }
        call("notifyForbid", length(), image.length, time(), score);
        return -1;
    }

    @Implementation
    protected static void EnrolReset() {
        enrolFirst = null;
        enrolSum = null;
        enrolGood = 0;
    }

    /** One swipe (rows up to the first blank one) of the running enrolment; false when it does not agree with the first. */
    @Implementation
    protected static boolean Enrol(byte[] rawData) {
        return agrees(template(swiped(rawData)));
    }

    /** The mean of the agreeing swipes. */
    @Implementation
    protected static byte[] GetTemplate() {
        byte[] mean = new byte[enrolSum == null ? 0 : enrolSum.length];
        for (int i = 0; i < mean.length; i++)
            mean[i] = (byte) (enrolSum[i] / enrolGood);
        return mean;
    }

    /** Loads the templates; each handle is its index. */
    @Implementation
    protected static int[] SetTemplate(Object[] templateList) {
        loadedTemplates = templateList;
        int[] handles = new int[templateList.length];
        for (int i = 0; i < handles.length; i++)
            handles[i] = i;
        return handles;
    }

    /** One swipe against the loaded templates (the handles SetTemplate gave name them all): the best match, or -1. */
    @Implementation
    protected static int Verify(byte[] rawData, int[] handles) {
        double[] best = best(template(swiped(rawData)));
        return best[1] >= MATCH ? (int) best[0] : -1;
    }

    /** Adds the swipe's template to the running enrolment when it agrees with the first one. */
    private static boolean agrees(byte[] template) {
        if (template == null || (enrolFirst != null && similarity(enrolFirst, template) < MATCH))
            return false;
        if (enrolFirst == null) {
            enrolFirst = template;
            enrolSum = new int[template.length];
        }
        for (int i = 0; i < enrolSum.length; i++)
            enrolSum[i] += i < template.length ? template[i] & 0xFF : enrolFirst[i] & 0xFF;
        enrolGood++;
        return true;
    }

    /** The loaded template most like this one: its index (-1 for none) and score. */
    private static double[] best(byte[] template) {
        double[] best = { -1, -1 };
        for (int i = 0; template != null && i < loadedTemplates.length; i++) {
            double score = loadedTemplates[i] == null ? -1 : similarity((byte[]) loadedTemplates[i], template);
            if (score > best[1]) {
                best[0] = i;
                best[1] = score;
            }
        }
        return best;
    }

    /** The swiped rows of a raw buffer, which the scanner leaves 0xFF past the swipe. */
    private static byte[] swiped(byte[] rawData) {
        int rows = 0;
        while ((rows + 1) * WIDTH <= rawData.length && !blank(rawData, rows * WIDTH))
            rows++;
        return java.util.Arrays.copyOf(rawData, rows * WIDTH);
    }

    private static boolean blank(byte[] rawData, int at) {
        for (int i = at; i < at + WIDTH; i++)
            if (rawData[i] != (byte) 0xFF)
                return false;
        return true;
    }

    /** Draws the swiped rows into the 128-wide ALPHA_8 bitmap; returns the row count. */
    @Implementation
    protected static int AssembleImages(Bitmap outputBitmap, byte[] image, int length) {
        int rows = length / WIDTH;
        try {
            int shown = Math.min(rows, outputBitmap.getHeight());
            int[] pixels = new int[WIDTH * shown];
            for (int i = 0; i < pixels.length; i++)
                pixels[i] = Color.argb(255 - (image[i] & 0xFF), 0, 0, 0);
            if (shown > 0)
                outputBitmap.setPixels(pixels, 0, WIDTH, 0, 0, WIDTH, shown);
        } catch (RuntimeException e) {
            // No bitmap yet, or the main thread recycled it meanwhile: the rows are still counted.
        }
        return rows;
    }

    /** Paints the ALPHA_8 swipe (second) into the ARGB bitmap (first) in the given colour. */
    @Implementation
    protected static boolean ColorSpaceConvert(Bitmap colored, Bitmap swipe, int color) {
        if (colored == null || swipe == null || colored.isRecycled() || swipe.isRecycled())
            return false;
        int w = Math.min(colored.getWidth(), swipe.getWidth()), h = Math.min(colored.getHeight(), swipe.getHeight());
        int[] pixels = new int[w * h];
        swipe.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = (Color.alpha(pixels[i]) << 24) | (color & 0xFFFFFF);
        colored.setPixels(pixels, 0, w, 0, 0, w, h);
        return true;
    }

    static byte[] template(byte[] image) {
        int rows = image.length / WIDTH / BLOCK * BLOCK;
        if (rows < MIN_ROWS)
            return null;
        int columns = WIDTH / BLOCK;
        byte[] template = new byte[columns * rows / BLOCK];
        for (int by = 0; by < rows / BLOCK; by++) {
            for (int bx = 0; bx < columns; bx++) {
                int sum = 0;
                for (int y = 0; y < BLOCK; y++)
                    for (int x = 0; x < BLOCK; x++)
                        sum += image[(by * BLOCK + y) * WIDTH + bx * BLOCK + x] & 0xFF;
                template[by * columns + bx] = (byte) (sum / (BLOCK * BLOCK));
            }
        }
        return template;
    }

    /** Pearson correlation of the blocks both templates cover. */
    static double similarity(byte[] a, byte[] b) {
        int n = Math.min(a.length, b.length);
        double sa = 0, sb = 0, saa = 0, sbb = 0, sab = 0;
        for (int i = 0; i < n; i++) {
            int x = a[i] & 0xFF, y = b[i] & 0xFF;
            sa += x;
            sb += y;
            saa += x * x;
            sbb += y * y;
            sab += x * y;
        }
        double va = saa - sa * sa / n, vb = sbb - sb * sb / n;
        return n == 0 || va <= 0 || vb <= 0 ? 0 : (sab - sa * sb / n) / Math.sqrt(va * vb);
    }

    private static int length() {
        return (Integer) call("getFingerprintImageRealLength");
    }

    private static long time() {
        return (Long) call("getTotalTime");
    }

    /** The library calls back into SensorNative's private static methods. */
    private static Object call(String name, Object... args) {
        for (Method method : SensorNative.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(null, args);
                } catch (Exception e) {
                    throw new IllegalStateException(name, e);
                }
            }
        }
        throw new IllegalStateException("no " + name);
    }
}
