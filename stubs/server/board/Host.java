/*
 * The Android host's part, for Robolectric: Robolectric records startService and startActivity
 * without creating anything, so this creates the started service and activities as Android
 * would, keeps the activity stack (pausing the one below, delivering results back to it), grants
 * the manifest's install-time permissions (the app targets a pre-23 SDK), reports the task on top
 * to ActivityManager, keeps a media store of the pictures a test adds, and runs the main looper while the service's threads talk to the server.
 */
package board;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmeno.wb.service.MainService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

public class Host
{
	public final Application oApp = RuntimeEnvironment.getApplication();
	public ServiceController<MainService> oService;
	private final List<ActivityController<? extends Activity>> vStack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<ShadowActivity.IntentForResult> vRequests = new ArrayList<ShadowActivity.IntentForResult>();
	/** intents for other apps (browser, market, gallery): Android would hand them on */
	public final List<Intent> vOutside = new ArrayList<Intent>();

	public Host(String sServer, int nPort) throws Exception
	{
		MainService.SERVER_ADDR.set(sServer);
		MainService.SERVER_PORT.set(nPort);
		String[] vPermissions = oApp.getPackageManager().getPackageInfo(oApp.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(oApp).grantPermissions(vPermissions);
		Robolectric.setupContentProvider(Media.class, "media");
	}

	/** a picture in the device's media store, as the gallery hands it back: content://media/... */
	public Uri addPicture(File oFile, int nOrientation)
	{
		Media.vRows.add(new Object[] {oFile.getPath(), nOrientation, oFile.length(), oFile.getName(), oFile.lastModified() / 1000});
		return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + (Media.vRows.size() - 1));
	}

	/** the device's media store: path, orientation, size, name and date of the pictures added */
	public static class Media extends ContentProvider
	{
		static final List<Object[]> vRows = new ArrayList<Object[]>();
		static final List<String> vNames = List.of("_data", "orientation", "_size", "_display_name", "date_added");

		public boolean onCreate()
		{
			vRows.clear();
			return true;
		}

		public Cursor query(Uri oUri, String[] vColumns, String sWhere, String[] vArgs, String sOrder)
		{
			MatrixCursor oRes = new MatrixCursor(vColumns);
			for (int i = 0; i < vRows.size(); i++)
			{
				Object[] vRow = vRows.get(i);
				boolean bMatch = oUri.getLastPathSegment().equals("" + i) || (oUri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
					&& (sWhere.startsWith("_display_name") ? vRow[3].equals(vArgs[0]) : (Long)vRow[4] >= Long.parseLong(vArgs[0])));
				if (bMatch)
				{
					Object[] vValues = new Object[vColumns.length];
					for (int c = 0; c < vColumns.length; c++)
						vValues[c] = vRow[vNames.indexOf(vColumns[c])];
					oRes.addRow(vValues);
				}
			}
			return oRes;
		}

		/** a file scan, which Android asks for when a file: uri goes to another app */
		public Bundle call(String sMethod, String sArg, Bundle oExtras)
		{
			File oFile = new File(sArg);
			vRows.add(new Object[] {oFile.getPath(), 0, oFile.length(), oFile.getName(), oFile.lastModified() / 1000});
			Bundle oRes = new Bundle();
			oRes.putParcelable(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + (vRows.size() - 1)));
			return oRes;
		}

