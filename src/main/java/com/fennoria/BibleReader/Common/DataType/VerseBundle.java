/*
 * Turns the HTML-like markup of a verse or verse range into Android styled text: an index number
 * (indexText), an optional title and the content, plus ActionObject entries that mark clickable or
 * selectable ranges by character offset. The content constructors run initVerseBundle. It builds
 * the index, parses <cmd/> tags into actions and, by tab style, merges or moves leading characters
 * between index and content while shifting action offsets to match. append adds further verses to
 * the same content, continuing offsets from contentLen. setIndent and trimReturns edit the
 * finished text and keep action offsets in step.
 */
package com.fennoria.BibleReader.Common.DataType;

import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ScaleXSpan;

import com.fennoria.BibleReader.Common.Tools.BookTools;
import com.fennoria.BibleReader.Common.Tools.Html;

import java.util.ArrayList;

public class VerseBundle {

	/**
	 * A space inside a <hidden> tag, put after generated indexes and after commands.
	 */
	private final String HIDDEN_WORD = "<hidden> </hidden>";

	public int verse;
	public int verseto;
	public int chapter;
	public int indexTabStyle = VerseBundle.TAB_STYLE_VERSE;
	public SpannableStringBuilder title = null;

	public ArrayList<ActionObject> actions;
	/**
	 * Rendered length of content so far; appended text starts its action offsets here.
	 */
	public int contentLen = 0;
	/**
	 * Set once an end tag is reached; the paragraph builder appends only to bundles that are not
	 * closed.
	 */
	public boolean closed = false;
	public boolean rightAlignment = false;

	private static final String INDENT_SPACE = "   ";

	public SpannableStringBuilder indexText = new SpannableStringBuilder("");
	public SpannableStringBuilder content = new SpannableStringBuilder("");

	private String bookId;

	/**
	 * Shares value 1 with TAB_STYLE_T0, so any comparison against one also matches the other.
	 */
	public final static int TAB_STYLE_VERSE = 1;

	public final static int TAB_STYLE_LM = 0;
	public final static int TAB_STYLE_T0 = 1;
	public final static int TAB_STYLE_T1 = 2;
	public final static int TAB_STYLE_T2 = 3;
	public final static int TAB_STYLE_T3 = 4;
	public final static int TAB_STYLE_E = 5;
	public final static int TAB_STYLE_R = 6;
	public final static int TAB_STYLE_PARGRAPH = -1;

