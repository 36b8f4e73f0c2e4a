/*
 * Reads newline-terminated text from a Bluetooth socket on a background thread and puts each line
 * on a shared blocking queue. Subscribers of getLines read from that queue, each through its own
 * QueueFetcher. The first subscription starts the reader thread. A watchdog made in the
 * constructor is reset on each line and cancelled when reading ends, and a ProgressNotifier is
 * told the running line count and the disconnect.
 */
package com.garnoren.pcmmanager.service;

import android.bluetooth.BluetoothSocket;

import com.garnoren.pcmmanager.util.QueueFetcher;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import timber.log.Timber;

public class BluetoothQueue implements Runnable {

    private BluetoothSocket mSocket;
    private LinkedBlockingQueue<String> mQueue =
        new LinkedBlockingQueue<String>();
    private ArrayList<QueueFetcher<String>> mFetchers;
    private BluetoothWatchdog mWatchdog;
    private ProgressNotifier mNotifier;
    private int mLineCount;

    private BluetoothQueue(BluetoothSocket socket, ProgressNotifier notifier) {
        mSocket = socket;
        mNotifier = notifier;
        mLineCount = 0;
        mFetchers = new ArrayList<QueueFetcher<String>>();
        // The watchdog thread starts counting here, not at the first subscription. From
        // construction onward, 20 one-second ticks with no line received close the socket.
        mWatchdog = BluetoothWatchdog.create(mSocket, 20);
    }

    public static BluetoothQueue create(BluetoothSocket socket,
            ProgressNotifier notifier) {
        return new BluetoothQueue(socket, notifier);
    }

    public Observable<String> getLines() {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter)
                    throws Exception {
                mFetchers.add(QueueFetcher.create(mQueue, emitter).start());
                // The reader starts with the first fetcher (and after the watchdog), so it cannot
                // end before there is a fetcher to stop.
                if (mFetchers.size() == 1) {
                    (new Thread(BluetoothQueue.this)).start();
                }
            }}
        );
    }

    public void run() {
        Timber.d("Bluetooth thread starting on thread 0x%08X",
            Thread.currentThread().getId());
        try {
            BufferedReader inbuf = new BufferedReader(
                new InputStreamReader(mSocket.getInputStream())
            );
            for (;;) {
                String s = inbuf.readLine();
                if (s == null) {
                    break; // end of stream: the link closed
                }
                // Each received line refills the watchdog countdown, so it closes only a silent
                // link.
                mWatchdog.reset();
                mQueue.put(s);
                // Pre-increment makes the first line report 1.
                mNotifier.notifyReceived(++mLineCount);
            }
        }
        catch (IOException e) {
            // socket closed or read failed
        } catch (InterruptedException e) {
            Timber.e(e);
        }
        // Reached after end of stream, an IOException or an interrupt alike.
        mNotifier.notifyDisconnected();
        Timber.d("Bluetooth thread stopping");
        mWatchdog.cancel();
        // Each fetcher is stopped, since no more lines will enter the queue.
        for (QueueFetcher<String> qf : mFetchers)
            qf.stop();
    }

    /**
     * Accepts a line shaped $payload*HH, where HH is the two-digit uppercase hex XOR of every
     * character between $ and *. For "$A*41", chars[2] is '*', the XOR over index 1 is 'A' = 0x41,
     * and "41" matches the last two characters.
     */
    private Boolean isValid(String s) {
        if (s.length() < 4) {
            Timber.e("Received line too short: %s", s);
            return false;
        }
        if (!s.startsWith("$")) {
            Timber.e("Received line doesn't start with $: %s", s);
            return false;
        }

        char[] chars = s.toCharArray();

        if (chars[s.length() - 3] != '*') {
            Timber.e("Received line doesn't have *: %s", s);
            return false;
        }
        byte toCompute = 0;
        for (int i = 1; i < s.length() - 3; i++) {
            toCompute = (byte)(toCompute ^ chars[i]);
        }

        if (!String.format("%02X", toCompute).equals(s.substring(s.length() - 2))) {
            Timber.e("Received line checksum wrong: %s", s);
            return false;
        }

        return true;
    }
}
