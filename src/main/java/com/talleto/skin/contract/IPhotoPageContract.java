/*
 * Declares the contract between a photo page screen and its presenter. The View side shows or
 * hides the live surface and a cover photo, shows a captured image Uri, toggles a snap loading
 * dialog and binds an H264Play player to the surface. The Presenter side opens a video stream and
 * a command channel to a device by ip and port, and issues shots. Each start call has a matching
 * stop call, and the two is-checks report whether those channels are open.
 */
package com.talleto.skin.contract;

import android.app.Activity;
import android.net.Uri;

import com.quavavex.ipcplay.H264Play;
import com.quavavex.ipcsdk.Dllipcsdk;
import com.welmerio.mvpframework.view.BaseMvpView;

public interface IPhotoPageContract {


    interface View extends BaseMvpView {
        boolean showSurfaceView();

        void openWholePage();

        void dismissCoverPhoto();

        void showPhtotUri(Uri imageFilePath);

        void showSnapLoadingDialog();

        void hideSnapLoadingDialog();

        void connectSurface(H264Play player, int mediaType);

        void freezeFrameSnap(boolean value);
    }


    interface Presenter {
        void attach(Activity activity);

        void detch();

        void openCamera();

        /**
         * nType selects the shot or lamp command sent to the device at ip; silent hides a failure,
         * showResult shows the photo taken.
         */
        void snap(int nType, String typeDesc, String ip, boolean silent, boolean showResult);

        void onStartMediaCodec();

        void onStopMediaCodec();

        void onReleaseMeidaCodec();

        /**
         * cb receives the raw stream data from the SDK while the video is playing.
         */
        void startPlayVideo(String ip, int port, int channelType, String username, String password, int streamType, Dllipcsdk.CBRawData cb);

        void stopPlayVideo();

        void sendBurstPhoto();

        void snapAgainPhoto();

        void startCmdData(String ip, int port, String username, String password, Dllipcsdk.CBCmdData cb);

        void stopCmdData();

        void powerOff();

        boolean isPlayingVideo();

        boolean isOpenCmdPort();

        void freezeSnap();
    }
}
