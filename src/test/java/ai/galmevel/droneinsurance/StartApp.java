package ai.galmevel.droneinsurance;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (mvn test -Dtest=StartApp): the app started in Robolectric as Android would,
 * with the servers of stubs/servers, its map screen opened as the JS bundle would open it, and
 * screenshots in target/screenshots, drawn with Robolectric's native graphics.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHost {
    private static void screenshot(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    @Test
    public void start() throws Exception {
        launch();
        screenshot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "1-splash");
        View screen = open("MapFragmentView");
        ((NativeBaseModule) module("NativeBase")).hideSplashScreenAndUnlockOrientation();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing()
                && screen.findViewById(R.id.summary_description).getVisibility() == View.VISIBLE);
        screenshot(activity.getWindow().getDecorView(), "2-map");
    }
}
