/*
 * Turns a JSON layout description into a widget bitmap plus matching accessibility text. scene
 * picks the player or event layout for a size class and returns null when a bound or layer check
 * fails. render draws the rect, text and image layers in array order onto a canvas scaled to fit.
 * Texts and image keys come from the event through text, which follows a short dotted path, and
 * images are decoded from data URIs by image.
 */
package com.brirorix.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

final class ATSAPlayerWidgetScene {
  public ATSAPlayerWidgetScene() {}

  /**
   * Each non-empty bound text is appended after "ATSA" with ". ". Layers with no bind add nothing,
   * because an empty path fails text's pattern.
   */
  public static String description(JSONObject scene, JSONObject event) {
    StringBuilder text = new StringBuilder("ATSA");
    JSONArray layers = scene.optJSONArray("layers");
    for ( int i = 0; i < layers.length(); i++ ) {
      String value = text(event, layers.optJSONObject(i).optString("bind"));
      if ( !value.isEmpty() ) text.append(". ").append(value);
    }
    return text.toString();
  }

  /**
   * Anything other than exactly #rrggbb, including colour names and alpha forms, becomes white.
   */
  public static int color(String value) { return value.matches("#[0-9a-fA-F]{6}") ? Color.parseColor(value) : Color.WHITE; }

  public static Bitmap image(JSONObject images, String key) {
    String source = images == null ? "" : images.optString(key);
    // Only PNG or JPEG data URIs up to 32768 characters are accepted.
    if ( source.length() > 32768 || (!source.startsWith("data:image/png;base64,") && !source.startsWith("data:image/jpeg;base64,")) ) return null;
    try {
      byte[] bytes = Base64.decode(source.substring(source.indexOf(',') + 1), Base64.DEFAULT);
      BitmapFactory.Options options = new BitmapFactory.Options();
      // A bounds-only decode rejects images larger than 512 px on a side before any pixels are
      // allocated; any decode error returns null.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
      if ( options.outWidth <= 0 || options.outHeight <= 0 || options.outWidth > 512 || options.outHeight > 512 ) return null;
      return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    } catch (Exception error) { return null; }
  }

  public static Bitmap render(JSONObject scene, JSONObject event, JSONObject images, int targetWidth, int targetHeight) {
    // Each side is clamped to the range 1–1200.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.min(1200, targetWidth)), Math.max(1, Math.min(1200, targetHeight)), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap); canvas.drawColor(color(scene.optString("background")));
    float sceneWidth = (float) scene.optDouble("width"), sceneHeight = (float) scene.optDouble("height");
    // One uniform scale is used, the smaller of the two ratios, and the scene is centred: a
    // 300x200 scene in a 600x600 bitmap gets scale 2, draws at 600x400 and is shifted down 100.
    float scale = Math.min(bitmap.getWidth() / sceneWidth, bitmap.getHeight() / sceneHeight);
    canvas.translate((bitmap.getWidth() - sceneWidth * scale) / 2, (bitmap.getHeight() - sceneHeight * scale) / 2);
    canvas.scale(scale, scale); Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    JSONArray layers = scene.optJSONArray("layers");
    for ( int i = 0; i < layers.length(); i++ ) {
      JSONObject layer = layers.optJSONObject(i);
      float x = (float) layer.optDouble("x"), y = (float) layer.optDouble("y"), width = (float) layer.optDouble("width"), height = (float) layer.optDouble("height");
      // Each layer is clipped to its own box. save and restore undo both the clip and the text
      // translate before the next layer.
      canvas.save(); canvas.clipRect(x, y, x + width, y + height);
      switch ( layer.optString("type") ) {
        case "rect" -> { paint.setColor(color(layer.optString("color"))); canvas.drawRect(x, y, x + width, y + height, paint); }
        case "text" -> {
          TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
          // Font size is clamped to 8–40 and defaults to 12.
          text.setColor(color(layer.optString("color"))); text.setTextSize((float) Math.max(8, Math.min(40, layer.optDouble("fontSize", 12))));
          text.setTypeface(Typeface.create("sans-serif", layer.optString("weight").equals("bold") || layer.optString("weight").equals("semibold") ? Typeface.BOLD : Typeface.NORMAL));
          String value = text(event, layer.optString("bind"));
          // Single-line text wider than its box shrinks, but to no less than 85 %; for example,
          // width 100 and a measured 125 give a ratio of 0.8, which is raised to 0.85, and the
          // ellipsis handles the rest.
          if ( layer.optInt("lines", 1) == 1 && text.measureText(value) > width ) text.setTextSize(text.getTextSize() * Math.max(0.85f, width / text.measureText(value)));
          Layout.Alignment align = layer.optString("align").equals("right") ? Layout.Alignment.ALIGN_OPPOSITE : (layer.optString("align").equals("center") ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL);
          StaticLayout layout = StaticLayout.Builder.obtain(value, 0, value.length(), text, Math.max(1, Math.round(width))).setAlignment(align).setIncludePad(false).setEllipsize(TextUtils.TruncateAt.END).setMaxLines(Math.max(1, Math.min(4, layer.optInt("lines", 1)))).build();
          // StaticLayout draws from the origin, so the canvas is moved to the layer corner first.
          canvas.translate(x, y); layout.draw(canvas);
        }
        case "image" -> {
          // The oval clip intersects the rectangular clip that is already set.
          if ( layer.optString("clip").equals("circle") ) { Path path = new Path(); path.addOval(new RectF(x, y, x + width, y + height), Path.Direction.CW); canvas.clipPath(path); }
          // imageBind looks up the image key through the event; otherwise the fixed image key is
          // used.
          Bitmap image = image(images, layer.has("imageBind") ? text(event, layer.optString("imageBind")) : layer.optString("image"));
          if ( image != null ) {
            // Cover fills the box and lets the clip crop the overflow, while the default fits the
            // whole image inside: a 100x50 image in a 50x50 box gets scale 1 for cover and 0.5,
            // giving 50x25, otherwise.
            float imageScale = layer.optString("fit").equals("cover") ? Math.max(width / image.getWidth(), height / image.getHeight()) : Math.min(width / image.getWidth(), height / image.getHeight());
            float drawWidth = image.getWidth() * imageScale, drawHeight = image.getHeight() * imageScale;
            canvas.drawBitmap(image, null, new RectF(x + (width - drawWidth) / 2, y + (height - drawHeight) / 2, x + (width + drawWidth) / 2, y + (height + drawHeight) / 2), paint);
            // Images are decoded again for each draw, so each one is recycled straight after use.
            image.recycle();
          } else if ( layer.optString("fallback").equals("person") ) {
            paint.setColor(Color.parseColor("#a1a1aa")); canvas.drawOval(new RectF(x, y, x + width, y + height), paint); paint.setColor(Color.parseColor("#27272a"));
            canvas.drawCircle(x + width / 2, y + height * 0.35f, width * 0.15f, paint); canvas.drawOval(new RectF(x + width * 0.22f, y + height * 0.56f, x + width * 0.78f, y + height * 1.05f), paint);
          } else if ( layer.optString("fallback").equals("ATSA") ) {
            paint.setColor(Color.WHITE); paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(14); canvas.drawText("ATSA", x, y + 16, paint);
          }
        }
      }
      canvas.restore();
    }
    return bitmap;
  }

