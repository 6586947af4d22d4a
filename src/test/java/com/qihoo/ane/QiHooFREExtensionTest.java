/*
 * Loads the extension fresh before each test, then calls its functions by name and checks three
 * outputs. These are the status events the context recorded, the SDK screen intent the activity
 * was asked to start, and the lines logged under Matrix.TAG. The helpers turn each output into a
 * plain list or string, so tests compare exact sequences. Order matters: call events come first,
 * and callback or end events follow.
 */
package com.qihoo.ane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.qihoo.ane.context.QiHooFREContext;
import com.qihoo.ane.context.QiHooFREExtension;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** Each job as the AIR runtime joins it: createContext, getFunctions, then call by name. */
@RunWith(RobolectricTestRunner.class)
public class QiHooFREExtensionTest {

    private Activity activity;
    private FREContext context;
    private Map<String, FREFunction> functions;

    /**
     * Runs before every test, so each test starts with a new extension, context and activity, with
     * no earlier events or started intents.
     */
    @Before
    public void load() {
        FREExtension extension = new QiHooFREExtension();
        extension.initialize();
        context = extension.createContext("");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.setActivity(activity);
        functions = context.getFunctions();
    }

    /**
     * Maps Booleans and Integers to the matching FREObject kind and casts anything else to String,
     * so any other type throws ClassCastException; an unknown function name gives a
     * NullPointerException from the map lookup.
     */
    private FREObject call(String name, Object... args) {
        FREObject[] objects = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            objects[i] = args[i] instanceof Boolean ? FREObject.newObject((Boolean) args[i])
                    : args[i] instanceof Integer ? FREObject.newObject((Integer) args[i])
                    : FREObject.newObject((String) args[i]);
        }
        return functions.get(name).call(context, objects);
    }

    /**
     * Joins each event's type and payload with one space, so {QHBBSFunction, call} reads
     * "QHBBSFunction call".
     */
    private List<String> events() {
        List<String> events = new ArrayList<String>();
        for (String[] event : context.getStatusEvents()) {
            events.add(event[0] + " " + event[1]);
        }
        return events;
    }

    /** The extras of the SDK screen that was started, after checking it was the SDK's. */
    private Bundle started(int functionCode) {
        // getNextStartedActivity removes the intent from the queue, so each started screen is
        // checked once; if no screen was started, the null intent fails with a
        // NullPointerException.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(functionCode, intent.getIntExtra("function_code", 0));
        return intent.getExtras();
    }

    /**
     * Every SDK log message is followed by a newline, so checks can match on the start or on the
     * whole text.
     */
    private String sdkLog() {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Matrix.TAG)) {
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }

    @Test
    public void loadGivesTheContextWithFifteenFunctions() {
        assertTrue(context instanceof QiHooFREContext);
        // Compared as sets, so the order of the map's keys does not matter.
        assertEquals(new HashSet<String>(Arrays.asList("QHInitFunction", "QHLoginFunction",
                "QHSwitchAccountFunction", "QHPayFunction", "QHGetInfoFunction", "QHDestroyFunction",
                "QHAntiAddictionQueryFunction", "QHBBSFunction", "QHBBSPostFunction", "QHBindPhoneNumFunction",
                "QHProInfoQueryFunction", "QHQuitFunction", "QHRealNameRegisterFunction", "QHSelfCheckFunction",
                "QHSettingsFunction")), functions.keySet());
    }

    @Test
    public void initSetsUpTheSdk() {
        call("QHInitFunction");
        // Init's event type carries a Call_ prefix, unlike the other functions.
        assertEquals(Arrays.asList("Call_QHInitFunction call", "Call_QHInitFunction end"), events());
        assertTrue(sdkLog().startsWith("init\n"));
    }

    @Test
    public void loginSendsTheAccessToken() {
        // The arguments are orientation, then background transparency, both read back from the
        // intent extras.
        call("QHLoginFunction", true, false);
        Bundle extras = started(257);
        assertEquals(true, extras.getBoolean("screen_orientation"));
        assertEquals(false, extras.getBoolean("login_bg_transparent"));
        List<String> events = events();
        assertEquals(Arrays.asList("QHLoginFunction call", "QHLoginFunction 1111111"), events.subList(0, 2));
        // The third event is checked only by its shape, 32 lowercase hex characters, not by its
        // value.
        assertTrue(events.get(2).matches("QHLoginFunction_Success [0-9a-f]{32}"));
        assertEquals("QHLoginFunction end", events.get(3));
    }

    @Test
    public void switchAccountPassesTheSdkAnswer() {
        // The flags are given here as false, true and the transparency extra reads true, which
        // shows that the second argument sets it.
        call("QHSwitchAccountFunction", false, true);
        Bundle extras = started(258);
        assertEquals("code", extras.getString("response_type"));
        assertEquals(true, extras.getBoolean("login_bg_transparent"));
        assertEquals("QHSwitchAccountFunction call", events().get(0));
        assertTrue(events().get(1).startsWith("QHSwitchAccountFunction_Callback {\"error_code\":0,\"data\":{\"access_token\":"));
    }

    @Test
    public void payBuildsTheOrderInFenAndPassesTheUnpaidAnswerOn() {
        // The arguments in order are orientation, a second value the checks never read, the amount
        // 6, then the order's text fields; the amount reaches the intent as "600", that is 6 times
        // 100.
        call("QHPayFunction", true, "unused", 6, "token", "user", "10", "Gold", "p1", "http://notify",
                "Game", "Role", "r1", "o1", "e1", "e2");
        Bundle extras = started(1025);
        assertEquals("600", extras.getString("amount"));
        String[] keys = { "access_token", "qihoo_user_id", "rate", "product_name", "product_id", "notify_uri",
                "app_name", "app_user_name", "app_user_id", "app_order_id", "app_ext_1", "app_ext_2" };
        String[] values = { "token", "user", "10", "Gold", "p1", "http://notify", "Game", "Role", "r1", "o1",
                "e1", "e2" };
        for (int i = 0; i < keys.length; i++) {
            // The key is the failure message, so a mismatch names the field.
            assertEquals(keys[i], values[i], extras.getString(keys[i]));
        }
        // The SDK's answer, here error code 1, is passed through unchanged, and no end event
        // follows it.
        assertEquals(Arrays.asList("QHPayFunction call", "QHPayFunction_Callback "
                + "{\"error_code\":1,\"error_msg\":\"unpaid: this stand-in takes no payment\"}"), events());
    }

    @Test
    public void getInfoJoinsTheManifestValues() throws Exception {
        FREObject info = call("QHGetInfoFunction");
        // The information comes back as the return value, not as an event: the manifest values
        // joined by commas in a fixed order.
        assertEquals("200000001,demoappkey0001,demoprivatekey0001,default,1.2.0", info.getAsString());
    }

    @Test
    public void destroyReleasesTheSdk() {
        // Destroy returns null, and its effect shows only in the SDK log.
        assertNull(call("QHDestroyFunction"));
        assertTrue(sdkLog().startsWith("destroy\n"));
    }

    @Test
    public void antiAddictionQueryAnswersFromItsOwnThread() throws InterruptedException {
        call("QHAntiAddictionQueryFunction", "u1", "t1");
        // The answer comes from another thread, so the loop polls every 10 ms, for up to about 5
        // s, until two events exist.
        for (int i = 0; i < 500 && events().size() < 2; i++) {
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList("QHAntiAddictionQueryFunction call", "QHAntiAddictionQueryFunction_Callback "
                + "{\"error_code\":0,\"data\":{\"qihoo_user_id\":\"u1\",\"status\":0}}"), events());
        // The pattern accepts either initialized value, so it holds whatever state the SDK is in;
        // the user and token arguments reach the request unchanged.
        assertTrue(sdkLog(), sdkLog().matches("execute initialized=(true|false) "
                + "access_token=t1 function_code=2052 qihoo_user_id=u1\n"));
    }

    @Test
    public void bbsOpensTheForum() {
        call("QHBBSFunction", true);
        assertEquals(true, started(2049).getBoolean("screen_orientation"));
        assertEquals(Arrays.asList("QHBBSFunction call"), events());
    }

    @Test
    public void bbsPostAndProInfoQueryOnlySendCall() {
        call("QHBBSPostFunction");
        call("QHProInfoQueryFunction");
        // ProInfoQuery's event type has no QH prefix, so it differs from its function name;
        // neither function starts a screen.
        assertEquals(Arrays.asList("QHBBSPostFunction call", "ProInfoQueryFunction call"), events());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void bindPhoneNumSendsEnd() {
        call("QHBindPhoneNumFunction", false);
        // The default of true makes the check fail when the extra is missing, instead of passing
        // on a default false.
        assertEquals(false, started(2054).getBoolean("screen_orientation", true));
        assertEquals(Arrays.asList("QHBindPhoneNumFunction call", "QHBindPhoneNumFunction_Callback end"), events());
    }

    @Test
    public void quitPassesTheSdkAnswer() {
        call("QHQuitFunction", true);
        started(2050);
        assertEquals(Arrays.asList("QHQuitFunction call", "QHQuitFunction_Callback {\"error_code\":0}"), events());
    }

    @Test
    public void realNameRegisterSendsFinished() {
        call("QHRealNameRegisterFunction", true, "unused", "u9");
        assertEquals("u9", started(260).getString("qihoo_user_id"));
        assertEquals(Arrays.asList("QHRealNameRegisterFunction call", "QHRealNameRegisterFunction_Callback finished"),
                events());
    }

    @Test
    public void selfCheckDoesNothing() {
        assertNull(call("QHSelfCheckFunction"));
        assertTrue(events().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void settingsOpensTheSettingsScreen() {
        call("QHSettingsFunction", false);
        assertEquals(false, started(2051).getBoolean("screen_orientation", true));
        // The SDK's answer text is forwarded unchanged after the call event.
        assertEquals(Arrays.asList("QHSettingsFunction call", "QHSettingsFunction_Callback {\"error_code\":0}"),
                events());
    }

    /** The events of one login between its "1111111" and its "end". */
    private List<String> loginAnswered(String answer) {
        // Counting the earlier events lets several logins run in one test. The slice drops this
        // login's first two events and its final end, leaving only what the answer produced; with
        // 4 events before and 8 after, subList(6, 7) keeps the one result event.
        int before = events().size();
        Matrix.setNextAnswer(answer);
        call("QHLoginFunction", false, false);
        List<String> events = events();
        return events.subList(before + 2, events.size() - 1);
    }

    @Test
    public void loginResultsOtherThanAValidToken() {
        // An error code of -1 gives a fixed message instead of the raw answer. An error code of 0
        // with an empty token, or a non-zero code, passes the raw answer on. An empty or non-JSON
        // answer gives no result event at all.
        assertEquals(Arrays.asList("QHLoginFunction_Callback 登录取消"), loginAnswered("{\"error_code\":-1}"));
        String noToken = "{\"error_code\":0,\"data\":{\"access_token\":\"\"}}";
        String error = "{\"error_code\":4009911,\"error_msg\":\"denied\"}";
        assertEquals(Arrays.asList("QHLoginFunction_Callback " + noToken), loginAnswered(noToken));
        assertEquals(Arrays.asList("QHLoginFunction_Callback " + error), loginAnswered(error));
        assertTrue(loginAnswered("").isEmpty());
        assertTrue(loginAnswered("not json").isEmpty());
    }

    @Test
    public void missingArguments() {
        // With too few arguments, login and switch-account emit nothing, not even their call
        // event, while quit emits its call event first; none of them starts a screen.
        call("QHLoginFunction", true);
        call("QHSwitchAccountFunction", true);
        assertTrue(events().isEmpty());
        call("QHQuitFunction");
        assertEquals(Arrays.asList("QHQuitFunction call"), events());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
