/*
 * Holds one process-wide Tag Manager ContainerHolder, and when it is set registers a listener
 * that, once the container is available, tells the current MyActivity to report Tag Manager
 * results and recheck ads.
 */
package com.galsatix.mahjongvillage;

import android.util.Log;

import com.google.android.gms.tagmanager.ContainerHolder;

public class ContainerHolderSingleton {
    private static ContainerHolder containerHolder;

    private ContainerHolderSingleton() {
    }
    public static ContainerHolder getContainerHolder() {
        return containerHolder;
    }
    public static void setContainerHolder(ContainerHolder c) {
        containerHolder = c;

        containerHolder.setContainerAvailableListener(new ContainerHolder.ContainerAvailableListener() {
            @Override
            public void onContainerAvailable(ContainerHolder holder, String s) {
                    Log.i("cocos_tag", "onContainerAvailable");

                    ContainerHolderSingleton.containerHolder.getContainer();

                    MyActivity act = MyActivity.getActivity();
                    // When no activity is current, the refresh is skipped.
                    if (act==null) return;
                    act.cppTagManagerResult();
                    act.CheckReloadAds();
                    Log.i("cocos_tag", "onContainerAvailable end");
            }
        });

    }
}
