package com.misatro.mitun;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * main() for `mvn exec:java`: runs the AppRun scenario in this JVM (Robolectric is the app's host).
 * Steps come from -Dapp.steps=... or from the program arguments.
 * Ends with System.exit: Robolectric leaves a non-daemon "SDK 35 Main Thread" behind.
 */
public class RunApp {
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("app.steps", String.join(" ", args));
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result r = new JUnitCore().run(AppRun.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.out.println(r.wasSuccessful() ? "RUN OK" : "RUN FAILED");
        System.out.flush();
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
