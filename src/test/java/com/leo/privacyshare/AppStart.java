package com.leo.privacyshare;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.leo.privacyshare.ui.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import replacement.ReplacementServer;

/**
 * Starts the app: the replacement server, then App and the launcher activity (or the activity
 * named by -Dstart.activity, with string extras from -Dstart.extras=key=value,key=int:N) under
 * Robolectric; prints the texts on the screen and writes its PNG to -Dstart.png (default
 * target/screen.png). Run: mvn test -Dtest=AppStart [-Dstart.activity=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ReplacementServer server = new ReplacementServer(new File("stubs/replacement/config.json"));
        server.start(0);
        System.setProperty("xbase.server", server.url());
        try {
            String name = System.getProperty("start.activity", HomeActivity.class.getName());
            Intent intent = new Intent();
            String extras = System.getProperty("start.extras", "");
            for (String pair : extras.split(",")) {
                if (pair.contains("=")) {
                    String value = pair.substring(pair.indexOf('=') + 1);
                    if (value.startsWith("int:")) {
                        intent.putExtra(pair.substring(0, pair.indexOf('=')), Integer.parseInt(value.substring(4)));
                    } else {
                        intent.putExtra(pair.substring(0, pair.indexOf('=')), value);
                    }
                }
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            for (int i = 0; i < 20; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("== Screen of " + name + ":");
            printTexts(root);
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("start.png", "target/screen.png"));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== PNG: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
