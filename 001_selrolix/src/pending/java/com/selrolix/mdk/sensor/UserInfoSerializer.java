/*
 * Reads and writes a UserInfo as a structure of two required string elements, "username" at index
 * 0 and "password" at index 1. deserialize gathers the values either in one sequential pass or
 * index by index, recording each arrival as a mask bit. It then hands the mask and values to the
 * UserInfo mask constructor. serialize always writes both fields in index order. INSTANCE is the
 * one shared object that UserInfoCompanion returns.
 */
package com.selrolix.mdk.sensor;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.StringSerializer;

import org.jetbrains.annotations.NotNull;

public final class UserInfoSerializer implements GeneratedSerializer {

    @NotNull
    private static final SerialDescriptor descriptor;

    @NotNull
    public static final UserInfoSerializer INSTANCE = new UserInfoSerializer();

    static {
        // INSTANCE is already set when this block runs, since static initialisers execute in
        // source order; moving the block above the field would hand the descriptor a null owner.
        PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("com.selrolix.mdk.internal.dto.UserInfo", INSTANCE, 2);
        serialDescriptor.addElement("username", false);
        serialDescriptor.addElement("password", false);
        descriptor = serialDescriptor;
    }

    @Override // kotlinx.serialization.KSerializer, kotlinx.serialization.SerializationStrategy, kotlinx.serialization.DeserializationStrategy
    @NotNull
    public SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override // kotlinx.serialization.internal.GeneratedSerializer
    @NotNull
    public KSerializer[] childSerializers() {
        StringSerializer stringSerializer = StringSerializer.INSTANCE;
        return new KSerializer[]{stringSerializer, stringSerializer};
    }

    @Override // kotlinx.serialization.DeserializationStrategy
    @NotNull
    public UserInfo deserialize(@NotNull Decoder decoder) {
        int mask;
        String username;
        String password;
        SerialDescriptor desc = getDescriptor();
        CompositeDecoder composite = decoder.beginStructure(desc);
        // The format guarantees both elements in order here, so mask is set to 3 (bits 0 and 1)
        // without a per-element check.
        if (composite.decodeSequentially()) {
            username = composite.decodeStringElement(desc, 0);
            password = composite.decodeStringElement(desc, 1);
            mask = 3;
        } else {
            boolean reading = true;
            // bit n is set once element n has been read
            int readMask = 0;
            String readUsername = null;
            String readPassword = null;
            while (reading) {
                // -1 ends the loop; indices may come in any order, and a repeated index overwrites
                // the earlier value.
                int index = composite.decodeElementIndex(desc);
                if (index == -1) {
                    reading = false;
                } else if (index == 0) {
                    readUsername = composite.decodeStringElement(desc, 0);
                    readMask |= 1;
                } else if (index != 1) {
                    throw new UnknownFieldException(index);
                } else {
                    readPassword = composite.decodeStringElement(desc, 1);
                    readMask |= 2;
                }
            }
            mask = readMask;
            username = readUsername;
            password = readPassword;
        }
        composite.endStructure(desc);
        // Input with only "username" gives mask 1 and a null password; the mask lets the
        // constructor see that element 1 was absent.
        return new UserInfo(mask, username, password);
    }

    @Override // kotlinx.serialization.SerializationStrategy
    public void serialize(@NotNull Encoder encoder, @NotNull Object value) {
        UserInfo userInfo = (UserInfo) value;
        SerialDescriptor desc = getDescriptor();
        CompositeEncoder composite = encoder.beginStructure(desc);
        // Both fields are written unconditionally, since neither element is marked optional in the
        // descriptor.
        composite.encodeStringElement(desc, 0, userInfo.username);
        composite.encodeStringElement(desc, 1, userInfo.password);
        composite.endStructure(desc);
    }
}
