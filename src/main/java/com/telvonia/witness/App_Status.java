/*
 * Integer constants for the server state: idle, trying to connect, trying to get, set or unset a
 * channel, and disconnected.
 */
package com.telvonia.witness;

/**
 * Where Preview_Fragment stands with the server.
 */
public class App_Status
{
    public static final int eState_IDLE = 0;
    public static final int eState_TRY_CONN = 1;
    public static final int eState_TRY_GET_CH = 2;
    public static final int eState_TRY_SET_CH = 3;
    public static final int eState_TRY_UNSET_CH = 4;
    public static final int eState_DISCONNECTED = 5;
}
