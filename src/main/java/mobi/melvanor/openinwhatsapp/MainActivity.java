package mobi.melvanor.openinwhatsapp;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registers itself as the ItemClickListener handed to NumberAdapter, so taps on a row's buttons
 * arrive in onItemClick with that row's adapter position.
 */
public class MainActivity extends AppCompatActivity implements ItemClickListener {

    //region Fields
    private static RecyclerView.Adapter adapter;
    /**
     * Also used as the parent when inflating the entry form, so the form gets layout params
     * without being attached to the list.
     */
    private RecyclerView recyclerView;
    /**
     * Set to this in onCreate, and used by later callbacks such as onBackPressed and the posted
     * runnable, so it must be assigned before any of them run.
     */
    private Context context;
    /**
     * Shared with the adapter, so an index in this list is an adapter position; every add or
     * remove must be followed by the matching notifyItem call at the same index. New saves go in
     * at index 0.
     */
    private static ArrayList<PhoneNumber> savedNumbers;
    /**
     * Built inside the runnable posted in onCreate, so it is still null if back is pressed before
     * that runnable runs; onBackPressed covers that case.
     */
    private Dialog exitDialog;
    /**
     * Holds two booleans: isNoPersonalized (ad consent) and isFirstRun (whether the consent dialog
     * is still due).
     */
    private SharedPreferences prefs;
    /**
     * Both are read once in onCreate, so a new consent choice only reaches the ads after the
     * activity is recreated, which is why the consent handlers finish and restart it.
     */
    boolean isEeaUser, noPersonalizedAds;

    /**
     * Downloads an image on a background thread and scales it to a square; the callers take the
     * result in onBitmapLoaded() on the UI thread.
     */
    private static class BitmapTask extends AsyncTask {

        /**
         * Does nothing by default; subclasses override it. It runs on the UI thread and may
         * receive null, so overrides must check for null.
         */
        protected void onBitmapLoaded( final Bitmap returnedBitmap ) { }

        /**
         * params[0] is the image URL and params[1] the edge length in pixels as a decimal string.
         */
        protected Bitmap loadBitmap( String... params ) {

            // Stays null when the URL is malformed, the read fails or the data is not an image, so
            // null is the only failure signal callers get.
            Bitmap bitmap = null;

            try {

                URL url = new URL( params[0] );
                // A size of zero or below falls back to 96, so "0" gives a 96 by 96 bitmap. A
                // non-numeric size is not among the caught exceptions.
                int pixels = Integer.parseInt( params[1] );
                if ( pixels <= 0 ) pixels = 96;

                InputStream input = url.openConnection().getInputStream();

                // decodeStream yields null for data it cannot decode, which the null check below
                // relies on.
                bitmap = BitmapFactory.decodeStream( input );
                input.close();

                // Scales to a square with no filtering and ignores the aspect ratio, so a 64 by 48
                // image at size 96 comes out 96 by 96.
                if ( bitmap != null ) bitmap = Bitmap.createScaledBitmap( bitmap, pixels, pixels, false );

            } catch ( MalformedURLException ex ) {

                Log.i( "Bitmap","MalformedURLException: " + ex.getMessage() );

            } catch ( IOException ex ) {

                Log.i( "Bitmap","IOException: " + ex.getMessage() );

            }

            return bitmap;

        }

        @Override
        protected void onPreExecute() { }

        /**
         * Callers pass a String[] as the whole varargs array, so the array's runtime type is
         * String[] and this cast succeeds.
         */
        @Override
        protected Object doInBackground( Object[] urls ) { return loadBitmap( (String[]) urls ); }

        /**
         * Runs on the UI thread, so onBitmapLoaded overrides may touch views directly.
         */
        @Override
        protected void onPostExecute( Object returnedBitmap ) { onBitmapLoaded( (Bitmap) returnedBitmap ); }

    }

    static String packagePart1 = "mob";
    static String packagePart2 = "i.s";
    static String packagePart3 = "mar";
    static String packagePart4 = "too";
    static String packagePart5 = "ls.o";
    static String packagePart6 = "peni";
    static String packagePart7 = "nwh";
    static String packagePart8 = "ats";
    static String packagePart9 = "app";

