/*
 * Starts the game SDK's account-switch flow from an AIR native-extension call: two boolean
 * arguments set orientation and a transparent background, the Intent extras ask for a code
 * response, and the SDK's result string is forwarded unchanged to ActionScript as a status event.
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

public class SwitchAccountFunction implements FREFunction {

    protected static final String RESPONSE_TYPE_CODE = "code";

    @SuppressWarnings("unused")
    @Override
    public FREObject call(final FREContext ct, FREObject[] args) {

        try {
            // Both flags are read before the call event is dispatched, so missing or non-boolean
            // arguments fail into the catch without sending that event.
            Boolean isLandScape = args[0].getAsBool();
            Boolean isBgTransparent = args[1].getAsBool();
            ct.dispatchStatusEventAsync("QHSwitchAccountFunction", "call");
            Bundle bd = new Bundle();
            bd.putBoolean("screen_orientation", isLandScape);
            bd.putBoolean("login_bg_transparent", isBgTransparent);
            bd.putString("response_type", RESPONSE_TYPE_CODE);
            // 用来标明本次调用为 切换账号，必填
            bd.putInt("function_code", 258);
            Intent intent = new Intent(ct.getActivity(), ContainerActivity.class);
            intent.putExtras(bd);

            Matrix.invokeActivity(ct.getActivity(), intent, new IDispatcherCallback() {
                @Override
                public void onFinished(String data) {
                    ct.dispatchStatusEventAsync("QHSwitchAccountFunction_Callback", data);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns null even on success; the outcome arrives only through the callback event.
        return null;
    }

}
