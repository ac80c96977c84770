package com.bralaro;

/**
 * Told when the manifest of an FQE package can't be read.
 */
interface ManifestListener {
    void onError(FQEListener.FqeError error, String message);
}
