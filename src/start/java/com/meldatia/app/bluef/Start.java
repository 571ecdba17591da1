package com.meldatia.app.bluef;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The start, not a test: launches the app under Robolectric as Android's launcher does, runs the
 * services that it starts, and writes a PNG of the main screen. Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private static ServiceController<FilterService> service;

	@Test
	public void launch() throws Exception {
		ShadowSettings.setCanDrawOverlays(true); // granted by the user once
		Activity main = launcher().setup().get();
		runStartedServices();
		View root = main.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File png = new File("target/main-screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Main screen: " + png);
	}

	/** The manifest's MAIN/LAUNCHER activity, built from the launcher's intent. */
	static ActivityController<Activity> launcher() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		return build(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** The activity that an intent names, built from it. */
	@SuppressWarnings("unchecked")
	static ActivityController<Activity> build(Intent i) throws Exception {
		return Robolectric.buildActivity((Class<Activity>) Class.forName(i.getComponent().getClassName()), i);
	}

	/** Runs each service start that the app asked for, as Android does, in one FilterService per process. */
	static FilterService runStartedServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		if (service == null || service.get().getApplication() != app) {
			// a new process, whose FilterService has no views yet in its static fields
			for (Field f : FilterService.class.getDeclaredFields())
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
						&& !f.getType().isPrimitive()) {
					f.setAccessible(true);
					f.set(null, null);
				}
			service = Robolectric.buildService(FilterService.class).create();
		}
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null)
			service.withIntent(i).startCommand(0, 1);
		return service.get();
	}
}
