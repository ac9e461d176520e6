/*
 * Part of the device stand-in (see Device): Robolectric's own shadow of ViewAnimator keeps the
 * displayed child apart from the one the framework's code reads, so that removing a page leaves
 * the flipper showing nothing. This shadow implements nothing, so that ViewAnimator runs its real
 * code, as on a device. Registered in robolectric.properties.
 */
package com.ixdalio.stubs.device;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
