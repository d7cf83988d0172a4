/*
 * Serves a list of fragments to a ViewPager, one page per entry in list order; it keeps the list
 * passed in.
 */
package ir.torravel.prestashop.Classes;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class FragmentTabAdapter extends FragmentPagerAdapter {
    private ArrayList<Fragment> fragments;

    public FragmentTabAdapter(FragmentManager fragmentManager, ArrayList<Fragment> fragments) {
        // Only the current page's fragment is resumed; the others stay at a lower lifecycle state.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }
}
