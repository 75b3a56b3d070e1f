/*
 * The start command: runs the board server's replacement on 127.0.0.1 and the app under
 * Robolectric, its host here, pointed at it. It starts the app from the board's launcher entry, shows the
 * first-start disclaimer and accepts it as the user would, then prints the board once the
 * server's topics have arrived.
 */
package board;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmeno.wb.DisclaimerActivity;
import com.ixmeno.wb.R;
import com.ixmeno.wb.wb.WBActivity;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start
{
	public static void main(String[] vArgs) throws Exception
	{
		BoardServer oServer = new BoardServer(0, Path.of("stubs/board.json"));
		System.setProperty("board.port", "" + oServer.getPort());
		System.out.println("board server on 127.0.0.1:" + oServer.getPort());
		Result oResult = new JUnitCore().run(Start.class);
		oResult.getFailures().forEach(o -> System.out.println(o.getTrace()));
		System.exit(oResult.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void app() throws Exception
	{
		Host oHost = new Host("127.0.0.1", Integer.getInteger("board.port"));
		oHost.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(oHost.oApp, WBActivity.class));
		oHost.waitFor(() -> oHost.top() instanceof DisclaimerActivity, 5000);
		DisclaimerActivity oDisclaimer = oHost.top();
		System.out.println("== " + oDisclaimer.getClass().getSimpleName());
		System.out.println(((TextView)((android.view.ViewGroup)oDisclaimer.findViewById(R.id.btnOk).getParent()).getChildAt(0)).getText());
		System.out.println("[x] " + ((CheckBox)oDisclaimer.findViewById(R.id.cbAgree)).getText() + " -> OK");
		((CheckBox)oDisclaimer.findViewById(R.id.cbAgree)).setChecked(true);
		oDisclaimer.findViewById(R.id.btnOk).performClick();
		boolean bShown = oHost.waitFor(() -> oHost.top() instanceof WBActivity && board(oHost) != null && board(oHost).getCount() > 1
			&& board(oHost).getAdapter().getItem(1).getClass().getSimpleName().equals("ItemTopic"), 20000);
		System.out.println("== " + oHost.top().getClass().getSimpleName() + (bShown ? "" : " (no topics arrived)"));
		for (String sRow : Host.rows(board(oHost)))
			System.out.println(sRow);
	}

	static ListView board(Host oHost)
	{
		View oList = oHost.top().findViewById(R.id.lvRead);
		return (ListView)oList;
	}
}
