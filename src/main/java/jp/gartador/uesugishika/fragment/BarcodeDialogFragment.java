/*
 * Builds the barcode dialog's view in code: a white vertical layout holding the barcode image and
 * the number printed under it. barcode() chooses the format and the exact string to encode, and
 * encode() turns ZXing's BitMatrix into a bitmap. When encoding fails, encode() returns null and
 * barcode() tries again with CODE_128. onDismiss clears the showing flags on the member screen and
 * its card adapter.
 */
package jp.gartador.uesugishika.fragment;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import jp.gartador.uesugishika.R;
import jp.gartador.uesugishika.RootActivityImpl;

/**
 * The barcode of a member card, enlarged for a reader (MemberCardNewFragment2, MemberCardAdapter).
 * Arguments: MEMBERSHIP_NUMBER, the number to show (without it, the member's own number padded to
 * seven digits), and POSITION, the card's place in the pager: 0 is the member's own card, drawn as
 * CODE_128; the others use R.string.barcode_type like the card does ("1" EAN-13, "2" CODABAR,
 * else CODE_128), falling back to CODE_128 for a number that format cannot hold. A tap closes
 * the dialog; closing it lets the card screen open it again. A plain dialog, without a title.
 */
public class BarcodeDialogFragment extends DialogFragment {

    public static BarcodeDialogFragment newInstance() {
        return new BarcodeDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog's content is set, which
        // happens only after this method returns the view.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        RootActivityImpl activity = (RootActivityImpl) getActivity();
        // With no arguments bundle, an empty one makes position 0 and a null number, so the dialog
        // shows the member's own number as CODE_128.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        int position = args.getInt("POSITION", 0);
        String number = args.getString("MEMBERSHIP_NUMBER");
        if (number == null) {
            // Example: member number 1234 becomes "0001234".
            number = String.format("%1$07d", RootActivityImpl.userInfo.getMemberNumber());
        }

        // Example: on a 1080-pixel-wide screen, width is 972, so the image is 972 by 324 and the
        // top and bottom padding is 48 each.
        int width = (int) (activity.getScreenWidth() * 0.9);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.setPadding(0, width / 20, 0, width / 20);

        ImageView barcodeView = new ImageView(getActivity());
        barcodeView.setImageBitmap(barcode(number, position));
        // FIT_XY stretches the rendered matrix to fill width by width/3, whatever its own
        // proportions are.
        barcodeView.setScaleType(ImageView.ScaleType.FIT_XY);
        barcodeView.setLayoutParams(new LinearLayout.LayoutParams(width, width / 3));
        layout.addView(barcodeView);

        TextView numberView = new TextView(getActivity());
        numberView.setText("NO. " + number);
        numberView.setTextColor(Color.rgb(14, 14, 14));
        numberView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        numberView.setTextSize(22);
        numberView.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(numberView);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return layout;
    }

    private Bitmap barcode(String number, int position) {
        BarcodeFormat format = BarcodeFormat.CODE_128;
        String value = number;
        if (position > 0) {
            String type = getResources().getString(R.string.barcode_type);
            if (type.equals("1")) {
                format = BarcodeFormat.EAN_13;
            } else if (type.equals("2") && value.length() > 0) {
                // CODABAR needs a start and a stop character from A to D, so any that are missing
                // are added. Example: "12345" becomes "A12345A". The length check above keeps
                // these substring calls from running on an empty string.
                if (!value.substring(value.length() - 1).matches("^[A-D]$")) value = value + "A";
                if (!value.substring(0, 1).matches("^[A-D]$")) value = "A" + value;
                format = BarcodeFormat.CODABAR;
            }
        }
        Bitmap bitmap = encode(value, format);
        // Example: with type "1", a number EAN-13 cannot take makes encode return null, so the
        // plain number is drawn as CODE_128. If that also fails, the image view gets null and
        // stays empty.
        return bitmap != null ? bitmap : encode(number, BarcodeFormat.CODE_128);
    }

    private static Bitmap encode(String value, BarcodeFormat format) {
        BitMatrix matrix;
        try {
            // 1450 by 250 is the size requested from the writer. The bitmap takes the matrix's
            // actual width and height, not these numbers.
            matrix = new MultiFormatWriter().encode(value, format, 1450, 250);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Pixels are stored row by row, so (x, y) lands at y * w + x, the layout setPixels
                // reads with a stride of w.
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        RootActivityImpl activity = (RootActivityImpl) getActivity();
        // The activity can already be gone on dismiss. Otherwise, clearing both flags lets the
        // card screen show the dialog again.
        if (activity != null && activity.memberFragment != null) {
            activity.memberFragment.dialogShowing = false;
            if (activity.memberFragment.getCardAdapter() != null) {
                activity.memberFragment.getCardAdapter().setBarcodeDialogShown(false);
            }
        }
    }
}
