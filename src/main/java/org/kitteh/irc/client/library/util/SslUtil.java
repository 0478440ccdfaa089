package org.kitteh.irc.client.library.util;

import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import javax.net.ssl.TrustManagerFactory;

/**
 * Lightweight SSL utilities.
 */
public final class SslUtil {
    /**
     * Utility holder with static methods only, so it is never instantiated.
     */
    private SslUtil() {
    }

    /**
     * Returns true if the trust manager factory is an {@link InsecureTrustManagerFactory}.
     *
     * @param trustManagerFactory the trust manager factory
     * @return true if insecure
     */
    public static boolean isInsecure(TrustManagerFactory trustManagerFactory) {
        // A plain instanceof test, so a null factory yields false and no exception.
        return trustManagerFactory instanceof InsecureTrustManagerFactory;
    }
}
