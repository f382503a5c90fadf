/*
 * Converts between stored message text, which carries [tag ...]...[/tag] markup or bare URLs, and
 * the styled text shown in a TextView. getLinks supplies the patterns. getSpanFromText replaces
 * each match with its display text and attaches a CustomSpan that keeps both strings and the
 * match's range in the display text. getTextFromSpan, insertTextToSpan and updateSpan rely on
 * those stored ranges to rebuild the markup or keep it in step with edits. onClickLink acts on a
 * clicked match through getLinkAttributes, and the getLink builders produce markup of the shape
 * the patterns match.
 */
package com.nordero.chat.Misc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.view.View;
import android.widget.TextView;

import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsDevice;
import com.nordero.chat.Utils.UtilsEmoji;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsScreen;
import com.nordero.chat.Utils.UtilsTracking;

import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomLink {

    private static final String TAG = "CustomLink";

    /**
     * One match found by getSpanFromText: the markup as written, the text shown in its place, and
     * the span's range in the rewritten text. A null link marks an emoji match, which later
     * selects the image branch instead of a clickable span.
     */
    private static class LinkMatch {
        public String matchString;
        public String replaceString;
        public int replaceStart;
        public int replaceEnd;
        public Link link;

        public LinkMatch(String matchString, String replaceString, int replaceStart, int replaceEnd, Link link) {
            this.matchString = matchString;
            this.replaceString = replaceString;
            this.replaceStart = replaceStart;
            this.replaceEnd = replaceEnd;
            this.link = link;
        }
    }

    /**
     * Callback a Link fires on click with the original markup, its display text, its range in the
     * display text and the pattern that matched. The arguments line up with onClickLink's, apart
     * from context and origin.
     */
    public static interface RunnableLink {
        void run(String matchString, String replaceString, int replaceStart, int replaceEnd, String regex);
    }

    /**
     * A pattern plus how to show its matches. In the replace template, (n) stands for capture
     * group n. The four colours go to CustomSpanClickable for the normal and pressed states.
     * runnable may be null, which leaves a match styled but inert on click.
     */
    public static class Link {
        public String regex;
        public String replace;
        public int colorForeground;
        public int colorForegroundPressed;
        public int colorBackground;
        public int colorBackgroundPressed;
        public boolean isBold;
        public boolean isUnderline;
        public RunnableLink runnable;

        public Link(String regex, String replace, int colorForeground, int colorForegroundPressed, int colorBackground, int colorBackgroundPressed, boolean isBold, boolean isUnderline, RunnableLink runnable) {
            this.regex = regex;
            this.replace = replace;
            this.colorForeground = colorForeground;
            this.colorForegroundPressed = colorForegroundPressed;
            this.colorBackground = colorBackground;
            this.colorBackgroundPressed = colorBackgroundPressed;
            this.isBold = isBold;
            this.isUnderline = isUnderline;
            this.runnable = runnable;
        }
    }

    /**
     * Builds the default pattern list. Each tag pattern shows only the text between the tags
     * through "(1)", while the bare URL pattern keeps the whole match through "(0)". Hashtags get
     * a null runnable, so they are styled but do nothing when clicked. When two patterns match at
     * the same position, getSpanFromText keeps the one listed first.
     */
    public static Vector getLinks(final RunnableLink runnableLink) {
        Vector<Link> links = new Vector<>();
        links.add(new Link("\\[tag[^\\]]*?type=\"hashtag\"[^\\]]*?\\](.*?)\\[/tag\\]", "(1)", Color.parseColor("#505050"), Color.parseColor("#505050"), Color.parseColor("#00000000"), Color.parseColor("#00000000"), false, false, null));
        links.add(new Link("\\[tag[^\\]]*?type=\"user\"[^\\]]*?\\](.*?)\\[/tag\\]", "(1)", Color.parseColor("#9c27b0"), Color.parseColor("#333333"), Color.parseColor("#00000000"), Color.parseColor("#999999"), false, false, runnableLink));
        links.add(new Link("\\[tag[^\\]]*?type=\"app\"[^\\]]*?\\](.*?)\\[/tag\\]", "(1)", Color.parseColor("#8bc34a"), Color.parseColor("#333333"), Color.parseColor("#00000000"), Color.parseColor("#999999"), false, false, runnableLink));
        links.add(new Link("\\[tag[^\\]]*?type=\"link\"[^\\]]*?\\](.*?)\\[/tag\\]", "(1)", Color.parseColor("#FF2AA8B1"), Color.parseColor("#333333"), Color.parseColor("#00000000"), Color.parseColor("#999999"), false, true, runnableLink));
        links.add(new Link("(?i)(https?)://\\S+", "(0)", Color.parseColor("#03a9f4"), Color.parseColor("#333333"), Color.parseColor("#00000000"), Color.parseColor("#999999"), false, false, runnableLink));
        return links;
    }

    /**
     * Rewrites text so each match shows only its display text, then wraps every match and every
     * known emoji sequence in a span. Matching runs left to right, and each pass searches only
     * past the end of the previous replacement, so display text is never matched a second time.
     */
    public static SpannableString getSpanFromText(TextView textView, String text, Vector<Link> links) {
        Vector<LinkMatch> linksMatches = new Vector<>();

        Pattern[] patterns = new Pattern[links.size()];
        for (int i = 0; i < links.size(); i++) {
            patterns[i] = Pattern.compile(links.get(i).regex, Pattern.MULTILINE);
        }

        int lastStart = 0;
        int start;
        int end;
        int pattern;

        while (true) {
            Matcher matchRegex = null;
            pattern = -1;
            start = -1;
            end = -1;

            // Searching a suffix makes the matcher's offsets relative to lastStart, so they are
            // shifted back by lastStart to index into the whole text.
            String textPartial = text.substring(lastStart);

            for (int i = 0; i < patterns.length; i++) {
                Matcher match = patterns[i].matcher(textPartial);
                if (match.find()) {
                    // The strict less-than keeps the leftmost match, and on a tie it keeps the
                    // pattern that comes earlier in links.
                    if (matchRegex == null || match.start() < matchRegex.start()) {
                        pattern = i;
                        matchRegex = match;
                        start = lastStart + matchRegex.start();
                        end = lastStart + matchRegex.end();
                    }
                }
            }

            if (pattern <= -1) {
                break;
            }

            String tempLink = links.get(pattern).replace;
            // Fills the template: each (i) becomes group i, quoted so that $ or \ in the matched
            // text stays literal. For a user tag whose inner text is Ann, "(1)" becomes Ann.
            for (int i = 0; i <= matchRegex.groupCount(); i++) {
                tempLink = tempLink.replaceAll("\\(" + i + "\\)", Matcher.quoteReplacement(matchRegex.group(i)));
            }
            // The range covers the replacement in the rewritten text, not the original match. For
            // example, a 40-character tag at offset 10 whose display text is Ann gives the range
            // 10 to 13.
            linksMatches.add(new LinkMatch(matchRegex.group(), tempLink, start, start + tempLink.length(), links.get(pattern)));

            // Resuming after the replacement keeps later matches out of it. Ranges already
            // recorded stay valid because only text from start onward changes.
            lastStart = start + tempLink.length();
            text = text.substring(0, start) + tempLink + text.substring(end);
        }


        //region Ανίχνευση emoji στο text
        for (Iterator<String> iterator = UtilsEmoji.getEmojisData().keys(); iterator.hasNext(); ) {
            // Emoji search runs on the rewritten text, so emoji ranges share one coordinate space
            // with the tag ranges recorded above.
            String key = iterator.next();
            JSONObject emoji = UtilsEmoji.getEmojisData().optJSONObject(key);
            String unicodeStringToLookFor = emoji.optString("unicodeString");
            int offset = -1;
            // indexOf treats the starting -1 as 0. Advancing by the sequence length after each hit
            // finds occurrences that do not overlap.
            while ((offset = text.indexOf(unicodeStringToLookFor, offset)) != -1) {
                int index = offset;
                linksMatches.add(new LinkMatch(unicodeStringToLookFor, unicodeStringToLookFor, index, index + unicodeStringToLookFor.length(), null));
                offset += unicodeStringToLookFor.length();
            }
        }
        //endregion

        SpannableString spannableText = new SpannableString(text);

        for (int i = 0; i < linksMatches.size(); i++) {
            final LinkMatch linkMatch = linksMatches.get(i);

            //region Δημιουργία SpannableString αντικειμένου για το στυλ
            JSONObject attributes = getLinkAttributes(linkMatch.matchString);
            final String type = attributes.optString("type", "");

            // A null link marks an emoji. It is drawn as an image only when the emoji data has an
            // entry under the sequence converted to UTF-32; otherwise the text is left unstyled.
            if (linkMatch.link == null) {
                String emojiUnicode = Utils.convertUTF16toUTF32(linkMatch.matchString);
                JSONObject emojiObject = UtilsEmoji.getEmojisData().optJSONObject(emojiUnicode);
                if (emojiObject != null) {
                    int imageGap = (int) UtilsScreen.convertDpToPixel(textView.getContext(), 5);
                    Drawable dr = (Drawable) UtilsEmoji.getEmojisData().optJSONObject(emojiUnicode).opt("drawable");
                    // A new mutable copy from the constant state lets setBounds size this span's
                    // image without resizing the drawable held in the shared emoji data.
                    Drawable drawable = dr.getConstantState().newDrawable().mutate();

                    int xMin = (int) (textView.getTextSize() * 0);
                    // The image is one text size square plus a 5dp gap. For example, 14px text
                    // with a 5px gap gives bounds 0,0 to 19,19.
                    int xMax = (int) (textView.getTextSize() * 1) + imageGap;
                    int yMin = (int) (textView.getTextSize() * 0);
                    int yMax = (int) (textView.getTextSize() * 1) + imageGap;
                    drawable.setBounds(xMin, yMin, xMax, yMax);
                    CustomSpanImage spanStyle = new CustomSpanImage(drawable);

                    int padding = (int) UtilsScreen.convertDpToPixel(textView.getContext(), 2);
                    spanStyle.setPadding(padding, padding, padding, padding);

                    // Storing both strings and the range lets getTextFromSpan and insertTextToSpan
                    // later splice the original sequence back over this range.
                    spanStyle.setMatchString(linkMatch.matchString);
                    spanStyle.setReplaceString(linkMatch.replaceString);
                    spanStyle.setReplaceStart(linkMatch.replaceStart);
                    spanStyle.setReplaceEnd(linkMatch.replaceEnd);
                    spannableText.setSpan(spanStyle, linkMatch.replaceStart, linkMatch.replaceEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                // Clickable matches take the Link's colours and styles. CustomLinkMovementMethod
                // calls onClick with the TextView, and onClick forwards the stored match to the
                // Link's runnable when one is set.
                CustomSpanClickable spanStyle = new CustomSpanClickable(linkMatch.link.colorForeground, linkMatch.link.colorForegroundPressed, linkMatch.link.colorBackground, linkMatch.link.colorBackgroundPressed, linkMatch.link.isBold, linkMatch.link.isUnderline) {

                    @Override
                    public void onClick(View view) {
                        TextView tv = (TextView) view;

                        if (linkMatch.link.runnable != null) {
                            linkMatch.link.runnable.run(linkMatch.matchString, linkMatch.replaceString, linkMatch.replaceStart, linkMatch.replaceEnd, linkMatch.link.regex);
                        }
                    }

                    // CustomLinkMovementMethod routes long presses here, and they are ignored.
                    @Override
                    public void onLongClick(View view) {

                    }

                };

                spanStyle.setMatchString(linkMatch.matchString);
                spanStyle.setReplaceString(linkMatch.replaceString);
                spanStyle.setReplaceStart(linkMatch.replaceStart);
                spanStyle.setReplaceEnd(linkMatch.replaceEnd);
                spannableText.setSpan(spanStyle, linkMatch.replaceStart, linkMatch.replaceEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            //endregion
        }

        return spannableText;
    }

    /**
     * Restores the markup: for each span, from the last one returned to the first, the stored
     * range in the text is replaced by the stored match string. For example, "Hi Ann" with a span
     * over 3 to 6 becomes "Hi " followed by the full user tag. The result is only correct if the
     * stored ranges still fit the current text.
     */
    public static String getTextFromSpan(Spannable spannable) {
        String text = spannable.toString();
        CustomSpan[] linksMatches = spannable.getSpans(0, spannable.length(), CustomSpan.class);

        String newText = text;
        for (int i = linksMatches.length - 1; i >= 0; i--) {
            CustomSpan match = linksMatches[i];
            newText = newText.substring(0, match.getReplaceStart()) + match.getMatchString() + newText.substring(match.getReplaceEnd());
        }

        return newText;
    }

    /**
     * Reduces every tag, whatever its type, to its inner text. For example, [tag type="user"
     * userId="7"]Ann[/tag] says hi becomes "Ann says hi". The matcher restarts from the beginning
     * after each replacement, so a tag exposed by a replacement is matched too.
     */
    public static String getTextWithoutTags(String text) {
        String regex = "\\[tag[^\\]]*?\\](.*?)\\[/tag\\]";
        String replace = "(1)";

        Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);

        while (true) {
            String tempLink = replace;
            Matcher match = pattern.matcher(text);

            if (!match.find()) {
                break;
            }

            for (int i = 0; i <= match.groupCount(); i++) {
                tempLink = tempLink.replaceAll("\\(" + i + "\\)", Matcher.quoteReplacement(match.group(i)));
            }

            text = text.substring(0, match.start()) + tempLink + text.substring(match.end());
        }

        return text;
    }

    /**
     * Adjusts span bookkeeping for an edit in the start, count and after shape used by
     * TextWatcher: count characters at start are replaced by after characters. Spans that overlap
     * the edited range are removed. Spans lying wholly after it have their stored offsets moved by
     * after minus count, so typing 2 characters before a span at 10 to 13 moves it to 12 to 15.
     */
    public static void updateSpan(Spannable spannable, String s, int start, int count, int after) {
        String text = spannable.toString();
        int textToInsertStart = start;
        int textToInsertEnd = start + count;
        int changeBy = (count - after);

        CustomSpan[] linksMatches = spannable.getSpans(0, spannable.length(), CustomSpan.class);

        // Only the last span returned is checked. If it ends before the edit starts, no span is
        // touched.
        if (linksMatches.length > 0 && linksMatches[linksMatches.length - 1].getReplaceEnd() >= textToInsertStart) {
            for (int i = 0; i < linksMatches.length; i++) {
                CustomSpan match = linksMatches[i];

                // Example of the boundary case: for a span at 10 to 13, an insertion at 10 fails
                // the test because 10 > 10 is false. That span is kept and shifted, while an
                // insertion at 11 removes it.
                if (textToInsertStart < match.getReplaceEnd() && textToInsertEnd > match.getReplaceStart()) {
                    spannable.removeSpan(match);
                }

                if (textToInsertEnd <= match.getReplaceStart()) {
                    match.setReplaceStart(match.getReplaceStart() - changeBy);
                    match.setReplaceEnd(match.getReplaceEnd() - changeBy);
                }
            }
        }
    }

    /**
     * Builds the markup form of the text with textToInsert placed over the display range from
     * textToInsertStart to textToInsertEnd. Spans the range touches keep their display text, and
     * all other spans get their markup back. The range ends move by markup length minus display
     * length for each restored span that ends at or before them. For example, a span Ann at 0 to 3
     * with 30-character markup and an insertion at 5 gives start 32. The returned object holds the
     * original, unadjusted range.
     */
    public static JSONObject insertTextToSpan(Spannable spannable, String textToInsert, int textToInsertStart, int textToInsertEnd) {
        String text = spannable.toString();
        int start = textToInsertStart;
        int end = textToInsertEnd;
        CustomSpan[] linksMatches = spannable.getSpans(0, spannable.length(), CustomSpan.class);

        String newText = text;
        for (int i = linksMatches.length - 1; i >= 0; i--) {
            CustomSpan match = linksMatches[i];

            if (start < match.getReplaceEnd() && end > match.getReplaceStart()) {
                newText = newText.substring(0, match.getReplaceStart()) + match.getReplaceString() + newText.substring(match.getReplaceEnd());
            } else {
                if (start >= match.getReplaceEnd()) {
                    start += (match.getMatchString().length() - match.getReplaceString().length());
                }
                if (end >= match.getReplaceEnd()) {
                    end += (match.getMatchString().length() - match.getReplaceString().length());
                }

                newText = newText.substring(0, match.getReplaceStart()) + match.getMatchString() + newText.substring(match.getReplaceEnd());
            }
        }

        // start and end now index into the text with markup restored.
        newText = newText.substring(0, start) + textToInsert + newText.substring(end);

        JSONObject returnObject = new JSONObject();
        UtilsJSON.JSONObjectPut(returnObject, "text", newText);
        UtilsJSON.JSONObjectPut(returnObject, "start", textToInsertStart);
        UtilsJSON.JSONObjectPut(returnObject, "end", textToInsertEnd);

        return returnObject;
    }

    /**
     * Removes each attached span that is a CharacterStyle, leaving spans of other kinds in place.
     * A null text is ignored.
     */
    public static void removeAllSpannableStrings(SpannableString spanText) {
        if (spanText != null) {
            //region Αφαίρεση όλων των SpannableString αντικειμένων
            Object[] spansToRemove = spanText.getSpans(0, spanText.length(), Object.class);
            for (Object span : spansToRemove) {
                if (span instanceof CharacterStyle) {
                    spanText.removeSpan(span);
                }
            }
            //endregion
        }
    }

    public static void onClickLink(final Context context, String matchString, String replaceString, int replaceStart, int replaceEnd, String regex, final String origin) {

        JSONObject attributes = getLinkAttributes(matchString);
        final String type = attributes.optString("type", "");
        if (type.equals("user")) {
            String userId = attributes.optString("userId");
            UtilsGoToActivity.goToActivityUserProfile(context, userId, origin, "ClickMentionedUser");

            String tagText = attributes.optString("tagText", "");
            UtilsTracking.sendGAEvent(context, origin, "ClickMentionedUser", tagText, 0L);
            UtilsTracking.sendFBEvent(context, "MentionUser");
        } else if (type.equals("app")) {
            String appId = attributes.optString("appId");
            if (UtilsDevice.isExternalApplicationExist(context, "com.nordero.app")) {
                JSONArray sendData = new JSONArray();
                sendData.put(UtilsJSON.createJSONObjectFromList("name", "activityName", "value", "ActivityAppPage"));
                sendData.put(UtilsJSON.createJSONObjectFromList("name", "appId", "value", appId));

                UtilsDevice.runExternalApplication(context, "com.nordero.app", sendData);
            } else {
                UtilsGoToActivity.goToGooglePlay(context, "com.nordero.app");
            }

            String tagText = attributes.optString("tagText", "");
            UtilsTracking.sendGAEvent(context, origin, "ClickMentionedApp", tagText, 0L);
            UtilsTracking.sendFBEvent(context, "MentionApp");
        } else if (type.equals("link")) {
            String url = attributes.optString("url");
            // Boolean.valueOf is true only for "true", ignoring case, so a missing or different
            // value opens the url in the browser.
            boolean isInternal = Boolean.valueOf(attributes.optString("isInternal", "false"));

            if (isInternal) {
                UtilsGoToActivity.goToActivityWebView(context, "Sila", url, 0, true);
            } else {
                UtilsGoToActivity.openBrowserWithUrl(context, url);
            }

            UtilsTracking.sendGAEvent(context, origin, "T&C or Privacy", "", 0L);
            UtilsTracking.sendFBEvent(context, "WelcomeScreen_T&C_or_Privacy");
            UtilsTracking.sendDBEvent("WelcomeScreen", "T&C or Privacy", null);
        } else {
            // This prefix test is case-sensitive. The scheme test below lower-cases first, which
            // matches the (?i) flag in the URL pattern.
            if (matchString.indexOf("https://play.google.com/store/apps/") == 0) {
                // Google Play links are not opened
            } else if (matchString.toLowerCase().indexOf("http://") == 0 || matchString.toLowerCase().indexOf("https://") == 0) {
                UtilsGoToActivity.openBrowserWithUrl(context, matchString);
            }
        }
    }

    /**
     * Collects name="value" pairs and the text between the first ] and the last [ as tagText. For
     * [tag type="user" userId="7"]Ann[/tag] this gives type user, userId 7 and tagText Ann. Values
     * stop at whitespace. A bare URL yields no type, which sends onClickLink to its last branch.
     */
    public static JSONObject getLinkAttributes(String tag) {
        JSONObject attributes = new JSONObject();
        Pattern pattern;
        Matcher match;

        pattern = Pattern.compile("([^\\s]+)\\s*=\\s*\"([^\\s]*)\"", Pattern.MULTILINE);
        match = pattern.matcher(tag);

        while (match.find()) {
            String name = match.group(1);
            String value = match.group(2);

            UtilsJSON.JSONObjectPut(attributes, name, value);
        }

        pattern = Pattern.compile("\\](.*)\\[", Pattern.MULTILINE);
        match = pattern.matcher(tag);

        while (match.find()) {
            String value = match.group(1);
            UtilsJSON.JSONObjectPut(attributes, "tagText", value);
        }

        return attributes;
    }

    //region Create links
    public static String getLinkHashtag(String hashtagId, String hashtagName) {
        // Each builder fills a fixed template by placeholder, and Matcher.quoteReplacement keeps $
        // and \ in ids and names literal. For example, getLinkUser("7", "Ann") gives [tag
        // type="user" userId="7"]Ann[/tag], which the matching pattern in getLinks shows as Ann.
        String tagStart = "[tag type=\"hashtag\" hashtagId=\"%%hashtagId%%\"]";
        String tagEnd = "[/tag]";

        String text = tagStart + "%%hashtagName%%" + tagEnd;
        text = text.replaceAll("%%hashtagId%%", Matcher.quoteReplacement(hashtagId));
        text = text.replaceAll("%%hashtagName%%", Matcher.quoteReplacement(hashtagName));

        return text;
    }

    public static String getLinkUser(String userId, String userName) {
        String tagStart = "[tag type=\"user\" userId=\"%%userId%%\"]";
        String tagEnd = "[/tag]";

        String text = tagStart + "%%userName%%" + tagEnd;
        text = text.replaceAll("%%userId%%", Matcher.quoteReplacement(userId));
        text = text.replaceAll("%%userName%%", Matcher.quoteReplacement(userName));

        return text;
    }

    public static String getLinkApp(String appId, String appName) {
        String tagStart = "[tag type=\"app\" appId=\"%%appId%%\"]";
        String tagEnd = "[/tag]";

        String text = tagStart + "%%appName%%" + tagEnd;
        text = text.replaceAll("%%appId%%", Matcher.quoteReplacement(appId));
        text = text.replaceAll("%%appName%%", Matcher.quoteReplacement(appName));

        return text;
    }

    /**
     * The body between the tags is a single space. No pattern in getLinks has type emoji, so
     * getTextWithoutTags reduces this tag to that space.
     */
    public static String getLinkEmoji(String imgUrl, String alt, String unicodeString) {
        String tagStart = "[tag type=\"emoji\" iconUrl=\"%%iconUrl%%\" iconUnicode=\"%%iconUnicode%%\" iconName=\"%%iconName%%\"]";
        String tagEnd = " [/tag]";

        String text = tagStart + tagEnd;
        text = text.replaceAll("%%iconUrl%%", imgUrl);
        text = text.replaceAll("%%iconName%%", alt);
        text = text.replaceAll("%%iconUnicode%%", unicodeString);

        return text;
    }

    /**
     * Code points above 0xFFFF become a two-char surrogate pair; others become a single char.
     */
    public static String getLinkEmoji(int unicodeString) {
        String emoji = new String(Character.toChars(unicodeString));
        return emoji;
    }

    public static String getLinkSticker(String url, String alt, int width, int height) {
        String tagStart = "[tag type=\"sticker\" url=\"%%url%%\" width=\"%%width%%\" height=\"%%height%%\" alt=\"%%alt%%\"]";
        String tagEnd = "[/tag]";

        String text = tagStart + "%%alt%%" + tagEnd;
        text = text.replaceAll("%%url%%", Matcher.quoteReplacement(url));
        text = text.replaceAll("%%alt%%", Matcher.quoteReplacement(alt));
        text = text.replaceAll("%%width%%", width + "");
        text = text.replaceAll("%%height%%", height + "");

        return text;
    }

    public static String getLink(String url, String linkText, boolean isInternalUrl) {
        String tagStart = "[tag type=\"link\" url=\"%%url%%\" isInternal=\"%%isInternal%%\"]";
        String tagEnd = "[/tag]";

        String text = tagStart + "%%text%%" + tagEnd;
        text = text.replaceAll("%%url%%", Matcher.quoteReplacement(url));
        text = text.replaceAll("%%text%%", Matcher.quoteReplacement(linkText));
        text = text.replaceAll("%%isInternal%%", Boolean.toString(isInternalUrl) + "");

        return text;
    }
    //endregion

    public static boolean isMessageSticker(String text) {
        // True only when the text begins with a sticker tag; one later in the text does not count.
        return (text.indexOf("[tag type=\"sticker\"") == 0);
    }
    /**
     * Wraps each word starting with # in a hashtag tag, using the word, # included, as both id and
     * name. For example, "hi #fun" becomes "hi " followed by [tag type="hashtag"
     * hashtagId="#fun"]#fun[/tag]. The lookarounds need whitespace or a line edge on both sides,
     * so the id inside quotes and the name after ] are never matched again. That lets the loop
     * restart from the beginning until nothing is left.
     */
    public static String replaceHashtagsToLinks(String s) {
        String regex = "(?<=^|\\s)(#[^\\s\"\\[\\]]+)(?=$|\\s)";

        Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);

        while (true) {
            Matcher match = pattern.matcher(s);

            if (!match.find()) {
                break;
            }

            String hashtagId = match.group(1);
            int start = match.start(1);
            int end = match.end(1);

            String linkHashtag = getLinkHashtag(hashtagId, hashtagId);
            s = s.substring(0, start) + linkHashtag + s.substring(end);
        }

        return s;
    }
}
