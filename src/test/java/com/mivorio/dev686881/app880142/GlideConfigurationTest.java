package com.mivorio.dev686881.app880142;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideReadsTheModuleFromTheManifestAndAppliesIt() throws Exception {
        // Glide 3 finds its modules in the manifest's meta-data when it is first asked for.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        // Glide's own default is PREFER_RGB_565; only GlideConfiguration sets ARGB_8888.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }
}
