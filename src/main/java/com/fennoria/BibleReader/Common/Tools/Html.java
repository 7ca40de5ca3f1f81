/*
 * Converts a small HTML-like markup, including app-specific tags, into an Android
 * SpannableStringBuilder, and predicts the visible length such markup will have. fromHtml strips
 * every tag and keeps each open tag with its plain-text offset on two parallel stacks. When a
 * matching closing tag arrives, it attaches spans over that range; coloring spans are queued and
 * applied after all tags are read, shifted for night mode when asked. A backward pass then turns
 * &lt; and &gt; into characters and inserts a right-to-left mark after each Hebrew run, which
 * length counts too. praseCommand rewrites cmd tags into action strings and records their offsets
 * using length.
 */
package com.fennoria.BibleReader.Common.Tools;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ScaleXSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;

import com.fennoria.BibleReader.Common.DataType.ActionObject;
import com.fennoria.BibleReader.Common.DataType.MasterScale;
import com.fennoria.BibleReader.Common.R;
import com.fennoria.BibleReader.Common.View.AutoImageSpan;
import com.fennoria.BibleReader.Common.View.ColoringSpan;
import com.fennoria.BibleReader.Common.View.DotUnderlineSpan;
import com.fennoria.BibleReader.Common.View.MarkColoringSpan;
import com.fennoria.BibleReader.Common.View.MarkControlSpan;
import com.fennoria.BibleReader.Common.View.PendingSpan;
import com.fennoria.BibleReader.Common.View.SupermarkSpan;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Stateless helpers apart from sContext, which must be set before fromHtml for icon spans to be
 * added.
 */
public class Html
{
    // Flags for fromHtml ===========
    public static final int SFLAG = Spannable.SPAN_INCLUSIVE_EXCLUSIVE;
    // Used to load the drawables of the image spans
    public static Context sContext;
    
    /**
     * Delegates to the platform parser, so none of the custom tags, deferred coloring or Hebrew
     * handling below apply.
     */
    public static Spanned fromHtml2(String source)
    {
        return android.text.Html.fromHtml(source);
    }
    
    /**
     * Parses the whole string with the platform parser only to measure it, so the count follows
     * platform rules rather than those of fromHtml.
     */
    public static int length2(String source)
    {
        return android.text.Html.fromHtml(source).length();
    }
    
    /**
     * Counts the characters fromHtml would leave visible without building any spans: tags count
     * zero, a br tag counts one, an entity counts one, and each Hebrew run counts one extra. For
     * example, "a<b>&lt;</b>" gives 2.
     */
    public static int length(String source)
    {
        StringBuilder builder = new StringBuilder(source);
        boolean isTag = false;
        int length = 0;
        boolean isHebrew = false;
        
        for(int i = 0; i < builder.length(); )
        {
            // The post-increment leaves i on the character after current, so the substring
            // look-aheads below start just past the '<' or '&'.
            char current = builder.charAt(i++);
            if(current == '>') { isTag = false; continue; }
            if(current == '<')
            {
                // A br tag counts as one character because fromHtml turns "<br/>" into a newline.
                if(builder.substring(i, i+2).equals("br")) length ++;
                isTag = true;
            }
            // Characters from '<' through the closing '>' contribute nothing.
            if(isTag) continue;
            
            if(current == '&')
            {
                // convert the character if a HTML code or nbsp occurs
                try
                {
                    // The '&' itself is counted at the bottom of the loop, and the entity's
                    // remaining letters are skipped, so "&gt;" adds exactly 1. The catch covers
                    // look-ahead running past the end of the string.
                    String token = builder.substring(i, i+3);
                    if(token.equals("gt;")) i += 3;
                    if(token.equals("lt;")) i += 3;
                    if(builder.substring(i, i+5).equals("nbsp;")) i += 5;
                    
                } catch(StringIndexOutOfBoundsException e) {}
            }
            
            // Each Hebrew run (U+0591 to U+05F4) adds one extra character at its end, matching the
            // mark fromHtml inserts there. For example, four Hebrew letters followed by " x" give
            // 4 + 1 + 2 = 7.
            if(current >= 0x591 && current <= 0x5f4) isHebrew = true;
            if(isHebrew && !(current >= 0x591 && current <= 0x5f4))
            {
                length++;
                isHebrew = false;
            }
            
            length++; // the code runs means that length needs increment
        }
        // A Hebrew run that reaches the end of the string still gets its extra character.
        if(isHebrew) length++;
        
        return length;
    }
    
