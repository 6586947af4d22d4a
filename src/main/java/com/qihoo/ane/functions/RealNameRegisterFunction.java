/*
 * Launches the game SDK's ContainerActivity from an AIR native-extension call, passing an
 * orientation flag, a user id and a fixed function code as Intent extras via
 * Matrix.invokeActivity; outcomes reach ActionScript only as asynchronous status events.
 */
package com.qihoo.ane.functions;

import android.content.Intent;
import android.os.Bundle;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

public class RealNameRegisterFunction implements FREFunction {

    @Override
    public FREObject call(final FREContext ct, FREObject[] args) {
        try {
            ct.dispatchStatusEventAsync("QHRealNameRegisterFunction", "call");
            // args[1] is skipped; missing or mistyped arguments throw into the catch below, after
            // the call event has already been sent.
            Boolean isLandScape = args[0].getAsBool();
            String qihooUserId = args[2].getAsString();
            Bundle bundle = new Bundle();
            bundle.putBoolean("screen_orientation", isLandScape.booleanValue());
            bundle.putString("qihoo_user_id", qihooUserId);
            bundle.putInt("function_code", 260);
            Intent intent = new Intent(ct.getActivity(), ContainerActivity.class);
            intent.putExtras(bundle);
            Matrix.invokeActivity(ct.getActivity(), intent, new IDispatcherCallback() {
                @Override
                public void onFinished(String result) {
                    // The SDK's result string is dropped; only a fixed finished event is sent.
                    ct.dispatchStatusEventAsync("QHRealNameRegisterFunction_Callback", "finished");
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
