/*
 * Hosts a local web page full-screen in a WebView and acts as its native side: it serves bundled
 * or updated site files through a fake HTTPS host, injects a content policy and a host script into
 * the home page, and answers JSON messages that arrive either from a web message listener or from
 * a prompt call. Page state is pulled every 30 seconds, on page load, on pause and on exit,
 * filtered and written to settings.json, and served back at /native/state.json. A single
 * background executor does all file work, update jobs, exports and audio imports, and posts
 * results back to the UI thread. Update work is guarded by an atomic flag.
 */
package com.garrelin.prayertv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.AtomicFile;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
 private static final String HOST = "appassets.androidplatform.net";
 private static final String HOME = "https://" + HOST + "/assets/site/index.html";
 /**
  * Upper bound of 16,777,216, used as a character limit on incoming messages and as a byte limit
  * on the filtered settings written to disk.
  */
 private static final int MAX_STATE = 16 * 1024 * 1024;
 /**
  * Request codes that let onActivityResult tell the page's file chooser, a backup save and an
  * audio import apart.
  */
 private static final int IMPORT_FILE = 40;
 private static final int EXPORT_FILE = 41;
 private static final int IMPORT_AUDIO = 42;
 private WebView web;
 /**
  * Pending file-input callback from the page. It is answered with null before being replaced or on
  * destroy, so the page is not left waiting.
  */
 private ValueCallback<Uri[]> chooser;
 /**
  * A non-null pendingExport means a save dialog is open, and beginExport refuses to start another
  * until onActivityResult clears it.
  */
 private byte[] pendingExport;
 private String pendingName, pendingMime, audioTarget;
 /**
  * One thread, so settings writes, exports and imports run one at a time in submission order.
  */
 private final ExecutorService files = Executors.newSingleThreadExecutor();
 private final Handler handler = new Handler(Looper.getMainLooper());
 private NativeUpdates updates;
 private final AtomicBoolean updateBusy = new AtomicBoolean(false);
 /**
  * True only after the home page has finished loading. It gates every call into page JavaScript
  * and is reset before an update reload.
  */
 private boolean pageReady = false;
 private AlertDialog updateDialog;
 /**
  * Re-posts itself every 30,000 ms to save page state. onDestroy removes it with all other handler
  * callbacks.
  */
 private final Runnable checkpoint = new Runnable() {
  @Override
  public void run() {
   snapshot();
   handler.postDelayed(this, 30_000);
  }
 };

 /**
  * Injected as a meta tag into index.html. connect-src lists the only remote origins the page's
  * scripts may contact.
  */
 private static final String SITE_CSP =
  "default-src 'self'; script-src 'self' 'unsafe-inline'; style-src 'self' 'unsafe-inline'; "
  + "img-src 'self' data: blob:; font-src 'self' data:; media-src 'self' data: blob:; "
  + "connect-src 'self' https://updates.example https://api.open-meteo.com https://geocoding-api.open-meteo.com "
  + "https://api.aladhan.com; frame-src 'none'; object-src 'none'; base-uri 'self'; form-action 'none'";

 @Override
 public void onCreate(Bundle saved) {
  super.onCreate(saved);
  getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  fullscreen();
  // The WebView constructor throws when the system component is missing. In that case a text
  // message replaces the page and onCreate returns with web still null, which is why the lifecycle
  // methods check web before using it.
  try {
   web = new WebView(this);
  } catch (RuntimeException unavailable) {
   TextView message = new TextView(this);
   message.setText("مكوّن عرض صفحات Android غير متاح على هذا الجهاز. حدّث Android System WebView ثم افتح التطبيق مجدداً.");
   message.setTextColor(0xffffffff);
   message.setBackgroundColor(0xff031317);
   message.setTextSize(24);
   message.setGravity(Gravity.CENTER);
   message.setPadding(48,48,48,48);
   setContentView(message);
   return;
  }
  web.setBackgroundColor(0xff031317);
  setContentView(web);
  WebSettings s = web.getSettings();
  s.setJavaScriptEnabled(true);
  s.setDomStorageEnabled(true);
  s.setMediaPlaybackRequiresUserGesture(false);
  // File URLs are off because site files come through the asset loader instead. Content access
  // stays on.
  s.setAllowFileAccess(false);
  s.setAllowContentAccess(true);
  s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
  s.setSupportMultipleWindows(false);
  s.setJavaScriptCanOpenWindowsAutomatically(false);
  s.setTextZoom(100);
  s.setBuiltInZoomControls(false);
  s.setUseWideViewPort(true);
  // If update storage cannot be prepared, updates stays null and every update path checks for
  // that, so the bundled site still runs.
  try {
   updates = new NativeUpdates(this);
  } catch (Exception unavailable) {
   toast("سيعمل الإصدار المضمن؛ تعذر تجهيز مساحة التحديث");
  }

  final WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
   .addPathHandler("/assets/site/", this::siteResource)
   .addPathHandler("/native/", this::nativeResource)
   .build();

  // Messages on this channel count only when they come from the main frame and NativePagePolicy
  // accepts both the current URL and the origin. Without the feature, messages arrive only through
  // the prompt path below.
  if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
   WebViewCompat.addWebMessageListener(web, "GarrelinAndroid",
    Collections.singleton("https://" + HOST), (view, message, origin, main, replier) -> {
     if (main && NativePagePolicy.acceptsPrompt(view.getUrl(), origin.toString())) {
      handleMessage(message.getData());
     }
    });
  }

  web.setWebViewClient(new WebViewClient() {
   @Override
   public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    Uri uri = request.getUrl();
    // Requests to other hosts that are not HTTPS get a 403. HTTPS ones go to the network, where
    // the injected policy restricts them.
    if (!HOST.equals(uri.getHost())) {
     if (!"https".equals(uri.getScheme())) return response(403, "text/plain", "Blocked");
     // Other HTTPS requests load normally.
     return null;
    }
    String path = uri.getPath();
    // The three sound paths are checked before the loader so that a recording imported by the user
    // replaces the bundled file.
    if ("/assets/site/audio/adhan.mp3".equals(path)) return audioResource("adhan");
    if ("/assets/site/audio/fajr.mp3".equals(path)) return audioResource("fajr");
    if ("/assets/site/audio/iqama.mp3".equals(path)) return audioResource("iqama");
    WebResourceResponse local = loader.shouldInterceptRequest(uri);
    // Paths on the local host that the loader does not map get a 404 and never reach the network.
    return local != null ? local : response(404, "text/plain", "Not found");
   }
   @Override
   public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    // data: URLs are treated as file exports. Any other navigation that is not the home page is
    // cancelled by returning true. The two overloads cover both the newer request-based callback
    // and the older string-based one.
    if (request.getUrl().toString().startsWith("data:")) { exportDataUrl(request.getUrl().toString()); return true; }
    return !NativePagePolicy.isHome(request.getUrl().toString());
   }
   @Override
   public boolean shouldOverrideUrlLoading(WebView view, String url) {
    if (url.startsWith("data:")) { exportDataUrl(url); return true; }
    return !NativePagePolicy.isHome(url);
   }
   @Override
   public void onPageFinished(WebView view, String pageUrl) {
    // Only the home page marks the page ready. The state is then saved at once and the current
    // update status is pushed to the page.
    if (NativePagePolicy.isHome(pageUrl)) {
     pageReady = true;
     snapshot();
     if (updates != null) {
      try { updateEvent(updates.status()); } catch (Exception ignored) {}
     }
    }
   }
  });
  web.setWebChromeClient(new WebChromeClient() {
   @Override public boolean onJsAlert(WebView v,String u,String message,JsResult result){
    new AlertDialog.Builder(MainActivity.this).setMessage(message)
     .setPositiveButton("موافق", (d,w)->result.confirm()).setOnCancelListener(d->result.cancel()).show();
    return true;
   }
   @Override public boolean onJsConfirm(WebView v,String u,String message,JsResult result){
    new AlertDialog.Builder(MainActivity.this).setMessage(message)
     .setPositiveButton("موافق", (d,w)->result.confirm())
     .setNegativeButton("إلغاء", (d,w)->result.cancel()).setOnCancelListener(d->result.cancel()).show();
    return true;
   }
   @Override public boolean onJsPrompt(WebView v,String u,String message,String value,JsPromptResult result){
    // Prompts carrying the native marker are a message channel, not a dialog. Only this WebView
    // with an accepted URL is handled, and handleMessage gets the text after the marker.
    if (NativePagePolicy.isNativeMessage(message)) {
     if (v == web && NativePagePolicy.acceptsPrompt(v.getUrl(), u)) {
      // Skip the native message prefix.
      try { handleMessage(message.substring(NativePagePolicy.PREFIX.length())); }
      finally { result.confirm(""); }
     } else {
      result.cancel();
     }
     return true;
    }
    // Ordinary prompts get an input box, masked as a password when the message contains the
    // password word or PIN.
    EditText input=new EditText(MainActivity.this); input.setSingleLine(true); input.setText(value);
    if (message.contains("مرور") || message.contains("PIN")) input.setInputType(
     InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    AlertDialog dialog=new AlertDialog.Builder(MainActivity.this).setMessage(message).setView(input)
     .setPositiveButton("موافق", (d,w)->result.confirm(input.getText().toString()))
     .setNegativeButton("إلغاء", (d,w)->result.cancel()).setOnCancelListener(d->result.cancel()).create();
    dialog.setOnShowListener(d->input.requestFocus()); dialog.show(); return true;
   }
   @Override public boolean onShowFileChooser(WebView v,ValueCallback<Uri[]> callback,FileChooserParams p){
    // An earlier chooser still pending is cancelled with null before the new callback takes its
    // place.
    if(chooser!=null)chooser.onReceiveValue(null); chooser=callback;
    Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
    try{startActivityForResult(intent,IMPORT_FILE);}catch(ActivityNotFoundException e){chooser.onReceiveValue(null);chooser=null;
     alert("لا يوجد منتقي ملفات على هذا الجهاز. ثبّت مدير ملفات يدعم اختيار المستندات، أو استخدم رمز نقل الإعدادات في تبويب البيانات.");} return true;
   }
  });
  // Downloads go through exportDataUrl, which ignores anything that is not a data: URL.
  web.setDownloadListener((url,agent,disposition,type,length)->exportDataUrl(url));
  web.loadUrl(HOME);
  // The first checkpoint runs 30 seconds after creation and then keeps rescheduling itself.
  handler.postDelayed(checkpoint,30_000);
 }

 private void fullscreen(){getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);}
 /**
  * Immersive flags are reapplied whenever focus returns, because system bars can reappear while a
  * dialog or another app has focus.
  */
 @Override public void onWindowFocusChanged(boolean focus){super.onWindowFocusChanged(focus);if(focus)fullscreen();}
 @Override protected void onResume(){super.onResume();if(web!=null){web.onResume();fullscreen();}}
 /**
  * The snapshot is requested before web.onPause so the page is still running when the state is
  * read.
  */
 @Override protected void onPause(){snapshot(); if(web!=null)web.onPause(); super.onPause();}
 /**
  * Callbacks are removed first so no checkpoint runs against a destroyed WebView. A pending
  * chooser is released, and the executor stops taking new work but finishes jobs already queued.
  */
 @Override protected void onDestroy(){handler.removeCallbacksAndMessages(null); if(chooser!=null)chooser.onReceiveValue(null); if(web!=null)web.destroy(); files.shutdown(); super.onDestroy();}

 @Override public boolean dispatchKeyEvent(KeyEvent event){
  // The Menu key is consumed on both down and up but acts only once, on the first down event
  // (repeat count 0), by opening settings in the page.
  if(event.getKeyCode()==KeyEvent.KEYCODE_MENU && pageReady){
   if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0) web.evaluateJavascript("if(window.LegacyApp)LegacyApp.openSettings();",null);
   return true;
  }
  return super.dispatchKeyEvent(event);
 }

 @Override public void onBackPressed(){
  if(!pageReady){confirmExit();return;}
  // The script closes an open PIN overlay or settings overlay and returns true. Anything other
  // than the string true leads to the exit prompt.
  web.evaluateJavascript("(function(){var p=document.getElementById('pinOverlay'),s=document.getElementById('settingsOverlay');"
   +"if(p&&p.style.display==='block'){LegacyApp.pinCancel();return true;}"
   +"if(s&&s.style.display==='block'){LegacyApp.cancelSettings();return true;}return false;})()",value->{
    if(!"true".equals(value)) confirmExit();
   });
 }
 private void confirmExit(){new AlertDialog.Builder(this).setMessage("إغلاق تطبيق مواقيت الصلاة؟")
  .setPositiveButton("إغلاق",(d,w)->{snapshot();finish();}).setNegativeButton("متابعة العرض",null).show();}

 /**
  * Builds a small text response that is never cached. Every non-200 code is reported with the
  * reason Unavailable.
  */
 private WebResourceResponse response(int code,String mime,String text){
  Map<String,String> headers=new HashMap<>(); headers.put("Cache-Control","no-store");
  return new WebResourceResponse(mime,"UTF-8",code,code==200?"OK":"Unavailable",headers,
   new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
 }
 private WebResourceResponse nativeResource(String path){
  // Only state.json exists under /native/. A missing or unreadable settings file still returns 200
  // with an empty object, so the page starts with empty state instead of an error.
  if(!"state.json".equals(path)) return response(404,"text/plain","Not found");
  try{String body=new String(new AtomicFile(new File(getFilesDir(),"settings.json")).readFully(),StandardCharsets.UTF_8); return response(200,"application/json",body);}
  catch(Exception e){return response(200,"application/json","{}");}
 }
 private InputStream siteStream(String path)throws Exception{
  // These configuration and host scripts are always read from the bundled assets and are never
  // taken from an installed update.
  boolean config=path.equals("data/backup.js")||path.equals("data/custom-times.js")
   ||path.equals("data/custom.csv")||path.equals("data/adhkar.txt")||path.equals("data/hadith.txt")
   ||path.equals("android-host.js")||path.equals("android-updates.js");
  // When there is no update store, or it returns null for the path, the file comes from
  // assets/site.
  File file = updates!=null && !config ? updates.store.resource(path) : null;
  return file!=null ? new FileInputStream(file) : getAssets().open("site/"+path);
 }
 private WebResourceResponse siteResource(String path){
  // android-host.js and android-updates.js are allowed even when ReleaseStore.pathOK rejects them,
  // because they are served only from assets.
  if(!ReleaseStore.pathOK(path)&&!path.equals("android-host.js")&&!path.equals("android-updates.js"))
   return response(403,"text/plain","Blocked");
  try{
   // Requests for updater.js are answered with the contents of android-updates.js.
   String streamPath = path.equals("updater.js") ? "android-updates.js" : path;
   if(path.equals("offline-runtime.js"))
    return response(200,"application/javascript","/* Native APK handles updates and storage. */");
   if(path.equals("index.html")){
    // The page is read with a 2,097,152-byte cap. The first head tag, matched case-insensitively,
    // is replaced by itself plus the policy, version script and host script. quoteReplacement
    // keeps dollar signs and backslashes literal, and a page without a head tag is returned
    // unchanged.
    String html=new String(NativeUpdates.read(siteStream(path),2_097_152),StandardCharsets.UTF_8);
    String injection="<head><meta name=\"garrelin-native-remote\" content=\"1\">"
     +"<meta http-equiv=\"Content-Security-Policy\" content=\""+SITE_CSP+"\">"
     +"<script>window.GARRELIN_APK_VERSION="+JSONObject.quote(BuildConfig.VERSION_NAME)+";</script>"
     +"<script src=\"android-host.js\"></script>";
    html=html.replaceFirst("(?i)<head>",java.util.regex.Matcher.quoteReplacement(injection));
    return response(200,"text/html",html);
   }
   // The extension is the text after the last dot. A path with no dot yields the whole lowercased
   // path, which falls to application/octet-stream.
   String ext=path.substring(path.lastIndexOf('.')+1).toLowerCase(java.util.Locale.ROOT);
   String mime;
   switch(ext){
    case "html":mime="text/html";break; case "css":mime="text/css";break;
    case "js":mime="application/javascript";break; case "json":mime="application/json";break;
    case "svg":mime="image/svg+xml";break; case "png":mime="image/png";break;
    case "jpg":case "jpeg":mime="image/jpeg";break; case "webp":mime="image/webp";break;
    case "ttf":mime="font/ttf";break; case "woff2":mime="font/woff2";break;
    case "mp3":mime="audio/mpeg";break; case "wav":mime="audio/wav";break;
    default:mime="application/octet-stream";
   }
   Map<String,String> headers=new HashMap<>();
   headers.put("Cache-Control","no-store"); headers.put("X-Content-Type-Options","nosniff");
   // A UTF-8 charset is declared only for script, style and plain text. Other types carry no
   // encoding.
   String encoding=ext.equals("js")||ext.equals("css")||ext.equals("txt")?"UTF-8":null;
   return new WebResourceResponse(mime,encoding,200,"OK",headers,siteStream(streamPath));
  }catch(Exception e){return response(404,"text/plain","Not found");}
 }
 private WebResourceResponse audioResource(String name){
  // A recording stored under files/audio is served with the MIME type saved at import time,
  // defaulting to audio/mpeg. Otherwise the bundled mp3 is used.
  try{File file=new File(getFilesDir(),"audio/"+name); if(file.isFile()){
   String mime=getPreferences(MODE_PRIVATE).getString("audio-mime-"+name,"audio/mpeg");
   return new WebResourceResponse(mime,null,new FileInputStream(file));}
   return new WebResourceResponse("audio/mpeg",null,getAssets().open("site/audio/"+name+".mp3"));
  }catch(Exception e){return response(404,"text/plain","Audio file not installed");}
 }

 private void handleMessage(String raw){
  // Null or oversized raw text is dropped silently, before any parsing.
  if(raw==null||raw.length()>MAX_STATE)return;
  // Unknown types are ignored. A missing required field such as data or text throws and shows a
  // toast.
  try{JSONObject message=new JSONObject(raw); String type=message.optString("type");
   if("state".equals(type)){persist(message.getJSONObject("data").toString());}
   else if("export".equals(type)){beginExport(message.optString("name","backup.json"),message.optString("mime","application/json"),message.getString("text"));}
   else if("audio".equals(type)){chooseAudio(message.optString("name"));}
   else if(type.startsWith("update-")){updateRequest(type,message);}
  }catch(Exception e){toast("تعذرت قراءة الطلب");}
 }
 /**
  * Can be called from the executor, so evaluation is posted to the UI thread. Events are dropped
  * while no ready page is loaded.
  */
 private void updateEvent(JSONObject event){runOnUiThread(()->{if(web!=null&&pageReady)
  web.evaluateJavascript("if(window.GarrelinNativeUpdates)GarrelinNativeUpdates.receive("+event.toString()+");",null);});}
 private void updateError(String message){try{updateEvent(new JSONObject().put("event","error").put("message",message));}catch(Exception ignored){}}
 private void updateRequest(String type,JSONObject message){
  if(updates==null){updateError("مساحة التحديث غير متاحة؛ أعد فتح التطبيق");return;}
  if(type.equals("update-status")){try{updateEvent(updates.status());}catch(Exception ignored){}return;}
  // Only check, install and rollback go further. Other update-prefixed types do nothing.
  if(!(type.equals("update-check")||type.equals("update-install")||type.equals("update-rollback"))) return;
  // This early check only gives quick feedback. The compareAndSet in performUpdate is the real
  // guard, because a rollback runs only after the dialog is confirmed.
  if(updateBusy.get()){updateError("يوجد تحديث قيد التنفيذ");return;}
  if(type.equals("update-rollback")){
   new AlertDialog.Builder(this).setMessage("الرجوع إلى الإصدار السابق مع الاحتفاظ بإعدادات المسجد؟")
    .setPositiveButton("الرجوع",(d,w)->performUpdate(type,message))
    .setNegativeButton("إلغاء",null).show();
  }else performUpdate(type,message);
 }
 private void performUpdate(String type,JSONObject message){
  // Only one caller can move the flag from false to true, so two confirmed requests cannot start
  // two jobs.
  if(!updateBusy.compareAndSet(false,true))return;
  boolean install=type.equals("update-install"), check=type.equals("update-check");
  // A check runs without a dialog. Install and rollback show a non-cancellable dialog that the
  // progress callback updates.
  if(!check){
   updateDialog=new AlertDialog.Builder(this)
    .setTitle(install?"تحديث البرنامج":"الرجوع للإصدار السابق")
    .setMessage("جارٍ التجهيز… إعدادات المسجد محفوظة").setCancelable(false).create();
   updateDialog.show();
  }
  files.execute(()->{
   try{
    JSONObject result;
    if(check) result=updates.check().put("event","checked");
    else{
     // The progress callback runs on the worker thread. It sends a progress event to the page and
     // updates the dialog text on the UI thread, for example "3 / 40".
     result=(install?updates.install(message.optString("version"),(done,total)->{
      try{updateEvent(new JSONObject().put("event","progress").put("completed",done).put("total",total));}catch(Exception ignored){}
      runOnUiThread(()->{if(updateDialog!=null)updateDialog.setMessage("تجهيز التحديث: "+done+" / "+total+" ملف\nإعدادات المسجد محفوظة");});
     }):updates.rollback()).put("event","installed");
    }
    updateEvent(result);
    // After install or rollback the home page reloads with the cache cleared. pageReady goes
    // false, so snapshots and events pause until onPageFinished fires again.
    if(!check)runOnUiThread(()->{
     pageReady=false; web.clearCache(true); web.loadUrl(HOME);
    });
   }catch(Exception e){
    // Falls back to a connection hint when the exception has no message.
    updateError("لم يُفعّل التحديث. "+(e.getMessage()==null?"تحقق من الاتصال بالإنترنت":e.getMessage())+". النسخة الحالية وإعدادات المسجد محفوظة.");
   }finally{updateBusy.set(false); runOnUiThread(()->{if(updateDialog!=null){updateDialog.dismiss();updateDialog=null;}});}
  });
 }
 /**
  * evaluateJavascript returns the result JSON-encoded, so the stringified state arrives as a
  * quoted string literal. Wrapping it in brackets and reading element 0 decodes it, for example
  * "\"{\\\"a\\\":1}\"" becomes {"a":1}. When GarrelinHost is missing, the result is the string {}.
  */
 private void snapshot(){if(web!=null&&pageReady)web.evaluateJavascript("window.GarrelinHost?JSON.stringify(GarrelinHost.state()):'{}'",value->{
  try{persist(new JSONArray("["+value+"]").getString(0));}catch(Exception ignored){}});}
 private void persist(String raw){
  // Only string values whose keys start with SiteCfg or sitecfg are kept. For example
  // {"SiteCfgName":"x","theme":1} is saved as {"SiteCfgName":"x"}. Malformed input is ignored.
  try{JSONObject source=new JSONObject(raw), filtered=new JSONObject(); Iterator<String> keys=source.keys();
   while(keys.hasNext()){String key=keys.next(); if((key.startsWith("SiteCfg")||key.startsWith("sitecfg")) && source.get(key) instanceof String) filtered.put(key,source.getString(key));}
   // Over-limit results are discarded. The write goes through AtomicFile, so a failed write leaves
   // the previous settings file in place.
   byte[] bytes=filtered.toString().getBytes(StandardCharsets.UTF_8); if(bytes.length>MAX_STATE)return;
   files.execute(()->{AtomicFile file=new AtomicFile(new File(getFilesDir(),"settings.json")); FileOutputStream out=null;
    try{out=file.startWrite(); out.write(bytes); file.finishWrite(out);}catch(Exception e){if(out!=null)file.failWrite(out);} });
  }catch(Exception ignored){}
 }

 /**
  * URLs longer than 67,108,864 characters are ignored. The type is the text between "data:" and
  * the first comma, and a missing comma makes substring throw, which ends in the toast. For
  * example "data:application/json;base64,e30=" decodes to {} and is saved as Garrelin-backup.json.
  */
 private void exportDataUrl(String url){if(url==null||!url.startsWith("data:")||url.length()>64*1024*1024)return;try{int comma=url.indexOf(',');
  String type=url.substring(5,comma); byte[] bytes; if(type.contains(";base64"))bytes=Base64.decode(url.substring(comma+1),Base64.DEFAULT); else bytes=Uri.decode(url.substring(comma+1)).getBytes(StandardCharsets.UTF_8);
  boolean js=type.contains("javascript"); beginExport(js?"backup.js":"Garrelin-backup.json",js?"text/javascript":"application/json",new String(bytes,StandardCharsets.UTF_8));
 }catch(Exception e){toast("تعذر تصدير الملف");}}
 /**
  * Only one export may be pending at a time. Characters outside letters, digits, dot, underscore
  * and dash become underscores, so "my backup.json" becomes "my_backup.json".
  */
 private void beginExport(String name,String mime,String text){if(pendingExport!=null){toast("أكمل حفظ الملف الحالي أولاً");return;}
  pendingName=name.replaceAll("[^a-zA-Z0-9._-]","_"); pendingMime=mime; pendingExport=text.getBytes(StandardCharsets.UTF_8);
  Intent intent=new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime).putExtra(Intent.EXTRA_TITLE,pendingName);
  try{startActivityForResult(intent,EXPORT_FILE);}catch(ActivityNotFoundException e){exportFallback();}}
 /**
  * Used when no app can create a document. pendingExport is cleared at once so later exports are
  * not blocked. The file goes to the app's external documents folder, or files/exports when that
  * is unavailable, and is shared through a FileProvider whose authority is the package name plus
  * .files.
  */
 private void exportFallback(){byte[] data=pendingExport; String name=pendingName,mime=pendingMime; pendingExport=null; files.execute(()->{try{File dir=getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
  if(dir==null)dir=new File(getFilesDir(),"exports"); dir.mkdirs(); File out=new File(dir,name); try(OutputStream o=new FileOutputStream(out)){o.write(data);}
  Uri uri=FileProvider.getUriForFile(this,getPackageName()+".files",out); runOnUiThread(()->{new AlertDialog.Builder(this).setMessage("حُفظت نسخة في:\n"+out.getAbsolutePath())
   .setPositiveButton("مشاركة النسخة",(d,w)->{Intent share=new Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM,uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try{startActivity(Intent.createChooser(share,"نقل النسخة الاحتياطية"));}catch(ActivityNotFoundException x){alert("لا يوجد تطبيق مشاركة. النسخة محفوظة في المسار الموضح.");}})
   .setNegativeButton("إغلاق",null).show();});}catch(Exception e){toast("تعذر حفظ النسخة الاحتياطية");}});}
 /**
  * Only the three known names are accepted, so the target is always a plain file name inside
  * files/audio.
  */
 private void chooseAudio(String name){if(!name.matches("adhan|fajr|iqama"))return; audioTarget=name; Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("audio/*").addCategory(Intent.CATEGORY_OPENABLE);
  try{startActivityForResult(intent,IMPORT_AUDIO);}catch(ActivityNotFoundException e){alert("يلزم مدير ملفات يدعم اختيار المستندات لإضافة التسجيل.");}}
 @Override protected void onActivityResult(int request,int result,Intent data){
  // The chooser gets the parsed URIs on success and null otherwise, and is cleared either way.
  super.onActivityResult(request,result,data); if(request==IMPORT_FILE){if(chooser!=null)chooser.onReceiveValue(result==RESULT_OK?WebChromeClient.FileChooserParams.parseResult(result,data):null); chooser=null; return;}
  // The pending bytes are cleared whatever the result, so a cancelled save lets the next export
  // start.
  if(request==EXPORT_FILE){byte[] bytes=pendingExport; pendingExport=null; if(result!=RESULT_OK||data==null||data.getData()==null||bytes==null)return; Uri uri=data.getData();
   files.execute(()->{try(OutputStream o=getContentResolver().openOutputStream(uri)){if(o==null)throw new IOException();o.write(bytes);toast("تم حفظ النسخة الاحتياطية");}catch(Exception e){toast("تعذر حفظ الملف");}});return;}
  // The audio is copied in 16 KiB chunks into an AtomicFile. Copies over 52,428,800 bytes or with
  // zero bytes fail, leaving any earlier recording intact. The source MIME is stored only if it
  // starts with audio/, otherwise audio/mpeg, and then every audio element on the page reloads.
  if(request==IMPORT_AUDIO&&result==RESULT_OK&&data!=null&&data.getData()!=null){Uri uri=data.getData(); String target=audioTarget,sourceType=getContentResolver().getType(uri);
   files.execute(()->{try{File dir=new File(getFilesDir(),"audio"); dir.mkdirs();
    AtomicFile file=new AtomicFile(new File(dir,target)); FileOutputStream output=null;
    try(InputStream input=getContentResolver().openInputStream(uri)){if(input==null)throw new IOException();byte[] buffer=new byte[16384];long total=0;output=file.startWrite();int read;while((read=input.read(buffer))!=-1){total+=read;if(total>50L*1024*1024)throw new IOException("max size");output.write(buffer,0,read);}if(total==0)throw new IOException("empty file");file.finishWrite(output);output=null;
     getPreferences(MODE_PRIVATE).edit().putString("audio-mime-"+target,(sourceType!=null&&sourceType.startsWith("audio/"))?sourceType:"audio/mpeg").apply();
     runOnUiThread(()->{web.evaluateJavascript("document.querySelectorAll('audio').forEach(function(a){a.load();});",null);
      alert("تم حفظ التسجيل داخل التطبيق. يمكنك تجربته من تبويب الصوت.");});}catch(Exception e){if(output!=null)file.failWrite(output);toast("تعذر حفظ التسجيل (الحد الأقصى 50 ميجابايت)");}
   }catch(Exception ignored){}});}
 }
 /**
  * Posts to the UI thread, so executor jobs can call it directly.
  */
 private void toast(String message){runOnUiThread(()->Toast.makeText(this,message,Toast.LENGTH_LONG).show());}
 /**
  * Builds a dialog directly, so it is called only from the UI thread.
  */
 private void alert(String message){new AlertDialog.Builder(this).setMessage(message).setPositiveButton("موافق",null).show();}
}
