// Stand-in for the Fabric SDK, which cannot be had here: it only remembers the kits registered
// in this process, so Answers.getInstance() can find its kit. Nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private static Fabric singleton;

    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits.clone();
    }

    /** Registers the kits once per process; a later call keeps the first registration. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(kits);
        }
        return singleton;
    }

    /** Returns the registered kit of the given type, or null when there is none. */
    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        // Gives null before with is called, whereas the SDK's getKit throws IllegalStateException.
        if (singleton == null) {
            return null;
        }
        for (Kit kit : singleton.kits) {
            if (type.isInstance(kit)) {
                return type.cast(kit);
            }
        }
        return null;
    }
}
