/*
 * Adapts a pair of byte streams to the BulkIo read and write calls, ignoring the timeout argument.
 * A SocketException on either call is logged and reported once to the listener set through
 * setListener. While recording is true, data that is read is also copied to a dump file. release
 * closes the streams and clears them and the listener.
 */
package girl;

import app.client.ConnectionBrokenListener;

import android.os.Environment;

import com.selrevio.imagetransmission.log.Logcat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

import lombok.SneakyThrows;

public class WirelessPort implements BulkIo{
    private static final String TAG = "WirelessPort";
    /**
     * Resolved once when the class loads, at the root of external storage.
     */
    public static final String rawDataPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/wireless_raw.data";

    private volatile InputStream input;//wireless channel

    private volatile OutputStream output;//wireless channel

    private ConnectionBrokenListener listener;

    /**
     * Shared by readBulk and writeBulk, so a broken connection fires the listener only once for
     * this port. release does not reset it.
     */
    private volatile boolean notified;

    private boolean recording = false;//Set <wireless_raw.data> writing switch

    private FileOutputStream dumpStream;//wireless_raw.data file stream, Used to write data from wireless channels

    public WirelessPort(InputStream input,OutputStream output) {

        this.input = input;
        this.output = output;

        notified = false;

        if (recording){
            openDumpFile();
        }

    }




    private void openDumpFile() {
        if (recording){
            File file = new File(rawDataPath);
            try {
                dumpStream = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void writeDump(byte[] data){
        if (!recording || dumpStream == null) return;
        try {
            dumpStream.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    /**
     * read data from wireless connection
     */
    @Override
    @SneakyThrows
    public int readBulk(byte[] buffer, int timeout){
        // A null stream means release has run, so the read yields 0 instead of failing.
        if (input == null) return 0;
        try {
            // Blocks until data arrives. l is the byte count, or -1 at end of stream, and is
            // returned unchanged.
            int l = input.read(buffer);
            if (recording) {
                writeDump(buffer);
            }
            return l;
        } catch (SocketException e){
            e.printStackTrace();
            Logcat.d(TAG,"failed to read",  e);
            if (listener != null && !notified) {
                listener.onConnectionBroken();
                notified = true;
            } else {
                Logcat.e(TAG, "mWirelessConnectionListener = " + listener + ", mNotifiedListener = " + notified);
            }
            return 0;
        }
    }



    /**
     * write data to wireless connection
     */
    @Override
    @SneakyThrows
    public int writeBulk(byte[] buffer, int timeout) {
        if (output == null) return 0;
        try {
            output.write(buffer);
        } catch (SocketException e){
            e.printStackTrace();
            Logcat.d(TAG,"failed to write",  e);
            if (listener != null && !notified) {
                listener.onConnectionBroken();
                notified = true;
            } else {
                Logcat.e(TAG, "mWirelessConnectionListener = " + listener + ", mNotifiedListener = " + notified);
            }
        }
        // The result is 0 on success and on failure alike.
        return 0;
    }

    public void setListener(ConnectionBrokenListener listener) {
        this.listener = listener;
    }

    public void release() {
        Logcat.d(TAG,"release");
        try {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
            if (dumpStream != null) {
                dumpStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Clearing the streams makes later readBulk and writeBulk calls return 0 straight away.
        input = null;
        output = null;
        listener = null;
    }
}
