/*
 * Appends log items as text lines to one file in the logs folder under the app cache directory.
 * Writing happens on the handler's own thread, and each item is also echoed to logcat. A lazily
 * created shared instance exists only in the service process. log() posts each item to that
 * instance as a message, and handleMessage renders the item and writes it. When the file is opened
 * and is larger than 30 MiB, it is emptied and restarted with a device information entry.
 */
package de.blinkt.openvpn.logging;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.priredex.App;
import com.priredex.R;

import de.blinkt.openvpn.core.LogItem;
import de.blinkt.openvpn.core.NativeUtils;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.zip.GZIPOutputStream;

public class ServiceLogHandler extends Handler implements Closeable {
    /**
     * Message code posted by log(); handleMessage skips any other code.
     */
    public static final int LOG_MESSAGE = 103;
    private static final String LOGFILE_NAME = "applog.txt";
    /**
     * Cached after the first getLogDir call; guarded by the class lock.
     */
    private static File logDir = null;
    private static ServiceLogHandler instance = null;

    private GZIPOutputStream gzipStream = null;
    private FileOutputStream outputStream;
    private File logfile;

    public ServiceLogHandler(Looper looper) throws IOException {
        super(looper);
        reinitLogFile();
    }

    private synchronized void reinitLogFile() throws IOException {
        // The size limit is checked only here, when the file is opened, so the file can grow past
        // it until the next open. For example, a 31 MiB file is emptied at that point.
        logfile = getLatestLogFile();
        // 30 megs
        if (logfile.length() > 30 * 1024 * 1024) {
            trimFile(logfile);
        }

        // Opened in append mode, so existing lines are kept across restarts.
        outputStream = new FileOutputStream(logfile, true);
    }

    private void trimFile(File latestLogFile) throws IOException {
        FileOutputStream outChanO = new FileOutputStream(latestLogFile, true);
        FileChannel outChan = outChanO.getChannel();
        // Truncating through the channel empties the file in place. On first open, outputStream is
        // still null here, so writing the device entry reopens the now-empty file through a nested
        // reinitLogFile before the outer call assigns its own stream.
        outChan.truncate(0);
        outChan.close();
        logInformation();
    }

    public static File getLatestLogFile() throws IOException {
        // The path is always the same fixed file name; the file is created empty if missing.
        File file = new File(getLogDir(),LOGFILE_NAME);
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }

    private static synchronized File getLogDir() {
        if (logDir == null) {
            logDir = new File(App.getContext().getCacheDir(),"logs");
            if (!logDir.exists()) {
                boolean mkdirsRes = logDir.mkdirs();
                if (!mkdirsRes) {
                    // Failing to create the directory is fatal, and the exception reaches whoever
                    // asked for the log file.
                    throw new RuntimeException("problem creating dir for logs" +
                              logDir.getAbsolutePath());
                }
            }
        }
        return logDir;
    }

    synchronized public static ServiceLogHandler get() {
        // Outside the service process this returns null. Inside it, the first call creates the
        // handler and its writer thread, and the class lock ensures only one is made.
        if (App.isService()) {
            if (instance == null) {
                try {
                    HandlerThread mHandlerThread = new HandlerThread("LogFileWriter", 1);
                    mHandlerThread.start();
                    instance =  new ServiceLogHandler(mHandlerThread.getLooper());
                }
                catch (Throwable e) {
                    // Any failure opening the log file is rethrown unchecked, so the first log()
                    // call sees it.
                    throw new RuntimeException("problem of creating LogHandler, this one is critical",e);
                }
            }
            return instance;
        }
        return null;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case LOG_MESSAGE:
                    // Payloads that are not LogItem are skipped.
                    if (msg.obj instanceof LogItem) {
                        LogItem logItem = (LogItem)msg.obj;
                        writeLogItemToDisk(logItem);
                    }
                    break;
                default:
            }
        } catch (IOException | BufferOverflowException e) {
            // Write failures are reported through LogUtil; with the service-side engine, that
            // posts further items back to this handler.
            LogUtil.logException(e);
            LogUtil.logError("Error during log cache: " + msg.what);
            LogUtil.logException(e);
        }
    }

    private void writeLogItemToDisk(LogItem obj) throws IOException {
        // The true flag selects the rendering stored on disk; the logcat line uses false.
        String messageToWrite = obj.getString(App.getContext(),true) + System.getProperty("line.separator");
        Log.i("ws:openvpn", obj.getString(App.getContext(),false) + System.getProperty("line.separator"));
        // Reopens lazily; this path is also taken by the nested write during trimming.
        if (outputStream == null) {
            reinitLogFile();
        }
        if (messageToWrite != null) {
            // Encoded in the platform default charset. Each item ends with a line separator, so it
            // takes one line unless its text contains newlines.
            outputStream.write(messageToWrite.getBytes(Charset.defaultCharset()));
        }
    }


    @Override
    public void close() throws IOException {

    }

    /**
     * Writes directly instead of posting a message, because it runs while the file is being set
     * up.
     */
    private void logInformation() throws IOException {
        String nativeAPI;
        try {
            nativeAPI = NativeUtils.getNativeAPI();
        } catch (UnsatisfiedLinkError e) {
            nativeAPI = "error";
        }

        LogItem logItem = new LogItem(VpnStatus.LogLevel.INFO, R.string.mobile_info, Build.MODEL, Build.BOARD, Build.BRAND, Build.VERSION.SDK_INT, nativeAPI, Build.VERSION.RELEASE, Build.ID, Build.FINGERPRINT,
                "", "");
        writeLogItemToDisk(logItem);
    }

    public static void log(LogItem logItem) {
        // Callable from any thread in the service process. Outside it, get() returns null and only
        // a stack trace is printed.
        ServiceLogHandler serviceLogHandler = get();
        if (serviceLogHandler != null) {
            Message message = serviceLogHandler.obtainMessage(LOG_MESSAGE,logItem);
            serviceLogHandler.sendMessage(message);
        } else {
            new Exception("serviceLogHandler is null, are you sure you not call" +
                    "this method from UI thread?").printStackTrace();
        }
    }
}
