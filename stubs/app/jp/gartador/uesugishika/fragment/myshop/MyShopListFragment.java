// Stand-in for the shop-list app's list of my shops (RootActivityImpl.dialogFragment), a screen the
// first commit does not hold: only the flag its rows (ShopListAdapter2) set when a shop is tapped.
package jp.gartador.uesugishika.fragment.myshop;

public class MyShopListFragment {
    public boolean shopSelected;
}
