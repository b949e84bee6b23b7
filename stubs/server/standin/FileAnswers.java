/*
 * Stand-in for the app's server (part of stubs/server): the files it serves besides the API:
 * the encrypted settings files, the common and template zips built from the art folder, the
 * shop CSV, server images (uploaded or art) and member icons, and the car_info (badge) answer.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class FileAnswers {

    /** CSV columns, in the order the app's importer reads them (20 fields). */
    private static final String[] CSV_HEADER = {
            "id", "name", "kana", "lat", "lng", "shop_code", "address", "tel", "business_hours",
            "holiday", "url", "image_url", "comment", "access", "parking", "area", "prefecture",
            "category_id", "released_at", "updated_at"};
    /** Data keys of each CSV column (a shop of data.shops uses the API's element names). */
    private static final String[] CSV_KEYS = {
            "id", "shop_name", "kana", "latitude", "longitude", "shop_code", "shop_address", "shop_tel",
            "shop_open_hours", "shop_holiday", "shop_url", "image_url", "shop_explain", "access",
            "parking", "area", "prefecture", "category_id", "released_at", "updated_at"};
    /** Id lists of one car_info &lt;member&gt; (shop/CarInfo.java). */
    private static final String[] BADGE_LISTS = {
            "coupon_ids", "news_ids", "history_ids", "stamp_ids", "ticket_ids", "timeline_ids"};

    private final JsonObject data;
    private final Path artDir;

    FileAnswers(JsonObject data, Path artDir) {
        this.data = data;
        this.artDir = artDir;
    }

    // ---- settings files

    /**
     * template/&lt;appId&gt;/&lt;name&gt;_&lt;appId&gt;.dat: data.settings (app_setting) or
     * data.customize (app_customize) as JSON, encrypted AES/CBC/PKCS5Padding with the app's key
     * and IV. Null (404) for another app, another name, or a customize that data does not hold.
     */
    byte[] settingsFile(String appId, String name) throws GeneralSecurityException {
        if (!appId.equals(StandInServer.appId(data))) return null;
        String key;
        if (name.equals("app_setting")) key = "settings";
        else if (name.equals("app_customize")) key = "customize";
        else return null;
        JsonElement json = data.get(key);
        if (json == null || !json.isJsonObject()) return null;
        return encrypt(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static byte[] encrypt(byte[] plain) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(StandInServer.CRYPT_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(StandInServer.CRYPT_IV.getBytes(StandardCharsets.UTF_8)));
        return cipher.doFinal(plain);
    }

    // ---- zips

    /**
     * A zip of every file of the art folder, twice: under &lt;top&gt;/&lt;lang&gt;/ and under
     * &lt;top&gt;/common/ (top is "common" for common.zip, "template" for template.zip). Entries
     * are stored (PNGs do not shrink), with a fixed time, in name order, so the same art gives the
     * same bytes and the same md5.
     */
    byte[] artZip(String top, String lang) throws IOException {
        List<String> files = artFiles();
        TreeSet<String> dirs = new TreeSet<>();
        for (String prefix : new String[]{top + "/" + lang + "/", top + "/common/"}) {
            dirs.add(top + "/");
            dirs.add(prefix);
            for (String f : files) {
                int slash = f.lastIndexOf('/');
                while (slash > 0) {
                    dirs.add(prefix + f.substring(0, slash + 1));
                    slash = f.lastIndexOf('/', slash - 1);
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String dir : dirs) put(zip, dir, new byte[0]);
            for (String prefix : new String[]{top + "/" + lang + "/", top + "/common/"}) {
                for (String f : files) put(zip, prefix + f, Files.readAllBytes(artDir.resolve(f)));
            }
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] content) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        CRC32 crc = new CRC32();
        crc.update(content);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(content.length);
        entry.setCompressedSize(content.length);
        entry.setCrc(crc.getValue());
        entry.setTime(946684800000L); // 2000-01-01
        zip.putNextEntry(entry);
        zip.write(content);
        zip.closeEntry();
    }

    /** The bytes a zip's files take once unpacked: the sum of its entries' uncompressed sizes. */
    static long unpackedSize(byte[] zip) throws IOException {
        long size = 0;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            while (in.getNextEntry() != null) size += in.readAllBytes().length;
        }
        return size;
    }

    /** The art files, as paths relative to the art folder with "/", sorted. */
    List<String> artFiles() throws IOException {
        List<String> names = new ArrayList<>();
        if (!Files.isDirectory(artDir)) return names;
        try (Stream<Path> walk = Files.walk(artDir)) {
            walk.filter(Files::isRegularFile).forEach(p -> names.add(artDir.relativize(p).toString().replace('\\', '/')));
        }
        names.sort(null);
        return names;
    }

    static String md5Hex(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- shop CSV

    /**
     * csv/shop_db.csv: "shop_db,&lt;version&gt;", a header, then one row of 20 fields per shop of
     * data.shops. The version is the first 12 hex digits of the md5 of data.shops, so it changes
     * whenever the shops do. The app's importer splits on commas outside double quotes, so a field
     * holding a comma is quoted, and quotes and line breaks become spaces. Column 5 is the shop's
     * shop code, "" for a shop without one. An image_url missing from the shop is made from its
     * image_id: &lt;base&gt;image/id/&lt;image_id&gt;.
     */
    String shopCsv(String baseUrl) {
        StringBuilder csv = new StringBuilder();
        csv.append("shop_db,").append(shopVersion()).append('\n');
        csv.append(String.join(",", CSV_HEADER)).append('\n');
        for (JsonElement s : ApiAnswers.arr(data, "shops")) {
            if (!s.isJsonObject()) continue;
            JsonObject shop = s.getAsJsonObject();
            List<String> row = new ArrayList<>();
            for (String key : CSV_KEYS) {
                String value = ApiAnswers.str(shop, key, "");
                if (key.equals("image_url") && value.isEmpty()) {
                    String imageId = ApiAnswers.str(shop, "image_id", "");
                    if (!imageId.isEmpty()) value = baseUrl + "image/id/" + imageId;
                }
                row.add(csvField(value));
            }
            csv.append(String.join(",", row)).append('\n');
        }
        return csv.toString();
    }

    String shopVersion() {
        return md5Hex(ApiAnswers.arr(data, "shops").toString().getBytes(StandardCharsets.UTF_8)).substring(0, 12);
    }

    /** A field holding a comma is quoted; quotes and line breaks become spaces. */
    private static String csvField(String value) {
        String field = value.replace('"', ' ').replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ');
        return field.indexOf(',') >= 0 ? '"' + field + '"' : field;
    }

    // ---- images

    /**
     * image/id/&lt;id&gt;: the image IMAGE_REGIST stored as data.uploads["&lt;id&gt;"] (base64),
     * else the art file data.images["&lt;id&gt;"] names, else placeholder/image_&lt;id mod 4&gt;.png.
     * Null (404) for a non-numeric id or a missing file.
     */
    byte[] image(String id) throws IOException {
        if (!id.matches("[0-9]{1,18}")) return null;
        String upload = ApiAnswers.str(ApiAnswers.obj(data, "uploads"), id, null);
        if (upload != null) return Base64.getDecoder().decode(upload);
        String name = ApiAnswers.str(ApiAnswers.obj(data, "images"), id, null);
        if (name == null) name = "placeholder/image_" + (Long.parseLong(id) % 4) + ".png";
        return art(name);
    }

    /**
     * member_icon/id/&lt;userId&gt;: the art file the user's "icon" names, else
     * placeholder/member_icon.png. Null (404) for a user that data does not hold.
     */
    byte[] memberIcon(String userId) throws IOException {
        JsonElement user = ApiAnswers.obj(data, "users").get(userId);
        if (user == null || !user.isJsonObject()) return null;
        return art(ApiAnswers.str(user.getAsJsonObject(), "icon", "placeholder/member_icon.png"));
    }

    private byte[] art(String name) throws IOException {
        Path file = artDir.resolve(name).normalize();
        if (!file.startsWith(artDir.normalize()) || !Files.isRegularFile(file)) return null;
        return Files.readAllBytes(file);
    }

    // ---- car_info

    /**
     * POST car_info/ with the JSON {"&lt;member_key&gt;": "", ...}: one &lt;member&gt; per key, in
     * the posted order (shop/CarInfo.java): member_key, user_id and the six id lists, from
     * data.car_info["&lt;member_key&gt;"] (lists as "1,2" text or JSON arrays), empty when data
     * has none. Null when the body is not a JSON object.
     */
    String carInfo(String body) {
        JsonObject keys;
        try {
            JsonElement parsed = JsonParser.parseString(body);
            if (!parsed.isJsonObject()) return null;
            keys = parsed.getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
        JsonObject known = ApiAnswers.obj(data, "car_info");
        Xml x = new Xml().open("response");
        for (String key : keys.keySet()) {
            JsonObject member = ApiAnswers.obj(known, key);
            x.open("member").leaf("member_key", key).leaf("user_id", ApiAnswers.str(member, "user_id", ""));
            for (String list : BADGE_LISTS) {
                JsonElement ids = member.get(list);
                if (ids != null && ids.isJsonArray()) {
                    List<String> parts = new ArrayList<>();
                    for (JsonElement id : ids.getAsJsonArray()) parts.add(Xml.text(id));
                    x.leaf(list, String.join(",", parts));
                } else {
                    x.leaf(list, Xml.text(ids));
                }
            }
            x.close("member");
        }
        return x.close("response").toString();
    }

    /** key/value path segments: "a/1/b/2" gives {a=1, b=2}; null for an odd count. */
    static Map<String, String> pairs(String path) {
        String[] parts = path.split("/");
        if (parts.length % 2 != 0) return null;
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < parts.length; i += 2) map.put(parts[i], parts[i + 1]);
        return map;
    }
}
