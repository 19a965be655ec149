/*
 * A checked exception type that adds no fields, constructors or methods of its own.
 */
package com.selrolix.mdk.sensor;

public final class MdkException2 extends Exception {
}
