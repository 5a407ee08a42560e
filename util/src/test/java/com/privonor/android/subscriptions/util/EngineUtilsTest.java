/*
 * Checks that the engine spec starts as an empty string and that a value set through the static
 * setter reads back unchanged.
 */
package com.privonor.android.subscriptions.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EngineUtilsTest {

    @Test
    public void javaCallersUseStaticAccessors() {
        assertEquals("", EngineUtils.getEngineSpec());
        EngineUtils.setEngineSpec("unity 2022");
        assertEquals("unity 2022", EngineUtils.getEngineSpec());
    }
}
