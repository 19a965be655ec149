/*
 * Orders okio Path objects by file name using Kotlin's compareValues; both arguments are cast to
 * Path, so other types throw.
 */
package com.selrolix.mdk.sensor;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import okio.Path;

public final class UsageLogComparator implements Comparator
{
    @Override
    public final int compare(final Object a, final Object b)
    {
        return ComparisonsKt.compareValues(((Path)a).name(), ((Path)b).name());
    }
}
