/*
 * Appends text lines to one log file through a lazily created shared instance. setFilePath must
 * run before init, which creates the directory and fixes the file name once; saveString writes
 * nothing until init has run.
 */
package com.baidu.speech.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LogFile {
    /**
     * Set by the first init; later init calls return early, so the first name and path stick.
     */
    private boolean hasInit = false;
    private static int fileLength = 5*1024*1024;
    private FileOutputStream fileOutputStream = null;
    private String filePath;
    private String filename;
    private static LogFile logFile = null;
    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static LogFile getInstance()
    {
        if(logFile==null)
        {
            logFile = new LogFile();
        }
        return logFile;
    }

    public void setFilePath(String path)
    {
        filePath = path;
    }

    public void init(String name)
    {
        if(hasInit)
            return;

        // new File throws NullPointerException for a null path, so setFilePath must be called
        // first.
        File file = new File(filePath);
        if (!file.exists()) {
            file.mkdirs();
        }

        // The path is joined without a separator, so it needs a trailing one: path /a/ and name x
        // give /a/x<millis>_save.log.
        filename = filePath + name + System.currentTimeMillis() + "_save.log";
        hasInit = true;
    }

    /**
     * Synchronized so lines written by different threads through this instance do not interleave;
     * each call reopens the file in append mode and closes it, keeping no handle between calls.
     */
    public synchronized void saveString(String data) {
        if(!hasInit || data==null)
            return;

        // Each call stores one newline-terminated line, encoded with the default charset.
        data = data+"\n";

        try {
            fileOutputStream = new FileOutputStream(filename, true);
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.write(data.getBytes());
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    fileOutputStream=null;
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Also closes the stream when write or flush throws.
                    Util.closeSilent(fileOutputStream);
                    fileOutputStream = null;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
}
