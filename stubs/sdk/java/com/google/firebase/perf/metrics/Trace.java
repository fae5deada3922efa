/*
 * Stand-in for Firebase Performance Monitoring (com.google.firebase:firebase-perf). The served
 * firebase-perf needs firebase-config, which is not served, and appcompat 1.7 (resources that need
 * a newer framework than the build links against). This stand-in keeps the traces on the device:
 * FirebasePerformance.getStoppedTraces() lists the finished ones for a test to read.
 */
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;

import java.util.HashMap;
import java.util.Map;

public class Trace {
    private final String name;
    private final Map<String, Long> metrics = new HashMap<>();
    private final Map<String, String> attributes = new HashMap<>();
    private long startMs = -1;
    private long durationMs = -1;

    public Trace(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public synchronized void start() {
        if (startMs >= 0) {
            Log.w("FirebasePerformance", "trace " + name + " has already started");
            return;
        }
        startMs = SystemClock.elapsedRealtime();
    }

    public void stop() {
        synchronized (this) {
            if (startMs < 0 || durationMs >= 0) {
                Log.w("FirebasePerformance", "trace " + name + " is not running");
                return;
            }
            durationMs = SystemClock.elapsedRealtime() - startMs;
        }
        FirebasePerformance.onTraceStopped(this);
    }

    /** How long the trace ran, or -1 before it stops. */
    public synchronized long getDurationMs() {
        return durationMs;
    }

    public synchronized void incrementMetric(String metricName, long incrementBy) {
        Long current = metrics.get(metricName);
        metrics.put(metricName, (current == null ? 0L : current) + incrementBy);
    }

    public synchronized void putMetric(String metricName, long value) {
        metrics.put(metricName, value);
    }

    public synchronized long getLongMetric(String metricName) {
        Long value = metrics.get(metricName);
        return value == null ? 0L : value;
    }

    public synchronized void putAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }

    public synchronized String getAttribute(String attribute) {
        return attributes.get(attribute);
    }

    public synchronized void removeAttribute(String attribute) {
        attributes.remove(attribute);
    }

    public synchronized Map<String, String> getAttributes() {
        return new HashMap<>(attributes);
    }
}
