/*
 * Holds one static, insertion-ordered map from String keys to Integer values, shared by every
 * caller.
 */
package com.selrolix.mdk.sensor;

import java.util.LinkedHashMap;

public abstract class BleEmitterRegistry {
   public static final LinkedHashMap<String, Integer> registry = new LinkedHashMap<>();
}