    /**
     * Day-mode colors: adjustColorWithNightMode leaves every color as it is.
     */
    public static SpannableStringBuilder fromHtml(String html)
    {
        return fromHtml(html, false);
    }
    
    public static SpannableStringBuilder fromHtml(String html, boolean bNightMode)
    {
        // stackTag and stackPos are pushed and popped in step: each open tag's full text paired
        // with the plain-text offset where its content begins.
        Stack<String> stackTag = new Stack<>();
        Stack<Integer> stackPos = new Stack<>();
        Stack<PendingSpan> pendingSpan = new Stack<>();
        // These replacements run before any offsets are measured, so each non-breaking space and
        // each self-closed br counts as one character.
        html = html.replace("&nbsp;", " ").replaceAll("<br\\s*/>","\n");
        
        // Splitting on tags yields the text between them. The appended "<end/> " keeps a non-empty
        // trailing element, so the loop to arr.length - 1 visits each tag of html in order; its
        // last pass finds no further '>' and breaks.
        String[] arr = (html + "<end/> ").split("<.+?>");
        // builder holds the tag-free text; every offset held in need and stackPos indexes into it.
        SpannableStringBuilder builder = new SpannableStringBuilder(html.replaceAll("<.+?>", ""));
        StringBuilder source = new StringBuilder(html);
        
        for(int i = 0, start = 0, need = 0; i < arr.length - 1; i++)
        {
            // pos is where the current tag starts in source, and need is the total length of the
            // text segments so far, i.e. the tag's offset in builder. In "a<b>cd</b>", "<b>" sits
            // at need 1 and "</b>" at need 3, giving a span over 1..3.
            int pos = start + arr[i].length();
            need += arr[i].length();
            
            start = source.indexOf(">", pos);
            if(start < 0) break;
            start ++;
            // The tag including its angle brackets, e.g. "<font color=\"red\">" or "</u>".
            String tag = source.substring(pos, start);
            
            // The previously pushed tag starts with something like "<bap" which may cause error in above.
            // So we need to parse as following
            if(tag.startsWith("</"))
            {
                // Closing tag
                if(stackTag.isEmpty()) continue;
                // Closing tags are matched only against the most recently opened tag.
                String push = stackTag.pop();
                
                // An element that enclosed no text gets no span. Control falls to the generic
                // matching below, which still pops the position.
                if(need == stackPos.peek() );
                else if(tag.equals("</font>") && push.startsWith("<font "))
                {
                    // Continuous <font> may have none-zero length for each of them
                    // Defer the coloring operation until whole string is processed.
                    int colorCode = colorCodeFromString(BookTools.subString(push, "color=\"", "\"", false));
                    // The color name comes from the opening tag's color attribute; the span is
                    // only queued here.
                    pendingSpan.push(new ColoringSpan(stackPos.pop(), need, colorCode));
                    continue;
                }
                else if(tag.equals("</smark>") && push.startsWith("<smark "))
                {
                    int colorCode = colorCodeFromString(BookTools.subString(push, "color=\"", "\"", false));
                    int position = stackPos.pop();
                    pendingSpan.push(new ColoringSpan(position, need, colorCode));
                    // The SupermarkSpan goes on at once, while its color waits with the other
                    // pending spans.
                    builder.setSpan(new SupermarkSpan(), position, need, SFLAG);
                    continue;
                }
                else if(tag.equals("</sglory>") && push.equals("<sglory>"))
                {
                    int position = stackPos.pop();
                    pendingSpan.push(new ColoringSpan(position, need, Color.BLUE));
                    if(sContext != null)
                    {
                        // The sola and prayer tags color their text blue (deferred) and, when
                        // sContext is set, put their icon on the last enclosed character only.
                        // need - 1 is never before position, because need only grows and the equal
                        // case was filtered out above.
                        builder.setSpan(new AutoImageSpan(sContext.getResources().getDrawable(R.drawable.ec_solaglory), DynamicDrawableSpan.ALIGN_BASELINE, true), need -1, need, SFLAG);
                    }
                    continue;
                }
                else if(tag.equals("</sgrace>") && push.equals("<sgrace>"))
                {
                    int position = stackPos.pop();
                    pendingSpan.push(new ColoringSpan(position, need, Color.BLUE));
                    if(sContext != null)
                    {
                        builder.setSpan(new AutoImageSpan(sContext.getResources().getDrawable(R.drawable.ec_solagrace), DynamicDrawableSpan.ALIGN_BASELINE, true), need -1, need, SFLAG);
                    }
                    continue;
                }
                else if(tag.equals("</sfaith>") && push.equals("<sfaith>"))
                {
                    int position = stackPos.pop();
                    pendingSpan.push(new ColoringSpan(position, need, Color.BLUE));
                    if(sContext != null)
                    {
                        builder.setSpan(new AutoImageSpan(sContext.getResources().getDrawable(R.drawable.ec_solafaith), DynamicDrawableSpan.ALIGN_BASELINE, true), need -1, need, SFLAG);
                    }
                    continue;
                }
                else if(tag.equals("</sbible>") && push.equals("<sbible>"))
                {
                    int position = stackPos.pop();
                    pendingSpan.push(new ColoringSpan(position, need, Color.BLUE));
                    if(sContext != null)
                    {
                        builder.setSpan(new AutoImageSpan(sContext.getResources().getDrawable(R.drawable.ec_solabible), DynamicDrawableSpan.ALIGN_BASELINE, true), need -1, need, SFLAG);
                    }
                    continue;
                }
                else if(tag.equals("</schrist>") && push.equals("<schrist>"))
                {
                    int position = stackPos.pop();
                    pendingSpan.push(new ColoringSpan(position, need, Color.BLUE));
                    if(sContext != null)
                    {
                        builder.setSpan(new AutoImageSpan(sContext.getResources().getDrawable(R.drawable.ec_solachrist), DynamicDrawableSpan.ALIGN_BASELINE, true), need -1, need, SFLAG);
                    }
                    continue;
                }
                else if(tag.equals("</prayer>") && push.equals("<prayer>"))
                {
                    int position = stackPos.pop();
                    pendingSpan.push(new ColoringSpan(position, need, Color.BLUE));
                    if(sContext != null)
                    {
                        builder.setSpan(new AutoImageSpan(sContext.getResources().getDrawable(R.drawable.ec_prayer), DynamicDrawableSpan.ALIGN_BASELINE, true), need - 1, need, SFLAG);
                    }
                    continue;
                }
                else if(tag.equals("</imgres>") && push.startsWith("<imgres "))
                {
                    int position = stackPos.pop();
                    // Unlike the icon tags, the image spans the whole enclosed range, and its
                    // drawable is chosen from the opening tag's attributes.
                    builder.setSpan(new AutoImageSpan(getImageResources(push), DynamicDrawableSpan.ALIGN_BASELINE, true), position, need, SFLAG);
                    continue;
                }
                else if(tag.equals("</prayer1>") && push.equals("<prayer1>"))
                {
                    // This is for Revised Bible Module Only
                    int position = stackPos.pop();
                    pendingSpan.push(new ColoringSpan(position, need, Color.BLUE));
                    if(sContext != null)
                    {
                        builder.setSpan(new AutoImageSpan(sContext.getResources().getDrawable(R.drawable.ec_prayer1), DynamicDrawableSpan.ALIGN_BASELINE, true), need -1, need, SFLAG);
                    }
                    continue;
                }
                else if(tag.equals("</promise>") && push.equals("<promise>"))
                {
                    // This is for Revised Bible Module Only
                    int position = stackPos.pop();
                    // Promise text gets a blue dotted underline rather than a deferred color.
                    builder.setSpan(new DotUnderlineSpan(0xff0000ff, 3f), position,  need, SFLAG);
                    if(sContext != null)
                    {
                        builder.setSpan(new AutoImageSpan(sContext.getResources().getDrawable(R.drawable.ec_promise), DynamicDrawableSpan.ALIGN_BASELINE, true), need - 1, need, SFLAG);
                    }
                    continue;
                }
                else if(tag.equals("</rb>") && push.equals("<rb>"))
                {
                    //finish the RED WORD MODE
                    int position = stackPos.pop();
                    // The control span goes on now, and the matching red coloring over the same
                    // range is deferred, with night mode shifting Color.RED.
                    builder.setSpan(new MarkControlSpan(3), position, need, SFLAG);
                    pendingSpan.push(new MarkColoringSpan(position, need, 0xffff0000, 3));
                    continue;
                }
                else if(tag.equals("</bap>") && push.equals("<bap>"))
                {
                    int position = stackPos.pop();
                    // The bap and bapi ranges differ only in the extra true argument to
                    // MarkControlSpan.
                    builder.setSpan(new MarkControlSpan(4), position, need, SFLAG);
                    continue;
                }
                else if(tag.equals("</bapi>") && push.equals("<bapi>"))
                {
                    int position = stackPos.pop();
                    builder.setSpan(new MarkControlSpan(4, true), position, need, SFLAG);
                    continue;
                }
                else if(tag.equals("</op>") && push.equals("<op>"))
                {
                    // The enclosed text is aligned to the opposite side of the layout.
                    builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), stackPos.pop(), need, SFLAG);
                    continue;
                }
                else if(tag.equals("</u>") && push.equals("<u>"))
                {
                    builder.setSpan(new UnderlineSpan(), stackPos.pop(), need, SFLAG);
                    continue;
                }
                else if(tag.equals("</i>") && push.equals("<i>"))
                {
                    // The helper returns the same builder; italic is applied to each space-free
                    // run of the range.
                    builder = setStyleSpanExcludedSpace(builder, stackPos.pop(), need, Typeface.ITALIC);
                    continue;
                }
                else if(tag.equals("</sub>") && push.equals("<sub>"))
                {
                    int position = stackPos.pop();
                    builder.setSpan(new SubscriptSpan(), position, need, SFLAG);
                    // Sub- and superscript are also drawn at half size.
                    builder.setSpan(new RelativeSizeSpan(0.5f), position, need, SFLAG);
                    continue;
                }
                else if(tag.equals("</sup>") && push.equals("<sup>"))
                {
                    int position = stackPos.pop();
                    builder.setSpan(new SuperscriptSpan(), position, need, SFLAG);
                    builder.setSpan(new RelativeSizeSpan(0.5f), position, need, SFLAG);
                    continue;
                }
                else if(tag.equals("</big>") && push.equals("<big>"))
                {
                    // Relative size tags scale text from the surrounding size: big 1.2, bg15 1.5,
                    // small 0.75, sidx 0.85, scap 0.8.
                    builder.setSpan(new RelativeSizeSpan(1.2f), stackPos.pop(), need, SFLAG);
                    continue;
                }
                else if(tag.equals("</bg15>") && push.equals("<bg15>"))
                {
                    builder.setSpan(new RelativeSizeSpan(1.5f), stackPos.pop(), need, SFLAG);
                    continue;
                }
                else if(tag.equals("</small>") && push.equals("<small>"))
                {
                    int position = stackPos.pop();
                    builder.setSpan(new RelativeSizeSpan(0.75f), position, need, SFLAG);
                    continue;
                }
                else if(tag.equals("</sidx>") && push.equals("<sidx>"))
                {
                    int position = stackPos.pop();
                    builder.setSpan(new RelativeSizeSpan(0.85f), position, need, SFLAG);
                    continue;
                }
                else if(tag.equals("</scap>") && push.equals("<scap>"))
                {
                    int position = stackPos.pop();
                    builder.setSpan(new RelativeSizeSpan(0.8f), position, need, SFLAG);
                    continue;
                }
                else if(tag.equals("</b>") && push.equals("<b>"))
                {
                    builder = setStyleSpanExcludedSpace(builder, stackPos.pop(), need, Typeface.BOLD);
                    continue;
                }
                else if(tag.equals("</hidden>") && push.equals("<hidden>"))
                {
                    // Hidden text is squeezed to 1% width but stays in the builder, so offsets and
                    // length still count it.
                    builder.setSpan(new ScaleXSpan(0.01f), stackPos.pop(), need, SFLAG);
                    continue;
                }
                
                // The fallback handles empty elements and tags without a branch above: "</x>"
                // becomes "<x", and if the popped tag opens x, its position is dropped. Otherwise
                // the closing tag does not match, so the popped tag goes back on the stack and the
                // closing tag is ignored.
                String tagName = tag.replaceAll("/|>", "");
                if(push.startsWith(tagName + " ") || push.equals(tagName + ">"))
                    stackPos.pop();
                else
                    stackTag.push(push);
            }
            else
            {
                // Opening tag; self-closing tags are skipped
                if(!tag.endsWith("/>"))
                {
                    // Self-closing tags such as the appended "<end/>" are never pushed, so they
                    // can't be matched by a closing tag.
                    stackTag.push(tag);
                    stackPos.push(need);
                }
            }
            
