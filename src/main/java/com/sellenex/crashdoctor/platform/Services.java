/*
 * Finds the platform helper once, when Services is initialized, by asking ServiceLoader on this
 * class's loader for IPlatformHelper and keeping the first provider. If there is none,
 * initializing Services fails with the IllegalStateException.
 */
package com.sellenex.crashdoctor.platform;

import java.util.ServiceLoader;

/** The loader-specific helper named in the running jar's META-INF/services file. */
public final class Services {

    public static final IPlatformHelper PLATFORM = ServiceLoader
            .load(IPlatformHelper.class, Services.class.getClassLoader())
            .findFirst()
            .orElseThrow(() -> new IllegalStateException(
                    "No implementation of " + IPlatformHelper.class.getName() + " found in META-INF/services"));

    private Services() {}
}
