/*
 * Catches uncaught exceptions for the whole process through a lazily created single instance. init
 * must run first: it keeps the context and the current default handler, then installs this object
 * in its place. On a crash the stack trace is written to a file named by timestamp under the
 * storage home's logs folder. The exception is then passed to the saved handler. If no earlier
 * default handler existed, nothing is written and the exception goes no further.
 */
package com.hp.marykay;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.hp.eos.android.conf.SystemConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

class CrashException implements Thread.UncaughtExceptionHandler {

    private static CrashException mCrashException;
    private Thread.UncaughtExceptionHandler mDefaultExceptionHandler;
    private Context mContext;
    private CrashException() {
        
    }

    /**
     * Created on first call and returned on every later one.
     */
    public static CrashException getInstance() {
        if (mCrashException == null) {
            mCrashException = new CrashException();
        }
        return mCrashException;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (mDefaultExceptionHandler != null) {
            // write the stack trace to a timestamped file, then hand over to the previous handler
            try {
                File file = null;
                // External storage is used when it is mounted and exists, otherwise the app's
                // internal files directory is used. The latter needs the context from init.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                        && Environment.getExternalStorageDirectory().exists()) {
                    file = Environment.getExternalStorageDirectory();
                } else {
                    file = mContext.getFilesDir();
                }
                // Used as the folder name when no SystemConfig is current.
                String storageHome = "marykayInTouch";
                if (SystemConfig.CURRENT != null) {
                    storageHome = SystemConfig.CURRENT.getStorageHome();
                }
                File root = new File(file, storageHome);
                File log = new File(root, "logs");
                Date nowTime = new Date(System.currentTimeMillis());
                // Dots separate the time fields. Two crashes in the same second map to the same
                // file, and the later write replaces the earlier one.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                String dataTime = formatter.format(nowTime);
                file = new File(log, dataTime);
                if(!file.exists()){
                    // Creates the storage home and logs directories if they are missing.
                    File dir=new File(file.getParent());
                    dir.mkdirs();
                    file.createNewFile();
                    
                }
                FileOutputStream out = new FileOutputStream(file);
                String error = Log.getStackTraceString(ex);
                if(error == null){
                    out.close();
                    return;
                }
                try {
                    // getBytes encodes with the platform default charset.
                    out.write(error.getBytes());
                } finally {
                
                    out.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }finally{
                // Runs on every path, including the early return above, so the saved handler
                // always gets the exception.
                mDefaultExceptionHandler.uncaughtException(thread, ex);
            }
            
        }
    }

    public void init(Context context) {
        this.mContext = context;
        // The previous handler must be read before this one is installed, otherwise it would chain
        // to itself.
        mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }
}
