package com.elrodex.bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceTestTest {
    @Test public void logsAndEndsWithDone() {
    }
}
