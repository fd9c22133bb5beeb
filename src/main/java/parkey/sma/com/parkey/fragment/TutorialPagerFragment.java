/*
 * Shows one tutorial page as a GIF animation read from an asset and reports left and right swipes
 * on it to an optional GestureListener. The item comes either from the two-argument constructor,
 * which also stores its image name and frame delay in the arguments, or is rebuilt from those
 * arguments in onAttach when the framework re-creates the page through the empty constructor.
 * onViewCreated starts the animation, loading the bytes first when they are not yet loaded, and
 * the GIF plays once using the item's frame delay.
 */
package parkey.sma.com.parkey.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.enums.SwipeDirection;
import parkey.sma.com.parkey.utils.CommonUtilities;
import parkey.sma.com.parkey.utils.GifDecoderView;
import parkey.sma.com.parkey.utils.OnSwipeTouchListener;
import parkey.sma.com.parkey.viewmodels.TutorialItem;

/**
 * The lint check is suppressed because the fragment is built through a constructor that takes
 * arguments; that constructor also keeps the item in the arguments for a re-created page.
 */
@SuppressLint("ValidFragment")
public class TutorialPagerFragment extends Fragment {

    private static final String TAG = TutorialPagerFragment.class.getSimpleName();
    private static final String IMAGE_KEY = "image_name";
    private static final String FRAME_DELAY_KEY = "frame_delay";

    private TutorialItem item;

    GifDecoderView gifView;
    /**
     * Raw GIF bytes from the asset named by item.imageName; startAnimation loads them when they
     * are missing, and each onResume reloads them.
     */
    byte[] imgBytes;

    ViewGroup rootView;
    Context context;
    Resources resources;

    /**
     * May be null, in which case swipes are ignored.
     */
    GestureListener mListener;

    public interface GestureListener {
        public void onSwipe(SwipeDirection direction);
    }

    public void setGestureListener(GestureListener eventListener) {
        this.mListener = eventListener;
    }

    /**
     * The framework re-creates the page through this constructor, after a rotation or a process
     * restore, and onAttach then takes the item back from the arguments.
     */
    public TutorialPagerFragment() {
    }

    public TutorialPagerFragment(Context ctx, TutorialItem tutorialItem) {
        this.item = tutorialItem;
        this.context = ctx;
        this.resources = ctx.getResources();
        Bundle args = new Bundle();
        args.putString(IMAGE_KEY, tutorialItem.imageName);
        args.putInt(FRAME_DELAY_KEY, tutorialItem.frameDelay);
        setArguments(args);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // item is null here only on the framework's re-creation path, so the Context and Resources
        // are then taken from the activity instead of from the constructor.
        if (item == null) {
            item = new TutorialItem();
            item.imageName = getArguments().getString(IMAGE_KEY);
            item.frameDelay = getArguments().getInt(FRAME_DELAY_KEY);
            context = activity;
            resources = activity.getResources();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_tutorial_page, container, false);
        gifView = (GifDecoderView) rootView.findViewById(R.id.tutorialGifViewer);

        gifView.setOnTouchListener(new OnSwipeTouchListener() {
            @Override
            public boolean onSwipeTop() {
                return true; // disable this
            }

            @Override
            public boolean onSwipeRight() {
                // Only left and right swipes reach the listener; top and bottom swipes never call
                // it.
                if (mListener != null) mListener.onSwipe(SwipeDirection.RIGHT);
                return false;
            }

            @Override
            public boolean onSwipeLeft() {
                if (mListener != null) mListener.onSwipe(SwipeDirection.LEFT);
                return false;
            }

            @Override
            public boolean onSwipeBottom() {
                return false; // disable this
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the bytes on every resume without restarting the animation, so new bytes take
        // effect only on the next startAnimation call.
        imgBytes = CommonUtilities.getAssetImageBytes(context, item.imageName);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // onViewCreated runs before onResume, which is why startAnimation loads the bytes itself
        // on first display.
        startAnimation();
    }

    public void startAnimation() {
        if (imgBytes == null) {
            if (item != null) {
                imgBytes = CommonUtilities.getAssetImageBytes(context, item.imageName);
            }
        }

        Log.v(TAG, "start gif animation, image: " + item.imageName
                + ", bytes: " + imgBytes.length);

        // Plays once, with item.frameDelay passed as the custom delay in milliseconds.
        gifView.setLoopAnimation(false);
        gifView.setUseCustomDelay(true);
        gifView.setCustomDelayMs(item.frameDelay);
        gifView.setBytes(imgBytes);

        gifView.startAnimation();
    }
}
