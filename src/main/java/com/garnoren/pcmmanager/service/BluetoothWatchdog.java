/*
 * Closes a Bluetooth socket after a given number of seconds without a reset, using its own thread
 * that the constructor starts. The thread ticks once a second, decrementing a shared atomic
 * countdown that reset refills from any thread. Reaching zero closes the socket, and cancel
 * interrupts the sleep to end the thread early. With a timeout of 20 and no resets, the socket
 * closes after about 20 seconds.
 */
package com.garnoren.pcmmanager.service;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class BluetoothWatchdog extends Thread {

    private AtomicInteger mCountdown;
    private BluetoothSocket mSocket;
    private int mTimeout;

    private BluetoothWatchdog(BluetoothSocket socket, int timeout) {
        mSocket = socket;
        mTimeout = timeout;
        mCountdown = new AtomicInteger(mTimeout);
        start();
    }

    public static BluetoothWatchdog create(BluetoothSocket socket,
            int timeout) {
        return new BluetoothWatchdog(socket, timeout);
    }

    public void reset() {
        mCountdown.set(mTimeout);
    }

    public void cancel() {
        this.interrupt();
    }

    public Boolean hasExpired() {
        return (mCountdown.get() == 0);
    }

    @Override
    public void run() {
        try {
            int count;
            do {
                Thread.sleep(1000);
                count = mCountdown.decrementAndGet();
            } while (count != 0);
            Timber.d("Bluetooth watchdog expired");
            mSocket.close();
        } catch (IOException | InterruptedException e) {
            Timber.d("Bluetooth watchdog interrupted");
        }
        catch (Exception e) {
            Timber.e(e);
        }
    }

}
