/*
 * Shows the splash layout, then after 1500 ms asks MainActivity2 to replace it: 1 (the
 * introduction) while alreadshown is false, otherwise 0 (the preview).
 */
package com.telvonia.witness;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows the splash, then replaces itself with the introduction until it was seen, else the preview.
 */
public class Splash extends Fragment
{
    private static final int SPLASH_TIME = 1500;

    private final Handler mHandler = new Handler();

    /**
     * Kept in a field so onDestroyView can remove this same instance.
     */
    private final Runnable mNext = new Runnable() {
        @Override
        public void run()
        {
            MainActivity2 activity = (MainActivity2) getActivity();
            activity.replaceFragment( activity.alreadshown ? 0 : 1 );
        }
    };

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        mHandler.postDelayed( mNext, SPLASH_TIME );
        return inflater.inflate( R.layout.splash, container, false ) ;
    }

    @Override
    public void onDestroyView()
    {
        // Removing the callback stops the replacement from running after the view is gone, when
        // getActivity may be null.
        mHandler.removeCallbacks( mNext );
        super.onDestroyView();
    }
}
