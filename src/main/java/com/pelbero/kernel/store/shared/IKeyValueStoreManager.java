package com.pelbero.kernel.store.shared;

import java.util.List;

/**
 * <p>Description：接口IKeyValueStoreManager，KV存储管理器接口 </p>
 */
public interface IKeyValueStoreManager extends IStoreManager{
    /**
     * 保存string的键值对
     *
     */
    void saveString(String key, String val);

    /**
     * 获取string的值
     *
     */
    String getString(String key);

    /**
     * 保存int类型的键值对
     *
     */
    void saveInt(String key, int val);

    /**
     * 获取int类型的值
     *
     */
    int getInt(String key);

    /**
     * 保存long类型的键值对
     *
     */
    void saveLong(String key, long val);

    /**
     * 获取long类型的值
     *
     */
    long getLong(String key);

    /**
     * 保存boolean类型的键值对
     *
     */
    void saveBoolean(String key, boolean val);

    /**
     * 获取boolean类型的值
     *
     */
    boolean getBoolean(String key);

    /**
     * 保存object
     */
    void saveObject(String key, Object object);

    /**
     * 获取object
     */
    <T> T getObject(String key, Class<?> clazz);

    /**
     * 把列表对象保存到sp
     *
     */
    <T> void saveListObject(String spName, List<T> list);

    /**
     * 获取列表对象
     */
    List getListObject(String key, Class<?> clazz);

    /**
     * 把key移除出sp
     *
     * @param key key名称
     */
    void removeKey(String key);
}
