/*
 * Shows the introduction screen. It inflates its layout, switches the background image for a
 * Korean locale and prints the app version. A tap anywhere on the layout records INTRO in the
 * "pref" preferences and asks the host activity to switch to its action-0 fragment. The lifecycle
 * overrides only log and call through.
 */
package com.telvonia.witness;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class Introduction extends Fragment 
{
    private static final String TAG = "Introduction";
    private static final boolean DEBUG = true;

    ImageView      vBG ;
    LayoutInflater mInflater ;


     @Override
    public View onCreateView(LayoutInflater lpInflater, ViewGroup vGroup, Bundle savedInstanceState)
    {
        // Not attached to vGroup, because the fragment manager adds the returned view.
        View lVeiw = lpInflater.inflate( R.layout.introduction, vGroup, false ) ;
        mInflater = lpInflater;
        
        String sLangCode = getResources().getConfiguration().locale.getLanguage() ;

        View lTouch = lVeiw.findViewById (R.id.intro_layout);
        
        lTouch.setOnClickListener(mOnClickListener);

        // Only the "ko" language gets the replacement drawable; every other locale keeps the
        // layout's default background.
        if( sLangCode.equals("ko") )
        {
            vBG         = lVeiw.findViewById(R.id.intro_bg ) ;
            vBG.setBackgroundResource(R.drawable.ui_inst_kr);
        }
        
        String sVer = "";
        try
        {
        	// If the package lookup fails, sVer stays "" and the label reads "S/W : v".
        	sVer = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;  
        }
        catch(Exception e)
        {
        	
        }
       
 		TextView tvProf = lVeiw.findViewById( R.id.Version );
 		tvProf.setText(String.format("S/W : v%s", sVer) );
 		
        return lVeiw;
    }

    @Override
    public void onResume() 
    {
        super.onResume();
        Log.v( TAG, "onResume:" ) ;
    }

    @Override
    public void onPause()
    {
        Log.v( TAG, "onPause:" ) ;
        super.onPause();
    }

    @Override
    public void onStop()
    {
        Log.v( TAG, "onStop:" ) ;
        super.onStop();
    }

    @Override
    public void onDestroyView()
    {
        Log.v( TAG, "onDestroyView:" ) ;
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        Log.v( TAG, "onDestory:" ) ;
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged( Configuration cfg )
    {
        // Logs under a tag other than TAG.
        Log.v( "jyp", "onConfigurationChanged()" ) ;
        
        super.onConfigurationChanged(cfg);
    }

    private final View.OnClickListener mOnClickListener =
        new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
            	// The listener is attached only to intro_layout, so this check always matches for
            	// that view.
            	if(v.getId() == R.id.intro_layout)
                {
                	Log.v( TAG, "onClick:intro_layout" ) ;
					SharedPreferences prefs = getActivity().getSharedPreferences("pref", Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("INTRO", true);
					// commit writes synchronously, so INTRO is stored before the fragment is
					// swapped. The host activity must implement FragmentReplacable, and action 0
					// selects its preview fragment.
					editor.commit();
					((FragmentReplacable)getActivity()).replaceFragment(0);
                }                
            }
        };
}
