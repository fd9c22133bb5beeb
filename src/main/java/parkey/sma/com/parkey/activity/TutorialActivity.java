/*
 * Runs a swipeable tutorial. The activity sets up a toolbar whose back icon leaves the screen,
 * then hosts one TutorialFragment. That fragment builds a fixed list of six TutorialItem entries
 * and one TutorialPagerFragment page per entry, and shows the page at the current index in a child
 * container. Each shown page gets a gesture listener: a swipe moves the shared index by one within
 * bounds, updates the PageIndicator dots, and swaps in the next page with a slide animation whose
 * direction follows the last swipe.
 */
package parkey.sma.com.parkey.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.enums.SwipeDirection;
import parkey.sma.com.parkey.fragment.TutorialPagerFragment;
import parkey.sma.com.parkey.utils.PageIndicator;
import parkey.sma.com.parkey.viewmodels.TutorialItem;

public class TutorialActivity extends ActionBarActivity {


    Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        mToolbar = (Toolbar) findViewById(R.id.toolbar_tutorial);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
        // This activity's transactions never add back stack entries, so the back icon leaves the
        // tutorial instead of stepping back through pages.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.blue_status_parkey));
        }

        // After a recreation the FragmentManager restores the fragment it already holds, so adding
        // another here would stack a second tutorial in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new TutorialFragment())
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Keeps the page index, the item list and the page fragments as shared state. The swipe
     * listener and replacePage read and change this state.
     */
    public static class TutorialFragment extends Fragment{

        private static final String TAG = TutorialFragment.class.getSimpleName();

        PageIndicator pageIndicator;
        private List<TutorialItem> tutorialItems = new ArrayList<TutorialItem>();
        private List<TutorialPagerFragment> pageList = new ArrayList<TutorialPagerFragment>();
        /**
         * Stays -1 until onCreateView sets it to 0. After that it stays within
         * 0..tutorialItems.size()-1.
         */
        private int curPage = -1;
        /**
         * Records the direction of the last accepted swipe so that replacePage can pick the
         * matching slide animation pair.
         */
        private boolean swipingLeft = true;

        public TutorialFragment() {

        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_tutorial, container, false);

            pageIndicator = (PageIndicator) rootView.findViewById(R.id.pager);
            pageIndicator.dotSize = 35;
            pageIndicator.padding = 8;
            // Must run before generateNewPage, which takes pageList.get(curPage) and would throw
            // on an empty list.
            loadPages();
            curPage = 0;
            pageIndicator.setCurrPage(curPage);
            generateNewPage(false);//initially no animation

            return rootView;
        }

        /**
         * Swaps the page at curPage into the container, then attaches a listener that moves
         * curPage and calls this method again. Page fragments in pageList are reused, so
         * revisiting a page replaces its listener.
         */
        private void generateNewPage(boolean useAnimation){
            //generate the page
            TutorialPagerFragment page = pageList.get(curPage);
            Log.v(TAG, "set curr page: " + curPage + ", gif: " +tutorialItems.get(curPage).imageName);
            replacePage(R.id.pager_tutorial_container, page, TutorialPagerFragment.class.getName(), false, useAnimation);
            //Set gesture listener
            page.setGestureListener(new TutorialPagerFragment.GestureListener() {
                @Override
                public void onSwipe(SwipeDirection direction) {
                    boolean skip = false;
                    // With 6 items, a LEFT swipe on index 5 sets skip and nothing changes, while a
                    // RIGHT swipe on index 2 moves to index 1 and marks the direction as not left.
                    switch (direction){
                        case LEFT:
                            if (curPage < tutorialItems.size() - 1){ //are we still in limits?
                                curPage++;
                                Log.v(TAG, "swipe, LEFT curr page: " + curPage);
                                swipingLeft = true;
                            }else{
                                skip = true;
                            }
                            break;
                        case RIGHT:
                            if (curPage > 0){
                                curPage--;
                                Log.v(TAG, "swipe, RIGHT curr page: " + curPage);
                                swipingLeft = false;
                            }else{
                                skip = true;
                            }
                            break;
                        default:
                    }
                    if (!skip){
                        pageIndicator.setCurrPage(curPage);
                        // The swipe branches already keep curPage inside the list, so this check
                        // passes whenever skip is false.
                        if (curPage >= 0 && curPage < tutorialItems.size()){//are we still in limits?
                            generateNewPage(true);
                        }
                    }
                }
            });
        }

        /**
         * Replaces the content of frameId with f in a single transaction, adding an entry under
         * bckStackTag only when addBckStack is true. Passing null for either Boolean would throw
         * on unboxing.
         */
        public void replacePage(int frameId, Fragment f, String bckStackTag, Boolean addBckStack, Boolean useAnimation) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            if (useAnimation){
                if (swipingLeft){
                    // The arguments are enter, exit, pop-enter and pop-exit. The pop pair only
                    // plays when a back stack entry is popped, and generateNewPage never adds one.
                    fragmentTransaction.setCustomAnimations(
                            R.anim.slide_in_left,
                            R.anim.slide_out_right,
                            R.anim.slide_in_right,
                            R.anim.slide_out_left);
                }else{
                    fragmentTransaction.setCustomAnimations(
                            R.anim.slide_in_right,
                            R.anim.slide_out_left,
                            R.anim.slide_in_left,
                            R.anim.slide_out_right);
                }
            }
            fragmentTransaction.replace(frameId,f);
            if (addBckStack) {
                fragmentTransaction.addToBackStack(bckStackTag);
            }
            fragmentTransaction.commit();
        }

        /**
         * Rebuilds the item list and creates one page fragment per item, appended in item order.
         * The indicator's page count then matches the number of items.
         */
        private void loadPages(){

            tutorialItems.clear();
            TutorialItem ti1 = new TutorialItem();
            ti1.imageName = "parkeytutorial_1.gif";
            ti1.htmlPage = "tutorial_1.html";
            ti1.frameDelay = 250;
            tutorialItems.add(ti1);

            TutorialItem ti2 = new TutorialItem();
            ti2.imageName = "parkeytutorial_2.gif";
            ti2.htmlPage = "tutorial_2.html";
            ti2.frameDelay = 250;
            tutorialItems.add(ti2);

            TutorialItem ti3 = new TutorialItem();
            ti3.imageName = "parkeytutorial_3.gif";
            ti3.htmlPage = "tutorial_3.html";
            // Items 3 to 6 carry much smaller frameDelay values than the first two. Each value
            // travels with its item into the page fragment.
            ti3.frameDelay = 30;
            tutorialItems.add(ti3);

            TutorialItem ti4 = new TutorialItem();
            ti4.imageName = "parkeytutorial_4.gif";
            ti4.htmlPage = "tutorial_4.html";
            ti4.frameDelay = 25;
            tutorialItems.add(ti4);

            TutorialItem ti5 = new TutorialItem();
            ti5.imageName = "parkeytutorial_5.gif";
            ti5.htmlPage = "tutorial_5.html";
            ti5.frameDelay = 25;
            tutorialItems.add(ti5);

            TutorialItem ti6 = new TutorialItem();
            ti6.imageName = "parkeytutorial_6.gif";
            ti6.htmlPage = "tutorial_6.html";
            ti6.frameDelay = 25;
            tutorialItems.add(ti6);

            for (TutorialItem ti : tutorialItems){
                TutorialPagerFragment page = new TutorialPagerFragment(getActivity(),ti);
                pageList.add(page);
            }
            pageIndicator.setNumPages(tutorialItems.size());
        }

    }
}
