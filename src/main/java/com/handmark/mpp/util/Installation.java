/*
 * Returns an id kept per install: the first call writes a random UUID to a file in the app's files
 * directory, and every call reads it from there once per process, then returns the cached value.
 */
package com.handmark.mpp.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * An id made once per install and kept in a file of the app's own.
 */
public class Installation {
    private static final String INSTALLATION = "INSTALLATION";
    private static String sID = null;

    public static synchronized String id(Context context) {
        if (sID == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists()) {
                    Files.write(installation.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
                }
                // Read back even right after writing, so the id returned matches the file; an
                // IOException is rethrown unchecked and leaves sID null, so the next call tries
                // again.
                sID = new String(Files.readAllBytes(installation.toPath()), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return sID;
    }
}
