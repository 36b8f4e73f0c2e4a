/*
 * Writes a string to a file, replacing any earlier content, and logs I/O errors instead of
 * throwing them; the returned writer is already closed.
 */
package com.garnoren.pcmmanager.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import timber.log.Timber;

public class GenerateCsv {

    public static FileWriter generateCsvFile(File file, String data) {
        FileWriter writer = null;
        try {
            // FileWriter(File) truncates an existing file before the append.
            writer = new FileWriter(file);
            writer.append(data);

            writer.flush();
        } catch(IOException e) {
            Timber.w(e);
        } finally {
            try {
                // If the constructor failed, writer is still null here and the exception from
                // close is caught by the general catch below.
                writer.close();
            } catch (IOException ex) {
                Timber.w("File IO exception "+ex);
            } catch (Exception e) {
                Timber.w("Other exception  "+e);
            }
        }

        return writer;
    }
}