		public String getType(Uri oUri) {return "image/jpeg";}
		public Uri insert(Uri oUri, ContentValues oValues) {return null;}
		public int delete(Uri oUri, String sWhere, String[] vArgs) {return 0;}
		public int update(Uri oUri, ContentValues oValues, String sWhere, String[] vArgs) {return 0;}
	}

	/** the activity on top */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T top()
	{
		return vStack.isEmpty() ? null : (T)vStack.get(vStack.size() - 1).get();
	}

	/** start an activity as Android would: resolve the intent, pause the one on top, create it */
	public <T extends Activity> T launch(Intent oIntent) throws Exception
	{
		return launch(oIntent, null);
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T launch(Intent oIntent, ShadowActivity.IntentForResult oRequest) throws Exception
	{
		oIntent = new Intent(oIntent);
		ComponentName oTarget = oIntent.getComponent();
		if (oTarget == null)
		{
			ResolveInfo oInfo = oApp.getPackageManager().resolveActivity(oIntent, PackageManager.MATCH_DEFAULT_ONLY);
			oTarget = oInfo == null ? null : new ComponentName(oInfo.activityInfo.packageName, oInfo.activityInfo.name);
		}
		if (oTarget == null || !oTarget.getPackageName().equals(oApp.getPackageName()))
		{
			vOutside.add(oIntent);
			return null;
		}
		oIntent.setComponent(oTarget);
		if (!vStack.isEmpty())
			vStack.get(vStack.size() - 1).pause().stop();
		Class<T> cActivity = (Class<T>)Class.forName(oIntent.getComponent().getClassName());
		ActivityController<T> oController = Robolectric.buildActivity(cActivity, oIntent);
		vStack.add(oController);
		vRequests.add(oRequest);
		oController.create();
		if (!oController.get().isFinishing())
			oController.start().postCreate(null).resume().visible().topActivityResumed(true);
		return oController.get();
	}

	/** a configuration change: the activity on top is saved, destroyed and created again */
	public void recreate()
	{
		vStack.get(vStack.size() - 1).recreate();
	}

	/** run the main looper for nMillis, with started services and activities created */
	public void run(long nMillis) throws Exception
	{
		waitFor(() -> false, nMillis);
	}

	/** run until the condition holds; false when nMillis pass first */
	public boolean waitFor(BooleanSupplier oCondition, long nMillis) throws Exception
	{
		long nEnd = System.currentTimeMillis() + nMillis;
		while (true)
		{
			step();
			if (oCondition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > nEnd)
				return false;
			Thread.sleep(20);
		}
	}

	private void step() throws Exception
	{
		finishing();
		ActivityManager.RunningTaskInfo oTask = new ActivityManager.RunningTaskInfo();
		oTask.topActivity = vStack.isEmpty() ? new ComponentName("com.android.launcher", "Launcher") : top().getComponentName();
		for (Context oContext : oService == null ? List.of(oApp) : List.of(oApp, oService.get()))
			shadowOf((ActivityManager)oContext.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(oTask));
		shadowOf(Looper.getMainLooper()).idle();
		Intent oIntent;
		while ((oIntent = shadowOf(oApp).getNextStartedService()) != null)
		{
			if (oService == null)
				oService = Robolectric.buildService(MainService.class, oIntent).create();
			oService.startCommand(0, 1);
		}
		if (oService != null && shadowOf(oService.get()).isStoppedBySelf())
		{
			oService.destroy();
			oService = null;
		}
		List<ShadowActivity.IntentForResult> vStarted = new ArrayList<ShadowActivity.IntentForResult>();
		ShadowActivity.IntentForResult oStarted;
		while ((oStarted = shadowOf(oApp).getNextStartedActivityForResult()) != null)
		{
			shadowOf(oApp).getNextStartedActivity();
			vStarted.add(0, oStarted);	// Robolectric hands out the newest first
		}
		for (ShadowActivity.IntentForResult oNext : vStarted)
			launch(oNext.intent, oNext);
		finishing();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void finishing()
	{
		for (int i = vStack.size() - 1; i >= 0; i--)
			if (vStack.get(i).get().isFinishing())
				finish(i);
	}

	private void finish(int nIndex)
	{
		ActivityController<? extends Activity> oController = vStack.remove(nIndex);
		ShadowActivity.IntentForResult oRequest = vRequests.remove(nIndex);
		boolean bTop = nIndex == vStack.size();
		if (bTop && oController.get().isResumed())
			oController.pause().stop();
		oController.destroy();
		if (bTop && nIndex > 0)
		{
			Activity oBelow = vStack.get(nIndex - 1).get();
			if (oRequest != null && oRequest.requestCode >= 0)
				shadowOf(oBelow).receiveResult(oRequest.intent, shadowOf(oController.get()).getResultCode(), shadowOf(oController.get()).getResultIntent());
			vStack.get(nIndex - 1).start().resume();
		}
	}

	/** end the activities and the service, as Android does when the process goes */
	public void close()
	{
		while (!vStack.isEmpty())
			vStack.remove(vStack.size() - 1).pause().stop().destroy();
		if (oService != null)
			oService.destroy();
		oService = null;
	}

	/** the texts a list shows, a line a row */
	public static List<String> rows(ListView oList)
	{
		List<String> vRows = new ArrayList<String>();
		for (int i = 0; i < oList.getAdapter().getCount(); i++)
		{
			StringBuilder sRow = new StringBuilder();
			texts(oList.getAdapter().getView(i, null, oList), sRow);
			vRows.add(sRow.toString().trim());
		}
		return vRows;
	}

	private static void texts(View oView, StringBuilder sRow)
	{
		if (oView.getVisibility() != View.VISIBLE)
			return;
		if (oView instanceof TextView && ((TextView)oView).getText().length() > 0)
			sRow.append(((TextView)oView).getText()).append(" | ");
		if (oView instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)oView).getChildCount(); i++)
				texts(((ViewGroup)oView).getChildAt(i), sRow);
	}
}
