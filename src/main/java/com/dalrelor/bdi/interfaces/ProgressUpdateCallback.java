/*
 * Receives progress as a double percentage from whatever work reports it.
 */
package com.dalrelor.bdi.interfaces;

public interface ProgressUpdateCallback {
    void onUpdateProgressPercent(double percent);
}
