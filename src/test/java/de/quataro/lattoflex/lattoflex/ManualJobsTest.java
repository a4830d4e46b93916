package de.quataro.lattoflex.lattoflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Dialog;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.quataro.stubs.WebserviceStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The manual's screens (Help tab) and the feedback tab, driven as a user does, against the webservice stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ManualJobsTest {

	static WebserviceStandIn webservice() throws Exception {
		// Tests call this before opening screens that load from the webservice.
		return StandIns.webservice();
	}

	/** Runs the check while nothing answers on app.example, then serves it again. */
	static void serverDown(Runnable check) throws Exception {
		StandIns.webservice().stop();
		try {
			check.run();
		} finally {
			StandIns.restartWebservice();
		}
	}

	/** Lets worker threads and the main looper run until the condition holds (10 s at most). */
	static void until(String what, BooleanSupplier condition) {
		// At most 500 passes of a 20 ms sleep plus a looper run, about 10 s; the condition is
		// checked before each pass.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			ShadowLooper.idleMainLooper();
		}
		// Evaluated once more, so a timeout fails with the given description.
		assertTrue(what, condition.getAsBoolean());
	}

	static Fragment top(Activity activity) {
		List<Fragment> fragments = new ArrayList<Fragment>(((FragmentActivity) activity).getSupportFragmentManager().getFragments());
		// The manager's list can hold null slots; they are removed from a copy before the last
		// entry is taken.
		fragments.removeIf(f -> f == null);
		// The last remaining fragment counts as the top one; an empty list would throw here.
		return fragments.get(fragments.size() - 1);
	}

	static void click(View view) {
		// performClick returns true only when a click listener ran, so a view without one fails
		// here.
		assertTrue(view.performClick());
		ShadowLooper.idleMainLooper();
	}

	/** Taps list row position (the header row is 0) and returns the fragment on top afterwards. */
	static Fragment tapRow(Activity activity, ListView list, int position) {
		// No row view is passed; the id comes from the adapter for that position.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		ShadowLooper.idleMainLooper();
		return top(activity);
	}

	static void back(Activity activity) {
		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
	}

	/** Starts the app on the Help tab, taps a manual item and waits until its list has rows from the webservice. */
	static ListView openList(Activity activity, int item) {
		click(activity.findViewById(item));
		final ListView list = (ListView) top(activity).getView().findViewById(android.R.id.list);
		// More than two rows means the webservice content is in, and the loading dialog must be
		// gone as well.
		until("list filled", () -> list.getAdapter().getCount() > 2 && !ShadowAlertDialog.getLatestDialog().isShowing());
		return list;
	}

	static String label(ListView list, int position) {
		return ((Map<?, ?>) list.getAdapter().getItem(position)).get("label").toString();
	}

	static String page(WebView view) {
		// Only pages given through loadDataWithBaseURL are read here; URL loads are read with
		// getLastLoadedUrl.
		return shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void eachManualItemOpensItsScreen() throws Exception {
		webservice();
		Activity activity = AppHost.start();
		int[] items = { R.id.menu_item_1, R.id.menu_item_2, R.id.menu_item_3, R.id.menu_item_4, R.id.menu_item_5 };
		Class<?>[] screens = { FragmentAppFunctions.class, FragmentInfoMenu.class, FragmentSleepTips.class, FragmentMusic.class, FragmentImprint.class };
		for (int i = 0; i < items.length; i++) {
			click(activity.findViewById(items[i]));
			assertEquals(screens[i], top(activity).getClass());
			// Some items show no update dialog at all, so a null latest dialog also counts as
			// done.
			until("update done", () -> ShadowAlertDialog.getLatestDialog() == null || !ShadowAlertDialog.getLatestDialog().isShowing());
			back(activity);
			assertEquals(FragmentManual.class, top(activity).getClass());
		}
		click(activity.findViewById(R.id.menu_item_5));
		ArrayList<View> imprint = new ArrayList<View>();
		// Exactly one view in the imprint screen carries the imprint text.
		top(activity).getView().findViewsWithText(imprint, activity.getString(R.string.imprint_text), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, imprint.size());
		// The music item opened earlier may still be updating, so the test waits for its dialog to
		// close.
		until("music update done", () -> !ShadowAlertDialog.getLatestDialog().isShowing());
	}

	@Test
	public void appFunctionsListTheEnglishTextsAndARowOpensItsPage() throws Exception {
		webservice();
		Activity activity = AppHost.start();
		ListView list = openList(activity, R.id.menu_item_1);
		// Four text rows plus two more rows from the adapter.
		assertEquals(4 + 2, list.getAdapter().getCount());
		assertEquals("Connecting the bed", label(list, 1));
		Fragment page = tapRow(activity, list, 2);
		assertEquals(FragmentWebView.class, page.getClass());
		String html = page(page.getView().findViewById(R.id.webView));
		assertTrue(html, html.contains("<h1>Moving the bed</h1>")
				&& html.contains("<div class=\"body\">Hold an arrow on the control screen") && !html.contains("BEGIN"));
		// Pages are loaded with the asset folder as base URL, so relative links resolve against
		// it.
		assertEquals("file:///android_asset/html/", shadowOf((WebView) page.getView().findViewById(R.id.webView)).getLastLoadDataWithBaseURL().baseUrl);
	}

	@Test
	public void eachInstructionRowOpensItsPage() throws Exception {
		Activity activity = AppHost.start();
		click(activity.findViewById(R.id.menu_item_2));
		ListView list = (ListView) top(activity).getView().findViewById(android.R.id.list);
		String[] pages = { "connection", "menu", "memory", "extras", "music" };
		for (int i = 0; i < pages.length; i++) {
			Fragment text = tapRow(activity, list, i + 1);
			assertEquals(FragmentInfoText.class, text.getClass());
			WebView view = text.getView().findViewById(R.id.instructionWebView);
			// Row i + 1 opens the file named at index i, since row 0 is the header.
			assertEquals("file:///android_asset/html/" + pages[i] + ".html", shadowOf(view).getLastLoadedUrl());
			back(activity);
		}
		// a page the system makes again from its saved state, as after a process restore, shows the same file
		Fragment text = tapRow(activity, list, 2);
		FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
		Fragment again = new FragmentInfoText();
		// The page's saved state is handed to a new fragment before it is added, as a restore
		// would do.
		again.setInitialSavedState(manager.saveFragmentInstanceState(text));
		manager.beginTransaction().add(android.R.id.content, again).commit();
		manager.executePendingTransactions();
		assertEquals("file:///android_asset/html/menu.html", shadowOf((WebView) again.getView().findViewById(R.id.instructionWebView)).getLastLoadedUrl());
	}

	@Test
	public void sleepTipsShowHeadersInBoldAndATipOpensItsPageWithItsImage() throws Exception {
		webservice();
		Activity activity = AppHost.start();
		ListView list = openList(activity, R.id.menu_item_3);
		Fragment tips = top(activity);
		Spanned header = (Spanned) ((Map<?, ?>) list.getAdapter().getItem(1)).get("label");
		assertEquals("Before sleep", header.toString());
		// The header row's label has one StyleSpan over its text, while the first five characters
		// of the tip row after it have none.
		assertEquals(1, header.getSpans(0, header.length(), StyleSpan.class).length);
		assertEquals(0, ((Spanned) ((Map<?, ?>) list.getAdapter().getItem(2)).get("label")).getSpans(0, 5, StyleSpan.class).length);
		// Tapping the header row opens nothing, so the tips screen stays on top.
		assertEquals(tips, tapRow(activity, list, 1));
		Fragment page = tapRow(activity, list, 3);
		assertEquals(FragmentWebView.class, page.getClass());
		String html = page(page.getView().findViewById(R.id.webView));
		assertTrue(html, html.contains("<h1>Light meals</h1>")
				&& html.contains("<img src='http://app.example/fileadmin/tips/plate.svg' style='width:300px'/>"));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void aTabletInLandscapeShowsTheManualPagesBesideTheLists() throws Exception {
		webservice();
		Activity activity = AppHost.start();

		ListView list = openList(activity, R.id.menu_item_1);
		Fragment functions = top(activity);
		assertEquals(FragmentAppFunctionsTablet.class, functions.getClass());
		// On a tablet a row loads its page into the pane beside the list, so the list fragment
		// stays on top.
		assertEquals(functions, tapRow(activity, list, 3));
		WebView pane = functions.getView().findViewById(R.id.instructionWebView);
		assertTrue(page(pane), page(pane).contains("<h1>Memory positions</h1>"));
		back(activity);

		click(activity.findViewById(R.id.menu_item_2));
		Fragment info = top(activity);
		assertEquals(FragmentInfoMenuTablet.class, info.getClass());
		pane = info.getView().findViewById(R.id.instructionWebView);
		// The instructions pane starts on the first page before any row is tapped.
		assertEquals("file:///android_asset/html/connection.html", shadowOf(pane).getLastLoadedUrl());
		tapRow(activity, (ListView) info.getView().findViewById(android.R.id.list), 4);
		// Row 4 maps to the fourth page in the same order as on the phone.
		assertEquals("file:///android_asset/html/extras.html", shadowOf(pane).getLastLoadedUrl());
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// The tablet instructions add three options-menu items, and the memory item loads its page
		// into the pane.
		assertEquals(3, menu.size());
		assertTrue(shadowOf(activity).clickMenuItem(R.id.memory));
		assertEquals("file:///android_asset/html/memory.html", shadowOf(pane).getLastLoadedUrl());
		// turned: the activity keeps its content and the instructions their own view
		info.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
		assertTrue(info.getView().isAttachedToWindow());
		back(activity);

		list = openList(activity, R.id.menu_item_3);
		Fragment tips = top(activity);
		assertEquals(FragmentSleepTipsTablet.class, tips.getClass());
		pane = tips.getView().findViewById(R.id.instructionWebView);
		assertEquals(tips, tapRow(activity, list, 5));
		// Row 5 is a tips header: the same fragment stays on top and nothing has been loaded into
		// the pane.
		assertNull(shadowOf(pane).getLastLoadDataWithBaseURL());
		tapRow(activity, list, 6);
		assertTrue(page(pane), page(pane).contains("<h1>Cool and dark</h1>")
				&& page(pane).contains("<img src='http://app.example/fileadmin/tips/moon.svg' />"));

		// after a turn the rebuilt list (no header row) opens no page for a tips header either
		activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
		pane = activity.findViewById(R.id.instructionWebView);
		String shown = page(pane);
		// Row 4 of the rebuilt list is a header, so the pane must keep the page it showed before.
		tapRow(activity, (ListView) activity.findViewById(android.R.id.list), 4);
		assertEquals(shown, page(pane));
	}

	static void feedbackTab(Activity activity) {
		ActionBar bar = ((SherlockFragmentActivity) activity).getSupportActionBar();
		for (int i = 0; i < bar.getTabCount(); i++) {
			// The tab is selected through the action bar itself, not by clicking its view.
			if ("TAB_FEEDBACK".equals(bar.getTabAt(i).getTag())) bar.getTabAt(i).select();
		}
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void feedbackAnsweredAfterTheAppIsLeftShowsNothing() throws Exception {
		final WebserviceStandIn server = webservice();
		// Built directly rather than through AppHost.start, so the test can run the lifecycle down
		// itself.
		Activity activity = Robolectric.buildActivity(ActivityStart.class).setup().visible().get();
		feedbackTab(activity);
		((EditText) activity.findViewById(R.id.nameTextView)).setText("Cleo");
		((EditText) activity.findViewById(R.id.emailTextView)).setText("cleo@example.com");
		((EditText) activity.findViewById(R.id.messageTextView)).setText("Bye");
		final int before = server.messages().size();
		// sent, and the app is left before the main thread handles the answer
		activity.findViewById(R.id.sendButton).performClick();
		// The progress dialog the send shows, kept to see that it closes and that no later dialog
		// replaces it.
		final Dialog progress = ShadowDialog.getLatestDialog();
		Instrumentation host = InstrumentationRegistry.getInstrumentation();
		host.callActivityOnPause(activity);
		host.callActivityOnStop(activity);
		host.callActivityOnDestroy(activity);
		until("answer", () -> server.messages().size() > before && !progress.isShowing());
		// The latest dialog is still the progress one, so no result dialog was shown for the
		// destroyed activity.
		assertEquals(progress, ShadowDialog.getLatestDialog());
	}

	@Test
	public void feedbackChecksTheFormPostsItAndReportsAFailingServer() throws Exception {
		WebserviceStandIn server = webservice();
		final Activity activity = AppHost.start();
		feedbackTab(activity);
		final EditText name = activity.findViewById(R.id.nameTextView), email = activity.findViewById(R.id.emailTextView),
				text = activity.findViewById(R.id.messageTextView);
		final View send = activity.findViewById(R.id.sendButton);
		final String formError = activity.getString(R.string.error_feedback), connectionError = activity.getString(R.string.error_feedback_connection);

		name.setText("Anna");
		email.setText("anna@example.com");
		click(send);
		// A form without a message text is refused with the form error.
		assertEquals(formError, message(ShadowAlertDialog.getLatestAlertDialog()));
		text.setText("The lamp is too bright.");
		email.setText("anna(at)example.com");
		click(send);
		// An email without an at sign is refused the same way.
		assertEquals(formError, message(ShadowAlertDialog.getLatestAlertDialog()));

		int before = server.messages().size();
		email.setText("anna@example.com");
		click(send);
		// A cleared name field is the sign that the post succeeded and the form was reset.
		until("answer", () -> server.messages().size() > before && name.length() == 0);
		Map<String, String> sent = server.messages().get(before);
		// The post carries the three fields under name, email and message.
		assertEquals("Anna|anna@example.com|The lamp is too bright.", sent.get("name") + "|" + sent.get("email") + "|" + sent.get("message"));
		assertEquals("||", name.getText() + "|" + email.getText() + "|" + text.getText());
		assertEquals(activity.getString(R.string.feedback_send_success), message(ShadowAlertDialog.getLatestAlertDialog()));

		name.setText("Ben");
		email.setText("ben@example.com");
		text.setText("Hello");
		serverDown(() -> {
			click(send);
			until("error", () -> connectionError.equals(message(ShadowAlertDialog.getLatestAlertDialog())));
		});
		// After a failed post, the form keeps what was typed.
		assertEquals("Ben", name.getText().toString());
	}
}
