/*
 * Opens an address in the default browser by running a platform launcher command, chosen from the
 * os.name property, and waiting for it to exit.
 */
package org.brivetia;

import java.io.IOException;
import java.net.URI;

final class BrowserLauncher {
    private BrowserLauncher() {
    }

    static void open(URI address) throws IOException {
        // Launcher output is discarded so an unread pipe cannot fill and stall the process.
        Process launcher = new ProcessBuilder(command(System.getProperty("os.name", ""), address))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        try {
            int status = launcher.waitFor();
            if (status != 0) {
                throw new IOException("Browser launcher exited with status " + status);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Browser launch interrupted", e);
        }
    }

    /**
     * Windows and Mac are matched by name prefix; every other system uses xdg-open.
     */
    static String[] command(String osName, URI address) {
        if (osName.startsWith("Windows")) {
            return new String[] { "rundll32", "url.dll,FileProtocolHandler", address.toString() };
        }
        if (osName.startsWith("Mac")) {
            return new String[] { "open", address.toString() };
        }
        return new String[] { "xdg-open", address.toString() };
    }
}
