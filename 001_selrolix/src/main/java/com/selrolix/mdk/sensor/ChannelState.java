/*
 * Pairs an AuxFileInfo channel with a mutable enabled flag, stored as the inverse of the
 * constructor's disabled argument.
 */
package com.selrolix.mdk.sensor;

public final class ChannelState
{
    public final AuxFileInfo channel;
    public boolean enabled;

    public ChannelState(final AuxFileInfo channel, final boolean disabled)
    {
        this.channel = channel;
        this.enabled = !disabled;
    }
}
