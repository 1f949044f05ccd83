package com.braraZo.myapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start of the app, with Robolectric as the Android host: it does the device's part of
 * starting services from intents, as `am startservice` does. Run it as
 * `mvn -q test -Dtest=AppHost -Dhost.script=FILE`, FILE holding `am startservice` lines.
 * The tests drive the app through the same helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	final Application app = RuntimeEnvironment.getApplication();

	// every local broadcast the app has sent
	final List<Intent> broadcasts = new ArrayList<>();

	/**
	 * One controller per service class name, created on first use and kept until the service stops
	 * itself; kept in creation order, which is the order runUntilQuiet idles the workers.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();

	// runs the AsyncTasks, so that the host can tell when they are done
	private final ThreadPoolExecutor asyncTasks =
		new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	private int startId;

	private boolean print;

	public AppHost() {
		// a device with its external storage mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// All AsyncTasks go to the one-thread pool, so that runUntilQuiet can compare completed
		// and submitted task counts.
		ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
		// each host is a new process: no receivers or caches are left from an earlier one
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);

		IntentFilter filter = new IntentFilter();
		// A filter matches an intent only if it lists every category of the intent; intents
		// without categories match anyway.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Every public field named BROADCAST_ in these classes must be a static String; a new one
		// is recorded with no change here.
		for (Class<?> declaring : new Class<?>[] {
				AudioCacheService.class, PlaylistManager.class }) {
			for (Field field : declaring.getFields()) {
				if (field.getName().startsWith("BROADCAST_"))
					filter.addAction((String) ReflectionHelpers.getStaticField(field));
			}
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
				if (print)
					System.out.println("broadcast " + intent.getAction() + " " + intent.getExtras());
			}
		}, filter);
	}

	@Test
	public void run() throws IOException {
		String script = System.getProperty("host.script");
		if (script == null)
			throw new IllegalArgumentException("Give the script with -Dhost.script=FILE");
		// Only script runs print broadcasts; the tests stay quiet.
		print = true;
		for (String line : Files.readAllLines(Paths.get(script))) {
			// Everything from '#' to the end of the line is dropped, including a '#' inside a
			// value.
			line = line.replaceAll("#.*", "").trim();
			if (line.isEmpty())
				continue;
			System.out.println("> " + line);
			start(parse(line));
			// Each line runs until nothing is left to do, so a line sees every effect of the lines
			// before it.
			runUntilQuiet();
		}
	}

	/**
	 * The intent of an `am startservice` line.
	 */
	Intent parse(String line) {
		// Words split on whitespace, so a value cannot hold a space; an option without its value
		// throws ArrayIndexOutOfBoundsException.
		String[] words = line.split("\\s+");
		if (words.length < 2 || !words[0].equals("am") || !words[1].equals("startservice"))
			throw new IllegalArgumentException("Not an am startservice line: " + line);
		Intent intent = new Intent();
		for (int i = 2; i < words.length; i++) {
			switch (words[i]) {
				case "-n":
					// Only the part after the last '/' is kept and resolved against the app
					// package: "com.braraZo.myapp/.AudioCacheService" gives ".AudioCacheService",
					// then "com.braraZo.myapp.AudioCacheService".
					intent.setComponent(ComponentName.createRelative(app.getPackageName(),
						words[++i].replaceFirst("^.*/", "")));
					break;
				case "-a":
					intent.setAction(words[++i]);
					break;
				case "--es":
					intent.putExtra(words[++i], words[++i]);
					break;
				case "--ez":
					intent.putExtra(words[++i], Boolean.parseBoolean(words[++i]));
					break;
				case "--el":
					intent.putExtra(words[++i], Long.parseLong(words[++i]));
					break;
				default:
					throw new IllegalArgumentException("Unknown option " + words[i] + " in: " + line);
			}
		}
		return intent;
	}

	/**
	 * Delivers the intent to its service, as Android does: resolved through the package manager,
	 * created once and then handed each intent while it runs.
	 */
	void start(Intent intent) {
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		if (info == null)
			throw new IllegalStateException("No service in the manifest for " + intent);
		// Start ids count up from 1 per host and are shared by all services.
		serviceController(info.serviceInfo.name).withIntent(intent).startCommand(0, ++startId);
	}

	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> serviceController(String className) {
		ServiceController<? extends Service> controller = services.get(className);
		if (controller == null) {
			try {
				Service service = (Service) Class.forName(className).getConstructor().newInstance();
				// onCreate runs once here; later intents only reach onStartCommand.
				controller = ServiceController.of(service, new Intent()).create();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			services.put(className, controller);
		}
		return controller;
	}

	/**
	 * Binds to the service, created if it is not running, as a client in the app does.
	 */
	@SuppressWarnings("unchecked")
	<T extends Service> T bind(Class<T> serviceClass) {
		Service service = serviceController(serviceClass.getName()).get();
		// The service's onBind must return a ServiceBinder, or the cast fails.
		return ((ServiceBinder<T>) service.onBind(new Intent(app, serviceClass))).getService();
	}

	/**
	 * Lets the main looper, the services' worker threads and the AsyncTasks run, and delivers every
	 * service the app starts, until nothing is left to do; then the services that stopped
	 * themselves are destroyed.
	 */
	void runUntilQuiet() {
		boolean busy = true;
		while (busy) {
			for (ServiceController<? extends Service> controller : services.values()) {
				// An IntentService handles intents on its own worker looper, which the main looper
				// idle does not run.
				if (controller.get() instanceof IntentService)
					shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
			}
			// Waits for every task submitted so far, including tasks queued while the workers ran.
			while (asyncTasks.getCompletedTaskCount() < asyncTasks.getTaskCount())
				Thread.yield();
			// Results the workers and tasks posted to the main thread, local broadcasts among
			// them, are delivered here.
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			// Any service the app started means another round, as its work may start more.
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true)
				start(intent);
			// Self-stopped services are destroyed only after a round with no new starts; their
			// onDestroy can post work, so another round follows. The keys are copied because
			// entries are removed while iterating.
			if (!busy) {
				for (String name : new ArrayList<>(services.keySet())) {
					if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
						services.remove(name).destroy();
						busy = true;
					}
				}
			}
		}
	}
}
