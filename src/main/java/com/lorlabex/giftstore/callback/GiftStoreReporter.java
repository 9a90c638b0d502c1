/*
 * Turns gift store user actions and load results into analytics events and hands each one to the
 * host's OnGiftStoreCallback, which is read from KGGiftStore.get(). Each public report method
 * builds a data JSONObject with an "event" name. Most methods also add pipe-delimited "message"
 * and "activity_message" strings that describe tabs, items and the chosen reward. Most results go
 * through wrapResponse, which nests the data in a code 0, "ok" envelope and stamps type "bi" and
 * the configured track key. The methods keep no state of their own; they read the store config's
 * tabs, treasure boxes and popup sign at call time. Item strings share a nine-field layout: tab
 * id, tab name, item id, position, reward id, price, reward index, purchased flag and tag.
 */
package com.lorlabex.giftstore.callback;

import android.text.TextUtils;

import com.lorlabex.giftstore.GiftStoreConfig;
import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.interfaces.OnGiftStoreCallback;
import com.lorlabex.giftstore.model.ActivityTab;
import com.lorlabex.giftstore.model.GiftGoods;
import com.lorlabex.giftstore.model.GiftItem;
import com.lorlabex.giftstore.model.GiftReward;
import com.lorlabex.giftstore.model.GiftTab;
import com.lorlabex.giftstore.model.RewardEntry;
import com.lorlabex.giftstore.model.TreasureBox;
import com.lorlabex.tools.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Stateless helper reached through getInstance; every report method can be called on the shared
 * object in any order, since nothing is stored between calls.
 */
public class GiftStoreReporter {

    /**
     * Created on first use by getInstance and never replaced afterwards.
     */
    private static GiftStoreReporter instance;

    /**
     * Check, lock, check again: the second null test inside the lock stops two threads that both
     * saw null from each creating an instance.
     */
    public static GiftStoreReporter getInstance() {
        if (null == instance) {
            synchronized (GiftStoreReporter.class) {
                if (null == instance) {
                    instance = new GiftStoreReporter();
                }
            }
        }
        return instance;
    }

