package com.alletec.doris.ext.ima;

/**
 * The {@code BuildConfig} class is a shim class so we can access build config data such as the
 * package name and build type.
 *
 * @hide
 */
@SuppressWarnings("checkstyle:HideUtilityClassConstructor")
public final class BuildConfig {

    /**
     * The package name of the exo doris lib.
     */
    public static final String LIBRARY_PACKAGE_NAME = "com.alletec.doris.ext.ima";

    /**
     * The name of the library.
     */
    public static final String LIBRARY_NAME = "ExoDoris - IMA";

    /**
     * The build type.
     */
    public static final String BUILD_TYPE = "release";

    /**
     * Whether or not this build is debuggable.
     */
    public static final boolean DEBUG = false;
}
