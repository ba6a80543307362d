// Stand-in for the Fabric SDK, which cannot be had here: base type of the kits passed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
