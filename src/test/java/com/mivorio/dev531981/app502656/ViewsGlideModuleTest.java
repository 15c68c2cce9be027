/*
 * Parses the app manifest with Glide's ManifestParser and checks that it declares exactly one
 * GlideModule, which must be GlideConfiguration. It then builds the Glide singleton so that the
 * module's options are applied without error.
 */
package com.mivorio.dev531981.app502656;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Glide finds the app's module through the manifest's meta-data, as Glide 3 looks it up. */
@RunWith(RobolectricTestRunner.class)
public class ViewsGlideModuleTest {
    @Test
    public void glideLoadsGlideConfigurationFromTheManifest() {
        Context context = RuntimeEnvironment.getApplication();

        List<GlideModule> modules = new ManifestParser(context).parse();

        // A second module declared in the manifest would fail this count.
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        // Glide.get applies the module's options while it builds Glide.
        assertNotNull(Glide.get(context));
    }
}
