/*
 * Stand-in for Firebase Performance Monitoring (com.google.firebase:firebase-perf). The served
 * firebase-perf needs firebase-config, which is not served, and appcompat 1.7 (resources that need
 * a newer framework than the build links against). This stand-in keeps the traces on the device:
 * FirebasePerformance.getStoppedTraces() lists the finished ones for a test to read.
 */
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebasePerformance {
    private static final FirebasePerformance INSTANCE = new FirebasePerformance();
    private static final List<Trace> stoppedTraces = Collections.synchronizedList(new ArrayList<>());

    private volatile boolean collectionEnabled = true;

    public static FirebasePerformance getInstance() {
        return INSTANCE;
    }

    public static Trace startTrace(String traceName) {
        Trace trace = getInstance().newTrace(traceName);
        trace.start();
        return trace;
    }

    public Trace newTrace(String traceName) {
        return new Trace(traceName);
    }

    public boolean isPerformanceCollectionEnabled() {
        return collectionEnabled;
    }

    public void setPerformanceCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /** The traces stopped so far while collection was on, oldest first. */
    public static List<Trace> getStoppedTraces() {
        synchronized (stoppedTraces) {
            return new ArrayList<>(stoppedTraces);
        }
    }

    /** Called by {@link Trace#stop()}. */
    public static void onTraceStopped(Trace trace) {
        if (INSTANCE.collectionEnabled) stoppedTraces.add(trace);
    }
}
