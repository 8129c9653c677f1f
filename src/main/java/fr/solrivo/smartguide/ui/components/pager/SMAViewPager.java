package fr.solrivo.smartguide.ui.components.pager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager de fragments : fragmentManager(..).setFragments(..).create(). Le swipe peut être
 * désactivé, la page ne change alors que par le code.
 */
public class SMAViewPager extends ViewPager {

    private FragmentManager fragmentManager;
    private List<Fragment> fragments = new ArrayList<>();
    private FragmentAdapter adapter;
    /**
     * Swiping is on by default.
     */
    private boolean swipeable = true;

    public SMAViewPager(Context context) {
        super(context);
    }

    public SMAViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SMAViewPager fragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        return this;
    }

    /**
     * Change la liste des pages ; si le pager est déjà créé, l'adapter est rafraîchi.
     */
    public SMAViewPager setFragments(List<Fragment> fragments) {
        // The adapter is an inner class that reads this field on every call. Replacing the list
        // and then notifying is enough to change the pages.
        this.fragments = fragments != null ? fragments : new ArrayList<>();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        return this;
    }

    /**
     * Pose l'adapter sur la liste de fragments courante.
     */
    public void create() {
        // FragmentPagerAdapter nomme ses fragments d'après l'id du pager
        if (getId() == NO_ID)
            setId(generateViewId());
        // The manager is read only at this point. fragmentManager(..) must be called before
        // create(), and changing it afterwards does not reach the adapter.
        adapter = new FragmentAdapter(fragmentManager);
        setAdapter(adapter);
    }

    public void swipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When swiping is off, the pager neither intercepts nor handles touches. Its children
        // still receive them, and setCurrentItem still changes the page.
        return swipeable && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return swipeable && super.onInterceptTouchEvent(ev);
    }

    private class FragmentAdapter extends FragmentPagerAdapter {

        @SuppressWarnings("deprecation")
        FragmentAdapter(FragmentManager fm) {
            // constructeur historique : les fragments reçoivent encore setUserVisibleHint
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /** Un fragment absent de la nouvelle liste est retiré du pager. */
        @Override
        public int getItemPosition(@NonNull Object object) {
            // indexOf compares with equals. A fragment still in the list keeps its page.
            // POSITION_NONE makes the pager drop that page and call getItem again.
            int position = fragments.indexOf(object);
            return position >= 0 ? position : POSITION_NONE;
        }
    }
}
