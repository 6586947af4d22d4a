// Stand-in for the game-center SDK's screen host (sign-in and billing service). Its screens can't
// be had here, so this Activity shows nothing.
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
