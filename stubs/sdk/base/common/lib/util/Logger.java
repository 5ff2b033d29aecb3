/*
 * Replacement for the market SDK's Logger (outside code that cannot be had here): a persistent log
 * that appends each line, with its time, to files/sdk.log of the app. It never throws.
 */
package sdk.base.common.lib.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public final class Logger {

    private static final Logger INSTANCE = new Logger();

    private File file;

    public static Logger getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        file = new File(context.getApplicationContext().getFilesDir(), "sdk.log");
    }

    public synchronized void log(String... messages) {
        if (file == null) {
            return;
        }
        try (Writer out = new FileWriter(file, true)) {
            out.write(System.currentTimeMillis() + " " + String.join(" ", messages) + "\n");
        } catch (IOException e) {
            Log.w("Logger", "cannot write " + file, e);
        }
    }
}
