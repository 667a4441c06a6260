package com.zalrotia.sdk.utils;

import com.zalrotia.sdk.constants.LibraryVariants;

/**
 * The SDK variant this build is: PRO, with the StreamActivityPRO camera screen.
 */
public class LvgAppTypeSettings {
    public static LibraryVariants LIBRARY_VARIANT = LibraryVariants.PRO;
}
