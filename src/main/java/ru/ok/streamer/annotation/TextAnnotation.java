/*
 * Parses a text annotation from JSON into an ordered list of styled tokens plus a style for the
 * whole block. fromJson reads the "textData" object and turns each token entry into a Token,
 * dropping entries that are not objects or have an unknown type. It then builds a TextStyle from
 * the block's color, alignment and font size strings. Every parse step falls back to a default
 * instead of failing: white color, centered alignment, size 16, and per-token colors computed by
 * toArgb.
 */
package ru.ok.streamer.annotation;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TextAnnotation extends Annotation {

    public final List<Token> tokens;
    public final TextStyle style;

    public static class TextStyle {
        public final int color;
        public final int alignment;
        public final int fontSize;

        public TextStyle(String color, String alignment, String fontSize) {
            this(parseColor(color), parseAlignment(alignment), parseFontSize(fontSize));
        }

        public TextStyle(int color, int alignment, int fontSize) {
            this.color = color;
            this.alignment = alignment;
            this.fontSize = fontSize;
        }

        /**
         * Returns -1 (0xFFFFFFFF, opaque white) for an empty string or any value Color.parseColor
         * rejects; the '#' is prepended here, so the input is bare hex such as "FF8800".
         */
        public static int parseColor(String color) {
            int c = -1;
            if (!TextUtils.isEmpty(color)) {
                try {
                    c = Color.parseColor("#" + color);
                } catch (Exception ignored) {
                }
            }
            return c;
        }

        /**
         * Null, empty and unrecognized values all map to Gravity.CENTER; matching is
         * case-sensitive, so "left" also yields CENTER.
         */
        public static int parseAlignment(String a) {
            if (a == null) return Gravity.CENTER;
            switch (a) {
                case "LEFT":
                    return Gravity.LEFT;
                case "RIGHT":
                    return Gravity.RIGHT;
                case "CENTER":
                    return Gravity.CENTER;
            }
            return Gravity.CENTER;
        }

        /**
         * Accepts a plain integer or one with a "pt" suffix: "24pt" and "24" both give 24, while
         * "abpt", null or any one-character string such as "8" give 16.
         */
        public static int parseFontSize(String f) {
            if (f == null) return 16;
            if (f.length() < 2) return 16;
            return f.endsWith("pt") ?
                    parseIntOrDefault(f.substring(0, f.length() - 2), 16) :
                    parseIntOrDefault(f, 16);
        }

        private static int parseIntOrDefault(String value, int defaultValue) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
    }

    public static class Token {

        public enum TokenType {
            TEXT,
            BR;

            /**
             * Returns null for unknown or null input; fromJson uses that null to skip the token.
             */
            public static TokenType fromString(String value) {
                if (value == null) return null;
                switch (value) {
                    case "TEXT":
                        return TEXT;
                    case "BR":
                        return BR;
                    default:
                        return null;
                }
            }
        }

        public static class TokenStyle {
            public final int background;
            public final int fontColor;

            public TokenStyle(int background, int fontColor) {
                this.background = background;
                this.fontColor = fontColor;
            }
        }

        public final String text;
        public final TokenType type;
        public final TokenStyle style;

        public Token(String text, TokenType type, TokenStyle style) {
            this.text = text;
            this.type = type;
            this.style = style;
        }
    }

    public TextAnnotation(int seq, int duration, AnnotationViewData viewData,
                          List<Token> tokens, TextStyle style) {
        super(seq, AnnotationType.TEXT, duration, viewData);
        this.tokens = tokens;
        this.style = style;
    }

    public static TextAnnotation fromJson(int seq, int duration, AnnotationViewData viewData, JSONObject jsonObject) {
        // A missing textData is replaced by an empty object, so parsing still runs and yields no
        // tokens and a default style.
        JSONObject textData = jsonObject.optJSONObject("textData");
        if (textData == null) textData = new JSONObject();

        JSONArray jTokens = textData.optJSONArray("tokens");
        List<TextAnnotation.Token> tokens = new ArrayList<>();
        if (jTokens != null) {
            for (int i = 0; i < jTokens.length(); i++) {
                JSONObject jToken = jTokens.optJSONObject(i);
                Token token = null;
                if (jToken != null) {
                    Token.TokenType type = Token.TokenType.fromString(jToken.optString("type"));
                    if (type != null) {
                        String text = jToken.optString("text");

                        Token.TokenStyle style = null;
                        JSONObject jStyle = jToken.optJSONObject("style");
                        if (jStyle != null) {
                            String background = jStyle.optString("backgroundColor");
                            String fontColor = jStyle.optString("fontColor");
                            // Opacity applies only to the background; the font color gets a null
                            // opacity and so stays fully opaque.
                            String opacity = jStyle.optString("opacity", "1.0");
                            style = new Token.TokenStyle(
                                    toArgb(background, 0x00000000, opacity),
                                    toArgb(fontColor, 0xffffffff, null));
                        }
                        token = new Token(text, type, style);
                    }
                }
                if (token != null) tokens.add(token);
            }
        }

        JSONObject jStyle = textData.optJSONObject("style");
        // These stay null when the style object is absent, and optString gives an empty string
        // when a key is absent; TextStyle maps both cases to the same defaults.
        String alignment = null, fontColor = null, fontSize = null;
        if (jStyle != null) {
            alignment = jStyle.optString("alignment");
            fontColor = jStyle.optString("fontColor");
            fontSize = jStyle.optString("fontSize");
        }

        TextAnnotation.TextStyle style = new TextAnnotation.TextStyle(fontColor, alignment, fontSize);

        return new TextAnnotation(seq, duration, viewData, tokens, style);
    }

    // Empty color gives the default as is; otherwise the opacity (0..1) becomes the alpha byte.
    private static int toArgb(String background, int defaultValue, String opacity) {
        int bgr;
        int a = 0xff;
        // Only the literal "1.0" skips parsing; another spelling of full opacity such as "1"
        // parses to the same 0xFF.
        if (opacity != null && !"1.0".equals(opacity)) {
            try {
                // For example, opacity "0.5" gives 127.5, truncated to alpha 127 (0x7F); values
                // above 1 are capped at 255, and an unparsable string leaves alpha at 0xFF.
                double alpha = Math.min(255.0, 255.0 * Double.parseDouble(opacity));
                a = (int) alpha;
            } catch (NumberFormatException | NullPointerException ignored) {
            }
        }
        if (TextUtils.isEmpty(background))
            return defaultValue;
        else {
            try {
                bgr = Color.parseColor("#" + background);
            } catch (Exception ignored) {
                // A color that fails to parse still goes through the masking below, so the
                // default's RGB gets the computed alpha.
                bgr = defaultValue;
            }
        }
        // Keeps only the parsed RGB and replaces any alpha from the color string: background
        // "FF0000" with opacity "0.5" becomes 0x7FFF0000.
        return bgr & 0x00ffffff | (a << 24);
    }
}
