/*
 * Objects that write themselves to a DataOutputStream and read themselves back, given a version
 * number.
 */
package com.handmark.mpp.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface ISerializable {
    boolean Serialize(DataOutputStream writer) throws IOException;

    boolean Deserialize(DataInputStream reader, int version) throws IOException;
}
