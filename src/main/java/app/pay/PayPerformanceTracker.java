/*
 * Times the stages of a payment flow and reports each stage's duration with its result. A begin
 * method stores the current time in eventStartTimes under the stage's event name, and some also
 * remember an order id. The matching finish or report method builds result params, and reportEvent
 * turns the stored start into an elapsed time, sends it through PayStatisticUtil and drops the
 * start. A finish method called before its begin reports nothing, and nothing is recorded when
 * performanceEnabled is false.
 */
package app.pay;

import android.text.TextUtils;

import com.common.common.AppVersionUtils;
import com.common.common.utils.AdMathUtils;
import com.common.pay.PayStatisticUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cipher.CipherKeyProvider;

public class PayPerformanceTracker {
   public static String allSceneEvent = "all_scene";
   public static String beforePayEvent = "before_pay";
   public static String createOrderEvent = "create_order";

   public static String callPaySdkApiEvent = "call_pay_sdk_api";
   public static String payResultEvent = "pay_result";
   public static String createOrderPreEvent = "create_order_pre";
   public static String orderVerifyEvent = "order_verify";
   public static String sendPropertyEvent = "send_property";
   public static String afterPayEvent = "after_pay";
   private static String payPerformanceConfigKey = "enable_pay_performance";
   /**
    * Holds one start time in epoch milliseconds per event name, so beginning the same event twice
    * overwrites the earlier start. reportEvent removes the entry when it consumes it.
    */
   private static ConcurrentHashMap<String, Long> eventStartTimes = new ConcurrentHashMap<>();
   /**
    * Read once at class initialisation. With 1 passed as the default, tracking is on whenever the
    * parsed config value equals 1.
    */
   private static boolean performanceEnabled =
         AdMathUtils.parseInt(
                     AppVersionUtils.getOnlineConfigParams(PayPerformanceTracker.payPerformanceConfigKey), 1)
               == 1;
   /**
    * Set only by a successful reportCreateOrder and consumed by reportAllScene, which reports only
    * for that order id and then resets it to "".
    */
   private static String pendingCreateOrderId = "";

   /**
    * Each of these is set by its begin method and cleared after its finish method reports. A
    * finish for another order, or a repeated finish, therefore sends nothing.
    */
   private static String pendingPayResultId = "";
   private static String pendingOrderVerifyId = "";
   private static String pendingSendPropertyId = "";
   private static String pendingAfterPayId = "";

   public static void beginOrderVerify(String orderVerifyId) {
      pendingOrderVerifyId = orderVerifyId;
      recordStartTime(orderVerifyEvent);
   }

   /**
    * Unlike the finish methods there is no pending-id check. failScene is added only on failure,
    * and the order id only when it is non-empty.
    */
   public static void reportBeforePay(boolean isSuccess, String orderId, String failScene) {
      Map<String, Object> map = new HashMap<>();
      if (isSuccess) {
         map.put("result", "success");
      } else {
         map.put("result", "failed");
         map.put("fail_scene", failScene);
      }

      if (!TextUtils.isEmpty(orderId)) {
         map.put(CipherKeyProvider.decode(new byte[0], new byte[0]), orderId);
      }
      reportEvent(beforePayEvent, map);
   }

   /**
    * Skipping the store when tracking is off also makes every later reportEvent for this action a
    * no-op, since no start exists.
    */
   private static void recordStartTime(String action) {
      if (performanceEnabled) {
         eventStartTimes.put(action, System.currentTimeMillis());
      }
   }

   public static void beginAfterPay(String orderId) {
      pendingAfterPayId = orderId;
      recordStartTime(afterPayEvent);
   }

   public static void reportAllScene(boolean isSuccess, String orderId, String failScene) {
      // Only the order that the last successful reportCreateOrder recorded can close the
      // whole-session timing.
      if (TextUtils.equals(orderId, pendingCreateOrderId)) {
         Map<String, Object> map = new HashMap<>();
         if(isSuccess){
            map.put("result", "success");
         }else{
            map.put("result", "failed");
            map.put("fail_scene", failScene);
         }
         if (!TextUtils.isEmpty(orderId)) {
            map.put(CipherKeyProvider.decode(new byte[0], new byte[0]), orderId);
         }
         reportEvent(allSceneEvent, map);
         pendingCreateOrderId = "";
      }
   }

   public static void beginCreateOrder() {
      recordStartTime(createOrderEvent);
   }

