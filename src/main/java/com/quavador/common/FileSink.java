package com.quavador.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The <code>FileSink</code> class is a simple file writer that
 * appends data to a file.
 */
public final class FileSink {

    private File file = null;
    private FileOutputStream stream = null;

    /**
     * Open a file with the given path to write data.
     *
     * @param path specify the file to write
     */
    public final synchronized void open(String path) {
        file = new File(path);
        File parent;
        // Missing parent directories are created first so the file can be opened; a bare file name
        // has no parent and skips this.
        if ((parent = file.getParentFile()) != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opened in append mode, so earlier contents are kept and every write goes to the end
            // of the file.
            stream = new FileOutputStream(file, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Write a array of bytes to the file you opened. Nothing is written when no file is open,
     * such as after an open that failed.
     *
     * @param data the bytes to write
     * @see #open(String)
     */
    public final synchronized void write(byte[] data) {
        if (stream == null) {
            return;
        }
        try {
            stream.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flush and close {@link #stream}.
     */
    public final synchronized void close() {
        if (stream != null) {
            try {
                stream.flush();
                stream.close();
                // Clearing the stream makes a second close a no-op.
                stream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
