package com.milefen.gaming.event;

import android.content.Context;

/**
 * An app lifecycle step; the event name is the type's name.
 */
public class LifecycleEvent extends CachedEvent {

    public enum LifecycleType {
        Activation,
        Launch,
        Background,
        Foreground
    }

    /**
     * For Gson when parse rebuilds a stored lifecycle event.
     */
    LifecycleEvent() {
    }

    public LifecycleEvent(Context context, LifecycleType type) {
        // The event name is the constant's name, e.g. "Launch".
        super(context, type.name());
    }
}
