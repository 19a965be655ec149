/*
 * Delivers radio sensor bytes to every listener registered on a SensorHub, on the hub's handler.
 * postRadioData posts a Runnable that later calls dispatchRadioData, which turns the sensor time
 * into an int index through the hub's time source and calls onRadioSensorData on each listener in
 * iteration order.
 */
package com.selrolix.mdk.sensor;

import android.os.Handler;

import java.util.Iterator;

public final class RadioDataForwarder
{
    public final SensorHub session;

    public RadioDataForwarder(final SensorHub session)
    {
        super();
        this.session = session;
    }

    public static final void dispatchRadioData(final SensorHub hub, final long sensorTime, final byte[] data)
    {
        final int timestamp = hub.timeSource.indexFor(sensorTime);
        // fixed type code handed to every listener with the radio data
        final int type = 11;
        // Throws NullPointerException for null data before any listener is called.
        data.getClass();
        final Iterator<SensorListener> iterator = hub.listeners.iterator();
        while (iterator.hasNext())
        {
            final SensorListener listener = iterator.next();
            listener.onRadioSensorData(timestamp, type, data);
        }
    }

    public final void postRadioData(final long sensorTime, final byte[] data)
    {
        final Handler handler;
        final SensorHub hub;
        // With no handler on the hub, nothing is posted and the data is dropped.
        if ((handler = (hub = this.session).handler) != null)
        {
            handler.post(new Runnable() {
                public final void run()
                {
                    RadioDataForwarder.dispatchRadioData(hub, sensorTime, data);
                }
            });
        }
    }
}
