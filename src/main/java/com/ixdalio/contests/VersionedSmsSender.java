/*
 * Abstract contract for sending one SMS text; its parameter list matches Android's
 * SmsManager.sendTextMessage, and subclasses supply the sending.
 */
package com.ixdalio.contests;

import android.app.PendingIntent;

/**
 * abstract class to represent VersionedSmsSender
 */
public abstract class VersionedSmsSender {
    public abstract void sendTextMessage(String destinationAddress,
                                  String scAddress,
                                  String text,
                                  PendingIntent sentIntent,
                                  PendingIntent deliveryIntent);
}
