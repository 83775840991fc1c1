package com.telvonia.witness;

/**
 * Implemented by the activity that holds the fragments: 0 shows the preview, 1 the introduction.
 */
public interface FragmentReplacable
{
    void replaceFragment( int executeAction ) ;
}
