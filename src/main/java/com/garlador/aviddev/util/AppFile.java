package com.garlador.aviddev.util;

import java.io.File;

/**
 * A file to upload and the mime type its part is sent with.
 */
public class AppFile {

    private final File file;
    private final String mimeType;

    public AppFile(File file, String mimeType) {
        // Both values are taken as given; nothing here checks that the file exists.
        this.file = file;
        this.mimeType = mimeType;
    }

    public File getFile() {
        return file;
    }

    public String getMimeType() {
        return mimeType;
    }
}
