package scan.qr.core;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the QR scanner library (a ZXing-style capture screen; the camera device). It opens no camera:
 * startScan asks for a result with an Intent of action ACTION that carries the options as extras, and
 * parseActivityResult reads the scanned text from the result's SCAN_RESULT extra, as ZXing's
 * IntentIntegrator does.
 */
public final class QrScanner {
    public static final String ACTION = "scan.qr.core.SCAN";
    public static final String SCAN_RESULT = "SCAN_RESULT";
    public static final int REQUEST_CODE = 0x0000c0de;

    private final Activity activity;
    private final Intent intent = new Intent(ACTION);

    public QrScanner(Activity activity) {
        this.activity = activity;
    }

    public void setLogo(int drawableRes) { intent.putExtra("LOGO", drawableRes); }
    public void setFrameColor(String color) { intent.putExtra("FRAME_COLOR", color); }
    public void setMaskColor(String color) { intent.putExtra("MASK_COLOR", color); }
    public void setPrompt(String prompt) { intent.putExtra("PROMPT_MESSAGE", prompt); }
    public void setBeepEnabled(boolean enabled) { intent.putExtra("BEEP_ENABLED", enabled); }

    public void startScan(ScanFormat format) {
        activity.startActivityForResult(new Intent(intent).putExtra("SCAN_FORMATS", format.name()), REQUEST_CODE);
    }

    /** Null when the result is not this scanner's; contents null when the scan was cancelled. */
    public static Result parseActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) return null;
        return new Result(resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra(SCAN_RESULT) : null);
    }

    public static final class Result {
        private final String contents;

        Result(String contents) {
            this.contents = contents;
        }

        public String getContents() { return contents; }
    }
}
