/*
 * Opens the SDK login screen and turns its JSON result into status events for ActionScript. call
 * reads the orientation and background-transparency flags and builds an intent with function code
 * 257 for ContainerActivity. procGotTokenInfoResult then parses the string handed to the callback
 * and picks the event to send.
 */
package com.qihoo.ane.functions;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.qihoo.ane.common.TokenInfo;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFunction implements FREFunction {
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        final FREContext ct = context;
        try {
            // Both flags are read before any status event, so a missing argument ends in the catch
            // with no call event sent.
            Boolean isLandScape = args[0].getAsBool();
            Boolean isBgTransparent = args[1].getAsBool();
            ct.dispatchStatusEventAsync("QHLoginFunction", "call");

            Bundle bundle = new Bundle();
            bundle.putBoolean("screen_orientation", isLandScape);
            bundle.putBoolean("login_bg_transparent", isBgTransparent);
            bundle.putInt("function_code", 257);
            Intent intent = new Intent(context.getActivity(), ContainerActivity.class);
            intent.putExtras(bundle);

            ct.dispatchStatusEventAsync("QHLoginFunction", "1111111");


            Matrix.invokeActivity(context.getActivity(), intent, new IDispatcherCallback() {
                @Override
                public void onFinished(String data) {
                    procGotTokenInfoResult(data, ct);
                }
            });
            // end only marks that invokeActivity has returned; the login outcome arrives later
            // through the callback.
            ct.dispatchStatusEventAsync("QHLoginFunction", "end");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Null, empty or non-JSON data sends no event at all. A missing error_code reads as 0 and
     * takes the success branch.
     */
    private void procGotTokenInfoResult(String data, FREContext ct) {
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonRes = new JSONObject(data);
                // error_code 0 登录成功 -1 取消登录
                int errorCode = jsonRes.optInt("error_code");
                String dataString = jsonRes.optString("data");
                switch (errorCode) {
                    case 0: // 登录成功
                        TokenInfo tokenInfo = TokenInfo.parseJson(dataString);
                        // Success goes out only when TokenInfo.parseJson returns a valid token. A
                        // null or invalid token sends the raw data on QHLoginFunction_Callback
                        // instead, the same as any code other than 0 and -1.
                        if (tokenInfo != null && tokenInfo.isValid()) {
                            ct.dispatchStatusEventAsync("QHLoginFunction_Success", tokenInfo.getAccessToken());
                        } else {
                            ct.dispatchStatusEventAsync("QHLoginFunction_Callback", data);
                        }
                        break;
                    case -1: // 取消登录
                        ct.dispatchStatusEventAsync("QHLoginFunction_Callback", "登录取消");
                        break;
                    default:
                        ct.dispatchStatusEventAsync("QHLoginFunction_Callback", data);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
