package com.mivorio.dev711371.app835458;

/** Stand-in for the ad service's settings (not rebuilt): the placements the screens name. */
public final class AdConfig {
    private AdConfig() {
    }

    public enum AdPlacement {
        CONTENT
    }
}
