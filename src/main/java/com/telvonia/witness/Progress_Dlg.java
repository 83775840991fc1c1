package com.telvonia.witness;

import android.app.Dialog;
import android.content.Context;

/**
 * The progress dialog shown while connecting to the server.
 */
public class Progress_Dlg extends Dialog
{
    public Progress_Dlg( Context context )
    {
        super( context, R.style.NewDialog ) ;
        setContentView( R.layout.progress_dlg ) ;
        setCancelable( false ) ;
    }
}
