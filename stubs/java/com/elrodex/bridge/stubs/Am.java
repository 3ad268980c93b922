/*
 * Stand-in for `adb shell am` on the device: `stubs/am 'start -n ...' 'broadcast -n ...'` runs each
 * argument as one command, in order, on one Device in Robolectric, and then lets the device run
 * until its components are done or the time (elrodex.am.seconds, 60 by default) is up.
 */
package com.elrodex.bridge.stubs;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Am {

    public static void main(String[] args) {
        System.setProperty("elrodex.am", String.join("\u0001", args));
        Result result = new JUnitCore().run(Am.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void device() throws Exception {
        String commands = System.getProperty("elrodex.am");
        if (commands == null) return;   // not run by stubs/am
        Device device = new Device(System.out);
        Duration most = Duration.ofSeconds(Long.getLong("elrodex.am.seconds", 60));
        for (String command : commands.split("\u0001")) {
            device.run(command);
            device.settle(most);
        }
    }
}
