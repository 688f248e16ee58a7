/*
 * Drives MainActivity through its user-facing jobs under Robolectric. Each test launches it
 * through AppStart.start, acts by clicks, dialog buttons and menu ids, then reads views, the
 * database, toasts and started intents. A JVM-wide https handler answers every flag download with
 * a locally drawn 10 x 20 PNG and records the URL in fetched; while gate is set, it holds the
 * answer back. Before each test the nine static packagePart fields of MainActivity are saved and
 * overwritten, and afterwards they are restored. Helpers idle the main looper after each action
 * and drain AsyncTask.SERIAL_EXECUTOR, so results are in place before any assertion.
 */
package mobi.melvanor.openinwhatsapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** One test a job of MainActivity, each started from the launcher entry. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class MainActivityTest {

    /**
     * Expected prefix of every flag request; tests append the country's upper-case ISO code and
     * .png, as in FR.png for a French SIM.
     */
    private static final String FLAGS = "https://raw.githubusercontent.com/gosquared/flags/master/flags/flags-iso/shiny/48/";
    /** Flag URLs asked for; the tests answer them with a 10 x 20 PNG, never the network. */
    private static final List<String> fetched = Collections.synchronizedList(new ArrayList<>());
    /** While set, a flag download waits for it, two seconds at most. */
    private static volatile CountDownLatch gate;

    static {
        // Robolectric can load this class again in another sandbox of the same JVM, and URL
        // accepts a stream handler factory only once, throwing an Error on any later call.
        try {
            // Returning null for any other protocol leaves that protocol to the JVM's default
            // handlers; every https URL, flag or not, gets the connection below.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) {
                    return new URLConnection(url) {
                        @Override
                        public void connect() { }

                        @Override
                        public InputStream getInputStream() throws IOException {
                            // The URL is recorded before any wait, so a test sees the request even
                            // while gate holds it.
                            fetched.add(url.toString());
                            // Reading the volatile gate once into a local keeps the null check and
                            // the await on the same latch, even if a test clears gate in between.
                            CountDownLatch wait = gate;
                            if (wait != null) try {
                                // The two-second cap stops a latch that is never released from
                                // blocking a download forever; an interrupt only ends the wait
                                // early.
                                wait.await(2, TimeUnit.SECONDS);
                            } catch (InterruptedException ignored) { }
                            ByteArrayOutputStream png = new ByteArrayOutputStream();
                            // A fresh black 10 x 20 image is encoded on each request; it is
                            // neither square nor 48 dp, so the flag test can show that the
                            // activity rescales what it receives.
                            ImageIO.write(new BufferedImage(10, 20, BufferedImage.TYPE_INT_RGB), "png", png);
                            return new ByteArrayInputStream(png.toByteArray());
                        }
                    };
                }
            });
        } catch (Error alreadySet) {
            // Another sandbox of this run set it first.
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Original values of packagePart1 to packagePart9, kept by passPackageCheck for
     * restorePackageParts.
     */
    private final String[] packageParts = new String[9];

    @Before
    public void passPackageCheck() throws Exception {
        // fetched is static and outlives each test, so clearing it makes index 0 the first flag
        // asked for in this test.
        fetched.clear();
        for (int i = 0; i < 9; i++) {
            Field part = MainActivity.class.getDeclaredField("packagePart" + (i + 1));
            packageParts[i] = (String) part.get(null);
            // Afterwards packagePart1 holds the test app's package name and packagePart2 to
            // packagePart9 are empty, so the nine joined in order give exactly that name;
            // get(null) and set(null) work because the fields are static.
            part.set(null, i == 0 ? app.getPackageName() : "");
        }
    }

    @After
    public void restorePackageParts() throws Exception {
        // Runs after every test, and a second time in the first test, which also calls it itself;
        // writing the saved values twice changes nothing.
        for (int i = 0; i < 9; i++)
            MainActivity.class.getDeclaredField("packagePart" + (i + 1)).set(null, packageParts[i]);
    }

    /**
     * The SIM country is set before the launch because, as the tests show, it picks the pre-filled
     * dialing code, the first flag and whether consent is asked.
     */
    private MainActivity start(String simCountry) throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(simCountry);
        MainActivity activity = (MainActivity) AppStart.start();
        // Idling runs what the start posted to the main thread, such as each AdView's loaded
        // callback, before the downloads are drained.
        shadowOf(getMainLooper()).idle();
        finishDownloads();
        return activity;
    }

    /** Waits for the flag downloads started so far, then runs what they hand to the main thread. */
    private static void finishDownloads() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in the order given, so this marker runs
        // only after every task queued on it earlier has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The result of await is not checked: after five seconds the test simply goes on, and its
        // assertions decide.
        done.await(5, TimeUnit.SECONDS);
        // Idling afterwards delivers what the finished downloads handed to the main thread, such
        // as setting the flag image.
        shadowOf(getMainLooper()).idle();
    }

    private void store(String... numbers) {
        // Each call inserts through its own helper, and ids follow insertion order, so
        // store("111", "222") gives 111 id 1 and 222 id 2.
        for (String number : numbers) new DatabaseHelper(app).insertNumber(new PhoneNumber(number));
    }

    /** Lets the package manager resolve this intent, as if an app handled it. */
    private void handle(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "handler";
        info.activityInfo.name = "handler.Activity";
        // Until an intent like this one is registered, the tests expect the whatsapp_not_found
        // toast and no started activity for it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private String nextStartedUri() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next launch,
        // and null means nothing was started since the last call.
        Intent started = shadowOf(app).getNextStartedActivity();
        return started == null || started.getData() == null ? null : started.getData().toString();
    }

    private static void click(View view) {
        view.performClick();
        // Idling after the click lets the dialogs, toasts and posted work from the listener appear
        // before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    private AlertDialog openNewChatDialog(MainActivity activity) {
        click(activity.findViewById(R.id.fab));
        // getLatestDialog is the most recently shown dialog, here the one the floating button
        // opens.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    private View row(MainActivity activity, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
        // positions on screen may be asked for.
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void startFromTheLauncherStopsAtThePackageCheck() throws Exception {
        // With the real packagePart values back, the start reaches the package check; @After
        // restores them once more, which does no harm.
        restorePackageParts();
        NullPointerException stop = assertThrows(NullPointerException.class, AppStart::start);
        // A top frame of onCreate shows that the exception comes from the activity's own code, not
        // from a framework call it makes.
        assertEquals("onCreate", stop.getStackTrace()[0].getMethodName());
    }

    @Test
    public void savedNumbersAreListedNewestFirstWithTheirIds() throws Exception {
        // With an empty database the empty text shows.
        assertEquals(View.VISIBLE, start("us").findViewById(R.id.empty).getVisibility());

        // These numbers are stored after the first start, and the second start reads them from the
        // database.
        store("111", "222");
        MainActivity activity = start("us");
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(2, list(activity).getAdapter().getItemCount());
        // 222 was inserted last, so it is row 0 with id 2.
        assertEquals("2", text(row(activity, 0), R.id.itemID));
        assertEquals("222", text(row(activity, 0), R.id.itemName));
        assertEquals("1", text(row(activity, 1), R.id.itemID));
        assertEquals("111", text(row(activity, 1), R.id.itemName));
    }

    @Test
    public void newChatPutsTheSimCountryCodeBeforeTheNumber() throws Exception {
        AlertDialog dialog = openNewChatDialog(start("fr"));
        assertTrue(dialog.isShowing());
        // A French SIM pre-fills code 33.
        assertEquals("33", ((EditText) dialog.findViewById(R.id.CodeValue)).getText().toString());

        ((EditText) dialog.findViewById(R.id.NumValue)).setText("0");
        // A lone 0 is refused with number_required, and nothing starts.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(app.getString(R.string.number_required), ShadowToast.getTextOfLatestToast());
        assertNull(nextStartedUri());

        // The same dialog is shown again before each attempt, so it keeps the typed number and the
        // later tries need no retyping.
        dialog.show();
        ((EditText) dialog.findViewById(R.id.NumValue)).setText("0612345678");
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // No app handles the chat intent yet, so the user gets whatsapp_not_found.
        assertEquals(app.getString(R.string.whatsapp_not_found), ShadowToast.getTextOfLatestToast());
        assertNull(nextStartedUri());

        // The launched URI joins the code and the number without its leading 0: 33 and 0612345678
        // give 33612345678.
        handle(view("whatsapp://send?phone=33612345678"));
        dialog.show();
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("whatsapp://send?phone=33612345678", nextStartedUri());
        assertFalse(dialog.isShowing());

        dialog.show();
        // Cancel closes the dialog without starting anything.
        click(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(dialog.isShowing());
        assertNull(nextStartedUri());
    }

    @Test
    public void savingFromTheDialogPutsTheNumberOnTopAndScrollsThere() throws Exception {
        // Thirty numbers, 90000 to 900029, take ids 1 to 30.
        for (int i = 0; i < 30; i++) store("9000" + i);
        MainActivity activity = start("fr");
        RecyclerView list = list(activity);
        // Scrolling to the last row first means the check below proves that the activity scrolled
        // back to the top.
        list.scrollToPosition(29);
        shadowOf(getMainLooper()).idle();
        handle(view("whatsapp://send?phone=33612345678"));

        AlertDialog dialog = openNewChatDialog(activity);
        ((CheckBox) dialog.findViewById(R.id.saveNum)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.NumValue)).setText("0612345678");
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));

        assertEquals("whatsapp://send?phone=33612345678", nextStartedUri());
        assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals("33612345678", text(row(activity, 0), R.id.itemName));
        // The saved number gets id 31 after the thirty before it, and it is stored with its code.
        assertEquals("31", text(row(activity, 0), R.id.itemID));
        assertEquals("33612345678", new DatabaseHelper(app).getAllNumbers().get(0).getNumber());

        // The same number again is not stored twice, and the chat still opens.
        dialog.show();
        // The save box is still ticked and the number still typed, so this repeats the very same
        // save.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(31, list.getAdapter().getItemCount());
        assertEquals(31, new DatabaseHelper(app).getAllNumbers().size());
        assertEquals("whatsapp://send?phone=33612345678", nextStartedUri());
    }

    @Test
    public void savingTheFirstNumberHidesTheEmptyText() throws Exception {
        MainActivity activity = start("fr");
        AlertDialog dialog = openNewChatDialog(activity);
        ((CheckBox) dialog.findViewById(R.id.saveNum)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.NumValue)).setText("612345678");
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // The first saved row replaces the empty text without a restart.
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(1, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void theFlagFollowsTheSimCountryThenTheTypedCode() throws Exception {
        AlertDialog dialog = openNewChatDialog(start("fr"));
        // The start with a French SIM asks for FR.png first.
        assertEquals(FLAGS + "FR.png", fetched.get(0));
        ImageView flagView = dialog.findViewById(R.id.FlagIMG);
        Bitmap flag = ((BitmapDrawable) flagView.getDrawable()).getBitmap();
        // 48 dp in pixels: at an xdpi of 320 this is 48 * 320 / 160 = 96, so the 10 x 20 download
        // was scaled to a square.
        int pixels = Math.round(48 * app.getResources().getDisplayMetrics().xdpi / 160);
        assertEquals(pixels, flag.getWidth());
        assertEquals(pixels, flag.getHeight());

        EditText code = dialog.findViewById(R.id.CodeValue);
        code.setText("4");
        // Typing 4 asks for no new flag, so FR.png is still the only entry in fetched.
        assertEquals(1, fetched.size());
        code.setText("49");
        // Flag downloads finish off the main thread, so they are drained before fetched is read.
        finishDownloads();
        assertEquals(FLAGS + "DE.png", fetched.get(1));
        code.setText("1");
        finishDownloads();
        // Code 1 is shared by several countries and gives US, the first of them, as RulesTest also
        // checks.
        assertEquals(FLAGS + "US.png", fetched.get(2));
        // A new Bitmap object is shown; the first one is not redrawn.
        assertFalse(flag == ((BitmapDrawable) flagView.getDrawable()).getBitmap());

        // Neither the start nor typing waits for a slow download; the flag comes when it is there.
        gate = new CountDownLatch(1);
        try {
            // AppStart.start is called directly because start() drains the downloads and would
            // wait on the held one.
            MainActivity activity = (MainActivity) AppStart.start();
            shadowOf(getMainLooper()).idle();
            dialog = openNewChatDialog(activity);
            ((EditText) dialog.findViewById(R.id.CodeValue)).setText("49");
            flagView = dialog.findViewById(R.id.FlagIMG);
            // The new dialog has no flag until the held download returns.
            assertNull(flagView.getDrawable());
        } finally {
            // The release sits in finally so that a failed assertion cannot leave later downloads
            // waiting; clearing gate keeps the next tests from waiting at all.
            gate.countDown();
            gate = null;
        }
        finishDownloads();
        assertTrue(flagView.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void aRowsChatButtonOpensThatRowsNumber() throws Exception {
        store("33611111111", "33622222222");
        MainActivity activity = start("fr");
        // Row 1 is the older number, 33611111111.
        click(row(activity, 1).findViewById(R.id.btnWhatsapp));
        assertEquals(app.getString(R.string.whatsapp_not_found), ShadowToast.getTextOfLatestToast());

        handle(view("whatsapp://send?phone=33611111111"));
        click(row(activity, 1).findViewById(R.id.btnWhatsapp));
        assertEquals("whatsapp://send?phone=33611111111", nextStartedUri());
    }

    @Test
    public void aRowsDeleteButtonRemovesThatNumberAfterConfirming() throws Exception {
        store("111", "222");
        MainActivity activity = start("fr");

        // Row 1 is 111, the older number; cancelling its confirmation leaves both stored.
        click(row(activity, 1).findViewById(R.id.btnDelete));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        click(confirm.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(2, new DatabaseHelper(app).getAllNumbers().size());

        click(row(activity, 1).findViewById(R.id.btnDelete));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        List<PhoneNumber> left = new DatabaseHelper(app).getAllNumbers();
        assertEquals(1, left.size());
        assertEquals("222", left.get(0).getNumber());
        assertEquals(1, list(activity).getAdapter().getItemCount());
        // With one row left, the empty text stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());

        click(row(activity, 0).findViewById(R.id.btnDelete));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(0, new DatabaseHelper(app).getAllNumbers().size());
        // Deleting the last row brings the empty text back.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void menuItemsOpenTheStoreShareAndHelpOrTheirWebPages() throws Exception {
        MainActivity activity = start("us");
        String store = "https://play.google.com/store/apps/details?id=" + app.getPackageName();
        // With checkActivities on, Robolectric throws ActivityNotFoundException for any started
        // intent that nothing resolves, so each launch below must be registered first.
        shadowOf(app).checkActivities(true);
        handle(view(store));
        handle(view("https://play.google.com/store/apps/developer?id=ExampleDeveloper"));
        handle(view("https://developer.example/redirect?q=youtube"));
        handle(new Intent(Intent.ACTION_SEND).setType("text/plain"));

        // Items are picked by id: 1 is the store page, 2 share, 3 the developer page and 4 the
        // help video; with only web and share intents resolvable, the web pages open.
        shadowOf(activity).clickMenuItem(1);
        assertEquals(store, nextStartedUri());
        shadowOf(activity).clickMenuItem(2);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The share text is the sharetext string with the store URL appended directly.
        assertEquals(app.getString(R.string.sharetext) + store, share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).clickMenuItem(3);
        assertEquals("https://play.google.com/store/apps/developer?id=ExampleDeveloper", nextStartedUri());
        shadowOf(activity).clickMenuItem(4);
        assertEquals("https://developer.example/redirect?q=youtube", nextStartedUri());

        // Once the market and vnd.youtube intents resolve, the same items open them instead of the
        // web pages.
        handle(view("market://details?id=" + app.getPackageName()));
        handle(view("market://dev?id=ExampleDeveloper"));
        handle(view("vnd.youtube:eQ61k9D8htY"));
        shadowOf(activity).clickMenuItem(1);
        assertEquals("market://details?id=" + app.getPackageName(), nextStartedUri());
        shadowOf(activity).clickMenuItem(3);
        assertEquals("market://dev?id=ExampleDeveloper", nextStartedUri());
        shadowOf(activity).clickMenuItem(4);
        assertEquals("vnd.youtube:eQ61k9D8htY", nextStartedUri());
    }

    private MenuItem consentItem(MainActivity activity) {
        // Item id 5 toggles consent; findItem gives null where the menu lacks it, as for a US SIM.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(5);
    }

    private boolean restarted(MainActivity activity) {
        Intent next = shadowOf(app).getNextStartedActivity();
        // The activity counts as restarted when it is finishing and its next started intent
        // targets MainActivity itself; the check consumes that intent.
        return activity.isFinishing() && next != null
                && next.getComponent().equals(new ComponentName(app, MainActivity.class));
    }

    @Test
    public void anEeaUserIsAskedForAdConsentOnceAndCanChangeItFromTheMenu() throws Exception {
        MainActivity activity = start("fr");
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        // No in the first consent dialog means non-personalised ads, applied by a restart.
        click(consent.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(restarted(activity));

        // The answer is remembered, so the next start asks nothing and reads the answer back.
        activity = start("fr");
        assertTrue(activity.noPersonalizedAds);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        MenuItem item = consentItem(activity);
        // An unchecked item means non-personalised ads; ticking it restarts at once.
        assertFalse(item.isChecked());
        activity.onOptionsItemSelected(item);
        assertTrue(restarted(activity));

        activity = start("fr");
        assertFalse(activity.noPersonalizedAds);
        item = consentItem(activity);
        assertTrue(item.isChecked());
        // Turning personalised ads off asks first, so nothing restarts until this dialog's
        // positive button confirms it.
        activity.onOptionsItemSelected(item);
        assertFalse(restarted(activity));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(restarted(activity));
        assertTrue(start("fr").noPersonalizedAds);
    }

    @Test
    public void consentRulesYesKeepsPersonalisedAdsAndNonEeaUsersAreNotAsked() throws Exception {
        // A German SIM is asked too; yes keeps personalised ads, which are already on, so no
        // restart follows.
        MainActivity activity = start("de");
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(restarted(activity));
        assertFalse(start("de").noPersonalizedAds);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Clearing the default preferences, named package plus _preferences, forgets the stored
        // answer, so the US start below goes unasked only because of its SIM country.
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit().clear().commit();
        activity = start("us");
        Dialog latest = ShadowDialog.getLatestDialog();
        // The latest dialog may be null or the German one, now dismissed; either way nothing is
        // showing.
        assertTrue(latest == null || !latest.isShowing());
        assertNull(consentItem(activity));
    }

    @Test
    public void aLoadedBannerShowsItsContainerAndMovesTheListAndButton() throws Exception {
        // The stub AdView reports a load on the next pass of the main loop, which start() idles
        // through.
        MainActivity activity = start("us");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.AdContainer).getVisibility());
        RecyclerView list = list(activity);
        // All padding and margin values are pixels under the xhdpi qualifier.
        assertEquals(10, list.getPaddingLeft());
        assertEquals(20, list.getPaddingTop());
        assertEquals(10, list.getPaddingRight());
        assertEquals(200, list.getPaddingBottom());
        ViewGroup.MarginLayoutParams fab = (ViewGroup.MarginLayoutParams) activity.findViewById(R.id.fab).getLayoutParams();
        assertEquals(32, fab.leftMargin);
        assertEquals(32, fab.topMargin);
        assertEquals(32, fab.rightMargin);
        assertEquals(120, fab.bottomMargin);
    }

    @Test
    public void backOpensTheExitDialogWithItsAdLaterClosesItExitFinishes() throws Exception {
        MainActivity activity = start("us");
        activity.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // The exit dialog's native ad container shows because the stub AdView always reports a
        // load.
        assertEquals(View.VISIBLE, exit.findViewById(R.id.NativeAdContainer).getVisibility());

        // Later only closes the dialog; the activity keeps running.
        click(exit.findViewById(R.id.exit_later));
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // The same dialog object comes back on the second back press, since its exit button is
        // found through exit.
        click(exit.findViewById(R.id.exit_button));
        assertFalse(exit.isShowing());
        assertTrue(activity.isFinishing());
    }

    private String exitAdSize() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BannerAdsExit");
        // Returns the last message under BannerAdsExit, so each start's log entry supersedes the
        // one before it for the check.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void theExitAdIsSizedFromTheScreenInEachOrientation() throws Exception {
        start("us");
        // 360 x 640 dp, portrait.
        assertEquals("W2: 324 H2: 320", exitAdSize());
        // Later starts in this test use landscape, 640 x 360 dp, and the expected sizes differ.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land");
        start("us");
        assertEquals("W2: 358 H2: 162", exitAdSize());
    }

    @Test
    public void theOfflineNoticeShowsOnlyWithoutAnActiveNetwork() throws Exception {
        assertEquals(View.GONE, start("us").findViewById(R.id.noConnectionMsg).getVisibility());
        // Robolectric has an active network by default; setting none makes the next start show the
        // notice.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(View.VISIBLE, start("us").findViewById(R.id.noConnectionMsg).getVisibility());
    }
}
