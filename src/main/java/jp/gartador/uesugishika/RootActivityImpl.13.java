/*
 * Activity that hosts the app's fragments and ties them together. It shows a blocking alert,
 * switches the footer's selection and visibility, and opens the ticket detail and web screens. It
 * also deletes saved shops from the JSON store and, when no shop of an app ID is left, wipes that
 * app's saved data. Static itemList and ticketInfo are shared by every instance; removeStoredItem2
 * refreshes articleList and itemCount. Two inner WebView clients show a spinner while a page
 * loads. After each load they push the text of the page's first code element through a JavaScript
 * alert to messageDisplayer.
 */
package jp.gartador.uesugishika;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.hardware.SensorListener;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.util.ArrayList;
import java.util.List;
import jp.gartador.uesugishika.shop.AppSession;
import jp.gartador.uesugishika.shop.Shop;
import jp.gartador.uesugishika.shop.ItemListHolder;
import jp.gartador.uesugishika.shop.NewsItem;
import jp.gartador.uesugishika.fragment.FragmentCallback;
import jp.gartador.uesugishika.fragment.FooterFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RootActivityImpl  extends FragmentActivity  implements SensorListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        jp.gartador.uesugishika.beacon.BeaconManager.BeaconListener,
        jp.gartador.uesugishika.common.dialog.ActionDialog.ActionDialogCallback,
        FragmentCallback.FragmentListener,
        jp.gartador.uesugishika.network.api.ApiClient.ApiResponseCallback {

    private FragmentManager fragmentManager;

    /**
     * Static, so every instance shares it; setFooterVisible reads its count to decide whether to
     * touch imageView1.
     */
    public static ItemListHolder itemList = new ItemListHolder();
    public static boolean isReady;
    public boolean isLoggedIn; // true の場合はログイン済み false はログインしていない
    /**
     * チケット情報
     */
    public static NewsItem ticketInfo = new NewsItem() ;

    final public String logTag;

    private AlertDialog activeDialog;

    public jp.gartador.uesugishika.common.error.ErrorHandler errorHandler;

    public DrawerLayout drawerLayout;

    public jp.gartador.uesugishika.fragment.bottom.BottomBarHandler contentFragment2;

    public jp.gartador.uesugishika.common.favorite.NavigationDrawerView commonDialogHelper;


    public FooterFragment footerFragment;

    public jp.gartador.uesugishika.fragment.web.OmiseAppSearchFragment appSearchOmiseFragment;

    public jp.gartador.uesugishika.fragment.PointFragment   pointFragment;

    /**
     * Read by setFooterVisible: 0 makes imageView1 visible, and any other value makes it
     * invisible.
     */
    public int callCount;

    /**
     * Set by removeStoredItem2 to the number of shops left after a deletion.
     */
    public int itemCount;      // 今の項目数

    /**
     * Refreshed by removeStoredItem2 from the saved JSON; that method's local variable of the same
     * name holds the list before deletion.
     */
    List<Shop> articleList;

    private Context appContext ;

    public float 			scale;

    /**
     * 通常Alertを表示する.
     * @param text タイトル
     * @param message メッセージ
     * @param buttonText　ボタンに表示するテキスト
     */
    public void showAlertDialog(String text, String message,
                                String buttonText) {

        // The builder shows the dialog at once, and the reference is kept until the positive
        // button clears it.
        activeDialog = new AlertDialog.Builder(this).setTitle(text)
                .setMessage(message)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Drops the reference and resets the dialogShowing flag of each fragment
                        // that exists; fragments that are null are skipped.
                        activeDialog = null;
                        if (appSearchOmiseFragment != null) {
                            appSearchOmiseFragment.dialogShowing = false;
                        }
                        if (contentFragment2 != null) {
                            contentFragment2.dialogShowing = false;
                        }
                    }
                })
                .show();

        // With cancel off, back and outside taps cannot close the alert, so the button handler
        // above runs for each alert that is closed.
        activeDialog.setCancelable(false);

        this.showLoadingDialog(false);
    }


    /**
     * フッタの選択項目を切り替える.
     */
    public void showFooterDialog(String toString,
                                 jp.gartador.uesugishika.common.favorite.NavigationButton navigationButton) {

        // With no button given, a footer-style button is built from the text so indexOfFooterItem
        // can find its position among the footer items.
        if(navigationButton==null) {
            navigationButton = new jp.gartador.uesugishika.common.favorite.NavigationButton(this);
            navigationButton.applyConfig(toString, jp.gartador.uesugishika.common.favorite.NavigationButton.NavigationStyle.NAVIGATION_FOOTER, false);
        }
        int check = this.commonDialogHelper.indexOfFooterItem(navigationButton);
        this.footerFragment.selectItem(check);

    }
    /**footer の表示を切り替える.*/
    public void setFooterVisible(boolean isVisible) {

        // imageView1 is left unchanged while itemList is empty.
        if( itemList.count !=0 ) {

            ImageView fragmentView = (ImageView) this.drawerLayout.findViewById(R.id.imageView1);
            fragmentView.setVisibility(((this.callCount == 0) ? View.VISIBLE : View.INVISIBLE));
        }
        if(isVisible) {
            // On show, the fragment's own flag is set before the transaction; on hide it is set
            // after. In both cases the commit runs asynchronously.
            this.footerFragment.setVisible(isVisible);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.show(footerFragment).commit();
        }else{
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.hide(footerFragment).commit();
            footerFragment.setVisible(isVisible) ;
        }
    }

    @Override
    public void onBeaconEvent(jp.gartador.uesugishika.beacon.model.BeaconEvent event) {
    }

    public float getTextScale() {
        return scale;
    }

    public void openTicketDetail(int number) {
        // 指定されたチケットIDの項目を探す
        NewsItem.TicketEntry entry = null;
        List<NewsItem.TicketEntry> entries = ticketInfo.getEntries();
        // Linear search where the first match wins. For example, if entries hold ticket IDs 3, 7
        // and 7, asking for 7 takes the first 7.
        for (NewsItem.TicketEntry temp : entries) {
            if (temp.getTicketId()==number) {
                entry = temp;
                break;
            }
        }

        // An unknown ticket ID ends the call without navigating.
        if (entry==null) {
            return;
        }

        int tempId = entry.getTicketId();
        int id = entry.getId();

        Bundle bundle = new Bundle();
        // The detail screen gets both the ticket ID that was searched for and the entry's separate
        // ID.
        bundle.putInt("TICKET_ID", tempId);
        bundle.putInt("ID", id);

        // チケット詳細画面に遷移
        this.navigate("RootActivity", "move_ticket_detail", bundle);

    }

    private  jp.gartador.uesugishika.fragment.web.WebFragment webFragment ;

    public void openWebFragment(String url) {

        Bundle data = new Bundle();
        data.putString("MOVE_URL", url);

        // 表示するフラグメント指定
        this.webFragment = new jp.gartador.uesugishika.fragment.web.WebFragment();
        this.webFragment.setArguments(data);
        this.webFragment.setListener(this);

        // サブ画面
        FragmentTransaction transaction = this.fragmentManager.beginTransaction();

        // The first two animations play when the web screen is pushed, and the last two play when
        // back pops it.
        transaction.setCustomAnimations(
                R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_right_exit);
        String tag = "fragment_web_omise";
        // The same tag names the fragment and its back-stack entry, so back returns to the
        // previous screen.
        transaction.replace(R.id.container, this.webFragment, tag).addToBackStack(tag).commit();

    }

    /**
     * 削除処理の切りだし.
     * Jsonの更新.
     * @param itemCode 削除する項目のコード
     * @param articleId  アプリID
     */
    public void removeStoredItem2(String itemCode,String articleId) {
        // Rebuilds the saved shop list without any shop whose code equals itemCode; every match is
        // dropped, not just the first. For example, with A (app 5) and B (app 5) saved, removing A
        // keeps app 5's data because B remains. Removing B afterwards leaves no shop of app 5 and
        // clears it.
        Gson gson2 = new Gson();
        JSONArray jArray2 = new JSONArray();

        // 削除
        String jsonStr = jp.gartador.uesugishika.storage.AppStorage.getInstance(this.appContext).loadItems() ;
        Gson gson = new Gson();
        ArrayList<Shop> articleList =  gson.fromJson(jsonStr, new TypeToken<List<Shop>>(){}.getType());

        // Each kept shop goes to JSON through Gson and back into a JSONObject; an entry whose JSON
        // fails to parse is silently left out of the saved list.
        if( jsonStr.length() != 0 ) {
            for( int i = 0 ;  i < articleList.size() ; i ++ ) {
                Shop temp = articleList.get(i);
                String code = temp.getShopCode();
                if(!code.equals(itemCode)) {
                    //JSONObjectを作成してJSONArrayに登録
                    String json = gson2.toJson(articleList.get(i));
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        jArray2.put(jsonObject);
                    } catch (JSONException e) {
                    }
                }
            }
        }

        // JSONの保存
        jp.gartador.uesugishika.storage.AppStorage.getInstance(this).saveItems( jArray2.toString() ) ;
        if( jArray2 != null ) {
            // Parsing the string just saved makes the field and itemCount match storage exactly.
            this.articleList = gson.fromJson( jArray2.toString(), new TypeToken<List<Shop>>(){}.getType());
        }

        this.itemCount = this.articleList.size() ;

        // 同じアプリIDの項目が残っているか判断
        boolean useflag = false ;
        for( Shop dto : this.articleList ) {
            // articleId must be numeric, or parseInt throws NumberFormatException here, but only
            // if at least one shop remains.
            if( dto.getAppId() == Integer.parseInt(articleId)) {
                useflag = true ;
                break ;
            }
        }
        if(!useflag ) {
            // 残っていなければアプリの情報を消去
            jp.gartador.uesugishika.storage.AppStorage.getInstance(this).setItem( articleId ,  "" ) ;
            // The preferences file is named session key + "_" + articleId. Only the install tag
            // and future-pay keys are removed, and apply writes them asynchronously.
            this.getSharedPreferences(AppSession.getInstance().getSessionKey()+"_"+articleId, MODE_PRIVATE)
                    .edit()
                    .remove( "INSTALL_TAG_"+articleId)
                    .remove( "FuturePayRegist_"+articleId)
                    .apply();

            // Losing the last shop of an app also marks the user as logged out.
            this.isLoggedIn = false ;
            jp.gartador.uesugishika.storage.AppStorage.getInstance(this).setEntry(articleId, "");
        }
    }

    /**
     * JavaScriptのAlert等をInterceptするクラス.
     */
    private class JsAlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 final JsResult result) {

            // The web view is hidden before the message appears, so the alert text replaces the
            // page on screen.
            webView.setVisibility(android.view.View.INVISIBLE);

            if (message != null && message.length() != 0) {

                messageDisplayer.showMessage(message);
            }

            // Confirming lets the page's script go on, and returning true stops WebView from
            // showing its own alert dialog.
            result.confirm();
            return true; // return true to intercept the JavaScript alert
        }
    }

    /**
     * WebView用のクラス.
     * ページ読み込み中はプログレスダイアログを表示する
     */
    private class PageWebViewClient extends WebViewClient {

        /**
         * Created on the first page start and reused for later loads.
         */
        private ProgressDialog dialog;

        public PageWebViewClient() {}

        @Override
        public void onPageFinished(WebView view, String url) {
            // The injected script raises an alert with the first code element's text, which
            // JsAlertChromeClient catches and hands to messageDisplayer. Pages without a code
            // element raise no alert.
            dialog.hide();
            // ページ内の code 要素の内容を alert で通知させる
            view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (dialog == null) {
                String loadMessage = resources.getString(R.string.dialog_load_message);
                dialog = new ProgressDialog(view.getContext());
                dialog.setMessage(loadMessage);

                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            dialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // A link to the Twitter authorize address is swapped for twitterAuthUrl only when that
            // URL is set and matches exactly. Every URL, swapped or not, loads in this same view
            // because true is returned.
            if (twitterAuthUrl != null) {
                if (url.equals("https://twitter.com/oauth/authorize")) {
                    url = twitterAuthUrl;
                }
            }
            view.loadUrl(url);
            return true;
        }
    }

}
