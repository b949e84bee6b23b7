package jp.gartador.uesugishika.fragment.myshop;

import jp.gartador.uesugishika.common.fragment.BaseFragment;

/**
 * The shop-list app's list of my shops (RootActivityImpl.dialogFragment). The screen itself is
 * not in the first commit; this holds only the flag its rows (ShopListAdapter2) set when a shop
 * is tapped.
 */
public class MyShopListFragment extends BaseFragment {
    /**
     * This class neither reads nor clears the flag.
     */
    public boolean shopSelected;
}
