/*
 * Bridges Lua script calls to the iPay88 Android SDK. pay and requery build an SDK request from a
 * Lua parameter map, launch the SDK's activity and keep that map in lastPayParams. The SDK later
 * calls a ResultDelegate, which gets this service back from ESRegistry under "ipay88", reads the
 * payResult Lua function from the stored map and calls it with a string map whose resultType marks
 * the outcome. Results are matched only through lastPayParams, so a second pay or requery before
 * the first result arrives sends that result to the newer callback. The service needs an Activity
 * as its context.
 */
package com.hp.marykay.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.UiThread;

import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.IService;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;
import com.ipay.Ipay;
import com.ipay.IpayPayment;
import com.ipay.IpayR;
import com.ipay.IpayResultDelegate;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Ipay88Service implements IService,LuaTableCompatible {
    Context mContext;
    /**
     * Parameter map of the latest pay or requery. Every ResultDelegate callback reads its
     * payResult entry from here, so it has to be set before the SDK activity starts.
     */
    public Map<?,?> lastPayParams;
    public Ipay88Service(Context context){
        mContext=context;
    }
    @UiThread
    public void pay(Map<?,?> params) {
        // Stored before launching so that a callback firing during checkout can already find it.
        lastPayParams=params;
        IpayPayment ipay = new IpayPayment();
        // str turns a missing key into an empty string, so absent fields reach the SDK empty.
        ipay.setMerchantKey(str(params.get("merchantKey")));
        ipay.setMerchantCode(str(params.get("merchantCode")));
        ipay.setPaymentId(str(params.get("paymentID")));
        ipay.setCurrency(str(params.get("currency")));
        ipay.setRefNo(str(params.get("refID")));
        ipay.setAmount(str(params.get("amount")));
        ipay.setProdDesc(str(params.get("prodDesc")));  // product name
        ipay.setUserName(str(params.get("userName")));
        ipay.setUserEmail(str(params.get("userEmail")));
        ipay.setUserContact(str(params.get("userContact")));
        ipay.setRemark(str(params.get("remark")));
        ipay.setLang(str(params.get("lang")));
        ipay.setCountry(str(params.get("country")));
        ipay.setBackendPostURL(str(params.get("backendPostUrl")));

        // mContext must be an Activity for startActivityForResult. A ClassCastException or SDK
        // failure here is printed and reported to the Lua callback as a failed result.
        try {
            // The SDK gets a delegate rather than this service. The delegate is static and
            // Serializable, holds no reference to the service and finds it again through the
            // registry.
            Intent checkoutIntent = Ipay.getInstance().checkout(
                    ipay, mContext, new ResultDelegate()
            );
            ((Activity)mContext).startActivityForResult(checkoutIntent, 1);
        }
        catch(Exception e)   {
            e.printStackTrace();
            Object callback=params.get("payResult");
            if (callback instanceof LuaFunction) {
                Map<String,String> result=new HashMap<String, String>();
                // resultType 0 is also the code onPaymentFailed sends, so Lua sees a launch error
                // as a failed payment. errDesc holds the exception message, or the text null when
                // there is none.
                result.put("resultType","0");
                result.put("errDesc",String.valueOf(e.getMessage()));
                ((LuaFunction)callback).executeWithoutReturnValue(result);
            }
        }


    }

    /**
     * Read by each ResultDelegate callback. Returns null until pay or requery has run on this
     * instance.
     */
    public Map<?,?> getLashPayParams() {
        return lastPayParams;
    }

    /**
     * Example: null gives an empty string, and the number 10.5 gives "10.5".
     */
    private static String str(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    public void requery(Map<?,?> params) {
        lastPayParams=params;
        // These calls use String.valueOf directly instead of str, so a missing key reaches the SDK
        // as the text "null" rather than an empty string.
        String merchantcode = String.valueOf(params.get("merchantCode"));
        String refno = String.valueOf(params.get("refID"));
        String amount= String.valueOf(params.get("amount"));
        IpayR ipay = new IpayR();
        ipay.setMerchantCode(merchantcode);
        ipay.setRefNo(refno);
        ipay.setAmount(amount);
        Intent checkoutIntent = Ipay.getInstance().requery(
                ipay, mContext, new ResultDelegate()
        );
        ((Activity)mContext).startActivityForResult(checkoutIntent, 1);
    }
    /**
     * Every callback runs the same steps: look up the service, stop if no parameters are stored or
     * payResult is not a LuaFunction, then pass a flat string map. resultType is 1 for success, 0
     * for failure, 2 for cancel and 3 for a requery answer.
     */
    public static class ResultDelegate implements IpayResultDelegate ,Serializable {
        public void onPaymentSucceeded(String transId,
                                       String refNo,
                                       String amount,
                                       String remark,
                                       String authCode) {
            Map<?,?> payParams=((Ipay88Service)ESRegistry.getInstance().getService("ipay88")).getLashPayParams();
            // When nothing has been stored yet, the result is dropped without notice.
            if (payParams==null) return;
            Object callback=payParams.get("payResult");
            if (callback!=null && callback instanceof LuaFunction) {
                LuaFunction func=(LuaFunction)callback;
                Map<String,String> result=new HashMap<String, String>();
                result.put("resultType","1");
                result.put("transId",transId);
                result.put("refNo",refNo);
                result.put("amount",amount);
                result.put("remark",remark);
                result.put("authCode",authCode);
                func.executeWithoutReturnValue(result);
            }
        }
        public void onPaymentFailed(String transId,
                                    String refNo,
                                    String amount,
                                    String remark,
                                    String errDesc) {
            Map<?,?> payParams=((Ipay88Service)ESRegistry.getInstance().getService("ipay88")).getLashPayParams();
            if (payParams==null) return;
            Object callback=payParams.get("payResult");
            if (callback!=null && callback instanceof LuaFunction) {
                LuaFunction func=(LuaFunction)callback;
                Map<String,String> result=new HashMap<String, String>();
                result.put("resultType","0");
                result.put("transId",transId);
                result.put("refNo",refNo);
                result.put("amount",amount);
                result.put("remark",remark);
                result.put("errDesc",errDesc);
                func.executeWithoutReturnValue(result);
            }
        }
        public void onPaymentCanceled(String transId,
                                      String refNo,
                                      String amount,
                                      String remark,
                                      String errDesc) {
            Map<?,?> payParams=((Ipay88Service)ESRegistry.getInstance().getService("ipay88")).getLashPayParams();
            if (payParams==null) return;
            Object callback=payParams.get("payResult");
            if (callback!=null && callback instanceof LuaFunction) {
                LuaFunction func=(LuaFunction)callback;
                Map<String,String> result=new HashMap<String, String>();
                result.put("resultType","2");
                result.put("transId",transId);
                result.put("refNo",refNo);
                result.put("amount",amount);
                result.put("remark",remark);
                result.put("errDesc",errDesc);
                func.executeWithoutReturnValue(result);
            }
        }
        public void onRequeryResult(String merchantCode,
                                    String refNo,
                                    String amount,
                                    String result) {
            Map<?,?> payParams=((Ipay88Service)ESRegistry.getInstance().getService("ipay88")).getLashPayParams();
            if (payParams==null) return;
            Object callback=payParams.get("payResult");
            if (callback!=null && callback instanceof LuaFunction) {
                LuaFunction func=(LuaFunction)callback;
                Map<String,String> payResult=new HashMap<String, String>();
                // The SDK's requery status is passed on unchanged under the key result.
                payResult.put("resultType","3");
                payResult.put("merchantCode",merchantCode);
                payResult.put("refNo",refNo);
                payResult.put("amount",amount);
                payResult.put("result",result);
                func.executeWithoutReturnValue(payResult);
            }
        }
    }
    /**
     * ResultDelegate relies on getService("ipay88") returning the same instance that pay ran on.
     * This flag marks the service as shared.
     */
    @Override
    public boolean singleton() {
        return true;
    }

    @Override
    public LuaTable toLuaTable() {
        return null;
    }
}
