/*
 * Converts byte arrays to Base64 text bytes and back through the Base64 helper. If conversion
 * throws, the error is logged and the input array is returned unchanged.
 */
package com.handmark.mpp.common;

import com.handmark.mpp.debug.Diagnostics;

public class ByteArrayCrypto  {
    String TAG = "secure";
    
    public ByteArrayCrypto(String aKeyphrase) {
    }
    
    public byte [] encrypt(byte[] p_dataBytes) {
        try {
            String base64Text = Base64.encode(p_dataBytes);
            // getBytes uses the platform default charset.
            p_dataBytes = base64Text.getBytes();
            } catch (Exception e) {
                Diagnostics.e(TAG, e.toString());
            }
            return p_dataBytes;
    }

    public byte [] decrypt(byte p_encryptedDataBytes []) {
            try {
            p_encryptedDataBytes = Base64.decode(p_encryptedDataBytes);
            } catch (Exception e) {
                Diagnostics.e(TAG, e.toString());
            }
            return p_encryptedDataBytes;
    }
  }
