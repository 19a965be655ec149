package com.selrolix.mdk.sensor;

import com.selrolix.SelroLixCore;
import com.selrolix.mdk.MdkException;

public abstract class CoreResultUtils {
    // A non-zero native result is split into its upper and lower 16 bits and thrown with the core's last error message
    public static void throwIfError(int result) throws MdkException.Core {
        if (result == 0) {
            return;
        }
        // For example, 0x00020005 gives 2 and 5. Because >> keeps the sign, -1 gives -1 and 65535.
        throw MdkException.Companion.toCoreException$com_selrolix_mdk(result >> 16, result & 65535, SelroLixCore.INSTANCE.gipsGetLastErrorMessage());
    }
}
