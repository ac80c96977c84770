package utils;

/**
 * Bridge to the native SecretEngine library.
 */
public final class SecretEngine {
    static {
        // Runs once, when the class is first used; a missing library throws UnsatisfiedLinkError.
        System.loadLibrary("SecretEngine");
    }

    /**
     * Initialize the native engine.
     */
    public native static void init(String packageName, byte[] ServerKey1);
}
