/*
 * Runs the reading navigation as a pager that the user drills into one level at a time. It starts
 * at LavorazioniFragment, then Fragment0Enti, and after that shows a linear reading list, the
 * city/route, address, street-number and Fragment3Letture pages, or a single MapFragment,
 * depending on the mode held in the static ReadingContext. setCurrentItem adds pages as the user
 * picks an item. onPageSelected and onBackPressed cut pages back again and clear the
 * AppContext.Filters and AppContext.OldFilters fields for every level left behind. The drawer
 * switches mode through changeNavigationMode, which rebuilds the page list, and opens statistics,
 * extra readings, search or home. Codes read by the QR screen or an external NFC app are resolved
 * to a reading and opened in ReadingActivity.
 */
package it.fenletec.gea5.activities.reading.navigation.geo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.activeandroid.query.Select;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.activities.puntiprese.PuntiPagerActivity;
import it.fenletec.gea5.activities.qrcode.QrCodeActivity;
import it.fenletec.gea5.activities.reading.ExtraReadingActivity;
import it.fenletec.gea5.activities.reading.FragmentSearchLetture;
import it.fenletec.gea5.activities.reading.ReadingActivity;
import it.fenletec.gea5.activities.reading.ReadingSearchActivity;
import it.fenletec.gea5.activities.reading.mode_linear.LavorazioniFragment;
import it.fenletec.gea5.activities.reading.mode_linear.LinearReadingFragment;
import it.fenletec.gea5.activities.reading.mode_map.MapFragment;
import it.fenletec.gea5.activities.reading.mode_route.RouteFragment;
import it.fenletec.gea5.activities.statistics.StatisticsActivity;
import it.fenletec.gea5.adapter.DrawerReadingAdapter;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.common.reading.ReadingSearchParams;
import it.fenletec.gea5.custom_view.DirectionViewPager;
import it.fenletec.gea5.custom_view.SwipeDirection;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.StatisticsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Ente;
import it.fenletec.gea5.db.entities.Lettura;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ViewPagerActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    /**
     * Page list shared by reference with ViewPagerAdapter, so adding or removing entries here, as
     * changeNavigationMode and changeToLinearModeFromMap do, changes the adapter's pages too. Each
     * change must be followed by notifyDataSetChanged.
     */
    private List<Fragment> fragments = new Vector<Fragment>();

    private ViewPagerAdapter mPagerAdapter;

    private FloatingActionButton floatingActionButton;
    private FloatingActionButton nfcFloatingActionButton;

    private ViewPager mViewPager;
    private PagerTabStrip pagerTabStrip;
    private EditText mSearchText;
    /**
     * Linear list page, kept so setCurrentItem can reuse it and onPostResume can detect it. It is
     * set to null when changeNavigationMode switches to modes 1, 2 or 4.
     */
    private LinearReadingFragment mLinearFrag;

    private ImageView mButtonFilter;

    /**
     * Request code for the external NFC app. Its result is parsed in onActivityResult and returns
     * early, so it is not forwarded to the extra fragment.
     */
    private static final int CRYPTO_NFC_REQUEST_CODE = 5102;

    private DrawerLayout mDrawer;

    private RecyclerView.Adapter mDrawerAdapter;
    /**
     * Drawer labels and icons, kept index aligned. They hold one entry fewer when no active
     * configuration exists, and the click handler compensates for that by shifting positions.
     */
    private int[] mDrawerTitles;
    private int[] mDrawerIcons;

    /**
     * Contract looked up by entity id. Its flag_sezione_civici decides whether a street-number
     * page sits at index 4, and its navigation_route decides whether route mode is offered in the
     * drawer.
     */
    private Appalto mAppalto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav_pager);
        // Each creation starts in single linear mode (type 0), overriding whatever mode a previous
        // screen left in the static ReadingContext.
        ReadingContext.readingModeLinear = true;
        ReadingContext.readingModeType = 0;
        mViewPager = findViewById(R.id.viewPagerContent);
        mButtonFilter = findViewById(R.id.buttonFilter);
        mSearchText = findViewById(R.id.pagerTxtSearchText);
        pagerTabStrip = findViewById(R.id.pager_tab_strip);
        pagerTabStrip.setDrawFullUnderline(true);
        pagerTabStrip.setTabIndicatorColor(Color.WHITE);
        floatingActionButton = findViewById(R.id.fab);
        nfcFloatingActionButton = findViewById(R.id.nfcFab);

        // The launch intent is null when the NFC app cannot be launched, so the NFC button stays
        // visible only when it can start something.
        if (getCryptoNfcIntent() == null) {
            nfcFloatingActionButton.hide();
        }

        // With an active configuration the drawer gains a leading entry that opens
        // PuntiPagerActivity; titles and icons must keep the same order and length.
        if (PreseDAO.hasActiveConfigurazione()) {
            mDrawerTitles = new int[]{R.string.drawer_prese, R.string.drawer_reading_extra, R.string.search, R.string.drawer_come_home};
            mDrawerIcons = new int[]{android.R.drawable.ic_menu_more, android.R.drawable.ic_menu_add, android.R.drawable.ic_menu_search, android.R.drawable.ic_menu_revert};
        } else {
            mDrawerTitles = new int[]{R.string.drawer_reading_extra, R.string.search, R.string.drawer_come_home};
            mDrawerIcons = new int[]{android.R.drawable.ic_menu_add, android.R.drawable.ic_menu_search, android.R.drawable.ic_menu_revert};
        }

        mViewPager.addOnPageChangeListener(this);

        // Indexes 0 and 1 always start as these two pages. Index 2 is the linear list here,
        // because readingModeLinear was set true just above.
        fragments.add(Fragment.instantiate(this, LavorazioniFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, Fragment0Enti.class.getName()));

        if (ReadingContext.readingModeLinear) {
            mLinearFrag = LinearReadingFragment.newInstance();
            fragments.add(mLinearFrag);
        } else
            fragments.add(Fragment.instantiate(this, Fragment1Comuni.class.getName()));
        // The cast requires the layout's pager to be a DirectionViewPager, limited to
        // SwipeDirection.LEFT. Moving back to an earlier page goes through onBackPressed, which
        // also clears that level's filters.
        this.mPagerAdapter = new ViewPagerAdapter(super.getSupportFragmentManager(), fragments);
        ((DirectionViewPager) mViewPager).setAllowedSwipeDirection(SwipeDirection.LEFT);
        mViewPager.setAdapter(this.mPagerAdapter);

        // setDrawerMenu also resolves mAppalto, which getPageTitle, onPostResume and
        // setCurrentItem read.
        setDrawerMenu();
        updateFiltersButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Reloads the visible page on return from another screen. Index 4 is reloaded in any mode
        // and index 5 only when the contract has a street-number section. Index 2 is reloaded only
        // when it holds the linear list, and index 3 only in route mode (type 2).
        if (mAppalto != null && mAppalto.flag_sezione_civici > 0 && mViewPager.getCurrentItem() == 5 || mViewPager.getCurrentItem() == 4)
            ((FragmentPageViewBase) mPagerAdapter.getItem(mViewPager.getCurrentItem())).reloadFragment();
        else if (ReadingContext.readingModeLinear && mLinearFrag != null &&
                mViewPager.getCurrentItem() == 2) {
            FragmentPageViewBase frag = (FragmentPageViewBase) mPagerAdapter.getItem(mViewPager.getCurrentItem());
            if (frag instanceof LinearReadingFragment)
                frag.reloadFragment();
        } else if (ReadingContext.readingModeType == 2 &&
                mViewPager.getCurrentItem() == 3) {
            ((FragmentPageViewBase) mPagerAdapter.getItem(mViewPager.getCurrentItem())).reloadFragment();
        }
        // An open search overlay is refreshed as well, whichever page is showing.
        if (ReadingContext.searchFragment != null)
            ReadingContext.searchFragment.reloadFragment();
        System.gc();
    }

    private void setDrawerMenu() {
        RecyclerView recyclerView = findViewById(R.id.drawer_recycler_view);
        recyclerView.setHasFixedSize(true);

        // Two counts handed to the drawer adapter, computed with LET in different argument
        // positions; onDrawerOpened recomputes them the same way each time the drawer opens.
        int lettureDaEffettuare = StatisticsDAO.getLettureCount(null, "LET", null, null, null, null, null);
        int lettureEffettuate = StatisticsDAO.getLettureCount("LET", null, null, null, null, null, null);
        // The contract falls back to entity id 1 when no entity filter has been chosen yet.
        if (mAppalto == null) {
            if (AppContext.OldFilters.enteId > 0)
                mAppalto = CommonsDAO.getAppaltoByEnteId(AppContext.OldFilters.enteId);
            else
                mAppalto = CommonsDAO.getAppaltoByEnteId(1);
        }
        // Mode choices for the adapter's spinner. onSpinnerSelected matches them by their text, so
        // the labels must stay distinct. The route entry is offered only when the contract enables
        // it.
        List<String> specialItems = new ArrayList<>();
        specialItems.add(getString(R.string.drawer_change_navigation_single));
        specialItems.add(getString(R.string.drawer_change_navigation_multi));
        specialItems.add(getString(R.string.drawer_change_navigation_map));
        if (mAppalto != null && mAppalto.navigation_route > 0)
            specialItems.add(getString(R.string.drawer_change_navigation_route));


        mDrawerAdapter = new DrawerReadingAdapter(getApplicationContext(), mDrawerTitles, mDrawerIcons, specialItems, lettureEffettuate, lettureDaEffettuare);
        ((DrawerReadingAdapter) mDrawerAdapter).setOnItemClickListener(new DrawerReadingAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(View view, int position) {
                Log.d("GEA_LOG_DEBUG", "ARRIVED,, drawer click item :  " + position);
                // Without an active configuration the drawer lacks the PuntiPagerActivity row, so
                // positions after 0 are shifted up by one and the switch cases stay fixed. For
                // example, a tap on row 1, the extra reading entry, becomes case 2.
                if (position > 0)
                    if (!PreseDAO.hasActiveConfigurazione())
                        position++;
                // A position of -1 is not shifted above and is skipped here.
                if (position != -1)
                    switch (position) {
                        case 0:
                            try {
                                Intent statisticsIntent = new Intent(getApplicationContext(), StatisticsActivity.class);
                                startActivity(statisticsIntent);
                            } catch (Exception ex) {
                                logException(ex, UIHelper.MessageTypes.Alert);
                            }
                            break;
                        case 1:
                            startActivity(new Intent(ViewPagerActivity.this, PuntiPagerActivity.class));
                            break;
                        case 2:
                            UtilityHelper.LogStep(ViewPagerActivity.this, "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE: DRAWER LETTURA EXTRA");
                            // Selects entities that have at least one reading in state ASS, CAR or
                            // LET, one row per entity, ordered by description. No match shows an
                            // alert, one match opens directly, and several open a chooser.
                            final List<Ente> enti = new Select()
                                    .from(Ente.class).as("e")
                                    .join(Lettura.class).as("l")
                                    .on("e.ente_id = l.ente_id")
                                    .where("l.stato IN ('ASS', 'CAR', 'LET')")
                                    .groupBy("e.ente_id")
                                    .orderBy("e.ente_descrizione")
                                    .execute();
                            if (enti.size() == 0) {
                                new AlertDialog.Builder(ViewPagerActivity.this)
                                        .setTitle(android.R.string.dialog_alert_title)
                                        .setMessage("Devi selezionare una lavorazione per poter effettuare una lettura extra.")
                                        .setPositiveButton(android.R.string.ok, null).show();
                            } else if (enti.size() == 1) {
                                openLetturaExtra(enti.get(0));
                            } else {
                                // The chooser's item index maps straight onto enti, because values
                                // is filled in the same order.
                                String[] values = new String[enti.size()];
                                for (int i = 0; i < enti.size(); i++) {
                                    values[i] = enti.get(i).ente_descrizione;
                                }
                                new AlertDialog.Builder(ViewPagerActivity.this)
                                        .setTitle("Seleziona ente")
                                        .setItems(values, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                openLetturaExtra(enti.get(which));
                                                dialog.dismiss();
                                            }
                                        }).show();
                            }
                            break;
                        case 3:
                            UtilityHelper.LogStep(ViewPagerActivity.this, "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE: DRAWER RICERCA");
                            mDrawer.closeDrawers();
                            Log.d("GEA_LOG_DEBUG", "READING DRAWER " + getResources().getString(R.string.search));
                            Intent searchIntent = new Intent(getApplicationContext(), ReadingSearchActivity.class);
                            // Request code 60002 has no case in onActivityResult, so its result
                            // only reaches an extra fragment if one is open.
                            startActivityForResult(searchIntent, 60002);
                            break;
                        case 4:
                            UtilityHelper.LogStep(ViewPagerActivity.this, "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE: DRAWER HOME");
                            Log.d("GEA_LOG_DEBUG", "READING DRAWER " + getResources().getString(R.string.drawer_come_home));
                            // Going home resets the saved filters and search parameters before
                            // finishing this activity.
                            AppContext.OldFilters.clearAll();
                            AppContext.Filters.searchParams = new ReadingSearchParams();
                            finish();
                            break;
                        default:
                            break;
                    }
            }

            @Override
            public void onSpinnerSelected(View view, int position, String selected) {
                // The selected text is compared with each mode's label. Text matching none of them
                // leaves the mode unchanged but still shows the buttons and rebuilds the pages.
                if (selected.equals(getString(R.string.drawer_change_navigation_single))) {
                    ReadingContext.readingModeType = 0;
                    ReadingContext.readingModeLinear = true;
                } else if (selected.equals(getString(R.string.drawer_change_navigation_multi))) {
                    ReadingContext.readingModeType = 1;
                    ReadingContext.readingModeLinear = false;
                } else if (selected.equals(getString(R.string.drawer_change_navigation_route))) {
                    ReadingContext.readingModeType = 2;
                    ReadingContext.readingModeLinear = false;
                } else if (selected.equals(getString(R.string.drawer_change_navigation_map))) {
                    // Map mode (type 4) hides both buttons and returns early, so the lines below
                    // do not show them again.
                    ReadingContext.readingModeType = 4;
                    ReadingContext.readingModeLinear = false;
                    floatingActionButton.hide();
                    nfcFloatingActionButton.hide();
                    mDrawer.closeDrawers();
                    changeNavigationMode();
                    return;
                }
                floatingActionButton.show();
                // The NFC button comes back only when the external app can be launched, as in
                // onCreate.
                if (getCryptoNfcIntent() != null) {
                    nfcFloatingActionButton.show();
                }
                mDrawer.closeDrawers();
                changeNavigationMode();
            }
        });
        recyclerView.setAdapter(mDrawerAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // DRAWER LAYOUT
        mDrawer = findViewById(R.id.drawer_layout);

        // The toggle is built with a new Toolbar that is not part of the layout and serves here as
        // a drawer listener; syncState is called after it is registered.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, new Toolbar(getApplicationContext()), R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                // Each time the drawer opens, its header counts and selected mode are refreshed,
                // so it reflects readings done since the adapter was built.
                super.onDrawerOpened(drawerView);

                ((DrawerReadingAdapter) mDrawerAdapter).mReadingTodo = StatisticsDAO.getLettureCount(null, "LET", null, null, null, null, null);
                ((DrawerReadingAdapter) mDrawerAdapter).mReadingDone = StatisticsDAO.getLettureCount("LET", null, null, null, null, null, null);
                ((DrawerReadingAdapter) mDrawerAdapter).mReadingNavigationSelected = ReadingContext.readingModeType;
                mDrawerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };

        mDrawer.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
    }

    /**
     * Adapter over the shared page list. It always hands out the stored instances, while
     * FragmentStatePagerAdapter saves state for, and removes, fragments that move out of the
     * pager's range.
     */
    private class ViewPagerAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> fragments;

        private ViewPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles depend on both the mode and the index. In map mode every page is titled as
            // map. Index 2 is list, route or city, and index 3 is users only in route mode. Index
            // 4 is street numbers only when the contract has that section; for example, in mode 1
            // with flag_sezione_civici 0, index 4 is titled users.
            if (ReadingContext.readingModeType != 4) {
                switch (position) {
                    case 0:
                        return getString(R.string.pager_lavorazioni);
                    case 1:
                        return getString(R.string.pager_enti);
                    case 2:
                        if (ReadingContext.readingModeLinear)
                            return getString(R.string.pager_list);
                        else if (ReadingContext.readingModeType == 2)
                            return getString(R.string.pager_route);
                        else
                            return getString(R.string.pager_city);
                    case 3:
                        if (ReadingContext.readingModeType == 2)
                            return getString(R.string.pager_users);
                        else
                            return getString(R.string.pager_adress);
                    case 4:
                        if (mAppalto != null && mAppalto.flag_sezione_civici > 0)
                            return getString(R.string.pager_streetnumber);
                        else return getString(R.string.pager_users);
                    case 5:
                        return getString(R.string.pager_users);
                }
            } else {
                return getString(R.string.pager_map);
            }
            // Reached only for indexes above 5 outside map mode.
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            //used to keep track of the fragment position
            int idx = fragments.indexOf(object);
            // Kept fragments report their current index and removed ones report POSITION_NONE.
            // This lets notifyDataSetChanged drop pages taken out of the list instead of leaving
            // stale ones shown.
            if (idx == -1)
                return POSITION_NONE;
            else
                return idx;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance without creating a new one, so the FragmentPageViewBase
            // casts elsewhere depend on which classes were added to the list.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Selecting a page clears the filters for that level and every level below it, then drops
        // every later page. For example, selecting index 1 among five pages leaves only pages 0
        // and 1.
        updateFilterBaseOnSelectedPage(position);
        removeFragmentsPagerExceeding(position + 1);
        // Only pages derived from FragmentPageViewBase are reloaded; others are skipped by the
        // instanceof check.
        if (mPagerAdapter.getItem(mViewPager.getCurrentItem()) instanceof FragmentPageViewBase)
            ((FragmentPageViewBase) mPagerAdapter.getItem(mViewPager.getCurrentItem())).reloadFragment();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }


    private void openLetturaExtra(Ente ente) {
        mDrawer.closeDrawers();
        Log.d("GEA_LOG_DEBUG", "READING DRAWER " + getResources().getString(R.string.drawer_reading_extra));
        Intent intent = new Intent(this, ExtraReadingActivity.class);
        // The extra reading screen receives the chosen entity through the ente_id extra.
        intent.putExtra("ente_id", ente.ente_id);

        startActivity(intent);
    }

    public void pagerBtnSearchClick(View view) {
        // Empty search text only shows a warning and stops here. Otherwise the text becomes the
        // matricola search parameter.
        if (mSearchText.getText().toString().equals("")) {
            UIHelper.showMessage(this, getResources().getString(R.string.std_alert_warning_title), getResources().getString(R.string.alert_insert_matricola));
            return;
        } else
            AppContext.Filters.searchParams.matricola = mSearchText.getText().toString();
        UtilityHelper.LogStep(this, "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE: RICERCA MATRICOLA DA NAVIGAZIONE " + "matricola=" + AppContext.Filters.searchParams.matricola);

        try {
            Log.d("GEA_LOG_DEBUG", "READING SEARCH " + mSearchText.getText().toString());
            Intent intent = new Intent();
            Bundle b = new Bundle();
            b.putSerializable("res_params", AppContext.Filters.searchParams);
            intent.putExtras(b);
            // A result is set in case this activity finishes, but the search itself is shown in
            // place as an overlay fragment.
            setResult(Activity.RESULT_OK, intent);

            UIHelper.forceCloseKeyboard(this);

            // The reading shown before the search is remembered, and the search fragment is
            // registered in ReadingContext, which onBackPressed and onPostResume check.
            ReadingContext.beforeTheSearchReading = ReadingContext.getCurrentLettura();
            ReadingContext.searchFragment = FragmentSearchLetture.newInstance();
            FragmentManager fm = getSupportFragmentManager();
            // It goes on the back stack so onBackPressed can pop it. commitAllowingStateLoss
            // avoids the exception a plain commit throws once state has been saved.
            fm.beginTransaction().add(R.id.reading_container, ReadingContext.searchFragment, "search").addToBackStack(null).commitAllowingStateLoss();
        } catch (Exception ex) {
            Log.e("ReadingSearchActivity", "Reading search error", ex);
        }
    }

    public void pagerBtnQrCodeClick(View view) {
        Intent intent = new Intent(this, QrCodeActivity.class);
        // onActivityResult handles code 5100: on RESULT_OK the scanned text is passed to
        // findLetturaByMatricolaOrPuntoErogazione.
        startActivityForResult(intent, 5100);
    }

    public void pagerBtnNfcClick(View view) {
        Intent cryptoNfcIntent = getCryptoNfcIntent();
        if (cryptoNfcIntent != null) {
            // Asks the external app to read. Clearing the flags removes the FLAG_ACTIVITY_NEW_TASK
            // set on launch intents, which would otherwise make startActivityForResult report a
            // cancellation at once.
            cryptoNfcIntent.putExtra("ACTION_TYPE", "ACTION_TYPE_READ");
            cryptoNfcIntent.setFlags(0);
            startActivityForResult(cryptoNfcIntent, CRYPTO_NFC_REQUEST_CODE);
        }
    }

    private Intent getCryptoNfcIntent() {
        // Null when no launchable activity exists for that package, for instance when it is not
        // installed.
        return getPackageManager().getLaunchIntentForPackage("com.idnova.cryptonfc");
    }

    public void pagerBtnFiltersClick(View view) {
        try {
            UtilityHelper.LogStep(this, "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE:  APERTURA FILTRI");
            Intent intent = new Intent(this, ActivityNavFilters.class);
            // onActivityResult sends 60001 results to the visible page and then recolours the
            // filter button.
            startActivityForResult(intent, 60001);
        } catch (Exception e) {
            Log.e("FENLETEC", "Errore pagerBtnFiltersClick " + e);
        }

    }

    public void launchPopUpAndRefreshViewPager(Intent intent) {
        // The current content fragment is cleared before launching. Code 60000 has no case in
        // onActivityResult, so its result is only forwarded to an open extra fragment.
        ReadingContext.currentContentFragment = null;

        startActivityForResult(intent, 60000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 60001:
                // The filter screen's result goes to whichever page is visible at that moment.
                mPagerAdapter.getItem(mViewPager.getCurrentItem()).onActivityResult(requestCode, resultCode, data);
                updateFiltersButton();
                break;
            case CRYPTO_NFC_REQUEST_CODE:
                // A successful read comes back with STATUS OK and a JSON object of string fields
                // in DATA_READ; only its detachment_number is used as the lookup key.
                if (data != null && ("OK").equals(data.getStringExtra("STATUS"))) {
                    String dataRead = data.getStringExtra("DATA_READ");
                    Gson gson = new Gson();
                    Type type = new TypeToken<Map<String, String>>() {
                    }.getType();
                    Map<String, String> map = gson.fromJson(dataRead, type);
                    findLetturaByMatricolaOrPuntoErogazione(map.get("detachment_number"));
                }
                // scanner results are not forwarded to the extra fragment
                return;
            case 5100:
                // Cancelled scans are ignored; data is only read when the result is RESULT_OK.
                if (resultCode == Activity.RESULT_OK)
                    findLetturaByMatricolaOrPuntoErogazione(data.getStringExtra("result"));
                return;
            case 6003:
                // Code 6003 acts as a back press and then continues to the forwarding below.
                onBackPressed();
                break;
        }
        // Results that did not return early, including codes with no case, are passed on to an
        // open extra fragment.
        if (ReadingContext.currentExtraFragment != null) {
            ReadingContext.currentExtraFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void updateFiltersButton() {
        // The filter button turns red while AppContext.Filters reports a filter enabled, and is
        // transparent otherwise.
        if (AppContext.Filters.isFilterEnabled()) {
            mButtonFilter.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
        } else {
            mButtonFilter.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
    }

    public void setCurrentItem(int i, boolean shouldTriggerFragmentRefresh) {
        Log.d("LOG_PAGER_READINGS", "reloadFragment SET ITEM = " + i);
        // Moving to index 2 reloads the contract for the selected entity, because its flag decides
        // which pages follow.
        if (i == 2) {
            mAppalto = CommonsDAO.getAppaltoByEnteId(AppContext.OldFilters.enteId);
        }
        // Add fragments progressively
        if (ReadingContext.readingModeLinear) {
            // Linear mode has at most three pages. Index 1 adds the Fragment0Enti page if it is
            // missing. Any other target adds the linear list, reusing the saved instance, while
            // fewer than three pages exist. For example, with two pages, setCurrentItem(2) appends
            // mLinearFrag at index 2.
            if (i == 1 && mPagerAdapter.fragments.size() < 2) {
                mPagerAdapter.fragments.add(Fragment.instantiate(this, Fragment0Enti.class.getName()));
                mPagerAdapter.notifyDataSetChanged();
            } else if (mPagerAdapter.fragments.size() < 3) {
                if (mLinearFrag == null)
                    mLinearFrag = LinearReadingFragment.newInstance();
                mPagerAdapter.fragments.add(mLinearFrag);
                mPagerAdapter.notifyDataSetChanged();
                pagerTabStrip.refreshDrawableState();
            }
        } else {
            // Other modes add one page per level, and only when the list holds no more than the
            // target index, so repeated calls do not duplicate pages. Index 2 is RouteFragment or
            // Fragment1Comuni. Index 3 is Fragment3Letture or Fragment2Indirizzi. Index 4 is
            // Fragment2Civici or Fragment3Letture, depending on the contract flag, and index 5 is
            // Fragment3Letture.
            switch (i) {
                case 1:
                    if (mPagerAdapter.fragments.size() < 2) {
                        mPagerAdapter.fragments.add(Fragment.instantiate(this, Fragment0Enti.class.getName()));
                        mPagerAdapter.notifyDataSetChanged();
                    }
                    break;
                case 2:
                    if (mPagerAdapter.fragments.size() < 3) {
                        if (ReadingContext.readingModeType == 2)
                            mPagerAdapter.fragments.add(Fragment.instantiate(this, RouteFragment.class.getName()));
                        else
                            mPagerAdapter.fragments.add(Fragment.instantiate(this, Fragment1Comuni.class.getName()));
                        mPagerAdapter.notifyDataSetChanged();
                    }
                    break;
                case 3:
                    if (mPagerAdapter.fragments.size() < 4) {
                        if (ReadingContext.readingModeType == 2)
                            mPagerAdapter.fragments.add(Fragment.instantiate(this, Fragment3Letture.class.getName()));
                        else
                            mPagerAdapter.fragments.add(Fragment2Indirizzi.newInstance());
                        mPagerAdapter.notifyDataSetChanged();
                    }
                    break;
                case 4:
                    if (mPagerAdapter.fragments.size() < 5) {
                        if (mAppalto != null && mAppalto.flag_sezione_civici > 0) {
                            mPagerAdapter.fragments.add(Fragment.instantiate(this, Fragment2Civici.class.getName()));
                            mPagerAdapter.notifyDataSetChanged();
                        } else {
                            mPagerAdapter.fragments.add(Fragment.instantiate(this, Fragment3Letture.class.getName()));
                            mPagerAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 5:
                    if (mPagerAdapter.fragments.size() < 6) {
                        mPagerAdapter.fragments.add(Fragment.instantiate(this, Fragment3Letture.class.getName()));
                        mPagerAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
        // The switch comes after the page is added, since ViewPager limits the index to the
        // adapter's count.
        mViewPager.setCurrentItem(i, shouldTriggerFragmentRefresh);
    }

    @Override
    public void onBackPressed() {
        Log.d("LOG_PAGER_READINGS", "reloadFragment onBackPressed clicked , current item " + mViewPager.getCurrentItem());
        UtilityHelper.LogStep(this, "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE: BACK " +
                "current page:" + mViewPager.getCurrentItem());
        UtilityHelper.LogStep(this, "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE: BACK " +
                "filters:" + AppContext.OldFilters.progressivo + AppContext.Filters.progressivo + " " +
                AppContext.OldFilters.ente + AppContext.Filters.ente + " " + AppContext.OldFilters.localita + AppContext.Filters.zona + " " + AppContext.OldFilters.zona + " " + AppContext.Filters.localita + " " +
                AppContext.OldFilters.indirizzo + AppContext.Filters.indirizzo + " " + AppContext.OldFilters.civico + AppContext.Filters.civico + " " +
                ReadingContext.currentPosition);
        // close extra fragment
        if (ReadingContext.currentExtraFragment != null) {
            // Back closes overlays first. The extra fragment closes through the default back
            // handling. The search fragment closes by popping its back stack entry and clearing
            // the search text and parameters.
            ReadingContext.currentExtraFragment = null;
            super.onBackPressed();
        }
        // close reading advanced search fragment
        else if (ReadingContext.searchFragment != null) {
            ReadingContext.searchFragment = null;
            AppContext.Filters.searchParams.matricola = "";
            AppContext.Filters.searchParams.progressiveOrder = "";
            mSearchText.setText("");
            getSupportFragmentManager().popBackStack();
        }
        // if idx 0 close activity
        else if (mViewPager.getCurrentItem() == 0) {
            // On the first page, back leaves the activity after clearing filters, search
            // parameters and the reading context.
            AppContext.OldFilters.clearAll();
            AppContext.Filters.searchParams = new ReadingSearchParams();
            ReadingContext.clear();
            super.onBackPressed();
        } else {
            // Deeper pages clear the filters for the level being left and every level below it,
            // and reset the reading position on the level tied to the current mode. They then step
            // back one page and drop every page from the old index on. For example, back from
            // index 3 in mode 2 clears localita through civico, sets the position to 0, shows
            // index 2 and removes pages 3 and above.
            int i = mViewPager.getCurrentItem();
            switch (i) {
                case 1:
                    AppContext.OldFilters.progressivo = 0;
                    AppContext.Filters.progressivo = 0;
                    AppContext.OldFilters.ente = "";
                    AppContext.Filters.ente = "";
                    AppContext.OldFilters.enteId = 0;
                    AppContext.Filters.enteId = 0;
                    AppContext.OldFilters.zona = "";
                    AppContext.Filters.zona = "";
                    AppContext.OldFilters.localita = "";
                    AppContext.Filters.localita = "";
                    AppContext.OldFilters.comune = "";
                    AppContext.Filters.comune = "";
                    AppContext.OldFilters.indirizzo = "";
                    AppContext.Filters.indirizzo = "";
                    AppContext.OldFilters.civico = "";
                    AppContext.Filters.civico = "";
                    ReadingContext.currentPosition = 0;
                    break;
                case 2:
                    AppContext.OldFilters.ente = "";
                    AppContext.Filters.ente = "";
                    AppContext.OldFilters.enteId = 0;
                    AppContext.Filters.enteId = 0;
                    AppContext.OldFilters.zona = "";
                    AppContext.Filters.zona = "";
                    AppContext.OldFilters.localita = "";
                    AppContext.Filters.localita = "";
                    AppContext.OldFilters.comune = "";
                    AppContext.Filters.comune = "";
                    AppContext.OldFilters.indirizzo = "";
                    AppContext.Filters.indirizzo = "";
                    AppContext.OldFilters.civico = "";
                    AppContext.Filters.civico = "";
                    if (ReadingContext.readingModeType == 0)
                        ReadingContext.currentPosition = 0;
                    break;
                case 3:
                    AppContext.OldFilters.localita = "";
                    AppContext.Filters.localita = "";
                    AppContext.OldFilters.comune = "";
                    AppContext.Filters.comune = "";
                    AppContext.OldFilters.zona = "";
                    AppContext.Filters.zona = "";
                    AppContext.OldFilters.indirizzo = "";
                    AppContext.Filters.indirizzo = "";
                    AppContext.OldFilters.civico = "";
                    AppContext.Filters.civico = "";
                    if (ReadingContext.readingModeType == 2)
                        ReadingContext.currentPosition = 0;
                    break;
                case 4:
                    AppContext.OldFilters.indirizzo = "";
                    AppContext.Filters.indirizzo = "";
                    AppContext.OldFilters.civico = "";
                    AppContext.Filters.civico = "";
                    if (ReadingContext.readingModeType == 1)
                        ReadingContext.currentPosition = 0;
                    break;
                case 5:
                    AppContext.OldFilters.civico = "";
                    AppContext.Filters.civico = "";
                    break;
            }
            mViewPager.setCurrentItem(i - 1, true);
            // remove elements from view pager
            while (i < mPagerAdapter.fragments.size()) {
                // Removing at the same index over and over shifts later pages down until only
                // indexes below i remain.
                mPagerAdapter.fragments.remove(i);
            }
            mPagerAdapter.notifyDataSetChanged();
        }
    }

    private void changeNavigationMode() {
        // Switching mode clears the place filters and the progressive, the reading list, the
        // selected marker and the current reading, then rebuilds the page list from scratch. ente,
        // enteId and civico are left as they are.
        AppContext.Filters.progressivo = 0;
        AppContext.Filters.localita = "";
        AppContext.Filters.comune = "";
        AppContext.Filters.zona = "";
        AppContext.Filters.indirizzo = "";
        AppContext.OldFilters.progressivo = 0;
        AppContext.OldFilters.localita = "";
        AppContext.OldFilters.comune = "";
        AppContext.OldFilters.zona = "";
        AppContext.OldFilters.indirizzo = "";
        ReadingContext.listReadings = null;
        ReadingContext.selectedMarker = null;
        ReadingContext.setCurrentLettura(null);
        fragments.clear();
        // Mode 0 gets the linear list at index 2. Modes 1 and 2 start with two pages and grow
        // through setCurrentItem. Map mode holds the map alone. Any other value leaves the list
        // empty.
        switch (ReadingContext.readingModeType) {
            case 0:
                mLinearFrag = LinearReadingFragment.newInstance();
                fragments.add(Fragment.instantiate(this, LavorazioniFragment.class.getName()));
                fragments.add(Fragment.instantiate(this, Fragment0Enti.class.getName()));
                fragments.add(mLinearFrag);
                break;
            case 1:
            case 2:
                mLinearFrag = null;
                fragments.add(Fragment.instantiate(this, LavorazioniFragment.class.getName()));
                fragments.add(Fragment.instantiate(this, Fragment0Enti.class.getName()));
                break;
            case 4:
                mLinearFrag = null;
                fragments.add(Fragment.instantiate(this, MapFragment.class.getName()));
                break;
        }
        // notifyDataSetChanged must follow the rebuild, and the tab strip is refreshed so it shows
        // the new titles.
        mPagerAdapter.notifyDataSetChanged();
        pagerTabStrip.refreshDrawableState();
        mViewPager.setCurrentItem(0);
    }

    /**
     * Appends a linear list, created with newInstance(true), after the existing pages and moves to
     * index 1. With the one-page list built for mode 4, that is exactly the new page.
     */
    public void changeToLinearModeFromMap() {
        mLinearFrag = LinearReadingFragment.newInstance(true);
        fragments.add(mLinearFrag);
        mPagerAdapter.notifyDataSetChanged();
        pagerTabStrip.refreshDrawableState();
        mViewPager.setCurrentItem(1);
    }

    /**
     * Clears filters from the selected level down. Page 0 resets everything, including the
     * progressive and the reading position. Page 1 does the same except the progressive. Page 2
     * clears from zona on, page 3 clears indirizzo and civico, and page 4 clears civico. Higher
     * pages change nothing.
     */
    private void updateFilterBaseOnSelectedPage(int currentPage) {
        switch (currentPage) {
            case 0:
                AppContext.OldFilters.progressivo = 0;
                AppContext.Filters.progressivo = 0;
                AppContext.OldFilters.ente = "";
                AppContext.Filters.ente = "";
                AppContext.OldFilters.enteId = 0;
                AppContext.Filters.enteId = 0;
                AppContext.OldFilters.zona = "";
                AppContext.Filters.zona = "";
                AppContext.OldFilters.localita = "";
                AppContext.Filters.localita = "";
                AppContext.OldFilters.comune = "";
                AppContext.Filters.comune = "";
                AppContext.OldFilters.indirizzo = "";
                AppContext.Filters.indirizzo = "";
                AppContext.OldFilters.civico = "";
                AppContext.Filters.civico = "";
                ReadingContext.currentPosition = 0;
                break;
            case 1:
                AppContext.OldFilters.ente = "";
                AppContext.Filters.ente = "";
                AppContext.OldFilters.enteId = 0;
                AppContext.Filters.enteId = 0;
                AppContext.OldFilters.zona = "";
                AppContext.Filters.zona = "";
                AppContext.OldFilters.localita = "";
                AppContext.Filters.localita = "";
                AppContext.OldFilters.comune = "";
                AppContext.Filters.comune = "";
                AppContext.OldFilters.indirizzo = "";
                AppContext.Filters.indirizzo = "";
                AppContext.OldFilters.civico = "";
                AppContext.Filters.civico = "";
                ReadingContext.currentPosition = 0;
                break;
            case 2:
                AppContext.OldFilters.zona = "";
                AppContext.Filters.zona = "";
                AppContext.OldFilters.localita = "";
                AppContext.Filters.localita = "";
                AppContext.OldFilters.comune = "";
                AppContext.Filters.comune = "";
                AppContext.OldFilters.indirizzo = "";
                AppContext.Filters.indirizzo = "";
                AppContext.OldFilters.civico = "";
                AppContext.Filters.civico = "";
                break;
            case 3:
                AppContext.OldFilters.indirizzo = "";
                AppContext.Filters.indirizzo = "";
                AppContext.OldFilters.civico = "";
                AppContext.Filters.civico = "";
                break;
            case 4:
                AppContext.OldFilters.civico = "";
                AppContext.Filters.civico = "";
                break;
        }
    }

    private void findLetturaByMatricolaOrPuntoErogazione(String detachmentNumber) {
        // Looks the code up first as the matricola of an active reading, and as a punto erogazione
        // only when that finds nothing. A hit becomes the only entry of ReadingContext.letture
        // before ReadingActivity opens; a miss shows a toast.
        Lettura fromMatricola = ReadingsDAO.getActiveLetturaByMatricola(detachmentNumber);
        if (fromMatricola == null)
            fromMatricola = ReadingsDAO.getLetturaByPuntoErogazione(detachmentNumber);

        if (fromMatricola != null) {
            ReadingContext.letture = new ArrayList<>();
            ReadingContext.letture.add(fromMatricola);
            Intent intent = new Intent(this, ReadingActivity.class);
            launchPopUpAndRefreshViewPager(intent);
        } else
            Toast.makeText(this, "Nessun risultato corrispondente trovato.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Keeps pages 0 to from-1. A value at or beyond the size removes nothing, but the adapter is
     * still notified.
     */
    private void removeFragmentsPagerExceeding(int from) {
        while (from < mPagerAdapter.fragments.size()) {
            mPagerAdapter.fragments.remove(from);
        }
        mPagerAdapter.notifyDataSetChanged();
    }
}
