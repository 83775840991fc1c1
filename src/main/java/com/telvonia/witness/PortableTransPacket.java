package com.telvonia.witness;

import java.util.Vector;

/**
 * One entry of the send queue. objType 0: packetObj holds a VideoPacket, 1: an AudioPacket.
 */
public class PortableTransPacket
{
    public int objType;
    public Vector<Object> packetObj;
}
