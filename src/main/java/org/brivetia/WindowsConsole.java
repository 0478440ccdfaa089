/*
 * On a native image, sets java.home to the executable's directory when it is unset, then on
 * Windows binds System.out and System.err to the parent process's console when standard output has
 * no handle. The Win32 calls are bound through GraalVM @CFunction.
 */
package org.brivetia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.ProcessProperties;
import org.graalvm.nativeimage.c.function.CFunction;
import org.graalvm.word.PointerBase;

/**
 * Attaches a native executable to the parent process's console on Windows.
 */
final class WindowsConsole {
    private static final int ATTACH_PARENT_PROCESS = -1;
    private static final int STD_OUTPUT_HANDLE = -11;

    private WindowsConsole() { }

    @CFunction(value = "AttachConsole", transition = CFunction.Transition.NO_TRANSITION)
    private static native int attachConsole(int processId);

    @CFunction(value = "GetStdHandle", transition = CFunction.Transition.NO_TRANSITION)
    private static native PointerBase getStdHandle(int handleId);

    static void attachParentConsole() {
        if (System.getProperty("java.home") == null) {
            String executable = ProcessProperties.getExecutableName();
            if (executable != null)
                System.setProperty("java.home", new File(executable).getAbsoluteFile().getParent());
        }
        if (!Platform.includedIn(Platform.WINDOWS.class)) return;
        // Standard output already has a console handle.
        if (getStdHandle(STD_OUTPUT_HANDLE).isNonNull()) return;
        // AttachConsole returns zero on failure, for example when the parent has no console;
        // output is then left unchanged.
        if (attachConsole(ATTACH_PARENT_PROCESS) == 0) return;
        try {
            // CONOUT$ is the Windows name for the attached console's output; both streams
            // autoflush so lines appear immediately.
            System.setOut(new PrintStream(new FileOutputStream("CONOUT$"), true));
            System.setErr(new PrintStream(new FileOutputStream("CONOUT$"), true));
            System.out.println();
        } catch (Exception ignored) {
            // Console output is best effort.
        }
    }
}
