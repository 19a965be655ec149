/*
 * Holds a fixed reference to one SensorHub, set once at construction.
 */
package com.selrolix.mdk.sensor;

public final class SessionHolder
{
    public final SensorHub session;

    public SessionHolder(final SensorHub session)
    {
        super();
        this.session = session;
    }
}
