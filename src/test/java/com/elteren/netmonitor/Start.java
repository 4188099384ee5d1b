/*
 * The start: runs TV Monitor under Robolectric as a device would, for a look at it. It starts the
 * web stand-in (stubs/) where the netmonitor.* properties point, creates MainActivity, runs the
 * service the activity asks for (the host's part), lets real time pass, then writes a picture of
 * the screen to target/screen.png. Not part of the plain test run (its name matches no test
 * pattern); README has the command.
 *   -Ddevice=phone|tablet|tv   (phone)
 *   -Dseconds=N                (10)
 *   -Drelease=X.Y              the feed offers version X.Y (none by default)
 */
package com.elteren.netmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.elteren.netmonitor.stubs.WebStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Robo.RealClock.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String device = System.getProperty("device", "phone");
        WebStandIn web = new WebStandIn(URI.create(System.getProperty("netmonitor.speed")).getPort());
        if (System.getProperty("release") != null) {
            web.release(System.getProperty("release"), Files.readAllBytes(Path.of("target/netmonitor.ap_")));
        }
        switch (device) {
            case "tv":
                RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-television");
                Robo.tv();
                break;
            case "tablet":
                RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
                break;
            default:
                RuntimeEnvironment.setQualifiers("w411dp-h891dp-port");
        }
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service != null) Robolectric.buildService(OverlayService.class, service).create().startCommand(0, 1);
        Robo.idle(Integer.getInteger("seconds", 10) * 1000L);

        View screen = main.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(device + " screen: target/screen.png");
        web.stop();
    }
}
