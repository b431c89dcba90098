/*
 * Empty marker interface that key-value store managers such as IKeyValueStoreManager extend.
 */
package com.pelbero.kernel.store.shared;

public interface IStoreManager {
}
