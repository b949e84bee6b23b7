package jp.gartador.uesugishika.shop;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The unread items of one member of one app, per kind, as ids: what the badges count. The sets
 * are filled by CarInfo. Screens read them under several names; names on one line are the same
 * set:
 * <ul>
 * <li>couponIds, coupons</li>
 * <li>newsIds, news</li>
 * <li>historyIds, histories, history, visits (visit history)</li>
 * <li>stampIds, stamps</li>
 * <li>ticketIds, tickets</li>
 * <li>timelineIds</li>
 * </ul>
 */
public class BadgeCounts {
    public final Set<String> couponIds = new LinkedHashSet<String>();
    public final Set<String> newsIds = new LinkedHashSet<String>();
    public final Set<String> historyIds = new LinkedHashSet<String>();
    public final Set<String> stampIds = new LinkedHashSet<String>();
    public final Set<String> ticketIds = new LinkedHashSet<String>();
    public final Set<String> timelineIds = new LinkedHashSet<String>();

    public final Set<String> coupons = couponIds;
    public final Set<String> news = newsIds;
    public final Set<String> histories = historyIds;
    public final Set<String> history = historyIds;
    public final Set<String> visits = historyIds;
    public final Set<String> stamps = stampIds;
    public final Set<String> tickets = ticketIds;

    /**
     * Empties every set.
     */
    protected void clearCounts() {
        couponIds.clear();
        newsIds.clear();
        historyIds.clear();
        stampIds.clear();
        ticketIds.clear();
        timelineIds.clear();
    }
}
