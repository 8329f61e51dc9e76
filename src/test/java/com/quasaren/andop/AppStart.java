package com.quasaren.andop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs MainActivity against a device stand-in on a free loopback port, prints what the
 * main screen shows and writes target/andop-main.png. Run it with mvn -B -q test -Dtest=AppStart.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends DeviceTest {

	@Test
	public void start() throws Exception {
		startConnected(1210);
		waitFor("filter values", () -> !text(main, R.id.edit_nt).isEmpty());
		int[] ids = { R.id.device_id, R.id.net_value, R.id.gross_value, R.id.average_value, R.id.tare_text_value,
				R.id.edit_fl, R.id.edit_nr, R.id.edit_nt };
		String[] labels = { "device", "net", "gross", "average", "tare", "FL", "NR", "NT" };
		for (int i = 0; i < ids.length; i++)
			System.out.println(labels[i] + ": " + text(main, ids[i]).trim());

		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/andop-main.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
