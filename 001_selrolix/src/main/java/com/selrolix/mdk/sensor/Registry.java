/*
 * One static, insertion-ordered map from string keys to integers, shared by all code.
 */
package com.selrolix.mdk.sensor;

import java.util.LinkedHashMap;

public abstract class Registry {
   public static final LinkedHashMap<String, Integer> entries = new LinkedHashMap<>();
}