   public static void reportPayResult(boolean isSuccess, String orderId) {
      // The null check stops a null orderId from matching a pending id that beginPayResult set to
      // null, since TextUtils.equals treats two nulls as equal.
      if (orderId != null && TextUtils.equals(orderId, pendingPayResultId)) {
         Map<String, Object> map = new HashMap<>();
         if (isSuccess) {
            map.put("result", "success");
         } else {
            map.put("result", "failed");
         }
         map.put(CipherKeyProvider.decode(new byte[0], new byte[0]), orderId);
         reportEvent(payResultEvent, map);
         pendingPayResultId = "";
      }
   }

   /**
    * Starts three clocks at once. They are ended separately by reportAllScene, reportBeforePay and
    * endCreateOrderPre.
    */
   public static void beginPaySession() {
      recordStartTime(allSceneEvent);
      recordStartTime(beforePayEvent);
      recordStartTime(createOrderPreEvent);
   }

   // Sends the time elapsed since the action's recorded start, together with the given params.
   private static void reportEvent(String action, Map<String, Object> map) {
      // For example, a start of 1000 and a current time of 1350 give _duration_ms 350. A duration
      // of zero or less, such as a finish in the same millisecond, is not sent.
      if (performanceEnabled && eventStartTimes.containsKey(action)) {
         long startTime = eventStartTimes.get(action);
         long duration = System.currentTimeMillis() - startTime;
         if (duration > 0) {
            HashMap<String, Object> eventMap = new HashMap<>();
            eventMap.put("action", action);
            eventMap.put("_duration_ms", duration);
            // The caller's params are merged last, so a caller key named "action" or
            // "_duration_ms" would replace the computed value.
            eventMap.putAll(map);
            PayStatisticUtil.payPerformanceEvent(eventMap);
         }
         // The start is removed even when nothing was sent, so each begin yields at most one
         // report.
         eventStartTimes.remove(action);
      }
   }

   public static void endCreateOrderPre() {
      reportEvent(createOrderPreEvent, new HashMap<>());
   }

   /**
    * Reports with no pending-id check and always puts orderId, even when it is null.
    */
   public static void finishCallPaySdkApi(boolean isSuccess, String orderId) {
      Map<String, Object> map = new HashMap<>();
      if (isSuccess) {
         map.put("result", "success");
      } else {
         map.put("result", "failed");
      }
      map.put(CipherKeyProvider.decode(new byte[0], new byte[0]), orderId);
      reportEvent(callPaySdkApiEvent, map);
   }

   public static void finishOrderVerify(boolean isSuccess, String orderId) {
      if (orderId != null && TextUtils.equals(orderId, pendingOrderVerifyId)) {
         Map<String, Object> map = new HashMap<>();
         if (isSuccess) {
            map.put("result", "success");
         } else {
            map.put("result", "failed");
         }
         map.put(CipherKeyProvider.decode(new byte[0], new byte[0]), orderId);
         reportEvent(orderVerifyEvent, map);
         pendingOrderVerifyId = "";
      }
   }

   public static void finishAfterPay(boolean isSuccess, String orderId) {
      if (orderId != null && TextUtils.equals(orderId, pendingAfterPayId)) {
         Map<String, Object> map = new HashMap<>();
         if (isSuccess) {
            map.put("result", "success");
         } else {
            map.put("result", "failed");
         }
         map.put(CipherKeyProvider.decode(new byte[0], new byte[0]), orderId);
         reportEvent(afterPayEvent, map);
         pendingAfterPayId = "";
      }
   }

   public static void finishSendProperty(boolean isSuccess, String orderId) {
      if (orderId != null && TextUtils.equals(orderId, pendingSendPropertyId)) {
         Map<String, Object> map = new HashMap<>();
         if (isSuccess) {
            map.put("result", "success");
         } else {
            map.put("result", "failed");
         }
         map.put(CipherKeyProvider.decode(new byte[0], new byte[0]), orderId);
         reportEvent(sendPropertyEvent, map);
         pendingSendPropertyId = "";
      }
   }

   public static void beginCallPaySdkApi() {
      recordStartTime(callPaySdkApiEvent);
   }

   public static void beginSendProperty(String orderId) {
      pendingSendPropertyId = orderId;
      recordStartTime(sendPropertyEvent);
   }

   public static void beginPayResult(String orderId) {
      pendingPayResultId = orderId;
      recordStartTime(payResultEvent);
   }

   /**
    * On success this records the order id for the later reportAllScene. On failure
    * pendingCreateOrderId keeps whatever value it held before.
    */
   public static void reportCreateOrder(boolean isSuccess, String orderId) {
      Map<String, Object> map = new HashMap<>();
      if (isSuccess) {
         map.put("result", "success");
         map.put(CipherKeyProvider.decode(new byte[0], new byte[0]), orderId);
         pendingCreateOrderId = orderId;
      } else {
         map.put("result", "failed");
      }
      reportEvent(createOrderEvent, map);
   }
}