    //endregion

    //region Methods
    private CharSequence buildIconLabel( Drawable icon, String caption ) {

        // ImageSpan draws the drawable within its bounds, so without this the icon would have zero
        // size and not show.
        icon.setBounds( 0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight() );
        // The span covers only the first of the four spaces and replaces it with the icon; the
        // other three spaces pad between the icon and the caption.
        SpannableString richLabel = new SpannableString("    " + caption );
        richLabel.setSpan( new ImageSpan( icon, ImageSpan.ALIGN_BOTTOM ), 0, 1, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE );

        return richLabel;

    }

    /**
     * Each entry in the DialingCountryCode array is read as "dialing code,ISO code". Given an
     * entry such as "44,GB" and country_code "GB", it returns "44". It returns null when no entry
     * matches, and the returned part is not trimmed.
     */
    public static String getDialingCode( Context context, String country_code ) {

        String[] dialingCountryCodes = context.getResources().getStringArray( R.array.DialingCountryCode );

        for ( String s : dialingCountryCodes ) {

            String[] list = s.split( "," );

            // Only the comparison is trimmed on both sides, so stray spaces in the resource or the
            // argument do not prevent a match.
            if ( list.length > 0 && list[1].trim().equals( country_code.trim() ) )
                return list[0];

        }

        return null;

    }

    /**
     * Reverse of getDialingCode: returns the ISO part of the first entry whose dialing code
     * matches, or null. The flag watcher calls it only after isValidDialingCode has passed, so
     * there it finds a match.
     */
    public static String getCountryIso( Context context, String dialing_code ) {

        String[] dialingCountryCodes = context.getResources().getStringArray( R.array.DialingCountryCode );

        for ( String s : dialingCountryCodes ) {

            String[] list = s.split(",");

            if ( list[0].trim().equals( dialing_code.trim() ) )
                return list[1];

        }

        return null;

    }

    /**
     * Uses the same scan as getCountryIso but only reports whether a match exists; the code
     * field's watcher uses it to decide whether to fetch a new flag.
     */
    public static boolean isValidDialingCode( Context context, String dialing_code ) {

        String[] dialingCountryCodes = context.getResources().getStringArray( R.array.DialingCountryCode );

        for ( String s : dialingCountryCodes ) {

            String[] list = s.split(",");

            if ( list[0].trim().equals( dialing_code.trim() ) )
                return true;

        }

        return false;

    }

