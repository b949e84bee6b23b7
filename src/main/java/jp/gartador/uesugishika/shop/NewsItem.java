package jp.gartador.uesugishika.shop;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import jp.gartador.uesugishika.parser.DataParser;

/**
 * Model for the user's tickets (TICKET_REQUEST users_id=..).
 * <pre>
 * &lt;root&gt;
 *   &lt;ticket&gt;
 *     &lt;id&gt;5&lt;/id&gt;                      the user's ticket (users_tickets_id)
 *     &lt;ticket_id&gt;3&lt;/ticket_id&gt;        the ticket kind (a push names it as tickets_id)
 *     &lt;title&gt;オイル交換券&lt;/title&gt;
 *     &lt;color&gt;e95514&lt;/color&gt;            row colour, hex without "#"
 *     &lt;image_id&gt;0&lt;/image_id&gt;           header image; 0 for the bundled one
 *     &lt;start_date&gt;2024/04/01&lt;/start_date&gt;  optional
 *     &lt;end_date&gt;2025/03/31&lt;/end_date&gt;      the last day it can be used
 *     &lt;remain_count&gt;3&lt;/remain_count&gt;
 *     &lt;used_count&gt;2&lt;/used_count&gt;
 *     &lt;read_flag&gt;0&lt;/read_flag&gt;         0 while the user has not opened it
 *     &lt;usage&gt;&lt;count&gt;-2&lt;/count&gt;&lt;date&gt;2024/05/01 10:00:00&lt;/date&gt;&lt;/usage&gt;
 *   &lt;/ticket&gt;
 * &lt;/root&gt;
 * </pre>
 * A usage with a negative count is a use of that many tickets, a positive count a grant. Dates
 * are "yyyy/MM/dd" or "yyyy/MM/dd HH:mm:ss". The id -2 is the sample ticket.
 */
public class NewsItem extends DataParser {

    /** One use or grant of a ticket. */
    public static class TicketUsage {
        /**
         * Left at 0 and null when the usage lacks count or date.
         */
        private int count;
        private Date date;

        public int getCount() {
            return count;
        }

        public Date getDate() {
            return date;
        }
    }

    /** One ticket of the user. */
    public static class TicketEntry {
        private int id;
        private int ticketId;
        private String title = "";
        /**
         * Used when the answer has no color element.
         */
        private String color = "ffffff";
        private int imageId;
        private Date startDate;
        private Date endDate;
        private int remainCount;
        private int usedCount;
        /**
         * Defaults to false, so a ticket without read_flag counts as read.
         */
        private boolean unread;
        private ArrayList<TicketUsage> usages = new ArrayList<TicketUsage>();

        public int getId() {
            return id;
        }

        public int getTicketId() {
            return ticketId;
        }

        public String getTitle() {
            return title;
        }

        public String getColor() {
            return color;
        }

        public int getImageId() {
            return imageId;
        }

        /** The first day of use, or null when the ticket has none. */
        public Date getStartDate() {
            return startDate;
        }

        public Date getEndDate() {
            return endDate;
        }

        public int getRemainCount() {
            return remainCount;
        }

        public int getUsedCount() {
            return usedCount;
        }

        public boolean isUnread() {
            return unread;
        }

        public ArrayList<TicketUsage> getUsages() {
            return usages;
        }

        /** True after the end date's day is over; a ticket without an end date does not expire. */
        public boolean isExpired() {
            // endDate is parsed in the device's default time zone, and the Calendar below uses the
            // same zone.
            if (endDate == null) return false;
            Calendar lastDay = Calendar.getInstance();
            lastDay.setTime(endDate);
            // add rolls over months and years, so 2024/12/31 gives 2025/01/01 00:00:00.000.
            lastDay.add(Calendar.DAY_OF_MONTH, 1);
            lastDay.set(Calendar.HOUR_OF_DAY, 0);
            lastDay.set(Calendar.MINUTE, 0);
            lastDay.set(Calendar.SECOND, 0);
            lastDay.set(Calendar.MILLISECOND, 0);
            // For end date 2025/03/31 the ticket is expired from 2025/04/01 00:00:00.000 local
            // time on, including that exact instant.
            return !new Date().before(lastDay.getTime());
        }
    }

    private ArrayList<TicketEntry> entries = new ArrayList<TicketEntry>();
    private ArrayList<TicketEntry> tickets = new ArrayList<TicketEntry>();
    private ArrayList<Integer> categoryIds = new ArrayList<Integer>();
    private ArrayList<TicketEntry> usableTickets = new ArrayList<TicketEntry>();
    private ArrayList<TicketEntry> usedTickets = new ArrayList<TicketEntry>();
    private ArrayList<TicketEntry> expiredTickets = new ArrayList<TicketEntry>();
    /** Tickets marked read here and saved; they stay read when a later answer still says unread. */
    private HashSet<Integer> savedReadIds = new HashSet<Integer>();
    private HashSet<Integer> readIds = new HashSet<Integer>();
    private TicketEntry current;
    private TicketUsage currentUsage;

    public void clear() {
        entries.clear();
        tickets.clear();
        categoryIds.clear();
        usableTickets.clear();
        usedTickets.clear();
        expiredTickets.clear();
        current = null;
        currentUsage = null;
    }

