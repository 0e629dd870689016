/*
 * Finds hosts that answer on the device's Wi-Fi /24 subnet. scan reads the device's IPv4 address
 * through WifiUtil. Then, in a task on ExecutorManager, it probes addresses .1 to .254, skipping
 * its own, on a 64-thread pool. It reports each responsive address through the listener and
 * signals completion when done. A host counts as alive if the reachability check succeeds or a TCP
 * connect to one of three fixed ports succeeds within the timeout.
 */
package com.valvatec.priavcyshield.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 局域网扫描：探测本机WiFi地址所在 /24 网段内（除本机外）有应答的主机
 */
public class LANScanner {

    /**
     * The timeout is in milliseconds and applies to the reachability check and to each connect, so
     * a silent host costs up to four timeouts.
     */
    private static final int TIMEOUT = 300;
    private static final int[] PORTS = {80, 554, 8080};
    private static final LANScanner sInstance = new LANScanner();

    public static LANScanner get() {
        return sInstance;
    }

    /**
     * 在后台扫描，onFound / onFinished 在工作线程回调
     */
    public void scan(final OnScanListener listener) {
        final int ip = WifiUtil.getWifiIp(WifiUtil.appContext());
        // An address of 0 means there is no Wi-Fi address. In that case onFinished runs at once on
        // the caller's thread, not on a worker.
        if (ip == 0) {
            listener.onFinished();
            return;
        }
        ExecutorManager.run(new Runnable() {
            @Override
            public void run() {
                String own = WifiUtil.intToIp(ip);
                String prefix = own.substring(0, own.lastIndexOf('.') + 1);
                // Each scan gets its own pool, which caps concurrent probes at 64. The pool is
                // shut down once all probes are queued, and queued probes still run.
                ExecutorService pool = Executors.newFixedThreadPool(64);
                for (int i = 1; i < 255; i++) {
                    final String host = prefix + i;
                    if (host.equals(own)) {
                        continue;
                    }
                    pool.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (isAlive(host)) {
                                Device device = new Device();
                                device.ip = host;
                                // onFound can run concurrently on several pool threads, so the
                                // listener must tolerate parallel calls.
                                listener.onFound(device);
                            }
                        }
                    });
                }
                pool.shutdown();
                try {
                    // There are 253 probes on 64 threads, with at most four 300 ms waits each.
                    // That makes about 4.8 s in the worst case, well inside this limit.
                    pool.awaitTermination(1, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, and onFinished still follows.
                    Thread.currentThread().interrupt();
                }
                listener.onFinished();
            }
        });
    }

    /** ping（或 echo 端口）有应答，或常见摄像头端口可连接 */
    private static boolean isAlive(String host) {
        try {
            // An IOException here is swallowed so the port checks still get a chance.
            if (InetAddress.getByName(host).isReachable(TIMEOUT)) {
                return true;
            }
        } catch (IOException ignored) {
        }
        for (int port : PORTS) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), TIMEOUT);
                // Any accepted connection counts as a live host. try-with-resources closes the
                // socket immediately.
                return true;
            } catch (IOException ignored) {
            }
        }
        return false;
    }

    public interface OnScanListener {
        void onFound(Device device);

        void onFinished();
    }

    public static class Device {
        public String ip;
    }
}
