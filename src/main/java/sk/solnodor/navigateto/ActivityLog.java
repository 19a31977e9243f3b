/*
 * Appends timestamped lines to a log file named after the current day, under the app's external
 * files directory. Each call to log opens that file in append mode, writes one line and closes it.
 * Any I/O failure is dropped, so callers never see an exception.
 */
package sk.solnodor.navigateto;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ActivityLog {
    
    static private final String logFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()
            +"/Android/data/sk.solnodor.navigateto/files";
    /**
     * Synchronized on the class so lines from concurrent callers do not interleave. The file name
     * is the date as eight digits plus .log, and each line starts with the date and time joined by
     * an underscore and followed by a space.
     */
    public synchronized static void log (String text) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss ", Locale.US);
        SimpleDateFormat fnsdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        Date date = new Date();
        String datetime = sdf.format(date);
        String fname = fnsdf.format(date)+".log";
        
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(logFilePath+File.separator+fname, true);
            fout.write(datetime.getBytes());
            fout.write(text.getBytes());
            fout.write('\n');
        } catch (FileNotFoundException e) {
            //This exception should be handled, but we are artificially eating it!!!
        } catch (IOException e) {
            //This exception should be handled, but we are artificially eating it!!!
        } finally {
            try {
                if (fout != null) {
                    fout.flush();
                    fout.close();
                }
            } catch (FileNotFoundException e) {
                
            } catch (IOException e) {
                
            }
        }
        
        
    }
}
