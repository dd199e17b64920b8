package com.mivorio.dev711371.app835458;

import android.os.ParcelFileDescriptor;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Host shim for tests that play bundled sounds: closing an asset's descriptor makes Robolectric
 * move the private field of java.io.FileDescriptor, which Java 17 refuses without
 * "--add-opens java.base/java.io=ALL-UNNAMED" on the test JVM. Such a close is left to the GC.
 */
@Implements(ParcelFileDescriptor.class)
public class HostFileDescriptorShadow extends ShadowParcelFileDescriptor {
    @Implementation
    @Override
    protected void close() throws IOException {
        try {
            super.close();
        } catch (RuntimeException e) {
            // InaccessibleObjectException: see above
        }
    }
}
