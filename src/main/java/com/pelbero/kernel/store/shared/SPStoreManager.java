/*
 * Lazily created singleton key-value store that asks SharePrefernceSec for its SharedPreferences
 * on every call. Primitive values are stored as their native preference types. Objects and lists
 * are turned into JSON strings with fastjson and go through saveString, so they share one key
 * space with plain strings. Each write uses apply, which updates memory at once and writes to disk
 * in the background.
 */
package com.pelbero.kernel.store.shared;

import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.pelbero.kernel.security.SharePrefernceSec;

import java.util.List;

/**
 * 基于SharePrefernceSec的键值存储，对象和列表以JSON保存。
 * 不存在的键返回null、0或false。
 */
public class SPStoreManager implements IKeyValueStoreManager {

    private static volatile SPStoreManager mSPStoreManager;

    public static SPStoreManager getInstance() {
        // Double-checked locking: the volatile field makes sure other threads see a fully built
        // instance.
        if (mSPStoreManager == null) {
            synchronized (SPStoreManager.class) {
                if (mSPStoreManager == null) {
                    mSPStoreManager = new SPStoreManager();
                }
            }
        }
        return mSPStoreManager;
    }

    private SharedPreferences getSp() {
        return SharePrefernceSec.getSharedPreferences();
    }

    @Override
    public void saveString(String key, String val) {
        getSp().edit().putString(key, val).apply();
    }

    @Override
    public String getString(String key) {
        return getSp().getString(key, null);
    }

    @Override
    public void saveInt(String key, int val) {
        getSp().edit().putInt(key, val).apply();
    }

    @Override
    public int getInt(String key) {
        // A stored 0 and a missing key return the same value, so callers cannot tell them apart
        // through this method.
        return getSp().getInt(key, 0);
    }

    @Override
    public void saveLong(String key, long val) {
        getSp().edit().putLong(key, val).apply();
    }

    @Override
    public long getLong(String key) {
        return getSp().getLong(key, 0L);
    }

    @Override
    public void saveBoolean(String key, boolean val) {
        getSp().edit().putBoolean(key, val).apply();
    }

    @Override
    public boolean getBoolean(String key) {
        return getSp().getBoolean(key, false);
    }

    @Override
    public void saveObject(String key, Object object) {
        saveString(key, JSON.toJSONString(object));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getObject(String key, Class<?> clazz) {
        String json = getString(key);
        // Relies on getString returning null for a missing key. The cast to T is unchecked, so a
        // clazz that does not match T only fails with ClassCastException where the caller uses the
        // result.
        return json == null ? null : (T) JSON.parseObject(json, clazz);
    }

    @Override
    public <T> void saveListObject(String spName, List<T> list) {
        saveString(spName, JSON.toJSONString(list));
    }

    @Override
    public List getListObject(String key, Class<?> clazz) {
        String json = getString(key);
        // Returns a raw List whose element type is set by clazz.
        return json == null ? null : JSON.parseArray(json, clazz);
    }

    @Override
    public void removeKey(String key) {
        getSp().edit().remove(key).apply();
    }
}
