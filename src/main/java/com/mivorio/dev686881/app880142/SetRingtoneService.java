package com.mivorio.dev686881.app880142;

import android.app.IntentService;
import android.content.Intent;

/**
 * Sets a track as the default ringtone, notification or alarm sound. Skeleton: the screens' issue
 * writes its work.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onHandleIntent(Intent aIntent) {
    }
}
