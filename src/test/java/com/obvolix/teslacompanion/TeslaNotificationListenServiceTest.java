package com.obvolix.teslacompanion;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TeslaNotificationListenServiceTest {
    private final TeslaNotificationListenService service = Robolectric.setupService(TeslaNotificationListenService.class);

    @Test
    public void startsFromTheManifest() {
        Intent intent = new Intent("android.service.notification.NotificationListenerService").setPackage(service.getPackageName());
        ServiceInfo found = service.getPackageManager().queryIntentServices(intent, 0).get(0).serviceInfo;
        assertEquals(TeslaNotificationListenService.class.getName(), found.name);
        assertEquals("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE", found.permission);
    }
}
