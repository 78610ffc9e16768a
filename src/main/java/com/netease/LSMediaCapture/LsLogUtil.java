/*
 * Writes log lines to a timestamped file, falling back to Android's log, and keeps the Java and
 * JNI log directories from filling the disk. setLogConfig sets the level and both directories.
 * createLogFile then prepares each directory, clearing its files when free space is under 60 MB,
 * and opens a new Java log file for log() to write to. Until a file is open, log() prints to
 * Android's log instead.
 */
package com.netease.LSMediaCapture;

import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LsLogUtil extends Thread
{
    private static final String LOG_TAG = "LiveStream";
    
    private String javaLogPath;
    private String jniLogPath;
    /**
     * This is the threshold: a message is kept only when its level is at most this value.
     */
    private int  logLevel;
    private FileOutputStream    logFileStream       = null;
    private static final long   MAX_LOG_SIZE        = 100 * 1024 * 1024;
    public static final long    KB                  = 1024;  
    public static final long    MB                  = KB * 1024;
    /**
     * 60 * 1024 * 1024 = 62,914,560 bytes. When an existing log directory has less free space than
     * this, createLogFile clears it.
     */
    public static final long    MIN_FREE_SPACE      = 60 * MB;
    
    /**
     * The file-name stamp uses only hyphens so that it is valid in a file name. The line stamp
     * below uses colons and adds milliseconds.
     */
    private DateFormat fileNameDateFormat    = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINA);
    private DateFormat logTimeFormat         = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss:SSS", Locale.CHINA);

    public LsLogUtil()
    {
    }
    public void setLogConfig(int logLevel, String javaLogPath, String jniLogPath)
    {
        this.logLevel = logLevel;
        this.javaLogPath = javaLogPath;
        this.jniLogPath = jniLogPath;
    }
    
    // The helpers below report on the caller's stack frame.
    public static int getLineNumber()
    {
        // Frame 0 is this helper's own frame, so frame 1 is its caller.
        return new Throwable().getStackTrace()[1].getLineNumber();
    }
    public static String getMethodName()
    {
        return new Throwable().getStackTrace()[1].getMethodName();
    }
    public static String getFileName()
    {
        return  new Throwable().getStackTrace()[1].getFileName();
    }
    public static String getClassName()
    {
        return  new Throwable().getStackTrace()[1].getClassName();
    }
    public void log(int level, String logContent, String logLevelFlag)
    {
        // Frame 1 makes each line record where log() was called from, not this method.
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        int lineNumber = stackTrace[1].getLineNumber();
        String methodName = stackTrace[1].getMethodName();
        String fileName = stackTrace[1].getFileName();
        String className = stackTrace[1].getClassName();
        String time = logTimeFormat.format(new Date());
        String log = new StringBuilder(time).append(" ").append(logLevelFlag)
                .append(":").append(fileName)
                .append(":").append(className) 
                .append(":").append(methodName)
                .append(":").append(lineNumber)
                .append(":").append(logContent).append("\n").toString();
        // A message is written only when level <= logLevel. With logLevel 2, a level-1 message is
        // kept and a level-3 message is dropped. An open file takes precedence over logcat, and a
        // failed write is printed and the line is lost.
        if(logLevel>=level && logFileStream != null) {
            try {
                logFileStream.write(log.getBytes());
            } catch(IOException e) {
                e.printStackTrace();
            }
        }else if(logLevel>=level) {
            Log.i(LOG_TAG, log);
        }
    }
    /**
     * Returns free bytes as block size times available blocks. For example, 4096-byte blocks with
     * 20,000 available give 81,920,000, which is above the 60 MB floor. Any failure returns 0.
     */
    public long getAvailableSpace(String path) 
    {
        long availableBlocks = 0;
        try {
            StatFs sf = new StatFs(path);
            long blockSize = sf.getBlockSize();           
            availableBlocks = sf.getAvailableBlocks();
            availableBlocks = blockSize * availableBlocks;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return availableBlocks;
    }   
    public boolean hasEnoughSpace(String path)
    {
        boolean ret = false;
        // Because a failed stat returns 0, an unreadable path counts as short of space and gets
        // cleared.
        if(getAvailableSpace(path) >= MIN_FREE_SPACE) {
            ret = true;
        }
        return ret;
    }
    /**
     * Returns false if the path is missing or is not a directory. Only regular files are deleted;
     * subdirectories stay. It stops at the first failed deletion and returns false, with earlier
     * files already gone. An empty directory returns true.
     */
    public boolean clearDirectory(String filePath)
    {
        boolean ret = false;
        if(!filePath.endsWith(File.separator)) {
            filePath += File.separator;
        }
        File dirFile = new File(filePath);
        if(!dirFile.exists() || !dirFile.isDirectory()) {
            return ret;
        }
        boolean flag = true;
        File[] files = dirFile.listFiles();
        for (int i = 0; i < files.length; i++) 
        {
            if(files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag) {
                    break;
                }
            }          
        }
        if (flag) {
            ret = true;
        } 
        return ret;
    }
    public boolean deleteFile(String fileName) 
    {
        File file = new File(fileName);
        // Returns false for a directory or a missing path; otherwise returns File.delete's result.
        if(file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }
    public FileOutputStream createLogFile()
    {
        if(javaLogPath != null) {
            long timestamp = System.currentTimeMillis();
            String time = fileNameDateFormat.format(new Date());
            // The millisecond count keeps names distinct even when two files are created within
            // the same second.
            String filename = "log-java-" + time + "-" + timestamp + ".log";
            File dirJava = new File(javaLogPath);
            // The space check runs only for a directory that already exists; a newly made one
            // skips it.
            if(!dirJava.exists()) {
                 dirJava.mkdirs();
             } else if(!hasEnoughSpace(javaLogPath)) {
                 clearDirectory(javaLogPath);
             }
             // The new stream is opened before the previous one is closed. If opening throws,
             // logFileStream keeps the old stream, so logging continues to the old file.
             FileOutputStream previous = logFileStream;
             try {
                 // The name is appended to javaLogPath with no separator, so the file goes inside
                 // that directory only when the path ends with one.
                 logFileStream = new FileOutputStream(javaLogPath + filename);
                 if(previous != null) {
                     previous.close();
                 }
             } catch (IOException e) {
                 e.printStackTrace();
             }
        }
        
        // The JNI directory is only created or cleared here; no file is opened for it.
        if(jniLogPath != null) {
           File dirJNI = new File(jniLogPath);
           if(!dirJNI.exists()) {
               dirJNI.mkdirs();
           }else if(!hasEnoughSpace(jniLogPath)) {
               clearDirectory(jniLogPath);
           }
        }
        // May be null if javaLogPath is unset or the first open failed.
        return logFileStream;
    }
}
