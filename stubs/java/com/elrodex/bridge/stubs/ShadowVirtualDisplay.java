/*
 * Part of the device stand-in: keeps each virtual display an app makes, so that Device can post
 * the screen's frames onto its surface, as a device's display does.
 */
package com.elrodex.bridge.stubs;

import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.view.Display;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(VirtualDisplay.class)
public class ShadowVirtualDisplay {

    public static final List<VirtualDisplay> displays = new CopyOnWriteArrayList<>();

    @RealObject VirtualDisplay real;

    @Implementation
    protected void __constructor__(DisplayManagerGlobal global, Display display,
            IVirtualDisplayCallback token, Surface surface) {
        Shadow.invokeConstructor(VirtualDisplay.class, real,
                ClassParameter.from(DisplayManagerGlobal.class, global),
                ClassParameter.from(Display.class, display),
                ClassParameter.from(IVirtualDisplayCallback.class, token),
                ClassParameter.from(Surface.class, surface));
        displays.add(real);
    }
}
