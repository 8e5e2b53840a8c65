package com.valnonix.slim;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Resources made without a class loader (AppCompatActivity's TintResources, through the
 * deprecated constructor) load drawable classes named in XML with the system class loader. On a
 * phone that loader holds the framework; here it is the host JVM's, which has no framework classes
 * of the sandbox, so the framework's own ProgressBar drawable (AnimationScaleListDrawable) fails to
 * inflate. Such Resources get the sandbox's loader instead.
 */
@Implements(Resources.class)
public class ShadowSandboxResources extends ShadowResources {
    @RealObject
    private Resources realResources;

    @Implementation
    protected void __constructor__(ClassLoader classLoader) {
        Shadow.invokeConstructor(Resources.class, realResources, ClassParameter.from(ClassLoader.class,
                classLoader != null ? classLoader : Resources.class.getClassLoader()));
    }
}
