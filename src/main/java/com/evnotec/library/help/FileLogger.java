package com.evnotec.library.help;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileLogger {

    private static final String logDir = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Appends one line per call to evnotec.txt in the external storage root: a local-time stamp, the
     * text, then CRLF. I/O errors are printed, not thrown.
     */
    public static void write(String logs) {

        File file = new File(logDir, "evnotec.txt");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日    HH:mm:ss  ", Locale.getDefault());

        Date time = new Date(System.currentTimeMillis());

        String date = sdf.format(time);

        try (FileOutputStream fileOutputStream = new FileOutputStream(file, true);
             OutputStreamWriter outputStream = new OutputStreamWriter(fileOutputStream)) {
            outputStream.write(date + "    " + logs + "\r\n");
            outputStream.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
