// Stand-in for Fabric (not served): one SDK started through Fabric.
package io.fabric.sdk.android;

public abstract class Kit {
}
