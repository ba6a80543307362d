// Stand-in for the Answers SDK (Fabric), which cannot be had here: events are written to the
// Android log (tag "Answers") instead of being sent to a server.
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
    public Answers() {
    }

    /** Returns the kit registered through Fabric.with; fails when none was registered. */
    public static Answers getInstance() {
        Answers answers = Fabric.getKit(Answers.class);
        if (answers == null) {
            throw new IllegalStateException("Must Initialize Fabric before using singleton()");
        }
        return answers;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", "Custom event: " + event.getEventName());
    }
}
