package dalvenex.android.startchecker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import cloudserver.CloudServer;

/**
 * The app's start in its host (README: mvn test -Dtest=AppStart), kept out of the test run:
 * starts the cloud server stand-in on a free loopback port, points the app's settings at it,
 * launches MainActivity as Android launches the launcher activity, and writes a PNG of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        CloudServer server = Host.startServer(null);
        Host host = new Host();
        try (PrintWriter settings = new PrintWriter(host.app.openFileOutput("Mulka2StartChecker.ini", 0))) {
            settings.print("HTTP_SERVER_DOMAIN=" + server.getDomain() + "\n");
        }
        View screen = host.launch().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png);
        System.out.println("Cloud server stand-in: https://" + server.getDomain());
        server.stop();
    }
}