  public static JSONObject scene(JSONObject presentation, JSONObject event, String size) {
    // A null result sends the provider to its text layout.
    if ( presentation == null || presentation.optInt("version") != 1 || event == null ) return null;
    JSONObject group = presentation.optJSONObject("layouts");
    // Kind "player" uses the player layouts; every other kind uses the event layouts.
    JSONObject layouts = group == null ? null : group.optJSONObject(event.optString("kind").equals("player") ? "player" : "event");
    JSONObject scene = layouts == null ? null : layouts.optJSONObject(size);
    if ( scene == null ) return null;
    double width = scene.optDouble("width"), height = scene.optDouble("height"); JSONArray layers = scene.optJSONArray("layers");
    // optDouble gives NaN for missing fields, so the finiteness checks also reject absent sizes.
    // The scene must be 100–600 on each side with at most 32 layers.
    if ( !Double.isFinite(width) || !Double.isFinite(height) || width < 100 || width > 600 || height < 100 || height > 600 || layers == null || layers.length() > 32 ) return null;
    for ( int i = 0; i < layers.length(); i++ ) {
      JSONObject layer = layers.optJSONObject(i); if ( layer == null ) return null;
      double x = layer.optDouble("x"), y = layer.optDouble("y"), w = layer.optDouble("width"), h = layer.optDouble("height"); String type = layer.optString("type");
      // Every layer must be finite, lie inside the scene and be text, image or rect; a single bad
      // layer rejects the whole scene.
      if ( !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(w) || !Double.isFinite(h) || x < 0 || y < 0 || w <= 0 || h <= 0 || x + w > width || y + h > height || (!type.equals("text") && !type.equals("image") && !type.equals("rect")) ) return null;
    }
    return scene;
  }

  public static String text(JSONObject root, String path) {
    // A path has up to four dot-separated segments. The first is a name, and each later one is a
    // name or a single digit used as an array index from 0 to 9.
    if ( !path.matches("[a-zA-Z][a-zA-Z0-9]*(\\.(?:[a-zA-Z][a-zA-Z0-9]*|[0-9])){0,3}") ) return "";
    Object value = root; for ( String key : path.split("\\.") ) { value = value instanceof JSONObject ? ((JSONObject) value).opt(key) : (value instanceof JSONArray && key.matches("[0-9]") ? ((JSONArray) value).opt(Integer.parseInt(key)) : null); if ( value == null ) return ""; }
    // Only string values are returned, cut to 180 characters; numbers, booleans and objects give
    // "".
    return value instanceof String string ? string.substring(0, Math.min(180, string.length())) : "";
  }
}
