/*
 * Returns the default MMKV store as the app's SharedPreferences, first moving the entries of the
 * private "SPStoreManager" preferences file into MMKV, emptying that file and setting the copy
 * flag.
 */
package com.pelbero.kernel.security;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelbero.kernel.base.EESmartAppContext;
import com.tencent.mmkv.MMKV;

public class SharePrefernceSec {
        public static final String KEY_SP_STORE_MANAGER = "SPStoreManager";

        public static final String IS_COPY_MMKV = "Is_Copy_MMKV";

        public static SharedPreferences getSharedPreferences() {

            MMKV mmkv = MMKV.defaultMMKV();
            // encode returns whether the write succeeded, not the stored flag
            boolean saved = mmkv.encode(IS_COPY_MMKV, false);

            if (saved) {
                SharedPreferences sp = EESmartAppContext.getContext()
                        .getSharedPreferences(KEY_SP_STORE_MANAGER, Context.MODE_PRIVATE);
                // The import must come before the clear on the next line, or the old entries would
                // be erased before MMKV holds them.
                mmkv.importFromSharedPreferences(sp);
                sp.edit().clear().apply();
                mmkv.encode(IS_COPY_MMKV, true);
            }
            return mmkv;
        }
}
