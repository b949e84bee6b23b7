package jp.gartador.uesugishika.shop;

import android.content.Context;

/**
 * Holder for the member's timeline. At start it is only created and released; the timeline
 * screens that fill it are not part of this build.
 */
public class MemberItem {
    private Context context;

    public MemberItem(Context context) {
        this.context = context;
    }

    /**
     * Drops the context; the instance is not used afterwards.
     */
    public void release() {
        // Nulling the reference lets the Context be collected while this holder is still
        // referenced.
        context = null;
    }
}
