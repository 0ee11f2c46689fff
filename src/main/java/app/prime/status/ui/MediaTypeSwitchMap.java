package app.prime.status.ui;

import app.prime.status.ui.GalleryFragment.Companion.MediaType;

/**
 * Switch lookup table that maps media type constants to case indices.
 */
public final class MediaTypeSwitchMap {

    /**
     * Unset MediaType constants stay 0, matching no case.
     */
    public static final int[] MEDIA_TYPE_CASES = new int[MediaType.values().length];

    static {
        // Indexed by ordinal, so reordering the enum keeps these case numbers.
        MEDIA_TYPE_CASES[MediaType.IMAGE.ordinal()] = 1;
        MEDIA_TYPE_CASES[MediaType.VIDEO.ordinal()] = 2;
    }
}
