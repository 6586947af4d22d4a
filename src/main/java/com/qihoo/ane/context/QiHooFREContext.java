/*
 * Maps each ActionScript-callable name to its native handler, so the AIR runtime can route a call
 * from the ActionScript side to the matching FREFunction. The keys are the exact strings the
 * ActionScript code must pass. Renaming a key breaks that call, and nothing catches it at compile
 * time.
 */
package com.qihoo.ane.context;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.qihoo.ane.functions.AntiAddictionQueryFunction;
import com.qihoo.ane.functions.BBSFunction;
import com.qihoo.ane.functions.BBSPostFunction;
import com.qihoo.ane.functions.BindPhoneNumFunction;
import com.qihoo.ane.functions.DestroyFunction;
import com.qihoo.ane.functions.GetInfoFunction;
import com.qihoo.ane.functions.InitFunction;
import com.qihoo.ane.functions.LoginFunction;
import com.qihoo.ane.functions.PayFunction;
import com.qihoo.ane.functions.ProInfoQueryFunction;
import com.qihoo.ane.functions.QuitFunction;
import com.qihoo.ane.functions.RealNameRegisterFunction;
import com.qihoo.ane.functions.SelfCheckFunction;
import com.qihoo.ane.functions.SettingsFunction;
import com.qihoo.ane.functions.SwitchAccountFunction;

import java.util.HashMap;
import java.util.Map;

public class QiHooFREContext extends FREContext {

	/**
	 * The context keeps no native state of its own, so there is nothing to release when the
	 * runtime disposes of it.
	 */
	@Override
	public void dispose() {

	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		// Each call builds a new map of fifteen new handler instances, so handlers from one
		// context are not shared with another.
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		functions.put("QHInitFunction", new InitFunction());
		functions.put("QHLoginFunction", new LoginFunction());

		functions.put("QHSwitchAccountFunction", new SwitchAccountFunction());
		functions.put("QHPayFunction", new PayFunction());
		functions.put("QHGetInfoFunction", new GetInfoFunction());

		functions.put("QHDestroyFunction", new DestroyFunction());
		functions.put("QHAntiAddictionQueryFunction",
				new AntiAddictionQueryFunction());
		functions.put("QHBBSFunction", new BBSFunction());
		functions.put("QHBBSPostFunction", new BBSPostFunction());

		functions.put("QHBindPhoneNumFunction", new BindPhoneNumFunction());
		functions.put("QHProInfoQueryFunction", new ProInfoQueryFunction());
		functions.put("QHQuitFunction", new QuitFunction());

		functions.put("QHRealNameRegisterFunction",
				new RealNameRegisterFunction());
		functions.put("QHSelfCheckFunction", new SelfCheckFunction());
		functions.put("QHSettingsFunction", new SettingsFunction());
		return functions;
	}
}
