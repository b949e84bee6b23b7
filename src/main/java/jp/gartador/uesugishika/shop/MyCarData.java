package jp.gartador.uesugishika.shop;

import android.graphics.Bitmap;

import java.util.ArrayList;

import jp.gartador.uesugishika.parser.DataParser;

/**
 * Model for the member's registered cars (the answer of the car-info request, MYCAR_GET_INFO_CAR,
 * that RootActivityImpl.CarInfoTask posts). Like ShopCategory, the instance held by the activity
 * is the store, and each car is a child MyCarData.
 * <pre>
 * &lt;response&gt;
 *   &lt;car&gt;
 *     &lt;id&gt;11&lt;/id&gt;&lt;maker&gt;トヨタ&lt;/maker&gt;&lt;name&gt;プリウス&lt;/name&gt;
 *     &lt;first_reg_date&gt;2018/04&lt;/first_reg_date&gt;&lt;number&gt;品川 300 あ 12-34&lt;/number&gt;
 *     &lt;inspection_date&gt;2025/04/30&lt;/inspection_date&gt;
 *   &lt;/car&gt;
 *   ...
 * &lt;/response&gt;
 * </pre>
 * The id is the member's car id (users_car_id of the update request). first_reg_date is shown as
 * it comes; inspection_date ("yyyy/MM/dd" or "yyyy-MM-dd") is split into year, month and day by
 * update.
 */
public class MyCarData extends DataParser {
    private String id = "";
    private String maker = "";
    private String name = "";
    private String firstRegDate = "";
    private String number = "";
    private String inspectionDate = "";
    private int year = 0;
    private int month = 0;
    private int day = 0;
    /**
     * Parsing never sets the image; it stays null until setImage.
     */
    private Bitmap image;

    /**
     * Only the instance held by the activity fills this list. Each child car's own list stays
     * empty.
     */
    private ArrayList<MyCarData> cars = new ArrayList<MyCarData>();

    /**
     * Forgets every car. The old list is emptied first, so callers holding it see it empty.
     */
    public void clear() {
        cars.clear();
        // The old list is emptied first for callers holding it. The new list then keeps later
        // parses from refilling that old list.
        cars = new ArrayList<MyCarData>();
    }

    @Override
    protected void startTag(String tagName) {
        // Each car element opens a new child, and readField writes into the last one opened.
        if (tagName.equals("car")) cars.add(new MyCarData());
    }

    @Override
    protected void readField(String tagName, String fieldName, String value) {
        // A field that comes before any car element is dropped.
        if (!tagName.equals("car") || cars.isEmpty()) return;
        MyCarData car = cars.get(cars.size() - 1);
        if (fieldName.equals("id")) {
            car.id = value;
        } else if (fieldName.equals("maker")) {
            car.maker = value;
        } else if (fieldName.equals("name")) {
            car.name = value;
        } else if (fieldName.equals("first_reg_date")) {
            car.firstRegDate = value;
        } else if (fieldName.equals("number")) {
            car.number = value;
        } else if (fieldName.equals("inspection_date")) {
            car.inspectionDate = value;
        }
    }

    @Override
    protected void endTag(String tagName) {
        // A car without an id cannot be told apart from the others (its image and dates are kept
        // under the id).
        if (tagName.equals("car") && !cars.isEmpty() && cars.get(cars.size() - 1).id.length() == 0) {
            cars.remove(cars.size() - 1);
        }
    }

    /**
     * Splits each car's inspection date into year, month and day; a date that is not three
     * numbers leaves them 0.
     */
    public void update() {
        for (MyCarData car : cars) {
            // "2025/04/30" and "2025-04-30" both give 2025, 4, 30. Parts after the third are not
            // read.
            String[] parts = car.inspectionDate.split("[/-]");
            try {
                car.year = Integer.parseInt(parts[0].trim());
                car.month = Integer.parseInt(parts[1].trim());
                car.day = Integer.parseInt(parts[2].trim());
            } catch (RuntimeException e) {
                car.year = 0;
                car.month = 0;
                car.day = 0;
            }
        }
    }

    public ArrayList<MyCarData> getCars() {
        return cars;
    }

    public String getId() {
        return id;
    }

    /** Same as getId. */
    public String getCarId() {
        return id;
    }

    public String getMaker() {
        return maker;
    }

    public String getName() {
        return name;
    }

    public String getFirstRegDate() {
        return firstRegDate;
    }

    public String getNumber() {
        return number;
    }

    /** Year of the inspection expiry (shaken) date. */
    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    /** The image the member picked for this car. */
    public void setImage(Bitmap image) {
        this.image = image;
    }
}