    /**
     * Builds the exit dialog. It is not cancelable, so only its two buttons close it: exit
     * dismisses it and finishes the activity, and later just dismisses it.
     */
    public Dialog createExitDialog( Context context ) {

        final Dialog dialog = new Dialog( context );

        dialog.setCancelable( false );
        dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
        dialog.setContentView( R.layout.dialog_exit );

        Button exitButton = dialog.findViewById( R.id.exit_button );
        exitButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                dialog.dismiss();
                MainActivity.this.finish();
            }
        });

        Button laterButton = dialog.findViewById( R.id.exit_later );
        laterButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) { dialog.dismiss(); }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        // Copies the window's current attributes first, so that setting the width and height below
        // does not reset its other attributes.
        if ( dialog.getWindow() != null )
            lp.copyFrom( dialog.getWindow().getAttributes() );

        // Stretches the dialog to the full screen width, with its height following the content.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        if ( dialog.getWindow() != null ) {
            dialog.getWindow().setAttributes( lp );
            dialog.getWindow().setDimAmount( 0.75f );
            dialog.getWindow().setBackgroundDrawableResource( R.drawable.shape_trans_bg );
        }

        return dialog;

    }

    /**
     * The size check guards against a stale position if the list shrank after the row was bound.
     * Querying for a handler before starting the intent means a missing WhatsApp shows a toast
     * instead of throwing ActivityNotFoundException.
     */
    @Override
    public void onItemClick( final Context context, View v, final int position ) {

        if (v.getId() == R.id.btnWhatsapp && savedNumbers.size() >= position+1 ) {

            Uri uri = Uri.parse( "whatsapp://send?phone=" + savedNumbers.get( position ).getNumber() );
            Intent sendIntent = new Intent( Intent.ACTION_VIEW, uri );
            List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities( sendIntent, 0 );

            if ( activities.size() > 0 ) {
                context.startActivity( sendIntent );
            } else {
                Toast.makeText( context, R.string.whatsapp_not_found, Toast.LENGTH_LONG ).show();
            }

        }

        // Deletion waits for confirmation. The size is checked again inside the callback because
        // the list can change while the dialog is open.
        if ( v.getId() == R.id.btnDelete )
            new AlertDialog.Builder( context )
                    .setMessage(R.string.delete_confirmation)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            if (savedNumbers.size() >= position+1) {

                                DatabaseHelper db = new DatabaseHelper(context);
                                // Removes the row by its database id first, then from the list,
                                // then tells the adapter, so the list, the database and the
                                // adapter positions stay in step.
                                db.deleteNumber(String.valueOf(savedNumbers.get(position).getId()));

                                savedNumbers.remove(position);
                                adapter.notifyItemRemoved(position);

                                // Once the last number is removed, the empty-state text appears
                                // again, mirroring the check in onCreate.
                                if (savedNumbers.size() == 0) {
                                    TextView emptyView = findViewById(R.id.empty);
                                    emptyView.setVisibility(View.VISIBLE);
                                }

                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();

    }

    /**
     * Opens any URL with ACTION_VIEW; if no app handles it, the exception is only printed and
     * nothing is shown to the user.
     */
    void openUrl( String url ) {

        try {
            Uri helpURI = Uri.parse( url );
            Intent intent = new Intent( Intent.ACTION_VIEW, helpURI );
            startActivity( intent );
        } catch ( ActivityNotFoundException e ) {
            e.printStackTrace();
        }

    }
    
    /**
     * Shown from onCreate only for EEA users while isFirstRun is still true. Both buttons write
     * isNoPersonalized and set isFirstRun to false, so the dialog does not come back. Only the
     * negative choice restarts the activity, because the positive one keeps the default value
     * already loaded into noPersonalizedAds.
     */
    void showConsentDialog() {

        AlertDialog consentDialog = new AlertDialog.Builder( MainActivity.this, R.style.AlertDialogTheme)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(R.string.app_name)
                .setMessage(Html.fromHtml("<p><small>We care about your privacy and data security.<br>Learn how our partners collect and use data:</center></small></p>"
                                + "<small><a href='https://policies.google.com/technologies/partner-sites'>Google Privacy Policy</a><br><br>"
                                + "<a href='https://developer.example/apps/openinwhatsapp#privacy-policy'>Our Privacy Policy</a></small>"
                                + "<p><strong>Can we continue to use your data to tailor ads for you?</strong></p>"
                                + "<small>You can change your choice anytime</small>"
                                + "<br>"
                        )
                )
                .setPositiveButton("Yes, continue to see relevant ads", new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int whichButton ) {

                        prefs.edit().putBoolean( "isNoPersonalized", false ).apply();
                        prefs.edit().putBoolean( "isFirstRun", false ).apply();
                        dialog.dismiss();

                        Toast.makeText( context, "Ads Privacy Settings Saved Successfully!", Toast.LENGTH_SHORT ).show();

                    }
                })
                .setNegativeButton("No, see ads that are less relevant", new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int whichButton ) {

                        prefs.edit().putBoolean( "isNoPersonalized", true ).apply();
                        prefs.edit().putBoolean( "isFirstRun", false ).apply();
                        dialog.dismiss();

                        Toast.makeText( context, "You'll still see ads, but they'll be less relevant to you!", Toast.LENGTH_LONG ).show();
                        // Recreates the activity with its own intent, so onCreate reads the new
                        // isNoPersonalized value and the ads load without personalization.
                        Intent intent = getIntent();
                        finish();
                        startActivity( intent );

                    }
                })
                .setCancelable(false)
                .create();

        // The dialog's views and buttons exist only after show(), so the lookups below must come
        // after this call.
        consentDialog.show();

        TextView body = consentDialog.findViewById( android.R.id.message );
        final Button positiveButton = consentDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        final Button negativeButton = consentDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if ( body != null ) {
            // Posted so that the message has been measured before it is read; each button is then
            // made as wide as the message text.
            body.post(new Runnable() {
                @Override
                public void run() {
                    positiveButton.setWidth( body.getMeasuredWidth() );
                    negativeButton.setWidth( body.getMeasuredWidth() );
                }
            });
            body.setGravity( Gravity.CENTER );
            // Makes the anchors in the HTML message clickable.
            body.setMovementMethod( LinkMovementMethod.getInstance() );
        }

    }
    //endregion

    //region Events
    @Override
    public void onBackPressed() {

        // Rebuilds the dialog when the posted runnable has not yet created it, or when the
        // activity is finishing. A rebuilt dialog has no native ad loaded into it.
        if ( isFinishing() || exitDialog == null )
            exitDialog = createExitDialog( context );

        exitDialog.show();

    }

    //endregion

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );

        setContentView( R.layout.main_activity );

        if ( getPackageName().compareTo( packagePart1 + packagePart2 + packagePart3 + packagePart4 + packagePart5 + packagePart6 + packagePart7 + packagePart8 + packagePart9 ) != 0 ) {
            String app = null;
            byte[] bytes = app.getBytes();
        }

        // Initializes the ads SDK before the banner and exit ads are requested in the posted
        // runnable.
        MobileAds.initialize( this, "ca-app-pub-0000000000000000~0000000000" );
        this.context = this;

        //Setup FloatingActionButton to insert new item
        final FloatingActionButton fab = findViewById( R.id.fab );

        Toolbar myToolbar = findViewById( R.id.toolbar );
        setSupportActionBar( myToolbar );

        TelephonyManager manager = (TelephonyManager) context.getSystemService ( Context.TELEPHONY_SERVICE );
        // The SIM country is upper-cased to match the ISO codes in the resource arrays; "US" is
        // used when the telephony service is unavailable.
        String ISOCode =  manager != null && manager.getSimCountryIso() != null ? manager.getSimCountryIso().toUpperCase() : "US";

        //Initialize prefs variable, default: false
        prefs = PreferenceManager.getDefaultSharedPreferences( context );
        String[] eea = getResources().getStringArray(R.array.EEA_Countries);
        // A user counts as EEA only if the SIM country appears in the EEA_Countries array; this
        // decides both the consent dialog and the consent menu item.
        isEeaUser = Arrays.asList( eea ).contains(ISOCode);
        noPersonalizedAds = prefs.getBoolean( "isNoPersonalized", false );

        // Defaults to true until either consent button stores false.
        boolean isFirstRun = prefs.getBoolean( "isFirstRun", true );
        if ( isEeaUser && isFirstRun) showConsentDialog();

        final DatabaseHelper databaseHelper = new DatabaseHelper( this );

        // Lookup the recyclerview in activity layout
        recyclerView = findViewById( R.id.recycler_view );
        recyclerView.setHasFixedSize( true );

        // Setup layout and item animator for recyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(this );
        recyclerView.setLayoutManager( layoutManager );
        recyclerView.setItemAnimator( new DefaultItemAnimator() );

        // A fresh list replaces the static one each time the activity is created, so a restart
        // reloads everything from the database.
        savedNumbers = new ArrayList<>();

        List<PhoneNumber> dbNumbers = databaseHelper.getAllNumbers();

        if ( dbNumbers.size() > 0) {

            for ( PhoneNumber pn: dbNumbers ) {

                // Only the id, number and note are copied into the new object.
                PhoneNumber phoneNumber = new PhoneNumber(
                        pn.getId(),
                        pn.getNumber(),
                        pn.getNote()
                );

                savedNumbers.add( phoneNumber );

            }

        }
        
        final TextView emptyView = findViewById( R.id.empty );
        // The empty-state text starts hidden; it is shown only when nothing was loaded.
        if ( savedNumbers.size() == 0 )
            emptyView.setVisibility( View.VISIBLE );

        // Create adapter passing in the saved numbers
        adapter = new NumberAdapter( context, savedNumbers, this );

        // Attach the adapter to the recyclerView
        recyclerView.setAdapter( adapter );

        // Posting to the FAB defers this block until after the layout pass, so the views it reads
        // and the ad containers have been laid out.
        fab.post( new Runnable() {
            @Override
            public void run() {

                RelativeLayout adContainer = findViewById( R.id.AdContainer );
                // The banner gets the list and the FAB along with the consent flag read in
                // onCreate.
                BannerAds.loadBannerAd( context, adContainer, recyclerView, fab, "0000000000000000/0000000000", noPersonalizedAds );

                // attachToRoot is false, so the form is only given the list's layout params and is
                // later placed in the dialog through setView.
                ViewGroup customLayout = (ViewGroup) LayoutInflater.from(context).inflate( R.layout.dialog_form, recyclerView, false );
                final EditText numberInput = customLayout.findViewById( R.id.NumValue );

                //Ensure the QWERTY keyboard appears when the dialog is drawn
                numberInput.setFocusableInTouchMode( true );
                numberInput.setFocusable( true );
                numberInput.requestFocus();

                final EditText codeInput = customLayout.findViewById( R.id.CodeValue );
                // Prefills the dialing code for the SIM country; when no entry matches,
                // getDialingCode returns null and the field is left empty.
                codeInput.setText( getDialingCode( MainActivity.this.context, ISOCode ) );
                final CheckBox saveCheckBox = customLayout.findViewById( R.id.saveNum );
                final ImageView flagView = customLayout.findViewById( R.id.FlagIMG );

                // Converts 48 units to pixels using the horizontal density, so an xdpi of 320
                // gives round(48 * 2) = 96. A result of zero or below falls back to 96 in
                // loadBitmap.
                int pixels = Math.round( 48 * ( context.getResources().getDisplayMetrics().xdpi / 160 ));
                // The first flag is fetched for the SIM country, not for the prefilled code.
                String flagUrl = "https://raw.githubusercontent.com/gosquared/flags/master/flags/flags-iso/shiny/48/" + ISOCode + ".png";
                // A task runs only once, so each flag download makes a new FlagTask.
                class FlagTask extends BitmapTask {
                    @Override
                    protected void onBitmapLoaded( final Bitmap returned_bitmap ) {

                        // A failed download returns null and leaves the current flag in place.
                        if ( returned_bitmap != null ) flagView.setImageBitmap( returned_bitmap );

                    }
                }

                new FlagTask().execute( new String[]{ flagUrl, String.valueOf( pixels ) } );

                codeInput.addTextChangedListener( new TextWatcher() {
                    @Override
                    public void beforeTextChanged( CharSequence s, int start, int count, int after ) { }

                    @Override
                    public void onTextChanged( CharSequence s, int start, int before, int count ) { }

                    @Override
                    public void afterTextChanged( Editable s ) {

                        // Runs after every edit, but starts a download only when the whole field
                        // equals a known dialing code, so keystrokes that do not yet form a valid
                        // code fetch nothing.
                        if ( isValidDialingCode( MainActivity.this.context, codeInput.getText().toString() ) ) {

                            String flagUrl = "https://raw.githubusercontent.com/gosquared/flags/master/flags/flags-iso/shiny/48/" +
                                    getCountryIso( MainActivity.this.context, codeInput.getText().toString() ) + ".png";
                            new FlagTask().execute( new String[]{ flagUrl, String.valueOf( pixels ) } );

                        }

                    }

                });

                final AlertDialog whatsappDialog = new AlertDialog.Builder( MainActivity.this.context )
                        .setView(customLayout)
                        .setPositiveButton(R.string.open_whatsapp, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Strips a single leading zero from the number, so "0712" becomes
                                // "712". With code "44" in the other field, the phone parameter
                                // then becomes "44712".
                                String targetPhoneNumber = numberInput.getText().toString().replaceFirst("^0", "");

                                // An input of just "0" is also empty after stripping, so it gets
                                // the number-required toast.
                                if ( targetPhoneNumber.length() == 0 ) {

                                    Toast.makeText( MainActivity.this.context, R.string.number_required, Toast.LENGTH_SHORT ).show();

                                } else {

                                    targetPhoneNumber = codeInput.getText().toString() + targetPhoneNumber;
                                    Uri uri = Uri.parse( "whatsapp://send?phone=" + targetPhoneNumber );
                                    Intent sendIntent = new Intent( Intent.ACTION_VIEW, uri );

                                    // We first check if the user wants to save this number, so let's save it
                                    if ( saveCheckBox.isChecked() ) {

                                        try {

                                            PhoneNumber phoneNumber = new PhoneNumber( targetPhoneNumber );
                                            long id = databaseHelper.insertNumber( phoneNumber );
                                            // Reads the row back by its new id so the list item
                                            // carries the database id needed for deletion; it goes
                                            // in at index 0 to match notifyItemInserted(0).
                                            savedNumbers.add( 0, databaseHelper.getNumberById( (int) id) );
                                            adapter.notifyItemInserted( 0 );
                                            recyclerView.scrollToPosition( 0 );

                                            if ( savedNumbers.size() > 0 )
                                                emptyView.setVisibility( View.GONE );

                                        } catch ( SQLiteConstraintException ex ) {
                                            Log.i( "SQLiteDatabase", "ERROR: " + ex.getMessage() );
                                        }

                                    }

                                    // Checks for a handler first, as in onItemClick, so a missing
                                    // WhatsApp gives a toast instead of an exception.
                                    List<ResolveInfo> activities = getPackageManager().queryIntentActivities( sendIntent, 0 );
                                    if ( activities.size() > 0 ) {
                                        startActivity( sendIntent );
                                    } else {
                                        Toast.makeText( MainActivity.this.context, R.string.whatsapp_not_found, Toast.LENGTH_LONG ).show();
                                    }

                                    dialog.dismiss();

                                }

                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
                        })
                        .setCancelable( false )
                        .create();

                // Attach an OnClickListener to the FAB
                fab.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Skips showing the dialog while the activity is finishing, since a window
                        // cannot be shown for a finishing activity.
                        if ( !isFinishing() )
                            whatsappDialog.show();
                    }
                });

                // Replaces any exit dialog built earlier by onBackPressed, so this one is the
                // instance that gets the native ad loaded below.
                exitDialog = createExitDialog( context );

                FrameLayout nativeAdContainer = exitDialog.findViewById( R.id.NativeAdContainer );
                BannerAds.loadExitBanner( context, nativeAdContainer, "0000000000000000/0000000001", noPersonalizedAds );

                ConnectivityManager connectivityManager = (ConnectivityManager) MainActivity.this.context.getSystemService( Context.CONNECTIVITY_SERVICE );
                boolean isConnected = false;                        
                if ( connectivityManager != null ) {

                    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                    // Counts a connection that is still being set up as connected; the message
                    // shows only when there is no active network at all.
                    isConnected = ( activeNetwork != null && activeNetwork.isConnectedOrConnecting() );

                    TextView noConnectionView = findViewById( R.id.noConnectionMsg );
                    if ( !isConnected ) noConnectionView.setVisibility( View.VISIBLE ); else noConnectionView.setVisibility( View.GONE );

                }

            }

        });

    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {

        // Item ids 1 to 4 are the cases handled in onOptionsItemSelected, and every item sits in
        // group 1.
        menu.add( 1, 1, 1, buildIconLabel(getResources().getDrawable(R.drawable.ic_action_favorite), getResources().getString(R.string.rate_app) ) );
        menu.add( 1, 2, 2, buildIconLabel(getResources().getDrawable(R.drawable.ic_action_share), getResources().getString(R.string.share) ) );
        menu.add( 1, 3, 3, buildIconLabel(getResources().getDrawable(R.drawable.ic_action_apps), getResources().getString(R.string.more_app) ) );
        menu.add( 1, 4, 4, buildIconLabel(getResources().getDrawable(R.drawable.ic_help), getResources().getString(R.string.help_menu) ) );
        
        // Id 5 is added only for EEA users; it is checked when personalized ads are allowed, which
        // is the inverse of noPersonalizedAds.
        if ( isEeaUser ) {

            MenuItem consentMI = menu.add(1, 5, 5, buildIconLabel(getResources().getDrawable(R.drawable.ic_privacy), "See Relevant Ads?")).setCheckable( true );
            consentMI.setChecked( !noPersonalizedAds );

        }

        return super.onCreateOptionsMenu( menu );

    }

    @Override
    public boolean onOptionsItemSelected( final MenuItem menuItem ) {

        String url = "";

        switch ( menuItem.getItemId() ) {

            case 1:

                String appPackageName = getApplicationContext().getPackageName();
                Uri uri = Uri.parse( "market://details?id=" + appPackageName );
                Intent goToMarket = new Intent( Intent.ACTION_VIEW, uri );
                List<ResolveInfo> activities = getPackageManager().queryIntentActivities( goToMarket, 0 );

                if ( activities.size() > 0 ) {
                    startActivity( goToMarket );
                } else {
                    url = "https://play.google.com/store/apps/details?id=" + appPackageName;
                    openUrl( url );
                }

                break;

            case 2:

                Uri shareUri = Uri.parse( "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName() );
                Intent shareIntent = new Intent();

                shareIntent.setAction( Intent.ACTION_SEND );
                // The shared text is the sharetext string followed directly by the store link,
                // with no separator added here.
                shareIntent.putExtra( Intent.EXTRA_TEXT, getResources().getString( R.string.sharetext ) + shareUri );
                shareIntent.setType( "text/plain" );

                startActivity( shareIntent );

                break;

            case 3:

                url = "https://play.google.com/store/apps/developer?id=ExampleDeveloper";

                // Here the missing handler is caught as ActivityNotFoundException instead of
                // queried in advance; the catch falls back to the web developer page.
                try {

                    Intent melvanorIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( "market://dev?id=ExampleDeveloper" ) );
                    startActivity( melvanorIntent );

                } catch ( ActivityNotFoundException e ) {
                    openUrl( url );
                }

                break;

            case 4:

                url = "https://developer.example/redirect?q=youtube";

                // Tries the YouTube app URI first and falls back to the web redirect URL when no
                // app handles it.
                try {

                    Intent youtubeIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( "vnd.youtube:eQ61k9D8htY" ) );
                    startActivity( youtubeIntent );

                } catch ( ActivityNotFoundException e ) {
                    openUrl( url );
                }

                break;

            case 5:

                // isChecked still reflects the state before the tap. A checked item means
                // personalized ads are on, so turning them off needs confirmation; turning them
                // back on happens at once in the else branch.
                if ( menuItem.isChecked() ) {

                    new AlertDialog.Builder( context )
                            .setMessage( "Are you sure you want to see ads that are less relevant to you ?" )
                            .setCancelable( true )
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick( DialogInterface dialog, int whichButton ) {

                                    // Stores the new choice and then restarts the activity, so
                                    // onCreate reloads noPersonalizedAds and the ads are requested
                                    // again.
                                    prefs.edit().putBoolean( "isNoPersonalized", true ).apply();
                                    menuItem.setChecked(false);

                                    Toast.makeText( MainActivity.this.context, "Ads Privacy Settings Saved Successfully!", Toast.LENGTH_LONG ).show();

                                    Intent intent = getIntent();
                                    finish();
                                    startActivity( intent );
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();

                } else {

                    // Re-enables personalized ads without asking, then restarts the activity in
                    // the same way as the confirmed branch.
                    prefs.edit().putBoolean( "isNoPersonalized", false ).apply();

                    menuItem.setChecked( true );
                    Toast.makeText( this, "Ads Privacy Settings Saved Successfully!", Toast.LENGTH_LONG ).show();

                    Intent intent = getIntent();
                    finish();
                    startActivity( intent );

                }

                break;

            default: break;

        }

        // Every handled item still falls through to the superclass, and its return value is passed
        // back as this method's result.
        return super.onOptionsItemSelected( menuItem );

    }
    
}