    @Override
    protected void startTag(String tagName) {
        if (tagName.equals("ticket")) {
            current = new TicketEntry();
            // Added at start so entries keep the answer's order.
            entries.add(current);
        } else if (tagName.equals("usage") && current != null) {
            currentUsage = new TicketUsage();
            current.usages.add(currentUsage);
        }
    }

    @Override
    protected void readField(String tagName, String fieldName, String value) {
        if (tagName.equals("usage") && currentUsage != null) {
            if (fieldName.equals("count")) {
                currentUsage.count = toInt(value);
            } else if (fieldName.equals("date")) {
                currentUsage.date = toDate(value);
            }
            return;
        }
        if (!tagName.equals("ticket") || current == null) return;
        if (fieldName.equals("id")) {
            current.id = toInt(value);
            // Fields may come in either order. If read_flag comes before id, it was checked
            // against id 0, so the saved state is applied again here.
            if (savedReadIds.contains(current.id)) current.unread = false;
        } else if (fieldName.equals("ticket_id")) {
            current.ticketId = toInt(value);
        } else if (fieldName.equals("title")) {
            current.title = value;
        } else if (fieldName.equals("color")) {
            current.color = value;
        } else if (fieldName.equals("image_id")) {
            current.imageId = toInt(value);
        } else if (fieldName.equals("start_date")) {
            current.startDate = toDate(value);
        } else if (fieldName.equals("end_date")) {
            current.endDate = toDate(value);
        } else if (fieldName.equals("remain_count")) {
            current.remainCount = toInt(value);
        } else if (fieldName.equals("used_count")) {
            current.usedCount = toInt(value);
        } else if (fieldName.equals("read_flag")) {
            // Any value other than "0" means read. A ticket saved as read stays read even when the
            // answer says "0".
            current.unread = value.equals("0") && !savedReadIds.contains(current.id);
        }
    }

    @Override
    protected void endTag(String tagName) {
        if (tagName.equals("usage")) {
            currentUsage = null;
        } else if (tagName.equals("ticket")) {
            current = null;
        }
    }

    private static int toInt(String value) {
        // "" gives 0 and "-2" gives -2; other non-numbers throw NumberFormatException.
        return value.length() == 0 ? 0 : Integer.parseInt(value);
    }

    /** "yyyy/MM/dd HH:mm:ss" or "yyyy/MM/dd"; null for "" or another form. */
    private static Date toDate(String value) {
        // The longer form must come first. parse(String) stops after the matched prefix, so
        // "yyyy/MM/dd" would accept "2024/05/01 10:00:00" and drop the time.
        String[] patterns = {"yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};
        for (String pattern : patterns) {
            try {
                // Created per call because SimpleDateFormat keeps state while parsing. Locale.US
                // fixes digit and era handling whatever the device locale.
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                // Strict parsing rejects "2024/13/01" rather than rolling it into the next year.
                format.setLenient(false);
                return format.parse(value);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    /** The tickets of the last answer, in its order. */
    public void buildTicketList() {
        // Copies the references, so parses adding to entries leave tickets unchanged until built
        // again. markAsRead still reaches the same TicketEntry objects.
        tickets = new ArrayList<TicketEntry>(entries);
    }

    /** The ticket kinds of the last answer, each once, in order. */
    public void buildCategoryList() {
        // Reads tickets, so buildTicketList must run first or the kinds come from the previous
        // list. The same holds for the usable, used and expired lists.
        categoryIds.clear();
        for (TicketEntry t : tickets) {
            if (!categoryIds.contains(t.ticketId)) categoryIds.add(t.ticketId);
        }
    }

    /** Tickets with some left that have not expired. */
    public void buildUsableList() {
        usableTickets.clear();
        for (TicketEntry t : tickets) {
            // remainCount > 0 splits between this list and the expired list. A negative count is
            // in neither list nor in the used list.
            if (t.remainCount > 0 && !t.isExpired()) usableTickets.add(t);
        }
    }

    /** Tickets all used. */
    public void buildUsedList() {
        usedTickets.clear();
        for (TicketEntry t : tickets) {
            // A ticket with 0 left is here whether or not it has expired.
            if (t.remainCount == 0) usedTickets.add(t);
        }
    }

    /** Tickets with some left that have expired. */
    public void buildExpiredList() {
        expiredTickets.clear();
        for (TicketEntry t : tickets) {
            if (t.remainCount > 0 && t.isExpired()) expiredTickets.add(t);
        }
    }

    public List<TicketEntry> getTickets() {
        return tickets;
    }

    /** Same as getTickets. */
    public List<TicketEntry> getEntries() {
        return tickets;
    }

    /** Marks the user's ticket id as read; save keeps it read through later answers. */
    public void markAsRead(int id) {
        for (TicketEntry t : entries) {
            if (t.id == id) t.unread = false;
        }
        // Pending until save. Only savedReadIds is consulted when later answers are parsed.
        readIds.add(id);
    }

    public void save() {
        // Nothing in this class ever removes from savedReadIds, and clear leaves it as is, so
        // saved read marks last for the instance's lifetime.
        savedReadIds.addAll(readIds);
        readIds.clear();
    }
}
