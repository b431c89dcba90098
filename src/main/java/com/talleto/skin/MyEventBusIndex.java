/*
 * Supplies EventBus with a prebuilt table of which classes subscribe to which events, so the bus
 * can look up subscriber methods by class. The static block fills the table once, when the class
 * is loaded. Each entry lists the method name, the event type it takes, and main-thread delivery.
 * getSubscriberInfo then answers the bus's lookup for one subscriber class.
 */
package com.talleto.skin;

import com.talleto.skin.biz.events.WiFiConnectStutaEvent;
import com.talleto.skin.entity.FrameEvent;
import com.talleto.skin.entity.LightStateEvent;
import com.talleto.skin.entity.NewPushAppEvent;
import com.talleto.skin.entity.PowerOffEvent;
import com.talleto.skin.ui.PhotoActivity;
import com.talleto.skin.ui.SoulMainActivity;
import com.talleto.skin.ui.UserInfoActivity;
import com.talleto.skin.widget.WifiConnectDialog;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

public class MyEventBusIndex implements SubscriberInfoIndex {
    public static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // The boolean passed to SimpleSubscriberInfo is EventBus's shouldCheckSuperclass flag, so
        // the superclasses of each listed class are checked for subscribers too.
        putIndex(new SimpleSubscriberInfo(WifiConnectDialog.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("receiveConnectCallBack", WiFiConnectStutaEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(SoulMainActivity.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("receiveNewPushAppEvent", NewPushAppEvent.class, ThreadMode.MAIN),
        }));

        // One subscriber class can register several handlers, one for each event type it receives.
        putIndex(new SimpleSubscriberInfo(PhotoActivity.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("receivePowerOffEvent", PowerOffEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("receiveLightStateEvent", LightStateEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("receiveFrameEvent", FrameEvent.class, ThreadMode.MAIN),
        }));

        // This reuses WifiConnectDialog's method name and event type without a clash, because
        // entries are keyed by subscriber class.
        putIndex(new SimpleSubscriberInfo(UserInfoActivity.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("receiveConnectCallBack", WiFiConnectStutaEvent.class, ThreadMode.MAIN),
        }));

    }

    public static void putIndex(SubscriberInfo info) {
        // Entries are keyed by subscriber class, so a second put for the same class replaces the
        // earlier entry.
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        // A class that is not in the table gets null.
        return SUBSCRIBER_INDEX.get(subscriberClass);
    }
}
