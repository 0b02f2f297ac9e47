package com.mivorio.dev686881.app880142;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric: each MAIN/LAUNCHER activity of the manifest, as the
 * launcher would, and writes a PNG of each screen to target/screens/. Run it with
 * mvn -B test -Dtest=LaunchScreens
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreens {
    /**
     * The app's services by class name, kept here as the system would keep them.
     */
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: each service a screen binds is created and hands it its binder.
        bindable(app, new Intent("com.mivorio.dev686881.app880142.audio.action.START", null, app,
                AudioService.class), Robolectric.buildService(AudioService.class).create().get());
        bindable(app, new Intent(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        File folder = new File("target/screens");
        folder.mkdirs();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            String name = info.activityInfo.name;
            Intent intent = new Intent(launcher).setClassName(info.activityInfo.packageName, name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Activity activity = Robolectric.buildActivity(
                    Class.forName(name).asSubclass(Activity.class), intent).setup().get();
            runStartedServices(activity.getApplication());
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(folder, name.substring(name.lastIndexOf('.') + 1) + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Started " + name + ": " + png);
        }
    }

    /**
     * The host's part: the services the screen starts run, each on its one instance, until no
     * more are started.
     */
    private void runStartedServices(Application aApp) throws Exception {
        for (int round = 0; round < 20; ++round) {
            Intent started;
            while (null != (started = shadowOf(aApp).getNextStartedService())) {
                if (isBindIntent(started)) {
                    continue; // Robolectric lists a bind among the started services
                }
                String name = started.getComponent().getClassName();
                Service service = services.get(name);
                if (null == service) {
                    service = Robolectric.buildService(
                            Class.forName(name).asSubclass(Service.class), started).create().get();
                    services.put(name, service);
                }
                service.onStartCommand(started, 0, round);
            }
            // IntentServices work on their own threads and answer through the main looper
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private boolean isBindIntent(Intent aIntent) {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(aIntent)) return true;
        }
        return false;
    }

    private void bindable(Application aApp, Intent aBindIntent, Service aService) {
        bindIntents.add(aBindIntent);
        services.put(aBindIntent.getComponent().getClassName(), aService);
        shadowOf(aApp).setComponentNameAndServiceForBindServiceForIntent(aBindIntent,
                aBindIntent.getComponent(), aService.onBind(aBindIntent));
    }
}
