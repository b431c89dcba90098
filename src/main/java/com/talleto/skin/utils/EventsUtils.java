package com.talleto.skin.utils;

import com.talleto.skin.MyEventBusIndex;

import org.greenrobot.eventbus.EventBus;

/**
 * EventBus事件类
 * 初始化
 * getEventBus().register(this);
 */
public class EventsUtils {

    static {
        //使用索引类初始化事件
        EventBus.builder().addIndex(new MyEventBusIndex()).installDefaultEventBus();

    }

    /**
     * Referencing this class runs the static block first, which installs the indexed default bus.
     * If EventBus.getDefault() was already called elsewhere before this class loaded,
     * installDefaultEventBus throws.
     */
    public static EventBus getEventBus() {
        return EventBus.getDefault();
    }

    /**
     * @param event 事件的事件对象 例如String event
     *              cancelEventDelivery 取消事件的继续传递
     */
    public static void cancelEvent(Object event) {
        // EventBus only allows cancelling from inside a subscriber that is handling this event on
        // the posting thread. Otherwise it throws.
        getEventBus().cancelEventDelivery(event);
    }

    /**
     * @param context 本次注册事件订阅的类对象
     *                此方法在onDestroy()方法中调用
     *                解除本次事件订阅
     */
    public static void unRegisterEvent(Object context) {
        getEventBus().unregister(context);
    }

    /**
     * @param context 本次事件订阅的类对象
     * @return true if subscriber is registered, false otherwise
     * 此方法用于判断该事件订阅，本页面是否有注册
     */
    public static boolean isRegisterEvent(Object context) {
        return getEventBus().isRegistered(context);
    }

    /**
     * @param event 事件的事件对象 例如String event
     *              此方法用于直接调用对象所在类的事件对象，且调用的view简单，没有多个页面需要切换，或者多线程切换
     *              例如：
     *              EventBus.getDefault().post(“哈哈哈哈哈哈”);
     */
    public static void sendNormalEvent(Object event) {
        getEventBus().post(event);
    }

    /**
     * @param context 本次事件订阅的类对象
     *                注册事件订阅，已注册时不重复注册
     *                例如：
     *                EventBus.getDefault().register(this);
     */
    public static void registerEvent(Object context) {
        // EventBus throws if the same subscriber is registered twice, so this check makes repeated
        // calls harmless.
        if (!isRegisterEvent(context)) {
            getEventBus().register(context);
        }
    }



    /**
     * @param event 事件的事件对象 例如String event
     *              此方法用于直接调用对象所在类的事件对象，且调用的view复杂，有多个页面需要切换，或者多线程切换
     *              例如：
     *              EventBus.getDefault().postSticky(event);  调用
     *              @Subscribe(threadMode = ThreadMode.POSTING, sticky = true) 接收
     */
    public static void sendStickyEvent(Object event) {
        getEventBus().postSticky(event);
    }

    /**
     * @param eventtype 粘性事件的类型（字节码）
     */
    public static <T> void removeStickyEvent(Class<T> eventtype) {
        // getStickyEvent returns null when no sticky event of this type is held, which is why null
        // is checked before removal. EventBus.getDefault() here is the same instance getEventBus()
        // returns.
        T stickyEvent = EventBus.getDefault().getStickyEvent(eventtype);
        if (stickyEvent != null) {
            EventBus.getDefault().removeStickyEvent(stickyEvent);
        }
    }

    /**
     * removeStickyEvent() 移除指定粘性事件
     */
    public static void removeOneStickEvent(Object event) {
        // This removes the sticky event only if it equals the stored one. Otherwise nothing
        // changes.
        getEventBus().removeStickyEvent(event);
    }

    /**
     * removeAllStickyEvents() 移除所有粘性事件
     */
    public static void removeAllStickyEvent() {
        getEventBus().removeAllStickyEvents();
    }
}
