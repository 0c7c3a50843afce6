/*
 * Two callbacks that report whether SDK initialization succeeded or failed with an SdkError.
 */
package com.brinerix.sdk.listener;

import androidx.annotation.NonNull;

import com.brinerix.sdk.common.error.SdkError;

public interface OnSdkInitializationListener {

    void onInitializeSuccess();

    void onInitializeFailed(@NonNull SdkError sdkError);

}
