/*
 * Hosts a single-page web app in a WebView that is served only from the bundled index.html, and on
 * a fresh start lays a native logo animation over it until a tap or a timer dismisses it. Every
 * request goes through shouldInterceptRequest, so only the home URL, inline image or font data and
 * same-origin blobs load; all else gets an empty response. The page exports a file through the
 * KingsAndroid bridge: begin or beginExport first, then append once per Base64 chunk, then finish.
 * finish routes the temp file to sharing, to the media gallery for PNG or JPEG, or to a
 * save-document picker. Each route ends in cleanup, which deletes the temp file and clears the
 * exporting flag, and status text is written back into the page element with id status.
 */
package at.belmetro.kingsstudio;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Never fetched from the network: shouldInterceptRequest answers this exact URL from the
     * assets.
     */
    private static final String HOME = "https://app.kings.local/index.html";
    /**
     * Export state shared by the bridge thread, the UI thread and worker threads: the temp file,
     * its open stream, the name and MIME type, the running byte count and the exporting flag,
     * which blocks a second begin until cleanup runs.
     */
    private WebView web; private ValueCallback<Uri[]> picker; private FileOutputStream stream; private File pending; private String exportName, exportMime; private long received; private boolean exporting;
    private FrameLayout intro; private final Handler introHandler = new Handler(Looper.getMainLooper());
    /**
     * Makes dismissIntro act only once, even when the tap and the timer both fire.
     */
    private boolean introClosing = false;
    /**
     * shareExport is chosen per export, and language is set by the page to pick message texts
     * through tr.
     */
    private boolean shareExport; private String language = "en";

    /**
     * Returns the German or pcm text for those two codes; any other value, including the default
     * "en", gives English.
     */
    private String tr(String de, String en, String pcm) {
        return "de".equals(language) ? de : "pcm".equals(language) ? pcm : en;
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(11,32,51));
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(11,32,51));
        root.addView(web,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Pads the root so the WebView stays clear of system bars, display cutout and keyboard.
        // API R and later read the combined typed insets, and older versions use the system window
        // insets. The insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()|WindowInsets.Type.ime());
                v.setPadding(safe.left,safe.top,safe.right,safe.bottom);
            } else {
                v.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        // Makes the listener run now instead of waiting for the next inset change.
        root.requestApplyInsets();
        // JavaScript and DOM storage serve the page, while file access, mixed content and extra
        // windows are turned off.
        WebSettings s=web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(true); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setSupportMultipleWindows(false);
        web.setWebViewClient(new WebViewClient(){
            // Returning null leaves inline data and app-origin blobs to the WebView. HOME is
            // answered from assets, and every other URL, including a failed asset open, gets the
            // empty response from blocked().
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req){
                String u=req.getUrl().toString();
                if(u.startsWith("data:image/")||u.startsWith("data:font/")||u.startsWith("blob:https://app.kings.local/")) return null;
                if(HOME.equals(u)){ try{return new WebResourceResponse("text/html","UTF-8",getAssets().open("index.html"));}catch(IOException e){return blocked();}}
                return blocked();
            }
            // Returning true cancels every navigation, so the page can never leave HOME.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r){return true;}
        });
        web.setWebChromeClient(new WebChromeClient(){
            // A previous callback is answered with null before it is replaced, so each callback
            // gets exactly one answer. If any accepted type starts with image/, the picker is
            // limited to JPEG, PNG and WebP; otherwise any type is allowed. The result arrives in
            // onActivityResult under request code 10.
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> c, FileChooserParams params){
                if(picker!=null) picker.onReceiveValue(null); picker=c;
                Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE);
                boolean image=false; for(String t:params.getAcceptTypes()) if(t.startsWith("image/")) image=true;
                i.setType(image?"image/*":"*/*");
                if(image) i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg","image/png","image/webp"});
                // With no picker app the callback is answered at once so the page is not left
                // waiting.
                try{startActivityForResult(i,10);}catch(ActivityNotFoundException e){picker.onReceiveValue(null);picker=null;message("Keine Dateiauswahl verfügbar.");}
                return true;
            }
        });
        // Registered before loadUrl so the bridge already exists when page scripts run.
        web.addJavascriptInterface(new ExportBridge(), "KingsAndroid");
        web.loadUrl(HOME);
        // Only a fresh start shows the intro; a recreated activity, for example after rotation,
        // goes straight to the page.
        if (state == null) showIntro(root);
    }

    /**
     * Converts density-independent units to pixels, for example Math.round(16 * 2.75) = 44 on a
     * density of 2.75.
     */
    private int dp(int n) { return Math.round(n * getResources().getDisplayMetrics().density); }

    private TextView introText(String value, int size, int color, Typeface font) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(font);
        return view;
    }

    /**
     * Picks the highest refresh-rate mode that has the current physical resolution and a rate of
     * at most 121, and requests it only while animations are enabled; dismissIntro sets the
     * preference back to 0. The overlay is clickable and focusable so it takes touches away from
     * the WebView, and the WebView is hidden from accessibility until the overlay goes. The timer
     * dismisses it after the animation's duration.
     */
    @SuppressWarnings("deprecation")
    private void showIntro(FrameLayout root) {
        Display current = getWindowManager().getDefaultDisplay();
        Display.Mode currentMode = current.getMode();
        Display.Mode best = null;
        for (Display.Mode mode : current.getSupportedModes()) {
            if (mode.getPhysicalWidth() != currentMode.getPhysicalWidth()
                    || mode.getPhysicalHeight() != currentMode.getPhysicalHeight()
                    || mode.getRefreshRate() > 121f) continue;
            if (best == null || mode.getRefreshRate() > best.getRefreshRate()) best = mode;
        }
        if (best != null && ValueAnimator.areAnimatorsEnabled()) {
            WindowManager.LayoutParams state = getWindow().getAttributes();
            state.preferredDisplayModeId = best.getModeId();
            getWindow().setAttributes(state);
        }
        intro = new FrameLayout(this);
        intro.setBackgroundColor(Color.rgb(11,32,51));
        intro.setClickable(true);
        intro.setFocusable(true);
        intro.setContentDescription("KINGS FC Brand Studio. Afrika wird zum vollständigen Logo. Antippen zum Überspringen.");
        root.addView(intro, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        IntroAnimation animation = new IntroAnimation(this);
        intro.addView(animation, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        intro.setOnClickListener(v -> dismissIntro());
        introHandler.postDelayed(this::dismissIntro, animation.duration());
    }

    /**
     * Draws on a virtual 432 by 760 canvas scaled to fit the view, using two path sets from
     * intro-paths.json and two asset fonts, and redraws every frame until t reaches 4.6 seconds.
     */
    private static final class IntroAnimation extends View {
        private final java.util.List<Path> crest = new java.util.ArrayList<>();
        private final java.util.List<Path> africa = new java.util.ArrayList<>();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Typeface head, body;
        /**
         * Read once: with animations disabled, onDraw draws one static frame at t = 3.5 and
         * duration() drops to 900 ms.
         */
        private final boolean animate = ValueAnimator.areAnimatorsEnabled();
        private final long start = SystemClock.uptimeMillis();

        /**
         * Any failure to load a font or the JSON becomes an IllegalStateException, which
         * propagates out of showIntro and therefore out of onCreate.
         */
        IntroAnimation(Context context) {
            super(context);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            head = Typeface.createFromAsset(context.getAssets(), "BarlowCondensed-ExtraBold.ttf");
            body = Typeface.createFromAsset(context.getAssets(), "Inter.ttf");
            try (InputStream input = context.getAssets().open("intro-paths.json")) {
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                // The whole asset is buffered first because JSONObject parses from a complete
                // string.
                for (int count; (count = input.read(chunk)) != -1; ) bytes.write(chunk, 0, count);
                JSONObject data = new JSONObject(bytes.toString("UTF-8"));
                readPaths(data.getJSONArray("crest"), crest);
                readPaths(data.getJSONArray("africa"), africa);
            } catch (Exception error) {
                throw new IllegalStateException("Logo konnte nicht geladen werden", error);
            }
        }

        /**
         * Each item holds a path string d plus an x and y offset. The regex yields only the
         * letters M, C and Z and numbers with an optional minus sign and fraction, so other
         * letters are skipped, not tokenized. For "M10 20C1 2 3 4 5 6Z" the tokens give
         * moveTo(10,20), cubicTo(1,2,3,4,5,6) and close(). A number where a command is expected
         * throws, and too few coordinates raise an index error; both reach the constructor's
         * catch.
         */
        private void readPaths(JSONArray input, java.util.List<Path> target) throws Exception {
            for (int read = 0; read < input.length(); read++) {
                JSONObject item = input.getJSONObject(read);
                Matcher matcher = Pattern
                        .compile("[MCZ]|-?[0-9]+(?:\\.[0-9]+)?")
                        .matcher(item.getString("d"));
                java.util.List<String> tokens = new java.util.ArrayList<>();
                while (matcher.find()) tokens.add(matcher.group());
                Path path = new Path();
                for (int index = 0; index < tokens.size(); ) {
                    String command = tokens.get(index++);
                    if (command.equals("M")) path.moveTo(Float.parseFloat(tokens.get(index++)),
                            Float.parseFloat(tokens.get(index++)));
                    else if (command.equals("C")) path.cubicTo(
                            Float.parseFloat(tokens.get(index++)), Float.parseFloat(tokens.get(index++)),
                            Float.parseFloat(tokens.get(index++)), Float.parseFloat(tokens.get(index++)),
                            Float.parseFloat(tokens.get(index++)), Float.parseFloat(tokens.get(index++)));
                    else if (command.equals("Z")) path.close();
                    else throw new IllegalArgumentException("Unsupported path");
                }
                // The offset moves the finished path, so the coordinates in d stay relative to the
                // item's x and y.
                path.offset((float) item.getDouble("x"), (float) item.getDouble("y"));
                target.add(path);
            }
        }

        /**
         * Matches the 4.6 s cutoff in onDraw, so the timer fires just as the fade-out ends.
         */
        int duration() { return animate ? 4600 : 900; }

        /**
         * Smoothstep: clamps to 0..1, then computes 3x² − 2x³; 0.5 gives 0.5 and 0.25 gives
         * 0.15625.
         */
        private float smooth(float value) {
            float raw = Math.max(0f, Math.min(1f, value));
            return raw * raw * (3f - 2f * raw);
        }

        /**
         * Nothing is drawn at zero alpha. save and restore keep this call's translate and scale
         * from reaching later drawing.
         */
        private void shape(Canvas canvas, java.util.List<Path> paths, float scale, float x, float y, float alpha) {
            if (alpha <= 0f) return;
            canvas.save();
            canvas.translate(x, y);
            canvas.scale(scale, scale);
            paint.setColor(Color.rgb(203,164,77));
            paint.setAlpha(Math.round(255f * alpha));
            for (Path path : paths) canvas.drawPath(path, paint);
            canvas.restore();
        }

        /**
         * Draws one letter at a time so tracking can be added between letters, centred in the
         * 432-unit width. The width is the sum of the glyph widths plus (n − 1) × tracking; "KINGS
         * FC" with tracking 3 adds 21 units. Because ascent is negative, y = baseline − ascent
         * makes the baseline argument act as the top edge of the text.
         */
        private void text(Canvas canvas, String value, float baseline, float size, float tracking, Typeface font, int color, float alpha) {
            if (alpha <= 0f) return;
            paint.setTypeface(font);
            paint.setTextSize(size);
            paint.setColor(color);
            paint.setAlpha(Math.round(255f * alpha));
            float width = (value.length() - 1) * tracking;
            for (int index = 0; index < value.length(); index++) width += paint.measureText(value.substring(index, index + 1));
            float x = (432f - width) / 2f, y = baseline - paint.ascent();
            for (int index = 0; index < value.length(); index++) {
                String letter = value.substring(index, index + 1);
                canvas.drawText(letter, x, y, paint);
                x += paint.measureText(letter) + tracking;
            }
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawColor(Color.rgb(11,32,51));
            float t = animate ? (SystemClock.uptimeMillis() - start) / 1000f : 3.5f;
            // Fits the virtual canvas into the view while keeping its aspect ratio; on 1080 by
            // 1920 pixels, unit = min(2.5, 2.526) = 2.5, and the translate centres the 20 leftover
            // pixels as 10 above and 10 below.
            float unit = Math.min(getWidth() / 432f, getHeight() / 760f);
            canvas.save();
            canvas.translate((getWidth() - 432f * unit) / 2f, (getHeight() - 760f * unit) / 2f);
            canvas.scale(unit, unit);
            // Between t = 0.65 and 2.1, zoom goes from 0 to 1, so scale eases from 1.55 to
            // 0.3489933 and the centre moves from y 320 to 223.1745.
            float zoom = smooth((t - .65f) / 1.45f);
            float scale = 1.55f * (1f - zoom) + .3489933f * zoom;
            float targetY = 223.1745f;
            float centerY = 320f * (1f - zoom) + targetY * zoom;
            // Places path point (367, 224) at horizontal centre 216 and at centerY for any scale,
            // because the screen position is x + 367 × scale.
            float x = 216f - 367f * scale, y = centerY - 224f * scale;
            // Between t = 1 and 2.1, the crest fades in while the africa paths fade out; the
            // africa paths also fade in over the first 0.3 s, and out fades everything between 4.1
            // and 4.6.
            float reveal = smooth((t - 1f) / 1.1f);
            float out = 1f - smooth((t - 4.1f) / .5f);
            shape(canvas, crest, scale, x, y, reveal * out);
            shape(canvas, africa, scale, x, y, (1f - reveal) * smooth(t / .3f) * out);
            // The title rises 7 units while it fades in from 2.1 to 2.6 s; the subtitle fades in
            // from 2.55 to 3.05 s.
            float word = smooth((t - 2.1f) / .5f);
            text(canvas, "KINGS FC", 510f + (1f - word) * 7f, 44f, 3f, head, Color.rgb(203,164,77), word * out);
            text(canvas, "BRAND STUDIO", 575f, 14f, 3f, body, Color.rgb(250,250,245), smooth((t - 2.55f) / .5f) * out);
            canvas.restore();
            // Only animated mode schedules further frames, and only until 4.6 s; static mode draws
            // once.
            if (animate && t < 4.6f) postInvalidateOnAnimation();
        }
    }

    /**
     * Clears the display-mode preference and removes the pending timer so it cannot fire after a
     * tap. The overlay is kept in a local because intro is set to null when it is removed. It
     * fades out over 250 ms, or is removed at once with animations off, and the WebView returns to
     * accessibility.
     */
    private void dismissIntro() {
        if (intro == null || introClosing) return;
        introClosing = true;
        WindowManager.LayoutParams state = getWindow().getAttributes();
        state.preferredDisplayModeId = 0;
        getWindow().setAttributes(state);
        introHandler.removeCallbacksAndMessages(null);
        FrameLayout view = intro;
        Runnable remove = () -> {
            if (view.getParent() instanceof ViewGroup)
                ((ViewGroup) view.getParent()).removeView(view);
            intro = null;
            web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        };
        if (ValueAnimator.areAnimatorsEnabled()) view.animate().alpha(0f).setDuration(250).withEndAction(remove).start();
        else remove.run();
    }
    /**
     * An empty text/plain body, so a blocked request loads nothing.
     */
    private WebResourceResponse blocked(){return new WebResourceResponse("text/plain","UTF-8",new ByteArrayInputStream(new byte[0]));}
    /**
     * Posts to the UI thread because callers include the bridge thread and worker threads.
     * JSONObject.quote turns the text into a JavaScript string literal.
     */
    private void message(String m){runOnUiThread(()->web.evaluateJavascript("document.getElementById('status').textContent="+JSONObject.quote(m),null));}

    /**
     * Methods the page calls as KingsAndroid. They arrive off the UI thread, so the export methods
     * are synchronized on this bridge instance.
     */
    public class ExportBridge {
        /**
         * Switches to the UI thread before calling UpdateChecker.
         */
        @JavascriptInterface public void updates(){ runOnUiThread(()->UpdateChecker.showGateway(MainActivity.this)); }
        /**
         * Only de, en and pcm are accepted; other codes are ignored.
         */
        @JavascriptInterface public void language(String code){ if(code.equals("de")||code.equals("en")||code.equals("pcm")) language=code; }
        /**
         * The share flag is set after begin because begin resets it to false.
         */
        @JavascriptInterface public synchronized boolean beginExport(String n,String m,boolean share){ if(!begin(n,m))return false; shareExport=share; return true; }
        @JavascriptInterface public synchronized boolean begin(String n,String m){
            // Refused while an export is active. The name must be 1 to 120 letters, digits, dots,
            // underscores or hyphens, so it cannot hold a path separator. The MIME type must be
            // PNG, JPEG, SVG, JSON or PDF.
            if(exporting)return false; if(!n.matches("[A-Za-z0-9._-]{1,120}")||!m.matches("image/(png|jpeg|svg\\+xml)|application/(json|pdf)"))return false;
            // Opens a fresh temp file in the cache directory and resets the byte counter; an
            // IOException undoes the partial setup through cleanup.
            try{pending=File.createTempFile("kings-export-",".tmp",getCacheDir());stream=new FileOutputStream(pending);exportName=n;exportMime=m;received=0;exporting=true;shareExport=false;return true;}catch(IOException e){cleanup();return false;}
        }
        @JavascriptInterface public synchronized boolean append(String c){
            // Each chunk may be at most 400000 Base64 characters, and the decoded total may be at
            // most 64 MiB, which is 67108864 bytes. Going over the limit or failing to decode
            // aborts the whole export through cleanup, and every later append then returns false.
            if(!exporting||stream==null||c.length()>400000)return false; try{byte[]b=Base64.decode(c,Base64.DEFAULT);received+=b.length;if(received>64L*1024*1024){cleanup();return false;}stream.write(b);return true;}catch(Exception e){cleanup();return false;}
        }
        @JavascriptInterface public synchronized void finish(){
            // Closing first flushes all bytes before another thread reads the pending file.
            // exporting stays true until the chosen route calls cleanup, so no new export can
            // begin meanwhile.
            if(!exporting||stream==null)return;try{stream.close();stream=null;}catch(IOException e){cleanup();message("Export fehlgeschlagen.");return;}
            runOnUiThread(()->{
                if(shareExport){shareFile();return;}
                // PNG and JPEG go to the gallery. Below API Q they need WRITE_EXTERNAL_STORAGE,
                // and saving resumes in onRequestPermissionsResult under code 12. SVG, JSON and
                // PDF go to the document picker.
                if(exportMime.equals("image/png")||exportMime.equals("image/jpeg")){
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q&&checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},12);return;}
                    saveGallery();
                }else saveDocument();
            });
        }
        @JavascriptInterface public synchronized void cancel(){cleanup();}
    }

    /**
     * The suggested name and MIME type go to the system create-document screen; the temp file is
     * kept until onActivityResult handles code 11.
     */
    private void saveDocument(){
        Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType(exportMime);i.putExtra(Intent.EXTRA_TITLE,exportName);
        try{startActivityForResult(i,11);}catch(ActivityNotFoundException e){cleanup();message(tr("Keine Speicher-Auswahl verfügbar.", "No file picker available.", "No file picker dey available."));}
    }

    /**
     * A null stream becomes an IOException so each caller handles it as a failed export; the copy
     * uses a 32 KiB buffer.
     */
    private void copyExport(OutputStream out) throws IOException {
        if (out == null) throw new IOException("No output");
        try (FileInputStream in = new FileInputStream(pending)) {
            byte[] b = new byte[32768];
            for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n);
        }
    }

    /**
     * Runs on a worker thread. The current milliseconds are inserted before the last dot, so
     * "logo.png" becomes "logo-<millis>.png", and a name with no dot is left as it is.
     */
    private void saveGallery() {
        new Thread(() -> {
            Uri uri = null;
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME,
                        exportName.replaceFirst("\\.(?=[^.]*$)", "-" + System.currentTimeMillis() + "."));
                values.put(MediaStore.MediaColumns.MIME_TYPE, exportMime);
                // From API Q the entry goes into a named Pictures album and is marked pending
                // until all bytes are written, then cleared to 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/KINGS FC Studio");
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                }
                uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IOException();
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    copyExport(out);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues ready = new ContentValues();
                    ready.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    getContentResolver().update(uri, ready, null, null);
                }
                message(tr("In Galerie gespeichert.", "Saved to gallery.", "Saved for gallery."));
            } catch (Exception e) {
                // Deletes the half-written media row so no empty entry is left in the gallery;
                // cleanup runs on success and on failure alike.
                if (uri != null) getContentResolver().delete(uri, null, null);
                message(tr("Galerie-Export fehlgeschlagen. Bitte erneut versuchen.", "Gallery export failed. Please try again.", "Gallery export no work. Try again."));
            } finally {
                cleanup();
            }
        }).start();
    }

    /**
     * Copies the export into cache/shared, because cleanup deletes the temp file before the
     * receiving app reads it. Copies older than 86,400,000 ms, which is 24 hours, are deleted
     * first, and the millisecond prefix keeps names distinct.
     */
    private void shareFile() {
        new Thread(() -> {
            try {
                File root = new File(getCacheDir(), "shared");
                root.mkdirs();
                File[] old = root.listFiles();
                if (old != null) for (File f : old)
                    if (System.currentTimeMillis() - f.lastModified() > 86_400_000L) f.delete();
                File out = new File(root, System.currentTimeMillis() + "-" + exportName);
                try (OutputStream stream = new FileOutputStream(out)) {
                    copyExport(stream);
                }
                // The URI uses the package name plus ".exports" as authority and the copy's file
                // name as path.
                Uri uri = Uri.parse("content://" + getPackageName() + ".exports/" + out.getName());
                // Copied to a local because exportMime can change once cleanup lets a new export
                // begin.
                String mime = exportMime;
                runOnUiThread(() -> {
                    try {
                        Intent send = new Intent(Intent.ACTION_SEND);
                        send.setType(mime);
                        send.putExtra(Intent.EXTRA_STREAM, uri);
                        // ClipData together with the read flag gives the chosen app permission to
                        // read the URI.
                        send.setClipData(ClipData.newRawUri("KINGS FC export", uri));
                        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(send, tr("Teilen", "Share", "Share")));
                        message(tr("Teilen geöffnet.", "Share sheet opened.", "Choose where you wan share am."));
                    } catch (ActivityNotFoundException e) {
                        message(tr("Keine App zum Teilen verfügbar.", "No sharing app available.", "No app dey to share am."));
                    }
                });
            } catch (Exception e) {
                message(tr("Teilen fehlgeschlagen.", "Sharing failed.", "Sharing no work."));
            } finally {
                cleanup();
            }
        }).start();
    }

    /**
     * Acts only if the export is still active; a denial falls back to the document picker.
     */
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code == 12 && exporting) {
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) saveGallery();
            else {
                message(tr("Keine Galerie-Berechtigung. Bitte Datei speichern.",
                        "Gallery permission denied. Choose a file location.",
                        "Gallery permission no dey. Choose where to save file."));
                saveDocument();
            }
        }
    }

    /**
     * Closes the stream, ignoring errors, deletes the temp file and clears exporting; repeated
     * calls do nothing further.
     */
    private synchronized void cleanup(){try{if(stream!=null)stream.close();}catch(IOException e){}stream=null;if(pending!=null)pending.delete();pending=null;exporting=false;}
    /**
     * Code 10 returns the single picked URI, or null on cancel, to the page's chooser callback.
     */
    @Override protected void onActivityResult(int code, int result, Intent data){
        super.onActivityResult(code,result,data);
        if(code==10&&picker!=null){picker.onReceiveValue(result==RESULT_OK&&data!=null&&data.getData()!=null?new Uri[]{data.getData()}:null);picker=null;}
        if(code==11){
            // A cancelled save discards the export.
            if(result!=RESULT_OK||data==null||data.getData()==null){cleanup();message("Speichern abgebrochen.");return;}
            // The file is captured in a local before the worker starts. Mode "wt" truncates the
            // chosen document so no old bytes remain after the new content.
            Uri uri=data.getData(); File f=pending;
            new Thread(()->{
                try(InputStream in=new FileInputStream(f);OutputStream out=getContentResolver().openOutputStream(uri,"wt")){
                    if(out==null)throw new IOException(); byte[]b=new byte[32768];int n;while((n=in.read(b))!=-1)out.write(b,0,n); message("Datei gespeichert.");
                }catch(Exception e){message("Datei konnte nicht gespeichert werden. Bitte erneut exportieren.");}
                finally{cleanup();}
            }).start();
        }
    }
    /**
     * Asks before closing; the negative button only dismisses the dialog.
     */
    @Override public void onBackPressed(){
        new AlertDialog.Builder(this)
            .setTitle(tr("Studio schließen?", "Close Studio?", "Close Studio?"))
            .setMessage(tr("Ungespeicherte Änderungen gehen verloren. Speichere zuerst dein Projekt.", "Unsaved changes will be lost. Save your project first.", "Changes wey you never save go lost. Save project first."))
            .setPositiveButton(tr("Schließen", "Close", "Close"), (d,w)->finish())
            .setNegativeButton(tr("Weiterarbeiten", "Keep editing", "Continue to edit"),null)
            .show();
    }
    /**
     * Cancels the intro timer and fade, answers any open chooser with null, discards an unfinished
     * export, then removes the bridge and destroys the WebView before the superclass teardown.
     */
    @Override protected void onDestroy(){introHandler.removeCallbacksAndMessages(null);if (intro != null) intro.animate().cancel();if(picker!=null)picker.onReceiveValue(null);cleanup();if(web!=null){web.removeJavascriptInterface("KingsAndroid");web.destroy();}super.onDestroy();}
}
