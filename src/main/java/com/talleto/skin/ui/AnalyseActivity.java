/*
 * Shows up to four photos, stored earlier as URI strings in SPStoreManager under CameraConstances
 * keys, together with moisture and dryness percentages, and lets the user choose which photo fills
 * the large preview. initView looks up the views and fills selectList with the four selection
 * markers; initData and eventLinster use those views, so they must run after it. initData hides
 * tiles whose value is empty, preselects the UV photo and shows a dialog when all four photos are
 * missing. eventLinster wires tile taps to changeSelect, which shows one marker, hides the rest
 * and loads that tile's image with Glide. Leaving by the back button or the system back key
 * returns PhotoActivity.ANALYSE_RESULT_CODE.
 */
package com.talleto.skin.ui;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talleto.skin.R;
import com.talleto.skin.utils.CameraConstances;
import com.talleto.skin.utils.DialogManager;
import com.talleto.skin.widget.DefaultIosSingleWidthSubContentDialog;
import com.jaeger.library.StatusBarUtil;
import com.welmerio.mvpframework.view.AbstractMvpAppCompatActivity;
import com.welmerio.mvpframework.view.BaseMvpView;
import com.pelbero.kernel.store.shared.SPStoreManager;
import com.pelbero.kernel.utils.CheckNotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AnalyseActivity extends AbstractMvpAppCompatActivity implements BaseMvpView {
    private ImageView showAreaIv;
    private ImageView userFaceBoxBg;
    private TextView backTv;
    private TextView drynessTv;
    private TextView moistureTv;
    private RelativeLayout wholePhotoFly;
    private ImageView wholePhotoIv;
    private ImageView wholePhotoSelect;
    private RelativeLayout uvFly;
    private ImageView uvIv;
    private ImageView uvSelect;
    private RelativeLayout plFly;
    private ImageView plIv;
    private ImageView plSelect;
    private RelativeLayout rgbFly;
    private ImageView rgbIv;
    private ImageView rgbSelect;


    /**
     * The markers that changeSelect toggles; a marker left out of this list is never shown or
     * hidden by it.
     */
    private List<View> selectList = new ArrayList<>();
    @Override
    public int contentLayoutId() {
        return R.layout.activity_analyse_page;
    }

    @Override
    public void saveInstanceState(Bundle outState) {

    }

    @Override
    public void initView() {
        showAreaIv = findViewById(R.id.show_area_iv);
        userFaceBoxBg = findViewById(R.id.user_face_box_bg);
        backTv = findViewById(R.id.back_tv);
        drynessTv = findViewById(R.id.dryness_tv);
        moistureTv = findViewById(R.id.moisture_tv);
        wholePhotoFly = findViewById(R.id.whole_photo_fly);
        wholePhotoIv = findViewById(R.id.whole_photo_iv);
        wholePhotoSelect = findViewById(R.id.whole_photo_select);
        uvFly = findViewById(R.id.uv_fly);
        uvIv = findViewById(R.id.uv_iv);
        uvSelect = findViewById(R.id.uv_select);
        plFly = findViewById(R.id.pl_fly);
        plIv = findViewById(R.id.pl_iv);
        plSelect = findViewById(R.id.pl_select);
        rgbFly = findViewById(R.id.rgb_fly);
        rgbIv = findViewById(R.id.rgb_iv);
        rgbSelect = findViewById(R.id.rgb_select);

        // A new tile's marker must also be added here, or it would stay visible when another tile
        // is chosen.
        selectList.add(wholePhotoSelect);
        selectList.add(uvSelect);
        selectList.add(plSelect);
        selectList.add(rgbSelect);
    }

    @Override
    public void initData() {
        Uri wholePhotoUri = null;
        Uri uvPhotoUri = null;
        Uri plPhotoUri = null;
        Uri rgbPhotoUri = null;
        // An empty value hides the whole tile with INVISIBLE, which keeps its space so the
        // remaining tiles do not shift. Otherwise the string is parsed as a Uri and shown in the
        // tile.
        String wholePhotoStr = SPStoreManager.getInstance().getString(CameraConstances.wholePhotoPath);
        if (TextUtils.isEmpty(wholePhotoStr)) {
            wholePhotoFly.setVisibility(View.INVISIBLE);
        } else {
            wholePhotoUri = Uri.parse(wholePhotoStr);
            wholePhotoIv.setImageURI(wholePhotoUri);
            // The tag carries the tile's Uri for changeSelect; a tile with no tag never changes
            // the preview.
            wholePhotoIv.setTag(Uri.parse(wholePhotoStr));
        }

        String uvPhotoStr = SPStoreManager.getInstance().getString(CameraConstances.uvPhotoPath);
        if (TextUtils.isEmpty(uvPhotoStr)) {
            uvFly.setVisibility(View.INVISIBLE);
        } else {
            uvPhotoUri = Uri.parse(uvPhotoStr);
            uvIv.setImageURI(uvPhotoUri);
            uvIv.setTag(Uri.parse(uvPhotoStr));
        }

        String plPhotoStr = SPStoreManager.getInstance().getString(CameraConstances.plPhotoPath);
        if (TextUtils.isEmpty(plPhotoStr)) {
            plFly.setVisibility(View.INVISIBLE);
        } else {
            plPhotoUri = Uri.parse(plPhotoStr);
            plIv.setImageURI(plPhotoUri);
            plIv.setTag(Uri.parse(plPhotoStr));
        }

        String rgbPhotoStr = SPStoreManager.getInstance().getString(CameraConstances.rgbPhotoPath);
        if (TextUtils.isEmpty(rgbPhotoStr)) {
            rgbFly.setVisibility(View.INVISIBLE);
        } else {
            rgbPhotoUri = Uri.parse(rgbPhotoStr);
            rgbIv.setImageURI(rgbPhotoUri);
            rgbIv.setTag(Uri.parse(rgbPhotoStr));
        }

        // The UV tile is preselected only if its photo was found above. Its URI is also set
        // straight on the preview, in addition to the Glide load started by changeSelect.
        if (!CheckNotNull.isNull(uvIv.getTag())) {
            changeSelect(uvSelect);
            Uri showAreaUri = (Uri) uvIv.getTag();
            showAreaIv.setImageURI(showAreaUri);
        }

        // The failure dialog appears only when all four stored strings are empty; a single present
        // photo is enough to skip it.
        boolean failTag = TextUtils.isEmpty(wholePhotoStr)
                && TextUtils.isEmpty(uvPhotoStr)
                && TextUtils.isEmpty(plPhotoStr)
                && TextUtils.isEmpty(rgbPhotoStr);
        if (failTag) {
            showSnapFailedDialog();
        }

        // A stored level of 0 hides its label. For example, moistureLevel 35 builds "35% (20 - 60)
        // %", which is then formatted into the moisture_hint string.
        int moistureLevel = SPStoreManager.getInstance().getInt(CameraConstances.MOISTURE_LEVEL);
        int drynessLevel = SPStoreManager.getInstance().getInt(CameraConstances.DRYNESS_LEVEL);
        if (moistureLevel == 0) {
            moistureTv.setVisibility(View.INVISIBLE);
        } else {
            moistureTv.setVisibility(View.VISIBLE);
            // The bracketed range is fixed text appended after the level, not a computed value.
            String moisturePer = "" + moistureLevel + "% (20 - 60) %";
            moistureTv.setText(String.format(Locale.getDefault(), getString(R.string.moisture_hint), moisturePer));
        }
        if (drynessLevel == 0) {
            drynessTv.setVisibility(View.INVISIBLE);
        } else {
            drynessTv.setVisibility(View.VISIBLE);
            String drynessPer = "" + drynessLevel + "% (40 - 80) %";
            drynessTv.setText(String.format(Locale.getDefault(), getString(R.string.dry_ness_hint), drynessPer));
        }
    }

    @Override
    public void eventLinster() {
        backTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set before finish so the caller receives it, matching
                // onBackPressed.
                setResult(PhotoActivity.ANALYSE_RESULT_CODE);
                finish();
            }
        });
        wholePhotoFly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSelect(wholePhotoSelect);
            }
        });
        uvFly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSelect(uvSelect);
            }
        });
        plFly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSelect(plSelect);
            }
        });
        rgbFly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSelect(rgbSelect);
            }
        });
    }
    @Override
    public void onBackPressed() {
        // the result must be set before finishing, otherwise it is not delivered
        setResult(PhotoActivity.ANALYSE_RESULT_CODE);
        super.onBackPressed();
    }

    @Override
    public void setWindowParam() {
        // Makes the status bar translucent so the layout draws beneath it, and keeps the display
        // awake while this window is shown.
        StatusBarUtil.setTranslucent(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Walks selectList once: the marker equal to select becomes VISIBLE and every other marker
     * becomes INVISIBLE. That marker is mapped to its image tile, and the tile's tag Uri, if set,
     * goes to showSelectImage. A view not in selectList hides all markers and shows nothing.
     */
    private void changeSelect(View select) {
        for (View view : selectList) {
            if (view == select) {
                select.setVisibility(View.VISIBLE);
                View nowView = null;
                if (select == uvSelect) {
                    nowView = uvIv;
                } else if (select == wholePhotoSelect) {
                    nowView = wholePhotoIv;
                } else if (select == plSelect) {
                    nowView = plIv;
                } else if (select == rgbSelect) {
                    nowView = rgbIv;
                }
                // A tile without a tag only moves the marker, and the preview keeps its current
                // image.
                if (!CheckNotNull.isNull(nowView) && !CheckNotNull.isNull(nowView.getTag())) {
                    Uri showUri = (Uri) nowView.getTag();
                    showSelectImage(showUri);
                }

            } else {
                view.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Loads the Uri into the preview with Glide, center-cropped and sized to the preview's current
     * width and height. userFaceBoxBg is hidden as soon as the load starts; the hide does not wait
     * for the image to arrive.
     */
    private void showSelectImage(Uri showUri) {
        if (!CheckNotNull.isNull(showUri)) {
            RequestOptions requestOptions = new RequestOptions()
                    .centerCrop()
                    .override(showAreaIv.getWidth(), showAreaIv.getHeight());
            Glide.with(AnalyseActivity.this)
                    .load(showUri)
                    .apply(requestOptions)
                    .into(showAreaIv);
            if (userFaceBoxBg.getVisibility() == View.VISIBLE) {
                userFaceBoxBg.setVisibility(View.INVISIBLE);
            }
        }

    }
    /**
     * Created on first use and then reused, so repeated calls do not stack dialogs.
     */
    private DefaultIosSingleWidthSubContentDialog noneSnapDialog;
    private void showSnapFailedDialog() {
        if(CheckNotNull.isNull(noneSnapDialog))
            noneSnapDialog = DialogManager.showDefaultIosSingleWidthSubContentDialog(
                    this,
                    R.style.default_ios,
                    R.string.none_snap_tip,
                    null,
                    R.string.confirm,
                    0,
                    null,
                    null
            );
        // Skips show when the dialog is already on screen.
        if(!noneSnapDialog.isShowing())
            noneSnapDialog.show();
    }
}
