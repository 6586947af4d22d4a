/*
 * Drives the extension the way the AIR runtime would: it builds one context, gives it an Activity,
 * then for each semicolon-separated call splits the text into a function name and arguments, finds
 * the name in the context's function map and calls it. After each call, printNew prints only the
 * SDK log lines and status events that appeared since the previous print, using two counters that
 * persist across calls. A final wait and print picks up answers that arrive on another thread, and
 * only then are the context and extension disposed.
 */
package com.qihoo.ane;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.qihoo.ane.context.QiHooFREExtension;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the AIR runtime's part, under Robolectric: loads the extension, gives its context an
 * Activity and calls the functions given in -Dcalls ("name arg arg;name ..."), with true and false
 * as Booleans, whole numbers as ints and anything else, or anything in double quotes, as Strings.
 * It prints what each call returns, what reached the SDK stand-in and every status event.
 * Run: mvn -q test -Dtest=AirHostExample -Dcalls='QHInitFunction;QHLoginFunction true false'
 */
@RunWith(RobolectricTestRunner.class)
public class AirHostExample {

    /**
     * Matches either a double-quoted run with no inner quotes (group 1, quotes dropped) or a run
     * of non-space characters (group 2); for example QHPay "Gold bar" 6 gives QHPay, Gold bar and
     * 6.
     */
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    /**
     * How many status events and SDK log lines have already been printed; printNew starts from
     * these so nothing is printed twice.
     */
    private int eventsShown;
    private int sdkLogsShown;

    @Test
    public void run() throws Exception {
        FREExtension extension = new QiHooFREExtension();
        extension.initialize();
        FREContext context = extension.createContext("");
        context.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        Map<String, FREFunction> functions = context.getFunctions();
        // An unset property splits into a single empty string, which finds no word and is skipped,
        // so no calls run.
        for (String call : System.getProperty("calls", "").split(";")) {
            Matcher word = WORD.matcher(call);
            if (!word.find()) {
                continue;
            }
            // The first word is the function name; group() is the whole match, so a quoted name
            // keeps its quotes and will not be found in the map.
            String name = word.group();
            List<FREObject> args = new ArrayList<FREObject>();
            while (word.find()) {
                // Quoted words stay Strings exactly as written; bare words go through argument for
                // Boolean and int conversion.
                args.add(word.group(1) != null ? FREObject.newObject(word.group(1)) : argument(word.group(2)));
            }
            System.out.println("call " + call.trim());
            FREFunction function = functions.get(name);
            if (function == null) {
                System.out.println("no function " + name);
                continue;
            }
            FREObject result = function.call(context, args.toArray(new FREObject[0]));
            System.out.println("returned " + (result == null ? "null" : result.getAsString()));
            printNew(context);
        }
        // The anti-addiction query answers from a thread of its own.
        Thread.sleep(500);
        // Prints whatever the background thread dispatched during the sleep, before the context is
        // disposed.
        printNew(context);
        context.dispose();
        extension.dispose();
    }

    /**
     * Only lowercase true and false become Booleans. An optional minus sign followed by 1 to 9
     * digits becomes an int, which always fits because 999999999 is below Integer.MAX_VALUE. A
     * 10-digit number such as 1234567890, or text such as 1.5 or TRUE, stays a String.
     */
    private static FREObject argument(String word) {
        if (word.equals("true") || word.equals("false")) {
            return FREObject.newObject(Boolean.parseBoolean(word));
        }
        if (word.matches("-?\\d{1,9}")) {
            return FREObject.newObject(Integer.parseInt(word));
        }
        return FREObject.newObject(word);
    }

    /**
     * Prints the entries added to both lists since the last call and relies on both lists only
     * growing; with 3 events shown and 5 present, items 3 and 4 print and eventsShown becomes 5.
     */
    private void printNew(FREContext context) {
        List<ShadowLog.LogItem> sdkLogs = ShadowLog.getLogsForTag(Matrix.TAG);
        for (; sdkLogsShown < sdkLogs.size(); sdkLogsShown++) {
            System.out.println("sdk " + sdkLogs.get(sdkLogsShown).msg);
        }
        List<String[]> events = context.getStatusEvents();
        for (; eventsShown < events.size(); eventsShown++) {
            System.out.println("event " + events.get(eventsShown)[0] + " " + events.get(eventsShown)[1]);
        }
    }
}
