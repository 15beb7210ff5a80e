/*
 * Checks by reflection that the Glide instance for the application decodes with PREFER_ARGB_8888.
 * getDecodeFormat is not public, hence setAccessible.
 */
package com.mivorio.dev601399.app1046429;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void manifestModuleMakesGlideDecodeArgb8888() throws Exception {
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(TestSupport.app())));
    }
}
