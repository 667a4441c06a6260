/*
 * The SDK comes in either a BASE or a PRO variant.
 */
package com.zalrotia.sdk.constants;

public enum LibraryVariants {
    BASE, PRO
}
