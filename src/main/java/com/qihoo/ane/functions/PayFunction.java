/*
 * Starts an SDK payment. call reads arguments 0 and 2 through 14, converts the price to cents and
 * collects the other fields in a map. getPayIntent copies them through a QihooPayInfo into a
 * bundle for ContainerActivity, and call adds function code 1025. The SDK's result string comes
 * back as a QHPayFunction_Callback event.
 */
package com.qihoo.ane.functions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.qihoo.ane.common.QihooPayInfo;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import java.util.HashMap;
import java.util.Map;

public class PayFunction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		final FREContext ct = context;
		try {
			ct.dispatchStatusEventAsync("QHPayFunction", "call");
			// 支持横竖屏
			Boolean isLandScape = args[0].getAsBool();
			// 价格
			int amount = args[2].getAsInt() * 100; // 支付金额，单位是分
			// These map keys are internal names that getQihooPayInfo reads back. If a key changes
			// on one side only, that field is null in the bundle.
			Map<String, String> payParams = new HashMap<String, String>();
			payParams.put("accessToken", args[3].getAsString());
			payParams.put("userId", args[4].getAsString());
			// 支付比例
			payParams.put("payExchangeRate", args[5].getAsString());
			// 商品名称
			payParams.put("productName", args[6].getAsString());
			// 商品id
			payParams.put("productId", args[7].getAsString());
			// 服务器通知地址
			payParams.put("serverNotifyUrl", args[8].getAsString());
			// 游戏名称
			payParams.put("gameName", args[9].getAsString());
			// 角色名称
			payParams.put("roleName", args[10].getAsString());
			// 角色id
			payParams.put("roleId", args[11].getAsString());
			// 订单号
			payParams.put("orderId", args[12].getAsString());
			// 透传参数 1
			payParams.put("extraInfo1", args[13].getAsString());
			// 透传参数 2
			payParams.put("extraInfo2", args[14].getAsString());

			// amount is already in cents here: a price of 6 from ActionScript arrives as 600.
			Intent intent = getPayIntent(isLandScape, amount, payParams,
					ct.getActivity());
			// function_code goes onto the intent directly, next to the extras that getPayIntent
			// copied in from the bundle.
			intent.putExtra("function_code", 1025);
			Matrix.invokeActivity(context.getActivity(), intent,
					new IDispatcherCallback() {
						@Override
						public void onFinished(String result) {
							ct.dispatchStatusEventAsync(
									"QHPayFunction_Callback", result);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Each bundle key takes the value of one QihooPayInfo getter. amount is stored as a decimal
	 * string, not an int, so 600 becomes "600".
	 */
	protected Intent getPayIntent(boolean isLandScape, int amount,
			Map<String, String> payParam, Context context) {
		Bundle bundle = new Bundle();
		QihooPayInfo pay = this.getQihooPayInfo(amount, payParam);
		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putString("access_token", pay.getAccessToken());
		bundle.putString("qihoo_user_id", pay.getQihooUserId());
		bundle.putString("amount", pay.getMoneyAmount());
		bundle.putString("rate", pay.getExchangeRate());
		bundle.putString("product_name", pay.getProductName());
		bundle.putString("product_id", pay.getProductId());
		bundle.putString("notify_uri", pay.getNotifyUri());
		bundle.putString("app_name", pay.getAppName());
		bundle.putString("app_user_name", pay.getAppUserName());
		bundle.putString("app_user_id", pay.getAppUserId());
		bundle.putString("app_ext_1", pay.getAppExt1());
		bundle.putString("app_ext_2", pay.getAppExt2());
		bundle.putString("app_order_id", pay.getAppOrderId());
		Intent intent = new Intent(context, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * Copies each map entry into its QihooPayInfo setter. A key missing from the map leaves that
	 * field null, and only the amount comes from a parameter instead of the map.
	 */
	private QihooPayInfo getQihooPayInfo(int amount,
			Map<String, String> payParam) {
		QihooPayInfo qihooPay = new QihooPayInfo();
		qihooPay.setAccessToken(payParam.get("accessToken"));
		qihooPay.setQihooUserId(payParam.get("userId"));
		// 支付金额，单位是分
		qihooPay.setMoneyAmount(String.valueOf(amount));
		// 支付比例
		qihooPay.setExchangeRate(payParam.get("payExchangeRate"));
		// 商品名称
		qihooPay.setProductName(payParam.get("productName"));
		// 商品id
		qihooPay.setProductId(payParam.get("productId"));
		// 服务器通知地址
		qihooPay.setNotifyUri(payParam.get("serverNotifyUrl"));
		// 游戏名称
		qihooPay.setAppName(payParam.get("gameName"));
		// 角色名称
		qihooPay.setAppUserName(payParam.get("roleName"));
		// 角色id
		qihooPay.setAppUserId(payParam.get("roleId"));
		// 透传参数 1
		qihooPay.setAppExt1(payParam.get("extraInfo1"));
		// 透传参数 2
		qihooPay.setAppExt2(payParam.get("extraInfo2"));
		// 订单号
		qihooPay.setAppOrderId(payParam.get("orderId"));
		return qihooPay;
	}
}
