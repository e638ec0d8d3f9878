/*
 * Builds the pages of the first-run introduction or a single what's-new page, shows them in the
 * view's pager through the inner adapter, and reacts to page changes, button clicks, rotation and
 * locale changes. First run has four pages: first step, terms tabs, second step and ink sign-in.
 * On first run the not-now button or activity result 300 creates a default library and stores it
 * with the callback, while the what's-new flow calls completeIntroduction directly.
 * completeIntroduction marks the first run done and opens the library, after a slide-out animation
 * on first run. onPageSelected and onPageScrollStateChanged share textHidden and lastPage to
 * animate texts in and hide those of the page left behind.
 */
package app.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.AutoSizeableTextView;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.renreria.bamboopapertab.IntroductionActivity;
import com.renreria.bamboopapertab.LibraryActivity;
import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.view.ExtendedViewPager;
import com.renreria.bamboopapertab.view.IntroductionView;

import app.billing.ActionWrapper;
import app.torvelia.StyleManager;
import app.device.SurveyLauncher;
import app.intro.IntroductionHost;
import app.ink.Notebook;
import app.ink.NotebookFactory;
import app.ink.NotebookList;
import settings.SyncSettings;
import app.preview.IntroLayoutListener;
import app.preview.PreviewTouchListener;
import app.preview.ShortcutAction;
import app.storage.DataPersistence;
import app.storage.PathResolver;
import app.ui2.ActivityHolder;
import app.ui2.ActivityResultHandler;
import app.ui2.BaseActivity;
import app.ui2.EulaPagerAdapter;
import app.ui2.RotationListener;
import animation.easing.EaseFunction;
import animation.easing.EaseType;
import animation.easing.Interpolators;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Drives the first-run introduction pages and the what's-new page.
 */