	/**
	 * Title actions get view type 1 and are never shifted when content characters move. Content
	 * actions from praseCommand get view type 2. The final select action spans the whole resulting
	 * content.
	 */
	private void initVerseBundle(String bookId, int verse, int verseto,
			String html, String title, int indexTabStyle, boolean needIndex, boolean rightAlignment) {
		// A one-character span scaled to 1% width, put where characters were moved to the index so
		// the content still has a lead character.
		SpannableString invisibleSpan = new SpannableString("i");
		invisibleSpan.setSpan(
				new ScaleXSpan(0.01F), 0,
				invisibleSpan.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		contentLen = 0;
		this.bookId = bookId;
		this.rightAlignment = rightAlignment;

		setVerseRange(verse, verseto, indexTabStyle);

		// ADD TITLE
		if (title != null) {
			// Whitespace between tags is dropped so it cannot show up as title text.
			String titleContent = title.replaceAll(">\\s+<", "><").trim();
			SpannableStringBuilder ssb;

			titleContent = praseCommand(titleContent, TAB_STYLE_VERSE);

			ssb = Html.fromHtml(Html.convertToToggleString(titleContent), MasterScale.getMasterInstance().isNightMode());

			this.title = ssb;
			addSelectAction(verse, verseto, 0, this.title.length(),
					1);
		}

		// CONTENT
		if (html != null) {

			SpannableStringBuilder ssb;
			
			// MAIN CONTENT
			html = translateCustomTags(html, indexTabStyle);
			html = html.trim();

			// Hidden spaces after commands are added only in verse style.
			html = praseCommand(html, 2, indexTabStyle == TAB_STYLE_VERSE);
			ssb = Html.fromHtml(html, MasterScale.getMasterInstance().isNightMode());

			// Without an index, later pieces of a verse show no number, even in the LM and R
			// styles, which merge the index into the content.
			if (!needIndex) {
				this.indexText = new SpannableStringBuilder("");
			}

			switch (indexTabStyle) {
			// The index becomes the head of the content. With a two-character index, a content
			// action at offset 0 moves to 2. The title action keeps its offset.
			case TAB_STYLE_LM:
			case TAB_STYLE_R:
				int len1 = indexText.length();
				if (actions != null) {
					for (ActionObject e : actions) {
						if (e.viewType != 1) {
							e.offset += len1;
						}
					}
				}
				ssb = (SpannableStringBuilder) this.indexText.append(ssb);
				this.content = ssb;
				this.indexText = new SpannableStringBuilder("");
				break;
			// The first two content characters move to the end of the index and one invisible
			// character replaces them, so later actions shift back by one (offset 5 becomes 4). A
			// one-character action at offset 0 or 1 becomes view type 3, pointing at its place in
			// the index.
			case TAB_STYLE_T1:

				// Padding ensures two characters can always be taken.
				if (ssb.length() < 2) {
					ssb.append("  ");
				}
				
				CharSequence sx = ssb.subSequence(0, 2);
				CharSequence sy = ssb.subSequence(2, ssb.length());

				ssb = new SpannableStringBuilder(TextUtils.concat(
						invisibleSpan, sy));
				this.indexText = new SpannableStringBuilder(TextUtils.concat(
						this.indexText, sx));
				
				// actions on the moved characters go to the index side, the rest shift by one
				if (actions != null) {
					for (ActionObject e : actions) {
						if (e.viewType != 1) {
							if (e.offset < 2 && e.count == 1) {
								e.viewType = 3;
								e.offset = indexText.length() - 2 + e.offset;
							} else {
								e.offset -= 1;
							}
						}
					}
				}
				this.content = ssb;
				break;
			// One character moves and one invisible character takes its place, so the other
			// offsets need no change.
			case TAB_STYLE_T2:
			case TAB_STYLE_E:
				if (ssb.length() < 1) {
					ssb.append(" ");
				}
				CharSequence sx2 = ssb.subSequence(0, 1);
				CharSequence sy2 = ssb.subSequence(1, ssb.length());

				ssb = new SpannableStringBuilder(TextUtils.concat(
						invisibleSpan, sy2));
				this.indexText = new SpannableStringBuilder(TextUtils.concat(
						this.indexText, sx2));
				
				// an action on the moved character goes to the index side
				if (actions != null) {
					for (ActionObject e : actions) {
						if (e.viewType != 1
								&& e.offset == 0 && e.count == 1) {
							e.viewType = 3;
							e.offset = indexText.length() - 1;
						}
					}
				}
				this.content = ssb;
				break;
			default:
				this.content = ssb;
				break;
			}
			
			// Covers the final content, including any index merged into it.
			contentLen = this.content.length();
			this.indexTabStyle = indexTabStyle;
			addSelectAction(verse, verseto, 0, contentLen,
					65538);

		}

	}

	/**
	 * Empty bundle that carries only a verse number, with no actions until text is appended.
	 */
	public VerseBundle(String bookId, int verseto) {
		this.indexText = new SpannableStringBuilder("");
		this.content = new SpannableStringBuilder("");
		contentLen = 0;
		actions = null;
		this.verse = verseto;
		this.verseto = verseto;
		this.bookId = bookId;
	}

	public VerseBundle(String bookId, int verse, int verseto, String html,
			String title, int indexTabStyle, boolean needIndex, boolean rightAlignment) {
		initVerseBundle(bookId, verse, verseto, html, title, indexTabStyle,
				needIndex, rightAlignment);

	}

	public VerseBundle(String bookId, int verse, int verseto, String html,
			String title, boolean rightAlignment) {

		initVerseBundle(bookId, verse, verseto, html, title, VerseBundle.TAB_STYLE_VERSE,
				true, rightAlignment);
	}

	/**
	 * Builds HTML of an optional title line, the blue paragraph index when verse >= 0, and the
	 * text. Commands are parsed with offsets starting at contentLen, a menu action covers the
	 * whole appended part, and contentLen grows by its rendered length.
	 */
	public void append(int verse, int verseto, String title, String content) {

		String appContent;
		String indexDisplay = "";

		appContent = "";
		if (title != null) {
			// <ti>...</ti>
			appContent += "<br/><font color=\"titlebrown\">" + title + "</font><br/>";
			appContent += (indexTabStyle == TAB_STYLE_LM) ? INDENT_SPACE : "";
		} else {
			if (indexTabStyle == TAB_STYLE_LM
					&& content.startsWith("<indent/>")) {
				appContent += INDENT_SPACE;
			}
		}

		indexDisplay = generateParagraphIndex(verse, verseto);
		
		// An index ending in a space, such as "5  " for a one-digit verse, gets no hidden word;
		// "12" does.
		if (Build.VERSION.SDK_INT > 13 && !indexDisplay.endsWith(" ")) {
			indexDisplay += HIDDEN_WORD;
		}
		
		if (verse >= 0) {
			content = appContent
					+ "<font color=\"blue\"><sidx>"
					+ (indexDisplay)
					+ "</sidx></font>" + content;
		} else {
			content = appContent + content;
		}

		// -1 matches no style, so line breaks are kept and indents use three spaces.
		content = translateCustomTags(content, -1);
		content = praseCommand(content, this.contentLen, 2, false);

		int cl = Html.length(content);
		addMenuAction(verse, verseto, this.contentLen, cl);
		this.contentLen += cl;

		this.content = this.content.append(Html.fromHtml(content, MasterScale.getMasterInstance().isNightMode()));

		return;
	}

	public void setVerse(int verse, int indexTabStyle) {
		setVerseRange(verse, verse, indexTabStyle);
	}

	/**
	 * Verse style stacks a range as "3", a line with "|", then "5". LM uses
	 * generateParagraphIndex. Other styles give "3-5". A negative verse gives an empty index.
	 */
	public void setVerseRange(int verse, int verseto, int indexTabStyle) {
		this.verse = verse;
		this.verseto = verseto;

		if (indexTabStyle == TAB_STYLE_VERSE) {
			String indexDisplay;
			indexDisplay = (this.verse < 0) ? ""
					: ("<font color=\"blue\"><sidx>"
							+ String.valueOf(this.verse)
							+ ((this.verseto == this.verse) ? "</sidx></font>"
									: ("<br/>| <br/>"
											+ String.valueOf(this.verseto)
											+ "</sidx></font>")));
			this.indexText = Html.fromHtml(indexDisplay, MasterScale.getMasterInstance().isNightMode());
		} else if (indexTabStyle == TAB_STYLE_LM) {
			String indexDisplay;
			indexDisplay = (this.verse < 0) ? "" : ("<font color=\"blue\"><sidx>"
					+ (generateParagraphIndex(verse, verseto)) + "</sidx></font>");
			this.indexText = Html.fromHtml(indexDisplay, MasterScale.getMasterInstance().isNightMode());
		} else {
			String indexDisplay;
			indexDisplay = (this.verse < 0) ? ""
					: ("<font color=\"blue\"><sidx>"
							+ String.valueOf(this.verse)
							+ ((this.verseto == this.verse) ? "</sidx></font>"
									: ("-" + String.valueOf(this.verseto) + "</sidx></font>")));
			this.indexText =  Html.fromHtml(indexDisplay, MasterScale.getMasterInstance().isNightMode());
		}
	}

	/**
	 * Only left-margin content is indented, by three spaces, and every action except title actions
	 * shifts by 3. Each call adds another indent.
	 */
	public void setIndent() {
		if (rightAlignment) {
			return;
		}
		
		int len1 = INDENT_SPACE.length();
		
		if (indexTabStyle == TAB_STYLE_LM) {
			if (actions != null) {
				for (ActionObject e : actions) {
					if (e.viewType != 1) {
						e.offset += len1;
					}
				}
			}
			
			this.content =new SpannableStringBuilder(TextUtils.concat(INDENT_SPACE, this.content));
			this.contentLen += INDENT_SPACE.length();
		}
	}

	/**
	 * Replaces the &lt;cmd .../&gt; tags in the content by their action
	 * strings and records an action for each of them.
	 */
	protected String praseCommand(String content, int indexTabStyle, boolean showHidden) {
		// Offsets start at 0, as for fresh content.
		return praseCommand(content, 0, indexTabStyle, showHidden);
	}
	
	protected String praseCommand(String content, int indexTabStyle) {
		return praseCommand(content, 0, indexTabStyle, true);
	}

	// adjacent <sup> and <small> runs are merged at the end
	protected String praseCommand(String content, int offset,  int indexTabStyle, boolean showHidden) {
		StringBuilder prasedContent = new StringBuilder(content);
		ActionObject action;
		String actionCmd;
		String actionText;

		while (true) {

			actionCmd = BookTools.subSequence(prasedContent, "<cmd", "/>",
					true);

			if (actionCmd == null) {
				break;
			}

			action = new ActionObject();

			actionText = BookTools.subString(actionCmd, "text=\"", "\"", false);
			if (actionText == null) {
				actionText = ActionObject.getInvisibleText();
			}
			action.count = Html.length(actionText);

			if (!action
					.setActionType(BookTools.subString(actionCmd, "type=\"", "\"", false))) {
				prasedContent = BookTools.replaceBuilder(prasedContent, actionCmd, "");
				continue;
			}

			action.index = BookTools.subString(actionCmd, "index=\"", "\"", false);
			if (action.index == null) {
				prasedContent = BookTools.replaceBuilder(prasedContent, actionCmd,
						"");
				continue;
			}
			action.setSource(BookTools.subString(actionCmd, "src=\"", "\"", false));

			action.offset = offset
					+ Html.length(prasedContent.substring(0,
							prasedContent.indexOf(actionCmd)));
			action.viewType = indexTabStyle;

			if (actions == null) {
				actions = new ArrayList<ActionObject>();
			}

			actions.add(action);
			prasedContent = BookTools
					.replaceBuilderFirst(prasedContent, actionCmd,
							action.getActionString(actionText) + (showHidden?HIDDEN_WORD:""));
		}

		return prasedContent.toString().replace("</sup><sup>", "")
				.replace("</small><small>", "");
	}

	private void addMenuAction(int verse, int verseto,
			int offset, int count) {
		addSelectAction(verse, verseto, offset, count,
				2);
	}

	/**
	 * Records a type-3 action over the range. Its index is bookId, a dot and the verse, with a
	 * dash and verseto for a range, e.g. bookId followed by ".3-5".
	 */
	private void addSelectAction(int verse, int verseto, int offset, int count,
			int viewType) {
		ActionObject action = new ActionObject();
		action.count = count;
		action.offset = offset;
		action.type = 3;
		action.index = bookId + "." + verse
				+ ((verse == verseto) ? "" : ("-" + verseto));
		action.viewType = viewType;

		if (actions == null) {
			actions = new ArrayList<ActionObject>();
		}
		actions.add(action);
	}

	// CUSTOM TAG TRANSLATION
	private String translateCustomTags(String content, int indexTabStyle) {
		String indentSpace = "   ";
		content = content.replaceAll("<br\\s*/>", "<br/>");

		if (indexTabStyle == TAB_STYLE_VERSE) {
			content = content.replaceAll("<br/>", "");
			indentSpace = "";
		}

		if (content.endsWith("</ti>")) {
			content = content.substring(0, content.length() - 5)
					+ "</font><br/>"; // <ti>xxx</ti>
		}

		// 8 is the five characters of </ti> plus the three marks.
		if (content.endsWith("</ti>\u2062\u2062\u200e")) {
			content = content.substring(0, content.length() - 8)
					+ "</font>\u2062\u2062\u200e";
		}

		if (content.endsWith("</ti>\u2062\u2062\u200f")) {
			content = content.substring(0, content.length() - 8)
					+ "</font>\u2062\u2062\u200f";
		}

		if (content.startsWith("<ti>")) {
			content = "<font color=\"titlebrown\">" + content.substring(4); // <ti>xxx</ti>
		}
		content = content.replace("<ti>",
				"<br/><font color=\"titlebrown\">");

		
		content = content.replaceAll("</ti>\\s*<indent/>", "</font><br/>" +indentSpace);

		// An <indent/> after a line break or newline becomes the indent; one elsewhere is not
		// changed here.
		content = content.replaceAll("(<br/>|\n)\\s*<indent/>", "<br/>" + indentSpace);
		content = content.replace("</ti>", "</font><br/>" + indentSpace);

		return content;
	}

	/**
	 * Left to right, one-digit numbers get two spaces on the side facing the dash: (3,5) gives "3
	 * -  5", and (3,3) gives "3  ". Right-aligned text puts verseto first and writes each number
	 * through swapNumber.
	 */
	private String generateParagraphIndex(int verse, int verseto) {
		String ds = null;
		String ds2 = null;

		if (rightAlignment) {
			ds = swapNumber(verseto);
			ds2 = swapNumber(verse);
		} else {
			ds = String.valueOf(verse) + (verse < 10 ? "  " : "");
			ds2 = (verseto < 10? "  ": "") + String.valueOf(verseto);
		}
		
	
		return (verse != verseto? (ds + "-" + ds2) : ds);
	}

	/**
	 * Writes the digits in reverse order, each wrapped in right-to-left marks. For 123, a1 = 3, a2
	 * = 20 gives 2, and a3 = 1, so the marks surround 3, 2, 1.
	 */
	private String swapNumber(int number) {

		int a1, a2, a3;
		if (number > 99) {
			a1 = number % 10;
			a2 = (number % 100) - a1;
			a3 = number / 100;
			return String.format("\u200f%d\u200f%d\u200f%d\u200f", a1, a2/10, a3);
		} else if (number > 9) {
			a1 = number % 10;
			a2 = number/10;
			return String.format("\u200f%d\u200f%d\u200f", a1, a2);
		} else {
			return String.format("\u200f%d\u200f", number);
		}
	}

	/**
	 * Drops the references to the index, title, content and actions.
	 */
	public void destroy() {
		indexText = null;
		title = null;
		content = null;
		actions = null;
	}

	/**
	 * First, if nothing but spaces, invisible-times characters and direction marks follows the
	 * last newline, that newline is removed. Then the text is scanned from the end, and each
	 * newline after the second in a run is removed. Marks do not break a run, but any other
	 * character, a space included, does. For example, "a\n\n\n\nb" becomes "a\n\nb".
	 */
	public void trimReturns() {
		int index = 0;
		int returns = 0;

		String s = content.toString();
		int lastIndex = s.lastIndexOf("\n");
		if (lastIndex < 0) {
			return;
		}

		s = s.substring(lastIndex);
		s = s.toString().replace(" ", "");
		s = s.replace("\u2062", "");
		s = s.replace("\u200e", "");
		s = s.replace("\u200f", "");
		
		if (s.equalsIgnoreCase("\n")) {
			lastIndex = content.length();
			while (lastIndex > 0) {
				lastIndex--;
				if (content.charAt(lastIndex) == '\n') {
					break;
				}
			}

			content = content.replace(lastIndex, lastIndex + 1, "");

			// Actions after the removed character move back one. Every type-3 action, wherever it
			// lies, loses one from its count.
			for (ActionObject e : actions) {
				if (e.offset > lastIndex) {
					e.offset-= 1;
				}

				if (e.type == 3) {
					e.count -= 1;
				}
			}

		}
		
		index = content.length();
		while (index > 0) {
			index--;
			char c = content.charAt(index);

			if (c == '\n') {
				if (++returns > 2) {
					content = content.replace(index, index + 1, "");

					for (ActionObject e : actions) {
						if (e.offset > index) {
							e.offset -= 1;
						}

						if (e.type == 3) {
							e.count -= 1;
						}
					}
				}

				continue;
			}

			if (c == '\u2062' || c == '\u200E' || c == '\u200F') {
				continue;
			}
			
			// a visible character ends the current run of returns
			returns = 0;
		}

	}

}
