/*
 * Starts a WeChat Pay APP payment for a game item. Pay looks up the item's name and price by index
 * and builds a sorted, MD5-signed parameter map. getPrepayApp sends that map as XML to the
 * unified-order endpoint through the shared static client. When the parsed reply map arrives, a
 * second signed parameter set built around its prepay_id is packed into a PayReq and sent through
 * the IWXAPI created in the constructor. A network failure or any exception during the request
 * reports -1 for EW7Activity.ORDERNO to the game activity.
 */
package com.lanmerix.wxpay;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.lanmerix.ew7.EW7Activity;
import com.lanmerix.lib.ecLogUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

public class PrepareWxPay {

    /**
     * Created and registered in the constructor; Pay's response callback sends the final PayReq
     * through it.
     */
    public IWXAPI api;
    /**
     * Replaced with a new request each time a unified-order response map arrives.
     */
    private PayReq req;
    // 商品名称和价格（分），按商品序号从1开始
    private static String[][] EW7_Items = {
            { "歐陸戰爭7 - 匈人之王", "3000" },
            { "歐陸戰爭7 - 歐洲之父", "4000" },
            { "歐陸戰爭7 - 燃燒的獅心", "5000" },
            { "歐陸戰爭7 - 女武神", "1800" },
            { "歐陸戰爭7 - 兵員補充包", "600" },
            { "歐陸戰爭7 - 士兵升級包", "600" },
            { "歐陸戰爭7 - 英雄升級包", "1200" },
            { "歐陸戰爭7 - 幸運卡牌包", "1200" },
            { "歐陸戰爭7 - 皇家金庫包", "600" },
            { "歐陸戰爭7 - 璀璨寶石包", "1200" },
            { "歐陸戰爭7 - 42000勛章", "64800" },
            { "歐陸戰爭7 - 250勋章", "600" },
            { "歐陸戰爭7 - 2000勋章", "4000" },
            { "歐陸戰爭7 - 7500勋章", "12800" },
            { "歐陸戰爭7 - 20000勋章", "32800" },
            { "歐陸戰爭7 - 永恆之王", "2500" },
            { "歐陸戰爭7 - 阿拉伯騎士", "1800" },
            { "歐陸戰爭7 - 勇敢的心", "1200" },
            { "歐陸戰爭7 - 聖女貞德", "3000" },
            { "歐陸戰爭7 - 黑太子", "1800" },
            { "歐陸戰爭7 - 草原雄鹰", "4000" },
            { "歐陸戰爭7 - 德意志之父", "2500" },
            { "歐陸戰爭7 - 英格蘭夫人", "4000" },
            { "歐陸戰爭7 - 解鎖所有進階獎勵", "9800" },
            { "歐陸戰爭7 - 東方戰神", "4000" },
            { "歐陸戰爭7 - 26空", "12800" },
            { "歐陸戰爭7 - 成長之路", "600" },
            { "歐陸戰爭7 - 28空", "12800" }, { "歐陸戰爭7 - 29空", "12800" },
            { "歐陸戰爭7 - 超值次卡大禮包", "4000" },
            { "歐陸戰爭7 - 250勋章", "600" },
            { "歐陸戰爭7 - 2000勋章", "4000" },
            { "歐陸戰爭7 - 7500勋章", "12800" },
            { "歐陸戰爭7 - 20000勋章", "32800" },
            { "歐陸戰爭7 - 42000勛章", "64800" },
            { "歐陸戰爭7 - 士兵進階包", "1200" },
            { "歐陸戰爭7 - 中國皇帝包", "12800" },
            { "歐陸戰爭7 - 豪華裝備包", "19900" },
            { "歐陸戰爭7 - 豪華士兵升級包", "19900" },
            { "歐陸戰爭7 - 豪華將領升級包", "32800" },
            { "歐陸戰爭7 - 兵員補充包", "2500" },
            { "歐陸戰爭7 - 士兵升級包", "3000" },
            { "歐陸戰爭7 - 英雄升級包", "4000" },
            { "歐陸戰爭7 - 幸運卡牌包", "3000" },
            { "歐陸戰爭7 - 皇家金庫", "3000" },
            { "歐陸戰爭7 - 璀璨寶石包", "3000" },
            { "歐陸戰爭7 - 士兵進階包", "4000" },
            { "歐陸戰爭7 - 領地升級包", "600" },
            { "歐陸戰爭7 - 領地升級包", "2500" },
            { "歐陸戰爭7 - 250勋章", "600" },
            { "歐陸戰爭7 - 2000勋章", "4000" },
            { "歐陸戰爭7 - 7500勋章", "12800" },
            { "歐陸戰爭7 - 20000勋章", "32800" },
            { "歐陸戰爭7 - 42000勛章", "64800" },
            { "歐陸戰爭7 - 歐特維爾家族包", "9800" },
            { "歐陸戰爭7 - 鍛造材料包", "3000" },
            { "歐陸戰爭7 - 鍛造材料包", "2500" },
            { "歐陸戰爭7 - 錦標賽令牌", "1800" },
            { "歐陸戰爭7 - 250勋章", "600" },
            { "歐陸戰爭7 - 2000勋章", "4000" },
            { "歐陸戰爭7 - 7500勋章", "12800" },
            { "歐陸戰爭7 - 20000勋章", "32800" },
            { "歐陸戰爭7 - 42000勛章", "64800" },
            { "歐陸戰爭7 - 織田信長", "5000" },
            { "歐陸戰爭7 - 不動國行", "2500" },
            { "歐陸戰爭7 - 魔王信長", "2500" },
            { "歐陸戰爭7 - 武田信玄", "5000" },
            { "歐陸戰爭7 - 甲斐國江", "2500" },
            { "歐陸戰爭7 - 甲斐之虎", "2500" },
            { "歐陸戰爭7 - 上杉謙信", "5000" },
            { "歐陸戰爭7 - 戒杖刀", "2500" },
            { "歐陸戰爭7 - 越后之龙", "2500" },
            { "歐陸戰爭7 - 空", "2500" }, { "歐陸戰爭7 - 空", "2500" },
            { "歐陸戰爭7 - 空", "2500" }, { "歐陸戰爭7 - 250勋章", "600" },
            { "歐陸戰爭7 - 2000勋章", "4000" },
            { "歐陸戰爭7 - 7500勋章", "12800" },
            { "歐陸戰爭7 - 20000勋章", "32800" },
            { "歐陸戰爭7 - 42000勛章", "64800" } };