    /**
     * @param groupSign     初始化是否成功
     * @param groupPopUp    打开Store自动弹窗
     * @param requestType   请求的类型
     */
    private String buildSignMessage(int groupSign, int groupPopUp, String requestType) {
        // The output is unquoted key:value text in braces, not JSON. For example, sign 1, popup 0
        // and requestType "auto" give "{sign:1,popup:0,requestType:auto}". A null requestType is
        // appended by StringBuilder as the text "null".
        StringBuilder builder = new StringBuilder();
        builder.append('{');
        builder.append("sign:").append(groupSign).append(',');
        builder.append("popup:").append(groupPopUp).append(',');
        builder.append("requestType:").append(requestType);
        builder.append('}');
        return builder.toString();
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so both become the literal text "null". This
     * keeps every pipe-delimited field present and in position. Some methods below write a
     * capitalised "Null" inline instead, so the placeholder differs by event.
     */
    private String valueOrNull(String value) {
        return TextUtils.isEmpty(value) ? "null" : value;
    }

    /**
     * Puts the data into the envelope first, then adds "type" "bi" and the config's track key to
     * the same data object. Any "type" the caller set is meant to be replaced by "bi".
     * KGGiftStore.get().getConfig() must be non-null when this runs.
     */
    private JSONObject wrapResponse(JSONObject data) {
        JSONObject response = new JSONObject();
        JsonUtil.put(response, "code", 0);
        JsonUtil.put(response, "message", "ok");
        JsonUtil.put(response, "data", data);
        JsonUtil.put(data, "type", "bi");
        JsonUtil.put(data, "track_key", KGGiftStore.get().getConfig().getTrackKey());
        return response;
    }

    /**
     * Treats a null list the same as an empty one, so callers can fall back to another item list
     * without a separate null check.
     */
    private boolean isNullOrEmpty(List<?> list) {
        return null == list || 0 == list.size();
    }

    /**
     * This method builds its envelope by hand instead of calling wrapResponse. Its data therefore
     * keeps type "giftstoreInitFail" and gets no track_key. The payload is built even when no
     * callback is registered; only the dispatch is guarded.
     */
    public void reportInitFail(int errorCode, String errorMsg) {
        OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
        JSONObject data = new JSONObject();
        JsonUtil.put(data, "type", "giftstoreInitFail");
        JsonUtil.put(data, "error_code", errorCode);
        JsonUtil.put(data, "error_message", errorMsg);
        JSONObject responseData = new JSONObject();
        JsonUtil.put(responseData, "code", 0);
        JsonUtil.put(responseData, "message", "ok");
        JsonUtil.put(responseData, "data", data);
        if (null != callback) {
            callback.onGiftStoreCallback(responseData);
        }
    }

    // 用户查看礼包
    public void reportLookProps(ActivityTab tab, int lookIndex, String actionType) {
        // Reports a single item of an activity tab. lookIndex indexes tab.items directly, with no
        // fallback to getAllItems. The item's selectedIndex picks the reward, so both indexes must
        // be in range, or List.get throws IndexOutOfBoundsException.
        if (null == tab) {
            return;
        }

        OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
        if (null == callback) {
            return;
        }

        JSONObject dataJson = new JSONObject();
        JsonUtil.put(dataJson, "event", "look_props");
        JsonUtil.put(dataJson, "action_type", actionType);

        JSONObject msgJson = new JSONObject();
        StringBuilder msgString = new StringBuilder();

        // Example: tab "t1" named "Daily", item "g7" at position 2, selected reward 1 with id
        // "r3", price 4.99, purchased, and an empty tag. This gives
        // "t1||Daily||g7||2||r3||4.99||1||1||null" under the key lookIndex.
        GiftItem giftItem = tab.items.get(lookIndex);
        msgString.append(tab.tabId).append("||").append(tab.tabName).append("||").append(giftItem.id).append("||");
        msgString.append(giftItem.position).append("||").append(giftItem.rewards.get(giftItem.selectedIndex).rewardId).append("||");
        msgString.append(giftItem.rewards.get(giftItem.selectedIndex).price).append("||").append(giftItem.selectedIndex).append("||");
        msgString.append(giftItem.rewards.get(giftItem.selectedIndex).isPurchased() ? "1" : "0").append("||");
        msgString.append(valueOrNull(giftItem.tag));
        JsonUtil.put(msgJson, Integer.toString(lookIndex), msgString.toString());

        // The builder is cleared and reused for the activity text. Here, empty extraInfo or
        // extraTag become a capitalised "Null", not the lowercase text from valueOrNull.
        msgString.setLength(0);
        msgString.append('{');
        msgString.append(tab.tabId).append("||").append(tab.tabName).append("||").append(tab.activityId).append("||")
                .append(tab.activityType).append("||");
        msgString.append(TextUtils.isEmpty(tab.extraInfo) ? "Null" : tab.extraInfo).append("||")
                .append(!TextUtils.isEmpty(tab.extraTag) ? tab.extraTag : "Null").append('}');

        JsonUtil.put(dataJson, "activity_message", msgString.toString());
        // msgJson is stored as its serialised string, so the receiver gets nested JSON as a plain
        // string value, not as an object.
        JsonUtil.put(dataJson, "message", msgJson.toString());
        callback.onGiftStoreCallback(wrapResponse(dataJson));
    }

    // 用户点击GO TO PAY
    public void reportGoToPay(ActivityTab tab, String actionType) {
        // Reports every item from tab.getAllItems(). It always uses reward 0 and a fixed reward
        // index of 0, whatever the selection is. tab must be non-null, and each item needs at
        // least one reward.
        OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
        if (null == callback) {
            return;
        }

        JSONObject dataJson = new JSONObject();
        JsonUtil.put(dataJson, "event", "go_to_pay");

        JSONObject msgJson = new JSONObject();
        StringBuilder msgString = new StringBuilder();
        List<GiftItem> giftItems = tab.getAllItems();
        // Keys are the loop positions 0..n-1 in getAllItems order, not the items' own position
        // fields.
        for (int i = 0; i < giftItems.size(); i++) {
            GiftItem giftItem = giftItems.get(i);
            msgString.setLength(0);
            msgString.append(tab.tabId).append("||").append(tab.tabName).append("||").append(giftItem.id).append("||");
            msgString.append(giftItem.position).append("||").append(giftItem.rewards.get(0).rewardId).append("||");
            // The literal "||0||" is the reward-index field. It matches the rewards.get(0) used
            // for the id, price and purchased flag.
            msgString.append(giftItem.rewards.get(0).price).append("||0||");
            msgString.append(giftItem.rewards.get(0).isPurchased() ? "1" : "0").append("||");
            msgString.append(valueOrNull(giftItem.tag));
            JsonUtil.put(msgJson, Integer.toString(i), msgString.toString());
        }

        msgString.setLength(0);
        msgString.append("{").append(tab.tabId).append("||").append(tab.tabName).append("||").append(tab.activityId)
                .append("||").append(tab.activityType).append("||");
        // In this method, empty extras become lowercase "null" through valueOrNull.
        // reportLookProps writes "Null" for the same case.
        msgString.append(valueOrNull(tab.extraInfo)).append("||").append(valueOrNull(tab.extraTag)).append('}');

        JsonUtil.put(dataJson, "message", msgJson.toString());
        JsonUtil.put(dataJson, "activity_message", msgString.toString());
        // A missing or empty labelKey is sent as the text "null", not left out.
        JsonUtil.put(dataJson, "label_key", valueOrNull(tab.labelKey));
        JsonUtil.put(dataJson, "action_type", actionType);

        callback.onGiftStoreCallback(wrapResponse(dataJson));
    }

    // 用户打开Store
    public void reportOpenStoreWithItem(GiftItem giftItem) {
        // Searches the configured tabs in order for the first item whose id equals giftItem.id,
        // and reports only that match. Besides its id, giftItem supplies nothing; every reported
        // field comes from the matched list entry and its tab. giftItem.id must be non-null.
        OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
        if (null == callback || null == giftItem) {
            return;
        }

        JSONObject dataJson = new JSONObject();
        JsonUtil.put(dataJson, "action_type", "popup");
        JsonUtil.put(dataJson, "event", "open_store");

        JSONObject msgJson = new JSONObject();
        StringBuilder msgString = new StringBuilder();

        StringBuilder activityMsg = new StringBuilder();
        activityMsg.append('{');
        List<GiftTab> tabs = KGGiftStore.get().getConfig().getTabs();
        for (int t = 0; t < tabs.size(); t++) {
            GiftTab giftTab = tabs.get(t);

            // Stays -1 until the inner loop finds a match. After the inner loop, it decides
            // whether to stop scanning the remaining tabs.
            int index = -1;
            List<GiftItem> giftItems = giftTab.items;
            List<GiftItem> allGoods = new ArrayList<>();
            // A tab of type 2 is cast to ActivityTab. Every type-2 tab in the config must be that
            // class.
            if (giftTab.type == 2) {
                allGoods = ((ActivityTab) giftTab).getAllItems();
            }
            // getAllItems is used only when items is null or empty. A non-activity tab with no
            // items leaves an empty list, so the inner loop does nothing for it.
            if (isNullOrEmpty(giftItems)) {
                giftItems = allGoods;
            }

            for (int i = 0; i < giftItems.size(); i++) {
                GiftItem item = giftItems.get(i);
                if (!giftItem.id.equals(item.id)) {
                    continue;
                }

                // The message key is the match's index in the searched list, not its position
                // field. A match at list index 3 is stored under "3".
                index = i;
                msgString.setLength(0);
                if (!isNullOrEmpty(item.rewards)) {
                    msgString.append(giftTab.tabId).append("||").append(giftTab.tabName).append("||").append(item.id).append("||");
                    // The fourth field here is the tab's position, not the item's.
                    msgString.append(giftTab.position).append("||").append(item.rewards.get(item.selectedIndex).rewardId).append("||");
                    msgString.append(item.rewards.get(item.selectedIndex).price).append("||").append(item.selectedIndex).append("||");
                    msgString.append(item.rewards.get(item.selectedIndex).isPurchased() ? "1" : "0").append("||").append(item.tag);
                    JsonUtil.put(msgJson, Integer.toString(index), msgString.toString());
                }

                // A quoted entry ending in "||null\"," is added only when the matching tab is an
                // activity tab. Its trailing comma is removed after the loop.
                if (giftTab.type == 2) {
                    ActivityTab activityTab = (ActivityTab) giftTab;
                    activityMsg.append('"').append(giftTab.tabId).append("||").append(giftTab.tabName).append("||");
                    activityMsg.append(activityTab.activityId).append("||").append(activityTab.activityType).append("||");
                    activityMsg.append(TextUtils.isEmpty(giftTab.extraInfo) ? "Null" : giftTab.extraInfo).append("||");
                    activityMsg.append(!TextUtils.isEmpty(giftTab.extraTag) ? giftTab.extraTag : "Null").append("||null\",");
                }
                break;
            }

            if (index >= 0) {
                break;
            }
        }

        JsonUtil.put(dataJson, "message", msgJson.toString());
        // Drops the trailing comma of the entry, if there is one. When no activity tab matched,
        // only "{" is present, and the result is "{}".
        if (activityMsg.length() > 1) {
            activityMsg.setLength(activityMsg.length() - 1);
        }
        activityMsg.append('}');
        JsonUtil.put(dataJson, "activity_message", activityMsg.toString());
        callback.onGiftStoreCallback(wrapResponse(dataJson));
    }

    // 用户点击Get
    public void reportClickGet(GiftGoods goods) {
        // Every field comes from goods' getters. goods and goods.getReward() must be non-null.
        // Text fields go through valueOrNull, while position and selected index are numbers
        // appended as they are.
        OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
        if (null == callback) {
            return;
        }

        JSONObject dataJson = new JSONObject();
        JsonUtil.put(dataJson, "action_type", goods.getShowType());
        JsonUtil.put(dataJson, "event", "click_get");

        JSONObject msgJson = new JSONObject();
        StringBuilder msgString = new StringBuilder();
        msgString.append(valueOrNull(goods.getTabId())).append("||").append(valueOrNull(goods.getTabName())).append("||");
        msgString.append(valueOrNull(goods.getItemId())).append("||").append(goods.getPosition()).append("||");
        msgString.append(goods.getReward().rewardId).append("||").append(goods.getReward().price).append("||").append(goods.getSelectedIndex());
        msgString.append("||").append(goods.getReward().isPurchased() ? "1" : "0").append("||");
        msgString.append(valueOrNull(goods.getTag()));
        // The item key is goods.getIndex(). For index 4, message becomes {"4":"..."} as a string.
        JsonUtil.put(msgJson, Integer.toString(goods.getIndex()), msgString.toString());

        msgString.setLength(0);
        msgString.append('{');
        msgString.append(valueOrNull(goods.getTabId())).append("||").append(valueOrNull(goods.getTabName()))
                .append("||").append(valueOrNull(goods.getActivityId())).append("||");
        msgString.append(valueOrNull(goods.getActivityType())).append("||").append(valueOrNull(goods.getExtraInfo())).append("||");
        msgString.append(valueOrNull(goods.getExtraTag())).append("||").append(valueOrNull(goods.getActivityExtra())).append("||");
        // Two fixed "null" placeholders joined by double underscores, then page group and page
        // step joined by one underscore. For group "g2" and an empty step, the text ends
        // "||null__null__g2_null}".
        msgString.append("null").append("__").append("null").append("__");
        msgString.append(valueOrNull(goods.getPageGroup())).append("_").append(valueOrNull(goods.getPageStep())).append('}');

        JsonUtil.put(dataJson, "message", msgJson.toString());
        JsonUtil.put(dataJson, "activity_message", msgString.toString());
        // The special value is copied through unchanged from goods.
        JsonUtil.put(dataJson, "special", goods.special);
        callback.onGiftStoreCallback(wrapResponse(dataJson));
    }

    // 支付检查结果
    public void reportPayCheck(GiftGoods goods, String result) {
        // Uses the same nine-field item layout as the click events, but the first three fields
        // skip valueOrNull. A null there is still written as "null" by StringBuilder, while an
        // empty string stays empty.
        OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
        if (null == callback) {
            return;
        }

        JSONObject dataJson = new JSONObject();
        JsonUtil.put(dataJson, "event", "pay_check");
        JsonUtil.put(dataJson, "status", result);

        JSONObject msgJson = new JSONObject();
        StringBuilder msgString = new StringBuilder();
        msgString.append(goods.getTabId()).append("||").append(goods.getTabName()).append("||").append(goods.getItemId()).append("||");
        msgString.append(goods.getPosition()).append("||").append(goods.getReward().rewardId).append("||").append(goods.getReward().price).append("||");
        msgString.append(goods.getSelectedIndex()).append("||").append(goods.getReward().isPurchased() ? "1" : "0").append("||");
        msgString.append(valueOrNull(goods.getTag()));
        JsonUtil.put(msgJson, Integer.toString(goods.getIndex()), msgString.toString());

        // Unlike click_get and click_pay, this activity text stops after activityExtra, with no
        // null__null__group_step suffix.
        msgString.setLength(0);
        msgString.append("{").append(valueOrNull(goods.getTabId())).append("||").append(valueOrNull(goods.getTabName()))
                .append("||").append(valueOrNull(goods.getActivityId())).append("||");
        msgString.append(valueOrNull(goods.getActivityType())).append("||").append(valueOrNull(goods.getExtraInfo())).append("||");
        msgString.append(valueOrNull(goods.getExtraTag())).append("||").append(valueOrNull(goods.getActivityExtra())).append('}');

        // label_key is filled from goods.getLabelKey(), and "null" is sent when it is missing.
        JsonUtil.put(dataJson, "label_key", valueOrNull(goods.getLabelKey()));
        JsonUtil.put(dataJson, "message", msgJson.toString());
        JsonUtil.put(dataJson, "activity_message", msgString.toString());
        // The show type goes under "showtype" here, where the click events use it as action_type.
        // The check result is sent under "status".
        JsonUtil.put(dataJson, "showtype", goods.getShowType());
        JsonUtil.put(dataJson, "special", goods.special);
        callback.onGiftStoreCallback(wrapResponse(dataJson));
    }

    public void reportOpenStore(GiftTab tab) {
        // Reports every item of one tab as a pop-up store open. The message is built as
        // hand-written JSON-style text, where the other events use a JSONObject.
        OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
        if (null == callback || null == tab) {
            return;
        }

        JSONObject dataJson = new JSONObject();
        JsonUtil.put(dataJson, "action_type", "popup");
        JsonUtil.put(dataJson, "event", "open_store");

        StringBuilder msgString = new StringBuilder();
        StringBuilder activityMsg = new StringBuilder();
        StringBuilder allGoodsMsgString = new StringBuilder();
        allGoodsMsgString.append('{');
        activityMsg.append('{');

        // Only an activity tab adds an entry to the activity text, so any other tab type yields
        // "{}".
        if (tab.type == 2) {
            ActivityTab activityTab = (ActivityTab) tab;
            activityMsg.append('"').append(activityTab.tabId).append("||").append(activityTab.tabName).append("||");
            activityMsg.append(activityTab.activityId).append("||").append(activityTab.activityType).append("||");
            activityMsg.append(valueOrNull(tab.extraInfo)).append("||").append(valueOrNull(tab.extraTag)).append("||null\",");
        }

        List<GiftItem> giftItems = tab.items;
        List<GiftItem> allGoods = new ArrayList<>();
        // A type-2 tab is assumed to be an ActivityTab when it is cast to get its full item list.
        if (tab.type == 2) {
            allGoods = ((ActivityTab) tab).getAllItems();
        }
        if (isNullOrEmpty(giftItems)) {
            giftItems = allGoods;
        }

        for (int i = 0; i < giftItems.size(); i++) {
            msgString.setLength(0);
            GiftItem item = giftItems.get(i);
            // Items without rewards are skipped, but the key still uses the list index i. The keys
            // can therefore have gaps: with items 0 and 2 reported, the keys are "0" and "2".
            if (isNullOrEmpty(item.rewards)) {
                continue;
            }

            msgString.append(tab.tabId).append("||").append(tab.tabName).append("||").append(item.id).append("||").append(tab.position);
            msgString.append("||").append(item.rewards.get(item.selectedIndex).rewardId).append("||").append(item.rewards.get(item.selectedIndex).price);
            msgString.append("||").append(item.selectedIndex).append("||").append(item.rewards.get(item.selectedIndex).isPurchased() ? "1" : "0").append("||");
            msgString.append(valueOrNull(item.tag));
            // Each entry is written as "i":"fields" followed by a comma, and the trailing comma is
            // fixed up after the loop.
            allGoodsMsgString.append("\"").append(i).append("\":\"").append(msgString).append("\",");
        }

        // Overwrites the last comma with the closing brace. With two entries, this gives
        // {"0":"...","1":"..."}; with none, only "{" remains, and a brace is appended to make
        // "{}".
        if (allGoodsMsgString.length() > 1) {
            allGoodsMsgString.setCharAt(allGoodsMsgString.length() - 1, '}');
        } else {
            allGoodsMsgString.append('}');
        }

        JsonUtil.put(dataJson, "message", allGoodsMsgString.toString());
        // Removes the trailing comma of the activity entry, if one was added, before closing the
        // brace.
        if (activityMsg.length() > 1) {
            activityMsg.setLength(activityMsg.length() - 1);
        }
        activityMsg.append('}');

        JsonUtil.put(dataJson, "activity_message", activityMsg.toString());
        callback.onGiftStoreCallback(wrapResponse(dataJson));
    }

    public void reportShowOnClose(GiftTab tab, int startIndex, int endIndex, String actionType) {
        // Both bounds are inclusive and must lie within the reported list: tab.items, or an
        // activity tab's full item list when tab.items is null or empty.
        if (null == tab || startIndex < 0 || endIndex < 0
                || startIndex > endIndex) {
            return;
        }

        // The bounds check runs before the callback lookup, so invalid ranges return without
        // reading the store at all.
        OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
        if (null == callback) {
            return;
        }

        JSONObject dataJson = new JSONObject();
        JsonUtil.put(dataJson, "event", "show_on_close");
        JsonUtil.put(dataJson, "action_type", actionType);

        JSONObject msgJson = new JSONObject();
        StringBuilder msgString = new StringBuilder();

        // This method uses instanceof ActivityTab to pick the fallback list, while the activity
        // text below is chosen by tab.type == 2.
        List<GiftItem> goodsItem = tab.items;
        List<GiftItem> allGoods = new ArrayList<>();
        if (tab instanceof ActivityTab) {
            allGoods = ((ActivityTab) tab).getAllItems();
        }
        if (isNullOrEmpty(goodsItem)) {
            goodsItem = allGoods;
        }
        // If the end of the range lies past the chosen list, nothing is sent. For example, 3 items
        // with endIndex 3 returns here, while endIndex 2 reports indexes startIndex..2.
        if (goodsItem.size() <= endIndex) {
            return;
        }

        for (int i = startIndex; i <= endIndex; i++) {
            GiftItem giftItem = goodsItem.get(i);
            msgString.setLength(0);
            // An item with no rewards in the range is skipped. The other keys keep their absolute
            // indexes.
            if (isNullOrEmpty(giftItem.rewards)) {
                continue;
            }
            msgString.append(tab.tabId).append("||").append(tab.tabName).append("||").append(giftItem.id).append("||");
            // The reward reported here is the one at shownIndex, not selectedIndex, and that index
            // is also written as the reward-index field.
            msgString.append(giftItem.position).append("||").append(giftItem.rewards.get(giftItem.shownIndex).rewardId).append("||");
            msgString.append(giftItem.rewards.get(giftItem.shownIndex).price).append("||").append(giftItem.shownIndex).append("||");
            msgString.append(giftItem.rewards.get(giftItem.shownIndex).isPurchased() ? "1" : "0").append("||");
            msgString.append(valueOrNull(giftItem.tag));
            JsonUtil.put(msgJson, Integer.toString(i), msgString.toString());
        }

        msgString.setLength(0);
        msgString.append('{');
        // Only activity tabs get a label_key and the activity fields. Any other tab sends
        // activity_message "{}" and no label_key.
        if (tab.type == 2) {
            ActivityTab activityTab = (ActivityTab) tab;
            JsonUtil.put(dataJson, "label_key", valueOrNull(activityTab.labelKey));
            msgString.append(tab.tabId).append("||").append(tab.tabName).append("||").append(activityTab.activityId).append("||");
            msgString.append(activityTab.activityType).append("||").append(TextUtils.isEmpty(tab.extraInfo) ? "Null" : tab.extraInfo).append("||");
            msgString.append(!TextUtils.isEmpty(tab.extraTag) ? tab.extraTag : "Null");
        }
        msgString.append('}');

        JsonUtil.put(dataJson, "message", msgJson.toString());
        JsonUtil.put(dataJson, "activity_message", msgString.toString());
        callback.onGiftStoreCallback(wrapResponse(dataJson));
    }

    public void reportChainBrowse(GiftTab giftTab, int index, String actionType) {
        if (null == giftTab) {
            return;
        }

        // The callback check comes after the null-tab check, so a null tab returns before the
        // store is read.
        OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
        if (null == callback) {
            return;
        }

        // Activity tabs of type "optional_package" or "accumulated_spend_n" produce no
        // chain-browse event.
        if (giftTab instanceof ActivityTab) {
            ActivityTab tab = (ActivityTab) giftTab;
            if ("optional_package".equals(tab.activityType) || "accumulated_spend_n".equals(tab.activityType)) {
                return;
            }
        }

        JSONObject dataJson = new JSONObject();
        JsonUtil.put(dataJson, "event", "gift_package_chain_browse");
        JsonUtil.put(dataJson, "action_type", actionType);
        StringBuilder activityMsg = new StringBuilder();
        activityMsg.append("{");
        // For an activity tab, this writes a single quoted entry ending in
        // "||null__null__null_null". Other tabs get "{}" and no label_key.
        if (giftTab.type == 2) {
            ActivityTab activityTab = (ActivityTab) giftTab;
            JsonUtil.put(dataJson, "label_key", valueOrNull(activityTab.labelKey));
            activityMsg.append('"').append(giftTab.tabId).append("||").append(giftTab.tabName).append("||");
            activityMsg.append(activityTab.activityId).append("||").append(activityTab.activityType).append("||");
            activityMsg.append(TextUtils.isEmpty(giftTab.extraInfo) ? "Null" : giftTab.extraInfo).append("||");
            activityMsg.append(TextUtils.isEmpty(giftTab.extraTag) ? "Null" : giftTab.extraTag).append("||null__null__null_null\"");
        }
        activityMsg.append('}');

        JSONObject msgJson = new JSONObject();
        StringBuilder itemMsg = new StringBuilder();
        List<GiftItem> giftItems;
        // pageItems is preferred when it has entries, otherwise items is used. pageItems must be
        // non-null, since isEmpty is called on it directly.
        if (!giftTab.pageItems.isEmpty()) {
            giftItems = giftTab.pageItems;
        } else {
            giftItems = giftTab.items;
        }
        // Reports items 0 through index inclusive, capped at the list size. With 5 items, index 2
        // reports 0, 1 and 2, and index 10 reports 0 to 4. A negative index reports nothing.
        int maxIndex = Math.min(giftItems.size(), index + 1);
        for (int i = 0; i < maxIndex; i++) {
            GiftItem item = giftItems.get(i);
            itemMsg.setLength(0);
            // Items without rewards are left out, and their keys do not appear.
            if (isNullOrEmpty(item.rewards)) {
                continue;
            }
            itemMsg.append(giftTab.tabId).append("||").append(giftTab.tabName).append("||").append(item.id).append("||");
            itemMsg.append(item.position).append("||").append(item.rewards.get(item.selectedIndex).rewardId).append("||");
            itemMsg.append(item.rewards.get(item.selectedIndex).price).append("||").append(item.selectedIndex).append("||");
            itemMsg.append(item.rewards.get(item.selectedIndex).isPurchased() ? "1" : "0").append("||").append(valueOrNull(item.tag));
            JsonUtil.put(msgJson, Integer.toString(i), itemMsg.toString());
        }

        JsonUtil.put(dataJson, "message", msgJson.toString());
        JsonUtil.put(dataJson, "activity_message", activityMsg.toString());
        callback.onGiftStoreCallback(wrapResponse(dataJson));
    }

    public void reportChainBrowseSelected(GiftTab giftTab, Set<Integer> showList, String actionType) {
        // Only type-2 (activity) tabs are reported. The cast to ActivityTab further down relies on
        // this check.
        if (null == giftTab || giftTab.type != 2) {
            return;
        }

        OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
        if (null == callback || null == showList) {
            return;
        }

        JSONObject dataJson = new JSONObject();
        JsonUtil.put(dataJson, "event", "gift_package_chain_browse");
        JsonUtil.put(dataJson, "action_type", actionType);
        StringBuilder activityMsg = new StringBuilder();
        // The activity text is built in one piece, with the same "||null__null__null_null" suffix
        // as reportChainBrowse.
        activityMsg.append("{").append('"').append(giftTab.tabId).append("||").append(giftTab.tabName).append("||");
        ActivityTab activityTab = (ActivityTab) giftTab;
        activityMsg.append(activityTab.activityId).append("||").append(activityTab.activityType).append("||");
        activityMsg.append(TextUtils.isEmpty(giftTab.extraInfo) ? "Null" : giftTab.extraInfo).append("||")
                .append(TextUtils.isEmpty(giftTab.extraTag) ? "Null" : giftTab.extraTag).append("||null__null__null_null\"}");
        JsonUtil.put(dataJson, "label_key", valueOrNull(activityTab.labelKey));

        JSONObject msgJson = new JSONObject();
        StringBuilder itemMsg = new StringBuilder();
        List<GiftItem> giftItems;
        // The choice between the two lists is based on the tab's pageItems field, but the items
        // themselves are read through ActivityTab's getters.
        if (!giftTab.pageItems.isEmpty()) {
            giftItems = activityTab.getPageItems();
        } else {
            giftItems = activityTab.getAllItems();
        }
        int max = giftItems.size();
        // The set is copied into a list so it can be indexed. Entries follow the set's iteration
        // order. Indexes at or past the list size are skipped, and every index must be
        // non-negative.
        List<Integer> indexes = new ArrayList<>(showList);
        for (int i = 0; i < showList.size(); i++) {
            Integer goodsIndex = indexes.get(i);
            if (goodsIndex >= max) {
                continue;
            }
            GiftItem item = giftItems.get(goodsIndex);
            itemMsg.setLength(0);
            if (isNullOrEmpty(item.rewards)) {
                continue;
            }
            itemMsg.append(activityTab.tabId).append("||").append(activityTab.tabName).append("||").append(item.id).append("||");
            itemMsg.append(item.position).append("||").append(item.rewards.get(item.selectedIndex).rewardId).append("||");
            itemMsg.append(item.rewards.get(item.selectedIndex).price).append("||").append(item.selectedIndex).append("||");
            itemMsg.append(item.rewards.get(item.selectedIndex).isPurchased() ? "1" : "0").append("||").append(valueOrNull(item.tag));
            // Each entry is keyed by the item's index in the list, not by its place in showList.
            // For example, selecting {1, 4} gives the keys "1" and "4".
            JsonUtil.put(msgJson, Integer.toString(goodsIndex), itemMsg.toString());
        }

        JsonUtil.put(dataJson, "message", msgJson.toString());
        JsonUtil.put(dataJson, "activity_message", activityMsg.toString());
        callback.onGiftStoreCallback(wrapResponse(dataJson));
    }

    // 点击页签
    public void reportClickTabWindow(GiftTab giftTab, boolean click) {
        // A click sends action_type "click". Otherwise "click_default" is sent, which
        // distinguishes a tab opened by the user from the default tab opened without a click.
        OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
        if (null == callback) {
            return;
        }

        JSONObject dataJson = new JSONObject();
        JsonUtil.put(dataJson, "event", "click_tab_window");
        JsonUtil.put(dataJson, "action_type", click ? "click" : "click_default");
        StringBuilder activityMsg = new StringBuilder();
        activityMsg.append("{\"").append(giftTab.tabId).append("||").append(giftTab.tabName).append("||");
        // For a non-activity tab, the activity id and type fields are written empty, so the text
        // reads "id||name||||||extraInfo||...".
        activityMsg.append(giftTab.type == 2 ? ((ActivityTab) giftTab).activityId : "").append("||");
        activityMsg.append(giftTab.type == 2 ? ((ActivityTab) giftTab).activityType : "").append("||");
        activityMsg.append(TextUtils.isEmpty(giftTab.extraInfo) ? "Null" : giftTab.extraInfo).append("||")
                .append(TextUtils.isEmpty(giftTab.extraTag) ? "Null" : giftTab.extraTag).append("||null__null__null_null\"}");

        JSONObject msgJson = new JSONObject();
        StringBuilder itemMsg = new StringBuilder();

        List<GiftItem> giftItems = giftTab.items;
        List<GiftItem> pageItems = giftTab.pageItems;
        List<GiftItem> allGoods = new ArrayList<>();
        if (giftTab.type == 2) {
            allGoods = !pageItems.isEmpty() ? ((ActivityTab) giftTab).getPageItems() : ((ActivityTab) giftTab).getAllItems();
        }
        // pageItems, when it has entries, is what gets reported. Otherwise items is used, with
        // allGoods taking its place when items is null or empty. giftTab and its pageItems must be
        // non-null.
        if (!pageItems.isEmpty()) {
            if (!isNullOrEmpty(pageItems)) {
                giftItems = pageItems;
            } else {
                giftItems = allGoods;
            }
        } else {
            if (isNullOrEmpty(giftItems)) {
                giftItems = allGoods;
            }
        }
        for (int i = 0; i < giftItems.size(); i++) {
            GiftItem item = giftItems.get(i);
            itemMsg.setLength(0);
            if (isNullOrEmpty(item.rewards)) {
                // Unlike the other browse events, an item with no rewards still gets its key, set
                // to an empty string, so the keys stay contiguous from 0.
                JsonUtil.put(msgJson, Integer.toString(i), "");
                continue;
            }
            itemMsg.append(giftTab.tabId).append("||").append(giftTab.tabName).append("||").append(item.id)
                    .append("||").append(item.position).append("||").append(item.rewards.get(item.selectedIndex).rewardId).append("||")
                    .append(item.rewards.get(item.selectedIndex).price).append("||").append(item.selectedIndex).append("||")
                    .append(item.rewards.get(item.selectedIndex).isPurchased() ? "1" : "0").append("||").append(valueOrNull(item.tag));

            JsonUtil.put(msgJson, Integer.toString(i), itemMsg.toString());
        }

        JsonUtil.put(dataJson, "message", msgJson.toString());
        JsonUtil.put(dataJson, "activity_message", activityMsg.toString());
        callback.onGiftStoreCallback(wrapResponse(dataJson));
    }

    public void reportTreasureShowOnClose(TreasureBox box) {
        // The box's index in the config's treasureBoxes list is found by comparing ids as strings.
        // It stays 0 when the list is null or empty, or when no id matches.
        OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
        if (null == callback) {
            return;
        }

        List<TreasureBox> treasureBoxes = KGGiftStore.get().getConfig().treasureBoxes;
        int boxIndex = 0;
        if (treasureBoxes != null && !treasureBoxes.isEmpty()) {
            for (int i = 0; i < treasureBoxes.size(); i++) {
                // Each config box's boxId must be non-null, since equals is called on it. box must
                // be non-null as well.
                if (treasureBoxes.get(i).boxId.equals(String.valueOf(box.boxId))) {
                    boxIndex = i;
                    break;
                }
            }
        }

        GiftItem goodsItem = box.item;
        // box.item must have at least one reward. Only reward 0 is reported.
        GiftReward reward = goodsItem.rewards.get(0);

        JSONObject dataJson = new JSONObject();
        JsonUtil.put(dataJson, "action_type", "popup");
        JsonUtil.put(dataJson, "event", "show_on_close");

        StringBuilder activityMsg = new StringBuilder();
        // The activity text has five "null" placeholder fields, then windowId, step and packageId
        // joined by double underscores, and is not wrapped in braces. For example, window "w1",
        // step 2 and package "p9" give "null||null||null||null||null||w1__2__p9".
        activityMsg.append("null||null||null||null||null||");
        activityMsg.append(box.windowId).append("__").append(box.step).append("__").append(box.packageId);
        StringBuilder itemMsg = new StringBuilder();
        itemMsg.append('{');
        // The item text is keyed by the box index found above.
        itemMsg.append('"').append(boxIndex).append("\"").append(':');
        itemMsg.append("null||");
        itemMsg.append(goodsItem.id).append("||");
        itemMsg.append(goodsItem.position).append("||");
        itemMsg.append(reward.rewardId).append("||");
        itemMsg.append(reward.price).append("||");
        itemMsg.append("null||");
        itemMsg.append(reward.isPurchased() ? "0" : "1");
        itemMsg.append("||null");

        JsonUtil.put(dataJson, "message", itemMsg.toString());
        JsonUtil.put(dataJson, "activity_message", activityMsg.toString());
        callback.onGiftStoreCallback(wrapResponse(dataJson));
    }

    public void reportCumulativePageChange(String tabGroup, String trackKey) {
        // Builds the payload whether or not a callback is set, and dispatches only when one
        // exists. This event uses the key "action" rather than "action_type".
        OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
        JSONObject dataJson = new JSONObject();
        JsonUtil.put(dataJson, "event", "cumulative_page_change");
        JsonUtil.put(dataJson, "action", "choose");
        JsonUtil.put(dataJson, "group_id", tabGroup);
        // wrapResponse puts the configured track key into this same data object after this
        // caller-supplied one.
        JsonUtil.put(dataJson, "track_key", trackKey);
        if (null != callback) {
            callback.onGiftStoreCallback(wrapResponse(dataJson));
        }
    }

    public void reportTreasureBoxReward(String windowId, String rewardTabId, String goodsId, String trackKey,
                                        GiftReward reward) {
        // A stage-reward click on a cumulative treasure box. The window, step and package ids are
        // passed straight through, and rewardTabId is sent as "step".
        OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
        JSONObject dataJson = new JSONObject();
        JsonUtil.put(dataJson, "event", "cumulative_get_treasure_box");
        JsonUtil.put(dataJson, "action", "reward_click");
        JsonUtil.put(dataJson, "window_id", windowId);
        JsonUtil.put(dataJson, "step", rewardTabId);
        JsonUtil.put(dataJson, "package_id", goodsId);
        JsonUtil.put(dataJson, "track_key", trackKey);
        JSONObject rewardJson = new JSONObject();
        // The reward becomes a JSON object mapping each entry's itemId to its amount, sent as a
        // string. A null reward or null entries list gives "{}".
        if (null != reward && null != reward.entries) {
            List<RewardEntry> rewardEntries = reward.entries;
            for (int i = 0; i < rewardEntries.size(); i++) {
                JsonUtil.put(rewardJson, rewardEntries.get(i).itemId, rewardEntries.get(i).amount);
            }
        }
        JsonUtil.put(dataJson, "reward", rewardJson.toString());
        if (null != callback) {
            callback.onGiftStoreCallback(wrapResponse(dataJson));
        }
    }

    public void reportRequestData(String actionType, boolean success) {
        // Sends only the action type and a status of "success" or "failed". There is no item or
        // activity text.
        OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
        if (null == callback) {
            return;
        }

        JSONObject dataJson = new JSONObject();
        JsonUtil.put(dataJson, "event", "request_data");
        JsonUtil.put(dataJson, "action_type", actionType);
        JsonUtil.put(dataJson, "status", success ? "success" : "failed");
        callback.onGiftStoreCallback(wrapResponse(dataJson));
    }

    public void reportClickOpenStore() {
        // Reports the whole store when the user opens it by clicking: every item of every
        // configured tab, with an activity entry for each activity tab.
        OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
        if (null == callback) {
            return;
        }

        JSONObject dataJson = new JSONObject();
        JsonUtil.put(dataJson, "action_type", "click");
        JsonUtil.put(dataJson, "event", "open_store");

        StringBuilder msgString = new StringBuilder();
        StringBuilder activityMsg = new StringBuilder();
        StringBuilder allGoodsMsgString = new StringBuilder();
        allGoodsMsgString.append('{');
        activityMsg.append('{');

        List<GiftTab> tabs = KGGiftStore.get().getConfig().getTabs();
        int key = 0;
        for (int t = 0; t < tabs.size(); t++) {
            GiftTab giftTab = tabs.get(t);

            // Each activity tab adds a quoted entry followed by a comma, so several activity tabs
            // form a comma-separated list. The final comma is removed after the loop.
            if (giftTab.type == 2) {
                ActivityTab activityTab = (ActivityTab) giftTab;
                activityMsg.append('"').append(activityTab.tabId).append("||").append(activityTab.tabName).append("||");
                activityMsg.append(activityTab.activityId).append("||").append(activityTab.activityType).append("||");
                activityMsg.append(valueOrNull(giftTab.extraInfo)).append("||").append(valueOrNull(giftTab.extraTag)).append("||null\",");
            }

            List<GiftItem> giftItems = giftTab.items;
            List<GiftItem> allGoods = new ArrayList<>();
            if (giftTab.type == 2) {
                allGoods = ((ActivityTab) giftTab).getAllItems();
            }
            // Falls back to the activity tab's full item list only when the tab's own items is
            // null or empty.
            if (isNullOrEmpty(giftItems)) {
                giftItems = allGoods;
            }

            for (int i = 0; i < giftItems.size(); i++) {
                msgString.setLength(0);
                GiftItem item = giftItems.get(i);
                // Items without rewards are skipped, and because key increments only after a row
                // is written, they leave no gap in the numbering.
                if (isNullOrEmpty(item.rewards)) {
                    continue;
                }

                // As in reportOpenStore, the fourth field is the tab's position rather than the
                // item's.
                msgString.append(giftTab.tabId).append("||").append(giftTab.tabName).append("||").append(item.id).append("||").append(giftTab.position);
                msgString.append("||").append(item.rewards.get(item.selectedIndex).rewardId).append("||").append(item.rewards.get(item.selectedIndex).price);
                msgString.append("||").append(item.selectedIndex).append("||").append(item.rewards.get(item.selectedIndex).isPurchased() ? "1" : "0").append("||");
                msgString.append(valueOrNull(item.tag));
                // Keys count the reported items across all tabs, so each item has its own key.
                allGoodsMsgString.append("\"").append(key++).append("\":\"").append(msgString).append("\",");
            }
        }

        // Turns the last comma into the closing brace, or closes an empty "{" as "{}".
        if (allGoodsMsgString.length() > 1) {
            allGoodsMsgString.setCharAt(allGoodsMsgString.length() - 1, '}');
        } else {
            allGoodsMsgString.append('}');
        }
        JsonUtil.put(dataJson, "message", allGoodsMsgString.toString());

        // Removes the comma after the last activity entry. With no activity tabs, the text is just
        // "{}".
        if (activityMsg.length() > 1) {
            activityMsg.setLength(activityMsg.length() - 1);
        }
        activityMsg.append('}');

        JsonUtil.put(dataJson, "activity_message", activityMsg.toString());

        callback.onGiftStoreCallback(wrapResponse(dataJson));

    }

    public void reportClickPay(GiftGoods goods) {
        // Builds the same message and activity text as reportClickGet, but with event "click_pay".
        // goods and its reward must be non-null.
        OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
        if (null == callback) {
            return;
        }

        JSONObject dataJson = new JSONObject();
        JsonUtil.put(dataJson, "action_type", goods.getShowType());
        JsonUtil.put(dataJson, "event", "click_pay");

        JSONObject msgJson = new JSONObject();
        StringBuilder msgString = new StringBuilder();
        msgString.append(valueOrNull(goods.getTabId())).append("||").append(valueOrNull(goods.getTabName())).append("||");
        msgString.append(valueOrNull(goods.getItemId())).append("||").append(goods.getPosition()).append("||");
        msgString.append(goods.getReward().rewardId).append("||").append(goods.getReward().price).append("||").append(goods.getSelectedIndex());
        msgString.append("||").append(goods.getReward().isPurchased() ? "1" : "0").append("||");
        msgString.append(valueOrNull(goods.getTag()));
        JsonUtil.put(msgJson, Integer.toString(goods.getIndex()), msgString.toString());

        msgString.setLength(0);
        msgString.append('{');
        msgString.append(valueOrNull(goods.getTabId())).append("||").append(valueOrNull(goods.getTabName()))
                .append("||").append(valueOrNull(goods.getActivityId())).append("||");
        msgString.append(valueOrNull(goods.getActivityType())).append("||").append(valueOrNull(goods.getExtraInfo())).append("||");
        msgString.append(valueOrNull(goods.getExtraTag())).append("||").append(valueOrNull(goods.getActivityExtra())).append("||");
        // Two fixed "null" fields joined by double underscores, followed by page group and step
        // joined by a single underscore.
        msgString.append("null").append("__").append("null").append("__");
        msgString.append(valueOrNull(goods.getPageGroup())).append("_").append(valueOrNull(goods.getPageStep())).append('}');

        JsonUtil.put(dataJson, "message", msgJson.toString());
        JsonUtil.put(dataJson, "activity_message", msgString.toString());
        JsonUtil.put(dataJson, "special", goods.special);
        callback.onGiftStoreCallback(wrapResponse(dataJson));
    }

    public void reportPayResultClick(GiftGoods goods, String actionType) {
        // goods is null-checked before the callback lookup, so a null goods returns without
        // reading the store.
        if (null == goods) {
            return;
        }

        OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
        if (null == callback) {
            return;
        }

        JSONObject dataJson = new JSONObject();
        JsonUtil.put(dataJson, "event", "pay_result_click");
        JsonUtil.put(dataJson, "action_type", actionType);

        JSONObject msgJson = new JSONObject();
        StringBuilder msgString = new StringBuilder();
        msgString.append(valueOrNull(goods.getTabId())).append("||").append(valueOrNull(goods.getTabName()))
                .append("||").append(valueOrNull(goods.getItemId())).append("||");
        // The position is turned into a string before valueOrNull, so it is never empty and is
        // always written as its number. The reward id also goes through valueOrNull here, unlike
        // in click_get and click_pay.
        msgString.append(valueOrNull("" + goods.getPosition())).append("||").append(valueOrNull(goods.getReward().rewardId))
                .append("||").append(goods.getReward().price).append("||").append(goods.getSelectedIndex());
        msgString.append("||").append(goods.getReward().isPurchased() ? "1" : "0").append("||");
        msgString.append(valueOrNull(goods.getTag()));
        JsonUtil.put(msgJson, Integer.toString(goods.getIndex()), msgString.toString());

        msgString.setLength(0);
        msgString.append("{").append(valueOrNull(goods.getTabId())).append("||").append(valueOrNull(goods.getTabName()))
                .append("||").append(valueOrNull(goods.getActivityId())).append("||");
        msgString.append(valueOrNull(goods.getActivityType())).append("||").append(valueOrNull(goods.getExtraInfo())).append("||");
        msgString.append(valueOrNull(goods.getExtraTag())).append("||").append(valueOrNull(goods.getActivityExtra())).append("||");
        msgString.append("null").append("__").append("null").append("__");
        msgString.append(valueOrNull(goods.getPageGroup())).append("_").append(valueOrNull(goods.getPageStep())).append('}');

        // label_key and the full activity text with the page group and step suffix are both
        // included here, unlike pay_check, which omits the suffix.
        JsonUtil.put(dataJson, "label_key", valueOrNull(goods.getLabelKey()));
        JsonUtil.put(dataJson, "activity_message", msgString.toString());
        JsonUtil.put(dataJson, "message", msgJson.toString());
        JsonUtil.put(dataJson, "special", goods.special);
        callback.onGiftStoreCallback(wrapResponse(dataJson));
    }

    public void reportTreasureOpenStore(TreasureBox box) {
        // Uses the same box-index lookup and activity text as reportTreasureShowOnClose, but the
        // action is a pop-up store open. box and box.item must be non-null, and the item needs at
        // least one reward.
        OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
        if (null == callback) {
            return;
        }
        List<TreasureBox> treasureBoxes = KGGiftStore.get().getConfig().treasureBoxes;
        int boxIndex = 0;
        if (treasureBoxes != null && !treasureBoxes.isEmpty()) {
            for (int i = 0; i < treasureBoxes.size(); i++) {
                if (treasureBoxes.get(i).boxId.equals(String.valueOf(box.boxId))) {
                    boxIndex = i;
                    break;
                }
            }
        }
        GiftItem goodsItem = box.item;
        GiftReward reward = goodsItem.rewards.get(0);

        JSONObject dataJson = new JSONObject();
        JsonUtil.put(dataJson, "action_type", "popup");
        JsonUtil.put(dataJson, "event", "open_store");
        StringBuilder activityMsg = new StringBuilder();
        activityMsg.append("null||null||null||null||null||");
        activityMsg.append(box.windowId).append("__").append(box.step).append("__").append(box.packageId);
        StringBuilder itemMsg = new StringBuilder();
        itemMsg.append('{');
        // The item entry is keyed by the box's index in the config list, which is 0 when no id
        // matches.
        itemMsg.append('"').append(boxIndex).append("\"").append(':');
        itemMsg.append("null||");
        itemMsg.append(goodsItem.id).append("||");
        itemMsg.append(goodsItem.position).append("||");
        itemMsg.append(reward.rewardId).append("||");
        itemMsg.append(reward.price).append("||");
        itemMsg.append("null||");
        itemMsg.append(reward.isPurchased() ? "0" : "1").append("||");
        itemMsg.append("null||").append('}');
        JsonUtil.put(dataJson, "message", itemMsg.toString());
        JsonUtil.put(dataJson, "activity_message", activityMsg.toString());
        callback.onGiftStoreCallback(wrapResponse(dataJson));
    }

    public void reportRequestInitResult(String requestType) {
        // Reports whether initialisation succeeded, together with the config's popupSign and the
        // request type, in the text form built by buildSignMessage.
        OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
        if (null == callback) {
            return;
        }

        // sign ends as 1 if at least one tab is initialized, and 0 otherwise. For example, three
        // tabs with only the second initialized give 1, and an empty tab list gives 0.
        int sign = 0;
        GiftStoreConfig config = KGGiftStore.get().getConfig();
        List<GiftTab> tabs = config.getTabs();
        for (GiftTab tab : tabs) {
            // Every OR sets the same lowest bit, so the result records only whether any tab is
            // initialized, not which one.
            sign |= tab.initialized ? (1 << 0) : 0;
        }

        JSONObject dataJson = new JSONObject();
        JsonUtil.put(dataJson, "event", "request_init_result");
        JsonUtil.put(dataJson, "message", buildSignMessage(sign, config.popupSign, requestType));
        callback.onGiftStoreCallback(wrapResponse(dataJson));
    }

    public void reportDownloadResourceFailed(String reason, String detail) {
        // The result has no item or activity text; only the combined reason string is sent.
        OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
        if (null == callback) {
            return;
        }

        JSONObject dataJson = new JSONObject();
        JsonUtil.put(dataJson, "event", "download_resource_failed");
        StringBuilder msgString = new StringBuilder();
        // A null reason is appended by StringBuilder as the text "null".
        msgString.append(reason);
        // detail is added with an underscore only when non-empty. "timeout" and "icon" give
        // "timeout_icon", while "timeout" and "" give "timeout".
        if (!TextUtils.isEmpty(detail)) {
            msgString.append('_').append(detail);
        }
        JsonUtil.put(dataJson, "reason", msgString.toString());

        callback.onGiftStoreCallback(wrapResponse(dataJson));
    }
}
