/*
 * Static wrapper around the Umeng analytics and game SDK. The init overloads enable or disable SDK
 * logging, configure UMConfigure for a phone device, switch MobclickAgent to the game scenario and
 * start UMGameAgent. onPause and onResume forward an activity's lifecycle to both agents. The
 * remaining methods turn integer stage and item ids into strings, log them, and report level
 * start, finish and fail, item purchases and cash payments.
 */
package com.lanmerix.lib;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.umeng.commonsdk.UMConfigure;

public class ecUmeng {
    //如果第三个参数为null，则使用默认的渠道号打成的包
    public static void init(Context context, String appkey, String channel, boolean log) {
        // Logging is set before UMConfigure.init, so the flag is already in place when init runs.
        UMConfigure.setLogEnabled(log);
        // The last argument is the push secret; this overload passes null where the five-argument
        // init forwards pushSecret.
        UMConfigure.init(context, appkey, channel, UMConfigure.DEVICE_TYPE_PHONE, null);
        // The scenario is set to the game type before UMGameAgent.init, matching the level and pay
        // events reported below.
        MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_DUM_GAME);
        UMGameAgent.init(context);
    }

    public static void init(Context context, String appkey, String channel, String pushSecret, boolean log) {
        UMConfigure.setLogEnabled(log);
        UMConfigure.init(context, appkey, channel, UMConfigure.DEVICE_TYPE_PHONE, pushSecret);
        MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_DUM_GAME);
        UMGameAgent.init(context);
    }

    /**
     * Pauses both agents together; pair each call with onResume from the same activity lifecycle.
     */
    public static void onPause(Context context) {
        MobclickAgent.onPause(context);
        UMGameAgent.onPause(context);
    }

    public static void onResume(Context context) {
        MobclickAgent.onResume(context);
        UMGameAgent.onResume(context);
    }

    /**
     * Codes accepted as pay_method by Purchase, numbered 1 to 8.
     */
    public static final int PLATFORM_GOOGLE = 1;
    public static final int PLATFORM_ALIPAY = 2;
    public static final int PLATFORM_OLBANK = 3;
    public static final int PLATFORM_TENPAY = 4;
    public static final int PLATFORM_CMCC = 5;
    public static final int PLATFORM_CUNICOM = 6;
    public static final int PLATFORM_CNET = 7;
    public static final int PLATFORM_PAYPAL = 8;

    public static void StartStage(int stageId) {
        // Stage ids are sent as decimal strings, so stageId 12 becomes level "12". FinishStage and
        // FailStage use the same conversion, so all three events refer to the same level.
        String levelId = Integer.toString(stageId);
        ecLogUtil.ecLogDebug("UMENG", "ew6 StartStage:" + levelId);
        UMGameAgent.startLevel(levelId);
    }

    public static void FinishStage(int stageId) {
        String levelId = Integer.toString(stageId);
        ecLogUtil.ecLogDebug("UMENG", "ew6 FinishStage:" + levelId);
        UMGameAgent.finishLevel(levelId);
    }

    public static void FailStage(int stageId) {
        String levelId = Integer.toString(stageId);
        ecLogUtil.ecLogDebug("UMENG", "ew6 FailStage:" + levelId);
        UMGameAgent.failLevel(levelId);
    }

    public static void BuyItem(int itemId) {
        ecLogUtil.ecLogDebug("UMENG", "ew6 BuyItem:" + Integer.toString(itemId));
        // Each call reports exactly one unit at price 1.0 under the id as text, so itemId 7
        // becomes buy("7", 1, 1.0).
        UMGameAgent.buy(Integer.toString(itemId), 1, 1.0);
    }

    /**
     * Cash Purchase method: Purchase(double cash, String item, int amount, double price, int pay_method)
     * <p>
     * 1. cash: currency amount used in the purchase
     * 2. item: valuable items purchased, such as items in the game, etc.
     * 3. amount: number of valuable items purchased
     * 4. price: the price of the valuable item
     * 5. pay_method: the payment platform, one of the PLATFORM_ constants
     */
    public static void Purchase(double cash, String item, int amount, double price, int pay_method) {
        ecLogUtil.ecLogDebug("UMENG", "ew6 Purchase:" + item);
        // All five arguments are forwarded unchanged; only item is written to the debug log.
        UMGameAgent.pay(cash, item, amount, price, pay_method);
    }
}