public final class IntroductionPresenter implements
        ViewPager.OnPageChangeListener, RotationListener, PreviewTouchListener, ActivityResultHandler {

    public final DataPersistence bookRepository;
    public final PathResolver storage;
    public final IntroductionView view;


    /**
     * Must be set before completion: completeIntroduction does nothing while this is null, and
     * launchLibrary casts it to BaseActivity.
     */
    public ActivityHolder activity;
    public IntroductionHost host;
    public IntroPagerAdapter pagerAdapter;
    /**
     * Set by onPageSelected after it reveals a page's texts, and cleared by
     * onPageScrollStateChanged once it hides the texts of the page that was left.
     */
    public boolean textHidden;
    /**
     * Guards the not-now button so repeated taps create at most one initial library or one
     * completion.
     */
    public boolean notNowPressed;
    public boolean whatsNew;
    /**
     * Position of the page the pager last settled on. It is updated only when scrolling goes idle,
     * so onPageSelected compares against the previous settled page.
     */
    public int lastPage;
    /**
     * Library built by createInitialBook and handed to the repository for asynchronous storing.
     */
    public NotebookList book;
    public FragmentManager fragmentManager;
    public Lifecycle lifecycle;
    public ViewPager2 eulaPager;
    public TabLayout tabLayout;


    /**
     * The view and the lifecycle must outlive the locale receiver, because the receiver is
     * registered on the view's context and removed only on ON_DESTROY.
     */
    public IntroductionPresenter(
            IntroductionHost host,
            @NonNull DataPersistence bookRepository,
            @NonNull PathResolver storage,
            @NonNull IntroductionView view,
            boolean whatsNew,
            @NonNull FragmentManager fragmentManager,
            @NonNull LifecycleRegistry lifecycle) {

        this.host = host;
        this.bookRepository = bookRepository;
        this.storage = storage;
        this.view = view;
        this.whatsNew = whatsNew;
        this.fragmentManager = fragmentManager;
        this.lifecycle = lifecycle;

        if (!whatsNew) {
            // first run, we create the folder structures (if not available)
            File downloadFolder = storage.toFile(storage.getDownloadUri());
            downloadFolder.mkdirs();
            File defaultBookObj = storage.toFile(storage.getDefaultUri());
            // Only the parent is created here, since the default URI names the book file itself.
            // mkdirs results are ignored, so folders that already exist are fine.
            defaultBookObj.getParentFile().mkdirs();
        }

        /* initialize receiver */
        final LocaleChangeReceiver receiver = new LocaleChangeReceiver();
        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        getContext().registerReceiver(receiver, intentFilter);
        // Pairs the registration above. Without this, the receiver would stay registered after the
        // screen is destroyed.
        lifecycle.addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    getContext().unregisterReceiver(receiver);
                }
            }
        });

        /* create pages for the viewpager */
        final ArrayList<IntroPage> pages;
        // Order matters: the terms page sits at index 1, and onClick advances by index. The terms
        // page has no headingRes, so fitHeadingText skips it when measuring headings.
        if (!whatsNew) {
            pages = new ArrayList<IntroPage>();

            // first step
            IntroPage page = new IntroPage();
            page.layoutRes = R.layout.fte_intro_page;
            page.imageRes = R.drawable.img_fte_first_step;
            page.headingRes = R.string.fte_first_step_heading;
            page.textRes = R.string.fte_first_step_info_text;
            page.buttonTextRes = R.string.fte_button_text_next;
            pages.add(page);

            // eula
            page = new IntroPage();
            page.layoutRes = R.layout.eula_tab_layout;
            page.buttonTextRes = R.string.terms_of_use_agree_btn;
            pages.add(page);

            // second step
            page = new IntroPage();
            page.layoutRes = R.layout.fte_intro_page;
            page.imageRes = R.drawable.img_fte_second_step;
            page.headingRes = R.string.fte_second_step_heading;
            page.textRes = R.string.fte_second_step_info_text;
            page.buttonTextRes = R.string.fte_button_text_next;
            pages.add(page);

            // ink sign in
            page = new IntroPage();
            page.layoutRes = R.layout.ink_space_sign_in_view;
            page.imageRes = R.drawable.img_inkspace_logo;
            page.headingRes = R.string.ink_sign_up_title;
            page.textRes = R.string.ink_sign_up_description;
            page.buttonTextRes = R.string.ink_sign_up_button_text;
            pages.add(page);

        } else {
            // what's new widget
            pages = new ArrayList<IntroPage>();
            IntroPage page = new IntroPage();
            page.layoutRes = R.layout.fte_intro_page;
            page.imageRes = R.drawable.img_whats_new_tilt;
            page.headingRes = R.string.whats_new_tilt_title;
            page.textRes = R.string.whats_new_tilt_body;
            page.buttonTextRes = R.string.whats_new_close_button_text;
            pages.add(page);
        }

        // The presenter itself is passed as the click listener, so every page button ends up in
        // onClick.
        this.pagerAdapter = new IntroPagerAdapter(getContext(), this, pages);
        boolean firstRun = !whatsNew;
        view.pager.setAdapter(pagerAdapter);
        // The what's-new flow has exactly one page, so a page indicator would have nothing to
        // switch between.
        if (pagerAdapter.getCount() == 1) {
            view.pageIndicator.setVisibility(View.GONE);
        }
        view.pageIndicator.setViewPager(view.pager);
        view.pageIndicator.setOnPageChangeListener(this);
        // On first run the indicator cannot be focused or tapped, and the pager's trackpad flag is
        // set.
        if (firstRun) {
            view.pageIndicator.setFocusable(false);
            view.pageIndicator.setClickable(false);
            view.pager.setTrackpadDisabled(true);
        }
        view.pager.getViewTreeObserver().addOnGlobalLayoutListener(new IntroLayoutListener(view));
    }

    /**
     * Builds a library holding one notebook in the style manager's default style. Its page count
     * comes from resources and its scale from the device. That notebook is selected and the
     * library is stored asynchronously through callback.
     */
    public void createInitialBook() {
        book = new NotebookList();
        StyleManager styleManager = StyleManager.getInstance(getContext());
        Context context = getContext();
        Resources resources = context.getResources();
        float scale = NotebookFactory.getScaleForDevice(context);
        int defaultBookPageCount = resources.getInteger(R.integer.default_book_page_count);

        Notebook book0 = NotebookFactory.createNotebook(styleManager.defaultStyle, defaultBookPageCount, scale);

        book.notebooks.add(book0);
        book.selectedNotebook = book0;
        bookRepository.storeLibraryAsync(book, callback);

        Map<String, String> eventValue = new HashMap<String, String>();
        eventValue.put("af_description", "initial_book_created");

    }

    /**
     * Completion callback passed to storeLibraryAsync for the initial library.
     */
    public ActionWrapper callback = new ActionWrapper(this, 5);

    public Context getContext() {
        return view.getContext();
    }

    /**
     * The first-run flag and the last-run app version are saved before any navigation starts. The
     * preferences object is fetched from the application context as the system service named
     * "IPrefsManager". The what's-new flow launches the library at once. On first run the library
     * is launched from the end listener of the container slide.
     */
    public void completeIntroduction() {
        if (activity != null) {
            Context applicationContext = getContext().getApplicationContext();
            SyncSettings prefsManager = (SyncSettings)applicationContext.getSystemService("IPrefsManager");
            prefsManager.markFirstRunDone();
            prefsManager.saveLastRunAppVersion();
            if (!whatsNew) {
                IntroductionView introView = this.view;

                AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
                    @Override
                    public final void onAnimationEnd(Animator animation) {
                        launchLibrary();
                    }
                };

                // All three timings come from integer resources, so they can be tuned per
                // configuration without code changes.
                int duration = introView.getResources().getInteger(R.integer.fte_to_library_slide_duration);
                int imageDuration = introView.getResources().getInteger(R.integer.fte_to_library_image_slide_duration);
                int startDelay = introView.getResources().getInteger(R.integer.fte_to_library_container_slide_delay);
                // Pages are tagged with their position in instantiateItem, which is how the current page view is
                // found here.
                View pageView = introView.pager.findViewWithTag(introView.getCurrentPagePosition());
                if (pageView != null) {

                    // Page content may be either R.layout.fte_intro_page or R.layout.ink_space_sign_in_view
                    // We try to find imageView based on found layout
                    View imageView;
                    // The container id tells the two page layouts apart, because each keeps its
                    // image under a different id.
                    if (pageView.findViewById(R.id.ink_sign_in_view_container) != null)
                        imageView = pageView.findViewById(R.id.ink_space_sign_in_image);
                    else
                        imageView = pageView.findViewById(R.id.preview_image);

                    if (imageView != null) {
                        // Translating by -getRight() moves the image until its right edge reaches
                        // the parent's left edge; with right 900 it moves by -900 px. The
                        // container below starts after startDelay, so the image leaves first.
                        imageView
                                .animate()
                                .setDuration(imageDuration)
                                .setInterpolator(Interpolators.getInterpolator(EaseType.IN, EaseFunction.CUBIC))
                                .translationX(-imageView.getRight());

                        /** Animates the view to a translationX value of -view width. */
                        introView
                                .animate()
                                .setListener(listener)
                                .setInterpolator(introView.pageScroller)
                                .setStartDelay(startDelay)
                                .setDuration(duration)
                                .translationX(-introView.getWidth());
                    }

                }
                return;
            }
            launchLibrary();
        }
    }


    @Override
    public boolean isBackBlocked() {
        // Back moves to the previous page and consumes the press. On page 0 it returns false and
        // leaves the press unconsumed.
        int pos = view.getCurrentPagePosition();
        if (pos > 0) {
            view.setCurrentPage(pos - 1);
            return true;
        }

        return false;
    }

    /**
     * Resource ids for one pager page. The value 0 means absent for image, heading, text and
     * button text; layoutRes and contentRes default to -1. contentRes is read only by the
     * eula_view branch, as a string resource holding the URL to load.
     */
    public static final class IntroPage {
        public int layoutRes;
        public int imageRes;
        public int headingRes;
        public int textRes;
        public int buttonTextRes;
        public int contentRes;

        public IntroPage() {
            this.layoutRes = -1;
            this.imageRes = 0;
            this.headingRes = 0;
            this.textRes = 0;
            this.buttonTextRes = 0;
            this.contentRes = -1;
        }
    }


    /**
     * Handles viewPager pages content.
     */
    public final class IntroPagerAdapter extends PagerAdapter {
        public final IntroductionPresenter presenter = IntroductionPresenter.this;

        /**
         * Copied from the constructor argument, so later changes to the caller's list do not alter
         * the pages.
         */
        public ArrayList<IntroPage> pages;
        public final Context context;
        public final View.OnClickListener clickListener;
        /**
         * Float.MAX_VALUE means no heading has been measured yet. After the first measurement it
         * holds the smallest auto-sized heading size in px across all pages, and later pages reuse
         * it directly.
         */
        public float headingTextSize = Float.MAX_VALUE;

        public IntroPagerAdapter(@NonNull Context context,
                          @NonNull View.OnClickListener clickListener,
                          @NonNull ArrayList<IntroPage> pages) {
            this.context = context;
            this.clickListener = clickListener;
            this.pages = new ArrayList<IntroPage>(pages);
        }

        /**
         * Inflates the layout of the page at this position and wires it by layout type. It then
         * adds the view to the container and returns the view itself as the page key, which
         * isViewFromObject checks by identity.
         */
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            IntroPage pageData = pages.get(position);

            LayoutInflater inflater = LayoutInflater.from(container.getContext());

            View view = inflater.inflate(pageData.layoutRes, container, false);
            // The boxed position is the tag. findViewWithTag compares tags with equals, so lookups
            // elsewhere with an int position find this view.
            view.setTag(position);

            // Ink sign-in page: all three sign-in buttons go to onClick, and the home button is
            // hidden on this screen.
            if (pageData.layoutRes == R.layout.ink_space_sign_in_view) {
                view.findViewById(R.id.ink_space_sign_in_sign_in_button).setOnClickListener(clickListener);
                view.findViewById(R.id.ink_space_sign_in_sign_up_button).setOnClickListener(clickListener);
                view.findViewById(R.id.ink_space_sign_in_not_now_button).setOnClickListener(clickListener);
                view.findViewById(R.id.ink_space_sign_in_home_button).setVisibility(View.GONE);

                fitHeadingText((TextView) view.findViewById(R.id.ink_space_sign_in_heading));
            } else if (pageData.layoutRes == R.layout.eula_view) {
                WebView web = (WebView) view.findViewById(R.id.fte_text);
                // The string resource holds the address for the web view, not the page text.
                String htmlResourceName = context.getString(pageData.contentRes);
                web.loadUrl(htmlResourceName);

                view.findViewById(R.id.eula_button_cancel).setOnClickListener(clickListener);
                // in landscape the width is limited to the screen height minus the margins
                View views[] = new View[]{web, view.findViewById(R.id.eula_button_container)};
                for (View v : views) {
                    ViewGroup.LayoutParams params = v.getLayoutParams();
                    if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        int diameterByHeight = context.getResources().getDisplayMetrics().heightPixels;
                        int margin = context.getResources().getDimensionPixelSize(R.dimen.web_view_margin);
                        // Example: heightPixels 1200 and a margin of 40 give a width of 1120 for
                        // both the web view and the button row.
                        int newWidth = diameterByHeight - (2 * margin);
                        if (params != null) {
                            params.width = newWidth;
                        } else {
                            // When a view has no params yet, new ones are built here and applied
                            // by setLayoutParams below.
                            params = new ViewGroup.LayoutParams(newWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                    } else {

                        if (params != null) {
                            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        } else {
                            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                    }
                    v.setLayoutParams(params);
                }
                view.findViewById(R.id.btn_go_next).setOnClickListener(clickListener);
            } else if (pageData.layoutRes == R.layout.eula_tab_layout) {
                CheckBox checkBox1 = view.findViewById(R.id.privacyPolicyCheckBox);
                CheckBox checkBox2 = view.findViewById(R.id.termsCheckBox);
                Button nextBtn = view.findViewById(R.id.btn_go_next);
                nextBtn.setText(pageData.buttonTextRes);
                nextBtn.setOnClickListener(clickListener);
                // The terms checkbox listener gets the next button so it can act on it when the
                // box changes.
                checkBox2.setOnCheckedChangeListener(new TermsCheckedListener(nextBtn));

                Locale locale = context.getResources().getConfiguration().locale;
                List<String> codes = Arrays.asList(context.getResources().getStringArray(R.array.eula_language_codes));

                tabLayout = view.findViewById(R.id.tabLayout);
                eulaPager = view.findViewById(R.id.viewPager);

                if (codes.contains(locale.getLanguage())) {
                    TabLayout.Tab privacyTab = tabLayout.newTab();
                    privacyTab.setText(context.getString(R.string.privacy_policy_label));
                    // Passing getTabCount() == 0 selects a tab only if it is the first one added.
                    tabLayout.addTab(privacyTab, tabLayout.getTabCount() == 0);
                } else {
                    checkBox1.setVisibility(View.GONE);
                }

                TabLayout.Tab termsTab = tabLayout.newTab();
                termsTab.setText(context.getString(R.string.terms_of_use_label));
                tabLayout.addTab(termsTab, tabLayout.getTabCount() == 0);

                tabLayout.setTabGravity(1);
                // The tab count gives the fragment pager one page per tab: 2 when the privacy tab
                // exists, otherwise 1.
                EulaPagerAdapter adapter = new EulaPagerAdapter(context, fragmentManager, lifecycle, tabLayout.getTabCount());
                eulaPager.setAdapter(adapter);

                // The page callback and the tab listener keep the tabs and the inner pager in step
                // in both directions.
                TabPageChangeListener pageCallback = new TabPageChangeListener(this);
                eulaPager.registerOnPageChangeCallback(pageCallback);

                TabSelectionSync selectionSync = new TabSelectionSync(this);
                tabLayout.addOnTabSelectedListener(selectionSync);
            } else {
                // standard intro page
                TextView textView = (TextView) view.findViewById(R.id.page_heading);

                int headingRes = pageData.headingRes;
                textView.setText(headingRes);
                fitHeadingText(textView);

                textView = (TextView) view.findViewById(R.id.page_text);
                textView.setText(pageData.textRes);

                ImageView previewImage = (ImageView) view.findViewById(R.id.preview_image);
                previewImage.setBackgroundResource(pageData.imageRes);

                Button goNext = (Button) view.findViewById(R.id.btn_go_next);
                goNext.setText(pageData.buttonTextRes);
                goNext.setOnClickListener(clickListener);
            }

            container.addView(view);
            return view;
        }

        /**
         * Gives all headings the smallest text size that lets every page heading fit.
         */
        public void fitHeadingText(TextView heading) {
            // Once a size is known, the heading just takes it and no measuring listener is added.
            if (headingTextSize < Float.MAX_VALUE) {
                heading.setTextSize(TypedValue.COMPLEX_UNIT_PX, headingTextSize);
            } else {
                // Kept so the measuring height set just below can be undone after measuring.
                int originalHeight = heading.getLayoutParams().height;
                if (originalHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    // A wrap-content height would give auto-sizing no bounded box to fit, so a
                    // fixed height from a dimension resource is used while measuring.
                    heading.getLayoutParams().height = heading.getResources().getDimensionPixelSize(R.dimen.fte_heading_width);
                }

                heading.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Before the first measure the width is 0. Returning true keeps this
                        // listener for a later pass.
                        if (heading.getMeasuredWidth() > 0) {
                            heading.getViewTreeObserver().removeOnPreDrawListener(this);

                            CharSequence originalText = heading.getText();
                            int minTextSize = heading.getResources().getDimensionPixelSize(R.dimen.fte_text_size);
                            int maxTextSize = heading.getResources().getDimensionPixelSize(R.dimen.fte_heading_text_size);

                            // On API 27 and up the platform method is used. Older devices get
                            // auto-sizing only when the view implements AutoSizeableTextView;
                            // otherwise the sizes read below are the heading's current size.
                            if (Build.VERSION.SDK_INT >= 27) {
                                heading.setAutoSizeTextTypeUniformWithConfiguration(minTextSize, maxTextSize, 1, TypedValue.COMPLEX_UNIT_PX);
                            } else if (heading instanceof AutoSizeableTextView) {
                                ((AutoSizeableTextView) heading).setAutoSizeTextTypeUniformWithConfiguration(minTextSize, maxTextSize, 1, TypedValue.COMPLEX_UNIT_PX);
                            }

                            // Each page heading is set into this one view in turn, and the
                            // smallest resulting text size is kept. Pages with headingRes 0 are
                            // skipped.
                            for (IntroPage page : pages) {
                                boolean hasHeading = page.headingRes != 0;
                                if (!hasHeading) {
                                    continue;
                                }

                                heading.setText(heading.getResources().getString(page.headingRes));
                                float textSize = heading.getTextSize();
                                if (textSize < headingTextSize) {
                                    headingTextSize = textSize;
                                }
                            }

                            // Auto-sizing is switched off again so the fixed size set below sticks
                            // when the text changes later.
                            if (Build.VERSION.SDK_INT >= 27) {
                                heading.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
                            } else if (heading instanceof AutoSizeableTextView) {
                                ((AutoSizeableTextView) heading).setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
                            }

                            // Restores this page's own text and original height, and applies the
                            // shared smallest size.
                            heading.setText(originalText);
                            heading.setTextSize(TypedValue.COMPLEX_UNIT_PX, headingTextSize);
                            ViewGroup.LayoutParams params = heading.getLayoutParams();
                            params.height = originalHeight;
                            heading.setLayoutParams(params);
                            heading.requestLayout();
                            // Returning false cancels this draw pass, because the text size and
                            // height just changed; requestLayout triggers a new pass.
                            return false;
                        } else {
                            return true;
                        }
                    }
                });
            }
        }

        /**
         * Removes the view that instantiateItem added. The view is its own page key.
         */
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public final int getCount() {
            return this.pages.size();
        }

        /**
         * POSITION_NONE makes every notifyDataSetChanged call, on rotation or a locale change,
         * destroy and re-create all pages. That reruns text, tab and size setup.
         */
        @Override
        public final int getItemPosition(Object view) {
            return POSITION_NONE;
        }
    }

    /**
     * Swipe is disabled and the indicator hidden only when the given page contains eula_view. A
     * null page takes the other branch, enabling swipe and showing the indicator.
     */
    public void updatePagerSwipe(View view) {
        final ExtendedViewPager pager = (ExtendedViewPager) this.view.findViewById(R.id.introduction_view_pager);
        if (view != null && view.findViewById(R.id.eula_view) != null) {
            pager.setSwipeDisabled(true);
            this.view.findViewById(R.id.introduction_page_indicator).setVisibility(View.GONE);
        } else {
            pager.setSwipeDisabled(false);
            this.view.findViewById(R.id.introduction_page_indicator).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void handleActivityResult(int reqCode, int resCode, Intent data) {
        // Only request 300 with RESULT_OK acts. The what's-new flow completes, first run creates
        // the initial library, and all other codes or results are ignored.
        switch (reqCode) {
            case 300: {
                if (resCode == Activity.RESULT_OK) {
                    if (whatsNew) {
                        completeIntroduction();
                    } else {
                        createInitialBook();
                    }
                }
            }
        }
    }

    /**
     * Opens the library as a main-activity intent, with show_menu true only on first run. The zero
     * transitions around finish stop both the start and the finish from animating.
     */
    public final void launchLibrary() {
        Intent intent = Intent.makeMainActivity(new ComponentName(getContext(), LibraryActivity.class));
        intent.putExtra("show_menu", !whatsNew);
        intent.addFlags(268468224);

        BaseActivity baseActivity = (BaseActivity) activity;

        baseActivity.startActivity(intent);
        baseActivity.overridePendingTransition(0, 0);
        baseActivity.finish();
        baseActivity.overridePendingTransition(0, 0);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Example: settled on page 0, the user swipes to 1. onPageSelected(1) reveals page 1, and
        // when scrolling goes idle here, page 0's text is hidden and lastPage becomes 1.
        final int currentPage = view.getCurrentPagePosition();

        // State 0 is ViewPager's idle state, so this runs once the pager has settled on a
        // different page after texts were revealed.
        if (state == 0 && textHidden && currentPage != lastPage) {
            View pageView = view.pager.findViewWithTag(lastPage);
            if (pageView != null) {
                View textLayout = pageView.findViewById(R.id.text_layout);
                ViewGroup buttons = pageView.findViewById(R.id.fte_screen_buttons);

                if (textLayout != null) {
                    // The text of the page that was left is hidden, so the slide-in animation
                    // plays again when the user returns to it.
                    textLayout.setVisibility(View.INVISIBLE);
                    buttons.setVisibility(View.INVISIBLE);
                }

                textHidden = false;
            }

            // lastPage is updated even when the old page view is gone. In that case textHidden
            // stays true.
            lastPage = currentPage;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int selectedPosition) {

        // Collects the animated views of the selected page: the sign-in texts and buttons, or the
        // text layout and button row. Pages containing eula_view get no animation.
        View pageView = view.pager.findViewWithTag(selectedPosition);
        LinkedList<View> views = new LinkedList<>();
        if (pageView != null && pageView.findViewById(R.id.eula_view) == null) {
            if (pageView.findViewById(R.id.ink_sign_in_view_container) != null) {
                views.add(pageView.findViewById(R.id.ink_space_sign_in_heading));
                views.add(pageView.findViewById(R.id.ink_space_sign_in_text));
                views.add(pageView.findViewById(R.id.ink_space_sign_in_sign_in_button));
                views.add(pageView.findViewById(R.id.ink_space_sign_in_sign_up_button));
                views.add(pageView.findViewById(R.id.ink_space_sign_in_not_now_button));
            } else {
                views.add(pageView.findViewById(R.id.text_layout));
                views.add(pageView.findViewById(R.id.fte_screen_buttons));
            }
        }

        Animation animation;
        // Moving forward slides the texts in from the right, and moving back or staying slides
        // them in from the left.
        if (selectedPosition > lastPage) {
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.fte_slide_in_from_right);
        } else {
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.fte_slide_in_from_left);
        }

        for (View v : views) {
            if (v != null) {
                v.startAnimation(animation);
                v.setVisibility(View.VISIBLE);
            }
        }

        textHidden = true;

        if (pageView != null) {
            // reflect the viewPager state without waiting for the idle scroll state
            updatePagerSwipe(pageView);

        } else {
            // the page is not laid out yet, thus we must wait for the layout.
            view.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    @Override
    public void onModeChanged(int mode) {
    }

    /**
     * One shared instance, so removing it in onGlobalLayout undoes exactly the registration made
     * in onPageSelected.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            // the current page view is available once layout has finished
            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            int position = view.getCurrentPagePosition();
            View pageView = view.pager.findViewWithTag(position);
            updatePagerSwipe(pageView);
        }
    };


    @Override
    public void onClick(View v) {
        int currentPagePosition = view.getCurrentPagePosition();
        int variant = v.getId();

        // Cancel on the terms view steps back one page.
        if (variant == R.id.eula_button_cancel) {
            view.setCurrentPage(currentPagePosition - 1);
            return;
        }
        switch (variant) {
            case R.id.btn_go_next: {
                // Example: the first run has 4 pages, so index 3 is last. The what's-new flow has
                // 1 page, so next on index 0 closes it. On first run, next on the last page does
                // nothing.
                if (currentPagePosition == pagerAdapter.getCount() - 1) {
                    boolean whatsNew = IntroductionPresenter.this.whatsNew;
                    if (whatsNew) {
                        this.completeIntroduction();
                    }
                    return;
                }

                currentPagePosition++;
                view.setCurrentPage(currentPagePosition);
                return;
            }
            case R.id.btn_leave_whats_new: {
                this.completeIntroduction();
                return;
            }
            case R.id.ink_space_sign_in_sign_up_button: {
                ((IntroductionActivity) host).startInkSpace(true);
                break;
            }
            case R.id.ink_space_sign_in_sign_in_button: {
                ((IntroductionActivity) host).startInkSpace(false);
                break;
            }
            case R.id.ink_space_sign_in_not_now_button: {
                // The first tap creates the initial library on first run or completes what's new.
                // Later taps are ignored.
                if (!notNowPressed) {
                    if (!whatsNew) {
                        createInitialBook();
                    } else {
                        completeIntroduction();
                    }
                    notNowPressed = true;
                }
                return;
            }
            case R.id.btn_more: {
                // The learn-more address comes from resources and is opened through SurveyLauncher
                // with the host activity.
                Uri uri = Uri.parse(getContext().getResources().getString(R.string.ink_space_learn_more_link));
                SurveyLauncher.launch((IntroductionActivity) host, uri);
                return;
            }
            default:
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves touch events unconsumed.
        return false;
    }


    @Override
    public boolean accepts(ShortcutAction item) {
        return false;
    }


    @Override
    public void onRotationChanged(int rotation) {
        // The position is read before the adapter rebuilds the pages, so the pre-draw listener can
        // still find that page afterwards.
        int position = view.getCurrentPagePosition();

        IntroductionView introView = view;
        introView.pager.getAdapter().notifyDataSetChanged();
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) introView
                .findViewById(R.id.introduction_page_indicator).getLayoutParams();
        // The margin is read again from resources after rotation, so the indicator uses the
        // dimension for the new orientation.
        layoutParams.bottomMargin = (int) introView.getResources().getDimension(R.dimen.fte_pager_indicator_margin_bottom);
        introView.findViewById(R.id.introduction_page_indicator).setLayoutParams(layoutParams);

        view.getViewTreeObserver().addOnPreDrawListener(new IntroPreDrawListener(this, position));
    }

    /**
     * Rebuilds the pages, and so their texts, when the device language changes.
     */
    public final class LocaleChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Because getItemPosition returns POSITION_NONE, this re-creates every page, and the
            // pages resolve their texts again in the new locale.
            pagerAdapter.notifyDataSetChanged();
        }
    }
}