            // get ready for next
            start = pos + tag.length();
        }

        // Process all pending spans after final formatting is determined
        while(!pendingSpan.isEmpty())
        {
            // Pending spans come out in reverse order of closing, so the outermost closed range is
            // applied first. Each color passes through the night-mode adjustment before the span
            // is set on the builder.
            PendingSpan span = pendingSpan.pop();
            span.setColor(adjustColorWithNightMode(span.getColor(), bNightMode));
            span.setSpan(builder);
        }
        // Tags still open at the end are dropped without any span.
        stackTag.clear();
        stackPos.clear();

        // The text is scanned backwards so that replacing or inserting at i or beyond leaves the
        // indices still to be visited valid. pos == 1 means the next Hebrew character seen ends a
        // run.
        for(int i = builder.length(), pos = 1; i > 0;)
        {
            char current = builder.charAt(--i);

            // TRY to convert the character if a HTML code occurs
            if(current == '&')
            {
                try
                {
                    // The catch covers an '&' within three characters of the end. The continue
                    // keeps an '&' from touching the Hebrew run state.
                    String token = builder.subSequence(i, i + 4).toString();
                    if(token.equals("&lt;")) builder = (SpannableStringBuilder)builder.replace(i, i + 4, "<");
                    if(token.equals("&gt;")) builder = (SpannableStringBuilder)builder.replace(i, i + 4, ">");
                } catch(IndexOutOfBoundsException e) {}
                continue;
            }

            // Should be AFTER HTML code detected.
            if(current < 0x591 || current > 0x5f4) pos = 1;

            // TRY to check if RTL string should be adjusted.
            // Not to do the recover when this character has been
            // added before.
            if(current >= 0x591 && current <= 0x5f4 && pos != 0)
            {
                // A right-to-left mark (U+200F) goes right after the last character of each Hebrew
                // run, and pos = 0 stops further marks until a non-Hebrew character is reached.
                builder.insert(i + 1, "\u200F");
                pos = 0;
            }

        }

        return builder;
    }
    
    /**
     * Applies the style to each run of non-space characters in the range
     * @param sb
     * @param start
     * @param end
     * @param style
     * @return the same builder
     */
    private static SpannableStringBuilder setStyleSpanExcludedSpace(SpannableStringBuilder sb, int start, int end, int style)
    {
        // On SDK levels above 13, each run of non-space characters gets its own span. For example,
        // "ab cd" over 0..5 gets spans 0..2 and 3..5, skipping the space. On older levels the loop
        // is skipped and one span covers the whole range.
        if(Build.VERSION.SDK_INT > 13)
        {
            while(start != end)
            {
                int j;
                for(j = start; j < end; j++)
                    if(sb.charAt(j) == ' ') break;
                if(start < j)
                    sb.setSpan(new StyleSpan(style), start, j, SFLAG);
                for(start = j; start < end; start++)
                    if(sb.charAt(start) != ' ') break;
            }

        }
        // After the loop above start equals end, so this applies only on older SDK levels.
        if(start != end)
            sb.setSpan(new StyleSpan(style), start, end, SFLAG);
        return sb;
    }
    
    /**
     * Convert the color string to integer ARGB
     * @param colorString: the color string put in the default html format
     * @return color value in hex format
     */
    private static int colorCodeFromString(String colorString)
    {
        // Unknown names and a missing attribute (null) both give black. No two names compare
        // equal, so at most one line changes code.
        int code = Color.BLACK;
        if(colorString == null) return code;
        code = colorString.equals("white") ? Color.WHITE : code;
        code = colorString.equals("red") ? Color.RED : code;
        code = colorString.equals("blue") ? Color.BLUE : code;
        code = colorString.equals("green") ? 0xff007f00 : code;
        code = colorString.equals("purple") ? 0xff8f00ff : code;
        code = colorString.equals("gray") || colorString.equals("grey") ? Color.GRAY : code;
        code = colorString.equals("biblebrown") ? 0xff99541d : code;
        code = colorString.equals("titlebrown") ? 0xff997300 : code;
        code = colorString.equals("lightgray") || colorString.equals("lightgrey") ? 0xffbbbbbb : code;
        code = colorString.equals("orange") ? 0xffff7f00 : code;
        code = colorString.equals("yellow") ? Color.YELLOW : code;
        code = colorString.equals("brown") ? 0xff7f3300 : code;

        return code;
    }
    
    /**
     * Returns the drawable for an "imgres" tag, or null if none matches
     */
    private static Drawable getImageResources(String tag)
    {
        // The only match is res="audio" with sContext set, which gives the speaker icon; anything
        // else returns null.
        if(tag == null) return null;
        
        if(tag.startsWith("<imgres "))
        {
            if(tag.contains("res=\"audio\"") && sContext != null)
                return sContext.getResources().getDrawable(R.drawable.ec_speaker);
        }
        
        return null;
    }
    
    /*
     * Replaces each command tag with its action string and collects the parsed actions.
     * Command format:
     * <cmd text="..." type="..." index="..." src="..." />
     */
    public static String praseCommand(StringBuilder cmdString, ArrayList<ActionObject> list)
    {
        return praseCommand(cmdString, 0, 0x10002, list);
    }
    
    /**
     * Each cmd tag is parsed into an ActionObject and replaced in the text by the string that
     * object builds from the tag's text attribute. idx is added to every offset, and viewType is
     * copied into each object.
     */
    public static String praseCommand(StringBuilder cmdString, int idx, int viewType, ArrayList<ActionObject> list)
    {
        if(cmdString == null) return null;
        for(;;)
        {
            // The loop ends once no cmd tag is found; each pass either drops the found command or
            // replaces it.
            String cmdStr = BookTools.subSequence(cmdString, "<cmd", "/>", true);
            if(cmdStr == null) break;
            
            //add command actionObject into list
            ActionObject actionObject = new ActionObject();
            String temp = BookTools.subString(cmdStr, "text=\"", "\"", false);
            // A command without text, with a type setActionType rejects, or without index is
            // deleted from the text and not listed.
            if(temp == null)
            {
                cmdString = BookTools.replaceBuilder(cmdString, cmdStr, "");
                continue;
            }
            
            if(!actionObject.setActionType(BookTools.subString(cmdStr, "type=\"", "\"", false)))
            {
                cmdString = BookTools.replaceBuilder(cmdString, cmdStr, "");
                continue;
            }
            
            actionObject.index = BookTools.subString(cmdStr, "index=\"", "\"", false);
            if(actionObject.index == null)
            {
                cmdString = BookTools.replaceBuilder(cmdString, cmdStr, "");
                continue;
            }
            
            actionObject.setSource(BookTools.subString(cmdStr, "src=\"", "\"", false));
            // count is the visible length of the link text. offset is idx plus the visible length
            // of everything before this command in the current text, where earlier commands
            // already appear as action strings. For example, "ab" before the command with idx 10
            // gives offset 12.
            actionObject.count = length(temp);
            actionObject.offset = idx + length(cmdString.substring(0, cmdString.indexOf(cmdStr)));
            
            actionObject.viewType = viewType;
            if(list != null) list.add(actionObject);
            
            cmdString = BookTools.replaceBuilder(cmdString, cmdStr, actionObject.getActionString(temp));
        }
        
        // Joining adjacent sup and small elements leaves one span where the action strings placed
        // two side by side.
        cmdString = BookTools.replaceBuilder(cmdString, "</sup><sup>", "");
        cmdString = BookTools.replaceBuilder(cmdString, "</small><small>", "");
        
        return new String(cmdString);
    }
    
    // Convert the string marked \u2063 to anchor with special case
    public static String convertToToggleString(String html)
    {
        // This temporary "\u2063" is used as internal symbol
        // to allow <sup> translated with action link containing such symbol
        // But if it is displayed, the baptist symbol should take place
        return html.replace("\u2063", "<bap>浸</bap><bapi>洗</bapi>");
    }

    // Convert the string marked \u2063 to specific baptist symbol
    public static String convertToFinalString(String html)
    {
        // Each U+2063 marker becomes one of two single characters, chosen by the baptist setting
        // on the master MasterScale instance.
        boolean bapEnable = MasterScale.getMasterInstance().isBaptistEnabled();
        return html.replace("\u2063", bapEnable ? "浸" : "洗");
    }
    
    // Adjusts red and blue for night mode
    public static int adjustColorWithNightMode(int color, boolean bNightMode)
    {
        // Only the exact values Color.RED and Color.BLUE change in night mode. For example, the
        // blue set by sglory becomes 0xff23a7de, while other colors pass through.
        if(!bNightMode) return color;
        switch(color)
        {
            case Color.RED: color = 0xffea878a; break;
            case Color.BLUE: color = 0xff23a7de; break;
        }
        return color;
    }
}
