/*
 * Stand-in for the device that starts the app: the README's start command. It launches
 * MainActivity under Robolectric (the host here), prints the texts of the screen in order and
 * writes a PNG screenshot to target/start-screen.png.
 */
package com.valnevel.schoolpapers.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnevel.schoolpapers.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Security.addProvider(new AndroidKeyStoreProvider());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            for (String text : texts(root)) System.out.println(text);
            Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screenshot));
            try (FileOutputStream output = new FileOutputStream("target/start-screen.png")) {
                screenshot.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            System.out.println("Screenshot: target/start-screen.png");
        } finally {
            Security.removeProvider(AndroidKeyStoreProvider.NAME);
        }
    }

    /** The texts of the shown views, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) texts.addAll(texts(((ViewGroup) view).getChildAt(index)));
        }
        return texts;
    }
}
