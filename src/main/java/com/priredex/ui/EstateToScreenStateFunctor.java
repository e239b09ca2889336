/*
 * Maps a connection state to the screen state the main activity shows, for use as an Rx map
 * function through the shared INSTANCE. A null state maps to DISCONNECTED, and a state outside ON,
 * OFF and CONNECTING throws.
 */
package com.priredex.ui;

import com.priredex.common.parcels.EState;
import com.priredex.ui.activities.main.MainStatedActivity;

import rx.functions.Func1;

public class EstateToScreenStateFunctor implements Func1<EState,MainStatedActivity.ScreenState> {

    public static EstateToScreenStateFunctor INSTANCE = new EstateToScreenStateFunctor();

    @Override
    public MainStatedActivity.ScreenState call(EState eState) {
        MainStatedActivity.ScreenState ss;
        // A missing state is treated the same as OFF.
        if(eState == null)
            ss = MainStatedActivity.ScreenState.DISCONNECTED;
        else {
            // Any new EState value reaches the throw below until a branch is added here.
            if (eState == EState.ON)
                ss = MainStatedActivity.ScreenState.CONNECTED;
            else if (eState == EState.OFF)
                ss = MainStatedActivity.ScreenState.DISCONNECTED;
            else if (eState == EState.CONNECTING)
                ss = MainStatedActivity.ScreenState.CONNECTING;
            else
                throw new RuntimeException("Impossible value of eState" + eState + ", no corresponding ScreenState found");
        }
        return ss;
    }
}
