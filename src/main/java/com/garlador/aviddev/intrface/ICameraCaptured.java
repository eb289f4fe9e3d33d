/*
 * Callback that hands over one CapturedData object once a capture finishes.
 */
package com.garlador.aviddev.intrface;

import com.garlador.aviddev.model.bo.CapturedData;

public interface ICameraCaptured {

    public void onCaptureData(CapturedData capturedData);

}
