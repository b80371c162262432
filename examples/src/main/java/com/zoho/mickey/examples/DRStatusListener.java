package com.zoho.mickey.examples;

import com.adventnet.mfw.message.MessageListener;
import com.zoho.mickey.ha.dr.DRStatus;

// The product's listener of the disaster recovery topic (dr.message.listener): prints each status.
public class DRStatusListener implements MessageListener
{
    @Override
    public void onMessage(Object message)
    {
        DRStatus status = (DRStatus) message;
        System.out.println("DR status: " + status.getDrStatusCode() + " [" + status.getServerIP() + "] " + status.getMessage());
    }
}
