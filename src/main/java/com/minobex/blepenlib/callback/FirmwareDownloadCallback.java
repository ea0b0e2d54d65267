/*
 * Callback receiving a list of packets, each an int-keyed SparseArray of strings.
 */
package com.minobex.blepenlib.callback;

import android.util.SparseArray;

import java.util.ArrayList;

public interface FirmwareDownloadCallback {
    void onDownloaded(ArrayList<SparseArray<String>> packets);
}
