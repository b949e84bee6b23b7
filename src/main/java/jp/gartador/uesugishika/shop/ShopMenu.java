/*
 * Parses a two-level menu through the DataParser hooks. Each "root" group carries an id, name,
 * sort order and image id, and each "menu" item is filed under the root name that is current when
 * it arrives. Root values are staged in the current* fields, committed to sortOrders and rootNames
 * at the root's end tag, then reset. Lookups go from a position in rootIds to the root id, then to
 * its name, then to the list, so roots sharing a name end up sharing the list created for the
 * later one. sortRoots builds a view of the roots ordered by sort order.
 */
package jp.gartador.uesugishika.shop;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import jp.gartador.uesugishika.parser.DataParser;

/**
 * Model of shop menu data.
 */
public class ShopMenu extends DataParser {
    private String dataKey = "ShopMenuDataList";
    /**
     * Root ids in the order their id fields were read; getRootName and getMenusForRoot index into
     * this list.
     */
    private ArrayList<Integer> rootIds = new ArrayList<Integer>();
    /**
     * Appended as read and not linked to a root id, so positions line up with rootIds only if
     * every root supplies both an id and an image id.
     */
    private ArrayList<Integer> imageIds = new ArrayList<Integer>();
    private HashMap<Integer, Integer> sortOrders = new HashMap<Integer, Integer>();
    /**
     * Filled only by sortRoots, and ordered by sort order rather than by root id.
     */
    private TreeMap<Integer, Integer> sortedOrders = new TreeMap<Integer, Integer>();
    private HashMap<Integer, String> rootNames = new HashMap<Integer, String>();
    /**
     * Keyed by root name, not id. Menu items that arrive while no root name is set go under the
     * null key, which HashMap allows.
     */
    private HashMap<String, ArrayList<MenuEntry>> menusByRoot = new HashMap<String, ArrayList<MenuEntry>>();
    /**
     * These three hold the open root's values until its end tag; -1 and null mean that no value
     * has been read since the last reset.
     */
    private int currentRootId = -1;
    private int currentSortOrder = -1;
    private String currentRootName = null;

    /**
     * An index at or past the end gives "" and a negative index throws IndexOutOfBoundsException.
     * A root whose end tag hasn't been processed yet gives null, because rootNames is filled only
     * in endTag.
     */
    public String getRootName(int index) {
        if (rootIds.size() <= index) {
            return "";
        }
        int rootId = rootIds.get(index);
        return rootNames.get(rootId);
    }

    /**
     * Replaces every collection with a new empty one. Menu lists are emptied first, so lists
     * handed out earlier by getMenusForRoot become empty too.
     */
    public void clear() {
        if (menusByRoot != null) {
            for (String key : menusByRoot.keySet()) {
                ArrayList<MenuEntry> list = menusByRoot.get(key);
                if(list != null && list.size()!=0) list.clear();
            }
            menusByRoot.clear();
            menusByRoot = null;
        }
        menusByRoot = new HashMap<String, ArrayList<MenuEntry>>();
        if (sortOrders != null) {
            sortOrders.clear();
            sortOrders = null;
        }
        sortOrders = new HashMap<Integer, Integer>();
        if (sortedOrders != null) {
            sortedOrders.clear();
            sortedOrders = null;
        }
        sortedOrders = new TreeMap<Integer, Integer>();

        if (rootNames != null) {
            rootNames.clear();
            rootNames = null;
        }
        rootNames = new HashMap<Integer, String>();

        if (rootIds != null) {
            rootIds.clear();
            rootIds = null;
        }
        rootIds = new ArrayList<Integer>();

        if (imageIds != null) {
            imageIds.clear();
            imageIds = null;
        }
        imageIds = new ArrayList<Integer>();
    }

    @Override
    protected void startTag(String tagName) {
        // Creates the list on demand, so an item still has a list to go to even when no root name
        // has been read (key null).
        if (tagName.equals("menu")) {
            if (!menusByRoot.containsKey(currentRootName)) {
                menusByRoot.put(currentRootName, new ArrayList<MenuEntry>());
            }
            ArrayList<MenuEntry> menus = menusByRoot.get(currentRootName);
            menus.add(new MenuEntry());
        }
    }

