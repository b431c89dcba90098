/*
 * Shows Wi-Fi scan results as list rows, each with a network name and a password field that starts
 * hidden. The password field is shown only on rows whose SSID equals currentSelectSSID, which
 * setCurrentSSID sets. Every password edit is passed on through the IShowWiFiConnectBtn callback.
 * hidePositionItem marks one position so that its next redraw keeps the field hidden and closes
 * the keyboard. The setters store state and then call notifyDataSetChanged, and getView reads that
 * state and resets currentPosition.
 */
package com.talleto.skin.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.talleto.skin.R;
import com.talleto.skin.contract.IShowWiFiConnectBtn;
import com.talleto.skin.utils.ViewHelpUtils;
import com.talleto.skin.widget.Wifi_EditText;
import com.pelbero.kernel.base.EESmartAppContext;
import com.pelbero.kernel.utils.CheckNotNull;

import java.util.ArrayList;
import java.util.List;

public class WifiAdapter extends BaseAdapter {


    public final int delayTime = 1000;
    public final int sendEndEnterEvent = 1;
    public String cacheString;
    /**
     * A value of -1 means no row is waiting to be hidden. hidePositionItem sets it and getView
     * resets it after one use.
     */
    public int currentPosition = -1;


    /**
     * The constructor and updateListChange replace this reference outright and may set it to null.
     */
    public List<ScanResult> scanResultList = new ArrayList<>();
    // 点击状态标识
    public String currentSelectSSID;
    //链接按钮显示状态
   public  IShowWiFiConnectBtn mIShowWiFiConnectBtn;

    public WifiAdapter(List<ScanResult> scanResultList, IShowWiFiConnectBtn mIShowWiFiConnectBtn) {
        this.scanResultList = scanResultList;
        this.mIShowWiFiConnectBtn = mIShowWiFiConnectBtn;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so getView is not called for positions that do not exist.
        return scanResultList == null ? 0 : scanResultList.size();
    }

    /**
     * get current click SSID
     *
     * @return
     */
    public String getCurrentSelectSSID() {
        return currentSelectSSID;
    }

    @Override
    public Object getItem(int position) {
        // A position outside the list's range throws, as List.get does.
        return scanResultList == null ? null : scanResultList.get(position);
    }

    public static class ViewHolder {
        public TextView wifiNameView;
        public Wifi_EditText wifiPassEdit;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (CheckNotNull.isNull(convertView)) {
            // The row is inflated with no parent, using the application context rather than the
            // ListView's.
            convertView = LayoutInflater.from(EESmartAppContext.getContext()).inflate(R.layout.wifi_connect_list_item, null);
            holder = new ViewHolder();
            holder.wifiNameView = ViewHelpUtils.findView(convertView, R.id.wifi_name_tv);
            holder.wifiPassEdit = ViewHelpUtils.findView(convertView, R.id.wifi_pass_edt);
            // Added once per row view, so a recycled row keeps a single text watcher.
            holder.wifiPassEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The callback receives the full current text after every change, including
                    // the clear done by the right-drawable click.
                    if(!CheckNotNull.isNull(mIShowWiFiConnectBtn)) {
                        mIShowWiFiConnectBtn.callBackCurrentPass(s.toString());
                    }
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // This handler is attached again on each bind, and it clears whichever field the holder
        // now points to.
        holder.wifiPassEdit.setmRightDrawableClickLinster(new Wifi_EditText.RightDrawableClickLinster() {
            @Override
            public void rightClick() {
                holder.wifiPassEdit.setText("");
            }
        });

        // A recycled row may still show the field from its previous position, so the field is
        // hidden and unfocused before this position's state is applied.
        holder.wifiPassEdit.setVisibility(View.GONE);
        holder.wifiPassEdit.clearFocus();
        ScanResult wifiInfo = scanResultList.get(position);
        if (!CheckNotNull.isNull(wifiInfo)) {
            holder.wifiNameView.setText(wifiInfo.SSID);
            // For example, with currentSelectSSID "Home" and currentPosition 3, every row named
            // "Home" shows its field except row 3, which stays hidden while its keyboard is
            // closed.
            if (wifiInfo.SSID.equals(currentSelectSSID) && currentPosition != position) {
                //暂时不用判断有没有密码
                holder.wifiPassEdit.setVisibility(View.VISIBLE);
                holder.wifiPassEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Focus and a forced keyboard are requested only when the field does not
                        // already have focus, so later taps do nothing.
                        if (!holder.wifiPassEdit.hasFocus()) {
                            holder.wifiPassEdit.setFocusable(true);
                            holder.wifiPassEdit.setFocusableInTouchMode(true);
                            holder.wifiPassEdit.requestFocus();
                            InputMethodManager imm =
                                    (InputMethodManager) EESmartAppContext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
                        }
                    }
                });
            } else {
                // The listener is removed so a recycled row does not keep another row's tap
                // behaviour.
                holder.wifiPassEdit.setOnClickListener(null);
            }
        }

        /**
         隐藏该位置的键盘
         */
        if (currentPosition == position) {
            hideSoftInput(holder.wifiPassEdit);
            // The reset makes the hide apply to one redraw only. On the next refresh that row
            // shows its field again if its SSID is still the selected one.
            currentPosition = -1;
        }
        return convertView;
    }


    public void hidePositionItem(int position) {
        // This only records the position; the hiding happens inside getView during the refresh.
        currentPosition = position;
        notifyDataSetChanged();
    }

    //隐藏键盘
    private void hideSoftInput(EditText inputEdit) {
        InputMethodManager imm = (InputMethodManager) EESmartAppContext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        IBinder iBinder = inputEdit.getWindowToken();
        // The keyboard is dismissed using the edit field's window token.
        imm.hideSoftInputFromWindow(iBinder, 0);
    }


    /**
     * set current select SSID
     *
     * @param currentSelectSSID
     */
    public void setCurrentSSID(String currentSelectSSID, boolean show) {
        // With show set to true the callback is told to display the connect button; with false the
        // SSID is only stored, and the button is never hidden here.
        this.currentSelectSSID = currentSelectSSID;
        if(!CheckNotNull.isNull(mIShowWiFiConnectBtn) && show){
            mIShowWiFiConnectBtn.showWiFiConnectBtn(true);
        }
        notifyDataSetChanged();
    }

    /**
     * update ScanResult list
     *
     * @param scanResults
     */
    public void updateListChange(List<ScanResult> scanResults) {
        // The selected SSID is kept, so a network with the same name in the new results still
        // shows its password field.
        this.scanResultList = scanResults;
        notifyDataSetChanged();
    }
}