    /**
     * The app id is registered right after the API object is created, so the instance can send
     * requests as soon as it is constructed.
     */
    public PrepareWxPay(Context context) {
        api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", false);
        api.registerApp("YOUR_WX_APP_ID");
    }

    /**
     * Static, so every PrepareWxPay instance shares one client; getPrepayApp posts through it and
     * later reads the response from it.
     */
    private static TenpayHttpClient client = new TenpayHttpClient();

    /**
     * The result keeps the first 15 characters: the 10-character month-to-second timestamp, then
     * the leading characters of a random int, which can include a minus sign.
     */
    private static String getOutTradeNo() {
        SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss", Locale.CHINESE);
        Date date = new Date();
        String key = format.format(date);
        Random r = new Random();
        key = key + r.nextInt();
        key = key.substring(0, 15);
        Log.d("outTradeNo", "outTradeNo: " + key);
        return key;
    }

    /**
     * Index is 1-based, so index 1 reads row 0. An index outside 1..EW7_Items.length keeps the
     * default name and the 1000000 price. ORDER becomes out_trade_no. The method returns before
     * the payment starts, because the PayReq is sent from the asynchronous response callback.
     */
    public void Pay(int index, final String ORDER) {
        String name = "错误的商品";
        String money = "1000000";
        if (index >= 1 && index <= EW7_Items.length) {
            name = EW7_Items[index - 1][0];
            money = EW7_Items[index - 1][1];

            ecLogUtil.ecLogInfo("ProductInfo", "name:" + name + "  money:" + money);
        }

        final String product = name;
        final SortedMap<String, String> difpackageParams = new TreeMap<>();
        difpackageParams.put("appid", "YOUR_WX_APP_ID");
        difpackageParams.put("body", product);
        difpackageParams.put("mch_id", "YOUR_MCH_ID");
        difpackageParams.put("nonce_str", getNonceStr());
        difpackageParams.put("notify_url", "http://pay.game.example/wxpaytoalipay/");
        difpackageParams.put("out_trade_no", ORDER);
        difpackageParams.put("spbill_create_ip", "8.8.8.8");
        difpackageParams.put("total_fee", money);
        difpackageParams.put("trade_type", "APP");
        // The key is put in the map only so that createSign can append it last; getXml removes it
        // before the XML is built.
        difpackageParams.put("key", "YOUR_API_KEY");
        // TreeMap keeps the keys sorted, which is the order createSign concatenates them in.
        String sSign = createSign(difpackageParams);
        difpackageParams.put("sign", sSign);



        // This callback runs only when the reply parses to a non-null map; failures are handled
        // inside getPrepayApp.
        getPrepayApp(difpackageParams, new PostSuccess.MapResult() {
            @Override
            public void getResultSuccess(Map packageMap) {
                // 获取prepayid后发送APP支付请求的参数
                SortedMap<String, String> signParams = new TreeMap<>();
                // This second signature covers the client-side fields, including the noncestr and
                // prepayid taken from the unified-order reply.
                signParams.put("key", "YOUR_API_KEY");
                signParams.put("timestamp", getTimeStamp());
                signParams.put("package", "Sign=WXPay");
                String nonceStr = (String) packageMap.get("nonce_str");
                signParams.put("noncestr", nonceStr);
                signParams.put("partnerid", "YOUR_MCH_ID");//商户号
                signParams.put("appid", "YOUR_WX_APP_ID");
                String prepayId = (String) packageMap.get("prepay_id");
                signParams.put("prepayid", prepayId);
                String signApp = createSign(signParams);
                signParams.put("sign", signApp);
                /*发起请求，调起微信前去支付*/
                req = new PayReq();
                req.appId = signParams.get("appid");
                req.partnerId = signParams.get("partnerid");
                req.prepayId = signParams.get("prepayid");
                req.nonceStr = signParams.get("noncestr");
                req.timeStamp = signParams.get("timestamp");
                // Set to the same literal that was signed under "package".
                req.packageValue = "Sign=WXPay";
                req.sign = signParams.get("sign");
                // Hands the signed request to WeChat, which shows the payment screen to the user.
                api.sendReq(req);
            }
        });

    }