    @Override
    protected void readField(String tagName, String fieldName, String value) {
        // Every exception in this method, such as NumberFormatException from a non-numeric value,
        // is caught and ignored below, so a bad field keeps its default and parsing goes on.
        try {
            if (tagName.equals("root")) {
                if (fieldName.equals("id")) {
                    // The id goes into rootIds at once, while the id-to-name and sort-order
                    // mappings wait for the end tag.
                    currentRootId = Integer.valueOf(value);
                    rootIds.add(currentRootId);
                } else if (fieldName.equals("name")) {
                    currentRootName = value;
                    if(menusByRoot == null) {
                        menusByRoot = new HashMap<String, ArrayList<MenuEntry>>();
                    }
                    // Always puts a new empty list, so a second root with the same name replaces
                    // the list that held the first root's menus.
                    menusByRoot.put(currentRootName,
                            new ArrayList<MenuEntry>());
                } else if (fieldName.equals("sort_order")) {
                    currentSortOrder = Integer.valueOf(value);
                } else if (fieldName.equals("image_id")) {
                    imageIds.add(Integer.valueOf(value));
                }
            } else if (tagName.equals("menu")) {
                // If no list exists under the current name, list is null and the resulting
                // NullPointerException is swallowed by the catch, so the field is dropped.
                ArrayList<MenuEntry> list = menusByRoot.get(currentRootName);
                if (list.size() == 0)
                    return;
                MenuEntry entry = list.get(list.size() - 1);
                if (fieldName.equals("id")) {
                    entry.id = Integer.valueOf(value);
                } else if (fieldName.equals("image_id")) {
                    entry.imageId = Integer.valueOf(value);
                } else if (fieldName.equals("content")) {
                    entry.content = value;
                } else if (fieldName.equals("sub_comment")) {
                    entry.subComment = value;
                } else if (fieldName.equals("detail_image_id")) {
                    entry.detailImageId = Integer.valueOf(value);
                    // Any of the four detail fields sets hasDetail, even when its value is empty.
                    entry.hasDetail = true;
                } else if (fieldName.equals("detail_title")) {
                    entry.detailTitle = value;
                    entry.hasDetail = true;
                } else if (fieldName.equals("detail_content")) {
                    entry.detailContent = value;
                    entry.hasDetail = true;
                } else if (fieldName.equals("detail_sub_comment")) {
                    entry.detailSubComment = value;
                    entry.hasDetail = true;
                } else if (fieldName.equals("sort_order")) {
                    entry.sortOrder = value;
                } else if (fieldName.equals("delete_flag")) {
                    // Any text other than "0", including "" or "false", marks the entry deleted.
                    entry.deleted = (value.equals("0")) ? false : true;
                } else if (fieldName.equals("target")) {
                    entry.target = value;
                } else if (fieldName.equals("target_url")) {
                    entry.targetUrl = value;
                } else if (fieldName.equals("phone_numbers")) {
                    entry.phoneNumbers = value;
                } else if (fieldName.equals("shop_names")) {
                    entry.shopNames = value;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * One menu item whose fields are written directly by the enclosing parser and read back only
     * through getters. id stays -1 until an "id" field is read.
     */
    public class MenuEntry {
        private int id = -1;
        private int imageId = 0;
        private String content = "";
        private String subComment = "";
        private boolean hasDetail = false;
        private int detailImageId;
        private String detailTitle = "";
        private String detailContent = "";
        private String detailSubComment = "";
        private String target = "";
        private String targetUrl = "";
        private String sortOrder;
        private boolean deleted;
        private String phoneNumbers = "";
        private String shopNames = "";

        public int getId() {
            return id;
        }

        public int getImageId() {
            return imageId;
        }

        public String getContent() {
            return content;
        }

        public String getSubComment() {
            return subComment;
        }

        public boolean hasDetail() {
            return hasDetail;
        }

        public int getDetailImageId() {
            return detailImageId;
        }

        public String getDetailTitle() {
            return detailTitle;
        }

        public String getDetailContent() {
            return detailContent;
        }

        public String getDetailSubComment() {
            return detailSubComment;
        }

        public String getTarget() {
            return target;
        }

        public String getTargetUrl() {
            return targetUrl;
        }

        public String getPhoneNumbers() {
            return phoneNumbers;
        }

        public String getShopNames() {
            return shopNames;
        }
    }

    @Override
    protected void endTag(String tagName) {
        // Commits only if an id was read for this root. A root without an id is left out of
        // sortOrders and rootNames, although its menus stay in menusByRoot under its name.
        if (tagName.equals("root") && currentRootId != -1) {
            sortOrders.put(currentRootId, currentSortOrder);
            rootNames.put(currentRootId, currentRootName);
            currentRootId = -1;
            currentSortOrder = -1;
            currentRootName = null;
        }
    }

    public ArrayList<Integer> getRootIds() {
        return this.rootIds;
    }

    public ArrayList<Integer> getImageIds() {
        return imageIds;
    }

    /**
     * Orders root ids by their sort-order values. It never returns 0 (a tie gives 1), so two roots
     * with equal sort orders both stay in a TreeMap built from it instead of one replacing the
     * other.
     */
    private class ValueComparator implements Comparator {
        Map<Integer, Integer> values;

        public ValueComparator(Map<Integer, Integer> values) {
            this.values = values;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareValues((Integer) o1, (Integer) o2);
        }

        public int compareValues(Integer lhs, Integer rhs) {
            // values.get results are unboxed, so both ids must be keys in the map; an id missing
            // from it throws NullPointerException.
            return values.get(lhs) >= values.get(rhs) ? 1 : -1;
        }
    }

    /**
     * Keys stay root ids, but iteration follows ascending sort order: with sortOrders {7=2, 9=1}
     * the order is 9, then 7. Ties keep the order in which putAll meets them.
     */
    public void sortRoots() {
        ValueComparator vc = new ValueComparator(sortOrders);
        this.sortedOrders = new TreeMap<Integer, Integer>(vc);
        this.sortedOrders.putAll(sortOrders);
    }

    /**
     * Goes from position to id to name to list. An out-of-range index gives a new empty list;
     * otherwise the result is whatever menusByRoot holds for the name, which may be null.
     */
    public ArrayList<MenuEntry> getMenusForRoot(int index) {
        if (rootIds.size() <= index)
            return new ArrayList<MenuEntry>();
        int rootId = rootIds.get(index);
        String name = rootNames.get(rootId);
        return menusByRoot.get(name);
    }

}
