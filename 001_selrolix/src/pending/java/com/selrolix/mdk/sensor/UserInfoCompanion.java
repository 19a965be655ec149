/*
 * Supplies the single shared UserInfoSerializer so UserInfo values can be encoded and decoded.
 */
package com.selrolix.mdk.sensor;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

public final class UserInfoCompanion {
    @NotNull
    public final KSerializer<UserInfo> serializer() {
        return UserInfoSerializer.INSTANCE;
    }
}