    /**
     * Joins each non-empty entry as k=v& in sorted key order, skipping sign and key, then appends
     * key=<value>. The MD5 of that string is returned in upper case. For example, {appid=a,
     * body=b, key=K} becomes "appid=a&body=b&key=K" before hashing.
     */
    private static String createSign(SortedMap<String, String> signParams) {
        StringBuffer stringBuffer = new StringBuffer();

        for (Map.Entry<String, String> entry : signParams.entrySet()) {
            String k = entry.getKey();
            String v = entry.getValue();
            // Excluding "sign" means a map that already holds a signature hashes to the same
            // value, so getXml can re-sign it safely.
            if (null != v && !v.equals("") && !k.equals("sign") && !k.equals("key")) {
                stringBuffer.append(k + "=" + v + "&");
            }
        }
        stringBuffer.append("key=" + signParams.get("key"));
        String sSign = stringBuffer.toString();



        sSign = MD5Util.MD5Encode(sSign, "utf-8");

        return sSign.toUpperCase();
    }

    /**
     * The steps chain asynchronously: the POST succeeds, the response body is fetched, and the XML
     * is parsed. mapResult is called only when parsing yields a non-null map; a null map is
     * dropped silently.
     */
    private static void getPrepayApp(SortedMap<String, String> signPackageParams, final PostSuccess.MapResult mapResult) {
        try {
            String xml = getXml(signPackageParams);
            client.callHttpPost("https://api.mch.weixin.qq.com/pay/unifiedorder", xml, new PostSuccess() {
                @Override
                public void onSuccess() {
                    client.getResContent(new PostSuccess.Response() {
                        @Override
                        public void responseSuccess(String responseStr) {
                            XMLUtil.doXMLParseM(responseStr, new PostSuccess.XMLback() {
                                @Override
                                public void xmlSuccess(Map object) {
                                    if (object != null){
                                        mapResult.getResultSuccess(object);
                                    }
                                }
                            });
                        }
                    });
                }

                @Override
                public void onFailed() {
                    // Toast needs a Looper on the current thread, so one is prepared here.
                    // Looper.loop() then keeps this thread processing messages and does not return
                    // until the looper quits.
                    Looper.prepare();
                    Toast.makeText(EW7Activity.GetContext(), "请检查网络是否畅通，再进行支付!", Toast.LENGTH_LONG).show();
                    EW7Activity.GetGameActivity().ResPurchase(-1, EW7Activity.ORDERNO);
                    Looper.loop();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while building the XML or starting the POST is reported the same way
            // as a network failure.
            EW7Activity.GetGameActivity().ResPurchase(-1, EW7Activity.ORDERNO);
        }

    }

    /**
     * Seconds since the epoch, truncated by integer division; for example, 5999 ms gives "5".
     */
    private String getTimeStamp() {
        Date date = new Date();
        long TimeStamp = date.getTime() / 1000;
        return TimeStamp + "";
    }

    /**
     * Takes the MD5Util digest of a random number from 0 to 9999, with its decimal string encoded
     * as GBK.
     */
    private String getNonceStr() {
        Random random = new Random();
        String number = String.valueOf(random.nextInt(10000));
        return MD5Util.MD5Encode(number, "GBK");
    }

    /**
     * Mutates the caller's map: it removes "key" and writes "sign". The re-computed signature
     * matches the one Pay stored because createSign ignores "sign" and "key" is still present when
     * it runs. Elements come out in sorted key order.
     */
    private static String getXml(SortedMap<String, String> packageParams) {
        String sSign = createSign(packageParams);
        packageParams.remove("key");
        packageParams.put("sign", sSign);
        StringBuffer sb = new StringBuffer();
        sb.append("<xml>");
        for (Map.Entry<String, String> entry : packageParams.entrySet()) {
            String k = entry.getKey();
            String v = entry.getValue();
            // Only attach, body and sign are wrapped in CDATA, so the item name in body can hold
            // non-ASCII or markup characters. Other values go into the XML without escaping.
            if ("attach".equalsIgnoreCase(k) || "body".equalsIgnoreCase(k) || "sign".equalsIgnoreCase(k)) {
                sb.append("<" + k + ">" + "<![CDATA[" + v + "]]></" + k + ">");
            } else {
                sb.append("<" + k + ">" + v + "</" + k + ">");
            }
        }

        sb.append("</xml>");
        return sb.toString();
    }
}
