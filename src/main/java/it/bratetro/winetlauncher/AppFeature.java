package it.bratetro.winetlauncher;

/**
 * Class implementing this application's capabilities
 */

class AppFeature {

    /**
     * Read as a compile-time constant, so code guarded by it is dropped from builds while it stays
     * false.
     */
    static final boolean DEBUG_MODE = false;

}
